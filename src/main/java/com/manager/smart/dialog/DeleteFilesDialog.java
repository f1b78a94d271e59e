/*
 * Asks the user to confirm deleting a list of storage paths, then deletes them one by one on a
 * background task. newInstance splits each StoragePath into a location and an integer index and
 * stores them as two parallel argument lists. initArguments reads those lists back. On OK,
 * DeleteFilesTask shows an indeterminate progress dialog and deletes each entry through the
 * storage returned by StorageFactory.getRemoteStorage. It posts a per-item notice to the target
 * fragment on the main thread and, at the end, reports how many deletions ran.
 */
package com.manager.smart.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import com.manager.smart.StorageLocation2;
import com.manager.smart.listener.ModeListener;
import com.manager.smart.smb.StorageFactory;
import com.manager.smart.smb.StoragePath;
import com.manager.smart.util.PriorityAsyncTask;
import com.smart.file.manager.commander.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DeleteFilesDialog extends BaseDialogFragment {

    private List<StorageLocation2> files;
    private List<Integer> keys;
    /**
     * Bound to the main looper so the per-item notices posted from the background loop reach the
     * target fragment on the UI thread.
     */
    Handler handler = new Handler(Looper.getMainLooper());

    public static DeleteFilesDialog newInstance(List<StoragePath> localFiles) {

        DeleteFilesDialog dialog = new DeleteFilesDialog();
        Bundle args = new Bundle();
        List<StorageLocation2> files = new ArrayList<StorageLocation2>();
        List<Integer> keys = new ArrayList<Integer>();

        // Entry i of files and entry i of keys describe the same path, and the delete loop depends
        // on that pairing.
        for(StoragePath storagePath: localFiles) {
            files.add(storagePath.getType());
            keys.add(storagePath.getIndex());
        }

        // Both lists are ArrayLists created above, so the casts to Serializable and ArrayList
        // hold.
        args.putSerializable("locations", (Serializable) files);
        args.putIntegerArrayList("keys",(ArrayList<Integer>) keys);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void initArguments() {
        super.initArguments();
        files = (List<StorageLocation2>) getArguments().getSerializable("locations");
        keys = (List<Integer>) getArguments().getIntegerArrayList("keys");
    }

    @Override
    public Dialog createDialog() {
        int count = files.size();
        String message =  getActivity().getResources().getQuantityString(
                R.plurals.confirm_delete_items_plurals, count, count);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_title_delete)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new SingleClickListener() {
                    @Override
                    public void onAction(DialogInterface dialogInterface, int i) {
                        // executeSerial runs the task serially rather than in parallel.
                        new DeleteFilesTask().executeSerial(new Void[0]);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    private class DeleteFilesTask extends PriorityAsyncTask<Void, Void, Void> {

        private int deletedCount = 0;
        Context context;
        private ProgressDialog progressDialog;

        public DeleteFilesTask() {
            super(Priority.HIGH);
            // The context and progress dialog are created here, on the main thread while the
            // activity is attached. The background loop uses only the application context.
            context = getActivity().getApplicationContext();
            progressDialog = new ProgressDialog(getActivity());
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setMessage(getString(R.string.deleting));
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {

            for(int i=0; i<files.size(); i++){
                final StorageLocation2 location = files.get(i);
                final int key = keys.get(i);
                // Each delete is addressed by location type plus index. A null activity would
                // already have failed in the constructor.
                StorageFactory.getRemoteStorage(context, location).delete(key);
                // The target is told about each item as it is deleted, before the loop moves on.
                notifyItemDeleted(location, key);
                // Counts loop iterations that got past delete. It is written in the background and
                // read in onPostExecute, which runs after doInBackground finishes.
                deletedCount++;
            }

            return null;
        }

        void notifyItemDeleted(final StorageLocation2 location, final int key) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (getTargetFragment() instanceof ModeListener) {
                        ((ModeListener) getTargetFragment()).onDeviceMode(location, key);
                    }
                }
            });
        }

        @Override
        protected void onPostExecute(Void result) {
            // Dismiss is skipped when the progress window no longer has a window token, for
            // example after its activity went away during the delete.
            if (progressDialog.isShowing() && progressDialog.getWindow() != null
                    && progressDialog.getWindow().getDecorView().getWindowToken() != null) {
                progressDialog.dismiss();
            }
            // The final count is sent after every per-item post has been queued on the same
            // handler thread.
            if (getTargetFragment() instanceof ModeListener) {
                ((ModeListener) getTargetFragment()).onModeChanged(deletedCount);
            }
            super.onPostExecute(result);
        }
    }
}
