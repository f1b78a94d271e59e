/*
 * Browses USB storage reached through document access. A local broadcast receiver, registered on
 * attach and removed on detach, closes this location when the USB slot becomes unavailable. A
 * failed connection shows a toast, offers a retry button and requests storage access again up to
 * three times, then cancels the pending request and finishes the screen. Success loads the content
 * and removes the retry button.
 */
package com.manager.smart.fragment;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.Toast;

import com.manager.smart.StorageLocation2;
import com.manager.smart.activity.BaseActivity;
import com.manager.smart.activity.MainNavigator;
import com.manager.smart.cache.LocalManager;
import com.manager.smart.smb.DocumentHelper;
import com.manager.smart.smb.FileItem;
import com.manager.smart.util.LocalBroadcast;
import com.smart.file.manager.commander.R;

@TargetApi(Build.VERSION_CODES.M)
public class UsbDocumentFragment extends BaseStorageFragment {
    /**
     * Non-null only between onAttach and onDetach; the null check in onDetach prevents a second
     * unregister.
     */
    BroadcastReceiver usbReceiver;
    private static final int MAX_RETRY_COUNT = 3;
    /**
     * Counts access requests made since the last manual retry.
     */
    private int retryCount;
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        usbReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // USB storage is unmounted. Finish the view
                if(LocalManager.getInstance().getStatus(LocalManager.StorageSlot.USB_DOCUMENT) ==
                        LocalManager.StorageStatus.NOT_AVAILABLE) {
                    // isAdded guards getActivity, since the status broadcast can arrive while the
                    // fragment is detaching.
                    if(isAdded()) {
                        finishActionMode();
                        ((MainNavigator)getActivity()).closeLocation(getViewerType(), getSelectionKey(), "usb_storage");
                    }
                }
            }
        };

        LocalBroadcast.getInstance().registerReceiver("local.intent.action.LOCAL_STORAGE_STATUS_CHANGED", usbReceiver);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if(usbReceiver != null) {
            LocalBroadcast.getInstance().unregisterReceiver(usbReceiver);
            usbReceiver = null;
        }
    }

    @Override
    protected void onConnectResult(boolean success, Object data) {
        if(success) {
            loadContent();
            setRetryListener((View.OnClickListener) null);
        } else {
            showToast(R.string.error_access_denied, Toast.LENGTH_SHORT);
            setRetryListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A manual retry resets the count, allowing three more automatic requests.
                    retryCount = 0;
                    handleFailure();
                }
            });
            handleFailure();
        }
    }

    private void handleFailure() {
        // Example: with retryCount at 0, 1 or 2 another request is attempted; at 3 the pending
        // request is cancelled and the screen closes with reason "etc".
        if(retryCount < MAX_RETRY_COUNT) {
            retryAccess();
        } else {
            ((BaseActivity)getActivity()).cancelPendingRequest();
            finishSelf("etc");
        }
    }

    private void retryAccess() {
        // No new request is made while one is pending, and the count rises only when this check
        // passes; access is requested only for a known location that still lacks access.
        if(!((BaseActivity) getActivity()).isRequestPending()) {
            retryCount++;
            if(LocalManager.getInstance().getLocationPath(getStoragePath()) != null
                    && !DocumentHelper.hasAccess(getAppContext(), getStoragePath())) {
                requestStorageAccess(getStoragePath());
            }
        }
    }

    @Override
    protected String getTitle() {
        return null;
    }

    @Override
    public StorageLocation2 getViewerType() {
        return StorageLocation2.USBDOCUMENT;
    }

    @Override
    protected boolean isCheckable() {
        return false;
    }

    @Override
    protected void onSingleItemSelected(FileItem selected) {
        super.onSingleItemSelected(selected);
        getSelectionToolbar().getMenu().removeItem(R.id.menu_extract);
    }
}
