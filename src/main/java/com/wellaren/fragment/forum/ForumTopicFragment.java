/*
 * Shows one forum module's topics as a paged list, and the display mode from the fragment
 * arguments decides which topics are loaded: one forum's topics, subscribed, participated, unread,
 * latest, a user's started or replied topics, or a search. TopicLoadTask fetches the next page in
 * the background and appends TopicItem rows to TopicAdapter, using the shared page counter and the
 * hasMore and loading flags to decide what to request and when. Reaching the last row starts the
 * next page. Pull-to-refresh, the refresh menu item and a posted new topic clear the adapter, set
 * page back to -1 and reload. Row taps go to the host activity through OnTopicSelectedListener, or
 * open a sub-forum fragment, and the context menu shares a topic or toggles its subscription
 * through SubscribeToggleTask. Scroll direction hides or shows the post button and, under
 * MainActivity, the app bar and bottom bar.
 */
package com.wellaren.fragment.forum;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumNewTopicActivity;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.view.MultiSwipeRefreshLayout;
import com.github.ksoichiro.android.observablescrollview.ObservableListView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.facebook.drawee.view.SimpleDraweeView;
import com.github.clans.fab.FloatingActionButton;
import com.malayalam.cookbook.recipes.R;

import app.core.common.BackgroundTask;
import app.core.common.ColorHelper;
import app.core.common.MenuTint;
import app.core.constant.Constants;
import app.core.forum.ForumHelper;
import app.core.model.forum.Forum;
import app.core.model.forum.ForumModule;
import app.core.model.forum.Topic;
import app.core.model.forum.TopicItem;
import app.core.util.ColorUtils;
import app.core.util.DateUtils;
import app.core.util.DisplayUtils;
import app.core.util.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Besides being a fragment, it is the search view's query and close listener (wired in
 * setupSearchView), the swipe container's refresh listener (wired in onViewCreated) and the list's
 * scroll callbacks (wired in onActivityCreated).
 */
public class ForumTopicFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener, SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks {
    /**
     * Used only by onRefresh, to post the delayed stop of the pull-to-refresh spinner.
     */
    public final Handler handler = new Handler();
    /**
     * searchQuery, moduleId, userName, userId, displayMode and forumId are filled from the
     * fragment arguments in onActivityCreated. forumId stays null when ARG_FORUM_ID is absent.
     */
    public String searchQuery;
    public long moduleId;
    public Constants.DisplayMode displayMode;
    public String forumId;
    public String userName;
    public String userId;
    /**
     * Module record returned by forumManager.getModule. TopicLoadTask loads its config and
     * features on the first load that finds them null.
     */
    public ForumModule forumInfo;
    public SearchView searchView;
    public ObservableListView listView;
    /**
     * Null until the first successful load creates it. Later loads append to it, and refreshes
     * clear it rather than replace it.
     */
    public TopicAdapter adapter;
    /**
     * A blank spacer row, added only when the host is ForumSearchActivity or MainActivity.
     * headerCount records whether it exists.
     */
    public View headerView;
    /**
     * Shown instead of the list when there are no rows to show.
     */
    public TextView emptyView;
    public OnTopicSelectedListener listener;
    public MenuItem searchMenuItem = null;
    public ApplicationContext appContext;
    /**
     * Cleared when a page comes back shorter than pageSize, or by the StartedBy and RepliedBy
     * modes. Set again only when a load starts from page -1.
     */
    public boolean hasMore = true;
    /**
     * True while a TopicLoadTask is between onPreExecute and the end of onPostExecute. The scroll
     * listener will not start a page while it is set.
     */
    public boolean loading = false;
    public View footerView;
    /**
     * The current or most recent load. It is null only before the first load, and the scroll
     * listener starts a new page only once this one reports FINISHED.
     */
    public TopicLoadTask loadTask;
    /**
     * Index of the last page loaded, with -1 meaning none. The next request is page + 1, so a
     * reset to -1 makes the next load fetch page 0.
     */
    public int page = -1;
    /**
     * Topics requested per page. A page returning fewer than this ends paging.
     */
    public int pageSize = 20;
    /**
     * Either 0 or 1. List positions minus this value give adapter indexes.
     */
    public int headerCount;
    public FloatingActionButton fab;
    /**
     * True only in Browse mode, as set in onCreateOptionsMenu. While false, the post button stays
     * hidden and scrolling does not move it.
     */
    public boolean canPost = false;
    public MultiSwipeRefreshLayout swipeRefreshLayout;
    /**
     * Null unless the host is MainActivity. Only then does scrolling hide and show the app bar and
     * bottom bar.
     */
    public MainActivity mainActivity;

    /**
     * The host activity must implement this, which onAttach enforces. openTopic calls it with the
     * tapped topic's ids.
     */
    public interface OnTopicSelectedListener {
        void onTopicSelected(Long moduleId, String forumId, String topicId);
    }

    /**
     * Resolves the actionBarSize attribute through the activity's styled attributes and returns it
     * in pixels, or -1 when no dimension is found. The header spacer height and the refresh
     * spinner offset both build on it.
     */
    public int getActionBarHeight() {
        final TypedValue tv = new TypedValue();
        final int[] attribute = {com.just.agentweb.R.attr.actionBarSize};
        final TypedArray array = getActivity().obtainStyledAttributes(tv.data, attribute);
        final int actionBarSize = array.getDimensionPixelSize(0, -1);
        // The TypedArray is recycled once its value is read. It must not be used after this.
        array.recycle();
        return actionBarSize;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            listener = (OnTopicSelectedListener) activity;
        } catch (ClassCastException e) {
            // The exception is rethrown with the activity named, so attaching to an activity
            // without the callback fails at once instead of at the first topic tap.
            throw new ClassCastException(activity.toString()
                    + " must implement OnTopicSelectedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu would never run, and the search, refresh and
        // new-thread items would not be set up.
        setHasOptionsMenu(true);

        if (getActivity() instanceof MainActivity) {
            mainActivity = (MainActivity)getActivity();
        }

        // Assumes the application object is an ApplicationContext. Every other method reaches its
        // managers, settings and theme through this field.
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    /**
     * Sends a subscribe or unsubscribe request for one topic row. position is an adapter index,
     * with the header already subtracted by toggleSubscribe. The row's flag is flipped before the
     * request and flipped back if the request fails.
     */
    public class SubscribeToggleTask extends BackgroundTask<Void, Void, ForumHelper.ActionResult> {
        public int position;
        public TopicItem topic;

        public SubscribeToggleTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showProgressBar();

            try {
                // The row is read on the calling thread before the background work starts. A
                // missing row or a forum row stops the task and hides the spinner it just showed.
                topic = adapter.getItem(position);
                if (topic == null) {
                    hideProgressBar();
                    cancel(false);
                    return;

                } else if (topic.itemType != TopicItem.ItemType.Topic) {
                    hideProgressBar();
                    cancel(false);
                    return;
                }
            } catch (Exception ex) {
                Logger.logException(ex);
            }
        }

        @Override
        public ForumHelper.ActionResult doInBackground(Void... params) {
            try {
                // The flag flips before the request, so the row data agrees with the icon
                // toggleSubscribe already switched. For example, a subscribed topic becomes
                // unsubscribed and unsubscribeTopic is called. If onPreExecute left topic null,
                // the resulting exception is caught and logged here.
                if (topic.isSubscribed) {
                    topic.isSubscribed = false;
                    return appContext.forumManager.unsubscribeTopic(moduleId, topic.topicId);
                } else {
                    topic.isSubscribed = true;
                    return appContext.forumManager.subscribeTopic(moduleId, topic.topicId);
                }

            } catch (Exception ex) {
                Logger.logException(ex);
            }

            // null tells onPostExecute that the request threw rather than failed on the server.
            return null;
        }

        @Override
        public void onPostExecute(ForumHelper.ActionResult result) {
            hideProgressBar();

            // A null result means the request threw. The generic message is shown then, and also
            // whenever the server gives no message. The flag flipped in doInBackground goes back,
            // and the row is bound again with the icon that the server still holds.
            if (result == null || !result.success) {
                if (topic != null) {
                    topic.isSubscribed = !topic.isSubscribed;
                    adapter.notifyDataSetChanged();
                }
                if (result != null && !TextUtils.isEmpty(result.message)) {
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Loads one page for the current display mode. The result fields carry data from
     * doInBackground to onPostExecute, which turns topics, plus subscribed forums on page 0, into
     * rows. A task object serves one load, and callers make a new one each time.
     */
    public class TopicLoadTask extends BackgroundTask<Void, Void, Boolean> {
        /**
         * Pinned (TOP) and announcement (ANN) topics are fetched only with page 0 in Browse mode.
         */
        public List<Topic> pinnedTopics;
        public List<Topic> announcementTopics;
        public List<Topic> pageTopics;
        /**
         * Filled only in Subscribed mode, on page 0.
         */
        public List<Forum> subscribedForums;
        /**
         * success and errorMessage change only in the StartedBy and RepliedBy modes, from the
         * server's Result. In every other mode, failure shows up as an exception and a false
         * return.
         */
        public String errorMessage;
        public boolean success = true;

        @Override
        public void onPreExecute() {
            // Set before the work starts so scroll events do not start a second load. It is
            // cleared in onPostExecute when the page has loaded or has failed to.
            loading = true;
            // A reload from page 0 pages again, with the footer row back in the list.
            if (getPage() == -1) {
                setHasMore(true);
                if (getListView().getFooterViewsCount() == 0) {
                    getListView().addFooterView(getFooterView(), null, false);
                }
            }
            // The full spinner appears only when the list is empty. Appending a later page relies
            // on the footer row instead.
            if (getAdapter() == null || getAdapter().getCount() == 0) {
                showProgressBar();
            }
        }

        @Override
        public Boolean doInBackground(Void... params) {
            try {
                // page -1 becomes request 0, so the first load and every reset fetch the first
                // page.
                int nextPage = getPage() + 1;

                // Config and features are loaded once per module, on the first load that finds
                // them null.
                if (getForumInfo().config == null) {
                    appContext.forumManager.loadConfig(moduleId);
                }

                if (getForumInfo().features == null) {
                    // Features are loaded after a login with the credentials stored for this
                    // module, done only when not already logged in.
                    if (!appContext.forumManager.isLoggedIn()) {
                        String userName = appContext.credentials.getUserName(getForumInfo());
                        String password = appContext.credentials.getPassword(getForumInfo());
                        appContext.forumManager.login(userName, password);
                    }
                    appContext.forumManager.loadFeatures(moduleId);
                }

                if (getDisplayMode() == Constants.DisplayMode.Browse) {

                    // Pinned and announcement topics are requested with the same page index and
                    // size as the regular page. An empty type string asks for ordinary topics.
                    if (nextPage == 0) {
                        pinnedTopics = appContext.forumManager.getTopics(moduleId, getForumId(), nextPage, getPageSize(), "TOP");
                        announcementTopics = appContext.forumManager.getTopics(moduleId, getForumId(), nextPage, getPageSize(), "ANN");
                    }
                    pageTopics = appContext.forumManager.getTopics(moduleId, getForumId(), nextPage, getPageSize(), "");

                } else if (getDisplayMode() == Constants.DisplayMode.Subscribed) {
                    pageTopics = appContext.forumManager.getSubscribedTopics(moduleId, nextPage, getPageSize());

                    if (nextPage == 0) {
                        // Subscribed forums are refreshed before they are read back, and only with
                        // the first page, so they appear once at the top of the list.
                        appContext.forumManager.loadSubscribedForums(moduleId);
                        subscribedForums = appContext.forumManager.getSubscribedForums(moduleId);
                    }

                } else if (getDisplayMode() == Constants.DisplayMode.Participated) {
                    pageTopics = appContext.forumManager.getParticipatedTopics(moduleId, nextPage, getPageSize(), getUserName(), getUserId());

                } else if (getDisplayMode() == Constants.DisplayMode.Unread) {
                    pageTopics = appContext.forumManager.getUnreadTopics(moduleId, nextPage, getPageSize());

                } else if (getDisplayMode() == Constants.DisplayMode.Timeline) {
                    pageTopics = appContext.forumManager.getLatestTopics(moduleId, nextPage, getPageSize());

                } else if (getDisplayMode() == Constants.DisplayMode.StartedBy) {
                    // These modes return a whole list in one Result rather than a page. The
                    // Result's success flag and message are kept for onPostExecute, and paging
                    // ends here.
                    ForumHelper.Result result = appContext.forumManager.getTopicsStartedBy(moduleId, getUserName(), getUserId());
                    if (result != null) {
                        pageTopics = (List<Topic>) result.data;
                        success = result.success;
                        errorMessage = result.message;
                    }
                    setHasMore(false);

                } else if (getDisplayMode() == Constants.DisplayMode.RepliedBy) {
                    ForumHelper.Result result = appContext.forumManager.getTopicsRepliedBy(moduleId, getUserName(), getUserId());
                    if (result != null) {
                        pageTopics = (List<Topic>) result.data;
                        success = result.success;
                        errorMessage = result.message;
                    }
                    setHasMore(false);

                } else if (getDisplayMode() == Constants.DisplayMode.Search) {
                    // Uses the query passed in ARG_SEARCH_QUERY. Without one, it searches with
                    // null.
                    pageTopics = appContext.forumManager.searchTopics(moduleId, nextPage, getPageSize(), getSearchQuery());
                }

            } catch (Exception ex) {
                // Any exception, including from config, login or features, makes the task report
                // false. onPostExecute then shows the generic error.
                Logger.logException(ex);
                return false;
            }

            return true;
        }

        @Override
        public void onPostExecute(Boolean result) {
            try {
                // Once the fragment is detached, no view or adapter is touched.
                if (!isAdded())
                    return;

                // Reached only when StartedBy or RepliedBy reported failure. The server message,
                // if any, is shown, and rows already loaded stay visible.
                if (!success) {
                    if (!TextUtils.isEmpty(errorMessage)) {
                        Toast.makeText(appContext, errorMessage, Toast.LENGTH_LONG).show();
                    }
                    if (getAdapter() != null && getAdapter().getCount() > 0) {
                        getEmptyView().setVisibility(View.GONE);
                        getListView().setVisibility(View.VISIBLE);
                    } else {
                        getEmptyView().setVisibility(View.VISIBLE);
                        getListView().setVisibility(View.GONE);
                    }

                    hideProgressBar();
                    return;
                }

                if (result != null && result) {
                    // Null topics together with null forums mean the mode returned nothing at all.
                    // page is not advanced, so the same page is asked for next time.
                    if (pageTopics == null && subscribedForums == null) {
                        // Rows already shown stay.
                        if (getAdapter() == null || getAdapter().getCount() == 0) {
                            getListView().setVisibility(View.GONE);
                            getEmptyView().setVisibility(View.VISIBLE);
                        }
                        loading = false;
                        hideProgressBar();
                        return;
                    }
                    // Subscribed forums can come back without topics.
                    if (pageTopics == null) {
                        pageTopics = new ArrayList<Topic>();
                    }

                    // Advances page before the page-0 check below. For example, the first load
                    // moves page from -1 to 0, so getPage() == 0 identifies the first page.
                    incrementPage();

                    if (getPage() == 0) {
                        // Each pinned topic is inserted at index 0, then each announcement is
                        // inserted at index 0, and deleted ones are skipped. For example, pinned
                        // [A, B] and announcements [C] over page [D] give [C, B, A, D].
                        if (pinnedTopics != null && pinnedTopics.size() > 0) {
                            for(Topic headline : pinnedTopics) {
                                if (headline.isDeleted) continue;
                                headline.isPinned = true;
                                pageTopics.add(0, headline);
                            }
                        }
                        if (announcementTopics != null && announcementTopics.size() > 0) {
                            for(Topic headline : announcementTopics) {
                                if (headline.isDeleted) continue;
                                headline.isAnnouncement = true;
                                pageTopics.add(0, headline);
                            }
                        }
                    }

                    // Forum rows come first and topic rows follow. Forum rows are built only from
                    // page 0's subscribed forums.
                    List<TopicItem> items = new ArrayList<TopicItem>();
                    //load subscribed boards.
                    if (subscribedForums != null && subscribedForums.size() > 0) {
                        for (Forum forum : subscribedForums) {
                            TopicItem topicItem = new TopicItem();
                            topicItem.itemType = TopicItem.ItemType.Forum;
                            topicItem.forumId = forum.id;
                            topicItem.forumName = forum.name;
                            topicItem.hasNewPost = forum.hasNewPost;
                            items.add(topicItem);
                        }
                    }

                    //load topics.
                    for (Topic headline : pageTopics) {
                        // Copies the fields the adapter and menus need into a fresh row object.
                        // The subscription flag and permission flags travel with it for
                        // SubscribeToggleTask and the context menu.
                        TopicItem topicItem = new TopicItem();
                        topicItem.itemType = TopicItem.ItemType.Topic;
                        topicItem.forumId = headline.forumId;
                        topicItem.topicId = headline.topicId;
                        topicItem.title = headline.title;
                        topicItem.isPinned = headline.isPinned;
                        topicItem.isAnnouncement = headline.isAnnouncement;
                        topicItem.isClosed = headline.isClosed;
                        topicItem.isDeleted = headline.isDeleted;
                        topicItem.replyCount = headline.replyCount;
                        topicItem.hasNewPost = headline.hasNewPost;
                        topicItem.viewCount = headline.viewCount;
                        topicItem.authorName = headline.authorName;
                        topicItem.lastReplyAuthorName = headline.lastReplyAuthorName;
                        topicItem.postAuthorName = headline.postAuthorName;
                        topicItem.likeCount = headline.likeCount;
                        topicItem.publishTime = headline.publishTime;
                        topicItem.lastReplyTime = headline.lastReplyTime;
                        topicItem.shortContent = headline.shortContent;
                        topicItem.authorIconUrl = headline.authorIconUrl;
                        topicItem.isSubscribed = headline.isSubscribed;
                        topicItem.canDelete = headline.canDelete;
                        topicItem.canClose = headline.canClose;
                        topicItem.canApprove = headline.canApprove;
                        topicItem.canStick = headline.canStick;
                        topicItem.canMove = headline.canMove;
                        topicItem.canRename = headline.canRename;
                        topicItem.isApproved = headline.isApproved;

                        items.add(topicItem);
                    }

                    // The first successful load creates the adapter, with the topic card layout
                    // chosen by the current theme. A theme change later does not swap it.
                    if (getAdapter() == null) {
                        if (appContext.themeManager.isDarkTheme())
                            setAdapter(new TopicAdapter(appContext, R.layout.forum_topic, items, R.layout.forum_topic_item_card_dark));
                        else
                            setAdapter(new TopicAdapter(appContext, R.layout.forum_topic, items, R.layout.forum_topic_item_card_light));
                        getListView().setAdapter(getAdapter());
                    } else {
                        getAdapter().addAll(items);

                        // If a load was still running when onActivityCreated rebuilt the view, the
                        // new list has no adapter yet, so it is attached here.
                        if (getListView().getAdapter() == null)
                            getListView().setAdapter(getAdapter());
                    }

                    // On page 0, pinned and announcement topics count toward this size. For
                    // example, 15 regular plus 5 pinned make 20 and paging continues, while 13
                    // regular and nothing else ends it.
                    if (pageTopics.size() < getPageSize()) {
                        setHasMore(false);
                    }

                    // Once removed, the footer is added back only by a reload from page 0, in
                    // onPreExecute.
                    if (!isHasMore()) {
                        getListView().removeFooterView(getFooterView());
                    }

                    if (getAdapter() != null && getAdapter().getCount() != 0) {
                        getListView().setVisibility(View.VISIBLE);
                        getEmptyView().setVisibility(View.GONE);
                    } else {
                        getListView().setVisibility(View.GONE);
                        getEmptyView().setVisibility(View.VISIBLE);
                    }

                    // Only the first page scrolls to the first row below the header spacer.
                    // Appended pages keep the scroll position.
                    if (getPage() == 0) {
                        getListView().setSelectionAfterHeaderView();
                    }

                    loading = false;
                    hideProgressBar();

                } else {
                    // The background work threw, so the generic message is shown. page was not
                    // advanced, so the same page will be requested again.
                    Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
                    // A later page that fails keeps the rows already shown, and scrolling asks for
                    // it again.
                    if (getAdapter() == null || getAdapter().getCount() == 0) {
                        getListView().setVisibility(View.GONE);
                        getEmptyView().setVisibility(View.VISIBLE);
                    }
                    loading = false;
                    hideProgressBar();
                }
            } catch (Exception ex) {
                Logger.logException(ex);
            }
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Reads the arguments, builds the optional header, wires the post button, clicks and
        // paging, then either reuses a finished load's adapter or starts the first load. Any
        // failure, including missing arguments, is logged and leaves the fragment blank.
        super.onActivityCreated(savedInstanceState);

        try {
            final Bundle bundle = getArguments();
            moduleId = bundle.getLong("ARG_MODULE_ID");
            userName = bundle.getString("ARG_USER_NAME");
            userId = bundle.getString("ARG_USER_ID");
            searchQuery = bundle.getString("ARG_SEARCH_QUERY");
            // The module is made current before its record is fetched.
            appContext.moduleManager.setCurrentModule(moduleId);
            forumInfo = appContext.forumManager.getModule(moduleId);
            // Must be a Constants.DisplayMode. A null mode matches no branch in TopicLoadTask,
            // which then reports success with no topics.
            displayMode = (Constants.DisplayMode) bundle.getSerializable("ARG_DISPLAY_MODE");
            if (bundle.containsKey("ARG_FORUM_ID"))
                forumId = bundle.getString("ARG_FORUM_ID");

            final View view = getView();
            emptyView = view.findViewById(R.id.empty);
            listView = view.findViewById(R.id.list);

            // Header
            headerCount = 0;
            // The spacer's height is the action bar height plus topMargin in dp. topMargin is 54
            // under MainActivity (50 + 4) and 4 under ForumSearchActivity. It is added as a
            // non-selectable header, which is why headerCount is 1.
            if (getActivity() instanceof ForumSearchActivity || getActivity() instanceof MainActivity) {
                headerCount = 1;
                int topMargin = 0;

                if (getActivity() instanceof MainActivity) {
                    topMargin = 50;
                }

                headerView = new View(getActivity());

                topMargin = topMargin + 4;

                headerView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        getActionBarHeight() + DisplayUtils.dpToPx(appContext, topMargin)));

                headerView.setMinimumHeight(getActionBarHeight());
                headerView.setClickable(true);
                listView.addHeaderView(headerView, null, false);
            }

            listView.setScrollViewCallbacks(this);

            fab = view.findViewById(R.id.float_action_button);
            try {
                // The button colours come from the theme config, with the pressed colour darkened
                // by 0.2. If the colour string fails to parse, the error is logged and the button
                // keeps its default colours.
                fab.setColorNormal(Color.parseColor(appContext.themeManager.getThemeConfig().FloatActionButtonBgColor));
                fab.setColorPressed(ColorHelper.darken(Color.parseColor(appContext.themeManager.getThemeConfig().FloatActionButtonBgColor), 0.2));
            } catch (Exception ex) {
                Logger.logException(ex);
            }

            // canPost is still false unless onCreateOptionsMenu has already run, so the button can
            // start hidden and be shown there.
            if (canPost) {
                fab.setVisibility(View.VISIBLE);
                fab.show(false);
            } else {
                fab.setVisibility(View.GONE);
                fab.hide(false);
            }

            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A guest is sent to sign in, and no result is awaited. A signed-in user opens
                    // the new topic screen for result, and onActivityResult reloads after a post.
                    if (!getForumInfo().isSignedIn()) {
                        Intent intent = new Intent(appContext, ForumSignInActivity.class);
                        intent.putExtra("ARG_MODULE_ID", moduleId);
                        appContext.startActivity(intent);
                    } else {
                        Intent intent = new Intent(appContext, ForumNewTopicActivity.class);
                        intent.putExtra("ARG_MODULE_ID", moduleId);
                        intent.putExtra("ARG_FORUM_ID", getForumId());
                        // Request code 4: new topic
                        startActivityForResult(intent, 4);
                    }
                }
            });

            // Both stay hidden until the first load decides which one to show.
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);

            // Enable ContextMenu for entries
            registerForContextMenu(listView);

            if (appContext.themeManager.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
            } else {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
            }

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // position counts the header row, and getItemAtPosition resolves it through
                    // the list's header-aware adapter. The header count is subtracted only for the
                    // adapter-index methods.
                    TopicItem item = (TopicItem) parent.getItemAtPosition(position);
                    if (item.itemType == TopicItem.ItemType.Forum) {
                        forwardOpenForum(position - getHeaderCount());
                    } else {
                        forwardOpenTopic(position - getHeaderCount());
                    }
                }
            });

            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {}

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Fires when the last row, including the footer, is visible. totalItemCount
                    // counts the header and footer rows too.
                    if (isHasMore() && visibleItemCount > 0 && (totalItemCount > 0) && ((firstVisibleItem + visibleItemCount) == totalItemCount)) {
                        // A new page starts only when no load is running and the previous task
                        // object has finished. A fresh task object is made for each page.
                        if (!isLoading() && (getLoadTask() != null && getLoadTask().getStatus() == BackgroundTask.Status.FINISHED)) {
                            setLoadTask(new TopicLoadTask());
                            getLoadTask().execute();
                        }
                    }
                }
            });

            // The footer is inflated only when more pages are expected at view creation.
            // TopicLoadTask adds this same view back on a reload.
            if (hasMore) {
                footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading, listView, false);
                listView.addFooterView(footerView, null, false);
            }

            // When the view is rebuilt after a finished load, the existing adapter is attached
            // again instead of reloading. A running task attaches it in onPostExecute. Only with
            // no task at all does the first load start here.
            if (loadTask != null) {
                if (loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
                    if (adapter != null) {
                        if (adapter.getCount() > 0) {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        } else {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        listView.setAdapter(adapter);
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                loadTask = new TopicLoadTask();
                loadTask.execute();
            }


        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    /**
     * position is an adapter index, with the header already removed by the click listener.
     */
    private void forwardOpenTopic(int position) {
        openTopic(position);
    }



    private void forwardOpenForum(int position) {
        openForumAt(position);
    }

    /**
     * Shared by both row kinds. Forum rows fill only itemIcon and itemTitle, and topic rows fill
     * the rest.
     */
    public class ViewHolder {
        public ImageView itemIcon;
        public TextView itemTitle;
        public RelativeLayout forumTitleLayout;
        public TextView forumTitle;
        public TextView topicTitle;
        public TextView topicAuthor;
        public TextView shortContent;
        public TextView topicTime;
        public ImageView replyIcon;
        public TextView replyNum;
        public ImageView viewIcon;
        public TextView viewNum;
        public ImageView likeIcon;
        public TextView likeNum;
        public SimpleDraweeView userIcon;
        public ImageView stickyIcon;
        public ImageView annIcon;
        public ImageView closeIcon;
        public ImageView breaker1;
        public ImageView breaker2;
        public ImageView breaker3;
        public ImageView subscribeIcon;
    }

    /**
     * Binds forum rows and topic rows, with a separate view type for each. resource goes to
     * ArrayAdapter, while layoutResId is the theme-specific topic card that getView inflates
     * itself.
     */
    public class TopicAdapter extends ArrayAdapter<TopicItem> {
        public LayoutInflater inflater;
        public int layoutResId;
        public ApplicationContext appContext;

        public TopicAdapter(Context context, int resource, List<TopicItem> objects, int layoutResId) {
            super(context, resource, objects);
            this.appContext = (ApplicationContext)context.getApplicationContext();
            this.layoutResId = layoutResId;
            inflater = (LayoutInflater)
                    appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }


        @Override
        public int getViewTypeCount() {
            // getItemViewType returns the ItemType ordinal, so each ordinal stored in a row must
            // be below this count.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // getAdapter() and the adapter used in getView name the fragment's field.
            // TopicLoadTask sets that field to this adapter before attaching it to the list.
            TopicAdapter adapter = getAdapter();
            TopicItem item = adapter.getItem(position);
            return item.itemType.ordinal();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;

            // Recycled views come back only for the same view type, so the holder read from the
            // tag always matches the row kind.
            if (getItemViewType(position) == TopicItem.ItemType.Forum.ordinal() ) {
                try {
                    if (convertView == null) {
                        if (appContext.themeManager.isDarkTheme()) {
                            convertView = inflater.inflate(R.layout.forum_browse_item_card_dark, null, false);
                        } else {
                            convertView = inflater.inflate(R.layout.forum_browse_item_card_light, null, false);
                        }
                        holder = new ViewHolder();
                        holder.itemIcon = convertView.findViewById(androidx.media.R.id.icon);
                        holder.itemTitle = convertView.findViewById(androidx.media.R.id.title);
                        convertView.setTag(holder);

                    } else {
                        holder = (ViewHolder) convertView.getTag();
                    }

                    TopicItem item = adapter.getItem(position);

                    holder.itemTitle.setText(item.forumName);

                    if (appContext.themeManager.isDarkTheme()) {
                        // A forum is dimmed to the footer colour only when the module supports
                        // unread tracking, the user is signed in, and it has no new posts.
                        // Otherwise, it takes the title colour.
                        if (getForumInfo().supportsUnread() && getForumInfo().isSignedIn() && item.hasNewPost == false) {
                            holder.itemTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                            holder.itemIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_footer));
                        } else {
                            holder.itemTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                            holder.itemIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_title));
                        }
                    } else {
                        if (getForumInfo().supportsUnread() && getForumInfo().isSignedIn() && item.hasNewPost == false) {
                            holder.itemTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                            holder.itemIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_light_footer));
                        } else {
                            holder.itemTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                            holder.itemIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }

                } catch (Exception ex) {
                    Logger.logException(ex);
                }
            } else {
                try {
                    if (convertView == null) {
                        convertView = inflater.inflate(layoutResId, null, false);
                        holder = new ViewHolder();
                        holder.topicTitle = convertView.findViewById(R.id.topictitle);
                        holder.replyNum = convertView.findViewById(R.id.reply_num);
                        holder.replyIcon = convertView.findViewById(R.id.reply_icon);
                        holder.breaker1 = convertView.findViewById(R.id.breaker);
                        holder.likeNum = convertView.findViewById(R.id.like_num);
                        holder.likeIcon = convertView.findViewById(R.id.like_icon);
                        holder.breaker3 = convertView.findViewById(R.id.breaker3);
                        holder.viewNum = convertView.findViewById(R.id.view_num);
                        holder.viewIcon = convertView.findViewById(R.id.view_icon);
                        holder.breaker2 = convertView.findViewById(R.id.breaker2);
                        holder.subscribeIcon = convertView.findViewById(R.id.subscribe_icon);
                        holder.topicAuthor = convertView.findViewById(R.id.topicauthor);
                        holder.shortContent = convertView.findViewById(R.id.shortcontent);
                        holder.topicTime = convertView.findViewById(R.id.topictime);
                        holder.userIcon = convertView.findViewById(R.id.usericon);
                        holder.stickyIcon = convertView.findViewById(R.id.topic_sticky);
                        holder.annIcon = convertView.findViewById(R.id.topic_ann);
                        holder.closeIcon = convertView.findViewById(R.id.close);
                        holder.forumTitleLayout = convertView.findViewById(R.id.forumtitle_lay);
                        holder.forumTitle = convertView.findViewById(R.id.forumtitle);
                        convertView.setTag(holder);

                    } else {
                        holder = (ViewHolder) convertView.getTag();
                    }

                    TopicItem item = adapter.getItem(position);

                    if (appContext.themeManager.isDarkTheme()) {
                        // Same dimming rule as forum rows: a signed-in user on a module that
                        // tracks unread sees topics without new posts in the footer colour.
                        if (getForumInfo().supportsUnread() && getForumInfo().isSignedIn() && item.hasNewPost == false) {
                            holder.topicTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        } else {
                            holder.topicTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        }
                    } else {
                        if (getForumInfo().supportsUnread() && getForumInfo().isSignedIn() && item.hasNewPost == false) {
                            holder.topicTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        } else {
                            holder.topicTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }

                    // The strike-through flag is set or cleared on every bind, because a recycled
                    // view may carry it from a deleted topic.
                    if (item.isDeleted == true) {
                        holder.topicTitle.setPaintFlags(holder.topicTitle.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    } else {
                        holder.topicTitle.setPaintFlags(holder.topicTitle.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                    }

                    holder.topicTitle.setText(item.title);

                    if (appContext.themeManager.isDarkTheme()) {
                        holder.topicAuthor.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.replyNum.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.viewNum.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.likeNum.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.topicTime.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.shortContent.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                    } else {
                        holder.topicAuthor.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.replyNum.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.likeNum.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.viewNum.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.topicTime.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.shortContent.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                    }

                    // The author falls back from authorName to lastReplyAuthorName to
                    // postAuthorName. If all three are null, the text is cleared so a recycled
                    // view shows no stale name.
                    String authorName = item.authorName;
                    if (authorName == null) {
                        authorName = item.lastReplyAuthorName;
                    }
                    if (authorName == null) {
                        authorName = item.postAuthorName;
                    }
                    if (authorName == null) {
                        holder.topicAuthor.setText("");
                    } else {
                        holder.topicAuthor.setText(authorName);
                    }

                    // Each count and its icon are hidden when the count is zero. The like count
                    // also controls breaker3.
                    if (item.viewCount > 0) {
                        holder.viewNum.setText(String.valueOf(item.viewCount));
                        holder.viewNum.setVisibility(View.VISIBLE);
                        holder.viewIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.viewNum.setVisibility(View.GONE);
                        holder.viewIcon.setVisibility(View.GONE);
                    }

                    if (item.replyCount > 0) {
                        holder.replyNum.setText(String.valueOf(item.replyCount));
                        holder.replyNum.setVisibility(View.VISIBLE);
                        holder.replyIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.replyNum.setVisibility(View.GONE);
                        holder.replyIcon.setVisibility(View.GONE);
                    }

                    if (item.likeCount > 0) {
                        holder.likeNum.setText(String.valueOf(item.likeCount));
                        holder.likeNum.setVisibility(View.VISIBLE);
                        holder.likeIcon.setVisibility(View.VISIBLE);
                        holder.breaker3.setVisibility(View.VISIBLE);
                    } else {
                        holder.likeNum.setVisibility(View.GONE);
                        holder.likeIcon.setVisibility(View.GONE);
                        holder.breaker3.setVisibility(View.GONE);
                    }

                    // publishTime is used, or lastReplyTime when it is absent. A same-day time
                    // shows only the clock time, and an earlier one shows the date, both in the
                    // device time zone.
                    Date topicTime = item.publishTime;
                    if (topicTime == null) {
                        topicTime = item.lastReplyTime;
                    }
                    if (topicTime != null) {
                        holder.topicTime.setVisibility(View.VISIBLE);
                        if (DateUtils.isSameDay(topicTime, new Date()))
                            holder.topicTime.setText(DateUtils.formatTime(appContext, topicTime, TimeZone.getDefault()));
                        else
                            holder.topicTime.setText(DateUtils.formatDate(appContext, topicTime, TimeZone.getDefault()));
                    } else {
                        // The time view stays visible even when empty, so it always counts as an
                        // element for the separators below.
                        holder.topicTime.setVisibility(View.VISIBLE);
                        holder.topicTime.setText("");
                    }

                    if (item.shortContent != null && item.shortContent.length() > 0) {
                        holder.shortContent.setText(item.shortContent);
                        holder.shortContent.setVisibility(View.VISIBLE);
                    } else {
                        holder.shortContent.setVisibility(View.GONE);
                    }

                    if (item.authorIconUrl != null && item.authorIconUrl.length() > 0) {
                        Uri uri = Uri.parse(item.authorIconUrl);
                        holder.userIcon.setImageURI(uri);
                    } else {
                        if (appContext.themeManager.isDarkTheme()) {
                            holder.userIcon.setImageResource(R.drawable.default_avatar_dark);
                        } else {
                            holder.userIcon.setImageResource(R.drawable.default_avatar_light);
                        }
                    }

                    if (item.isClosed) {
                        holder.closeIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.closeIcon.setVisibility(View.GONE);
                    }

                    if (item.isPinned) {
                        holder.stickyIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.stickyIcon.setVisibility(View.GONE);
                    }

                    if (item.isAnnouncement) {
                        holder.annIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.annIcon.setVisibility(View.GONE);
                    }

                    // Separators are reset, then placed by how many of reply count, view count and
                    // time are visible. For example, 5 replies and 0 views give two elements,
                    // replies and time, so only breaker2 shows. With all three, both show. With
                    // time alone, neither shows.
                    holder.breaker1.setVisibility(View.GONE);
                    holder.breaker2.setVisibility(View.GONE);

                    int elementCount = 0;
                    if (holder.replyNum.getVisibility() == View.VISIBLE)
                        elementCount++;
                    if (holder.viewNum.getVisibility() == View.VISIBLE)
                        elementCount++;
                    if (holder.topicTime.getVisibility() == View.VISIBLE)
                        elementCount++;

                    if (elementCount == 3) {
                        holder.breaker1.setVisibility(View.VISIBLE);
                        holder.breaker2.setVisibility(View.VISIBLE);

                    } else if (elementCount == 2) {
                        if (holder.replyNum.getVisibility() == View.VISIBLE && holder.viewNum.getVisibility() == View.VISIBLE && holder.topicTime.getVisibility() == View.GONE) {
                            holder.breaker1.setVisibility(View.VISIBLE);
                            holder.breaker2.setVisibility(View.GONE);
                        } else {
                            holder.breaker1.setVisibility(View.GONE);
                            holder.breaker2.setVisibility(View.VISIBLE);
                        }
                    }

                    // Follows the row's flag. toggleSubscribe also switches this icon directly on
                    // the visible row before the request.
                    if (item.isSubscribed) {
                        holder.subscribeIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.subscribeIcon.setVisibility(View.GONE);
                    }

                } catch (Exception ex) {
                    Logger.logException(ex);
                }
            }

            return convertView;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the layout's root layout parameters are not applied
        // against the container.
        return inflater.inflate(R.layout.forum_topic_card, null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.forum_topic_option_menu, menu);

        // Get search view
        try {
            // Whatever the search mode, the branches below set the final visibility. Search shows
            // only for signed-in users or modules allowing guest search, and only under
            // MainActivity, where the action view is wired.
            searchMenuItem = menu.findItem(R.id.menu_search);
            // Search mode 1: search through the action bar menu item
            if (appContext.settings.getSearchMode() == 1) {
                searchMenuItem.setVisible(true);
            }

            if (forumInfo.isSignedIn() || forumInfo.isGuestSearchAllowed()) {
                searchMenuItem.setVisible(true);

                if (getActivity() instanceof MainActivity) {
                    searchView = (SearchView) searchMenuItem.getActionView();
                    setupSearchView();
                    searchMenuItem.setVisible(true);

                } else {
                    searchMenuItem.setVisible(false);
                }

            } else {
                searchMenuItem.setVisible(false);
            }

            MenuItem menu_refresh = menu.findItem(R.id.menu_refresh);
            MenuItem menu_new_thread = menu.findItem(R.id.menu_new_thread);
            MenuItem menu_toggle_subscribe = menu.findItem(R.id.menu_toggle_subscribe);

            if (displayMode == Constants.DisplayMode.Browse) {
                menu_new_thread.setVisible(true);
            } else {
                menu_new_thread.setVisible(false);
            }

            // Recomputed with each menu creation. The post button follows it without animation.
            canPost = displayMode == Constants.DisplayMode.Browse;
            if (canPost) {
                fab.show(false);
            } else {
                fab.hide(false);
            }

            // Icons are tinted white when the action bar colour calls for a white foreground, and
            // grey otherwise.
            if (ColorUtils.getForegroundColor(appContext.themeManager.getThemeConfig().ActionBarBgColor) == Color.WHITE) {
                menu_refresh.setIcon(R.drawable.refresh);
                MenuTint.tintIcon(appContext, menu_refresh, com.just.agentweb.R.color.white);
                menu_new_thread.setIcon(R.drawable.pencil_outline);
                MenuTint.tintIcon(appContext, menu_new_thread, com.just.agentweb.R.color.white);
                searchMenuItem.setIcon(R.drawable.magnify);
                MenuTint.tintIcon(appContext, searchMenuItem, com.just.agentweb.R.color.white);
            } else {
                menu_refresh.setIcon(R.drawable.refresh);
                MenuTint.tintIcon(appContext, menu_refresh, R.color.grey600);
                menu_new_thread.setIcon(R.drawable.pencil_outline);
                MenuTint.tintIcon(appContext, menu_new_thread, R.color.grey600);
                searchMenuItem.setIcon(R.drawable.magnify);
                MenuTint.tintIcon(appContext, searchMenuItem, R.color.grey600);
            }

            // Subscription toggling is offered only from a row's context menu.
            menu_toggle_subscribe.setVisible(false);

        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A new topic was posted
        if (requestCode == 4 && resultCode == 1) {
            if (adapter != null) {
                // Clearing the adapter and resetting page to -1 makes the next load fetch page 0.
                // Its onPreExecute restores hasMore and the footer.
                adapter.clear();
                adapter.notifyDataSetChanged();

                getListView().setVisibility(View.GONE);
                getEmptyView().setVisibility(View.GONE);
            }
            page = -1;

            loadTask = new TopicLoadTask();
            loadTask.execute();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        try {

            // The menu info comes from the list registered in onActivityCreated. A header position
            // gives index -1, and the resulting exception is caught and logged.
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            // info.position is a list position, header included.
            TopicItem item = adapter.getItem(info.position - getHeaderCount());
            if (item.title != null) {
                menu.setHeaderTitle(item.title);
            }

            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.forum_topic_context_menu, menu);

            MenuItem menu_toggle_subscribe = menu.findItem(R.id.menu_toggle_subscribe);

            // The subscribe item is hidden for guests.
            if (!forumInfo.isSignedIn()) {
                menu_toggle_subscribe.setVisible(false);
            }

        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context item selections reach every fragment, so only the one visible to the user
        // handles them.
        if (this.getUserVisibleHint()) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

            try {
                if (item.getItemId() == R.id.menu_toggle_subscribe) {
                    // toggleSubscribe takes the list position and subtracts the header itself,
                    // while shareTopic takes an adapter index.
                    this.toggleSubscribe(info.position);
                    return true;

                } else if (item.getItemId() == R.id.menu_share) {
                    this.shareTopic(info.position - getHeaderCount());
                    return true;

                } else if (item.getItemId() == R.id.menu_jump_to_original_post) {
                    return true;

                } else if (item.getItemId() == R.id.menu_jump_to_first_unread) {
                    return true;

                } else if (item.getItemId() == R.id.menu_jump_to_most_recent) {
                    return true;
                }

            } catch (Exception ex) {
                Logger.logException(ex);
            }

            return super.onContextItemSelected(item);
        } else {
            return false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Same sign-in check as the post button. Here forumId is read from the field directly.
        if (itemId == R.id.menu_new_thread) {
            if (!forumInfo.isSignedIn()) {
                Intent intent = new Intent(appContext, ForumSignInActivity.class);
                intent.putExtra("ARG_MODULE_ID", moduleId);
                appContext.startActivity(intent);
            } else {
                Intent intent = new Intent(appContext, ForumNewTopicActivity.class);
                intent.putExtra("ARG_MODULE_ID", moduleId);
                intent.putExtra("ARG_FORUM_ID", forumId);
                startActivityForResult(intent, 4);
            }
        } else if (itemId == R.id.menu_refresh) {
            // Refresh is ignored while a load runs. In Subscribed mode, the subscription cache is
            // cleared first, so page 0 fetches fresh data.
            if (loadTask == null || loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
                if (displayMode == Constants.DisplayMode.Subscribed) {
                    appContext.forumManager.clearSubscriptionCache(moduleId);
                }
                if (adapter != null) {
                    adapter.clear();
                    adapter.notifyDataSetChanged();

                    getListView().setVisibility(View.GONE);
                    getEmptyView().setVisibility(View.GONE);
                }

                page = -1;

                loadTask = new TopicLoadTask();
                loadTask.execute();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The refresh item is re-enabled each time the menu is prepared.
        menu.findItem(R.id.menu_refresh).setEnabled(true);

        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Maps a list position, header included, to a child view by subtracting the first visible
     * position. For example, with position 10 first on screen, position 12 is child 2. Off-screen
     * positions return null.
     */
    public final View getChildViewAt(int position) {
        try {
            if (position >= listView.getFirstVisiblePosition() && position <= listView.getLastVisiblePosition()) {
                return listView.getChildAt(position - listView.getFirstVisiblePosition());
            }

        } catch (Exception ex) {
            Logger.logException(ex);
        }

        return null;
    }

    @Override
    public boolean onClose() {

        // Returning false leaves closing the search view to its default behaviour.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {

        // Typing triggers nothing, and search runs only on submit.
        return false;
    }

    // Start search on submit for SearchView
    @Override
    public boolean onQueryTextSubmit(String query) {
        // The query opens a separate search screen for this module rather than filtering this
        // list. The expanded search field is collapsed afterwards.
        Intent intent = new Intent(appContext, ForumSearchActivity.class);
        intent.putExtra("ARG_MODULE_ID", moduleId);
        intent.putExtra("ARG_SEARCH_QUERY", query);
        appContext.startActivity(intent);

        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }

        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        appContext.analytics.trackScreen(Constants.Screen.FeedArticleView);

        // The host's app bar search box expands the menu's search item when tapped. It relies on
        // onCreateOptionsMenu having set searchMenuItem.
        TextView appBarSearch = getActivity().findViewById(R.id.app_bar_search);
        if (appBarSearch != null) {
            appBarSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Search in action bar
                    searchMenuItem.expandActionView();
                }
            });

            // Search mode 2: search box in the app bar
            if (appContext.settings.getSearchMode() == 2) {
                appBarSearch.setVisibility(View.VISIBLE);
            } else {
                appBarSearch.setVisibility(View.GONE);
            }
        }

        // Makes this fragment's options menu visible whenever it resumes.
        setMenuVisibility(true);
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public final void setupSearchView() {
        try {
            searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
            // Starts collapsed to the search icon. The searchable configuration comes from the
            // host activity's component.
            searchView.setIconifiedByDefault(true);

            searchView.setQueryHint(getString(R.string.search));

            SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
            if (null != searchManager) {
                SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
                searchView.setSearchableInfo(info);
            }

            // The fragment receives submit and close events, and submission opens
            // ForumSearchActivity.
            searchView.setOnQueryTextListener(this);
            searchView.setOnCloseListener(this);

        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    /**
     * Switches the row's subscribe icon at once, then starts the server request. The position is a
     * list position, header included. The row must be on screen, because getChildViewAt returns
     * null otherwise.
     */
    public final void toggleSubscribe(int position) {
        try {
            TopicItem topicItem = adapter.getItem(position - getHeaderCount());
            if (topicItem.isSubscribed) {
                getChildViewAt(position).findViewById(R.id.subscribe_icon).setVisibility(View.GONE);
            } else {
                getChildViewAt(position).findViewById(R.id.subscribe_icon).setVisibility(View.VISIBLE);
            }

            // The task gets the adapter index, while getChildViewAt above needed the list
            // position.
            new SubscribeToggleTask(position - getHeaderCount()).execute();

        } catch (Exception ex) {
            Logger.logException(ex);
        } catch (Error ex) {
            Logger.logError(ex);
        }
    }

    /**
     * Opens a forum either as a new topic list or, when it has sub-forums or allows only
     * sub-forums, as ForumBrowseFragment. For example, a plain forum with one child forum goes to
     * the browse fragment. An unknown forum id does nothing.
     */
    public void openForum(Long moduleId, String forumId, String parentId) {
        try {
            ForumModule forumInfo = appContext.forumManager.getModule(moduleId);

            Forum forum = appContext.forumManager.getForum(moduleId, forumId);
            if (forum == null) return;

            // Does any forum of the module have this one as its parent?
            boolean hasSubForums = false;
            if (!forum.subOnly) {
                // Looks for any forum in the module whose parentId equals this id. Each forum's
                // parentId is dereferenced, so none may be null.
                for(Forum f : forumInfo.forums) {
                    if (f.parentId.equals(forumId)) {
                        hasSubForums = true;
                        break;
                    }
                }
            }


            if ((!forum.subOnly && !hasSubForums) || parentId == forumId) {
                Fragment newFragment = new ForumTopicFragment();
                Bundle bundle = new Bundle();
                bundle.putString("ARG_FORUM_ID", forumId);
                bundle.putLong("ARG_MODULE_ID", moduleId);
                bundle.putSerializable("ARG_DISPLAY_MODE", Constants.DisplayMode.Browse);
                newFragment.setArguments(bundle);
                // Both branches replace a frame in the parent fragment's child manager and add to
                // its back stack. This fragment must therefore be nested inside another fragment.
                FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();
                transaction.replace(R.id.forum_topic_root_frame, newFragment, "ForumTopicFragment");
                transaction.addToBackStack("ForumTopicFragment");
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.commitAllowingStateLoss();
            } else {
                Fragment newFragment = new ForumBrowseFragment();
                Bundle bundle = new Bundle();
                // The browse fragment is given its ids under the keys ForumId and ModuleId, not
                // the ARG_ keys this fragment reads.
                bundle.putString("ForumId", forumId);
                bundle.putLong("ModuleId", moduleId);
                newFragment.setArguments(bundle);
                FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();
                transaction.replace(R.id.forum_browse_root_frame, newFragment, "ForumBrowseFragment");
                transaction.addToBackStack("ForumBrowseFragment");
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.commitAllowingStateLoss();
            }


        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    /**
     * position is an adapter index. Only topic rows are shared: a plain-text intent, sent through
     * a chooser, carrying the title as subject and the title plus topic URL as text.
     */
    public final void shareTopic(int position) {
        try {
            TopicItem topic = adapter.getItem(position);
            if (topic == null) return;
            if (topic.itemType != TopicItem.ItemType.Topic) return;

            String topicUrl = ForumHelper.getTopicUrl(forumInfo, topic.topicId, topic.title, topic.forumId, topic.isAnnouncement);

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_SUBJECT, topic.title);
            intent.putExtra(Intent.EXTRA_TEXT, topic.title + "\n\n" + topicUrl);
            intent.setType("text/plain");
            startActivity(Intent.createChooser(intent, getString(R.string.share)));

        } catch (Exception ex) {
            Logger.logException(ex);

        } catch (Error ex) {
            Logger.logError(ex);
        }
    }

    /**
     * Passes "-1" as the parent id, so openForum decides by sub-forums alone unless the forum id
     * is that same string.
     */
    public final void openForumAt(int position) {
        try {
            TopicItem topic = adapter.getItem(position);
            openForum(moduleId, topic.forumId, "-1");

        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }


    public final void openTopic(int position) {
        try {
            TopicItem topic = adapter.getItem(position);
            if (topic == null || topic.itemType != TopicItem.ItemType.Topic) {
                return;
            }
            // The chosen row is stored in shared forum state before the host is told which topic
            // to open.
            appContext.forumState.selectedTopic = topic;
            listener.onTopicSelected(moduleId, topic.forumId, topic.topicId);

        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    /**
     * Hides the bar only when the fade ends, so it stays visible for the whole fade-out.
     */
    public class ProgressHideListener implements Animation.AnimationListener {

        public ProgressBar progressBar;

        public ProgressHideListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationStart(Animation animation) {

        }

    }

    public final void showProgressBar() {
        try {
            // If the view is already gone, the lookup throws and the error is only logged.
            final ProgressBar progressBar = getView().findViewById(R.id.progress);
            progressBar.setVisibility(View.VISIBLE);

        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    public final void hideProgressBar() {
        try {
            if (getView() != null) {
                final ProgressBar progressBar = getView().findViewById(R.id.progress);
                // Fades the bar out and lets ProgressHideListener set it to GONE. Without a view
                // it does nothing.
                Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                animation.setAnimationListener(new ProgressHideListener(progressBar));
                progressBar.startAnimation(animation);
            }
        } catch (Exception ex) {
            Logger.logException(ex);
        }

    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // SwipeRefreshLayout
        swipeRefreshLayout = view.findViewById(R.id.swipe_container);
        swipeRefreshLayout.setOnRefreshListener(this);

        swipeRefreshLayout.setColorSchemeResources(
                android.R.color.holo_red_light,
                android.R.color.holo_blue_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_green_light);

        int offsetStart = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
        int offsetEnd = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
        // Places the pull-to-refresh spinner below the action bar plus 50dp, shifted by the start
        // and end margin dimensions.
        int offset = getActionBarHeight() + DisplayUtils.dpToPx(getContext(), 50f);

        swipeRefreshLayout.setProgressViewOffset(false, offset + offsetStart, offset + offsetEnd);
        // Both the list and the empty text accept the pull gesture, so refresh works whichever of
        // them is showing.
        swipeRefreshLayout.setSwipeableChildren(R.id.list, R.id.empty);

        if (appContext.themeManager.isDarkTheme()) {
            swipeRefreshLayout.setBackgroundColor(getResources().getColor(R.color.main_background_dark));
        } else {
            swipeRefreshLayout.setBackgroundColor(getResources().getColor(R.color.main_background_light));
        }

    }

    @Override
    public void onRefresh() {
        // The swipe spinner stops after 1000 ms whatever the load's progress. The fragment's own
        // progress bar then shows an empty list being reloaded.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                getSwipeRefreshLayout().setRefreshing(false);
            }
        }, 1000);

        // Same reset as the refresh menu item: ignored while a load runs, otherwise clear, set
        // page to -1 and load page 0.
        if (loadTask == null || loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
            if (displayMode == Constants.DisplayMode.Subscribed) {
                appContext.forumManager.clearSubscriptionCache(moduleId);
            }
            if (adapter != null) {
                adapter.clear();
                adapter.notifyDataSetChanged();

                getListView().setVisibility(View.GONE);
                getEmptyView().setVisibility(View.GONE);
            }

            page = -1;

            loadTask = new TopicLoadTask();
            loadTask.execute();
        }
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {

    }

    @Override
    public void onDownMotionEvent() {

    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        // The button moves only in Browse mode, with animation, and only when its state differs
        // from the target.
        if (scrollState == ScrollState.UP) {
            if (canPost) {
                if (!fab.isHidden()) {
                    fab.hide(true);
                }
            }

        } else if (scrollState == ScrollState.DOWN) {
            if (canPost) {
                if (fab.isHidden()) {
                    fab.show(true);
                }
            }
        }

        // Under MainActivity, the app bar and bottom bar hide and show together with the scroll
        // state, only when the app bar's state differs.
        if (mainActivity != null) {
            if (scrollState == ScrollState.UP) {
                if (mainActivity.isAppBarShown()) {
                    mainActivity.hideAppBar(null);
                    appContext.bottomBar.hide();
                }
            } else if (scrollState == ScrollState.DOWN) {
                if (!mainActivity.isAppBarShown()) {
                    mainActivity.showAppBar(null);
                    appContext.bottomBar.show();
                }
            }
        }
    }

    private TopicLoadTask getLoadTask() {
        return loadTask;
    }

    private void setLoadTask(TopicLoadTask loadTask) {
        this.loadTask = loadTask;
    }

    private View getFooterView() {
        return footerView;
    }

    private boolean isHasMore() {
        return hasMore;
    }

    private void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    private boolean isLoading() {
        return loading;
    }

    private ObservableListView getListView() {
        return listView;
    }

    private TextView getEmptyView() {
        return emptyView;
    }

    private MultiSwipeRefreshLayout getSwipeRefreshLayout() {
        return swipeRefreshLayout;
    }

    private int getHeaderCount() {
        return headerCount;
    }

    private TopicAdapter getAdapter() {
        return adapter;
    }

    private void setAdapter(TopicAdapter adapter) {
        this.adapter = adapter;
    }

    private int getPage() {
        return page;
    }

    /**
     * Post-increment, so it returns the old value. Callers ignore the return and read page
     * afterwards. For example, -1 becomes 0.
     */
    private int incrementPage() {
        return page++;
    }

    private Constants.DisplayMode getDisplayMode() {
        return displayMode;
    }

    private int getPageSize() {
        return pageSize;
    }

    private String getForumId() {
        return forumId;
    }

    private ForumModule getForumInfo() {
        return forumInfo;
    }

    private String getUserName() {
        return userName;
    }

    private String getUserId() {
        return userId;
    }

    private String getSearchQuery() {
        return searchQuery;
    }
}
