package com.manager.smart.fragment;

import android.os.Bundle;

import com.manager.smart.StorageLocation2;
import com.manager.smart.network.NetworkStateMonitor;
import com.manager.smart.smb.FileItem;
import com.manager.smart.smb.FtpFileSystem;
import com.smart.file.manager.commander.R;

/**
 * FTP location. It listens to network state changes from onCreate, and from each connect result
 * while it is shown, until onPause.
 */
public class FtpFragment extends BaseStorageFragment {

    /**
     * The server's working folder after login, which the connect task returns for a server saved
     * without a start folder.
     */
    private String loginFolder;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration happens in onCreate and removal in onPause; after a pause and resume the
        // fragment stays unregistered until its next connect result.
        NetworkStateMonitor.getInstance().addListener(this);
    }
    
    @Override
    public StorageLocation2 getViewerType() {
        return StorageLocation2.FTP;
    }
    
    @Override
    protected String getStartPath() {
        FtpFileSystem client = FtpFileSystem.getStore(getAppContext());
        String path = client.get(getSelectionKey()).getPath();
        // An empty start folder is saved as null: the login's folder, or the root before the login.
        return path != null ? path : loginFolder != null ? loginFolder : super.getStartPath();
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
        // The location is registered again on a connect result while it is shown; onPause removes it.
        if (isResumed())
            NetworkStateMonitor.getInstance().addListener(this);
        if (isAdded()) {
            if (success && result instanceof String) {
                loginFolder = (String) result;
            }
            finishConnect(success, result, getStartPath());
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
