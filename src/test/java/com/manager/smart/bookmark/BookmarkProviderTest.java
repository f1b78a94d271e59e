/*
 * Robolectric tests that check the bookmark store through the content resolver, the program's
 * managers and its adapters. The rows helper queries the provider directly and turns each cursor
 * row into a Bookmark, so the tests see exactly what the managers wrote. The selections show the
 * row types in use: 2 for bookmarks, 3 for history and 4 for legacy last-visited entries. Adapters
 * and the history manager deliver their results through the main looper, so waitFor polls a
 * condition while idling that looper. The last test registers a provider under the same authority
 * whose every call throws SQLiteFullException, to see how the adapters report it.
 */
package com.manager.smart.bookmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteFullException;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.manager.smart.StorageLocation2;
import com.manager.smart.cache.LocalManager;
import com.manager.smart.smb.FileItem;
import com.manager.smart.smb.FileSystem;
import com.manager.smart.smb.StoragePath;
import com.manager.smart.smb.ViewerCache;
import com.smart.file.manager.commander.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Bookmarks, history and last-visited entries kept through BookmarkProvider, reached the way the
 * program reaches them (BookmarkManager, HistoryManager, the adapters, LastVisitedManager).
 */
@RunWith(RobolectricTestRunner.class)
public class BookmarkProviderTest {
    /**
     * The Robolectric application, set again before each test so no test depends on another's
     * context.
     */
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Returns the rows that match a raw selection on the provider's columns, such as "type = 2",
     * with no selection args and sorted by _id.
     */
    private List<Bookmark> rows(String selection) {
        List<Bookmark> list = new ArrayList<>();
        Cursor c = context.getContentResolver().query(BookmarkProvider.CONTENT_URI, BookmarkProvider.PROJECTION,
                selection, null, "_id");
        // A null cursor fails here with a clear assertion instead of a NullPointerException in the
        // loop.
        assertNotNull(c);
        try {
            while (c.moveToNext()) {
                list.add(Bookmark.fromCursor(c));
            }
        } finally {
            // Closed in finally so a failing fromCursor does not leave the cursor open.
            c.close();
        }
        return list;
    }

    /** Runs the main looper until the condition holds (background tasks deliver through it). */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Ten-second deadline; the condition is checked before the first sleep, so a condition
        // that already holds returns at once.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            // Fails the test at the deadline instead of looping forever.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The sleep gives background threads time to finish; idle then runs whatever they
            // posted to the main looper.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void theManifestDeclaresTheProvider() {
        // Returns null when no provider is declared for the authority in the manifest Robolectric
        // loaded.
        assertNotNull(context.getPackageManager().resolveContentProvider(BookmarkProvider.AUTHORITY, 0));
    }

    @Test
    public void aBookmarkIsAddedListedAndRemoved() throws Exception {
        String path = "/storage/emulated/0/DCIM";
        // The checks below show how this is stored: the path is also used as the file id, and the
        // folder flag is set.
        Bookmark bookmark = Bookmark.create("Camera", StorageLocation2.MAINSTORAGE, path, null, true);
        assertTrue(BookmarkManager.addBookmark(context, bookmark, false));
        // adding the same place again updates the row instead of adding one
        assertTrue(BookmarkManager.addBookmark(context, bookmark, false));

        // Exactly one row after two adds proves the second add updated the row in place.
        List<Bookmark> stored = rows("type = 2");
        assertEquals(1, stored.size());
        Bookmark row = stored.get(0);
        assertEquals(2, row.getType());
        assertEquals(StorageLocation2.MAINSTORAGE, row.getLocation());
        // Main storage is stored with location index 0.
        assertEquals(0, row.getLocationIndex());
        assertEquals(path, row.getPath());
        assertEquals(path, row.getFileId());
        assertTrue(row.isDirectory());
        assertEquals("Camera", row.getDisplayName());

        final BookmarkAdapter adapter = new BookmarkAdapter(context);
        // The adapter loads in the background when it is built, so its count reaches 1 only after
        // delivery through the main looper.
        waitFor(() -> adapter.getCount() == 1);
        assertEquals("Camera", ((Bookmark) adapter.getItem(0)).getDisplayName());

        // a renamed copy no longer matches (the display name is part of the match)
        Bookmark renamed = Bookmark.copy(bookmark);
        renamed.setDisplayName("Photos");
        // removeBookmark returns false when no row matched, which leaves the original row in
        // place.
        assertFalse(BookmarkManager.removeBookmark(context, renamed));

        assertTrue(BookmarkManager.removeBookmark(context, bookmark));
        assertEquals(0, rows("type = 2").size());
        // The adapter is told to reload before the test waits for it to show the empty store.
        adapter.loadBookmarks();
        waitFor(() -> adapter.getCount() == 0);
    }

    @Test
    public void aVisitedFolderGoesIntoTheHistory() throws Exception {
        LocalManager.init(context);
        File external = Environment.getExternalStorageDirectory();
        // Main storage is rooted at Robolectric's external storage directory, so the new folder
        // lies inside it.
        StoragePath.mainStorage.setRootPath(external.getAbsolutePath());
        // The nanoTime suffix keeps the name new on each run; mkdirs returns false for a folder
        // that already exists.
        File folder = new File(external, "visited-" + System.nanoTime());
        assertTrue(folder.mkdirs());

        FileSystem fs = ViewerCache.getViewerForKey(StoragePath.mainStorage);
        // acquire and release bracket getFile; the release in finally still runs when getFile
        // throws.
        fs.acquire();
        FileItem item;
        try {
            item = fs.getFile(folder.getAbsolutePath());
        } finally {
            fs.release();
        }
        // The history row is written asynchronously, hence the wait on the provider instead of a
        // direct check.
        HistoryManager.getInstance(StoragePath.mainStorage).addToHistory(context, item);
        waitFor(() -> rows("type = 3").size() == 1);

        Bookmark row = rows("type = 3").get(0);
        assertEquals(StorageLocation2.MAINSTORAGE, row.getLocation());
        assertEquals(0, row.getLocationIndex());
        assertEquals(item.getPath(), row.getPath());
        // The stored display name is the folder's last path segment.
        assertEquals(folder.getName(), row.getDisplayName());
        assertTrue(row.isDirectory());

        final BookmarkHistoryAdapter adapter = new BookmarkHistoryAdapter(context);
        waitFor(() -> adapter.getCount() == 1);
        assertEquals(item.getPath(), ((Bookmark) adapter.getItem(0)).getPath());
    }

    @Test
    public void lastVisitedPlacesAreMigratedSavedAndLoaded() throws Exception {
        // a legacy last-visited row (type 4) in the provider
        Bookmark legacy = Bookmark.create(context, StorageLocation2.IMAGE, 0);
        assertEquals(4, legacy.getType());
        // The entry is written straight into the provider, the way older data would be found on
        // first start.
        assertTrue(BookmarkManager.addBookmark(context, legacy, false));

        LastVisitedManager first = new LastVisitedManager(context);
        // Loading moves the type-4 rows into the manager's list and deletes them from the
        // provider.
        first.loadLastVisited();
        // migrated into the list, and the legacy rows are gone from the provider
        assertEquals(1, first.getBookmarks().size());
        assertEquals(StorageLocation2.IMAGE, first.getBookmarks().get(0).getLocation());
        assertEquals(0, rows("type = 4").size());

        Bookmark download = Bookmark.create(context, StorageLocation2.DOWNLOAD, 0);
        first.addBookmark(download);
        assertEquals(2, first.getBookmarks().size());
        // Looks up the IMAGE entry at whichever of the two positions it holds, so the test does
        // not depend on where addBookmark put the new entry.
        Bookmark image = first.getBookmarks().get(first.getBookmarks().get(0).getLocation() == StorageLocation2.IMAGE ? 0 : 1);
        first.pin(image);
        assertEquals(StorageLocation2.IMAGE, first.getBookmarks().get(0).getLocation());
        // A second manager reads the saved state back, which shows that order, pin, path,
        // timestamp and display name survive a save.
        first.saveLastVisited();

        LastVisitedManager second = new LastVisitedManager(context);
        second.loadLastVisited();
        List<Bookmark> loaded = second.getBookmarks();
        assertEquals(2, loaded.size());
        assertEquals(StorageLocation2.IMAGE, loaded.get(0).getLocation());
        assertTrue(second.isPinned(loaded.get(0)));
        assertEquals(StorageLocation2.DOWNLOAD, loaded.get(1).getLocation());
        assertEquals(download.getPath(), loaded.get(1).getPath());
        assertEquals(download.getTimestamp(), loaded.get(1).getTimestamp());
        assertEquals(download.getDisplayName(), loaded.get(1).getDisplayName());

        // visiting a place again replaces its entry
        second.addBookmark(Bookmark.create(context, StorageLocation2.DOWNLOAD, 0));
        // Still two entries: a new DOWNLOAD entry with the same index replaced the old one rather
        // than being appended.
        assertEquals(2, second.getBookmarks().size());
        // removeStorage matches by location and index and returns true when it removed an entry.
        assertTrue(second.removeStorage(StorageLocation2.DOWNLOAD, 0));
        assertEquals(1, second.getBookmarks().size());
    }

    @Test
    public void aFullDiskWhileLoadingIsToldToTheUser() throws Exception {
        // Registers FullDisk under the bookmarks authority, so the resolver sends the adapters'
        // queries to it.
        Robolectric.buildContentProvider(FullDisk.class).create(BookmarkProvider.AUTHORITY);
        new BookmarkAdapter(context);
        // Each adapter fails and shows its own toast, so the count goes from 1 to 2 only if both
        // report the error.
        waitFor(() -> ShadowToast.shownToastCount() == 1);
        new BookmarkHistoryAdapter(context);
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals(context.getString(R.string.noti_storage_full), ShadowToast.getTextOfLatestToast());
    }

    /** The bookmarks' store on a device whose storage is full: every query fails. */
    public static class FullDisk extends ContentProvider {
        @Override
        public boolean onCreate() {
            // Returning true marks the provider as started, so the resolver uses it.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Every query fails as it would on a database whose storage is full.
            throw new SQLiteFullException("database or disk is full");
        }

        @Override
        public String getType(Uri uri) {
            // No MIME type is reported for any uri.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            throw new SQLiteFullException("database or disk is full");
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            throw new SQLiteFullException("database or disk is full");
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            throw new SQLiteFullException("database or disk is full");
        }
    }
}
