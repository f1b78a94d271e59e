package com.manager.smart.smb;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * An entry of the archive an ArchiveViewerStorage has open: its path inside the archive ("/" is
 * the archive's top) and the working copy of it in the storage's folder.
 */
public class ArchiveEntry extends FileItem {
    private final String path;
    private final File file;

    ArchiveEntry(ArchiveViewerStorage source, String path, File file) {
        super(source);
        this.path = path;
        this.file = file;
    }

    @Override
    public String getName() {
        // The archive's top has an empty name and no parent.
        return "/".equals(path) ? "" : PathUtils.getFileName(path);
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public String getParentPath() {
        return "/".equals(path) ? null : PathUtils.getParentPath(path);
    }

    @Override
    public boolean isDirectory() {
        return file.isDirectory();
    }

    @Override
    public long getSize() {
        // Folders report size 0.
        return file.isDirectory() ? 0 : file.length();
    }

    @Override
    public Long getLastModified() {
        return file.lastModified();
    }

    @Override
    public boolean exists() {
        return file.exists();
    }

    /**
     * The working copy of the entry.
     */
    @Override
    public File getFile() {
        return file;
    }

    /**
     * The entries directly inside a folder entry; none for a file.
     */
    public List<ArchiveEntry> getChildren() {
        List<ArchiveEntry> children = new ArrayList<ArchiveEntry>();
        // Null for a file, or when the folder cannot be read; both give an empty list.
        File[] files = file.listFiles();
        if (files != null) {
            for (File child : files) {
                // The child's archive path is built from this entry's path and the working copy's
                // file name.
                children.add(new ArchiveEntry((ArchiveViewerStorage) getSource(),
                        PathUtils.joinPath(path, child.getName()), child));
            }
        }
        return children;
    }

    @Override
    public int compareTo(Object other) {
        // Ordered by path only; other must be a FileItem or the cast throws.
        return path.compareTo(((FileItem) other).getPath());
    }
}
