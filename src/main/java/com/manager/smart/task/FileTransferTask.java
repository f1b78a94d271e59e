/*
 * Copies or moves a list of files and folders from one storage to another as a cancellable command
 * that runs in two background stages. The scan stage queues the selected items, sets the progress
 * totals and records file counts and byte totals for each folder, keyed by location URI. The
 * transfer stage pops items from that shared queue and resolves a target path for each one. It
 * then transfers a file, moves a whole folder in one call, or creates the folder and queues its
 * children. On a conflict the run stops with a non-zero code, a dialog asks the user, and a new
 * run applies the choice to the same item before it continues with the queue.
 */
package com.manager.smart.task;

import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.manager.smart.Analytics;
import com.manager.smart.AppLogger;
import com.manager.smart.StorageLocation2;
import com.manager.smart.dialog.FileConflictDialog;
import com.manager.smart.error.CancelledException;
import com.manager.smart.error.StorageException;
import com.manager.smart.smb.FileItem;
import com.manager.smart.smb.FileSystem;
import com.manager.smart.smb.FileUtils;
import com.manager.smart.smb.PathUtils;
import com.manager.smart.smb.SortOrder;
import com.manager.smart.smb.StoragePath;
import com.manager.smart.storage.FeatureFlags;
import com.manager.smart.util.Cancelable;
import com.manager.smart.util.PriorityAsyncTask;
import com.sylalor.commons.reporter.Reporter;
import com.smart.file.manager.commander.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;
import java.util.logging.Logger;

import junit.framework.Assert;

/**
 * Both storages stay acquired from construction until releaseSources. The queue and map fields
 * below are created by the scan stage and then read by transfer runs, which are started one at a
 * time from callbacks.
 */
public class FileTransferTask extends BaseCommand {

    private static final Logger LOG = AppLogger.getLogger(FileTransferTask.class);

    /**
     * Maps a source folder to the target folder its contents must go to when that differs from the
     * computed path, such as a uniquely renamed copy or a sanitized folder name.
     */
    private static class PathPair {
        String sourcePath;
        String targetPath;

        PathPair(String sourcePath, String targetPath) {
            this.sourcePath = sourcePath;
            this.targetPath = targetPath;
        }
    }

    /**
     * Per-folder scan totals: count and totalBytes cover only the folder's direct files, and
     * childPaths holds the location URIs of its subfolders, so accumulateSize must follow them to
     * total a whole subtree.
     */
    static class SizeTotals {
        int count;
        long totalBytes;
        ArrayList<String> childPaths = new ArrayList<String>();

        void reset() {
            this.count = 0;
            this.totalBytes = 0;
            this.childPaths.clear();
        }
    }

    private class ScanTask extends PriorityAsyncTask<Void, Void, Void> {

        public ScanTask() {
            super(Priority.NORMAL);
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Fresh collections on each scan. The transfer runs read them, so a transfer starts
            // only from onPostExecute, through completeTask.
            sizeByPath = new HashMap<String, SizeTotals>();
            pendingFiles = new LinkedList<FileItem>();
            pathMappings = new LinkedList<PathPair>();
            targetNames = new HashMap<String, String>();

            try {
                for (FileItem source : sourceFiles) {
                    // offer appends to the tail, so selected items are popped in selection order,
                    // while children pushed to the head during transfer are handled before the
                    // next selected item.
                    pendingFiles.offer(source);
                    // Each selected item records its original parent folder; resolveTargetName
                    // swaps that prefix for the destination, and copyChildren passes the entry
                    // down to each child.
                    targetNames.put(source.getPath(), source.getParentPath());
                    // A CancelledException from scanTree ends the loop over the selection and is
                    // swallowed here.
                    scanTree(sourceStorage, source, sizeByPath, this);
                }
            } catch (CancelledException e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            detachService();
            completeTask();
        }

        @Override
        protected void onCancelled(Void result) {
            finish();
        }
    }

    /**
     * One transfer run. pendingAction and chosenAction carry a user's conflict choice, which is
     * applied to sourceRoot and targetRoot before any further item is popped.
     */
    private class TransferTask extends PriorityAsyncTask<Void, Void, Integer> {
        boolean pendingAction;
        int chosenAction;

        public TransferTask() {
            this(false, 0);
        }

        public TransferTask(boolean pendingAction, int chosenAction) {
            super(Priority.NORMAL);
            this.pendingAction = pendingAction;
            this.chosenAction = chosenAction;
        }

        /**
         * True when source and destination share one storage or are both local files; only then do
         * the nested-folder and same-folder checks in doInBackground apply.
         */
        boolean canRenameInPlace(FileItem source, FileItem target) {

            if (FileUtils.isSameStorage(source, target)) {
                return true;
            }
            if (FileUtils.isLocalFile(source) && FileUtils.isLocalFile(target)) {
                return true;
            }

            return false;
        }

        /**
         * True when a folder would be placed into itself, meaning the destination is the folder or
         * lies below it. For example, source /a with destination /a/b gives true, and a plain file
         * never does.
         */
        boolean isNestedInto(FileItem source, FileItem target) {
            return source.isDirectory()
                    &&
                    (PathUtils.isSamePath(target.getPath(), source.getPath())
                            || PathUtils.isSubdirectory(source.getPath(), target.getPath()));
        }

        /**
         * True only for a move whose target does not exist yet and whose source storage can move
         * the folder directly, so the folder goes in one moveDirectory call. Otherwise the folder
         * is recreated and its children are queued one by one.
         */
        boolean shouldMergeFolder(FileItem source, FileItem target) {
            if (FileTransferTask.this.isMove
                    && FileUtils.canTransfer(target, source)
                    && FileTransferTask.this.sourceStorage.isDirectMoveSupported(source)) {
                if (!target.exists()) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Queues the folder's children at the head of pendingFiles and passes on the folder's
         * targetNames entry, so they are handled next, depth first. For the thumbnail folder
         * during a move, the scanned thumbnail totals come off the progress totals and each child
         * is rescanned to add its current size back.
         */
        private void copyChildren(FileSystem fs, FileItem sourceFile) {
            if (sourceFile == null || !sourceFile.isDirectory()) {
                return;
            }
            try {
                boolean isThumbnailDir = false;
                if (thumbnailCount != 0 && isThumbnailDirectory(sourceFile)) {
                    getProgress().setTotalCount(getProgress().getTotalCount() - thumbnailCount);
                    getProgress().setTotalBytes(getProgress().getTotalBytes() - thumbnailBytes);
                    isThumbnailDir = true;
                }
                // Each child is pushed to the head in turn, so they come off the queue in the
                // reverse of the DateDown order.
                for (FileItem file : FileUtils.sortFiles(fs.listFiles(sourceFile), SortOrder.fromName("DateDown"))) {
                    if (isThumbnailDir) {
                        try {
                            scanTree(fs, file, sizeByPath, FileTransferTask.neverCancelled);
                        } catch (CancelledException e) {
                        }
                    }
                    pendingFiles.push(file);
                    String targetSubName = targetNames.get(sourceFile.getPath());
                    if (!TextUtils.isEmpty(targetSubName)) {
                        targetNames.put(file.getPath(), targetSubName);
                    }
                }
            } catch (StorageException e) {
                // A listing failure queues no children of this folder, and nothing is counted for
                // it.
                e.printStackTrace();
            }
        }

        /**
         * Sends a folder either to a single whole-folder move or to addSubFile, and a file to
         * transferFile. A StorageException from addSubFile, such as a failed folder creation, is
         * only printed, so that folder's files are never counted and the result falls short of the
         * total count.
         */
        void transferEntry(FileItem sourceFile, FileItem targetFile) {
            try {
                notifyProgress(true);
                if (sourceFile.isDirectory()) {
                    if (shouldMergeFolder(sourceFile, targetFile)) {
                        transferDirectory(sourceFile, targetFile, this);
                    } else {
                        addSubFile(sourceFile, targetFile);
                    }
                } else {
                    transferFile(sourceFile, targetFile, this);
                }
            } catch (StorageException e) {
                e.printStackTrace();
            }
        }

        /**
         * Moves the folder in one call and records one result for all files the scan found under
         * it. For example, a folder scanned with 12 files adds 12 successes or 12 failures. A
         * cancel inside the move counts as a failure.
         */
        private boolean transferDirectory(FileItem sourceFile, FileItem targetPath,
                Cancelable canceller) {
            Assert.assertTrue(sourceFile.isDirectory());

            boolean success = true;
            try {
                sourceStorage.moveDirectory(sourceFile, targetPath, canceller, null);
            } catch (StorageException e) {
                success = false;
            } catch (CancelledException e) {
                success = false;
            }

            int fileCount = countItems(sourceFile.getLocationUri());
            if (success) {
                getProgress().addResult(TransferStats.ItemResult.SUCCESS, fileCount);
            } else {
                getProgress().addResult(TransferStats.ItemResult.FAILURE, fileCount);
                getProgress().addFailedItem(targetPath.getName());
            }
            return success;
        }

        /**
         * Recreates the source folder at the target when it is missing, then queues its children
         * so they are transferred one by one.
         */
        private void addSubFile(FileItem sourceFile, FileItem targetFile) throws StorageException {
            if (!targetFile.exists()) {

                // A false result throws, so no child of this folder is queued.
                if (!targetStorage.createFolder(targetFile.getPath(), false)) {
                    throw new StorageException("Could not create folder in addSubFiles");
                }

                // On removable storage a folder whose name is not a valid file name may not be
                // found under its own path. If it is found under the sanitized name instead, a
                // mapping sends every child there.
                if (StorageLocation2.isRemovableSource(targetFile.getLocation())) {
                    String targetName = targetFile.getName();
                    if (!PathUtils.isValidFileName(targetName)
                            && !targetStorage.getFile(targetFile.getPath()).exists()) {
                        String alternativeTargetPath = PathUtils.joinPath(targetFile.getParentPath(),
                                PathUtils.sanitizeFileName(targetName));
                        FileItem alternativeTargetFile = targetStorage
                                .getFile(alternativeTargetPath);
                        if (alternativeTargetFile.exists()) {
                            addPathMapping(sourceFile.getPath(), alternativeTargetFile.getPath());
                        }
                    }
                }
                // Kept only for the diagnostic report of a missing parent in transferFile.
                lastFolderPath = targetFile.getPath();
            }

            copyChildren(sourceStorage, sourceFile);

            // Inserting at the front puts deeper folders ahead of their parents, since a child
            // folder is recorded after its parent; cleanupAddedFolders can then delete a child
            // before it checks whether the parent is empty.
            if (FileTransferTask.this.isMove) {
                if (addedFiles == null) {
                    addedFiles = new ArrayList<FileItem>();
                }
                addedFiles.add(0, sourceFile);
            }
        }

        private void transferFile(FileItem sourceFile, FileItem targetFile, Cancelable canceller) {

            boolean success = false;
            try {
                if (FileTransferTask.this.isMove) {

                    // During a move with thumbnails counted, a thumbnail file that is already gone
                    // from the source is counted as skipped instead of failed.
                    if (thumbnailCount != 0 && isThumbnailTarget(sourceFile)
                            && !sourceFile.exists()) {

                        getProgress().addResult(TransferStats.ItemResult.SKIPPED, 1);
                        LOG.fine("Thumbnail file skipped!!");
                        return;
                    }

                    // A fresh listener per file, since it reports the difference from its own last
                    // call.
                    success = sourceStorage.moveFile(sourceFile, targetStorage, targetFile,
                            canceller, new ProgressListener());
                } else {

                    success = sourceStorage.copyFile(sourceFile, targetStorage, targetFile,
                            canceller, new ProgressListener());
                }
            } catch (CancelledException e) {
                // cancelled inside the file, as transferDirectory: it counts as not done
            } catch (StorageException e) {
                // A non-zero code is kept for getErrorMessage; zero leaves any earlier code in
                // place.
                int errorCode = errorCodeOf(e);
                if (errorCode != 0) {
                    FileTransferTask.this.errorCode = errorCode;
                }
                e.printStackTrace();

                // Reports are sent only on API level 21 and higher. The detail gives the storage
                // path of both ends, or says which of them is null.
                if (Build.VERSION.SDK_INT >= 21) {
                    String sourceMsg = "";
                    String targetMsg = "";
                    if (sourceFile != null) {
                        sourceMsg += "sourceLocation : " + sourceFile.getStoragePath();
                    } else {
                        sourceMsg += "sourceFile null";
                    }

                    if (targetFile != null) {
                        targetMsg = sourceMsg + "," + "targetLocation : " + targetFile.getStoragePath();
                    } else {
                        targetMsg = sourceMsg + "," + "targetFile null";
                    }

                    // These codes are reported under one shared title, with the code appended.
                    if (errorCode == 10
                            || errorCode == 50
                            || errorCode == 60
                            || errorCode == 70
                            || errorCode == 40
                            || errorCode == 80
                            || errorCode == 100
                            || errorCode == 30
                            || errorCode == 90) {

                        Reporter.newReport().important().error("PASTE FAILED HAS KNOWN REASON")
                                .detail(targetMsg + "," + errorCode).send();
                    } else if (e.getMessage() != null
                            && e.getMessage().contains("CreateDocument Parent not exists")) {
                        // A missing parent is marked with code 40 when the target's name or its
                        // parent's name is not a valid file name. Otherwise the path context,
                        // including the last created folder and the item's original parent, is
                        // reported.
                        String targetSubName = targetNames.get(sourceFile.getPath());
                        if (targetFile != null
                                && (!PathUtils.isValidFileName(targetFile.getName()) || !PathUtils
                                        .isValidFileName(PathUtils.getFileName(targetFile.getParentPath())))) {
                            FileTransferTask.this.errorCode = 40;
                        } else {
                            try {
                                StringBuilder errMessage = new StringBuilder();
                                errMessage.append("target:" + FileTransferTask.this.targetFile.getPath());
                                errMessage.append(",");
                                errMessage.append("currentTarget:" + targetFile.getPath());
                                errMessage.append(",");
                                errMessage.append("lastCreatedFolder:" + lastFolderPath);
                                errMessage.append(",");
                                errMessage.append("currentSource:" + sourceFile.getPath());
                                errMessage.append(",");
                                errMessage.append("sourceParent:" + targetSubName);
                                Reporter.newReport().important().error("PASTE FAILED NO PARENT")
                                        .detail(errMessage.toString()).send();
                            } catch (Exception E) {
                            }

                        }
                    } else if (e.getMessage() != null && e.getMessage().contains("EIO")) {
                    } else {
                        // Messages containing EIO match the empty branch above and send nothing;
                        // every other error is reported together with the exception.
                        Reporter.newReport().important().error("PASTE FAILED").exception(e)
                                .detail(targetMsg).send();
                    }

                }

            }

            // Each file counts once. A cancel or an exception leaves success false, so it counts
            // as a failure.
            if (success) {
                getProgress().addResult(TransferStats.ItemResult.SUCCESS, 1);
            } else {
                getProgress().addResult(TransferStats.ItemResult.FAILURE, 1);
                getProgress().addFailedItem(targetFile.getName());

            }

        }

        /**
         * Returns false when no folder was recorded. Each recorded source folder is deleted only
         * if it has no children, so a folder still holding a file whose move failed or was skipped
         * stays.
         */
        private boolean cleanupAddedFolders() {

            if (addedFiles == null) {
                return false;
            } else {
                for (FileItem file : addedFiles) {
                    try {
                        List<FileItem> childs = sourceStorage.listChildren(file);
                        if (childs.size() == 0) {
                            sourceStorage.deleteFile(file);
                        }
                    } catch (StorageException e) {
                        e.printStackTrace();
                    }
                }
                addedFiles.clear();
                return true;
            }
        }

        /**
         * Applies a conflict choice to one item: 2 skips it, counting every scanned file beneath a
         * folder; 3 transfers it under a unique name beside the target; 4 overwrites it. Any other
         * value does nothing, and the item adds no result.
         */
        private void handleAction(FileItem sourceFile, FileItem targetFile, int action) {
            switch (action) {
                case 2:
                    int count = 1;
                    if (sourceFile.isDirectory()) {
                        count = countItems(sourceFile.getLocationUri());
                    }
                    getProgress().addResult(TransferStats.ItemResult.SKIPPED, count);
                    break;
                case 3:
                    try {
                        // The folder mapping is added before transferEntry queues the children, so
                        // they later resolve under the new name instead of the conflicting one.
                        FileItem renamed = targetStorage.makeUniqueFile(targetFile);
                        setTargetRoot(renamed);
                        if (sourceFile.isDirectory()) {
                            addPathMapping(sourceFile.getPath(), renamed.getPath());
                        }
                        transferEntry(sourceFile, renamed);
                    } catch (StorageException e) {
                        e.printStackTrace();
                    }
                    break;
                case 4:
                    try {
                        // Overwrite deletes the existing file first (a folder is merged into) and
                        // looks the target up again, as its cached state still says it exists.
                        if (!targetFile.isDirectory()) {
                            targetStorage.deleteFile(targetFile);
                            targetFile = targetStorage.getFile(targetFile.getPath());
                        }
                    } catch (StorageException e) {
                        e.printStackTrace();
                    }
                    transferEntry(sourceFile, targetFile);
                    break;
            }
        }

        /**
         * Handles items until the queue empties or a conflict needs a choice. Returns 3 when a
         * folder would go into itself, 4 when a move targets the item's own folder, 1 when the
         * target exists as the same kind, and 2 when it exists as the other kind. Before any
         * non-zero return, sourceRoot and targetRoot name the item that stopped the run.
         */
        @Override
        protected Integer doInBackground(Void... params) {
            while (!isCancelled()) {
                // The pending choice is used once, on the item that stopped the previous run.
                if (pendingAction) {
                    pendingAction = false;
                    handleAction(sourceRoot, targetRoot, chosenAction);
                } else {

                    // pop takes the head of the queue. It is reached only with items queued, since
                    // a run starts only when items remain and the loop breaks once the queue
                    // empties.
                    FileItem sourceFile = pendingFiles.pop();
                    setSourceRoot(sourceFile);

                    FileItem targetFile = null;
                    String targetPath = null;
                    boolean illegalPath = false;

                    String sourcePath = sourceFile.getPath();
                    // A path that is not normalized, or the storage root itself, is reported and
                    // then counted as a failure with code 40 instead of being transferred.
                    if (!PathUtils.isNormalizedPath(sourcePath)) {
                        if (sourcePath.endsWith("/")) {
                            String parentPath = sourceFile.getParentPath();
                            String fileName = sourceFile.getName();
                            Reporter.newReport()
                                    .warning("Illegal File Path 1")
                                    .detail(FileTransferTask.this.sourceStorage.getRoot()
                                            .toString() +
                                            ",parent=" + parentPath +
                                            ",path=" + sourcePath +
                                            ",name=" + fileName).send();
                        } else {
                            Reporter.newReport()
                                    .warning("Illegal File Path 2")
                                    .detail("loc=" + FileTransferTask.this.sourceStorage.getRoot().toString()
                                            + ",path="
                                            + sourcePath).send();
                        }
                        illegalPath = true;
                    } else if ("/".equals(sourcePath)) {
                        Reporter.newReport()
                                .error("!!ROOTSRC")
                                .detail(FileTransferTask.this.sourceStorage.getRoot().toString()).send();
                        illegalPath = true;
                    }

                    StorageException e = null;
                    if (!illegalPath) {

                        // A mapping from a renamed or sanitized parent folder takes precedence
                        // over the path computed from targetNames.
                        targetPath = findPathMapping(sourceFile.getPath());
                        if (TextUtils.isEmpty(targetPath)) {
                            targetPath = resolveTargetName(sourceFile, FileTransferTask.this.targetFile);
                        }
                        try {
                            targetFile = targetStorage.getFile(targetPath);
                            setTargetRoot(targetFile);
                        } catch (StorageException e1) {
                            e1.printStackTrace();
                            e = e1;
                        }
                    }

                    // With no target, the item counts as a failure, and for a folder so does every
                    // scanned file under it.
                    if (targetFile == null) {

                        if (e != null) {
                            int errorCode = errorCodeOf(e);
                            if (errorCode != 0) {
                                FileTransferTask.this.errorCode = errorCode;
                            }
                        }

                        if (illegalPath) {
                            FileTransferTask.this.errorCode = 40;
                        } else {
                            if (e == null) {
                                Reporter.newReport()
                                        .error("CTNUL2")
                                        .detail(targetStorage.getRoot().toString() + ":"
                                                + targetPath).send();
                            }
                        }
                        int count = 1;
                        if (sourceFile.isDirectory()) {
                            count = countItems(sourceFile.getLocationUri());
                        }
                        getProgress().addResult(TransferStats.ItemResult.FAILURE, count);
                        getProgress().addFailedItem(sourceFile.getName());
                    } else {
                        notifyProgress(true);
                        // A folder pasted into itself or into its own subtree stops the run with
                        // code 3.
                        if (canRenameInPlace(sourceFile, FileTransferTask.this.targetFile)
                                &&
                                isNestedInto(sourceFile, FileTransferTask.this.targetFile)) {
                            return 3;
                        }

                        // When pasting into the item's current folder, a move stops with code 4
                        // and a copy goes to a unique name at once.
                        if (canRenameInPlace(sourceFile, FileTransferTask.this.targetFile)
                                && PathUtils.isSamePath(FileTransferTask.this.targetFile.getPath(),
                                        sourceFile.getParentPath())) {
                            if (FileTransferTask.this.isMove) {
                                return 4;
                            }
                            handleAction(sourceFile, targetFile, 3);
                        } else {
                            // An existing target of the same kind uses the remembered choice when
                            // the user asked to apply it to all, and stops with code 1 otherwise.
                            // A file against a folder, or the reverse, stops with code 2.
                            if (targetFile.exists()) {
                                if (sourceFile.isDirectory() == targetFile.isDirectory()) {
                                    if (applyToAll) {
                                        handleAction(sourceFile, targetFile, FileTransferTask.this.chosenAction);
                                    } else {
                                        return 1;
                                    }
                                } else {
                                    return 2;
                                }
                            } else {
                                transferEntry(sourceFile, targetFile);
                            }
                        }
                    }
                }

                if (pendingFiles.isEmpty()) {
                    break;
                }
            }

            // Reached when the queue empties or the run is cancelled; a non-zero return skips it.
            // Either way, emptied source folders of a move are removed.
            cleanupAddedFolders();
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Zero goes to completeTask, which completes the command or starts another run if
            // items remain. Any other value opens the conflict dialog for sourceRoot.
            int intResult = result;
            if (intResult == 0) {
                completeTask();
            } else {
                showErrorDialog(sourceRoot, intResult);
            }
        }

        @Override
        protected void onCancelled(Integer result) {
            finish();
        }
    }

    private List<FileItem> sourceFiles;
    private FileSystem sourceStorage;
    private FileSystem targetStorage;
    private FileItem targetFile;

    /**
     * Work queue shared by all stages: selected items are appended at the tail, and children are
     * pushed and items popped at the head.
     */
    private LinkedList<FileItem> pendingFiles;
    /**
     * Scan totals per folder, keyed by location URI; filled by scanTree and read by
     * accumulateSize.
     */
    private HashMap<String, SizeTotals> sizeByPath;
    /**
     * Source folders of a move that were recreated at the target, deepest first, kept for deletion
     * once empty.
     */
    private List<FileItem> addedFiles;
    /**
     * Reused by countItems, which is synchronized because of this shared instance.
     */
    private SizeTotals sizeScratch = new SizeTotals();
    /**
     * Overrides from a source folder to a target folder, newest first; findPathMapping takes the
     * first match.
     */
    private LinkedList<PathPair> pathMappings;
    private ScanTask scanTask;
    private TransferTask transferTask;
    private String targetLabel;
    private String sourceLabel;
    /**
     * Last non-zero code from errorCodeOf, or 40 for an illegal path or a missing parent with an
     * invalid name; getErrorMessage reads it.
     */
    private int errorCode;
    /**
     * The item being handled, set before each conflict check; a resumed run applies the user's
     * choice to this pair.
     */
    private FileItem sourceRoot;
    private FileItem targetRoot;
    private FileConflictDialog progressDialog;
    /**
     * Set from the conflict dialog. While it is true, later same-kind conflicts use chosenAction
     * without asking.
     */
    private boolean applyToAll;
    private int chosenAction;
    private boolean isMove;
    /**
     * Used for the rescans of thumbnail folders during transfer, so a cancel does not stop them.
     */
    private static final Cancelable neverCancelled = new Cancelable() {

        @Override
        public boolean isCancelled() {
            return false;
        }
    };

    /**
     * Totals of the thumbnail folder found by the scan of a move, and zero otherwise; copyChildren
     * and transferFile act on them only when the count is non-zero.
     */
    private int thumbnailCount;
    private long thumbnailBytes;
    private String lastFolderPath;
    /**
     * Maps a source path to the parent folder of the selected item it came from.
     */
    private HashMap<String, String> targetNames;

    public FileTransferTask(Command.CommandListener cmdListener, List<FileItem> files,
            FileSystem sourceStorage, FileSystem targetStorage, FileItem targetFile,
            boolean isMove) {
        super(cmdListener);

        sourceFiles = files;
        this.sourceStorage = sourceStorage;
        this.targetStorage = targetStorage;
        this.targetFile = targetFile;
        this.isMove = isMove;

        this.sourceStorage.acquire();
        this.targetStorage.acquire();
        // Both storages are affected by the paste, and are acquired here and released in
        // releaseSources.
        addAffectedItem(this.sourceStorage.getRoot());
        addAffectedItem(this.targetStorage.getRoot());
    }

    /**
     * Must run before anything else: it creates the scan stage, whose completion leads to the
     * transfer runs.
     */
    @Override
    public void start() {
        attachService();
        targetLabel = targetFile.getLocation().getLabel();
        // The source label comes from the first selected item only, or is "-" for an empty
        // selection.
        if (sourceFiles != null && sourceFiles.size() > 0) {
            sourceLabel = sourceFiles.get(0).getLocation().getLabel();
        } else {
            sourceLabel = "-";
        }
        scanTask = new ScanTask();
        scanTask.executeParallel();
    }

    @Override
    public String getSourceName() {
        // Empty until the first transfer run sets sourceRoot; getTargetName works the same way for
        // targetRoot.
        return sourceRoot == null ? "" : sourceRoot.getPath();
    }

    @Override
    public String getTargetName() {
        return targetRoot == null ? "" : targetRoot.getPath();
    }

    @Override
    public String getDisplayTargetName() {
        return getDisplayTargetText();
    }

    private void setTargetRoot(FileItem targetRoot) {
        this.targetRoot = targetRoot;
    }

    private void setSourceRoot(FileItem sourceRoot) {
        this.sourceRoot = sourceRoot;
    }

    /**
     * Walks the tree below startFile with an explicit stack, adding each file's size and a count
     * of one to the progress totals and storing a SizeTotals for each folder. A single file as
     * startFile adds only its own totals. The cancel flag is checked before each item, and a
     * cancel is thrown as CancelledException.
     */
    private void scanTree(FileSystem fs, FileItem startFile, HashMap<String, SizeTotals> sizeByPath,
            Cancelable canceller) throws CancelledException {
        Stack<FileItem> stack = new Stack<FileItem>();
        boolean thumbnailDetected = false;
        stack.push(startFile);
        while (stack.size() > 0) {
            if (canceller.isCancelled()) {
                throw new CancelledException();
            }
            FileItem file = stack.pop();
            // A null item ends the walk.
            if (file == null) {
                break;
            }
            if (!file.isDirectory()) {
                getProgress().addTotalBytes(file.getSize());
                getProgress().addTotalCount(1);
                continue;
            }
            SizeTotals size = new SizeTotals();
            try {
                List<FileItem> files = fs.listChildren(file);
                if (files != null && files.size() > 0) {
                    for (FileItem child : files) {
                        if (!child.isDirectory()) {
                            long bytes = child.getSize();
                            getProgress().addTotalBytes(bytes);
                            getProgress().addTotalCount(1);
                            size.count += 1;
                            size.totalBytes += bytes;
                        } else {
                            stack.push(child);
                            size.childPaths.add(child.getLocationUri());
                        }
                    }
                }
            } catch (StorageException e) {
                // A folder that cannot be listed is stored with zero totals and no subfolders.
                e.printStackTrace();
            }
            sizeByPath.put(file.getLocationUri(), size);

            if (isThumbnailDirectory(file)) {
                thumbnailDetected = true;
            }
        }

        // For a move that met the thumbnail folder, that folder's subtree totals are kept for
        // copyChildren and transferFile, but only if the folder has an entry from this scan.
        if (this.isMove && thumbnailDetected) {
            String thumbnailTarget = thumbnailDirFor(startFile.getStoragePath());
            if (this.sizeByPath.containsKey(thumbnailTarget)) {
                SizeTotals thumbSize = accumulateSize(thumbnailTarget, null);
                this.thumbnailCount = thumbSize.count;
                this.thumbnailBytes = thumbSize.totalBytes;
                LOG.fine("Thumbnail Detected :" + this.thumbnailCount + "/"
                        + this.thumbnailBytes);
            }
        }
    }

    /**
     * Sums count and bytes over a folder and all its scanned subfolders by following childPaths.
     * For example, a folder with 2 files totalling 10 bytes and one subfolder with 3 files
     * totalling 30 bytes gives 5 files and 40 bytes. A path with no entry gives zero. resultOut is
     * reset and reused when given; otherwise a new object is returned.
     */
    private SizeTotals accumulateSize(String path, SizeTotals resultOut) {
        Stack<SizeTotals> stack = new Stack<SizeTotals>();
        SizeTotals size = sizeByPath.get(path);
        if (resultOut != null) {
            resultOut.reset();
        } else {
            resultOut = new SizeTotals();
        }
        stack.push(size);
        while (stack.size() > 0) {
            SizeTotals node = stack.pop();
            if (node == null) {
                break;
            }
            resultOut.count += node.count;
            resultOut.totalBytes += node.totalBytes;
            for (String key : node.childPaths) {
                SizeTotals childNode = sizeByPath.get(key);
                stack.push(childNode);
            }
        }
        return resultOut;
    }

    /**
     * Number of files under a folder as found by the scan, not as it is now.
     */
    private synchronized int countItems(String path) {
        accumulateSize(path, sizeScratch);
        return sizeScratch.count;
    }

    /**
     * Location URI of /DCIM/.thumbnails under the given storage root, used as a key into
     * sizeByPath.
     */
    private String thumbnailDirFor(StoragePath root) {
        return FileUtils.buildLocationUri(
                root,
                PathUtils.joinRootPath(root, "/DCIM/.thumbnails"));
    }

    /**
     * True only for a local folder whose path below the storage root is exactly /DCIM/.thumbnails;
     * isThumbnailTarget applies the same test to a file's parent folder.
     */
    private boolean isThumbnailDirectory(FileItem file) {
        if (!StorageLocation2.isLocalStorage(file.getLocation())) {
            return false;
        }
        if (!file.isDirectory()) {
            return false;
        }
        return isThumbnailDirPath(file.getStoragePath(), file.getPath());
    }

    private boolean isThumbnailTarget(FileItem file) {
        if (!StorageLocation2.isLocalStorage(file.getLocation())) {
            return false;
        }
        return isThumbnailDirPath(file.getStoragePath(), file.getParentPath());
    }

    private boolean isThumbnailDirPath(StoragePath root, String path) {
        return PathUtils.isSubdirectory(root.getRootPath(), path)
                && "/DCIM/.thumbnails"
                        .equals(PathUtils.extractSubPathExact(root.getRootPath(),
                                path));
    }

    /**
     * Shows the conflict dialog for the item that stopped the run, passing chooseResult on as
     * errCode. The apply-to-all option is offered only for files.
     */
    private void showErrorDialog(FileItem sourceFile, int chooseResult) {
        progressDialog = new FileConflictDialog();

        boolean isDirectory = sourceFile.isDirectory();

        Bundle args = new Bundle();
        args.putString("progressTypeString", getProgressText());
        args.putString("fileName", sourceFile.getName());
        args.putBoolean("isDirectory", isDirectory);
        args.putInt("errCode", chooseResult);
        args.putBoolean("applyToAll", !isDirectory);
        args.putBoolean("directoryRename", false);

        progressDialog.setArguments(args);

        progressDialog
                .setListener(new FileConflictDialog.ConflictChoiceListener() {

                    @Override
                    public void onChoice(int selectedChoice,
                            boolean applyToAll) {
                        // The answer is stored for later conflicts, and a new run starts with
                        // pendingAction set, so the same item is handled first.
                        FileTransferTask.this.applyToAll = applyToAll;
                        chosenAction = selectedChoice;
                        transferTask = new TransferTask(true, selectedChoice);
                        transferTask.executeParallel();

                    }
                });
        getService().showDialog(this, progressDialog);
    }

    /**
     * Called after the scan and after each run that returns zero. With an empty or missing queue
     * the command completes, logging when done bytes differ from the scanned total; otherwise
     * another run starts.
     */
    private void completeTask() {
        if (pendingFiles == null || pendingFiles.isEmpty()) {
            notifyProgress(true);

            if (getProgress().getTotalBytes() != getProgress().getDoneBytes()) {
                LOG.severe("Total : " + getProgress().getTotalBytes() + " != Progress : "
                        + getProgress().getDoneBytes());
            }
            complete();
        } else {
            transferTask = new TransferTask();
            transferTask.executeParallel();
        }
    }

    @Override
    public int getCommandType() {
        // 1 for a move and 0 for a copy.
        return isMove ? 1 : 0;
    }

    @Override
    public String getProgressText() {
        return isMove ? getContext().getString(R.string.progress_moving)
                : getContext().getString(R.string.progress_copying);
    }

    @Override
    public String getResultMessage() {
        String msg = null;
        switch (getResult()) {
            case SUCCESS:
                // A success in which nothing succeeded out of a non-zero total, for example when
                // every file was skipped, gives an empty message.
                if (getProgress().getSuccessCount() == 0 && getProgress().getTotalCount() != 0) {
                    msg = "";
                    break;
                }
                // The message counts the selected items, not the files inside them.
                int nItems = sourceFiles.size();
                if (nItems == 1) {
                    String sourceName = sourceFiles.get(0).getName();
                    msg = isMove ? getContext().getResources().getString(
                            R.string.msg_moved_single_item, sourceName,
                            targetFile.getPath()) : getContext().getResources().getString(
                            R.string.msg_copied_single_item, sourceName, targetFile.getPath());
                } else {
                    msg = isMove ? getContext().getResources().getQuantityString(
                            R.plurals.msg_moved_items_plurals, nItems, nItems,
                            targetFile.getPath()) : getContext().getResources()
                            .getQuantityString(R.plurals.msg_copied_items_plurals, nItems,
                                    nItems, targetFile.getPath());
                }
                break;
            case FAILURE:
                msg = isMove ? getContext().getResources().getString(
                        R.string.msg_move_failed) : getContext().getResources()
                        .getString(R.string.msg_copy_failed);
                break;
            case CANCELLED:
                msg = getContext().getResources()
                        .getString(R.string.cancelled);
                break;

        }
        return msg;
    }

    @Override
    public String getErrorMessage() {
        String msg = "";
        switch (getResult()) {

            case FAILURE:
                if (FeatureFlags.isKitKat()
                        && (targetStorage.getLocation() == StorageLocation2.SDCARD)) {
                    msg = getContext().getResources().getString(R.string.error_kitkat_sdcard);
                    break;
                }
                int resId = errorMessageRes(errorCode);
                if (resId != 0) {
                    msg = getContext().getResources().getString(resId);
                }
                break;

        }
        return msg;
    }

    @Override
    public void recordResult() {
        String commandName = isMove ? "file_move" : "file_copy";
        String result = Analytics.OperationStatus.toName(getResult());

        Analytics.newEvent().put("command", commandName)
                .put("result", result)
                .put("src", sourceLabel)
                .put("tgt", targetLabel)
                .putAll(getProgress()
                        .getStats()).send();
    }

    /**
     * Builds a target path by replacing the item's original parent folder with the destination
     * folder. For example, /data/photos/x.jpg selected from /data and pasted into /backup gives
     * /backup/photos/x.jpg. When the destination is the original parent, the source path itself
     * comes back, which doInBackground treats as pasting into the same folder.
     */
    private String resolveTargetName(FileItem source, FileItem resolvedTarget) {
        // this file could be renamed !!;
        String targetTopPath = resolvedTarget.getPath();
        String sourceTopPath = targetNames.get(source.getPath());
        String targetPath = source.getPath();
        if (!targetTopPath.equals(sourceTopPath)) {
            if (!TextUtils.isEmpty(targetPath)
                    && !TextUtils.isEmpty(sourceTopPath)
                    && !TextUtils.isEmpty(targetTopPath)) {
                // A path outside its recorded parent is only reported; the rewrite still goes
                // ahead.
                if (!PathUtils.isSubdirectoryCaseOption(sourceTopPath, targetPath,
                        source.getLocation().isNetworkBacked())) {
                    // This Should never Happen!
                    Reporter.newReport()
                            .important()
                            .error("COGTFP!!:")
                            .detail(sourceTopPath + ":" + targetPath + ":"
                                    + source.getStoragePath()).send();
                }
                targetPath = PathUtils
                        .concatPaths(
                                targetTopPath,
                                PathUtils
                                        .extractSubPath(
                                                sourceTopPath,
                                                targetPath,
                                                source.getLocation().isNetworkBacked()));
            } else {
                // An empty source path, recorded parent or destination path throws
                // IllegalArgumentException.
                throw new IllegalArgumentException();
            }
        }
        return targetPath;
    }

    /**
     * Cancels whichever stage is running and leaves finish to that stage's cancel callback. finish
     * is called here only when no stage is running, such as while the conflict dialog waits. A
     * dialog that is not resumed is set to dismiss when it resumes.
     */
    @Override
    protected void onCancel() {
        boolean taskRunning = false;
        if (isRunning(scanTask)) {
            scanTask.cancel();
            taskRunning = true;
        }
        if (isRunning(transferTask)) {
            transferTask.cancel();
            taskRunning = true;
        }
        if (progressDialog != null && progressDialog.isAdded()) {
            if (progressDialog.isResumed()) {
                progressDialog.dismiss();
            } else {
                progressDialog.setDismissOnResume(true);
            }
        }
        setResult(Command.CommandResult.CANCELLED);
        notifyStopped();
        if (!taskRunning) {
            finish();
        }

    }

    /**
     * Success needs every counted file to have succeeded or been skipped: a total of 10 with 8
     * done and 2 skipped succeeds, while a single failure, or a file left uncounted, fails the
     * command.
     */
    @Override
    protected void onComplete() {
        int completedItems = getProgress().getSuccessCount();
        int skippedItems = getProgress().getSkippedCount();
        if (getProgress().getTotalCount() == completedItems + skippedItems) {
            setResult(Command.CommandResult.SUCCESS);
        } else {
            setResult(Command.CommandResult.FAILURE);
        }
        notifyCompleted();
        finish();
    }

    /**
     * Pairs with the acquire calls in the constructor.
     */
    @Override
    public void releaseSources() {
        sourceStorage.release();
        targetStorage.release();
    }

    /**
     * Returns the target for path under the first mapping whose source folder contains it, or null
     * when none does, in which case doInBackground falls back to resolveTargetName. For example, a
     * mapping from /a/dir to /b/dir (2) turns /a/dir/x into /b/dir (2)/x.
     */
    private String findPathMapping(String path) {
        String targetName;
        String targetPath = null;
        for (PathPair pathPair : pathMappings) {
            if (PathUtils.isSubdirectory(pathPair.sourcePath, path)) {

                targetName = PathUtils.extractSubPathExact(pathPair.sourcePath,
                        path);
                targetPath = PathUtils.concatPaths(pathPair.targetPath,
                        targetName);
                break;
            }
        }
        return targetPath;
    }

    /**
     * push adds to the head, so a later mapping wins over an earlier one that covers the same
     * paths.
     */
    private void addPathMapping(String path, String targetPath) {
        pathMappings.push(new PathPair(path, targetPath));
    }

}
