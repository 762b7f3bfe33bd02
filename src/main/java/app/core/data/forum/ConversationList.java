/*
 * Wraps the conversations of one page as getConversations returns them.
 */
package app.core.data.forum;

import java.util.List;

public class ConversationList {
    public List<Conversation> conversations;
}
