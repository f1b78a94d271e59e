/*
 * Presents a folder granted through Android's Storage Access Framework as a FileSource.
 * requestAccess must succeed first: it marks the source ready and stores the tree URI from which
 * DocumentHelper builds a document URI for each path. Lookups, listings, creation, moves, deletes
 * and writes are handed to DocumentHelper, with this class adding existence checks and the mapping
 * of provider errors. Media previews come from openStream as a raw image stream, a PNG video frame
 * or embedded album art. Volume totals come from fstatvfs on a descriptor for the root document.
 */
package com.manager.smart.smb;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.system.ErrnoException;
import android.system.Os;
import android.system.StructStatVfs;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import junit.framework.Assert;

import com.manager.smart.error.CancelledException;
import com.manager.smart.error.ExceptionMapper;
import com.manager.smart.error.StorageException;
import com.manager.smart.listener.ItemsListener;
import com.manager.smart.listener.ProgressListener;
import com.manager.smart.storage.FeatureFlags;
import com.manager.smart.util.AppUtils;
import com.manager.smart.util.Cancelable;
import com.sylalor.commons.reporter.Reporter;

/**
 * Storage Access Framework tree documents and android.system.Os both need API 21.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class SafFileSystem extends FileSource {
    /**
     * Set only by requestAccess and cleared by release; openStream returns null while it is false.
     */
    private boolean ready;
    /**
     * Null until requestAccess first succeeds; every document URI in this class is built from it.
     */
    private Uri rootUri;

    public Uri getRootUri() {
        return rootUri;
    }

    @Override
    public String getImageUri(FileItem item) {
        // Only image, audio and video items get a URI; any other category, or a null item, gives
        // null.
        String uri = null;
        if (item != null) {
            final FileCategory2 category = item.getCategory();
            if (FileCategory2.IMAGE == category || FileCategory2.AUDIO == category
                    || FileCategory2.VIDEO == category) {
                uri = FileUtils.buildFileUri(item);
            }
        }

        return uri;
    }

    @Override
    public InputStream openStream(String signature, String path) {
        // The category comes from the path's extension; a source that is not ready, or a category
        // other than image, video or audio, gives null.
        InputStream result = null;
        if (isReady()) {
            final String extension = PathUtils.getFileExtensionLower(path);
            final FileCategory2 category = FileTypes.getCategory(extension);
            if (FileCategory2.IMAGE == category) {
                try {
                    // Any failure is printed and leaves the result null.
                    result = openStream2(path);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (FileCategory2.VIDEO == category) {
                Bitmap thumb = null;
                ParcelFileDescriptor pfd = null;
                try {
                    pfd = openDescriptor(path);
                    thumb = AppUtils.extractFrameThumbnail(null, pfd.getFileDescriptor(),
                            512);
                } catch (IOException | StorageException e) {
                } finally {
                    if (pfd != null) {
                        try {
                            pfd.close();
                        } catch (IOException e) {
                        }
                    }
                }

                // With no frame read, a 64 by 64 black bitmap is used, so a video always yields an
                // image stream.
                if (thumb == null) {
                    thumb = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
                    thumb.eraseColor(Color.BLACK);
                }

                final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // PNG is lossless, so the quality argument of 0 has no effect.
                thumb.compress(Bitmap.CompressFormat.PNG, 0, baos);
                result = new ByteArrayInputStream(baos.toByteArray());

            } else if (FileCategory2.AUDIO == category) {
                // No embedded art, or an IO or storage error, leaves bytes null and the method
                // returns null.
                byte[] bytes = null;

                try {
                    final ParcelFileDescriptor pfd = openDescriptor(path);
                    bytes = AppUtils.extractAlbumArt(null, pfd.getFileDescriptor());
                    pfd.close();
                } catch (IOException | StorageException e) {
                }

                if (bytes != null) {
                    result = new ByteArrayInputStream(bytes);
                }
            }
        }

        return result;
    }

    @Override
    public int getOrientation(String signature, String path) {
        return -1;
    }

    @Override
    public FileItem getFile(String path) throws StorageException {
        Uri uri = DocumentHelper.buildDocumentUri(getLocation(), rootUri, path);

        final ContentResolver resolver = getContext().getContentResolver();
        Cursor c = null;
        try {
            // A null cursor means the provider could not be asked at all and is raised as a
            // StorageException, unlike an empty result.
            c = resolver.query(uri, DocumentInfo.documentColumns, null, null, null);
            if (c == null) {
                throw new StorageException("query return null");
            }

            // A row builds the item from the cursor under the parent of path; no row gives an item
            // built from the path alone.
            if (c.moveToFirst()) {
                return new ArchiveFileItem(this, PathUtils.getParentPath(path), c);
            } else {
                return new ArchiveFileItem(this, path);
            }
        } catch (IllegalArgumentException e) {
            // A provider signalling a missing document by an IllegalArgumentException with an
            // empty message or one mentioning FileNotFoundException is silent; any other message
            // is printed and reported, and both return the path-only item.
            if (TextUtils.isEmpty(e.getMessage())
                    || e.getMessage().contains("FileNotFoundException")) {
                // no error
            } else {
                e.printStackTrace();

                Reporter.newReport()
                        .detail()
                        .message("DOCUMENT FILE EXCEPTION DO NOT CONTAIN FILENOTFOUND")
                        .exception(e)
                        .send();
            }
            return new ArchiveFileItem(this, path);
        } catch (Exception e) {
            // Any other exception is mapped with the prefix "getFileInfo", the exception's class
            // name and its message.
            throw ExceptionMapper.fromException("getFileInfo : "
                    + e.getClass().getSimpleName() + ":"
                    + e.getMessage(), e);
        } finally {
            // Runs on every exit, including the returns inside try, so the cursor is always
            // closed.
            IoUtils.closeQuietly(c);
        }
    }

    @Override
    public List<FileItem> listChildren(FileItem dir) throws StorageException {
        return DocumentHelper.listChildren(this, dir);
    }

    @Override
    void listInto(FileItem dir, String exclude,
                       boolean deep, ItemsListener callback,
                       Cancelable cancel) throws StorageException {
        listRecursive(dir, exclude, deep, callback, cancel);
    }

    @Override
    public boolean createFile(String path) {
        // Returns false when the path already exists or when a StorageException occurs, without
        // saying which.
        boolean result = false;
        try {
            FileItem file = getFile(path);
            if (file.exists()) {
                return false;
            }

            result = DocumentHelper.createDocument(this, file, false) != null;
        } catch (StorageException ignore) {
        }

        return result;
    }

    @Override
    public boolean createDirectory(String path) {
        boolean result = false;
        try {
            FileItem file = getFile(path);
            if (file.exists()) {
                return false;
            }
            // Same flow as createFile but with the directory flag and a printed trace on failure.
            result = DocumentHelper.createDocument(this, file, true) != null;
        } catch (StorageException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public void move(FileItem src, FileItem dest, Cancelable cancel,
                       ProgressListener progress) throws StorageException, CancelledException {
        // An existing destination fails through junit's AssertionFailedError, an Error that a
        // catch for StorageException will not stop.
        Assert.assertFalse(dest.exists());

        final Context context = getContext();
        // renamed is true when the parent paths differ; equal parents, as in /a/x to /a/y, take
        // the rename branch.
        final boolean renamed = !src.getParentPath().equals(dest.getParentPath());
        if (!renamed) {
            DocumentHelper.renameDocument(context, src, dest, cancel, progress);
        } else {
            // Across parents, a provider-side move is used only when document copy is supported
            // and both items share a location; otherwise moveByCopy is used.
            if (FeatureFlags.supportsDocumentCopy() && LocalFileHelper.isSameLocation(src, dest)) {
                DocumentHelper.moveDocument(context, src, dest, cancel, progress);
            } else {
                DocumentHelper.moveByCopy(this, src, dest, cancel, progress);
            }
        }
    }

    @Override
    public boolean supportsCopy(FileItem s) {
        // Depends only on the platform flag, not on the item passed in.
        if (FeatureFlags.supportsDocumentCopy()) {
            return true;
        }
        return false;
    }

    @Override
    public void copyFile(FileItem src, FileItem newEntry,
                         Cancelable cancel, ProgressListener progress) throws StorageException,
            CancelledException {
        // The copy goes through writeFile, so it fails with a StorageException when newEntry
        // already exists.
        StreamSource source = getStreamSource(src);
        writeFile(newEntry, source,
                src.getMimeType(), src.getSize(),
                src.getLastModified(), false,
                cancel, progress);
    }

    @Override
    public void deleteFile(FileItem file) throws StorageException {
        DocumentHelper.deleteDocument(this, file);
    }

    @Override
    public boolean supportsDirectoryDelete() {
        return false;
    }

    @Override
    public void deleteRecursively(FileItem file) throws StorageException {
        // supportsDirectoryDelete() returns false, so callers have to delete children one at a
        // time. Calling this always fails.
        Assert.fail("not support delete file recursively");
    }

    /**
     * Opens the document for reading by building its URI from the location, rootUri and path.
     */
    private ParcelFileDescriptor openDescriptor(String path) throws IOException,
            StorageException {
        Uri uri = DocumentHelper.buildDocumentUri(getLocation(), rootUri, path);
        return DocumentHelper.openFileDescriptor(getContext(), uri, "r");
    }

    private InputStream openStream2(String path) throws IOException,
            StorageException {
        ParcelFileDescriptor pfd = openDescriptor(path);
        // Closing the returned stream also closes the descriptor.
        return new ParcelFileDescriptor.AutoCloseInputStream(pfd);
    }

    @Override
    public InputStream openInputStream(FileItem file, long offset) throws StorageException {
        return DocumentHelper.openInputStream(getContext(), file, offset);
    }

    @Override
    public void writeFile(FileItem newEntry, StreamSource source,
                          String name, long size,
                          Long lastModified, boolean hidden,
                          Cancelable cancel, ProgressListener listener)
            throws StorageException, CancelledException {
        // Writing never overwrites: an existing target is refused before any data is read from
        // source.
        if (newEntry.exists()) {
            throw new StorageException("DocumentFile writefile already exists");
        }

        DocumentHelper.writeDocument(this, newEntry, source,
                size, hidden, cancel, listener);
    }

    public OutputStream openOutputStream(String pathname, boolean append) throws IOException {
        try {
            final FileItem file = getFile(pathname);
            // StorageException is wrapped in IOException to fit callers that expect stream errors.
            return DocumentHelper.openOutputStream(this, file, append);
        } catch (StorageException e) {
            throw new IOException(e);
        }
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    @Override
    public void release() {
        // Only ready is cleared; rootUri keeps its value until the next requestAccess.
        ready = false;
    }

    @Override
    public void requestAccess(Activity activity, android.support.v4.app.Fragment fragment, final ActivityCallbacks.LoginCallback callback) {
        if (callback != null) {
            callback.onStart();
        }

        // Access needs both platform support and a stored grant for this location; on success the
        // tree URI for the location becomes rootUri.
        if (FeatureFlags.supportsStorageAccess()
                && DocumentHelper.hasAccess(getContext(), this.getLocation())) {
            this.ready = true;

            this.rootUri = Uri.parse(DocumentHelper.getTreeUri(
                    this.getContext(), this.getLocation()));
            if (callback != null) {
                callback.onResult(true, null);
            }

        } else {
            // Failure clears ready but leaves any earlier rootUri in place; either way the
            // callback gets onStart before and onResult after.
            this.ready = false;

            if (callback != null) {
                callback.onResult(false, null);
            }
        }

    }

    @Override
    public Span getRootInfo() throws StorageException {
        // The statistics describe the volume that holds the root document.
        final Uri uri = DocumentHelper.buildDocumentUri(getLocation(), rootUri, getRootPath());
        ParcelFileDescriptor pfd = null;

        try {
            pfd = DocumentHelper.openFileDescriptor(getContext(), uri, "r");
            if (pfd == null) {
                throw new StorageException("faild to get file descriptor");
            }
            // fstatvfs reads the file-system statistics through the open descriptor, so no file
            // path is needed.
            StructStatVfs v = Os.fstatvfs(pfd.getFileDescriptor());

            // f_bavail counts blocks free to ordinary apps; e.g. 1,000,000 blocks of 4096 bytes
            // give a total of 4,096,000,000 and, with 250,000 available, 3,072,000,000 used.
            final long total = v.f_blocks * v.f_bsize;
            final long free = v.f_bavail * v.f_bsize;
            return new Span(total, total - free, 0);
        } catch (ErrnoException e) {
            throw new StorageException(e);
        } finally {
            // The descriptor is closed on every exit, and a failed close is ignored.
            if (pfd != null) {
                try {
                    pfd.close();
                } catch (IOException e) {
                }
            }
        }
    }

}
