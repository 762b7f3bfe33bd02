/*
 * Drives MainActivity's inbox tab under Robolectric against the in-memory forum server that
 * ForumServerCase starts before each test. A shared helper opens the tab and waits for the
 * fragment's load task. The first test then pages the list, survives a failed page, opens a
 * conversation, sends a new one and refreshes. The second test checks what a signed-out user sees.
 */
package com.wellaren.fragment.forum;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.malayalam.cookbook.recipes.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumNewConversationActivity;
import com.wellaren.activity.forum.ForumSignInActivity;

import app.core.common.BackgroundTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.ForumServerCase;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ForumConversationBoxFragmentTest extends ForumServerCase {
    /**
     * Kept after inbox() so the tests can click menu items and read the activities that main
     * started.
     */
    MainActivity main;

    ForumConversationBoxFragment inbox() throws InterruptedException {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.bottom_bar_inbox).performClick();
        // Idling runs the pending fragment transaction, so the inbox fragment is attached to
        // content_frame before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return loaded((ForumConversationBoxFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame));
    }

    /**
     * Waits through await(), which idles the main looper up to 1000 times, until the fragment's
     * current loadTask is FINISHED. It returns the same fragment so calls can be chained, as the
     * refresh check at the end does.
     */
    static ForumConversationBoxFragment loaded(final ForumConversationBoxFragment inbox) throws InterruptedException {
        await(() -> inbox.loadTask.getStatus() == BackgroundTask.Status.FINISHED);
        return inbox;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void inboxListsPagesOpensRefreshesAndSendsConversations() throws Exception {
        // Signs in before the tab opens, because the server answers get_conversations with a
        // failure when the request's session has no user.
        app.forumManager.login("alice", "alice123");
        final ForumConversationBoxFragment inbox = inbox();
        // The adapter count leaves out the footer row, so listView.getCount() is one higher while
        // paging is still open.
        assertEquals(20, inbox.adapter.getCount());
        View first = inbox.adapter.getView(0, null, inbox.listView);
        assertEquals("bob", text(first, R.id.conversationauthor));
        assertEquals("Dinner on Friday", text(first, R.id.conversationtitle));
        // requests() compares the Fresco controller's image request with one built for the
        // server's /avatars/ address.
        assertTrue(requests(first.findViewById(R.id.usericon), server.url() + "/avatars/bob.png"));
        View second = inbox.adapter.getView(1, null, inbox.listView);
        assertEquals("carol", text(second, R.id.conversationauthor));
        // The server sends an empty icon_url for a user without an avatar. The row then has no
        // controller and shows the light default avatar instead.
        assertTrue(showsDefaultAvatar(second.findViewById(R.id.usericon), R.drawable.default_avatar_light));
        // The footer row can't be tapped.
        assertFalse(inbox.listView.getAdapter().isEnabled(inbox.listView.getCount() - 1));

        // A later page that fails keeps the conversations shown.
        server.stop();
        // Selecting the row just above the footer reaches the end of the list, which starts the
        // next page; with the server stopped, that load fails with the standard error toast.
        inbox.listView.setSelection(inbox.listView.getCount() - 2);
        await(() -> app.getString(R.string.standard_error_message).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, inbox.listView.getVisibility());
        // startServer() builds a fresh server with empty sessions on a new port, so the app has to
        // sign in again.
        startServer();
        app.forumManager.login("alice", "alice123");

        inbox.listView.setSelection(inbox.listView.getCount() - 2);
        await(() -> inbox.page == 1 && inbox.loadTask.getStatus() == BackgroundTask.Status.FINISHED);
        // 21 = the first 20 plus a single conversation on page 1; that short page ends paging, so
        // the footer goes.
        assertEquals(21, inbox.adapter.getCount());
        assertEquals(0, inbox.listView.getFooterViewsCount());

        // Tapping a row stores its conversation as selectedConversation and opens the
        // conversation's address under the server URL.
        inbox.listView.performItemClick(null, 2, 0);
        assertEquals("Recipe book", app.forumState.selectedConversation.title);
        assertEquals(server.url() + "/conversation/2", shadowOf(main).getNextStartedActivity().getDataString());

        shadowOf(main).clickMenuItem(R.id.menu_new_conversation);
        Intent compose = shadowOf(main).getNextStartedActivityForResult().intent;
        final ForumNewConversationActivity send = Robolectric.buildActivity(ForumNewConversationActivity.class, compose).setup().get();
        ((TextView) send.findViewById(R.id.recipients)).setText("bob, carol");
        ((TextView) send.findViewById(R.id.subject)).setText("Fish market");
        ((TextView) send.findViewById(R.id.text)).setText("Saturday morning?");
        send.findViewById(R.id.send).performClick();
        // Sending runs new_conversation, which puts the new conversation at the head of the
        // server's list.
        await(() -> send.isFinishing());
        inbox.listView.setSelection(0);
        // Handing the compose result back makes the fragment reload from the first page, which
        // loaded() then waits for.
        shadowOf(main).receiveResult(compose, 1, null);
        loaded(inbox);
        assertEquals("Fish market", inbox.adapter.getItem(0).title);
        assertEquals(20, inbox.adapter.getCount());
        // The reload pages again, and its short page ends paging once more.
        assertEquals(1, inbox.listView.getFooterViewsCount());
        inbox.listView.setSelection(inbox.listView.getCount() - 2);
        await(() -> inbox.page == 1 && inbox.loadTask.getStatus() == BackgroundTask.Status.FINISHED);
        // 22 = 20 on the reloaded first page plus 2 on page 1, since the new conversation pushed
        // one more past the first page.
        assertEquals(22, inbox.adapter.getCount());
        assertEquals(0, inbox.listView.getFooterViewsCount());

        // Added through the manager directly, so only the refresh menu item can bring it into the
        // list.
        app.forumManager.newConversation(1, "carol", "Spice order", "Pepper and cardamom.");
        shadowOf(main).clickMenuItem(R.id.menu_refresh);
        assertEquals("Spice order", loaded(inbox).adapter.getItem(0).title);
    }

    @Test
    public void signedOutInboxShowsTheServersMessageAndNewOpensSignIn() throws Exception {
        ForumConversationBoxFragment inbox = inbox();
        // The toast carries the server's own failure text for a request without a signed-in
        // session.
        assertEquals("Please sign in first.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, inbox.emptyView.getVisibility());

        shadowOf(main).clickMenuItem(R.id.menu_new_conversation);
        // The sign-in screen is started through the application context, so it is read from the
        // application's shadow rather than main's.
        assertEquals(ForumSignInActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
