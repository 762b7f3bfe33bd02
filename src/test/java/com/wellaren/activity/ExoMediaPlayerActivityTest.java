/*
 * Robolectric tests of the media player and of MenuSheet. The first test writes a short WAV file,
 * opens ExoMediaPlayerActivity on it and drives the "more" sheet row by row: sleep timer, playback
 * speed, then picture-in-picture. After each row it checks that the sheet closed and that the
 * player or activity changed. The second test puts a MenuSheet in a bare activity and checks long
 * presses through ItemClickSupport.
 */
package com.wellaren.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.malayalam.cookbook.recipes.R;
import com.wellaren.fragment.ExoMediaPlayerFragment;

import app.clicks.ItemClickSupport;
import lib.ui.menu.sheet.MenuSheet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExoMediaPlayerActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    ExoMediaPlayerActivity activity;

    /** A second of silence, as 8 kHz 8-bit mono WAV. */
    Uri media() throws Exception {
        File file = folder.newFile("silence.wav");
        // 44 header bytes plus 8000 one-byte samples; at 8000 samples a second, that is the one
        // second.
        ByteBuffer wav = ByteBuffer.allocate(44 + 8000).order(ByteOrder.LITTLE_ENDIAN);
        // The header fields are the standard WAV ones in little-endian order. The RIFF size counts
        // the bytes after its first 8, that is 36 header bytes plus 8000 data bytes. The format
        // fields are PCM, one channel, 8000 Hz, 8000 bytes a second, 1-byte frames and 8 bits per
        // sample.
        wav.put("RIFF".getBytes()).putInt(36 + 8000).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes()).putInt(8000);
        FileOutputStream out = new FileOutputStream(file);
        out.write(wav.array());
        out.close();
        return Uri.fromFile(file);
    }

    /** Opens the sheet from the "more" item and taps its row; returns the dialog the row opened. */
    AlertDialog tapSheetRow(int row) {
        shadowOf(activity).clickMenuItem(R.id.menu_more);
        MenuBottomSheetDialog sheet = (MenuBottomSheetDialog) ShadowDialog.getLatestDialog();
        // Idling lets the RecyclerView lay out its rows, so getChildAt finds the row.
        shadowOf(Looper.getMainLooper()).idle();
        sheet.sheet.getChildAt(row).performClick();
        // Idling again runs whatever the tap posted before the sheet's state is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(sheet.isShowing());
        // Null is returned when the latest dialog is not an AlertDialog, as with the
        // picture-in-picture row.
        return ShadowDialog.getLatestDialog() instanceof AlertDialog ? (AlertDialog) ShadowDialog.getLatestDialog() : null;
    }

    @Test
    public void sheetRowsCloseTheSheetThenSetTheTimerTheSpeedAndPictureInPicture() throws Exception {
        // The media URI arrives as the data of an ACTION_VIEW intent, and the activity puts the
        // player fragment in android.R.id.content.
        activity = Robolectric.buildActivity(ExoMediaPlayerActivity.class, new Intent(Intent.ACTION_VIEW, media())).setup().get();
        ExoMediaPlayerFragment player = (ExoMediaPlayerFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertTrue(player.player.getPlayWhenReady());

        // Row 0 is the sleep timer; list item 2 is the second timer value, because item 0 is
        // "off". The two waits expect that value to fall due after 14 minutes but within 16.
        tapSheetRow(0).getListView().performItemClick(null, 2, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(14));
        assertTrue(player.player.getPlayWhenReady());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertFalse(player.player.getPlayWhenReady());

        // Row 1 is the speed list; its fourth entry is expected to parse as 2.
        tapSheetRow(1).getListView().performItemClick(null, 3, 0);
        assertEquals(2f, player.player.getPlaybackParameters().speed, 0f);

        tapSheetRow(2);
        assertTrue(activity.isInPictureInPictureMode());
    }

    @Test
    public void longClickOnASheetRowReportsItsPositionUntilTheListenerIsCleared() {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // The sheet is built outside any dialog, so only its own wiring is tested.
        MenuSheet sheet = new MenuSheet(host, R.menu.exo_media_player_sheet_menu);
        final int[] pressed = {-1};
        // ItemClickSupport.from is used on a sheet that already set up tap handling; a long-press
        // listener is added next to it.
        ItemClickSupport.from(sheet).setOnItemLongClickListener(new ItemClickSupport.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(RecyclerView recyclerView, int position, View v) {
                pressed[0] = position;
                return true;
            }
        });
        host.setContentView(sheet);
        shadowOf(Looper.getMainLooper()).idle();
        // performLongClick returns true because the listener consumed the press, and it records
        // row 2's position.
        assertTrue(sheet.getChildAt(2).performLongClick());
        assertEquals(2, pressed[0]);

        ItemClickSupport.from(sheet).setOnItemLongClickListener(null);
        // Once the listener is cleared, the long press is no longer handled.
        assertFalse(sheet.getChildAt(1).performLongClick());
    }
}
