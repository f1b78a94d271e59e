/*
 * Local-device implementation of FileSource that lists, creates, moves, copies, deletes and
 * streams files on device storage. Each write-type operation checks isRestrictedVolume first:
 * plain volumes use java.io.File directly, and restricted ones go through the static
 * DocumentHelper methods. Thumbnail streams are built by looking up MediaStore rows (album art,
 * video and image thumbnails) and fall back to decoding the file itself. Changes feed a
 * deduplicated pending-scan queue (pendingScanQueue plus pendingScanMap keyed by path), which
 * startPendingScans later drains into ScanService intents. getRootInfo reports either filesystem
 * capacity or the summed size of a folder tree, depending on the storage location.
 */
package com.manager.smart.smb;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.manager.smart.StorageLocation2;
import com.manager.smart.StorageVolumes;
import com.manager.smart.appinfo.AppInfoRegistry;
import com.manager.smart.cache.FileListCache;
import com.manager.smart.cache.LocalManager;
import com.manager.smart.error.CancelledException;
import com.manager.smart.error.EmptyResultException;
import com.manager.smart.error.ExceptionMapper;
import com.manager.smart.error.PermissionException;
import com.manager.smart.error.SimpleException;
import com.manager.smart.error.StorageException;
import com.manager.smart.error.UnsupportedException;
import com.manager.smart.thumbnail.ContentImageLoader;
import com.manager.smart.listener.ItemsListener;
import com.manager.smart.listener.ProgressListener;
import com.manager.smart.service.ScanService;
import com.manager.smart.storage.FeatureFlags;
import com.manager.smart.util.AppUtils;
import com.manager.smart.util.Cancelable;
import com.sylalor.commons.reporter.Reporter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Logger;

import junit.framework.Assert;

public class LocalFileHelper extends FileSource {

    /**
     * Used only by getRootInfo, to log a location that has no defined storage-space calculation.
     */
    private static final Logger logger = Logger.getLogger("FileManager.LocalFileHelper");

    /**
     * Top-level names tried under "/" by addSystemRoots when listing the SYSTEM root returns
     * nothing; only the names that exist on the device are listed.
     */
    private static final List<String> systemRootDirs = Arrays.asList("acct", "cache", "charger", "config", "d", "data",
            "dev", "etc", "mnt", "oem", "proc", "property_contexts", "root", "sbin", "sdcard", "storage", "sys",
            "system", "vendor");


    /**
     * Records, per path, whether the last openImageStream call found a MediaStore thumbnail (true)
     * or used the original file (false). getExifOrientation reads EXIF only when the flag is true,
     * so it depends on openImageStream having run first for that path.
     */
    HashMap<String, Boolean> thumbnailFlags = new HashMap<String, Boolean>();
    /**
     * FIFO of scans waiting to be sent to ScanService; insertion order is the order items are
     * batched.
     */
    ConcurrentLinkedQueue<PendingScanItem> pendingScanQueue = new ConcurrentLinkedQueue<PendingScanItem>();
    /**
     * Path index into pendingScanQueue, used by queueScan to find and replace or cancel an earlier
     * entry for the same path; the two collections are changed together inside synchronized
     * methods.
     */
    ConcurrentHashMap<String, PendingScanItem> pendingScanMap = new ConcurrentHashMap<String, PendingScanItem>();

    /**
     * Local files compare their root StoragePath with equals, so both arguments must be
     * LocalFileInfo when the first is local; other items compare their location values by
     * identity.
     */
    public static boolean isSameLocation(FileItem first, FileItem second) {
        if (FileUtils.isLocalFile(first))
            return ((LocalFileInfo) first).getRoot().equals(
                    ((LocalFileInfo) second).getRoot());
        else
            return first.getLocation() == second.getLocation();
    }


    // Hands the pending scans to ScanService in batches of at most 500 items.
    public synchronized void startPendingScans() {
        if (pendingScanQueue.size() == 0)
            return;


        // Each pass sends one intent. For example, 1200 queued items are sent as 500, then 500,
        // then the remaining 200 in a third pass that also clears both collections.
        while (pendingScanQueue.size() != 0) {
            ArrayList<PendingScanItem> items;

            if (pendingScanQueue.size() > 500) {
                items = new ArrayList<PendingScanItem>();
                // poll can return null if the queue has fewer items than expected, so nulls are
                // skipped rather than added to the batch.
                for (int i = 0; i < 500; i++) {
                    PendingScanItem item = pendingScanQueue.poll();
                    if (item != null)
                        items.add(item);
                }
            } else {
                // The remainder is copied into an ArrayList because the intent extra needs a
                // Serializable list, and PendingScanItem is Serializable.
                items = new ArrayList<PendingScanItem>(pendingScanQueue);
                pendingScanQueue.clear();
                pendingScanMap.clear();
            }

            Intent intent = new Intent(getContext(), ScanService.class);
            intent.putExtra("PENDING_SCAN_LIST", items);
            getContext().startService(intent);
        }
    }

    /**
     * Keeps at most one queued entry per path, and the newest request decides the outcome. If an
     * earlier entry exists and is a delete, or the new request is not a delete, the old one is
     * dropped and the new one is appended at the tail. If an earlier add is followed by a delete,
     * the two cancel out and nothing is queued: writing and then deleting the same path leaves no
     * scan.
     */
    private synchronized void queueScan(FileItem fileInfo, boolean isDelete, boolean isFolder) {
        final String path = fileInfo.getPath();

        if (pendingScanMap.containsKey(path)) {
            PendingScanItem first = pendingScanMap.get(path);
            if (first != null) {
                // Covers three of the four old/new combinations: delete then anything, and add
                // then add. All of them replace the old entry with the new one.
                if (first.delete || !isDelete) {
                    pendingScanQueue.remove(first);
                    pendingScanMap.remove(path);
                } else {
                    pendingScanQueue.remove(first);
                    pendingScanMap.remove(path);
                    return;
                }
            }
        }

        // Deleting a folder makes scans for entries under it pointless, so queued items that
        // PathUtils.isSubdirectory places under the folder are dropped. Removing while iterating
        // is allowed because ConcurrentLinkedQueue iterators are weakly consistent.
        if (isFolder && isDelete) {
            for (PendingScanItem item : pendingScanQueue) {
                if (PathUtils.isSubdirectory(path, item.path)) {
                    pendingScanQueue.remove(item);
                    pendingScanMap.remove(item.path);
                }
            }
        }

        // The URI is captured now through getImageUri, so ScanService receives the file URI
        // together with the path.
        PendingScanItem item = new PendingScanItem(path, getImageUri(fileInfo), isDelete, isFolder);
        pendingScanMap.put(path, item);
        pendingScanQueue.add(item);
    }


    /**
     * The documentHelper instance is created only when FeatureFlags.isEnabled(), so it stays null
     * otherwise; the restricted-volume paths elsewhere call DocumentHelper's static methods.
     */
    @Override
    public void attach(Context context, StoragePath root) {
        super.attach(context, root);
        if (FeatureFlags.isEnabled()) {
            documentHelper = new DocumentHelper(context);
        }
    }

    @Override
    public String getImageUri(FileItem file) {
        return file == null ? null : FileUtils.buildFileUri(file);
    }

    /**
     * Resolves the path to a LocalFileInfo to get its MIME type and extension; the uri argument is
     * not used here. The MIME type must be non-null because openStreamByMime calls startsWith on
     * it.
     */
    @Override
    public InputStream openStream(String uri, String path) {
        FileItem info = getFile(path);
        String mime = ((LocalFileInfo) info).getMimeType();
        return openStreamByMime(path, ((LocalFileInfo) info).getExtension(), mime);
    }

    /**
     * Branches are tested in order: audio, video, image (each matched by MIME prefix or by
     * extension category), then APK icon, then everything else. A file with MIME
     * "application/octet-stream" but an image extension still takes the image branch.
     */
    protected InputStream openStreamByMime(String path, String ext, String mime) {
        InputStream is;
        FileCategory2 category = FileTypes.getCategory(ext);
        if (mime.startsWith("audio") || FileCategory2.AUDIO == category) {
            is = openAudioStream(path);
        } else if (mime.startsWith("video") || FileCategory2.VIDEO == category) {
            is = openVideoStream(path);
        } else if (mime.startsWith("image") || FileCategory2.IMAGE == category) {
            is = openImageStream(path);
        } else if (mime.equals("application/vnd.android.package-archive")) {
            is = AppInfoRegistry.openIconStream(getContext(), path);
        } else {
            is = openPhotoStream(path);
        }
        // Every branch can yield null (for example, openCachedStream on a StorageException), so
        // callers always receive a stream: an empty one stands in for "no thumbnail".
        return (is == null) ? ContentImageLoader.createEmptyStream() : is;
    }

    @Override
    public int getOrientation(String uri, String path) {
        // The orientation is based on the file's MIME type; for non-images this returns -1.
        FileItem fileInfo = getFile(path);
        return getExifOrientation(uri, path, ((LocalFileInfo) fileInfo).getMimeType());
    }

    /**
     * Returns the EXIF orientation tag of the original file only for images whose thumbnailFlags
     * entry is true. Missing entries, false flags, non-images and IO failures all give -1. When
     * the tag is absent, the result is ORIENTATION_UNDEFINED rather than -1.
     */
    protected int getExifOrientation(String uri, String path, String mime) {
        try {
            if (mime.startsWith("image")) {
                Boolean thumbs = thumbnailFlags.get(path);
                if (thumbs != null && thumbs) {
                    ExifInterface exif = new ExifInterface(path);
                    return exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                }
            }

        } catch (FileNotFoundException ignore) {
        } catch (IOException ignore) {
        }
        return -1;
    }

    /**
     * Opens the file from offset 0 behind a 32 KB buffer and wraps it in ContentLengthInputStream,
     * so the image loader knows the expected byte count. The size is narrowed to int. Storage
     * errors produce null instead of throwing.
     */
    private InputStream openCachedStream(String path) {
        try {
            FileItem fileItem = getFile(path);
            InputStream in = openInputStream(fileItem, 0);
            in = new BufferedInputStream(in, 32768);
            return new com.nostra13.universalimageloader.core.assist.ContentLengthInputStream(in, (int) fileItem.getSize());
        } catch (StorageException ignore) {
            return null;
        }
    }

    /**
     * Looks up the album art in two steps: the audio row's album_id by file path, then that
     * album's album_art path. If the art file exists it is streamed; otherwise the picture
     * embedded in the audio file is extracted. Returns null when neither source has art.
     */
    protected InputStream openAudioStream(String path) {
        InputStream is;
        // checkFile is false here, so queryString returns column 0 (album_id) of the matching
        // row.
        String albumId = queryString(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{"album_id", "_data"}, "_data = ?",
                new String[]{path}, false);
        // The second query runs only when an album id was found, and it excludes albums whose
        // album_art is NULL.
        String artPath = (albumId != null) ? queryString(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, new String[]{"album_art", "album"},
                "_id = ? AND album_art IS NOT NULL", new String[]{albumId}, false) : null;
        // The art path comes from the media database, so its existence on disk is checked before
        // it is opened.
        if ((artPath != null) && (!artPath.isEmpty()) && getFile(artPath).exists()) {
            is = openCachedStream(artPath);
        } else {
            byte[] bytes = AppUtils.extractAlbumArt(path, null);
            is = (bytes == null) ? null : new ByteArrayInputStream(bytes);
        }
        return is;
    }

    /**
     * Prefers an existing MediaStore video thumbnail. Otherwise it extracts a frame (512 is passed
     * to AppUtils.extractFrameThumbnail), and if that fails it encodes a 64x64 opaque-black
     * placeholder. Unlike the other helpers, it returns a non-null stream on the extraction path.
     */
    private InputStream openVideoStream(String path) {
        InputStream is;
        String thumbPath = findThumbnailPath(path, true);
        if (thumbPath == null) {
            Bitmap bitmap = AppUtils.extractFrameThumbnail(path, null, 512);
            if (bitmap == null) {
                bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
                // -16777216 is 0xFF000000 as a signed int, which is fully opaque black in ARGB.
                bitmap.eraseColor(-16777216);
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // PNG is lossless, so Bitmap.compress ignores the quality argument of 0 here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 0, baos);
            is = new ByteArrayInputStream(baos.toByteArray());
        } else {
            is = openCachedStream(thumbPath);
        }
        return is;
    }

    /**
     * Streams the MediaStore thumbnail when one exists, otherwise the full image, and records
     * which choice was made in thumbnailFlags for later use by getExifOrientation.
     */
    protected InputStream openImageStream(String path) {
        String thumbPath = findThumbnailPath(path, false);
        InputStream is;
        if (thumbPath == null) {
            thumbnailFlags.put(path, false);
            is = openCachedStream(path);
        } else {
            thumbnailFlags.put(path, true);
            is = openCachedStream(thumbPath);
        }
        return is;
    }

    /**
     * Fallback for types with no media handling. Zero-length files give an empty stream. Other
     * files are decoded with inJustDecodeBounds, which reads only the header; BitmapFactory
     * reports -1 dimensions when it cannot decode, so only files it recognises as images are
     * streamed.
     */
    private InputStream openPhotoStream(String path) {
        InputStream is;
        File file = new File(path);
        if (file.length() == 0L) {
            is = ContentImageLoader.createEmptyStream();
        } else {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            if ((options.outWidth >= 0) && (options.outHeight >= 0)) {
                is = openCachedStream(path);
            } else {
                is = ContentImageLoader.createEmptyStream();
            }
        }
        return is;
    }

    /**
     * Two lookups. First the media row's _id is found by matching _data to the path (checkFile
     * false, so column 0). Then the thumbnail row whose image_id or video_id equals that id is
     * found (checkFile true, so column 1, _data, and only if that file exists). Empty or missing
     * results give null.
     */
    private String findThumbnailPath(String path, boolean isVideo) {
        Uri uri1;
        Uri uri2;
        String fieldName;
        if (isVideo) {
            uri1 = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            uri2 = MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI;
            fieldName = "video_id";
        } else {
            uri1 = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            uri2 = MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;
            fieldName = "image_id";
        }
        String id = queryString(uri1, new String[]{"_id", "_data"},
                "_data = ?", new String[]{path}, false);
        String thumbPath = id != null ? queryString(
                uri2,
                new String[]{"_id", "_data"},
                fieldName + " = ?",
                new String[]{id}, true) : null;
        return (thumbPath != null) && (!thumbPath.isEmpty()) ? thumbPath : null;

    }

    /**
     * Reads only the first row of the query. It returns column 0, or column 1 when checkFile is
     * true, and in that case returns null if the named file does not exist. A null URI, null
     * cursor or empty result gives null. The cursor is closed in finally even when getFile or
     * getString throws.
     */
    private String queryString(Uri uri1, String[] projection, String whereCondition, String[] bindings, boolean checkFile) {
        if (uri1 == null) {
            return null;
        }

        Cursor cursor = null;
        try {
            ContentResolver resolver = getContext().getContentResolver();
            cursor = resolver.query(uri1, projection, whereCondition, bindings, null);
            String thumbPath = null;
            if (cursor != null && cursor.moveToFirst()) {
                thumbPath = cursor.getString(0);
                if (checkFile) {
                    thumbPath = cursor.getString(1);
                    FileItem fileInfo = getFile(thumbPath);
                    if (!fileInfo.exists()) {
                        thumbPath = null;
                    }
                }
            }
            return thumbPath;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Items built here have a null root, so root-dependent checks such as isRestrictedVolume and
     * isSameLocation see no StoragePath for them.
     */
    @Override
    public FileItem getFile(String path) {
        return new LocalFileInfo(this, new File(path), null);
    }

    /**
     * Same as getFile, but attaches the given root so that volume-based checks work for the item.
     */
    protected FileItem newFileWithLocation(String path, StoragePath root) {
        return new LocalFileInfo(this, new File(path), root);
    }


    /**
     * A missing parent is reported and raises EmptyResultException, and a non-directory raises
     * StorageException. On a restricted volume with a document root URI, the DocumentHelper
     * listing is tried first. Its StorageException or RuntimeException (the latter reported) falls
     * back to a plain File listing.
     */
    @Override
    public List<FileItem> listChildren(FileItem parent) throws StorageException {
        if (!parent.exists()) {
            Reporter.newReport().critical().event("LLISTCH0").withStackTrace().detail("Location = " + getStorage().getLabel()).send();
            throw new EmptyResultException();
        }

        if (!parent.isDirectory()) {
            Reporter.newReport().event("LLISTCH1").detail(parent.isDirectory() + ":" + parent.exists()).send();
            throw new StorageException("file is not directory");
        }

        if (hasDocumentUri(parent)) {
            try {
                return DocumentHelper.listChildren(this, parent);
            } catch (StorageException e) {
            } catch (RuntimeException e) {
                Reporter.newReport().error("listchildren local document runtime").exception(e).send();
            }
        }

        return listLocalChildren(parent);
    }

    /**
     * listFiles runs inside a try, because a huge directory can exhaust memory; the
     * OutOfMemoryError is turned into a StorageException so callers only handle storage errors.
     */
    private List<FileItem> listLocalChildren(FileItem parent) throws StorageException {
        LocalFileInfo parentFile = (LocalFileInfo) parent;

        File[] children;
        try {
            children = parentFile.getFile().listFiles();
        } catch (OutOfMemoryError e) {
            Reporter.newReport().critical().event("LLISTCH2 OutOfMemoryError").send();
            throw new StorageException(e);
        }

        List<FileItem> result = new ArrayList<FileItem>();
        StoragePath root = ((LocalFileInfo) parent).getRoot();

        if (children != null) {
            for (File file : children) {
                // On SYSTEM storage, child directories get a null root, while files and children
                // on other storages inherit the parent's root.
                if (getStorage() == StorageLocation2.SYSTEM && file.isDirectory()) {
                    result.add(new LocalFileInfo(this, parentFile.getFile(), file, null));
                } else {
                    result.add(new LocalFileInfo(this, parentFile.getFile(), file, root));
                }
            }
        }

        // The fallback runs when listFiles returned null, or returned nothing for a directory that
        // cannot be read. A readable empty directory skips it and returns an empty list.
        if (children == null || (result.size() == 0 && !parentFile.getFile().canRead())) {
            if (getStorage() == StorageLocation2.SYSTEM) {
                // With LocalManager's flag set, SafHelper is asked for the listing; a null result
                // adds nothing.
                if (LocalManager.getInstance().isFlagSet()) {
                    ArrayList<LocalFileInfo> list = SafHelper.listFiles(this, root, parentFile.getPath());
                    if (list != null) result.addAll(list);
                }

                // On API 24 and later, listing "/" on SYSTEM that is still empty is filled from
                // the fixed systemRootDirs names that exist.
                if (Build.VERSION.SDK_INT >= 24 && result.size() == 0 && "/".equals(parent.getPath())) {
                    addSystemRoots(result, root);
                }
            }

            // If every fallback leaves the list empty, the unreadable directory is reported as a
            // permission problem.
            if (result.size() == 0) {
                throw new PermissionException();
            }
        }
        return result;
    }

    /**
     * Items are created with the caller's root; names that do not exist under "/" are skipped.
     */
    void addSystemRoots(List<FileItem> files, StoragePath root) {
        for (String dir : systemRootDirs) {
            File myFile = new File("/", dir);
            if (myFile.exists()) files.add(new LocalFileInfo(this, myFile, root));
        }
    }

    /**
     * Returns false, without throwing, when the file already exists, when createNewFile throws, or
     * when the document create fails. On restricted volumes, success means DocumentHelper returned
     * a non-null URI.
     */
    @Override
    public boolean createFile(String path) {
        LocalFileInfo fileInfo = (LocalFileInfo) getFile(path);
        if (fileInfo.exists()) {
            return false;
        } else if (!isRestrictedVolume(fileInfo)) {
            try {
                return fileInfo.getFile().createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        } else {
            try {
                return DocumentHelper.createDocument(this, fileInfo, false) != null;
            } catch (StorageException ignore) {
                return false;
            }
        }
    }


    /**
     * File.mkdir creates only the last path component, so the parent must already exist on plain
     * volumes; an existing target returns false.
     */
    @Override
    public boolean createDirectory(String path) {
        LocalFileInfo file = (LocalFileInfo) getFile(path);
        if (file.exists()) {
            return false;
        } else if (!isRestrictedVolume(file)) {
            return file.getFile().mkdir();
        } else {
            try {
                return createDocumentDirectory(file);
            } catch (StorageException unused) {
                return false;
            }
        }
    }

    /**
     * The target must not exist: the assertion throws AssertionFailedError otherwise. Size and
     * directory status are read before renameTo, because the source path no longer exists
     * afterwards. After the rename, the old path is queued as a deletion scan and the new path is
     * indexed.
     */
    @Override
    public void move(FileItem localFileInfo1, FileItem localFileInfo2, Cancelable cancellation, ProgressListener listener) throws StorageException, CancelledException {
        Assert.assertFalse(localFileInfo2.exists());
        if (!isRestrictedVolume(localFileInfo1)) {
            long size = localFileInfo1.getSize();
            boolean folder = localFileInfo1.isDirectory();
            if (!((LocalFileInfo) localFileInfo1).getFile().renameTo(((LocalFileInfo) localFileInfo2).getFile())) {
                throw new StorageException("File.renameTo failed");
            } else {
                // A rename completes at once, so progress jumps straight to size of size.
                if (listener != null) listener.onProgress(size, size);
                queueScan(localFileInfo1, folder);
                addToIndex(getFile(localFileInfo2.getPath()));
            }
        } else {
            moveFile(this, localFileInfo1, localFileInfo2, cancellation, listener);
        }
    }

    /**
     * Restricted volumes count as writable only when FeatureFlags.isIndexingEnabled() is set.
     */
    @Override
    public boolean isWritable(FileItem fileInfo) {
        return !isRestrictedVolume(fileInfo) || FeatureFlags.isIndexingEnabled();
    }


    /**
     * Always writes without fsync (sync false); like writeFile, it fails if the target already
     * exists.
     */
    @Override
    public void copyFile(FileItem source, FileItem target, Cancelable cancellation, ProgressListener listener)
            throws StorageException, CancelledException {
        writeFile(target, getStreamSource(source), source.getMimeType(), source.getSize(), source.getLastModified(), false, cancellation, listener);
    }


    /**
     * On plain volumes, File.delete removes files and only empty directories. A failure is
     * classified after the fact: a missing file gives EmptyResultException, a read-only SYSTEM
     * file gives UnsupportedException, and anything else gives a generic StorageException.
     */
    @Override
    public void deleteFile(FileItem fileInfo) throws StorageException {
        LocalFileInfo fi = (LocalFileInfo) fileInfo;

        if (!isRestrictedVolume(fileInfo)) {
            // Captured before deleting, because isDirectory is false once the path is gone.
            boolean folder = fileInfo.isDirectory();
            if (!fi.getFile().delete()) {
                if (!fi.getFile().exists()) {
                    throw new EmptyResultException("File.delete failed : File not exist");
                } else if (fileInfo.getLocation() == StorageLocation2.SYSTEM && !fileInfo.canWrite()) {
                    throw new UnsupportedException("Read only system file.delete failed");
                }
                // exists is written as true because the missing-file case was already handled
                // above.
                throw new StorageException("File.delete failed dir=" + folder + ",exists=" + true);
            } else {
                queueScan(fileInfo, folder);
            }
        } else {
            DocumentHelper.deleteDocument(this, fileInfo);
        }
    }

    /**
     * Callers must remove directory contents themselves, matching deleteFile's use of File.delete,
     * which fails on non-empty directories.
     */
    @Override
    public boolean supportsDirectoryDelete() {
        return false;
    }

    @Override
    public void deleteRecursively(FileItem fi) throws StorageException {
        Assert.fail("not support delete file recursively");
    }

    /**
     * Queues a deletion scan for a removed or moved-away path unless it is filtered out. Filtered
     * items are those in APP_CACHES, non-media files when deep scan is off (folders always pass),
     * ".tmp" files, and paths inside the recycle bin.
     */
    void queueScan(FileItem fileInfo, boolean isFolder) {
        if (getStorage() == StorageLocation2.APP_CACHES)
            return;

        if (!FeatureFlags.isDeepScan() && !isFolder && !FileTypes.isMediaExtension(fileInfo.getExtension()))
            return;

        if ("tmp".equals(fileInfo.getExtension()))
            return;

        if (fileInfo.getPath().contains(".$recycle_bin$"))
            return;

        queueScan(fileInfo, true, isFolder);
    }

    /**
     * Adds a new or changed path to the pending scans with the same filters as the deletion
     * variant, and also ignores null and non-local items. A directory is walked so that each file
     * inside it is queued, and a single file is queued as a non-delete item.
     */
    void addToIndex(FileItem fileInfo) {
        if (fileInfo == null)
            return;

        if (!FileUtils.isLocalFile(fileInfo))
            return;

        if (getStorage() == StorageLocation2.APP_CACHES)
            return;

        if (!FeatureFlags.isDeepScan() && !fileInfo.isDirectory() && !FileTypes.isMediaExtension(fileInfo.getExtension()))
            return;

        if ("tmp".equals(fileInfo.getExtension()))
            return;

        if (fileInfo.getPath().contains(".$recycle_bin$"))
            return;

        if (fileInfo.isDirectory()) {
            addDirectoryToIndex(fileInfo);
        } else {
            queueScan(fileInfo, false, false);
        }
    }

    /**
     * Iterative depth-first walk using an explicit stack, so deep trees do not grow the call
     * stack. Only files are queued; directories are only expanded. A directory that fails to list,
     * for example with a PermissionException, is skipped silently and the walk continues.
     */
    private void addDirectoryToIndex(FileItem dir) {

        Stack<FileItem> toBeScanned = new Stack<FileItem>();
        toBeScanned.push(dir);

        while (toBeScanned.size() > 0) {
            FileItem currentDir = toBeScanned.pop();
            final List<FileItem> files;
            try {
                files = listChildren(currentDir);
                for (FileItem file : files) {
                    if (file.isDirectory()) {
                        toBeScanned.push(file);
                    } else {
                        queueScan(file, false, false);
                    }
                }
            } catch (StorageException ignore) {
            }

        }
    }


    /**
     * Opens the file directly and calls skip for a non-zero start offset.
     */
    private InputStream openFileInput(String path, long start) throws IOException {
        FileInputStream fis = null;
        fis = new FileInputStream(path);
        if (start != 0) fis.skip(start);
        return fis;

    }

    /**
     * Tries sources in order: the document stream when the item has a document URI, falling back
     * to direct file access if that throws StorageException; otherwise direct file access.
     * FileNotFoundException is caught before the general IOException because it is a subclass.
     * Other IO errors become StorageException.
     */
    @Override
    public InputStream openInputStream(FileItem fi, long start)
            throws StorageException {
        InputStream ins;
        try {
            if (hasDocumentUri(fi)) {
                try {
                    ins = DocumentHelper.openInputStream(getContext(), fi, start);
                } catch (StorageException e) {
                    ins = openFileInput(fi.getPath(), start);
                }
            } else {
                ins = openFileInput(fi.getPath(), start);
            }
        } catch (FileNotFoundException e) {
            // For an unreadable SYSTEM file with LocalManager's flag set, SafHelper copies it to
            // the item's cache file and that copy is opened instead; failure at any step becomes
            // EmptyResultException. Every other not-found case also becomes EmptyResultException.
            if (((LocalFileInfo) fi).getRoot().getType() == StorageLocation2.SYSTEM
                    && LocalManager.getInstance().isFlagSet()) {
                String path = fi.getCacheFile().getAbsolutePath();
                if (!SafHelper.prepareReadableCopy(fi.getPath(), path, fi.getSize())) {
                    throw new EmptyResultException(e);
                }

                FileInputStream fis = null;

                try {
                    fis = new FileInputStream(path);
                    ins = fis;
                } catch (IOException e1) {
                    throw new EmptyResultException(e);
                }

                // With no offset, the copy's stream is returned as is; otherwise it is skipped to
                // start, and it is closed if skipping fails.
                if (start == 0) return ins;

                try {
                    fis.skip(start);
                } catch (IOException e2) {
                    if (ins != null) {
                        try {
                            fis.close();
                        } catch (IOException ignore) {
                        }
                    }
                    throw new EmptyResultException(e);
                }
            } else {
                throw new EmptyResultException(e);
            }
        } catch (IOException e) {
            throw new StorageException(e);
        }

        return ins;
    }

    /**
     * Plain volumes get a LocalFileOutputStream, which indexes the file when closed. Restricted
     * volumes get a document stream, with its StorageException wrapped as IOException to fit this
     * signature. The append flag is passed to both.
     */
    public OutputStream openOutputStream(String path, boolean append)
            throws IOException {
        LocalFileInfo fi = (LocalFileInfo) getFile(path);
        OutputStream os = null;
        if (!isRestrictedVolume(fi)) {
            os = new LocalFileOutputStream(this, path, append);
        } else {
            try {
                os = DocumentHelper.openOutputStream(this, fi, append);
            } catch (StorageException e) {
                throw new IOException(e);
            }
        }
        return os;
    }


    // Adds the written file to the media index once the stream is closed.
    static class LocalFileOutputStream extends DelegatingOutputStream {

        /**
         * Path indexed on close, resolved through owner.getFile.
         */
        String path;
        /**
         * Helper whose addToIndex queues the finished file for scanning.
         */
        LocalFileHelper owner;

        LocalFileOutputStream(LocalFileHelper owner, String path,
                              boolean append) throws FileNotFoundException {
            super(new FileOutputStream(path, append));
            this.owner = owner;
            this.path = path;
        }

        /**
         * super.close runs first, so the file is fully written before it is queued for scanning;
         * if that close throws, indexing is skipped.
         */
        @Override
        public void close() throws IOException {
            super.close();
            FileItem fileInfo = owner.getFile(path);
            owner.addToIndex(fileInfo);
        }
    }


    /**
     * Refuses an existing target, reporting it and throwing, so a write never overwrites. On plain
     * volumes, the source is copied through an 8 KB buffer with progress and cancellation,
     * optionally followed by fsync. Then the last-modified time is set, and the file is indexed.
     * Restricted volumes hand the whole write to DocumentHelper.writeDocument.
     */
    @Override
    public void writeFile(FileItem targetFile, StreamSource streamSource, String mimeType, long size, Long lastModified,
                          boolean sync, Cancelable cancellation, ProgressListener listener) throws StorageException, CancelledException {
        if (targetFile.exists()) {
            Reporter.newReport().critical().event("!! WRITE FILE ALREADY EXISTS !!").withStackTrace().detail("location:" + targetFile.getLocation().getLabel()).send();
            throw new StorageException("WriteFile file already exists");
        }
        if (!isRestrictedVolume(targetFile)) {
            BufferedOutputStream bos = null;
            InputStream iis = streamSource.open();
            try {
                FileOutputStream fos = new FileOutputStream(targetFile.getPath());
                bos = new BufferedOutputStream(fos, 8192);
                IoUtils.copyWithProgress(iis, bos, size,cancellation, listener);
                if (sync) fos.getFD().sync();
                bos.close();

                // bos is set to null after a successful close, so the finally block does not close
                // it a second time.
                bos = null;

                // Only non-negative timestamps are applied. A failure is reported and otherwise
                // ignored, so the written file is kept even if its date cannot be set.
                if (lastModified != null && lastModified >= 0) {
                    try {
                        new File(targetFile.getPath()).setLastModified(lastModified);
                    } catch (Exception e) {
                        Reporter.newReport().critical().event("set last modified").exception(e).send();
                    }
                }

                // Indexing uses a fresh item from getFile, so it reflects the file just written
                // rather than the caller's pre-write item.
                addToIndex(this.getFile(targetFile.getPath()));
            } catch (IOException e) {
                // ExceptionMapper turns the IOException into a StorageException subtype for
                // callers; the finally block still closes both streams.
                throw ExceptionMapper.fromException("write file error", e);
            } finally {
                if (bos != null) {
                    try {
                        bos.close();
                    } catch (IOException ignore) {

                    }
                }
                // The source stream opened from streamSource is closed here on every path,
                // including cancellation.
                if (iis != null) {
                    try {
                        iis.close();
                    } catch (IOException e) {
                        e.printStackTrace();

                    }
                }

            }
        } else {
            DocumentHelper.writeDocument(this, targetFile, streamSource, size, sync, cancellation, listener);
        }
    }

    /**
     * Delegates entirely to listRecursive with the same arguments.
     */
    @Override
    void listInto(FileItem folder, String filter, boolean includeHidden, ItemsListener listener,
                  Cancelable cancellation) {
        listRecursive(folder, filter, includeHidden, listener, cancellation);
    }


    /**
     * Local storage needs no sign-in, so the callback is started and then given success
     * immediately, without using the activity or fragment.
     */
    @Override
    public void requestAccess(Activity activity, android.support.v4.app.Fragment fm, final ActivityCallbacks.LoginCallback callback) {

        callback.onStart();
        callback.onResult(true, null);
    }

    @Override
    public void release() {
    }

    @Override
    public boolean isSearchable() {
        return true;
    }


    /**
     * Volume-type locations report filesystem capacity and use. DOWNLOAD and NEW_FILES report the
     * total size and file count of their folder tree. Any other location is logged and rejected
     * with StorageException.
     */
    @Override
    public Span getRootInfo() throws StorageException {

        Span storageSpace;

        switch (getStorage()) {
            case MAINSTORAGE:
            case SDCARD:
            case USBVOLUME:
            case USBMOUNT:
            case SYSTEM:
                 storageSpace = getRootStorageSpace();
                break;
            case DOWNLOAD:
            case NEW_FILES:
                storageSpace = getDownloadStorageSpace();
                break;
            default:
                logger.severe("INVALID GETSTORAGESPACE CALL FOR LOCATOIN : " + getStorage());
                throw new StorageException();
        }

        return storageSpace;
    }

    /**
     * Uses is capacity minus space usable by the app. For example, a 64 GB total with 20 GB usable
     * gives used = 44 GB, returned as Span(total, used, 0). An empty root path is reported and
     * rejected.
     */
    private Span getRootStorageSpace() throws StorageException {
        String root = getRootPath();
        if (TextUtils.isEmpty(root)) {
            Reporter.newReport().event("LOCAL STORAGE SPACE").detail(getStorage().getLabel() + " " + getRootPath() + " (" + StorageVolumes.getSecondaryStorageStatus() + ")").send();
            throw new StorageException("no root path");
        }
        File storage = new File(root);
        long total = storage.getTotalSpace();
        long used = total - storage.getUsableSpace();
        return new Span(total, used, 0);
    }

    /**
     * The root must exist and be a directory. If the DOWNLOAD root is a zero-byte regular file, it
     * is deleted before the exception, and on other locations a file root is only reported; both
     * cases still throw. Children come from FileListCache when cached, otherwise from
     * listChildren.
     */
    private Span getDownloadStorageSpace() throws StorageException {
        long size = 0;
        StorageLocation2 location = getStorage();
        FileItem fileInfo = getFile(getRootPath());
        if (!fileInfo.exists()) {
            throw new EmptyResultException("StorageSpaceIteration root file not found");
        }

        if (!fileInfo.isDirectory()) {
            if (location == StorageLocation2.DOWNLOAD) {
                if (fileInfo.getSize() == 0) {
                    deleteFile(fileInfo);
                    Reporter.newReport().message("Download root path file size 0 deleted").send();
                }
            } else {
                Reporter.newReport().critical().event("RootPath is File").withStackTrace().detail(location.getLabel() + ":" + fileInfo.getSize()).send();
            }

            throw new StorageException("Root path is file");
        }

        List<FileItem> files = FileListCache.getInstance().getFileList(fileInfo);
        if (files == null) {
            files = listChildren(fileInfo);
        }


        // A name filter applies only when the root item implements FilteredFileItem; otherwise
        // null is passed and every file counts.
        FilenameFilter filter = (fileInfo instanceof FilteredFileItem) ? ((FilteredFileItem) fileInfo).getFilenameFilter() : null;

        int count = 0;

        if (files != null) {
            // Iterates over a copy, so the cached list is not walked directly while sizes are
            // computed.
            ArrayList<FileItem> fileInfos = new ArrayList<FileItem>(files);
            for (FileItem fileData : fileInfos) {
                File file = ((LocalFileInfo) fileData).getFile();
                // Children that vanished since the listing was cached are skipped. The total is
                // the sum of per-child counts and sizes, and it is returned as both Span values,
                // with the count as the third.
                if (file.exists()) {
                    count += FileUtils.countFiles(file, filter);
                    size += FileUtils.calculateSize(file, filter);
                }
            }
        }

        return new Span(size, size, count);
    }

    /**
     * Creates the folder as a document. When the folder's name is the recycle-bin name, its new
     * URI is stored in RecycleBin.recycleUri so that later recycle operations can find it. A null
     * URI means failure.
     */
    private boolean createDocumentDirectory(LocalFileInfo fi) throws StorageException {
        Uri uri = DocumentHelper.createDocument(this, fi, true);
        if (uri != null) {
            if (".$recycle_bin$".equals(fi.getName())) {
                RecycleBin.recycleUri = uri;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Move on restricted volumes. The same parent means a document rename. A different parent on
     * the same location with indexing enabled means a document move. Otherwise only files are
     * supported, by copying and then deleting the source. Each document path queues a deletion
     * scan for the source and indexes the target.
     */
    private void moveFile(FileSource fileHelper, FileItem sourceFile, FileItem targetFile, Cancelable cancellable, ProgressListener listener)
            throws StorageException, CancelledException {
        Context context = fileHelper.getContext();
        long size = sourceFile.getSize();

        boolean move = !sourceFile.getParentPath().equals(targetFile.getParentPath());

        final boolean isFolder = sourceFile.isDirectory();

        if (!move) {
            DocumentHelper.renameDocument(context, sourceFile, targetFile, cancellable, listener);
            queueScan(sourceFile, isFolder);
            addToIndex(getFile(targetFile.getPath()));
        } else if (FeatureFlags.isIndexingEnabled() && isSameLocation(sourceFile, targetFile)) {
            DocumentHelper.moveDocument(context, sourceFile, targetFile, cancellable, listener);
            queueScan(sourceFile, isFolder);
            addToIndex(getFile(targetFile.getPath()));
        } else if (sourceFile.isDirectory()) {
            Assert.fail("Not supported : doesSupportMoveFileToDifferentParent() == false");
        } else {
            try {
                copyFile(sourceFile, targetFile, cancellable, listener);
            } catch (CancelledException e) {
                deleteFile(targetFile);
                throw e;
            } catch (StorageException e) {
                deleteFile(targetFile);
                throw e;
            }
            deleteFile(sourceFile);
            if (listener != null) {
                listener.onProgress(size, size);
            }
        }
    }

    /**
     * Compares the URI string's last "/" segment with the root folder's name by prefix. For
     * example, a URI ending in "/ABCD-1234%3A" with root "/storage/ABCD-1234" gives
     * "/ABCD-1234%3A", which starts with "/ABCD-1234", so the result is true.
     */
    public static boolean isTreeUriForVolume(Context context, StoragePath root, Uri uri) {
        boolean result = false;

        String uris = uri.toString();
        if (uris == null) {
            Reporter.newReport().event("DOCUMENT TREE URI ERROR 1").detail(uri.toString()).send();
        } else if (uris.lastIndexOf("/") < 0) {
            Reporter.newReport().event("DOCUMENT TREE URI ERROR 2").detail(uri.toString()).send();
        } else {
            String lastcomponent = uris.substring(uris.lastIndexOf("/"));
            String rootName = PathUtils.getFileName(root.getRootPath());
            if (lastcomponent.startsWith("/" + rootName)) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Only local items can need authorization; the decision is made per root by needsPermission.
     */
    public static boolean needsAuthorization(Context context, FileItem fi) {
        return FileUtils.isLocalFile(fi) && needsPermission(context, ((LocalFileInfo) fi).getRoot());
    }

    /**
     * Returns the first root among the local items that needs permission, or null. Consecutive
     * items on the same root reuse the previous check, and non-local items are ignored.
     */
    public static StoragePath findAuthorizableVolume(Context context, List<FileItem> files) {
        StoragePath lastRoot = null;

        for (FileItem file : files) {
            if (FileUtils.isLocalFile(file)) {
                StoragePath root = ((LocalFileInfo) file).getRoot();
                if (root.equals(lastRoot)) continue;

                if (needsPermission(context, root))
                    return root;

                lastRoot = root;
            }
        }

        return null;
    }

    /**
     * All four conditions must hold: the feature flag is on, the volume type is removable, there
     * is no document access yet, and LocalManager does not report the root as writable.
     */
    public static boolean needsPermission(Context context, StoragePath root) {
        return FeatureFlags.isEnabled() && StorageLocation2.isRemovable(root.getType()) &&
                !DocumentHelper.hasAccess(context, root) &&
                !LocalManager.getInstance().isLocationWritable(root);
    }

    /**
     * A null item is never restricted, and nothing is restricted when the feature flag is off.
     * Otherwise the item must be a LocalFileInfo, because its root is read by a cast.
     */
    public static boolean isRestrictedVolume(FileItem fileInfo) {
        boolean restricted = false;

        if (FeatureFlags.isEnabled() && fileInfo != null) {
            StoragePath root = ((LocalFileInfo) fileInfo).getRoot();
            if (!LocalManager.getInstance().isLocationWritable(root)) {
                restricted = true;
            }
        }

        return restricted;
    }


    /**
     * True only for restricted items whose root exposes a document URI. A SimpleException while
     * resolving it counts as no URI, which sends callers to plain file access.
     */
    private static boolean hasDocumentUri(FileItem fi) {
        boolean uri = false;
        if (isRestrictedVolume(fi)) {
            try {
                if (((LocalFileInfo) fi).getRootUri() != null) {
                    uri = true;
                }
            } catch (SimpleException unused) {
            }
        }

        return uri;
    }


    /**
     * One scan request handed to ScanService. It is Serializable so that an ArrayList of these can
     * travel as an intent extra. delete marks removed paths, and uri is the file URI from
     * getImageUri.
     */
    public static class PendingScanItem implements Serializable {
        public String path;
        public boolean delete, folder;
        public String uri;

        PendingScanItem(String path, String uri, boolean delete, boolean folder) {
            this.path = path;
            this.delete = delete;
            this.folder = folder;
            this.uri = uri;
        }
    }

    /**
     * Assigned only in attach, and only when the feature flag is enabled.
     */
    DocumentHelper documentHelper;

}
