package com.wellaren.activity.forum;

/**
 * The screen of the forum module's settings.
 */
public class ForumSettingsActivity extends ForumScreenActivity {
}
