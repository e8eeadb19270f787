/*
 * A form that posts a topic: the target forum comes from the intent, the subject and text from the
 * form.
 */
package com.appyet.activity.forum;

import com.learn.english.in.nepali.R;

import java.util.concurrent.Callable;

import api.ApiResult;

/** Posts a new topic in ARG_FORUM_ID of ARG_MODULE_ID. */
public class ForumNewTopicActivity extends ForumFormActivity {

    @Override
    protected int getLayout() {
        return R.layout.forum_new_topic;
    }

    @Override
    protected Callable<ApiResult.ActionResult> prepare() {
        // Null when the intent carries no ARG_FORUM_ID; it is passed on as it is.
        final String forumId = getIntent().getStringExtra("ARG_FORUM_ID");
        final String subject = fieldText(R.id.subject);
        final String text = fieldText(R.id.text);
        return () -> appContext.forumManager.newTopic(moduleId, forumId, subject, text);
    }
}
