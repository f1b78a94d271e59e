package com.manager.smart.smb;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.manager.smart.StorageLocation2;
import com.manager.smart.cache.CacheDirs;
import com.smart.file.manager.commander.R;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;

/**
 * One entry of a storage, owned by the FileSource that made it. Location, index and context come
 * from that source; the storage-specific subclasses supply name, path, type, size and time.
 * The child count is cached here: -1 is not yet counted, -2 unreadable (or a plain file), -1000
 * readable only as root.
 */
public abstract class FileItem implements Comparable {
    private final FileSource source;
    private int childCount = -1;

    public FileItem(FileSource source) {
        this.source = source;
    }

    public FileSource getSource() {
        return source;
    }

    public Context getContext() {
        return source.getContext();
    }

    public abstract String getName();

    public abstract String getPath();

    public abstract String getParentPath();

    public abstract boolean isDirectory();

    public abstract long getSize();

    public abstract Long getLastModified();

    /**
     * The path of the item's data on its storage; differs from getPath() only for items shown at
     * another place than where they are kept (recycle bin entries).
     */
    public String getAbsolutePath() {
        return getPath();
    }

    /**
     * The path shown for the item in analysis lists.
     */
    public String getDisplayPath() {
        return getPath();
    }

    /**
     * The name shown in lists and messages.
     */
    public String getDisplayName() {
        return getName();
    }

    public boolean exists() {
        return true;
    }

    public boolean canRead() {
        return true;
    }

    public boolean canWrite() {
        return true;
    }

    public boolean isHidden() {
        // A leading dot marks the item hidden; an empty name is not hidden.
        return getName().startsWith(".");
    }

    public boolean isSymlink() {
        return false;
    }

    public boolean isLocal() {
        return FileUtils.isLocalFile(this);
    }

    public boolean isValid() {
        return true;
    }

    public boolean isRoot() {
        return PathUtils.isRootFile(this);
    }

    /**
     * Id of the item on a cloud storage; null where the path is the id.
     */
    public String getFileId() {
        return null;
    }

    /**
     * The local file behind the item; for items not kept on a local file system, their copy in the
     * app cache (which DownloadTask writes).
     */
    public File getFile() {
        return getCacheFile();
    }

    public String getMimeType() {
        return FileUtils.resolveMimeType(this, "application/octet-stream");
    }

    public String getExtension() {
        return PathUtils.getExtension(getName());
    }

    public FileCategory2 getCategory() {
        return FileTypes.getCategory(getExtension());
    }

    public StorageLocation2 getLocation() {
        return source.getStorage();
    }

    public StoragePath getStoragePath() {
        return source.getLocation();
    }

    public int getLocationIndex() {
        return source.getIndex();
    }

    /**
     * The location the item was listed in (a volume, a library, an analysis list), which
     * getStoragePath of a local item leaves for the volume it lies on.
     */
    public StoragePath getLocationKey() {
        return source.getLocation();
    }

    /**
     * "label://index/path" of the item in the location it was listed in; the key of its listing in
     * FileListCache and the data of intents that open it.
     */
    public String getLocationUri() {
        return FileUtils.buildLocationUri(getLocationKey(), getPath());
    }

    /**
     * Key of the item's view and thumbnail; changes when the file is modified.
     */
    public String getUniqueKey() {
        // A null modification time gives the suffix "#null"; any change of the time gives a new
        // key.
        return getLocationUri() + "#" + getLastModified();
    }

    /**
     * The copy of the item in the app cache, used when a stream has to be served from a file.
     */
    public File getCacheFile() {
        // The copy is named as the item, in the directory CacheDirs gives for this item.
        return new File(CacheDirs.getItemDir(getContext(), this), getName());
    }

    public int getChildCount() {
        return childCount;
    }

    public void setChildCount(int childCount) {
        this.childCount = childCount;
    }

    /**
     * Counts the children when the subclass can; by default the cached count is returned.
     */
    public int countChildren(boolean purge) {
        return getChildCount();
    }

    public Drawable getIcon() {
        return getIcon(true);
    }

    public Drawable getDefaultIcon() {
        return getIcon(false);
    }

    protected Drawable getIcon(boolean large) {
        return FileTypes.getIcon(getContext(), getName(), large);
    }

    /**
     * Folders give their item count ("" while unknown), files their formatted size.
     */
    public String getSizeText(boolean purge) {
        if (isDirectory()) {
            int count = countChildren(purge);
            // Every negative cached state (-1, -2, -1000) shows as empty text.
            if (count < 0)
                return "";
            // The count is passed twice: once to pick the plural form, once to fill the format.
            return getContext().getResources().getQuantityString(R.plurals.num_items_plurals, count, count);
        }
        return FileUtils.formatSize(getContext(), getSize());
    }

    public String getSizeText() {
        return getSizeText(false);
    }

    public String getDetailText() {
        return getSizeText();
    }

    public String formatDate(DateFormat dateFormat) {
        // A null format falls back to the device's date format.
        if (dateFormat == null)
            dateFormat = android.text.format.DateFormat.getDateFormat(getContext());
        // Needs a modification time: the Long is unboxed for Date, so null throws
        // NullPointerException.
        return dateFormat.format(new Date(getLastModified()));
    }

    public String formatDateTime(DateFormat dateFormat, DateFormat timeFormat) {
        if (timeFormat == null)
            timeFormat = android.text.format.DateFormat.getTimeFormat(getContext());
        Date date = new Date(getLastModified());
        // The date and the time are each in their own format, joined by one space.
        return formatDate(dateFormat) + " " + timeFormat.format(date);
    }

    /**
     * Sort rank of the item: -2 for files, the folder rank for folders.
     */
    public int getSortKey(boolean sortByName) {
        // Files always rank -2; folders take getFolderSortKey, -1 unless a subclass overrides it.
        return isDirectory() ? getFolderSortKey() : -2;
    }

    protected int getFolderSortKey() {
        return -1;
    }
}
