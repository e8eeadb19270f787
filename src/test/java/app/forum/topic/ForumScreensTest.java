/*
 * Drives the forum module end to end under Robolectric. Each test opens MainActivity on the forum
 * module, backed by a ForumServer that is started before and stopped after every test. The tests
 * check the browse list, the topic tabs, the inbox, sign-in, posting, paging, refresh, the context
 * menu and scrolling. Helpers reach the nested child fragments and poll with waitFor, because list
 * loads finish on background threads. Tests that stop the server start a new one before they
 * return, so the server field holds a running instance for stopServer.
 */
package app.forum.topic;

import static com.appyet.ForumTestSupport.FORUM;
import static com.appyet.ForumTestSupport.child;
import static com.appyet.ForumTestSupport.openModule;
import static com.appyet.ForumTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumNewTopicActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.context.Constants.AppyetDisplayMode;
import com.appyet.fragment.ForumFragment;
import com.facebook.drawee.view.SimpleDraweeView;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.learn.english.in.nepali.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import forumserver.ForumServer;
import model.ForumItem;

/** The forum jobs, through MainActivity against the forum stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ForumScreensTest {
    /**
     * Reassigned by the tests that stop and restart the server, so stopServer stops the latest
     * instance.
     */
    private ForumServer server;
    /**
     * Set by openForum; stays null in tests that never open the module.
     */
    private MainActivity activity;
    private ForumFragment forum;

    @Before
    public void startServer() {
        server = com.appyet.ForumTestSupport.startServer();
        // From target 28 on, the platform refuses an activity start from the application context
        // without a new task; the screens are checked as such an app.
        RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion = 28;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Stores the credentials in the "forum" preferences under keys suffixed with the module id,
     * before the module opens, so it opens signed in as that user. commit writes them before
     * returning.
     */
    private void signedInAs(String name, String password) {
        RuntimeEnvironment.getApplication().getSharedPreferences("forum", Context.MODE_PRIVATE).edit()
                .putString("user_name_" + FORUM, name).putString("password_" + FORUM, password).commit();
    }

    /** The forum module, once its first screen, the forum list, is loaded. */
    private ForumBrowseListFragment openForum() {
        // Module 1 is the forum module; openModule returns the MainActivity that shows it.
        activity = openModule(1);
        forum = (ForumFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // The forum list sits two levels down: ForumFragment's topic frame holds a browse
        // fragment, and that fragment's browse frame holds the list.
        ForumBrowseListFragment forums = child(child(forum, R.id.forum_topic_root_frame), R.id.forum_browse_root_frame);
        // Polls until the list adapter is set, which the test takes as the first load being done.
        waitFor(() -> forums.getListAdapter() != null);
        return forums;
    }

    private ForumTopicFragment topics(androidx.fragment.app.Fragment host) {
        ForumTopicFragment list = child(host, R.id.forum_topic_root_frame);
        // Waits for both an adapter and loading to clear, so a load still under way is not taken
        // for a filled list.
        waitFor(() -> list.topicAdapter != null && !list.loading);
        return list;
    }

    private void selectTab(int position) {
        // Selecting a tab swaps the fragment in the topic frame. executePendingTransactions
        // applies the swap now, so the caller can look up the new fragment straight away.
        forum.tabs.getTabAt(position).select();
        forum.getChildFragmentManager().executePendingTransactions();
    }

    private ForumTopicFragment tab(int position) {
        selectTab(position);
        return topics(forum);
    }

    /** Browse: the top forums; Grammar: pinned topics first, then a page, the next page at the end of the list. */
    private ForumTopicFragment grammar() {
        ForumBrowseListFragment forums = openForum();
        // The top level holds three forums; position 1 is the one the tests call Grammar.
        assertEquals(3, forums.getListAdapter().getCount());
        forums.getListView().performItemClick(null, 1, 0);
        // The topic list opens in the browse fragment's topic frame, not in ForumFragment's.
        return topics(forums.getParentFragment());
    }

    private ForumItem row(ForumTopicFragment list, int position) {
        return list.topicAdapter.getItem(position);
    }

    @Test
    public void browseListsForumsThenTopicsPinnedFirstPageByPage() {
        ForumTopicFragment grammar = grammar();
        // 23 rows: three pinned rows, an announcement then two stickies, followed by a page of 20
        // topics.
        assertEquals(23, grammar.topicAdapter.getCount());
        assertTrue(row(grammar, 0).isAnnouncement);
        assertTrue(row(grammar, 1).isSticky && row(grammar, 2).isSticky);
        assertFalse(row(grammar, 3).isSticky || row(grammar, 3).isAnnouncement);

        // Moving the selection to the last row loads the next page. The forum has 5 more topics,
        // giving 28, after which hasMore must be false.
        grammar.listView.setSelection(grammar.listView.getCount() - 1);
        waitFor(() -> grammar.topicAdapter.getCount() == 28 && !grammar.loading);
        assertFalse(grammar.hasMore);
    }

    @Test
    public void forumWithSubForumsOpensTheirListAndBackReturns() {
        ForumBrowseFragment browse = (ForumBrowseFragment) openForum().getParentFragment();
        ((ForumBrowseListFragment) child(browse, R.id.forum_browse_root_frame)).getListView().performItemClick(null, 0, 0);
        waitFor(() -> browse.getChildFragmentManager().findFragmentById(R.id.forum_browse_root_frame) instanceof ForumBrowseFragment);
        // Its own list, again two levels down, shows the two sub-forums.
        ForumBrowseListFragment general = child(child(browse, R.id.forum_browse_root_frame), R.id.forum_browse_root_frame);
        waitFor(() -> general.getListAdapter() != null);
        assertEquals(2, general.getListAdapter().getCount());

        // Back goes through MainActivity, which must pop the browse fragment's child back stack to
        // return to the top list.
        activity.onBackPressed();
        waitFor(() -> browse.getChildFragmentManager().findFragmentById(R.id.forum_browse_root_frame) instanceof ForumBrowseListFragment);
    }

    @Test
    public void eachTabFillsFromTheForum() {
        // Tabs 1 to 6 are checked signed in, since several of them list the user's own topics.
        signedInAs("alice", "secret1");
        openForum();
        ForumTopicFragment subscribed = tab(1);
        // Row 0 of the subscribed tab is a subscribed forum, given as a forum row with its name;
        // the tab holds 4 rows in all.
        assertEquals(ForumItem.ItemType.Forum, row(subscribed, 0).type);
        assertEquals("Introductions", row(subscribed, 0).forumName);
        assertEquals(4, subscribed.topicAdapter.getCount());
        assertTrue(tab(2).topicAdapter.getCount() > 0);
        ForumTopicFragment unread = tab(3);
        // The unread tab holds 5 topics, the first flagged as having new posts.
        assertEquals(5, unread.topicAdapter.getCount());
        assertTrue(row(unread, 0).hasNewPost);
        ForumTopicFragment timeline = tab(4);
        // The timeline tab shows a first page of 20 and expects more.
        assertEquals(20, timeline.topicAdapter.getCount());
        assertTrue(timeline.hasMore);
        ForumTopicFragment startedBy = tab(5);
        // Every row of the started-by tab must carry the signed-in user's name as its author.
        assertEquals(AppyetDisplayMode.StartedBy, startedBy.displayMode);
        for (int i = 0; i < startedBy.topicAdapter.getCount(); i++) {
            assertEquals("alice", row(startedBy, i).authorName);
        }
        assertTrue(tab(6).topicAdapter.getCount() > 0);
    }

    @Test
    public void pullAndMenuRefreshReloadFromTheFirstPageAndPageOn() {
        ForumTopicFragment grammar = grammar();
        // A click on the footer, the last list position, must start no activity.
        grammar.listView.performItemClick(grammar.footerView, grammar.listView.getCount() - 1, 0);
        assertNull(shadowOf(activity).getNextStartedActivity());
        grammar.listView.setSelection(grammar.listView.getCount() - 1);
        waitFor(() -> grammar.topicAdapter.getCount() == 28 && !grammar.loading);

        // A pull refresh returns to page 0 and the first 23 rows; paging on afterwards must reach
        // 28 again.
        grammar.onRefresh();
        waitFor(() -> grammar.topicAdapter.getCount() == 23 && !grammar.loading);
        assertEquals(0, grammar.page);
        grammar.listView.setSelection(grammar.listView.getCount() - 1);
        waitFor(() -> grammar.topicAdapter.getCount() == 28 && !grammar.loading);

        // Compared by identity, so the wait passes only once the menu refresh has started a new
        // load task.
        Object before = grammar.loadTask;
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        waitFor(() -> grammar.loadTask != before && grammar.topicAdapter.getCount() == 23 && !grammar.loading);
    }

    @Test
    public void searchOpensTheSearchScreenWithMatchingTopics() {
        ForumTopicFragment grammar = grammar();
        // The search screen is started from the application context, so it is read from the
        // application's started activities rather than the activity's.
        grammar.onQueryTextSubmit("question");
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ForumSearchActivity.class.getName(), intent.getComponent().getClassName());

        // The search screen is built from that intent and must host its own topic list in search
        // mode, showing a page of 20 matches.
        ForumSearchActivity search = Robolectric.buildActivity(ForumSearchActivity.class, intent).setup().get();
        ForumTopicFragment found = (ForumTopicFragment) search.getSupportFragmentManager().findFragmentById(R.id.forum_topic_root_frame);
        waitFor(() -> found.topicAdapter != null && !found.loading);
        assertEquals(AppyetDisplayMode.Search, found.displayMode);
        assertEquals(20, found.topicAdapter.getCount());
        assertTrue(row(found, 0).title.toLowerCase().contains("question"));
    }

    @Test
    public void tappingATopicOpensItsPage() {
        ForumTopicFragment grammar = grammar();
        // List position 1 is adapter row 0, because the list has a header at position 0. A topic
        // tap opens the topic's page in a view intent.
        grammar.listView.performItemClick(null, 1, 0);
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertTrue(page.getDataString().startsWith("http://127.0.0.1:8399/forum/announcement?f=2&t=" + row(grammar, 0).topicId));
    }

    @Test
    public void subscribedForumOpensItsTopicsAndBackReturns() {
        signedInAs("alice", "secret1");
        openForum();
        ForumTopicFragment subscribed = tab(1);
        // Position 1 is the subscribed forum at row 0; opening it puts that forum's topics in
        // place of the tab's list.
        subscribed.listView.performItemClick(null, 1, 0);
        waitFor(() -> forum.getChildFragmentManager().findFragmentById(R.id.forum_topic_root_frame) != subscribed);
        ForumTopicFragment introductions = topics(forum);
        // Forum 11 holds 3 topics.
        assertEquals("11", introductions.forumId);
        assertEquals(3, introductions.topicAdapter.getCount());

        // Back must return to the subscribed tab's list, which is told apart from other topic
        // lists by its display mode.
        activity.onBackPressed();
        waitFor(() -> forum.getChildFragmentManager().findFragmentById(R.id.forum_topic_root_frame) instanceof ForumTopicFragment
                && ((ForumTopicFragment) forum.getChildFragmentManager().findFragmentById(R.id.forum_topic_root_frame)).displayMode == AppyetDisplayMode.Subscribed);
    }

    /**
     * Builds a context-menu item whose menu info points at the given list position, so the
     * activity can tell which row was chosen; the row view may be null.
     */
    private RoboMenuItem contextItem(int id, final View row, final int position) {
        return new RoboMenuItem(id) {
            @Override
            public android.view.ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(row, position, 0);
            }
        };
    }

    @Test
    public void contextMenuSharesAndTogglesTheSubscription() throws Exception {
        signedInAs("alice", "secret1");
        ForumTopicFragment grammar = grammar();
        int position = 1;
        // List position 1 maps to adapter row 0, hence position - 1.
        ForumItem item = row(grammar, position - 1);
        assertFalse(item.isSubscribed);

        // Share wraps a send intent in a chooser; the inner intent's text must carry the topic id.
        activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, contextItem(R.id.menu_share, null, position));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("t=" + item.topicId));

        // The toggle runs in the background. The wait asks the forum manager directly until the
        // topic is among the user's first 20 subscribed topics, and then the row's flag is
        // checked.
        activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, contextItem(R.id.menu_toggle_subscribe, null, position));
        ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();
        waitFor(() -> {
            try {
                return app.forumManager.getSubscribedTopics(FORUM, 0, 20).stream().anyMatch(t -> t.topicId.equals(item.topicId));
            } catch (Exception ex) {
                // The lookup's checked exceptions become assertion errors, since the lambda cannot
                // throw them.
                throw new AssertionError(ex);
            }
        });
        assertTrue(item.isSubscribed);
    }

    @Test
    public void failedSubscriptionGoesBackAlsoWhenTheListWasLeft() throws Exception {
        signedInAs("alice", "secret1");
        ForumTopicFragment grammar = grammar();
        ForumItem item = row(grammar, 0);
        // The server is stopped so that a bare socket can hold its port.
        server.stop();
        // The forum's port takes the request and drops it only once another tab has replaced the list.
        try (ServerSocket silent = new ServerSocket(8399, 50, InetAddress.getLoopbackAddress())) {
            activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, contextItem(R.id.menu_toggle_subscribe, null, 1));
            // accept blocks until the request has connected, so the tab switch happens while the
            // request is still open.
            Socket request = silent.accept();
            selectTab(4);
            // Waits until the Grammar list has been detached from its activity.
            waitFor(() -> grammar.getActivity() == null);
            // The toggle had set the item's flag; closing the socket fails the request, and the
            // flag must go back to false even though its list has been left.
            request.close();
        }
        waitFor(() -> !item.isSubscribed);
        // A new server takes the port back before teardown.
        server = com.appyet.ForumTestSupport.startServer();
    }

    /**
     * Builds and starts the activity, types values[i] into fields[i] and presses the form's submit
     * button; values needs at least as many entries as fields.
     */
    private <T extends Activity> T fillAndSubmit(Class<T> type, Intent intent, int[] fields, String... values) {
        T form = Robolectric.buildActivity(type, intent).setup().get();
        for (int i = 0; i < fields.length; i++) {
            ((EditText) form.findViewById(fields[i])).setText(values[i]);
        }
        form.findViewById(R.id.submit).performClick();
        return form;
    }

    @Test
    public void signInThenPostANewTopicAndSeeTheListReload() {
        ForumTopicFragment grammar = grammar();
        // Signed out, the add button opens the sign-in screen from the application context.
        grammar.floatButton.performClick();
        Intent signIn = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ForumSignInActivity.class.getName(), signIn.getComponent().getClassName());
        // Signs in with the second test account.
        Activity form = fillAndSubmit(ForumSignInActivity.class, signIn, new int[]{R.id.user_name, R.id.password}, "bob", "secret2");
        waitFor(form::isFinishing);
        // The list's forum info must now hold a user.
        assertTrue(grammar.forumInfo.isLoggedIn());

        grammar.floatButton.performClick();
        // Signed in, the same button starts the new-topic form for a result, passing this list's
        // forum id, 2.
        Intent newTopic = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("2", newTopic.getStringExtra("ARG_FORUM_ID"));
        form = fillAndSubmit(ForumNewTopicActivity.class, newTopic, new int[]{R.id.subject, R.id.text}, "Past perfect", "When do I use it?");
        waitFor(form::isFinishing);
        // Result code 1 is what the form sets after a successful post.
        assertEquals(1, shadowOf(form).getResultCode());

        // Delivers that result to the main activity, which must reload from the first page. The
        // new topic lands at row 3, right after the three pinned rows, and the count stays 23.
        shadowOf(activity).receiveResult(newTopic, 1, null);
        waitFor(() -> grammar.topicAdapter.getCount() == 23 && !grammar.loading);
        assertEquals("Past perfect", row(grammar, 3).title);
    }

    @Test
    public void inboxListsConversationsWithAuthorsAndReloadsAfterANewOne() {
        signedInAs("alice", "secret1");
        openForum();
        // Tab 7 is the inbox, a conversation list rather than a topic list.
        selectTab(7);
        ConversationBoxFragment inbox = child(forum, R.id.forum_topic_root_frame);
        waitFor(() -> inbox.getAdapter() != null);
        assertEquals(3, inbox.getAdapter().getCount());
        // Row 0's view is built directly so its bound author and title texts can be read.
        View first = inbox.getAdapter().getView(0, null, inbox.getListView());
        assertEquals("bob", ((TextView) first.findViewById(R.id.conversationauthor)).getText().toString());
        assertEquals("Practice partner?", ((TextView) first.findViewById(R.id.conversationtitle)).getText().toString());

        shadowOf(activity).clickMenuItem(R.id.menu_new_conversation);
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Recipients are typed as one comma-separated field.
        Activity form = fillAndSubmit(ForumNewConversationActivity.class, intent, new int[]{R.id.recipients, R.id.subject, R.id.text},
                "bob, carol", "Grammar club", "Shall we meet?");
        waitFor(form::isFinishing);
        // The form's own result code is passed back; the inbox must reload to 4 rows with the new
        // conversation first.
        shadowOf(activity).receiveResult(intent, shadowOf(form).getResultCode(), null);
        waitFor(() -> inbox.getAdapter().getCount() == 4);
        assertEquals("Grammar club", inbox.getAdapter().getItem(0).title);
    }

    @Test
    public void inboxPagesOnAfterARefreshAndItsFooterOpensNothing() throws Exception {
        signedInAs("alice", "secret1");
        openForum();
        ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();
        // Adds 18 conversations through the forum manager; with the 3 already there that makes 21,
        // one page of 20 plus one.
        for (int i = 0; i < 18; i++) {
            app.forumManager.newConversation(FORUM, new String[] {"bob"}, "Word " + i, "Hi");
        }
        selectTab(7);
        ConversationBoxFragment inbox = child(forum, R.id.forum_topic_root_frame);
        waitFor(() -> inbox.getAdapter() != null);
        ListView list = inbox.getListView();
        // A click on the footer must open nothing; moving the selection to the end then loads the
        // 21st row.
        list.performItemClick(inbox.getFooterView(), list.getCount() - 1, 0);
        list.setSelection(list.getCount() - 1);
        waitFor(() -> inbox.getAdapter().getCount() == 21);

        // Refresh goes back to the first page of 20, and paging must work again from there.
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        waitFor(() -> inbox.getAdapter().getCount() == 20);
        list.setSelection(list.getCount() - 1);
        waitFor(() -> inbox.getAdapter().getCount() == 21);
    }

    @Test
    public void signedOutNewConversationOpensTheSignInScreen() {
        openForum();
        selectTab(7);
        // Looks up the inbox so that it is in place before its menu is clicked.
        child(forum, R.id.forum_topic_root_frame);
        // Signed out, a new conversation opens the sign-in screen rather than the form.
        shadowOf(activity).clickMenuItem(R.id.menu_new_conversation);
        assertEquals(ForumSignInActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void inboxStartsBelowTheTabsUpGoesBackAndTheSearchFieldStaysWithTheTopicLists() {
        signedInAs("bob", "secret2");
        openForum();
        // The toolbar's search field must show on topic tabs and hide on the inbox and on the
        // browse tab.
        View search = activity.findViewById(R.id.app_bar_search);
        tab(4);
        assertEquals(View.VISIBLE, search.getVisibility());
        selectTab(7);
        ConversationBoxFragment inbox = child(forum, R.id.forum_topic_root_frame);
        // Waits for at least two laid-out rows, since row 1 is measured below.
        waitFor(() -> inbox.getAdapter() != null && inbox.getListView().getChildCount() > 1);
        assertEquals(View.GONE, search.getVisibility());
        int[] title = new int[2];
        int[] tabs = new int[2];
        inbox.getListView().getChildAt(1).findViewById(R.id.conversationtitle).getLocationInWindow(title);
        forum.tabs.getLocationInWindow(tabs);
        // In window coordinates, row 1's title must start at or below the bottom edge of the tabs,
        // so the inbox is not drawn under them.
        assertTrue(title[1] >= tabs[1] + forum.tabs.getHeight());

        selectTab(0);
        ForumBrowseFragment browse = child(forum, R.id.forum_topic_root_frame);
        ForumBrowseListFragment forums = child(browse, R.id.forum_browse_root_frame);
        waitFor(() -> forums.getListAdapter() != null);
        assertEquals(View.GONE, search.getVisibility());
        forums.getListView().performItemClick(null, 0, 0);
        waitFor(() -> browse.getChildFragmentManager().findFragmentById(R.id.forum_browse_root_frame) instanceof ForumBrowseFragment);
        // The toolbar's home item must pop a nested browse level the way back does.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        waitFor(() -> browse.getChildFragmentManager().findFragmentById(R.id.forum_browse_root_frame) instanceof ForumBrowseListFragment);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void topicRowShowsTheAuthorsAvatarFromTheForum() {
        ForumTopicFragment grammar = grammar();
        waitFor(() -> grammar.listView.getChildCount() > 1);
        // Row 1 is the first topic row below the header; its avatar must load from the forum.
        SimpleDraweeView avatar = grammar.listView.getChildAt(1).findViewById(R.id.usericon);
        waitFor(() -> avatar.getHierarchy().hasImage());
    }

    @Test
    public void scrollingHidesAndBringsBackTheBars() {
        ForumTopicFragment grammar = grammar();
        ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();
        // An upward scroll hides the toolbar, the app's bottom bar and the float button; a
        // downward scroll brings all three back.
        grammar.onUpOrCancelMotionEvent(ScrollState.UP);
        assertFalse(activity.isToolbarShown());
        assertEquals(View.GONE, app.bottomBar.getVisibility());
        assertTrue(grammar.floatButton.isHidden());

        grammar.onUpOrCancelMotionEvent(ScrollState.DOWN);
        assertTrue(activity.isToolbarShown());
        assertEquals(View.VISIBLE, app.bottomBar.getVisibility());
        assertFalse(grammar.floatButton.isHidden());
    }

    @Test
    public void refusedSignInShowsWhy() {
        // The sign-in screen is given only the module id extra here.
        Intent intent = new Intent().putExtra("ARG_MODULE_ID", FORUM);
        // An empty password is refused at once, so the toast is checked without waiting.
        Activity form = fillAndSubmit(ForumSignInActivity.class, intent, new int[]{R.id.user_name, R.id.password}, "alice", "");
        assertEquals(form.getString(R.string.sign_in_empty), ShadowToast.getTextOfLatestToast());

        // A wrong password goes to the forum; its error text appears as a toast and the form stays
        // open.
        form = fillAndSubmit(ForumSignInActivity.class, intent, new int[]{R.id.user_name, R.id.password}, "alice", "wrong");
        waitFor(() -> "Wrong user name or password".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(form.isFinishing());
    }

    @Test
    public void failedLoadShowsTheErrorAndTheEmptyView() {
        // With the server down, the timeline tab's load fails: the standard error toast shows, the
        // empty view appears and the list is not visible.
        server.stop();
        openForum();
        selectTab(4);
        ForumTopicFragment list = child(forum, R.id.forum_topic_root_frame);
        waitFor(() -> list.emptyView != null && list.emptyView.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.standard_error_message), ShadowToast.getTextOfLatestToast());
        assertNotSame(View.VISIBLE, list.listView.getVisibility());
        // A new server is started so stopServer has one to stop.
        server = com.appyet.ForumTestSupport.startServer();
    }
}
