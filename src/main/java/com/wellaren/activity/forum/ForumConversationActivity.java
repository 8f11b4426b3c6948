package com.wellaren.activity.forum;

/**
 * The screen of the member's conversations.
 */
public class ForumConversationActivity extends ForumScreenActivity {
}
