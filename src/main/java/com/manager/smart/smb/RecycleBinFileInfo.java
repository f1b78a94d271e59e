/*
 * Describes a recycle-bin entry backed by its index file. The constructor reads the type, deletion
 * time and size from the index file name. It then reads the index contents for the original and
 * recycle paths, and rejects an incomplete index with a StorageException. When the recycled flag
 * is set, the name, path, parent, size, timestamp, directory flag and child count report these
 * parsed values; otherwise they fall through to the index file's own values.
 */
package com.manager.smart.smb;

import com.manager.smart.error.StorageException;

import java.util.logging.Logger;

public class RecycleBinFileInfo extends LocalFileInfo {
    private static final Logger logger = Logger.getLogger("FileManager.RecycleBinFileInfo");
    private String displayName;
    private boolean directory;
    private long deletedTime;
    private long fileSize;
    private String originalPath;
    private String indexPath;

    private boolean recycled = false;

    private String recyclePath;
    public RecycleBinFileInfo(RecycleBin root, LocalFileInfo indexFile, StoragePath storagePath, boolean recycled) throws StorageException {
        // The underlying file is the index file itself, which is what the non-recycled getters
        // report.
        super(root, indexFile.getFile(), storagePath);
        this.recycled = recycled;
        this.indexPath = indexFile.getPath();
        parseIndex(indexFile);
    }
    /**
     * Expects a name shaped like type_time_size_rest, so F_1234_56_x gives type F, deletedTime
     * 1234 and fileSize 56. A name lacking any of the three underscores makes substring throw
     * StringIndexOutOfBoundsException.
     */
    private void parseIndex(FileItem indexFile) throws StorageException {

        String indexName = indexFile.getName();

        // parse recycle filename
        int nameStart = indexName.indexOf("_");
        String type = indexName.substring(0, nameStart);

        String timeStamp = indexName.substring(nameStart + 1);
        int sizeStart = timeStamp.indexOf("_");

        String timeStampString = timeStamp.substring(0, sizeStart);
        String size = timeStamp.substring(sizeStart + 1);
        size = size.substring(0, size.indexOf("_"));

        // A non-numeric time or size is skipped, which leaves that field at 0.
        try {
            deletedTime = Long.valueOf(timeStampString);
        } catch (NumberFormatException e) {
            // ignore
        }

        try {
            fileSize = Long.valueOf(size);
        } catch (NumberFormatException e) {
            // ignore
        }
        // Only the type D marks a directory; every other prefix counts as a file.
        if ("D".equals(type)) {
            directory = true;
        } else {
            directory = false;
        }

        RecycleBin.RecycleIndex index = RecycleBin.readIndex(indexFile, getRoot());

        if (!index.isComplete()) {
            logger.fine("INVALID INDEX : " + index.version + "," + index.originalPath);
            String path;
            if (getRoot() != null) {
                // The error message carries the root and the index file's size rather than its
                // name.
                path = getRoot().toString() + "," + indexFile.getSize();
            } else {
                path = "" + indexFile.getSize();
            }

            throw new StorageException("Invalid RecycleBin Index File : " + path);
        }
        this.originalPath = index.originalPath;
        this.recyclePath = index.recyclePath;

        // displayName stays null when the index gives no original path, so getName then returns
        // null for a recycled entry.
        if (originalPath != null) {
            displayName = PathUtils.getFileName(originalPath);
        }
    }

    @Override
    public boolean isDirectory() {
        if (recycled) {
            return directory;
        } else {
            return super.isDirectory();
        }
    }

    @Override
    public String getName() {
        if (recycled) {
            return displayName;
        } else {
            return super.getName();
        }
    }

    @Override
    public Long getLastModified() {
        if (recycled) {
            return deletedTime;
        } else {
            return super.getLastModified();
        }
    }

    @Override
    public String getPath() {
        if (recycled) {
            return originalPath;
        } else {
            return super.getPath();
        }
    }

    @Override
    public String getParentPath() {
        if (recycled) {
            return PathUtils.getParentPath(originalPath);
        } else {
            return super.getParentPath();
        }
    }

    @Override
    public long getSize() {
        if (recycled) {
            return fileSize;
        } else {
            return super.getSize();
        }
    }

    @Override
    public int countChildren(boolean hidden) {
        if (recycled) {
            // A recycled entry is not listed, so its child count comes from the recorded size: 1
            // when positive, -1 otherwise.
            return fileSize > 0 ? 1 : -1;
        } else {
            return super.countChildren(hidden);
        }
    }

    public boolean isRecycled() {
        return recycled;
    }

    public String getRecyclePath() {
        return recyclePath;
    }

    public String getOriginalPath() {
        return originalPath;
    }

    public String getIndexFilePath() {
        return indexPath;
    }
}
