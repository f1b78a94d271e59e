package com.manager.smart.fragment;

import android.os.Bundle;

import com.manager.smart.StorageLocation2;
import com.manager.smart.network.NetworkStateMonitor;
import com.manager.smart.smb.FileItem;
import com.manager.smart.smb.FtpFileSystem;
import com.smart.file.manager.commander.R;

/**
 * FTP location. It listens to network state changes from onCreate until onPause.
 */
public class FtpFragment extends BaseStorageFragment {
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration happens in onCreate and removal in onPause, so after a pause and resume the
        // fragment stays unregistered until it is created again.
        NetworkStateMonitor.getInstance().addListener(this);
    }
    
    @Override
    public StorageLocation2 getViewerType() {
        return StorageLocation2.FTP;
    }
    
    @Override
    protected String getStartPath() {
        FtpFileSystem client = FtpFileSystem.getStore(getAppContext());
        return client.get(getSelectionKey()).getPath();
    }
    
    @Override
    protected boolean isSearchEnabled() {
        return false;
    }
    
    @Override
    protected void onSingleItemSelected(FileItem root) {
        super.onSingleItemSelected(root);
        getSelectionToolbar().getMenu().removeItem(R.id.menu_compress);
        getSelectionToolbar().getMenu().removeItem(R.id.menu_extract);
    }
    
    @Override
    protected void onConnectResult(boolean success, Object result) {
        // The location is registered as a listener on every connect result, even when the fragment
        // is detached.
        NetworkStateMonitor.getInstance().addListener(this);
        if (isAdded()) {
            FtpFileSystem client = FtpFileSystem.getStore(getAppContext());
            // The current path is read from the session so the listing resumes where that session
            // is now.
            String currentPath = client.get(getSelectionKey()).getPath();
            finishConnect(success, result, currentPath);
        }
    }
    
    @Override
    public void startLoadingTask() {
        // Loads always run as a refresh task with no path arguments.
        new BaseStorageFragment.RefreshTask().execute(new String[0]);
    }
    
    @Override
    public void onPause() {
        super.onPause();
        NetworkStateMonitor.getInstance().removeListener(this);
    }
    
}
