/*
 * Lists a storage root as the large directories found by StorageAnalysis, while deeper folders
 * list normally through LocalFileHelper. Listing the root runs the analysis first if it is not
 * ready. A delete drops the matching entry from the same cached list, so the root view stays
 * current without a new analysis.
 */
package com.manager.smart.smb;

import com.manager.smart.StorageAnalysis;
import com.manager.smart.error.EmptyResultException;
import com.manager.smart.error.StorageException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CachedFileProvider extends LocalFileHelper {

    @Override
    public String getImageUri(FileItem file) {
        if (file == null) return null;
        return FileUtils.buildLocalUri(file);
    }

    @Override
    public FileItem getFile(String path) {
        return new LocalFileInfo(this, new File(path), null);
    }

    @Override
    public List<FileItem> listChildren(FileItem parent) throws StorageException {
        if (PathUtils.isRootFile(parent)) {
            StorageAnalysis cache = StorageAnalysis.getInstanceForFile(parent);
            if (!cache.isReady()) {
                cache.analyze();
            }
            // A null list is reported as EmptyResultException rather than as an empty listing.
            List<StorageAnalysis.SizeEntry> largeSize = cache.getLargeDirs();
            if (largeSize == null) {
                throw new EmptyResultException();
            }
            List<FileItem> result = new ArrayList<FileItem>();

            for (StorageAnalysis.SizeEntry entry : largeSize) {
                String path = cache.displayPath(entry.getPath());
                result.add(getFile(path));
            }
            return result;
        } else {
            return super.listChildren(parent);
        }
    }

    @Override
    public void deleteFile(FileItem file) throws StorageException {
        super.deleteFile(file);
        // The cache is looked up by this provider's own location key, not the file's. Entries are
        // matched by display path, and only the first match is removed.
        StorageAnalysis cache = StorageAnalysis.getInstance(StorageAnalysis.toKey(getIndex()));
        if (cache.isReady()) {
            List<StorageAnalysis.SizeEntry> list = cache.getLargeDirs();
            for (int i = 0; i < list.size(); i++) {
                StorageAnalysis.SizeEntry entry = list.get(i);
                if (cache.displayPath(entry.getPath()).equals(file.getDisplayPath())) {
                    list.remove(i);
                    break;
                }
            }

        }
    }
}
