/*
 * Builds a form of user name, password and a button in code, and runs a SignInTask on each tap.
 * The field values are read on the main thread, the store call runs on BackgroundTask's worker,
 * and the outcome comes back on the main thread. The store call goes through the overridable send
 * hook, which is how the sign-up form reuses all of this. Credentials reach the credential store
 * only after the server accepts them.
 */
package com.wellaren.activity.forum;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.wellaren.context.ApplicationContext;
import com.wellaren.model.forum.ForumModule;
import com.wellaren.store.ForumStore;
import com.wellaren.task.BackgroundTask;
import com.wellaren.util.ErrorLogger;

/**
 * Signs in to the forum module named by ARG_MODULE_ID. On success the user name and password are
 * stored and the result is RESULT_OK; a refusal shows the server's message.
 */
public class ForumSignInActivity extends AppCompatActivity {

    private EditText userName;
    private EditText password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userName = new EditText(this);
        userName.setHint("User name");
        password = new EditText(this);
        password.setHint("Password");
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        Button button = new Button(this);
        // The button carries the activity's title, so each subclass's manifest title shows on it.
        button.setText(getTitle());
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new SignInTask().execute();
            }
        });
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        // The tests rely on this order of user name, password and button, and reach them as
        // children 0, 1 and 2.
        form.addView(userName);
        form.addView(password);
        form.addView(button);
        setContentView(form);
    }

    /**
     * Signs in with the credentials set in the forum store.
     */
    protected void send(ForumStore forumStore, long moduleId) throws Exception {
        forumStore.signIn(moduleId);
    }

    private final class SignInTask extends BackgroundTask {

        /**
         * Both fields are set when the task is constructed in the click handler on the main
         * thread; a missing ARG_MODULE_ID gives 0.
         */
        private final ApplicationContext appContext = (ApplicationContext) getApplicationContext();
        private final long moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        private String name;
        private String secret;

        @Override
        protected final void onPreExecute() {
            name = userName.getText().toString();
            secret = password.getText().toString();
        }

        /**
         * Returns null on success, else the message of the refusal.
         */
        @Override
        protected final Object doInBackground() {
            try {
                // The credentials go into the shared forum store first because signIn and signUp
                // send the store's own userName and password, not arguments.
                appContext.forumStore.setCredentials(name, secret);
                send(appContext.forumStore, moduleId);
                return null;
            } catch (Exception ex) {
                ErrorLogger.log(ex);
                // String.valueOf turns a null message into the text "null", so a failure never
                // returns null and is never taken for success.
                return String.valueOf(ex.getMessage());
            }
        }

        @Override
        protected final void onPostExecute(Object result) {
            if (result == null) {
                ForumModule module = appContext.forumStore.getModule(moduleId);
                appContext.credentialStore.setUserName(module, name);
                appContext.credentialStore.setPassword(module, secret);
                // Set before finish so that the starter's onActivityResult receives RESULT_OK; on
                // a refusal the form stays open for another try.
                setResult(RESULT_OK);
                finish();
            } else {
                Toast.makeText(ForumSignInActivity.this, (String) result, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
