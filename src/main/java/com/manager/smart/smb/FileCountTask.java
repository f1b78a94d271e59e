package com.manager.smart.smb;

import android.os.SystemClock;

import com.manager.smart.error.StorageException;
import com.manager.smart.util.PriorityAsyncTask;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * Counts the files and folders in and under the given items and adds up the file sizes, in the
 * background (the properties and delete dialogs). A folder among the given items is not counted
 * itself, only what it holds; a given file is. The counts go to the listener as (files, folders,
 * bytes), now and then while counting and once more at the end, followed by onComplete with the
 * bytes of each given item keyed by FileItem.getUniqueKey(). With recycleBin set, the children
 * that DeleteOperation skips in the recycle bin are skipped here too.
 */
public class FileCountTask extends PriorityAsyncTask<Void, Long, Void> {

    public interface ProgressListener {
        void onProgress(int fileCount, int folderCount, long totalSize);

        void onComplete(int fileCount, int folderCount, long totalSize, Map<String, CountResult> results);
    }

    /**
     * What one given item holds.
     */
    public static class CountResult {
        public int files;
        public int folders;
        public long bytes;
    }

    private final FileSystem fileSystem;
    private final List<FileItem> items;
    private final boolean recycleBin;
    private final ProgressListener listener;
    private final Map<String, CountResult> results = new HashMap<String, CountResult>();
    private int fileCount;
    private int folderCount;
    private long totalSize;

    public FileCountTask(FileSystem fileSystem, List<FileItem> items, boolean recycleBin, ProgressListener listener) {
        super(Priority.NORMAL);
        this.fileSystem = fileSystem;
        this.items = items;
        this.recycleBin = recycleBin;
        this.listener = listener;
        // Held from construction until onPostExecute or onCancelled releases it, so the source is
        // not dropped while counting.
        fileSystem.acquire();
    }

    @Override
    protected Void doInBackground(Void... params) {
        // 0 makes the first item popped report at once; later reports wait 200 ms.
        long reported = 0;
        for (FileItem item : items) {
            CountResult result = new CountResult();
            // An explicit stack rather than recursion, so deep trees do not grow the call stack.
            Stack<FileItem> stack = new Stack<FileItem>();
            stack.push(item);
            while (!stack.isEmpty()) {
                if (isCancelled()) {
                    return null;
                }
                FileItem file = stack.pop();
                if (file.isDirectory()) {
                    // The given folder is not counted itself, only what it holds.
                    if (file != item) {
                        result.folders++;
                    }
                    try {
                        List<FileItem> children = fileSystem.listChildren(file);
                        if (children != null) {
                            for (FileItem child : children) {
                                // Recycled children are skipped only when counting for the recycle
                                // bin.
                                if (!(recycleBin && RecycleBin.isRecycledItem(child))) {
                                    stack.push(child);
                                }
                            }
                        }
                    } catch (StorageException e) {
                        // a folder that cannot be listed counts as empty
                    }
                } else {
                    result.files++;
                    result.bytes += file.getSize();
                }
                long now = SystemClock.uptimeMillis();
                // At most one progress report per 200 ms of uptime.
                if (now - reported >= 200L) {
                    reported = now;
                    // The fields hold only finished items, so the current item's partial counts
                    // are added in.
                    publishProgress((long) (fileCount + result.files), (long) (folderCount + result.folders),
                            totalSize + result.bytes);
                }
            }
            fileCount += result.files;
            folderCount += result.folders;
            totalSize += result.bytes;
            // Two given items with the same unique key share one entry; the later result replaces
            // the earlier.
            results.put(item.getUniqueKey(), result);
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        // Updates still queued when the task is cancelled are dropped.
        if (!isCancelled()) {
            // Counts travel as Long through publishProgress and are narrowed back to int here.
            listener.onProgress(values[0].intValue(), values[1].intValue(), values[2]);
        }
    }

    @Override
    protected void onPostExecute(Void result) {
        fileSystem.release();
        // A final report, since throttling may have skipped the last counts.
        listener.onProgress(fileCount, folderCount, totalSize);
        listener.onComplete(fileCount, folderCount, totalSize, results);
    }

    @Override
    protected void onCancelled(Void result) {
        fileSystem.release();
    }
}
