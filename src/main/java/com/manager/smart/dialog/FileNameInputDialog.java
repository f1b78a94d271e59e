/*
 * Prompts for the name of a new file or folder and hands it to a callback that decides whether it
 * can be used. The text is checked as it is typed and again on submit for being empty or
 * containing illegal characters. Submitting works from the OK button or from the keyboard's Done
 * or Enter. The trimmed name goes to the callback. A true answer dismisses the dialog; a false
 * answer shows a "file exists" error and leaves the dialog open.
 */
package com.manager.smart.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.manager.smart.listener.DebouncedClickListener;
import com.manager.smart.smb.PathUtils;
import com.smart.file.manager.commander.R;

public class FileNameInputDialog extends BaseDialogFragment {

    /**
     * Set once the callback accepts a name. After that, submitName ignores further Enter or OK
     * events.
     */
    boolean accepted = false;
    private boolean directory;
    private OnNameEnteredListener callback;
    EditText nameField;
    private TextInputLayout inputLayout;
    private String emptyNameError;

    public void setCallback(OnNameEnteredListener callback) {
        this.callback = callback;
    }

    @Override
    public void initArguments() {
        super.initArguments();
        // The isDirectory argument chooses both the empty-name error text here and the title in
        // createDialog.
        directory = getArguments().getBoolean("isDirectory");
        if (directory) {
            emptyNameError = getString(R.string.folder_name_cannot_be_empty);
        } else {
            emptyNameError = getString(R.string.file_name_cannot_be_empty);
        }
    }

    @Override
    public Dialog createDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(directory ? R.string.dialog_title_new_folder : R.string.dialog_title_new_file);
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_filename_input, null, false);
        inputLayout = view.findViewById(R.id.filename_layout);

        nameField = view.findViewById(R.id.file_name);
        nameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The live check uses untrimmed text, so a name of only spaces clears the error
                // here but is rejected by submitName after trimming.
                if (TextUtils.isEmpty(s.toString())) {
                    inputLayout.setError(emptyNameError);
                } else if (PathUtils.hasIllegalChars(s.toString())) {
                    inputLayout.setError(getString(R.string.contains_special_characters));
                } else {
                    inputLayout.setError(null);
                    // Disabling the error after clearing it also collapses the layout's error
                    // area.
                    inputLayout.setErrorEnabled(false);
                }

            }
        });
        nameField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // For IME actions the event is usually null, so either a hardware Enter key event
                // or the Done action submits. Returning true marks the action as handled.
                if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) ||
                        actionId == EditorInfo.IME_ACTION_DONE) {
                    submitName();
                    handled = true;
                }
                return handled;
            }
        });

        builder.setView(view);
        builder.setNegativeButton(android.R.string.cancel, null);
        // A null listener here. The real handler is attached to the button in onShow, so a tap
        // does not go through AlertDialog's default click path, which dismisses the dialog.
        builder.setPositiveButton(android.R.string.ok, null);
        final AlertDialog dialog = builder.create();
        // Touches outside the dialog do not close it.
        dialog.setCanceledOnTouchOutside(false);
        // Asks for the soft keyboard to be shown with the dialog.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Buttons exist only after the dialog is shown, which is why the listener is set
                // in onShow.
                Button positiveButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
                positiveButton.setOnClickListener(new DebouncedClickListener() {
                    @Override
                    public void onDebouncedClick(View v) {
                        submitName();
                    }
                });
            }
        });

        return dialog;
    }

    private void submitName() {
        if (accepted) {
            return;
        }
        // Trimming means "  report  " is validated and passed on as "report".
        String name = nameField.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            inputLayout.setError(emptyNameError);
        } else if (PathUtils.hasIllegalChars(name)) {
            inputLayout.setError(getString(R.string.contains_special_characters));
        } else if (callback != null) {
            accepted = callback.accept(name);
            // A rejected name leaves accepted false, so the user can edit and submit again.
            if (!accepted) { // name exists
                inputLayout.setError(getString(R.string.msg_file_exists));
            } else {
                dismiss();
            }
        }
    }

    public interface OnNameEnteredListener {
        boolean accept(String name);
    }

}
