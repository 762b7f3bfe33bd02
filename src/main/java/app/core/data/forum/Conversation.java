/*
 * A plain data holder that ForumService.read fills from a conversation struct, member by member.
 */
package app.core.data.forum;

import java.util.Date;
import java.util.HashMap;

/**
 * A private conversation. users is keyed by user id (author is one of them); each entry is a map
 * with "username" (byte[]) and "icon_url" (String), as XML-RPC hands them over.
 */
public class Conversation {
    public String id;
    public String title;
    public String author;
    public Date date;
    public HashMap users;
}
