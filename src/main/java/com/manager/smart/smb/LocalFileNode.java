package com.manager.smart.smb;

import java.io.IOException;

/**
 * Ftp stored file node
 * <p>
 * actual path is passed in constructor.
 */
public class LocalFileNode extends FileItem {
    /**
     * The full remote path given to the constructor; it is used as the file id.
     */
    private String path;

    private Long lastModified;
    private org.apache.commons.d.a.g entry;
    private String displayName;
    private boolean symlink;

    public LocalFileNode(FtpClient reporter, String path) {
        this(reporter, null, null, path);
    }

    public LocalFileNode(FtpClient reporter, org.apache.commons.d.a.c_2 ftp, org.apache.commons.d.a.g entry, String path) {
        super(reporter);
        this.entry = entry;
        this.path = path;
        if (entry != null) {
            // For a symlink, the code tries to find out whether the link target is a directory.
            if (entry.c()) {
                symlink = true;
                resolveLink(ftp, entry, PathUtils.getParentPath(path));
            }
        }
        updateName();
    }


    private void resolveLink(org.apache.commons.d.a.c_2 ftp, org.apache.commons.d.a.g entry, String parent) {
        String link = entry.f();
        // A target ending in "/" is treated as a directory without asking the server.
        if (link.endsWith("/")) {
            entry.a(1);
        } else {
            try {
                // An absolute target is checked as given; a relative target is first joined to the
                // parent directory.
                if (link.startsWith("/")) {
                    // absolute path
                    if (ftp.n(link)) {
                        entry.a(1);
                    }
                } else {
                    // join path
                    if (ftp.n(PathUtils.joinPath(parent, link))) {
                        entry.a(1);
                    }
                }
            } catch (IOException e) {
                // ignore
            }
        }
    }

    private void updateName() {
        this.displayName = FileUtils.resolveMimeType(this, "");
    }


    @Override
    public boolean isDirectory() {
        // The root "/" is always a directory, even when it has no entry.
        return "/".equals(path) || (entry != null && entry.b());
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
        return entry != null ? entry.d().trim() : PathUtils.getFileName(path);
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
            // the next call.
            lastModified = entry != null ? entry.g().getTimeInMillis() : null;
        }
        return lastModified;
    }

    @Override
    public long getSize() {
        return entry != null ? entry.e() : 0;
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
        // Readable if any of the three permission groups allows reading.
        return entry != null && (entry.a(0, 0) || entry.a(1, 0) || entry.a(2, 0));
    }

    @Override
    public boolean canWrite() {
        return entry != null && (entry.a(0, 1) || entry.a(1, 1) || entry.a(2, 1));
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
        // A node of a different class always compares as smaller, which breaks symmetry.
        String path2;
        try {
            path2 = ((LocalFileNode) object).path;
        } catch (ClassCastException ex) {
            return -1;
        }
        return path.compareTo(path2);
    }

}
