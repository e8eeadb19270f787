package model;

/** One row of a topic list: a forum, or a topic with the topic's fields. */
public class ForumItem extends ForumTopic {
    public enum ItemType {Forum, Topic}

    public ItemType type;
    public String forumName;
    public String forumDescription;
    public String forumLogoUrl;
}
