/*
 * Copies the two colour settings into a mutable Theme when constructed; colour() reads
 * ActionBarBgColor at each call, so a change to the theme shows on screens coloured afterwards.
 */
package com.wellaren.context;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.ActionBar;

import java.util.Properties;

/**
 * The app's theme, read from the settings file.
 */
public class ThemeManager {

    public final Theme theme = new Theme();

    public ThemeManager(Properties settings) {
        theme.PrimaryBgColor = settings.getProperty("PrimaryBgColor");
        theme.ActionBarBgColor = settings.getProperty("ActionBarBgColor");
    }

    /** Gives the action bar the theme's colour. */
    public void colour(ActionBar actionBar) {
        // Color.parseColor takes forms such as "#RRGGBB" and "#AARRGGBB" and throws
        // IllegalArgumentException on anything else.
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor(theme.ActionBarBgColor)));
    }

    public static class Theme {
        /** "DARK" picks the dark layouts, any other value the light ones. */
        public String PrimaryBgColor;
        /** The action bar's colour, such as "#3CB2EF". */
        public String ActionBarBgColor;
    }
}
