/*
 * Exercises the recordings content provider through the app's ContentResolver. setUp() inserts
 * rows a to d, which must get ids 1 to 4. Each test then queries, updates or deletes by the table
 * URI, or by a row URI with an optional selection, and checks the row counts and the resulting
 * name column. Several cases check that a selection never widens a row URI beyond its id.
 */
package ixlevel.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

import ixlevel.AppHost;

import static ixlevel.ui.fragments.ListHost.column;
import static ixlevel.ui.fragments.ListHost.recordings;
import static org.junit.Assert.assertEquals;

/** The recordings table's provider: the whole table, or one row by id with or without a further selection. */
@RunWith(RobolectricTestRunner.class)
public class RecordingDatabaseProviderTest {

    private ContentResolver resolver;
    private Uri table;

    @Before
    public void setUp() {
        resolver = AppHost.start().getContentResolver();
        table = recordings();
        for (String name : new String[] {"a", "b", "c", "d"}) {
            ContentValues values = new ContentValues();
            values.put("name", name);
            values.put("path", "/x/" + name);
            values.put("rtime", 1);
            // Each insert must return the row URI with the next id, 'a' to 1 up to 'd' to 4, so
            // the table has to start empty.
            assertEquals(row(name.charAt(0) - 'a' + 1), resolver.insert(table, values));
        }
    }

    /**
     * A row URI is the table URI with the id appended.
     */
    private Uri row(int id) {
        return Uri.withAppendedPath(table, String.valueOf(id));
    }

    private static ContentValues name(String name) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        return values;
    }

    @Test
    public void queryReadsOneRowByIdAndItsSelection() {
        try (Cursor c = resolver.query(row(2), new String[] {"name"}, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("b", c.getString(0));
        }
        // Row 2 is named b, so adding name=a leaves no match: the id and the selection must both
        // hold.
        try (Cursor c = resolver.query(row(2), null, "name=?", new String[] {"a"}, null)) {
            assertEquals(0, c.getCount());
        }
    }

    @Test
    public void updateChangesTheTableOrOneRowByIdAndItsSelection() {
        // a and d are rows 1 and 4, so two rows change.
        assertEquals(2, resolver.update(table, name("x"), "name in (?, ?)", new String[] {"a", "d"}));
        assertEquals(1, resolver.update(row(2), name("B"), null, null));
        assertEquals(0, resolver.update(row(3), name("C"), "name=?", new String[] {"b"}));
        // Rows 1 and 4 are now named x, yet 0 rows change: the or must stay inside the id
        // condition rather than reach rows other than 3.
        assertEquals(0, resolver.update(row(3), name("C"), "name=? or name=?", new String[] {"b", "x"}));
        assertEquals(1, resolver.update(row(3), name("C"), "name=? and path=?", new String[] {"c", "/x/c"}));
        // The names in row order after the updates.
        assertEquals(Arrays.asList("x", "B", "C", "x"), column(table, "name"));
    }

    @Test
    public void deleteRemovesFromTheTableOrOneRowByIdAndItsSelection() {
        assertEquals(1, resolver.delete(row(2), null, null));
        assertEquals(0, resolver.delete(row(3), "name=?", new String[] {"a"}));
        // Row 4 is named d, yet nothing is deleted, since row 3 is neither a nor d.
        assertEquals(0, resolver.delete(row(3), "name=? or name=?", new String[] {"a", "d"}));
        assertEquals(1, resolver.delete(row(3), "name=? and path=?", new String[] {"c", "/x/c"}));
        // Rows 2 and 3 are gone, so deleting a from the table leaves only d.
        assertEquals(1, resolver.delete(table, "name=?", new String[] {"a"}));
        assertEquals(Collections.singletonList("d"), column(table, "name"));
        // A null selection deletes every remaining row, here one.
        assertEquals(1, resolver.delete(table, null, null));
        assertEquals(Collections.emptyList(), column(table, "name"));
    }
}
