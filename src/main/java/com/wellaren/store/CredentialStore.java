/*
 * Keeps each module's user name and password in the private "credentials" preferences under keys
 * suffixed with the module id, such as "userName.5" for module 5. Writes use apply(), which
 * updates memory at once and saves to disk in the background.
 */
package com.wellaren.store;

import android.content.Context;
import android.content.SharedPreferences;

import com.wellaren.model.forum.ForumModule;

/**
 * The user name and password stored for each forum module; null clears them.
 */
public class CredentialStore {

    private final SharedPreferences preferences;

    public CredentialStore(Context context) {
        preferences = context.getSharedPreferences("credentials", Context.MODE_PRIVATE);
    }

    public String getUserName(ForumModule module) {
        return preferences.getString("userName." + module.id, null);
    }

    public String getPassword(ForumModule module) {
        return preferences.getString("password." + module.id, null);
    }

    public void setUserName(ForumModule module, String userName) {
        preferences.edit().putString("userName." + module.id, userName).apply();
    }

    public void setPassword(ForumModule module, String password) {
        preferences.edit().putString("password." + module.id, password).apply();
    }
}
