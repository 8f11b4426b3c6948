/*
 * Reuses the whole sign-in form and task and swaps only the server call in the send hook, for
 * registration.
 */
package com.wellaren.activity.forum;

import com.wellaren.store.ForumStore;

/**
 * The sign-in form for a new member: it registers the member, who is then signed in.
 */
public class ForumSignUpActivity extends ForumSignInActivity {

    @Override
    protected void send(ForumStore forumStore, long moduleId) throws Exception {
        forumStore.signUp(moduleId);
    }
}
