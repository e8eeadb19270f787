package com.appyet.context;

import android.content.Context;

import com.learn.english.in.nepali.R;

/** App settings read from the app's resources. */
public class Settings {
    private final Context context;

    public Settings(Context context) {
        this.context = context;
    }

    /** 1 draws thumbnails as circles, any other value as rounded squares. */
    public int getThumbnailShape() {
        return context.getResources().getInteger(R.integer.thumbnail_shape);
    }

    /** 1: search is a menu item; 2: search is the field in the app bar. */
    public int getSearchMode() {
        return context.getResources().getInteger(R.integer.search_mode);
    }
}
