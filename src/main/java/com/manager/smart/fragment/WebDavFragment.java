package com.manager.smart.fragment;

import com.manager.smart.StorageLocation2;
import com.manager.smart.smb.WebDavFileSystem;

/**
 * Browser for a WebDAV account chosen by getSelectionKey().
 */
public class WebDavFragment extends BrowseFragment {

    @Override
    public StorageLocation2 getViewerType() {
        return StorageLocation2.WEBDAV;
    }

    @Override
    protected String getTitle() {
        // Title and root path both come from the stored account, so getSelectionKey() must name an
        // account that is present in the store.
        return WebDavFileSystem.getStore(getAppContext()).get(getSelectionKey()).getTitle();
    }

    @Override
    String getRootPath() {
        return WebDavFileSystem.getStore(getAppContext()).get(getSelectionKey()).getPath();
    }
}
