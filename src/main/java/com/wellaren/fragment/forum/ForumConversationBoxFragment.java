/*
 * Shows one forum module's conversations as a paged list. ConversationLoadTask fetches pages from
 * appContext.forumManager and ConversationAdapter draws them. onActivityCreated builds the list
 * with a padding header and a loading footer, then either starts the first load or, when a
 * finished task already exists, reattaches its adapter. The fields page, hasMore and loadTask are
 * shared between the scroll listener, the menu handlers and the task: a successful load advances
 * page, a short page clears hasMore, and refresh or a new-conversation result resets page to -1
 * and reloads. Tapping a row hands the conversation's id to the host activity through
 * OnConversationSelectedListener.
 */
package com.wellaren.fragment.forum;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.wellaren.activity.forum.ForumNewConversationActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.malayalam.cookbook.recipes.R;

import app.core.api.ForumService;
import app.core.data.forum.Conversation;
import app.core.data.forum.ConversationList;
import app.core.common.BackgroundTask;
import app.core.common.MenuTint;
import app.core.model.forum.ForumModule;
import app.core.util.ColorUtils;
import app.core.util.DateUtils;
import app.core.util.DisplayUtils;
import app.core.util.Logger;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

/**
 * Expects a long under ARG_MODULE_ID in its arguments and a host activity implementing
 * OnConversationSelectedListener, which onAttach enforces.
 */
public class ForumConversationBoxFragment extends Fragment {

    public OnConversationSelectedListener listener;
    public ApplicationContext appContext;

    /**
     * Read from the ARG_MODULE_ID argument in onActivityCreated and passed to every page request
     * and to the sign-in and new-conversation screens.
     */
    public long moduleId;
    /**
     * Number of conversations requested per page; a response with fewer than this ends paging.
     */
    public int pageSize = 20;
    /**
     * Index of the last page loaded successfully, so -1 means none yet; the next request asks for
     * page + 1, which makes the first load fetch page 0.
     */
    public int page = -1;
    public ForumModule module;

    public ConversationAdapter adapter;
    public ListView listView;
    public TextView emptyView;
    /**
     * Cleared when a page comes back short; while it is false the footer is removed and scrolling
     * starts no loads. A load that starts from page -1 sets it back to true.
     */
    public boolean hasMore = true;
    /**
     * Checked by the scroll listener before it starts a load; onPostExecute sets it false after a
     * successful page.
     */
    public boolean loading = false;
    public View footerView;
    /**
     * The current or most recent load. The scroll listener and refresh start a new one only when
     * this one has status FINISHED, so neither starts a load alongside a running one.
     */
    public ConversationLoadTask loadTask;

    /**
     * Receives the module id and the id of the tapped conversation.
     */
    public interface OnConversationSelectedListener {
        public void onConversationSelected(Long moduleId, String conversationId);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no root, so layout attributes on the layout's top element are not resolved
        // against the container.
        return inflater.inflate(R.layout.forum_conversation_box, null);
    }

    /**
     * Resolves the theme's actionBarSize attribute to pixels; getDimensionPixelSize returns the
     * given default of -1 when the attribute cannot be resolved.
     */
    public int getActionBarHeight() {
        TypedValue tv = new TypedValue();
        int[] actionBarSizeAttr = new int[] { com.just.agentweb.R.attr.actionBarSize };
        TypedArray array = getActivity().obtainStyledAttributes(tv.data, actionBarSizeAttr);
        int actionBarHeight = array.getDimensionPixelSize(0, -1);
        // Arrays from obtainStyledAttributes must be recycled once read.
        array.recycle();
        return actionBarHeight;
    }

    /**
     * View setup runs here because it needs the action bar, the arguments and appContext from
     * onCreate. Everything sits in one try block, so a failure such as a null action bar or
     * missing arguments is logged and the remaining setup is skipped, including the first load.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View view = getView();
        try {
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);

            moduleId = getArguments().getLong("ARG_MODULE_ID");
            // Kept for the sign-in check made before the new-conversation screen opens.
            module = appContext.forumManager.getModule(moduleId);

            // Empty View
            emptyView = view.findViewById(R.id.empty);
            // Both the empty text and the list start hidden, so neither shows while the first page
            // is in flight; onPostExecute decides which one appears.
            emptyView.setVisibility(View.GONE);
            if (appContext.themeManager.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
            } else {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
            }

            // ListView
            listView = view.findViewById(R.id.list);
            listView.setVisibility(View.GONE);
            // Add top padding
            View paddingView = new View(getActivity());
            // The header is the action bar's height plus 2dp, so the first row starts below the
            // bar. For a 112 px bar and a 2dp step of 4 px, the header is 116 px.
            paddingView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    getActionBarHeight() + DisplayUtils.dpToPx(appContext, 2)));
            paddingView.setMinimumHeight(getActionBarHeight());
            paddingView.setClickable(true);
            // The header is added as non-selectable, and it shifts every click position by one,
            // which openConversation subtracts.
            listView.addHeaderView(paddingView, null, false);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                    openConversation(position);
                }
            });

            //scroll listener
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Starts the next page when the last row, footer included, is on screen. With
                    // the header, 20 rows and the footer, totalItemCount is 22, so
                    // firstVisibleItem 14 with 8 visible triggers it. A null loadTask never starts
                    // a load here, so the first load has to come from onActivityCreated.
                    if (isMoreAvailable() && visibleItemCount > 0 && totalItemCount > 0) {
                        // Check if we have reach the last item of the list
                        if ((firstVisibleItem + visibleItemCount == totalItemCount)) {
                            if (!isLoading()) {
                                if (getLoadTask() != null
                                        && getLoadTask().getStatus() == BackgroundTask.Status.FINISHED) {
                                    setLoadTask(new ConversationLoadTask());
                                    getLoadTask().execute();
                                }
                            }
                        }
                    }
                }
            });

            //footer
            if (hasMore) {
                footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading, listView, false);
                listView.addFooterView(footerView, null, false);
            }

            // A task already exists when onActivityCreated runs again on the same instance. If it
            // has finished, its rows are in the adapter, so the new list is bound to it and the
            // empty text shows when there is nothing. A task still running binds the list itself
            // in onPostExecute, because it reads the listView field.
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
                //Get Conversations here
                loadTask = new ConversationLoadTask();
                loadTask.execute();
            }
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    public final void openConversation(int position) {
        // Subtracts the header row: a tap on the first conversation arrives as position 1 and
        // reads adapter item 0.
        Conversation conversation = adapter.getItem(position - 1);
        // Set before the listener is called, so the selection is already in forumState when the
        // listener runs.
        appContext.forumState.selectedConversation = conversation;
        listener.onConversationSelected(moduleId, conversation.id);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Request code 8 is the one used below to start ForumNewConversationActivity, and result code
     * 1 reloads from the first page. The adapter is emptied but kept, so the reload adds page 0
     * into the same adapter.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 8 && resultCode == 1) {
            if (adapter != null) {
                adapter.clear();
                adapter.notifyDataSetChanged();
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
            }
            // Resetting to -1 makes onPreExecute restore hasMore and the footer, and makes the
            // next request fetch page 0.
            page = -1;
            // Reload conversations
            loadTask = new ConversationLoadTask();
            loadTask.execute();
        }
    }

    /**
     * Fails at once with a message naming the activity when the host does not implement the
     * listener, since openConversation calls it without a null check.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Make sure that container activity implement the callback interface
        try {
            listener = (OnConversationSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnConversationSelectedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu and the refresh and new-conversation handlers to run.
        setHasOptionsMenu(true);
        // appContext is set here, before onActivityCreated or any load reads it.
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Refresh is re-enabled every time the menu is prepared; the handler itself ignores taps
        // while a load runs.
        menu.findItem(R.id.menu_refresh).setEnabled(true);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_conversationbox_option_menu, menu);
        try {
            MenuItem menuRefresh = menu.findItem(R.id.menu_refresh);
            MenuItem menuNewConversation = menu.findItem(R.id.menu_new_conversation);

            // Icons are tinted white when white is the foreground colour computed for the theme's
            // action bar background, and grey600 otherwise. A failure here is logged and leaves
            // the icons as inflated.
            if (ColorUtils.getForegroundColor(appContext.themeManager.getThemeConfig().ActionBarBgColor) == android.graphics.Color.WHITE) {
                menuRefresh.setIcon(R.drawable.refresh);
                MenuTint.tintIcon(appContext, menuRefresh, com.just.agentweb.R.color.white);
                menuNewConversation.setIcon(R.drawable.pencil_outline);
                MenuTint.tintIcon(appContext, menuNewConversation, com.just.agentweb.R.color.white);
            } else {
                menuRefresh.setIcon(R.drawable.refresh);
                MenuTint.tintIcon(appContext, menuRefresh, R.color.grey600);
                menuNewConversation.setIcon(R.drawable.pencil_outline);
                MenuTint.tintIcon(appContext, menuNewConversation, R.color.grey600);
            }
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_refresh) {
            // A refresh is ignored while the last load is still running. Otherwise it clears the
            // rows, hides both views and restarts from page -1.
            if (loadTask == null || loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
                if (adapter != null) {
                    adapter.clear();
                    adapter.notifyDataSetChanged();
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                }
                page = -1;
                // Reload conversations
                loadTask = new ConversationLoadTask();
                loadTask.execute();
            }
        } else if (id == R.id.menu_new_conversation) {
            // Without sign-in, ForumSignInActivity is started and no result is expected. When
            // signed in, the new-conversation screen starts through the activity with request code
            // 8, the code onActivityResult checks.
            if (!module.isSignedIn()) {
                Intent intent = new Intent(appContext, ForumSignInActivity.class);
                intent.putExtra("ARG_MODULE_ID", moduleId);
                appContext.startActivity(intent);
            } else {
                Intent intent = new Intent(appContext, ForumNewConversationActivity.class);
                intent.putExtra("ARG_MODULE_ID", moduleId);
                getActivity().startActivityForResult(intent, 8);
            }
        }
        // Every item, including the two handled above, is also passed to super.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Makes this fragment's menu items visible again on every resume.
        setMenuVisibility(true);
    }

    /**
     * Loads one page. onPreExecute prepares the views, doInBackground fetches page + 1 off the
     * main thread, and onPostExecute advances page, adds the rows and updates the footer, empty
     * text and progress bar.
     */
    public class ConversationLoadTask extends BackgroundTask<Void, Void, ForumService.Response<ConversationList>> {
        @Override
        public void onPreExecute() {
            // Hide empty view
            getEmptyView().setVisibility(View.GONE);
            // A reload from page 0 pages again, with the footer row back in the list.
            if (getPage() == -1) {
                setHasMore(true);
                if (getListView().getFooterViewsCount() == 0) {
                    getListView().addFooterView(getFooterView(), null, false);
                }
            }
            showProgress();
        }

        @Override
        public ForumService.Response<ConversationList> doInBackground(Void... params) {
            try {
                // The request index is derived rather than stored: page -1 fetches 0 and page 0
                // fetches 1. page itself advances only after a success, so a failed load asks for
                // the same page next time.
                int page = getPage() + 1;
                return appContext.forumManager.getConversations(getModuleId(), page, getPageSize());
            } catch (Exception ex) {
                // Any exception becomes a null response, which onPostExecute treats as a failure.
                Logger.logException(ex);
                return null;
            }
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }

        @Override
        public void onPostExecute(ForumService.Response<ConversationList> response) {
            // Once the fragment is no longer added, the result is dropped: page is not advanced
            // and the progress bar is left as it is.
            if (!isAdded())
                return;

            // Success needs a non-null response flagged success with a non-null conversation list.
            // An empty list still counts and advances the page.
            if (response != null && response.success && response.data != null
                    && response.data.conversations != null && response.data.conversations.size() >= 0) {
                // page moves to the index just fetched, for example from -1 to 0 on the first
                // load.
                incrementPage();

                // Create adapter
                if (getAdapter() == null) {
                    if (appContext.themeManager.isDarkTheme()) {
                        setAdapter(new ConversationAdapter(appContext, R.layout.forum_conversation_box,
                                response.data.conversations, R.layout.forum_conversation_box_card_dark));
                    } else {
                        setAdapter(new ConversationAdapter(appContext, R.layout.forum_conversation_box,
                                response.data.conversations, R.layout.forum_conversation_box_card_light));
                    }
                    getListView().setAdapter(getAdapter());
                } else {
                    getAdapter().addAll(response.data.conversations);
                    if (getListView().getAdapter() == null)
                        getListView().setAdapter(getAdapter());
                }

                // A short page ends paging. With pageSize 20, a page of 13 clears hasMore and
                // removes the footer, while a full page of 20 keeps both, and the next scroll
                // requests another page that may come back empty.
                if (response.data.conversations.size() < getPageSize()) {
                    setHasMore(false);
                }
                if (!isMoreAvailable()) {
                    getListView().removeFooterView(getFooterView());
                }
                if (getAdapter() == null || getAdapter().getCount() == 0) {
                    getListView().setVisibility(View.GONE);
                    getEmptyView().setVisibility(View.VISIBLE);
                } else {
                    getListView().setVisibility(View.VISIBLE);
                    getEmptyView().setVisibility(View.GONE);
                }

                // Scroll to top on first page load
                if (getPage() == 0) {
                    getListView().setSelectionAfterHeaderView();
                }
                setLoading(false);
                hideProgress();
            } else {
                // On failure the empty view is shown in place of an empty list; conversations
                // already shown stay. The server message is used when present, otherwise the
                // standard error text.
                if (getAdapter() == null || getAdapter().getCount() == 0) {
                    getListView().setVisibility(View.GONE);
                    getEmptyView().setVisibility(View.VISIBLE);
                }

                if (response != null && response.message != null && response.message.length() > 0) {
                    Toast.makeText(getActivity(), response.message, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
                }
            }
            hideProgress();
        }
    }


    /**
     * Binds conversations to the card layout chosen by theme. getView inflates itemLayoutResId
     * rather than the resource handed to super.
     */
    public class ConversationAdapter extends ArrayAdapter<Conversation> {
        public List<Conversation> conversations;
        public LayoutInflater inflater;
        public ApplicationContext appContext;
        public int itemLayoutResId;

        public ConversationAdapter(Context context, int resource,
                                   List<Conversation> objects, int itemLayoutResId) {
            super(context, resource, objects);
            this.appContext = (ApplicationContext) context
                    .getApplicationContext();
            // This is the same list handed to super, and ArrayAdapter uses it as its backing
            // store, so add, addAll and clear on the adapter change what getView reads here.
            this.conversations = objects;
            this.itemLayoutResId = itemLayoutResId;
            inflater = (LayoutInflater) this.appContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Each row is bound inside one try block; a failure is logged and the row is returned as
         * far as it was filled.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Holder pattern
            ViewHolder holder = null;
            try {
                // A recycled row reuses the ViewHolder stored in its tag, so findViewById runs
                // only when a row is first inflated.
                if (convertView == null) {
                    convertView = inflater.inflate(itemLayoutResId, null, false);
                    holder = new ViewHolder();
                    holder.author = convertView.findViewById(R.id.conversationauthor);
                    holder.time = convertView.findViewById(R.id.conversationtime);
                    holder.title = convertView.findViewById(R.id.conversationtitle);
                    holder.shortContent = convertView.findViewById(R.id.shortcontent);
                    holder.userIcon = convertView.findViewById(R.id.usericon);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                Conversation conversation = conversations.get(position);

                //user icon
                String userUrl = null;
                String userName = null;
                // Author details come from conversation.users, keyed by the author value. The
                // username entry is held as a byte array and decoded with the platform default
                // charset. When a key is missing, the default avatar and the raw author value are
                // used instead.
                if (conversation.users != null) {
                    if (conversation.users.containsKey(conversation.author)) {
                        HashMap userData = (HashMap) conversation.users.get(conversation.author);
                        if (userData.containsKey("icon_url"))
                            userUrl = (String) userData.get("icon_url");
                        if (userData.containsKey("username"))
                            userName = new String((byte[]) userData.get("username"));
                    }
                }
                if (userUrl != null && userUrl.length() > 0) {
                    Uri uri = Uri.parse(userUrl);
                    // Passing the old controller lets Fresco reuse it when a recycled row's icon
                    // gets a new URI; animated images play on their own.
                    PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder().setUri(uri);
                    builder.setAutoPlayAnimations(true);
                    builder.setOldController(holder.userIcon.getController());
                    DraweeController controller = builder.build();
                    holder.userIcon.setController(controller);
                } else {
                    // The default avatar is set explicitly so a recycled row does not keep the
                    // previous author's image.
                    if (appContext.themeManager.isDarkTheme()) {
                        holder.userIcon.setImageResource(R.drawable.default_avatar_dark);
                    } else {
                        holder.userIcon.setImageResource(R.drawable.default_avatar_light);
                    }
                }

                holder.author.setText(userName != null ? userName : conversation.author);
                // A date from today shows only a time and older dates show a date, both in the
                // device's default time zone.
                if (conversation.date != null) {
                    holder.time.setVisibility(View.VISIBLE);
                    if (DateUtils.isSameDay(conversation.date, new Date())) {
                        holder.time.setText(DateUtils.formatTime(appContext, conversation.date,
                                TimeZone.getDefault()));
                    } else {
                        holder.time.setText(DateUtils.formatDate(appContext,
                                conversation.date, TimeZone.getDefault()));
                    }
                } else {
                    // The text is cleared so a recycled row does not keep another conversation's
                    // time.
                    holder.time.setVisibility(View.VISIBLE);
                    holder.time.setText("");
                }

                // Colours are reapplied on every bind, so a row always matches the current theme.
                if (appContext.themeManager.isDarkTheme()) {
                    holder.title.setTextColor(appContext.getResources()
                            .getColor(R.color.theme_dark_title));
                    holder.time.setTextColor(appContext.getResources()
                            .getColor(R.color.theme_dark_footer));
                    holder.author.setTextColor(appContext.getResources()
                            .getColor(R.color.theme_dark_footer));
                    holder.shortContent.setTextColor(appContext.getResources()
                            .getColor(R.color.theme_dark_footer));
                } else {
                    holder.title.setTextColor(appContext.getResources()
                            .getColor(R.color.theme_light_title));
                    holder.time.setTextColor(appContext.getResources()
                            .getColor(R.color.theme_light_footer));
                    holder.author.setTextColor(appContext.getResources()
                            .getColor(R.color.theme_light_footer));
                    holder.shortContent.setTextColor(appContext.getResources()
                            .getColor(R.color.theme_light_footer));
                }

                // Visibility is set in both branches because a recycled row may carry the other
                // state.
                if (conversation.title != null
                        && conversation.title.length() > 0) {
                    holder.title.setVisibility(View.VISIBLE);
                    holder.title.setText(conversation.title);
                } else {
                    holder.title.setVisibility(View.GONE);
                }

            } catch (Exception ex) {
                Logger.logException(ex);
            }

            return convertView;
        }

    }

    /**
     * Caches one row's child views in the row's tag.
     */
    public class ViewHolder {
        public TextView title;
        public SimpleDraweeView userIcon;
        public TextView author;
        public TextView shortContent;
        public TextView time;
    }

    /**
     * Fades the progress bar out, and ProgressFadeListener sets it GONE when the fade ends.
     * Nothing happens once the fragment has no view, and other failures are logged.
     */
    public final void fadeOutProgress() {
        try {
            if (getView() != null) {
                ProgressBar progressBar = getView().findViewById(R.id.progress);
                Animation animationFadeOut = AnimationUtils.loadAnimation(getActivity(),
                        R.anim.fade_out_fast);
                animationFadeOut.setAnimationListener(new ProgressFadeListener(progressBar));
                progressBar.startAnimation(animationFadeOut);
            }
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    /**
     * Holds the bar being faded so it can be set GONE, which also removes it from layout, when the
     * animation ends.
     */
    public class ProgressFadeListener implements Animation.AnimationListener {
        public ProgressBar progressBar;

        public ProgressFadeListener(ProgressBar progressBar) {
            super();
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

    /**
     * Called from onPreExecute; when there is no view the lookup throws, and the exception is
     * logged.
     */
    public final void showProgressView() {
        try {
            getView().findViewById(R.id.progress).setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    /**
     * These private accessors are how the scroll listener and ConversationLoadTask read and change
     * the shared paging state.
     */
    private boolean isMoreAvailable() {
        return hasMore;
    }

    private View getFooterView() {
        return footerView;
    }

    private void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    private TextView getEmptyView() {
        return emptyView;
    }

    private int getPage() {
        return page;
    }

    /**
     * Called only from onPostExecute after a successful load, so page names the last page received
     * until a reload resets it.
     */
    private void incrementPage() {
        this.page++;
    }

    private void showProgress() {
        showProgressView();
    }

    private void hideProgress() {
        fadeOutProgress();
    }

    private boolean isLoading() {
        return loading;
    }

    private void setLoading(boolean loading) {
        this.loading = loading;
    }

    private ConversationLoadTask getLoadTask() {
        return loadTask;
    }

    private void setLoadTask(ConversationLoadTask loadTask) {
        this.loadTask = loadTask;
    }

    private long getModuleId() {
        return moduleId;
    }

    private int getPageSize() {
        return pageSize;
    }

    private ListView getListView() {
        return listView;
    }

    private ConversationAdapter getAdapter() {
        return adapter;
    }

    private void setAdapter(ConversationAdapter adapter) {
        this.adapter = adapter;
    }
}
