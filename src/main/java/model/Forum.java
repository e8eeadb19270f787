/*
 * One forum of a forum module: identity, text, logo, parent link and flags.
 */
package model;

public class Forum {
    public String forumId;
    public String name;
    public String description;
    /** "-1" for a top-level forum. */
    public String parentId;
    public String logoUrl;
    public boolean hasNewPost;
    public boolean subOnly;
}
