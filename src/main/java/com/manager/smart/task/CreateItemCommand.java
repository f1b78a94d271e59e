/*
 * Creates one file or folder at a given path as a background command. start sets the progress
 * total to a single item and launches a worker that first checks whether the path already exists
 * and then creates it. The worker's onPostExecute records one success or failure, noting whether
 * the failure came from an existing item, and then calls complete. onComplete reports SUCCESS only
 * when that one item succeeded, and the result message then tells apart an existing item from any
 * other failure.
 */
package com.manager.smart.task;

import android.content.Context;
import android.text.TextUtils;

import com.manager.smart.Analytics;
import com.manager.smart.error.StorageException;
import com.manager.smart.smb.FileItem;
import com.manager.smart.smb.FileSystem;
import com.manager.smart.util.PriorityAsyncTask;
import com.smart.file.manager.commander.R;

public class CreateItemCommand extends BaseCommand {
    
    private FileSystem storage;
    
    /**
     * Full path of the new item (the factory passes the parent path joined with the name), used
     * both for the existence check and for creation.
     */
    private String name;
    
    private boolean isFolder;
    
    private CreateItemWorker worker;

    /**
     * Copied from the worker's flag in onPostExecute; it selects the "file exists" message over
     * the generic failure message.
     */
    private boolean alreadyExists;

    public CreateItemCommand(Command.CommandListener listener, FileSystem storage, String name, boolean isFolder) {
        super(listener);
        
        this.storage = storage;
        this.name = name;
        this.isFolder = isFolder;
        
        storage.acquire();
        addAffectedItem(storage.getRoot());
    }
    
    @Override
    public String getSourceName() {
        return "";
    }
    
    @Override
    public String getTargetName() {
        return TextUtils.isEmpty(name) ? "" : name;
    }

    @Override
    public String getDisplayTargetName() {
        return getDisplayTargetText();
    }

    @Override
    public void start() {
        attachService();
        
        // A total of one lets onComplete compare against a single expected success.
        getProgress().setTotalBytes(0);
        getProgress().setTotalCount(1);
        
        detachService();
        
        worker = new CreateItemWorker();
        worker.executeParallel();
    }

    @Override
    public int getCommandType() {
        return 6;
    }

    @Override
    public String getProgressText() {
        Context context = getContext();
        return isFolder ? context.getString(R.string.dialog_title_new_folder) : context.getString(R.string.dialog_title_new_folder);
    }

    @Override
    public String getResultMessage() {
        String message = null;

        switch (getResult()) {
            case SUCCESS:
                message = isFolder ?
                        getContext().getResources().getString(R.string.msg_create_folder_success) :
                        getContext().getResources().getString(R.string.msg_create_file_success);
                break;

            case FAILURE:
                if (alreadyExists) {
                    message = getContext().getResources().getString(R.string.msg_file_exists);
                } else {
                message = isFolder ?
                        getContext().getResources().getString(R.string.msg_create_folder_failure) :
                        getContext().getResources().getString(R.string.msg_create_file_failure);
                }
                break;

            case CANCELLED:
                message = getContext().getResources().getString(R.string.cancelled);
                break;
        }

        return message;
    }

    @Override
    protected String getErrorMessage() {
        return "";
    }

    @Override
    public void recordResult() {
        String opCommand = isFolder ? "folder_create" : "file_create";
        String opResult  = Analytics.OperationStatus.fromResult(getResult());

        Analytics.getTracker()
                .put("command", opCommand)
                .put("result", opResult)
                .put("loc", storage.getLocation().getLabel())
                .send();
    }

    @Override
    protected void onCancel() {
        boolean putResult = false;
        // As in the other commands, a running worker finishes through its onCancelled, so finish
        // is called here only when no worker was running.
        if (isRunning(worker)) {
            worker.cancel();
            putResult = true;
        }
        setResult(Command.CommandResult.CANCELLED);
        notifyStopped();
        if (!putResult) finish();
    }
    
    @Override
    public void releaseSources() {
        storage.release();
    }
    
    @Override
    protected void onComplete() {
        int total = getProgress().getTotalCount();
        int success = getProgress().getSuccessCount();
        
        // With a total of one, one success gives SUCCESS and a failure gives FAILURE.
        if (success == total) {
            setResult(Command.CommandResult.SUCCESS);
        }
        else {
            setResult(Command.CommandResult.FAILURE);
        }
        
        notifyCompleted();
        finish();
    }
    
    private class CreateItemWorker extends PriorityAsyncTask<Void, Void, Boolean> {

        /**
         * Written on the background thread and read in onPostExecute to set the outer
         * alreadyExists.
         */
        private boolean alreadyExistsFlag;

        public CreateItemWorker() {
            super(Priority.NORMAL);
        }
        
        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                FileItem fileItem = storage.getFile(name);
                // An existing item fails with the flag set; a lookup error fails without it, so
                // the generic failure message is shown.
                if (fileItem != null && fileItem.exists()) {
                    alreadyExistsFlag = true;
                    return false;
                }
            } catch (StorageException error) {
                error.printStackTrace();
                alreadyExistsFlag = false;
                return false;
            }

            // Checked between the existence test and the creation, so a late cancel creates
            // nothing.
            if (isCancelled()) {
                return false;
            }
            else {
                return isFolder ? storage.createFolder(name, false) : storage.createFile(name);
            }
        }
        
        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                getProgress().addResult(TransferStats.ItemResult.SUCCESS, 1);
                notifyProgress(true);
            }
            else {
                getProgress().addResult(TransferStats.ItemResult.FAILURE, 1);
                if (alreadyExistsFlag) {
                    alreadyExists = true;
                } else {
                    alreadyExists = false;
                }
            }
            complete();
        }
        
        @Override
        protected void onCancelled(Boolean result) {
            finish();
        }
        
    }


}
