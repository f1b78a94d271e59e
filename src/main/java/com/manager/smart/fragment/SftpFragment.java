/*
 * SFTP browsing screen whose title and root path come from the saved SFTP entry at the selection
 * key. It registers with NetworkStateMonitor in onCreate and again after every connection result
 * while added, and removes itself on detach. Single selections lose the compress and extract
 * actions, and the floating button starts a RefreshTask.
 */
package com.manager.smart.fragment;

import android.os.Bundle;

import com.manager.smart.StorageLocation2;
import com.manager.smart.smb.FileItem;
import com.manager.smart.smb.SftpFileHelper;
import com.manager.smart.network.NetworkStateMonitor;
import com.smart.file.manager.commander.R;

public class SftpFragment extends BaseStorageFragment  {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NetworkStateMonitor.getInstance().addListener(this);
    }
    @Override
    public StorageLocation2 getViewerType() {
        return StorageLocation2.SFTP;
    }

    @Override
    protected String getTitle() {
        // Looks up the stored entry on every call, so an entry must exist for getSelectionKey.
        return SftpFileHelper.getStore(getAppContext()).get(getSelectionKey()).getTitle();
    }

    @Override
    protected boolean isCheckable() {
        return false;
    }

    @Override
    protected void onSingleItemSelected(FileItem selected) {
        super.onSingleItemSelected(selected);
        getSelectionToolbar().getMenu().removeItem(R.id.menu_compress);
        getSelectionToolbar().getMenu().removeItem(R.id.menu_extract);
    }

    @Override
    protected void onConnectResult(boolean success, Object data) {
        // The listener is added again on each result while the fragment is attached.
        if(isAdded()) {
            NetworkStateMonitor.getInstance().addListener(this);
            // The connection is completed against the stored entry's path; results that arrive
            // while not added are ignored.
            finishConnect(success, data, SftpFileHelper.getStore(getAppContext()).get(getSelectionKey()).getPath());
        }
    }

    @Override
    public void onFabClick() {
        new RefreshTask().execute(new String[0]);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        NetworkStateMonitor.getInstance().removeListener(this);
    }
}
