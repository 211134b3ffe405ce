/*
 * Turns an object into the column-to-value pairs that SQLiteDatabase insert and update take.
 */
package ixlevel.audio.database;

import android.content.ContentValues;

public interface DatabaseSerializable {
    ContentValues createContentValues();
}
