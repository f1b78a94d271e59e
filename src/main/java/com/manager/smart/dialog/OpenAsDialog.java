/*
 * Shows a list of file categories and opens the current file as the chosen one through the target
 * fragment's openAs. The SHOW_CHOOSER argument, read when the fragment attaches, is passed along
 * unchanged.
 */
package com.manager.smart.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.ArrayAdapter;

import com.manager.smart.fragment.BaseStorageFragment;
import com.manager.smart.smb.FileCategory2;
import com.smart.file.manager.commander.R;

public class OpenAsDialog extends BaseDialogFragment {
    boolean showChooser;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Read in onAttach rather than initArguments, so getArguments must be non-null by the time
        // the fragment attaches.
        showChooser = getArguments().getBoolean("SHOW_CHOOSER", false);
    }

    @Override
    public Dialog createDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final String[] items = getResources().getStringArray(R.array.openas_menu);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                builder.getContext(), R.layout.select_dialog_item_material, items);
        builder.setAdapter(adapter, new SingleClickListener() {
            @Override
            public void onAction(DialogInterface dialogInterface, int which) {
                // The target fragment must be a BaseStorageFragment, or this cast fails.
                BaseStorageFragment listFragment = (BaseStorageFragment) getTargetFragment();
                // Positions 0 to 4 map in order onto TEXT, IMAGE, AUDIO, VIDEO and OTHERS, so the
                // entries of R.array.openas_menu must stay in that order; any other position does
                // nothing.
                switch (which) {
                    case 0:
                        listFragment.openAs(FileCategory2.TEXT, showChooser);
                        break;
                    case 1:
                        listFragment.openAs(FileCategory2.IMAGE, showChooser);
                        break;
                    case 2:
                        listFragment.openAs(FileCategory2.AUDIO, showChooser);
                        break;
                    case 3:
                        listFragment.openAs(FileCategory2.VIDEO, showChooser);
                        break;
                    case 4:
                        listFragment.openAs(FileCategory2.OTHERS, showChooser);
                        break;
                }
            }
        });

        final AlertDialog dialog = builder
                .setTitle(R.string.menu_open_as)
                .setCancelable(true)
                .create();
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }
}
