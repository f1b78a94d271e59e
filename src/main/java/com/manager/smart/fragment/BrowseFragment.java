package com.manager.smart.fragment;

import android.app.Activity;

import com.manager.smart.StorageLocation2;
import com.manager.smart.activity.MainActivity;
import com.manager.smart.smb.FileItem;
import com.smart.file.manager.commander.R;

/**
 * Browse screen whose navigation request is deferred until an activity is attached when the root
 * is shown too early.
 */
public abstract class BrowseFragment extends BaseStorageFragment {
    boolean pendingRefresh = false;

    public void showRoot() {
        navigation.setRootTitle(getTitle());
        if (p() != null) {
            ((MainActivity)p()).navigateTo(getType(), getSelectionKey());
        } else {
            // No activity yet, so the navigation is replayed from the attach callback instead of
            // being lost.
            pendingRefresh = true;
        }
    }

    @Override
    public void a(Activity activity) {
        super.a(activity);
        // Cleared before navigating so the deferred request runs at most once per showRoot call.
        if(pendingRefresh) {
            pendingRefresh = false;
            ((MainActivity)activity).navigateTo(getType(), getSelectionKey());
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
    protected void onPrepareMenu(FileItem selected) {
        super.onPrepareMenu(selected);
        getMenuHolder().getMenu().removeItem(R.id.menu_compress);
        getMenuHolder().getMenu().removeItem(R.id.menu_extract);
    }

    @Override
    public abstract StorageLocation2 getType();

    @Override
    protected void onResultReceived(boolean success, Object data) {
        // Results that arrive after the view is gone are dropped.
        if(v()) {
            handleResult(success, data, getRootPath());
        }
    }
}
