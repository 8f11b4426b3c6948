package com.wellaren.activity.forum;

/**
 * The screen of a member's profile.
 */
public class ForumProfileActivity extends ForumScreenActivity {
}
