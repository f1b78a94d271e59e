/*
 * Lists a storage root as the large files found by StorageAnalysis, and any other folder through
 * LocalFileHelper. The root listing runs the analysis when needed, copies the cached list, and
 * keeps only files that still exist on disk. Deleting a file removes its entry from the cached
 * list and subtracts its size from the analysis total, so the root view and the totals follow
 * deletions.
 */
package com.manager.smart.smb;

import com.manager.smart.StorageAnalysis;
import com.manager.smart.error.EmptyResultException;
import com.manager.smart.error.StorageException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CachedFolderProvider extends LocalFileHelper {

    @Override
    public String getImageUri(FileItem file) {
        if (file == null) return null;
        return FileUtils.buildLocalUri(file);
    }

    @Override
    public List<FileItem> listChildren(FileItem parent) throws StorageException {
        if (PathUtils.isRootFile(parent)) {
            StorageAnalysis cache = StorageAnalysis.getInstanceForFile(parent);
            if (!cache.isReady()) {
                cache.analyze();
            }
            // The large-file list is checked for null before it is copied.
            List<StorageAnalysis.SizeEntry> largeFiles = cache.getLargeFiles();
            if (largeFiles == null) {
                throw new EmptyResultException();
            }
            // Iterating a copy keeps this loop apart from the shared cached list, which deleteFile
            // edits in place.
            List<StorageAnalysis.SizeEntry> largeSize = new ArrayList<StorageAnalysis.SizeEntry>(largeFiles);
            List<FileItem> result = new ArrayList<FileItem>();

            StoragePath displayPath = StorageAnalysis.toKey(parent.getLocationIndex());

            for (StorageAnalysis.SizeEntry entry : largeSize) {
                String path = cache.displayPath(entry.getPath());
                FileItem file = new LocalFileInfo(this, new File(path), displayPath);
                // scanned files may no longer exist
                if (file.exists()) {
                    result.add(file);
                }
            }
            return result;
        } else {
            return super.listChildren(parent);
        }
    }

    @Override
    public void deleteFile(FileItem file) throws StorageException {
        // The size is read first, so the amount subtracted is the one the file had before it was
        // removed.
        long size = file.getSize();
        super.deleteFile(file);
        StorageAnalysis cache = StorageAnalysis.getInstance(StorageAnalysis.toKey(getIndex()));
        if (cache.isReady()) {
            List<StorageAnalysis.SizeEntry> list = cache.getLargeFiles();
            for (int i = 0; i < list.size(); i++) {
                StorageAnalysis.SizeEntry entry = list.get(i);
                if (cache.displayPath(entry.getPath()).equals(file.getDisplayPath())) {
                    list.remove(i);
                    // Only a matched entry changes the total; a file absent from the list leaves
                    // the total as it is.
                    cache.subtractTotal(size);
                    break;
                }
            }

        }
    }
}
