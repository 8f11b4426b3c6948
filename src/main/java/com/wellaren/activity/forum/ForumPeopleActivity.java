package com.wellaren.activity.forum;

/**
 * The screen of the forum's members.
 */
public class ForumPeopleActivity extends ForumScreenActivity {
}
