package com.manager.smart.viewer;

import com.manager.smart.smb.FileItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The file lists handed to the image viewer: too large for an intent, they are kept here under a
 * key (location label, index and name) that the intent carries in ImageViewerActivity.EXTRA_VIEWER_KEY.
 * A new list for the same key replaces the old one.
 */
public class ViewerSession {
    private static final ViewerSession instance = new ViewerSession();

    private final Map<String, List<FileItem>> files = new HashMap<>();
    private final Map<String, Integer> indexes = new HashMap<>();

    public static ViewerSession getInstance() {
        return instance;
    }

    public synchronized void setFiles(String key, List<FileItem> list, int index) {
        files.put(key, list);
        indexes.put(key, index);
    }

    /** The list stored under the key, or null. */
    public synchronized List<FileItem> getFiles(String key) {
        return files.get(key);
    }

    /** The position first shown for the key's list (0 when unknown). */
    public synchronized int getIndex(String key) {
        Integer index = indexes.get(key);
        return index == null ? 0 : index;
    }
}
