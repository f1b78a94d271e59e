/*
 * Static helpers that read and write bookmark rows through BookmarkProvider's content URI, with
 * the type column separating kinds. Type 2 rows are the favorites that the adapter lists, and
 * clearLevelBookmarks deletes type 4 rows in bulk. addBookmark performs an upsert: it looks for a
 * row with the same type, location, location key and file id, updates it if found, and otherwise
 * inserts one built by toContentValues. addDefaultFolders seeds a few standard folders once,
 * guarded by a UserSettings flag. It creates each folder if needed, resolves it through a
 * FileSystem viewer and hands it to addBookmark.
 */
package com.manager.smart.bookmark;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Environment;

import com.manager.smart.AppLogger;
import com.manager.smart.Analytics;
import com.manager.smart.cache.LocalManager;
import com.manager.smart.error.StorageException;
import com.manager.smart.smb.FileItem;
import com.manager.smart.smb.FileSystem;
import com.manager.smart.smb.ViewerCache;
import com.manager.smart.user.UserSettings;
import com.smart.file.manager.commander.R;
import com.sylalor.commons.reporter.Reporter;

import java.io.File;
import java.util.logging.Logger;

public class BookmarkManager {
    private static final Logger logger = AppLogger.getLogger(BookmarkManager.class);
    
    /**
     * Returns the number of type 4 rows deleted, or 0 when the delete throws. Failures are
     * reported rather than rethrown.
     */
    static public int clearLevelBookmarks(Context context) {
        int count = 0;
        try {
            count = context.getContentResolver().delete(BookmarkProvider.CONTENT_URI, "type = 4", null);
        } catch (SQLiteException e) {
            Reporter.newReport().setMessage("BOOKLVDEL-SQL:").setException(e).send();
        } catch (IllegalArgumentException e) {
            Reporter.newReport().setMessage("BOOKLVDEL:").addParam((Object) e.getMessage()).send();
        }
        return count;
    }

    static public boolean updateDisplayName(Context context, long bookmarkId, String name) {
        // An id of 0 is treated as not stored and returns false without touching the provider.
        // Otherwise success means exactly one row changed.
        if (bookmarkId == 0) {
            return false;
        }
        ContentValues values = new ContentValues();
        values.put("display_name", name);
        int updated = context.getContentResolver().update(BookmarkProvider.CONTENT_URI, values, "_id=?", new String[] {String.valueOf(bookmarkId)});
        return updated == 1;
    }
    
    static public boolean addBookmark(Context context, Bookmark bookmark, boolean fromSys) {
        
        // Only user-added favorites are tracked; seeded folders pass fromSys as true and skip the
        // event.
        if (bookmark.getType() == 2 && !fromSys) {
            Analytics.getTracker().event("bookmark", "boomark_add")
                .param("loc", bookmark.getLocation().getLabel())
                .send();
        }
        
        ContentValues values = toContentValues(bookmark);
        
        // update the bookmark or insert
        boolean bookmarkAdded = false;
        Cursor cursor = null;
        try {
            // All four values must match, so the same file bookmarked under a different type or
            // location gets its own row.
            cursor = context.getContentResolver().query(BookmarkProvider.CONTENT_URI,
                                                        new String[] { "_id" },
                                                        "type =? " +
                                                        " and location_name=?" +
                                                        " and location_key=?" +
                                                        " and file_id=?",
                                                        new String[] { 
                                                            String.valueOf(bookmark.getType()),
                                                            bookmark.getLocation().getLabel(), 
                                                            Integer.toString(bookmark.getLocationIndex()),
                                                            bookmark.getFileId() },
                                                        null);
            // Only the first matching row is updated, and success requires the update to report
            // exactly one row.
            if (cursor != null && cursor.moveToFirst()) { 
                // update when available
                int updated = context.getContentResolver().update(BookmarkProvider.CONTENT_URI,
                                                                  values, 
                                                                  "_id=?",
                                                                  new String[] { cursor.getString(0) });
                if (updated == 1) 
                    bookmarkAdded = true;
            } else {
                // insert new one
                Uri uri = context.getContentResolver().insert(BookmarkProvider.CONTENT_URI, values);
                // The provider returns null when the insert fails, which leaves the result false.
                if (uri != null)
                    bookmarkAdded = true;
            }
            
        } catch (SQLiteException e) {
            Reporter.newReport().withDefaults().setMessage("BOOKADD 1").setException(e).send();
            
        } catch (IllegalArgumentException e) {
            Reporter.newReport().withDefaults().setMessage("BOOKADD 2").setException(e).send();
 
        } finally {
            if (cursor != null)
                cursor.close();
        }
        
        return bookmarkAdded;
    }

    /**
     * Removes bookmarks matching location, location key, file id and display name exactly.
     */
    static public boolean removeBookmark(Context context, Bookmark bookmark) {
 
        // Unlike addBookmark, type is not part of the match, so matching rows of any type are
        // deleted. The analytics event is sent even when nothing was removed.
        int count = context.getContentResolver().delete(
                BookmarkProvider.CONTENT_URI, 
                "location_name=? and location_key=? and file_id=? and display_name=?",
                new String[] { bookmark.getLocation().getLabel(),
                        Integer.toString(bookmark.getLocationIndex()),
                        bookmark.getFileId(), bookmark.getDisplayName() });
        Analytics.getTracker().event("bookmark", "boomark_remove")
            .param("loc", bookmark.getLocation().getLabel())
            .send();
        
        // Several deleted rows are only logged, and the method still returns true.
        if (count > 1) {
            logger.severe("More than 1 bookmark deleted : " + count);
        }
        
        return (count > 0);
    }
    
    /**
     * Deletes all bookmarks that have no display name.
     */
    public static void clearUnnamedBookmarks(Context context) {
        context.getContentResolver().delete(BookmarkProvider.CONTENT_URI, "display_name is null", null);
    }
     
    private static ContentValues toContentValues(Bookmark bm) {
        ContentValues values = new ContentValues();
        
        // Leaving the key out when the name is null means an update of an existing row keeps its
        // stored display name.
        if (bm.getDisplayName() != null) {
            values.put("display_name", bm.getDisplayName());
        }
        values.put("type", bm.getType());
        values.put("location_name", bm.getLocation().getLabel());
        
        // Stored as the integer index, while addBookmark's lookup binds the same value as a string
        // via Integer.toString.
        values.put("location_key", bm.getLocationIndex());
        values.put("path", bm.getPath());
        values.put("file_id", bm.getFileId());
        values.put("is_directory", bm.isDirectory());
        values.put("timestamp", bm.getTimestamp());
        return values;
    }
    
    public static void addDefaultFolders(Context context) {
        // The flag is set after all four attempts whether or not each succeeded, so failed folders
        // are not retried on later calls.
        if (!UserSettings.isBookmarkAdded()) {
            addStandardFolder(context, Environment.DIRECTORY_DCIM, R.string.folder_camera);
            addStandardFolder(context, Environment.DIRECTORY_MOVIES, R.string.folder_movies);
            addStandardFolder(context, Environment.DIRECTORY_MUSIC, R.string.folder_music);
            // With a primary path of "/storage/emulated/0", this bookmarks
            // "/storage/emulated/0/backups".
            addFolder(context, new File(LocalManager.getInstance().getPrimaryPath() + "/backups"), R.string.folder_backups);
            UserSettings.setBookmarkAdded();
        }
    }

    private static void addStandardFolder(Context context, String folderName, int titleRes) {
        File folder = Environment.getExternalStoragePublicDirectory(folderName);
        addFolder(context, folder, titleRes);
    }
    
    private static void addFolder(Context context, File folder, int titleRes) {
        // The result of mkdirs is ignored; the second exists check decides whether a bookmark is
        // added.
        if (!folder.exists())
            folder.mkdirs();
        if (folder.exists()) {
            FileSystem viewer = ViewerCache.getViewerForFile(folder);
            // A StorageException while resolving the folder skips it silently, so no bookmark is
            // created for that folder.
            viewer.acquire();
            try {
                FileItem item = viewer.getFile(folder.getAbsolutePath());
                viewer.release();
                // The localized title string becomes the display name. Passing true for fromSys
                // keeps seeded folders out of analytics.
                Bookmark bookmark = Bookmark.create(context.getString(titleRes), viewer.getLocation(),
                        item.getPath(), item.getFileId(), item.isDirectory());
                addBookmark(context, bookmark, true);
            } catch (StorageException e) {
                // nothing to do
            } 
        }
    }
}
