/*
 * Shows the direct sub-forums of one forum as a plain list, and opens a tapped forum one level
 * deeper in the root fragment's browse frame. The view is built afresh each time and filled by a
 * BackgroundTask that loads the module's whole forum list and keeps only the rows whose parentId
 * matches this fragment's forum. forums and the adapter's names are filled together, so a list
 * position indexes both. openForum then reads the module's cached tree to choose between another
 * browse list and a topic list, and pushes it on the parent's child back stack.
 */
package com.wellaren.fragment.forum;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.malayalam.cookbook.recipes.R;
import com.wellaren.context.ApplicationContext;

import app.core.common.BackgroundTask;
import app.core.constant.Constants;
import app.core.model.forum.Forum;
import app.core.util.DisplayUtils;
import app.core.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the sub-forums of one forum ("-1" for the root). A tapped forum opens in the browse frame
 * on the parent's back stack: its own sub-forums when it has some or takes no topics, else its
 * topics.
 */
public class ForumBrowseFragment extends Fragment {
    public ApplicationContext appContext;
    public long moduleId;
    public String forumId;
    public ListView listView;
    public List<Forum> forums;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The ModuleId and ForumId keys are the ones ForumRootFragment passes on from its own
        // arguments and the ones openForum writes, so all three places must agree.
        appContext = (ApplicationContext) getActivity().getApplicationContext();
        moduleId = getArguments().getLong("ModuleId");
        forumId = getArguments().getString("ForumId");
        // The view is made again when the back stack returns here; so is its list.
        forums = new ArrayList<Forum>();
        // The app bar search box is the topic lists'; it is hidden here, also when Back returns.
        getActivity().findViewById(R.id.app_bar_search).setVisibility(View.GONE);

        listView = new ListView(getActivity());
        // The background follows the theme, matching the dark or light card layout chosen for the
        // rows.
        listView.setBackgroundColor(getResources().getColor(appContext.themeManager.isDarkTheme()
                ? R.color.main_background_dark : R.color.main_background_light));
        // The first row starts below the app bar, as the topic list's header does.
        TypedValue actionBarSize = new TypedValue();
        getActivity().getTheme().resolveAttribute(androidx.appcompat.R.attr.actionBarSize, actionBarSize, true);
        // The top padding is the theme's action bar height in pixels plus 54 dp.
        listView.setPadding(0, TypedValue.complexToDimensionPixelSize(actionBarSize.data, getResources().getDisplayMetrics())
                + DisplayUtils.dpToPx(appContext, 54), 0, 0);
        // With clipping off, rows scroll up through the padded space instead of being cut off at
        // its edge.
        listView.setClipToPadding(false);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list has no header, so the tapped position is the index into forums
                // directly.
                openForum(forums.get(position));
            }
        });

        new BackgroundTask<Void, Void, List<Forum>>() {
            @Override
            public List<Forum> doInBackground(Void... params) {
                try {
                    // The whole module's forums are fetched; filtering to this level happens in
                    // onPostExecute.
                    return appContext.forumManager.getForums(moduleId);
                } catch (Exception ex) {
                    Logger.logException(ex);
                    // Null is the failure signal for onPostExecute; the exception itself is only
                    // logged.
                    return null;
                }
            }

            @Override
            public void onPostExecute(List<Forum> all) {
                // The user may have left before the load ends; a detached fragment has no context,
                // and getString would throw.
                if (!isAdded())
                    return;
                if (all == null) {
                    Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
                    return;
                }
                List<String> names = new ArrayList<String>();
                for (Forum forum : all) {
                    // Only direct children of forumId are kept: the root list passes "-1", which
                    // matches the top-level forums' parentId.
                    if (forum.parentId.equals(forumId)) {
                        forums.add(forum);
                        names.add(forum.name);
                    }
                }
                // names and forums were filled in the same loop, so row n shows the name of
                // forums.get(n).
                listView.setAdapter(new ArrayAdapter<String>(getActivity(), appContext.themeManager.isDarkTheme()
                        ? R.layout.forum_browse_item_card_dark : R.layout.forum_browse_item_card_light, R.id.title, names));
            }
        }.execute();
        return listView;
    }

    public void openForum(Forum forum) {
        boolean hasSubForums = false;
        // The scan reads the module's cached forum tree rather than this list's filtered rows,
        // because the children of the tapped forum were filtered out here.
        for (Forum f : appContext.forumManager.getModule(moduleId).forums) {
            // OR-ing keeps the flag true once any child is found; the loop still checks every
            // forum.
            hasSubForums |= f.parentId.equals(forum.id);
        }
        Fragment next;
        Bundle bundle = new Bundle();
        // A forum marked subOnly opens as a forum list even when it has no children, so that list
        // is empty.
        if (hasSubForums || forum.subOnly) {
            next = new ForumBrowseFragment();
            bundle.putString("ForumId", forum.id);
            bundle.putLong("ModuleId", moduleId);
        } else {
            next = new ForumTopicFragment();
            bundle.putString("ARG_FORUM_ID", forum.id);
            bundle.putLong("ARG_MODULE_ID", moduleId);
            // Browse mode tells the topic list that it shows one forum's topics.
            bundle.putSerializable("ARG_DISPLAY_MODE", Constants.DisplayMode.Browse);
        }
        next.setArguments(bundle);
        // The transaction goes through the parent's child manager, so Back pops it and the parent
        // shows this list again in the same frame.
        getParentFragment().getChildFragmentManager().beginTransaction()
                .replace(R.id.forum_browse_root_frame, next).addToBackStack(null).commit();
    }
}
