/*
 * Asks the user how to resolve a file conflict in the file operation named in the title, and
 * reports the choice as an integer code to a ConflictChoiceListener. initArguments turns the error
 * code from the arguments into the message. createDialog always offers Skip, and offers Overwrite,
 * Rename and an apply-to-all checkbox only for the overwrite case. A dialog flagged with
 * setDismissOnResume closes itself on its next resume.
 */
package com.manager.smart.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import java.util.concurrent.atomic.AtomicBoolean;

import junit.framework.Assert;

import com.smart.file.manager.commander.R;
import com.sylalor.commons.reporter.Reporter;

public class FileConflictDialog extends BaseDialogFragment {
    private boolean applyToAll;
    private boolean isDirectory;
    private boolean directoryRename;

    private String progressType;
    private String fileName;
    private int errCode;

    private String message;
    /**
     * Updated live by the checkbox and passed along with the choice; it stays false when no
     * checkbox is shown.
     */
    private boolean applyToAllChecked = false;
    private ConflictChoiceListener listener;

    /**
     * Must be called before any button is pressed, because the click handler calls the listener
     * without a null check.
     */
    public void setListener(ConflictChoiceListener listener) {
        this.listener = listener;
    }
    @Override
    public void initArguments() {
        super.initArguments();
        progressType = getArguments().getString("progressTypeString");
        fileName = getArguments().getString("fileName");
        isDirectory = getArguments().getBoolean("isDirectory", false);
        errCode = getArguments().getInt("errCode");
        applyToAll = getArguments().getBoolean("applyToAll", false);
        directoryRename = getArguments().getBoolean("directoryRename", false);

        // 1: overwrite, 2: type mismatch, 3: folder into its subfolder, 4: same file
        switch (errCode) {
            case 1 :
                message = getString(R.string.msg_overwrite_file, fileName);
                break;
            case 2:
                if (isDirectory) {
                    message = getString(R.string.msg_same_file_name_differnt_type);
                } else {
                    message = getString(R.string.msg_same_folder_name_differnt_type);
                }
                break;
            case 3:
                message = getString(R.string.msg_subfolder_of_source);
                break;
            case 4:
                message = getString(R.string.msg_is_same_file);
                break;
            default:
                Assert.assertTrue("Not reachable", false);
                break;
        }
    }

    @Override
    public Dialog createDialog() {
        // The dialog is not cancellable, so back cannot close it without a choice reaching the
        // listener.
        setCancelable(false);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(progressType);
        builder.setMessage(message);

        // Guards against a second click delivering another result; the repeat is reported and
        // dropped.
        AtomicBoolean handled = new AtomicBoolean(false);
        SingleClickListener onClickListener = new SingleClickListener() {
            @Override
            public void onAction(DialogInterface dialogInterface, int choice) {
                // Report and ignore a second result
                if (handled.get()) {
                    Reporter.newReport()
                            .message("ONRESULT CALLED TWICE")
                            .submit();
                    return;
                }
                handled.set(true);

                // Maps the button to the listener code: positive (overwrite) gives 4, neutral
                // (rename) gives 3, negative (skip) gives 2, and anything else stays 1.
                int code = 1;
                switch (choice) {
                    case DialogInterface.BUTTON_POSITIVE:
                        code = 4;
                        break;
                    case DialogInterface.BUTTON_NEUTRAL:
                        code = 3;
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        code = 2;
                        break;
                }
                listener.onChoice(code, applyToAllChecked);
            }
        };

        builder.setNegativeButton(R.string.dialog_button_skip, onClickListener);
        if (errCode == 1) {
            builder.setPositiveButton(R.string.dialog_button_overwrite, onClickListener);
            // Rename is offered for files, and for folders only when the directoryRename argument
            // allows it.
            if (!isDirectory || directoryRename) {
                builder.setNeutralButton(R.string.dialog_button_rename, onClickListener);
            }

            // The apply-to-all checkbox appears only for the overwrite conflict, and only when the
            // applyToAll argument is set.
            if (applyToAll) {
                LayoutInflater i = LayoutInflater.from(getActivity());
                final View root = i.inflate(R.layout.dialog_overwrite_file, null, false);
                CheckBox applyToAll = (CheckBox)root.findViewById(R.id.overwrite_file_dialog_cb_apply_to_all);
                builder.setView(root);
                applyToAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        applyToAllChecked = b;
                    }
                }
                );
            }
        }

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    private boolean dismissOnResume;
    public void setDismissOnResume(boolean dismissOnResume) {
        this.dismissOnResume = dismissOnResume;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared before dismissing, so the dismissal happens on only one resume.
        if (dismissOnResume) {
            dismissOnResume = false;
            dismiss();
        }
        AlertDialog dialog = (AlertDialog)getDialog();
        if (dialog != null) {
            // Moves focus to the Overwrite button each time the dialog resumes.
            Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            positiveButton.requestFocus();
        }
    }

    public interface ConflictChoiceListener {
        public void onChoice(int conflictCode, boolean applyToAll);
    }
}
