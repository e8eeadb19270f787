/*
 * Wraps a forum server's XML-RPC methods for each forum module: every public call looks up or
 * creates that module's ForumInfo, sends one request through call, and turns the returned maps
 * into Forum, ForumTopic, ForumConversation or ApiResult objects. ForumInfo is shared mutable
 * state: call reads and rewrites its cookie, login and loadSession copy that cookie into session,
 * and loadConfig fills forums and config, the list getForum then searches. Sign-in credentials,
 * subscription times and the install record are kept in the private "forum" SharedPreferences,
 * while subscribed forums are cached in memory per module.
 */
package com.appyet.manager;

import android.content.Context;
import android.content.SharedPreferences;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.apache.xmlrpc.client.XmlRpcClientException;
import org.apache.xmlrpc.client.XmlRpcSunHttpTransport;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import api.ApiResult;
import model.ConversationList;
import model.Forum;
import model.ForumConversation;
import model.ForumInfo;
import model.ForumTopic;

/**
 * Reaches each forum module's XML-RPC endpoint; state is kept per module id. A page p of size n
 * asks for rows p*n to p*n+n-1.
 */
public class ForumManager {
    private final ModuleManager moduleManager;
    private final SharedPreferences preferences;
    /**
     * Lookups and inserts on this map happen only inside the synchronized getForumInfo.
     */
    private final Map<Long, ForumInfo> forumInfos = new HashMap<>();
    /**
     * Written by syncSubscribedForums and read by getSubscribedForums, both holding a lock on this
     * map itself; a module not yet synced maps to null.
     */
    private final Map<Long, List<Forum>> subscribedForums = new HashMap<>();

    public ForumManager(Context context, ModuleManager moduleManager) {
        this.moduleManager = moduleManager;
        this.preferences = context.getSharedPreferences("forum", Context.MODE_PRIVATE);
    }

    /**
     * The first call for a module id copies the module's url into a new ForumInfo; later calls
     * return that same object, so cookie, session and loaded forums carry over between calls. An
     * id with no module makes getModule return null, and reading its url then throws
     * NullPointerException.
     */
    public synchronized ForumInfo getForumInfo(long moduleId) {
        ForumInfo info = forumInfos.get(moduleId);
        if (info == null) {
            info = new ForumInfo();
            info.moduleId = moduleId;
            info.url = moduleManager.getModule(moduleId).url;
            forumInfos.put(moduleId, info);
        }
        return info;
    }

    /**
     * Linear search by forumId over the flattened list from loadConfig; null when no forum
     * matches.
     */
    public Forum getForum(long moduleId, String forumId) {
        for (Forum forum : getForumInfo(moduleId).forums) {
            if (forum.forumId.equals(forumId)) {
                return forum;
            }
        }
        return null;
    }

    /** Reads the forum's config and its forum tree, flattened. */
    public void loadConfig(long moduleId) throws XmlRpcException {
        ForumInfo info = getForumInfo(moduleId);
        // checked throws with the server's result_text unless get_config reports true, and the
        // forum tree is fetched only after that; forums and config are stored only once both calls
        // succeed, so a failure leaves the earlier values in place.
        Map<String, Object> config = checked(call(info, "get_config"));
        List<Forum> forums = new ArrayList<>();
        // "-1" becomes the parent id of top-level forums that carry no parent_id of their own.
        addForums(forums, (Object[]) call(info, "get_forum"), "-1");
        info.forums = forums;
        info.config = config;
    }

    /**
     * Flattens depth first, adding each forum before its children: a tree A{B, C{D}} yields A, B,
     * C, D, where B and C default their parentId to A's forumId and D defaults to C's.
     */
    private void addForums(List<Forum> forums, Object[] tree, String parentId) {
        for (Object o : tree) {
            Map<String, Object> map = (Map<String, Object>) o;
            Forum forum = toForum(map);
            if (forum.parentId == null) {
                forum.parentId = parentId;
            }
            // sub_only is read from the raw map here because toForum, which the subscribed-forum
            // list also uses, does not set it.
            forum.subOnly = Boolean.TRUE.equals(map.get("sub_only"));
            forums.add(forum);
            if (map.get("child") != null) {
                addForums(forums, (Object[]) map.get("child"), forum.forumId);
            }
        }
    }

    /** Signs in with the credentials of an earlier sign-in, else opens a guest session. */
    public void loadSession(long moduleId) throws XmlRpcException {
        ForumInfo info = getForumInfo(moduleId);
        // Replays the credentials stored by a successful login; the password falls back to empty
        // when only the name is found.
        String name = preferences.getString("user_name_" + moduleId, null);
        if (name != null) {
            login(moduleId, name, preferences.getString("password_" + moduleId, ""));
        }
        // With no cookie held, either because no name was stored or because login received none,
        // get_config is called and call stores any Set-Cookie from its response; that answer's
        // result is not checked.
        if (info.cookie == null) {
            call(info, "get_config");
        }
        // session becomes whichever cookie is now held, or null if the server set none.
        info.session = info.cookie;
    }

    public ApiResult.ActionResult login(long moduleId, String name, String password) throws XmlRpcException {
        ForumInfo info = getForumInfo(moduleId);
        // Name and password go as UTF-8 byte arrays, which the XML-RPC library sends as base64
        // values.
        Map<String, Object> map = (Map<String, Object>) call(info, "login", bytes(name), bytes(password));
        ApiResult.ActionResult result = action(map);
        // Only a successful login updates the user fields, session and stored credentials, so a
        // failed one keeps the previous user and credentials.
        if (result.success) {
            info.userId = String.valueOf(map.get("user_id"));
            info.userName = text(map.get("username"));
            info.session = info.cookie;
            preferences.edit().putString("user_name_" + moduleId, name).putString("password_" + moduleId, password).apply();
        }
        return result;
    }

    public boolean isInstalled() {
        return preferences.contains("install_url");
    }

    /** Records this install of the app with its message and URL. */
    public void install(String message, String url) {
        preferences.edit().putString("install_message", message).putString("install_url", url).apply();
    }

    /** Topics of a forum; mode "TOP" (sticky), "ANN" (announcements) or "" (the others). */
    public List<ForumTopic> getTopics(long moduleId, String forumId, int page, int pageSize, String mode) throws XmlRpcException {
        // For example page 2 with pageSize 20 asks for rows 40 to 59, and page 0 asks for 0 to
        // pageSize-1.
        return topics(call(getForumInfo(moduleId), "get_topic", forumId, page * pageSize, page * pageSize + pageSize - 1, mode));
    }

    public List<ForumTopic> getSubscribedTopics(long moduleId, int page, int pageSize) throws XmlRpcException {
        return topics(call(getForumInfo(moduleId), "get_subscribed_topic", page * pageSize, page * pageSize + pageSize - 1));
    }

    public void syncSubscribedForums(long moduleId) throws XmlRpcException {
        List<Forum> forums = new ArrayList<>();
        // checked throws unless the result is true; the new list then replaces the module's cached
        // one as a whole, and its forums have neither the parent default nor subOnly that
        // loadConfig sets.
        for (Object o : (Object[]) checked(call(getForumInfo(moduleId), "get_subscribed_forum")).get("forums")) {
            forums.add(toForum((Map<String, Object>) o));
        }
        synchronized (subscribedForums) {
            subscribedForums.put(moduleId, forums);
        }
    }

    /** The forums that the last syncSubscribedForums stored. */
    public List<Forum> getSubscribedForums(long moduleId) {
        synchronized (subscribedForums) {
            // Returns the stored list itself, not a copy, and null until syncSubscribedForums has
            // run for this module.
            return subscribedForums.get(moduleId);
        }
    }

    public void resetSubscriptionTime(long moduleId) {
        // Stores the current wall-clock time in milliseconds under a key per module.
        preferences.edit().putLong("subscription_time_" + moduleId, System.currentTimeMillis()).apply();
    }

    public List<ForumTopic> getParticipatedTopics(long moduleId, int page, int pageSize, String userName, String userId) throws XmlRpcException {
        return topics(call(getForumInfo(moduleId), "get_participated_topic", bytes(userName), page * pageSize, page * pageSize + pageSize - 1, "", userId));
    }

    public List<ForumTopic> getUnreadTopics(long moduleId, int page, int pageSize) throws XmlRpcException {
        return topics(call(getForumInfo(moduleId), "get_unread_topic", page * pageSize, page * pageSize + pageSize - 1));
    }

    public List<ForumTopic> getTimelineTopics(long moduleId, int page, int pageSize) throws XmlRpcException {
        return topics(call(getForumInfo(moduleId), "get_latest_topic", page * pageSize, page * pageSize + pageSize - 1));
    }

    public ApiResult.PagedResult<List<ForumTopic>> getTopicsStartedBy(long moduleId, String userName, String userId) throws XmlRpcException {
        // Unlike the page-based calls these send no row range, and pagedTopics reports a false
        // result as success false instead of throwing.
        return pagedTopics(call(getForumInfo(moduleId), "get_user_topic", bytes(userName), userId));
    }

    public ApiResult.PagedResult<List<ForumTopic>> getTopicsRepliedBy(long moduleId, String userName, String userId) throws XmlRpcException {
        return pagedTopics(call(getForumInfo(moduleId), "get_user_reply_post", bytes(userName), userId));
    }

    public List<ForumTopic> searchTopics(long moduleId, int page, int pageSize, String query) throws XmlRpcException {
        return topics(call(getForumInfo(moduleId), "search_topic", bytes(query), page * pageSize, page * pageSize + pageSize - 1));
    }

    public ApiResult.ActionResult subscribeTopic(long moduleId, String topicId) throws XmlRpcException {
        return action(call(getForumInfo(moduleId), "subscribe_topic", topicId));
    }

    public ApiResult.ActionResult unsubscribeTopic(long moduleId, String topicId) throws XmlRpcException {
        return action(call(getForumInfo(moduleId), "unsubscribe_topic", topicId));
    }

    public ApiResult.PagedResult<ConversationList> getConversations(long moduleId, int page, int pageSize) throws XmlRpcException {
        // A false result leaves data null; on success each entry of "list" becomes one
        // conversation in the returned ConversationList.
        Map<String, Object> map = (Map<String, Object>) call(getForumInfo(moduleId), "get_conversations", page * pageSize, page * pageSize + pageSize - 1);
        ApiResult.PagedResult<ConversationList> result = paged(map);
        if (result.success) {
            result.data = new ConversationList();
            for (Object o : (Object[]) map.get("list")) {
                Map<String, Object> c = (Map<String, Object>) o;
                ForumConversation conversation = new ForumConversation();
                conversation.conversationId = String.valueOf(c.get("conv_id"));
                conversation.title = text(c.get("conv_subject"));
                conversation.authorId = String.valueOf(c.get("msg_author_id"));
                // The XML-RPC library parses dateTime.iso8601 values into java.util.Date, so the
                // cast takes them as they arrive.
                conversation.timestamp = (Date) c.get("last_conv_time");
                conversation.participants = (Map<String, Object>) c.get("participants");
                result.data.conversations.add(conversation);
            }
        }
        return result;
    }

    public ApiResult.ActionResult newTopic(long moduleId, String forumId, String subject, String text) throws XmlRpcException {
        return action(call(getForumInfo(moduleId), "new_topic", forumId, bytes(subject), bytes(text)));
    }

    public ApiResult.ActionResult newConversation(long moduleId, String[] userNames, String subject, String text) throws XmlRpcException {
        // Each name is trimmed, then sent as UTF-8 bytes, so " x " goes out as "x".
        Object[] names = new Object[userNames.length];
        for (int i = 0; i < userNames.length; i++) {
            names[i] = bytes(userNames[i].trim());
        }
        return action(call(getForumInfo(moduleId), "new_conversation", names, bytes(subject), bytes(text)));
    }

    /** One XML-RPC call to the module's endpoint, with the module's session cookie. */
    private Object call(final ForumInfo info, String method, Object... params) throws XmlRpcException {
        // A fresh client and transport are built for every call, so only the cookie kept on info
        // links one request to the next.
        final XmlRpcClient client = new XmlRpcClient();
        XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
        try {
            config.setServerURL(new URL(info.url));
        } catch (Exception ex) {
            // A malformed or null url is rethrown as an XmlRpcException whose message is the url
            // text.
            throw new XmlRpcException(info.url, ex);
        }
        client.setConfig(config);
        // The transport hooks two points: it adds the stored cookie to each request and captures
        // any Set-Cookie from the response.
        client.setTransportFactory(() -> new XmlRpcSunHttpTransport(client) {
            @Override
            protected void initHttpHeaders(XmlRpcRequest request) throws XmlRpcClientException {
                super.initHttpHeaders(request);
                if (info.cookie != null) {
                    setRequestHeader("Cookie", info.cookie);
                }
            }

            @Override
            protected InputStream getInputStream() throws XmlRpcException {
                InputStream in = super.getInputStream();
                String cookie = getURLConnection().getHeaderField("Set-Cookie");
                if (cookie != null) {
                    // Keeps only the name=value part before the first ';', so "sid=abc; Path=/" is
                    // stored as "sid=abc" and later sent unchanged in the Cookie header.
                    info.cookie = cookie.split(";")[0];
                }
                return in;
            }
        });
        return client.execute(method, params);
    }

    /** The answer when its result is true; else the server's result_text as an exception. */
    private Map<String, Object> checked(Object answer) throws XmlRpcException {
        Map<String, Object> map = (Map<String, Object>) answer;
        // Anything but Boolean TRUE, including a missing key, counts as failure.
        if (!Boolean.TRUE.equals(map.get("result"))) {
            throw new XmlRpcException(text(map.get("result_text")));
        }
        return map;
    }

    /**
     * Never throws on a false result; callers read success and message instead.
     */
    private ApiResult.ActionResult action(Object answer) {
        Map<String, Object> map = (Map<String, Object>) answer;
        ApiResult.ActionResult result = new ApiResult.ActionResult();
        result.success = Boolean.TRUE.equals(map.get("result"));
        result.message = text(map.get("result_text"));
        return result;
    }

    /**
     * Copies only result and message; callers fill data themselves.
     */
    private <T> ApiResult.PagedResult<T> paged(Map<String, Object> map) {
        ApiResult.PagedResult<T> result = new ApiResult.PagedResult<>();
        result.success = Boolean.TRUE.equals(map.get("result"));
        result.message = text(map.get("result_text"));
        return result;
    }

    private ApiResult.PagedResult<List<ForumTopic>> pagedTopics(Object answer) throws XmlRpcException {
        ApiResult.PagedResult<List<ForumTopic>> result = paged((Map<String, Object>) answer);
        if (result.success) {
            result.data = topics(answer);
        }
        return result;
    }

    private List<ForumTopic> topics(Object answer) throws XmlRpcException {
        List<ForumTopic> topics = new ArrayList<>();
        // Goes through checked, so a false result throws instead of giving an empty list.
        for (Object o : (Object[]) checked(answer).get("topics")) {
            Map<String, Object> t = (Map<String, Object>) o;
            ForumTopic topic = new ForumTopic();
            topic.forumId = String.valueOf(t.get("forum_id"));
            topic.topicId = String.valueOf(t.get("topic_id"));
            topic.title = text(t.get("topic_title"));
            topic.authorName = text(t.get("topic_author_name"));
            topic.postTime = (Date) t.get("post_time");
            topic.lastReplyTime = (Date) t.get("last_reply_time");
            // A count that is not an Integer, including a missing one, becomes 0.
            topic.replyCount = number(t.get("reply_number"));
            topic.viewCount = number(t.get("view_number"));
            topic.likeCount = number(t.get("like_count"));
            topic.hasNewPost = Boolean.TRUE.equals(t.get("new_post"));
            topic.shortContent = text(t.get("short_content"));
            topic.iconUrl = (String) t.get("icon_url");
            topic.isSubscribed = Boolean.TRUE.equals(t.get("is_subscribed"));
            topic.isSticky = Boolean.TRUE.equals(t.get("is_sticky"));
            topic.isAnnouncement = Boolean.TRUE.equals(t.get("is_announcement"));
            topic.isClosed = Boolean.TRUE.equals(t.get("is_closed"));
            topic.isDeleted = Boolean.TRUE.equals(t.get("is_deleted"));
            topic.canReply = Boolean.TRUE.equals(t.get("can_reply"));
            topics.add(topic);
        }
        return topics;
    }

    private Forum toForum(Map<String, Object> map) {
        Forum forum = new Forum();
        forum.forumId = String.valueOf(map.get("forum_id"));
        forum.name = text(map.get("forum_name"));
        forum.description = text(map.get("description"));
        // parent_id is cast straight to String, so a missing one stays null and addForums supplies
        // the parent.
        forum.parentId = (String) map.get("parent_id");
        forum.logoUrl = (String) map.get("logo_url");
        forum.hasNewPost = Boolean.TRUE.equals(map.get("new_post"));
        return forum;
    }

    private static int number(Object o) {
        return o instanceof Integer ? (Integer) o : 0;
    }

    private static byte[] bytes(String s) {
        // null is sent as the bytes of an empty string.
        return (s == null ? "" : s).getBytes(StandardCharsets.UTF_8);
    }

    private static String text(Object o) {
        // Text fields may come back as byte arrays or as strings: byte arrays are decoded as
        // UTF-8, strings pass through, and null stays null.
        return o instanceof byte[] ? new String((byte[]) o, StandardCharsets.UTF_8) : (String) o;
    }
}
