/*
 * Wraps a Google Drive file model as a FileItem, deriving name, size, dates, permissions and type
 * from its fields. A node without a model is the Drive root only when its path is "/": it is then
 * an existing folder with id "root". Any other model-less node does not exist. The optional parent
 * node supplies the parent path, and hashing and comparison go by the Drive file itself.
 */
package com.manager.smart.smb;

import android.graphics.drawable.Drawable;

import com.sylalor.commons.reporter.Reporter;

import junit.framework.Assert;

/**
 * DriveFileNode
 */
public class DriveFileNode extends FileItem {
    private com.google.api.services.drive.model.File file;
    private String path;
    private boolean folder;

    private Long lastModified;

    private DriveFileNode parent;

    public DriveFileNode(GoogleDriveClient reporter, String path) {
        this(reporter, null, null, path);
    }

    public DriveFileNode(GoogleDriveClient reporter, DriveFileNode parent, com.google.api.services.drive.model.File file, String path) {
        super(reporter);
        this.parent = parent;
        this.file = file;
        this.path = path;
        if ("/".equals(path)) {
            folder = true;
        } else {
            // Folders are recognised only by the Drive folder MIME type; a null file gives a
            // non-folder node.
            this.folder = file != null && file.getMimeType().equals("application/vnd.google-apps.folder");
        }
    }

    @Override
    protected Drawable getIcon(boolean large) {
        Drawable drawable = FileTypes.getGoogleIcon(getContext(), getMimeType(), large);
        if (drawable != null) {
            return drawable;
        }
        return super.getIcon(large);
    }

    @Override
    public boolean isDirectory() {
        return folder;
    }

    @Override
    public boolean isSymlink() {
        return false;
    }

    @Override
    public String getFileId() {
        if (file != null) {
            return file.getId();
        } else if ("/".equals(path)) {
            return "root";
        } else {
            // A model-less node other than the root has no id. The case is reported, and
            // Assert.fail then throws, so the null return is not reached.
            Reporter.newReport().tag("GDID").prepare().send();
            Assert.fail("getFileId called but file is not exists.");
            return null;
        }
    }

    public String getDriveId() {
        return file == null ? null : file.getDriveId();
    }

    @Override
    public String getName() {
        // Names come from GoogleDriveClient for Drive files and from the last path segment
        // otherwise.
        return file != null ? GoogleDriveClient.getFileName(file) : PathUtils.getFileName(path);
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public String getParentPath() {
        if (parent != null) {
            return parent.getPath();
        }
        return PathUtils.getParentPath(path);
    }

    public DriveFileNode getParent() {
        return parent;
    }

    @Override
    public Long getLastModified() {
        if (lastModified == null) {
            // Read once from the Drive model and cached. Without a model it stays null and is
            // checked again on each call.
            lastModified = file != null ? Long.valueOf(file.getModifiedDate().getValue()) : null;
        }
        return lastModified;
    }

    @Override
    public long getSize() {
        // A missing size field, like a missing model, reports 0.
        return (file != null && file.getFileSize() != null) ? file.getFileSize().longValue() : 0;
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
        return file != null && !file.getLabels().getTrashed();
    }

    @Override
    public boolean canWrite() {
        return file != null ? file.getEditable().booleanValue() : false;
    }

    @Override
    public boolean exists() {
        if (file == null) {
            return "/".equals(path);
        } else {
            return !file.getLabels().getTrashed();
        }
    }

    @Override
    public boolean isHidden() {
        return file != null ? file.getLabels().getHidden().booleanValue() : false;
    }

    @Override
    public String getMimeType() {
        String mimeType = file != null ? file.getMimeType() : "";
        // Only a model with no MIME type falls back to FileUtils; a model-less node returns the
        // empty string as is.
        return mimeType == null ? FileUtils.resolveMimeType(this, "") : mimeType;
    }

    @Override
    public int hashCode() {
        return file != null ? file.hashCode() : path.hashCode();
    }

    @Override
    public int compareTo(Object object) {
        return compareByPath((FileItem) object);
    }

    public int compareByPath(FileItem object) {
        try {
            // Compares by Drive id. Any failure, such as a missing model or a node of another
            // class, gives -1.
            return file.getId().compareTo(((DriveFileNode) object).file.getId());
        } catch (Exception ex) {
            return -1;
        }
    }

    public com.google.api.services.drive.model.File getDriveFile() {
        return file;
    }

    public String getEtag() {
        if (file != null) {
            return file.getEtag();
        }
        return null;
    }

    public boolean isGoogleAppsFile() {
        String type = getMimeType();
        if (type == null) {
            return false;
        }
        return type.startsWith("application/vnd.google-apps.");
    }

    @Override
    public String getSizeText(boolean si) {
        // Folders carry a Google Apps type too, so they are checked first to keep their usual size
        // text. Other Google Apps files show an empty size.
        if (folder || !isGoogleAppsFile()) {
            return super.getSizeText(si);
        }
        return "";
    }
}
