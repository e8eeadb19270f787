/*
 * Drives the application's own ForumManager against a forum server that is started on port 8399
 * before each test and stopped after it, always with module FORUM. It checks paging and the TOP
 * and ANN modes on forum "2", guest and saved sessions, and how refusals reach the caller.
 */
package com.appyet.manager;

import static com.appyet.ForumTestSupport.FORUM;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.robolectric.RuntimeEnvironment;

import com.appyet.ForumTestSupport;
import com.appyet.context.ApplicationContext;

import org.apache.xmlrpc.XmlRpcException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import api.ApiResult;
import forumserver.ForumServer;
import model.ConversationList;
import model.ForumTopic;

/** The rules the forum screens rest on: paging rows, the pinned modes, sessions and refused calls. */
@RunWith(RobolectricTestRunner.class)
public class ForumManagerTest {
    private ForumServer server;
    private ForumManager forumManager;

    @Before
    public void start() {
        // A fresh server per test is seeded anew, so counts such as 25 topics or one conversation
        // hold whatever an earlier test posted.
        server = ForumTestSupport.startServer();
        forumManager = ((ApplicationContext) RuntimeEnvironment.getApplication()).forumManager;
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void pagesAskForTheirRowsAndModesKeepToTheirKind() throws Exception {
        Set<String> ids = new HashSet<>();
        // With rows per page at 10, pages 0, 1 and 2 give 10, 10 and 5 normal topics, each id seen
        // once, and page 3 gives none.
        for (int page = 0; page < 3; page++) {
            for (ForumTopic topic : forumManager.getTopics(FORUM, "2", page, 10, "")) {
                assertFalse(topic.isSticky || topic.isAnnouncement);
                assertTrue(ids.add(topic.topicId));
            }
        }
        assertEquals(25, ids.size());
        assertTrue(forumManager.getTopics(FORUM, "2", 3, 10, "").isEmpty());

        // Forum "2" holds two sticky topics and one announcement, and each mode returns only its
        // own kind.
        List<ForumTopic> sticky = forumManager.getTopics(FORUM, "2", 0, 20, "TOP");
        List<ForumTopic> announcements = forumManager.getTopics(FORUM, "2", 0, 20, "ANN");
        assertEquals(2, sticky.size());
        assertTrue(sticky.get(0).isSticky && sticky.get(1).isSticky);
        assertEquals(1, announcements.size());
        assertTrue(announcements.get(0).isAnnouncement);
    }

    @Test
    public void sessionSignsInWithSavedCredentialsElseAsGuest() throws Exception {
        // With no saved credentials, loadSession still opens a session, but as a guest.
        forumManager.loadSession(FORUM);
        assertNotNull(forumManager.getForumInfo(FORUM).session);
        assertFalse(forumManager.getForumInfo(FORUM).isLoggedIn());

        assertTrue(forumManager.login(FORUM, "alice", "secret1").success);
        // A second ForumManager on the same application finds the credentials that login saved and
        // signs in with them. alice takes part in three conversations, so page 1 at two per page
        // holds only the third one.
        ForumManager restarted = new ForumManager(RuntimeEnvironment.getApplication(),
                ((ApplicationContext) RuntimeEnvironment.getApplication()).moduleManager);
        restarted.loadSession(FORUM);
        assertTrue(restarted.getForumInfo(FORUM).isLoggedIn());
        ApiResult.PagedResult<ConversationList> page = restarted.getConversations(FORUM, 1, 2);
        assertEquals(1, page.data.conversations.size());
    }

    @Test
    public void refusedCallsCarryTheServersMessage() throws Exception {
        // A refused login comes back as success false with the server's text rather than as an
        // exception.
        ApiResult.ActionResult login = forumManager.login(FORUM, "alice", "wrong");
        assertFalse(login.success);
        assertEquals("Wrong user name or password", login.message);

        ApiResult.ActionResult subscribe = forumManager.subscribeTopic(FORUM, "110");
        assertFalse(subscribe.success);
        assertEquals("Please sign in first", subscribe.message);
        assertEquals("Please sign in first", forumManager.getConversations(FORUM, 0, 20).message);
        // Unlike the calls above, getUnreadTopics surfaces the same refusal as an XmlRpcException
        // carrying the text.
        try {
            forumManager.getUnreadTopics(FORUM, 0, 20);
            fail();
        } catch (XmlRpcException ex) {
            assertEquals("Please sign in first", ex.getMessage());
        }
    }
}
