/*
 * Computes and keeps disk-usage statistics for a storage location: byte totals per relative path
 * and per file category, files over 10 MiB, directories whose direct files exceed 50 MiB, app
 * cache directories, and a summary of the matching recycle bin. A static map holds one instance
 * per StoragePath. analyze walks the tree through a FileSystem viewer using an explicit stack, and
 * the getters read the resulting AnalysisResult and FileSummary, returning 0 or null until those
 * exist. A second, incremental path walks java.io.File trees and merges them with a cache file of
 * one record per directory. That cache is written in sorted preorder, so unchanged directories can
 * be restored without being listed. acquire and release count users, and the last release clears
 * the ready flag.
 */
package com.manager.smart;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.manager.smart.appinfo.AppInfoRegistry;
import com.manager.smart.cache.LineReader;
import com.manager.smart.error.StorageException;
import com.manager.smart.smb.FileCategory2;
import com.manager.smart.smb.FileItem;
import com.manager.smart.smb.FileSystem;
import com.manager.smart.smb.FileTypes;
import com.manager.smart.smb.FileUtils;
import com.manager.smart.smb.LocalFileInfo;
import com.manager.smart.smb.PathUtils;
import com.manager.smart.smb.RecycleBin;
import com.manager.smart.smb.SortOrder;
import com.manager.smart.smb.Span;
import com.manager.smart.smb.StoragePath;
import com.manager.smart.smb.ViewerCache;
import com.sylalor.commons.reporter.Reporter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import junit.framework.Assert;

public class StorageAnalysis {

    private static final Logger LOG = AppLogger.getLogger(StorageAnalysis.class);

    /**
     * One row of a size list: a path (relative to the location root in scans, joined from the
     * item's path and name in the recycle-bin summary), its byte count and whether it is a
     * directory. After a scan, cache-directory entries have their size rewritten in place.
     */
    public static class SizeEntry {
        String path;
        long size;
        boolean isDirectory;

        SizeEntry(String path, long size, boolean isDirectory) {
            this.path = path;
            this.size = size;
            this.isDirectory = isDirectory;
        }

        public String getPath() {
            return path;
        }

        public long getSize() {
            return size;
        }

        public boolean isDirectoryEntry() {
            return isDirectory;
        }
    }

    /**
     * Accumulator filled by a scan. Most fields are added to rather than assigned, so a second
     * scan into the same object builds on the earlier totals unless clearScanTotals runs first.
     */
    static class AnalysisResult {
        long limit = 0;
        /**
         * Maps a relative directory path to the bytes of all files at or below it. Each
         * directory's direct-file sum is added to itself and to every ancestor up to "/".
         */
        HashMap<String, Long> sizesByPath = new HashMap<String, Long>();
        /**
         * Bytes per category. A scan that lists files keys each entry by that file's own category,
         * while records restored from the cache put document bytes under GROUP_DOCUMENT, which
         * categorySize adds back in.
         */
        HashMap<FileCategory2, Long> sizesByCategory = new HashMap<FileCategory2, Long>();
        /**
         * Directories whose direct files alone exceed 50 MiB (52,428,800 bytes). Bytes in
         * subdirectories do not count toward that threshold.
         */
        ArrayList<SizeEntry> largeDirs = new ArrayList<SizeEntry>();
        /**
         * Files larger than 10 MiB (10,485,760 bytes); their sum is kept in totalSize.
         */
        ArrayList<SizeEntry> largeFiles = new ArrayList<SizeEntry>();
        /**
         * Directories AppInfoRegistry reports as cache directories. Entries start at size 0 and
         * receive their sizesByPath total once the walk has finished.
         */
        ArrayList<SizeEntry> cacheDirs = new ArrayList<SizeEntry>();
        ArrayList<SizeEntry> otherDirs = new ArrayList<SizeEntry>();

        long totalSize = 0; // sum of the large files' sizes
        long largeDirsSize = 0;
        /**
         * Holds the sum of cache-directory sizes as assigned after a scan; subtractUsed lowers it.
         */
        long usedSize = 0;
        long unusedSize = 0;

        /**
         * Span of the viewer and the root as a File; only scanStorage sets these two.
         */
        Span volume;
        File root;
    }

    /**
     * Recycle-bin summary: up to five entries in the order summarizeRoot sorts them, plus the byte
     * total of all top-level entries.
     */
    static class FileSummary {
        ArrayList<SizeEntry> topFiles = new ArrayList<SizeEntry>();
        long total = 0;
    }
    /*
     * STATIC METHODS
     */


    private static HashMap<StoragePath, StorageAnalysis> instances = new HashMap<StoragePath, StorageAnalysis>();


    /**
     * Returns the cached instance for the key, creating it on first use. Only that first creation
     * asserts the key is primary storage (the junit assertion throws otherwise), so later lookups
     * of an existing key skip the check.
     */
    public static StorageAnalysis getInstance(StoragePath locationKey) {
        StorageAnalysis instance = instances.get(locationKey);
        if (instance == null) {
            Assert.assertTrue(StorageLocation2.isPrimaryStorage(locationKey.getType()));
            instance = new StorageAnalysis(locationKey);
            instances.put(locationKey, instance);
        }
        return instance;
    }

    /**
     * Keyed by RECYCLE_BIN with index 0 and created without the primary-storage assertion.
     * recycleBinKeyOf(null) also yields index 0, which is the bin tryAnalyze summarizes.
     */
    public static StorageAnalysis getRecycleBinInstance() {
        StoragePath locationKey = StoragePath.of(StorageLocation2.RECYCLE_BIN, 0);
        StorageAnalysis instance = instances.get(locationKey);
        if (instance == null) {
            instance = new StorageAnalysis(locationKey);
            instances.put(locationKey, instance);
        }
        return instance;
    }

    /**
     * Primary-storage items map to their own key. Items from the storage-analysis view carry an
     * index that toKey turns back into a key (1 for main storage, 2 for the SD card). Any other
     * type fails the assertion, which throws, so no null is returned for it.
     */
    static public StorageAnalysis getInstanceForFile(FileItem fileInfo) {
        StoragePath fileLocation = fileInfo.getLocationKey();
        StorageAnalysis instance = null;
        if (StorageLocation2.isPrimaryStorage(fileLocation.getType())) {
            instance = getInstance(fileLocation);
        } else if (StorageLocation2.isStorageAnalysis(fileLocation.getType())) {
            instance = getInstance(toKey(fileInfo.getLocationIndex()));
        } else {
            Assert.fail("NOT REACHABLE : invalid fileinfo");
        }
        return instance;
    }

    /**
     * Non-primary keys answer false without touching the map. A primary key creates its instance
     * if it is absent, and a new instance is not ready.
     */
    static public boolean isAnalyzed(StoragePath storageKey) {
        if (!StorageLocation2.isPrimaryStorage(storageKey.getType())) {
            return false;
        } else {
            return getInstance(storageKey).isReady();
        }
    }

    /**
     * Encodes the storage as an index through locationIndex. For example, the SD card key gives
     * RECYCLE_BIN with index 2, while any other key, including null, gives index 0.
     */
    public static StoragePath recycleBinKeyOf(StoragePath key) {
        int index = locationIndex(key);
        return StoragePath.of(StorageLocation2.RECYCLE_BIN, index);
    }

    /**
     * Same encoding as recycleBinKeyOf, but for the STORAGE_ANALYSIS view; toKey reverses it for
     * indexes 1 and 2.
     */
    public static StoragePath storageAnalysisKeyOf(StoragePath key) {
        int index = locationIndex(key);
        return StoragePath.of(StorageLocation2.STORAGE_ANALYSIS, index);
    }

    /**
     * Index 0 means neither main storage nor SD card; toKey treats 0 as invalid.
     */
    private static int locationIndex(StoragePath key) {
        int index = 0;
        if (StoragePath.mainStorage.equals(key)) {
            index = 1;
        } else if (StoragePath.sdCard.equals(key)) {
            index = 2;
        }
        return index;
    }

    /**
     * Decodes an index produced by locationIndex. Any other value, 0 included, is reported with a
     * stack trace and falls back to main storage, so the caller always receives a key.
     */
    public static StoragePath toKey(int encoded) {
        StoragePath key = null;
        if (encoded == 1) {
            key = StoragePath.mainStorage;
        } else if (encoded == 2) {
            key = StoragePath.sdCard;
        } else {
            Reporter.newReport().message("INVALID LOCATION KEY").withStackTrace().data(encoded).send();
            key = StoragePath.mainStorage;
        }
        return key;
    }


    /**
     * Totals for the files directly inside one directory, in the order they are written to and
     * read from a cache record. Subdirectories are never included.
     */
    public static class DirectoryStats {
        public File file;
        public boolean written = false;

        public long total = 0;
        public long images = 0;
        public long audio = 0;
        public long video = 0;
        public long documents = 0;
        public long archives = 0;
        public long others = 0;
        /**
         * Set when any direct file exceeds 10 MiB. When the stats are restored from cache, this
         * flag makes applyFolderStats list the directory again to rebuild the largeFiles entries,
         * because the record keeps only their total.
         */
        public boolean hasLargeFiles = false;
        public long largeFilesSize = 0;
        public long lastModified = 0;
    }

    /**
     * Orders entries by descending size, because rhs is compared to lhs: sizes 5, 20, 10 sort to
     * 20, 10, 5.
     */
    Comparator<SizeEntry> sizeComparator = new Comparator<StorageAnalysis.SizeEntry>() {
        @Override
        public int compare(SizeEntry lhs, SizeEntry rhs) {
            return compareBySize(lhs, rhs);
        }

        public int compareBySize(SizeEntry entry1, SizeEntry entry2) {
            return Long.valueOf(entry2.size).compareTo(entry1.size);
        }
    };

    final StoragePath location;

    /**
     * Number of acquire calls not yet matched by release, changed under its own monitor.
     */
    final AtomicInteger refCount = new AtomicInteger(0);

    /**
     * Set at the end of a completed analyze or tryAnalyze and cleared when refCount drops to zero.
     */
    boolean analyzed;

    /**
     * Null until analyze runs; the get methods check for this and return 0 or null instead.
     */
    AnalysisResult result;

    FileSummary summary;

    /**
     * Set from outside through markDirty and cleared only by a completed analyze or tryAnalyze.
     * Setting it does not trigger any rescan here.
     */
    boolean dirty;

    StorageAnalysis(StoragePath locationKey) {
        this.location = locationKey;
        this.analyzed = false;
    }

    public StoragePath getLocation() {
        return location;
    }

    /**
     * Replaces result and summary with fresh objects before scanning. If scanStorage or
     * summarizeRoot throws, analyzed and dirty keep their old values while result and summary stay
     * the new, partly filled objects; release runs in every case.
     */
    public void analyze() throws StorageException {
        if (location.getRootPath() == null) {
            throw new StorageException("ROOT PATH IS NULL");
        }
        try {
            acquire();

            FileSystem viewer = ViewerCache.getViewerForKey(location);

            // 실제 파일시스템 분석 로직
            result = new AnalysisResult();
            summary = new FileSummary();

            // 파일시스템 분석과 휴지통 분석 성공하면. 분석 끝.
            scanStorage(result, viewer);
            // Passing this location makes the summary come from the recycle bin with the same
            // storage index.
            summarizeRoot(summary, location);
            analyzed = true;
            dirty = false;
        } finally {
            release();
        }
    }

    /**
     * Refreshes only the recycle-bin summary and leaves result untouched. A null location resolves
     * to the index-0 recycle bin key. A StorageException is turned into false, and release still
     * runs.
     */
    public boolean tryAnalyze() {
        try {
            acquire();

            summary = new FileSummary();
            summarizeRoot(summary, null);
            analyzed = true;
            dirty = false;
            return true;
        } catch (StorageException e) {
            // failed
            return false;
        } finally {
            release();
        }
    }

    public void markDirty() {
        this.dirty = true;
    }

    public boolean isDirty() {
        return dirty;
    }

    public boolean isReady() {
        return analyzed;
    }

    /**
     * Decrements the count under the refCount monitor. Reaching zero clears analyzed, so readiness
     * lasts only while some acquire remains unmatched.
     */
    public void release() {
        synchronized (refCount) {
            if (refCount.decrementAndGet() == 0) {
                LOG.fine("analysis instance all released : clear");
                clearAnalyzed();
            }
        }
    }

    /**
     * Each call needs a matching release, or the count never returns to zero.
     */
    public void acquire() {
        synchronized (refCount) {
            refCount.getAndIncrement();
        }
    }

    /**
     * Resets only the flag; result, summary and the cache file stay as they are.
     */
    public void clearAnalyzed() {
        this.analyzed = false;
    }

    /**
     * Removes the incremental cache file. The next scanIncremental then finds no file, opens no
     * reader and writes the cache from scratch.
     */
    public void deleteCacheFile(Context context) {
        File file = cacheFile(context, location);
        file.delete();
    }

    /**
     * Runs scanDirectory from the given item into the existing result, so its sizes are added on
     * top of the earlier totals. A file item credits its size to its parent path and that path's
     * ancestors. Requires analyze to have created result.
     */
    public void rescanFile(FileItem item) {
        FileSystem viewer = ViewerCache.getViewerForKey(location);
        scanDirectory(result, viewer, item);
    }

    /**
     * Adds size to path and then to each parent in turn, creating missing entries, and stops only
     * after updating "/"; path must therefore lead to "/" through PathUtils.getParentPath. This
     * step turns per-directory direct sums into recursive totals: a directory holding 3 MB of
     * files raises itself, each ancestor and "/" by 3 MB.
     */
    private void addSizeToAncestors(AnalysisResult target, String path, long size) {
        String currentPath = path;
        while (true) {
            Long pathSizeObject = target.sizesByPath.get(currentPath);
            long pathSize = 0;
            if (pathSizeObject != null) {
                pathSize = pathSizeObject.longValue();
                target.sizesByPath.put(currentPath, pathSize + size);
            } else {
                target.sizesByPath.put(currentPath, size);
            }

            if ("/".equals(currentPath)) {
                break;
            }
            currentPath = PathUtils.getParentPath(currentPath);
        }
    }

    /**
     * Walks the same parent chain as addSizeToAncestors but only lowers entries that already
     * exist, never creating entries for unknown paths. It reads the current result, which must be
     * non-null.
     */
    public void subtractSizeFromAncestors(FileItem fileInfo, long size) {
        AnalysisResult result = this.result;
        String path = pathOf(fileInfo);
        String nextPath = path;
        while (true) {
            // update ancestors
            Long pathSizeObject = result.sizesByPath.get(nextPath);
            if (pathSizeObject != null) {
                long pathSize = pathSizeObject.longValue();
                result.sizesByPath.put(nextPath, pathSize - size);
            }
            if ("/".equals(nextPath)) {
                break;
            }
            nextPath = PathUtils.getParentPath(nextPath);
        }
    }

    private void sortBySize(List<SizeEntry> list) {
        Collections.sort(list, sizeComparator);
    }

    /**
     * Linear search by path string. scanDirectory uses it so a revisited cache directory is not
     * listed twice.
     */
    private static boolean containsPath(List<SizeEntry> list, String path) {
        for (SizeEntry entry : list) {
            if (path.equals(entry.path)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Resets what a scan accumulates before a retry. limit, volume, root and unusedSize keep their
     * values.
     */
    private static void clearScanTotals(AnalysisResult result) {
        result.sizesByPath.clear();
        result.sizesByCategory.clear();
        result.largeDirs.clear();
        result.largeFiles.clear();
        result.cacheDirs.clear();
        result.otherDirs.clear();
        result.totalSize = 0;
        result.largeDirsSize = 0;
        result.usedSize = 0;
    }

    /**
     * The three path helpers reduce an absolute path to one relative to this location's root,
     * passing the directory flag through to PathUtils. The results are the keys of sizesByPath and
     * the paths stored in SizeEntry rows.
     */
    private String pathOf(FileItem fileInfo) {
        return PathUtils.toRelativePath(location, fileInfo.getAbsolutePath(), fileInfo.isDirectory());
    }

    private String pathOfFile(File file) {
        return PathUtils.toRelativePath(location, file.getAbsolutePath(), file.isDirectory());
    }

    private String pathOfPath(String filepath, boolean isDirectory) {
        return PathUtils.toRelativePath(location, filepath, isDirectory);
    }

    /**
     * Works the other way round: it prefixes a relative path with the location root for display.
     */
    public String displayPath(String relativePath) {
        return PathUtils.concatPaths(location.getRootPath(), relativePath);
    }

    /**
     * Directories get no size of their own from the item, so they take the scan total. Files
     * report their own size, which works even before any analysis.
     */
    public long sizeOf(FileItem fileInfo) {
        boolean isAnalysisOnlyFile = fileInfo.isDirectory();
        if (isAnalysisOnlyFile) {
            return cachedSizeOf(fileInfo);
        } else {
            return fileInfo.getSize();
        }

    }

    /**
     * Returns 0 both before analysis and for paths the scan never recorded, so a 0 does not tell
     * an empty directory from an unknown one.
     */
    public long cachedSizeOf(FileItem fileInfo) {
        AnalysisResult result = this.result;
        if (result == null) {
            return 0;
        }

        String path = pathOf(fileInfo);
        Long pathSizeObject = result.sizesByPath.get(path);
        if (pathSizeObject == null) {
            return 0;
        }
        long pathSize = pathSizeObject;
        return pathSize;

    }

    /**
     * Looks up the category from the extension string scanDirectory passes in. Unrecognized names
     * count as OTHERS, and the first byte count for a category creates its entry.
     */
    private void addSizeByName(HashMap<FileCategory2, Long> sizesByCategory, String name, long size) {
        FileCategory2 category = FileTypes.getCategory(name);
        if (category == null) {
            category = FileCategory2.OTHERS;
        }
        Long sizeValue = sizesByCategory.get(category);
        if (sizeValue != null) {
            sizesByCategory.put(category, sizeValue + size);
        } else {
            sizesByCategory.put(category, size);
        }
    }

    /**
     * Same accumulation for a category already known; a null category also counts as OTHERS.
     */
    private void addSizeByCategory(HashMap<FileCategory2, Long> sizesByCategory, FileCategory2 category, long size) {
        if (category == null) {
            category = FileCategory2.OTHERS;
        }
        Long sizeValue = sizesByCategory.get(category);
        if (sizeValue != null) {
            sizesByCategory.put(category, sizeValue + size);
        } else {
            sizesByCategory.put(category, size);
        }
    }

    private long maxLong() {
        return Long.MAX_VALUE;
    }

    /*
     * STORAGE INFO
     */
    public long totalSpaceOf(FileItem fileInfo) {
        // Only local items are accepted: the assertions throw for null or non-local items before
        // the cast. getTotalSpace reports the size of the partition holding the file, not the size
        // of the file.
        Assert.assertNotNull(fileInfo);
        Assert.assertTrue(fileInfo.isLocal());

        File file = ((LocalFileInfo) fileInfo).getFile();
        long total = file.getTotalSpace();
        return total;
    }

    public Span getVolume() {
        if (result == null) {
            return null;
        }
        return result.volume;
    }

    /**
     * Lets a caller keep totalSize in step after removing a large file; has no effect before
     * analysis.
     */
    public void subtractTotal(long size) {
        if (result != null) {
            result.totalSize -= size;
        }
    }

    /**
     * Same for usedSize after removing cache contents; has no effect before analysis.
     */
    public void subtractUsed(long size) {
        if (result != null) {
            result.usedSize -= size;
        }
    }

    public long getTotal() {
        if (result == null) {
            return 0;
        }
        return result.totalSize;
    }

    /**
     * Returns the list held by the result itself, which is sorted by descending size once a scan
     * finishes.
     */
    public List<SizeEntry> getLargeFiles() {
        if (result == null) {
            return null;
        }
        return result.largeFiles;
    }

    public long getSummaryTotal() {
        if (summary == null) {
            return 0;
        }
        return summary.total;
    }

    public List<SizeEntry> getSummaryFiles() {
        if (summary == null) {
            return null;
        }
        return summary.topFiles;
    }

    public List<SizeEntry> getLargeDirs() {
        if (result == null) {
            return null;
        }
        return result.largeDirs;
    }

    public long getLargeDirsTotal() {
        return result == null ? 0 : result.largeDirsSize;
    }

    public long sizeOfCategory(FileCategory2 category) {
        return categorySize(result, category);
    }

    /**
     * For a group category, the total is the sum of its members plus any bytes stored under the
     * group key itself, which is where applyFolderStats puts restored document bytes. For example,
     * members holding 4 and 1 plus 7 under GROUP_DOCUMENT give 12. When getGroupMembers returns
     * null, the group key is not read either and the result is 0.
     */
    public long categorySize(AnalysisResult result, FileCategory2 category) {
        long size = 0;
        if (result == null) {
            return 0;
        }
        if (!FileTypes.isGroupDocument(category)) {
            Long value = result.sizesByCategory.get(category);
            if (value != null) {
                size = value.longValue();
            }
        } else {
            List<FileCategory2> members = FileTypes.getGroupMembers(category);
            if (members != null) {
                for (FileCategory2 member : members) {
                    Long value = result.sizesByCategory.get(member);
                    size = value != null ? value + size : size;
                }
                Long value = result.sizesByCategory.get(category);
                if (value != null) {
                    size += value;
                }
            }
        }
        return size;
    }

    public long getUsed() {
        AnalysisResult result = this.result;
        if (result == null) {
            return 0;
        }
        return result.usedSize;
    }

    public List<SizeEntry> getCacheDirs() {
        AnalysisResult result = this.result;
        if (result == null) {
            return null;
        }
        return result.cacheDirs;
    }

    /**
     * Takes the viewer's root item as a LocalFileInfo to record its File, stores the viewer's
     * span, scans from the root item and logs the elapsed milliseconds.
     */
    private void scanStorage(AnalysisResult result, FileSystem viewer) throws StorageException {
        FileItem targetFile = viewer.getFile(viewer.getRootPath());
        result.root = ((LocalFileInfo) targetFile).getFile();
        result.limit = maxLong();
        result.volume = viewer.getSpan();
        long start = System.currentTimeMillis();
        scanDirectory(result, viewer, viewer.getRootItem()); // root path
        LOG.fine("AnalyzeStorage time :" + (System.currentTimeMillis() - start));
    }

    /**
     * Iterative depth-first walk with an explicit stack, so deep trees cause no recursion. Each
     * popped directory adds only its direct files to size; subdirectories are pushed and handled
     * in their own turn, and addSizeToAncestors spreads each direct sum upward. Items RecycleBin
     * marks as recycled are skipped together with their subtrees. The method is synchronized, so a
     * rescan and a full scan on one instance do not run at the same time.
     */
    synchronized private void scanDirectory(AnalysisResult result, FileSystem viewer, FileItem startDirecory) {
        String path = null;
        long size = 0;

        long limit = maxLong();

        // BEGIN: scan
        {
            Stack<FileItem> stack = new Stack<FileItem>();
            stack.push(startDirecory);

            while (stack.size() > 0) {
                // size restarts for every popped item, so each directory's sum covers only its own
                // files.
                size = 0;
                FileItem directory = stack.pop();

                if (directory.isDirectory()) {

                    try {
                        // A listing failure is logged, and the directory still gets its path and a
                        // zero or partial sum, so the walk goes on.
                        List<FileItem> list = viewer.listFiles(directory);
                        if (list != null) {
                            for (FileItem entry : list) {
                                if (RecycleBin.isRecycledItem(entry)) {
                                    continue;
                                }

                                if (entry.isDirectory()) {
                                    stack.push(entry);
                                } else {
                                    long fileSize = entry.getSize();
                                    size += fileSize;

                                    addSizeByName(result.sizesByCategory, entry.getExtension(), fileSize);
                                    // 10 * 1024 * 1024 is 10,485,760 bytes; a file of exactly that
                                    // size is not counted as large.
                                    if (fileSize > 10 * 1024 * 1024) {
                                        result.largeFiles.add(new SizeEntry(pathOf(entry), fileSize, false));
                                        result.totalSize += fileSize;
                                    }
                                }
                            }
                        }
                    } catch (StorageException e) {
                        LOG.severe("getDirectorySize Error!");
                    }
                    path = pathOf(directory);

                    // The 52,428,800-byte threshold applies only to the direct-file sum. A
                    // directory whose 1 GB sits entirely in subfolders is therefore not listed
                    // here.
                    if (size > (50 * 1024 * 1024)) {
                        result.largeDirs.add(new SizeEntry(path, size, true));
                        result.largeDirsSize += size;
                    }

                    // containsPath keeps a rescan of the same directory from adding a second
                    // entry; the size is filled in after the walk.
                    if (AppInfoRegistry.isCacheDirectory(path) && !containsPath(result.cacheDirs, path)) {
                        result.cacheDirs.add(new SizeEntry(path, 0, true));
                    }
                } else {

                    // Reached only when the start item is a file, because child files are never
                    // pushed. The file's size is credited to its parent directory path and that
                    // path's ancestors.
                    path = PathUtils.getParentPath(pathOf(directory));
                    long fileSize = directory.getSize();
                    size += fileSize;

                    addSizeByName(result.sizesByCategory, directory.getExtension(), fileSize);
                    if (fileSize > 10 * 1024 * 1024) {
                        result.largeFiles.add(new SizeEntry(pathOf(directory), fileSize, false));
                        result.totalSize += fileSize;
                    }
                }

                addSizeToAncestors(result, path, size);
            }
        } // END scan

        // Sorting happens once after the walk, and a rescan sorts the whole lists again.
        sortBySize(result.otherDirs);
        sortBySize(result.largeFiles);
        sortBySize(result.largeDirs);

        // update caches
        for (SizeEntry dir : result.cacheDirs) {
            // Each cache directory takes its recursive total from sizesByPath, and usedSize moves
            // by the difference from the entry's previous size. Repeated scans therefore adjust
            // the value rather than add it again: 0 to 300 adds 300, and a later 300 to 350 adds
            // 50.
            Long sizeValue = result.sizesByPath.get(dir.getPath());
            if (sizeValue != null) {
                result.usedSize += sizeValue - dir.size;
                dir.size = sizeValue;
            }
        }
        sortBySize(result.cacheDirs);
    }

    /**
     * The cache file lives in the app's files directory and is named from the location type label,
     * with ":" and the index appended when the index is nonzero, so each location keeps its own
     * cache.
     */
    static File cacheFile(Context context, StoragePath location) {
        File storageRoot = StorageVolumes.getAppFilesDir(context);
        // base file name
        String name = (location.getIndex() == 0) ? "analysis_" + location.getType().getLabel() : "analysis_"
                + location.getType().getLabel() + ":" + location.getIndex();
        File fileAdress = new File(storageRoot.getAbsolutePath(), name);
        return fileAdress;
    }

    /**
     * Lists the top level of the recycle bin matching location through that bin's own viewer,
     * sorts it with the "DateDownNoSeparate" order and sums getSize of every entry. A listing
     * failure throws StorageException before total is set.
     */
    private void summarizeRoot(FileSummary result, StoragePath location) throws StorageException {
        StoragePath key = recycleBinKeyOf(location);
        FileSystem viewer = ViewerCache.getViewerForKey(key);

        long size = 0;

        {
            List<FileItem> fileList = viewer.listFiles(viewer.getFile(key.getRootPath()));
            Iterator<FileItem> iterator = FileUtils.sortFiles(fileList, SortOrder.fromName("DateDownNoSeparate")).iterator();

            int count = 0;
            while (iterator.hasNext()) {
                FileItem entry = iterator.next();
                long fileSize = entry.getSize();
                size += fileSize;
                // Only the first five entries in sorted order become rows, while size keeps
                // counting all entries.
                if (count < 5) {
                    String entryPath = PathUtils.joinPath(PathUtils.getPathForFile(entry), entry.getName());
                    result.topFiles.add(new SizeEntry(entryPath, fileSize, entry.isDirectory()));
                }
                count++;
            }
            result.total = size;
        }
    }

    /**
     * Runs the cache-backed incremental scan and, after any caught failure, retries once from
     * scratch. Corrupt records show up as NumberFormatException from Long.valueOf, or as
     * ArrayIndexOutOfBoundsException (a subclass of IndexOutOfBoundsException) from short split
     * results. Recursion through writeDirectory can overflow the stack, which is caught too. Most
     * kinds are reported with the location, but an IOException on the first attempt is only
     * printed. The retry catches only IOException and IndexOutOfBoundsException.
     */
    private void analyzeWithRetry(Context context, AnalysisResult result, File rootPath) {
        // WITH CACHE
        boolean success = false;
        File file = cacheFile(context, location);
        try {
            scanIncremental(result, rootPath, file);
            success = true;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
            Reporter.newReport().message("ANALYSIS1:").exception(e).data("location:" + location.toString()).send();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            if (TextUtils.isEmpty(e.getMessage())) {
                Reporter.newReport().message("ANALYSIS2:").exception(e).data("location:" + location.toString()).send();
            } else {
                Reporter.newReport().message("ANALYSIS2-2").data(e.getMessage()).send();
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
            Reporter.newReport().message("ANALYSIS3").exception(e).data("location:" + location.toString()).send();
        } catch (StackOverflowError e) {
            e.printStackTrace();
            Reporter.newReport().message("ANALYSIS STACK!!!").exception(e).data("location:" + location.toString()).send();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            Reporter.newReport().message("ANALYSIS4").exception(e).data("location:" + location.toString()).send();
        }
        if (!success) {
            LOG.severe("Retry Incremental Scan.");
            try {
                // Deleting the cache makes the retry a full scan, which avoids the corrupt record
                // that likely caused the first failure. Totals from the failed attempt are cleared
                // from the result first.
                file.delete();
                clearScanTotals(result);
                scanIncremental(result, rootPath, file);
            } catch (IOException e) {
                LOG.severe("Incremental Analysis Failed.");
                e.printStackTrace();
            } catch (IndexOutOfBoundsException e) {
                LOG.severe("Incremental Scan Failed.");
                e.printStackTrace();
                Reporter.newReport().message("ANALYSIS OOB").exception(e).data(location.toString()).send();
            }
        }
    }

    /**
     * Rewrites the cache while scanning. The old file is read as a sorted stream of directory
     * records, and the new one goes to a ".tmp" sibling. The old file is replaced only after the
     * full walk, so a failure midway leaves the previous cache in place, except one with the wrong
     * version, which is deleted up front. Each record is the Uri-encoded absolute path, NUL, the
     * modification time, NUL, then ten slash-separated values in DirectoryStats order.
     */
    synchronized private void scanIncremental(AnalysisResult result, File rootPath, File file) throws IOException {
        BufferedReader cacheReader = null;
        BufferedWriter cacheWriter = null;

        try {
            String oldFile = file.getAbsolutePath();

            // Without an existing file no reader is opened, and the merge has no old records to
            // reuse.
            if (file.exists()) {
                cacheReader = new BufferedReader(new FileReader(oldFile));
            }
            cacheWriter = new BufferedWriter(new FileWriter(oldFile + ".tmp"));

            // The first line is a format version. Anything other than "6", including an empty
            // file, drops the old cache so every directory is scanned fresh.
            String version = cacheReader != null ? cacheReader.readLine() : null;
            if (!"6".equals(version)) {
                if (cacheReader != null) {
                    cacheReader.close();
                    cacheReader = null;
                    file.delete();
                }
            }

            // The new cache always starts with the version line, even when there was no old cache.
            cacheWriter.write("6\n");
            if (cacheReader != null) {
                // The old root record is discarded because writeDirectory always rereads the
                // root's own files and writes a fresh root record.
                cacheReader.readLine(); // skip the root directory record
            }

            LineReader lineReader = new LineReader(cacheReader);

            writeDirectory(result, rootPath, cacheWriter, lineReader);

            if (cacheReader != null) {
                cacheReader.close();
                cacheReader = null;
            }

            if (cacheWriter != null) {
                cacheWriter.close();
                cacheWriter = null;
            }

            file.delete();
            // The rename happens only after the writer is closed, so the renamed file holds every
            // buffered record.
            new File(oldFile + ".tmp").renameTo(file.getAbsoluteFile());

            sortBySize(result.otherDirs);
            sortBySize(result.largeFiles);
            sortBySize(result.largeDirs);

            // update caches
            for (SizeEntry dir : result.cacheDirs) {
                // This path fills a fresh or cleared result, so each cache directory's total is
                // added to usedSize directly rather than as a difference.
                Long sizeValue = result.sizesByPath.get(dir.getPath());
                if (sizeValue != null) {
                    dir.size = sizeValue;
                    result.usedSize += sizeValue;
                }
            }
            sortBySize(result.cacheDirs);
        } finally {
            try {
                if (cacheReader != null) {
                    cacheReader.close();
                }
                if (cacheWriter != null) {
                    cacheWriter.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * Handles a directory whose own files must be read again. writeFileRecords rebuilds its
     * record, then its subdirectories, sorted ascending by absolute path, are merged with the
     * cached records that follow, like a sorted join. The merge works because the cache is written
     * in preorder with siblings in ascending path order, the same order scanTree and this method
     * produce. A missing or unlistable directory writes nothing and reads no records.
     */
    private void writeDirectory(AnalysisResult result, File rootDir, BufferedWriter cacheWriter, LineReader lineReader) throws IOException {
        String path = null;
        if (!rootDir.exists()) {
            return;
        }

        File[] listFiles = rootDir.listFiles();
        if (listFiles == null) {
            return;
        }

        ArrayList<File> listDirectory = new ArrayList<File>();
        ArrayList<File> listFile = new ArrayList<File>();
        for (int i = 0; i < listFiles.length; i++) {
            File file = listFiles[i];
            if (file.isDirectory()) {
                listDirectory.add(file);
            } else {
                listFile.add(file);
            }
        }

        Collections.sort(listDirectory, new Comparator<File>() {
            @Override
            public int compare(File file1, File file2) {
                return file1.getAbsolutePath().compareTo(file2.getAbsolutePath());
            }
        });

        // The directory's own record is written before any descendant's, which keeps the preorder
        // layout.
        writeFileRecords(result, rootDir, listFile, cacheWriter);

        if (listDirectory.size() == 0) {
            // With no subdirectories on disk, any cached descendants are obsolete and are skipped.
            skipCachedUnder(rootDir, lineReader);
        } else {
            // LIKE SYNC NEED TWO LISTS
            String cacheRecord = lineReader.readLine();
            int j = 0;

            String[] cacheFields = null;
            int compare = 0;
            File directory;
            String cachedPath = null;

            // Worked merge: disk subdirectories /s/a and /s/c against cached /s/a, /s/b, /s/c.
            // /s/a matches and is reused along with its cached descendants. /s/c then compares
            // greater than /s/b, so /s/b is dropped and the next record is read. /s/c then
            // matches.
            while (j < listDirectory.size()) {
                directory = listDirectory.get(j);
                path = directory.getAbsolutePath();
                if (cacheRecord == null) {
                    compare = -1;
                } else {
                    cacheFields = cacheRecord.split("\0");
                    cachedPath = Uri.decode(cacheFields[0]);
                    compare = path.compareTo(cachedPath);
                }

                if (compare == 0) {
                    // 디렉토리 수정 시간이 같으면 동일한 것임
                    long diskLastModified = directory.lastModified();
                    // Long.valueOf throws NumberFormatException on a corrupt time field, which
                    // analyzeWithRetry catches.
                    long lastModified = Long.valueOf(cacheFields[1]);
                    if (lastModified == diskLastModified) {
                        cacheWriter.write(cacheRecord + "\n");

                        restoreFolder(result, cachedPath, cacheFields);

                        // 캐시 이후 라인 읽기
                        lineReader.clearPending();
                        writeSubtree(result, cachedPath, cacheWriter, lineReader);

                        cacheRecord = lineReader.readLine();
                        j++;
                    } else {
                        // Changed time: the old record is consumed and the directory rebuilt by
                        // recursion, which in turn merges its own subdirectories with the records
                        // that follow.
                        lineReader.clearPending();
                        writeDirectory(result, directory, cacheWriter, lineReader);
                        cacheRecord = lineReader.readLine();
                        j++;
                    }
                } else if (compare < 0) {
                    // A disk directory that sorts before the next cached path has no record, so
                    // its whole subtree is scanned fresh and nothing is read from the cache.
                    scanTree(result, directory, cacheWriter);
                    j++;
                } else {
                    // '>' switch do loop cache again.
                    lineReader.clearPending();
                    cacheRecord = lineReader.readLine();
                }
            }

            // 디스크 스캔 완료했는데, 캐시에는 아직 남아있는거는 지워야함
            skipCachedUnder(rootDir, lineReader);
        }
    }

    /**
     * Totals the given direct files of dir into a DirectoryStats, feeding each file into the scan
     * result with the same rules scanDirectory applies, then writes the directory's cache record.
     * The record only ever describes direct files; descendants get records of their own. With a
     * null writer, all result updates still happen and only the write is skipped.
     */
    private void writeFileRecords(AnalysisResult result, File dir, List<File> list, Writer cacheWriter) throws IOException {
        String path = pathOfFile(dir);
        DirectoryStats stats = new DirectoryStats();
        stats.file = dir;
        stats.lastModified = dir.lastModified();
        for (File entry : list) {
            // File.length() returns 0 for a file that no longer exists, so a file removed after
            // listing counts as empty.
            long fileSize = entry.length();

            String extension = PathUtils.getExtension(entry.getName()); // parse
            FileCategory2 category = FileTypes.getCategory(extension);
            FileCategory2 groupCategory = FileTypes.getGroupCategory(category);

            stats.total += fileSize;
            // The document group is checked before the single categories, so every document type
            // lands in the documents field. The remaining branches each match one category, and
            // everything else goes to others.
            if (FileCategory2.GROUP_DOCUMENT == groupCategory) {
                stats.documents += fileSize;
            } else if (FileCategory2.IMAGE == category) {
                stats.images += fileSize;
            } else if (FileCategory2.AUDIO == category) {
                stats.audio += fileSize;
            } else if (FileCategory2.VIDEO == category) {
                stats.video += fileSize;
            } else if (FileCategory2.ARCHIVE == category) {
                stats.archives += fileSize;
            } else {
                stats.others += fileSize;
            }

            // BEGIN DUPLICATED from rescanFile...
            addSizeByCategory(result.sizesByCategory, category, fileSize);

            // Same 10 MiB rule as scanDirectory. The flag and summed size go into the record so
            // applyFolderStats knows to list the directory again.
            if (fileSize > 10 * 1024 * 1024) {
                stats.hasLargeFiles = true;
                stats.largeFilesSize += fileSize;
                result.largeFiles.add(new SizeEntry(pathOfPath(entry.getAbsolutePath(), false), fileSize, false));
                result.totalSize += fileSize;
            }
            // END

        }

        // ENCODED !
        StringBuffer folderCache = new StringBuffer()//
                .append(Uri.encode(dir.getAbsolutePath())).append("\0"). // path
                        append(String.valueOf(stats.lastModified)).append("\0"). // lastModified
                        append(stats.total).append("/"). // total
                        append(stats.images).append("/")// images
                        .append(stats.audio).append("/")// audio
                        .append(stats.video).append("/")
                        // video
                        .append(stats.documents).append("/")// documents
                        .append(stats.archives).append("/")// archive
                        .append(stats.others).append("/")// others
                        .append(stats.hasLargeFiles).append("/")// hasLargeFiles
                        .append(stats.largeFilesSize).append("/")// largeFiles
                        .append(stats.lastModified);// lastModified

        // The newline ends the record. The Uri-encoded path cannot contain a newline or NUL
        // itself, so splitting on them is unambiguous.
        folderCache.append("\n");

        stats.written = true;

        // Same cache-directory and 50 MiB rules as scanDirectory, applied to the direct-file
        // total.
        if (AppInfoRegistry.isCacheDirectory(path)) {
            result.cacheDirs.add(new SizeEntry(path, 0, true));
        }
        if (stats.total > 50 * 1024 * 1024) {
            result.largeDirs.add(new SizeEntry(path, stats.total, true));
            result.largeDirsSize += stats.total;
        }
        // Spreads the direct-file total to this directory and its ancestors. Sizes become
        // recursive once every directory's record has been written or restored.
        addSizeToAncestors(result, path, stats.total);

        if (cacheWriter != null) {
            cacheWriter.write(folderCache.toString());
        }
    }

    /**
     * Rebuilds a DirectoryStats from the third field of a cached record, whose ten slash-separated
     * values follow the write order in writeFileRecords, and applies it as if the directory had
     * been scanned. A record with fewer values or a non-numeric value throws, and analyzeWithRetry
     * treats that as a failed attempt.
     */
    private void restoreFolder(AnalysisResult result, String path, String[] cacheFields) {
        String[] values = cacheFields[2].split("/");
        DirectoryStats stats = new DirectoryStats();
        stats.total = Long.valueOf(values[0]);
        stats.images = Long.valueOf(values[1]);
        stats.audio = Long.valueOf(values[2]);
        stats.video = Long.valueOf(values[3]);
        stats.documents = Long.valueOf(values[4]);
        stats.archives = Long.valueOf(values[5]);
        stats.others = Long.valueOf(values[6]);
        stats.hasLargeFiles = Boolean.valueOf(values[7]);
        stats.largeFilesSize = Long.valueOf(values[8]);
        stats.lastModified = Long.valueOf(values[9]);
        stats.written = false;

        // stats.file is rebuilt from the decoded absolute path, so applyFolderStats can derive the
        // relative key and list the directory when it has to.
        stats.file = new File(path);

        applyFolderStats(result, stats);
    }

    /**
     * Applies a restored record with the effects writeFileRecords has on a freshly listed
     * directory. The differences are that document bytes go under GROUP_DOCUMENT as one sum and
     * that categories with zero bytes are left untouched.
     */
    private void applyFolderStats(AnalysisResult target, DirectoryStats stats) {
        String path = pathOfFile(stats.file);

        addSizeToAncestors(target, path, stats.total);
        if (stats.total > (50 * 1024 * 1024)) {
            target.largeDirs.add(new SizeEntry(path, stats.total, true));
            target.largeDirsSize += stats.total;
        }

        // cache directory
        if (AppInfoRegistry.isCacheDirectory(path)) {
            target.cacheDirs.add(new SizeEntry(path, 0, true));
        }

        if (stats.images > 0)
            addSizeByCategory(target.sizesByCategory, FileCategory2.IMAGE, stats.images);
        if (stats.audio > 0)
            addSizeByCategory(target.sizesByCategory, FileCategory2.AUDIO, stats.audio);
        if (stats.video > 0)
            addSizeByCategory(target.sizesByCategory, FileCategory2.VIDEO, stats.video);
        if (stats.documents > 0)
            addSizeByCategory(target.sizesByCategory, FileCategory2.GROUP_DOCUMENT, stats.documents);
        if (stats.archives > 0)
            addSizeByCategory(target.sizesByCategory, FileCategory2.ARCHIVE, stats.archives);
        if (stats.others > 0)
            addSizeByCategory(target.sizesByCategory, FileCategory2.OTHERS, stats.others);

        // The record keeps only the large-file total, so the individual entries are rebuilt by
        // listing the directory again and applying the 10 MiB rule to current lengths. totalSize
        // therefore follows the disk, not the cached sum.
        if (stats.hasLargeFiles) {
            File[] files = stats.file.listFiles();
            if (files != null) {
                ArrayList<File> fileList = new ArrayList<File>();
                for (File entry : files) {
                    if (!entry.isDirectory()) {
                        fileList.add(entry);
                    }
                }

                for (File entry : fileList) {
                    long fileSize = entry.length();
                    if (fileSize > 10 * 1024 * 1024) {
                        target.largeFiles.add(new SizeEntry(pathOfPath(entry.getAbsolutePath(), false), fileSize, false));
                        target.totalSize += fileSize;
                    }
                }
            }
        }
    }

    /**
     * Cache records are consumed while their decoded path is remain's absolute path or lies below
     * it. Siblings such as "/a/bc" are not matched when remain is "/a/b".
     */
    private void skipCachedUnder(File remain, LineReader lineReader) throws IOException {
        while (true) {
            String cacheRecord = lineReader.readLine();
            if (cacheRecord == null) {
                break;
            }

            String current = cacheRecord.split("\0")[0];
            current = Uri.decode(current);
            String remainPath = remain.getAbsolutePath();
            // The first record outside the subtree ends the loop and is left without clearPending,
            // for the caller to examine.
            if (current.equals(remainPath) || current.startsWith(remainPath + File.separator)) {
                lineReader.clearPending();
                continue;
            } else {
                break;
            }
        }
    }

    /**
     * Walks the cached descendants of an unchanged directory without listing that directory, using
     * a stack of parent paths. Each step handles child records of the parent on top, which
     * reproduces the preorder the cache was written in.
     */
    private void writeSubtree(AnalysisResult result, String parent, BufferedWriter cacheWriter, LineReader lineReader) throws
            IOException {

        Stack<String> dirStack = new Stack<String>();
        dirStack.push(parent);

        while (!dirStack.isEmpty()) {
            writeStackStep(result, dirStack, cacheWriter, lineReader);
        }
    }

    private void writeStackStep(AnalysisResult result, Stack<String> dirStack, BufferedWriter cacheWriter, LineReader lineReader)
            throws IOException {
        String parentPath = dirStack.pop();

        String cacheRecord = null;
        while (true) {
            // get from cache until cd below current
            cacheRecord = lineReader.readLine();
            if (cacheRecord == null) {
                return;
            }

            String[] parts = cacheRecord.split("\0");
            // paths are Uri-encoded in the cache
            String currentPath = Uri.decode(parts[0]);

            // A record whose decoded path is not normalized is reported with its content and
            // dropped, so one bad record does not stop the walk.
            if (!PathUtils.isNormalizedPath(currentPath)) {
                Reporter.newReport().message("ANALYSIS ISCD:").data(currentPath + ":" + cacheRecord.length() + ":" + cacheRecord).send();
                lineReader.clearPending();
                continue;
            }

            String currentParent = PathUtils.getParentPath(currentPath);
            // Only direct children of parentPath are handled here, and a null parentPath accepts
            // any record. The first record outside ends this parent's turn without clearPending,
            // so the entry popped next examines the same record.
            if (currentParent.equals(parentPath) || parentPath == null) {
                File currentFile = new File(currentPath);
                long diskLastModified = currentFile.lastModified();
                long lastModified = Long.valueOf(parts[1]);

                // compare current to disk data
                if (diskLastModified == lastModified) {
                    // cache data still valid : record copy
                    cacheWriter.write(cacheRecord + "\n");
                    restoreFolder(result, currentPath, parts);

                    // 캐시 이후 라인 읽기
                    lineReader.clearPending();
                    dirStack.push(parentPath); // re-push next parentPath : skip rest records
                    dirStack.push(currentPath);
                    break;
                } else {
                    // cache data invalid
                    lineReader.clearPending();
                    writeDirectory(result, currentFile, cacheWriter, lineReader);
                }
            } else {
                // overed to above
                break;
            }
        }
    }

    /**
     * Full scan of a directory the cache knows nothing about, writing a record for it and for
     * every descendant in preorder.
     */
    private void scanTree(AnalysisResult result, File startDirecory, Writer cacheWriter) throws IOException {
        Stack<File> stack = new Stack<File>();
        stack.push(startDirecory);

        while (!stack.isEmpty()) {
            scanTreeStep(result, stack, cacheWriter);
        }
    }

    private void scanTreeStep(AnalysisResult result, Stack<File> stack, Writer cacheWriter) throws IOException {
        // Handles one directory: skips the recycle bin folder and everything below it, writes the
        // directory's own record from its direct files, then pushes its subdirectories.
        File directory = stack.pop();

        if (RecycleBin.isRecycleBinFile(directory)) {
            return;
        }

        // 하위 디렉토리 항목들 순회
        File[] files = null;
        try {
            files = directory.listFiles();
        } catch (OutOfMemoryError e) {
            Reporter.newReport().message("Analysis: listFiles OUT OF MEMORY").send();
        }

        ArrayList<File> dirs = new ArrayList<File>();
        ArrayList<File> filelist = new ArrayList<File>();

        // 항목이 없는 경우 빈 폴더 생성
        if (files == null) {
            // An unlistable directory still gets an all-zero record, so the cache keeps an entry
            // for it.
            writeFileRecords(result, directory, filelist, cacheWriter);
            return;
        }

        {
            // 하위 디렉토리만 dirs에 추가
            for (File f : files) {
                if (f.isDirectory()) {
                    dirs.add(f);
                } else {
                    filelist.add(f);
                }
            }

            // 순차적으로 캐쉬 만들기 위해, 디렉토리 변경
            writeFileRecords(result, directory, filelist, cacheWriter);

            // 하위 디렉토리 순회

            Collections.sort(dirs, new Comparator<File>() {
                @Override
                public int compare(File file1, File file2) {
                    return file2.getAbsolutePath().compareTo(file1.getAbsolutePath());
                }
            });

            // Pushing in descending order leaves the smallest path on top, so children are visited
            // in the ascending order writeDirectory relies on when comparing.
            for (File f : dirs) {
                stack.push(f);
            }
        }

    }

}
