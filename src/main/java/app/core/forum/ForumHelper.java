/*
 * Result holders for forum calls, and the builder of topic page addresses.
 */
package app.core.forum;

import app.core.model.forum.ForumModule;

public class ForumHelper {
    public static class ActionResult {
        public boolean success;
        public String message;

        public ActionResult(boolean success, String message) {
            this.success = success;
            this.message = message;
        }
    }

    public static class Result {
        /**
         * The user-topic calls put a List of Topic into data; it stays null on failure.
         */
        public boolean success;
        public String message;
        public Object data;
    }

    /**
     * The topic's page on the forum's site; announcements have pages of their own.
     */
    public static String getTopicUrl(ForumModule module, String topicId, String title, String forumId, boolean isAnnouncement) {
        // With url U, topic 42 in forum 5 gives U/forum/5/topic/42; as an announcement it gives
        // U/announcement/42.
        if (isAnnouncement) {
            return module.url + "/announcement/" + topicId;
        }
        return module.url + "/forum/" + forumId + "/topic/" + topicId;
    }
}
