/*
 * Wraps a SQLiteOpenHelper built from a Database description and offers row insert, fetch, update
 * and delete on that description's table. Call open() before the item methods, because they use
 * the database handle it stores. close() closes the helper. The nested helper creates the table
 * from the description's SQL the first time the database file is made.
 */
package ixlevel.audio.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import ixlevel.utils.log.L;

public class DatabaseUtil {
    private DatabaseHelper databaseHelper;
    private final Database databaseMetadata;
    /**
     * Null until open() runs.
     */
    private SQLiteDatabase database;

    public DatabaseUtil(Context context, Database databaseMetadata) {
        this.databaseMetadata = databaseMetadata;
        this.databaseHelper = new DatabaseHelper(context, databaseMetadata);
    }

    /**
     * Returns the new row id, or -1 when SQLite does not add the row.
     */
    public long addItem(DatabaseSerializable item) {
        return this.database.insert(databaseMetadata.getDatabaseTableName(), null, item.createContentValues());
    }

    public void close() {
        this.databaseHelper.close();
    }

    /**
     * True when at least one row with the given id was deleted.
     */
    public boolean deleteItem(long id) {
        return this.database.delete(databaseMetadata.getDatabaseTableName(), "_id=" + id, null) > 0;
    }

    public Cursor fetchAllItems() {
        return this.database.query(databaseMetadata.getDatabaseTableName(), null, null, null, null, null, null);
    }

    public Cursor fetchItem(long id) {
        // Runs a distinct query with null columns, so every column comes back. The cursor is moved
        // to its first row so a found row can be read at once; when no row has the id, the cursor
        // is empty.
        Cursor cursor = this.database.query(true, databaseMetadata.getDatabaseTableName(), null, "_id=" + id,
                null, null, null, null, null);
        if (cursor != null)
            cursor.moveToFirst();
        return cursor;
    }

    public SQLiteOpenHelper getDatabaseHelper() {
        return this.databaseHelper;
    }

    public DatabaseUtil open() {
        // Stores the writable handle for the item methods and returns this, so calls can chain, as
        // in new DatabaseUtil(context, db).open().
        this.database = this.databaseHelper.getWritableDatabase();
        return this;
    }

    public boolean updateItem(int id, DatabaseSerializable item) {
        return this.database.update(databaseMetadata.getDatabaseTableName(), item.createContentValues(), "_id=" + id,
                null) > 0;
    }

    static class DatabaseHelper extends SQLiteOpenHelper {
        private final Database databaseMetadata;

        DatabaseHelper(Context context, Database databaseMetadata) {
            // The version goes to SQLiteOpenHelper, which calls onUpgrade when this version is
            // higher than the one stored in the file.
            super(context, databaseMetadata.getDatabaseName(), null, databaseMetadata.getDatabaseVersion());
            this.databaseMetadata = databaseMetadata;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            L.i("Creating DataBase: " + databaseMetadata.getDatabaseTableCreationSQL());
            // Runs only when the database file is first created.
            db.execSQL(databaseMetadata.getDatabaseTableCreationSQL());
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            L.i("Upgrading database from version " + oldVersion + " to " + newVersion);
        }
    }
}
