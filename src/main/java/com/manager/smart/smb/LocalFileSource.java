package com.manager.smart.smb;

import com.manager.smart.error.StorageException;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The "New files" location: its root lists, in one flat list, the files of the device's storages
 * (main storage and the SD card) changed in the last days, leaving out what media leaves out
 * (hidden files, ".nomedia" folders). Below the root it lists folders as the local storage does.
 */
public class LocalFileSource extends LocalFileHelper {

    /** How far back a change counts as new. */
    static final long NEW_FILE_AGE = 7L * 24 * 60 * 60 * 1000;

    @Override
    public List<FileItem> listChildren(FileItem parent) throws StorageException {
        if (!PathUtils.isRootFile(parent)) {
            return super.listChildren(parent);
        }
        // Seven days back: since = now − 604,800,000 ms.
        long since = System.currentTimeMillis() - NEW_FILE_AGE;
        // Keyed by absolute path, so a file reached from both storages is listed once, in the
        // order the walk finds it.
        Map<String, FileItem> files = new LinkedHashMap<String, FileItem>();
        // The main storage is walked first, so a file seen from both storages keeps the main
        // storage's entry.
        for (StoragePath storage : new StoragePath[]{StoragePath.mainStorage, StoragePath.sdCard}) {
            if (storage.getRootPath() != null) {
                collect(storage, new File(storage.getRootPath()), since, files);
            }
        }
        return new ArrayList<FileItem>(files.values());
    }

    /**
     * A breadth-first walk. Hidden items are skipped before the directory test, so a hidden
     * folder's subtree is never entered. A folder that cannot be listed is passed over.
     */
    private void collect(StoragePath storage, File root, long since, Map<String, FileItem> files) {
        HashMap<String, Boolean> noMediaCache = new HashMap<String, Boolean>();
        ArrayDeque<File> pending = new ArrayDeque<File>();
        pending.add(root);
        while (!pending.isEmpty()) {
            File[] children = pending.poll().listFiles();
            if (children == null) {
                continue;
            }
            for (File child : children) {
                if (FilteredFileItem.isHiddenFromMedia(storage, child, noMediaCache)) {
                    continue;
                }
                if (child.isDirectory()) {
                    pending.add(child);
                } else if (child.lastModified() >= since && !files.containsKey(child.getAbsolutePath())) {
                    files.put(child.getAbsolutePath(), newFileWithLocation(child.getAbsolutePath(), storage));
                }
            }
        }
    }
}
