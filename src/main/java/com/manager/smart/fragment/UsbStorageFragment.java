/*
 * Browses a USB storage device and leaves the location when the device goes away. A local
 * broadcast receiver, registered in onAttach and removed in onDetach, checks the USB slot status
 * on each storage status change. When the status is NOT_AVAILABLE, it ends any action mode and
 * asks the MainNavigator activity to close this location. onConnectResult loads content after a
 * successful connection, or shows an error toast and finishes the fragment after a failure. The
 * shared UsbStorageManager is closed in onDestroy.
 */
package com.manager.smart.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.manager.smart.StorageLocation2;
import com.manager.smart.UsbStorageManager;
import com.manager.smart.activity.MainNavigator;
import com.manager.smart.cache.LocalManager;
import com.manager.smart.smb.FileItem;
import com.manager.smart.util.LocalBroadcast;
import com.smart.file.manager.commander.R;

public class UsbStorageFragment extends BaseStorageFragment {

    BroadcastReceiver storageReceiver;

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);

        storageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the AVAILABLE and NOT_AVAILABLE statuses are handled; any other status
                // leaves the fragment as it is.
                if (LocalManager.getInstance().getStatus(LocalManager.StorageSlot.USB_DEVICE) == LocalManager.StorageStatus.AVAILABLE) {
                    // device still mounted, nothing to do
                } else if (LocalManager.getInstance().getStatus(LocalManager.StorageSlot.USB_DEVICE) == LocalManager.StorageStatus.NOT_AVAILABLE) {
                    // Skipped when isAdded() is false, so a broadcast arriving while the fragment is not
                    // in that state does not try to close the location.
                    if (isAdded()){
                        // Ends the action mode first, then closes the location through the
                        // activity, which is cast to MainNavigator, with "usb_storage" as the
                        // source.
                        finishActionMode();
                        ((MainNavigator) getActivity())
                                .closeLocation(getViewerType(), getSelectionKey(), "usb_storage");
                    }
                }
            }
        };
        // Registered here and unregistered in onDetach(), so the receiver's lifetime is the span between
        // these two callbacks.
        LocalBroadcast.getInstance().registerReceiver("local.intent.action.LOCAL_STORAGE_STATUS_CHANGED", storageReceiver);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // Closes the shared manager before super.onDestroy(), on every destruction of this
        // fragment, whether or not the device is still attached.
        UsbStorageManager.getInstance().close();
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The null check together with the reset to null means a second call to onDetach() does not
        // unregister twice.
        if (storageReceiver != null) {
            LocalBroadcast.getInstance().unregisterReceiver(storageReceiver);
            storageReceiver = null;
        }
    }

    @Override
    protected String getTitle() {
        return getViewerType().getTitle(getContext());
    }

    @Override
    protected boolean isRefreshable() {
        return false;
    }

    @Override
    public StorageLocation2 getViewerType() {
        return StorageLocation2.USBSTORAGE;
    }

    @Override
    protected void onSingleItemSelected(FileItem item) {
        super.onSingleItemSelected(item);
        // For a single selected item, the bookmark, compress and extract actions are hidden; these
        // findItem calls expect those items to exist in the selection toolbar menu.
        getSelectionToolbar().getMenu().findItem(R.id.menu_bookmark).setVisible(false);
        getSelectionToolbar().getMenu().findItem(R.id.menu_compress).setVisible(false);
        getSelectionToolbar().getMenu().findItem(R.id.menu_extract).setVisible(false);
    }

    @Override
    protected void onConnectResult(boolean result, Object conn) {
        // Does nothing when the fragment is not added, since the code below uses getActivity() and
        // getString().
        if (isAdded()) {
            if (result){
                loadContent();
            }else {
                // A String conn is shown as the error text itself; anything else gives the generic
                // connection-failed message with this location's title.
                if (conn instanceof String) {
                    Toast.makeText(getActivity(), (String) conn,
                            Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(
                            getActivity(),
                            getString(
                                    R.string.msg_connection_failed,
                                    getViewerType().getTitle(getActivity()))
                            , Toast.LENGTH_LONG).show();
                }

                // After either message, the fragment finishes itself with "on_connect_result" as
                // the reason.
                finishSelf("on_connect_result");
            }
        }
    }
}
