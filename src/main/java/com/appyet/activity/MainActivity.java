/*
 * Hosts the app's module screens. onCreate adds an equal-width bottom-bar button for each module
 * and shows the first module. showModule swaps the content frame to a fragment chosen by module
 * type. A screen with its own back handling registers a MainActivityCallback, which back and the
 * up arrow ask first; switching modules drops that callback. The activity also slides the toolbar
 * in and out, opens forum topics and conversations in a browser, and passes new-conversation
 * results on to the inbox.
 */
package com.appyet.activity;

import android.animation.Animator;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.appyet.fragment.ExploreFragment;
import com.appyet.fragment.FileFragment;
import com.appyet.fragment.ForumFragment;
import com.appyet.fragment.HomeFragment;
import com.appyet.fragment.HomeFragment2;
import com.appyet.fragment.MediaFragment;
import com.learn.english.in.nepali.R;

import api.ApiResult;
import app.forum.topic.ConversationBoxFragment;
import app.forum.topic.ForumTopicFragment;
import e3.MainActivityCallback;
import model.ForumInfo;
import model.ForumItem;

/** The launcher: a toolbar, the screen of the chosen module, and a bottom bar with one entry per module. */
public class MainActivity extends AppCompatActivity implements ForumTopicFragment.OnForumSelectedListener,
        ConversationBoxFragment.OnConversationSelectedListener {
    public ApplicationContext appContext;
    public Toolbar toolbar;
    /**
     * The module whose screen is shown; set by showModule.
     */
    public Module currentModule;
    /**
     * Asked first on back; null while the shown screen has not registered one.
     */
    private MainActivityCallback fragmentCallback;
    private boolean toolbarShown = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getApplicationContext();
        setContentView(R.layout.main);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        appContext.bottomBar = findViewById(R.id.bottom_bar);
        for (final Module module : appContext.moduleManager.modules) {
            // Width 0 with weight 1 makes the module buttons share the bar's width equally.
            Button entry = new Button(this, null, android.R.attr.borderlessButtonStyle);
            entry.setText(module.name);
            entry.setTextColor(getResources().getColor(R.color.white));
            entry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showModule(module);
                }
            });
            appContext.bottomBar.addView(entry, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        }
        // On recreation the fragment manager restores the shown screen, so only a fresh start
        // opens the first module.
        if (savedInstanceState == null) {
            showModule(appContext.moduleManager.modules.get(0));
        }
    }

    /** Shows the module's screen in the content frame. */
    public void showModule(Module module) {
        Fragment fragment;
        // "home", any unknown type and a null type all fall through to HomeFragment.
        if ("forum".equals(module.type)) {
            fragment = new ForumFragment();
        } else if ("home2".equals(module.type)) {
            fragment = new HomeFragment2();
        } else if ("explore".equals(module.type)) {
            fragment = new ExploreFragment();
        } else if ("media".equals(module.type)) {
            fragment = new MediaFragment();
        } else if ("file".equals(module.type)) {
            fragment = new FileFragment();
        } else {
            fragment = new HomeFragment();
        }
        Bundle args = new Bundle();
        args.putLong("ARG_MODULE_ID", module.id);
        fragment.setArguments(args);
        currentModule = module;
        // The old screen's back handler is dropped; ForumFragment registers a new one in onResume.
        fragmentCallback = null;
        getSupportActionBar().setTitle(module.name);
        findViewById(R.id.app_bar_search).setVisibility(View.GONE);
        // As primary navigation fragment, the screen gets the first chance to pop its own child
        // back stack on back. No back-stack entry is added here, so back does not return to the
        // previous module.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, fragment)
                .setPrimaryNavigationFragment(fragment)
                .commit();
    }

    public void setFragmentCallback(MainActivityCallback callback) {
        fragmentCallback = callback;
    }

    @Override
    public void onBackPressed() {
        // Back is consumed when the callback reports it handled it; otherwise the default handling
        // runs.
        if (fragmentCallback != null && fragmentCallback.onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    /** The up arrow (turned on by the inbox) does what back does. */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    public boolean isToolbarShown() {
        return toolbarShown;
    }

    /** Slides the toolbar up out of view. */
    public void hideToolbar(Animator.AnimatorListener listener) {
        toolbarShown = false;
        // Moving up by the toolbar's bottom edge puts it fully above the top. The flag changes at
        // once, before the animation ends.
        toolbar.animate().translationY(-toolbar.getBottom()).setListener(listener).start();
    }

    public void showToolbar(Animator.AnimatorListener listener) {
        toolbarShown = true;
        toolbar.animate().translationY(0).setListener(listener).start();
    }

    /** Opens the topic's page on the forum's site. */
    @Override
    public void onForumSelected(Long moduleId, String forumId, String topicId) {
        ForumInfo forumInfo = appContext.forumManager.getForumInfo(moduleId);
        // The title and announcement flag come from the session's currentItem, which the topic
        // list must set before it calls back.
        ForumItem item = appContext.forumSession.currentItem;
        openPage(ApiResult.getTopicUrl(forumInfo, topicId, item.title, forumId, item.isAnnouncement));
    }

    /** Opens the conversation's page on the forum's site. */
    @Override
    public void onConversationSelected(Long moduleId, String conversationKey) {
        String url = appContext.forumManager.getForumInfo(moduleId).url;
        // Same base as ApiResult.getTopicUrl: the endpoint URL up to its last slash, then the
        // conversation path with the key appended as given.
        openPage(url.substring(0, url.lastIndexOf('/') + 1) + "conversation?c=" + conversationKey);
    }

    private void openPage(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /** The new-conversation screen is started from the activity: its result goes to the inbox. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the new-conversation request is passed on. It goes to the inbox, found by the tag
        // ForumFragment gives it, and is dropped when no inbox is shown.
        if (requestCode == ConversationBoxFragment.REQUEST_NEW_CONVERSATION) {
            Fragment screen = getSupportFragmentManager().findFragmentById(R.id.content_frame);
            Fragment inbox = screen == null ? null : screen.getChildFragmentManager().findFragmentByTag("ConversationBoxFragment");
            if (inbox != null) {
                inbox.onActivityResult(requestCode, resultCode, data);
            }
        }
    }
}
