/*
 * Plain data for one topic row: the topic's identity and forum, state flags, counts, author
 * fields, times, preview text, icon and the per-user permissions. ForumItem extends it so a row
 * can be a forum or a topic; unset fields keep Java's defaults of false, zero or null.
 */
package model;

import java.util.Date;

public class ForumTopic {
    public String forumId;
    public String topicId;
    public String title;
    public boolean isSticky;
    public boolean isAnnouncement;
    public boolean isClosed;
    public boolean isDeleted;
    public boolean hasNewPost;
    public int replyCount;
    public int viewCount;
    public int likeCount;
    public String authorName;
    public String authorDisplayName;
    public String authorLogin;
    public Date lastReplyTime;
    public Date postTime;
    public String shortContent;
    public String iconUrl;
    public boolean isSubscribed;
    public boolean canStick;
    public boolean canClose;
    public boolean canApprove;
    public boolean canDelete;
    public boolean canMove;
    public boolean isApproved;
    public boolean canRename;
    public boolean canReply;
}
