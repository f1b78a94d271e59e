/*
 * Renames a saved cloud or remote storage location identified by its StoragePath type and index.
 * initialName and saveName pick the store the same way: the cloud provider when the location is
 * under cloud, and the remote profile store otherwise. Reads and writes therefore go to the same
 * place. commitRename saves the trimmed text, tells the target fragment if it is a StatusListener,
 * and then dismisses.
 */
package com.manager.smart.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.manager.smart.StorageLocation2;
import com.manager.smart.smb.AbstractProfileStore;
import com.manager.smart.smb.StorageFactory;
import com.manager.smart.smb.StoragePath;
import com.manager.smart.listener.DebouncedClickListener;
import com.manager.smart.listener.StatusListener;
import com.smart.file.manager.commander.R;

public class LocationRenameDialog extends BaseDialogFragment {
    private EditText filenameInput;
    private TextInputLayout filenameLayout;
    private StorageLocation2 location;
    private int locationKey;

    public static LocationRenameDialog newInstance(StoragePath storagePath) {
        LocationRenameDialog dialog = new LocationRenameDialog();
        Bundle args = new Bundle();
        args.putSerializable("LOCATION", storagePath.getType());
        // The path's type and index are split into two arguments, which initArguments reads back
        // into location and locationKey.
        args.putInt("LOCATION_KEY", storagePath.getIndex());
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void initArguments() {
        super.initArguments();
        location = (StorageLocation2)getArguments().getSerializable("LOCATION");
        locationKey = getArguments().getInt("LOCATION_KEY");
    }

    @Override
    public Dialog createDialog() {
        // Looked up when the dialog is created, so the field starts with the title currently
        // stored for this location.
        final String originalName = initialName();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_title_rename_file);

        LayoutInflater i = LayoutInflater.from(getActivity());
        final View root = i.inflate(R.layout.dialog_filename_input, null, false);

        filenameLayout = (TextInputLayout)root.findViewById(R.id.filename_layout);
        filenameInput = (EditText)root.findViewById(R.id.file_name);

        filenameInput.setText(originalName);
        // Selecting all lets the first keystroke replace the whole old name.
        filenameInput.selectAll();

        filenameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // A hardware Enter key or the keyboard's Done action commits, the same as OK.
                if (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        || id == EditorInfo.IME_ACTION_DONE) {
                    commitRename();
                    return true;
                }
                return false;
            }
        });

        // OK gets a null listener here and its real handler in onShow, where a debounced listener
        // filters out repeated taps.
        builder.setCancelable(true).setView(root)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, null);

        AlertDialog dialog = builder.create();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new DebouncedClickListener() {
                    @Override
                    public void onDebouncedClick(View v) {
                        commitRename();
                    }
                });
            }
        });
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    String initialName() {
        if (StorageLocation2.isUnderCloud(location)) {
            StorageFactory factory = StorageFactory.getCloudProvider(getActivity(), location);
            return factory.get(locationKey).getTitle();
        } else {
            AbstractProfileStore remoteStorage = StorageFactory.getRemoteStorage(getActivity(), location);
            return remoteStorage.get(locationKey).getTitle();
        }
    }

    void saveName(String name) {
        if (StorageLocation2.isUnderCloud(location)) {
            StorageFactory factory = StorageFactory.getCloudProvider(getActivity(), location);
            // A blank name falls back to the location type's own title rather than being stored
            // empty.
            if (TextUtils.isEmpty(name)) {
                name = location.getTitle(getActivity());
            }
            factory.rename(locationKey, name);
        } else {
            AbstractProfileStore remoteStorage = StorageFactory.getRemoteStorage(getActivity(), location);
            if (TextUtils.isEmpty(name)) {
                // For remote profiles, a blank name falls back to the profile's stored path.
                name = remoteStorage.loadInfo(locationKey).getPath();
            }
            remoteStorage.rename(locationKey, name);
        }
    }

    public void commitRename() {
        // No validation happens here; blank input is handled by the fallbacks in saveName.
        String newName = filenameInput.getText().toString().trim();
        saveName(newName);
        Fragment target = getTargetFragment();
        // The target fragment is refreshed with the location and key only when it implements
        // StatusListener.
        if (target instanceof StatusListener) {
            ((StatusListener)target).onStatusChanged(location, locationKey);
        }

        // Dismisses even when there is no listener, because the name has already been saved.
        dismiss();
    }
}
