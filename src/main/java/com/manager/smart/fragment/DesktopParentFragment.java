/*
 * Runs the home screen that lists storage locations. Loading waits on the storage permission, and
 * when it is missing the fragment asks for it once the activity is created and each time the
 * fragment is shown again. A grant, either from the dialog or on return from the app settings
 * screen, goes through checkRootAndLoad, which either restarts the process or calls the subclass's
 * loadContent(true). The fragment also asks for USB permission before a USB item is opened, shows
 * snackbars for permission, full storage and the recycle bin, and builds the long-press menu. Each
 * snackbar is kept in a field so dismissSnackbars can close it when the fragment is hidden. The
 * nested StorageInfoLoader works out each location's sizes and counts in the background and
 * exposes them through getters.
 */
package com.manager.smart.fragment;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.AsyncTaskLoader;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.manager.smart.ViewSettings;
import com.manager.smart.Analytics;
import com.manager.smart.StorageLocation2;
import com.manager.smart.StorageVolumes;
import com.manager.smart.UsbStorageManager;
import com.manager.smart.activity.BaseActivity;
import com.manager.smart.activity.MainActivity;
import com.manager.smart.appinfo.AppInfoRegistry;
import com.manager.smart.cache.LocalManager;
import com.manager.smart.cache.StorageRegistry;
import com.manager.smart.listener.ApListener;
import com.manager.smart.listener.DebouncedClickListener;
import com.manager.smart.smb.FileSystem;
import com.manager.smart.smb.FileUtils;
import com.manager.smart.smb.Span;
import com.manager.smart.smb.StorageFactory;
import com.manager.smart.smb.StoragePath;
import com.manager.smart.smb.ViewerCache;
import com.manager.smart.error.StorageException;
import com.manager.smart.service.CommandService;
import com.manager.smart.user.UserSettings;
import com.manager.smart.util.AppUtils;
import com.manager.smart.util.PermissionUtils;
import com.smart.file.manager.commander.R;
import com.sylalor.commons.reporter.Reporter;

import java.io.File;
import java.util.logging.Logger;

/**
 * Base fragment for the desktop (home) screen that lists the storage locations.
 * Subclasses load the content via {@link #loadContent(boolean)}.
 */
public abstract class DesktopParentFragment extends BaseFileFragment {
    
    private final static Logger log = Logger.getLogger("FileManager.DesktopParentFragment");
    
    /**
     * Number of storage permission results already reported. It is sent as the "count" parameter
     * and post-incremented, so the first report carries 0.
     */
    private int requestCount;
    
    /**
     * The single live USB permission receiver, or null. requestUsbPermission replaces it, and it
     * is unregistered when the result arrives or in onPause.
     */
    private BroadcastReceiver usbPermissionReceiver;
    /**
     * Each snackbar is kept so dismissSnackbars can close it, and each is set back to null once
     * dismissed.
     */
    private Snackbar storageSnackbar;
    /**
     * Holds whatever showSnackbar showed last, including the recycle bin messages.
     */
    private Snackbar recycleBinSnackbar;
    private Snackbar permissionSnackbar;
    /**
     * Host activity, set in onAttach. It receives onApChanged when an item is opened directly or
     * after a USB permission grant.
     */
    private ApListener activityCallback;
    
    // ===================================================================
    // Abstract / marker overrides
    // ===================================================================
    
    @Override
    protected boolean isDesktopMode() {
        return true;
    }
    
    /**
     * Fixed answers for the home screen: selection key 0, viewer type HOME, no current path, back
     * presses not consumed (false), and nothing editable.
     */
    @Override
    public int getSelectionKey() {
        return 0;
    }
    
    @Override
    public StorageLocation2 getViewerType() {
        return StorageLocation2.HOME;
    }
    
    @Override
    public void setCurrentPath(String path) {
        // no-op: desktop has no current path
    }
    
    @Override
    public String getCurrentPath() {
        return null;
    }
    
    @Override
    public boolean handleBack() {
        return false;
    }
    
    @Override
    public boolean isEditable() {
        return false;
    }
    
    /**
     * Fills the desktop list. It is called with true from checkRootAndLoad when the main root is
     * missing or is both readable and writable.
     */
    protected abstract void loadContent(boolean loadCount);
    
    
    // ===================================================================
    // Open items
    // ===================================================================
    
    void openItem(StoragePath item) {
        // Hands the item to the activity, which decides how to open it.
        activityCallback.onApChanged(item);
    }
    
    /**
     * Navigates the host to the folder. The method string tags the reason, such as "diskfull" from
     * the storage-full snackbar. This throws ClassCastException unless the host is a MainActivity.
     */
    public void openFolder(StoragePath item, String method) {
        ((MainActivity) getActivity()).navigateToFolder(item, method);
    }
    
    /**
     * Requests the storage permission if it has not been granted yet.
     */
    private void clearSelection() {
        // Request code 11 routes the answer to onRequestPermissionsResult. When the permission is
        // already held, this does nothing and does not load content itself.
        if (!PermissionUtils.hasStoragePermissions(getActivity())) {
            PermissionUtils.requestStoragePermissions(this, 11);
        }
    }
    
    /**
     * Restarts the application if the main storage root exists but is not
     * readable or writable; otherwise loads the content.
     */
    private void checkRootAndLoad() {
        // An empty or null root path skips both the restart and loadContent.
        String path = StoragePath.mainStorage.getRootPath();
        if (!TextUtils.isEmpty(path)) {
            File dir = new File(path);
            // A missing folder falls through to loadContent. Only an existing root that lacks read
            // or write access leads to the restart.
            if (dir.exists() && (!dir.canRead() || !dir.canWrite())) {
                // restart application
                PendingIntent i = PendingIntent.getActivity(getActivity(), 0,
                        getActivity().getIntent(), PendingIntent.FLAG_CANCEL_CURRENT);
                // Schedules the activity's own launch intent one second from now, then ends the
                // process with System.exit. FLAG_CANCEL_CURRENT replaces any earlier pending
                // intent of the same kind.
                AlarmManager mgr = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
                mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, i);
                System.exit(0);
            } else {
                loadContent(true);
            }
        }
    }
    
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity does not implement ApListener.
        activityCallback = (ApListener) activity;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Asks for storage permission once the activity exists. The answer arrives in
        // onRequestPermissionsResult with code 11.
        clearSelection();
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
    
    
    @Override
    public void onPause() {
        super.onPause();
        // The receiver was registered on the activity in requestUsbPermission. After it is dropped
        // here, a USB grant that arrives after the pause opens nothing.
        if (usbPermissionReceiver != null) {
            getContext().unregisterReceiver(usbPermissionReceiver);
            usbPermissionReceiver = null;
        }
    }
    
    
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hiding closes every snackbar, and showing the fragment again re-checks the storage
        // permission.
        if (hidden) {
            dismissSnackbars();
        } else {
            clearSelection();
        }
    }
    
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Code 11 is the runtime storage request made from clearSelection or from the
            // permission snackbar.
            case 11: {
                String result = null;
                // Stored results are 1 for granted, 2 for denied with a rationale, and 3 for
                // blocked (denied with no rationale).
                if (PermissionUtils.allGranted(grantResults)) {
                    UserSettings.setStoragePermissionResult(getContext(), 1);
                    result = "granted";
                    // Permission granted -> load content
                    checkRootAndLoad();
                } else if (PermissionUtils.shouldShowStorageRationale(this)) {
                    UserSettings.setStoragePermissionResult(getContext(), 2);
                    result = "denied";
                    showPermissionSnackbar(false);
                } else {
                    // A blocked result is stored and reported only while the stored value is not
                    // already 3. A repeat still shows the settings snackbar, but result stays
                    // null, so no event is sent.
                    if (UserSettings.getStoragePermissionResult(getContext()) != 3) {
                        UserSettings.setStoragePermissionResult(getContext(), 3);
                        result = "blocked";
                    }
                    showPermissionSnackbar(true);
                }
                // Post-increment: the first report sends count 0 and the next sends 1.
                if (result != null) {
                    Analytics.getInstance().trackEvent("permission", "storage_permission")
                            .addParam("result", result)
                            .addParam("count", requestCount++).send();
                }
                break;
            }
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 33 is the return from the app settings screen opened by the permission snackbar.
        // This result carries no grant data, so the permission is read again.
        if (requestCode == 33) {
            String result;
            if (PermissionUtils.hasStoragePermissions(getActivity())) {
                // Permission granted -> load content
                checkRootAndLoad();
                result = "details_granted";
            } else {
                showPermissionSnackbar(true);
                result = "details_denied";
            }
            Analytics.getInstance().trackEvent("permission", "storage_permission_app_details")
                    .addParam("result", result)
                    .send();
        }
    }
    
    /**
     * Requests the USB permission if a connected USB device does not have it yet.
     *
     * @param item item to open once the permission is granted
     * @return true if a permission request was started
     */
    protected boolean connectUsbDevice(final StoragePath item) {
        // A request starts only for a connected device that still lacks permission. With no
        // device, or a device already permitted, the method returns false so the caller proceeds.
        UsbDevice usb = UsbStorageManager.getInstance().findUsbDevice(getActivity());
        
        if (usb != null) {
            if (!UsbStorageManager.getInstance().hasPermission2(getActivity(), usb)) {
                requestUsbPermission(usb, item, activityCallback);
                return true;
            }
        }
        return false;
    }
    
    protected void requestUsbPermission(final UsbDevice usbDevice, final StoragePath path,
                                        final ApListener listener) {
        if (usbPermissionReceiver != null) { // ensure only one receiver runs
            getActivity().unregisterReceiver(usbPermissionReceiver);
            usbPermissionReceiver = null;
        }
        
        usbPermissionReceiver = new BroadcastReceiver() {
            
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Only the app's own USB permission action is handled, and it is the action the
                // PendingIntent below broadcasts.
                if ("com.filemanager.action.USB_PERMISSION".equals(action)) {
                    
                    boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                    // Opens the item only on a grant while the fragment is still attached. A
                    // denial just removes the receiver.
                    if (granted && isAdded()) {
                        listener.onApChanged(path);
                    }
                    // whatever the result, unregister the receiver
                    if (usbPermissionReceiver != null) {
                        getActivity().unregisterReceiver(usbPermissionReceiver);
                        usbPermissionReceiver = null;
                    }
                }
            }
        };
        
        // request for USB permission
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.filemanager.action.USB_PERMISSION");
        // Registered before the request is made, so the result broadcast has a receiver when it
        // arrives.
        getActivity().registerReceiver(usbPermissionReceiver, filter);
        
        UsbManager usbManager = (UsbManager) getActivity().getSystemService(Context.USB_SERVICE);
        // When the system fires this broadcast, it adds EXTRA_PERMISSION_GRANTED, which onReceive
        // reads.
        PendingIntent pi = PendingIntent.getBroadcast(getActivity(), 0,
                new Intent("com.filemanager.action.USB_PERMISSION"), 0);
        try {
            // A SecurityException is reported and not rethrown. The receiver then stays registered
            // until onPause or the next request.
            usbManager.requestPermission(usbDevice, pi);
        } catch (SecurityException se) {
            Reporter.newReport().setMessage("USB permission error").
                    setException(se).send();
        }
    }
    
    
    /**
     * With showSettings true, the action opens app settings under code 33, used for the blocked
     * case. With false, it asks again under code 11. The snackbar is stored for dismissSnackbars.
     */
    protected void showPermissionSnackbar(final boolean showSettings) {
        permissionSnackbar = PermissionUtils.makePermissionSnackbar(getActivity().findViewById(android.R.id.content),
                R.string.request_storage_permissions,
                new DebouncedClickListener() {
                    @Override
                    public void onDebouncedClick(View v) {
                        // Get permission
                        if (!showSettings) {
                            PermissionUtils.requestStoragePermissions(DesktopParentFragment.this, 11);
                        } else {
                            PermissionUtils.openAppSettings(DesktopParentFragment.this, 33);
                        }
                    }
                });
    }
    
    /**
     * Shows a snackbar telling that the given storage is nearly full, with an action to analyze it.
     *
     * @param item Storage item that is nearly full
     * @param flag used space in percent
     */
    protected void showStorageFullSnackbar(final StoragePath item, final int flag) {
        // Example: a flag of 92 is formatted by formatPercent and wrapped in a red font tag, which
        // Html.fromHtml turns into a coloured span inside the message.
        String text = getString(R.string.storage_is_full,
                item.getType().getTitle(getContext()),
                "<font color='red'>" + AppUtils.formatPercent(flag) + "</font>");
        Spanned info = Html.fromHtml(text);
        // Shown with LENGTH_INDEFINITE, so it stays until dismissed by dismissSnackbars or
        // replaced. Its action opens the storage with the "diskfull" method.
        storageSnackbar = AppUtils.makeSnackbar(getView().findViewById(R.id.snackbar_container),
                info, Snackbar.LENGTH_INDEFINITE,
                R.string.analyze, new DebouncedClickListener() {
                    @Override
                    public void onDebouncedClick(View v) {
                        // Logs the analyze tap with the HOME label before navigating.
                        Analytics.getInstance().trackEvent("menu_snackbar",
                                "analyze").addParam("loc", getViewerType().getLabel()).send();
                        openFolder(item, "diskfull");
                    }
                });
        storageSnackbar.show();
    }
    
    /**
     * Shows a snackbar telling that the recycle bin is full.
     *
     * @param text size of the recycle bin in bytes
     */
    protected void showRecycleBinFull(long text) {
        // The byte size is formatted in short form, coloured red, and shown until dismissed.
        Spanned info = Html.fromHtml(getString(R.string.msg_recycle_bin_full,
                "<font color='red'>" + FileUtils.formatShortSize(getContext(), text) + "</font>"));
        showSnackbar(info, Snackbar.LENGTH_INDEFINITE);
    }
    
    /**
     * Shows a snackbar with the size deleted from the recycle bin.
     *
     * @param text deleted size in bytes
     */
    protected void showRecycleBinDeleted(long text) {
        // Same layout as the recycle-bin-full message, but LENGTH_LONG, so it goes away by itself.
        Spanned info = Html.fromHtml(getString(R.string.msg_recycle_bin_deleted_size,
                "<font color='red'>" + FileUtils.formatShortSize(getContext(), text) + "</font>"));
        showSnackbar(info, Snackbar.LENGTH_LONG);
    }
    
    /**
     * @param info     [quick info]
     * @param duration snackbar duration
     */
    protected void showSnackbar(final CharSequence info, int duration) {
        // Skipped once the fragment is detached, because the string and view lookups need a
        // context. The new snackbar overwrites recycleBinSnackbar, so dismissSnackbars closes only
        // the latest one.
        if (getContext() == null) return;
        recycleBinSnackbar = AppUtils.makeSnackbar(getView().findViewById(R.id.snackbar_container),
                info, duration,
                R.string.menu_open, new DebouncedClickListener() {
                    @Override
                    public void onDebouncedClick(View v) {
                        // Logs open_recycle_bin with the HOME label, then asks MainActivity to
                        // navigate, giving desktop_snackbar as the source.
                        Analytics.getInstance().trackEvent("menu_snackbar",
                                "open_recycle_bin").addParam("loc", getViewerType().getLabel()).send();
                        ((MainActivity) getActivity()).navigateFrom("desktop_snackbar");
                    }
                });
        recycleBinSnackbar.show();
    }
    
    /**
     * Dismisses all visible snackbars.
     */
    protected void dismissSnackbars() {
        // Each reference is set to null after dismiss, so a second call does nothing.
        if (storageSnackbar != null) {
            storageSnackbar.dismiss();
            storageSnackbar = null;
        }
        if (recycleBinSnackbar != null) {
            recycleBinSnackbar.dismiss();
            recycleBinSnackbar = null;
        }
        if (permissionSnackbar != null) {
            permissionSnackbar.dismiss();
            permissionSnackbar = null;
        }
    }
    
    
    @Override
    public void paste() {
    }
    
    @Override
    public void refresh() {
    }
    
    // long pressed menu
    
    protected void populateContextMenu(ContextMenu contextMenu, final StoragePath item) {
        // One menu resource is inflated for every location. A USB volume gets the settings item,
        // USBSTORAGE gets the eject item, and no other type has an item made visible here.
        final StorageLocation2 location = item.getType();
        getActivity().getMenuInflater().inflate(R.menu.context_desktop_usb, contextMenu);
        contextMenu.setHeaderTitle(location.getTitleResId());
        
        if (StorageLocation2.isUsbVolume(location)) {
            MenuItem settings = contextMenu.findItem(R.id.menu_settings);
            settings.setVisible(true);
            settings.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    // The fragment may already be detached when the item is tapped.
                    if (getActivity() != null) {
                        ((BaseActivity) getActivity()).openVolumeSettings(item);
                    }
                    return true;
                }
            });
        } else if (location == StorageLocation2.USBSTORAGE) {
            MenuItem eject = contextMenu.findItem(R.id.menu_eject);
            eject.setVisible(true);
            eject.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    if (getActivity() != null) {
                        // Ejecting is refused with a toast while a running command uses this
                        // location. Otherwise LocalManager is told that the USB device changed.
                        if (CommandService.isInUse(location)) {
                            Toast.makeText(getActivity(), R.string.error_device_is_in_use, Toast.LENGTH_LONG).show();
                        } else {
                            LocalManager.getInstance().onUsbDeviceChanged();
                        }
                    }
                    return true;
                }
            });
        }
    }
    
    /**
     * Computes one location's figures in a background load. loadInBackground returns null, so
     * callers read the results through the getters once the load is delivered.
     */
    public static class StorageInfoLoader extends AsyncTaskLoader {
        
        // summary
        private int itemCount;
        /**
         * Full and short formatted size strings. They stay null when nothing could be measured.
         */
        private String primarySizeText, secondarySizeText;
        /**
         * totalBytes holds total capacity, content size or app size, depending on the location
         * type. usableSpace is set only for the recycle bin card.
         */
        private long totalBytes, usableSpace;
        /**
         * Set only for main storage and the SD card, when usage reaches the configured limit.
         */
        private boolean isNearlyFull;
        private int usagePercent;
        
        private StoragePath storageItem;
        private StorageRegistry storageInfo;
        
        public StorageInfoLoader(Context context, StorageRegistry item, StoragePath storage) {
            super(context);
            this.storageInfo = item;
            this.storageItem = storage;
        }
        
        @Override
        public Object loadInBackground() {
            return computeStorageInfo();
        }
        
        @Override
        protected void onStartLoading() {
            // Loads the figures each time the loader is started.
            forceLoad();
        }
        
        @Override
        protected void onStopLoading() {
            // Cancels a running load when the loader stops.
            cancelLoad();
        }
        
        
        public int getItemCount() {
            return itemCount;
        }
        
        public String getPrimarySizeText() {
            return primarySizeText;
        }
        
        public String getSecondarySizeText() {
            return secondarySizeText;
        }
        
        public StorageLocation2 getStorageLocation() {
            // Derived from the storage item on every call.
            return storageItem.getType();
        }
        
        public StoragePath getStorageItem() {
            return storageItem;
        }
        
        public boolean isNearlyFull() {
            return isNearlyFull;
        }
        
        /**
         * @return percentage of used storage space
         */
        public int getUsagePercent() {
            return usagePercent;
        }
        
        public long getUsableSpace2() {
            return usableSpace;
        }
        
        public long getTotalBytes() {
            return totalBytes;
        }
        
        /**
         * Returns the location's span, or null when the file system is still not connected or
         * getSpan throws. With refresh set, a disconnected file system is synced first. acquire
         * and release bracket all access, and release sits in finally so it also runs if sync
         * throws.
         */
        Span loadStorageStats(StoragePath path, boolean refresh) {
            Span space = null;
            FileSystem fs = ViewerCache.getViewerForKey(path);
            fs.acquire();
            try {
                if (refresh && !fs.isConnected()) {
                    fs.sync(null, null, null);
                }
                if (fs.isConnected()) {
                    try {
                        space = fs.getSpan();
                    } catch (StorageException e) {
                        // ignore
                    }
                }
            } finally {
                fs.release();
            }
            return space;
        }
        
        void applyStats(Context context, Span space) {
            // Plain storage has no item count.
            itemCount = 0;
            // For a storage span, start holds the total bytes and end the used amount. When start
            // is 0 the size texts stay null.
            totalBytes = space.start;
            if (space.start != 0) {
                // Both calls take total then used. The boolean picks the second, alternative
                // format.
                primarySizeText = FileUtils.formatUsedTotal(context, space.start, space.end, false);
                secondarySizeText = FileUtils.formatUsedTotal(context, space.start, space.end, true);
            }
        }
        
        void applyRecycleBinStats(Context context, Span space) {
            // For these locations the span's level is the item count and end is the total byte
            // size. start is not read.
            itemCount = space.level;
            totalBytes = space.end;
            primarySizeText = FileUtils.formatSize(context, space.end);
            secondarySizeText = FileUtils.formatShortSize(context, space.end);
        }
        
        /**
         * Gets additional usable storage info
         */
        public Void computeStorageInfo() {
            // Returns null without doing any work when the loader's context is gone.
            if (getContext() == null) {
                return null;
            }
            Context appContext = getContext().getApplicationContext();
            // summary
            itemCount = 0;
            primarySizeText = null;
            secondarySizeText = null;
            // Reads the hidden-apps preference for the APP location with key 0, defaulting to
            // false. Only the APP case uses it.
            boolean showHidden = ViewSettings.isShowHidden(getContext(), StorageLocation2.APP, 0, false);
            
            
            // Unavailable storage shows the same not-available text in both fields and is not
            // measured.
            if (!StorageLocation2.isAvailable(storageItem, true)) {
                primarySizeText = secondarySizeText = getContext().getString(R.string.storage_not_available);
            } else {
                Span space;
                switch (storageItem.getType()) {
                    case MAINSTORAGE:
                    case SDCARD:
                        // Syncs if needed and reads capacity. A null span leaves every figure at
                        // its reset value.
                        space = loadStorageStats(storageItem, true);
                        
                        if (space != null) {
                            applyStats(appContext, space);
                            
                            if (space.start != 0) {
                                // Used space times 100 over total, done in long arithmetic and
                                // truncated. For example, end 48,000 and start 64,000 give
                                // 4,800,000 / 64,000 = 75.
                                usagePercent = (int) (space.end * 100L / space.start);
                                // A percentage at or above the StorageVolumes limit marks the
                                // location nearly full. For example, with a limit of 90, a value
                                // of 89 leaves the flag unset and 90 sets it.
                                if (usagePercent >= StorageVolumes.getStorageUsageLimit(appContext)) {
                                    isNearlyFull = true;
                                }
                            }
                        }
                        break;
                    case USBMOUNT:
                    case USBVOLUME:
                    case USBDOCUMENT:
                        // USB locations get size texts but no percentage or nearly-full flag.
                        space = loadStorageStats(storageItem, true);
                        if (space != null) {
                            applyStats(appContext, space);
                        }
                        break;
                    case USBSTORAGE:
                        // Reads the span directly, without acquire or sync. A StorageException
                        // leaves the reset figures in place.
                        FileSystem fsv2 = ViewerCache.getViewerForKey(storageItem);
                        try {
                            Span sp = fsv2.getSpan();
                            applyStats(appContext, sp);
                        } catch (StorageException e) {
                        }
                        break;
                    case DOWNLOAD:
                    case NEW_FILES:
                        // Download and new-files entries take their count and size from the span's
                        // level and end.
                        space = loadStorageStats(storageItem, true);
                        if (space != null) {
                            applyRecycleBinStats(appContext, space);
                        }
                        break;
                    case SYSTEM:
                        // The system entry gets empty texts, not null.
                        secondarySizeText = primarySizeText = "";
                        break;
                    case CLOUD:
                        // Cloud and remote entries report only the size of the stored list as
                        // their count.
                        itemCount = StorageFactory.getCloudFiles(appContext).size();
                        break;
                    case REMOTE:
                        itemCount = StorageFactory.getNetworkFiles(appContext).size();
                        break;
                    case APP:
                        // Count and total size follow the hidden-apps setting. When the registry
                        // needs a refresh, an AppSizeTask is started, and this load shows the
                        // sizes already stored.
                        itemCount = AppInfoRegistry.getInstance(appContext).getCount(showHidden);
                        totalBytes = AppInfoRegistry.getInstance(appContext).getTotalSize(showHidden);
                        primarySizeText = FileUtils.formatSize(appContext, totalBytes);
                        secondarySizeText = FileUtils.formatShortSize(appContext, totalBytes);
                        if (AppInfoRegistry.getInstance(getContext()).needsRefresh()) {
                            new AppInfoRegistry.AppSizeTask(getContext()).execute(new Void[0]);
                        }
                        break;
                    case RECYCLE_BIN_CARD:
                        // Recycle bin size from LocalManager, plus the usable space on the main
                        // storage root. itemCount stays 0.
                        totalBytes = LocalManager.getInstance().getRecycleBinSize(null);
                        File window = new File(StoragePath.mainStorage.getRootPath());
                        usableSpace = window.getUsableSpace();
                        itemCount = 0;
                        // The "%s" format passes the formatted size string through unchanged.
                        primarySizeText = String.format("%s", FileUtils.formatSize(appContext, totalBytes));
                        secondarySizeText = String.format("%s", FileUtils.formatShortSize(appContext, totalBytes));
                        break;
                }
            }
            return null;
        }
    }
    
}
