/*
 * Talks to the forum server for the single module given at construction and updates that module in
 * place. Every public call looks the module up by id and builds a form body through call(). The
 * JSON reply then either passes through checked(), which turns an unsuccessful reply into an
 * IOException carrying the server's message, or has its success read directly, as signOut and
 * getStatistics do. setCredentials must come before signIn or signUp, since these send the stored
 * userName and password. All calls block on the network, so they belong off the main thread.
 */
package com.wellaren.store;

import com.wellaren.model.forum.ForumModule;
import com.wellaren.model.forum.ForumStatisticsData;
import com.wellaren.util.ErrorLogger;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

/**
 * The app's client of the forum server: each call is a form POST to the module's address plus the
 * call's name, answered with JSON that says whether it succeeded and, if not, why.
 */
public class ForumStore {

    /** What a call gave: its data when it succeeded, else the server's message. */
    public static class ServiceResult<T> {
        public boolean success;
        public String message;
        public T data;
    }

    /** The settings' module. */
    public final ForumModule module;

    /** The credentials that signIn and signUp send. */
    public String userName;
    public String password;

    public ForumStore(ForumModule module) {
        this.module = module;
    }

    /**
     * Only the settings' module exists; any other id gives null.
     */
    public ForumModule getModule(long moduleId) {
        return module.id == moduleId ? module : null;
    }

    public boolean hasCredentials() {
        return userName != null && password != null;
    }

    public void setCredentials(String userName, String password) {
        this.userName = userName;
        this.password = password;
    }

    /** Opens a guest's session. */
    public void initSession(long moduleId) throws IOException, JSONException {
        ForumModule module = getModule(moduleId);
        // The guest session token received here is sent again by later calls and is replaced on
        // sign in or sign up.
        module.session = checked(call(module, "session")).getString("session");
    }

    public void loadForumInfo(long moduleId) throws IOException, JSONException {
        ForumModule module = getModule(moduleId);
        // getString throws JSONException when a flag is missing, so the module keeps its old
        // forumInfo unless all six flags are present.
        JSONObject json = checked(call(module, "info"));
        ForumModule.ForumInfo info = new ForumModule.ForumInfo();
        info.peopleEnabled = json.getString("peopleEnabled");
        info.signUpEnabled = json.getString("signUpEnabled");
        info.memberListHidden = json.getString("memberListHidden");
        info.guestSearch = json.getString("guestSearch");
        info.messages = json.getString("messages");
        info.conversations = json.getString("conversations");
        module.forumInfo = info;
    }

    /** Signs in with the credentials set; with none set there is nobody to sign in. */
    public void signIn(long moduleId) throws IOException, JSONException {
        if (hasCredentials()) {
            signedIn(getModule(moduleId), "signin");
        }
    }

    /** Registers a member with the credentials set, who is then signed in. */
    public void signUp(long moduleId) throws IOException, JSONException {
        signedIn(getModule(moduleId), "signup");
    }

    private void signedIn(ForumModule module, String call) throws IOException, JSONException {
        // module.session is null when no guest session was opened; call() then leaves the session
        // parameter out.
        JSONObject json = checked(call(module, call, "session", module.session, "name", userName, "password", password));
        ForumModule.User user = new ForumModule.User();
        // All four values are read before either module field changes, so a reply lacking any of
        // them leaves session and user as they were.
        user.userId = json.getString("userId");
        user.userName = json.getString("userName");
        user.avatarUrl = json.getString("avatarUrl");
        module.session = json.getString("session");
        module.user = user;
    }

    /** Takes the member off the session, which goes on as a guest's; true when the server did. */
    public boolean signOut(long moduleId) {
        ForumModule module = getModule(moduleId);
        try {
            // Only the reply's success flag counts; module.user and module.session are not touched
            // here, and any network or JSON error reads as false.
            return call(module, "signout", "session", module.session).getBoolean("success");
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            return false;
        }
    }

    public ServiceResult<ForumStatisticsData> getStatistics(long moduleId) throws IOException, JSONException {
        ForumModule module = getModule(moduleId);
        // This reply does not pass through checked(): a refused call comes back as success false
        // with the message, not as an exception.
        JSONObject json = call(module, "statistics", "session", module.session);
        ServiceResult<ForumStatisticsData> result = new ServiceResult<ForumStatisticsData>();
        result.success = json.getBoolean("success");
        result.message = json.optString("message", null);
        if (result.success) {
            result.data = new ForumStatisticsData();
            result.data.totalThreads = figure(json, "totalThreads");
            result.data.totalPosts = figure(json, "totalPosts");
            result.data.totalMembers = figure(json, "totalMembers");
            result.data.activeMembers = figure(json, "activeMembers");
            result.data.totalOnline = figure(json, "totalOnline");
            result.data.guestOnline = figure(json, "guestOnline");
        }
        return result;
    }

    private static Long figure(JSONObject json, String name) throws JSONException {
        // getLong also accepts a numeric string, so "12" gives 12; a value that is present but not
        // a number throws JSONException.
        return json.has(name) ? json.getLong(name) : null;
    }

    /** Throws the server's message when the call did not succeed. */
    private static JSONObject checked(JSONObject json) throws IOException, JSONException {
        if (!json.getBoolean("success")) {
            throw new IOException(json.getString("message"));
        }
        return json;
    }

    /** Posts the parameters (name, value, name, value...; a null value is left out). */
    private static JSONObject call(ForumModule module, String call, String... params) throws IOException, JSONException {
        StringBuilder body = new StringBuilder();
        // Parameters come in name, value pairs: for ("session", null, "name", "a b") the body is
        // "name=a+b&", and the trailing ampersand is kept.
        for (int n = 0; n < params.length; n += 2) {
            if (params[n + 1] != null) {
                body.append(params[n]).append('=').append(URLEncoder.encode(params[n + 1], "UTF-8")).append('&');
            }
        }
        // The call name is appended straight to the module's url, so the url must end where a path
        // segment may start, for example with a slash.
        HttpURLConnection connection = (HttpURLConnection) new URL(module.url + call).openConnection();
        try {
            connection.setDoOutput(true);
            connection.getOutputStream().write(body.toString().getBytes("UTF-8"));
            // getInputStream throws IOException on an HTTP error status; the \A delimiter makes
            // the Scanner read the whole reply as one token.
            return new JSONObject(new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next());
        } finally {
            connection.disconnect();
        }
    }
}
