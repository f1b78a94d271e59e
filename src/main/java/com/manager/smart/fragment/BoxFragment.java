/*
 * Browses a Box account: the viewer type is BOX, the title is the display name of the account
 * found by selection key, and browsing starts at the BOX root path.
 */
package com.manager.smart.fragment;

import com.manager.smart.StorageLocation2;
import com.manager.smart.smb.BoxFileHelper;

public class BoxFragment extends BrowseFragment {

    @Override
    public StorageLocation2 getViewerType() {
        return StorageLocation2.BOX;
    }
    
    @Override
    protected String getTitle() {
        return BoxFileHelper.getInstance(getAppContext()).getAccount(getSelectionKey())
                .getDisplayName();
    }

    @Override
    String getRootPath() {
        return getViewerType().getRootPath();
    }
}
