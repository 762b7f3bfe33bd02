/*
 * Handed between screens through the application object; MainActivity.viewTopic reads
 * selectedTopic, so it must be set before a topic opens.
 */
package app.core.forum;

import app.core.data.forum.Conversation;
import app.core.model.forum.TopicItem;

/**
 * What the user selected last, kept app-wide for the screens that open it.
 */
public class ForumState {
    public TopicItem selectedTopic;
    public Conversation selectedConversation;
}
