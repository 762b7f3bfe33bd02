/*
 * A mutable state holder that ForumManager fills: url and id from resources, forums and config
 * from server calls, user fields at sign-in.
 */
package app.core.model.forum;

import java.util.List;
import java.util.Map;

/**
 * A forum on a server: its address, its forum tree, the server's config and features, and the
 * signed-in user.
 */
public class ForumModule {
    public long id;
    /** The forum's site; its XML-RPC endpoint is url + "/rpc". */
    public String url;
    public List<Forum> forums;
    public Map<String, Object> config;
    public Map<String, Object> features;
    public String userName;
    public String userId;

    public boolean isSignedIn() {
        // Sign-in is judged only by the user name, so an accepted reply without one counts as
        // signed out.
        return userName != null;
    }

    public boolean isGuestSearchAllowed() {
        // Both checks give false before the map is loaded and for any value but Boolean.TRUE.
        return config != null && Boolean.TRUE.equals(config.get("guest_search"));
    }

    public boolean supportsUnread() {
        return features != null && Boolean.TRUE.equals(features.get("unread"));
    }
}
