/*
 * Tracks the availability of six storage slots (primary, SD card, USB mount, raw USB device, USB
 * volume and USB document) as a lazily created singleton. init must run before getInstance; it
 * registers media-mount and USB attach/detach receivers and performs a first refreshAll. The
 * refresh methods read StorageVolumes and UsbStorageManager, set slot statuses through setStatus,
 * which queues every slot whose status changed, and broadcastStatusChanges then sends one local
 * intent carrying the labels of the queued slots. Recycle bin size and count are cached per
 * location and recomputed only when the bin's last-modified time changes. The same StoragePath
 * roots that the refreshes set are used to map an absolute path to its storage location.
 */
package com.manager.smart.cache;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.manager.smart.AppLogger;
import com.manager.smart.ApplicationReporter;
import com.manager.smart.StorageAnalysis;
import com.manager.smart.StorageLocation2;
import com.manager.smart.StorageVolumes;
import com.manager.smart.UsbStorageManager;
import com.manager.smart.error.StorageException;
import com.manager.smart.smb.FileItem;
import com.manager.smart.smb.FileSystem;
import com.manager.smart.smb.FileUtils;
import com.manager.smart.smb.PathUtils;
import com.manager.smart.smb.RecycleBin;
import com.manager.smart.smb.StoragePath;
import com.manager.smart.smb.ViewerCache;
import com.manager.smart.storage.FeatureFlags;
import com.manager.smart.util.LocalBroadcast;
import com.manager.smart.util.RootUtil;
import com.sylalor.commons.reporter.Reporter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

import junit.framework.Assert;

public class LocalManager {
    private final static Logger logger = AppLogger.getLogger(LocalManager.class);

    private static LocalManager instance;

    /**
     * Only the first call creates the instance and registers receivers; later calls are ignored,
     * even with a different context.
     */
    public static void init(Context context) {
        if (instance == null) {
            instance = new LocalManager(context);
            instance.registerReceivers();
        }
    }

    /**
     * When init has not run, a fatal report is sent but null is still returned.
     */
    public static LocalManager getInstance() {
        if (instance == null) {
            ApplicationReporter.init();
            Reporter.newReport().fatal("LocalManager not initialized").attachStackTrace().send();
        }
        return instance;
    }

    private Context context;
    private boolean initialized;

    /// Sdcard
    private StorageVolumes.VolumeInfo secondaryInfo;
    private StorageStatus secondaryStatus;

    /// Primary
    private StorageVolumes.VolumeInfo primaryInfo;
    private StorageStatus primaryStatus;

    /// USB MOUNT
    private String usbMountPath;
    private boolean usbMountWritable = true;
    private StorageStatus usbMountStatus;

    // status for real UsbDevice
    private StorageStatus usbDeviceStatus;
    /**
     * Set by onUsbDeviceChanged after a successful detach and cleared on
     * ACTION_USB_DEVICE_ATTACHED; while it is set, a device in raw mode is reported NOT_AVAILABLE.
     */
    private boolean usbAttachPending;

    // USB_VOLUME: root != null
    // usb document: root == null

    /// USB VOLUME
    private StorageVolumes.VolumeInfo usbVolumeInfo;
    private StorageStatus usbVolumeStatus;
    private String usbVolumePath;

    /// USB DOCUMENT
    private StorageVolumes.VolumeInfo usbDocumentInfo;
    private StorageStatus usbDocumentStatus;

    /**
     * Refreshes lazily on first use; the path stays null if the secondary volume has never
     * reported a root.
     */
    public String getSecondaryPath() {
        if (secondaryInfo == null) refreshSecondary();
        return secondaryPath;
    }

    public boolean isSecondaryWritable() {
        if (secondaryInfo == null) refreshSecondary();
        return secondaryInfo.writable;
    }

    /**
     * SD card, USB volume and USB mount defer to their own writability checks; every other
     * location type is reported writable.
     */
    public boolean isLocationWritable(StoragePath location) {
        return location.getType() == StorageLocation2.SDCARD ? isSdCardUsable()
                : location.getType() == StorageLocation2.USBVOLUME ? isUsbVolumeMounted()
                : location.getType() == StorageLocation2.USBMOUNT ? isUsbMountWritable() : true;
    }

    private boolean isSdCardUsable() {
        if (secondaryInfo == null) refreshSecondary();
        return secondaryInfo.writable;
    }

    /**
     * A refresh runs only when no status has been recorded yet; afterwards the cached status is
     * returned until the next refresh or mount event.
     */
    public boolean isSecondaryAvailable() {
        if (this.secondaryStatus == null) refreshSecondary();
        return this.secondaryStatus == StorageStatus.AVAILABLE;
    }

    public String getPrimaryPath() {
        if (primaryPath == null) refreshPrimary();
        return primaryPath;
    }

    public boolean isPrimaryWritable() {
        if (primaryInfo == null) refreshPrimary();
        return primaryInfo.writable;
    }

    /**
     * Without removable storage this returns false at once and never refreshes the mount slot.
     */
    public boolean isUsbMountAvailable() {
        if (!StorageVolumes.hasRemovableStorage()) return false;
        if (usbMountStatus == null) refreshUsbMount();
        return usbMountStatus == StorageStatus.AVAILABLE;
    }

    public UsbMode getUsbMode() {
        return usbMode;
    }

    private String primaryPath;
    private String secondaryPath;

    private UsbMode usbMode;

    /**
     * Result of RootUtil.isRooted, computed once by isFlagSet.
     */
    private Boolean cachedFlag;

    /**
     * Codes 1, 2 and 3 map to NO_DEVICE, AVAILABLE and NOT_AVAILABLE; any other value leaves the
     * slot unchanged and queues no change.
     */
    private void setStatusFromCode(StorageSlot code, int value) {
        switch (value) {
            case 1:
                setStatus(code, StorageStatus.NO_DEVICE);
                break;
            case 2:
                setStatus(code, StorageStatus.AVAILABLE);
                break;
            case 3:
                setStatus(code, StorageStatus.NOT_AVAILABLE);
                break;
        }
    }

    /**
     * Returns the volume id of the location, or null if it has none.
     */
    public String getLocationPath(StoragePath location) {
        String parent = null;
        if (location.getType() == StorageLocation2.USBDOCUMENT) {
            // USB document and USB volume have a volume id only at index 0, matching the
            // single-element arrays returned by the two location getters below.
            if (location.getIndex() == 0 && usbDocumentInfo != null)
                parent = usbDocumentInfo.volumeId;
        } else if (location.getType() == StorageLocation2.SDCARD) {
            if (secondaryInfo != null) parent = secondaryInfo.volumeId;
        } else if (location.getType() == StorageLocation2.USBVOLUME) {
            if (usbVolumeInfo != null && location.getIndex() == 0) parent = usbVolumeInfo.volumeId;
        } else {
            // other locations have no volume id
        }
        return parent;
    }

    /**
     * Returns null rather than an empty array when no USB document volume has been seen.
     */
    public StoragePath[] getUsbDocumentLocations() {
        if (usbDocumentInfo != null) {
            return new StoragePath[]{StoragePath.of(StorageLocation2.USBDOCUMENT, 0)};
        }
        return null;
    }

    public StoragePath[] getUsbVolumeLocations() {
        if (usbVolumeInfo != null) {
            return new StoragePath[]{StoragePath.of(StorageLocation2.USBVOLUME, 0)};
        }
        return null;
    }

    /**
     * Only a successful detach marks an attach as pending and refreshes, so a raw-mode device then
     * reads NOT_AVAILABLE until the next attach broadcast.
     */
    public void onUsbDeviceChanged() {
        UsbStorageManager usm = UsbStorageManager.getInstance();
        if (usm.detach()) {
            usbAttachPending = true;
            this.refreshAll();
        }
    }

    /**
     * synchronize status of primary.
     */
    private void refreshPrimary() {
        primaryInfo = StorageVolumes.getPrimaryStorage();
        primaryPath = StorageVolumes.getPrimaryStoragePath();
        // The shared main-storage root is updated here so that findLocationForPath matches paths
        // against the current primary path.
        StoragePath.mainStorage.setRootPath(primaryPath);
        setStatusFromCode(StorageSlot.PRIMARY, primaryInfo.status);
    }

    /**
     * synchronize status of secondary.
     */
    private void refreshSecondary() {
        secondaryInfo = StorageVolumes.getSecondaryStorage();
        // When the secondary volume has no root, the previous path and SD card root are kept and
        // only the status is updated.
        if (secondaryInfo.root != null) {
            secondaryPath = secondaryInfo.root.getAbsolutePath();
            StoragePath.sdCard.setRootPath(secondaryPath);
        }
        setStatusFromCode(StorageSlot.SECONDARY, secondaryInfo.status);
    }

    /**
     * Synchronize status of USB Storage Volume and document.
     */
    private void refreshUsbVolume() {
        StorageVolumes.VolumeInfo info = StorageVolumes.getUsbStorage();
        // A null volume id means no USB storage volume, so both USB volume and USB document take
        // its status; otherwise only the slot selected by the root is updated and the other keeps
        // its last status.
        if (info.volumeId != null) {
            // root != null: volume
            // root == null: document
            if (info.root != null) {
                usbVolumeInfo = info;
                usbVolumePath = usbVolumeInfo.root.getAbsolutePath();
                StoragePath.of(StorageLocation2.USBVOLUME, 0).setRootPath(usbVolumePath);
                setStatusFromCode(StorageSlot.USB_VOLUME, info.status);
            } else {
                usbDocumentInfo = info;
                setStatusFromCode(StorageSlot.USB_DOCUMENT, info.status);
            }
        } else {
            setStatusFromCode(StorageSlot.USB_VOLUME, info.status);
            setStatusFromCode(StorageSlot.USB_DOCUMENT, info.status);
        }
    }

    /**
     * check if certain usb document is available.
     */
    public boolean isUsbDocumentAvailable(StoragePath location) {
        // The location argument is ignored; there is a single document slot, and it is refreshed
        // only when it has no status yet.
        if (FeatureFlags.supportsUsbVolumes()) {
            if (usbDocumentStatus == null) refreshUsbVolume();
            return usbDocumentStatus == StorageStatus.AVAILABLE;
        }
        return false;
    }

    public boolean isUsbRawMode() {
        return usbDeviceStatus == StorageStatus.AVAILABLE && usbMode == UsbMode.USB_RAW;
    }

    /**
     * check if certain usb usb volume is available.
     */
    public boolean isUsbVolumeAvailable(StoragePath location) {
        if (FeatureFlags.supportsUsbVolumes()) {
            if (usbVolumeStatus == null) refreshUsbVolume();
            return usbVolumeStatus == StorageStatus.AVAILABLE;
        }
        return false;
    }

    /**
     * Serves as the writability check for USB volume locations, refreshing lazily when no volume
     * info exists.
     */
    private boolean isUsbVolumeMounted() {
        if (usbVolumeInfo == null) refreshUsbVolume();
        return usbVolumeInfo.writable;
    }

    private boolean isUsbMountWritable() {
        if (usbMountStatus == null) refreshUsbMount();
        return usbMountWritable;
    }

    /**
     * A writable removable path wins: the USB mount becomes AVAILABLE, the three other USB slots
     * NOT_AVAILABLE, and the method broadcasts and returns. Otherwise the mount slot is
     * NOT_AVAILABLE, and a plugged USB device decides usbMode and the device, volume and document
     * statuses.
     */
    private void refreshUsbMount() {
        if (StorageVolumes.hasRemovableStorage()) {
            File removable = StorageVolumes.findWritableStoragePath();
            if (removable != null) {
                usbMountPath = removable.getAbsolutePath();
                StoragePath.of(StorageLocation2.USBMOUNT, 0).setRootPath(usbMountPath);
                // Writability is rechecked on every refresh, so a mount that turns read-only is
                // picked up next time.
                if (FileUtils.isWritable(usbMountPath)) {
                    usbMountWritable = true;
                } else {
                    usbMountWritable = false;
                }
                setStatus(StorageSlot.USB_MOUNT, StorageStatus.AVAILABLE);
                setStatus(StorageSlot.USB_DEVICE, StorageStatus.NOT_AVAILABLE);
                setStatus(StorageSlot.USB_VOLUME, StorageStatus.NOT_AVAILABLE);
                setStatus(StorageSlot.USB_DOCUMENT, StorageStatus.NOT_AVAILABLE);
                // Changes queued earlier in the same refreshAll by the primary and secondary
                // refreshes go out in this broadcast too, leaving nothing for refreshAll's own
                // broadcast.
                broadcastStatusChanges();
                return;
            }
            setStatus(StorageSlot.USB_MOUNT, StorageStatus.NOT_AVAILABLE);
        } else {
            setStatus(StorageSlot.USB_MOUNT, StorageStatus.NOT_AVAILABLE);
        }

        // check if usb device is plugged. determine how to access it
        if (UsbStorageManager.getInstance().findUsbDevice(context) != null) {
            if (FeatureFlags.supportsUsbVolumes()) {
                usbVolumeInfo = StorageVolumes.getUsbStorage();
                // A device with no volume id is reached in raw mode; with a volume id, a root
                // means a mounted volume and no root means document access.
                if (usbVolumeInfo.volumeId != null) {
                    if (usbVolumeInfo.root != null) {
                        logger.fine("USB VOLUME DETECTED");
                        usbMode = UsbMode.USB_VOLUME;
                    } else {
                        logger.fine("USB DOCUMENT DETECTED");
                        usbMode = UsbMode.USB_DOCUMENT;
                    }
                    refreshUsbVolume();
                } else {
                    logger.fine("USB RAW DETECTED");
                    usbMode = UsbMode.USB_RAW;
                    setStatus(StorageSlot.USB_VOLUME, StorageStatus.NOT_AVAILABLE);
                    setStatus(StorageSlot.USB_DOCUMENT, StorageStatus.NOT_AVAILABLE);
                }
            } else {
                usbMode = UsbMode.USB_RAW;
                setStatus(StorageSlot.USB_VOLUME, StorageStatus.NOT_AVAILABLE);
                setStatus(StorageSlot.USB_DOCUMENT, StorageStatus.NOT_AVAILABLE);
            }

            // In volume or document mode the device slot is AVAILABLE. In raw mode it is
            // NOT_AVAILABLE while an attach is pending or once storageAvailable has been set.
            // Example: after a USB mount has once been AVAILABLE, a later raw device is still
            // reported NOT_AVAILABLE, because storageAvailable is only ever set to true.
            if (usbMode != UsbMode.USB_RAW) {
                setStatus(StorageSlot.USB_DEVICE, StorageStatus.AVAILABLE);
            } else {
                if (usbAttachPending || storageAvailable) {
                    setStatus(StorageSlot.USB_DEVICE, StorageStatus.NOT_AVAILABLE);

                } else {
                    setStatus(StorageSlot.USB_DEVICE, StorageStatus.AVAILABLE);
                }
            }
        } else {
            setStatus(StorageSlot.USB_DEVICE, StorageStatus.NOT_AVAILABLE);
            setStatus(StorageSlot.USB_VOLUME, StorageStatus.NOT_AVAILABLE);
            setStatus(StorageSlot.USB_DOCUMENT, StorageStatus.NOT_AVAILABLE);
        }
    }

    /**
     * A slot that has never been refreshed returns null.
     */
    public StorageStatus getStatus(StorageSlot code) {
        switch (code) {
            case PRIMARY:
                return primaryStatus;
            case SECONDARY:
                return secondaryStatus;
            case USB_VOLUME:
                return usbVolumeStatus;
            case USB_DOCUMENT:
                return usbDocumentStatus;
            case USB_MOUNT:
                return usbMountStatus;
            case USB_DEVICE:
                return usbDeviceStatus;
        }
        Assert.fail();
        return null;
    }

    /**
     * Order matters: the USB mount refresh may call refreshUsbVolume, and the final broadcast
     * sends every change queued by the three refreshes.
     */
    public void refreshAll() {
        refreshPrimary();
        refreshSecondary();
        refreshUsbMount();
        broadcastStatusChanges();
    }

    /**
     * A slot is queued only when its status differs from the old one, but it is queued again on
     * every later change before a broadcast. Example: AVAILABLE to NOT_AVAILABLE and back adds the
     * slot twice, so its label appears twice.
     */
    private void setStatus(StorageSlot code, StorageStatus status) {
        StorageStatus oldStatus = null;
        switch (code) {
            case PRIMARY:
                oldStatus = primaryStatus;
                primaryStatus = status;
                break;
            case SECONDARY:
                oldStatus = secondaryStatus;
                secondaryStatus = status;
                break;
            case USB_VOLUME:
                oldStatus = usbVolumeStatus;
                usbVolumeStatus = status;
                break;
            case USB_DOCUMENT:
                oldStatus = usbDocumentStatus;
                usbDocumentStatus = status;
                break;
            case USB_MOUNT:
                oldStatus = usbMountStatus;
                usbMountStatus = status;
                break;
            case USB_DEVICE:
                oldStatus = usbDeviceStatus;
                usbDeviceStatus = status;
                break;
            default:
                Assert.fail();
        }
        // Latches storageAvailable to true the first time any of the USB mount, document or volume
        // slots becomes AVAILABLE; it is never reset.
        if (status == StorageStatus.AVAILABLE) {
            switch (code) {
                case USB_MOUNT:
                case USB_DOCUMENT:
                case USB_VOLUME:
                    storageAvailable = true;
                    break;
            }
        }
        if (oldStatus != status) {
            logger.fine("Local Storage Status Changed : " + code + ":" + oldStatus + " -> " + status);
            // The pending list is guarded by its own monitor, the same one broadcastStatusChanges
            // holds while it reads and clears the list.
            synchronized (changedLocations) {
                changedLocations.add(code);
            }
        }
    }

    /**
     * This method does nothing if changedLocations is empty
     */
    private void broadcastStatusChanges() {
        synchronized (changedLocations) {
            if (changedLocations.size() > 0) {
                // Labels are collected before the list is cleared, and slots with no mapped
                // location are skipped.
                ArrayList<String> changedLabels = new ArrayList<String>();
                for (StorageSlot code : changedLocations) {
                    StorageLocation2 location = toLocalStorage(code);
                    if (location != null) changedLabels.add(location.getLabel());
                }

                changedLocations.clear();
                Intent intent = new Intent("local.intent.action.LOCAL_STORAGE_STATUS_CHANGED");
                intent.putStringArrayListExtra("CHANGED_STORAGES", changedLabels);
                LocalBroadcast.getInstance().sendBroadcast(intent);
                logger.fine("Local Storage Status Changed : Send Broadcast " + changedLabels.size() + " locations");
            }
        }
    }

    /**
     * The raw USB device slot maps to USBSTORAGE; every enum value has a case, so null comes only
     * from the default branch.
     */
    public StorageLocation2 toLocalStorage(StorageSlot code) {
        StorageLocation2 location = null;
        switch (code) {
            case USB_MOUNT:
                location = StorageLocation2.USBMOUNT;
                break;
            case USB_DEVICE:
                location = StorageLocation2.USBSTORAGE;
                break;
            case PRIMARY:
                location = StorageLocation2.MAINSTORAGE;
                break;
            case SECONDARY:
                location = StorageLocation2.SDCARD;
                break;
            case USB_VOLUME:
                location = StorageLocation2.USBVOLUME;
                break;
            case USB_DOCUMENT:
                location = StorageLocation2.USBDOCUMENT;
                break;
            default:
                return null;
        }
        return location;
    }

    private void registerMountReceiver() {
        BroadcastReceiver mountReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each mount or unmount event first does a full refresh and sends MOUNT_CHANGED,
                // then applies the event's own path directly.
                StorageVolumes.clearUnknownStates();
                refreshAll();
                LocalBroadcast.getInstance().sendBroadcast("local.intent.action.MOUNT_CHANGED");
                String action = intent.getAction();
                Uri uri = intent.getData();
                // Without a data URI or path the direct handling is skipped; the refresh has
                // already broadcast its changes.
                if (uri == null) return;
                String path = uri.getPath();
                if (path == null) return;
                if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
                    if (StorageVolumes.isUsbPath(path)) {
                        // True only when no USB mount path was known before; it is cleared for
                        // parents /storage and /mnt. Example: a first mount at /storage/ABCD has
                        // parent /storage, so no report is sent, while a first mount under any
                        // other parent is reported.
                        boolean unknown_path = (null == usbMountPath);
                        usbMountPath = path;
                        StoragePath.of(StorageLocation2.USBMOUNT, 0).setRootPath(usbMountPath);
                        if (FileUtils.isWritable(usbMountPath)) {
                            usbMountWritable = true;
                        } else {
                            usbMountWritable = false;
                        }
                        StorageVolumes.setStoragePath(path);
                        setStatus(StorageSlot.USB_MOUNT, StorageStatus.AVAILABLE);
                        setStatus(StorageSlot.USB_DEVICE, StorageStatus.NOT_AVAILABLE);
                        String parent = PathUtils.getParentPath(path);
                        if (!"/storage".equals(parent) && !"/mnt".equals(parent)) {
                            // Unknown mount point. We should debug that
                        } else {
                            unknown_path = false;
                        }
                        if (unknown_path) {
                            Reporter.newReport().loadServices().addPackageFilter("UNKNOWN USB MOUNT!!").extra(path).send();
                        }
                    } else if (path.equals(StorageVolumes.getSecondaryStoragePath())) {
                        secondaryPath = path;
                        StoragePath.sdCard.setRootPath(path);
                        setStatus(StorageSlot.SECONDARY, StorageStatus.AVAILABLE);
                    } else if (path.equals(StorageVolumes.getPrimaryStoragePath())) {
                        setStatus(StorageSlot.PRIMARY, StorageStatus.AVAILABLE);
                    }
                } else if (Intent.ACTION_MEDIA_UNMOUNTED.equals(action)) {
                    // The unmounted path is checked against the stored USB, secondary and primary
                    // paths in that order, and only the first match changes.
                    if (path.equals(usbMountPath)) {
                        setStatus(StorageSlot.USB_MOUNT, StorageStatus.NOT_AVAILABLE);
                    } else if (path.equals(secondaryPath)) {
                        setStatus(StorageSlot.SECONDARY, StorageStatus.NOT_AVAILABLE);
                    } else if (path.equals(primaryPath)) {
                        setStatus(StorageSlot.PRIMARY, StorageStatus.NOT_AVAILABLE);
                    }
                }
                broadcastStatusChanges();
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addDataScheme(ContentResolver.SCHEME_FILE);
        context.registerReceiver(mountReceiver, filter);
    }

    /**
     * Used only to choose the longer attach delay.
     */
    boolean isSamsung() {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }

    private boolean storageAvailable;

    /**
     * Resets the cached USB space when the intent carries a device. Where USB volumes or removable
     * storage are supported, it sends USB_DETECTING_STARTED at once and, after a delay,
     * USB_DETECTING_ENDED followed by a full refresh. Example: a detach waits 1500 ms, while an
     * attach waits 4000 ms, or 6000 ms on a Samsung device without USB volume support. Otherwise
     * it refreshes immediately.
     */
    private void registerUsbReceiver() {
        BroadcastReceiver usbReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                boolean attached = false;
                UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (device != null) {
                    UsbStorageManager.getInstance().resetCachedSpace();
                }
                if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                    attached = true;
                    // Clearing the pending flag lets a raw-mode device read AVAILABLE again on the
                    // next refresh, unless storageAvailable is already set.
                    usbAttachPending = false;
                }
                if (FeatureFlags.supportsUsbVolumes() || StorageVolumes.hasRemovableStorage()) {
                    // wait for the system to settle before refreshing all states
                    long delay = 1500;
                    // a newly attached device gets a longer delay
                    if (attached) {
                        if (FeatureFlags.supportsUsbVolumes()) {
                            delay = 4000;
                        } else if (isSamsung()) {
                            delay = 6000;
                        } else {
                            delay = 4000;
                        }
                    }

                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            LocalBroadcast.getInstance().sendBroadcast("local.intent.action.USB_DETECTING_ENDED");
                            StorageVolumes.clearUnknownStates();
                            refreshAll();
                        }
                    }, delay);
                    LocalBroadcast.getInstance().sendBroadcast("local.intent.action.USB_DETECTING_STARTED");
                } else {
                    refreshAll();
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        context.registerReceiver(usbReceiver, filter);
    }

    /**
     * Slots whose status changed since the last broadcast; it can hold duplicates and is emptied
     * by broadcastStatusChanges.
     */
    private final ArrayList<StorageSlot> changedLocations = new ArrayList<StorageSlot>();

    /**
     * Only stores the context; receivers and the first refresh come from init through
     * registerReceivers.
     */
    public LocalManager(Context context) {
        this.context = context;
        initialized = false;
    }


    private void registerReceivers() {
        if (initialized) return;
        initialized = true;
        registerMountReceiver();
        registerUsbReceiver();
        refreshAll();
    }

    /**
     * -1 means no baseline has been taken yet for getRecycleBinSizeDelta.
     */
    long lastRecycleSize = -1;

    /**
     * lastSeen is the bin's last-modified time (0 when the location has no root); size and count
     * describe the bin's direct entries.
     */
    static class RecycleBinStats {
        long lastSeen;
        long size;
        long count;
    }

    HashMap<StoragePath, RecycleBinStats> recycleBinStats = new HashMap<StoragePath, RecycleBinStats>();

    /**
     * Creates an empty entry on first lookup, so callers never get null.
     */
    RecycleBinStats getRecycleBinStats(StoragePath location) {
        if (!recycleBinStats.containsKey(location))
            recycleBinStats.put(location, new RecycleBinStats());
        return recycleBinStats.get(location);
    }

    /**
     * A null location means main storage plus the SD card when it is available. Example: 300 bytes
     * in main and 200 on the SD card give 500. Other types are reported as errors and count as 0.
     * Each branch refreshes the stats before reading them.
     */
    public long getRecycleBinSize(StoragePath location) {
        if (null == location) {
            refreshRecycleBinStats(StoragePath.mainStorage);
            if (!LocalManager.getInstance().isSecondaryAvailable()) { //SDCARD 있는지 확인
                return getRecycleBinStats(StoragePath.mainStorage).size;
            }
            refreshRecycleBinStats(StoragePath.sdCard);
            return getRecycleBinStats(StoragePath.mainStorage).size + getRecycleBinStats(StoragePath.sdCard).size;
        } else if (location.getType() == StorageLocation2.MAINSTORAGE) {
            refreshRecycleBinStats(StoragePath.mainStorage);
            return getRecycleBinStats(StoragePath.mainStorage).size;
        } else if (location.getType() == StorageLocation2.SDCARD) {
            refreshRecycleBinStats(StoragePath.sdCard);
            return getRecycleBinStats(StoragePath.sdCard).size;
        } else {
            Reporter.newReport().error("INVALID RECYCLE BIN LOCATION").extra(location.toString()).send();
            return 0;
        }
    }

    /**
     * No refresh happens here, so counts are those from the last size refresh; locations are
     * compared by identity with the shared main and SD card instances.
     */
    public long getRecycleBinCount(StoragePath location) {
        if (null == location) {
            if (!LocalManager.getInstance().isSecondaryAvailable()) {
                return getRecycleBinStats(StoragePath.mainStorage).count;
            }
            return getRecycleBinStats(StoragePath.mainStorage).count + getRecycleBinStats(StoragePath.sdCard).count;
        } else if (location == StoragePath.mainStorage) {
            return getRecycleBinStats(StoragePath.mainStorage).count;
        } else if (location == StoragePath.sdCard) {
            return getRecycleBinStats(StoragePath.sdCard).count;
        } else {
            Reporter.newReport().error("INVALID RECYCLE BIN LOCATION").extra(location.toString()).send();
            return 0;
        }
    }

    /**
     * Reports a change when the bin's last-modified time differs from lastSeen and stores the new
     * time. A StorageException also counts as a change but leaves lastSeen as it was, so the next
     * call tries again. With no root the time is 0, and on fresh stats (lastSeen 0) nothing counts
     * as changed, so size and count stay 0.
     */
    boolean refreshIfChanged(StoragePath location) {
        RecycleBinStats stats = getRecycleBinStats(location);
        FileSystem recycleBinViewer = ViewerCache.getViewerForKey(StorageAnalysis.recycleBinKeyOf(location));
        long now = 0;
        try {
            if (null != location.getRootPath()) {
                FileItem recycleBin = recycleBinViewer.getFile(RecycleBin.getRecycleBinPath(location));
                now = recycleBin.getLastModified();
            }
            boolean changed = (now != stats.lastSeen);
            if (changed) {
                stats.lastSeen = now;
                return true;
            }
        } catch (StorageException e) {
            // treated as changed so that the stats get refreshed
            return true;
        }
        return false;
    }

    /**
     * Runs under the lock. With no root, size and count are reset to 0; otherwise the sizes of the
     * viewer root's direct entries are summed and counted, without descending into subfolders. On
     * an exception or a non-directory the old values stay, yet lastSeen has already moved, so
     * nothing is recomputed until the bin changes again.
     */
    private void refreshRecycleBinStats(StoragePath location) {
        synchronized (lock) {
            if (refreshIfChanged(location)) {
                RecycleBinStats stats = getRecycleBinStats(location);
                if (location.getRootPath() == null) {
                    stats.size = 0;
                    stats.count = 0;
                } else {
                    FileSystem recycleBinViewer = ViewerCache.getViewerForKey(StorageAnalysis.recycleBinKeyOf(location));
                    long size = 0;
                    long count = 0;
                    try {
                        FileItem recycleBin = recycleBinViewer.getFile(recycleBinViewer.getRootPath());
                        if (recycleBin.isDirectory()) {
                            List<FileItem> files = recycleBinViewer.listFiles(recycleBin);
                            if (files != null) {
                                for (FileItem f : files) {
                                    size += f.getSize();
                                    count++;
                                }
                            }
                            stats.size = size;
                            stats.count = count;
                        }
                    } catch (StorageException e) {
                    }
                }
            }
        }
    }

    /**
     * Serializes recycle bin refreshes so two callers cannot update the same stats at once.
     */
    private final Object lock = new Object();

    /**
     * The first call only takes a baseline and returns 0. Example: sizes of 500 and then 700 give
     * a delta of 200 on the second call; emptying the bin gives a negative delta.
     */
    public long getRecycleBinSizeDelta() {
        long now = getRecycleBinSize(null);
        if (lastRecycleSize == -1) {
            lastRecycleSize = now;
            return 0;
        }
        long delta = now - lastRecycleSize;
        lastRecycleSize = now;
        return delta;
    }

    /**
     * How a plugged USB device is reached, chosen in refreshUsbMount from the USB volume's id and
     * root.
     */
    public enum UsbMode {
        USB_RAW,
        USB_VOLUME,
        USB_DOCUMENT,
    }

    /**
     * Each slot has its own status field and maps to a storage location through toLocalStorage.
     */
    public enum StorageSlot {
        PRIMARY, SECONDARY, USB_MOUNT, USB_DEVICE, USB_VOLUME, USB_DOCUMENT
    }

    public enum StorageStatus {
        NO_DEVICE,
        AVAILABLE,
        NOT_AVAILABLE
    }

    public boolean isFlagSet() {
        if (cachedFlag == null) {
            cachedFlag = RootUtil.isRooted();
        }
        return cachedFlag;
    }

    /**
     * Filled once, under its own monitor, with main storage, SD card, USB mount and USB volume, in
     * that order.
     */
    private final ArrayList<StoragePath> locations = new ArrayList<StoragePath>();

    private List<StoragePath> getLocations() {
        synchronized (locations) {
            if (locations.size() == 0) {
                locations.add(StoragePath.mainStorage);
                locations.add(StoragePath.sdCard);
                locations.add(StoragePath.of(StorageLocation2.USBMOUNT, 0));
                locations.add(StoragePath.of(StorageLocation2.USBVOLUME, 0));
            }
            return locations;
        }
    }

    /**
     * The path must be normalized. Locations are tried in list order, and the first one whose root
     * is a string prefix of the path wins; locations without a root are skipped. Example: with
     * root /storage/emulated/0, the path /storage/emulated/0/DCIM maps to main storage. When
     * nothing matches, the system location is returned.
     */
    public StoragePath findLocationForPath(String absolutePath) {
        Assert.assertTrue(PathUtils.isNormalizedPath(absolutePath));
        synchronized (locations) {
            // The nested lock in getLocations takes the same monitor, which Java monitors allow
            // because they are reentrant.
            for (StoragePath location : LocalManager.getInstance().getLocations()) {
                String root = location.getRootPath();
                if (null == root) continue;
                if (absolutePath.startsWith(root)) {
                    return location;
                }
            }
        }

        // otherwise returns the system location
        return StoragePath.system;
    }
}
