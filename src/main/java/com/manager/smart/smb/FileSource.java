/*
 * Base class for one storage backend. A subclass supplies the abstract operations: lookup,
 * listing, create, move, copy, delete, read and write. This class adds shared behavior built only
 * on those operations. attach must run before any of getStorage, getIndex, getRootPath or
 * getTitle, because each of them reads the stored location and would throw NullPointerException
 * while it is unset. listRecursive walks a folder tree through listChildren and the shared
 * FileListCache, getStreamSource and openStream read data through openInputStream, and
 * createEmptyFile is built on getFile and writeFile.
 */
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
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;

public abstract class FileSource implements ActivityCallbacks {
    protected FileSource() {

    }

    /**
     * Stores the context and storage location that the other methods read. Each call overwrites
     * both fields, so the last attach wins.
     */
    public void attach(Context context, StoragePath location) {
        this.context = context;
        this.location = location;
    }

    private Context context;
    private StoragePath location;
    
    public Context getContext() {
        return context;
    }

    public StorageLocation2 getStorage() {
        return location.getType();
    }

    public int getIndex() {
        return location.getIndex();
    }

    public StoragePath getLocation() {
        return location;
    }
    
    public String getRootPath() {
        return location.getRootPath();
    }

    /**
     * Returns the same value as getRootPath unless a subclass overrides it.
     */
    public String getTitle() {
        return location.getRootPath();
    }

    /**
     * Package-private, so only classes in this package can call or implement it; it takes the same
     * arguments as listRecursive.
     */
    abstract void listInto(FileItem folder, String filter, boolean includeHidden, ItemsListener itemsListener, Cancelable cancelable)
            throws StorageException;

    // The backend contract: every storage answers these for its own items.

    public abstract FileItem getFile(String path) throws StorageException;

    public abstract List<FileItem> listChildren(FileItem parent) throws StorageException;

    public abstract boolean createDirectory(String path);

    public abstract boolean createFile(String path);

    /**
     * Renames or moves an item inside this storage; the target must not exist.
     */
    public abstract void move(FileItem source, FileItem target, Cancelable cancelable, ProgressListener listener)
            throws StorageException, CancelledException;

    public abstract void copyFile(FileItem source, FileItem target, Cancelable cancelable, ProgressListener listener)
            throws StorageException, CancelledException;

    public abstract void deleteFile(FileItem item) throws StorageException;

    /**
     * Whether deleteRecursively removes a folder with its contents in one call.
     */
    public boolean supportsDirectoryDelete() {
        return false;
    }

    public abstract void deleteRecursively(FileItem item) throws StorageException;

    public abstract InputStream openInputStream(FileItem item, long offset) throws StorageException;

    /**
     * Writes a new file from the stream; an existing target is an error. A lastModified of null
     * keeps the time of writing.
     */
    public abstract void writeFile(FileItem target, StreamSource source, String mimeType, long size, Long lastModified,
                                   boolean sync, Cancelable cancelable, ProgressListener listener)
            throws StorageException, CancelledException;

    public boolean isWritable(FileItem item) {
        return true;
    }

    /**
     * Whether copyFile copies this item on the storage itself.
     */
    public boolean supportsCopy(FileItem item) {
        return true;
    }

    /**
     * Whether the storage can be used now (connected, or access granted).
     */
    public boolean isReady() {
        return true;
    }

    public abstract void requestAccess(Activity activity, Fragment fragment, LoginCallback callback);

    /**
     * Drops the connection or state held for the storage once nobody uses it.
     */
    public abstract void release();

    public boolean isSearchable() {
        return false;
    }

    /**
     * The key under which the item's thumbnail is loaded and cached; null when it has none.
     */
    public String getImageUri(FileItem item) {
        return null;
    }

    /**
     * Opens the thumbnail source of an image key from getImageUri.
     */
    public InputStream openStream(String uri, String path) {
        return null;
    }

    public int getOrientation(String uri, String path) {
        return 0;
    }

    /**
     * Depth-first walk. For each folder it fetches the children, hands the filtered ones to the
     * listener, and visits every child directory in turn with the same arguments. A
     * StorageException is caught per call, so a folder that fails to list ends only its own
     * branch, and the parent's loop goes on with its next child.
     */
    void listRecursive(FileItem folder, String filter, boolean includeHidden,
                       ItemsListener itemsListener, Cancelable job) {
        // Checked on entry so that a cancelled job stops before any further listing.
        if (job.isCancelled())
            return;
        try {
            List<FileItem> resultList;
            // only listings of accessible storages go through the cache
            if (!StorageLocation2.isAccessibleBy(folder.getLocation(), folder)) {
                resultList = listChildren(folder);
            } else {
                // On a cache miss the fresh listing is stored, so later walks over the same folder
                // skip listChildren.
                resultList = FileListCache.getInstance().getFileList(folder);
                if (resultList == null) {
                    resultList = listChildren(folder);
                    FileListCache.getInstance().putFileList(folder,
                            resultList);
                }
            }
            if (resultList != null) {
                boolean local = FileUtils.isLocalFile(folder);
                    // The listener receives one batch per folder, after the filter and the hidden
                    // rule are applied.
                    itemsListener.onItemsLoaded(FileUtils.filterFiles(
                            resultList, filter, includeHidden, local));
                // The loop iterates the list filtered with a null filter and only the hidden rule.
                // Descent into a subfolder therefore does not depend on whether the filter matches
                // its name.
                for (FileItem subFolder : FileUtils.filterFiles(
                        resultList, null, includeHidden, local)) {
                    // Cancellation is rechecked before each child. Returning here ends this
                    // folder's loop, and each caller above returns at its own next check.
                    if (!job.isCancelled()) {
                        if (subFolder.isDirectory()) {
                            listRecursive(subFolder, filter, includeHidden,
                                    itemsListener, job);
                        }
                    } else {
                        return;
                    }
                }
            }
        } catch (StorageException e) {
            e.printStackTrace();
        }
    }

    public Span getRootInfo() throws StorageException {
        return null;
    }

    /**
     * Each openAt opens a new stream from the given offset through openInputStream. The source can
     * therefore be read again from any point, which isRepeatable reports as true.
     */
    public StreamSource getStreamSource(final FileItem item) {
        return new StreamSource() {
            @Override
            public InputStream openAt(long offset) throws StorageException {
                return FileSource.this.openInputStream(item, offset);
            }

            @Override
            public boolean isRepeatable() {
                return true;
            }
        };
    }

    /**
     * Returns a stream over a local cache copy of the file at path. If the cache file is up to
     * date, it is only touched to the current time. Otherwise the whole file is read from offset 0
     * and copied into it. Any failure, from lookup to opening the copy, is printed and yields
     * null.
     */
    protected InputStream openStream(String path) {
        InputStream is = null;
        try {
            FileItem file = getFile(path);
            File temp = file.getCacheFile();

            if (FileUtils.isUpToDate(temp, file)) {
                temp.setLastModified(System.currentTimeMillis());
            } else {
                InputStream in2 = openInputStream(file, 0);
                IoUtils.copyToFile(in2, temp, file.getSize());
            }
            is = new FileInputStream(temp);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return is;
    }

    // Creates an empty file unless it already exists
    protected boolean createEmptyFile(String path) {
        FileItem file;
        try {
            file = getFile(path);
        } catch (StorageException e1) {
            return false;
        }
        if (file.exists()) {
            return false;
        } else {
            try {
                writeFile(file, IoUtils.fromBytes(new byte[]{}), file
                        .getMimeType(), 0, null, true, null, null);
                return true;
            } catch (StorageException e) {
                e.printStackTrace();
            } catch (CancelledException e) {
                e.printStackTrace();
            }
            return false;
        }
    }
}
