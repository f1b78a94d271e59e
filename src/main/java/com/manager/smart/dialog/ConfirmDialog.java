/*
 * Yes/no confirmation dialog. Its title, message and button labels are string resource ids that
 * newInstance stores and onAttach copies into fields. createDialog calls buildDialog with the
 * activity. Each button reports to the hosting activity through OnConfirmListener and passes this
 * fragment, so one activity can tell which confirmation answered. If the activity does not
 * implement the interface, a click just closes the dialog.
 */
package com.manager.smart.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

public class ConfirmDialog extends BaseDialogFragment {

    public static ConfirmDialog newInstance(int title, int message, int positiveRes, int negativeRes) {
        Bundle args=new Bundle();
        args.putInt("TITLE",title);
        args.putInt("MESSAGE",message);
        args.putInt("POSITIVE",positiveRes);
        args.putInt("NEGATIVE",negativeRes);

        ConfirmDialog dialog=new ConfirmDialog();
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * These hold resource ids, filled in onAttach, and stay 0 if a key is missing from the
     * arguments.
     */
    int titleRes,messageRes, positiveRes, negativeRes;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // They are read at attach time, which comes before the dialog is created in the fragment
        // lifecycle, so buildDialog sees the values set.
        titleRes=getArguments().getInt("TITLE");
        messageRes=getArguments().getInt("MESSAGE");
        positiveRes=getArguments().getInt("POSITIVE");
        negativeRes=getArguments().getInt("NEGATIVE");
    }

    /**
     * Takes a context parameter, so the same dialog can be built with any context; createDialog
     * passes the activity.
     */
    public Dialog buildDialog(Context context) {
        android.support.v7.app.AlertDialog.Builder builder=new android.support.v7.app.AlertDialog.Builder(context);
        builder.setTitle(titleRes);
        builder.setMessage(messageRes);
        builder.setPositiveButton(positiveRes, new SingleClickListener() {
            @Override
            public void onAction(DialogInterface dialog, int which) {
                // The host is checked again at click time because the activity may have been
                // recreated since the dialog was built.
                if (getActivity() instanceof OnConfirmListener) {
                    OnConfirmListener listener = (OnConfirmListener) getActivity();
                    listener.onPositiveClick(ConfirmDialog.this);
                }
            }
        });
        builder.setNegativeButton(negativeRes, new SingleClickListener() {
            @Override
            public void onAction(DialogInterface dialog, int which) {
                if (getActivity() instanceof OnConfirmListener) {
                    OnConfirmListener listener = (OnConfirmListener) getActivity();
                    listener.onNegativeClick(ConfirmDialog.this);
                }
            }
        });
        android.support.v7.app.AlertDialog alertDialog = builder.create();
        // Touching outside closes the dialog without calling either listener method.
        alertDialog.setCanceledOnTouchOutside(true);
        return alertDialog;
    }

    @Override
    public Dialog createDialog() {
        return buildDialog(getActivity());
    }

    public interface OnConfirmListener {
        void onPositiveClick(ConfirmDialog dialog);
        void onNegativeClick(ConfirmDialog dialog);
    }
}
