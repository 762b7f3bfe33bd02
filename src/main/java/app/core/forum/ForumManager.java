/*
 * Serves the app's single forum module: reads its id and url from resources, sends every request
 * through one ForumService, and caches the forum tree, config, features and subscribed forums.
 * List calls pass the reply through ok, which throws on refusal, then through list, which maps
 * each struct with ForumService.read. Sign-in clears the per-user caches.
 */
package app.core.forum;

import android.content.Context;

import com.malayalam.cookbook.recipes.R;

import app.core.api.ForumService;
import app.core.data.forum.Conversation;
import app.core.data.forum.ConversationList;
import app.core.model.forum.Forum;
import app.core.model.forum.ForumModule;
import app.core.model.forum.Topic;
import app.core.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The app's forum: the module named in its resources and every call to its server. Pages are
 * 0-based: page p of size n asks for items p*n to p*n+n-1. List calls throw when the server
 * refuses, for their callers catch it; actions and results carry the server's message instead.
 */
public class ForumManager {
    /**
     * Both fields are set before the constructor body runs, so service holds this module while id
     * and url are still unset; it reads module.url on each call, so calls made after construction
     * reach the right server.
     */
    public final ForumModule module = new ForumModule();
    public final ForumService service = new ForumService(module);
    /**
     * Null until loadSubscribedForums fills it; sign-in and clearSubscriptionCache reset it to
     * null.
     */
    public List<Forum> subscribedForums;

    public ForumManager(Context context) {
        module.id = context.getResources().getInteger(R.integer.forum_module_id);
        module.url = context.getString(R.string.forum_url);
    }

    public ForumModule getModule(long moduleId) {
        // Only the one configured module exists; any other id gives null.
        return module.id == moduleId ? module : null;
    }

    public List<Forum> getForums(long moduleId) throws Exception {
        // The tree is fetched once and then served from the module; no method of this class clears
        // it.
        if (module.forums == null) {
            module.forums = list(Forum.class, ok(service.call("get_forum")).get("forums"));
        }
        return module.forums;
    }

    public Forum getForum(Long moduleId, String forumId) throws Exception {
        for (Forum forum : getForums(moduleId)) {
            // Ids are compared as strings; null is returned when no forum matches.
            if (forum.id.equals(forumId)) {
                return forum;
            }
        }
        return null;
    }

    public void loadConfig(long moduleId) throws Exception {
        // The whole reply struct, "result" included, is kept as config; a refusal throws and
        // leaves the old config.
        module.config = ok(service.call("get_config"));
    }

    public void loadFeatures(long moduleId) throws Exception {
        module.features = ok(service.call("get_features"));
    }

    public boolean isLoggedIn() {
        return module.isSignedIn();
    }

    public ForumHelper.ActionResult login(String userName, String password) {
        try {
            Map<String, Object> response = service.call("login", userName, password);
            // User name and id are read only from an accepted reply; a refused one leaves the
            // previous sign-in in place.
            if (Boolean.TRUE.equals(response.get("result"))) {
                module.userName = (String) response.get("username");
                module.userId = (String) response.get("user_id");
                // Features depend on the user, so they are loaded again.
                module.features = null;
                subscribedForums = null;
            }
            return action(response);
        } catch (Exception ex) {
            Logger.logException(ex);
            // A network or parsing failure yields success false with no message, unlike a refusal,
            // which carries result_text.
            return new ForumHelper.ActionResult(false, null);
        }
    }

    public List<Topic> getTopics(long moduleId, String forumId, int page, int pageSize, String mode) throws Exception {
        // Page 2 of size 20 asks the server for items 40 to 59; mode is passed through as given.
        return topics(service.call("get_topic", forumId, page * pageSize, end(page, pageSize), mode));
    }

    public List<Topic> getSubscribedTopics(long moduleId, int page, int pageSize) throws Exception {
        return topics(service.call("get_subscribed_topic", page * pageSize, end(page, pageSize)));
    }

    /** Loads the forum tree too, so that opening a subscribed forum needs no request on the UI thread. */
    public void loadSubscribedForums(long moduleId) throws Exception {
        // Runs first so both lists load in the same background pass; a failure there throws before
        // the subscribed list is asked for.
        getForums(moduleId);
        if (subscribedForums == null) {
            subscribedForums = list(Forum.class, ok(service.call("get_subscribed_forum")).get("forums"));
        }
    }

    public List<Forum> getSubscribedForums(long moduleId) {
        // Sends no request: null means loadSubscribedForums has not run since the last reset.
        return subscribedForums;
    }

    public void clearSubscriptionCache(long moduleId) {
        subscribedForums = null;
    }

    public List<Topic> getParticipatedTopics(long moduleId, int page, int pageSize, String userName, String userId) throws Exception {
        // The server takes the user name first, then the range, then the user id.
        return topics(service.call("get_participated_topic", userName, page * pageSize, end(page, pageSize), userId));
    }

    public List<Topic> getUnreadTopics(long moduleId, int page, int pageSize) throws Exception {
        return topics(service.call("get_unread_topic", page * pageSize, end(page, pageSize)));
    }

    public List<Topic> getLatestTopics(long moduleId, int page, int pageSize) throws Exception {
        return topics(service.call("get_latest_topic", page * pageSize, end(page, pageSize)));
    }

    public ForumHelper.Result getTopicsStartedBy(long moduleId, String userName, String userId) {
        // Unlike the paged lists, these take no range and report failure in the result instead of
        // throwing.
        return result("get_user_topic", userName, userId);
    }

    public ForumHelper.Result getTopicsRepliedBy(long moduleId, String userName, String userId) {
        return result("get_user_reply_post", userName, userId);
    }

    public List<Topic> searchTopics(long moduleId, int page, int pageSize, String query) throws Exception {
        return topics(service.call("search_topic", query, page * pageSize, end(page, pageSize)));
    }

    public ForumHelper.ActionResult subscribeTopic(long moduleId, String topicId) {
        return action("subscribe_topic", topicId);
    }

    public ForumHelper.ActionResult unsubscribeTopic(long moduleId, String topicId) {
        return action("unsubscribe_topic", topicId);
    }

    public ForumHelper.ActionResult newTopic(long moduleId, String forumId, String subject, String text) {
        return action("new_topic", forumId, subject, text);
    }

    public ForumHelper.ActionResult newConversation(long moduleId, String recipients, String subject, String text) {
        return action("new_conversation", recipients, subject, text);
    }

    public ForumService.Response<ConversationList> getConversations(long moduleId, int page, int pageSize) {
        ForumService.Response<ConversationList> response = new ForumService.Response<ConversationList>();
        try {
            Map<String, Object> answer = service.call("get_conversations", page * pageSize, end(page, pageSize));
            response.success = Boolean.TRUE.equals(answer.get("result"));
            response.message = (String) answer.get("result_text");
            // data stays null unless the reply is accepted.
            if (response.success) {
                response.data = new ConversationList();
                response.data.conversations = list(Conversation.class, answer.get("conversations"));
            }
        } catch (Exception ex) {
            // An exception leaves the defaults: success false, message and data null.
            Logger.logException(ex);
        }
        return response;
    }

    /** The index of the last item of a page, which the server counts from 0 like the first. */
    private static int end(int page, int pageSize) {
        // Page 0 of size 20 ends at 19, page 3 at 79.
        return page * pageSize + pageSize - 1;
    }

    private static Map<String, Object> ok(Map<String, Object> response) throws Exception {
        // Anything but Boolean.TRUE, a missing result included, counts as a refusal; the
        // exception's message is result_text, which may be null.
        if (!Boolean.TRUE.equals(response.get("result"))) {
            throw new Exception((String) response.get("result_text"));
        }
        return response;
    }

    private static <T> List<T> list(Class<T> type, Object structs) throws Exception {
        List<T> items = new ArrayList<T>();
        // Any member type other than Object[] makes the cast throw ClassCastException; the
        // server's order is kept.
        for (Object struct : (Object[]) structs) {
            items.add(ForumService.read(type, struct));
        }
        return items;
    }

    private static List<Topic> topics(Map<String, Object> response) throws Exception {
        // ok runs first, so a refused reply throws before its topics member is read.
        return list(Topic.class, ok(response).get("topics"));
    }

    private static ForumHelper.ActionResult action(Map<String, Object> response) {
        // Builds the result from the reply alone and never throws on a refusal.
        return new ForumHelper.ActionResult(Boolean.TRUE.equals(response.get("result")), (String) response.get("result_text"));
    }

    private ForumHelper.ActionResult action(String method, Object... params) {
        try {
            return action(service.call(method, params));
        } catch (Exception ex) {
            Logger.logException(ex);
            return new ForumHelper.ActionResult(false, null);
        }
    }

    private ForumHelper.Result result(String method, Object... params) {
        ForumHelper.Result result = new ForumHelper.Result();
        try {
            Map<String, Object> response = service.call(method, params);
            result.success = Boolean.TRUE.equals(response.get("result"));
            result.message = (String) response.get("result_text");
            if (result.success) {
                // topics calls ok again, which passes because result is already known to be true.
                result.data = topics(response);
            }
        } catch (Exception ex) {
            // Failure is reported through the result, never by a throw, so callers need no catch.
            Logger.logException(ex);
        }
        return result;
    }
}
