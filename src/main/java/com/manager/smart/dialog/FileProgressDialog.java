/*
 * Shows the progress of a long-running BaseCommand in a dialog the user can't dismiss by back
 * press or outside touch. The caller passes the command through setOperation before showing. The
 * dialog starts in a preparing state and switches to progress rows once onOperationReady is
 * called. updateProgress may be called often from worker threads: it throttles to one update per
 * 100 ms and applies values on the UI thread. onOperationDone pushes a final update and dismisses,
 * or sets dismissPending so onResume dismisses later. The command type picks which path texts are
 * filled and whether the "to" row is shown.
 */
package com.manager.smart.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.manager.smart.task.BaseCommand;
import com.manager.smart.task.TransferStats;
import com.smart.file.manager.commander.R;

public class FileProgressDialog extends android.support.v4.app.DialogFragment {

    private BaseCommand operation;

    private TextView fromText;

    private TextView toText;

    private TextView percentText;

    private TextView sizeText;

    private TextView countText;

    private TextView prepareText;

    private ProgressBar totalProgress;

    private LinearLayout filePathLayout;

    /**
     * Copied from the operation's command type in setOperation. The numeric codes are grouped by
     * the switches in showPrepareState, showProgressState and updateProgress.
     */
    private int operationType;

    /**
     * False until onOperationReady. onCreateView reads it to choose between the preparing state
     * and the progress state when the view is built.
     */
    private boolean showingProgress;

    /**
     * When true, the next onResume dismisses the dialog. It is set by onOperationDone when not
     * resumed, by onCreateView when there is no operation, and by setDismissPending.
     */
    private boolean dismissPending;

    /**
     * Time in ms of the last accepted update, used by the 100 ms throttle in updateProgress.
     */
    private long lastUpdateTime;

    /**
     * No arguments are stored, so setOperation must be called on the instance before it is shown.
     */
    public static FileProgressDialog newInstance() {

        FileProgressDialog dialog = new FileProgressDialog();

        return dialog;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Cleared each time the dialog is built. onCreateView may set it again right after if
        // there is no operation.
        dismissPending = false;

        // setCancelable on the fragment blocks back-press dismissal, so only the buttons or an
        // explicit dismiss close the dialog.
        setCancelable(false);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = LayoutInflater.from(getActivity());

        View dialogView = inflater.inflate(R.layout.dialog_file_progress, null, false);

        filePathLayout = (LinearLayout) dialogView.findViewById(R.id.file_progress_ll_file_path);

        prepareText = (TextView) dialogView.findViewById(R.id.file_progress_tv_prepare);

        fromText = (TextView) dialogView.findViewById(R.id.file_progress_tv_from);

        toText = (TextView) dialogView.findViewById(R.id.file_progress_tv_to);

        percentText = (TextView) dialogView.findViewById(R.id.file_progress_tv_progress_percent);

        sizeText = (TextView) dialogView.findViewById(R.id.file_progress_tv_progress_size);

        countText = (TextView) dialogView.findViewById(R.id.file_progress_tv_progress_count);

        totalProgress = (ProgressBar) dialogView.findViewById(R.id.file_progress_pb_total_progress);

        builder.setView(dialogView);

        builder.setPositiveButton(R.string.dialog_button_hide, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Hands this dialog to the operation's service to hide it, while the operation
                // keeps running.
                operation.getService().hideProgressDialog(operation, FileProgressDialog.this);
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                operation.cancel();
            }
        });

        Dialog dialog = builder.create();

        dialog.setCanceledOnTouchOutside(false);

        // keep the screen on while the operation runs
	    dialog.getWindow()
			    .addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = null;

        // With no operation (for example after recreation) nothing is drawn, and onResume() dismisses it
        // once resumed.
        if (operation == null) {
            dismissPending = true;
            return view;
        }

        // The title comes from the operation, so this must run after the operation check above.
        getDialog().setTitle(operation.getProgressText());

        if (!showingProgress)
            showPrepareState();
        else
            showProgressState();

        view = super.onCreateView(inflater, container, savedInstanceState);

        return view;
    }

    private void showPrepareState() {

        filePathLayout.setVisibility(View.GONE);

        prepareText.setVisibility(View.VISIBLE);

        // Types 0 and 1 get the paste-preparation text. Every other type gets the generic
        // preparing text.
        switch (operationType) {
            case 0:
                // Fall through
            case 1:
                prepareText.setText(R.string.prepare_paste_information);
                break;
            default:
                prepareText.setText(R.string.preparing);
                break;
        }
    }

    private void showProgressState() {

        filePathLayout.setVisibility(View.VISIBLE);

        prepareText.setVisibility(View.GONE);

        // For these types updateProgress writes only the target name into fromText, so the "to"
        // row is hidden.
        switch (operationType) {
            case 3:
                // Fall through
            case 4:
                // Fall through
            case 5:
                // Fall through
            case 7:
                // Fall through
            case 9:
                // Fall through
            case 10:
                // Fall through
            case 11:
                toText.setVisibility(View.GONE);
                break;
        }

        // The bar's maximum is the operation's total. Later setProgress calls use
        // stats.getProgressValue on the same scale.
        totalProgress.setMax(operation.getProgress().getProgressTotal());

        updateProgress(operation, true);
    }

    public void setDismissPending(boolean dismissPending) {
        this.dismissPending = dismissPending;
    }

    @Override
    public void onStart() {

        super.onStart();
    }

    @Override
    public void onResume() {

        super.onResume();

        if (dismissPending) {
            dismissPending = false;
            dismiss();
        }
    }

    /**
     * Can be called from any thread, because the UI work is posted with runOnUiThread. Unless
     * force is set, a call within 100 ms of the last accepted one is dropped, not queued. For
     * example, calls at 0, 60 and 120 ms apply at 0 and 120 only. Calls are also dropped while no
     * activity is attached.
     */
    public void updateProgress(BaseCommand operation, final boolean force) {

        final TransferStats stats = operation.getProgress();

        final long curtime = System.currentTimeMillis();

        if ((force || curtime - lastUpdateTime > 100 /* 100 ms */) &&
                getActivity() != null) {

            // The timestamp is taken when the update is posted, not when it runs, so the throttle
            // counts from posting.
            lastUpdateTime = curtime;

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // The fragment may detach between posting and running, so views are touched
                    // only while it is still added.
                    if (FileProgressDialog.this.isAdded()) {

                        // Update progress values
                        sizeText.setText(stats.getSizeText(FileProgressDialog.this.getContext()));
                        percentText.setText(stats.getPercentText());
                        countText.setText(FileProgressDialog.this.getString(R.string.progress_count, new Object[]{stats.getCountText()}));
                        totalProgress.setProgress(stats.getProgressValue());

                        // Update file infos
                        switch (operationType) {
                            case 3:
                                // Fall through
                            case 4:
                                // Fall through
                            case 5:
                                // Fall through
                            case 7:
                                // Fall through
                            case 9:
                                // Fall through
                            case 10:
                                // Fall through
                            case 11:
                                fromText.setText(stats.getDisplayTargetName());
                                break;
                            case 0:
                                // Fall through
                            case 1:
                                // Fall through
                            case 12:
                                fromText.setText(FileProgressDialog.this.getString(R.string.from, new Object[]{stats.getDisplaySource()}));
                                toText.setText(FileProgressDialog.this.getString(R.string.to, new Object[]{stats.getDisplayTargetText()}));
                                break;
                            case 2:
                                fromText.setText(FileProgressDialog.this.getString(R.string.from, new Object[]{stats.getSourceName()}));
                                toText.setText(FileProgressDialog.this.getString(R.string.to, new Object[]{stats.getTargetName()}));
                                break;
                        }
                    }
                }
            });
        }
    }

    /**
     * The operation must not be null, since its command type is read at once. The dialog returns
     * to the preparing state until onOperationReady.
     */
    public void setOperation(BaseCommand operation) {

        showingProgress = false;

        this.operation = operation;

        this.operationType = this.operation.getCommandType();
    }

    public void onOperationReady(BaseCommand operation) {
        showingProgress = true;
        // If the fragment isn't added yet, showingProgress lets onCreateView apply the progress
        // state later.
        if (isAdded())
            showProgressState();
    }

    /**
     * The forced update always passes the throttle. When resumed, the posted runnable fills the
     * bar and count to the bar's maximum before dismissing, so the dialog closes showing a
     * finished state.
     */
    public void onOperationDone(final BaseCommand operation) {

        updateProgress(operation, true);

        // When not attached the final update is skipped and the dismiss is left for onResume() to do.
        if (isResumed()) {

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (FileProgressDialog.this.isAdded()) {

                        int progress = totalProgress.getMax();

                        countText.setText(FileProgressDialog.this.getString(R.string.progress_count, new Object[]{String.valueOf(progress)}));

                        totalProgress.setProgress(progress);

                        FileProgressDialog.this.dismiss();
                    }
                }
            });

        } else {

            // Leaves the dismiss for onResume, because dismissing requires a resumed fragment.
            dismissPending = true;
        }
    }

}
