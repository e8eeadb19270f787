/*
 * Answers the forum client's XML-RPC calls from data kept only in memory. Each construction seeds
 * the same three users, six forums, topics and four conversations, and new topics, conversations
 * and subscriptions are written nowhere else, so they are gone once the object is dropped, unlike
 * a real forum server, which keeps them.
 */
package forumserver;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.server.XmlRpcNoSuchHandlerException;

/**
 * The forum stand-in's in-memory data (seeded at construction, always the same: users, forums, topics and
 * conversations) and the XML-RPC methods that the app's forum client calls (get_config, login, get_forum,
 * the topic lists, search, subscriptions, conversations, new_topic, new_conversation) computed from it.
 * Every method runs synchronized on this object.
 */
final class ForumData {
    /** The seeded world's "now": every seeded date is this minus a fixed offset. */
    static final long BASE = Instant.parse("2024-03-01T12:00:00Z").toEpochMilli();
    private static final long HOUR = 3_600_000L;

    static final class Session {
        volatile User user;
    }

    record User(String id, String name, String password, String iconUrl) {
    }

    record Forum(String id, String name, String description, String parentId, boolean subOnly, List<Forum> children) {
    }

    record Reply(User user, long time) {
    }

    record Message(User author, String body, long time) {
    }

    static final class Topic {
        final String id;
        final Forum forum;
        final User author;
        final String title;
        final String content;
        final long postTime;
        final List<Reply> replies = new ArrayList<>();
        boolean sticky;
        boolean announcement;
        boolean closed;
        boolean deleted;
        int views;
        int likes;

        Topic(String id, Forum forum, User author, String title, String content, long postTime) {
            this.id = id;
            this.forum = forum;
            this.author = author;
            this.title = title;
            this.content = content;
            this.postTime = postTime;
        }

        long lastReplyTime() {
            return replies.isEmpty() ? postTime : replies.get(replies.size() - 1).time();
        }

        boolean repliedBy(User u) {
            return replies.stream().anyMatch(r -> r.user() == u);
        }
    }

    static final class Conversation {
        final String id;
        final String subject;
        final User starter;
        final List<User> participants;
        final List<Message> messages = new ArrayList<>();

        Conversation(String id, String subject, User starter, List<User> participants) {
            this.id = id;
            this.subject = subject;
            this.starter = starter;
            this.participants = participants;
        }

        long lastTime() {
            return messages.get(messages.size() - 1).time();
        }
    }

    private static final Comparator<Topic> NEWEST_FIRST = Comparator.comparingLong(Topic::lastReplyTime)
            .thenComparingInt(t -> Integer.parseInt(t.id)).reversed();

    private final List<User> users = new ArrayList<>();
    private final List<Forum> topForums = new ArrayList<>();
    private final Map<String, Forum> forums = new LinkedHashMap<>();
    private final List<Topic> topics = new ArrayList<>();
    private final List<Conversation> conversations = new ArrayList<>();
    private final Map<User, Set<Topic>> subscribedTopics = new HashMap<>();
    private final Map<User, Set<Forum>> subscribedForums = new HashMap<>();
    private final Map<User, Set<Topic>> unread = new HashMap<>();
    private int nextTopicId = 101;
    private long clock = BASE;

    /** origin: the stand-in's own http://host:port, where its users' avatars are served. */
    private final String origin;

    ForumData(String origin) {
        this.origin = origin;
        User alice = user("1", "alice", "secret1");
        User bob = user("2", "bob", "secret2");
        User carol = user("3", "carol", "secret3");
        User[] all = {alice, bob, carol};

        forum("1", "General", "Talk about anything", "-1", false);
        forum("11", "Introductions", "Say hello and tell us about yourself", "1", false);
        forum("12", "Questions", "Questions about learning English", "1", false);
        forum("2", "Grammar", "Tenses, articles and sentence building", "-1", false);
        forum("3", "Vocabulary", "Words and phrases", "-1", true);
        forum("31", "Words", "One new word a day", "3", false);

        Topic welcome = topic("1", alice, "Welcome to the forum", "Welcome everyone! Please be kind and help each other.", 300);
        reply(welcome, bob, 290);
        reply(welcome, carol, 280);
        topic("1", bob, "Best apps for listening practice", "Which podcasts or apps do you use to practise listening?", 60);
        Topic helloAlice = topic("11", alice, "Hello, I am Alice", "Hi, I teach English and I like hiking.", 250);
        reply(helloAlice, bob, 240);
        topic("11", bob, "Namaste from Kathmandu", "Hello friends, I am Bob and I want to improve my speaking.", 100);
        Topic helloCarol = topic("11", carol, "Hello from Pokhara", "Hi all, I am Carol, nice to meet you.", 3);
        reply(helloCarol, alice, 1);
        Topic exam = topic("12", bob, "How do I prepare for an English exam?", "My exam is next month. Any study plan ideas?", 40);
        reply(exam, alice, 30);
        Topic accent = topic("12", carol, "Is my accent a problem?", "People say my accent is strong. Should I worry?", 20);

        String[] subjects = {"present simple", "past simple", "present perfect", "articles a, an and the",
            "prepositions of time", "modal verbs", "conditionals", "passive voice", "reported speech",
            "question tags", "countable and uncountable nouns", "comparatives and superlatives"};
        Topic[] grammar = new Topic[26];
        for (int i = 1; i <= 25; i++) {
            String subject = subjects[(i - 1) % subjects.length];
            Topic t = topic("2", all[i % 3], "Grammar question " + i + ": " + subject,
                    "Can someone explain the " + subject + " with an example sentence?", (26 - i) * 6);
            t.views = 10 + i * 7;
            t.likes = i % 4;
            if (i % 3 == 0) {
                reply(t, all[(i + 1) % 3], (26 - i) * 6 - 2);
            }
            if (i % 5 == 0) {
                reply(t, all[(i + 2) % 3], (26 - i) * 6 - 3);
            }
            grammar[i] = t;
        }
        grammar[7].closed = true;
        grammar[12].deleted = true;
        Topic readFirst = topic("2", bob, "Read first: how to ask a good grammar question",
                "Write the full sentence, say what you think is right and why.", 400);
        readFirst.sticky = true;
        topic("2", carol, "Grammar resources list", "A list of free grammar books and websites.", 350).sticky = true;
        topic("2", alice, "Forum rules", "Be polite, write in English where you can, no advertising.", 500).announcement = true;

        Topic daily = topic("31", carol, "Word of the day: grateful", "Grateful means thankful. I am grateful for your help.", 50);
        reply(daily, bob, 45);
        topic("31", alice, "Word of the day: curious", "Curious means wanting to know. Children are curious.", 26);
        Topic borrow = topic("31", bob, "Word of the day: borrow", "To borrow is to take something you will give back.", 9);

        subscribedTopics.get(alice).addAll(List.of(grammar[3], readFirst, exam));
        subscribedForums.get(alice).add(forums.get("11"));
        subscribedTopics.get(bob).addAll(List.of(welcome, grammar[25]));
        subscribedForums.get(bob).add(forums.get("2"));
        subscribedTopics.get(carol).add(daily);

        unread.get(alice).addAll(List.of(grammar[23], grammar[24], grammar[25], accent, borrow));
        unread.get(bob).addAll(List.of(grammar[25], helloCarol, accent));
        unread.get(carol).add(grammar[24]);

        conversation(bob, "Practice partner?", List.of(alice, bob),
                "Hi Alice, would you like to practise speaking on Fridays?", 4, "Yes, Friday evening works for me.", 2);
        conversation(alice, "Thanks for the help", List.of(alice, carol),
                "Thank you for explaining the present perfect!", 20);
        conversation(carol, "Study group on Saturday", List.of(carol, alice, bob),
                "Shall we meet on Saturday to review the past simple?", 6, "Count me in.", 5);
        conversation(bob, "Vocabulary quiz", List.of(bob, carol), "Can you make a quiz from the words of the week?", 8);
    }

    // ---- seeding helpers ----

    private User user(String id, String name, String password) {
        User u = new User(id, name, password, origin + "/avatars/" + name + ".png");
        users.add(u);
        subscribedTopics.put(u, new LinkedHashSet<>());
        subscribedForums.put(u, new LinkedHashSet<>());
        unread.put(u, new LinkedHashSet<>());
        return u;
    }

    private void forum(String id, String name, String description, String parentId, boolean subOnly) {
        Forum f = new Forum(id, name, description, parentId, subOnly, new ArrayList<>());
        forums.put(id, f);
        if (parentId.equals("-1")) {
            topForums.add(f);
        } else {
            forums.get(parentId).children().add(f);
        }
    }

    private Topic topic(String forumId, User author, String title, String content, int hoursAgo) {
        Topic t = new Topic(String.valueOf(nextTopicId++), forums.get(forumId), author, title, content, BASE - hoursAgo * HOUR);
        topics.add(t);
        return t;
    }

    private static void reply(Topic t, User u, int hoursAgo) {
        t.replies.add(new Reply(u, BASE - hoursAgo * HOUR));
    }

    /** messagesAndHoursAgo: body, hours ago, body, hours ago, ... (authors alternate, starting with the starter). */
    private void conversation(User starter, String subject, List<User> participants, Object... messagesAndHoursAgo) {
        Conversation c = new Conversation(String.valueOf(conversations.size() + 1), subject, starter, new ArrayList<>(participants));
        for (int i = 0; i < messagesAndHoursAgo.length; i += 2) {
            User author = i == 0 ? starter : participants.get((participants.indexOf(starter) + i / 2) % participants.size());
            c.messages.add(new Message(author, (String) messagesAndHoursAgo[i], BASE - (Integer) messagesAndHoursAgo[i + 1] * HOUR));
        }
        conversations.add(c);
    }

    /** A time for something created now: the wall clock, but always after everything already stored. */
    private long now() {
        // Unlike a real server's wall-clock times, each new item is forced to at least one second
        // after the last stored time, so items made in quick succession can get times ahead of the
        // real clock.
        clock = Math.max(System.currentTimeMillis(), clock + 1000);
        return clock;
    }

    // ---- XML-RPC dispatch ----

    synchronized Object call(String method, Object[] p, Session session) throws XmlRpcException {
        Args a = new Args(method, p);
        User me = session.user;
        switch (method) {
            case "get_config":
                a.count(0);
                return map("result", true, "version", "forum-stand-in 1.0", "guest_search", "1", "mark_read", "1");
            case "login":
                a.count(2);
                return login(a.text(0), a.text(1), session);
            case "get_forum":
                a.count(0);
                return topForums.stream().map(f -> forumStruct(f, me)).toArray();
            case "get_topic":
                a.count(4);
                return getTopic(a.str(0), a.integer(1), a.integer(2), a.str(3), me);
            case "get_subscribed_topic":
                a.count(2);
                if (me == null) {
                    return signInFirst();
                }
                return topicPage(t -> subscribedTopics.get(me).contains(t), a.integer(0), a.integer(1), me);
            case "get_subscribed_forum":
                a.count(0);
                if (me == null) {
                    return signInFirst();
                }
                List<Object> fs = new ArrayList<>();
                for (Forum f : subscribedForums.get(me)) {
                    fs.add(map("forum_id", f.id(), "forum_name", text(f.name()), "new_post", hasUnread(f, me),
                            "logo_url", "", "description", text(f.description())));
                }
                return map("result", true, "total_forums_num", fs.size(), "forums", fs.toArray());
            case "get_participated_topic": {
                a.count(5);
                User u = findUser(a.text(0), a.str(4));
                int start = a.integer(1);
                int last = a.integer(2);
                a.str(3); // search_id: checked, not used
                if (u == null) {
                    return refuse("User not found");
                }
                return topicPage(t -> t.author == u || t.repliedBy(u), start, last, me);
            }
            case "get_unread_topic":
                a.count(2);
                if (me == null) {
                    return signInFirst();
                }
                return topicPage(t -> unread.get(me).contains(t), a.integer(0), a.integer(1), me);
            case "get_latest_topic":
                a.count(2);
                return topicPage(t -> true, a.integer(0), a.integer(1), me);
            case "get_user_topic":
            case "get_user_reply_post": {
                a.count(2);
                User u = findUser(a.text(0), a.str(1));
                if (u == null) {
                    return refuse("User not found");
                }
                Predicate<Topic> which = method.equals("get_user_topic") ? t -> t.author == u : t -> t.repliedBy(u);
                return map("result", true, "topics", topicStructs(select(which, false), me));
            }
            case "search_topic": {
                a.count(3);
                String q = a.text(0).toLowerCase();
                return topicPage(t -> t.title.toLowerCase().contains(q) || t.content.toLowerCase().contains(q),
                        a.integer(1), a.integer(2), me);
            }
            case "subscribe_topic":
            case "unsubscribe_topic": {
                a.count(1);
                String id = a.str(0);
                if (me == null) {
                    return signInFirst();
                }
                Topic t = topics.stream().filter(x -> x.id.equals(id) && !x.deleted).findFirst().orElse(null);
                if (t == null) {
                    return refuse("Topic not found");
                }
                if (method.equals("subscribe_topic")) {
                    subscribedTopics.get(me).add(t);
                } else {
                    subscribedTopics.get(me).remove(t);
                }
                return map("result", true);
            }
            case "get_conversations":
                a.count(2);
                return getConversations(a.integer(0), a.integer(1), me);
            case "new_topic":
                a.count(3);
                return newTopic(a.str(0), a.text(1), a.text(2), me);
            case "new_conversation":
                a.count(3);
                return newConversation(a.array(0), a.text(1), a.text(2), me);
            default:
                throw new XmlRpcNoSuchHandlerException("No such method: " + method);
        }
    }

    // ---- methods ----

    synchronized boolean isUser(String name) {
        return findUser(name, "") != null;
    }

    private Map<String, Object> login(String name, String password, Session session) {
        User u = findUser(name, "");
        if (u == null || !u.password().equals(password)) {
            return refuse("Wrong user name or password");
        }
        session.user = u;
        return map("result", true, "user_id", u.id(), "username", text(u.name()));
    }

    private Map<String, Object> getTopic(String forumId, int start, int last, String mode, User me) {
        Forum f = forums.get(forumId);
        if (f == null) {
            return refuse("Forum not found");
        }
        if (f.subOnly()) {
            return refuse("This forum only holds sub-forums");
        }
        Predicate<Topic> inMode;
        switch (mode) {
            case "TOP":
                inMode = t -> t.sticky;
                break;
            case "ANN":
                inMode = t -> t.announcement;
                break;
            case "":
                inMode = t -> !t.sticky && !t.announcement;
                break;
            default:
                return refuse("Unknown mode: " + mode);
        }
        List<Topic> list = select(inMode.and(t -> t.forum == f), true);
        return map("result", true, "total_topic_num", list.size(), "forum_id", f.id(),
                "topics", topicStructs(page(list, start, last), me));
    }

    private Map<String, Object> getConversations(int start, int last, User me) {
        if (me == null) {
            return signInFirst();
        }
        List<Conversation> mine = new ArrayList<>();
        for (Conversation c : conversations) {
            if (c.participants.contains(me)) {
                mine.add(c);
            }
        }
        mine.sort(Comparator.comparingLong(Conversation::lastTime).thenComparingInt(c -> Integer.parseInt(c.id)).reversed());
        List<Object> list = new ArrayList<>();
        for (Conversation c : page(mine, start, last)) {
            Map<String, Object> participants = new LinkedHashMap<>();
            for (User u : c.participants) {
                participants.put(u.id(), map("username", text(u.name()), "icon_url", u.iconUrl()));
            }
            list.add(map("conv_id", c.id, "conv_subject", text(c.subject), "msg_author_id", c.starter.id(),
                    "last_conv_time", new Date(c.lastTime()), "participants", participants));
        }
        return map("result", true, "conversation_count", mine.size(), "list", list.toArray());
    }

    private Map<String, Object> newTopic(String forumId, String subject, String body, User me) {
        if (me == null) {
            return signInFirst();
        }
        Forum f = forums.get(forumId);
        if (f == null) {
            return refuse("Forum not found");
        }
        if (f.subOnly()) {
            return refuse("This forum only holds sub-forums");
        }
        if (subject.trim().isEmpty()) {
            return refuse("Please enter a subject");
        }
        Topic t = new Topic(String.valueOf(nextTopicId++), f, me, subject.trim(), body, now());
        topics.add(t);
        for (User u : users) {
            if (u != me) {
                unread.get(u).add(t);
            }
        }
        return map("result", true, "topic_id", t.id);
    }

    private Map<String, Object> newConversation(Object[] names, String subject, String body, User me) throws XmlRpcException {
        if (me == null) {
            return signInFirst();
        }
        List<User> participants = new ArrayList<>(List.of(me));
        for (int i = 0; i < names.length; i++) {
            if (!(names[i] instanceof byte[])) {
                throw new XmlRpcException("new_conversation: user name " + (i + 1) + " must be text (base64 UTF-8)");
            }
            String name = new String((byte[]) names[i], StandardCharsets.UTF_8).trim();
            User u = findUser(name, "");
            if (u == null) {
                return refuse("Unknown recipient: " + name);
            }
            if (!participants.contains(u)) {
                participants.add(u);
            }
        }
        if (participants.size() < 2) {
            return refuse("Please add a recipient");
        }
        if (subject.trim().isEmpty()) {
            return refuse("Please enter a subject");
        }
        Conversation c = new Conversation(String.valueOf(conversations.size() + 1), subject.trim(), me, participants);
        c.messages.add(new Message(me, body, now()));
        conversations.add(c);
        return map("result", true, "conv_id", c.id);
    }

    // ---- helpers ----

    private User findUser(String name, String id) {
        for (User u : users) {
            if (id.isEmpty() ? u.name().equalsIgnoreCase(name.trim()) : u.id().equals(id)) {
                return u;
            }
        }
        return null;
    }

    /** The topics matching, newest last_reply_time first; deleted ones only if asked for. */
    private List<Topic> select(Predicate<Topic> which, boolean withDeleted) {
        List<Topic> list = new ArrayList<>();
        for (Topic t : topics) {
            if ((withDeleted || !t.deleted) && which.test(t)) {
                list.add(t);
            }
        }
        list.sort(NEWEST_FIRST);
        return list;
    }

    private Map<String, Object> topicPage(Predicate<Topic> which, int start, int last, User me) {
        List<Topic> list = select(which, false);
        return map("result", true, "total_topic_num", list.size(), "topics", topicStructs(page(list, start, last), me));
    }

    private static <T> List<T> page(List<T> list, int start, int last) {
        int from = Math.max(0, start);
        int to = Math.min(list.size(), last + 1);
        return from < to ? list.subList(from, to) : List.of();
    }

    private Object[] topicStructs(List<Topic> list, User me) {
        Object[] out = new Object[list.size()];
        for (int i = 0; i < out.length; i++) {
            Topic t = list.get(i);
            Map<String, Object> m = map("forum_id", t.forum.id(), "forum_name", text(t.forum.name()), "topic_id", t.id,
                    "topic_title", text(t.title), "topic_author_id", t.author.id(), "topic_author_name", text(t.author.name()),
                    "post_time", new Date(t.postTime), "last_reply_time", new Date(t.lastReplyTime()),
                    "reply_number", t.replies.size(), "view_number", t.views, "like_count", t.likes);
            m.putAll(map("new_post", me != null && unread.get(me).contains(t),
                    "short_content", text(t.content.length() > 200 ? t.content.substring(0, 200) : t.content),
                    "icon_url", t.author.iconUrl(), "is_subscribed", me != null && subscribedTopics.get(me).contains(t),
                    "is_sticky", t.sticky, "is_announcement", t.announcement, "is_closed", t.closed, "is_deleted", t.deleted,
                    "can_reply", me != null && !t.closed && !t.deleted));
            out[i] = m;
        }
        return out;
    }

    private Map<String, Object> forumStruct(Forum f, User me) {
        return map("forum_id", f.id(), "forum_name", text(f.name()), "description", text(f.description()),
                "parent_id", f.parentId(), "logo_url", "", "new_post", hasUnread(f, me), "sub_only", f.subOnly(),
                "child", f.children().stream().map(c -> forumStruct(c, me)).toArray());
    }

    /** Whether the user has an unread topic in the forum or any of its sub-forums. */
    private boolean hasUnread(Forum f, User me) {
        if (me == null) {
            return false;
        }
        for (Topic t : unread.get(me)) {
            if (!t.deleted) {
                for (Forum x = t.forum; x != null; x = forums.get(x.parentId())) {
                    if (x == f) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static Map<String, Object> signInFirst() {
        return refuse("Please sign in first");
    }

    private static Map<String, Object> refuse(String reason) {
        return map("result", false, "result_text", text(reason));
    }

    static byte[] text(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return m;
    }

    /** A request's parameters, checked against the types the protocol gives them. */
    private record Args(String method, Object[] p) {
        void count(int n) throws XmlRpcException {
            if (p.length != n) {
                throw new XmlRpcException(method + " takes " + n + " parameters, got " + p.length);
            }
        }

        private Object get(int i, Class<?> type, String what) throws XmlRpcException {
            if (!type.isInstance(p[i])) {
                throw new XmlRpcException(method + ": parameter " + (i + 1) + " must be " + what);
            }
            return p[i];
        }

        String str(int i) throws XmlRpcException {
            return (String) get(i, String.class, "a string");
        }

        int integer(int i) throws XmlRpcException {
            return (Integer) get(i, Integer.class, "an int");
        }

        String text(int i) throws XmlRpcException {
            return new String((byte[]) get(i, byte[].class, "text (base64 UTF-8)"), StandardCharsets.UTF_8);
        }

        Object[] array(int i) throws XmlRpcException {
            return (Object[]) get(i, Object[].class, "an array");
        }
    }
}
