package com.manager.smart.bookmark;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.manager.smart.StorageLocation2;
import com.manager.smart.cache.LocalManager;
import com.manager.smart.smb.FileTypes;
import com.manager.smart.smb.StoragePath;
import com.smart.file.manager.commander.R;

import java.util.List;

/**
 * A place to go back to: a storage (location type and index) and a path on it. Rows of
 * BookmarkProvider (type 2 = bookmark, 3 = history, 4 = last visited, the legacy form) and the
 * elements of the last-visited list kept as JSON. A timestamp of -5 marks a pinned entry.
 */
public class Bookmark {
    /**
     * The type is 2 for a bookmark, 3 for history and 4 for last visited; BookmarkProvider rows
     * use the same values.
     */
    private int type;
    private StorageLocation2 location;
    private int locationIndex;
    private String path;
    private String fileId;
    private boolean directory;
    private String displayName;
    private long timestamp;

    private Bookmark() {
    }

    private Bookmark(int type, StorageLocation2 location, int locationIndex, String path, String fileId,
                     boolean directory, String displayName) {
        this.type = type;
        this.location = location;
        this.locationIndex = locationIndex;
        this.path = path;
        // Local items have no id of their own: their path is the id.
        this.fileId = fileId != null ? fileId : path;
        this.directory = directory;
        this.displayName = displayName;
        // A new entry is stamped with the time it was created; setTimestamp(-5) pins it instead.
        this.timestamp = System.currentTimeMillis();
    }

    /**
     * The root of the storage (location, 0), as visited now.
     */
    public static Bookmark create(Context context, StorageLocation2 location) {
        return create(context, location, 0);
    }

    /**
     * The root of the storage (location, index), as visited now.
     */
    public static Bookmark create(Context context, StorageLocation2 location, int index) {
        return create(context, location, index, StoragePath.of(location, index).getRootPath());
    }

    /**
     * The folder at path on the storage (location, index), as visited now.
     */
    public static Bookmark create(Context context, StorageLocation2 location, int index, String path) {
        // A last-visited entry (type 4) is always a folder and is named after its storage.
        return new Bookmark(4, location, index, path, null, true, location.getTitle(context));
    }

    /**
     * The folder app backups are written to (backups/apps on the primary storage).
     */
    public static Bookmark create(Context context) {
        Bookmark b = create(context, StorageLocation2.MAINSTORAGE, 0);
        // The path is replaced after construction, so fileId must be replaced too; the constructor
        // copied the root path into it.
        b.path = LocalManager.getInstance().getPrimaryPath() + "/backups/apps";
        b.fileId = b.path;
        return b;
    }

    /**
     * A user bookmark (type 2) of an item.
     */
    public static Bookmark create(String title, StorageLocation2 location, String path, String fileId, boolean isDirectory) {
        // User bookmarks always use storage index 0.
        return new Bookmark(2, location, 0, path, fileId, isDirectory, title);
    }

    /**
     * A history entry (type 3) of an item on the storage owner.
     */
    public static Bookmark create(StoragePath owner, String path, String name, boolean isDirectory) {
        return new Bookmark(3, owner.getType(), owner.getIndex(), path, null, isDirectory, name);
    }

    /**
     * This is a field-by-field copy; the timestamp is kept, not renewed.
     */
    public static Bookmark copy(Bookmark b) {
        Bookmark c = new Bookmark();
        c.type = b.type;
        c.location = b.location;
        c.locationIndex = b.locationIndex;
        c.path = b.path;
        c.fileId = b.fileId;
        c.directory = b.directory;
        c.displayName = b.displayName;
        c.timestamp = b.timestamp;
        return c;
    }

    /**
     * The bookmark in the current row of a BookmarkProvider cursor.
     */
    public static Bookmark fromCursor(Cursor cursor) {
        Bookmark b = new Bookmark();
        b.type = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
        // The storage is stored by its label, and the location_key column holds the storage index.
        b.location = StorageLocation2.fromLabel(cursor.getString(cursor.getColumnIndexOrThrow("location_name")));
        b.locationIndex = cursor.getInt(cursor.getColumnIndexOrThrow("location_key"));
        b.path = cursor.getString(cursor.getColumnIndexOrThrow("path"));
        b.fileId = cursor.getString(cursor.getColumnIndexOrThrow("file_id"));
        b.directory = cursor.getInt(cursor.getColumnIndexOrThrow("is_directory")) != 0;
        b.displayName = cursor.getString(cursor.getColumnIndexOrThrow("display_name"));
        b.timestamp = cursor.getLong(cursor.getColumnIndexOrThrow("timestamp"));
        return b;
    }

    public static List<Bookmark> fromJson(String json) {
        // Gson reads the private fields by their names, so renaming a field drops that value from
        // stored lists.
        return new Gson().fromJson(json, new TypeToken<List<Bookmark>>() {}.getType());
    }

    public static String toJson(List<Bookmark> bookmarks) {
        // This locks the list itself, so code that changes the list under the same lock cannot
        // change it during serialisation.
        synchronized (bookmarks) {
            return new Gson().toJson(bookmarks, new TypeToken<List<Bookmark>>() {}.getType());
        }
    }

    public int getType() {
        return type;
    }

    public StorageLocation2 getLocation() {
        return location;
    }

    public int getLocationIndex() {
        return locationIndex;
    }

    public StoragePath getStoragePath() {
        return StoragePath.of(location, locationIndex);
    }

    public String getPath() {
        return path;
    }

    public String getFileId() {
        return fileId;
    }

    public boolean isDirectory() {
        return directory;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public Drawable getIcon(Context context) {
        if (directory) {
            return ContextCompat.getDrawable(context, R.drawable.icon_folder_full_s);
        }
        return FileTypes.getIcon(context, path, false);
    }

    public boolean isStorage(StorageLocation2 storage, int index) {
        return location == storage && locationIndex == index;
    }

    /**
     * Entries of the same storage are the same entry of the last-visited list.
     */
    public boolean matches(Bookmark other) {
        // Only the storage is compared, not the path, so the last-visited list holds one entry per
        // storage.
        return isStorage(other.location, other.locationIndex);
    }
}
