/*
 * Collects what a delete needs, asks for confirmation and then builds the operation that performs
 * it. configure resets all state for a new request, and prepareItems turns recycle-bin entries
 * into their stored items paired with index files. createCommand returns a RecycleOperation when
 * moving to the recycle bin and a DeleteOperation otherwise. The static deleteItems configures the
 * command from an operation code and either hands it straight to the host or shows a confirmation
 * dialog first; emptyRecycleBin lists the recycle bin in the background and passes its contents to
 * deleteItems.
 */
package com.manager.smart.task;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import com.manager.smart.StorageAnalysis;
import com.manager.smart.StorageLocation2;
import com.manager.smart.dialog.DeleteCommandDialog;
import com.manager.smart.error.StorageException;
import com.manager.smart.fragment.FileActionCallback;
import com.manager.smart.smb.FileCountTask;
import com.manager.smart.smb.FileItem;
import com.manager.smart.smb.FileSystem;
import com.manager.smart.smb.LocalFileHelper;
import com.manager.smart.smb.RecycleBinFileInfo;
import com.manager.smart.smb.StoragePath;
import com.manager.smart.smb.ViewerCache;
import com.manager.smart.user.AppPreferences;
import com.manager.smart.util.PriorityAsyncTask;
import com.smart.file.manager.commander.R;
import com.sylalor.commons.reporter.Reporter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DeleteCommand extends Command {

    private FileSystem storage;
    private List<FileItem> items;
    /**
     * Empty unless prepareItems ran; then it holds, by position, the index entry for each stored
     * item.
     */
    private List<FileItem> indexFiles;
    /**
     * Count and total size stay zero unless their setters are called, and are passed unchanged to
     * the chosen operation.
     */
    private int count;
    private long totalSize;
    private boolean moveToRecycleBin;
    private boolean emptyingRecycleBin;
    /**
     * Null until setEntries is called; only RecycleOperation receives it.
     */
    private Map<String, FileCountTask.CountResult> entries;

    public static DeleteCommand create() {
        return new DeleteCommand();
    }

    /**
     * Each call resets recycle mode, count, size, index files and entries along with the new items
     * and listener.
     */
    public void configure(FileSystem storage, List<FileItem> items, boolean emptyingRecycleBin, CommandListener listener) {
        setListener(listener);
        this.storage = storage;
        moveToRecycleBin = false;
        count = 0;
        totalSize = 0;
        this.items = items;
        indexFiles = new ArrayList<FileItem>();
        entries = null;
        this.emptyingRecycleBin = emptyingRecycleBin;

        setState(CommandState.FILLED);
    }

    public boolean isRecycleBin() {
        return storage.getLocation() == StorageLocation2.RECYCLE_BIN;
    }

    /**
     * Replaces items with the stored files behind recycle-bin entries. An entry whose index file
     * is missing is dropped; one whose stored file is missing or outside a ".$recycle_bin$" path
     * has its index file deleted and is dropped; the rest are kept with their index files. A
     * storage error skips that entry.
     */
    public void prepareItems() {
        List<FileItem> newItems = new ArrayList<FileItem>();
        List<FileItem> indexFiles = new ArrayList<FileItem>();

        for (FileItem item: items) {
            try {
                RecycleBinFileInfo info = (RecycleBinFileInfo) item;
                FileItem indexFile = storage.getFile(info.getIndexFilePath());
                if (indexFile.exists()) {
                    FileItem actualItem = storage.getFile(info.getRecyclePath());
                    if (!actualItem.exists() || !actualItem.getPath().contains(".$recycle_bin$"))
                        storage.deleteFile(indexFile);
                    else {
                        newItems.add(actualItem);
                        indexFiles.add(indexFile);
                    }
                }
            } catch (StorageException error) {
            }
        }

        // items and indexFiles stay index-aligned: each stored item pairs with its index entry.
        items = newItems;
        this.indexFiles = indexFiles;
    }

    public void setMoveToRecycleBin(boolean moveToRecycleBin) {
        this.moveToRecycleBin = moveToRecycleBin;
    }

    public boolean isMoveToRecycleBin() {
        return moveToRecycleBin;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public void setEntries(Map<String, FileCountTask.CountResult> entries) {
        this.entries = entries;
    }

    public List<FileItem> getItems() {
        return items;
    }

    @Override
    public BaseCommand createCommand() {
        // Recycle mode needs the per-entry counts; a plain delete also gets the index files and
        // whether it runs in the recycle bin or empties it.
        return moveToRecycleBin ?
                new RecycleOperation(getListener(), storage, items, count, totalSize, entries) :
                new DeleteOperation(getListener(), storage, items, indexFiles, count, totalSize, isRecycleBin(), emptyingRecycleBin);
    }

    public static void emptyRecycleBin(final FileActionCallback host, StoragePath location, CommandListener listener) {
        EmptyRecycleWorker worker = new EmptyRecycleWorker(host, location, listener);
        worker.executeParallel();
    }

    public static void deleteItems(final FileActionCallback host, final FileSystem storage,
                                   List<FileItem> items, int operation, final boolean directMode, int customTitle, int customMessage, CommandListener listener) {
        final Context context = storage.getContext();
        final DeleteCommand command = DeleteCommand.create();
        // Operation 2 moves to the recycle bin, 3 offers that as a checkbox, and 4 empties the
        // recycle bin.
        command.configure(storage, items, operation == 4, listener);

        // Only operation 2 defaults to moving; operation 3 shows the checkbox unchecked, and
        // operation 4 neither moves nor shows it.
        final boolean moveToRecycleBin = operation == 2;
        final boolean showRecycleCheckbox = operation == 2 || operation == 3;

        command.setMoveToRecycleBin(moveToRecycleBin);

        // With recycle-bin confirmation turned off, a move to the recycle bin skips the dialog and
        // is never registered.
        if (moveToRecycleBin && !AppPreferences.isRecycleBinConfirmationEnabled(context)) {
            host.onActionDone(command, directMode);
        }
        else {
            // Registered under the id that the dialog receives as command_id.
            CommandManager.register(command);

            final DeleteCommandDialog dialog = new DeleteCommandDialog();
            Bundle args = new Bundle();
            args.putLong("command_id", command.getId());
            args.putSerializable("location", storage.getLocation());
            args.putInt("location_key", storage.getIndex());
            if (customTitle != 0) args.putInt("custom_title", customTitle);
            if (customMessage != 0) args.putInt("custom_message", customMessage);
            args.putBoolean("default_move_to_recycle_bin", moveToRecycleBin);
            args.putBoolean("show_recycle_checkbox", showRecycleCheckbox);
            dialog.setArguments(args);
            dialog.setConfirmListener(new DeleteCommandDialog.DeleteConfirmListener() {
                @Override
                public void onConfirm(boolean confirmed) {
                    // Declining leaves the command unhandled by the host.
                    if (confirmed) {
                        host.onActionDone(command, directMode);
                    }
                }
            });

            // When onPathSelected returns false, the command is taken back out of CommandManager
            // by its id.
            if (!host.onPathSelected(dialog, "delete", true)) {
                CommandManager.takeCommand(command.getId());
            }
        }
    }

    /**
     * Lists the recycle bin's contents at HIGH priority, using the storage that ViewerCache holds
     * for the recycle-bin key of the location.
     */
    static class EmptyRecycleWorker extends PriorityAsyncTask<Void, Void, List<FileItem>> {

        FileActionCallback host;
        FileSystem storage;
        Exception error;
        CommandListener listener;

        EmptyRecycleWorker(FileActionCallback host, StoragePath location, CommandListener listener) {
            super(Priority.HIGH);
            this.storage = ViewerCache.getViewerForKey(StorageAnalysis.recycleBinKeyOf(location));
            this.host = host;
            this.listener = listener;
        }

        @Override
        protected List<FileItem> doInBackground(Void... voids) {
            List<FileItem> items = null;

            try {
                FileItem item = storage.getFile(storage.getRecycleBinPath());
                items = storage.listFiles(item);
            }
            catch (StorageException error) {
                this.error = error;
            }

            return items;
        }

        @Override
        protected void onPostExecute(List<FileItem> items) {
            if (items != null) {
                // If any listed item needs storage authorization, the listener gets FAILURE with
                // "NEED_STORAGE_PERMISSION" and nothing is deleted; otherwise the items go to
                // deleteItems as operation 4 in direct mode with the empty-bin title and message.
                boolean needStoragePermission = LocalFileHelper.findAuthorizableVolume(storage.getContext(), items) != null;
                if (needStoragePermission) listener.onFinished(CommandResult.FAILURE, "NEED_STORAGE_PERMISSION", null, null);
                else deleteItems(host, storage, items, 4, true, R.string.menu_empty_recycle_bin, R.string.empty_recycle_bin_message, listener);
            }
            else {
                // A null list, whether from an error or from listFiles returning null, is reported
                // and shown as a generic error toast.
                Reporter.newReport()
                        .withTag("EMPTY_RECYCLE BIN")
                        .withDetail(error)
                        .send();
                Toast.makeText(host.getContext(), R.string.error, Toast.LENGTH_LONG).show();
            }
        }
    }

}
