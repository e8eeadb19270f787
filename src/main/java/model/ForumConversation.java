package model;

import java.util.Date;
import java.util.Map;

public class ForumConversation {
    public String conversationId;
    public String title;
    public String authorId;
    public Date timestamp;
    /** User id -> map with "username" (bytes) and "icon_url", as the server sends it. */
    public Map<String, Object> participants;
}
