/*
 * Process-wide singleton that holds directory listings keyed by each container's location URI.
 * Listings sit in an LruCache whose budget counts list items, and AppInfo lists sit in a separate
 * unbounded map keyed by string. Storing a listing also records its size as the container's child
 * count. The evict methods remove a container's listing and then its children's: to full depth
 * through evictByPath, or one level through evictItem. Public methods synchronize on the instance.
 */
package com.manager.smart.cache;

import android.util.LruCache;

import com.manager.smart.appinfo.AppInfo;
import com.manager.smart.smb.FileItem;
import com.manager.smart.smb.FileUtils;
import com.manager.smart.smb.StoragePath;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class FileListCache {
    private static FileListCache instance;
    /**
     * sizeOf sums items over all lists against a budget of 20480, so a 500-entry listing uses 500,
     * and least recently used listings are dropped once the sum is exceeded.
     */
    private LruCache<String, List<FileItem>> listCache = new LruCache<String, List<FileItem>>(20480) {
        @Override
        protected int sizeOf(String key, List<FileItem> value) {
            return sizeOfList(key, value);
        }

        protected int sizeOfList(String key, List<FileItem> value) {
            // An empty listing still costs 1, so every entry counts toward the budget.
            return Math.max(1, value.size());
        }
    };
    private ConcurrentHashMap<String, List<AppInfo>> extraCache = new ConcurrentHashMap<>();

    public static FileListCache getInstance() {
        if (instance == null) {
            instance = new FileListCache();
        }

        return instance;
    }

    private FileListCache() {
    }

    public synchronized void putFileList(FileItem container, List<FileItem> list) {
        String key = container.getLocationUri();
        if (key != null && list != null) {
            listCache.put(key, list);
            container.setChildCount(list.size());
        }

    }

    public synchronized List<FileItem> getFileList(FileItem container) {
        String key = container.getLocationUri();
        return key != null ? listCache.get(key) : null;
    }

    public synchronized boolean hasFileList(FileItem container) {
        String key = container.getLocationUri();
        // Uses get, which also moves the entry to most recently used.
        return key != null && listCache.get(key) != null;
    }

    // Removes the cached list of the container and returns it
    public synchronized List<FileItem> getCachedList(FileItem container) {
        return container == null ? null : removeFileList(container.getLocationUri());
    }

    public synchronized List<FileItem> removeFileList(String key) {
        return key == null ? null : listCache.remove(key);
    }

    public synchronized List<FileItem> removeFileListByKey(StoragePath locationIndex, String pathSpec) {
        return removeFileList(FileUtils.buildLocationUri(locationIndex, pathSpec));
    }

    /**
     * Goes only one level: it removes the container's listing and each direct child's listing, and
     * leaves grandchildren cached.
     */
    public synchronized void evictItem(FileItem container) {
        if (container != null) {
            List<FileItem> containerFiles = getCachedList(container);
            if (containerFiles != null) {
                for (FileItem fileItem : containerFiles) {
                    getInstance().getCachedList(fileItem);
                }
            }

        }
    }

    public synchronized void evictByKey(StoragePath locationIndex, String pathSpec) {
        evictByPath(FileUtils.buildLocationUri(locationIndex, pathSpec));
    }

    public synchronized void evictFileList(FileItem container) {
        evictByPath(container.getLocationUri());
    }

    // Removes the list for the key and, recursively, the lists of its children
    public synchronized void evictByPath(String key) {
        // The listing is removed before its children are visited, so a child whose URI leads back
        // to an ancestor finds nothing there and the recursion stops.
        if (key != null) {
            List<FileItem> list = removeFileList(key);
            if (list != null) {
                for (FileItem fileItem : list) {
                    getInstance().evictByPath(fileItem.getLocationUri());
                }
            }

        }
    }

    /**
     * extraCache is a ConcurrentHashMap, so a null path or list throws NullPointerException.
     */
    public synchronized void putExtra(String path, List<AppInfo> list) {
        extraCache.put(path, list);
    }

    public synchronized List<AppInfo> getExtra(String pkg) {
        return extraCache.get(pkg);
    }

    public synchronized void clearExtras() {
        if (extraCache != null) {
            extraCache.clear();
        }

    }

    public synchronized void evictAllLists() {
        if (listCache != null) {
            listCache.evictAll();
        }

    }
}
