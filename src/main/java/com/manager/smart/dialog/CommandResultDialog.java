/*
 * Shows the outcome of a command in an alert dialog: a title, an optional message, optional error
 * text and an optional scrollable list of file names, all read from the bundle that newInstance
 * fills. The custom content view is always inflated but only attached when the error text or the
 * file list gives it something to show. On dismissal, the hosting activity is told if it
 * implements DialogInterface.OnDismissListener, so it can act once the user closes the result.
 */
package com.manager.smart.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.manager.smart.AppLogger;
import com.manager.smart.util.AppUtils;
import com.smart.file.manager.commander.R;

import java.util.ArrayList;
import java.util.logging.Logger;

public class CommandResultDialog extends BaseDialogFragment {
    private static final Logger logger= AppLogger.getLogger(CommandResultDialog.class);

    /**
     * title is a string resource id; message and errorMessage may be null, and filenameList may be
     * null or empty, in which case that part is not shown.
     */
    public static CommandResultDialog newInstance(int title, String message, String errorMessage,
                                                  ArrayList<String> filenameList) {
        CommandResultDialog dialog = new CommandResultDialog();
        Bundle args = new Bundle();
        args.putInt("TITLE", title);
        args.putString("MESSAGE", message);
        args.putString("ERROR_MESSAGE", errorMessage);
        args.putStringArrayList("FILENAME_LIST", filenameList);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void initArguments() {
        super.initArguments();
    }

    @Override
    public Dialog createDialog() {
        Bundle args = getArguments();
        // Without arguments there is nothing to display, so it logs and returns null instead of a
        // dialog.
        if (args == null) {
            logger.severe("NO BUNDLE!!!!!");
            return null;
        }
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
        // The failure title is used only when no TITLE key exists; newInstance always stores one.
        builder.setTitle(args.getInt("TITLE",
                R.string.dialog_title_failure));
        String message = args.getString("MESSAGE");
        if (message != null)
            builder.setMessage(message);
        // Create dialog content view.
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View contentView = inflater
                .inflate(R.layout.dialog_command_result, null, false);
        // Set when the error text or the file list makes the content view worth attaching;
        // otherwise the dialog shows only the title, message and OK.
        boolean hasContent = false;
        String errorMessage = args.getString("ERROR_MESSAGE");
        // isEmpty covers both null and "", so an empty error string keeps the error view hidden.
        if (!TextUtils.isEmpty(errorMessage)) {
            hasContent = true;
            TextView view = (TextView) contentView.findViewById(R.id.error_message);
            view.setVisibility(View.VISIBLE);
            view.setText(errorMessage);
        }
        ArrayList<String> filenameList = args.getStringArrayList("FILENAME_LIST");
        if (filenameList != null && filenameList.size() > 0) {
            hasContent = true;
            View scrollView = contentView.findViewById(R.id.filenames_scroll);
            scrollView.setVisibility(View.VISIBLE);
            LinearLayout container = (LinearLayout)contentView.findViewById(R.id.filenames_container);
            for (String filename : filenameList) {
                // Each file name gets its own inflated row view, appended in list order.
                TextView view = (TextView)inflater.inflate(R.layout.dialog_command_result_filename,
                        null, false);
                view.setText(filename);
                container.addView(view);
            }
            // Five names or fewer keep the layout's own scroll height; from six on, the scroll
            // area is fixed at 100dp. For example, a 6-name list scrolls inside 100dp instead of
            // making the dialog taller.
            if (filenameList.size() > 5) {
                // Set view height to 100dp.
                ViewGroup.LayoutParams layoutParams = scrollView.getLayoutParams();
                layoutParams.height = AppUtils.dpToPx(getContext(), 100);
                scrollView.setLayoutParams(layoutParams);
            }
        }

        if (hasContent)
            builder.setView(contentView);
        // A null OK listener relies on AlertDialog's default behaviour of dismissing on a button
        // click, which then triggers onDismiss below.
        return builder.setPositiveButton(android.R.string.ok, null)
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        android.support.v4.app.FragmentActivity activity = getActivity();
        // Forwards the dismissal so the activity can react, for example to continue after the user
        // has seen the result.
        if (activity instanceof DialogInterface.OnDismissListener) {
            ((DialogInterface.OnDismissListener) activity).onDismiss(dialog);
        }
    }
}
