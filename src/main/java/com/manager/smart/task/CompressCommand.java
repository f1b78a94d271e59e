/*
 * Builds a zip archive from a list of items on one storage, running as a two-stage background
 * command. A scan worker walks every item tree to fill the shared progress totals, counting one
 * per file or folder plus each file's size as bytes. When the scan succeeds and a target was
 * resolved, compression starts directly, or, if the target already exists, a conflict dialog lets
 * the user cancel, take a new name or overwrite first. The compress worker writes entries
 * recursively, recording a success or failure per item in the same progress, and deletes the
 * archive file when writing is cancelled or throws. The storage is acquired in the constructor and
 * released in releaseSources, and onComplete decides the result by comparing the success count
 * with the total.
 */
package com.manager.smart.task;

import android.os.Bundle;

import com.manager.smart.Analytics;
import com.manager.smart.dialog.FileConflictDialog;
import com.manager.smart.error.CancelledException;
import com.manager.smart.error.ExceptionMapper;
import com.manager.smart.error.StorageException;
import com.manager.smart.listener.ProgressListener;
import com.manager.smart.smb.FileItem;
import com.manager.smart.smb.FileSystem;
import com.manager.smart.smb.FileUtils;
import com.manager.smart.smb.IoUtils;
import com.manager.smart.smb.LocalFileHelper;
import com.manager.smart.smb.PathUtils;
import com.manager.smart.smb.SafFileSystem;
import com.manager.smart.util.Cancelable;
import com.manager.smart.util.PriorityAsyncTask;
import com.smart.file.manager.commander.R;
import com.sylalor.commons.reporter.Reporter;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class CompressCommand extends BaseCommand {
    
    private FileSystem storage;
    
    private List<FileItem> items;
    
    private String parentPath;
    
    private String archiveName;
    
    /**
     * Set from errorCodeOf when a storage error is caught during compression; zero means no code
     * was recorded, and getErrorMessage turns a non-zero value into a string resource.
     */
    int errorCode;
    /**
     * The file whose bytes are being written, reported by getSourceName; only files set it, so it
     * stays null (empty source name) until the first file entry starts.
     */
    private FileItem currentItem;
    /**
     * Target archive resolved in start; if the first lookup throws it stays null, and the scan's
     * onPostExecute then completes without compressing.
     */
    private FileItem archiveItem;
    
    /**
     * Both workers are held so onCancel can stop whichever one is still running.
     */
    private ScanWorker scanWorker;
    private CompressWorker compressWorker;
    
    public CompressCommand(Command.CommandListener listener, FileSystem storage, List<FileItem> items,
            String parentPath, String archiveName) {
        super(listener);
        
        this.storage = storage;
        this.items = items;
        this.parentPath = parentPath;
        // Ensures the archive name ends in ".zip": "backup" becomes "backup.zip" and "a.zip" is
        // kept; the check is case-sensitive, so "a.ZIP" becomes "a.ZIP.zip".
        if (archiveName.endsWith(".zip")) {
            this.archiveName = archiveName;
        }
        else {
            this.archiveName = archiveName + ".zip";
        }
        
        // Holds the storage for the command's lifetime; releaseSources balances this with release.
        storage.acquire();
        addAffectedItem(storage.getRoot());
    }

    @Override
    public String getSourceName() {
        return currentItem == null ? "" : currentItem.getPath();
    }

    @Override
    public String getTargetName() {
        return archiveItem == null ? "" : archiveItem.getPath();
    }

    @Override
    public String getDisplayTargetName() {
        return getDisplayTargetText();
    }

    @Override
    protected void onCancel() {
        // True when a running worker was cancelled; that worker's onCancelled then calls finish,
        // so finish is called here only when no worker was running.
        boolean putResult = false;
        
        if (isRunning(scanWorker)) {
            scanWorker.cancel();
            putResult = true;
        }
        
        if (isRunning(compressWorker)) {
            compressWorker.cancel();
            putResult = true;
        }
        
        setResult(Command.CommandResult.CANCELLED);
        notifyStopped();
        
        if (!putResult) finish();
    }
    
    @Override
    protected void onComplete() {
        // Any shortfall is a failure: with 5 items counted and 4 written the result is FAILURE,
        // and an empty selection (0 of 0) is FAILURE too because of the zero check.
        if (getProgress().getSuccessCount() == 0 || 
                getProgress().getSuccessCount() != getProgress().getTotalCount()) {
            setResult(Command.CommandResult.FAILURE);
        }
        else {
            setResult(Command.CommandResult.SUCCESS);
        }
        
        notifyCompleted();
        finish();
    }
    
    @Override
    public void releaseSources() {
        storage.release();
    }
    
    @Override
    public void start() {
        attachService();
        
        try {
            // The archive lives in parentPath; if a folder already has that name, e.g.
            // "photos.zip", the target becomes "photos.zip.zip".
            archiveItem = storage.getFile(PathUtils.joinPath(parentPath, archiveName));
            
            if (archiveItem.isDirectory()) {
                archiveItem = storage.getFile(PathUtils.joinPath(parentPath, archiveName + ".zip"));
            }
        } catch (StorageException error) {
            error.printStackTrace();
        }
        
        scanWorker = new ScanWorker();
        scanWorker.executeParallel();
    }
    
    /**
     * Shows the conflict dialog for an existing archive and acts on the choice code; codes other
     * than the three handled leave the command waiting, and an exception from renaming or deleting
     * is only printed, so no compress worker starts.
     */
    private void showProgressDialog() {
        FileConflictDialog dialog = new FileConflictDialog();
        Bundle args = new Bundle();
        args.putString("progressTypeString", getProgressText());
        args.putString("fileName", archiveItem.getName());
        // errCode 1 tells the dialog the file exists; it is 0 only if the archive disappeared
        // before this call.
        args.putInt("errCode", archiveItem.exists() ? 1 : 0);
        dialog.setArguments(args);
        dialog.setListener(new FileConflictDialog.ConflictChoiceListener() {
            @Override
            public void onChoice(int result, boolean applyToAll) {
                try {
                    switch (result) {
                        case 2: // cancel
                            cancel();
                            break;
                            
                        case 3: // rename or create new name.
                            // createCopyFile returns a new, non-conflicting target that replaces
                            // archiveItem before compression starts.
                            archiveItem = FileUtils.createCopyFile(getContext(), storage, archiveItem);
                            compressWorker = new CompressWorker();
                            compressWorker.executeSerial();
                            break;
                            
                        case 4: // overwrite.
                            storage.deleteFile(archiveItem);
                            compressWorker = new CompressWorker();
                            compressWorker.executeSerial();
                            break;
                            
                        default:
                            break;
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        getService().showDialog(this, dialog);
    }
    
    /**
     * Recursively fills the progress totals so they match what addEntry later records: a folder
     * holding files of 10 and 20 bytes adds a count of 3 and 30 total bytes. Cancellation is
     * checked on entry to every item, and a null child list counts as empty.
     */
    private void countItems(FileItem item, Cancelable cancelable)
            throws StorageException, CancelledException {
        
        if (cancelable.isCancelled()) throw new CancelledException();
        
        if (item.isDirectory()) {
            getProgress().addTotalCount(1);
            List<FileItem> children = storage.listFiles(item);
            if (children != null) {
                for (FileItem child : children) {
                    countItems(child, cancelable);
                }
            }
        }
        else {
            getProgress().addTotalBytes(item.getSize());
            getProgress().addTotalCount(1);
        }
    }

    private class ScanWorker extends PriorityAsyncTask<Void, Void, Boolean> {
        
        public ScanWorker() {
            super(Priority.NORMAL);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                for (FileItem item: items) {
                    countItems(item, this);
                }
                return true;
            }
            catch (CancelledException cancel) {
                return false;
            }
            catch (StorageException error) {
                error.printStackTrace();
                return false;
            }
        }
        
        @Override
        protected void onPostExecute(Boolean result) {
            // complete() derives the result from the counts, and with nothing written yet it
            // records FAILURE.
            if (archiveItem == null || !result) {
                complete();
                return;
            }
            
            detachService();
            
            // An existing archive goes through the conflict dialog instead of being overwritten
            // silently.
            if (archiveItem.exists()) {
                showProgressDialog();
            }
            else {
                compressWorker = new CompressWorker();
                compressWorker.executeParallel();
            }
        }
        
        @Override
        protected void onCancelled(Boolean result) {
            finish();
        }
    }
    
    private class CompressWorker extends PriorityAsyncTask<Void, Void, Boolean> {
        
        public CompressWorker() {
            super(Priority.NORMAL);
        }
        
        /**
         * Writes one item, recursing into folders, with entry names relative to the archive root:
         * the top-level folder "docs" gives the entry "docs" plus SEPARATOR, and a file "a.txt"
         * inside it gives that prefix plus "a.txt".
         */
        private void addEntry(FileItem item, String parentPath, ZipOutputStream out,
                ProgressListener progressListener) throws StorageException, CancelledException {
            
            BufferedInputStream bufferedInputStream = null;
            
            try {
                if (!item.isDirectory()) {
                    // Set before notifyProgress so the progress shows which file is being
                    // compressed.
                    currentItem = item;
                    
                    notifyProgress(true);
                    
                    bufferedInputStream = new BufferedInputStream(
                            storage.openInputStream(item, 0L), 2048);
                    ZipEntry zipEntry = new ZipEntry(parentPath + item.getName());
                    out.putNextEntry(zipEntry);
                    
                    // The listener adds the copied bytes to the done bytes as they are written.
                    IoUtils.copyWithProgress(bufferedInputStream, out, item.getSize(), this,
                            progressListener);
                    
                    // A file counts as a success only after all its bytes are copied; an
                    // IOException before that records a failure and the file name, and is rethrown
                    // as a StorageException that aborts the whole archive.
                    getProgress().addResult(TransferStats.ItemResult.SUCCESS, 1);
                    notifyProgress(true);
                }
                else {
                    // The trailing separator marks the entry as a directory inside the zip.
                    ZipEntry zipEntry = new ZipEntry(parentPath + item.getName() +
                            PathUtils.SEPARATOR);
                    out.putNextEntry(zipEntry);
                    // A folder counts as a success once its entry is written, before any of its
                    // children.
                    getProgress().addResult(TransferStats.ItemResult.SUCCESS, 1);
                    
                    List<FileItem> children = storage.listFiles(item);
                    if (children != null) {
                        for (FileItem child : children) {
                            // Cancellation is checked between children, so a large folder can be
                            // stopped part way.
                            if (isCancelled()) throw new CancelledException();
                            addEntry(child, parentPath +
                                    item.getName() + PathUtils.SEPARATOR, out,
                                    new ProgressListener());
                        }
                    }
                }
            }
            catch (IOException e) {
                getProgress().addResult(TransferStats.ItemResult.FAILURE, 1);
                getProgress().addFailedItem(item.getName());
                throw ExceptionMapper.fromException("compress exception", e);
            }
            finally {
                // Only file entries open a stream, so folders leave this null.
                if (bufferedInputStream != null) {
                    try {
                        bufferedInputStream.close();
                    }
                    catch (IOException ignored) {
                    }
                }
            }
        }
        
        @Override
        protected Boolean doInBackground(Void... params) {
            ZipOutputStream zipOut = null;

            try {
                OutputStream outputStream = null;
                if (FileUtils.isLocalFile(archiveItem)) {
                    outputStream = ((LocalFileHelper)storage.getFileSource()).openOutputStream(
                            archiveItem.getPath(), false);
                } else if (FileUtils.isArchiveFile(archiveItem)) {
                    outputStream = ((SafFileSystem)storage.getFileSource()).openOutputStream(
                            archiveItem.getPath(), false);
                } else {
                    Reporter.newReport().withMessage("INVALID FILE COMPRESS")
                            .withDetail((Object) ("locunit:" + archiveItem.getLocation().toString()))
                            .send();
                }
                if (outputStream == null) {
                    return false;
                }
                zipOut = new ZipOutputStream(outputStream);

                // Top-level items get an empty prefix, so they sit at the archive root;
                // cancellation is checked before each one.
                for (FileItem item: items) {
                    if (isCancelled()) {
                        throw new CancelledException();
                    }
                    addEntry(item, "", zipOut, new ProgressListener());
                }

                // Close writes the zip central directory; flush alone does not.
                zipOut.close();
                
                return true;
            }
            catch (CancelledException cancel) {
                // the partial archive is deleted below
            }
            catch (StorageException error) {
                // errorCodeOf returns 0 when it has no code, in which case any earlier code is
                // kept.
                int errorMsgRes = errorCodeOf(error);

                if (errorMsgRes != 0) errorCode = errorMsgRes;

                error.printStackTrace();

            }
            catch (IOException e) {
                e.printStackTrace();
            }
            finally {
                // Releases the stream on the error paths; on success the archive was already
                // closed, and a second close of a ZipOutputStream does nothing more.
                if (zipOut != null) {
                    try {
                        zipOut.close();
                    }
                    catch (IOException ignored) {
                    }
                }
            }

            try {
                // Reached only after cancellation or an error: the incomplete archive is removed,
                // and a failure to remove it is ignored.
                storage.deleteFile(archiveItem);
            }
            catch (StorageException ignored) {

            }
            return false;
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

    @Override
    public int getCommandType() {
        return 2;
    }
    
    @Override
    public String getProgressText() {
        return getContext().getString(R.string.progress_compressing);
    }

    @Override
    public String getResultMessage() {
        String message = null;

        switch (getResult()) {
            case SUCCESS:
                // The plural form follows the total item count, which is also passed with the
                // archive path as format arguments.
                message = getContext().getResources().getQuantityString(
                        R.plurals.msg_compressed_items_plurals,
                        getProgress().getTotalCount(), getProgress().getTotalCount(), getTargetName());
                break;

            case FAILURE:
                message = getContext().getResources().getString(R.string.msg_compress_failed);
                break;

            case CANCELLED:
                message = getContext().getResources().getString(R.string.cancelled);
                break;
        }

        return message;
    }

    @Override
    protected String getErrorMessage() {
        String message = "";

        // Only a failure with a mapped error code yields text; every other case returns an empty
        // string.
        switch (getResult()) {
            case FAILURE:
                int messageRes = errorMessageRes(errorCode);

                if (messageRes != 0) {
                    message = getContext().getResources().getString(messageRes);
                }
                break;
        }

        return message;
    }

    @Override
    public void recordResult() {
        // Sends the operation, its result, the storage location label and the progress statistics.
        String opResult  = Analytics.OperationStatus.fromResult(getResult());
        Analytics.getTracker()
                .put("command", "file_compress")
                .put("result", opResult)
                .put("loc", storage.getLocation().getLabel())
                .put(getProgress().getStats())
                .send();
    }
}
