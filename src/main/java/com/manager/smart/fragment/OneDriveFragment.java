/*
 * Shows one OneDrive account, titled with the display name of the account found by the selection
 * key. showOnMain moves the main activity to this location at once when attached. When not yet
 * attached, it sets a flag that the next onAttach acts on. A successful connection loads the
 * content, while a failure shows a toast and closes the screen; both outcomes are sent as an
 * analytics event.
 */
package com.manager.smart.fragment;

import android.app.Activity;
import android.widget.Toast;

import com.manager.smart.Analytics;
import com.manager.smart.StorageLocation2;
import com.manager.smart.activity.MainActivity;
import com.manager.smart.smb.FileItem;
import com.manager.smart.smb.OneDriveStorage;
import com.smart.file.manager.commander.R;

public class OneDriveFragment extends BaseStorageFragment {
    /**
     * Set only by showOnMain while no activity is attached, and cleared by the next onAttach.
     */
    boolean pendingShow = false;

    public void showOnMain() {
        if (getActivity() != null) {
            breadcrumb.setRootTitle(getTitle());
            ((MainActivity) getActivity()).navigateToLocation(getViewerType(), getSelectionKey());
        } else {
            pendingShow = true;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (pendingShow) {
            // The flag is cleared before navigating, so a later attach does not navigate a second
            // time.
            pendingShow = false;
            ((MainActivity) activity).navigateToLocation(getViewerType(), getSelectionKey());
        }
    }

    @Override
    public StorageLocation2 getViewerType() {
        return StorageLocation2.ONEDRIVE;
    }

    @Override
    protected String getTitle() {
        return OneDriveStorage.getInstance(requireContext()).getAccount(getSelectionKey()).getDisplayName();
    }

    @Override
    protected boolean isDirectoryScreen() {
        return false;
    }

    // MENU
    @Override
    protected void onSingleItemSelected(FileItem fileItem) {
        super.onSingleItemSelected(fileItem);
        // Compress and extract are removed from the menu, not just hidden as on other screens.
        getSelectionToolbar().getMenu().removeItem(R.id.menu_compress);
        getSelectionToolbar().getMenu().removeItem(R.id.menu_extract);
    }

    @Override
    protected void onConnectResult(boolean connected, Object result) {
        // A result that arrives after the fragment is detached is dropped, with no toast,
        // navigation or analytics.
        if (!isAdded()) {
            // no fragment is attached
            return;
        }

        String connectResult;

        if (connected) {
            connectResult = "success";
            loadContent();
        } else {
            Toast.makeText(getActivity(),
                    getString(R.string.msg_connection_failed, new Object[]{StorageLocation2.ONEDRIVE}),
                    Toast.LENGTH_LONG)
                    .show();
            connectResult = "failure";
            // The failed screen closes itself, and the string is passed to finishSelf as the
            // reason.
            finishSelf("on_connect_result");
        }

        Analytics.getInstance().event("network", "cloud")
                .param("loc", getViewerType().getLabel())
                .param("result", connectResult)
                .send();
    }
}
