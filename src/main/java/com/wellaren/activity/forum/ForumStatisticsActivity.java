/*
 * Colours the action bar and hosts a statistics fragment that takes the starting intent's extras,
 * ARG_MODULE_ID among them, as its arguments.
 */
package com.wellaren.activity.forum;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.wellaren.context.ApplicationContext;
import com.wellaren.forum.account.ForumStatisticsFragment;

/**
 * The statistics screen of the forum module named by ARG_MODULE_ID.
 */
public class ForumStatisticsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((ApplicationContext) getApplicationContext()).themeManager.colour(getSupportActionBar());
        // After re-creation the fragment manager restores the earlier fragment, so a new one is
        // added only on first creation.
        if (savedInstanceState == null) {
            Fragment fragment = new ForumStatisticsFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
        }
    }
}
