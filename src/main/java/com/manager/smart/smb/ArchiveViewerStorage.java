/*
 * Edits one ZIP archive as an ordinary folder tree. open() unpacks it into workDir, and each file
 * operation then works on plain files found through toWorkFile(). update() writes that tree to a
 * sibling ".tmp" ZIP and swaps it in for the archive. The methods that change files set the
 * modified flag, and open() and a successful update() clear it. open() must come first, because
 * archive and workDir stay null until it runs.
 */
package com.manager.smart.smb;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.manager.smart.cache.CacheDirs;
import com.manager.smart.error.CancelledException;
import com.manager.smart.error.EmptyResultException;
import com.manager.smart.error.ExceptionMapper;
import com.manager.smart.error.StorageException;
import com.manager.smart.listener.ItemsListener;
import com.manager.smart.listener.ProgressListener;
import com.manager.smart.util.Cancelable;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import junit.framework.Assert;

/**
 * The contents of one ZIP archive as a storage (ARCHIVE_VIEWER): open() unpacks the archive into a
 * working folder in the app's temp dir, the entries are browsed and edited there, and update()
 * packs the working folder back into the archive when anything was changed.
 */
public class ArchiveViewerStorage extends FileSource {
    private File archive;
    private boolean temp;
    /**
     * The root of the unpacked tree: the path "/" maps here, and every other item path resolves
     * below it.
     */
    private File workDir;
    /**
     * Once set to true by a change, this stays true until open() or update() clears it.
     */
    private boolean modified;

    public ArchiveViewerStorage() {
    }

    /**
     * Unpacks the archive into a fresh working folder; changes not written by update() are
     * dropped. isTemp marks an archive that is a temporary copy.
     */
    public synchronized void open(File archive, boolean isTemp) throws IOException {
        if (!archive.exists()) {
            throw new FileNotFoundException("ENOENT: " + archive.getAbsolutePath());
        }
        this.archive = archive;
        this.temp = isTemp;
        this.modified = false;
        // The folder is keyed by getIndex(), so each storage index gets its own folder; deleteTree
        // first removes anything an earlier open() left there.
        File dir = new File(CacheDirs.getTempDir(getContext()), "archive/" + getIndex());
        deleteTree(dir);
        if (!dir.mkdirs()) {
            throw new IOException("cannot make " + dir);
        }
        this.workDir = dir;
        // The trailing separator matters for the prefix check: with root ".../archive/1/", a
        // target in ".../archive/10/x" does not match, and neither does the root itself.
        String rootPath = dir.getCanonicalPath() + File.separator;

        ZipFile zipFile;
        try {
            zipFile = new ZipFile(archive);
        } catch (IOException e) {
            String message = e.getMessage();
            // Only a failure whose message starts with this text (in any case) is rethrown with a
            // fixed message and the cause attached; any other failure passes through unchanged.
            if (message != null && message.toLowerCase().startsWith("archive is not a zip archive")) {
                throw new IOException("archive is not a ZIP archive", e);
            }
            throw e;
        }
        try {
            Enumeration<ZipArchiveEntry> entries = zipFile.getEntries();
            while (entries.hasMoreElements()) {
                ZipArchiveEntry entry = entries.nextElement();
                File target = new File(dir, entry.getName());
                // an entry name that climbs out of the working folder is not unpacked
                if (!target.getCanonicalPath().startsWith(rootPath)) {
                    continue;
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                // Parents are made here because an archive may list a file without listing its
                // folder as an entry.
                target.getParentFile().mkdirs();
                InputStream in = zipFile.getInputStream(entry);
                OutputStream out = new FileOutputStream(target);
                try {
                    IoUtils.copy(in, out);
                } finally {
                    // The input is closed quietly, but out.close() may throw, so a failed final
                    // write still surfaces.
                    IoUtils.closeQuietly(in);
                    out.close();
                }
                // A time of zero or less leaves the file with the time it was written.
                if (entry.getTime() > 0) {
                    target.setLastModified(entry.getTime());
                }
            }
        } finally {
            // This runs even when an entry fails, and files unpacked before the failure stay in
            // workDir.
            zipFile.close();
        }
    }

    /**
     * Whether entries were changed since open() or the last update().
     */
    public synchronized boolean isModified() {
        return modified;
    }

    /**
     * Packs the working folder into a new archive beside the old one and puts it in its place.
     * A full device gives NoSpaceException.
     */
    public synchronized boolean update() throws StorageException {
        // For example, "a.zip" is packed to "a.zip.tmp" in the same folder, so the later rename
        // does not cross file systems.
        File packed = new File(archive.getParentFile(), archive.getName() + ".tmp");
        ZipOutputStream zip = null;
        try {
            zip = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(packed), 65536));
            pack(zip, workDir, "");
            // close() finishes the ZIP, so it sits inside the try, where a failure deletes the
            // partial file. Nulling zip afterwards keeps the catch from closing it a second time.
            zip.close();
            zip = null;
        } catch (IOException e) {
            IoUtils.closeQuietly(zip);
            packed.delete();
            throw ExceptionMapper.fromException("archive update", e);
        }
        // The old archive is removed first, since File.renameTo does not promise to replace an
        // existing file. If this delete fails, the packed copy is dropped and the archive stays as
        // it was.
        if (!archive.delete()) {
            packed.delete();
            throw new StorageException("archive replace failed");
        }
        // At this point the old archive is already gone, and the packed copy remains under its
        // ".tmp" name.
        if (!packed.renameTo(archive)) {
            throw new StorageException("archive replace failed");
        }
        modified = false;
        return true;
    }

    /**
     * Entry names are relative to workDir and use "/", for example "docs/a.txt". Each folder gets
     * its own "name/" entry, so empty folders survive. An unreadable folder (listFiles gives null)
     * adds nothing.
     */
    private void pack(ZipOutputStream zip, File dir, String prefix) throws IOException {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = prefix + file.getName();
            if (file.isDirectory()) {
                ZipEntry entry = new ZipEntry(name + "/");
                entry.setTime(file.lastModified());
                zip.putNextEntry(entry);
                zip.closeEntry();
                pack(zip, file, name + "/");
            } else {
                ZipEntry entry = new ZipEntry(name);
                entry.setTime(file.lastModified());
                zip.putNextEntry(entry);
                InputStream in = new FileInputStream(file);
                try {
                    IoUtils.copy(in, zip);
                } finally {
                    in.close();
                }
                zip.closeEntry();
            }
        }
    }

    /**
     * Children are deleted before their parent, because File.delete only removes empty folders. A
     * missing path does nothing.
     */
    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    /**
     * Item paths start with "/": "/a/b" becomes workDir/a/b, and "/" is workDir itself.
     */
    private File toWorkFile(String path) {
        return "/".equals(path) ? workDir : new File(workDir, path.substring(1));
    }

    private File fileOf(FileItem item) {
        return toWorkFile(item.getPath());
    }

    @Override
    void listInto(FileItem folder, String filter, boolean includeHidden, ItemsListener itemsListener, Cancelable cancelable) {
        listRecursive(folder, filter, includeHidden, itemsListener, cancelable);
    }

    @Override
    public FileItem getFile(String path) {
        return new ArchiveEntry(this, path, toWorkFile(path));
    }

    @Override
    public List<FileItem> listChildren(FileItem parent) throws StorageException {
        if (!parent.exists()) {
            throw new EmptyResultException();
        }
        if (!parent.isDirectory()) {
            throw new StorageException("file is not directory");
        }
        // The parent must be an ArchiveEntry, which getFile() makes. The copy gives the caller a
        // list it may change.
        return new ArrayList<FileItem>(((ArchiveEntry) parent).getChildren());
    }

    @Override
    public synchronized boolean createDirectory(String path) {
        // mkdir needs the parent to exist and gives false when the folder already exists; in that
        // case the flag is left as it was.
        boolean made = toWorkFile(path).mkdir();
        modified |= made;
        return made;
    }

    @Override
    public synchronized boolean createFile(String path) {
        try {
            // createNewFile gives false for an existing file, and an I/O failure is also reported
            // as false.
            boolean made = toWorkFile(path).createNewFile();
            modified |= made;
            return made;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public synchronized void move(FileItem source, FileItem target, Cancelable cancelable, ProgressListener listener)
            throws StorageException {
        // An existing target fails the assertion, which throws AssertionFailedError.
        Assert.assertFalse(target.exists());
        // The size is read before the rename, because afterwards the source path no longer exists.
        // It is then reported as a single, complete progress step.
        long size = source.getSize();
        if (!fileOf(source).renameTo(fileOf(target))) {
            throw new StorageException("File.renameTo failed");
        }
        modified = true;
        if (listener != null) {
            listener.onProgress(size, size);
        }
    }

    @Override
    public void copyFile(FileItem source, FileItem target, Cancelable cancelable, ProgressListener listener)
            throws StorageException, CancelledException {
        // Copies go through writeFile without sync, so they share its checks and set the modified
        // flag.
        writeFile(target, getStreamSource(source), source.getMimeType(), source.getSize(), source.getLastModified(),
                false, cancelable, listener);
    }

    @Override
    public synchronized void deleteFile(FileItem item) throws StorageException {
        File file = fileOf(item);
        if (!file.delete()) {
            // Telling a missing file apart from another failure lets a caller treat the missing
            // case as an empty result.
            if (!file.exists()) {
                throw new EmptyResultException("File.delete failed : File not exist");
            }
            throw new StorageException("File.delete failed");
        }
        modified = true;
    }

    @Override
    public void deleteRecursively(FileItem item) throws StorageException {
        // Assert.fail always throws AssertionFailedError.
        Assert.fail("not support delete file recursively");
    }

    @Override
    public InputStream openInputStream(FileItem item, long offset) throws StorageException {
        try {
            FileInputStream in = new FileInputStream(fileOf(item));
            if (offset > 0) {
                in.skip(offset);
            }
            return in;
        } catch (FileNotFoundException e) {
            throw new EmptyResultException(e);
        } catch (IOException e) {
            throw new StorageException(e);
        }
    }

    @Override
    public void writeFile(FileItem target, StreamSource source, String mimeType, long size, Long lastModified,
                          boolean sync, Cancelable cancelable, ProgressListener listener)
            throws StorageException, CancelledException {
        if (target.exists()) {
            throw new StorageException("WriteFile file already exists");
        }
        File file = fileOf(target);
        InputStream in = source.open();
        OutputStream out = null;
        try {
            out = new BufferedOutputStream(new FileOutputStream(file), 8192);
            IoUtils.copyWithProgress(in, out, size, cancelable, listener);
            out.close();
            out = null;
            // A null or negative time leaves the file with the time it was written.
            if (lastModified != null && lastModified >= 0) {
                file.setLastModified(lastModified);
            }
        } catch (IOException e) {
            throw ExceptionMapper.fromException("write file error", e);
        } finally {
            IoUtils.closeQuietly(out);
            IoUtils.closeQuietly(in);
            // The flag is set here even on failure or cancellation, since a partial file may now
            // be in the tree. The lock is taken because the method itself is not synchronized.
            synchronized (this) {
                modified = true;
            }
        }
    }

    @Override
    public void requestAccess(Activity activity, Fragment fragment, LoginCallback callback) {
        // the archive is a local file: nothing to sign in to
        callback.onStart();
        callback.onResult(true, null);
    }

    @Override
    public void release() {
    }
}
