/*
 * Deletes a list of items on one FileSystem from a background PriorityAsyncTask, counting results
 * in the progress and then setting SUCCESS or FAILURE by comparing the success count with an
 * expected total. When the storage supports directory delete (directMode), each target is removed
 * with one storage call and counted once. Otherwise DeleteTask walks each tree itself with an
 * explicit stack, deleting contents before their directory and counting only files. The
 * constructor acquires the storage, start() sets the progress totals and launches the task, and
 * releaseSources releases the storage. After each target its matching index file is deleted, and
 * the recycle bin can be cleared when nothing failed.
 */
package com.manager.smart.task;

import android.os.Build;
import android.os.SystemClock;

import com.manager.smart.Analytics;
import com.manager.smart.StorageLocation2;
import com.manager.smart.error.CancelledException;
import com.manager.smart.error.StorageException;
import com.manager.smart.smb.FileItem;
import com.manager.smart.smb.FileSystem;
import com.manager.smart.smb.FileUtils;
import com.manager.smart.smb.LocalFileInfo;
import com.manager.smart.smb.RecycleBin;
import com.manager.smart.storage.FeatureFlags;
import com.manager.smart.task.Command.CommandListener;
import com.manager.smart.task.Command.CommandResult;
import com.manager.smart.task.TransferStats.ItemResult;
import com.manager.smart.util.PriorityAsyncTask;
import com.smart.file.manager.commander.R;
import com.sylalor.commons.reporter.Reporter;

import java.util.List;
import java.util.Stack;
import java.util.logging.Logger;

import junit.framework.Assert;

public class DeleteOperation extends BaseCommand {

    private static final Logger LOG = Logger.getLogger("FileManager.DeleteOperator");
    private DeleteTask deleteTask;
    private FileSystem storage;
    private List<FileItem> files;
    /**
     * Matched to files by position: after target i is handled, entry i is deleted if i is within
     * this list, so a shorter list leaves the later targets without one.
     */
    private List<FileItem> indexFiles;
    /**
     * Expected number of successful file deletions in walk mode, supplied by the caller. It
     * becomes the progress item total and is the figure onComplete compares successes against; the
     * walk never counts directories.
     */
    private int fileCount;

    private long totalSize;
    /**
     * Set from the background task as each item starts and read by getTargetName; null before the
     * first item.
     */
    private FileItem currentFile;
    /**
     * Fixed in the constructor from storage.supportsDirectoryDelete(). It picks between one
     * storage call per target and the stack walk, and which total start() and onComplete use.
     */
    private boolean directMode;
    private boolean skipHidden;
    private boolean emptyRecycleBin;
    /**
     * Last non-zero errorCodeOf value from a failed file deletion, 0 if none; getErrorMessage maps
     * it to a message resource.
     */
    int errorCode;


    /**
     * Stack entry for the walk. visited marks a directory whose children were already pushed, so
     * its next pop deletes it.
     */
    static class DeleteNode {

        FileItem file;

        boolean visited;

        DeleteNode(FileItem file) {
            this.file = file;
            this.visited = false;
        }
    }

    private class DeleteTask extends PriorityAsyncTask<Void, Void, Integer> {

        /**
         * Holds the SystemClock.uptimeMillis value of the last throttled notifyProgress(false)
         * call; it starts at 0, so the first finished item always notifies.
         */
        long bytesReported;

        public DeleteTask() {
            super(PriorityAsyncTask.Priority.NORMAL);
        }

        /**
         * Deletes a directory tree, or a single file, depth-first without recursion. A directory
         * is pushed back onto the LIFO stack before its children, so every child is popped and
         * handled before the directory's second pop. For example, a/ holding b.txt: pop a (push a
         * as visited, push b.txt), pop b.txt and delete it, then pop a and delete it. Returns
         * false at the first failed deletion, leaving the rest of the stack untouched, and throws
         * CancelledException when the task is cancelled between items.
         */
        private boolean deleteRecursive(FileItem directory)
                throws StorageException, CancelledException {

            Stack<DeleteNode> stack = new Stack<DeleteNode>();
            stack.push(new DeleteNode(directory));

            FileItem file;
            long size;
            long t;
            DeleteNode node;
            while (stack.size() > 0) {
                if (isCancelled()) {
                    throw new CancelledException();
                }

                node = stack.pop();
                file = node.file;
                // Published before the item is handled, so the progress display names the item in
                // progress.
                currentFile = file;

                if (file.isDirectory()) {
                    // First visit pushes the children; the directory itself is deleted on the second visit.
                    if (node.visited == false) {
                        node.visited = true;
                        stack.push(node);
                        // The directory is deleted on its next pop, whether children is null,
                        // empty or full.
                        List<FileItem> children = storage.listChildren(file);
                        if (children != null && children.size() > 0) {
                            for (FileItem child : children) {
                                // With skipHidden set, children that isRecycledItem accepts
                                // are left out and never deleted.
                                if (skipHidden && RecycleBin.isRecycledItem(child)) {
                                    continue;
                                }
                                stack.push(new DeleteNode(child));
                            }
                        }
                    } else {
                        try {
                            // A failed directory delete adds nothing to the progress counts; only
                            // the false return reports it.
                            storage.deleteFile(file);
                        } catch (StorageException e) {
                            return false;
                        }
                    }
                } else {

                    // Read before deleteFile, so the same value is added whether the delete
                    // succeeds or the file turns out to be gone already.
                    size = file.getSize();
                    try {
                        storage.deleteFile(file);
                        getProgress().addDoneBytes(size);
                        getProgress().addResult(ItemResult.SUCCESS, 1);
                    } catch (StorageException e) {
                        // A failed delete is checked against a fresh lookup: if the file no longer
                        // exists it counts as a success, and if the lookup itself throws, the file
                        // is assumed to still exist and counts as a failure.
                        boolean exist = true;
                        try {
                            exist = storage.getFile(file.getPath()).exists();
                        } catch (StorageException se) {
                            exist = true;
                        }

                        if (exist == true) {
                            int code = errorCodeOf(e);
                            if (code != 0) {
                                errorCode = code;
                            }
                            // Local files on Lollipop and up are reported with the location label
                            // and the root. Codes in the listed set are sent with the code and no
                            // exception; any other code is sent with the exception.
                            if (FileUtils.isLocalFile(file) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                String path = "null";
                                LocalFileInfo lFile = (LocalFileInfo) file;
                                String type = file.getLocation().getLabel();
                                if (lFile.getRoot() != null) {
                                    path = lFile.getRoot().toString();
                                }
                                type = type + ",base:" + path;
                                if (code == 10 || code == 50 || code == 60 || code == 40
                                        || code == 100 || code == 90) {
                                    Reporter.newReport().build().message("DELETE FAILED HAS KNOWN REASON")
                                            .extra(type + "," + code).send();
                                } else {
                                    Reporter.newReport().build().message("DELETE FAILED!")
                                            .exception(e).extra(type).send();
                                }

                            }
                            // The file is counted as failed and the walk stops, so the remaining
                            // stacked items of this target and its directories stay in place.
                            getProgress().addResult(ItemResult.FAILURE, 1);
                            getProgress().addFailedItem(file.getDisplayName());
                            return false;
                        } else {
                            // The file is gone despite the error: this is reported for local files
                            // on Lollipop and up, then counted as done below.
                            if (FileUtils.isLocalFile(file) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                LocalFileInfo lF = (LocalFileInfo) file;
                                Reporter.newReport().build().message("DELETE NOT EXIST!")
                                        .exception(e).extra(String.valueOf(lF.getRoot())).send();
                            }


                        }

                        getProgress().addDoneBytes(size);
                        getProgress().addResult(ItemResult.SUCCESS, 1);
                    }
                }

                // Progress is pushed at most once per 100 ms during a walk; items finishing 40 and
                // 90 ms after the last report send nothing, and one at 130 ms sends.
                t = SystemClock.uptimeMillis();
                if (t - bytesReported >= 100L) {
                    bytesReported = t;
                    notifyProgress(false);
                }
            }
            return true;
        }


        /**
         * Handles targets in order and returns 0 on every path, stopping before the next target
         * once cancelled; the outcome is judged from the progress counts rather than this value.
         */
        @Override
        protected Integer doInBackground(Void... args) {
            FileItem file;
            int i;
            for (i = 0; i < files.size(); i++) {
                file = files.get(i);
                if (isCancelled()) {
                    return 0;
                }
                currentFile = file;

                // The storage removes the whole target in one call; it counts as one item with the
                // target's full size.
                if (directMode == true) {
                    try {
                        storage.deleteRecursive(file);
                        getProgress().addDoneBytes(file.getSize());
                        getProgress().addResult(ItemResult.SUCCESS, 1);
                    } catch (StorageException e) {
                        getProgress().addResult(ItemResult.FAILURE, 1);
                        getProgress().addFailedItem(file.getDisplayName());
                    }
                } else {
                    try {
                        // Failures inside the walk are counted there. A StorageException escaping
                        // it, such as one from listChildren, counts the whole target as one
                        // failure here.
                        deleteRecursive(file);
                    } catch (StorageException e) {
                        e.printStackTrace();
                        getProgress().addResult(ItemResult.FAILURE, 1);
                        getProgress().addFailedItem(file.getDisplayName());
                    } catch (CancelledException e) {
                    }
                }
                // Sent after every target, outside the 100 ms throttle used inside the walk.
                notifyProgress(true);
                // Runs even when the target failed. A failed index delete is only reported and
                // does not change any count.
                if (i < indexFiles.size()) {
                    FileItem indexFile = indexFiles.get(i);
                    try {
                        storage.deleteFile(indexFile);
                    } catch (StorageException e) {
                        Reporter.newReport().build().detail("INDEX FILE DELETE FAILED").send();
                    }
                }
            }

            // The bin is cleared only when no item failed. The assertion requires the storage root
            // to be of type RECYCLE_BIN before clearing it.
            if (emptyRecycleBin && getProgress().getFailureCount() == 0) {
                Assert.assertTrue(storage.getRoot().getType() == StorageLocation2.RECYCLE_BIN);
                RecycleBin.clearRecycleBin(storage.getRoot());
            }

            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            complete();
        }

        @Override
        protected void onCancelled(Integer result) {
            // Ends the command with finish() instead of complete(); the CANCELLED result is set by
            // onCancel.
            finish();
        }
    }

    /**
     * The target and index lists are kept by reference. fileCount and totalSize come from the
     * caller and become the progress totals in walk mode.
     */
    public DeleteOperation(CommandListener listener, FileSystem storage, List<FileItem> targets, List<FileItem> indexFiles, int fileCount, long totalSize, boolean skipHidden, boolean emptyRecycleBin) {
        super(listener);
        this.storage = storage;
        this.files = targets;
        this.indexFiles = indexFiles;
        this.fileCount = fileCount;
        this.totalSize = totalSize;
        this.directMode = this.storage.supportsDirectoryDelete();
        this.skipHidden = skipHidden;
        this.emptyRecycleBin = emptyRecycleBin;
        // Held until releaseSources, like the other commands' storages.
        this.storage.acquire();
        this.storage.startPendingScans();
        addAffectedItem(this.storage.getRoot());
    }

    @Override
    public String getSourceName() {
        return "";
    }

    @Override
    public String getTargetName() {
        return currentFile == null ? "" : currentFile.getPath();
    }

    @Override
    public String getDisplayTargetName() {
        return getDisplayTargetText();
    }

    /**
     * Uses count-based progress with totalSize bytes. The item total is the number of targets in
     * direct mode and fileCount in walk mode, which is the same figure onComplete compares
     * successes against.
     */
    @Override
    public void start() {
        attachService();
        getProgress().setCountMode(true);
        if (directMode == true) {
            getProgress().setTotalBytes(totalSize);
            getProgress().setTotalCount(files.size());
        } else {
            getProgress().setTotalBytes(totalSize);
            getProgress().setTotalCount(fileCount);
        }

        detachService();

        deleteTask = new DeleteTask();
        deleteTask.executeParallel();
    }

    @Override
    public int getCommandType() {
        return 7;
    }

    @Override
    public String getProgressText() {
        return getContext().getString(R.string.progress_deleting);
    }

    /**
     * On SUCCESS it names the single target when there is exactly one, or gives a plural count of
     * targets, not of deleted files. If the result matches none of the cases it returns null.
     */
    @Override
    public String getResultMessage() {
        String msg = null;
        switch (getResult()) {
            case SUCCESS:
                final int count = files.size();
                if (count == 1) {
                    String name = files.get(0).getDisplayName();
                    msg = getContext().getResources().getString(
                            R.string.msg_deleted_single_item, name);
                } else {
                    msg = getContext().getResources().getQuantityString(
                            R.plurals.msg_deleted_items_plurals, count, count);
                }
                break;
            case FAILURE:
                msg = getContext().getString(R.string.msg_delete_failed);
                break;
            case CANCELLED:
                msg = getContext().getString(R.string.cancelled);
                break;
        }
        return msg;
    }

    /**
     * Only FAILURE produces text. On KitKat with SD card storage this is a fixed SD card message;
     * otherwise it is the resource that errorMessageRes gives for errorCode, or an empty string
     * when that resource is 0.
     */
    @Override
    protected String getErrorMessage() {
        String msg = "";
        switch (getResult()) {
            case FAILURE:
                if (FeatureFlags.isKitKat() && storage.getLocation() == StorageLocation2.SDCARD) {
                    msg = getContext().getResources().getString(R.string.error_kitkat_sdcard);
                } else {
                    int resId = errorMessageRes(errorCode);
                    if (resId != 0) {
                        msg = getContext().getResources().getString(resId);
                    } else {
                        msg = "";
                    }
                }
                break;
        }
        return msg;
    }

    @Override
    public void recordResult() {
        // Sends the outcome, the storage location label and the progress stats under the command
        // name file_delete.
        String result = Analytics.OperationStatus.fromResult(getResult());
        Analytics.tracker()
                .param("command", "file_delete")
                .param("result", result)
                .param("loc", storage.getLocation().getLabel())
                .params(getProgress().getStats())
                .send();
    }

    @Override
    protected void onCancel() {
        // If the task was running, its onCancelled calls finish(); otherwise finish() is
        // called here so the command still ends.
        boolean wasRunning = isRunning(deleteTask);
        if (wasRunning) {
            deleteTask.cancel();
        }
        setResult(CommandResult.CANCELLED);
        notifyStopped();
        if (wasRunning == false) {
            finish();
        }
    }

    @Override
    public void releaseSources() {
        storage.release();
    }

    /**
     * Success means the success count equals the expected total: files.size() in direct mode,
     * fileCount in walk mode. For example, fileCount 5 with 4 successes gives FAILURE, and an
     * empty target list in direct mode gives SUCCESS (0 == 0).
     */
    @Override
    protected void onComplete() {
        boolean success = true;
        if (directMode == true) {
            if (getProgress().getSuccessCount() != files.size()) {
                success = false;
            }
        } else {
            if (getProgress().getSuccessCount() != fileCount) {
                success = false;
            }
        }
        if (success == true) {
            setResult(CommandResult.SUCCESS);
        } else {
            setResult(CommandResult.FAILURE);
        }
        notifyCompleted();
        finish();
    }
}
