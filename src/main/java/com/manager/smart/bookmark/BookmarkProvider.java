/*
 * Keeps every row in the one SQLite table "bookmarks", opened through DatabaseHelper, which
 * onCreate sets up before any other call can use it. Query, insert, update and delete all act on
 * that table whatever uri they are given. Each cursor from query is registered on CONTENT_URI, and
 * each write that changes something notifies CONTENT_URI, so open cursors and their observers
 * learn of the change and can reload.
 */
package com.manager.smart.bookmark;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The bookmark table (bookmarks, history and the legacy last-visited rows, told apart by type)
 * in a SQLite database. Selections and their arguments come from the callers as they are.
 */
public class BookmarkProvider extends ContentProvider {
    public static final String AUTHORITY = "com.smart.file.manager.commander.bookmarks";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/bookmarks");

    static final String TABLE = "bookmarks";

    /**
     * The column order matches the CREATE TABLE; Bookmark.fromCursor looks its columns up by name,
     * so it does not depend on this order.
     */
    public static final String[] PROJECTION = new String[] {
        "_id", "type", "location_name", "location_key", "path", "file_id", "is_directory", "display_name", "timestamp"
    };

    private DatabaseHelper helper;

    static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            // Version 1 of the file "bookmarks.db"; the table is created only when the database
            // file does not exist yet.
            super(context, "bookmarks.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // AUTOINCREMENT keeps an _id from being handed out again after its row is deleted; the
            // type column tells bookmarks (2), history (3) and legacy last-visited rows (4) apart.
            db.execSQL("CREATE TABLE " + TABLE + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "type INTEGER, "
                    + "location_name TEXT, "
                    + "location_key INTEGER, "
                    + "path TEXT, "
                    + "file_id TEXT, "
                    + "is_directory INTEGER, "
                    + "display_name TEXT, "
                    + "timestamp INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    public boolean onCreate() {
        helper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = helper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
        // Without this, a cursor would not hear the notifyChange calls of insert, update and
        // delete.
        cursor.setNotificationUri(getContext().getContentResolver(), CONTENT_URI);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = helper.getWritableDatabase().insert(TABLE, null, values);
        // SQLiteDatabase.insert gives -1 when the row could not be written; nothing is notified
        // then.
        if (id < 0) {
            return null;
        }
        getContext().getContentResolver().notifyChange(CONTENT_URI, null);
        return ContentUris.withAppendedId(CONTENT_URI, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().delete(TABLE, selection, selectionArgs);
        // A delete or update that matched no row notifies no one, so observers do not reload for
        // nothing.
        if (count > 0) {
            getContext().getContentResolver().notifyChange(CONTENT_URI, null);
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().update(TABLE, values, selection, selectionArgs);
        if (count > 0) {
            getContext().getContentResolver().notifyChange(CONTENT_URI, null);
        }
        return count;
    }
}
