/*
 * Tracks known storage volumes keyed by StoragePath. Each volume has a status flag (1 enabled, 0
 * disabled) and an optional rank, label and description, and a list fixes each volume's position
 * for index-based lookups. reset builds the default set. registerAndRefresh adds or re-enables a
 * volume, then refreshStatus recomputes the USB volumes from their availability. The entry-list
 * builders return fixed sequences and do not consult the registered status.
 */
package com.manager.smart.cache;

import android.content.Context;

import com.manager.smart.StorageLocation2;
import com.manager.smart.StorageVolumes;
import com.manager.smart.smb.StoragePath;
import com.manager.smart.storage.FeatureFlags;
import com.manager.smart.user.UserSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StorageRegistry {
    private Context context;
    private Map<StoragePath, VolumeInfo> volumes;
    private Map<StorageLocation2, TimeRange> ranges;
    /**
     * order gives each registered path its index for size, getVolumeAt, indexOf and isEnabled;
     * reset rebuilds it and registerAndRefresh appends to it.
     */
    private List<StoragePath> order;

    public StorageRegistry(Context context) {
        this.context = context;
        this.reset();
    }

    /**
     * Paths that are not registered are ignored, so this never adds a volume; label and
     * description are replaced even when the new values are null.
     */
    public void updateVolume(StoragePath locationIndex, int count, long timestamp, int status, String label, String description) {
        VolumeInfo pathInfo = this.volumes.get(locationIndex);
        if (pathInfo != null) {
            pathInfo.rank = count;
            pathInfo.timestamp = timestamp;
            pathInfo.label = label;
            pathInfo.description = description;
            pathInfo.limit = status;
        }

    }

    /**
     * Replaces any earlier range for the same type.
     */
    public void putRange(StorageLocation2 type, long start, long end) {
        this.ranges.put(type, new TimeRange(start, end));
    }

    public synchronized void refreshStatus() {
        for (StoragePath path : this.volumes.keySet()) {
            // Only USB types are recomputed; every other volume keeps the status it was given.
            if (StorageLocation2.isAnyUsb(path.getType())) {
                VolumeInfo pathInfo = this.volumes.get(path);
                if (StorageLocation2.isAvailable(path, false)) {
                    pathInfo.status = 1;
                } else {
                    pathInfo.status = 0;
                }
            }
        }

    }

    /**
     * Adds at most one USB entry. An available USB mount takes precedence; otherwise an available
     * USB device is listed as volume, document or plain storage according to the USB mode. Nothing
     * is added when neither is available.
     */
    private void addUsbEntries(List<StoragePath> entries) {
        if (LocalManager.getInstance().getStatus(LocalManager.StorageSlot.USB_MOUNT) == LocalManager.StorageStatus.AVAILABLE) {
            this.addEntry(entries, StorageLocation2.USBMOUNT, 0);
        } else if (LocalManager.getInstance().getStatus(LocalManager.StorageSlot.USB_DEVICE) == LocalManager.StorageStatus.AVAILABLE) {
            if (LocalManager.getInstance().getUsbMode() == LocalManager.UsbMode.USB_VOLUME) {
                this.addEntry(entries, StorageLocation2.USBVOLUME, 0);
            } else if (LocalManager.getInstance().getUsbMode() == LocalManager.UsbMode.USB_DOCUMENT) {
                this.addEntry(entries, StorageLocation2.USBDOCUMENT, 0);
            } else {
                this.addEntry(entries, StorageLocation2.USBSTORAGE, 0);
            }
        }

    }

    public int size() {
        return this.order.size();
    }

    public boolean isEnabled(int index) {
        StoragePath locationIndex = this.getVolumeAt(index);
        VolumeInfo pathInfo = this.volumes.get(locationIndex);
        // The index goes through order, so an out-of-range index throws from ArrayList.get.
        return pathInfo.status == 1;
    }

    public int indexOf(StoragePath locationIndex) {
        // Returns -1 for a path that was never registered.
        return this.order.indexOf(locationIndex);
    }

    public StoragePath getVolumeAt(int index) {
        return this.order.get(index);
    }

    private void addEntry(List<StoragePath> entries, StorageLocation2 location, int index) {
        entries.add(StoragePath.of(location, index));
    }

    /**
     * A known path is re-enabled; a new one is registered as enabled and appended, taking index
     * size()-1. The refresh afterwards can set a USB volume back to 0 when it is unavailable.
     */
    public synchronized void registerAndRefresh(StorageLocation2 location, int index) {
        StoragePath path = StoragePath.of(location, index);
        VolumeInfo pathInfo = this.volumes.get(path);
        if (pathInfo != null) {
            pathInfo.status = 1;
        } else {
            this.registerVolume(location, index, 1);
            this.order.add(path);
        }
        this.refreshStatus();
    }

    private void registerVolume(StorageLocation2 location, int index, int status) {
        this.volumes.put(StoragePath.of(location, index), new VolumeInfo(status));
    }

    /**
     * Replaces both maps and rebuilds order, which discards any volumes added by
     * registerAndRefresh and all ranges. DEBUG appears only in admin mode, USBMOUNT starts enabled
     * only with removable storage, and USBVOLUME and USBDOCUMENT are registered only when the
     * feature flag allows.
     */
    public synchronized void reset() {
        this.volumes = new HashMap<>();
        this.ranges = new HashMap<>();
        this.registerVolume(StorageLocation2.MAINSTORAGE, 0, 1);
        this.registerVolume(StorageLocation2.SDCARD, 0, 1);
        this.registerVolume(StorageLocation2.DOWNLOAD, 0, 1);
        this.registerVolume(StorageLocation2.SYSTEM, 0, 1);
        this.registerVolume(StorageLocation2.IMAGE, 0, 0);
        this.registerVolume(StorageLocation2.AUDIO, 0, 0);
        this.registerVolume(StorageLocation2.VIDEO, 0, 0);
        this.registerVolume(StorageLocation2.DOCUMENT, 0, 0);
        this.registerVolume(StorageLocation2.APP, 0, 1);
        this.registerVolume(StorageLocation2.NEW_FILES, 0, 0);
        this.registerVolume(StorageLocation2.CLOUD, 0, 1);
        this.registerVolume(StorageLocation2.REMOTE, 0, 1);
        this.registerVolume(StorageLocation2.SERVER, 0, 0);
        if (UserSettings.isAdminMode()) {
            this.registerVolume(StorageLocation2.DEBUG, 0, 0);
        }

        this.registerVolume(StorageLocation2.USBSTORAGE, 0, 1);
        if (StorageVolumes.hasRemovableStorage()) {
            this.registerVolume(StorageLocation2.USBMOUNT, 0, 1);
        } else {
            this.registerVolume(StorageLocation2.USBMOUNT, 0, 0);
        }

        if (FeatureFlags.isUsbVolumeSupported()) {
            this.registerVolume(StorageLocation2.USBVOLUME, 0, 1);
            this.registerVolume(StorageLocation2.USBDOCUMENT, 0, 1);
        }

        this.registerVolume(StorageLocation2.RECYCLE_BIN_CARD, 0, 1);
        // order takes the HashMap's iteration order, not the registration order above, so indices
        // do not follow that sequence.
        this.order = new ArrayList<>(this.volumes.keySet());
    }

    /**
     * Fixed list for the main view; it lists USBSTORAGE without checking availability, unlike
     * getAllEntries.
     */
    public List<StoragePath> getMainEntries() {
        ArrayList<StoragePath> entries = new ArrayList<>();
        this.addEntry(entries, StorageLocation2.MAINSTORAGE, 0);
        this.addEntry(entries, StorageLocation2.USBSTORAGE, 0);
        this.addEntry(entries, StorageLocation2.DOWNLOAD, 0);
        this.addEntry(entries, StorageLocation2.IMAGE, 0);
        this.addEntry(entries, StorageLocation2.AUDIO, 0);
        this.addEntry(entries, StorageLocation2.VIDEO, 0);
        this.addEntry(entries, StorageLocation2.DOCUMENT, 0);
        if (UserSettings.isAdminMode()) {
            this.addEntry(entries, StorageLocation2.DEBUG, 0);
        }

        return entries;
    }

    public List<StoragePath> getAllEntries() {
        ArrayList<StoragePath> entries = new ArrayList<>();
        this.addEntry(entries, StorageLocation2.MAINSTORAGE, 0);
        this.addEntry(entries, StorageLocation2.SDCARD, 0);
        this.addUsbEntries(entries);
        this.addEntry(entries, StorageLocation2.DOWNLOAD, 0);
        this.addEntry(entries, StorageLocation2.IMAGE, 0);
        this.addEntry(entries, StorageLocation2.AUDIO, 0);
        this.addEntry(entries, StorageLocation2.VIDEO, 0);
        this.addEntry(entries, StorageLocation2.DOCUMENT, 0);
        this.addEntry(entries, StorageLocation2.APP, 0);
        this.addEntry(entries, StorageLocation2.NEW_FILES, 0);
        this.addEntry(entries, StorageLocation2.CLOUD, 0);
        this.addEntry(entries, StorageLocation2.REMOTE, 0);
        this.addEntry(entries, StorageLocation2.SERVER, 0);
        // reset never registers ADD_NETWORK, so unless registerAndRefresh adds it, getLabel
        // returns an empty string for it and indexOf returns -1.
        this.addEntry(entries, StorageLocation2.ADD_NETWORK, 0);
        this.addEntry(entries, StorageLocation2.RECYCLE_BIN_CARD, 0);
        if (UserSettings.isAdminMode()) {
            this.addEntry(entries, StorageLocation2.DEBUG, 0);
        }

        return entries;
    }

    /**
     * Label "SD" with rank 3 gives "SD (3)", and rank null or 0 gives "SD". With no label and rank
     * 2 the result is " (2)", and an unregistered path gives an empty string. Passing
     * description=true reads the description field instead of the label.
     */
    public String getLabel(StoragePath locationIndex, boolean description) {
        VolumeInfo pathInfo = this.volumes.get(locationIndex);
        String temp = "";
        if (pathInfo != null) {
            if (description) {
                if (pathInfo.description != null) {
                    temp = pathInfo.description;
                }
            } else if (pathInfo.label != null) {
                temp = pathInfo.label;
            }

            if (pathInfo.rank != null && pathInfo.rank > 0) {
                temp = String.format("%s (%d)", temp, pathInfo.rank);
            }
        }

        return temp;
    }

    /**
     * The boxed fields stay null until updateVolume fills them, which is why getLabel checks rank
     * for null.
     */
    public static class VolumeInfo {
        int status;
        Integer rank;
        Long timestamp;
        Integer limit;
        String label;
        String description;

        VolumeInfo(int status) {
            this.status = status;
        }
    }

    public static class TimeRange {
        long start;
        long end;

        TimeRange(long start, long end) {
            this.start = start;
            this.end = end;
        }
    }
}
