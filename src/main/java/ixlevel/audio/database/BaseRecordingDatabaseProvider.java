/*
 * Serves the recordings table through Android's ContentProvider interface, so other components
 * reach it by Uri instead of opening SQLite directly. Each operation first opens the DatabaseUtil
 * built in onCreate. It then matches the Uri against sURIMatcher to pick either the whole table
 * (AUDIOS) or the row whose id is the Uri's last segment (AUDIOY_ID), and it throws
 * IllegalArgumentException for any other Uri. Writes call notifyChange on the same Uri and query
 * registers its cursor for that Uri, so open cursors learn of inserts, updates and deletes.
 */
package ixlevel.audio.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

public abstract class BaseRecordingDatabaseProvider extends ContentProvider {
    protected static final String BASE_PATH = "tb_recordings";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/audio";
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/audios";
    /**
     * DatabaseExecutor sends every insert, update and delete to this Uri.
     */
    public static Uri CONTENT_URI;
    /**
     * Codes that sURIMatcher returns for the whole-table and single-row Uri forms; the switch
     * statements below branch on them.
     */
    protected static final int AUDIOS = 10;
    protected static final int AUDIOY_ID = 20;
    /**
     * Returns NO_MATCH (-1) for any Uri not added to it, and each operation turns that into
     * IllegalArgumentException.
     */
    protected static UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private RecordingDatabase database;

    private DatabaseUtil databaseUtil;

    // Puts the row id in front of the caller's selection arguments.
    private static String[] withId(String id, String[] selectionArgs) {
        if (selectionArgs == null)
            return new String[] {id};
        // The id goes first because "_id=?" is the first placeholder in the combined clause. For
        // example, id "7" with args {"a"} gives {"7","a"}.
        String[] args = new String[selectionArgs.length + 1];
        args[0] = id;
        System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
        return args;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs){
        int count;
        this.databaseUtil.open();
        int matchNumber = sURIMatcher.match(uri);
        SQLiteDatabase sqlLiteDB = this.databaseUtil.getDatabaseHelper().getWritableDatabase();
        switch (matchNumber) {
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
            case AUDIOS:
                count = sqlLiteDB.delete(this.database.getDatabaseTableName(), selection, selectionArgs);
                break;
            case AUDIOY_ID:
                // For a Uri ending in /7 the id is "7". It is bound as an argument rather than
                // pasted into the SQL. A caller's selection is ANDed inside parentheses, so its
                // own OR terms cannot widen the delete beyond that row.
                String id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection))
                    count = sqlLiteDB.delete(this.database.getDatabaseTableName(), "_id=?", new String[] {id});
                else
                    count = sqlLiteDB.delete(this.database.getDatabaseTableName(), "_id=? and (" +
                            selection + ")", withId(id, selectionArgs));
                break;
        }
        // Runs after every matched Uri, even when count is 0.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        this.databaseUtil.open();
        switch (sURIMatcher.match(uri)) {
            case AUDIOS:
                // Only the whole-table Uri accepts inserts; a single-row Uri falls through to the
                // exception below.
                long rowID = databaseUtil.getDatabaseHelper().getWritableDatabase().insert(this.database.getDatabaseTableName(), null, values);
                // SQLiteDatabase.insert gives -1 when the row is not added.
                if (rowID == -1)
                    return null;
                getContext().getContentResolver().notifyChange(uri, null);
                // Returns the table Uri with the new row id appended, so rowID 12 gives a Uri
                // ending in /12. When the row is not added, the method returns null before this
                // point and sends no notification.
                return ContentUris.withAppendedId(uri, rowID);
        }
        throw new IllegalArgumentException("Unknown URI: " + uri);
    }

    @Override
    public boolean onCreate() {
        // Gets the shared RecordingDatabase description and builds the helper. The SQLite file
        // itself opens on the first databaseUtil.open() inside an operation.
        this.database = RecordingDatabase.getInstance();
        this.databaseUtil = new DatabaseUtil(getContext(), this.database);
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection,
                        String selection, String[] selectionArgs, String sortOrder) {
        this.databaseUtil.open();
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(this.database.getDatabaseTableName());
        switch (sURIMatcher.match(uri)) {
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
            case AUDIOS:
                break;
            case AUDIOY_ID:
                // appendWhereEscapeString quotes the Uri segment as an SQL string literal, and the
                // builder ANDs this filter with the caller's selection.
                queryBuilder.appendWhere("_id=");
                queryBuilder.appendWhereEscapeString(uri.getLastPathSegment());
                break;
        }

        // The query passes no group-by or having clause, and it reads through the writable handle.
        Cursor cursor = queryBuilder.query(this.databaseUtil.getDatabaseHelper().getWritableDatabase(), projection,
                selection, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count;
        this.databaseUtil.open();
        int matchNumber = sURIMatcher.match(uri);
        SQLiteDatabase sqlLiteDB = this.databaseUtil.getDatabaseHelper().getWritableDatabase();
        switch (matchNumber) {
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
            case AUDIOS:
                count = sqlLiteDB.update(this.database.getDatabaseTableName(),
                        values, selection, selectionArgs);
                break;
            case AUDIOY_ID:
                // Handles the id the same way delete does: the id is bound first, the caller's
                // selection is ANDed in parentheses, and the caller's arguments follow through
                // withId.
                String id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection))
                    count = sqlLiteDB.update(this.database.getDatabaseTableName(), values,
                            "_id=?", new String[] {id});
                else
                    count = sqlLiteDB.update(this.database.getDatabaseTableName(), values,
                            "_id=? and (" + selection + ")", withId(id, selectionArgs));
                break;
        }
        // Notifies even when no row changed.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
}
