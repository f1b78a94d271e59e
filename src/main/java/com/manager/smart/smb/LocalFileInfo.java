/*
 * Wraps one local file as a FileItem whose attributes (directory flag, size, timestamp, access,
 * existence, mime type, media details) are read lazily and cached in nullable fields on first use.
 * Constructors can preset these caches from plain values, from another instance, or from a
 * document-provider cursor row that is mapped back to a path under a storage root. On volumes
 * LocalFileHelper marks restricted, a negative answer from java.io.File (zero size, no read or
 * write access) makes loadInfo query the document provider, which overwrites several cached fields
 * at once. So the order in which getters are first called decides which source fills each field.
 * exists() adds retry and root-uri clearing on top of that, and anomalies are sent as non-fatal
 * reports instead of failing.
 */
package com.manager.smart.smb;

import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.manager.smart.App;
import com.manager.smart.StorageLocation2;
import com.manager.smart.StorageVolumes;
import com.manager.smart.cache.LocalManager;
import com.manager.smart.error.CauseWrapperException;
import com.manager.smart.error.EmptyResultException;
import com.manager.smart.error.MessageOnlyException;
import com.manager.smart.error.SimpleException;
import com.manager.smart.error.StorageException;
import com.manager.smart.error.WrapperException;
import com.manager.smart.storage.FeatureFlags;
import com.manager.smart.storage.StorageUtils;
import com.sylalor.commons.reporter.Reporter;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Logger;

import junit.framework.Assert;

/**
 * Each Boolean, Long and String attribute field stays null until it is first computed or preset,
 * and null means not yet known; getters fill a field once and then keep returning the cached
 * value.
 */
public class LocalFileInfo extends FileItem {

    private static final Logger logger = Logger.getLogger("FileManager.LocalFileInfo");

    /**
     * Both formats are static and shared by all instances; getMediaDuration picks timeFormat for
     * media longer than one hour and durationFormat otherwise.
     */
    private static SimpleDateFormat timeFormat = new SimpleDateFormat("kk:mm:ss", Locale.US);
    private static SimpleDateFormat durationFormat = new SimpleDateFormat("mm:ss", Locale.US);

    static {
        // durations are formatted as dates, so no zone offset may shift them
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        durationFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    // SAF rootUri
    private Uri rootUri;

    /**
     * The file this item stands for; set in every constructor, and most getters read it directly
     * or on a cache miss.
     */
    protected File file;
    /**
     * These Boolean caches are unboxed by their getters, so each getter must assign a value before
     * returning it.
     */
    private Boolean isSymlink;
    private Boolean isDirectory;
    private Boolean canWrite;
    private Boolean canRead;

    /**
     * Storage volume holding the item; when a constructor gets null, resolveRoot fills it.
     */
    private StoragePath root;

    private Long lastModified;
    private Long size;
    private String mimeType;
    private Boolean exists;
    /**
     * Shared by getImageResolution and getVideoResolution: whichever runs first fills it, and the
     * other then returns that cached value.
     */
    private String resolution;
    private String duration;
    /**
     * Absolute path at construction, or the path derived from the document id in the cursor
     * constructor; getPath returns it unchanged.
     */
    private String path;
    /**
     * Set by listChildren's filter when any child name starts with "."; nothing in this class
     * resets it.
     */
    private boolean hasHiddenChild;
    File displayFile;

    /**
     * The cast to FileItem throws ClassCastException for other types, while a FileItem that is not
     * a LocalFileInfo yields -1 through comparePath.
     */
    @Override
    public int compareTo(Object rhs) {
        FileItem rfile = (FileItem) rhs;
        return comparePath(rfile);
    }

    public LocalFileInfo(LocalFileHelper fm, File displayFile, File file, StoragePath root) {
        this(fm, file, root);
        this.displayFile = displayFile;
    }

    /**
     * A null file fails the assertion before any field is set; path is taken from the absolute
     * form, so a relative file gets a path resolved against the working directory.
     */
    public LocalFileInfo(LocalFileHelper fm, File file, StoragePath root) {
        super(fm);
        Assert.assertNotNull(file);
        this.file = file;
        this.path = file.getAbsolutePath();

        this.root = root;
        // A null root is looked up from the path; a path that is not normalized falls back to
        // getStoragePath() and is reported.
        if (this.root == null) {
            resolveRoot();
        }
    }

    /**
     * Presets the directory, symlink, access, size and timestamp caches so their getters skip the
     * file system; exists, mime type and media details stay lazy.
     */
    public LocalFileInfo(LocalFileHelper fm, File file, StoragePath root, boolean isDirectory, boolean isSymlink, boolean canRead, boolean canWrite,
                         long size,  long lastModified) {
        this(fm, file, root);
        this.isDirectory = isDirectory;
        this.isSymlink = isSymlink;
        this.canRead = canRead;
        this.canWrite = canWrite;
        this.size = size;
        this.lastModified = lastModified;
    }

    /**
     * Copies location and the attribute caches from ref; exists, mimeType, resolution, duration
     * and displayFile are not copied, so the copy recomputes them on demand.
     */
    public LocalFileInfo(LocalFileHelper fm, LocalFileInfo ref) {
        super(fm);
        this.rootUri = ref.rootUri;
        this.file = ref.file;
        this.path = ref.path;
        this.root = ref.root;

        this.isDirectory = ref.isDirectory;
        this.isSymlink = ref.isSymlink;
        this.canWrite = ref.canWrite;
        this.canRead = ref.canRead;
        this.size = ref.size;
        this.lastModified = ref.lastModified;
    }


    /**
     * Builds an item from one document-provider cursor row: the document id becomes a path under
     * mainRoot, which must lie inside parent and agree with the display name. It throws
     * StorageException when the path falls outside parent or when the names conflict on a row that
     * was not adjusted.
     */
    public LocalFileInfo(LocalFileHelper fm, Uri root, StoragePath mainRoot, String parent, Cursor docCursor) throws StorageException {
        super(fm);
        DocumentInfo ref = new DocumentInfo(docCursor);

        String documentId = ref.documentId;
        boolean unusual = false;
        // A document id ending in "/" has its last character replaced by "_" through the ".$"
        // pattern, e.g. "abc/" becomes "abc_", and the row is flagged unusual.
        if (documentId != null && documentId.endsWith("/")) {
            documentId = documentId.replaceAll(".$", "_");
            unusual = true;
        }
        String path = DocumentHelper.buildDocumentPath(mainRoot.getRootPath(), documentId);

        // A row whose path is outside parent is rejected with StorageException("path problem")
        // before any field is set.
        if (!PathUtils.isSubdirectory(parent, path)) {
            Reporter.newReport().title("invalid file local document file path")
                    .extra("parentPath:" + parent + ",docId:" + ref.documentId);
            throw new StorageException("path problem");
        }

        // substring(1) drops the first character of the part of path below parent, leaving the
        // child name that is checked next.
        String documentName = PathUtils.extractSubPathExact(parent, path).substring(1);
        // A child name that still contains "/" lies deeper than one level; its slashes become "_"
        // and path is rebuilt as a direct child, e.g. "x/y" becomes parent + "x_y". Only names
        // longer than 12 characters are reported.
        if (documentName.contains("/")) {
            documentName = documentName.replaceAll("/","_");
            path = PathUtils.joinPath(parent, documentName);
            unusual = true;

            if (documentName.length() > 12) {
                Reporter.newReport().nonFatal().title("LOCAL DOCUMENT FILE NAME FIXED UNUSUAL").withStackTrace()
                        .extra("file:" + parent + "," + ref.displayName + "," + ref.documentId + ",root:" + root)
                        .send();
            }
        }

        String displayPath;
        // Without a display name there is no display path, so the conflict check below is skipped.
        if (TextUtils.isEmpty(ref.displayName)) {
            displayPath = null;
            Reporter.newReport().nonFatal().title("empty local document displayname")
                    .extra("id:" + ref.documentId + ",root:" + root + ",parent:" + parent)
                    .send();
        } else {
            // Slashes in the display name are replaced the same way as in the document name, so
            // both paths compare as direct children of parent.
            if (ref.displayName.contains("/")) {
                displayPath = PathUtils.joinPath(parent, ref.displayName.replaceAll("/", "_"));
            } else {
                displayPath = PathUtils.joinPath(parent, ref.displayName);
            }
        }

        // a display name that differs from the document id is only accepted when the id was already adjusted
        if (displayPath != null && !displayPath.equals(path) && !"/".equals(path)) {
            App.log("LOCAL DOCUMENT FILE NAME CONFLICT:" + parent + "," + ref.displayName + "," + displayPath + "," + path);
            if (!unusual) {
                Reporter.newReport().nonFatal().title("LOCAL DOCUMENT FILE NAME CONFLICT 1").withStackTrace()
                        .extra("parent:" + parent + "," + ref.displayName + "," + ref.documentId + ",root:" + root)
                        .send();
                throw new StorageException("path conflict");
            }
        }
        if (path == null) {
            Reporter.newReport().title("LOCAL DOCUMENT FILE PATH NULL")
                    .extra("file:" + parent + "," + ref.displayName + "," + displayPath + "," + path)
                    .send();
        }

        // Symlink is fixed to false; write access comes from the row's flag and read access from
        // whether it has a mime type. Existence stays lazy.
        this.rootUri = root;
        this.file = new File(path);
        this.path = path;
        this.isDirectory = ref.isDirectory();
        this.isSymlink = false;
        this.canWrite = ref.hasFlag();
        this.canRead = ref.hasMimeType();
        this.lastModified = ref.lastModified;
        this.size = ref.size;
        this.root = mainRoot;
    }

    private void resolveRoot() {
        if (!PathUtils.isNormalizedPath(path)) {
            Reporter.newReport().title("GLFLFI 2:").nonFatal().withStackTrace()
                    .extra("location:" + getLocation() + ",path:" + path + ",name:" + file.getName() + "," + file.getAbsolutePath()).send();
            // root is still null here, so getStoragePath() falls through to the superclass
            // location.
            root = getStoragePath();
        } else {
            // A normalized path is mapped to its volume by LocalManager.
            root = LocalManager.getInstance().findLocationForPath(file.getAbsolutePath());
        }
    }


    /**
     * Resolved lazily, and only when the SAF feature flag is on; otherwise it stays null unless
     * the cursor constructor set it. An empty tree uri throws SimpleException and caches nothing,
     * so the next call tries again.
     */
    public Uri getRootUri() throws SimpleException {
        if (rootUri == null) {
            if (FeatureFlags.isSafEnabled()) {
                String uriStr = DocumentHelper.getTreeUri(getContext(), getRoot());
                if (TextUtils.isEmpty(uriStr)) {
                    throw new SimpleException("RootUri is empty");
                }
                rootUri = Uri.parse(uriStr);
            }
        }
        return rootUri;
    }

    /**
     * Needs a non-null root; there is no fallback to getStoragePath here.
     */
    public boolean isOnSdCard() {
        return root.getType() == StorageLocation2.SDCARD;
    }

    public StoragePath getRoot() {
        return root;
    }

    /**
     * The volume the item lies on; the source's location while the volume is not known.
     */
    @Override
    public StoragePath getStoragePath() {
        return root != null ? root : super.getStoragePath();
    }

    @Override
    public boolean isSymlink() {
        // Computed once per instance; a link created or removed later is not seen.
        if (isSymlink == null) {
            File realPath = file;
            checkSymlink(realPath);
        }
        return isSymlink;
    }

    /**
     * isSymlink is set to false first, so an IOException from canonicalization leaves false rather
     * than null for isSymlink() to unbox.
     */
    private void checkSymlink(File file) {
        isSymlink = false;

        // Resolve the parent directory first, so that only a link at this item itself
        // makes its canonical file differ from its absolute file
        try {
            File fileInDir;
            // A file without a parent is compared as it is.
            if (file.getParent() != null) {
                File canonicalParent = file.getParentFile().getCanonicalFile();
                fileInDir = new File(canonicalParent, file.getName());
            } else {
                fileInDir = file;
            }
            // Example: if the parent /a links to /b and x is a plain file, fileInDir is /b/x, its
            // canonical and absolute forms match, and the result is false.
            isSymlink = !fileInDir.getCanonicalFile().equals(fileInDir.getAbsoluteFile());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void loadMimeType() {
        // Falls back to "application/octet-stream" when no type is resolved.
        this.mimeType = FileUtils.resolveMimeType(this, "application/octet-stream");
    }

    public File getFile() {
        return file;
    }

    @Override
    public boolean isDirectory() {
        if (isDirectory == null) {
            // Cached from the first call or a constructor; later changes on disk are not seen.
            isDirectory = file.isDirectory();
        }
        return isDirectory;
    }

    @Override
    public String getAbsolutePath() {
        return file.getAbsolutePath();
    }

    @Override
    public String getName() {
        return file.getName();
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public String getParentPath() {
        return file.getParent();
    }

    @Override
    public Long getLastModified() {
        // File.lastModified returns 0 for a missing file, and that 0 is cached like any other
        // value.
        if (lastModified == null) {
            this.lastModified = file.lastModified();
        }
        return lastModified;
    }

    @Override
    public long getSize() {
        // File.length returns 0 for both empty and unreadable files. With the retry flag on a
        // restricted volume, a 0 triggers a provider lookup through loadInfo, which also
        // overwrites the access, directory and timestamp caches. Any exception is swallowed and
        // the size then stays 0.
        if (size == null) {
            this.size = file.length();

            if (this.size == 0 && FeatureFlags.isSdCardRetryEnabled()) {
                if (LocalFileHelper.isRestrictedVolume(this)) {
                    try {
                        loadInfo(false);
                        if (this.size != 0) {
                            // A non-zero provider size on API levels below 26 is reported as a
                            // non-fatal event.
                            if (Build.VERSION.SDK_INT < 26) {
                                Reporter.newReport().nonFatal().message("SDCARD ZERO BUG").send();
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }
        return size;
    }


    @Override
    public int countChildren(boolean purge) {
        // Child count comes from listChildren, so it reflects the purge flag of the first listing
        // only.
        listChildren(purge);
        return getChildCount();
    }

    /**
     * A child count of -1 means not yet listed; any other value returns early, so a later call
     * with a different purge flag keeps the first count.
     */
    public void listChildren(final boolean purge) {
        // if countChildren() already invoked
        if (getChildCount() != -1) {
            return;
        }

        // listing a directory may throw OutOfMemoryError
        try {
            String[] children = file.list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    // A null name is counted as a visible child.
                    if (filename == null) {
                        return true;
                    }

                    // hasHiddenChild is set before filtering, so it is recorded in both modes;
                    // with purge, hidden names are still counted unless they are recycled names.
                    boolean hidden = filename.startsWith(".");
                    if (hidden) {
                        hasHiddenChild = true;
                    }

                    // without purge option, just check hidden file, and return not hidden
                    if (!purge) {
                        return !hidden;
                    }

                    // with purge option, recycled files are left out
                    boolean recycle = RecycleBin.isRecycledName(filename);
                    if (recycle) {
                        return false;
                    }

                    return true;
                }
            });

            // File.list returns null when the path is not a readable directory: SYSTEM locations
            // with the LocalManager flag set get -1000, all other locations get -2.
            if (children == null) {
                if (getLocation() == StorageLocation2.SYSTEM && LocalManager.getInstance().isFlagSet()) {
                    setChildCount(-1000);
                } else {
                    setChildCount(-2);
                }
            } else {
                setChildCount(children.length);
            }
        } catch (OutOfMemoryError e) {
            // Running out of memory while listing gives the same -2 as a failed listing.
            setChildCount(-2);
        }
    }

    @Override
    public boolean canRead() {
        // A false from java.io.File on a restricted volume is rechecked through the provider.
        // loadInfo then sets canRead from whether the document has a mime type, or false when no
        // document info is found.
        if (canRead == null) {
            this.canRead = file.canRead();

            if (!canRead) {
                if (LocalFileHelper.isRestrictedVolume(this)) {
                    try {
                        loadInfo(false);
                    } catch (SimpleException ignore) {
                        // canRead stays false
                    } catch (Exception e) {
                        Reporter.newReport().nonFatal().message("DOCUMENT FILE CANREAD").cause(e).extra(getLocation().getKey()).send();
                    }
                }
            }
        }
        return canRead;
    }

    @Override
    public boolean canWrite() {
        if (canWrite == null) {
            // Same recheck as canRead: loadInfo sets canWrite from the document flag, or false
            // when no document info is found.
            this.canWrite = file.canWrite();

            if (!canWrite) {
                if (LocalFileHelper.isRestrictedVolume(this)) {
                    try {
                        loadInfo(false);
                    } catch (SimpleException ignore) {
                        // canWrite stays false
                    } catch (Exception e) {
                        Reporter.newReport().nonFatal().message("DOCUMENT FILE CANWRITE").cause(e).extra("loc:" + getStoragePath().toString()).send();
                    }
                }
            }
        }
        return canWrite;
    }

    @Override
    public boolean isHidden() {
        return file.isHidden();
    }

    @Override
    public String getMimeType() {
        if (mimeType == null) {
            loadMimeType();
        }
        return mimeType;
    }

    @Override
    public boolean exists() {
        // Computed once: restricted volumes consult the provider first, then java.io.File decides
        // whatever loadInfo left unset. retryable ends true only when the provider failed in a way
        // that suggests a stale stored root uri.
        if (exists == null) {
            boolean retryable = LocalFileHelper.isRestrictedVolume(this);
            if (retryable) {
                try {
                    // On success loadInfo(true) stores true or false in exists directly, which the
                    // checks below then respect.
                    loadInfo(true);
                    retryable = false;
                } catch (WrapperException ignore) {
                    // retryable stays true
                } catch (SimpleException ignore) {
                    retryable = false;
                } catch (CauseWrapperException root) {
                    // Below API 23 this failure is always retryable. From 23 on it is retryable
                    // only when the volume id from the root path is neither a valid UUID nor a
                    // short id, and that case is reported.
                    if (Build.VERSION.SDK_INT < 23) {
                        retryable = true;

                    } else {
                        String rootPath = getStoragePath().getRootPath();
                        if (rootPath == null) {
                            retryable = false;

                        } else {
                            String volumeId = StorageVolumes.getVolumeIdFromPath(rootPath);
                            if (StorageUtils.isValidVolumeUuid(volumeId) || StorageUtils.isShortVolumeId(volumeId)) {
                                retryable = false;

                            } else {
                                Reporter.newReport().nonFatal().message("CLEAR ROOT URI OVER 23")
                                        .extra("path:" + rootPath + ",exist:" + file.exists()).send();

                                retryable = true;
                            }
                        }
                    }
                } catch (EmptyResultException empty) {
                    // A provider saying the document is missing is final for this call, and the
                    // result from file.exists() is also reported.
                    retryable = false;
                    Reporter.newReport().nonFatal().message("SDCARD FILE NOT EXIST").cause(empty).extra("exist:" + file.exists()).send();

                } catch (MessageOnlyException messageOnly) {
                    // One more provider query is made; its outcome is only reported, and on
                    // success exists is already set by loadInfo.
                    retryable = false;

                    // retry once
                    try {
                        loadInfo(true);
                        Reporter.newReport().nonFatal().message("SDCARD EXIST RETRY SUCCESS").extra("exist:" + file.exists()).send();

                    } catch (Exception unhandled) {
                        Reporter.newReport().nonFatal().message("SDCARD EXIST RETRY ERROR").cause(unhandled).extra("exist:" + file.exists()).send();
                    }

                } catch (Exception unhandled) {
                    retryable = false;
                    unhandled.printStackTrace();

                    String rootPath = getStoragePath().getRootPath();

                    Reporter.newReport().nonFatal().message("SDCARD EXISTS UNKNOWN").cause(unhandled)
                            .extra("exist:" + file.exists() + ",root:" + rootPath).send();
                }
            }

            // The java.io.File check always runs, even when the provider has already answered, so
            // it can be compared with that answer.
            boolean exists3 = file.exists();

            // exists is still null when the volume is not restricted or loadInfo threw. A root
            // that exists, is retryable and lists entries gets its stored root uri cleared, and
            // exists takes the File result.
            if (exists == null) {
                if (exists3 && retryable) {
                    if (PathUtils.isRootFile(this)) {
                        String[] files = file.list();
                        if (files != null && files.length > 0) {
                            // the root has contents but its document could not be read, so the stored root uri is dropped
                            DocumentHelper.clearRootUri(getContext(), getRoot());
                            Reporter.newReport().nonFatal().message("CLEARING ROOT URI")
                                    .extra(file.getAbsolutePath() + "," + getRoot().toString()).send();
                        }
                    }
                }
                this.exists = exists3;

            } else if (! exists && exists3 && PathUtils.isRootFile(this)) {
                // previous exists loaded false, but now the root exists
                if (file.isDirectory()) {

                    String exMessage;
                    try {
                        // The document uri is checked for the file name only to build the report
                        // text; a StorageException becomes part of that text instead.
                        String sdUri = DocumentHelper.getDocumentUri(this).toString();
                        if (sdUri.contains(file.getName())) {
                            exMessage = "URI HAS NAME";
                        } else {
                            exMessage = "URI DO NOT HAVE NAME";
                        }
                    } catch (StorageException ex) {
                        exMessage = "EX:" + ex.getMessage();
                    }

                    String[] files = file.list();
                    if (files != null && files.length > 0) {
                        DocumentHelper.clearRootUri(getContext(), getRoot());
                        Reporter.newReport().nonFatal().message("SDCARD HAS CHANGED. CLEARING ROOT URI")
                                .extra(exMessage).send();
                    } else {
                        Reporter.newReport().nonFatal().message("SDCARD COULD NOT ACCESS ROOT")
                                .extra(exMessage+",not null:"+(files!=null)).send();
                    }
                } else {
                    Reporter.newReport().nonFatal().message("SDCARD NOT DIRECTORY?!")
                            .extra(file.getAbsolutePath()).send();
                }

                // it is now exists
                this.exists = true;
            }
        }

        return exists;
    }

    /**
     * File.compareTo orders by path string; any item that is not a LocalFileInfo gives -1.
     */
    public int comparePath(FileItem f) {
        try {
            File rfile = ((LocalFileInfo) f).file;
            return file.compareTo(rfile);
        } catch (ClassCastException e) {
            return -1;
        }
    }

    // for image
    public String getImageResolution() {
        // inJustDecodeBounds reads only the header; undecodable files leave negative dimensions
        // and cache "". A 4000 by 3000 image gives "4000 x 3000".
        if (resolution == null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(getAbsolutePath(), options);
            if (options.outWidth < 0 || options.outHeight < 0) {
                resolution = "";
            } else {
                resolution = options.outWidth + " x " + options.outHeight;
            }
        }
        return resolution;
    }

    // for videos
    public String getVideoResolution() {
        // No video track caches ""; a retriever error or an unparsable width or height
        // (RuntimeException, including NumberFormatException) also caches "". Errors from release
        // are ignored so they cannot replace the result.
        if (resolution == null) {
            MediaMetadataRetriever retriever = null;
            try {
                retriever = new MediaMetadataRetriever();
                retriever.setDataSource(getAbsolutePath());
                if (retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO) == null) {
                    resolution = "";
                } else {
                    resolution = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)) + " x " +
                            Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
                resolution = "";
            } finally {
                if (retriever != null) {
                    try {
                        try { retriever.release(); } catch (IOException ignore) { }
                    } catch (RuntimeException ignore) {
                    }
                }
            }
        }

        return resolution;
    }


    // for videos / audio
    public String getMediaDuration() {
        // Any item without an audio track caches "". Durations are formatted as UTC dates: 754000
        // ms is under an hour and gives "12:34", while 3723000 ms uses timeFormat and gives
        // "01:02:03". Parse or retriever errors cache "".
        if (duration == null) {
            MediaMetadataRetriever retriever = null;
            try {
                retriever = new MediaMetadataRetriever();
                retriever.setDataSource(getAbsolutePath());

                if (retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO) == null) {
                    duration = "";

                } else {
                    long millisec = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                    SimpleDateFormat format = millisec > 3600000 ? timeFormat : durationFormat;
                    duration = format.format(new Date(millisec));
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
                duration = "";
            } finally {
                if (retriever != null) {
                    try {
                        try { retriever.release(); } catch (IOException ignore) { }
                    } catch (RuntimeException ignored) {
                    }
                }
            }
        }
        return duration;
    }

    @Override
    public String getDetailText() {
        // The branch follows the item's location, not its file type: directories show the size
        // text, IMAGE shows the resolution, VIDEO and AUDIO show the duration, and all others show
        // the size text.
        StorageLocation2 location = getLocation();
        if (isDirectory()) {
            return getSizeText();
        }
        if (location == StorageLocation2.IMAGE) {
            return getImageResolution();
        }
        if (location == StorageLocation2.VIDEO || location == StorageLocation2.AUDIO) {
            return getMediaDuration();
        }
        return getSizeText();
    }

    /**
     * Mirrors getDetailText's branches and reports whether the value it would show is already
     * cached. Calling isDirectory() fills that cache, so for directories and other files only the
     * access flags can still be missing.
     */
    public boolean isMetadataLoaded() {
        StorageLocation2 location = getLocation();
        if (isDirectory()) {
            return isDirectory != null && canRead != null && canWrite != null;
        }
        if (location == StorageLocation2.IMAGE) {
            return resolution != null;
        }
        if (location == StorageLocation2.VIDEO || location == StorageLocation2.AUDIO) {
            return duration != null;
        }
        return isDirectory != null && canRead != null && canWrite != null;
    }

    /**
     * Directories count as loaded once listChildren has replaced the -1 child count; files count
     * as loaded once size is cached.
     */
    public boolean isSizeOrCountLoaded() {
        if (isDirectory()) {
            return getChildCount() != -1;
        }
        return size != null;
    }

    /**
     * Meaningful only after listChildren has run its filter.
     */
    public boolean hasHiddenChildren() {
        return hasHiddenChild;
    }

    // reloads size and access flags from the document provider, and exists when asked
    private void loadInfo(boolean updateExists) throws StorageException {
        // Exceptions from the provider query propagate, and each caller handles them in its own
        // way. When no document info is found, size and access are zeroed but isDirectory and
        // lastModified keep their earlier values.
        DocumentInfo info = DocumentHelper.queryDocumentInfo(getContext(), this);
        if (info != null) {
            if (updateExists) {
                this.exists = true;
            }
            this.size = info.size;
            this.canRead = info.hasMimeType();
            this.canWrite = info.hasFlag();
            this.isDirectory = info.isDirectory();
            this.lastModified = info.lastModified;
        } else {
            if (updateExists) {
                this.exists = false;
            }
            this.size = 0L;
            this.canRead = false;
            this.canWrite = false;
        }
    }

}
