/*
 * Lets the user rename a file or folder, checks the typed name and hands it to a FileNameListener
 * that decides whether the rename succeeds. newInstance stores the location, name and type in the
 * arguments. createDialog chooses between editing the full name and editing only the base name
 * with the extension shown beside it, and wires Enter, Done and OK to confirmInput. confirmInput
 * validates the name, re-attaches any extension and closes the dialog only when the listener
 * accepts the name.
 */
package com.manager.smart.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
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
import android.widget.EditText;
import android.widget.TextView;

import com.manager.smart.StorageLocation2;
import com.manager.smart.smb.FileItem;
import com.manager.smart.smb.PathUtils;
import com.manager.smart.listener.DebouncedClickListener;
import com.smart.file.manager.commander.R;

/**
 * Dialog to rename a file
 */
public class FileRenameDialog extends BaseDialogFragment {
    private EditText filenameInput;
    private TextView extensionView;
    private TextInputLayout filenameLayout;
    private FileNameListener listener;
    /**
     * Set once the listener accepts a name; later confirm attempts are then ignored.
     */
    private boolean confirmed = false;
    private String originalName;
    private boolean isDirectory;
    private StorageLocation2 location;
    /**
     * True when the field holds the whole name. False when the extension sits in extensionView and
     * must be appended on confirm.
     */
    private boolean fullNameEdit;

    public interface FileNameListener {
        public boolean onNameEntered(String name);
    }


    public static FileRenameDialog newInstance(StorageLocation2 location, FileItem file) {
        FileRenameDialog dialog = new FileRenameDialog();
        Bundle args = new Bundle();
        args.putSerializable("LOCATION", location);
        args.putString("FILE_NAME", file.getName());
        args.putBoolean("IS_DIRECTORY", file.isDirectory());
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void initArguments() {
        super.initArguments();
        location = (StorageLocation2)getArguments().getSerializable("LOCATION");
        originalName = getArguments().getString("FILE_NAME");
        isDirectory = getArguments().getBoolean("IS_DIRECTORY");
    }

    @Override
    public Dialog createDialog() {
        String originalName = this.originalName;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_title_rename_file);

        LayoutInflater i = LayoutInflater.from(getActivity());
        final View root = i.inflate(R.layout.dialog_filename_input, null, false);

        filenameLayout = (TextInputLayout)root.findViewById(R.id.filename_layout);
        filenameInput = (EditText)root.findViewById(R.id.file_name);
        extensionView = (TextView)root.findViewById(R.id.file_extension);

        // In library views and the new-files list, files get base-name editing with a separate
        // extension label. Folders there, and every item in other locations, edit the full name.
        if (StorageLocation2.isLibrary(location)
                || location == StorageLocation2.NEW_FILES){
            if (isDirectory) {
                fullNameEdit = true;
                filenameInput.setText(originalName);
                // Pre-selects the part before the last dot, so typing replaces the base name but
                // keeps the extension. For "notes.txt" the last dot is at index 5, so characters 0
                // to 5, "notes", are selected.
                if (originalName.contains(".")) {
                    final int dot = originalName.lastIndexOf('.');
                    if (dot < filenameInput.getText().length()) {
                        filenameInput.setSelection(0, dot);
                    } else {
                        filenameInput.selectAll();
                    }
                } else {
                    filenameInput.selectAll();
                }
            } else {
                fullNameEdit = false;
                filenameInput.setText(PathUtils.stripExtension(originalName));
                extensionView.setVisibility(View.VISIBLE);
                // A name without a dot gets an empty extension label, so nothing is appended on
                // confirm.
                extensionView.setText(originalName.indexOf('.') >= 0
                        ? "." + PathUtils.getExtension(originalName) : "");
                filenameInput.selectAll();
            }
        } else {
            fullNameEdit = true;
            filenameInput.setText(originalName);
            if (originalName.contains(".")) {
                final int dot = originalName.lastIndexOf('.');
                if (dot < filenameInput.getText().length()) {
                    filenameInput.setSelection(0, dot);
                } else {
                    filenameInput.selectAll();
                }
            } else {
                filenameInput.selectAll();
            }
        }

        filenameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) { }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) { }

            @Override
            public void afterTextChanged(Editable editable) {
                // Live validation while the user types; it only shows or clears the error and
                // never confirms.
                if (TextUtils.isEmpty(editable.toString())) {
                    if (isDirectory) {
                        filenameLayout.setError(getString(R.string.folder_name_cannot_be_empty));
                    } else {
                        filenameLayout.setError(getString(R.string.file_name_cannot_be_empty));
                    }
                } else if (PathUtils.hasIllegalChars(editable.toString())) {
                    filenameLayout.setError(getString(R.string.contains_special_characters));
                } else {
                    filenameLayout.setError(null);
                    filenameLayout.setErrorEnabled(false);
                }
            }
        });

        filenameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Either a hardware Enter key or the keyboard's Done action confirms, and
                // returning true consumes the event.
                if (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        || id == EditorInfo.IME_ACTION_DONE) {
                    confirmInput();
                    return true;
                }
                return false;
            }
        });

        // With a null positive listener, OK would close the dialog no matter what. The listener
        // set in onShow replaces it, so a rejected name keeps the dialog open.
        builder.setCancelable(true).setView(root)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, null);

        AlertDialog dialog = builder.create();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Runs after the dialog is shown, when the button exists; the debounced listener
                // filters out repeated taps.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new DebouncedClickListener() {
                    @Override
                    public void onDebouncedClick(View v) {
                        confirmInput();
                    }
                });
            }
        });
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    public void confirmInput() {
        if (confirmed) {
            // prevents inputting then click ok
            // then press enter
            return;
        }
        // Trimmed before checking, so a name of only spaces is rejected as empty.
        String input = filenameInput.getText().toString().trim();
        if (TextUtils.isEmpty(input)) {
            if (isDirectory) {
                filenameLayout.setError(getString(R.string.folder_name_cannot_be_empty));
            } else {
                filenameLayout.setError(getString(R.string.file_name_cannot_be_empty));
            }
        } else if (PathUtils.hasIllegalChars(input)) {
            filenameLayout.setError(getString(R.string.contains_special_characters));
        } else {
            // In base-name mode, the extension label text, such as ".txt", is appended back onto
            // the typed base name.
            if (!fullNameEdit) {
                input = input + extensionView.getText().toString();
            }
            // With no listener set, a valid name neither closes the dialog nor shows an error.
            if (listener != null) {
                // A false answer from the listener is shown as the name-already-exists error, and
                // the dialog stays open.
                if (listener.onNameEntered(input)) {
                    confirmed = true;
                    dismiss();
                } else {
                    filenameLayout.setError(getString(R.string.msg_file_exists));
                }
            }
        }
    }
    public void setListener(FileNameListener listener) {
        this.listener = listener;
    }
}
