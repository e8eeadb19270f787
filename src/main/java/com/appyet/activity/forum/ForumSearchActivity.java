/*
 * Shows search results in a ForumTopicFragment set to Search mode, with the query as title. A
 * chosen topic opens in the browser, built from the forum session's current item.
 */
package com.appyet.activity.forum;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.appyet.context.ApplicationContext;
import com.appyet.context.Constants.AppyetDisplayMode;
import com.learn.english.in.nepali.R;

import api.ApiResult;
import app.forum.topic.ForumTopicFragment;
import model.ForumItem;

/** The topics of ARG_MODULE_ID's forum that match ARG_SEARCH_QUERY. */
public class ForumSearchActivity extends AppCompatActivity implements ForumTopicFragment.OnForumSelectedListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_search);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getIntent().getStringExtra("ARG_SEARCH_QUERY"));
        // After recreation the fragment manager restores the results fragment, so it is added only
        // on first creation.
        if (savedInstanceState == null) {
            ForumTopicFragment fragment = new ForumTopicFragment();
            // The launch extras are handed to the fragment, with the display mode added.
            Bundle args = getIntent().getExtras();
            args.putSerializable("ARG_DISPLAY_MODE", AppyetDisplayMode.Search);
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(R.id.forum_topic_root_frame, fragment).commit();
        }
    }

    /** Opens the topic's page on the forum's site. */
    @Override
    public void onForumSelected(Long moduleId, String forumId, String topicId) {
        ApplicationContext appContext = (ApplicationContext) getApplicationContext();
        // The topic list must set currentItem before it calls back; the title and announcement
        // flag are read from it.
        ForumItem item = appContext.forumSession.currentItem;
        String url = ApiResult.getTopicUrl(appContext.forumManager.getForumInfo(moduleId), topicId, item.title, forumId, item.isAnnouncement);
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
