/*
 * Shows a list dialog for picking which kind of connection to add, either cloud or remote,
 * depending on the location a factory method stores in the arguments. onAttach reads that location
 * before onCreateDialog uses it to choose the chooser adapter and the title. Tapping an item
 * passes its type and name to the hosting MainActivity's connection manager. A click is ignored if
 * the host is another activity or the fragment is no longer added.
 */
package com.manager.smart.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.manager.smart.StorageLocation2;
import com.manager.smart.activity.MainActivity;
import com.manager.smart.widget.CloudOrRemoteChooser;
import com.smart.file.manager.commander.R;

/**
 * The dialog where we choose which kind of connection to add.
 */
public class AddConnectionDialog extends android.support.v4.app.DialogFragment {
    private StorageLocation2 location;
    /**
     * Stores CLOUD under the "LOCATION" key, which onAttach reads back; this makes onCreateDialog
     * use the cloud chooser and the cloud title.
     */
    public static AddConnectionDialog newCloudInstance() {
        AddConnectionDialog dialog = new AddConnectionDialog();
        Bundle args = new Bundle();
        args.putSerializable("LOCATION", StorageLocation2.CLOUD);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Stores REMOTE, so onCreateDialog builds the remote chooser and the remote title.
     */
    public static AddConnectionDialog newRemoteInstance() {
        AddConnectionDialog dialog = new AddConnectionDialog();
        Bundle args = new Bundle();
        args.putSerializable("LOCATION", StorageLocation2.REMOTE);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Read when attaching, because onCreateDialog() needs the location to pick the chooser and the title.
        // Any value other than CLOUD is treated as remote.
        location = (StorageLocation2) getArguments().getSerializable("LOCATION");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(getActivity());
        // The adapter is built with the builder's themed context so its rows match the dialog's
        // styling.
        final CloudOrRemoteChooser chooserView = location == StorageLocation2.CLOUD ?
                CloudOrRemoteChooser.forCloud(alertDialogBuilder.getContext()) :
                CloudOrRemoteChooser.forRemote(alertDialogBuilder.getContext());
        alertDialogBuilder.setAdapter(chooserView, new SingleClickListener() {
            @Override
            public void onAction(DialogInterface dialog, int which) {
                // A click can arrive after the fragment has been detached, when getActivity()
                // would be null, so it is dropped then.
                if (!isAdded()) return;
                // which is the tapped row index and maps straight to the chooser's item at that
                // position.
                CloudOrRemoteChooser.NetworkItem networkType = chooserView.getNetworkItem(which);
                if (getActivity() instanceof MainActivity) {
                    MainActivity activity = (MainActivity) getActivity();
                    activity.getConnectionManager().addConnection(networkType.type, networkType.name);
                }
            }
        });
        if (location == StorageLocation2.CLOUD)
            alertDialogBuilder.setTitle(R.string.dialog_title_add_cloud);
        else
            alertDialogBuilder.setTitle(R.string.dialog_title_add_remote);
        // The dialog can be closed with Back and, with the next setting, by touching outside;
        // neither choice adds anything.
        alertDialogBuilder.setCancelable(true);
        Dialog d = alertDialogBuilder.create();
        d.setCanceledOnTouchOutside(true);
        return d;
    }
}
