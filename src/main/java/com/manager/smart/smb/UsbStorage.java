/*
 * Exposes a USB mass-storage volume as a FileSource, resolving every path against the root handle
 * of the file system that UsbStorageManager has mounted, so nothing works until requestAccess has
 * mounted the device on a worker thread; isReady reports that state. Items carry their UsbFile
 * handle, handleOf turns an item into that handle, and find turns a path into one by searching
 * from the root. Reads and writes are positioned calls wrapped as an InputStream and an
 * OutputStream, so copyFile is writeFile fed by getStreamSource. Library IOExceptions become
 * StorageException through ExceptionMapper, except in the two create methods, which answer false.
 */
package com.manager.smart.smb;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.github.mjdev.libaums.fs.UsbFile;
import com.manager.smart.UsbStorageManager;
import com.manager.smart.error.CancelledException;
import com.manager.smart.error.ExceptionMapper;
import com.manager.smart.error.StorageException;
import com.manager.smart.listener.ItemsListener;
import com.manager.smart.listener.ProgressListener;
import com.manager.smart.util.Cancelable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * The raw USB mass-storage volume (USBSTORAGE): the first partition of the device that
 * UsbStorageManager mounts, read and written through libaums' UsbFile. Access means mounting the
 * device (the USB permission is asked for on the home screen before the location opens).
 */
public class UsbStorage extends FileSource {

    /**
     * Shared error for every operation that needs the file system while none is mounted.
     */
    private static StorageException notMounted() {
        return new StorageException("USB storage is not mounted");
    }

    /**
     * The root is asked of the manager on each call rather than kept in a field, so each operation
     * uses whatever file system the manager holds at that moment.
     */
    private UsbFile root() throws StorageException {
        UsbFile root = UsbStorageManager.getInstance().getFileSystem();
        if (root == null) {
            throw notMounted();
        }
        return root;
    }

    /** The handle at a path ("/" is the volume root), or null when there is no such entry. */
    private UsbFile find(String path) throws StorageException {
        UsbFile root = root();
        // Null, "" and "/" all mean the root; search takes a path relative to the root, so a
        // leading slash is dropped: "/Music/a.mp3" is searched as "Music/a.mp3".
        if (path == null || "/".equals(path) || path.isEmpty()) {
            return root;
        }
        try {
            return root.search(path.startsWith("/") ? path.substring(1) : path);
        } catch (IOException e) {
            throw ExceptionMapper.wrapException("usb search", e);
        }
    }

    /**
     * The cast expects items made by this source; a UsbEntry built for a path that find did not
     * resolve holds null, which is reported here as "no such file".
     */
    private static UsbFile handleOf(FileItem item) throws StorageException {
        UsbFile file = ((UsbEntry) item).getUsbFile();
        if (file == null) {
            throw new StorageException("no such file: " + item.getPath());
        }
        return file;
    }

    @Override
    void listInto(FileItem folder, String filter, boolean includeHidden, ItemsListener itemsListener, Cancelable cancelable)
            throws StorageException {
        listRecursive(folder, filter, includeHidden, itemsListener, cancelable);
    }

    @Override
    public FileItem getFile(String path) throws StorageException {
        // The entry is built even when find returns null, so getFile does not fail for a missing
        // path; the miss shows up later in handleOf.
        return new UsbEntry(this, path, find(path));
    }

    @Override
    public List<FileItem> listChildren(FileItem parent) throws StorageException {
        List<FileItem> children = new ArrayList<FileItem>();
        try {
            for (UsbFile child : handleOf(parent).listFiles()) {
                // Each child path is the parent's path joined with the name libaums reports, and
                // the entry keeps its handle so later calls need no search.
                children.add(new UsbEntry(this, PathUtils.joinPath(parent.getPath(), child.getName()), child));
            }
        } catch (IOException e) {
            throw ExceptionMapper.wrapException("usb list", e);
        }
        return children;
    }

    @Override
    public boolean createDirectory(String path) {
        try {
            UsbFile parent = find(PathUtils.getParentPath(path));
            // A missing parent or any failure gives false instead of an exception; true only when
            // libaums hands back the new directory.
            return parent != null && parent.createDirectory(PathUtils.getFileName(path)) != null;
        } catch (StorageException | IOException e) {
            return false;
        }
    }

    @Override
    public boolean createFile(String path) {
        try {
            UsbFile parent = find(PathUtils.getParentPath(path));
            if (parent == null) return false;
            // The new file is empty; it is closed at once to release the handle, and nothing is
            // written.
            UsbFile file = parent.createFile(PathUtils.getFileName(path));
            file.close();
            return true;
        } catch (StorageException | IOException e) {
            return false;
        }
    }

    /**
     * Into another folder with moveTo, then to the target's name with setName.
     */
    @Override
    public void move(FileItem source, FileItem target, Cancelable cancelable, ProgressListener listener)
            throws StorageException {
        UsbFile file = handleOf(source);
        try {
            // Comparing parent paths decides whether moveTo is needed, so a rename in place only
            // calls setName; e.g. /a/x.txt to /b/y.txt does moveTo of /b and then setName of
            // "y.txt".
            if (!source.getParentPath().equals(target.getParentPath())) {
                UsbFile folder = find(target.getParentPath());
                if (folder == null) {
                    throw new StorageException("no such folder: " + target.getParentPath());
                }
                file.moveTo(folder);
            }
            if (!source.getName().equals(target.getName())) {
                file.setName(target.getName());
            }
        } catch (IOException e) {
            throw ExceptionMapper.wrapException("usb move", e);
        }
        if (listener != null) {
            // Progress is reported once, as the full size done, after the move has finished.
            listener.onProgress(source.getSize(), source.getSize());
        }
    }

    @Override
    public void copyFile(FileItem source, FileItem target, Cancelable cancelable, ProgressListener listener)
            throws StorageException, CancelledException {
        // A copy inside the volume is a full stream copy: the source is read through
        // getStreamSource and written into a newly created target, with sync false.
        writeFile(target, getStreamSource(source), source.getMimeType(), source.getSize(), source.getLastModified(),
                false, cancelable, listener);
    }

    @Override
    public void deleteFile(FileItem item) throws StorageException {
        try {
            handleOf(item).delete();
        } catch (IOException e) {
            throw ExceptionMapper.wrapException("usb delete", e);
        }
    }

    /** libaums deletes a directory with its contents. */
    @Override
    public boolean supportsDirectoryDelete() {
        return true;
    }

    @Override
    public void deleteRecursively(FileItem item) throws StorageException {
        // Since the volume deletes a folder with its contents, a recursive delete is one delete
        // call.
        deleteFile(item);
    }

    @Override
    public InputStream openInputStream(FileItem item, final long offset) throws StorageException {
        final UsbFile file = handleOf(item);
        return new InputStream() {
            // The stream keeps its own position, starting at the requested offset, because UsbFile
            // reads are positioned rather than sequential.
            private long position = offset;

            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                // The mask turns a signed byte into 0..255, so a 0xFF byte is not mistaken for -1,
                // the end of the stream.
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
            }

            @Override
            public int read(byte[] buffer, int off, int len) throws IOException {
                long left = file.getLength() - position;
                if (left <= 0) return -1;
                // The count is capped by the bytes left: with length 100, position 90 and len 64,
                // ten bytes are read and the next call returns -1; the cast is within int range
                // because len is an int.
                int count = (int) Math.min(len, left);
                file.read(position, ByteBuffer.wrap(buffer, off, count));
                position += count;
                return count;
            }
        };
    }

    /**
     * Creates the target in its folder and writes the stream into it; the volume keeps the time
     * of writing.
     */
    @Override
    public void writeFile(FileItem target, StreamSource source, String mimeType, long size, Long lastModified,
                          boolean sync, Cancelable cancelable, ProgressListener listener)
            throws StorageException, CancelledException {
        UsbFile folder = find(target.getParentPath());
        if (folder == null) {
            throw new StorageException("no such folder: " + target.getParentPath());
        }
        InputStream in = null;
        UsbFile file = null;
        try {
            file = folder.createFile(target.getName());
            final UsbFile out = file;
            in = source.open();
            // The adapter keeps its own write position, starting at 0, placing each write right
            // after the last; copyWithProgress drives it with the expected size, cancellation and
            // progress.
            IoUtils.copyWithProgress(in, new OutputStream() {
                private long position;

                @Override
                public void write(int b) throws IOException {
                    write(new byte[]{(byte) b}, 0, 1);
                }

                @Override
                public void write(byte[] buffer, int off, int len) throws IOException {
                    out.write(position, ByteBuffer.wrap(buffer, off, len));
                    position += len;
                }
            }, size, cancelable, listener);
        } catch (IOException e) {
            throw ExceptionMapper.wrapException("usb write file", e);
        } finally {
            // The created file is closed even when copying fails or is cancelled, and a close
            // error is only printed, so the caller sees the copy's own exception.
            IoUtils.closeQuietly(in);
            if (file != null) {
                try {
                    file.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public boolean isReady() {
        return UsbStorageManager.getInstance().isMounted();
    }

    /**
     * Mounts the device off the main thread; the answer comes on the main thread.
     */
    @Override
    public void requestAccess(Activity activity, Fragment fragment, final LoginCallback callback) {
        // onStart runs at once on the caller's thread, before the mount work begins.
        callback.onStart();
        // Bound to the main looper, so onResult runs on the main thread whichever thread called.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // An already mounted device answers true without mounting again; a mount that
                // throws counts as false, and onResult always gets a null second argument.
                boolean mounted = UsbStorageManager.getInstance().isMounted();
                if (!mounted) {
                    try {
                        mounted = UsbStorageManager.getInstance().mountDevice(getContext());
                    } catch (StorageException e) {
                        mounted = false;
                    }
                }
                final boolean result = mounted;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(result, null);
                    }
                });
            }
        }).start();
    }

    @Override
    public void release() {
        UsbStorageManager.getInstance().release();
    }

    /** Capacity and used space of the volume. */
    @Override
    public Span getRootInfo() throws StorageException {
        UsbStorageManager manager = UsbStorageManager.getInstance();
        // Used space is capacity minus free space, e.g. 16 GB capacity with 4 GB free gives a Span
        // of 16 GB and 12 GB.
        return new Span(manager.getCapacity(), manager.getCapacity() - manager.getFreeSpace());
    }
}
