package com.manager.smart.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.manager.smart.dialog.CommandResultDialog;
import com.manager.smart.task.Command;
import com.smart.file.manager.commander.R;

import java.util.ArrayList;

/**
 * Shows a command's result (CommandResultDialog) when no screen of the app is in front, e.g. a
 * backup that failed after its fragment went away; closes itself when the dialog is dismissed.
 */
public class ResultActivity extends AppCompatActivity implements DialogInterface.OnDismissListener {
    /**
     * Keys the sender fills; EXTRA_RESULT holds a serialized Command.CommandResult and
     * EXTRA_DETAILS a string list.
     */
    public static final String EXTRA_RESULT = "extra_result";
    public static final String EXTRA_TOAST_MESSAGE = "extra_toast_message";
    public static final String EXTRA_MESSAGE = "extra_message";
    public static final String EXTRA_DETAILS = "extra_details";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A restored dialog dismisses itself (BaseDialogFragment), so the result is shown again.
        Command.CommandResult result = (Command.CommandResult) getIntent().getSerializableExtra(EXTRA_RESULT);
        // A missing or unreadable result extra is shown with the failure title, the same as
        // FAILURE.
        int title = result == Command.CommandResult.FAILURE || result == null ? R.string.dialog_title_failure : R.string.app_name;
        ArrayList<String> details = getIntent().getStringArrayListExtra(EXTRA_DETAILS);
        CommandResultDialog.newInstance(title, getIntent().getStringExtra(EXTRA_TOAST_MESSAGE),
                getIntent().getStringExtra(EXTRA_MESSAGE), details).show(getSupportFragmentManager(), "result");
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The activity exists only to host the dialog, so it closes with it.
        finish();
    }
}
