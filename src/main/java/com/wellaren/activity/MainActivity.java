/*
 * Shows the forum account screen as the launcher's whole content and rebuilds it whenever sign in
 * or sign up comes back with RESULT_OK. Each rebuild gives a new account fragment the settings'
 * module id under ARG_MODULE_ID, so the session state is read afresh rather than kept from an
 * earlier view.
 */
package com.wellaren.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.wellaren.context.ApplicationContext;
import com.wellaren.forum.account.ForumAccountFragment;

/**
 * The launcher: the account screen of the settings' forum module.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((ApplicationContext) getApplicationContext()).themeManager.colour(getSupportActionBar());
        // Runs on every creation, re-creation included, so a new fragment always replaces whatever
        // the fragment manager restored.
        refreshNavigation();
    }

    /**
     * Shows the account screen anew, so that its cards show the session as it now is.
     */
    public void refreshNavigation() {
        Bundle arguments = new Bundle();
        arguments.putLong("ARG_MODULE_ID", ((ApplicationContext) getApplicationContext()).forumStore.module.id);
        Fragment fragment = new ForumAccountFragment();
        fragment.setArguments(arguments);
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The account screen starts sign in (3) and sign up (7) for this activity's result.
        if (resultCode == RESULT_OK && (requestCode == 3 || requestCode == 7)) {
            refreshNavigation();
        }
    }
}
