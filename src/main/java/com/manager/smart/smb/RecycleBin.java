/*
 * Keeps a per-storage recycle bin for local files on main storage and the SD card. Recycling
 * renames an item to .$recycle_bin$_<time>_<n> and writes a small index file into the
 * .$recycle_bin$ folder at the storage root; that index records the original path and the recycled
 * path. Listing the root of this source turns each readable index whose item still exists into a
 * RecycleBinFileInfo. Restoring moves the item back and deletes its index, and clearing empties
 * the bin, sometimes followed by a background scan of the SD card. Choosing new names, writing
 * index files and reading them back all happen while holding the shared indexLock.
 */
package com.manager.smart.smb;

import android.net.Uri;
import android.os.Build;

import com.manager.smart.StorageAnalysis;
import com.manager.smart.StorageLocation2;
import com.manager.smart.cache.LocalManager;
import com.manager.smart.error.CancelledException;
import com.manager.smart.error.FlagException;
import com.manager.smart.error.GenericException;
import com.manager.smart.error.StorageException;
import com.manager.smart.thumbnail.ContentImageLoader;
import com.manager.smart.listener.ProgressListener;
import com.manager.smart.util.Cancelable;
import com.manager.smart.util.PriorityAsyncTask;
import com.sylalor.commons.reporter.Reporter;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import junit.framework.Assert;

/**
 * 휴지통으로 옮겨진 파일은 .$recycle_bin$_xxxx 이름을 가지며,
 * 원래 경로를 기록한 인덱스 파일이 .$recycle_bin$ 폴더 안에 만들어진다.
 */
public class RecycleBin extends LocalFileHelper {
    public static Uri recycleUri;
    /**
     * Shared by all instances and static methods. It is held while picking free names, writing or
     * rewriting index files, parsing them into RecycleBinFileInfo, and deleting an index on
     * restore, so these steps do not interleave within the process.
     */
    private static final Object indexLock = new Object();
    /**
     * Guards pendingCleanup. That field is set when a CleanupTask starts and cleared by the task
     * when it ends, so at most one scan runs at a time.
     */
    private static final Object cleanupLock = new Object();
    private static CleanupTask pendingCleanup;

    @Override
    public String getImageUri(FileItem file) {
        // Null input yields null. Entries built from an index and marked recycled get a URI from
        // buildRemoteUri; any other item gets the local URI.
        if (file == null)
            return null;

        if (isRecycleBinEntry(file)) {
            return FileUtils.buildRemoteUri(file);
        } else {
            return FileUtils.buildLocalUri(file);
        }
    }

    @Override
    public InputStream openStream(String filepath, String match) {
        FileItem fileMatch = getFile(match);

        // Only names of the index form (a single character, then two numbers, then at least one
        // more underscore-separated part) are read through an index; anything else is opened as a
        // plain local file.
        if (!isValidIndexName(fileMatch)) {
            // In this case the file is not a recycled file.
            return super.openStream(filepath, match);
        }

        try {
            RecycleBinFileInfo fileInfo = readIndexEntry(fileMatch);
            // The recycled name ends in counters rather than the original extension, so the
            // extension, and from it the type, is taken from the original path.
            String recyclePath = fileInfo.getRecyclePath();
            String recyclemime = PathUtils.getExtension(fileInfo.getOriginalPath());

            // 확장자로 mime type을 찾고, 없으면 application/octet-stream을 쓴다.
            String mime = FileUtils.getMimeType(recyclemime);
            if (mime == null)
                mime = "application/octet-stream";
            return openStreamByMime(recyclePath, recyclemime, mime);
        } catch (StorageException e) {
            // An unreadable index yields an empty stream instead of an exception.
            return ContentImageLoader.createEmptyStream();
        }
    }

    @Override
    public int getOrientation(String filepath, String match) {
        FileItem fileMatch = getFile(match);

        if (!isValidIndexName(fileMatch)) {
            // In this case the file is not a recycled file.
            return super.getOrientation(filepath, match);
        }

        // Stays -1 when readIndexEntry throws; otherwise it becomes the EXIF orientation of the
        // recycled item.
        int orientation = -1;
        try {
            RecycleBinFileInfo fileInfo = readIndexEntry(fileMatch);
            String recyclePath = fileInfo.getRecyclePath();
            String recyclemime = FileUtils.getMimeType(PathUtils.getExtension(fileInfo.getOriginalPath()));
            if (recyclemime == null)
                recyclemime = "application/octet-stream";
            orientation = getExifOrientation(filepath, recyclePath, recyclemime);
        } catch (StorageException e) {
        }
        return orientation;
    }

    /**
     * .$recycle_bin$ 에 있는 마커파일을 읽어 들여
     * 원본파일의 위치와 휴지통안의 파일의 위치등 정보를 가지고 있는 파일 정보 객체를 만든다.
     */
    @Override
    public List<FileItem> listChildren(FileItem directory)
            throws StorageException {
        // Only the root of this source lists the bin. Index 0 merges main storage with the SD card
        // when one is available, and any other index selects the single storage that
        // StorageAnalysis.toKey maps it to.
        if (PathUtils.isRootFile(directory)) {
            List<FileItem> items = new ArrayList<FileItem>();
            if (getIndex() == 0) {
                addRecycledFiles(items, StoragePath.mainStorage);
                if (LocalManager.getInstance().isSecondaryAvailable())
                    addRecycledFiles(items, StoragePath.sdCard);
            } else {
                addRecycledFiles(items, StorageAnalysis.toKey(getIndex()));
            }
            return items;
        } else {
            return super.listChildren(directory);
        }
    }

    /**
     * Crawls the recycle bin for directory and validate the indices and the recycled files
     */
    private void addRecycledFiles(List<FileItem> files, StoragePath base) {
        // A storage with no bin folder contributes nothing.
        FileItem binfolder = newFileWithLocation(getRecycleBinPath(base), base);
        if (!binfolder.exists()) {
            return;
        }
        // A failed listing leaves recycledFiles null, and the storage is skipped silently.
        List<FileItem> recycledFiles = null;
        try {
            recycledFiles = super.listChildren(binfolder);
        } catch (StorageException e) {
        }
        if (recycledFiles != null) {
            long now = System.currentTimeMillis();
            // One hour before now. Index files older than this whose target is gone are deleted;
            // newer ones are only skipped. For example, an index written ten minutes ago whose
            // move has not finished yet is kept.
            long nowHour = now - 1000L * 60 * 60;
            for (FileItem recycledFile : recycledFiles) {
                // validate file name and timestamp names
                if (recycledFile.isDirectory()) continue;
                if (!isValidIndexName(recycledFile)) continue;

                // validate and add to list
                synchronized (indexLock) {
                    try {
                        // Parsing happens under indexLock so it does not interleave with a
                        // concurrent write or rewrite of the same index.
                        RecycleBinFileInfo fileInfo = new RecycleBinFileInfo(this, (LocalFileInfo) recycledFile, base, true);
                        if (fileInfo.getRecyclePath() != null) {
                            // path is loadable
                            FileItem temp = newFileWithLocation(fileInfo.getRecyclePath(), fileInfo.getRoot());
                            if (temp.exists()) {
                                files.add(fileInfo);
                            } else {
                                if (fileInfo.getLastModified() < nowHour) {
                                    Reporter.newReport().throttled().info("RECYCLED FILE DELETED").detail("location:" + base.toString()).send();
                                    deleteFile(recycledFile);
                                } else {
                                    Reporter.newReport().throttled().info("RECYCLED FILE SKIPPED").detail("location:" + base.toString()).send();
                                }
                            }
                        } else {
                            // null path is not loadable
                            if (recycledFile.getLastModified() < nowHour) {
                                Reporter.newReport().throttled().info("RECYCLED FILE PATH == null 1-1").detail("location:" + base.toString() + ",size:" + recycledFile.getSize() + ",exists:" + recycledFile.exists() + "," + (now - recycledFile.getLastModified())).send();
                                try {
                                    deleteFile(recycledFile);
                                } catch (StorageException e1) {
                                }
                            } else {
                                Reporter.newReport().throttled().info("RECYCLED FILE PATH == null 1-2").detail("location:" + base.toString() + ",size:" + recycledFile.getSize() + ",exists:" + recycledFile.exists() + "," + (now - recycledFile.getLastModified())).send();
                            }
                        }
                    } catch (StorageException e) {
                        // When corrupt index file exists
                        if (e.getMessage() != null && e.getMessage().startsWith("Invalid RecycleBin Index")) {
                            if (recycledFile.getLastModified() < nowHour) {
                                Reporter.newReport().throttled().info("RECYCLED FILE PATH == null 2-1").detail("location:" + base.toString() + ",size:" + recycledFile.getSize() + ",exists:" + recycledFile.exists() + "," + (now - recycledFile.getLastModified())).send();
                                try {
                                    deleteFile(recycledFile);
                                } catch (StorageException e1) {
                                }
                            } else {
                                Reporter.newReport().throttled().info("RECYCLED FILE PATH == null 2-2").detail("location:" + base.toString() + ",size:" + recycledFile.getSize() + ",exists:" + recycledFile.exists() + "," + (now - recycledFile.getLastModified())).send();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * readIndexEntry 는 원본파일의 위치와 휴지통의 파일위치등을 포함한
     * 파일 객체를 돌려 준다
     */
    public RecycleBinFileInfo readIndexEntry(String match)
            throws StorageException {
        // Resolves the name through getFile, then parses as the FileItem overload does.
        FileItem file = getFile(match);
        return readIndexEntry(file);
    }

    public RecycleBinFileInfo readIndexEntry(FileItem file) throws StorageException {
        // Rejects any file that fails the index-name check before its contents are read.
        if (!isValidIndexName(file))
            throw new StorageException("invalid recycle bin index path");

        synchronized (indexLock) {
            return new RecycleBinFileInfo(this, (LocalFileInfo) file, null, true);
        }
    }

    /**
     * 로컬 파일의 이름이 휴지통 접두어로 시작하는지 확인한다
     */
    public static boolean isRecycledItem(FileItem directory) {
        // Items from non-local file systems are never treated as recycled, whatever their name.
        if (!FileUtils.isLocalFile(directory))
            return false;
        return RecycleBin.isRecycledName(directory.getName());
    }

    public static boolean isRecycleBinFile(File file) {
        return RecycleBin.isRecycledName(file.getName());
    }

    /**
     * 주어진 이름이 휴지통 접두어로 시작하는지 확인한다
     */
    public static boolean isRecycledName(String name) {
        // Matches the bin folder itself as well as every recycled item, since both share this
        // prefix.
        return name.startsWith(".$recycle_bin$");
    }

    /**
     * 주어진 파일이 리사이클 빈 인덱스 파일인지 확인한다
     */
    private static boolean isValidIndexName(FileItem recycleIndex) {
        if (recycleIndex.isDirectory()) return false;
        // For example, F_1000_2048_0 splits into F, 1000, 2048, 0 and passes. A recycled item
        // .$recycle_bin$_1000_0 splits into .$recycle, bin$, 1000, 0 and fails because its first
        // part is longer than one character.
        String[] fragments = recycleIndex.getName().split("_");
        // Parts after the third are not checked, so the trailing counter may be any text.
        if (fragments.length < 4 || fragments[0].length() != 1) return false;
        try {
            Long.valueOf(fragments[1]);
            Long.valueOf(fragments[2]);
        } catch (NumberFormatException e) {
            return false;
        }
        return true;
    }

    /**
     * 파일을 휴지통으로 옮기는 메소드
     */
    public static String moveToRecycleBin(FileSystem fromFs,
                                          FileItem from,
                                          Map<String, FileCountTask.CountResult> summaries) throws StorageException, CancelledException {
        // The same timestamp goes into both the recycled item's name and the index name, tying the
        // pair together.
        long now = System.currentTimeMillis();
        String prefix;
        StoragePath base;
        String id;
        String index;
        String src;
        FileItem todir, fromitem;
        long size;
        boolean isDir = from.isDirectory();
        if (isDir) {
            if (summaries != null) {
                // The precomputed sizes spare a second walk of the tree, but the map must hold an
                // entry for this folder's unique key.
                size = summaries.get(from.getUniqueKey()).bytes;
            } else {
                size = getTotalSize(fromFs, from);
            }
            // The D or F prefix lets the index name alone tell a folder entry from a file entry.
            prefix = "D";
        } else {
            size = from.getSize();
            prefix = "F";
        }
        // Throws for any storage other than the SD card or main storage, before anything is
        // written.
        base = requireRecycleBinRoot((LocalFileInfo) from);

        String recyclebinPath = getRecycleBinPath(base);
        src = from.getAbsolutePath();

        // With direct moves, the item goes under the bin's dirs or files folder. Otherwise it is
        // renamed inside its own parent folder, and only the index sits in the bin.
        boolean directMove = fromFs.isDirectMoveSupported(from);
        String todirPath;
        if (directMove) {
            if (isDir) {
                todirPath = PathUtils.joinPath(recyclebinPath, "dirs");
            } else {
                todirPath = PathUtils.joinPath(recyclebinPath, "files");
            }

            // The subfolder is created if missing; if that fails, nothing has been written yet and
            // the call just throws.
            if (!fromFs.getFile(todirPath).exists() &&
                    !fromFs.createFolder(todirPath, false)) {
                throw new StorageException("Could not create recycle bin taret parent!");
            }
        } else {
            todirPath = from.getParentPath();
        }

        synchronized (indexLock) {
            // Tries counters 0, 1, 2 and so on until a name is free. For example, if
            // .$recycle_bin$_1000_0 is taken, .$recycle_bin$_1000_1 is used. Holding indexLock
            // keeps another thread in this class from claiming the same name first.
            for (int i = 0; ; i++) {
                index = PathUtils.joinPath(todirPath, ".$recycle_bin$_" + now + "_" + i);
                todir = fromFs.getFile(index);
                if (!todir.exists()) {
                    break;
                }
            }

            // The same search is made for the index name, for example F_1000_2048_0 for a
            // 2048-byte file recycled at time 1000.
            for (int ix = 0; ; ix++) {
                id = prefix + "_" + now + "_" + size + "_" + ix;
                fromitem = fromFs.getFile(PathUtils.joinPath(recyclebinPath, id));
                if (!fromitem.exists()) {
                    break;
                }
            }

            try {
                // The index is written before the move. An interruption in between therefore
                // leaves an index pointing at a missing item, which addRecycledFiles deletes after
                // an hour, rather than a recycled item that no index refers to.
                writeIndex(fromFs, fromitem, src, index);
            } catch (StorageException e) {
                FileItem binItem = fromFs.getFile(recyclebinPath);
                Reporter.newReport().throttled().warning("FAILED TO WRITE RECYCLEBIN INDEX").exception(e).detail(recyclebinPath + ", exists=" + binItem.exists()).send();
                throw e;
            }

            try {
                fromFs.move(from, todir, null, null);
            } catch (StorageException e) {
                // These values only feed the report; a failure while probing leaves them null and
                // is ignored.
                String baseloc = "";
                Boolean srcExists = null;
                Boolean dstExists = null;
                Boolean dstParentExists = null;
                Boolean indexFileExists = null;
                try {
                    if (FileUtils.isLocalFile(from)) {
                        baseloc = ((LocalFileInfo) from).getRoot().toString();
                    }

                    fromitem = fromFs.getFile(PathUtils.joinPath(recyclebinPath, id));
                    FileItem srcItem = fromFs.getFile(from.getAbsolutePath());
                    FileItem dstItem = fromFs.getFile(todir.getAbsolutePath());
                    FileItem parent = fromFs.getFile(PathUtils.getParentPath(todir.getAbsolutePath()));
                    srcExists = srcItem.exists();
                    dstExists = dstItem.exists();
                    dstParentExists = parent.exists();
                    indexFileExists = fromitem.exists();
                } catch (Exception e1) {
                    // pass
                }

                Reporter.newReport().throttled().warning("FAILED MOVE TO RECYCLE BIN AFTER WRITING INDEX FILE")
                        .exception(e)
                        .detail("from:" + from.getLocation().getLabel() + "," + String.valueOf(((LocalFileInfo) from).getRoot()) + ",to:" + todir.getLocation().getLabel() + "," + String.valueOf(((LocalFileInfo) todir).getRoot()) + ",base:" + baseloc + ",src:" + srcExists + ",dst:" + dstExists + ",index:" + indexFileExists + ",parent:" + dstParentExists + ",sdk:" + Build.VERSION.SDK_INT + ",ext:" + from.getExtension())
                        .send();

                // When it failed to move new recycled file, remove local created index file.
                if (dstExists != null && !dstExists)
                    fromFs.deleteFile(fromitem);
                // The index was removed above only when the destination was known to be absent. If
                // the destination exists or could not be checked, the index stays so a partly
                // moved item can still be found.
                throw new StorageException("Failed to move to recyclebin", e);
            }
        }

        // For example, folder /a/b renamed to /a/.$recycle_bin$_1000_0 turns a recorded path
        // /a/b/.$recycle_bin$_900_0 into /a/.$recycle_bin$_1000_0/.$recycle_bin$_900_0.
        if (isDir) {
            if (!directMove) {
                // indexes of items recycled inside the moved folder must follow it
                relocateIndexedFiles(fromFs, recyclebinPath, src, index);
            }
        }
        // Returns the index file's path, not the recycled item's.
        return fromitem.getAbsolutePath();
    }

    /*
     * when move directory is occured, change recycled-path indexes in recycle bin.
     */
    static void relocateIndexedFiles(FileSystem fs, final String binpath, String from_path, String to_path) {
        // A failed listing of the bin is reported and the whole relocation is skipped; a failure
        // on a single index below only skips that index.
        List<FileItem> subitems = null;
        try {
            FileItem binRoot = fs.getFile(binpath);
            subitems = fs.listFiles(binRoot);
        } catch (StorageException e) {
            Reporter.newReport().warning("CANT GET RECYCLE BIN INDEX DIR").detail(e.getMessage()).send();
            e.printStackTrace();
            return;
        }
        if (subitems == null)
            return;
        for (FileItem item : subitems) {
            LocalFileInfo subitem = (LocalFileInfo) item;
            if (subitem.isDirectory())
                continue;
            if (!isValidIndexName(subitem))
                continue;
            try {
                synchronized (indexLock) {
                    RecycleIndex index = readIndex(subitem, subitem.getRoot());
                    if (index.recyclePath != null) {
                        // Recorded paths that are not normalized are reported and left unchanged.
                        if (!PathUtils.isNormalizedPath(index.recyclePath)) {
                            Reporter.newReport().throttled().error("!! INVALID RECYCLED FILE PATH !!").detail("path : " + index.recyclePath).send();
                            continue;
                        }
                        // Only recorded paths inside from_path change: the part below from_path is
                        // appended to to_path.
                        if (PathUtils.isSubdirectory(from_path, index.recyclePath)) {
                            String subpath = PathUtils.extractSubPathExact(from_path, index.recyclePath);
                            String newRecyclePath = PathUtils.concatPaths(to_path, subpath);
                            // The old index is deleted and written again under the same name,
                            // keeping its original path.
                            fs.deleteFile(subitem);
                            // recreate index path
                            writeIndex(fs, subitem, index.originalPath, newRecyclePath);
                        }
                    }
                }
            } catch (StorageException e) {
                e.printStackTrace();
            }
        }
    }

    private static void writeIndex(FileSystem fs, FileItem file, String original, String recordPath)
            throws StorageException {
        String data = "1\n" + original + "\n" + recordPath;
        byte[] bytes = data.getBytes(Charset.forName("UTF-8"));
        StreamSource streamSource = IoUtils.fromBytes(bytes);
        try {
            // fs must be backed by a LocalFileHelper, or this cast fails.
            LocalFileHelper fileHelper = (LocalFileHelper) fs.getFileSource();
            fileHelper.writeFile(file, streamSource, "text/plain", bytes.length, null, true, null, null);
        } catch (CancelledException e) {
            // result can't be cancelled
        }
    }

    /**
     * Creates the bin folder at loc's root if it is missing, then ensures the .nomedia marker and
     * the dirs and files subfolders. Only a failed bin-folder creation throws; the results of the
     * later creations are not checked. The nomedia flag only decides whether a report is sent; the
     * marker is created either way.
     */
    public static void createRecycleBinDir(FileSystem fs, StoragePath loc, boolean nomedia)
            throws StorageException {
        String binpath = getRecycleBinPath(loc);

        LocalFileInfo binfi = (LocalFileInfo) fs.getFile(binpath);
        if (!binfi.exists()) {
            if (!fs.createFolder(binpath, false))
                throw new StorageException(
                        "Could not create Recycle Bin folder!");
            if (nomedia)
                Reporter.newReport().throttled().info("CREATE RECYCLE BIN FOLDER").detail(binpath + ",writable:" + LocalManager.getInstance().isLocationWritable(loc) + ",useDocumentFile:" + LocalFileHelper.isRestrictedVolume(binfi) + ",loc:" + binfi.getLocation().getLabel() + ",location:" + loc.toString() + ",baseloc:" + binfi.getRoot().toString()).send();
        } else {
            if (nomedia)
                Reporter.newReport().throttled().info("CREATE RECYCLE BIN REPORT DIR EXIST").detail(binpath).send();
        }

        // On Android, a .nomedia file keeps media scanners from indexing the pictures and videos
        // in this folder.
        String nomediaPath = PathUtils.joinPath(binpath, ".nomedia");
        if (!fs.getFile(nomediaPath).exists()) {
            fs.createFile(nomediaPath);
        }

        String dirsPath = PathUtils.joinPath(binpath, "dirs");
        if (!fs.getFile(dirsPath).exists()) {
            fs.createFolder(dirsPath, false);
        }

        String filesPath = PathUtils.joinPath(binpath, "files");
        if (!fs.getFile(filesPath).exists()) {
            fs.createFolder(filesPath, false);
        }
    }

    /**
     * Iterative depth-first walk with an explicit stack. Folders that cannot be listed are skipped
     * and add nothing. For example, files of 10 and 20 bytes beside an unreadable subfolder give
     * 30.
     */
    private static long getTotalSize(FileSystem fs, FileItem folder) {
        long size = 0;
        Stack<FileItem> stack = new Stack<FileItem>();
        stack.push(folder);
        while (!stack.isEmpty()) {
            FileItem file = stack.pop();
            if (file.isDirectory()) {
                List<FileItem> children = null;
                try {
                    children = fs.listFiles(file);
                } catch (StorageException e) {
                    e.printStackTrace();
                    continue;
                }
                for (FileItem child : children) {
                    stack.push(child);
                }
            } else {
                size += file.getSize();
            }
        }
        return size;
    }

    public static boolean isRecycleBinEntry(FileItem file) {
        // True only for entries built from an index whose recycled flag is set; a plain file with
        // a recycled name gives false.
        if (file instanceof RecycleBinFileInfo) {
            RecycleBinFileInfo rbinfile = (RecycleBinFileInfo) file;
            if (rbinfile.isRecycled()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Moves a folder in one step or child by child. When the target is missing and the item can be
     * moved directly or stays in the same parent, a single fs.move renames it. Otherwise the
     * target is created and every child is moved into it, recursing into subfolders. An existing
     * target folder is merged the same way, and an existing non-folder target throws. Returns true
     * or throws; it never returns false.
     */
    public static boolean moveDirectory(FileSystem fs, FileItem from, FileItem to, Cancelable ctrl, ProgressListener listener)
            throws StorageException, CancelledException {
        Assert.assertTrue(from.isDirectory());
        if (!to.exists()) {
            if (!fs.isDirectMoveSupported(from) &&
                    !from.getParentPath().equals(to.getParentPath())) {
                if (!fs.createFolder(to.getAbsolutePath(), true))
                    throw new StorageException("Create folder failed in move directory");
                // Re-fetches the target so its state reflects the newly created folder.
                to = fs.getFile(to.getAbsolutePath());
            } else {
                fs.move(from, to, ctrl, listener);
                return true;
            }
        }
        if (!to.isDirectory())
            throw new GenericException();
        List<FileItem> items = fs.listFiles(from);
        for (FileItem item : items) {
            FileItem tofile = fs.getFile(PathUtils.joinPath(to.getAbsolutePath(),
                    item.getName()));
            if (item.isDirectory()) {
                if (!moveDirectory(fs, item, tofile, ctrl, listener)) {
                    throw new StorageException(
                            "Move child failed");
                }
            } else {
                if (!fs.moveFile(item, fs, tofile, ctrl, listener))
                    throw new StorageException(
                            "Move child failed");
            }
        }
        return true;
    }

    /**
     * Moves a recycled item back to its original path, then deletes its index. ow_flags decides
     * what happens if something already exists there: 3 restores under a unique name from
     * makeUniqueFile, 4 goes ahead onto the existing target (folders are merged by moveDirectory),
     * and any other value throws a FlagException telling whether the file and folder kinds differ.
     */
    public static void restoreFile(FileSystem fs, RecycleBinFileInfo rfile,
                                   int ow_flags, Cancelable ctrl)
            throws StorageException, CancelledException {
        FileItem recycleFile = fs.getFile(rfile.getRecyclePath());
        FileItem toFile = fs.getFile(rfile.getOriginalPath());
        FileItem indexFile = fs.getFile(rfile.getIndexFilePath());
        // An index whose item is gone is deleted here, so the entry drops out of later listings.
        if (!recycleFile.exists()) {
            fs.deleteFile(indexFile);
            throw new StorageException("Recycled file does not exist");
        }
        if (toFile.exists()) {
            if (ow_flags == 3) {
                toFile = fs.makeUniqueFile(toFile);
            } else if (ow_flags == 4) {
            } else {
                throw new FlagException(toFile.isDirectory() != recycleFile
                        .isDirectory());
            }
        }
        // Missing parent folders of the original path are recreated before the move.
        if (!fs.getFile(toFile.getParentPath()).exists()) {
            if (!fs.createFolder(toFile.getParentPath(), true))
                throw new StorageException("Create parent failed");
        }
        boolean success;
        if (rfile.isDirectory()) {
            success = moveDirectory(fs, recycleFile, toFile, ctrl, null);
        } else {
            success = fs.moveFile(recycleFile, fs, toFile, ctrl, null);
        }
        if (!success) {
            throw new StorageException("Move file failed");
        }
        // The index is deleted only after a successful move, so a failed restore leaves the entry
        // in the bin.
        synchronized (indexLock) {
            fs.deleteFile(indexFile);
        }

        // After an in-place restore, indexes of items recycled inside this folder still name the
        // recycled path; they are redirected to the restored path.
        if (rfile.isDirectory()) {
            if (fs.isDirectMoveSupported(rfile) == false) {
                final StoragePath base = requireRecycleBinRoot(rfile);
                relocateIndexedFiles(fs, getRecycleBinPath(base), rfile.getRecyclePath(), toFile.getAbsolutePath());
            }
        }
    }

    /**
     * Only the SD card and main storage have recycle bins; any other root is reported and
     * rejected.
     */
    static StoragePath requireRecycleBinRoot(LocalFileInfo from) throws StorageException {
        StoragePath source = from.getRoot();
        switch (source.getType()) {
            case SDCARD:
                break;
            case MAINSTORAGE:
                break;
            default:
                Reporter.newReport().error("Invalid Recycle Bin Base location").withStackTrace().detail("loc:" + source.toString()).send();
                throw new StorageException("Invalid base location");
        }
        return source;
    }

    /**
     * For example, a root of /storage/x gives /storage/x/.$recycle_bin$.
     */
    public static String getRecycleBinPath(StoragePath loc) {
        String base = loc.getRootPath();
        return PathUtils.joinPath(base, ".$recycle_bin$");
    }

    /**
     * 휴지통 인덱스 파일의 내용
     */
    public static class RecycleIndex {
        /**
         * The three lines of an index file, in order; any of them may be null when the file had
         * fewer lines.
         */
        String version;
        String originalPath;
        String recyclePath;

        public RecycleIndex(String version, String original, String recycle) {
            this.version = version;
            this.originalPath = original;
            this.recyclePath = recycle;
        }

        /**
         * True only when all three lines were present.
         */
        boolean isComplete() {
            return recyclePath != null && version != null
                    && originalPath != null;
        }
    }

    /**
     * 원본 경로를 인덱스 파일에서 읽어 들인다.
     */
    public static RecycleIndex readIndex(FileItem index, StoragePath base) throws StorageException {
        // Reads the index through the viewer cached for base. The result is returned even when
        // lines are missing, so callers check recyclePath or isComplete.
        FileSystem viewer = ViewerCache.getViewerForKey(base);

        BufferedReader r = null;
        try {
            r = new BufferedReader(new InputStreamReader(viewer.openInputStream((FileItem) index, 0)));
            String version = r.readLine();
            String original = r.readLine();
            String record = r.readLine();

            // read the index once more when only the version line is missing
            if (version == null && record != null) {
                r.close();
                r = new BufferedReader(new InputStreamReader(viewer.openInputStream(index, 0)));
                version = r.readLine();
                original = r.readLine();
                record = r.readLine();
            }

            if (version == null || record == null) {
                long now = System.currentTimeMillis();
                long diff = now - index.getLastModified();
                // True when the index changed within the last five seconds, for example 3000 ms
                // ago. A modification time later than now gives false. The value only goes into
                // the report.
                boolean justModified = diff < 5000L && diff >= 0;

                if (base != null) {
                    Reporter.newReport().throttled().warning("LOAD RECYCLE INDEX").withStackTrace().detail("exists:" + index.exists() + "just mod :" + justModified + ",1:" + version + ",2:" + original + ",3:" + record + ",base:" + base.toString()).send();
                } else {
                    Reporter.newReport().throttled().warning("LOAD RECYCLE INDEX").withStackTrace().detail("exists:" + index.exists() + "just mod :" + justModified + ",1:" + version + ",2:" + original + ",3:" + record).send();
                }
            }

            return new RecycleIndex(version, original, record);
        } catch (IOException e) {
            throw new StorageException(e);
        } finally {
            // Closes whichever reader is open on every path, including an IOException.
            if (r != null) {
                try {
                    r.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public static void clearRecycleBin(final StoragePath loc) {
        // Mirrors listChildren: index 0 clears main storage and, if available, the SD card; any
        // other index clears only the storage StorageAnalysis.toKey maps it to.
        if (loc.getIndex() == 0) {
            clearRecycleBinLocation(StoragePath.mainStorage);
            if (LocalManager.getInstance().isSecondaryAvailable())
                clearRecycleBinLocation(StoragePath.sdCard);
        } else {
            clearRecycleBinLocation(StorageAnalysis.toKey(loc.getIndex()));
        }
    }

    private static void clearRecycleBinLocation(StoragePath base) {
        try {
            // Taken before anything is deleted, so the background scan removes only items recycled
            // before this clear started.
            long now = System.currentTimeMillis();
            FileSystem viewer = ViewerCache.getViewerForKey(base);
            FileItem binItem = viewer.getFile(getRecycleBinPath(base));
            if (!binItem.exists())
                return;
            List<FileItem> subitems = viewer.listFiles(binItem);
            for (FileItem item : subitems) {
                String name = item.getName();
                // The dirs and files folders are emptied but kept, and .nomedia is kept. Every
                // other entry, including each index file, is deleted recursively.
                if ("dirs".equals(name) || "files".equals(name)) {
                    if (item.isDirectory()) {
                        List<FileItem> delitems = viewer.listFiles(item);
                        for (FileItem d : delitems) {
                            viewer.deleteRecursive(d);
                        }
                    } else {
                        viewer.deleteRecursive(item);
                    }
                } else if (!".nomedia".equals(name)) {
                    viewer.deleteRecursive(item);
                }
            }

            // On an SD card without direct moves, recycled items sit next to their original
            // locations anywhere on the card, so a background scan removes them. A call made while
            // a scan is pending starts no second one.
            if (base.getType() == StorageLocation2.SDCARD) {
                boolean directMove = viewer.isDirectMoveSupported(binItem);

                if (!directMove) {
                    synchronized (cleanupLock) {
                        if (pendingCleanup == null) {
                            pendingCleanup = new CleanupTask(now, base);
                            pendingCleanup.executeParallel();
                        }
                    }
                }
            }
        } catch (StorageException e) {
            e.printStackTrace();
        }
    }

    /**
     * SD카드 전체에서 cutoff 시간 이전에 만들어진 .$recycle_bin$ 항목을 찾아
     * 지운다. 휴지통 폴더 자체는 지우지 않는다.
     */
    static class CleanupTask extends PriorityAsyncTask<Void, Void, Void> {
        long cutoffTime;
        StoragePath location;

        CleanupTask(long cutoff, StoragePath base) {
            super(Priority.LOW);
            this.cutoffTime = cutoff;
            this.location = base;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                FileSystem viewer = ViewerCache.getViewerForKey(location);
                FileItem root = viewer.getFile(location.getRootPath());
                final String binpath = getRecycleBinPath(location);
                deleteExpiredEntries(viewer, binpath, root);
            } catch (StorageException e) {
                e.printStackTrace();
            }
            // Cleared even when the scan throws, so a later clear can start a new scan.
            synchronized (cleanupLock) {
                pendingCleanup = null;
            }
            return null;
        }

        private void deleteExpiredEntries(FileSystem viewer, String binpath, FileItem root)
                throws StorageException {
            // Depth-first scan of the whole storage using an explicit stack.
            Stack<FileItem> dirs = new Stack<FileItem>();
            dirs.push(root);
            while (dirs.size() > 0) {
                FileItem folder = dirs.pop();
                List<FileItem> items = viewer.listFiles(folder);
                for (FileItem item : items) {

                    // Items with the recycled prefix are never descended into. Older ones are
                    // deleted whole; newer ones and the bin folder itself are left alone.
                    if (RecycleBin.isRecycledName(item.getName())) {
                        if (!item.getAbsolutePath().equals(binpath)) {
                            // For example, with a cutoff of 2000, .$recycle_bin$_1500_0 is deleted
                            // and .$recycle_bin$_2500_0 stays.
                            if (recycledAt(item) < cutoffTime) {
                                viewer.deleteRecursive(item);
                            }
                        }
                    } else {
                        if (item.isDirectory())
                            dirs.push(item);
                    }
                }
            }
        }

        private static long recycledAt(FileItem item) {
            // Recycled names are ".$recycle_bin$_<time>_<n>": the time is their third part.
            String[] fragments = item.getName().split("_");
            if (fragments.length >= 4) {
                try {
                    return Long.parseLong(fragments[2]);
                } catch (NumberFormatException e) {
                }
            }
            // A name that does not carry a number in that position falls back to the item's
            // last-modified time.
            return item.getLastModified();
        }

    }
}
