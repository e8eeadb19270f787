/*
 * Builds the message and URL recorded on a forum install: the forum_install_message string
 * formatted with the app's name, and the forum's endpoint URL.
 */
package com.appyet.manager;

import android.content.Context;

import com.learn.english.in.nepali.R;

import model.ForumInfo;

/** The message and URL that ForumManager.install records for a forum module. */
public class ForumInstaller {
    private final Context context;

    public ForumInstaller(Context context) {
        this.context = context;
    }

    public String getInstallMessage(ForumInfo forumInfo) {
        return context.getString(R.string.forum_install_message, context.getString(R.string.app_name));
    }

    public String getInstallUrl(ForumInfo forumInfo) {
        return forumInfo.url;
    }
}
