/*
 * A forum module's tabbed screen. Tab labels come from a string array, and selecting or
 * reselecting a tab clears the nested back stack and rebuilds that tab's fragment in a shared
 * frame. Position 0 browses forums, positions 1 to 6 show the topic lists in TOPIC_MODES order,
 * and any higher position shows the inbox. While resumed, the screen registers a
 * MainActivityCallback so that back is offered to it first.
 */
package com.appyet.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.context.Constants.AppyetDisplayMode;
import com.google.android.material.tabs.TabLayout;
import com.learn.english.in.nepali.R;

import app.forum.topic.ConversationBoxFragment;
import app.forum.topic.ForumBrowseFragment;
import app.forum.topic.ForumTopicFragment;
import e3.MainActivityCallback;
import model.ForumInfo;

/** A forum module's screen: a tab per list (browse, the topic lists, the inbox). */
public class ForumFragment extends Fragment {
    /** The topic list of each tab between Browse and Inbox. */
    private static final AppyetDisplayMode[] TOPIC_MODES = {AppyetDisplayMode.Subscribed, AppyetDisplayMode.Participated,
            AppyetDisplayMode.Unread, AppyetDisplayMode.Timeline, AppyetDisplayMode.StartedBy, AppyetDisplayMode.RepliedBy};

    public TabLayout tabs;
    /**
     * Read from ARG_MODULE_ID in onCreateView; every tab's fragment receives it.
     */
    private long moduleId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        moduleId = getArguments().getLong("ARG_MODULE_ID");
        View view = inflater.inflate(R.layout.forum_main, container, false);
        tabs = view.findViewById(R.id.forum_tabs);
        // The label order must match the positions showTab expects: browse, the six topic lists,
        // then the inbox.
        for (String label : getResources().getStringArray(R.array.forum_tabs)) {
            tabs.addTab(tabs.newTab().setText(label));
        }
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showTab(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Reselecting rebuilds the tab, which also drops any forums browsed into.
                showTab(tab.getPosition());
            }
        });
        // After recreation the child manager restores the shown fragment, so tab 0 is built only
        // on first creation.
        if (savedInstanceState == null) {
            showTab(0);
        }
        return view;
    }

    public void showTab(int position) {
        Fragment fragment;
        Bundle args = new Bundle();
        String tag = null;
        if (position == 0) {
            fragment = new ForumBrowseFragment();
            args.putLong("ModuleId", moduleId);
        } else if (position <= TOPIC_MODES.length) {
            ForumInfo forumInfo = ((ApplicationContext) requireContext().getApplicationContext()).forumManager.getForumInfo(moduleId);
            fragment = new ForumTopicFragment();
            args.putLong("ARG_MODULE_ID", moduleId);
            args.putSerializable("ARG_DISPLAY_MODE", TOPIC_MODES[position - 1]);
            // The user name and id are copied in when the tab is built, so a later sign-in takes
            // effect only when the tab is rebuilt.
            args.putString("ARG_USER_NAME", forumInfo.userName);
            args.putString("ARG_USER_ID", forumInfo.userId);
        } else {
            fragment = new ConversationBoxFragment();
            args.putLong("ARG_MODULE_ID", moduleId);
            // MainActivity.onActivityResult finds the inbox by this tag.
            tag = "ConversationBoxFragment";
        }
        fragment.setArguments(args);
        // The inbox reserves only the toolbar above its first row: for it the frame starts below the tab strip.
        ((View) tabs.getParent()).findViewById(R.id.forum_topic_root_frame)
                .setPadding(0, fragment instanceof ConversationBoxFragment ? tabs.getLayoutParams().height : 0, 0, 0);
        // The app-bar search field belongs to the topic lists, which show it again themselves.
        requireActivity().findViewById(R.id.app_bar_search).setVisibility(View.GONE);
        FragmentManager manager = getChildFragmentManager();
        // Clears every nested step, such as sub-forums opened from Browse, before the new tab
        // replaces the frame.
        manager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        manager.beginTransaction()
                .replace(R.id.forum_topic_root_frame, fragment, tag)
                .setPrimaryNavigationFragment(fragment)
                .commit();
    }

    @Override
    public void onResume() {
        super.onResume();
        MainActivity mainActivity = (MainActivity) getActivity();
        // A fresh callback on every resume; MainActivity drops it when another module is shown.
        mainActivity.setFragmentCallback(new MainActivityCallback(mainActivity, this));
    }
}
