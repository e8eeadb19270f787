/*
 * Enums shared across screens: topic-list display modes and the tracked view kind.
 */
package com.appyet.context;

public class Constants {
    public enum AppyetDisplayMode {Browse, Subscribed, Participated, Unread, Timeline, StartedBy, RepliedBy, Search}

    public enum ViewType {FeedArticleView}
}
