package com.wellaren.activity.forum;

/**
 * The screen of the member's private messages.
 */
public class ForumMessageActivity extends ForumScreenActivity {
}
