/*
 * Routes taps from the media player's bottom-sheet menu to the player fragment. Each click first
 * closes the sheet if it is still showing. It then compares the item id with the timer, speed and
 * picture-in-picture entries and calls the matching fragment action.
 */
package app.clicks;

import android.view.MenuItem;

import com.wellaren.activity.MenuBottomSheetDialog;
import com.wellaren.fragment.ExoMediaPlayerFragment;
import com.malayalam.cookbook.recipes.R;

import lib.ui.menu.sheet.MenuSheet;

public class ExoMenuClickListener implements MenuSheet.OnMenuItemClickListener {
    public final ExoMediaPlayerFragment fragment;
    public final MenuBottomSheetDialog dialog;

    public ExoMenuClickListener(ExoMediaPlayerFragment fragment, MenuBottomSheetDialog dialog) {
        this.fragment = fragment;
        this.dialog = dialog;
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // The sheet is closed for every item, including one whose id matches none of the checks
        // below.
        if (dialog.isShowing())
            dialog.dismiss();

        if (menuItem.getItemId() == R.id.menu_exo_media_player_timer) {
            fragment.showSleepTimer();
            return true;
        }
        if (menuItem.getItemId() == R.id.menu_exo_media_player_speed) {
            fragment.showPlaybackSpeed();
            return true;
        }

        if (menuItem.getItemId() == R.id.menu_exo_media_player_pip) {
            fragment.enterPictureInPicture();
        }
        // Unmatched ids still report the click as handled, so this listener consumes every item it
        // receives.
        return true;
    }
}
