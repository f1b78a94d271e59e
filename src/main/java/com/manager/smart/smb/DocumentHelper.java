package com.manager.smart.smb;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.text.TextUtils;

import com.manager.smart.cache.LocalManager;
import com.manager.smart.error.CancelledException;
import com.manager.smart.error.CauseWrapperException;
import com.manager.smart.error.EmptyResultException;
import com.manager.smart.error.ExceptionMapper;
import com.manager.smart.error.MessageOnlyException;
import com.manager.smart.error.PermissionException;
import com.manager.smart.error.SimpleException;
import com.manager.smart.error.StorageException;
import com.manager.smart.error.WrapperException;
import com.manager.smart.listener.ProgressListener;
import com.manager.smart.util.Cancelable;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Files of a volume the app may not write directly (a removable volume, a USB document), reached
 * through the volume's document tree: the tree the user granted in the system's picker (the grant
 * is kept by BaseActivity; its tree document id is "<volume id>:"). A path maps to the document id
 * "<volume id>:<path relative to the volume root>", the way the system's volume provider names
 * its documents. Works for the items of LocalFileHelper (LocalFileInfo, whose root uri is the
 * tree) and of SafFileSystem (ArchiveFileItem, under the source's root uri).
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class DocumentHelper {
    private final Context context;

    public DocumentHelper(Context context) {
        this.context = context;
    }

    // ---- the granted trees

    /**
     * The granted (writable) document tree of the location's volume, or null when none is kept.
     */
    public static String getTreeUri(Context context, StoragePath location) {
        UriPermission permission = findPermission(context, location);
        return permission == null ? null : permission.getUri().toString();
    }

    /**
     * Whether a document tree of the location's volume is granted.
     */
    public static boolean hasAccess(Context context, StoragePath location) {
        return getTreeUri(context, location) != null;
    }

    /**
     * Gives up the kept grant of the location's volume (it no longer reaches the volume).
     */
    public static void clearRootUri(Context context, StoragePath location) {
        UriPermission permission = findPermission(context, location);
        if (permission != null) {
            try {
                // A SecurityException from the release is ignored, so clearing never fails.
                context.getContentResolver().releasePersistableUriPermission(permission.getUri(),
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } catch (SecurityException ignore) {
            }
        }
    }

    private static UriPermission findPermission(Context context, StoragePath location) {
        String volumeId = getVolumeId(location);
        if (volumeId == null) {
            return null;
        }
        // Only persisted write grants whose tree is the volume's root count. A tree id of exactly
        // "1234-ABCD:" matches volume 1234-ABCD; a grant of "1234-ABCD:Music" does not.
        for (UriPermission permission : context.getContentResolver().getPersistedUriPermissions()) {
            if (!permission.isWritePermission()) {
                continue;
            }
            String treeId;
            try {
                treeId = DocumentsContract.getTreeDocumentId(permission.getUri());
            } catch (IllegalArgumentException notATree) {
                continue;
            }
            if ((volumeId + ":").equals(treeId)) {
                return permission;
            }
        }
        return null;
    }

    /**
     * The volume id LocalManager knows for the location, else the name of its root folder
     * ("/storage/1234-ABCD").
     */
    public static String getVolumeId(StoragePath location) {
        String volumeId = LocalManager.getInstance().getLocationPath(location);
        // A location at "/" or without a root gets no fallback, and so no tree.
        if (volumeId == null && location.getRootPath() != null && !"/".equals(location.getRootPath())) {
            volumeId = new File(location.getRootPath()).getName();
        }
        return volumeId;
    }

    // ---- paths and document ids

    /**
     * The document of path (absolute, or relative to the location's root) in the tree rootUri.
     */
    public static Uri buildDocumentUri(StoragePath location, Uri rootUri, String path) {
        String rootPath = location.getRootPath();
        String relative = path;
        // An absolute path under the root is made relative first. Root "/storage/1234-ABCD", path
        // "/storage/1234-ABCD/a/b" and tree "1234-ABCD:" give the document id "1234-ABCD:a/b". An
        // empty relative path is the tree's own document.
        if (rootPath != null && !"/".equals(rootPath) && path.startsWith(rootPath)) {
            relative = path.substring(rootPath.length());
        }
        while (relative.startsWith("/")) {
            relative = relative.substring(1);
        }
        String treeId = DocumentsContract.getTreeDocumentId(rootUri);
        String documentId;
        if (relative.length() == 0) {
            documentId = treeId;
        } else if (treeId.endsWith(":") || treeId.endsWith("/")) {
            documentId = treeId + relative;
        } else {
            documentId = treeId + "/" + relative;
        }
        return DocumentsContract.buildDocumentUriUsingTree(rootUri, documentId);
    }

    /**
     * The path of a document id under the volume root: "1234-ABCD:a/b" gives rootPath + "/a/b".
     */
    public static String buildDocumentPath(String rootPath, String documentId) {
        int colon = documentId.indexOf(':');
        // An id without a colon maps to the root itself.
        String relative = colon < 0 ? "" : documentId.substring(colon + 1);
        while (relative.startsWith("/")) {
            relative = relative.substring(1);
        }
        if (relative.length() == 0) {
            return rootPath;
        }
        return rootPath.endsWith("/") ? rootPath + relative : rootPath + "/" + relative;
    }

    /**
     * The document of the item.
     */
    public static Uri getDocumentUri(FileItem item) throws StorageException {
        return getDocumentUri(item, item.getPath());
    }

    /**
     * The document of path on the item's volume.
     */
    private static Uri getDocumentUri(FileItem item, String path) throws StorageException {
        Uri rootUri;
        StoragePath root;
        // A LocalFileInfo carries its own tree. Items of a SafFileSystem use the source's tree and
        // the item's storage path.
        if (item instanceof LocalFileInfo) {
            rootUri = ((LocalFileInfo) item).getRootUri();
            root = ((LocalFileInfo) item).getRoot();
        } else if (item.getSource() instanceof SafFileSystem) {
            rootUri = ((SafFileSystem) item.getSource()).getRootUri();
            root = item.getStoragePath();
        } else {
            throw new StorageException("not a document item: " + item.getLocation());
        }
        // A missing grant is a SimpleException, distinct from an item of another kind.
        if (rootUri == null) {
            throw new SimpleException("no document tree for " + root);
        }
        return buildDocumentUri(root, rootUri, path);
    }

    // ---- reading

    public static ParcelFileDescriptor openFileDescriptor(Context context, Uri uri, String mode) throws StorageException {
        try {
            ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, mode);
            if (pfd == null) {
                throw new StorageException("no file descriptor for " + uri);
            }
            return pfd;
        } catch (FileNotFoundException e) {
            throw new EmptyResultException(e);
        } catch (IllegalArgumentException e) {
            throw notFoundOr(e);
        } catch (SecurityException e) {
            throw new PermissionException(e);
        }
    }

    /**
     * The provider's row of the item's document; null when the document does not exist.
     * Failures: SimpleException without a granted tree, WrapperException when the grant does not
     * reach the document, CauseWrapperException when the provider rejects it otherwise,
     * MessageOnlyException when the provider gives no answer.
     */
    public static DocumentInfo queryDocumentInfo(Context context, FileItem item) throws StorageException {
        Uri uri = getDocumentUri(item);
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, DocumentInfo.documentColumns, null, null, null);
            if (cursor == null) {
                throw new MessageOnlyException("document query returned null");
            }
            // An empty cursor means the document does not exist.
            return cursor.moveToFirst() ? new DocumentInfo(cursor) : null;
        } catch (IllegalArgumentException e) {
            // A not-found answer also gives null rather than an error, so callers test existence
            // by the result.
            if (isNotFound(e)) {
                return null;
            }
            throw new CauseWrapperException(e);
        } catch (SecurityException e) {
            throw new WrapperException(e);
        } finally {
            // Closed on every path, the return included.
            IoUtils.closeQuietly(cursor);
        }
    }

    /**
     * The children of the folder as items of its source.
     */
    public static List<FileItem> listChildren(FileSource source, FileItem folder) throws StorageException {
        Uri folderUri = getDocumentUri(folder);
        // The children uri is built from the folder's own document id in the same tree.
        Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(folderUri,
                DocumentsContract.getDocumentId(folderUri));
        Cursor cursor = null;
        try {
            cursor = source.getContext().getContentResolver().query(childrenUri, DocumentInfo.documentColumns, null, null, null);
            if (cursor == null) {
                throw new StorageException("document children query returned null");
            }
            List<FileItem> result = new ArrayList<FileItem>();
            while (cursor.moveToNext()) {
                // A source that is not a SafFileSystem must be a LocalFileHelper listing a
                // LocalFileInfo folder, or the casts fail.
                if (source instanceof SafFileSystem) {
                    result.add(new ArchiveFileItem((SafFileSystem) source, folder.getPath(), cursor));
                } else {
                    LocalFileInfo parent = (LocalFileInfo) folder;
                    try {
                        result.add(new LocalFileInfo((LocalFileHelper) source, parent.getRootUri(), parent.getRoot(),
                                parent.getPath(), cursor));
                    } catch (StorageException badRow) {
                        // a document whose id does not map under the folder is left out
                    }
                }
            }
            return result;
        } catch (IllegalArgumentException e) {
            throw notFoundOr(e);
        } catch (SecurityException e) {
            throw new PermissionException(e);
        } finally {
            IoUtils.closeQuietly(cursor);
        }
    }

    public static InputStream openInputStream(Context context, FileItem item, long start) throws StorageException {
        Uri uri = getDocumentUri(item);
        InputStream in = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                throw new StorageException("no stream for " + uri);
            }
            long skipped = 0;
            // skip() may move less than asked, so it is repeated. A skip of 0 or less ends the
            // loop so it cannot spin.
            while (skipped < start) {
                long n = in.skip(start - skipped);
                if (n <= 0) {
                    break;
                }
                skipped += n;
            }
            return in;
        } catch (FileNotFoundException e) {
            throw new EmptyResultException(e);
        } catch (IOException e) {
            // The opened stream is closed before the failure is mapped.
            IoUtils.closeQuietly(in);
            throw ExceptionMapper.fromException("open document stream", e);
        } catch (IllegalArgumentException e) {
            throw notFoundOr(e);
        } catch (SecurityException e) {
            throw new PermissionException(e);
        }
    }

    // ---- writing

    /**
     * Makes the item's document (a folder when dir) in its parent folder; the new document, or
     * null when the provider made none.
     */
    public static Uri createDocument(FileSource source, FileItem item, boolean dir) throws StorageException {
        // The document is made in the folder of the item's parent path, under the item's name.
        Uri parentUri = getDocumentUri(item, item.getParentPath());
        String mimeType = dir ? DocumentsContract.Document.MIME_TYPE_DIR : item.getMimeType();
        try {
            return DocumentsContract.createDocument(source.getContext().getContentResolver(), parentUri, mimeType, item.getName());
        } catch (FileNotFoundException e) {
            throw new EmptyResultException(e);
        } catch (IllegalArgumentException e) {
            throw notFoundOr(e);
        } catch (IllegalStateException e) {
            throw new StorageException(e);
        } catch (SecurityException e) {
            throw new PermissionException(e);
        }
    }

    /**
     * A stream that writes the item's document, made first when it does not exist; with append
     * the data goes after the present contents, otherwise they are replaced.
     */
    public static OutputStream openOutputStream(FileSource source, FileItem item, boolean append) throws StorageException {
        // An existing document is written in place; a missing one is made first.
        Uri uri = item.exists() ? getDocumentUri(item) : createDocument(source, item, false);
        if (uri == null) {
            throw new StorageException("create document failed");
        }
        try {
            OutputStream out = source.getContext().getContentResolver().openOutputStream(uri, append ? "wa" : "w");
            if (out == null) {
                throw new StorageException("no stream for " + uri);
            }
            return out;
        } catch (FileNotFoundException e) {
            throw new EmptyResultException(e);
        } catch (IllegalArgumentException e) {
            throw notFoundOr(e);
        } catch (SecurityException e) {
            throw new PermissionException(e);
        }
    }

    /**
     * Makes the target's document and copies the stream into it (sync: to the device before
     * closing).
     */
    public static void writeDocument(FileSource source, FileItem target, StreamSource streamSource, long size, boolean sync,
                                     Cancelable cancellation, ProgressListener listener) throws StorageException, CancelledException {
        // A new document is always made, so the target should not exist yet.
        Uri uri = createDocument(source, target, false);
        if (uri == null) {
            throw new StorageException("create document failed");
        }
        ParcelFileDescriptor pfd = openFileDescriptor(source.getContext(), uri, "w");
        InputStream in = null;
        OutputStream out = null;
        try {
            // Closing this stream also closes the descriptor.
            FileOutputStream fos = new ParcelFileDescriptor.AutoCloseOutputStream(pfd);
            out = new BufferedOutputStream(fos, 8192);
            in = streamSource.open();
            IoUtils.copyWithProgress(in, out, size, cancellation, listener);
            // Flushed before the sync so the buffered bytes reach the descriptor before they are
            // forced to the device.
            out.flush();
            if (sync) {
                fos.getFD().sync();
            }
            // Closed inside the try so a failure on closing is reported, then nulled so finally
            // does not close it again.
            out.close();
            out = null;
        } catch (IOException e) {
            throw ExceptionMapper.fromException("write document error", e);
        } finally {
            IoUtils.closeQuietly(out);
            IoUtils.closeQuietly(in);
        }
    }

    public static void deleteDocument(FileSource source, FileItem item) throws StorageException {
        Uri uri = getDocumentUri(item);
        boolean deleted;
        try {
            deleted = DocumentsContract.deleteDocument(source.getContext().getContentResolver(), uri);
        } catch (FileNotFoundException e) {
            throw new EmptyResultException(e);
        } catch (IllegalArgumentException e) {
            throw notFoundOr(e);
        } catch (SecurityException e) {
            throw new PermissionException(e);
        }
        // A provider that answers false counts as a failure.
        if (!deleted) {
            throw new StorageException("delete document failed");
        }
    }

    /**
     * Renames the source's document to the target's name, in the same folder.
     */
    public static void renameDocument(Context context, FileItem source, FileItem target, Cancelable cancellation,
                                      ProgressListener listener) throws StorageException {
        // Read before the rename, while the source still exists under its name. The target's
        // folder is not used, so the document stays where it is.
        long size = source.getSize();
        rename(context, getDocumentUri(source), target.getName());
        if (listener != null) {
            listener.onProgress(size, size);
        }
    }

    private static Uri rename(Context context, Uri uri, String name) throws StorageException {
        Uri renamed;
        try {
            renamed = DocumentsContract.renameDocument(context.getContentResolver(), uri, name);
        } catch (FileNotFoundException e) {
            throw new EmptyResultException(e);
        } catch (IllegalArgumentException e) {
            throw notFoundOr(e);
        } catch (IllegalStateException e) {
            throw new StorageException(e);
        } catch (SecurityException e) {
            throw new PermissionException(e);
        }
        if (renamed == null) {
            throw new StorageException("rename document failed");
        }
        return renamed;
    }

    /**
     * Moves the source's document into the target's folder on the same volume (API 24), renaming
     * it when the target has another name.
     */
    @TargetApi(Build.VERSION_CODES.N)
    public static void moveDocument(Context context, FileItem source, FileItem target, Cancelable cancellation,
                                    ProgressListener listener) throws StorageException {
        long size = source.getSize();
        Uri moved;
        try {
            // Takes the document, its present parent and the new parent. A provider's
            // IllegalStateException or UnsupportedOperationException ends as a StorageException.
            moved = DocumentsContract.moveDocument(context.getContentResolver(), getDocumentUri(source),
                    getDocumentUri(source, source.getParentPath()), getDocumentUri(target, target.getParentPath()));
        } catch (FileNotFoundException e) {
            throw new EmptyResultException(e);
        } catch (IllegalArgumentException e) {
            throw notFoundOr(e);
        } catch (IllegalStateException | UnsupportedOperationException e) {
            throw new StorageException(e);
        } catch (SecurityException e) {
            throw new PermissionException(e);
        }
        if (moved == null) {
            throw new StorageException("move document failed");
        }
        if (!source.getName().equals(target.getName())) {
            // Renamed through the uri the move returned, since the old one no longer names the
            // document.
            rename(context, moved, target.getName());
        }
        if (listener != null) {
            listener.onProgress(size, size);
        }
    }

    /**
     * Moves by copying the source (a folder with everything in it) to the target and deleting the
     * source after. A file copy that fails or is cancelled removes its partial target, and the
     * source stays.
     */
    public static void moveByCopy(FileSource fileSource, FileItem source, FileItem target, Cancelable cancellation,
                                  ProgressListener listener) throws StorageException, CancelledException {
        // A folder is rebuilt child by child and deleted last, once its children have been moved
        // out. A cancel between children leaves the moved ones at the target and the rest, with
        // the folder, at the source.
        if (source.isDirectory()) {
            if (!target.exists() && createDocument(fileSource, target, true) == null) {
                throw new StorageException("create document folder failed");
            }
            for (FileItem child : fileSource.listChildren(source)) {
                if (cancellation != null && cancellation.isCancelled()) {
                    throw new CancelledException();
                }
                // Each child keeps its name under the target path.
                FileItem childTarget = fileSource.getFile(PathUtils.joinPath(target.getPath(), child.getName()));
                moveByCopy(fileSource, child, childTarget, cancellation, listener);
            }
        } else {
            try {
                fileSource.copyFile(source, target, cancellation, listener);
            } catch (CancelledException e) {
                // On a cancel or a failure the partial target is removed and the source is kept,
                // since the exception skips the delete below.
                deletePartial(fileSource, target);
                throw e;
            } catch (StorageException e) {
                deletePartial(fileSource, target);
                throw e;
            }
        }
        deleteDocument(fileSource, source);
    }

    private static void deletePartial(FileSource fileSource, FileItem target) {
        try {
            // Looked up again by path, since the target item was made before the copy started.
            FileItem partial = fileSource.getFile(target.getPath());
            if (partial.exists()) {
                deleteDocument(fileSource, partial);
            }
        } catch (StorageException ignore) {
        }
    }

    // ---- errors

    /**
     * Providers report a missing document as an IllegalArgumentException naming the
     * FileNotFoundException (or with no message).
     */
    private static boolean isNotFound(IllegalArgumentException e) {
        return TextUtils.isEmpty(e.getMessage()) || e.getMessage().contains("FileNotFoundException");
    }

    private static StorageException notFoundOr(IllegalArgumentException e) {
        // Not-found becomes EmptyResultException; anything else becomes CauseWrapperException.
        return isNotFound(e) ? new EmptyResultException(e) : new CauseWrapperException(e);
    }
}
