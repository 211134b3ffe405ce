/*
 * Checks that the Files tab's sort order survives recreating the activity, and that choosing it
 * leaves the recordings list's stored order alone. Media rows are added through ListHost before
 * the activity starts, so the first load lists them newest first by date added.
 */
package ixlevel.ui.fragments;

import android.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import ixlevel.AppHost;
import ixlevel.media.audiorecorder.P;
import ixlevel.media.audiorecorder.R;
import ixlevel.ui.activities.MainActivity;

import static ixlevel.ui.fragments.ListHost.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FileListTest {

    @Before
    public void setUp() {
        AppHost.start();
    }

    /**
     * The Files tab lists the device's audio newest first; sorted by name from its
     * menu, it stays sorted by name after the fragment is made again, while the recordings keep theirs.
     */
    @Test
    public void filesListSortedByNameStaysSortedByNameAfterTheFragmentIsMadeAgain() throws Exception {
        // The arguments are name, date added in seconds and length; b is the newest and a the
        // oldest.
        addMedia("b.mp3", 300, 0.2);
        addMedia("c.wav", 200, 0.1);
        addMedia("a.m4a", 100, 0.3);
        ActivityController<MainActivity> controller = start(1);
        assertEquals(Arrays.asList("b.mp3", "c.wav", "a.m4a"), names(controller.get(), 1));

        shadowOf(controller.get()).clickMenuItem(R.id.sort_menu);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Position 5 is name A-Z, the same code the adapter uses for that order.
        assertEquals("Name (A-Z)", dialog.getListView().getItemAtPosition(5));
        shadowOf(dialog).clickOnItem(5);
        assertEquals(Arrays.asList("a.m4a", "b.mp3", "c.wav"), names(controller.get(), 1));

        controller.recreate();
        // The recreated fragment reloads its rows, so the test waits for all three before reading
        // names, which would otherwise read a shorter list.
        AppHost.waitFor(() -> list(controller.get(), 1).getCount() == 3);
        assertEquals(Arrays.asList("a.m4a", "b.mp3", "c.wav"), names(controller.get(), 1));
        // The recordings order is still the default newest first, so the name order seen after
        // recreation is not kept in this setting.
        assertEquals(P.SORT_ORDER_TIME_DESC, P.getRecordingListSortOrder(app()));
    }
}
