package model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** What the app knows of one forum module: its endpoint, config, session and forum list. */
public class ForumInfo {
    public long moduleId;
    public String url;
    /** get_config's answer; null until loaded. */
    public Map<String, Object> config;
    /** The session cookie that goes with each call. */
    public String cookie;
    /** The signed-in or guest session's cookie; null until loadSession opens it. */
    public String session;
    public String userName;
    public String userId;
    /** Every forum of get_forum's tree, flattened, each with its parentId. */
    public List<Forum> forums = new ArrayList<>();

    public boolean isLoggedIn() {
        return userId != null;
    }

    public boolean canGuestSearch() {
        return config != null && "1".equals(String.valueOf(config.get("guest_search")));
    }

    public boolean supportsUnreadFlag() {
        return config != null && "1".equals(String.valueOf(config.get("mark_read")));
    }
}
