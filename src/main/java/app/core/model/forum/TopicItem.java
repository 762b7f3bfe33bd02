package app.core.model.forum;

import java.util.Date;

/**
 * A row of the topic list: a topic, or a subscribed forum shown above the topics.
 */
public class TopicItem {
    public enum ItemType { Topic, Forum }

    public ItemType itemType;
    public String forumId;
    public String forumName;
    public String topicId;
    public String title;
    public boolean isPinned;
    public boolean isAnnouncement;
    public boolean isClosed;
    public boolean isDeleted;
    public int replyCount;
    public boolean hasNewPost;
    public int viewCount;
    public String authorName;
    public String lastReplyAuthorName;
    public String postAuthorName;
    public int likeCount;
    public Date publishTime;
    public Date lastReplyTime;
    public String shortContent;
    public String authorIconUrl;
    public boolean isSubscribed;
    public boolean canDelete;
    public boolean canClose;
    public boolean canApprove;
    public boolean canStick;
    public boolean canMove;
    public boolean canRename;
    public boolean isApproved;
}
