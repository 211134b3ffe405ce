/*
 * Tests the Recordings tab, tab 0: the listing and its sort order across recreation, and deleting
 * several picked rows. Recordings are added as WAV files plus database rows before MainActivity
 * starts and are read back through the rows the list shows, the recordings table and the files on
 * disk.
 */
package ixlevel.ui.fragments;

import android.app.AlertDialog;
import android.view.ActionMode;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import ixlevel.AppHost;
import ixlevel.audio.database.AudioRecordMetadata;
import ixlevel.media.audiorecorder.P;
import ixlevel.media.audiorecorder.R;
import ixlevel.ui.activities.MainActivity;

import static ixlevel.ui.fragments.ListHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecordingListTest {

    @Before
    public void setUp() {
        AppHost.start();
    }

    /** The recordings are listed newest first; a sort order picked from the menu re-sorts them and is kept. */
    @Test
    public void recordingsAreListedAndTheChosenOrderIsKept() throws Exception {
        // The arguments are name, timestamp and seconds. A longer WAV is larger, so by size c (0.1
        // s) < b (0.2 s) < a (0.5 s).
        addRecording("b.wav", 3000, 0.2);
        addRecording("a.wav", 1000, 0.5);
        addRecording("c.wav", 2000, 0.1);
        ActivityController<MainActivity> controller = start(0);
        // Newest first by timestamp: b at 3000, c at 2000, a at 1000.
        assertEquals(Arrays.asList("b.wav", "c.wav", "a.wav"), names(controller.get(), 0));

        shadowOf(controller.get()).clickMenuItem(R.id.sort_recording_list);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView choices = dialog.getListView();
        // The six choices follow the adapter's order codes, so position 3 is smallest first.
        assertEquals(6, choices.getCount());
        assertEquals("Smallest first", choices.getItemAtPosition(3));
        shadowOf(dialog).clickOnItem(3);
        assertEquals(Arrays.asList("c.wav", "b.wav", "a.wav"), names(controller.get(), 0));
        // The pick is stored in preferences as well as applied to the list.
        assertEquals(P.SORT_ORDER_SIZE_ASEC, P.getRecordingListSortOrder(app()));

        controller.recreate();
        // Recreation builds new fragments that reload from the database, so the three rows must
        // arrive before their order is read.
        AppHost.waitFor(() -> list(controller.get(), 0).getCount() == 3);
        assertEquals(Arrays.asList("c.wav", "b.wav", "a.wav"), names(controller.get(), 0));
    }

    /** Rows picked by their icons and deleted from the action mode lose their files and rows. */
    @Test
    public void deletingPickedRecordingsRemovesTheirFilesAndRows() throws Exception {
        // Timestamps put a, b and c in that order newest first, so child 0 is a and child 2 is c.
        AudioRecordMetadata a = addRecording("a.wav", 3000, 0.2);
        AudioRecordMetadata b = addRecording("b.wav", 2000, 0.2);
        AudioRecordMetadata c = addRecording("c.wav", 1000, 0.2);
        MainActivity activity = start(0).get();
        ListView list = list(activity, 0);
        // A tap on a row's icon frame picks that row. The list's multi-choice action mode is then
        // read through reflection because the field is not public.
        list.getChildAt(0).findViewById(R.id.list_item_icon_frame).performClick();
        list.getChildAt(2).findViewById(R.id.list_item_icon_frame).performClick();

        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        mode.getMenu().performIdentifierAction(R.id.delete_menu, 0);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The title counts the picked rows.
        assertEquals("Delete 2 recordings", shadowOf(confirm).getTitle());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The delete finishes asynchronously, so the test waits for the list to show only the
        // unpicked row.
        AppHost.waitFor(() -> names(activity, 0).equals(Collections.singletonList("b.wav")));
        assertEquals(Collections.singletonList("b.wav"), column(recordings(), "name"));
        assertFalse(new File(a.filePath).exists());
        // The unpicked b keeps its file, while both picked files are gone.
        assertTrue(new File(b.filePath).exists());
        assertFalse(new File(c.filePath).exists());
    }
}
