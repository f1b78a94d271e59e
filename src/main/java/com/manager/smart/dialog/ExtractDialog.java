/*
 * Offers three ways to extract an archive as a list dialog and passes the chosen ExtractMode to
 * the target fragment. initArguments reads the archive name, whether everything is extracted, and
 * the selected item count, then builds the title from them. createDialog rewrites the second menu
 * entry to name the folder derived from the archive. The target fragment must be a
 * BaseStorageFragment.
 */
package com.manager.smart.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;

import com.manager.smart.fragment.BaseStorageFragment;
import com.manager.smart.smb.PathUtils;
import com.smart.file.manager.commander.R;

import java.io.File;

public class ExtractDialog extends BaseDialogFragment {

    public static enum ExtractMode {
        HERE, AUTO, CHOOSE
    }

    private String filePath;

    private boolean extractAll;

    private int selectedCount;

    private String targetLabel;

    @Override
    public void initArguments() {

        super.initArguments();

        // Keeps only the file name part of the filePath argument. Both the title and the second
        // menu entry use it.
        filePath = PathUtils.getFileName(getArguments().getString("filePath"));

        extractAll = getArguments().getBoolean("extractAll", true);

        selectedCount = getArguments().getInt("selectedItemSize",0);

        // Extracting everything shows the archive name. Otherwise the title is the plural
        // item-count string, with selectedCount used both to pick the quantity form and as the
        // format argument.
        if(extractAll)
            targetLabel = filePath;
        else
            targetLabel = getResources().getQuantityString(R.plurals.num_items_plurals, selectedCount, selectedCount);
    }

    @Override
    public Dialog createDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        String[] items = getResources().getStringArray(R.array.extract_menu);

        // Needs the extract_menu array to have at least two entries. The second one is replaced by
        // the archive name passed through PathUtils.stripExtension, followed by File.separator.
        items[1] = getString(R.string.extract_to_file_name, new Object[]{PathUtils.stripExtension(filePath) + File.separator});

        ListAdapter adapter = new ArrayAdapter(
                builder.getContext(),
                R.layout.select_dialog_item_material,
                items);

        DialogInterface.OnClickListener onClickListener = new SingleClickListener() {
            @Override
            public void onAction(DialogInterface dialog, int which) {

                // The cast fails unless a target fragment of type BaseStorageFragment was set
                // before the dialog was shown.
                BaseStorageFragment baseStorageFragment = (BaseStorageFragment) ExtractDialog.this.getTargetFragment();

                // Item positions map 0 to HERE, 1 to AUTO and 2 to CHOOSE. Any other position
                // changes nothing.
                switch (which) {
                    case 0: {
                        baseStorageFragment.setExtractMode(ExtractMode.HERE);
                    }
                    break;
                    case 1: {
                        baseStorageFragment.setExtractMode(ExtractMode.AUTO);
                    }
                    break;
                    case 2: {
                        baseStorageFragment.setExtractMode(ExtractMode.CHOOSE);
                    }
                    break;
                    default:
                        break;
                }
            }
        };

        builder.setAdapter(adapter, onClickListener);

        return builder.setTitle(targetLabel).create();
    }
}
