/*
 * Hosts one bottom-bar list inside its own child fragment manager, so each list keeps its own back
 * stack. On first creation it adds either a ForumBrowseFragment in the browse frame or a
 * ForumTopicFragment in the topic frame, passing on its own arguments unchanged. Fragments that
 * ForumBrowseFragment opens later replace whatever is in the browse frame.
 */
package com.wellaren.fragment.forum;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.malayalam.cookbook.recipes.R;

/**
 * Hosts one list of the bottom bar and the forums opened from it, on its own back stack: forum
 * trees in the browse frame, which lies above the topic frame.
 */
public class ForumRootFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.forum_root, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // After a restore the child fragment manager re-adds the saved children itself; adding
        // again here would stack a second list on top.
        if (savedInstanceState == null) {
            // The forums button names a forum to browse; the other lists start with their topics.
            boolean browse = getArguments().containsKey("ForumId");
            Fragment first = browse ? new ForumBrowseFragment() : new ForumTopicFragment();
            // The child gets the very same arguments, so the keys given to the root must be the
            // keys that child reads.
            first.setArguments(getArguments());
            getChildFragmentManager().beginTransaction()
                    .add(browse ? R.id.forum_browse_root_frame : R.id.forum_topic_root_frame, first).commit();
        }
    }
}
