/*
 * Presents a storage root as the app cache directories found by StorageAnalysis, and lists deeper
 * folders through LocalFileHelper. attach must run before the other instance methods, because it
 * sets the root key and the shared analysis instance they use. Directories whose relative path
 * AppInfoRegistry counts as a cache directory get an app-style image URI. Deleting one removes its
 * entry from the cached list and subtracts its recorded size from the used total.
 */
package com.manager.smart.smb;

import android.content.Context;

import com.manager.smart.StorageAnalysis;
import com.manager.smart.appinfo.AppInfoRegistry;
import com.manager.smart.error.EmptyResultException;
import com.manager.smart.error.StorageException;

import java.util.ArrayList;
import java.util.List;

public class DriveCacheProvider extends LocalFileHelper {

    StoragePath root;
    StorageAnalysis cache;

    /**
     * Static form of isInCache that derives the root key from the file's own location, so it works
     * without an attached provider.
     */
    public static boolean isCachedFile(FileItem file) {
        return AppInfoRegistry.isCacheDirectory(PathUtils.toRelativePath(
                StorageAnalysis.toKey(file.getLocationIndex()), file.getDisplayPath(), true));
    }

    @Override
    public void attach(Context context, StoragePath path) {
        super.attach(context, path);
        root = StorageAnalysis.toKey(getIndex());
        cache = StorageAnalysis.getInstance(root);
    }


    @Override
    public String getImageUri(FileItem file) {
        if (file == null) {
            return null;
        }
        if (file.isDirectory() && isInCache(file)) {
            return FileUtils.buildAppUri(root, file);
        }
        return FileUtils.buildLocalUri(file);
    }

    /**
     * The relative path is taken against the attached root, so this is valid only after attach.
     */
    boolean isInCache(FileItem file) {
        return AppInfoRegistry.isCacheDirectory(PathUtils.toRelativePath(root, file.getDisplayPath(), true));
    }

    @Override
    public List<FileItem> listChildren(FileItem parent) throws StorageException {
        if (PathUtils.isRootFile(parent)) {
            if (!cache.isReady()) {
                cache.analyze();
            }
            List<StorageAnalysis.SizeEntry> largeSize = cache.getCacheDirs();
            if (largeSize == null) {
                throw new EmptyResultException();
            }
            List<FileItem> result = new ArrayList<>();

            for (StorageAnalysis.SizeEntry entry : largeSize) {
                // Cache directories with a recorded size of zero are left out, so the root shows
                // only those holding data.
                if (entry.getSize() != 0) {
                    result.add(getFile(cache.displayPath(entry.getPath())));
                }
            }
            return result;
        } else {
            return super.listChildren(parent);
        }
    }

    @Override
    public void deleteFile(FileItem file) throws StorageException {
        boolean inCache = file.isDirectory() && isInCache(file);
        List<StorageAnalysis.SizeEntry> list = cache.getCacheDirs();
        // The size comes from the analysis entry, not from the file, and is found before deletion.
        // It stays 0 when the analysis is not ready or no entry matches.
        long size = 0;
        // remember the size before the entry goes away
        if (inCache && cache.isReady()) {
            for (int i = 0; i < list.size(); i++) {
                StorageAnalysis.SizeEntry entry = list.get(i);
                if (cache.displayPath(entry.getPath()).equals(file.getDisplayPath())) {
                    size = entry.getSize();
                    break;
                }
            }
        }
        super.deleteFile(file);
        if (inCache && cache.isReady()) {
            for (int i = 0; i < list.size(); i++) {
                StorageAnalysis.SizeEntry entry = list.get(i);
                if (cache.displayPath(entry.getPath()).equals(file.getDisplayPath())) {
                    list.remove(i);
                    cache.subtractUsed(size);
                    break;
                }
            }

        }
    }
}
