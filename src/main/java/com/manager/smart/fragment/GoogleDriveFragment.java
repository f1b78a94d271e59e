/*
 * Google Drive location that holds loading back until the accounts permission is granted.
 * checkAccountPermission runs when the activity is created and each time the fragment is shown; it
 * either sets permissionGranted or requests the permission under code 22. A grant from the dialog,
 * or on return from app settings under code 33, sets the flag and retries loading after 2.5
 * seconds, while a refusal shows a snackbar. When connecting returns an Intent, it is started
 * under code 11, and its result either loads the content or ends as a failed connect.
 */
package com.manager.smart.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.Toast;

import com.manager.smart.Analytics;
import com.manager.smart.StorageLocation2;
import com.manager.smart.activity.MainActivity;
import com.manager.smart.listener.DebouncedClickListener;
import com.manager.smart.smb.CloudAccountStore;
import com.manager.smart.smb.FileItem;
import com.manager.smart.smb.GoogleDriveClient;
import com.manager.smart.user.UserSettings;
import com.manager.smart.util.PermissionUtils;
import com.smart.file.manager.commander.R;

public class GoogleDriveFragment extends BaseStorageFragment {
    
    /**
     * Kept so it can be dismissed on pause or when the fragment is hidden.
     */
    private Snackbar permissionSnackbar;
    /**
     * Post-incremented into the count parameter, so the first report sends 0.
     */
    private int permissionRequestCount;
    /**
     * Set by openRootFolder when there is no activity yet. onAttach then clears it and performs
     * the navigation.
     */
    boolean pendingShow = false;
    /**
     * Gate for loadWhenAuthorized. This class only ever sets it to true.
     */
    private boolean permissionGranted;
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (pendingShow) {
            pendingShow = false;
            ((MainActivity) activity).navigateToLocation(getViewerType(), getSelectionKey());
        }
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        checkAccountPermission();
    }
    
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            checkAccountPermission();
        } else {
            if (permissionSnackbar != null) {
                permissionSnackbar.dismiss();
                permissionSnackbar = null;
            }
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        if (permissionSnackbar != null) {
            permissionSnackbar.dismiss();
            permissionSnackbar = null;
        }
    }
    
    @Override
    protected void loadWhenAuthorized() {
        // Without the accounts permission the base load is skipped. grantAndRetry calls this again
        // later.
        if (permissionGranted) {
            super.loadWhenAuthorized();
        }
    }
    
    private void checkAccountPermission() {
        // Code 22 routes the answer to onRequestPermissionsResult.
        if (!PermissionUtils.hasAccountsPermission(getAppContext())) {
            PermissionUtils.requestAccountsPermission(this, 22);
        } else {
            permissionGranted = true;
        }
    }
    
    /**
     * Bound to the looper of the thread that constructs the fragment, so the delayed retry runs on
     * that thread.
     */
    private Handler handler = new Handler();
    
    /**
     * Marks the permission as granted and loads the content after a short delay.
     */
    private void grantAndRetry() {
        permissionGranted = true;
        // The retry waits 2500 ms. isAdded skips it if the fragment was removed in the meantime.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    setBusy(true);
                    loadWhenAuthorized();
                }
            }
        }, 2500L);
    }
    
    private void showAccountPermissionSnackbar(final boolean showSettings) {
        // For the blocked case (showSettings true), the action opens app settings under code 33.
        // Otherwise it asks again under code 22.
        permissionSnackbar = PermissionUtils.makePermissionSnackbar(getActivity().findViewById(android.R.id.content),
                R.string.request_account_permissions, new DebouncedClickListener() {
                    @Override
                    public void onDebouncedClick(View v) {
                        // Get permission
                        if (!showSettings) {
                            PermissionUtils.requestAccountsPermission(GoogleDriveFragment.this, 22);
                        } else {
                            PermissionUtils.openAppSettings(GoogleDriveFragment.this, 33);
                        }
                    }
                });
    }
    
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Stored results are 1 for granted, 2 for denied with a rationale, and 3 for blocked.
            // A repeated block is not reported again, because result stays null.
            case 22: {
                String result = null;
                if (PermissionUtils.allGranted(grantResults)) {
                    UserSettings.setAccountPermissionResult(getContext(), 1);
                    result = "granted";
                    grantAndRetry();
                } else if (PermissionUtils.shouldShowAccountsRationale(this)) {
                    UserSettings.setAccountPermissionResult(getContext(), 2);
                    result = "denied";
                    showAccountPermissionSnackbar(false);
                } else {
                    if (UserSettings.getAccountPermissionResult(getContext()) != 3) {
                        UserSettings.setAccountPermissionResult(getContext(), 3);
                        result = "blocked";
                    }
                    showAccountPermissionSnackbar(true);
                }
                if (result != null) {
                    Analytics.getInstance().trackEvent("permission", "account_permission")
                            .addParam("result", result)
                            .addParam("count", permissionRequestCount++).send();
                }
                break;
            }
        }
    }
    
    @Override
    public StorageLocation2 getViewerType() {
        return StorageLocation2.GOOGLEDRIVE;
    }
    
    @Override
    protected String getStartPath() {
        CloudAccountStore client = GoogleDriveClient.getInstance(getAppContext());
        return client.getAccount(getSelectionKey()).getRootPath();
    }
    
    @Override
    protected boolean isSearchEnabled() {
        return false;
    }
    
    @Override
    protected void onSingleItemSelected(FileItem root) {
        super.onSingleItemSelected(root);
        // Compress and extract are removed from the toolbar for a single Drive item.
        getSelectionToolbar().getMenu().removeItem(R.id.menu_compress);
        getSelectionToolbar().getMenu().removeItem(R.id.menu_extract);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 11 is the return from the Intent started in onConnectResult.
        if (requestCode == 11) {
            if (resultCode == Activity.RESULT_OK) {
                loadWhenAuthorized();
            } else {
                // An error occurred
                setBusy(false);
                // A failed connect with no result shows the default failure toast and closes the
                // location.
                onConnectResult(false, null);
            }
        } else if (requestCode == 33) {
            String result;
            if (PermissionUtils.hasAccountsPermission(getAppContext())) {
                grantAndRetry();
                result = "details_granted";
            } else {
                showAccountPermissionSnackbar(true);
                result = "details_denied";
            }
            Analytics.getInstance().trackEvent("permission", "account_permission_app_details")
                    .addParam("result", result).send();
        }
    }
    
    @Override
    protected void onConnectResult(boolean success, Object result) {
        if (isAdded()) {
            String flag = null;
            if (success) {
                flag = "success";
                loadContent();
            } else if (result != null && result instanceof Intent) {
                Intent intent = (Intent) result;
                startActivityForResult(intent, 11);
                flag = null;
            } else {
                // A String result becomes the toast text. Otherwise the generic connection-failed
                // message for Google Drive is shown.
                String text = null;
                if (result instanceof String) {
                    text = (String) result;
                }
                flag = "failure";
                if (text == null) {
                    text = getString(R.string.msg_connection_failed, StorageLocation2.GOOGLEDRIVE);
                }
                Toast.makeText(getActivity(), text, Toast.LENGTH_LONG).show();
                finishSelf("on_connect_result");
            }
            if (flag != null) {
                Analytics.getInstance().trackEvent("network", "cloud")
                        .addParam("loc", getViewerType().getLabel())
                        .addParam("result", flag).send();
            }
        }
    }
    
    public void openRootFolder() {
        // The breadcrumb root title is set from the start path, which is this account's root,
        // before navigating.
        breadcrumb.setRootTitle(getStartPath());
        if (getActivity() != null) {
            ((MainActivity) getActivity()).navigateToLocation(getViewerType(), getSelectionKey());
        } else {
            // With no activity yet, the navigation is deferred to onAttach.
            pendingShow = true;
        }
    }
    
}
