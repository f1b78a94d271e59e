/*
 * Browses a local storage location taken from the "location" argument. For USB volume and USB
 * mount, it listens for local storage status broadcasts and closes itself once the matching
 * LocalManager slot reports NOT_AVAILABLE. For the download location, it creates the root folder
 * on attach if the folder is missing. After the view is created, it requests storage access when
 * LocalFileHelper says the path needs permission, with a limit on SD card prompts. The analyze
 * menu item appears only on primary storage.
 */
package com.manager.smart.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.manager.smart.StorageLocation2;
import com.manager.smart.activity.MainNavigator;
import com.manager.smart.util.LocalBroadcast;
import com.manager.smart.cache.LocalManager;
import com.manager.smart.error.StorageException;
import com.manager.smart.smb.FileItem;
import com.manager.smart.smb.LocalFileHelper;
import com.manager.smart.smb.LocalFileInfo;
import com.manager.smart.user.UserSettings;
import com.smart.file.manager.commander.R;

public class UsbFragment extends BaseStorageFragment {
    StorageLocation2 location;

    boolean usbReceiverRegistered = false;

    /**
     * On each status broadcast, USB volume is rechecked at once and every other type after 1000 ms
     * on the main looper.
     */
    BroadcastReceiver usbStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int refreshDelay = 1000;
            if (getViewerType() == StorageLocation2.USBVOLUME) {
                refreshDelay = 0; // no delay for usb volume
            }
            if (refreshDelay > 0) {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshUsbStorage();
                    }
                }, refreshDelay);
            } else {
                refreshUsbStorage();
            }
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Only the download location gets its root created on attach; a storage error is printed
        // and attach continues.
        if (getViewerType() == StorageLocation2.DOWNLOAD) {
            try {
                FileItem localRoot = getStorage().getFile(getStoragePath().getRootPath());
                if (!localRoot.exists()) {
                    // if the requested root does not exist,
                    // add it.
                    getStorage().createFolder(getStoragePath().getRootPath(), true);
                }
            } catch (StorageException e) {
                e.printStackTrace();
            }
        }
        // Only the two USB types listen for status changes, and the flag records whether a
        // receiver was registered.
        if (getViewerType() == StorageLocation2.USBVOLUME || getViewerType() == StorageLocation2.USBMOUNT) {
            // The registration is recorded so onDetach() unregisters only what was registered.
            LocalBroadcast.getInstance().registerReceiver(
                    "local.intent.action.LOCAL_STORAGE_STATUS_CHANGED", usbStateReceiver);
            usbReceiverRegistered = true;
        }
    }

    void refreshUsbStorage() {
        LocalManager.StorageSlot slot;
        // Every type other than USBVOLUME maps to the USB_MOUNT slot; only the two USB types
        // register the receiver that calls this method.
        if (getViewerType() == StorageLocation2.USBVOLUME) {
            slot = LocalManager.StorageSlot.USB_VOLUME;
        } else {
            slot = LocalManager.StorageSlot.USB_MOUNT;
        }
        // The isAdded check makes a delayed run after the fragment has left its activity do
        // nothing, which keeps the MainNavigator cast from running without an activity.
        if (isAdded() &&
                LocalManager.getInstance().getStatus(slot) == LocalManager.StorageStatus.NOT_AVAILABLE) {
            // Selection mode is ended before the location is closed, with "usb_storage" as the
            // reason.
            finishActionMode();
            ((MainNavigator) getActivity()).closeLocation(getViewerType(), getSelectionKey(), "usb_storage");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (usbReceiverRegistered) {
            LocalBroadcast.getInstance().unregisterReceiver(usbStateReceiver);
            usbReceiverRegistered = false;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstance) {
        super.onViewCreated(view, savedInstance);
        checkUsbStorage();
    }

    private void checkUsbStorage() {
        // Without a root path there is nothing to ask access for.
        if (getStoragePath().getRootPath() == null) {
            return;
        }

        if (LocalFileHelper.needsPermission(requireContext(), getStoragePath())) {

            // throttle to 3 times
            if (getViewerType() != StorageLocation2.SDCARD || UserSettings.getSdcardCancelCount(requireContext()) < 3) {
                requestStorageAccess(getStoragePath());
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Only primary storage support category analysis
        if (!StorageLocation2.isPrimaryStorage(getViewerType())) {
            return;
        }

        MenuItem item = menu.findItem(R.id.menu_analyze);
        if (item != null) {
            item.setVisible(true);
        }
    }

    @Override
    protected String getTitle() {
        return getViewerType().getTitle(getContext());
    }

    @Override
    protected boolean isDirectoryScreen() {
        return StorageLocation2.isFileBrowsable(getViewerType());
    }

    @Override
    public StorageLocation2 getViewerType() {
        if (location == null) {
            location = (StorageLocation2) getArguments().getSerializable("location");
        }
        return location;
    }

    @Override
    public boolean isEditable() {
        // The cast assumes every current file on this screen is a LocalFileInfo.
        LocalFileInfo file = (LocalFileInfo) getCurrentFile();
        if (file == null) {
            return false;
        } else {
            // Example: any folder under a non-SYSTEM root gives true, and under a SYSTEM root only
            // a writable folder gives true.
            if (file.getRoot().getType() != StorageLocation2.SYSTEM || file.canWrite()) {
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    public boolean handleBack() {
        // This adds no handling of its own; the base class decides whether back is consumed.
        return super.handleBack();
    }
}
