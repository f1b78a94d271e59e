/*
 * Asks for the archive name when compressing, starting from the name passed to newInstance. The
 * keyboard's Enter or Done and the OK button all go through submitName. It trims the text and
 * shows a toast for an empty name or one that PathUtils.hasIllegalChars flags. Otherwise it hands
 * the name to the listener and dismisses. The listener must be set with setListener before the
 * user submits, and the submitted flag limits delivery to once per instance.
 */
package com.manager.smart.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.manager.smart.listener.DebouncedClickListener;
import com.manager.smart.smb.PathUtils;
import com.smart.file.manager.commander.R;

/**
 * The dialog used to input the archive name when compressing file/folder.
 */
public class CompressNameDialog extends BaseDialogFragment {
    /**
     * Receives the trimmed name, once it has passed the empty and illegal-character checks.
     */
    public interface OnNameSubmittedListener {
        void onNameSubmitted(String filename);
    }

    private String originalName;
    /**
     * Becomes true only after the listener has received a name; it then blocks every later call to
     * submitName.
     */
    private boolean submitted=false;
    private EditText nameInput;
    private OnNameSubmittedListener listener;

    /**
     * @param fileName the initial file name.
     */
    public static CompressNameDialog newInstance(String fileName) {
        CompressNameDialog dialog = new CompressNameDialog();
        Bundle args = new Bundle();
        args.putString("FILE_NAME", fileName);
        dialog.setArguments(args);
        return dialog;
    }

    public void setListener(OnNameSubmittedListener listener) {
        this.listener = listener;
    }

    @Override
    public void initArguments() {
        super.initArguments();
        // Reads the initial name; this relies on the arguments set by newInstance being present.
        originalName=getArguments().getString("FILE_NAME");
    }

    @Override
    public Dialog createDialog() {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_title_compress_file);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View inputView = inflater.inflate(R.layout.dialog_compress_file_name, null, false);
        nameInput = (EditText) inputView.findViewById(R.id.compress_file_name_et_compress_file_name);
        nameInput.setText(originalName);
        // Set input listener.
        nameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // A non-null event with ENTER covers a hardware Enter key, and IME_ACTION_DONE
                // covers the soft keyboard's Done; returning true stops the editor's default
                // action.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) ||
                        (actionId == EditorInfo.IME_ACTION_DONE)) {
                    submitName();
                    handled = true;
                }
                return handled;
            }
        });

        builder.setView(inputView);
        builder.setCancelable(true);
        builder.setNegativeButton(android.R.string.cancel, null);
        // A null listener here lets the button exist, and onShow then replaces its click handling
        // so a rejected name no longer closes the dialog automatically.
        builder.setPositiveButton(android.R.string.ok, null);
        final android.support.v7.app.AlertDialog dialog=builder.create();
        // Show input softkey after dialog appears.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        // getButton only returns the button once the dialog is shown, so the handler is attached
        // in onShow.
        dialog.setOnShowListener(new DialogInterface.OnShowListener(){
            @Override
            public void onShow(DialogInterface arg0) {
                Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                // The debounced listener keeps rapid repeated taps from sending several
                // submissions.
                button.setOnClickListener(new DebouncedClickListener() {
                    @Override
                    public void onDebouncedClick(View v) {
                        submitName();
                    }
                });
            }
        });
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    private void submitName() {
        if (submitted) return; // To avoid multiple calls.

        String value = nameInput.getText().toString().trim();
        // A name made only of spaces, such as "   ", trims to "" and lands here.
        if (TextUtils.isEmpty(value)) {
            Toast.makeText(getActivity(), R.string.file_name_cannot_be_empty,
                    Toast.LENGTH_LONG).show();
        } else if (PathUtils.hasIllegalChars(value)){
            String msg = getString(R.string.contains_special_characters);
            Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG)
                    .show();
        } else {
            // The name is delivered, the flag is set and the dialog is dismissed only when a
            // listener exists; without one, the dialog stays open with the text unchanged.
            if (listener != null) {
                listener.onNameSubmitted(value);
                submitted=true;
                dismiss();
            }
        }
    }
}
