/*
 * Confirms and then deletes a list of storage paths through the cloud provider that StorageFactory
 * returns for each location. newInstance turns each StoragePath into a location and an index held
 * in two parallel lists in the arguments. After OK, a background task shows a progress dialog and
 * deletes entry by entry. Each deletion is announced to the target fragment on the main thread,
 * and the target then receives the number of deletions.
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

public class DeleteItemsDialog extends BaseDialogFragment {
    private List<StorageLocation2> files;
    private List<Integer> keys;
    /**
     * The main-looper handler lets the background loop deliver per-item callbacks on the UI
     * thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());


    public static DeleteItemsDialog newInstance(List<StoragePath> local) {
        DeleteItemsDialog dialog = new DeleteItemsDialog();
        Bundle args = new Bundle();

        List<StorageLocation2> filesList = new ArrayList<StorageLocation2>();
        List<Integer> keysList = new ArrayList<Integer>();

        // The two lists must stay the same length and order, since the task pairs files.get(i)
        // with keys.get(i).
        for(StoragePath storagePath: local){
            filesList.add(storagePath.getType());
            keysList.add(storagePath.getIndex());
        }

        // The lists are freshly built ArrayLists, which satisfies both casts.
        args.putSerializable("locations", (Serializable) filesList);
        args.putIntegerArrayList("keys",(ArrayList<Integer>) keysList);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void initArguments() {
        super.initArguments();

        files = (List<StorageLocation2>) getArguments().getSerializable("locations");
        // getIntegerArrayList returns an ArrayList, which is assigned directly to the List field.
        keys = getArguments().getIntegerArrayList("keys");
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
                        // Each confirmation builds a new task, and SingleClickListener keeps it to
                        // one per dialog.
                        new DeleteItemsTask().executeSerial(new Void[0]);

                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }


    private class DeleteItemsTask extends PriorityAsyncTask<Void, Void, Void> {

        private Context context;
        private ProgressDialog progressDialog;
        private int deletedCount = 0;


        public DeleteItemsTask() {
            super(Priority.HIGH);
            // The activity is read while still on the main thread. The application context kept
            // for the background work does not depend on the activity staying alive.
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
                // The provider is resolved per entry, so one list may mix locations.
                StorageFactory.getCloudProvider(context, location).delete(key);
                // The per-item notice is queued before the counter increments. For three paths the
                // target sees three onDeviceMode calls and then onModeChanged(3).
                notifyItemDeleted(location, key);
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
            // Guards dismiss against a progress window whose decor view has already lost its
            // window token.
            if (progressDialog.isShowing() && progressDialog.getWindow() != null
                    && progressDialog.getWindow().getDecorView().getWindowToken() != null) {
                progressDialog.dismiss();
            }
            // Only a target fragment implementing ModeListener is told the final count; otherwise
            // the result is dropped.
            if (getTargetFragment() instanceof ModeListener) {
                ((ModeListener) getTargetFragment()).onModeChanged(deletedCount);
            }
            super.onPostExecute(result);
        }
    }

}
