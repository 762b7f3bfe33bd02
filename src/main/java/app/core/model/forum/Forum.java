/*
 * Filled by ForumService.read, which overwrites a field default only when the struct sends that
 * member.
 */
package app.core.model.forum;

/**
 * One forum of a module's forum tree. A root forum's parentId is "-1", never null.
 */
public class Forum {
    public String id;
    public String name;
    public String description;
    public String parentId = "-1";
    public boolean subOnly;
    public boolean hasNewPost;
    public boolean isSubscribed;
}
