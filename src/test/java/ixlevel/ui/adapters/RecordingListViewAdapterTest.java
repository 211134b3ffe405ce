/*
 * Checks the adapter's sorting directly against a MatrixCursor shaped like media store rows, with
 * no database involved. mediaRows turns {name, date added, size} triples into rows, and names
 * reads the adapter's items in display order. The test runs all six order codes over one cursor.
 * It then swaps in rows whose times and sizes are all equal, to show that those orders leave the
 * name order in place.
 */
package ixlevel.ui.adapters;

import android.database.MatrixCursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ixlevel.AppHost;
import ixlevel.ui.activities.MainActivity;
import ixlevel.ui.fragments.ListHost;

import static org.junit.Assert.assertEquals;

/** The list's six sort orders (time, size, name ignoring case; each both ways) and their ties. */
@RunWith(RobolectricTestRunner.class)
public class RecordingListViewAdapterTest {

    /**
     * Every row gets _id i+1, a path under /m/, the name as display name, a duration of 1000 and
     * null title, artist and album; for example {"B",10,300} becomes id 1 with path /m/B.
     */
    private static MatrixCursor mediaRows(Object[]... rows) {
        MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "_data", "_display_name", "title",
                "artist", "album", "date_added", "duration", "size"});
        for (int i = 0; i < rows.length; i++) {
            cursor.addRow(new Object[] {i + 1, "/m/" + rows[i][0], rows[i][0], null, null, null, rows[i][1], 1000, rows[i][2]});
        }
        return cursor;
    }

    /**
     * Reads fileName in adapter position order, which is the sorted order after sort or
     * swapCursor.
     */
    private static List<String> names(RecordingListViewAdapter adapter) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(adapter.getItem(i).fileName);
        }
        return names;
    }

    @Test
    public void eachOrderSortsItsWayAndTiesKeepTheirPlaces() {
        AppHost.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Page 1 is the Files tab's fragment, matching the media-store source the adapter is told
        // to read.
        RecordingListViewAdapter adapter = new RecordingListViewAdapter(ListHost.page(activity, 1),
                RecordingListViewAdapter.AUDIO_SOURCE_MEDIA_STORE);
        // {name, date added, size}: every order, and its reverse, gives another arrangement
        adapter.swapCursor(mediaRows(new Object[] {"B", 10, 300}, new Object[] {"a", 20, 100}, new Object[] {"c", 30, 200}));
        // Indexed by order code: 0 date added newest first (30,20,10), 1 oldest first, 2 largest
        // first (300,200,100), 3 smallest first, 4 name Z-A, 5 name A-Z. Case is ignored, so B
        // sits between a and c.
        String[][] expected = {{"c", "a", "B"}, {"B", "a", "c"}, {"B", "c", "a"}, {"a", "c", "B"}, {"c", "B", "a"}, {"a", "B", "c"}};
        for (int order = 0; order < 6; order++) {
            adapter.sort(activity, order);
            assertEquals("order " + order, Arrays.asList(expected[order]), names(adapter));
        }

        // new rows are sorted by the order in force (name A-Z); equal times and sizes leave them so
        adapter.swapCursor(mediaRows(new Object[] {"y", 5, 5}, new Object[] {"X", 5, 5}, new Object[] {"z", 5, 5}));
        // Order 4 is left out because it would reverse the names. Order 5 sorts by name, and every
        // other order finds all keys equal, so X, y, z must stay.
        for (int order : new int[] {5, 0, 1, 2, 3}) {
            adapter.sort(activity, order);
            assertEquals("order " + order, Arrays.asList("X", "y", "z"), names(adapter));
        }
    }
}
