/*
 * Adds or edits one server profile of a remote location, kept in the profile store that
 * StorageFactory gives for that location. newInstance packs the location type, the profile index
 * and an optional host into the arguments, and initArguments reads them back. createDialog then
 * builds the form, filling it from the stored record when editing. Save runs buildRecord and hands
 * the record to the store's saveInfo. The listener's callbacks switch the shared busy flag and
 * either tell the target fragment and close, or show a failure toast.
 */
package com.manager.smart.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.manager.smart.StorageLocation2;
import com.manager.smart.cache.FileRecord;
import com.manager.smart.listener.DebouncedClickListener;
import com.manager.smart.listener.DeviceListener;
import com.manager.smart.listener.StatusListener;
import com.manager.smart.smb.AbstractProfileStore;
import com.manager.smart.smb.FtpFileSystem;
import com.manager.smart.smb.SftpFileHelper;
import com.manager.smart.smb.StorageFactory;
import com.manager.smart.smb.StoragePath;
import com.manager.smart.smb.WebDavFileSystem;
import com.smart.file.manager.commander.R;

/**
 * Adds or edits a server profile (FTP, SFTP, SMB, WebDAV). A key of -100 is a new profile.
 * Saving first signs in with the entered settings and stores them only when that works; the
 * target fragment, when it is a StatusListener, is then told the saved location and key. The
 * fields are the store's FileRecord ones: host in path, port in size, user in mimeType,
 * password in owner, initial folder in parent, display name in hash; for SMB name is the domain,
 * for WebDAV writable is https and directory accept-any-certificate.
 */
public class ServerEditDialog extends BaseDialogFragment {
    public static final int NEW_PROFILE = -100;

    private StorageLocation2 location;
    private int locationKey;
    private EditText name, domain, host, port, username, password, path;
    private CheckBox https, ignoreCert;
    private View progress;
    /**
     * Set and cleared by the saveInfo listener callbacks; while it is true, save returns at once,
     * so repeated taps during a sign-in start no second saveInfo.
     */
    private boolean busy;

    public static ServerEditDialog newInstance(StoragePath storagePath) {
        return newInstance(storagePath, null);
    }

    /**
     * For a new profile, host pre-fills the host field (for example a server found on the
     * network).
     */
    public static ServerEditDialog newInstance(StoragePath storagePath, String host) {
        ServerEditDialog dialog = new ServerEditDialog();
        Bundle args = new Bundle();
        // These keys must match the ones initArguments reads; "HOST" is read only in createDialog,
        // and only for a new profile.
        args.putSerializable("LOCATION", storagePath.getType());
        args.putInt("LOCATION_KEY", storagePath.getIndex());
        args.putString("HOST", host);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void initArguments() {
        super.initArguments();
        location = (StorageLocation2) getArguments().getSerializable("LOCATION");
        locationKey = getArguments().getInt("LOCATION_KEY");
    }

    /**
     * Used both for the port hint and to decide whether a stored port is shown; SMB and any other
     * unlisted location get 445.
     */
    static int defaultPort(StorageLocation2 location) {
        switch (location) {
            case FTP:
                return FtpFileSystem.getDefaultPort();
            case SFTP:
                return SftpFileHelper.getDefaultPort();
            case WEBDAV:
                return WebDavFileSystem.defaultPort();
            default:
                return 445;
        }
    }

    private AbstractProfileStore store() {
        return StorageFactory.getRemoteStorage(getActivity(), location);
    }

    @Override
    public Dialog createDialog() {
        View root = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_server_edit, null, false);
        name = (EditText) root.findViewById(R.id.server_edit_name);
        domain = (EditText) root.findViewById(R.id.server_edit_domain);
        host = (EditText) root.findViewById(R.id.server_edit_host);
        port = (EditText) root.findViewById(R.id.server_edit_port);
        username = (EditText) root.findViewById(R.id.server_edit_username);
        password = (EditText) root.findViewById(R.id.server_edit_password);
        path = (EditText) root.findViewById(R.id.server_edit_path);
        https = (CheckBox) root.findViewById(R.id.server_edit_https);
        ignoreCert = (CheckBox) root.findViewById(R.id.server_edit_ignore_cert);
        progress = root.findViewById(R.id.server_edit_progress);

        port.setHint(getString(R.string.server_edit_port, defaultPort(location)));
        domain.setVisibility(location == StorageLocation2.SMB ? View.VISIBLE : View.GONE);
        https.setVisibility(location == StorageLocation2.WEBDAV ? View.VISIBLE : View.GONE);
        ignoreCert.setVisibility(location == StorageLocation2.WEBDAV ? View.VISIBLE : View.GONE);

        if (locationKey != NEW_PROFILE) {
            FileRecord record = store().loadInfo(locationKey);
            name.setText(record.getHash());
            host.setText(record.getPath());
            // A stored 0 (SMB's "default") or the default number itself leaves the field blank so
            // the hint shows; for SMB, 0 gives a blank field and 139 gives "139".
            if (record.getSize() > 0 && record.getSize() != defaultPort(location)) {
                port.setText(Integer.toString(record.getSize()));
            }
            // buildRecord stores "anonymous" for an empty user name, so here it turns back into an
            // empty field and round-trips unchanged.
            if (!"anonymous".equals(record.getMimeType())) {
                username.setText(record.getMimeType());
            }
            password.setText(record.getOwner());
            path.setText(record.getParent());
            if (location == StorageLocation2.SMB) {
                domain.setText(record.getName());
            }
            https.setChecked(record.isWritable());
            ignoreCert.setChecked(record.isDirectory());
        } else {
            host.setText(getArguments().getString("HOST"));
            // For a new profile https starts checked; the box is visible only for WebDAV, but
            // buildRecord stores its state for every location.
            https.setChecked(true);
        }

        String title = getString(locationKey == NEW_PROFILE ? R.string.server_edit_title_new
                : R.string.server_edit_title_edit, location.getTitle(getActivity()));
        // The positive button gets a null listener here and a real one in onShow, because
        // getButton has no button before the dialog is shown. Replacing the button's own click
        // listener keeps the dialog open while the sign-in runs and after a failure.
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setView(root)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.server_edit_save, null)
                .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new DebouncedClickListener() {
                    @Override
                    public void onDebouncedClick(View v) {
                        save();
                    }
                });
            }
        });
        return dialog;
    }

    FileRecord buildRecord() {
        FileRecord record = new FileRecord();
        String hostText = host.getText().toString().trim();
        record.setPath(hostText);
        // An empty or non-numeric field throws NumberFormatException and leaves 0. For WebDAV that
        // becomes WebDavFileSystem.defaultPort(); for SMB the 0 is stored as is.
        int portNumber = 0;
        try {
            portNumber = Integer.parseInt(port.getText().toString().trim());
        } catch (NumberFormatException e) {
            // empty or invalid: the default port
        }
        // SMB keeps 0 for "default port"; the other stores save the number itself
        if (portNumber <= 0 && location != StorageLocation2.SMB) {
            portNumber = defaultPort(location);
        }
        record.setSize(portNumber);
        String user = username.getText().toString().trim();
        record.setMimeType(TextUtils.isEmpty(user) ? "anonymous" : user);
        // Not trimmed, unlike the other fields, so leading or trailing spaces in a password are
        // kept.
        record.setOwner(password.getText().toString());
        String initialPath = path.getText().toString().trim();
        // A blank initial folder is stored as null rather than an empty string.
        record.setParent(TextUtils.isEmpty(initialPath) ? null : initialPath);
        String label = name.getText().toString().trim();
        // A blank display name falls back to the trimmed host, so a host of "files.example" with
        // no name is saved under "files.example".
        record.setHash(TextUtils.isEmpty(label) ? hostText : label);
        // Locations other than SMB always store an empty string in the domain slot.
        record.setName(location == StorageLocation2.SMB ? domain.getText().toString().trim() : "");
        record.setWritable(https.isChecked());
        record.setDirectory(ignoreCert.isChecked());
        return record;
    }

    void save() {
        if (busy) {
            return;
        }
        final FileRecord record = buildRecord();
        // The check runs on the built record, so a host of only spaces is trimmed to empty and
        // refused here, before any sign-in.
        if (TextUtils.isEmpty(record.getPath())) {
            host.setError(getString(R.string.server_edit_host_required));
            return;
        }
        store().saveInfo(locationKey, record, new DeviceListener() {
            @Override
            public void onDeviceSelected(StorageLocation2 loc) {
                // Busy starts only when the store calls back, not when save is tapped.
                setBusy(true);
            }

            @Override
            public void onDeviceStatusChanged(StorageLocation2 loc, int key) {
                setBusy(false);
                // The target is told before the isAdded check, so it gets the location and key
                // even if this dialog has already been detached.
                Fragment target = getTargetFragment();
                if (target instanceof StatusListener) {
                    ((StatusListener) target).onStatusChanged(loc, key);
                }
                if (isAdded()) {
                    // Allows state loss because the result can arrive after the activity saved its
                    // state, when a plain dismiss would throw.
                    dismissAllowingStateLoss();
                }
            }

            @Override
            public void onDeviceEvent(StorageLocation2 loc, String hostName, int portNumber, String user) {
                setBusy(false);
                // The failure can arrive after the dialog has left its activity; without an
                // activity no toast is shown.
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), getString(R.string.msg_connection_failed, hostName),
                            Toast.LENGTH_LONG).show();
                }
            }
        }, true);
    }

    void setBusy(boolean busy) {
        this.busy = busy;
        // progress is null until createDialog binds the views, so setBusy may be called before
        // that without failing.
        if (progress != null) {
            progress.setVisibility(busy ? View.VISIBLE : View.GONE);
        }
    }
}
