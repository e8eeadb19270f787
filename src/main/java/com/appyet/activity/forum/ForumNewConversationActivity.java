/*
 * A form that starts a conversation: prepare reads the recipients, subject and text, and returns a
 * forum manager call.
 */
package com.appyet.activity.forum;

import com.learn.english.in.nepali.R;

import java.util.concurrent.Callable;

import api.ApiResult;

/** Starts a conversation with the comma-separated recipients in ARG_MODULE_ID's forum. */
public class ForumNewConversationActivity extends ForumFormActivity {

    @Override
    protected int getLayout() {
        return R.layout.forum_new_conversation;
    }

    @Override
    protected Callable<ApiResult.ActionResult> prepare() {
        // The recipients are split on commas and not trimmed: "ann, bo" gives "ann" and " bo", and
        // an empty field gives one empty name.
        final String[] recipients = fieldText(R.id.recipients).split(",");
        final String subject = fieldText(R.id.subject);
        final String text = fieldText(R.id.text);
        return () -> appContext.forumManager.newConversation(moduleId, recipients, subject, text);
    }
}
