/*
 * Reads theme settings from the app's resources on every call, keeping nothing but the context: a
 * dark-theme flag, three colors, and two color strings bundled in ThemeColors.
 */
package com.appyet.manager;

import android.content.Context;

import com.learn.english.in.nepali.R;

/** The app's theme, read from its resources. */
public class ThemeManager {
    private final Context context;

    public static class ThemeColors {
        public String ActionBarBgColor;
        public String FloatActionButtonBgColor;
    }

    public ThemeManager(Context context) {
        this.context = context;
    }

    public boolean isDarkTheme() {
        return context.getResources().getBoolean(R.bool.dark_theme);
    }

    public int getPrimaryColor() {
        // Returns the color resource as a packed ARGB int.
        return context.getResources().getColor(R.color.colorPrimary);
    }

    public int getBadgeBackgroundColor() {
        return context.getResources().getColor(R.color.badge_background);
    }

    public int getBadgeTextColor() {
        return context.getResources().getColor(R.color.badge_text);
    }

    public ThemeColors getThemeColors() {
        ThemeColors colors = new ThemeColors();
        // Both colors stay as raw string resources and are not parsed into color ints.
        colors.ActionBarBgColor = context.getString(R.string.action_bar_bg_color);
        colors.FloatActionButtonBgColor = context.getString(R.string.float_action_button_bg_color);
        return colors;
    }
}
