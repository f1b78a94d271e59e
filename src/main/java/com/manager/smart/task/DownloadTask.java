/*
 * Downloads a list of remote file items to their local files on a background worker and reports
 * progress per file. The constructor acquires the file system and releaseSources releases it.
 * start() first adds every item's size and the item count to the progress totals, then launches
 * DownloadWorker. The worker walks the list in order: it counts an item whose local copy is
 * already up to date, downloads the others, and records one result per item. onComplete turns the
 * counters into SUCCESS or FAILURE, while onCancel stops a running worker and marks the command
 * CANCELLED.
 */
package com.manager.smart.task;

import com.manager.smart.Analytics;
import com.manager.smart.error.CancelledException;
import com.manager.smart.error.StorageException;
import com.manager.smart.listener.ProgressListener;
import com.manager.smart.smb.FileItem;
import com.manager.smart.smb.FileSystem;
import com.manager.smart.smb.FileUtils;
import com.manager.smart.task.Command.CommandListener;
import com.manager.smart.task.Command.CommandResult;
import com.manager.smart.task.TransferStats.ItemResult;
import com.manager.smart.util.PriorityAsyncTask;
import com.smart.file.manager.commander.R;
import com.sylalor.commons.reporter.Reporter;

import java.io.File;
import java.util.List;

public class DownloadTask extends BaseCommand {

    private DownloadWorker downloadWorker;
    private FileSystem source;
    /**
     * Item the worker is handling, written on the background thread; getSourceName returns an
     * empty string until the first item starts.
     */
    FileItem currentFile;
    private List<FileItem> files;

    /**
     * Last nonzero code from errorCodeOf; a later mapped failure replaces an earlier one, and 0
     * leaves getErrorMessage with an empty string.
     */
    int errorCode;

    public DownloadTask(CommandListener listener, FileSystem source,
                        List<FileItem> files) {
        super(listener);
        this.source = source;
        this.files = files;
        this.source.acquire();
        setService(this.source.getService());

    }

    @Override
    public String getSourceName() {
        return currentFile == null ? "" : currentFile.getPath();
    }

    @Override
    public String getTargetName() {
        return "";
    }

    @Override
    public String getDisplayTargetName() {
        return getDisplaySource();
    }

    @Override
    public void start() {
        attachService();

        // Totals are fixed before the worker starts, so progress is measured against the whole
        // list; items of 10 and 30 bytes give totalBytes 40 and totalCount 2.
        for (FileItem item : files) {
            getProgress().addTotalBytes(item.getSize());
        }
        getProgress().setTotalCount(files.size());

        detachService();

        downloadWorker = new DownloadWorker();
        downloadWorker.executeParallel();

    }

    @Override
    public int getCommandType() {
        return 4;
    }

    @Override
    public String getProgressText() {
        return getContext().getString(R.string.progress_downloading);
    }

    @Override
    public String getResultMessage() {
        String message = null;
        switch (getResult()) {
            case SUCCESS:
                message = getContext().getResources().getString(R.string.msg_download_complete);
                break;
            case CANCELLED:
                message = getContext().getResources().getString(R.string.cancelled);
                break;
            case FAILURE:
                message = getContext().getResources().getString(R.string.msg_download_failed);
                break;
        }
        return message;
    }

    @Override
    protected String getErrorMessage() {
        String message = "";
        switch (getResult()) {
            case FAILURE:
                int errMsg = errorMessageRes(errorCode);
                if (errMsg != 0) {
                    message = getContext().getResources().getString(errMsg);
                }
                break;
        }
        return message;
    }

    @Override
    public void recordResult() {
        String result = Analytics.OperationStatus.nameOf(getResult());
        Analytics.event().put("command", "file_download")
                .put("result", result)
                .put("loc", source.getLocation().getLabel())
                .send();
    }

    @Override
    protected void onCancel() {
        boolean working = false;
        // A running worker is cancelled and left to call finish() from its own onCancelled;
        // finish() is called here only when no worker was running.
        if (isRunning(downloadWorker)) {
            downloadWorker.cancel();
            working = true;
        }
        setResult(CommandResult.CANCELLED);
        notifyStopped();
        if (!working) {
            finish();
        }
    }

    @Override
    public void releaseSources() {
        source.release();
    }

    @Override
    protected void onComplete() {
        // Success needs every planned item counted as SUCCESS, up-to-date ones included: 3 files
        // with 2 successes give FAILURE, and an empty list (0 == 0) gives SUCCESS.
        if (getProgress().getTotalCount() == getProgress().getSuccessCount()) {
            setResult(CommandResult.SUCCESS);
        } else {
            setResult(CommandResult.FAILURE);
        }
        notifyCompleted();
        finish();
    }

    private class DownloadWorker extends PriorityAsyncTask<Void, Void, Boolean> {

        public DownloadWorker() {
            super(PriorityAsyncTask.Priority.NORMAL);
        }

        @Override
        protected Boolean doInBackground(Void... args) {
            for (FileItem sourceFile : files) {
                if (isCancelled()) {
                    return false;
                }

                currentFile = sourceFile;

                File target = sourceFile.getFile();
                // An up-to-date local copy counts as a success without a transfer, and its current
                // length is added to doneBytes; downloaded files add no bytes in this loop.
                if (FileUtils.isUpToDate(target, sourceFile)) {
                    getProgress().addResult(ItemResult.SUCCESS, 1);
                    getProgress().addDoneBytes(target.length());
                } else {
                    boolean result = false;
                    try {
                        result = source.download(sourceFile, target, this, new ProgressListener());
                    } catch (StorageException se) {
                        // Only a nonzero mapped code overwrites errorCode, and the report message
                        // tells known reasons apart; in both branches result stays false, so the
                        // item is counted as FAILURE below.
                        int errMsg = errorCodeOf(se);
                        if (errMsg != 0) {
                            errorCode = errMsg;
                        }
                        if (errMsg != 0) {
                            Reporter.newReport().error().message("DOWNLOAD FAILED KNOWN REASON").exception(se).detail("location:" + sourceFile.getLocation().getLabel()).send();
                        } else {
                            Reporter.newReport().error().message("DOWNLOAD FAILED").exception(se).detail("location:" + sourceFile.getLocation().getLabel()).send();
                        }

                    } catch (CancelledException ce) {
                        // a cancelled transfer ends the loop like the cancel check between files
                        return false;
                    }
                    if (result) {
                        // ownerOnly false grants read and write to all users, not just the owner;
                        // the boolean results are ignored.
                        target.setReadable(true, false);
                        target.setWritable(true, false);
                        getProgress().addResult(ItemResult.SUCCESS, 1);
                    } else {
                        getProgress().addResult(ItemResult.FAILURE, 1);
                    }
                }
                // Progress is pushed once per item, whatever its outcome.
                notifyProgress(true);
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            complete();
        }

        @Override
        protected void onCancelled(Boolean result) {
            finish();
        }
    }

}
