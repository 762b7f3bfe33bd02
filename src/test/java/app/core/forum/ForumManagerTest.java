package app.core.forum;

import app.core.data.forum.Conversation;
import app.core.model.forum.Topic;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import stubs.ForumServerCase;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ForumManagerTest extends ForumServerCase {
    ForumManager manager;

    @Before
    public void useTheAppsManager() {
        manager = app.forumManager;
    }

    static List<String> titles(List<Topic> topics) {
        List<String> titles = new ArrayList<String>();
        for (Topic topic : topics) {
            titles.add(topic.title);
        }
        return titles;
    }

    @Test
    public void pagesEndWithAShortPage() throws Exception {
        List<Topic> first = manager.getLatestTopics(1, 0, 20);
        List<Topic> last = manager.getLatestTopics(1, 1, 20);
        assertEquals(20, first.size());
        assertEquals(4, last.size());
        assertEquals("Fish curry with coconut", first.get(0).title);
        assertEquals("Sponge cake fails", first.get(19).title);
        assertEquals("Grandmother's pickle", last.get(3).title);
        assertTrue(manager.getLatestTopics(1, 2, 20).isEmpty());
    }

    @Test
    public void topicModesSplitPinnedAnnouncementsAndTheRest() throws Exception {
        assertEquals("[Old pinned note, Baking rules]", titles(manager.getTopics(1, "3", 0, 20, "TOP")).toString());
        assertEquals("[Oven safety notice]", titles(manager.getTopics(1, "3", 0, 20, "ANN")).toString());
        assertEquals("[Soft bread rolls, Sponge cake fails]", titles(manager.getTopics(1, "3", 0, 20, "")).toString());
    }

    @Test
    public void wrongPasswordIsRefusedThenSignInHoldsForTheSession() throws Exception {
        ForumHelper.ActionResult refused = manager.login("alice", "wrong");
        assertFalse(refused.success);
        assertEquals("Incorrect user name or password.", refused.message);
        assertFalse(manager.isLoggedIn());
        try {
            manager.getSubscribedTopics(1, 0, 20);
            fail("signed-out subscribed list");
        } catch (Exception ex) {
            assertEquals("Please sign in first.", ex.getMessage());
        }

        assertTrue(manager.login("alice", "alice123").success);
        assertTrue(manager.isLoggedIn());
        assertEquals("1", manager.module.userId);
        assertEquals("[Soft bread rolls]", titles(manager.getSubscribedTopics(1, 0, 20)).toString());
    }

    @Test
    public void subscriptionsAreSeenByTheSubscribedList() throws Exception {
        manager.login("alice", "alice123");
        assertTrue(manager.subscribeTopic(1, "6").success);
        assertEquals("[Fish curry with coconut, Soft bread rolls]", titles(manager.getSubscribedTopics(1, 0, 20)).toString());
        assertTrue(manager.unsubscribeTopic(1, "4").success);
        assertEquals("[Fish curry with coconut]", titles(manager.getSubscribedTopics(1, 0, 20)).toString());
        manager.loadSubscribedForums(1);
        assertEquals("Curries", manager.getSubscribedForums(1).get(0).name);
    }

    @Test
    public void userListsCarryTheServersRefusal() {
        ForumHelper.Result started = manager.getTopicsStartedBy(1, "carol", "3");
        assertTrue(started.success);
        assertEquals("[Spam topic, Avial, Kadala curry, Mutton stew, Vegetable stew, Moru curry, Old pinned note]",
                titles((List<Topic>) started.data).toString());
        assertEquals("[Fish curry with coconut, Soft bread rolls]",
                titles((List<Topic>) manager.getTopicsRepliedBy(1, "carol", "3").data).toString());

        ForumHelper.Result unknown = manager.getTopicsStartedBy(1, "nobody", "9");
        assertFalse(unknown.success);
        assertEquals("No such user: nobody", unknown.message);
    }

    @Test
    public void conversationsNameTheirAuthorInBase64() {
        manager.login("alice", "alice123");
        List<Conversation> conversations = manager.getConversations(1, 0, 20).data.conversations;
        assertEquals(20, conversations.size());
        Conversation newest = conversations.get(0);
        assertEquals("Dinner on Friday", newest.title);
        assertEquals("2", newest.author);
        assertEquals("bob", new String((byte[]) ((HashMap) newest.users.get(newest.author)).get("username")));
        assertEquals(1, manager.getConversations(1, 1, 20).data.conversations.size());
    }
}
