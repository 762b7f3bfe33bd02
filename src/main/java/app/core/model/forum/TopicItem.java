/*
 * Adds a row kind and a forum name to Topic, so one list can hold both topics and forums.
 */
package app.core.model.forum;

/**
 * A row of the topic list: a topic, or a subscribed forum shown above the topics.
 */
public class TopicItem extends Topic {
    public enum ItemType { Topic, Forum }

    public ItemType itemType;
    public String forumName;
}
