/*
 * Lists every extra of the starting intent, one "key: value" line each, in a single text view; the
 * forum screens subclass it unchanged, and the profile test checks a line of it.
 */
package com.wellaren.activity.forum;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

/**
 * A forum screen whose content lies outside this code: titled by the manifest, it shows what it
 * was started with.
 */
public class ForumScreenActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        Bundle extras = getIntent().getExtras();
        for (String key : extras.keySet()) {
            text.append(key + ": " + extras.get(key) + "\n");
        }
        setContentView(text);
    }
}
