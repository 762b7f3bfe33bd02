/*
 * Shows one ForumTopicFragment in search mode over the whole content area and opens chosen topics
 * the way the main screen does.
 */
package com.wellaren.activity.forum;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.wellaren.activity.MainActivity;
import com.wellaren.fragment.forum.ForumTopicFragment;

import app.core.constant.Constants;

/**
 * Lists the topics that match ARG_SEARCH_QUERY in the forum module ARG_MODULE_ID.
 */
public class ForumSearchActivity extends AppCompatActivity implements ForumTopicFragment.OnTopicSelectedListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the list, so it is added only once.
        if (savedInstanceState == null) {
            // Copies every intent extra, so the query and module id reach the fragment under the
            // keys they came with.
            Bundle bundle = new Bundle(getIntent().getExtras());
            bundle.putSerializable("ARG_DISPLAY_MODE", Constants.DisplayMode.Search);
            Fragment fragment = new ForumTopicFragment();
            fragment.setArguments(bundle);
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }

    @Override
    public void onTopicSelected(Long moduleId, String forumId, String topicId) {
        MainActivity.viewTopic(this, moduleId, forumId, topicId);
    }
}
