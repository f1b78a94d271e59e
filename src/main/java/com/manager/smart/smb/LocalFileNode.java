/*
 * Wraps one FTP listing entry as a FileItem at the given path, reading type, size, time and
 * permissions from the entry. Symbolic links are resolved once, in the constructor, by trying to
 * change the FTP working directory to the target; success turns the entry into a directory. The
 * path "/" with no entry stands for the server root, which counts as an existing directory. The
 * MIME type is resolved once at construction and kept.
 */
package com.manager.smart.smb;

import java.io.IOException;

/**
 * Ftp stored file node
 * <p>
 * actual path is passed in constructor.
 */
public class LocalFileNode extends FileItem {
    private String path;

    private Long lastModified;
    private org.apache.commons.net.ftp.FTPFile entry;
    private String displayName;
    private boolean symlink;

    public LocalFileNode(FtpClient reporter, String path) {
        this(reporter, null, null, path);
    }

    public LocalFileNode(FtpClient reporter, org.apache.commons.net.ftp.FTPClient ftp, org.apache.commons.net.ftp.FTPFile entry, String path) {
        super(reporter);
        this.entry = entry;
        this.path = path;
        if (entry != null) {
            if (entry.isSymbolicLink()) {
                symlink = true;
                // The client is needed only here. The path-only constructor passes no entry, so
                // its null client is never touched.
                resolveLink(ftp, entry, PathUtils.getParentPath(path));
            }
        }
        updateName();
    }


    private void resolveLink(org.apache.commons.net.ftp.FTPClient ftp, org.apache.commons.net.ftp.FTPFile entry, String parent) {
        String link = entry.getLink();
        // A target ending in "/" is taken as a folder without a round trip to the server.
        if (link.endsWith("/")) {
            // Type 1 is FTPFile's directory type, so isDirectory then reports true.
            entry.setType(1);
        } else {
            try {
                // Success in changing to the target marks it a directory, and the client's working
                // directory then stays at that target. Relative targets are joined to the entry's
                // parent path first.
                if (link.startsWith("/")) {
                    // absolute path
                    if (ftp.changeWorkingDirectory(link)) {
                        entry.setType(1);
                    }
                } else {
                    // join path
                    if (ftp.changeWorkingDirectory(PathUtils.joinPath(parent, link))) {
                        entry.setType(1);
                    }
                }
            } catch (IOException e) {
                // ignore
            }
        }
    }

    /**
     * Stores a MIME type in displayName, which getMimeType returns. It runs last in the
     * constructor, after entry, path and link type are set.
     */
    private void updateName() {
        this.displayName = FileUtils.resolveMimeType(this, "");
    }


    @Override
    public boolean isDirectory() {
        return "/".equals(path) || (entry != null && entry.isDirectory());
    }

    @Override
    public boolean isSymlink() {
        return symlink;
    }

    @Override
    public String getFileId() {
        return path;
    }

    @Override
    public String getName() {
        return entry != null ? entry.getName().trim() : PathUtils.getFileName(path);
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
    public Long getLastModified() {
        if (lastModified == null) {
            // Computed once and cached; a missing entry gives null, and null is computed again on
            // the next call. An entry whose date could not be read gives 0.
            lastModified = entry != null ? (entry.getTimestamp() != null ? entry.getTimestamp().getTimeInMillis() : 0L) : null;
        }
        return lastModified;
    }

    @Override
    public long getSize() {
        return entry != null ? entry.getSize() : 0;
    }

    @Override
    public int getSortKey(boolean sortByName) {
        if (!isDirectory()) {
            return -2;
        }
        return getFolderSortKey();
    }

    @Override
    public boolean canRead() {
        // Permission groups 0, 1 and 2 are FTPFile's user, group and world, and access 0 is read;
        // any one group suffices. Without an entry, even the root reports as unreadable.
        return entry != null && (entry.hasPermission(0, 0) || entry.hasPermission(1, 0) || entry.hasPermission(2, 0));
    }

    @Override
    public boolean canWrite() {
        // The root "/" has no entry to read permissions from; as in isDirectory, it is taken as a
        // writable folder, and the server refuses what it does not allow.
        return "/".equals(path)
                || entry != null && (entry.hasPermission(0, 1) || entry.hasPermission(1, 1) || entry.hasPermission(2, 1));
    }

    @Override
    public boolean isHidden() {
        return getName().startsWith(".");
    }

    @Override
    public String getMimeType() {
        return displayName;
    }

    @Override
    public boolean exists() {
        return "/".equals(path) || entry != null;
    }

    @Override
    public int compareTo(Object object) {
        return compareByPath((FileItem) object);
    }

    public int compareByPath(FileItem object) {
        String path2;
        try {
            // Comparing with a node of another class yields -1 instead of throwing.
            path2 = ((LocalFileNode) object).path;
        } catch (ClassCastException ex) {
            return -1;
        }
        return path.compareTo(path2);
    }

}
