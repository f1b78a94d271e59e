/*
 * Keeps one FileSystem per StoragePath in a static map, created on first request and reused
 * afterwards. A FileSystem is built by instantiating the location type's storage class by
 * reflection and attaching it with the application context and key. Path lookups resolve a path to
 * a StoragePath through LocalManager, and paths that are not normalized are reported and sent to
 * main storage. openViewer reuses the cached archive viewer and reopens its storage on the given
 * file.
 */
package com.manager.smart.smb;

import android.content.Context;

import com.manager.smart.App;
import com.manager.smart.StorageLocation2;
import com.manager.smart.cache.LocalManager;
import com.sylalor.commons.reporter.Reporter;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import junit.framework.Assert;

public class ViewerCache {
    private static final Map<StoragePath, FileSystem> viewerCache = new HashMap<StoragePath, FileSystem>();

    // Lazy creation
    private static Context appContext;

    public static Context getContext() {
        // Fetched on first use from App and kept for the life of the process.
        if (appContext == null)
            appContext = App.getInstance().getAppContext();
        return appContext;
    }

    public static void removeViewer(StorageLocation2 type, int key) {
        // Only archive viewer entries may be evicted; any other type fails this assertion.
        Assert.assertTrue(type == StorageLocation2.ARCHIVE_VIEWER);
        StoragePath path = StoragePath.of(type, key);
        viewerCache.remove(path);
    }


    public static FileSystem openViewer(StoragePath key, LocalFileInfo file, boolean rentrantFlag) throws IOException {
        FileSystem viewer = getViewerForKey(key);
        // The cast holds only when the key's location uses ArchiveViewerStorage; other storage
        // classes throw ClassCastException.
        ArchiveViewerStorage storage = (ArchiveViewerStorage)viewer.getFileSource();
        storage.open(file.getFile(), rentrantFlag);
        return viewer;
    }

    public static FileSystem getViewerForFile(File file) {
        return getViewerForPath(file.getAbsolutePath());
    }

    public static FileSystem getViewerForPath(String path) {
        FileSystem viewer;
        if (!PathUtils.isNormalizedPath(path)) {
            // Reports the path under category "GLFONNP" and continues with main storage, so the
            // caller still gets a FileSystem.
            Reporter.newReport().category("GLFONNP").markError().extra((Object)path).send();
            viewer = getViewerForKey(StoragePath.mainStorage);
        } else {
            StoragePath spath =
                    LocalManager.getInstance().findLocationForPath(path);
            viewer = getViewerForKey(spath);
        }
        return viewer;
    }

    public static FileSystem getViewerForKey(StoragePath key) {
        FileSystem viewer = viewerCache.get(key);
        StorageLocation2 type = key.getType();
        if (viewer == null) {
            FileSource fileSource = null;
            // A type with no storage class, or a failed reflective creation whose stack trace is
            // only printed, leaves fileSource null and ends in the RuntimeException below.
            if (type.getStorageClass() != null) {
                try {
                    // newInstance needs an accessible no-argument constructor, and attach must
                    // succeed before the source is wrapped.
                    fileSource = (FileSource) type.getStorageClass().newInstance();
                    fileSource.attach(getContext(), key);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InstantiationException e) {
                    e.printStackTrace();
                }
            }
            if (fileSource == null)
                throw new RuntimeException("Not reachable : Not supported location");

            viewer = new FileSystem(getContext(), fileSource);
            // Only successfully created viewers are cached, and removeViewer is the only way an
            // entry is evicted.
            viewerCache.put(key, viewer);
        }
        return viewer;
    }

    public static FileSystem getViewerForLocation(StorageLocation2 type, int key) {
        return getViewerForKey(StoragePath.of(type, key));
    }

}
