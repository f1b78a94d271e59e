package com.manager.smart.smb;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;

import com.manager.smart.StorageLocation2;
import com.manager.smart.cache.FileListCache;
import com.manager.smart.error.CancelledException;
import com.manager.smart.error.StorageException;
import com.manager.smart.listener.ItemsListener;
import com.manager.smart.listener.ProgressListener;
import com.manager.smart.util.Cancelable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * The operations on one storage, over its FileSource. ViewerCache keeps one per StoragePath.
 * Users acquire it while they work on the storage and release it after; when the last user
 * releases it, pending media scans are handed on and the source drops what it holds. Changes made
 * through it evict the affected listings from FileListCache.
 */
public class FileSystem {
    private final Context context;
    private final FileSource source;
    /**
     * Number of current users; changed only under this object's lock.
     */
    private int refCount;

    public FileSystem(Context context, FileSource source) {
        this.context = context;
        this.source = source;
    }

    public Context getContext() {
        return context;
    }

    /** The command service, when it opened this file system; otherwise null, and execute sets the command's service. */
    public com.manager.smart.service.CommandService getService() {
        return context instanceof com.manager.smart.service.CommandService ? (com.manager.smart.service.CommandService) context : null;
    }

    public FileSource getFileSource() {
        return source;
    }

    public boolean hasFileSource() {
        return source != null;
    }

    public synchronized void acquire() {
        refCount++;
    }

    public synchronized void release() {
        // Never goes below zero. A release at zero still hands on scans and releases the source
        // again.
        if (refCount > 0)
            refCount--;
        // On the last release, pending scans are handed on before the source drops what it holds.
        if (refCount == 0) {
            startPendingScans();
            source.release();
        }
    }

    public boolean isConnected() {
        return source.isReady();
    }

    /**
     * Asks the storage for access (sign-in, document grant) when it is not ready.
     */
    public void sync(Activity activity, Fragment fragment, ActivityCallbacks.LoginCallback callback) {
        source.requestAccess(activity, fragment, callback);
    }

    public StorageLocation2 getLocation() {
        return source.getStorage();
    }

    public StoragePath getRoot() {
        return source.getLocation();
    }

    public int getIndex() {
        return source.getIndex();
    }

    public String getRootPath() {
        return source.getRootPath();
    }

    public FileItem getRootItem() throws StorageException {
        return getFile(getRootPath());
    }

    public Span getSpan() throws StorageException {
        return source.getRootInfo();
    }

    /**
     * The folder listing the recycle bin's entries: the root of the recycle bin's own viewer, the
     * bin folder of a storage otherwise.
     */
    public String getRecycleBinPath() {
        return getLocation() == StorageLocation2.RECYCLE_BIN ? getRootPath() : RecycleBin.getRecycleBinPath(getRoot());
    }

    public FileItem getFile(String path) throws StorageException {
        return source.getFile(path);
    }

    /**
     * A fresh item for the same path, with its state read again.
     */
    public FileItem refresh(FileItem item) throws StorageException {
        return source.getFile(item.getPath());
    }

    /**
     * The children of a folder from the listing cache, listed and cached on a miss.
     */
    public List<FileItem> listFiles(FileItem folder) throws StorageException {
        // The recycle bin's entries change with the deletes, restores and emptying made through
        // the storages themselves: they are listed anew each time.
        if (getLocation() == StorageLocation2.RECYCLE_BIN) {
            return source.listChildren(folder);
        }
        List<FileItem> list = FileListCache.getInstance().getFileList(folder);
        if (list == null) {
            list = source.listChildren(folder);
            // A listing that throws is not cached, so the next call lists again.
            FileListCache.getInstance().putFileList(folder, list);
        }
        return list;
    }

    /**
     * The children of a folder, listed from the storage.
     */
    public List<FileItem> listChildren(FileItem folder) throws StorageException {
        return source.listChildren(folder);
    }

    public void search(FileItem folder, String query, boolean includeHidden, ItemsListener listener, Cancelable cancelable)
            throws StorageException {
        source.listInto(folder, query, includeHidden, listener, cancelable);
    }

    /**
     * With parents, missing ancestors are made first. False when the folder was not made (also
     * when it exists).
     */
    public boolean createFolder(String path, boolean parents) {
        if (parents) {
            String parent = PathUtils.getParentPath(path);
            // Stops the recursion at the top, where there is no parent or the parent is the path
            // itself.
            if (parent != null && !parent.equals(path)) {
                try {
                    if (!getFile(parent).exists())
                        createFolder(parent, true);
                } catch (StorageException e) {
                    e.printStackTrace();
                }
            }
        }
        boolean created = source.createDirectory(path);
        // Only a folder that was made evicts its parent's listing.
        if (created)
            evictParent(path);
        return created;
    }

    public boolean createFile(String path) {
        boolean created = source.createFile(path);
        if (created)
            evictParent(path);
        return created;
    }

    public void deleteFile(FileItem item) throws StorageException {
        try {
            source.deleteFile(item);
        } finally {
            // Evicted even when the delete throws, since part of it may have happened.
            evict(item);
        }
    }

    public boolean supportsDirectoryDelete() {
        return source.supportsDirectoryDelete();
    }

    /**
     * Deletes a folder with everything in it: in one call where the storage supports it,
     * otherwise children first.
     */
    public void deleteRecursive(FileItem item) throws StorageException {
        if (item.isDirectory()) {
            if (source.supportsDirectoryDelete()) {
                try {
                    source.deleteRecursively(item);
                } finally {
                    evict(item);
                }
                return;
            }
            // Children go first, depth-first, each evicting its own listings, so the folder is
            // empty when deleteFile reaches it.
            for (FileItem child : source.listChildren(item)) {
                deleteRecursive(child);
            }
        }
        // Reached for files and for folders emptied above.
        deleteFile(item);
    }

    /**
     * Whether an item can be moved or renamed inside this storage without copying.
     */
    public boolean isDirectMoveSupported(FileItem item) {
        return source.isWritable(item);
    }

    public void move(FileItem from, FileItem to, Cancelable cancelable, ProgressListener listener)
            throws StorageException, CancelledException {
        try {
            source.move(from, to, cancelable, listener);
        } finally {
            // Both sides are evicted, also when the move throws.
            evict(from);
            evict(to);
        }
    }

    public boolean moveDirectory(FileItem from, FileItem to, Cancelable cancelable, ProgressListener listener)
            throws StorageException, CancelledException {
        return RecycleBin.moveDirectory(this, from, to, cancelable, listener);
    }

    /**
     * Moves a file to a target that may be on another storage: a rename on the same storage,
     * otherwise a copy followed by deleting the source.
     */
    public boolean moveFile(FileItem from, FileSystem target, FileItem to, Cancelable cancelable, ProgressListener listener)
            throws StorageException, CancelledException {
        // Needs the same FileSystem instance; any other instance, even for the same storage, goes
        // through copy and delete.
        if (target == this && isDirectMoveSupported(from)) {
            move(from, to, cancelable, listener);
            return true;
        }
        // copyFile returns true or throws, so the source is deleted only after a finished copy.
        if (!copyFile(from, target, to, cancelable, listener))
            return false;
        // If this delete throws, the copy stays and the source remains.
        deleteFile(from);
        return true;
    }

    /**
     * Copies a file to a target that may be on another storage; on the same storage the storage
     * copies it itself when it can.
     */
    public boolean copyFile(FileItem from, FileSystem target, FileItem to, Cancelable cancelable, ProgressListener listener)
            throws StorageException, CancelledException {
        try {
            // The storage copies the file itself only when both sides are on it; otherwise the
            // bytes stream into the target's writeFile with sync off.
            if (target == this && source.supportsCopy(from)) {
                source.copyFile(from, to, cancelable, listener);
            } else {
                target.getFileSource().writeFile(to, source.getStreamSource(from), from.getMimeType(), from.getSize(),
                        from.getLastModified(), false, cancelable, listener);
            }
        } finally {
            // The target's listings are evicted on its own FileSystem, also when the copy fails.
            target.evict(to);
        }
        return true;
    }

    public void writeFile(FileItem target, StreamSource streamSource, String mimeType, long size, Long lastModified,
                          boolean sync, Cancelable cancelable, ProgressListener listener)
            throws StorageException, CancelledException {
        try {
            source.writeFile(target, streamSource, mimeType, size, lastModified, sync, cancelable, listener);
        } finally {
            evict(target);
        }
    }

    /**
     * Copies the item into a local file.
     */
    public boolean download(FileItem item, File file, Cancelable cancelable, ProgressListener listener)
            throws StorageException, CancelledException {
        // Opened before the output file, so a failure here creates no local file.
        InputStream in = source.openInputStream(item, 0);
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            IoUtils.copyWithProgress(in, out, item.getSize(), cancelable, listener);
            // Closed inside the try so a failed flush surfaces as a StorageException; nulling out
            // skips the second close in finally.
            out.close();
            out = null;
            return true;
        } catch (IOException e) {
            throw new StorageException(e);
        } finally {
            IoUtils.closeQuietly(out);
            IoUtils.closeQuietly(in);
        }
    }

    /**
     * A free item beside the given one, named as a copy of it.
     */
    public FileItem makeUniqueFile(FileItem item) throws StorageException {
        return FileUtils.createCopyFile(context, this, item);
    }

    public InputStream openInputStream(FileItem item, long offset) throws StorageException {
        return source.openInputStream(item, offset);
    }

    public String getImageUri(FileItem item) {
        return source.getImageUri(item);
    }

    public InputStream openStream(String uri, String path) {
        return source.openStream(uri, path);
    }

    public int getOrientation(String uri, String path) {
        return source.getOrientation(uri, path);
    }

    /**
     * Hands the media-store updates queued by local changes on to the scanner.
     */
    public void startPendingScans() {
        if (source instanceof LocalFileHelper)
            ((LocalFileHelper) source).startPendingScans();
    }

    /**
     * Drops the listings of the item and of its folder, kept under the location they were listed
     * in and under the volume they lie on (where main storage lists them).
     */
    private void evict(FileItem item) {
        FileListCache cache = FileListCache.getInstance();
        // Listings are cached under both the location listed in and the volume the item lies on,
        // so both are evicted.
        for (StoragePath key : new StoragePath[]{item.getLocationKey(), item.getStoragePath()}) {
            cache.evictByKey(key, item.getPath());
            // Both the item's own listing (when it is a folder) and its parent's listing are
            // evicted.
            cache.evictByKey(key, item.getParentPath());
        }
    }

    private void evictParent(String path) {
        try {
            // The new item is looked up to learn its keys and parent path; a lookup failure leaves
            // the cache as it is.
            FileItem item = getFile(path);
            FileListCache.getInstance().evictByKey(item.getLocationKey(), item.getParentPath());
            FileListCache.getInstance().evictByKey(item.getStoragePath(), item.getParentPath());
        } catch (StorageException e) {
            e.printStackTrace();
        }
    }
}
