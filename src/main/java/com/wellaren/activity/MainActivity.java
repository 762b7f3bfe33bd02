/*
 * Hosts the forum screens: it paints the toolbar from the theme, swaps the content frame's list
 * for each bottom bar button, and opens chosen topics and conversations as web pages through VIEW
 * intents. The list fragments call back into it to hide or show the app bar and to report
 * selections.
 */
package com.wellaren.activity;

import android.animation.Animator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.malayalam.cookbook.recipes.R;
import com.wellaren.context.ApplicationContext;
import com.wellaren.fragment.forum.ForumConversationBoxFragment;
import com.wellaren.fragment.forum.ForumRootFragment;
import com.wellaren.fragment.forum.ForumTopicFragment;

import app.core.constant.Constants;
import app.core.forum.ForumHelper;
import app.core.model.forum.ForumModule;
import app.core.model.forum.TopicItem;
import app.core.util.ColorUtils;

/**
 * The app's start: a toolbar with the app bar search box above the content, and the bottom bar
 * whose buttons open the forum's lists. It starts with the latest topics.
 */
public class MainActivity extends AppCompatActivity implements ForumTopicFragment.OnTopicSelectedListener,
        ForumConversationBoxFragment.OnConversationSelectedListener {
    public ApplicationContext appContext;
    public View appBar;
    public boolean appBarShown = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The cast holds only when the application object is an ApplicationContext, which carries
        // the shared managers and state.
        appContext = (ApplicationContext) getApplicationContext();
        Toolbar toolbar = findViewById(R.id.toolbar);
        String barColor = appContext.themeManager.getThemeConfig().ActionBarBgColor;
        toolbar.setBackgroundColor(Color.parseColor(barColor));
        // Title text is white or black by the bar colour's luma, so it stays readable in both
        // themes.
        toolbar.setTitleTextColor(ColorUtils.getForegroundColor(barColor));
        setSupportActionBar(toolbar);
        appBar = findViewById(R.id.app_bar);
        // Stored on the application object, where other screens can reach it.
        appContext.bottomBar = findViewById(R.id.bottom_bar);
        // On recreation the fragment manager restores the last list, so only a first start loads
        // the latest topics.
        if (savedInstanceState == null) {
            onBottomBarClick(findViewById(R.id.bottom_bar_latest));
        }
    }

    /**
     * Puts a fresh list, named by the button's tag, into the content frame. It becomes the primary
     * navigation fragment, so that back pops the forums it opened first. The inbox lists the
     * conversations.
     */
    public void onBottomBarClick(View button) {
        long moduleId = getResources().getInteger(R.integer.forum_module_id);
        // This id and ForumManager's both come from R.integer.forum_module_id, so getModule
        // returns the module rather than null.
        ForumModule module = appContext.forumManager.getModule(moduleId);
        boolean inbox = button.getId() == R.id.bottom_bar_inbox;
        Bundle bundle = new Bundle();
        if (button.getId() == R.id.bottom_bar_forums) {
            // The forum list uses keys of its own; "-1" matches the parentId of root forums.
            bundle.putString("ForumId", "-1");
            bundle.putLong("ModuleId", moduleId);
        } else {
            bundle.putLong("ARG_MODULE_ID", moduleId);
            // Both are null when no one has signed in.
            bundle.putString("ARG_USER_NAME", module.userName);
            bundle.putString("ARG_USER_ID", module.userId);
            if (!inbox) {
                // The tag must spell a DisplayMode constant exactly, or valueOf throws
                // IllegalArgumentException.
                bundle.putSerializable("ARG_DISPLAY_MODE", Constants.DisplayMode.valueOf((String) button.getTag()));
            }
        }
        // The inbox turns the Up arrow on, and a topic list shows the search box again in search
        // mode 2.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        findViewById(R.id.app_bar_search).setVisibility(View.GONE);
        // The forums button also gets ForumRootFragment; only its arguments differ.
        Fragment root = inbox ? new ForumConversationBoxFragment() : new ForumRootFragment();
        root.setArguments(bundle);
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, root)
                .setPrimaryNavigationFragment(root).commit();
    }

    /**
     * Up from the inbox leads back to the latest topics.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBottomBarClick(findViewById(R.id.bottom_bar_latest));
        return true;
    }

    public boolean isAppBarShown() {
        return appBarShown;
    }

    public void hideAppBar(Animator.AnimatorListener listener) {
        appBarShown = false;
        // Slides the bar up by its own height, off the top; the flag changes at once, before the
        // animation ends. setListener replaces any listener left from an earlier animation of this
        // view, so passing null clears it.
        appBar.animate().translationY(-appBar.getHeight()).setListener(listener);
    }

    public void showAppBar(Animator.AnimatorListener listener) {
        appBarShown = true;
        // Translation 0 puts the bar back in its laid-out place.
        appBar.animate().translationY(0).setListener(listener);
    }

    @Override
    public void onTopicSelected(Long moduleId, String forumId, String topicId) {
        // Goes to the shared opener, which the search screen uses too.
        viewTopic(this, moduleId, forumId, topicId);
    }

    @Override
    public void onConversationSelected(Long moduleId, String conversationId) {
        // A conversation opens on the forum's site, at url + "/conversation/" + id, in whatever
        // app handles VIEW.
        String url = appContext.forumManager.getModule(moduleId).url + "/conversation/" + conversationId;
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * The inbox starts the new-conversation screen through this activity (request 8), so its
     * result is passed on to the inbox.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // Any other request, or a result that arrives after the inbox was replaced, is not passed
        // on.
        if (requestCode == 8 && shown instanceof ForumConversationBoxFragment) {
            shown.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Opens the selected topic's page on the forum's site.
     */
    public static void viewTopic(Activity activity, Long moduleId, String forumId, String topicId) {
        ApplicationContext appContext = (ApplicationContext) activity.getApplicationContext();
        // The announcement flag comes from the topic stored in forumState, not from the arguments,
        // so that topic must be the one selected.
        TopicItem topic = appContext.forumState.selectedTopic;
        String url = ForumHelper.getTopicUrl(appContext.forumManager.getModule(moduleId), topicId, topic.title, forumId, topic.isAnnouncement);
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
