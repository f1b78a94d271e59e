/*
 * Lets the user edit a bookmark's display name in a single-line text field and saves it through
 * BookmarkManager. The id and the current name travel in the arguments set by newInstance, and
 * initArguments reads them back before createDialog fills the field. The OK handler hides the
 * keyboard and stores a non-blank trimmed name. It then tells the host activity, when that
 * activity implements RenameListener, that a refresh is needed.
 */
package com.manager.smart.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.manager.smart.bookmark.BookmarkManager;
import com.smart.file.manager.commander.R;

public class BookmarkRenameDialog extends BaseDialogFragment {
    private String name;
    private long bookmarkId;
    /**
     * Set only when the host activity implements RenameListener; otherwise it stays null and no
     * rename notice is sent.
     */
    private RenameListener listener;

    public interface RenameListener {
        public void onRenamed();
    }
    public static BookmarkRenameDialog newInstance(long id, String name) {
        BookmarkRenameDialog dialog = new BookmarkRenameDialog();
        Bundle args = new Bundle();
        args.putLong("id", id);
        args.putString("name", name);
        dialog.setArguments(args);
        return dialog;
    }
    @Override
    public void initArguments() {
        super.initArguments();
        // Reads the keys written by newInstance, so getArguments must be non-null; that holds for
        // instances built through newInstance.
        name = getArguments().getString("name");
        bookmarkId = getArguments().getLong("id");
        if (getActivity() instanceof RenameListener) {
            listener = (RenameListener)getActivity();
        }
    }

    @Override
    public Dialog createDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LinearLayout root = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.dialog_singleline_text_input, null);
        final EditText input = (EditText)root.findViewById(R.id.text);
        input.setText(name);

        final AlertDialog dialog = builder.setView(root)
                .setTitle(R.string.dialog_title_rename_file)
                .setPositiveButton(android.R.string.ok, new SingleClickListener() {
                    @Override
                    public void onAction(DialogInterface dialog, int which) {
                        // The click can arrive after the fragment is detached, when there is no
                        // activity to get the input method service from.
                        if (getActivity() == null) {
                            return;
                        }

                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(input.getWindowToken(), 0);

                        // The text is trimmed, so input of only spaces counts as empty and the
                        // bookmark is left unchanged.
                        String name = input.getText().toString().trim();
                        if (!TextUtils.isEmpty(name)) {
                            boolean needsRefresh = BookmarkManager.updateDisplayName(getContext(), bookmarkId, name);
                            // The listener fires only when updateDisplayName reports that a
                            // refresh is needed.
                            if (listener != null && needsRefresh){
                                listener.onRenamed();
                            }
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();

        // Asks for the soft keyboard to appear as soon as the dialog window shows.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {


            }
        });
        return dialog;
    }
}
