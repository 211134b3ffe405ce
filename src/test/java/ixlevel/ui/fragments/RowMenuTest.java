/*
 * Exercises the menu strip that a row's More button opens: share, set as, rename on both tabs,
 * overflow into a More dialog at narrow widths, relayout, and item names. Each test adds files
 * through ListHost and starts MainActivity on a tab. It then works through tapRowMenu and rename,
 * which click strip items and idle the main looper so that dialogs and toasts are in place before
 * the checks.
 */
package ixlevel.ui.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import ixlevel.AppHost;
import ixlevel.audio.database.AudioRecordMetadata;
import ixlevel.media.audiorecorder.R;
import ixlevel.ui.activities.MainActivity;
import ixlevel.ui.adapters.MenuItemHelper;

import static ixlevel.ui.fragments.ListHost.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RowMenuTest {

    @Before
    public void setUp() {
        AppHost.start();
    }

    /** Share hands the recording's file to a chooser. */
    @Test
    public void shareOffersTheFileThroughAChooser() throws Exception {
        AudioRecordMetadata item = addRecording("a.wav", 1000, 0.2);
        MainActivity activity = start(0).get();
        tapRowMenu(activity, 0, 0, "Share");

        // Share starts a chooser whose EXTRA_INTENT carries the send intent; its stream must be
        // the file Uri of the recording's path.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(new File(item.filePath)), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /** Set as ringtone, alarm or notification copies the file to that system folder and flags its media row. */
    @Test
    public void setAsCopiesTheFileToTheSystemFolderWithTheMatchingFlag() throws Exception {
        AudioRecordMetadata item = addRecording("a.wav", 1000, 0.2);
        MainActivity activity = start(0).get();
        // Each entry is {choice label, public folder, media store flag column}; index i is both
        // the choice's position in the dialog and the flag column expected to read 1.
        String[][] options = {
                {"Ringtone", Environment.DIRECTORY_RINGTONES, "is_ringtone"},
                {"Alarm", Environment.DIRECTORY_ALARMS, "is_alarm"},
                {"Notification", Environment.DIRECTORY_NOTIFICATIONS, "is_notification"}};
        for (int i = 0; i < options.length; i++) {
            // Each pass opens the strip anew and picks the i-th choice from the Set as dialog.
            tapRowMenu(activity, 0, 0, "Set as");
            AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(options[i][0], choices.getListView().getItemAtPosition(i));
            shadowOf(choices).clickOnItem(i);
            // The copy runs behind a progress dialog, and waiting for it to close waits for the
            // copy and its media row.
            ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
            AppHost.waitFor(() -> !progress.isShowing());

            // The copy keeps the recording's file name inside the chosen public folder.
            File copy = new File(Environment.getExternalStoragePublicDirectory(options[i][1]), "a.wav");
            assertArrayEquals(Files.readAllBytes(new File(item.filePath).toPath()), Files.readAllBytes(copy.toPath()));
            // The media row is matched by the copy's path in _data.
            try (Cursor row = app().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    new String[] {"is_ringtone", "is_alarm", "is_notification"}, "_data=?",
                    new String[] {copy.getAbsolutePath()}, null)) {
                assertTrue(row.moveToFirst());
                for (int flag = 0; flag < 3; flag++) {
                    // For Alarm, i = 1, the row must read 0, 1, 0; the flag name labels any
                    // failure.
                    assertEquals(options[i][2], flag == i ? 1 : 0, row.getInt(flag));
                }
            }
        }
    }

    /** Rename moves the file and updates its row; a name already taken is refused. */
    @Test
    public void renameMovesTheFileAndUpdatesTheRowButRefusesATakenName() throws Exception {
        // a.wav is newer, so it is row 0 and taken.wav is row 1.
        AudioRecordMetadata item = addRecording("a.wav", 2000, 0.2);
        addRecording("taken.wav", 1000, 0.2);
        MainActivity activity = start(0).get();
        File dir = new File(item.filePath).getParentFile();

        // The dialog takes a bare name and the file keeps its .wav ending, so "b" becomes b.wav in
        // the same folder.
        rename(activity, 0, 0, "b");
        File renamed = new File(dir, "b.wav");
        assertTrue(renamed.exists());
        assertFalse(new File(item.filePath).exists());
        // The names are listed in _id order, so a's row, now b.wav, stays first.
        AppHost.waitFor(() -> column(recordings(), "name").equals(Arrays.asList("b.wav", "taken.wav")));
        assertEquals(renamed.getAbsolutePath(), column(recordings(), "path").get(0));

        // The renamed row keeps its timestamp and is still row 0; "taken" would collide with
        // taken.wav.
        rename(activity, 0, 0, "taken");
        assertEquals("A file with this name already exists.", ShadowToast.getTextOfLatestToast());
        // After the refusal, the file and both table rows are unchanged.
        assertTrue(renamed.exists());
        assertEquals(Arrays.asList("b.wav", "taken.wav"), column(recordings(), "name"));
    }

    /** A rename on the Files tab changes the media store row, not the recordings table. */
    @Test
    public void filesTabRenameChangesTheMediaStoreRowAndNotTheRecordings() throws Exception {
        // The recording lets the test show that a rename on the Files tab leaves the recordings
        // table untouched.
        addRecording("mine.wav", 1000, 0.2);
        Uri media = addMedia("song.wav", 100, 0.2);
        MainActivity activity = start(1).get();

        rename(activity, 1, 0, "tune");
        // The new path is built next to the media row's current file, so the row must already
        // point at tune.wav.
        File renamed = new File(new File(column(media, "_data").get(0)).getParentFile(), "tune.wav");
        assertTrue(renamed.exists());
        assertEquals(Collections.singletonList(renamed.getAbsolutePath()), column(media, "_data"));
        assertEquals(Collections.singletonList("tune.wav"), column(media, "_display_name"));
        assertEquals(Collections.singletonList("mine.wav"), column(recordings(), "name"));
    }

    /** A narrow row shows fewer strip items and a More item whose list runs the rest, here Rename. */
    @Test
    @Config(qualifiers = "w240dp")
    public void aNarrowRowOffersTheRestOfItsMenuUnderMore() throws Exception {
        addRecording("a.wav", 1000, 0.2);
        MainActivity activity = start(0).get();
        // At 240dp the row fits fewer items. Tapping More also opens the overflow dialog, which is
        // read below.
        tapRowMenu(activity, 0, 0, "More");
        // The strip shows three items and then More, and the remaining two go into the dialog.
        assertEquals(Arrays.asList("Filter", "Convert", "Share", "More"), strip(list(activity, 0).getChildAt(0)));

        AlertDialog more = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Arrays.asList("Set as", "Rename"), Arrays.asList(
                more.getListView().getItemAtPosition(0), more.getListView().getItemAtPosition(1)));
        // The second overflow entry is Rename, and its dialog starts with the file name without
        // its extension.
        shadowOf(more).clickOnItem(1);
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Rename", shadowOf(rename).getTitle());
        assertEquals("a", ((EditText) rename.findViewById(R.id.dialog_rename_name_edit)).getText().toString());
    }

    /** A row laid out at another width and back shows its strip once, not the old items beside the new. */
    @Test
    public void aRowMadeNarrowAndWideAgainShowsOneStrip() throws Exception {
        addRecording("a.wav", 1000, 0.2);
        MainActivity activity = start(0).get();
        View row = list(activity, 0).getChildAt(0);
        int width = row.getWidth();
        // Laying the row out at half width and back must rebuild the strip rather than add to it;
        // at full width all five items fit.
        row.layout(0, 0, width / 2, row.getHeight());
        row.layout(0, 0, width, row.getHeight());
        assertEquals(Arrays.asList("Filter", "Convert", "Share", "Set as", "Rename"), strip(row));
    }

    /** Each menu id is named by its own title, delete too; only the More id gets "More". */
    @Test
    public void eachMenuIdIsNamedByItsTitle() {
        // Delete is named by its own title, and only the More id yields "More".
        assertEquals("Delete", MenuItemHelper.getMenuItemNameById(app(), MenuItemHelper.MENU_ID_DELETE));
        assertEquals("More", MenuItemHelper.getMenuItemNameById(app(), MenuItemHelper.MENU_ID_MORE));
    }
}
