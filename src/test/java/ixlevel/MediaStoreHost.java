package ixlevel;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * The device's media store, which Android provides and Robolectric doesn't: audio rows under
 * content://media/{external,internal}/audio/media[/id], kept in one SQLite table.
 */
public class MediaStoreHost extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("create table audio (_id integer primary key autoincrement, volume text, _data text,"
                + " _display_name text, title text, artist text, album text, date_added integer,"
                + " duration integer, _size integer, mime_type text, is_ringtone integer,"
                + " is_alarm integer, is_notification integer, is_music integer)");
        return true;
    }

    private static String where(Uri uri, String selection) {
        String id = uri.getPathSegments().size() > 3 ? "_id=" + ContentUris.parseId(uri) : null;
        if (id == null) {
            return selection;
        }
        return selection == null ? id : id + " and (" + selection + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = db.query("audio", projection, where(uri, selection), selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        values.put("volume", uri.getPathSegments().get(0));
        long id = db.insert("audio", null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = db.update("audio", values, where(uri, selection), selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = db.delete("audio", where(uri, selection), selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
