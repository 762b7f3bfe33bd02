/*
 * Plays one media URI with ExoPlayer and adds playback extras through the options menu.
 * onCreateView builds the player view and a new player and starts playback. The menu wires a cast
 * button limited to remote-playback routes, and "more" opens a MenuBottomSheetDialog whose taps go
 * to ExoMenuClickListener. That listener calls back into showSleepTimer, showPlaybackSpeed and
 * enterPictureInPicture. The sleep timer is a single Runnable posted on a main-thread Handler, so
 * it is replaced or cancelled by removing it, and it is removed again before the player is
 * released in onDestroy.
 */
package com.wellaren.fragment;

import android.app.PictureInPictureParams;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.mediarouter.app.MediaRouteActionProvider;
import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaRouteSelector;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.malayalam.cookbook.recipes.R;
import com.wellaren.activity.MenuBottomSheetDialog;

import app.clicks.ExoMenuClickListener;

/**
 * Plays the media at ARG_MEDIA_URI. Its menu holds the cast button and "more", which opens the
 * sheet of the sleep timer, the playback speed and picture-in-picture.
 */
public class ExoMediaPlayerFragment extends Fragment {
    public SimpleExoPlayer player;
    /**
     * A main-looper handler runs sleep on the UI thread, the same thread the player is used from.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Pausing, rather than stopping, keeps the position and the loaded media, so playback can
     * resume from the same point.
     */
    public final Runnable sleep = new Runnable() {
        @Override
        public void run() {
            player.pause();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // called.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        PlayerView playerView = new PlayerView(getActivity());
        // A new player is built each time the view is created; onDestroy releases it.
        player = new SimpleExoPlayer.Builder(getActivity()).build();
        playerView.setPlayer(player);
        // The arguments must hold a Uri parcelable under ARG_MEDIA_URI.
        player.setMediaItem(MediaItem.fromUri((Uri) getArguments().getParcelable("ARG_MEDIA_URI")));
        player.prepare();
        // play() sets playWhenReady, so sound starts once prepare has loaded enough of the media.
        player.play();
        return playerView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The pending timer is cancelled first, so it can never pause a player that has already
        // been released.
        handler.removeCallbacks(sleep);
        player.release();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.exo_media_player_option_menu, menu);
        // The cast menu item must carry a MediaRouteActionProvider, or this cast fails.
        MediaRouteActionProvider provider = (MediaRouteActionProvider) MenuItemCompat.getActionProvider(menu.findItem(R.id.menu_cast));
        // Only routes that accept remote playback control are offered by the cast button.
        provider.setRouteSelector(new MediaRouteSelector.Builder()
                .addControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK).build());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_more) {
            MenuBottomSheetDialog dialog = new MenuBottomSheetDialog(getActivity(), R.menu.exo_media_player_sheet_menu);
            // The listener gets both the fragment and the dialog, so it can call this fragment's
            // methods and close the sheet.
            dialog.sheet.onMenuItemClickListener = new ExoMenuClickListener(this, dialog);
            dialog.show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Pauses playback once the chosen time is up; a new choice, or off, replaces the running timer.
     */
    public void showSleepTimer() {
        final String[] minutes = getResources().getStringArray(R.array.sleep_timer_minutes);
        // The list is one longer than the minutes array because row 0 is "off". For example,
        // tapping row 2 uses minutes[1]; a value of "15" would post the pause 15 × 60 000 = 900
        // 000 ms later.
        String[] choices = new String[minutes.length + 1];
        choices[0] = getString(R.string.sleep_timer_off);
        for (int i = 0; i < minutes.length; i++) {
            choices[i + 1] = getString(R.string.sleep_timer_choice, minutes[i]);
        }
        new AlertDialog.Builder(requireActivity()).setTitle(R.string.sleep_timer)
                .setItems(choices, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Any running timer is removed before anything else, so each choice, off
                        // included, leaves at most one pending pause.
                        handler.removeCallbacks(sleep);
                        if (which > 0) {
                            // Every minutes entry must parse as a long, or the tap throws.
                            handler.postDelayed(sleep, Long.parseLong(minutes[which - 1]) * DateUtils.MINUTE_IN_MILLIS);
                        }
                    }
                }).show();
    }

    public void showPlaybackSpeed() {
        final String[] speeds = getResources().getStringArray(R.array.playback_speeds);
        new AlertDialog.Builder(requireActivity()).setTitle(R.string.playback_speed)
                .setItems(speeds, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The label shown is the value used: each playback_speeds entry must parse
                        // as a float, such as "2" for double speed.
                        player.setPlaybackSpeed(Float.parseFloat(speeds[which]));
                    }
                }).show();
    }

    public void enterPictureInPicture() {
        // Picture-in-picture came with Android 8.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            requireActivity().enterPictureInPictureMode(new PictureInPictureParams.Builder().build());
        }
    }
}
