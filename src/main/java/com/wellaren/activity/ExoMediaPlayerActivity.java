/*
 * Hosts one ExoMediaPlayerFragment over the whole content area and hands it the intent's data URI.
 */
package com.wellaren.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.wellaren.fragment.ExoMediaPlayerFragment;

/**
 * Plays the video or audio that a VIEW intent names.
 */
public class ExoMediaPlayerActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the fragment manager restores the fragment itself; adding it again
        // would stack two players.
        if (savedInstanceState == null) {
            Bundle bundle = new Bundle();
            // Null when the intent carries no data.
            bundle.putParcelable("ARG_MEDIA_URI", getIntent().getData());
            Fragment fragment = new ExoMediaPlayerFragment();
            fragment.setArguments(bundle);
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }
}
