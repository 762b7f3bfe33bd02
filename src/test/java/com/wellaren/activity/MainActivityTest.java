/*
 * Robolectric tests that drive MainActivity and its forum screens against the server that
 * ForumServerCase sets up, reached through its app and server fields. The helpers idle the main
 * looper, find the ForumTopicFragment shown under the content frame's root fragment, wait for its
 * load task, and read rows, titles and text as the adapter builds them. Other helpers stand in for
 * taps, long presses and finger drags. Each test builds its own activity. Tests that need a user
 * call signIn before main(), so the first load already runs signed in. Preferences are likewise
 * written before main() so the activity reads them as it starts.
 */
package com.wellaren.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.malayalam.cookbook.recipes.R;
import com.wellaren.activity.forum.ForumNewTopicActivity;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.fragment.forum.ForumBrowseFragment;
import com.wellaren.fragment.forum.ForumTopicFragment;

import app.core.common.BackgroundTask;
import app.core.constant.Constants;
import app.core.model.forum.TopicItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import stubs.ForumServerCase;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends ForumServerCase {

    MainActivity main() {
        // setup() runs the activity through create, start, resume and becoming visible, so its
        // fragments are added and their loads have begun.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    void signIn() {
        // This logs in directly through the forum manager on the test thread, without the sign-in
        // screen; the assertion ends the test at once if the login fails.
        assertTrue(app.forumManager.login("alice", "alice123").success);
    }

    /** The list shown in the content frame, once loaded. */
    static ForumTopicFragment topics(MainActivity main) throws InterruptedException {
        // Idling commits pending fragment transactions, so the frames hold what the last tap
        // opened.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment root = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // A topic list opened from the forum tree replaces the fragment in the browse frame, so
        // that frame is checked first and the topic frame only when the browse frame is empty. The
        // cast fails if the browse frame still shows a forum list.
        Fragment shown = root.getChildFragmentManager().findFragmentById(R.id.forum_browse_root_frame);
        if (shown == null) {
            shown = root.getChildFragmentManager().findFragmentById(R.id.forum_topic_root_frame);
        }
        return loaded((ForumTopicFragment) shown);
    }

    static ForumTopicFragment loaded(final ForumTopicFragment fragment) throws InterruptedException {
        // A null loadTask means loading has not started yet, so the wait also covers a load that
        // begins late.
        await(() -> fragment.loadTask != null && fragment.loadTask.getStatus() == BackgroundTask.Status.FINISHED);
        return fragment;
    }

    static List<String> titles(ForumTopicFragment fragment) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; fragment.adapter != null && i < fragment.adapter.getCount(); i++) {
            TopicItem item = fragment.adapter.getItem(i);
            // Forum rows read as "forum " plus the name, so a mixed list prints as "[forum
            // Curries, Soft bread rolls]". A fragment with no adapter yet gives an empty list.
            titles.add(item.itemType == TopicItem.ItemType.Topic ? item.title : "forum " + item.forumName);
        }
        return titles;
    }

    static View row(ForumTopicFragment fragment, int index) {
        // No recycled view is passed, so a row is built fresh even when it is off screen.
        return fragment.adapter.getView(index, null, fragment.listView);
    }

    static String text(View row, int id) {
        TextView view = row.findViewById(id);
        // A hidden view reads as "", so a count the row hides compares equal to an empty string.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    static TextView title(Toolbar toolbar) {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof TextView) {
                // The toolbar draws its title in a TextView child; null is returned when it has
                // none.
                return (TextView) toolbar.getChildAt(i);
            }
        }
        return null;
    }

    /** Long-presses the row at a list position and picks an item of the menu shown; returns its title. */
    static String longPress(ForumTopicFragment fragment, int position, int itemId) {
        fragment.listView.showContextMenuForChild(fragment.getChildViewAt(position));
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getCount(); i++) {
            // Items are matched by id rather than by place, so a reordered menu still picks the
            // right one.
            if (((MenuItem) items.getItemAtPosition(i)).getItemId() == itemId) {
                items.performItemClick(null, i, 0);
            }
        }
        // The title is the context menu dialog's title, which the subscribe test expects to be the
        // pressed topic's title.
        return shadowOf(menu).getTitle().toString();
    }

    /** A finger's drag from one height to another, through the activity as a screen's touches go. */
    static void drag(MainActivity main, float fromY, float toY) {
        long start = SystemClock.uptimeMillis();
        // The events go through the activity, so the activity sees the drag as well as the list
        // under the finger.
        main.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten moves 10 ms apart cover the distance in equal steps: from 350 to 150, y goes
            // 330, 310, … 150. The lift comes at 110 ms.
            main.dispatchTouchEvent(MotionEvent.obtain(start, start + i * 10, MotionEvent.ACTION_MOVE, 100, fromY + (toY - fromY) * i / 10, 0));
        }
        main.dispatchTouchEvent(MotionEvent.obtain(start, start + 110, MotionEvent.ACTION_UP, 100, toY, 0));
    }

    static ForumTopicFragment open(MainActivity main, int button) throws InterruptedException {
        main.findViewById(button).performClick();
        return topics(main);
    }

    static ForumTopicFragment browse(MainActivity main, int position) throws InterruptedException {
        // The Forums button shows the forum tree, and openForum then taps the row at position.
        main.findViewById(R.id.bottom_bar_forums).performClick();
        return openForum(main, position);
    }

    /** Taps a row of the forum list shown under Forums. */
    static ForumTopicFragment openForum(MainActivity main, int position) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        final ForumBrowseFragment forums = (ForumBrowseFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame)
                .getChildFragmentManager().findFragmentById(R.id.forum_browse_root_frame);
        // The forum list is empty until its background load finishes and sets the adapter.
        await(() -> forums.listView.getAdapter() != null);
        // The tap runs ForumBrowseFragment.openForum, which in these tests opens a topic list in
        // the browse frame.
        forums.listView.performItemClick(null, position, 0);
        return topics(main);
    }

    @Test
    public void latestTopicsShowNewestFirstWithTheirDetails() throws Exception {
        ForumTopicFragment latest = topics(main());
        // Timeline is the display mode of the latest list; 20 rows are one full first page.
        assertEquals(Constants.DisplayMode.Timeline, latest.displayMode);
        assertEquals(20, latest.adapter.getCount());
        assertEquals("[Fish curry with coconut, Chicken curry, Spam topic]", titles(latest).subList(0, 3).toString());

        View fish = row(latest, 0);
        assertEquals("alice", text(fish, R.id.topicauthor));
        assertEquals("2", text(fish, R.id.reply_num));
        assertEquals("25", text(fish, R.id.view_num));
        assertEquals("4", text(fish, R.id.like_num));
        assertEquals(View.VISIBLE, fish.findViewById(R.id.breaker).getVisibility());
        assertEquals(View.VISIBLE, fish.findViewById(R.id.breaker2).getVisibility());
        // The separators stand between reply, view, time and like, in that order.
        ViewGroup line = (ViewGroup) fish.findViewById(R.id.breaker).getParent();
        int[] order = {R.id.reply_num, R.id.breaker, R.id.view_num, R.id.breaker2, R.id.topictime, R.id.breaker3, R.id.like_num};
        for (int i = 1; i < order.length; i++) {
            assertTrue(line.indexOfChild(fish.findViewById(order[i - 1])) < line.indexOfChild(fish.findViewById(order[i])));
        }
        assertEquals(View.GONE, fish.findViewById(R.id.subscribe_icon).getVisibility());
        // The avatar is requested from the server's own URL for that user.
        assertTrue(requests(fish.findViewById(R.id.usericon), server.url() + "/avatars/alice.png"));
        View spam = row(latest, 2);
        // The light default avatar is used because no dark theme was set.
        assertTrue(showsDefaultAvatar(spam.findViewById(R.id.usericon), R.drawable.default_avatar_light));
        // The spam topic is struck through and shows no reply icon.
        assertTrue((((TextView) spam.findViewById(R.id.topictitle)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals(View.GONE, spam.findViewById(R.id.reply_icon).getVisibility());
        // The last row of the first page shows the close icon.
        assertEquals(View.VISIBLE, row(latest, 19).findViewById(R.id.close).getVisibility());
        assertEquals(View.VISIBLE, latest.listView.getVisibility());
    }

    @Test
    public void failedLoadShowsTheStandardMessageAndTheEmptyView() throws Exception {
        // The server is stopped before the activity starts, so the very first load fails.
        server.stop();
        ForumTopicFragment latest = topics(main());
        assertEquals(app.getString(R.string.standard_error_message), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, latest.emptyView.getVisibility());
    }

    @Test
    public void reachingTheEndLoadsTheNextPageAndAShortPageEndsPaging() throws Exception {
        MainActivity main = main();
        final ForumTopicFragment latest = topics(main);
        // The header and footer rows can't be selected or clicked.
        assertFalse(latest.listView.getAdapter().isEnabled(0));
        // The last list position is the footer, shown while more pages may follow.
        assertFalse(latest.listView.getAdapter().isEnabled(latest.listView.getCount() - 1));
        // A later page that fails keeps the rows shown, and paging goes on once the server is back.
        server.stop();
        // Selecting count − 2, the last topic row, reaches the end of the list and starts loading
        // the next page.
        latest.listView.setSelection(latest.listView.getCount() - 2);
        await(() -> app.getString(R.string.standard_error_message).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, latest.listView.getVisibility());
        assertEquals(View.GONE, latest.emptyView.getVisibility());
        startServer();
        // The second pass checks that a reload from page 0 brings back the footer and hasMore, so
        // paging works again.
        for (int reload = 0; reload < 2; reload++) {
            assertEquals(1, latest.listView.getFooterViewsCount());
            latest.listView.setSelection(latest.listView.getCount() - 2);
            // page counts from 0, so 1 is the second page. 24 rows are 20 plus a short page of 4,
            // which sets hasMore to false and removes the footer.
            await(() -> latest.page == 1 && latest.loadTask.getStatus() == BackgroundTask.Status.FINISHED);
            assertEquals(24, latest.adapter.getCount());
            assertEquals("Grandmother's pickle", titles(latest).get(23));
            assertFalse(latest.hasMore);
            assertEquals(0, latest.listView.getFooterViewsCount());
            // Back at the top, a reload from page 0 pages again.
            latest.listView.setSelection(0);
            shadowOf(main).clickMenuItem(R.id.menu_refresh);
            loaded(latest);
        }
    }

    @Test
    public void browsedForumStartsWithAnnouncementsAndPinnedTopicsLeavingDeletedOut() throws Exception {
        // Row 1 of the root forum list opens a forum that takes topics. Its list puts the
        // announcement first, then the pinned topic, then the rest.
        ForumTopicFragment baking = browse(main(), 1);
        assertEquals("[Oven safety notice, Baking rules, Soft bread rolls, Sponge cake fails]", titles(baking).toString());
        assertEquals(View.VISIBLE, row(baking, 0).findViewById(R.id.topic_ann).getVisibility());
        assertEquals(View.VISIBLE, row(baking, 1).findViewById(R.id.topic_sticky).getVisibility());
    }

    @Test
    public void subscribedForumRowOpensTheForumAndBackReturns() throws Exception {
        // The subscribed list needs a signed-in user.
        signIn();
        MainActivity main = main();
        ForumTopicFragment subscribed = open(main, R.id.bottom_bar_subscribed);
        assertEquals("[forum Curries, Soft bread rolls]", titles(subscribed).toString());
        // The forum tree came with the list, so the tap needs no request on the UI thread.
        assertNotNull(app.forumManager.module.forums);

        // The header row takes list position 0, so position 1 is adapter item 0, the Curries forum
        // row.
        subscribed.listView.performItemClick(null, 1, 0);
        ForumTopicFragment curries = topics(main);
        assertEquals(Constants.DisplayMode.Browse, curries.displayMode);
        assertEquals("Fish curry with coconut", titles(curries).get(0));

        // Back pops the root fragment's child back stack, and the very same list instance shows
        // again.
        main.onBackPressed();
        assertSame(subscribed, topics(main));
    }

    @Test
    public void userListsShowTheSignedInUsersTopics() throws Exception {
        signIn();
        MainActivity main = main();
        // The lists read topics of the user named in the module, which signIn set.
        assertEquals("[Fish curry with coconut, Egg roast, Olan, Beef fry, Pulissery, Parippu curry, Sponge cake fails, Oven safety notice, Grandmother's pickle]",
                titles(open(main, R.id.bottom_bar_started_by)).toString());
        assertEquals("[Chicken curry]", titles(open(main, R.id.bottom_bar_replied_by)).toString());
        List<String> participated = titles(open(main, R.id.bottom_bar_participated));
        assertTrue(participated.contains("Chicken curry") && participated.contains("Olan") && !participated.contains("Avial"));
        List<String> unread = titles(open(main, R.id.bottom_bar_unread));
        assertTrue(unread.contains("Avial") && !unread.contains("Chicken curry") && !unread.contains("Spam topic"));

        // With an unknown user name the list fails, and the server's message is shown as it came.
        app.forumManager.module.userName = "nobody";
        ForumTopicFragment failed = open(main, R.id.bottom_bar_started_by);
        assertEquals("No such user: nobody", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, failed.emptyView.getVisibility());
    }

    @Test
    public void searchBoxOpensTheSearchScreenAndLeavesWithItsListAsUpDoes() throws Exception {
        signIn();
        // The search mode is written before main() so the activity starts with it.
        app.settings.preferences.edit().putInt("search_mode", 2).commit();
        MainActivity main = main();
        ForumTopicFragment latest = topics(main);
        View box = main.findViewById(R.id.app_bar_search);
        assertEquals(View.VISIBLE, box.getVisibility());
        box.performClick();
        assertTrue(latest.searchMenuItem.isActionViewExpanded());
        // Submitting starts ForumSearchActivity; Robolectric only records the intent, so the test
        // builds that activity from it.
        latest.searchView.setQuery("curry coconut", true);

        Intent search = shadowOf(app).getNextStartedActivity();
        assertEquals(ForumSearchActivity.class.getName(), search.getComponent().getClassName());
        ForumSearchActivity activity = Robolectric.buildActivity(ForumSearchActivity.class, search).setup().get();
        ForumTopicFragment found = loaded((ForumTopicFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content));
        assertEquals("[Fish curry with coconut, Beef fry, Mango curry]", titles(found).toString());

        // The inbox has no search box, and its Up arrow leads back to the latest topics.
        main.findViewById(R.id.bottom_bar_inbox).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, box.getVisibility());
        assertTrue((main.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // Clicking android.R.id.home acts as Up and shows the latest topics again.
        shadowOf(main).clickMenuItem(android.R.id.home);
        assertEquals(Constants.DisplayMode.Timeline, topics(main).displayMode);
        assertEquals(0, main.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        assertEquals(View.VISIBLE, box.getVisibility());

        // Under Forums the box shows over a forum's topics, not over the forum list Back returns to.
        browse(main, 1);
        assertEquals(View.VISIBLE, box.getVisibility());
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, box.getVisibility());
        ForumTopicFragment baking = openForum(main, 1);
        assertEquals(View.VISIBLE, box.getVisibility());
        box.performClick();
        assertTrue(baking.searchMenuItem.isActionViewExpanded());
    }

    @Test
    public void tappedTopicIsStoredAndItsPageOpened() throws Exception {
        MainActivity main = main();
        ForumTopicFragment latest = topics(main);
        // List position 2 is adapter item 1, the second topic. It is stored in forumState and
        // opened with ACTION_VIEW on its web address.
        latest.listView.performItemClick(null, 2, 0);
        assertEquals("Chicken curry", app.forumState.selectedTopic.title);
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(server.url() + "/forum/2/topic/7", view.getDataString());
    }

    @Test
    public void contextMenuSubscribesAndSharesTheTopicPressed() throws Exception {
        signIn();
        MainActivity main = main();
        ForumTopicFragment latest = topics(main);
        // Subscribes, then unsubscribes: the icon flips at once, the server follows.
        for (boolean subscribe : new boolean[] {true, false}) {
            // List position 1 is the first topic; the toggle subscribes on the first pass and
            // unsubscribes on the second.
            assertEquals("Fish curry with coconut", longPress(latest, 1, R.id.menu_toggle_subscribe));
            assertEquals(subscribe ? View.VISIBLE : View.GONE, latest.getChildViewAt(1).findViewById(R.id.subscribe_icon).getVisibility());
            // Opening the subscribed list shows what the server now holds.
            assertEquals(subscribe, titles(open(main, R.id.bottom_bar_subscribed)).contains("Fish curry with coconut"));
            // Coming back builds a new latest list, so the loop re-reads the fragment.
            latest = open(main, R.id.bottom_bar_latest);
        }

        longPress(latest, 1, R.id.menu_share);
        // The started intent is a chooser that carries the share intent in EXTRA_INTENT; the text
        // is the title, a blank line, then the topic address.
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Fish curry with coconut\n\n" + server.url() + "/forum/2/topic/6", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void newTopicNeedsSignInThenPostsAndReloads() throws Exception {
        MainActivity main = main();
        ForumTopicFragment baking = browse(main, 1);
        assertFalse(baking.fab.isHidden());
        // While signed out, the button opens the sign-in screen instead of the compose screen.
        baking.fab.performClick();
        assertEquals(ForumSignInActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        signIn();
        baking.fab.performClick();
        // Once signed in, the compose screen is started for a result, and the test builds it from
        // the recorded intent.
        Intent post = shadowOf(main).getNextStartedActivityForResult().intent;
        final ForumNewTopicActivity compose = Robolectric.buildActivity(ForumNewTopicActivity.class, post).setup().get();
        ((TextView) compose.findViewById(R.id.text)).setText("Ripe bananas.");
        compose.findViewById(R.id.send).performClick();
        // A text with no subject is refused and the screen stays open.
        assertEquals(app.getString(R.string.compose_missing), ShadowToast.getTextOfLatestToast());
        assertFalse(compose.isFinishing());
        ((TextView) compose.findViewById(R.id.subject)).setText("Banana bread");
        compose.findViewById(R.id.send).performClick();
        await(() -> compose.isFinishing());
        assertEquals(1, shadowOf(compose).getResultCode());

        // The result is handed back to main by hand. The reload puts the new topic after the
        // announcement and pinned topics.
        shadowOf(main).receiveResult(post, 1, null);
        assertEquals("[Oven safety notice, Baking rules, Banana bread, Soft bread rolls, Sponge cake fails]", titles(loaded(baking)).toString());
    }

    @Test
    public void signInRefusesAWrongPasswordAndKeepsGoodCredentials() throws Exception {
        // The sign-in screen is opened for module 1.
        Intent intent = new Intent(app, ForumSignInActivity.class).putExtra("ARG_MODULE_ID", 1L);
        final ForumSignInActivity signIn = Robolectric.buildActivity(ForumSignInActivity.class, intent).setup().get();
        // Both fields are empty, so the missing-fields toast comes without any request.
        signIn.findViewById(R.id.sign_in).performClick();
        assertEquals(app.getString(R.string.sign_in_missing), ShadowToast.getTextOfLatestToast());

        ((TextView) signIn.findViewById(R.id.user_name)).setText("alice");
        ((TextView) signIn.findViewById(R.id.password)).setText("wrong");
        signIn.findViewById(R.id.sign_in).performClick();
        await(() -> "Incorrect user name or password.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(signIn.isFinishing());

        ((TextView) signIn.findViewById(R.id.password)).setText("alice123");
        signIn.findViewById(R.id.sign_in).performClick();
        await(() -> signIn.isFinishing());
        assertTrue(app.forumManager.isLoggedIn());

        // A fresh start, signed out, signs in by itself with the kept credentials.
        app.forumManager.module.userName = null;
        app.forumManager.module.userId = null;
        app.forumManager.module.features = null;
        topics(main());
        assertEquals("alice", app.forumManager.module.userName);
    }

    @Test
    public void refreshAndPullToRefreshReloadFromTheFirstPage() throws Exception {
        signIn();
        MainActivity main = main();
        ForumTopicFragment latest = topics(main);
        // The topic is added straight through the manager, into forum "2" of module 1, so only a
        // reload can show it.
        app.forumManager.newTopic(1, "2", "Fish molee", "Mild fish stew.");
        shadowOf(main).clickMenuItem(R.id.menu_refresh);
        assertEquals("Fish molee", titles(loaded(latest)).get(0));
        assertEquals(0, latest.page);

        app.forumManager.newTopic(1, "2", "Kappa", "Tapioca.");
        // This does what a finger's pull does: the layout shows its spinner and calls onRefresh.
        latest.swipeRefreshLayout.setRefreshing(true);
        latest.onRefresh();
        assertEquals("[Kappa, Fish molee]", titles(loaded(latest)).subList(0, 2).toString());
        // The count stays one page of 20, so the reload replaced the rows instead of appending to
        // them.
        assertEquals(20, latest.adapter.getCount());
    }

    @Test
    public void scrollingUpHidesTheBarsAndScrollingDownShowsThem() throws Exception {
        signIn();
        MainActivity main = main();
        open(main, R.id.bottom_bar_subscribed).listView.performItemClick(null, 1, 0);
        ForumTopicFragment curries = topics(main);
        // The upward finger drag scrolls the list and hides the button, the app bar and the bottom
        // bar; the later downward drag brings them back.
        drag(main, 350, 150);
        assertTrue(curries.fab.isHidden());
        assertFalse(main.isAppBarShown());
        assertEquals(View.GONE, app.bottomBar.getVisibility());

        drag(main, 150, 250);
        assertFalse(curries.fab.isHidden());
        assertTrue(main.isAppBarShown());
        assertEquals(View.VISIBLE, app.bottomBar.getVisibility());
    }

    @Test
    public void darkThemeUsesTheDarkCardsAndColours() throws Exception {
        // The theme preference is written before main() so the first screen starts dark.
        app.settings.preferences.edit().putBoolean("dark_theme", true).commit();
        MainActivity main = main();
        ForumTopicFragment latest = topics(main);
        assertEquals(Color.WHITE, title((Toolbar) main.findViewById(R.id.toolbar)).getCurrentTextColor());
        View fish = row(latest, 0);
        assertEquals(app.getColor(R.color.card_dark), ((ColorDrawable) fish.getBackground()).getColor());
        assertEquals(app.getColor(R.color.theme_dark_title), ((TextView) fish.findViewById(R.id.topictitle)).getCurrentTextColor());
        assertEquals(app.getColor(R.color.main_text_dark), latest.emptyView.getCurrentTextColor());
    }
}
