/*
 * Shows a confirmation dialog for a pending delete command and counts what the command covers
 * before the user may confirm. The command is taken from CommandManager by the id in the
 * arguments. OK and Cancel stay hidden while a FileCountTask counts files, folders and total size
 * in the background, streaming progress into the count text. When counting completes, the results
 * are stored on the command and the buttons appear. For recycle-bin commands, prepareItems runs on
 * a background task before counting starts. The checkbox switches between permanent delete and
 * moving to the recycle bin, and OK reports the choice through the confirm listener.
 */
package com.manager.smart.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.manager.smart.StorageLocation2;
import com.manager.smart.smb.FileCountTask;
import com.manager.smart.smb.FileItem;
import com.manager.smart.smb.FileSystem;
import com.manager.smart.smb.FileUtils;
import com.manager.smart.smb.ViewerCache;
import com.manager.smart.task.CommandManager;
import com.manager.smart.task.DeleteCommand;
import com.manager.smart.util.PriorityAsyncTask;
import com.smart.file.manager.commander.R;
import com.sylalor.commons.reporter.Reporter;

import java.util.List;
import java.util.Map;

/**
 * Arguments are read in initArguments before createDialog runs, and the work starts in onStart. A
 * null command means the id was not found, and every later step then exits early.
 */
public class DeleteCommandDialog extends BaseDialogFragment {
    private DeleteCommand command;
    private List<FileItem> items;

    private DeleteConfirmListener confirmListener;
    private TextView messageView;
    private boolean started;
    private FileCountTask deleteWorker;
    private TextView countView;
    private Button positiveButton;
    private Button negativeButton;

    private int customTitleRes;
    private int customMessageRes;
    private CheckBox permanentCheck;
    private boolean moveToRecycleBin;
    private FileSystem target;
    private boolean showRecycleCheckbox;


    @Override
    public void initArguments() {
        super.initArguments();
        // takeCommand looks the command up by the id the caller stored in the arguments under
        // "command_id".
        long id = getArguments().getLong("command_id");
        command = (DeleteCommand) CommandManager.takeCommand(id);
        // With no command there is nothing to show, so the event is reported and the fragment is
        // dismissed. Turning off setShowsDialog first keeps a dialog from being shown, and
        // createDialog and onStart both return early on the null command.
        if (command == null) {
            Reporter.newReport().event().detail("not existing command id").send();
            setShowsDialog(false);
            dismiss();
            return;
        }

        items = command.getItems();
        // The file system used for counting is looked up from the serialized location and its
        // integer key.
        target = ViewerCache.getViewerForLocation(
                (StorageLocation2) getArguments().getSerializable("location"),
                getArguments().getInt("location_key"));

        // getInt returns 0 when a key is absent, so 0 means no custom text was given and the
        // generated title or message is used.
        customTitleRes = getArguments().getInt("custom_title");
        customMessageRes = getArguments().getInt("custom_message");
        // This defaults to false, which leaves the permanent-delete box checked.
        moveToRecycleBin = getArguments().getBoolean("default_move_to_recycle_bin", false);
        showRecycleCheckbox = getArguments().getBoolean("show_recycle_checkbox", false);
    }


    @Override
    public Dialog createDialog() {
        if (command == null) {
            return null;
        }

        // Inflate the dialog's content view
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.dialog_delete, null, false);
        messageView = contentView.findViewById(R.id.delete_tv_info);
        countView = contentView.findViewById(R.id.delete_tv_count);
        permanentCheck = contentView.findViewById(R.id.check_permanently_delete);
        // The checkbox is only made visible here when the caller asked for it.
        if(showRecycleCheckbox) {
            permanentCheck.setVisibility(View.VISIBLE);
        }

        // The box means "delete permanently", so its state is the inverse of the recycle-bin flag.
        // For example, default_move_to_recycle_bin true leaves it unchecked.
        permanentCheck.setChecked(!moveToRecycleBin);
        permanentCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unchecking the box (isChecked false) sets move-to-recycle-bin to true on the
                // command, so the later delete follows the box. The message and title are
                // regenerated too, which replaces any custom title.
                command.setMoveToRecycleBin(!isChecked);
                messageView.setText(messageFor(!isChecked));
                getDialog().setTitle(titleFor(!isChecked));
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (customTitleRes != 0) {
            builder.setTitle(customTitleRes);
        } else {
            builder.setTitle(titleFor(moveToRecycleBin));
        }

        // Placeholder text until counting completes; onComplete then swaps in the confirmation
        // message.
        messageView.setText(R.string.dialog_msg_prepare_delete);
        builder.setCancelable(true);
        builder.setView(contentView);
        builder.setNegativeButton(android.R.string.cancel, null);
        // SingleClickListener runs onAction once, so a double tap cannot confirm twice.
        builder.setPositiveButton(android.R.string.ok, new SingleClickListener() {
            @Override
            public void onAction(DialogInterface dialogInterface, int i) {
                if (confirmListener != null) {
                    confirmListener.onConfirm(true);
                }
            }

        });

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        if(command == null){
            return;
        }
        AlertDialog dialog = (AlertDialog) getDialog();
        // AlertDialog creates its buttons only once it is shown, so they are fetched here and not
        // in createDialog. They are hidden until the count finishes, and the null check limits
        // this to the first onStart.
        if(positiveButton == null){
            positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            positiveButton.setVisibility(View.GONE);
        }
        if(negativeButton == null){
            negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            negativeButton.setVisibility(View.GONE);

        }
        // onStart runs each time the fragment becomes visible again, and started keeps the
        // counting from being launched a second time.
        if(!started){
            if (command.isRecycleBin()) {
                new ExecuteCommandTask().executeParallel(new Void[0]);
            } else {
                startDelete();
            }
            started = true;
        }
    }



    /**
     * Runs command.prepareItems off the main thread, then starts counting from onPostExecute on
     * the main thread. Counting therefore sees the prepared items.
     */
    class ExecuteCommandTask extends PriorityAsyncTask<Void, Void, Void> {
        ExecuteCommandTask() {
            super(Priority.NORMAL);
        }

        @Override
        protected Void doInBackground(Void... params) {
            command.prepareItems();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            startDelete();
        }
    }

    private void startDelete() {

        // Items are read from the command here, after any preparation, instead of from the items
        // field captured in initArguments.
        deleteWorker = new FileCountTask(target,
                command.getItems(), command.isRecycleBin(), new FileCountTask.ProgressListener() {
                    @Override
                    public void onProgress(int files, int dirs, long size) {
                        // Results may arrive after the fragment is gone; isAdded() and getActivity() guard against
                        // touching views in that case.
                        if (isAdded() && getActivity() != null) {
                            // Folder count, file count and formatted size fill the string's
                            // placeholders in that order.
                            countView.setText(getString(
                                    R.string.delete_file_count, dirs, files,
                                    FileUtils.formatShortSize(getActivity(), size)));
                        }
                    }
                    @Override
                    public void onComplete(int files, int dirs, long size,
                                           Map<String, FileCountTask.CountResult> result) {
                        if (isAdded() && getActivity() != null) {
                            // The totals and per-entry results are stored on the command so the
                            // delete itself can use them.
                            command.setCount(files);
                            command.setTotalSize(size);
                            command.setEntries(result);
                            if (customMessageRes != 0) {
                                messageView.setText(customMessageRes);
                            } else {
                                // The message follows the command's current flag, so a checkbox
                                // change made during counting is reflected.
                                messageView.setText(messageFor(command.isMoveToRecycleBin()));
                            }
                            // The buttons become visible only here, once counting has finished
                            // while the fragment is attached.
                            positiveButton.setVisibility(View.VISIBLE);
                            negativeButton.setVisibility(View.VISIBLE);
                            positiveButton.requestFocus();
                        }
                    }
                });
        deleteWorker.executeParallel(new Void[0]);

    }

    /**
     * One item is named by its display name. For more, the plural resource receives the size
     * twice, once to choose the plural form and once as the number shown; for example, 3 items
     * gives quantity 3 and the text "3".
     */
    private String messageFor(boolean mvoeToRecycleBin) {
        if (items.size() == 1) {
            return getActivity().getResources().getString(mvoeToRecycleBin ? R.string.confirm_recyclebin_single_item :
                            R.string.confirm_delete_item,
                    items.get(0).getDisplayName());
        } else {
            return getActivity().getResources().getQuantityString(mvoeToRecycleBin ? R.plurals.confirm_recyclebin_items_plurals
                            : R.plurals.confirm_delete_items_plurals,
                    items.size(),
                    items.size());

        }
    }

    private int titleFor(boolean moveToRecycleBin) {
        return moveToRecycleBin ? R.string.menu_move_to_recycle_bin : R.string.dialog_title_delete;
    }

    public void setConfirmListener(DeleteConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    /**
     * Receives the OK tap. The dialog itself always passes true.
     */
    public interface DeleteConfirmListener {
        void onConfirm(boolean confirm);
    }
    @Override
    public void onDetach() {
        // Stops the counting task when the fragment leaves its activity. The listener's isAdded
        // checks already cover callbacks that arrive late.
        if (deleteWorker != null) {
            deleteWorker.cancel();
        }
        super.onDetach();
    }

}
