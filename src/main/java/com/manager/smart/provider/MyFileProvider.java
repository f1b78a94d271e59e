/*
 * Serves content URIs of two shapes. Paths whose first segment is "root" go to the base
 * FileProvider as local files. Any other first segment is read as a storage key, and the rest as a
 * path inside a FileSystem obtained from ViewerCache. query, getType, delete and openFile each
 * split the encoded path at its second slash the same way, then either call super or resolve the
 * item while holding the file system between acquire and release. toUri builds the key form for
 * archive entries, and toFile recovers a File from the local form.
 */
package com.manager.smart.provider;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.support.v4.content.FileProvider;

import com.manager.smart.error.EmptyResultException;
import com.manager.smart.error.StorageException;
import com.manager.smart.smb.ArchiveFileItem;
import com.manager.smart.smb.DocumentHelper;
import com.manager.smart.smb.FileItem;
import com.manager.smart.smb.FileSystem;
import com.manager.smart.smb.LocalFileHelper;
import com.manager.smart.smb.LocalFileInfo;
import com.manager.smart.smb.StoragePath;
import com.manager.smart.smb.ViewerCache;
import com.manager.smart.storage.FeatureFlags;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * FileProvider which can handle local storage and remote file through Content Uri
 * <p>
 * URI for local storage
 * content://[authority]/root/[file path]
 * <p>
 * URI for other storage
 * content://[authority]/[storage key]/[path]
 */
public class MyFileProvider extends FileProvider {

    public static final String AUTHORITY = "com.alphainventor.filemanager.fileprovider";
    /**
     * The first path segment that marks a local-file URI. The overrides compare it after
     * Uri.decode; isRootPath compares it raw.
     */
    public static final String LOCAL_ROOT = "root";
    /**
     * Columns returned by query when the caller passes a null projection.
     */
    private static final String[] DEFAULT_PROJECTION = new String[]{
            OpenableColumns.DISPLAY_NAME,
            OpenableColumns.SIZE,
    };

    /**
     * Return if the uri is root uri or not
     *
     * @param uri Uri to check
     * @return true if the uri is root uri
     */
    public static boolean isRootPath(Uri uri) {
        // Expects at least two segments. For "/root/a.txt" the second slash is at index 5, so
        // firstPart is "root". A path with no second slash is not accepted: indexOf gives -1 and
        // substring throws.
        String encoded = uri.getEncodedPath();
        String firstPart = encoded.substring(1, encoded.indexOf('/', 1));
        if (LOCAL_ROOT.equals(firstPart)) {
            return true;
        }
        return false;
    }

    /**
     * Builds the key form with the key fully encoded and the path encoded except for "/". Any
     * slash inside the key becomes %2F, so the first real slash after the leading one always
     * separates key from path, and that is where the overrides split. Key "k" with path "dir/a
     * b.zip" gives "k/dir/a%20b.zip".
     */
    public static Uri toUri(ArchiveFileItem archiveFile) {

        StringBuilder sb = new StringBuilder();
        sb.append(Uri.encode(archiveFile.getSource().getLocation().getKey()));
        sb.append("/");
        sb.append(Uri.encode(archiveFile.getPath(), "/"));

        Uri.Builder builder = new Uri.Builder();
        builder.scheme(ContentResolver.SCHEME_CONTENT)
                .authority(AUTHORITY)
                .encodedPath(sb.toString());

        return builder.build();
    }

    /**
     * Return local File object of the uri.
     *
     * @param uri ContentUri to convert java File
     * @return java.io.File for the uri
     */
    public static File toFile(Uri uri) {
        String encoded = uri.getEncodedPath();
        // Drops the first segment and the slash after it, then decodes the rest. Canonicalizing
        // resolves "." and ".." segments, and an IOException from that becomes
        // IllegalArgumentException.
        String path = encoded.substring(encoded.indexOf('/', 1) + 1);
        File file = new File(Uri.decode(path));

        try {
            return file.getCanonicalFile();
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to resolve canonical path for " + file);
        }
    }

    private FileItem getFileItem(String key, String path) throws StorageException {
        // Fails fast with StorageException when the file system is not connected. The finally
        // block runs release whether getFile returns or throws, and callers use the returned item
        // after release.
        FileSystem fs = ViewerCache.getViewerForKey(StoragePath.parse(key));
        if (!fs.isConnected()) {
            throw new StorageException("Not connected");
        }
        try {
            fs.acquire();
            return fs.getFile(path);
        } finally {
            fs.release();
        }
    }

    private void deleteItem(String key, String path)
            throws StorageException {
        // Uses the same connection check and acquire/release bracket as getFileItem, with both the
        // lookup and the delete done while held.
        FileSystem fs = ViewerCache.getViewerForKey(StoragePath.parse(key));
        if (!fs.isConnected()) {
            throw new StorageException("Not connected");
        }
        try {
            fs.acquire();

            FileItem fi = fs.getFile(path);
            fs.deleteFile(fi);
        } finally {
            fs.release();
        }
    }

    private ParcelFileDescriptor openRemoteFile(String key, String subpath, String mode)
            throws StorageException, FileNotFoundException {
        // Opens the remote item through its document URI with the caller's mode. release runs
        // before the caller reads from the returned descriptor.
        FileSystem fs = ViewerCache.getViewerForKey(StoragePath.parse(key));
        if (!fs.isConnected()) {
            throw new StorageException("Not connected");
        }
        try {
            fs.acquire();
            FileItem fi = fs.getFile(subpath);
            Uri uri = DocumentHelper.getDocumentUri(fi);
            return DocumentHelper.openFileDescriptor(getContext(), uri, mode);
        } finally {
            fs.release();
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        // Handle content uri which start with root
        String encoded = uri.getEncodedPath();
        // This index is the split point for the rest of the method. For "/k/dir/a%20b.zip" it is
        // 2, giving key "k" and, below, path "dir/a b.zip".
        int index = encoded.indexOf('/', 1);
        String firstPart = Uri.decode(encoded.substring(1, index));

        if (LOCAL_ROOT.equals(firstPart)) {
            return super.query(uri, projection, selection, selectionArgs, sortOrder);
        } else {
            // Handle Content URI for remote content
            try {
                String key = firstPart;
                String path = Uri.decode(encoded.substring(index + 1));
                FileItem fi = getFileItem(key, path);

                // Return one row cursor
                if (projection == null) {
                    projection = DEFAULT_PROJECTION;
                }
                // The arrays are sized for every requested column, but only DISPLAY_NAME and SIZE
                // are filled, and i counts the kept ones.
                String[] cols = new String[projection.length];
                Object[] values = new Object[projection.length];
                int i = 0;
                for (String col : projection) {
                    if (OpenableColumns.DISPLAY_NAME.equals(col)) {
                        cols[i] = OpenableColumns.DISPLAY_NAME;
                        values[i++] = fi.getName();
                    } else if (OpenableColumns.SIZE.equals(col)) {
                        cols[i] = OpenableColumns.SIZE;
                        values[i++] = fi.getSize();
                    }
                }
                // Trims to the i filled entries. For example, projection {DISPLAY_NAME, "_data",
                // SIZE} yields two columns and a two-value row.
                cols = copyStrings(cols, i);
                values = copyObjects(values, i);

                final MatrixCursor cursor = new MatrixCursor(cols, 1);
                cursor.addRow(values);
                return cursor;
            } catch (StorageException e) {
                // Storage failures, including a disconnected file system, reach the client as
                // IllegalStateException instead of a cursor.
                throw new IllegalStateException(e);
            }
        }
    }

    @Override
    public String getType(Uri uri) {
        // Handle content uri which start with root
        String encoded = uri.getEncodedPath();
        String firstPart = Uri.decode(encoded.substring(1, encoded.indexOf('/', 1)));
        if (LOCAL_ROOT.equals(firstPart)) {
            return super.getType(uri);
        } else {
            // Handle Content URI for remote content
            try {
                String key = firstPart;
                String path = Uri.decode(encoded.substring(encoded.indexOf('/', 1) + 1));
                FileItem fi = getFileItem(key, path);
                // For key URIs, the MIME type comes from the resolved FileItem rather than from
                // FileProvider's extension lookup.
                return fi.getMimeType();
            } catch (StorageException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Handle content uri which start with root
        String encoded = uri.getEncodedPath();
        String firstPart = Uri.decode(encoded.substring(1, encoded.indexOf('/', 1)));
        if (LOCAL_ROOT.equals(firstPart)) {
            return super.delete(uri, selection, selectionArgs);
        } else {
            try {
                // Handle Content URI for remote content
                String key = firstPart;
                String path = Uri.decode(encoded.substring(encoded.indexOf('/', 1) + 1));
                deleteItem(key, path);
                // Reports one deleted row on success. Any StorageException reports 0 instead of
                // throwing.
                return 1;
            } catch (StorageException e) {
                return 0;
            }
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // With the flag off, every URI, including key-form ones, goes straight to FileProvider's
        // own handling.
        if (!FeatureFlags.isEnabled()) {
            return super.openFile(uri, mode);
        }
        // Handle content uri which start with root
        String encoded = uri.getEncodedPath();
        int index = encoded.indexOf('/', 1);
        String firstPart = Uri.decode(encoded.substring(1, index));

        if (LOCAL_ROOT.equals(firstPart)) {
            File file = toFile(uri);
            FileSystem fs = ViewerCache.getViewerForFile(file);
            try {
                LocalFileInfo localFile = (LocalFileInfo) fs.getFile(file.getAbsolutePath());
                // Files on restricted volumes are opened through the content resolver using their
                // document URI. If getContext() is null, this falls through to super.openFile.
                if (LocalFileHelper.isRestrictedVolume(localFile)) {
                    if (getContext() != null) {
                        Uri documentUri = DocumentHelper.getDocumentUri(localFile);
                        return getContext().getContentResolver().openFileDescriptor(documentUri, mode);
                    }
                }

                return super.openFile(uri, mode);
            } catch (StorageException e) {
                // Both storage and security failures surface as FileNotFoundException, the only
                // checked exception openFile declares.
                e.printStackTrace();
                throw new FileNotFoundException();
            } catch (SecurityException e) {
                throw new FileNotFoundException();
            }
        } else {
            // Handle Content URI for remote content
            try {
                String key = firstPart;
                String path = Uri.decode(encoded.substring(index + 1));
                return openRemoteFile(key, path, mode);
            } catch (EmptyResultException e) {
                throw new FileNotFoundException(e.getMessage());
            } catch (StorageException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Copies the first size entries. size must not exceed old.length, or arraycopy throws.
     */
    private static String[] copyStrings(String[] old, int size) {
        String[] dst = new String[size];
        System.arraycopy(old, 0, dst, 0, size);
        return dst;
    }

    private static Object[] copyObjects(Object[] old, int size) {
        Object[] dst = new Object[size];
        System.arraycopy(old, 0, dst, 0, size);
        return dst;
    }
}
