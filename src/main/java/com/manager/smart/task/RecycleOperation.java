/*
 * Moves a list of local items on one FileSystem into the recycle bin from a background
 * PriorityAsyncTask, counting each item as a success or failure in the progress. The task first
 * makes sure the bin directories exist, and a failure there ends it before any item moves. Each
 * item is then moved with RecycleBin.moveToRecycleBin using the caller's conflicts map, and an
 * item that is already gone counts as moved. When a move fails it gathers details about the SD
 * card and bin paths into a report. onComplete sets SUCCESS only when successes equal the target
 * count; the constructor acquires the storage and releaseSources releases it.
 */
package com.manager.smart.task;

import android.net.Uri;
import android.os.Build;

import com.manager.smart.Analytics;
import com.manager.smart.StorageLocation2;
import com.manager.smart.error.CancelledException;
import com.manager.smart.error.EmptyResultException;
import com.manager.smart.error.StorageException;
import com.manager.smart.smb.DocumentHelper;
import com.manager.smart.smb.FileCountTask;
import com.manager.smart.smb.FileItem;
import com.manager.smart.smb.FileSystem;
import com.manager.smart.smb.FileUtils;
import com.manager.smart.smb.LocalFileHelper;
import com.manager.smart.smb.LocalFileInfo;
import com.manager.smart.smb.RecycleBin;
import com.manager.smart.smb.StoragePath;
import com.manager.smart.smb.ViewerCache;
import com.manager.smart.storage.FeatureFlags;
import com.manager.smart.storage.MediaScanner;
import com.manager.smart.task.Command.CommandListener;
import com.manager.smart.task.Command.CommandResult;
import com.manager.smart.task.TransferStats.ItemResult;
import com.manager.smart.util.PriorityAsyncTask;
import com.smart.file.manager.commander.R;
import com.sylalor.commons.reporter.Reporter;

import java.io.File;
import java.util.List;
import java.util.Map;

public class RecycleOperation extends BaseCommand {
    private RecycleTask moveTask;
    private FileSystem storage;
    private List<FileItem> files;
    /**
     * Passed to RecycleBin.moveToRecycleBin for every item; the name each call returns is recorded
     * with addSkippedName.
     */
    private Map<String, FileCountTask.CountResult> conflicts;
    private long totalSize;
    private FileItem currentFile;
    /**
     * Last non-zero errorCodeOf value from a failed move, 0 if none; getErrorMessage maps it to a
     * message resource.
     */
    int errorCode;

    private int recycleFlag;

    private class RecycleTask extends PriorityAsyncTask<Void, Void, Integer> {

        public RecycleTask() {
            super(PriorityAsyncTask.Priority.NORMAL);
        }


        /**
         * Creates the bin directories only and moves no items. The main storage bin is created
         * when its root path is known. The SD card bin is created only when some target reports
         * isOnSdCard and the SD card root path is known. Every target is cast to LocalFileInfo, so
         * targets must be local items.
         */
        public void moveToRecycleBin() throws StorageException {
            if (StoragePath.mainStorage.getRootPath() != null) {
                RecycleBin.createRecycleBinDir(storage, StoragePath.mainStorage, false);
            }

            boolean hasOnSdCard = false;
            for (FileItem fileInfo : files) {
                LocalFileInfo lFile = (LocalFileInfo) fileInfo;
                if (lFile.isOnSdCard()) {
                    hasOnSdCard = true;
                    break;
                }
            }

            if (hasOnSdCard && StoragePath.sdCard.getRootPath() != null) {
                RecycleBin.createRecycleBinDir(storage, StoragePath.sdCard, false);
            }
        }


        @Override
        protected Integer doInBackground(Void... args) {
            // Returns 1 when bin setup fails and 0 otherwise, including on cancellation;
            // onPostExecute does not read the value.
            try {
                moveToRecycleBin();
            } catch (StorageException e) {
                // Before reporting a setup failure, it checks through ViewerCache whether the SD
                // card root exists. The extra text stays "sdroot exists = exception" if that check
                // throws, and is empty when no SD card root path is known.
                String existstring = "";
                String sdCardPath = StoragePath.sdCard.getRootPath();
                if(sdCardPath != null){
                    FileSystem tmpFs = ViewerCache.getViewerForPath(sdCardPath);
                    existstring = "sdroot exists = exception";
                    try{
                        existstring ="sdroot exists = " +  tmpFs.getFile(sdCardPath).exists();
                    }catch (StorageException e2){

                    }
                }

                Reporter.newReport().build().message("INIT RECYCLE BIN FOLDER FAIL!!")
                        .exception(e).extra(existstring).send();
                // No item has been counted at this point, so the success count stays at 0.
                return 1;
            }

            for (FileItem sourceFile : files) {
                if (isCancelled()) {
                    return 0;
                }
                currentFile = sourceFile;
                // Taken before the move, so the same size is added whether the item is moved or
                // found already gone.
                long size = sourceFile.getSize();
                String conflictName = null;
                boolean exist = true;
                try {

                    // An item that no longer exists is counted as a success with its full size and
                    // no move is attempted. For local items on Lollipop and up this is also
                    // reported.
                    exist = storage.getFile(sourceFile.getPath()).exists();
                    if (exist) {
                        conflictName = RecycleBin.moveToRecycleBin(storage, sourceFile, conflicts);
                        getProgress().addDoneBytes(size);
                        getProgress().addResult(ItemResult.SUCCESS, 1);
                        getProgress().addSkippedName(conflictName);
                    } else {
                        getProgress().addDoneBytes(size);
                        getProgress().addResult(ItemResult.SUCCESS, 1);
                        if (FileUtils.isLocalFile(sourceFile) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            LocalFileInfo lF = (LocalFileInfo) sourceFile;
                            Reporter.newReport().build().message("DELETE RECYCLEBIN NOT EXIST")
                                    .extra(lF.getRoot().toString()).send();
                        }
                    }



                } catch (CancelledException e) {
                    getProgress().addResult(ItemResult.FAILURE, 1);
                    getProgress().addFailedItem(sourceFile.getDisplayName());
                } catch (StorageException e) {
                    e.printStackTrace();
                    boolean notExists = false;
                    try {
                        exist = storage.getFile(sourceFile.getPath()).exists();
                        notExists = !exist;
                    } catch (StorageException e2) {
                        notExists = false;
                    }
                    if (notExists) {
                        if (FileUtils.isLocalFile(sourceFile) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            LocalFileInfo lF = (LocalFileInfo) sourceFile;
                            Reporter.newReport().build().message("DELETE RECYCLEBIN NOT EXIST AFTER MOVE???")
                                    .exception(e).extra(String.valueOf(lF.getRoot())).send();
                        }
                        getProgress().addDoneBytes(size);
                        getProgress().addResult(ItemResult.SUCCESS, 1);
                    } else {


                        int code = errorCodeOf(e);
                        if (code != 0) {
                            errorCode = code;
                        }
                        // For local items on Lollipop and up, the report extra starts with the
                        // root path. For an SD card root it adds whether the SD card root path is
                        // null, whether the bin path exists through both the storage and
                        // java.io.File, and, when the bin is missing, whether the SD card root and
                        // its Android folder exist.
                        if (FileUtils.isLocalFile(sourceFile) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            String path = "null";
                            LocalFileInfo lFile = (LocalFileInfo) sourceFile;
                            if (lFile.getRoot() != null) {
                                path = lFile.getRoot().toString();
                            }
                            if (lFile.getRoot() != null && lFile.getRoot().getType() == StorageLocation2.SDCARD) {
                                path += ",rootpath null:" + (StoragePath.sdCard.getRootPath() == null);


                                try {
                                    String recyclePath = RecycleBin.getRecycleBinPath(lFile.getRoot());
                                    LocalFileInfo recycleFile = (LocalFileInfo) storage.getFile(recyclePath);
                                    File cfile = new File(recyclePath);
                                    boolean exists = cfile.exists();

                                    path += ",recycleBinPath exists:" + recycleFile.exists() + ","
                                            + exists + "," + recycleFile.getRoot().toString();


                                    if(!recycleFile.exists()){

                                        String sdcardRoot = StoragePath.sdCard.getRootPath();

                                        if(sdcardRoot != null) {
                                            LocalFileInfo sdcardRootFile = (LocalFileInfo) storage.getFile(sdcardRoot);
                                            path += ",root exist:" + sdcardRootFile.exists();
                                            if (sdcardRootFile.exists()) {

                                                path += ",android exist:" + ((LocalFileInfo) storage.getFile(sdcardRoot + "/Android")).exists();
                                            }
                                        }

                                        // For a missing bin on a volume that isRestrictedVolume
                                        // accepts, MediaScanner scans its document URI. A
                                        // StorageException there sends its own report with the SD
                                        // card root's existence and number of children.
                                        try {
                                            if (LocalFileHelper.isRestrictedVolume(recycleFile)) {
                                                Uri uri = DocumentHelper.getDocumentUri(recycleFile);
                                                MediaScanner.scanUri(getContext(), uri);
                                            }
                                        } catch (StorageException e4) {
                                            String existInfo = "existInfo";
                                            if (sdcardRoot != null) {
                                                existInfo += ",sdcard not null";
                                                try {


                                                    FileItem sdCardRootFile = storage.getFile(sdcardRoot);
                                                    existInfo += ",sdcardrootexists:" + sdCardRootFile.exists();

                                                    if (sdCardRootFile.exists()) {
                                                        List<FileItem> childern = storage.listChildren(sdCardRootFile);
                                                        if(childern != null){
                                                            existInfo += ",root children:" + childern.size();
                                                        }
                                                    }


                                                } catch (StorageException e2) {
                                                    existInfo += ",exception:" + e2.getMessage();
                                                }
                                            }

                                            Reporter.newReport().message("DELETE TO RECYCLE BIN : DOCUMENT EXISTS")
                                                    .exception(e4).extra(existInfo).send();
                                        }
                                    }
                                } catch (StorageException e3) {
                                    // Diagnostics only; the failure is reported below.
                                }

                                // For an EmptyResultException, the extra also records whether a
                                // fresh lookup still finds the source.
                                if (e instanceof EmptyResultException) {
                                    try {
                                        LocalFileInfo sFile = (LocalFileInfo) storage.getFile(sourceFile.getPath());
                                        path += ",source not exist??:" + sFile.exists();
                                    } catch (StorageException e3) {

                                    }
                                }
                            }

                            Reporter.newReport().build().message("DELETE TO RECYCLEBIN FAILED")
                                    .exception(e).extra(path).send();
                        }
                        // Counted as failed only after the existence check found the item still
                        // present, or could not check it.
                        getProgress().addResult(ItemResult.FAILURE, 1);
                        getProgress().addFailedItem(sourceFile.getDisplayName());
                    }
                }
                // Progress is pushed after every item, with no time throttle.
                notifyProgress(true);
            }

            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            complete();
        }

        @Override
        protected void onCancelled(Integer result) {
            // Ends the command with finish() instead of complete(); onCancel sets the CANCELLED
            // result.
            finish();
        }
    }

    /**
     * totalSize becomes the progress byte total. The target list and the conflicts map are kept by
     * reference and used by the task.
     */
    public RecycleOperation(CommandListener listener, FileSystem storage, List<FileItem> targets, int recycleFlag, long totalSize, Map<String, FileCountTask.CountResult> conflicts) {
        super(listener);
        this.storage = storage;
        this.files = targets;
        this.recycleFlag = recycleFlag;
        this.totalSize = totalSize;
        this.conflicts = conflicts;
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
     * The item total is the number of targets, which is the figure onComplete compares successes
     * against.
     */
    @Override
    public void start() {
        attachService();
        getProgress().setCountMode(true);
        getProgress().setTotalBytes(totalSize);
        getProgress().setTotalCount(files.size());
        detachService();

        moveTask = new RecycleTask();
        moveTask.executeParallel();
    }

    @Override
    public int getCommandType() {
        return 9;
    }

    @Override
    public String getProgressText() {
        return getContext().getString(R.string.progress_moving_to_recycle_bin);
    }

    /**
     * On SUCCESS the success count equals the target count, so a count of 1 means the single
     * target, named from files.get(0). Any other count, including 0 for an empty list, uses the
     * plural. If the result matches none of the cases it returns null.
     */
    @Override
    public String getResultMessage() {
        String msg = null;
        switch (getResult()) {
            case SUCCESS:
                final int count = getProgress().getSuccessCount();
                if (count == 1) {
                    String name = files.get(0).getDisplayName();
                    msg = getContext().getResources().getString(
                            R.string.msg_recycled_single_item, name);
                } else {
                    msg = getContext().getResources().getQuantityString(
                            R.plurals.msg_recycled_items_plurals, count, count);
                }
                break;
            case FAILURE:
                msg = getContext().getString(R.string.msg_move_failed);
                break;
            case CANCELLED:
                msg = getContext().getString(R.string.cancelled);
                break;
        }
        return msg;
    }

    /**
     * Only FAILURE produces text. On KitKat with SD card storage this is a fixed SD card message;
     * otherwise it is the resource for errorCode, or an empty string when errorMessageRes gives 0.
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
        // name file_recycle.
        String result = Analytics.OperationStatus.fromResult(getResult());
        Analytics.tracker()
                .param("command", "file_recycle")
                .param("result", result)
                .param("loc", storage.getLocation().getLabel())
                .params(getProgress().getStats())
                .send();
    }

    @Override
    protected void onCancel() {
        // finish() runs here only if the task was not running; a running task finishes from
        // onCancelled.
        boolean wasRunning = isRunning(moveTask);
        if (wasRunning) {
            moveTask.cancel();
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

    @Override
    protected void onComplete() {
        // Every target must count as a success, and items already gone count as successes. For
        // example, 3 targets with 2 successes gives FAILURE, while an empty list gives SUCCESS (0
        // == 0).
        if (getProgress().getSuccessCount() == files.size()) {
            setResult(CommandResult.SUCCESS);
        } else {
            setResult(CommandResult.FAILURE);
        }
        notifyCompleted();
        finish();
    }
}
