/*
 * Result holders for forum calls, plus a topic's web address built from the forum endpoint's URL
 * up to its last slash.
 */
package api;

import android.net.Uri;

import model.ForumInfo;

public class ApiResult {

    public static class PagedResult<T> {
        public boolean success;
        public String message;
        public T data;
    }

    public static class ActionResult {
        public boolean success;
        public String message;
    }

    /** The topic's page on the forum's site, beside its XML-RPC endpoint. */
    public static String getTopicUrl(ForumInfo forumInfo, String topicId, String title, String forumId, boolean isAnnouncement) {
        // For host/forum/rpc this keeps host/forum/; a URL with no slash gives an empty site.
        String site = forumInfo.url.substring(0, forumInfo.url.lastIndexOf('/') + 1);
        return site + (isAnnouncement ? "announcement" : "topic") + "?f=" + forumId + "&t=" + topicId
                + "&title=" + Uri.encode(title);
    }
}
