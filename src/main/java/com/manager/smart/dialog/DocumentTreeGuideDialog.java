/*
 * Guides the user through granting access to an SD card or USB volume with the system
 * document-tree picker, then starts that request through the host BaseActivity. onCreate reads the
 * storage location, its key and an error cause from the arguments; with no arguments it falls back
 * to the SD card with no error. onCreateDialog builds the title, the optional error text and the
 * step hints from these values. If the DocumentsUI package is disabled, OK opens its app settings
 * instead, and onResume hides the extra hint once the package is enabled.
 */
package com.manager.smart.dialog;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.manager.smart.StorageLocation2;
import com.manager.smart.activity.BaseActivity;
import com.manager.smart.smb.IntentHelper;
import com.manager.smart.smb.StoragePath;
import com.manager.smart.listener.DebouncedClickListener;
import com.manager.smart.user.UserSettings;
import com.smart.file.manager.commander.R;
import com.sylalor.commons.reporter.Reporter;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class DocumentTreeGuideDialog extends DialogFragment {
    StorageLocation2 location;
    int errorCause;
    int locationKey;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            errorCause = getArguments().getInt("ERROR_CAUSE", 0);
            // A missing LOCATION is only reported, not replaced, so location then stays null for
            // the rest of the dialog.
            location = (StorageLocation2)getArguments().getSerializable("LOCATION");
            locationKey = getArguments().getInt("LOCATION_KEY");
            if (location == null) {
                Reporter.newReport().errorMessage("INVALID DOCUMENT TREE LOCATION")
                        .attach((Object) ("location:" + location))
                        .submit();
            }
        } else {
            errorCause = 0;
            location = StorageLocation2.SDCARD;
            locationKey = 0;
        }
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Every title and hint below picks a USB string or an SD card string from this one check.
        boolean isUsb = StorageLocation2.isUsbVolume(location);
        if (isUsb) {
            builder.setTitle(R.string.location_usbstorage);
        } else {
            builder.setTitle(R.string.location_sdcard);
        }
        final View root = LayoutInflater.from(getActivity())
                .inflate(R.layout.dialog_guide_document_tree, null, false);

        // Cause 0 leaves the error view hidden; any value other than 1, 2 or 3 shows the view
        // without setting its text.
        if (errorCause != 0) {
            TextView errorView = (TextView)root.findViewById(R.id.document_tree_error_msg);
            errorView.setVisibility(View.VISIBLE);

            // 1: not the root folder, 2: not the expected volume, 3: needed for the operation
            if (isUsb) {
                if (errorCause == 1) {
                    errorView.setText(R.string.document_tree_failed_not_root_usb);
                } else if (errorCause == 2) {
                    errorView.setText(R.string.document_tree_failed_not_usb);
                } else if (errorCause == 3) {
                    errorView.setText(R.string.document_tree_for_operation_usb);
                }
            } else {
                if (errorCause == 1) {
                    errorView.setText(R.string.document_tree_failed_not_root_sdcard);
                } else if (errorCause == 2) {
                    errorView.setText(R.string.document_tree_failed_not_sdcard);
                } else if (errorCause == 3) {
                    errorView.setText(R.string.document_tree_for_operation_sdcard);
                }
            }
        }


        TextView descView = (TextView)root.findViewById(R.id.hint_desc);
        if (isUsb) {
            descView.setText(R.string.hint_document_tree_usb);
        } else {
            descView.setText(R.string.hint_document_tree_sdcard);
        }

        TextView step0View = (TextView)root.findViewById(R.id.hint_steps_0);
        step0View.setText(R.string.hint_document_tree_steps_0);
        // Step 0 asks the user to enable DocumentsUI. It is shown only while that package is
        // disabled, and onResume hides it again once the user returns with it enabled.
        if (!isDocumentsUiEnabled(getActivity())) {
            //If documentsui is not enabled..
            step0View.setVisibility(View.VISIBLE);
        }

        TextView step1View = (TextView)root.findViewById(R.id.hint_steps_1);
        step1View.setText(R.string.hint_document_tree_steps_1);

        TextView step2View = (TextView)root.findViewById(R.id.hint_steps_2);
        if (isUsb) {
            step2View.setText(R.string.hint_document_tree_steps_2_usb);
        } else {
            step2View.setText(R.string.hint_document_tree_steps_2_sdcard);
        }

        TextView step3View = (TextView)root.findViewById(R.id.hint_steps_3);
        step3View.setText(R.string.hint_document_tree_steps_3);

        builder.setView(root);
        builder.setNegativeButton(android.R.string.cancel, new SingleClickListener() {
            @Override
            public void onAction(DialogInterface dialog, int which) {
                // Only cancelling the SD card guide is counted in user settings; USB and other
                // locations are not counted.
                if (location == StorageLocation2.SDCARD) {
                    UserSettings.incrementSdcardCancelCount(getContext());
                }
            }
        });
        // This null listener is replaced in onShow, so that OK no longer dismisses the dialog by
        // itself.
        builder.setPositiveButton(android.R.string.ok, null);

        final AlertDialog dialog = builder.create();
        // Neither back nor an outside tap closes the guide; the user must press a button.
        setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Replacing the button's own listener lets OK keep the dialog open when
                // DocumentsUI must be enabled first; the debounced listener filters out repeated
                // taps.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new DebouncedClickListener() {
                    @Override
                    public void onDebouncedClick(View v) {
                        // Without an enabled DocumentsUI, send the user to its settings instead
                        if (getActivity() != null) {
                            if (isDocumentsUiEnabled(getActivity())) {
                                BaseActivity activity = (BaseActivity) getActivity();
                                activity.requestDocumentTree(StoragePath.of(location, locationKey));
                            } else {
                                // Returns before dismissing, so the guide is still there when the
                                // user comes back from the settings screen.
                                openDocumentsUi();
                                return;
                            }
                        }
                        // Dismissing with state loss allowed means a tap that arrives after the
                        // activity has saved its state still closes the dialog.
                        dismissAllowingStateLoss();
                    }
                });
            }
        });
        return dialog;
    }
    @Override
    public void onResume() {
        super.onResume();
        if (getDialog() != null && getDialog().getWindow() != null) {
            View view = getDialog().getWindow().findViewById(R.id.hint_steps_0);
            // Only a visible step 0 is rechecked, so the hint disappears after the user enables
            // DocumentsUI in settings and returns.
            if (view.getVisibility() == View.VISIBLE) {
                if (isDocumentsUiEnabled(getActivity())) {
                    view.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Any failure to look up the package, such as the package not being installed, counts as
     * enabled, so OK then goes straight to the picker request.
     */
    boolean isDocumentsUiEnabled(Context context) {
        try {
            return context.getPackageManager().getApplicationInfo("com.android.documentsui", 0).enabled;
        } catch (Exception enabled) {
            return true;
        }
    }
    void openDocumentsUi() {
        Intent intent = IntentHelper.appDetailsIntent("com.android.documentsui");
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // When no activity can show the app details screen, a long snackbar on the content
            // view says so.
            Snackbar.make(getActivity().findViewById(android.R.id.content), R.string.no_application, Snackbar.LENGTH_LONG).show();
        }
    }
}
