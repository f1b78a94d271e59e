package com.manager.smart.smb;

import android.database.Cursor;

/**
 * A document of a SafFileSystem (a volume reached through its document tree), made from one row
 * of a documents provider query, or from the path alone when the document does not exist.
 */
public class ArchiveFileItem extends FileItem {
    private final String path;
    private final boolean exists;
    private boolean directory;
    private boolean readable;
    private boolean writable;
    private long size;
    private long lastModified;
    private String mimeType;

    /**
     * The document of the cursor's current row (queried with DocumentInfo.documentColumns),
     * inside the folder parentPath.
     */
    public ArchiveFileItem(SafFileSystem source, String parentPath, Cursor cursor) {
        super(source);
        DocumentInfo info = new DocumentInfo(cursor);
        String name = info.displayName;
        if (name == null || name.length() == 0) {
            // document ids of the volume providers end with the name
            String id = info.documentId;
            // E.g. "primary:Download/a.txt" gives "a.txt"; with neither separator the cut is -1
            // and the whole id is used.
            int cut = Math.max(id.lastIndexOf('/'), id.lastIndexOf(':'));
            name = id.substring(cut + 1);
        }
        this.path = PathUtils.joinPath(parentPath, name);
        this.exists = true;
        this.directory = info.isDirectory();
        this.readable = info.hasMimeType();
        this.writable = info.hasFlag();
        this.size = info.size;
        this.lastModified = info.lastModified;
        // Folders keep no type, so getMimeType falls back to the name for them.
        if (!directory) {
            this.mimeType = info.mimeType;
        }
    }

    /**
     * A document that does not exist (yet) at path.
     */
    public ArchiveFileItem(SafFileSystem source, String path) {
        super(source);
        this.path = path;
        // Everything else stays at its default: not a folder, size 0, modified 0, not readable or
        // writable.
        this.exists = false;
    }

    @Override
    public String getName() {
        return PathUtils.getFileName(path);
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public String getParentPath() {
        return PathUtils.getParentPath(path);
    }

    @Override
    public boolean isDirectory() {
        return directory;
    }

    @Override
    public long getSize() {
        return size;
    }

    @Override
    public Long getLastModified() {
        return lastModified;
    }

    @Override
    public boolean exists() {
        return exists;
    }

    @Override
    public boolean canRead() {
        return readable;
    }

    @Override
    public boolean canWrite() {
        return writable;
    }

    /**
     * The provider's type for a file; from the name when it gave none.
     */
    @Override
    public String getMimeType() {
        // A generic binary type counts as no type, so the name decides.
        if (mimeType == null || "application/octet-stream".equals(mimeType)) {
            return super.getMimeType();
        }
        return mimeType;
    }

    @Override
    public int compareTo(Object other) {
        return path.compareTo(((FileItem) other).getPath());
    }
}
