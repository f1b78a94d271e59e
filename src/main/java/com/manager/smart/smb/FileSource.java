package com.manager.smart.smb;

import android.content.Context;

import com.manager.smart.StorageLocation2;
import com.manager.smart.cache.FileListCache;
import com.manager.smart.error.CancelledException;
import com.manager.smart.error.StorageException;
import com.manager.smart.listener.ItemsListener;
import com.manager.smart.util.Cancelable;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;

/**
 * The subclass is created empty and must have attach called before any accessor is used, because
 * location stays null until then.
 */
public abstract class FileSource implements ActivityCallbacks {
    protected FileSource() {

    }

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

    /**
     * The flags are the location index.
     */
    public int getFlags() {
        return location.getIndex();
    }

    public StoragePath getLocation() {
        return location;
    }
    
    public String getPath2() {
        return location.getRootPath();
    }

    public String getTitle() {
        return location.getRootPath();
    }

    abstract void listInto(FileItem folder, String filter, boolean includeHidden, ItemsListener itemsListener, Cancelable cancelable)
            throws StorageException;

    /**
     * Walks the tree depth first and reports each folder's filtered items to the listener before
     * going into its subfolders. Storage errors are printed and end only the branch that failed.
     */
    void listRecursive(FileItem folder, String filter, boolean includeHidden,
                       ItemsListener itemsListener, Cancelable job) {
        if (job.isCancelled())
            return;
        try {
            List<FileItem> resultList;
            // only listings of accessible storages go through the cache
            if (!StorageLocation2.isAccessibleBy(folder.getStorage(), folder)) {
                resultList = listFiles(folder);
            } else {
                // A cache miss is filled with the fresh listing, so later walks of the same folder
                // skip listing it again.
                resultList = FileListCache.getInstance().getFileList(folder);
                if (resultList == null) {
                    resultList = listFiles(folder);
                    FileListCache.getInstance().putFileList(folder,
                            resultList);
                }
            }
            if (resultList != null) {
                boolean local = FileUtils.isLocalFile(folder);
                    itemsListener.onItemsLoaded(FileUtils.filterFiles(
                            resultList, filter, includeHidden, local));
                // Recursion uses the list without the name filter, so subfolders whose names do
                // not match are still searched. includeHidden still applies.
                for (FileItem subFolder : FileUtils.filterFiles(
                        resultList, null, includeHidden, local)) {
                    // Cancellation is checked before each child, so a cancelled walk stops partway
                    // through the folder it is in.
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
     * Serves the item from its cache file. The cache file is refreshed when it is out of date, and
     * otherwise has its timestamp updated to mark recent use. Any failure returns null.
     */
    protected InputStream openStream(String path) {
        InputStream is = null;
        try {
            FileItem file = getFileItem(path);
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
    protected boolean exists2(String path) {
        FileItem file;
        try {
            file = getFileItem(path);
        } catch (StorageException e1) {
            return false;
        }
        if (file.exists()) {
            return false;
        } else {
            try {
                // Writes zero bytes with the item's MIME type, which creates the file on the
                // storage.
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
