/*
 * A data holder filled by ForumService.read: a struct member fills the field of exactly the same
 * name, and members with no such field are skipped. Fields with no member keep their defaults of
 * false, 0 or null.
 */
package app.core.model.forum;

import java.util.Date;

/**
 * A topic as the forum server lists it.
 */
public class Topic {
    public String forumId;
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
    public boolean canBan;
    public boolean canMove;
    public boolean canRename;
    public boolean isApproved;
}
