package com.manager.smart.cache;

import com.manager.smart.smb.FileItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The folders each media library shows at its root, keyed by the library root's location uri.
 * Setting them also puts them in the FileListCache, which the library root's listing reads; they
 * are kept here too, because the cache may evict them.
 */
public class LibraryManager {
    private static LibraryManager instance;

    private final Map<String, List<FileItem>> sources = new HashMap<>();

    public static synchronized LibraryManager getInstance() {
        if (instance == null) {
            instance = new LibraryManager();
        }
        return instance;
    }

    private LibraryManager() {
    }

    /**
     * The library's folders, or null before the library has been indexed.
     */
    public synchronized List<FileItem> getSources(FileItem library) {
        if (library == null || library.getLocationUri() == null) {
            return null;
        }
        List<FileItem> list = sources.get(library.getLocationUri());
        if (list == null) {
            // This falls back to the file list cache; null when neither holds the library.
            list = FileListCache.getInstance().getFileList(library);
        }
        return list;
    }

    public synchronized void setSources(FileItem library, List<FileItem> folders) {
        if (library == null || library.getLocationUri() == null || folders == null) {
            return;
        }
        // Separate copies mean that neither the caller's list nor the cache's list shares storage
        // with the kept one.
        List<FileItem> copy = new ArrayList<>(folders);
        sources.put(library.getLocationUri(), copy);
        FileListCache.getInstance().putFileList(library, new ArrayList<>(copy));
    }
}
