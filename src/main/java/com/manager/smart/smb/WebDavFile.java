/*
 * Represents one entry on a WebDAV server as a FileItem, backed either by a DavResource from a
 * server listing or by a bare path when the server returned no entry. Property answers come from
 * the resource, and without one they fall back to defaults: size and time 0, writable, not a
 * directory and not existing unless the path is the root "/".
 */
package com.manager.smart.smb;

import com.manager.smart.error.StorageException;
import com.sylalor.dav.DavResource;

import java.util.Date;

public class WebDavFile extends FileItem {

    /**
     * Null when built from a path only; every property method below checks for that case.
     */
    DavResource entry;
    String path;
    String displayName;

    public WebDavFile(WebDavFileSystem root, DavResource entry) throws StorageException {
        super(root);
        this.entry = entry;
        // The href is turned into a path relative to the account root, so this throws
        // StorageException when the href lies outside that root.
        this.path = root.decodePath(entry.getHref());

    }

    public WebDavFile(WebDavFileSystem root, String path) {
        super(root);
        this.path = path;
    }

    /**
     * Only text that parses to the integer 1 counts as true, so "1" gives true while "true", "yes"
     * or null give false.
     */
    private static boolean isTrueValue(String value) {
        try {
            return Integer.parseInt(value) == 1;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    @Override
    public Long getLastModified() {

        if (entry == null) {
            return 0L;
        }

        Date modified = entry.getLastModified();
        if (modified == null) {
            return 0L;
        }

        return entry.getLastModified().getTime();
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
    public boolean canWrite() {
        // Unlike the numeric collection and display flags, the read-only flag is parsed as a
        // boolean word, so only "true" (any case) blocks writing.
        return entry == null || entry.getReadOnlyFlag() == null || !Boolean.parseBoolean(entry.getReadOnlyFlag());
    }

    public boolean isCollection() {
        return entry != null && entry.getCollectionFlag() != null && isTrueValue(entry.getCollectionFlag());
    }

    private boolean isDisplayable() {
        // A missing flag means displayable; a present one must equal 1.
        return entry == null || entry.getDisplayFlag() == null || isTrueValue(entry.getDisplayFlag());
    }

    @Override
    public boolean isLocal() {
        return false;
    }

    @Override
    public boolean isSymlink() {
        return false;
    }

    @Override
    public boolean exists() {
        return "/".equals(path) || entry != null;
    }

    @Override
    public int compareTo(Object another) {
        return compareFile((FileItem) another);
    }

    /**
     * Orders WebDAV files by their path string; any other FileItem type makes the cast fail and
     * yields -1.
     */
    public int compareFile(FileItem another) {
        int ret = -1;
        try {
            WebDavFile ag = (WebDavFile) another;
            ret = this.path.compareTo(ag.path);
        } catch (ClassCastException e) {

        }
        return ret;
    }

    @Override
    public int getSortKey(boolean sortByType) {
        // Files all share key -2, while directories take the folder key from the base class.
        return !isDirectory() ? -2 : getFolderSortKey();
    }

    @Override
    public boolean isDirectory() {
        return "/".equals(path) || entry != null && entry.isDirectory();
    }

    @Override
    public String getAbsolutePath() {
        return path;
    }

    @Override
    public long getSize() {
        return entry == null ? 0 : entry.getContentLength();
    }

    @Override
    public String getMimeType() {
        if (displayName == null) {
            // The resolved type is cached in displayName, so it is resolved once per instance.
            displayName = FileUtils.resolveMimeType(this, "");
        }
        return displayName;
    }

    @Override
    public boolean isHidden() {
        // Hidden when the name starts with a dot or the server's display flag is present and not
        // 1.
        return getName().startsWith(".") || !isDisplayable();
    }

}
