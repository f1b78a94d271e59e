/*
 * Runs an app backup as a two-stage command. A first background pass adds the APK sizes and the
 * app count to the progress totals. A second background pass then copies each APK into the backup
 * directory through the system file system, recording each copy as a success or a failure. The
 * result is SUCCESS only when every app was copied. Cancelling stops whichever stage is running,
 * and finishing is then left to that stage's onCancelled handler.
 */
package com.manager.smart.task;

import com.manager.smart.Analytics;
import com.manager.smart.StorageLocation2;
import com.manager.smart.appinfo.AppInfo;
import com.manager.smart.appinfo.AppInfoRegistry;
import com.manager.smart.error.CancelledException;
import com.manager.smart.error.StorageException;
import com.manager.smart.smb.FileItem;
import com.manager.smart.smb.FileSystem;
import com.manager.smart.smb.StoragePath;
import com.manager.smart.smb.ViewerCache;
import com.manager.smart.util.PriorityAsyncTask;
import com.smart.file.manager.commander.R;

import java.io.File;
import java.util.List;

public class AppBackupTask extends BaseCommand {

    private List<AppInfo> items;
    private AppInfo currentItem;
    private ComputeSizeTask sizeTask;
    private BackupFilesTask backupTask;
    private int lastErrorRes;

    public AppBackupTask(Command.CommandListener listener, List<AppInfo> items) {
        super(listener);
        this.items = items;
        addAffectedItem(StoragePath.of(StorageLocation2.APP, 0));
    }

    @Override
    public void start() {
        attachService();
        sizeTask = new ComputeSizeTask();
        sizeTask.executeParallel();
    }

    @Override
    public String getSourceName() {
        return "";
    }

    @Override
    public String getTargetName() {
        return "";
    }

    @Override
    public String getDisplayTargetName() {
        // Shows the label of the app being copied; it is empty before the first copy starts.
        return currentItem == null ? "" : currentItem.getLabel();
    }

    @Override
    public int getCommandType() {
        return 11;
    }

    @Override
    public String getProgressText() {
        return getContext().getString(R.string.title_backup);
    }

    @Override
    public String getResultMessage() {
        String msg = null;
        switch (getResult()) {
        case SUCCESS:
            // Singular or plural wording depends on the batch size, not on how many apps
            // succeeded; results other than these three give null.
            if (items.size() == 1) {
                msg = getContext().getResources().getString(R.string.msg_backed_up_one, "/backups/apps");
            } else {
                msg = getContext().getResources().getString(R.string.msg_backed_up, "/backups/apps");
            }
            break;
        case FAILURE:
            msg = getContext().getResources().getString(R.string.msg_backup_failed);
            break;
        case CANCELLED:
            msg = getContext().getResources().getString(R.string.cancelled);
            break;
        }
        return msg;
    }

    @Override
    public String getErrorMessage() {
        String msg = "";
        switch (getResult()) {
            case FAILURE:
                // Text is given only for a FAILURE whose stored code maps to a nonzero resource;
                // otherwise the message is empty.
                int res = errorMessageRes(lastErrorRes);
                if (res != 0)
                    msg = getContext().getResources().getString(res);
                break;
            default:
                break;
        }
        return msg;
    }

    @Override
    public void recordResult() {
        String result = Analytics.OperationStatus.toLabel(getResult());
        Analytics.event().put("command", "app_backup").put("result", result).putAll(getProgress().getStats()).send();
    }

    @Override
    protected void onCancel() {
        // finish is called here only when no stage is running. A running stage is cancelled
        // instead, and its onCancelled calls finish, so finish does not run while a stage may
        // still be active.
        boolean needsWait = false;
        if (isRunning(sizeTask)) {
            sizeTask.cancel();
            needsWait = true;
        }
        if (isRunning(backupTask)) {
            backupTask.cancel();
            needsWait = true;
        }
        setResult(Command.CommandResult.CANCELLED);
        notifyStopped();
        if (!needsWait) {
            finish();
        }
    }

    @Override
    protected void onComplete() {
        // Example: 3 apps with 2 copied gives a success count of 2 against a total of 3, so the
        // result is FAILURE.
        int total = getProgress().getTotalCount();
        if (getProgress().getSuccessCount() == total) {
            setResult(Command.CommandResult.SUCCESS);
        } else {
            setResult(Command.CommandResult.FAILURE);
        }
        notifyCompleted();
        finish();
    }

    @Override
    public void releaseSources() {
    }

    private class ComputeSizeTask extends PriorityAsyncTask<Void, Void, Boolean> {

        public ComputeSizeTask() {
            super(Priority.NORMAL);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Totals come from the APK file lengths and form the baseline that the copy stage
            // reports its progress against.
            for (AppInfo item : items) {
                getProgress().addTotalBytes(item.getApkFile().length());
                getProgress().addTotalCount(1);
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The service attached in start is detached before the copy stage begins.
            detachService();
            backupTask = new BackupFilesTask();
            backupTask.executeParallel();
        }

        @Override
        protected void onCancelled(Boolean result) {
            finish();
        }
    }

    private class BackupFilesTask extends PriorityAsyncTask<Void, Void, Integer> {

        public BackupFilesTask() {
            super(Priority.NORMAL);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            AppInfoRegistry registry = AppInfoRegistry.getInstance(getContext());
            FileSystem fs = ViewerCache.getViewerForLocation(StorageLocation2.SYSTEM, 0);
            // The file system is held for the whole loop and released after it.
            fs.acquire();
            registry.prepareBackupDir();
            boolean result;
            for (AppInfo item : items) {
                // Cancellation is checked before each app, so a cancel takes effect at the next
                // item, and apps after that are not counted at all.
                if (isCancelled()) {
                    break;
                }
                currentItem = item;
                File backupFile = registry.getBackupFile(item);
                File itemFile = item.getApkFile();
                result = false;
                try {
                    FileItem dstItem = fs.getFile(backupFile.getAbsolutePath());
                    FileItem srcItem = fs.getFile(itemFile.getAbsolutePath());
                    // An existing backup is deleted and looked up again, so the copy writes a
                    // fresh file rather than onto an existing target.
                    if (dstItem.exists()) {
                        fs.deleteFile(dstItem);
                        dstItem = fs.getFile(backupFile.getAbsolutePath());
                    }
                    result = fs.copyFile(srcItem, fs, dstItem, this, new ProgressListener());
                } catch (StorageException e) {
                    // Only a nonzero code replaces lastErrorRes, so getErrorMessage reports the
                    // last mapped error of the batch.
                    int area = errorCodeOf(e);
                    if (area != 0) {
                        lastErrorRes = area;
                    }
                    e.printStackTrace();
                } catch (CancelledException e) {
                    // a cancelled copy counts as not backed up
                }
                // A failed or cancelled copy counts as a failure, and the app's label is recorded.
                if (!result) {
                    getProgress().addResult(TransferStats.ItemResult.FAILURE, 1);
                    getProgress().addFailedItem(currentItem.getLabel());
                } else {
                    getProgress().addResult(TransferStats.ItemResult.SUCCESS, 1);
                }
            }
            fs.release();
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Pushes a final progress update before completing the command.
            notifyProgress(true);
            complete();
        }

        @Override
        protected void onCancelled(Integer result) {
            finish();
        }
    }
}
