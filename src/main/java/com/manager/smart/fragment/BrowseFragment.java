/*
 * Base for root-level browsing screens: showRoot sets the breadcrumb root title and asks
 * MainActivity to navigate to this fragment's location, or, when no activity is attached yet,
 * defers that request to onAttach. Subclasses supply the root path, title and location type.
 * Single selections lose the compress and extract actions, and connection results are completed
 * against the root path only while the fragment is added.
 */
package com.manager.smart.fragment;

import android.app.Activity;

import com.manager.smart.StorageLocation2;
import com.manager.smart.activity.MainActivity;
import com.manager.smart.smb.FileItem;
import com.smart.file.manager.commander.R;

public abstract class BrowseFragment extends BaseStorageFragment {
    /**
     * Set when showRoot runs detached; onAttach clears it and performs the navigation once.
     */
    boolean pendingRefresh = false;

    public void showRoot() {
        breadcrumb.setRootTitle(getTitle());
        if (getActivity() != null) {
            ((MainActivity)getActivity()).navigateToLocation(getViewerType(), getSelectionKey());
        } else {
            pendingRefresh = true;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if(pendingRefresh) {
            pendingRefresh = false;
            ((MainActivity)activity).navigateToLocation(getViewerType(), getSelectionKey());
        }
    }

    abstract String getRootPath();

    @Override
    abstract protected String getTitle();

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
    public abstract StorageLocation2 getViewerType();

    @Override
    protected void onConnectResult(boolean success, Object data) {
        if(isAdded()) {
            finishConnect(success, data, getRootPath());
        }
    }
}
