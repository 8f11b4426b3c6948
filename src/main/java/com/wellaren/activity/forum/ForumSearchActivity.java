package com.wellaren.activity.forum;

/**
 * The screen of the forum's search results.
 */
public class ForumSearchActivity extends ForumScreenActivity {
}
