/*
 * SMB browsing screen whose title and connection path come from the stored server entry at the
 * selection key. It rejects the share root as a selection, drops the compress and extract actions
 * for single selections, and completes connections only while the fragment is added.
 */
package com.manager.smart.fragment;

import android.os.Bundle;

import com.manager.smart.StorageLocation2;
import com.manager.smart.smb.FileItem;
import com.manager.smart.smb.PathUtils;
import com.manager.smart.smb.SmbFileSystem;
import com.smart.file.manager.commander.R;

public class SmbFragment extends BaseStorageFragment  {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public StorageLocation2 getViewerType() {
        return StorageLocation2.SMB;
    }

    @Override
    protected String getTitle() {
        return SmbFileSystem.getServerStore(getAppContext()).get(getSelectionKey()).getTitle();
    }

    @Override
    protected boolean isCheckable() {
        return false;
    }

    @Override
    public boolean hasValidSelection() {
        FileItem selected = getSelectedItem();
        return selected != null && !PathUtils.isRootFile(selected);
    }

    @Override
    protected void onSingleItemSelected(FileItem selected) {
        super.onSingleItemSelected(selected);
        getSelectionToolbar().getMenu().removeItem(R.id.menu_compress);
        getSelectionToolbar().getMenu().removeItem(R.id.menu_extract);
    }

    @Override
    protected void onConnectResult(boolean success, Object data) {
        // Results that arrive after the fragment is removed are ignored.
        if(isAdded()) {
            finishConnect(success, data, SmbFileSystem.getServerStore(getAppContext()).get(getSelectionKey()).getPath());
        }
    }
    @Override
    public void onDetach() {
        super.onDetach();
    }
}
