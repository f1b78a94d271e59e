package com.manager.smart.storage;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.content.res.ColorStateList;
import android.os.Build;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.widget.ProgressBar;

import com.manager.smart.StorageLocation2;
import com.manager.smart.cache.FileListCache;
import com.manager.smart.cache.LibraryManager;
import com.manager.smart.smb.FileCategory2;
import com.manager.smart.smb.FileItem;
import com.manager.smart.smb.FileSource;
import com.manager.smart.smb.FileTypes;
import com.manager.smart.smb.FilteredFileItem;
import com.manager.smart.smb.LibraryFileHelper;
import com.manager.smart.smb.PathUtils;
import com.manager.smart.smb.StoragePath;
import com.manager.smart.smb.ViewerCache;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Calls of the framework that exist from API 21 (Lollipop) on; callers check the API level first
 * (FeatureFlags).
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class MediaScanner {

    /**
     * Only static calls; no instances.
     */
    private MediaScanner() {
    }

    public static void setStatusBarColor(Window window, int color) {
        window.setStatusBarColor(color);
    }

    public static void setProgressTint(ProgressBar bar, ColorStateList tint) {
        bar.setProgressTintList(tint);
    }

    public static void setProgressBackgroundTint(ProgressBar bar, ColorStateList tint) {
        bar.setProgressBackgroundTintList(tint);
    }

    public static void removeAllCookies(ValueCallback<Boolean> callback) {
        CookieManager.getInstance().removeAllCookies(callback);
    }

    // ---- media library indexer ----

    /** The library locations that the indexer builds folder lists for. */
    private static final StorageLocation2[] LIBRARIES = {
            StorageLocation2.IMAGE, StorageLocation2.AUDIO, StorageLocation2.VIDEO,
            StorageLocation2.DOCUMENT, StorageLocation2.ARCHIVE};

    /**
     * One thread, so scans run one after another and no two indexers write library lists at the
     * same time.
     */
    private static final ExecutorService scanExecutor = Executors.newSingleThreadExecutor();
    /**
     * One future per root path, guarded by the lock of the synchronized scan().
     */
    private static final Map<String, Future<?>> scans = new HashMap<>();
    /**
     * Paths relative to the storage root that count as media even under a ".nomedia" folder or
     * "Android/data".
     */
    private static final Set<String> excludedPaths = Collections.synchronizedSet(new HashSet<String>());

    /** Told when a scan of a root has finished. */
    public interface ScanListener {
        void onScanFinished(File root);
    }

    /** A scan that has been started; await() blocks until it has finished. */
    public static final class Scan {
        private final Future<?> future;

        Scan(Future<?> future) {
            this.future = future;
        }

        /**
         * A failure inside the scan comes back here wrapped in an ExecutionException.
         */
        public void await() throws InterruptedException, ExecutionException {
            future.get();
        }
    }

    /**
     * Returns the live synchronized set; iterating it needs a lock on the set itself.
     */
    public static Set<String> getExcludedPaths() {
        return excludedPaths;
    }

    /**
     * Asks the system media scanner to scan the item at the uri.
     */
    public static void scanUri(Context context, Uri uri) {
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
    }

    /**
     * Indexes the folders under root that hold files of each library category, and puts each
     * library's folder list in the LibraryManager (and so in the FileListCache under the library
     * root). A root is scanned once; it is scanned again when a library list has gone from the
     * cache (a refresh evicts it).
     */
    public static synchronized Scan scan(final File root, final ScanListener listener) {
        final String key = root.getAbsolutePath();
        Future<?> future = scans.get(key);
        // A running scan, or a finished one while every library list is still cached, is reused as
        // it is. The listener passed now is called only when a new scan is submitted.
        if (future == null || (future.isDone() && !isIndexed())) {
            future = scanExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    index(root);
                    if (listener != null) {
                        listener.onScanFinished(root);
                    }
                }
            });
            scans.put(key, future);
        }
        return new Scan(future);
    }

    /**
     * Checks the cached lists of all five libraries, not per root. A library with no helper counts
     * as not indexed, so each later scan() call starts a new scan.
     */
    private static boolean isIndexed() {
        for (StorageLocation2 library : LIBRARIES) {
            FileItem libraryRoot = libraryRoot(library);
            if (libraryRoot == null || !FileListCache.getInstance().hasFileList(libraryRoot)) {
                return false;
            }
        }
        return true;
    }

    private static FileItem libraryRoot(StorageLocation2 library) {
        LibraryFileHelper helper = libraryHelper(library);
        return helper == null ? null : helper.getFile(helper.getRootPath());
    }

    private static LibraryFileHelper libraryHelper(StorageLocation2 library) {
        // Always the viewer in slot 0.
        FileSource source = ViewerCache.getViewerForLocation(library, 0).getFileSource();
        return source instanceof LibraryFileHelper ? (LibraryFileHelper) source : null;
    }

    private static void index(File root) {
        // The SD card only when root is exactly its root path; any other root is treated as main
        // storage.
        StoragePath storage = StoragePath.sdCard.getRootPath() != null
                && root.getAbsolutePath().equals(StoragePath.sdCard.getRootPath())
                ? StoragePath.sdCard : StoragePath.mainStorage;
        // the newest file of each category per folder
        Map<FileCategory2, Map<File, File>> found = new HashMap<>();
        for (StorageLocation2 library : LIBRARIES) {
            found.put(FileTypes.getCategoryForLocation(library), new LinkedHashMap<File, File>());
        }
        HashMap<String, Boolean> noMediaCache = new HashMap<>();
        ArrayDeque<File> pending = new ArrayDeque<>();
        pending.add(root);
        while (!pending.isEmpty()) {
            File dir = pending.poll();
            // The root itself is never filtered out. A hidden folder is skipped together with its
            // whole subtree.
            if (!dir.equals(root) && FilteredFileItem.isHiddenFromMedia(storage, dir, noMediaCache)) {
                continue;
            }
            File[] children = dir.listFiles();
            if (children == null) {
                continue;
            }
            for (File child : children) {
                if (child.isDirectory()) {
                    pending.add(child);
                    continue;
                }
                String name = child.getName();
                if (name.startsWith(".")) {
                    continue;
                }
                String ext = PathUtils.getFileExtensionChecked(name);
                if (ext == null) {
                    continue;
                }
                for (Map.Entry<FileCategory2, Map<File, File>> entry : found.entrySet()) {
                    // A category-less library gives a null key, which is skipped. A file counts in
                    // every category that lists its extension.
                    if (entry.getKey() != null && FileTypes.hasExtension(ext, entry.getKey())) {
                        File newest = entry.getValue().get(dir);
                        // Only a strictly newer file replaces the kept one, so on a tie the first
                        // one found stays.
                        if (newest == null || child.lastModified() > newest.lastModified()) {
                            entry.getValue().put(dir, child);
                        }
                    }
                }
            }
        }
        for (StorageLocation2 library : LIBRARIES) {
            LibraryFileHelper helper = libraryHelper(library);
            if (helper == null) {
                continue;
            }
            FileItem libraryRoot = helper.getFile(helper.getRootPath());
            List<FileItem> folders = new ArrayList<>();
            for (Map.Entry<File, File> entry : found.get(FileTypes.getCategoryForLocation(library)).entrySet()) {
                // Assumes the library helper builds FilteredFileItem instances.
                FilteredFileItem folder = (FilteredFileItem) helper.fromFile(entry.getKey(), storage);
                // the newest file names the folder's thumbnail and gives its date
                folder.setAlias(entry.getValue().getName());
                folder.setSize(entry.getValue().lastModified());
                folder.setHidden(false);
                folders.add(folder);
            }
            // folders added to the library by hand stay while they exist
            List<FileItem> previous = LibraryManager.getInstance().getSources(libraryRoot);
            if (previous != null) {
                for (FileItem item : previous) {
                    // Every earlier entry that still exists and was not found now is kept, whether
                    // it was added by hand or by an earlier scan. contains() keeps an entry from
                    // being added twice.
                    if (!folders.contains(item) && item.exists()) {
                        folders.add(item);
                    }
                }
            }
            LibraryManager.getInstance().setSources(libraryRoot, folders);
        }
    }
}
