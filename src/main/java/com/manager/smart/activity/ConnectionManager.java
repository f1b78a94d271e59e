package com.manager.smart.activity;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.manager.smart.StorageLocation2;
import com.manager.smart.cache.StorageEntry;
import com.manager.smart.dialog.AddConnectionDialog;
import com.manager.smart.dialog.ServerEditDialog;
import com.manager.smart.dialog.SmbChooseDialog;
import com.manager.smart.smb.StorageFactory;
import com.manager.smart.smb.StoragePath;

/**
 * Adding network places from the main window (MainActivity.getConnectionManager() and
 * getSmbConnector()): the kind chooser, the SMB host search, and the server form for a new
 * profile. The form reports the saved profile to the fragment shown (the server list).
 */
public class ConnectionManager {
    /**
     * The tag under which the SMB host search is shown; connect finds it again by this tag and
     * closes it.
     */
    private static final String TAG_ADD = "add_connection";
    private static final String TAG_SMB_CHOOSE = "smb_choose";
    private static final String TAG_EDIT = "edit";

    private final MainActivity activity;

    ConnectionManager(MainActivity activity) {
        this.activity = activity;
    }

    /** Asks which kind of cloud account (cloud) or server (otherwise) to add. */
    void showAddDialog(boolean cloud) {
        // The kind chooser reports to no fragment, so no target is set.
        show(cloud ? AddConnectionDialog.newCloudInstance() : AddConnectionDialog.newRemoteInstance(), TAG_ADD, false);
    }

    /**
     * Adds a place of the chosen kind (name: its title as listed): an SMB server is first looked
     * for on the local network, another server gets the empty form, and a cloud service opens in
     * a slot no saved account uses, where its sign-in starts.
     */
    public void addConnection(StorageLocation2 type, String name) {
        // SMB is tested first, so it gets the host search even if isRemoteProtocol would also
        // accept it.
        if (type == StorageLocation2.SMB) {
            show(new SmbChooseDialog(), TAG_SMB_CHOOSE, false);
        } else if (StorageLocation2.isRemoteProtocol(type)) {
            show(ServerEditDialog.newInstance(StoragePath.of(type, ServerEditDialog.NEW_PROFILE)), TAG_EDIT, true);
        } else if (StorageLocation2.isUnderCloud(type)) {
            // The new slot is one past the highest index in use for this type. Saved indexes 0 and
            // 2 give 3; no saved account gives 0. Gaps are not reused.
            int index = 0;
            for (StorageEntry entry : StorageFactory.getCloudFiles(activity)) {
                if (entry.getLocation().getType() == type) {
                    index = Math.max(index, entry.getLocation().getIndex() + 1);
                }
            }
            // A type that fits none of the three branches does nothing.
            activity.openLocation(type, index, null, "add_connection");
        }
    }

    /**
     * The SMB server picked in the host search (null: entered by hand) gets the new-server form,
     * its address filled in (the raw IP when the shown name is not plain ASCII).
     */
    public void connect(SmbChooseDialog.SmbHost host) {
        // The chooser is closed with state loss allowed, because this can run after the activity
        // saved its state.
        Fragment chooser = activity.getSupportFragmentManager().findFragmentByTag(TAG_SMB_CHOOSE);
        if (chooser instanceof DialogFragment) {
            ((DialogFragment) chooser).dismissAllowingStateLoss();
        }
        // The host's name is used when it has one, and its address only when the name is null.
        String address = host == null ? null : (host.name != null ? host.name : host.address);
        show(ServerEditDialog.newInstance(StoragePath.of(StorageLocation2.SMB, ServerEditDialog.NEW_PROFILE), address),
                TAG_EDIT, true);
    }

    private void show(DialogFragment dialog, String tag, boolean reportToCurrent) {
        FragmentManager fm = activity.getSupportFragmentManager();
        // A dialog shown after the state is saved would make the fragment transaction throw, so
        // the request is dropped.
        if (fm.isStateSaved()) {
            return;
        }
        Fragment current = activity.getCurrentFragment();
        if (reportToCurrent && current != null) {
            // The form sends the saved profile to the fragment shown, which is why the target is
            // set.
            dialog.setTargetFragment(current, 0);
        }
        dialog.show(fm, tag);
    }
}
