/*
 * Shows a paged list of forum topics for one forum module in a list view. In Subscribed mode the
 * first page also lists the subscribed forums. The list has a top spacer header, a loading footer,
 * swipe and menu refresh, search, a floating new-topic button and a long-press menu.
 * LoadTopicsTask fetches page + 1 for the current display mode, appends the rows to
 * TopicListAdapter, advances page and clears hasMore when a page comes back short. Scrolling to
 * the last row starts the next page only after the previous task has finished, and every reload
 * first clears the adapter and sets page back to -1. Tapping a topic calls the host through
 * OnForumSelectedListener, tapping a forum pushes a nested browse or topic fragment, and
 * ToggleSubscribeTask flips a topic's subscription and restores the flag if the call fails.
 */
package app.forum.topic;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumNewTopicActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.context.Constants.AppyetDisplayMode;
import com.appyet.context.Constants.ViewType;
import com.appyet.data.Module;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.github.ksoichiro.android.observablescrollview.ObservableListView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.facebook.drawee.view.SimpleDraweeView;
import com.github.clans.fab.FloatingActionButton;
import com.learn.english.in.nepali.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import api.ApiResult;
import helper.AsyncTaskBase;
import helper.ColorAlphaUtil;
import helper.MenuIconUtil;
import model.Forum;
import model.ForumInfo;
import model.ForumItem;
import model.ForumTopic;
import util.ColorUtil;
import util.DateFormatter;
import util.DensityUtils;
import util.ErrorLogger;

public class ForumTopicFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener, SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks {
    /**
     * Read from ARG_MODULE_ID; it is the key for every forumManager call here and is passed on to
     * each launched activity.
     */
    public long moduleId;
    public ObservableListView listView;
    public ForumInfo forumInfo;
    public TextView emptyView;
    public ApplicationContext appContext;
    /**
     * The most recent page load, null until the first one starts. Menu refresh, swipe refresh and
     * paging start another only when it is null or FINISHED. Paging also needs it to be non-null,
     * so scrolling never starts the very first load.
     */
    public LoadTopicsTask loadTask;
    /**
     * Used only to stop the swipe refresh animation one second after a pull.
     */
    public final Handler handler = new Handler();
    public TopicListAdapter topicAdapter;
    public OnForumSelectedListener listener;
    public MultiSwipeRefreshLayout swipeRefresh;
    public FloatingActionButton floatButton;
    /**
     * True while another page may exist. It is cleared when a page returns fewer than pageSize
     * topics, and in the StartedBy and RepliedBy modes, which fetch one unpaged list. While it is
     * false, scrolling starts no load and the loading footer is removed.
     */
    public boolean hasMore = true;
    /**
     * Set in LoadTopicsTask.onPreExecute and cleared after a successful page is shown; the scroll
     * listener starts no load while it is true.
     */
    public boolean loading = false;
    public View footerView;
    /**
     * Index of the last page shown, -1 before any. Each task asks for page + 1 and increments page
     * only when it succeeds. Page 0 is therefore the load that also brings sticky topics,
     * announcements and subscribed forums.
     */
    public int page = -1;
    public String userName;
    public String userId;
    public String searchQuery;
    /**
     * Topics asked for per page; a page holding fewer topics than this ends paging.
     */
    public int pageSize = 20;
    public int offset = 0;
    public Module module;
    public MenuItem menuSearch = null;
    public MainActivity mainActivity = null;
    /**
     * Set when the options menu is built, true only in Browse mode. The scroll callbacks hide or
     * show the floating button only while it is true.
     */
    public boolean showFloatButton = false;
    public AppyetDisplayMode displayMode;
    public String forumId;
    /**
     * 1 when a spacer header was added (the host is MainActivity or ForumSearchActivity), else 0.
     * A list position minus this value gives the adapter position.
     */
    public int headerCount;
    public View headerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);

        // Under any other host mainActivity stays null, and the scroll callbacks then skip toolbar
        // and bottom bar handling.
        if (getActivity() instanceof MainActivity) {
            mainActivity = (MainActivity)getActivity();
        }

        // The application context is cast to ApplicationContext, which holds the theme, module,
        // forum and menu managers used throughout.
        appContext = (ApplicationContext) getActivity().getApplicationContext();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(
                com.learn.english.in.nepali.R.layout.forum_topic_card, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Bind the widgets to a Java object.
        swipeRefresh = view.findViewById(com.learn.english.in.nepali.R.id.swipe_container);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light, android.R.color.holo_orange_light, android.R.color.holo_green_light);

        // The refresh spinner is pushed down by the action bar height plus 50dp, so it appears
        // below that space. For example, at 3x density 50dp is 150px; with a 168px action bar,
        // 318px is added to both the start and the end margin.
        final int start = getResources().getDimensionPixelSize(com.learn.english.in.nepali.R.dimen.swipe_refresh_progress_bar_start_margin);
        final int end = getResources().getDimensionPixelSize(com.learn.english.in.nepali.R.dimen.swipe_refresh_progress_bar_end_margin);

        int headerHeight = getActionBarSize() + DensityUtils.dpToPx(getContext(), 50.0F);
        swipeRefresh.setProgressViewOffset(false, start + headerHeight, end + headerHeight);

        swipeRefresh.setSwipeableChildren(com.learn.english.in.nepali.R.id.list, com.learn.english.in.nepali.R.id.empty);

        // The container background follows the theme so that no gap shows in a different color
        // when the list or the empty view is hidden.
        if (appContext.themeManager.isDarkTheme()) {
            swipeRefresh.setBackgroundColor(getResources().getColor(com.learn.english.in.nepali.R.color.main_background_dark));
        } else {
            swipeRefresh.setBackgroundColor(getResources().getColor(com.learn.english.in.nepali.R.color.main_background_light));
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // All setup runs inside one try. Any exception, such as null arguments, is logged and
        // skips every remaining step, leaving later widgets unbound.
        try {
            Bundle args = getArguments();
            moduleId = args.getLong("ARG_MODULE_ID");
            userName = args.getString("ARG_USER_NAME");
            userId = args.getString("ARG_USER_ID");
            searchQuery = args.getString("ARG_SEARCH_QUERY");

            // The module and its ForumInfo come from the app managers by moduleId. forumInfo is
            // shared with the adapter, the menus and the task, and all of them read its login and
            // capability flags.
            module = appContext.moduleManager.getModule(moduleId);
            forumInfo = appContext.forumManager.getForumInfo(moduleId);
            // displayMode selects which fetch LoadTopicsTask runs. If it is missing, no branch
            // fetches, topics stays null and the empty view is shown.
            displayMode = (AppyetDisplayMode)args.getSerializable("ARG_DISPLAY_MODE");
            if (args.containsKey("ARG_FORUM_ID")) {
                forumId = args.getString("ARG_FORUM_ID");
            }

            View rootView = getView();

            emptyView = rootView.findViewById(com.learn.english.in.nepali.R.id.empty);


            listView = rootView.findViewById(com.learn.english.in.nepali.R.id.list);

            // Reset on each view creation, because a rebuilt view gets a fresh list with no
            // header.
            headerCount = 0;
            if (getActivity() instanceof ForumSearchActivity || getActivity() instanceof MainActivity) {
                headerCount = 1;
                // Create ListView header
                int topheight = 0;
                // The spacer is the action bar height plus 54dp (topheight 50 + 4) under
                // MainActivity, and plus 4dp under ForumSearchActivity, so the first row starts
                // below that space.
                if (getActivity() instanceof MainActivity) {
                    topheight = 50;
                }
                headerView = new View(getActivity());
                headerView.setLayoutParams(new AbsListView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, getActionBarSize() + DensityUtils.dpToPx(appContext, topheight+4)));
                headerView.setMinimumHeight(getActionBarSize());
                headerView.setClickable(true);
                listView.addHeaderView(headerView);
            }

            // Sends the observable list's gesture ends to onUpOrCancelMotionEvent, which hides or
            // shows the floating button and the toolbar.
            listView.setScrollViewCallbacks(this);

            floatButton = rootView.findViewById(com.learn.english.in.nepali.R.id.float_action_button);
            // The pressed color is the normal color darkened by 0.2. A color string that fails to
            // parse is logged, and the button keeps its default colors.
            try {
                floatButton.setColorNormal(Color.parseColor(appContext.themeManager.getThemeColors().FloatActionButtonBgColor));
                floatButton.setColorPressed(ColorAlphaUtil.darken(Color.parseColor(appContext.themeManager.getThemeColors().FloatActionButtonBgColor), 0.2));
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }

            // showFloatButton is only set in onCreateOptionsMenu, so this uses its last value,
            // which is false on a fresh instance; the menu code shows or hides the button again.
            if (showFloatButton) {
                floatButton.setVisibility(View.VISIBLE);
                floatButton.show(false);
            } else {
                floatButton.setVisibility(View.GONE);
                floatButton.hide(false);
            }
            floatButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                        // Guests go to sign-in first. Signed-in users open the new-topic screen
                        // with request code 4, which onActivityResult watches for so it can reload
                        // the list.
                        if (!forumInfo.isLoggedIn()) {
                            Intent intent = new Intent(appContext, ForumSignInActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(appContext, ForumNewTopicActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            intent.putExtra("ARG_FORUM_ID", forumId);
                            startActivityForResult(intent, 4);
                        }
                }
            });

            // Both start hidden; the load result, or the reattach step below, decides which one
            // appears, while the progress bar covers the wait.
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
            // Needed so that a long press on a row calls onCreateContextMenu with that row's list
            // position.
            registerForContextMenu(listView);

            if (appContext.themeManager.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(com.learn.english.in.nepali.R.color.main_text_dark));
            } else {
                emptyView.setTextColor(getResources().getColor(com.learn.english.in.nepali.R.color.main_text_light));
            }

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                    // getItemAtPosition also returns null for the header spacer, because it was
                    // added without data, so header taps end here too.
                    ForumItem item = (ForumItem)parent.getItemAtPosition(position);
                    // The loading footer row has no item and opens nothing.
                    if (item == null) { return; }
                    if (item.type == ForumItem.ItemType.Forum) {
                        // Click positions count the header, so headerCount is subtracted to index
                        // the adapter. With the header present, the first row is at list position
                        // 1 and adapter position 0.
                        openForumItem(position - headerCount);
                    } else {
                        openTopicItem(position - headerCount);
                    }
                }
            });

            listView.setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    // Do nothing
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // True when the last row, the loading footer while paging, is on screen. For
                    // example, with the header, 20 rows and the footer the total is 22; a first
                    // visible row of 13 and 9 visible rows gives 13 + 9 = 22.
                    if (hasMore && visibleItemCount > 0 && totalItemCount > 0 && firstVisibleItem + visibleItemCount == totalItemCount) {
                        // The loading flag and the FINISHED check keep page loads to one at a
                        // time.
                        if (!loading && loadTask != null && (loadTask.getStatus() == AsyncTaskBase.TaskStatus.FINISHED)) {
                            loadTask = new LoadTopicsTask();
                            loadTask.execute();
                        }

                    }
                }
            });

            // The footer is added only while more pages are expected. LoadTopicsTask removes it
            // when paging ends and adds it back on a reload from page 0.
            if (hasMore) {
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                footerView = inflater.inflate(com.learn.english.in.nepali.R.layout.footer_loading, listView, false);
                listView.addFooterView(footerView);
            }

            // A fragment instance keeps its fields when only its view is rebuilt, such as on a
            // return from the back stack. In that case a finished load's adapter is reattached
            // instead of fetching again. A task still running attaches the adapter itself in
            // onPostExecute, because the new list has none.
            if (loadTask != null) {
                if (loadTask.getStatus() == AsyncTaskBase.TaskStatus.FINISHED) {
                    if (topicAdapter != null) {
                        if (topicAdapter.getCount() > 0) {
                            listView.setAdapter(topicAdapter);
                            listView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        } else {
                            listView.setAdapter(topicAdapter);
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        listView.setAdapter(topicAdapter);
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // First creation of this instance: start loading page 0.
                loadTask = new LoadTopicsTask();
                loadTask.execute();
            }

        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reports ViewType.FeedArticleView to the view tracker as the current view.
        appContext.viewTracker.setCurrentView(ViewType.FeedArticleView);

        // Change custom appbar search
        TextView menuSearch = getActivity().findViewById(com.learn.english.in.nepali.R.id.app_bar_search);
        if (menuSearch != null) {
            menuSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ForumTopicFragment.this.menuSearch.expandActionView();
                }
            });
            if (appContext.menuSettings.getSearchMode() == 2) {
                menuSearch.setVisibility(View.VISIBLE);
            } else {
                menuSearch.setVisibility(View.GONE);
            }
        }

        setMenuVisibility(true);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Resolves the theme's actionBarSize attribute in pixels, or -1 if the theme leaves it unset.
     * The TypedArray is recycled before the value is returned.
     */
    public int getActionBarSize() {
        final TypedValue typedValue = new TypedValue();
        final int[] actionBarSizeAttr = new int[]{R.attr.actionBarSize};
        final int indexOfAttrActionBarSize = 0;
        final TypedArray a = getActivity().obtainStyledAttributes(typedValue.data, actionBarSizeAttr);
        final int actionBarSize = a.getDimensionPixelSize(indexOfAttrActionBarSize, -1);
        a.recycle();
        return actionBarSize;
    }

    /**
     * Converts a list position, header included, into a child index by subtracting the first
     * visible position; position 7 with first visible 5 gives child 2. Returns null for rows off
     * screen, because a list view keeps child views only for visible rows.
     */
    public final View getChildViewAt(int pos) {
        try {
            if (pos >= listView.getFirstVisiblePosition() && pos <= listView.getLastVisiblePosition()) {
                return listView.getChildAt(pos - listView.getFirstVisiblePosition());
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
        return null;
    }

    /**
     * Opens forumId either as a sub-forum browser or as a topic list. browse is set when the forum
     * is subOnly or when any forum in forumInfo.forums names forumId as its parentId. With browse
     * set and parentForumId != forumId as compared here, a ForumBrowseFragment replaces
     * forum_browse_root_frame; otherwise a Browse-mode ForumTopicFragment replaces
     * forum_topic_root_frame.
     */
    public void openForum(Long moduleId, String forumId, String parentForumId) {
        try {
            ForumInfo forumInfo = appContext.forumManager.getForumInfo(moduleId);
            Forum currentForum = appContext.forumManager.getForum(moduleId, forumId);
            // An id that forumManager does not know opens nothing.
            if (currentForum == null) {
                return;
            }

            boolean browse = false;

            if (currentForum.subOnly) {
                browse = true;
            } else {
                // Check whether the forum has sub-forums
                for (Forum forum : forumInfo.forums) {
                    // A forum with a null parentId throws here; the exception is caught below, so
                    // nothing opens.
                    if (forum.parentId.equals(forumId)) {
                        browse = true;
                        break;
                    }
                }
            }

            if (browse && parentForumId != forumId) {
                ForumBrowseFragment frag = new ForumBrowseFragment();

                Bundle args = new Bundle();
                args.putString("ForumId", forumId);
                args.putLong("ModuleId", moduleId);
                frag.setArguments(args);

                // The transaction uses the parent fragment's child manager, so this fragment must
                // be nested. Each open goes onto that back stack, so Back returns to this list.
                FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();
                transaction.replace(com.learn.english.in.nepali.R.id.forum_browse_root_frame, frag, "ForumBrowseFragment");
                transaction.addToBackStack("ForumBrowseFragment");
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                // commitAllowingStateLoss lets the swap run even after the host has saved its
                // state, at the cost of losing it if that state is later restored.
                transaction.commitAllowingStateLoss();
            } else {
                ForumTopicFragment frag = new ForumTopicFragment();
                Bundle args = new Bundle();
                args.putString("ARG_FORUM_ID", forumId);

                args.putLong("ARG_MODULE_ID", moduleId);
                // The new fragment lists this forum's own topics through the Browse branch of
                // LoadTopicsTask.
                args.putSerializable("ARG_DISPLAY_MODE", AppyetDisplayMode.Browse);
                frag.setArguments(args);

                FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();
                transaction.replace(com.learn.english.in.nepali.R.id.forum_topic_root_frame, frag, "ForumTopicFragment");
                transaction.addToBackStack("ForumTopicFragment");
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.commitAllowingStateLoss();
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * position is an adapter position with the header already removed, and "-1" is passed as the
     * parent forum id.
     */
    public final void openForumItem(int position) {
        try {
            ForumItem item = topicAdapter.getItem(position);

            openForum(moduleId, item.forumId, "-1");
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Stores the tapped item in forumSession.currentItem before notifying the host, so the
     * receiver can read the whole row as well as the ids. Missing items and forum rows are
     * ignored.
     */
    public final void openTopicItem(int position) {
        try {
            ForumItem item = topicAdapter.getItem(position);
            if (item == null) { return; }
            if (item.type != ForumItem.ItemType.Topic) { return; }
            appContext.forumSession.currentItem = item;
            listener.onForumSelected(moduleId, item.forumId, item.topicId);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Loads page + 1 for displayMode. The fetched lists live in this task's own fields, which
     * start empty for every new task, so sticky topics, announcements and forums come only from a
     * page-0 fetch. doInBackground only fetches; onPostExecute turns the lists into ForumItems,
     * appends them, and updates paging state and visibility.
     */
    public class LoadTopicsTask extends AsyncTaskBase<Void, Void, Boolean> {
        public List<ForumTopic> stickyTopics;
        public List<ForumTopic> announcements;
        public List<ForumTopic> topics;
        public List<Forum> forums;
        public String errorMessage;
        /**
         * Set only by the StartedBy and RepliedBy modes, from the API's success flag. When it is
         * false, onPostExecute shows the message and stops without advancing page.
         */
        public boolean succeeded = true;

        public LoadTopicsTask() {}

        @Override
        public void onPreExecute() {
            loading = true;

            // A reload from page 0 pages again, so the footer that the last page removed is back.
            if (page == -1 && !hasMore) {
                hasMore = true;
                if (listView.getFooterViewsCount() == 0) { listView.addFooterView(footerView); }
            }

            // The full-screen progress bar is used only when nothing is listed yet; later pages
            // rely on the loading footer.
            if (topicAdapter == null || topicAdapter.getCount() == 0) {
                showProgressBar();
            }
        }

        @Override
        public Boolean doInBackground(Void... params) {
            try {
                int nextPage = page + 1;

                // Get forum info if we don't already have it
                if (forumInfo.config == null) {
                    appContext.forumManager.loadConfig(moduleId);
                }
                if (forumInfo.session == null) {
                    if (!appContext.forumManager.isInstalled()) {
                        String installMessage = appContext.forumInstaller.getInstallMessage(forumInfo);
                        String installUrl = appContext.forumInstaller.getInstallUrl(forumInfo);
                        appContext.forumManager.install(installMessage, installUrl);
                    }
                    appContext.forumManager.loadSession(moduleId);
                }

                // For page 0, Browse also fetches the TOP list into stickyTopics and the ANN list
                // into announcements; every page fetches normal topics with an empty type.
                if (displayMode == AppyetDisplayMode.Browse) {
                    if (nextPage == 0) {
                        stickyTopics = appContext.forumManager.getTopics(moduleId, forumId, nextPage, pageSize, "TOP");
                        announcements = appContext.forumManager.getTopics(moduleId, forumId, nextPage, pageSize, "ANN");
                    }
                    topics = appContext.forumManager.getTopics(moduleId, forumId, nextPage, pageSize, "");
                } else if (displayMode == AppyetDisplayMode.Subscribed) {
                    topics = appContext.forumManager.getSubscribedTopics(moduleId, nextPage, pageSize);
                    // Subscribed mode also syncs and reads the subscribed forums on page 0; they
                    // become forum rows above the topics.
                    if (nextPage == 0) {
                        appContext.forumManager.syncSubscribedForums(moduleId);
                        forums = appContext.forumManager.getSubscribedForums(moduleId);
                    }
                } else if (displayMode == AppyetDisplayMode.Participated) {
                    topics = appContext.forumManager.getParticipatedTopics(moduleId, nextPage, pageSize, userName, userId);
                } else if (displayMode == AppyetDisplayMode.Unread) {
                    topics = appContext.forumManager.getUnreadTopics(moduleId, nextPage, pageSize);
                } else if (displayMode == AppyetDisplayMode.Timeline) {
                    topics = appContext.forumManager.getTimelineTopics(moduleId, nextPage, pageSize);
                } else if (displayMode == AppyetDisplayMode.StartedBy) {
                    // StartedBy and RepliedBy take no page arguments and return one list with a
                    // success flag and a message. hasMore is cleared so that no further page is
                    // asked for. A null result leaves topics null, which onPostExecute shows as
                    // the empty view.
                    ApiResult.PagedResult result = appContext.forumManager.getTopicsStartedBy(moduleId, userName, userId);
                    if (result != null) {
                        topics = (List<ForumTopic>) result.data;
                        succeeded = result.success;
                        errorMessage = result.message;
                    }
                    hasMore = false;
                } else if (displayMode == AppyetDisplayMode.RepliedBy) {
                    ApiResult.PagedResult result = appContext.forumManager.getTopicsRepliedBy(moduleId, userName, userId);
                    if (result != null) {
                        topics = (List<ForumTopic>) result.data;
                        succeeded = result.success;
                        errorMessage = result.message;
                    }
                    hasMore = false;
                } else if (displayMode == AppyetDisplayMode.Search) {
                    topics = appContext.forumManager.searchTopics(moduleId, nextPage, pageSize, searchQuery);
                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
                return false;
            }
            return true;
        }

        @Override
        public void onProgressUpdate(Void... params) {

        }

        @Override
        public void onPostExecute(Boolean result) {
            try {
                // A fragment no longer added has no views worth updating, so the results are
                // dropped.
                if (!isAdded()) { return; }

                // An API failure keeps any rows already listed visible and does not advance page.
                if (!succeeded) {
                    if (!TextUtils.isEmpty(errorMessage)) {
                        Toast.makeText(appContext, errorMessage, Toast.LENGTH_LONG).show();
                    }
                    if (topicAdapter != null && topicAdapter.getCount() > 0) {
                        emptyView.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    }

                    hideProgressBar();
                    return;
                }
                if (result != null && result == true) {
                    // When no list came back at all, the empty view is shown without advancing
                    // page.
                    if (topics == null && forums == null) {
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                        hideProgressBar();
                        return;
                    } else {
                        // Subscribed forums can come with no topic list.
                        if (topics == null) { topics = new ArrayList<ForumTopic>(); }
                        // page advances only here, so a failed fetch asks for the same page again
                        // next time.
                        page += 1;
                        if (page == 0) {
                            // Set sticky, announcement
                            if (stickyTopics != null && stickyTopics.size() > 0) {
                                for (ForumTopic topic : stickyTopics) {
                                    if (!topic.isDeleted) {
                                        topic.isSticky = true;
                                        topics.add(0, topic);
                                    }
                                }
                            }
                            if (announcements != null && announcements.size() > 0) {
                                for (ForumTopic topic : announcements) {
                                    if (!topic.isDeleted) {
                                        topic.isAnnouncement = true;
                                        topics.add(0, topic);
                                    }
                                }
                            }
                        }

                        // Forum rows go first, then topic rows. Each topic's fields are copied
                        // into a ForumItem, so the adapter holds one item class told apart by its
                        // type.
                        List<ForumItem> items = new ArrayList<ForumItem>();

                        if (forums != null && forums.size() > 0) {
                            for (Forum forum : forums) {
                                ForumItem item = new ForumItem();
                                item.type = ForumItem.ItemType.Forum;
                                item.forumId = forum.forumId;
                                item.forumName = forum.name;
                                item.forumDescription = forum.description;
                                item.hasNewPost = forum.hasNewPost;
                                item.forumLogoUrl = forum.logoUrl;
                                items.add(item);
                            }
                        }

                        for (ForumTopic topic : topics) {
                            ForumItem item = new ForumItem();
                            item.type = ForumItem.ItemType.Topic;
                            item.forumId = topic.forumId;
                            item.topicId = topic.topicId;
                            item.title = topic.title;
                            item.isSticky = topic.isSticky;
                            item.isAnnouncement = topic.isAnnouncement;
                            item.isClosed = topic.isClosed;
                            item.isDeleted = topic.isDeleted;
                            item.replyCount = topic.replyCount;
                            item.hasNewPost = topic.hasNewPost;
                            item.viewCount = topic.viewCount;
                            item.authorName = topic.authorName;
                            item.authorDisplayName = topic.authorDisplayName;
                            item.authorLogin = topic.authorLogin;
                            item.likeCount = topic.likeCount;
                            item.lastReplyTime = topic.lastReplyTime;
                            item.postTime = topic.postTime;
                            item.shortContent = topic.shortContent;
                            item.iconUrl = topic.iconUrl;
                            item.isSubscribed = topic.isSubscribed;
                            item.canStick = topic.canStick;
                            item.canClose = topic.canClose;
                            item.canApprove = topic.canApprove;
                            item.canDelete = topic.canDelete;
                            item.canMove = topic.canMove;
                            item.isApproved = topic.isApproved;
                            item.canRename = topic.canRename;
                            item.canReply = topic.canReply;
                            items.add(item);
                        }

                        // The first successful page creates the adapter, using the themed card as
                        // the topic row layout; later pages are appended. A rebuilt list has no
                        // adapter yet, so the existing one is attached again.
                        if (topicAdapter == null) {
                            if (appContext.themeManager.isDarkTheme()) {
                                topicAdapter = new TopicListAdapter(appContext, com.learn.english.in.nepali.R.layout.forum_topic, items, com.learn.english.in.nepali.R.layout.forum_topic_item_card_dark);
                            } else {
                                topicAdapter = new TopicListAdapter(appContext, com.learn.english.in.nepali.R.layout.forum_topic, items, com.learn.english.in.nepali.R.layout.forum_topic_item_card_light);
                            }
                            listView.setAdapter(topicAdapter);
                        } else {
                            topicAdapter.addAll(items);
                            if (listView.getAdapter() == null) {
                                listView.setAdapter(topicAdapter);
                            }
                        }

                        // topics here includes any stickies and announcements added above. So on
                        // page 0, 15 normal topics plus 5 stickies reach 20 and paging goes on.
                        if (topics.size() < pageSize) {
                            hasMore = false;
                        }

                        // Drops the loading footer once no more pages are expected.
                        if (!hasMore) {
                            listView.removeFooterView(footerView);
                        }
                        if (topicAdapter != null && topicAdapter.getCount() != 0) {
                            listView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        } else {
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }

                        // After the first page, the list moves to the first row below the header.
                        if (page == 0) {
                            listView.setSelectionAfterHeaderView();
                        }
                    }
                    loading = false;
                    hideProgressBar();
                } else {
                    // result false means doInBackground threw. The list is hidden and the empty
                    // view is shown, even when earlier pages are loaded.
                    Toast.makeText(getActivity(), getString(com.learn.english.in.nepali.R.string.standard_error_message), Toast.LENGTH_LONG).show();
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                    hideProgressBar();
                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
        }
    }

    /**
     * Builds two kinds of row from ForumItems: forum rows with an icon and a name, and topic rows
     * with title, author, counts, time, preview, avatar and status icons. resource goes to
     * ArrayAdapter, but getView inflates its own layouts; itemLayout is the themed topic card.
     * Rows reuse convertView through a ViewHolder stored in the view tag.
     */
    public class TopicListAdapter extends ArrayAdapter<ForumItem> {
        public ApplicationContext appContext;
        public LayoutInflater inflater;
        public int itemLayout;

        public TopicListAdapter(Context context, int resource, List<ForumItem> objects, int itemLayout) {
            super(context, resource, objects);
            this.appContext = (ApplicationContext) context.getApplicationContext();
            this.itemLayout = itemLayout;
            this.inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * The type is the ItemType ordinal, so forum and topic rows are recycled separately. Every
         * ordinal must stay below getViewTypeCount, which is 2.
         */
        @Override
        public int getItemViewType(int position) {
            ForumItem item = topicAdapter.getItem(position);
            return item.type.ordinal();
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        /**
         * One holder class serves both kinds of row: a forum row fills only forumIcon and
         * forumNameView, and a topic row fills all the remaining fields.
         */
        public class ViewHolder {
            public ImageView forumIcon;
            public TextView forumNameView;
            public TextView topicTitle;
            public TextView topicAuthor;
            public TextView topicTime;
            public TextView shortContent;
            public TextView forumTitle;
            public TextView replyCount;
            public ImageView replyIcon;
            public ImageView breaker;
            public ImageView stickyIcon;
            public ImageView announcementIcon;
            public ImageView closeIcon;
            public TextView viewCount;
            public ImageView viewIcon;
            public ImageView breaker2;
            public TextView likeCount;
            public ImageView likeIcon;
            public ImageView breaker3;
            public ImageView subscribeIcon;
            public SimpleDraweeView userIcon;
            public RelativeLayout forumTitleLayout;

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Forum row
            if (getItemViewType(position) == ForumItem.ItemType.Forum.ordinal()) {
                ViewHolder holder = null;
                try {
                    // Views are recycled per view type, so a convertView reaching this branch was
                    // built here and its tag holds the forum fields.
                    if (convertView == null) {
                        if (appContext.themeManager.isDarkTheme()) {
                            convertView = inflater.inflate(com.learn.english.in.nepali.R.layout.forum_browse_item_card_dark, null, false);
                        } else {
                            convertView = inflater.inflate(com.learn.english.in.nepali.R.layout.forum_browse_item_card_light, null, false);
                        }

                        holder = new ViewHolder();
                        holder.forumIcon = convertView.findViewById(R.id.icon);
                        holder.forumNameView = convertView.findViewById(R.id.title);

                        convertView.setTag(holder);
                    } else {
                        holder = (ViewHolder)convertView.getTag();
                    }

                    ForumItem item = topicAdapter.getItem(position);

                    holder.forumNameView.setText(item.forumName);

                    // Update UI for theme
                    if (appContext.themeManager.isDarkTheme()) {
                        // A forum with no new post is dimmed with the footer color, but only when
                        // the forum supports unread flags and the user is signed in. In every
                        // other case the title color is used.
                        if (forumInfo.supportsUnreadFlag() && forumInfo.isLoggedIn() && !item.hasNewPost) {
                            holder.forumNameView.setTextColor(appContext.getResources().getColor(com.learn.english.in.nepali.R.color.theme_dark_footer));
                            holder.forumIcon.setColorFilter(appContext.getResources().getColor(com.learn.english.in.nepali.R.color.theme_dark_footer));
                        } else {
                            holder.forumNameView.setTextColor(appContext.getResources().getColor(com.learn.english.in.nepali.R.color.theme_dark_title));
                            holder.forumIcon.setColorFilter(appContext.getResources().getColor(com.learn.english.in.nepali.R.color.theme_dark_title));
                        }
                    } else {
                        if (forumInfo.supportsUnreadFlag() && forumInfo.isLoggedIn() && !item.hasNewPost) {
                            holder.forumNameView.setTextColor(appContext.getResources().getColor(com.learn.english.in.nepali.R.color.theme_light_footer));
                            holder.forumIcon.setColorFilter(appContext.getResources().getColor(com.learn.english.in.nepali.R.color.theme_light_footer));
                        } else {
                            holder.forumNameView.setTextColor(appContext.getResources().getColor(com.learn.english.in.nepali.R.color.theme_light_title));
                            holder.forumIcon.setColorFilter(appContext.getResources().getColor(com.learn.english.in.nepali.R.color.theme_light_title));
                        }
                    }

                } catch (Exception ex) {
                    ErrorLogger.logException(ex);
                }
            } else {
                // Topic row
                ViewHolder holder = null;

                try {
                    if (convertView == null) {
                        // itemLayout is the dark or light topic card chosen when the adapter was
                        // created.
                        convertView = inflater.inflate(itemLayout, null, false);

                        holder = new ViewHolder();
                        holder.topicTitle = convertView.findViewById(com.learn.english.in.nepali.R.id.topictitle);
                        holder.replyCount = convertView.findViewById(com.learn.english.in.nepali.R.id.reply_num);
                        holder.replyIcon = convertView.findViewById(com.learn.english.in.nepali.R.id.reply_icon);
                        holder.breaker = convertView.findViewById(com.learn.english.in.nepali.R.id.breaker);
                        holder.likeCount = convertView.findViewById(com.learn.english.in.nepali.R.id.like_num);
                        holder.likeIcon = convertView.findViewById(com.learn.english.in.nepali.R.id.like_icon);
                        holder.breaker3 = convertView.findViewById(com.learn.english.in.nepali.R.id.breaker3);
                        holder.viewCount = convertView.findViewById(com.learn.english.in.nepali.R.id.view_num);
                        holder.viewIcon = convertView.findViewById(com.learn.english.in.nepali.R.id.view_icon);
                        holder.breaker2 = convertView.findViewById(com.learn.english.in.nepali.R.id.breaker2);
                        holder.subscribeIcon = convertView.findViewById(com.learn.english.in.nepali.R.id.subscribe_icon);
                        holder.topicAuthor = convertView.findViewById(com.learn.english.in.nepali.R.id.topicauthor);
                        holder.shortContent = convertView.findViewById(com.learn.english.in.nepali.R.id.shortcontent);
                        holder.topicTime = convertView.findViewById(com.learn.english.in.nepali.R.id.topictime);
                        holder.userIcon = convertView.findViewById(com.learn.english.in.nepali.R.id.usericon);
                        holder.stickyIcon = convertView.findViewById(com.learn.english.in.nepali.R.id.topic_sticky);
                        holder.announcementIcon = convertView.findViewById(com.learn.english.in.nepali.R.id.topic_ann);
                        holder.closeIcon = convertView.findViewById(com.learn.english.in.nepali.R.id.close);
                        holder.forumTitleLayout = convertView.findViewById(com.learn.english.in.nepali.R.id.forumtitle_lay);
                        holder.forumTitle = convertView.findViewById(com.learn.english.in.nepali.R.id.forumtitle);

                        convertView.setTag(holder);
                    } else {
                        holder = (ViewHolder) convertView.getTag();
                    }

                    ForumItem item = topicAdapter.getItem(position);

                    // Update UI for theme
                    if (appContext.themeManager.isDarkTheme()) {
                        // Same dimming rule as for forum rows, applied to the topic title only.
                        if (forumInfo.supportsUnreadFlag() && forumInfo.isLoggedIn() && !item.hasNewPost) {
                            holder.topicTitle.setTextColor(appContext.getResources().getColor(com.learn.english.in.nepali.R.color.theme_dark_footer));
                        } else {
                            holder.topicTitle.setTextColor(appContext.getResources().getColor(com.learn.english.in.nepali.R.color.theme_dark_title));
                        }
                    } else {
                        if (forumInfo.supportsUnreadFlag() && forumInfo.isLoggedIn() && !item.hasNewPost) {
                            holder.topicTitle.setTextColor(appContext.getResources().getColor(com.learn.english.in.nepali.R.color.theme_light_footer));
                        } else {
                            holder.topicTitle.setTextColor(appContext.getResources().getColor(com.learn.english.in.nepali.R.color.theme_light_title));
                        }
                    }


                    // Both branches are needed because rows are recycled. The strikethrough flag
                    // is set for deleted topics and cleared for the rest, and other paint flags
                    // are kept as they are.
                    if (item.isDeleted) {
                        holder.topicTitle.setPaintFlags(holder.topicTitle.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    } else {
                        holder.topicTitle.setPaintFlags(holder.topicTitle.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                    }
                    holder.topicTitle.setText(item.title);

                    if (appContext.themeManager.isDarkTheme()) {
                        holder.topicAuthor.setTextColor(appContext.getResources().getColor(com.learn.english.in.nepali.R.color.theme_dark_footer));
                        holder.replyCount.setTextColor(appContext.getResources().getColor(com.learn.english.in.nepali.R.color.theme_dark_footer));
                        holder.viewCount.setTextColor(appContext.getResources().getColor(com.learn.english.in.nepali.R.color.theme_dark_footer));
                        holder.likeCount.setTextColor(appContext.getResources().getColor(com.learn.english.in.nepali.R.color.theme_dark_footer));
                        holder.topicTime.setTextColor(appContext.getResources().getColor(com.learn.english.in.nepali.R.color.theme_dark_footer));
                        holder.shortContent.setTextColor(appContext.getResources().getColor(com.learn.english.in.nepali.R.color.theme_dark_footer));
                    } else {
                        holder.topicAuthor.setTextColor(appContext.getResources().getColor(com.learn.english.in.nepali.R.color.theme_light_footer));
                        holder.replyCount.setTextColor(appContext.getResources().getColor(com.learn.english.in.nepali.R.color.theme_light_footer));
                        holder.likeCount.setTextColor(appContext.getResources().getColor(com.learn.english.in.nepali.R.color.theme_light_footer));
                        holder.viewCount.setTextColor(appContext.getResources().getColor(com.learn.english.in.nepali.R.color.theme_light_footer));
                        holder.topicTime.setTextColor(appContext.getResources().getColor(com.learn.english.in.nepali.R.color.theme_light_footer));
                        holder.shortContent.setTextColor(appContext.getResources().getColor(com.learn.english.in.nepali.R.color.theme_light_footer));
                    }

                    // Prefers authorName, then authorDisplayName, then authorLogin; when all three
                    // are null the author line is empty.
                    String author = item.authorName;
                    if (author == null) { author = item.authorDisplayName; }
                    if (author == null) { author = item.authorLogin; }

                    if (author == null) {
                        holder.topicAuthor.setText("");
                    } else {
                        holder.topicAuthor.setText(author);
                    }

                    // A count of zero or less hides both the number and its icon; the like count
                    // also hides its own separator, breaker3.
                    if (item.viewCount > 0) {
                        holder.viewCount.setText(String.valueOf(item.viewCount));
                        holder.viewCount.setVisibility(View.VISIBLE);
                        holder.viewIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.viewCount.setVisibility(View.GONE);
                        holder.viewIcon.setVisibility(View.GONE);
                    }

                    if (item.replyCount > 0) {
                        holder.replyCount.setText(String.valueOf(item.replyCount));
                        holder.replyCount.setVisibility(View.VISIBLE);
                        holder.replyIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.replyCount.setVisibility(View.GONE);
                        holder.replyIcon.setVisibility(View.GONE);
                    }

                    if (item.likeCount > 0) {
                        holder.likeCount.setText(String.valueOf(item.likeCount));
                        holder.likeCount.setVisibility(View.VISIBLE);
                        holder.likeIcon.setVisibility(View.VISIBLE);
                        holder.breaker3.setVisibility(View.VISIBLE);
                    } else {
                        holder.likeCount.setVisibility(View.GONE);
                        holder.likeIcon.setVisibility(View.GONE);
                        holder.breaker3.setVisibility(View.GONE);
                    }

                    // Shows the last reply time, or the post time when there is none. A date on
                    // the current day shows the time of day and any other shows a date, both in
                    // the device time zone. With no date at all the field stays visible but empty.
                    Date date = item.lastReplyTime;
                    if (date == null) { date = item.postTime; }
                    if (date != null) {
                        holder.topicTime.setVisibility(View.VISIBLE);
                        if (DateFormatter.isSameDay(date, new Date())) {
                            holder.topicTime.setText(DateFormatter.formatTime(appContext, date, TimeZone.getDefault()));
                        } else {
                            holder.topicTime.setText(DateFormatter.formatDate(appContext, date, TimeZone.getDefault()));
                        }
                    } else {
                        holder.topicTime.setVisibility(View.VISIBLE);
                        holder.topicTime.setText("");
                    }

                    if (item.shortContent != null && item.shortContent.length() > 0) {
                        holder.shortContent.setText(item.shortContent);
                        holder.shortContent.setVisibility(View.VISIBLE);
                    } else {
                        holder.shortContent.setVisibility(View.GONE);
                    }

                    // A row with no icon URL falls back to the theme's default avatar, replacing
                    // any image left by a recycled row.
                    if (item.iconUrl != null && item.iconUrl.length() > 0) {
                        Uri uri = Uri.parse(item.iconUrl);
                        holder.userIcon.setImageURI(uri);
                    } else if (appContext.themeManager.isDarkTheme()) {
                        holder.userIcon.setImageResource(com.learn.english.in.nepali.R.drawable.default_avatar_dark);
                    } else {
                        holder.userIcon.setImageResource(com.learn.english.in.nepali.R.drawable.default_avatar_light);
                    }


                    if (item.isClosed) { // close
                        holder.closeIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.closeIcon.setVisibility(View.GONE);
                    }

                    if (item.isSticky) { // sticky
                        holder.stickyIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.stickyIcon.setVisibility(View.GONE);
                    }

                    if (item.isAnnouncement) { // announcement
                        holder.announcementIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.announcementIcon.setVisibility(View.GONE);
                    }

                    // Both separators are reset, then chosen by how many of reply count, view
                    // count and time are visible. All three show both separators; reply and view
                    // without time show breaker only; any other pair shows breaker2 only; one or
                    // none show neither. Replies 3, views 0 and a set time give a pair that is not
                    // reply-and-view, so only breaker2 shows.
                    holder.breaker.setVisibility(View.GONE);
                    holder.breaker2.setVisibility(View.GONE);
                    int visibleCount = 0;
                    if (holder.replyCount.getVisibility() == View.VISIBLE) {
                        visibleCount +=1;
                    }
                    if (holder.viewCount.getVisibility() == View.VISIBLE) {
                        visibleCount +=1;
                    }
                    if (holder.topicTime.getVisibility() == View.VISIBLE) {
                        visibleCount +=1;
                    }
                    if (visibleCount == 3) {
                        holder.breaker.setVisibility(View.VISIBLE);
                        holder.breaker2.setVisibility(View.VISIBLE);
                    } else if (visibleCount == 2) {
                        if (holder.replyCount.getVisibility() == View.VISIBLE && holder.viewCount.getVisibility() == View.VISIBLE && holder.topicTime.getVisibility() == View.GONE) {
                            holder.breaker.setVisibility(View.VISIBLE);
                            holder.breaker2.setVisibility(View.GONE);
                        } else {
                            holder.breaker.setVisibility(View.GONE);
                            holder.breaker2.setVisibility(View.VISIBLE);
                        }
                    }

                    if (item.isSubscribed) { // subscribed
                        holder.subscribeIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.subscribeIcon.setVisibility(View.GONE);
                    }

                } catch (Exception ex) {
                    ErrorLogger.logException(ex);
                }
            }
            return convertView;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The host must implement OnForumSelectedListener; otherwise attaching fails at once
            // with a ClassCastException naming the activity.
            listener = (OnForumSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnForumSelectedListener");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(com.learn.english.in.nepali.R.menu.forum_topic_option_menu, menu);

        try {
            menuSearch = menu.findItem(com.learn.english.in.nepali.R.id.menu_search);
            // Search mode 1 shows the search item, but the sign-in and guest-search check below
            // decides its final visibility.
            if (appContext.menuSettings.getSearchMode() == 1) {
                menuSearch.setVisible(true);
            }

            // The search action view is wired up only under MainActivity; under any other host,
            // ForumSearchActivity included, the item is hidden. Users who are neither signed in
            // nor allowed to search as guests never see it.
            if (forumInfo.isLoggedIn() || forumInfo.canGuestSearch()) {
                menuSearch.setVisible(true);
                if (getActivity() instanceof MainActivity) {
                    searchView = (SearchView)menuSearch.getActionView();
                    setupSearchView();
                    menuSearch.setVisible(true);
                } else {
                    menuSearch.setVisible(false);
                }
            } else {
                menuSearch.setVisible(false);
            }

            MenuItem menuRefresh = menu.findItem(com.learn.english.in.nepali.R.id.menu_refresh);
            MenuItem menuNewThread = menu.findItem(com.learn.english.in.nepali.R.id.menu_new_thread);
            menuNewThread.setVisible(displayMode == AppyetDisplayMode.Browse);
            // The floating button and the new-thread item are offered only in Browse mode.
            showFloatButton = (displayMode == AppyetDisplayMode.Browse);
            if (showFloatButton) {
                floatButton.show(false);
            } else {
                floatButton.hide(false);
            }

            // Icons are tinted white when white is the contrast color for the action bar
            // background, and grey600 otherwise.
            if (ColorUtil.getContrastColor(appContext.themeManager.getThemeColors().ActionBarBgColor) == Color.WHITE) {
                menuRefresh.setIcon(com.learn.english.in.nepali.R.drawable.refresh);
                MenuIconUtil.tintIcon(appContext, menuRefresh, R.color.white);
                menuNewThread.setIcon(com.learn.english.in.nepali.R.drawable.pencil_outline);
                MenuIconUtil.tintIcon(appContext, menuNewThread, R.color.white);
                menuSearch.setIcon(com.learn.english.in.nepali.R.drawable.magnify);
                MenuIconUtil.tintIcon(appContext, menuSearch, R.color.white);
            } else {
                menuRefresh.setIcon(com.learn.english.in.nepali.R.drawable.refresh);
                MenuIconUtil.tintIcon(appContext, menuRefresh, com.learn.english.in.nepali.R.color.grey600);
                menuNewThread.setIcon(com.learn.english.in.nepali.R.drawable.pencil_outline);
                MenuIconUtil.tintIcon(appContext, menuNewThread, com.learn.english.in.nepali.R.color.grey600);
                menuSearch.setIcon(com.learn.english.in.nepali.R.drawable.magnify);
                MenuIconUtil.tintIcon(appContext, menuSearch, com.learn.english.in.nepali.R.color.grey600);
            }

            MenuItem menuToggleSubscribe = menu.findItem(com.learn.english.in.nepali.R.id.menu_toggle_subscribe);
            menuToggleSubscribe.setVisible(false); // only show in context

        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Set from the search item's action view only under MainActivity; under other hosts it stays
     * null.
     */
    public SearchView searchView;

    /**
     * Sets the hint and text direction, attaches the host activity's searchable configuration when
     * a SearchManager is available, and routes query and close events to this fragment. searchView
     * must already be assigned; any failure is logged.
     */
    public final void setupSearchView() {
        try {
            searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);

            // Set default/hint text
            searchView.setIconifiedByDefault(true);
            searchView.setQueryHint(getString(com.learn.english.in.nepali.R.string.search));

            // Get the SearchView and set the searchable configuration
            SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
            if (searchManager != null) {
                SearchableInfo searchableInfo = searchManager.getSearchableInfo(getActivity().getComponentName());
                searchView.setSearchableInfo(searchableInfo);
            }

            searchView.setOnQueryTextListener(this);
            searchView.setOnCloseListener(this);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Opens the query in ForumSearchActivity for this module and collapses the expanded search
        // item. Returning true marks the submit as handled, so SearchView runs no search action of
        // its own.
        Intent intent = new Intent(appContext, ForumSearchActivity.class);
        intent.putExtra("ARG_MODULE_ID", moduleId);
        intent.putExtra("ARG_SEARCH_QUERY", query);
        startActivity(intent);

        if (menuSearch != null && menuSearch.isActionViewExpanded()) {
            menuSearch.collapseActionView();
        }

        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Returning false leaves text changes to SearchView's default handling.
        return false;
    }

    @Override
    public boolean onClose() {
        // Returning false lets SearchView clear and collapse itself as usual.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == com.learn.english.in.nepali.R.id.menu_new_thread) {
            // Same flow as the floating button: guests sign in first, and signed-in users open the
            // new-topic screen with request code 4.
            if (!forumInfo.isLoggedIn()) {
                Intent intent = new Intent(appContext, ForumSignInActivity.class);
                intent.putExtra("ARG_MODULE_ID", moduleId);
                startActivity(intent);
            } else {
                Intent intent = new Intent(appContext, ForumNewTopicActivity.class);
                intent.putExtra("ARG_MODULE_ID", moduleId);
                intent.putExtra("ARG_FORUM_ID", forumId);
                startActivityForResult(intent, 4);
            }
        } else if (itemId == com.learn.english.in.nepali.R.id.menu_refresh) {
            // Reload the topic list
            if ((loadTask == null) || (loadTask.getStatus() == AsyncTaskBase.TaskStatus.FINISHED)) {
                if (displayMode == AppyetDisplayMode.Subscribed) {
                    // In Subscribed mode the module's subscription time is reset before the
                    // reload.
                    appContext.forumManager.resetSubscriptionTime(moduleId);
                }
                // reset the adapter and list
                if (topicAdapter != null) {
                    topicAdapter.clear();
                    topicAdapter.notifyDataSetChanged();
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                }
                page = -1;
                loadTask = new LoadTopicsTask();
                loadTask.execute();
            }
        }
        // Every item, handled or not, ends here, so the result is always the superclass's.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem refresh = menu.findItem(com.learn.english.in.nepali.R.id.menu_refresh);
        // Refresh is enabled again each time the menu is prepared.
        refresh.setEnabled(true);

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        try {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

            // List positions include the header view
            ForumItem item = topicAdapter.getItem(info.position - headerCount);
            String title = item.title;
            // The topic title becomes the menu header; forum rows, which have no title, get no
            // header.
            if (title != null)
                menu.setHeaderTitle(title);

            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(com.learn.english.in.nepali.R.menu.forum_topic_context_menu, menu);

            MenuItem toggleSubscribe = menu.findItem(com.learn.english.in.nepali.R.id.menu_toggle_subscribe);
            // Guests cannot subscribe, so the toggle is hidden for them.
            if (!forumInfo.isLoggedIn()) {
                toggleSubscribe.setVisible(false);
            }

        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem aItem) {
        // Use public boolean onContextItemSelected(MenuItem item) to know about the
        // item that has been selected. getUserVisibleHint() does the trick for fragments

        if (getUserVisibleHint()) {
            AdapterView.AdapterContextMenuInfo info;
            info = (AdapterView.AdapterContextMenuInfo) aItem.getMenuInfo();

            try {
                if (aItem.getItemId() == com.learn.english.in.nepali.R.id.menu_toggle_subscribe) {
                    // toggleSubscribe takes the raw list position: it needs that position for the
                    // on-screen row, and subtracts headerCount itself for the adapter. shareTopic
                    // takes the adapter position directly.
                    toggleSubscribe(info.position);
                    return true;
                }
                else if (aItem.getItemId() == com.learn.english.in.nepali.R.id.menu_share) {
                    shareTopic(info.position - headerCount);
                    return true;
                }
                else if (aItem.getItemId() == com.learn.english.in.nepali.R.id.menu_jump_to_original_post) {
                    return true;
                }
                else if (aItem.getItemId() == com.learn.english.in.nepali.R.id.menu_jump_to_first_unread) {
                    return true;
                }
                else if (aItem.getItemId() == com.learn.english.in.nepali.R.id.menu_jump_to_most_recent) {
                    return true;
                }

            } catch (Exception ex) {
                ErrorLogger.logException(ex);
                return super.onContextItemSelected(aItem);
            }
        }
        else
        {
            return false;
        }
        return super.onContextItemSelected(aItem);

    }

    /**
     * Shares a topic as plain text through the system chooser. The subject is the title, and the
     * body is the title, a blank line and the link from ApiResult.getTopicUrl. Forum rows and
     * missing items are ignored, and Errors are logged as well as exceptions.
     */
    public final void shareTopic(int position) {
        try {
            ForumItem item = topicAdapter.getItem(position);
            if (item == null) { return; }
            if (item.type != ForumItem.ItemType.Topic) { return; }

            String topicLink = ApiResult.getTopicUrl(forumInfo, item.topicId, item.title, item.forumId, item.isAnnouncement);

            Intent sharingIntent = new Intent();
            sharingIntent.setAction(Intent.ACTION_SEND);
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, item.title);
            sharingIntent.putExtra(Intent.EXTRA_TEXT, item.title + "\n\n" + topicLink);
            sharingIntent.setType("text/plain");
            startActivity(Intent.createChooser(sharingIntent, getString(com.learn.english.in.nepali.R.string.share)));
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        } catch (Error err) {
            ErrorLogger.logError(err);
        }
    }

    /**
     * Shows the new subscription state on the visible row at once, then starts ToggleSubscribeTask
     * with the adapter position. With the header present, list position 4 is adapter item 3. If
     * the row is off screen, getChildViewAt returns null, the resulting exception is logged and no
     * task starts.
     */
    public final void toggleSubscribe(int position) {
        try {
            // Update the subscribe icon right away
            ForumItem item = topicAdapter.getItem(position - headerCount);
            if (item.isSubscribed) {
                ImageView subscribeIcon = getChildViewAt(position).findViewById(com.learn.english.in.nepali.R.id.subscribe_icon);
                subscribeIcon.setVisibility(View.GONE);
            } else {
                ImageView subscribeIcon = getChildViewAt(position).findViewById(com.learn.english.in.nepali.R.id.subscribe_icon);
                subscribeIcon.setVisibility(View.VISIBLE);
            }

            ToggleSubscribeTask task = new ToggleSubscribeTask(position - headerCount);
            task.execute();
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        } catch (Error error) {
            ErrorLogger.logError(error);
        }
    }




    /**
     * Subscribes or unsubscribes one topic at a fixed adapter position and shows the progress bar
     * while the call runs.
     */
    public class ToggleSubscribeTask extends AsyncTaskBase<Void, Void, ApiResult.ActionResult> {
        public ForumItem item;
        public int position;

        public ToggleSubscribeTask(int position) {
            super();
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showProgressBar();

            try {
                // The item is taken before the background call, so doInBackground works on the
                // item that was at this position when the task started.
                item = topicAdapter.getItem(position);
                if (item == null || item.type != ForumItem.ItemType.Topic) { cancel(false); }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
        }

        @Override
        public ApiResult.ActionResult doInBackground(Void... params) {
            ApiResult.ActionResult result;
            try {
                // The flag is changed before the request, so any later getView shows the new state
                // while the call runs; onPostExecute sets it back when the call fails.
                if (item.isSubscribed) {
                    item.isSubscribed = false;
                    result = appContext.forumManager.unsubscribeTopic(moduleId, item.topicId);
                } else {
                    item.isSubscribed = true;
                    result = appContext.forumManager.subscribeTopic(moduleId, item.topicId);
                }
                return result;
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
                return null;
            }
        }

        @Override
        public void onPostExecute(ApiResult.ActionResult data) {
            hideProgressBar();
            // A null result (an exception) and a result with success false both set the flag back
            // and show a toast, unless the fragment has left its activity. The server message is
            // used when present, otherwise the standard error text.
            if (data == null || !data.success) {
                item.isSubscribed = !item.isSubscribed;
                // The redraw makes the row icon follow the restored flag. On success nothing is
                // redrawn, because toggleSubscribe already changed the icon and doInBackground the
                // flag.
                topicAdapter.notifyDataSetChanged();
                if (!isAdded()) { return; }
                if (data != null && !TextUtils.isEmpty(data.message)) {
                    Toast.makeText(getActivity(), data.message, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getActivity(), getString(com.learn.english.in.nepali.R.string.standard_error_message), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent){
        super.onActivityResult(requestCode, resultCode, intent);

        // Check which request we're responding to
        if (requestCode == 4) {
            // Result code 1 from the new-topic screen, which was opened with request 4, reloads
            // from page 0 so the new topic is listed.
            if (resultCode == 1) { // create new topic return
                if (topicAdapter != null) {
                    topicAdapter.clear();
                    topicAdapter.notifyDataSetChanged();
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                }
                page = -1;
                loadTask = new LoadTopicsTask();
                loadTask.execute();
            }
        }
    }

    public final void showProgressBar() {
        try {
            // Any lookup failure, such as having no view yet, is logged.
            ProgressBar progress = getView().findViewById(com.learn.english.in.nepali.R.id.progress);
            progress.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Fades the bar out. The animation does not change visibility, so ProgressHideListener sets
     * the bar to GONE when the fade ends; without a view nothing happens.
     */
    public final void hideProgressBar() {
        try {
            if (getView() != null) {
                ProgressBar progress = getView().findViewById(com.learn.english.in.nepali.R.id.progress);
                Animation anim = AnimationUtils.loadAnimation(getActivity(), com.learn.english.in.nepali.R.anim.fade_out_fast);
                anim.setAnimationListener(new ProgressHideListener(progress));
                progress.startAnimation(anim);
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    public class ProgressHideListener implements Animation.AnimationListener {
        public ProgressBar progressBar;

        public ProgressHideListener(ProgressBar b) {
            progressBar = b;
        }

        public void onAnimationStart(Animation animation) {
            // Do nothing
        }

        public void onAnimationEnd(Animation animation) {
            // Hides the bar once the fade has ended, so it does not reappear at full opacity.
            progressBar.setVisibility(View.GONE);
        }

        public void onAnimationRepeat(Animation animation) {
            // Do nothing
        }
    }

    // Container Activity must implement this interface
    public interface OnForumSelectedListener {
        /**
         * Called with the module, forum and topic ids when a topic row is tapped; at that moment
         * forumSession.currentItem holds the tapped item.
         */
        void onForumSelected(Long moduleId, String forumId, String topicId);
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
        // Do nothing
    }

    @Override
    public void onDownMotionEvent() {
        // Do nothing
    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        // At the end of a gesture, UP hides the floating button and DOWN shows it, only in Browse
        // mode and only when its state differs.
        if (scrollState == ScrollState.UP) {
            if (showFloatButton) {
                if (!floatButton.isHidden()) {
                    floatButton.hide(true);
                }
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (showFloatButton) {
                if (floatButton.isHidden()) {
                    floatButton.show(true);
                }
            }
        }

        // Under MainActivity the toolbar and the app bottom bar are hidden or shown together, and
        // only when the toolbar's state differs.
        if (mainActivity != null) {
            if (scrollState == ScrollState.UP) {
                if (mainActivity.isToolbarShown()) {
                    mainActivity.hideToolbar(null);
                    appContext.bottomBar.hide();
                }
            } else if (scrollState == ScrollState.DOWN) {
                if (!mainActivity.isToolbarShown()) {
                    mainActivity.showToolbar(null);
                    appContext.bottomBar.show();
                }
            }
        }
    }

    // Swipe-to-refresh callback
    @Override
    public void onRefresh() {

        // The spinner stops after one second whatever the load does; the layout's own progress bar
        // shows the reload itself.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Stop the refresh animation
                swipeRefresh.setRefreshing(false);
            }
        }, 1000); // Delay in millis

        // Reload the topic list
        if ((loadTask == null) || (loadTask.getStatus() == AsyncTaskBase.TaskStatus.FINISHED)) {
            if (displayMode == AppyetDisplayMode.Subscribed) {
                appContext.forumManager.resetSubscriptionTime(moduleId);
            }
            // reset the adapter and list
            if (topicAdapter != null) {
                topicAdapter.clear();
                topicAdapter.notifyDataSetChanged();
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
            }
            page = -1;
            loadTask = new LoadTopicsTask();
            loadTask.execute();
        }
    }
}
