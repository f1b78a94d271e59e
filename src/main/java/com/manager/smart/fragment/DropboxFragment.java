/*
 * Dropbox location. The start path is the root of the account chosen by the selection key, search
 * is off, and compress and extract are removed from the toolbar when one item is selected.
 * reconnect also refreshes the Dropbox client behind the storage. A connect result either loads
 * the content or shows a failure toast and closes the location, and both outcomes are logged.
 */
package com.manager.smart.fragment;

import android.widget.Toast;

import com.manager.smart.Analytics;
import com.manager.smart.StorageLocation2;
import com.manager.smart.smb.CloudAccountStore;
import com.manager.smart.smb.DropboxClient;
import com.manager.smart.smb.FileItem;
import com.smart.file.manager.commander.R;

public class DropboxFragment extends BaseStorageFragment {
    
    @Override
    public StorageLocation2 getViewerType() {
        return StorageLocation2.DROPBOX;
    }
    
    @Override
    protected String getStartPath() {
        CloudAccountStore client = DropboxClient.getInstance(getAppContext());
        return client.getAccount(getSelectionKey()).getRootPath();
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
    public void reconnect() {
        super.reconnect();
        // The cast expects the storage's file source to be a DropboxClient.
        DropboxClient client =
                (DropboxClient) getStorage().getFileSource();
        client.refresh();
    }
    
    @Override
    protected void onConnectResult(boolean success, Object result) {
        // A result that arrives after the fragment is detached is dropped without being logged.
        if (isAdded()) {
            String flag = null;
            if (success) {
                flag = "success";
                loadContent();
            } else {
                flag = "failure";
                Toast.makeText(getActivity(), getString(R.string.msg_connection_failed,
                        StorageLocation2.DROPBOX), Toast.LENGTH_LONG).show();
                finishSelf("on_connect_result");
            }
            Analytics.getInstance().trackEvent("network", "cloud")
                    .addParam("loc", getViewerType().getLabel())
                    .addParam("result", flag).send();
        }
    }
    
}
