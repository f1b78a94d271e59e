/*
 * Holds the in-memory list of last-visited locations and tells registered listeners after each
 * change. Pinned entries come first and the rest are ordered newest first. addBookmark skips
 * analysis storages, removes storage-root entries in some drawer modes, and keeps a pin when it
 * replaces a matching entry. loadLastVisited fills the list once from type 4 database rows and
 * afterwards from JSON in the "last_visited" preferences, dropping entries that are unreachable or
 * stale. saveLastVisited writes the list back as JSON. A timestamp of -5 marks a pin throughout,
 * and sortBookmarks runs after each timestamp change to keep the order.
 */
package com.manager.smart.bookmark;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.widget.Toast;

import com.manager.smart.StorageLocation2;
import com.manager.smart.cache.StorageEntry;
import com.manager.smart.smb.StorageFactory;
import com.manager.smart.user.AppPreferences;
import com.manager.smart.user.UserSettings;
import com.smart.file.manager.commander.R;
import com.sylalor.commons.reporter.Reporter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class LastVisitedManager {
    /**
     * A synchronized list. The index-by-index scans hold its lock so the list cannot change in the
     * middle of a scan.
     */
    private final List<Bookmark> bookmarks;
    private Context context;
    /**
     * allStorages holds the analysis types, and bookmarks in them are never stored.
     * defaultStorages and hiddenStorages decide, depending on the drawer mode, which locations
     * have their root entries removed.
     */
    private Set<StorageLocation2> allStorages;
    private Set<StorageLocation2> defaultStorages;
    private Set<StorageLocation2> hiddenStorages;
    private final List<ChangeListener> listeners;

    public LastVisitedManager(Context context) {
        this.context = context;
        bookmarks = Collections.synchronizedList(new ArrayList<Bookmark>());
        listeners = Collections.synchronizedList(new ArrayList<ChangeListener>());
        initStorages();
    }

    private void notifyListeners() {
        synchronized (listeners) {
            for (ChangeListener l : listeners) l.onChanged();
        }
    }

    void initStorages() {
        allStorages = new HashSet<StorageLocation2>(StorageLocation2.getAnalysisTypes());
        defaultStorages = new HashSet<StorageLocation2>();
        defaultStorages.add(StorageLocation2.MAINSTORAGE);
        defaultStorages.add(StorageLocation2.SDCARD);
        defaultStorages.add(StorageLocation2.SYSTEM);
        hiddenStorages = new HashSet<StorageLocation2>();
    }

    /**
     * Returns the live list rather than a copy, so callers see later changes and must lock the
     * list to iterate over it safely.
     */
    public List<Bookmark> getBookmarks() {
        return bookmarks;
    }

    /**
     * The first entry for which Bookmark.matches holds is returned, even when several entries
     * match.
     */
    private int indexOfBookmark(Bookmark bookmark) {
        synchronized (bookmarks) {
            for (int i = 0; i < bookmarks.size(); i++) {
                if (bookmarks.get(i).matches(bookmark)) {
                    return i;
                }
            }
        }
        return -1;
    }

    private int indexOfStorage(StorageLocation2 storage, int id) {
        synchronized (bookmarks) {
            for (int i = 0; i < bookmarks.size(); i++) {
                if (bookmarks.get(i).isStorage(storage, id)) {
                    return i;
                }
            }
        }
        return -1;
    }

    public synchronized void addBookmark(Bookmark bookmark) {
        if (bookmark == null) {
            return;
        }

        // Bookmarks in any analysis storage type are ignored entirely.
        if (allStorages.contains(bookmark.getLocation())) {
            return;
        }

        int index = indexOfBookmark(bookmark);
        Bookmark existing = null;
        if (index >= 0) {
            existing = bookmarks.get(index);
        }

        UserSettings.DrawerMode showMode = AppPreferences.getDrawerMode(context);

        boolean show;
        // In these two drawer modes the default storages count. In any other mode the hidden set
        // is used, which starts empty.
        if (showMode == UserSettings.DrawerMode.DRAWER_ALWAYS || showMode ==  UserSettings.DrawerMode.DRAWER_ONLY_HOME) {
            show = defaultStorages.contains(bookmark.getLocation());
        } else {
            show = hiddenStorages.contains(bookmark.getLocation());
        }

        // a timestamp of -5 marks a pinned bookmark
        if (existing != null && existing.getTimestamp() == -5L) {
            show = false;
        }

        // For a storage that counts, visiting its root removes any matching entry instead of
        // storing one. For example, with DRAWER_ALWAYS, a visit to the root path of MAINSTORAGE
        // takes that entry out of the list.
        if (show) {
            String rootPath = bookmark.getStoragePath().getRootPath();
            if (rootPath != null && rootPath.equals(bookmark.getPath())) {
                removeBookmark(bookmark);
                return;
            } else if (rootPath == null && bookmark.getPath() == null) {
                removeBookmark(bookmark);
                return;
            }
        }

        // A copy is stored, so later changes to the caller's object do not alter the list.
        Bookmark copy = Bookmark.copy(bookmark);

        if (index >= 0) {
            // Replacing an entry keeps its pin: the copy gets -5 if the old entry had it, and
            // otherwise keeps the new bookmark's timestamp.
            if (existing != null && existing.getTimestamp() == -5L) {
                copy.setTimestamp(-5L);
            }
            bookmarks.set(index, copy);
        } else {
            bookmarks.add(copy);
        }
        sortBookmarks();
        notifyListeners();
    }

    /**
     * Listeners are notified only when an entry was removed. Returns false when nothing matched.
     */
    public boolean removeBookmark(Bookmark bookmark) {
        int i = indexOfBookmark(bookmark);
        if (i >= 0) {
            bookmarks.remove(i);
            notifyListeners();
            return true;
        }
        return false;
    }

    /**
     * Removes only the first entry that belongs to the given storage and id.
     */
    public boolean removeStorage(StorageLocation2 storage, int id) {
        int i = indexOfStorage(storage, id);
        if (i >= 0) {
            bookmarks.remove(i);
            notifyListeners();
            return true;
        }
        return false;
    }

    public boolean removeInaccessible() {
        boolean updated = false;
        // Entries are removed through the iterator while the list lock is held, which avoids a
        // ConcurrentModificationException during the loop.
        synchronized (bookmarks) {
            for (Iterator<Bookmark> it = bookmarks.iterator(); it.hasNext(); ) {
                Bookmark b = it.next();
                if (!isAccessible(b)) {
                    it.remove();
                    updated = true;
                }
            }
        }
        if (updated) {
            notifyListeners();
        }
        return updated;
    }

    private boolean isAccessible(Bookmark bookmark) {
        if (StorageLocation2.isAvailable(bookmark.getStoragePath(), false)) return true;
        return false;
    }

    public synchronized void loadLastVisited() {
        // The mode value 0 is Context.MODE_PRIVATE.
        SharedPreferences preferences = context.getSharedPreferences("last_visited", 0);
        List<Bookmark> readBookmarks = null;

        boolean initialized = preferences.getBoolean("INITIALIZED", false);
        // The flag is set even when the query failed, so the migration is attempted only once.
        if (!initialized) {
            // one-time migration of the bookmarks stored in the database
            Cursor cur = null;
            try {
                cur = context.getContentResolver().query(BookmarkProvider.CONTENT_URI, BookmarkProvider.PROJECTION, "type = 4", null, "_id");
            } catch (SQLiteException e) {
                if (e instanceof SQLiteFullException || e.getCause() instanceof SQLiteFullException) {
                    Toast.makeText(context, R.string.noti_storage_full, Toast.LENGTH_LONG).show();
                }
                Reporter.newReport().title("LastVisited Load Error").details((Object) e.getMessage()).send();
            }
            if (cur != null) {
                readBookmarks = new ArrayList<Bookmark>();
                while (cur.moveToNext()) {
                    Bookmark b = Bookmark.fromCursor(cur);
                    readBookmarks.add(b);
                }
                cur.close();
                // This is reached only after rows were read, so a failed query leaves the database
                // rows in place.
                BookmarkManager.clearLevelBookmarks(context);
            }
            preferences.edit().putBoolean("INITIALIZED", true).apply();
        }

        // Once the migration has produced a list, even an empty one, the saved JSON is not read.
        if (readBookmarks == null) {
            String json = preferences.getString("LAST_VISITED_BOOKMARKS", null);
            // When nothing has been saved yet, the current list stays untouched and listeners are
            // not called.
            if (json == null) return;
            readBookmarks = Bookmark.fromJson(json);
        }

        bookmarks.clear();
        for (Bookmark b : readBookmarks) {
            if (!isAccessible(b)) continue;
            long now = System.currentTimeMillis();
            // An entry with a positive timestamp older than one hour is dropped, while pinned
            // entries with -5 always pass this check. For example, an entry visited 90 minutes ago
            // is skipped and one visited 45 minutes ago is kept.
            if (b.getTimestamp() > 0 && b.getTimestamp() < (now - (60 * 60 * 1000))) continue;
            // Cloud entries are kept only while their storage is still configured.
            if (StorageLocation2.isCloudProvider(b.getLocation())) {
                if (!isAvailable(b)) continue;
            }
            bookmarks.add(b);
        }
        notifyListeners();
    }

    public void saveLastVisited() {
        try {
            String json = Bookmark.toJson(getBookmarks());
            SharedPreferences preferences = context.getSharedPreferences("last_visited", 0);
            // commit writes synchronously, so this call blocks until the preferences are written.
            preferences.edit().putString("LAST_VISITED_BOOKMARKS", json).commit();
        } catch (NoSuchFieldError rte) {
            Reporter.newReport().important().title("Bookmark gson error").details(rte).send();
        }
    }

    private boolean isAvailable(Bookmark b) {
        List<StorageEntry> entries;
        // A parent of REMOTE means a network server; anything else is looked up among the cloud
        // storages.
        if (b.getLocation().getParent() == StorageLocation2.REMOTE) {
            entries = StorageFactory.getNetworkFiles(context);
        } else {
            entries = StorageFactory.getCloudFiles(context);
        }
        for (StorageEntry e : entries) {
            // A bookmark counts as available when a configured entry's location equals the
            // bookmark's storage path.
            if (e.getLocation().equals(b.getStoragePath())) return true;
        }
        return false;
    }

    /**
     * Marks the bookmark as pinned.
     */
    public void pin(Bookmark b) {
        // The bookmark object is changed directly, so the caller must pass an entry held in the
        // list for the pin to affect the order.
        b.setTimestamp(-5L);
        sortBookmarks();
        notifyListeners();
    }

    public void updateTimestamp(Bookmark bookmark) {
        // Setting the current time also removes any pin, since the entry no longer carries -5.
        bookmark.setTimestamp(System.currentTimeMillis());
        sortBookmarks();
        notifyListeners();
    }

    // Pinned bookmarks first, then the most recent first
    private void sortBookmarks() {
        synchronized (bookmarks) {
            // For example, timestamps 100, -5 and 200 sort to -5, 200, 100. Two pinned entries
            // compare equal and keep their relative order, because Collections.sort is stable.
            Collections.sort(bookmarks, new Comparator() {

                @Override
                public int compare(Object object1, Object object2) {
                    return compareBookmarks((Bookmark) object1, (Bookmark) object2);
                }

                public int compareBookmarks(Bookmark x, Bookmark y) {
                    if (x.getTimestamp() == -5L && y.getTimestamp() != -5L) {
                        return -1;
                    }
                    if (x.getTimestamp() == -5L && y.getTimestamp() == -5L) {
                        return 0;
                    }
                    if (x.getTimestamp() != -5L && y.getTimestamp() == -5L) {
                        return 1;
                    }
                    // Sorts by descending timestamp using comparisons rather than subtraction, so
                    // large long values cannot overflow an int result.
                    return x.getTimestamp() > y.getTimestamp() ? -1 : (x.getTimestamp() < y.getTimestamp() ? 1 : 0);
                }
            });
        }

    }

    public boolean isPinned(Bookmark b) {
        return b.getTimestamp() == -5L;
    }

    public interface ChangeListener {
        void onChanged();
    }
}
