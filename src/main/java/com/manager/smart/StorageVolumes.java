/*
 * Tracks the device's main external storage, a secondary card and a USB volume as cached
 * VolumeInfo snapshots, and adds helpers for app directories, free-space thresholds and finding
 * removable mounts. refreshStorage builds the primary and secondary snapshots together. A getter
 * rebuilds them lazily when a snapshot is missing or its stored state no longer matches the live
 * Environment state, and the USB snapshot follows the same pattern through refreshUsbStorage. All
 * state lives in static fields shared by every caller. A separate path, driven by storagePath and
 * removableStorageFound, scans fixed mount roots for entries whose path contains "usb".
 */
package com.manager.smart;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.smart.file.manager.commander.R;
import com.manager.smart.smb.FileUtils;
import com.manager.smart.smb.StoragePath;
import com.manager.smart.storage.FeatureFlags;
import com.manager.smart.storage.StorageUtils;
import com.manager.smart.user.AppPreferences;
import com.sylalor.commons.reporter.Reporter;

import java.io.File;
import java.io.FileFilter;
import java.util.logging.Logger;

import junit.framework.Assert;

public class StorageVolumes {

    /**
     * Replacing MEDIA_UNKNOWN with an empty string makes the next state comparison in a change
     * check fail, so the following getter call rebuilds that snapshot. Null snapshots are left
     * alone because they already force a rebuild.
     */
    public static void clearUnknownStates() {
        if (secondaryStatus != null) {
            if (Environment.MEDIA_UNKNOWN.equals(secondaryStatus.state)) {
                secondaryStatus.state = "";
            }
        }

        if (primaryStatus != null) {
            if (Environment.MEDIA_UNKNOWN.equals(primaryStatus.state)) {
                primaryStatus.state = "";
            }
        }

        if (usbStatus != null) {
            if (Environment.MEDIA_UNKNOWN.equals(usbStatus.state)) {
                usbStatus.state = "";
            }
        }
    }

    /**
     * Picks a label from storage_type_labels using the secondary status as a one-based index. When
     * the secondary card is not detected (status 1), the index is taken from the primary instead:
     * removable and mounted gives 4, removable otherwise 5, fixed and mounted 1, fixed otherwise
     * 6. For example, no card and an unmounted removable primary gives labels[4], so the array
     * needs at least six entries.
     */
    public static String getStorageTypeLabel(Context context) {
        if (secondaryStatus == null || primaryStatus == null) {
            refreshStorage();
        }

        String[] labels = context.getResources().getStringArray(R.array.storage_type_labels);
        int index = secondaryStatus.status;
        if (index == 1) {
            if (primaryStatus.removable) {
                if (primaryStatus.status == 2) {
                    index = 4;
                } else {
                    index = 5;
                }
            } else {
                if (primaryStatus.status == 2) {
                    index = 1;
                } else {
                    index = 6;
                }
            }
        }

        return labels[index - 1];
    }

    /**
     * Rebuilds both snapshots first when none exists yet or when the stored state differs from the
     * live one. A rebuild replaces the returned object rather than updating it, so callers should
     * fetch it again instead of holding it.
     */
    public static final VolumeInfo getPrimaryStorage() {
        if (isPrimaryStorageChanged()) {
            if (primaryStatus != null) {
                logger.fine("PRIMARY STORAGE STATUS CHANGED!!!!");
            }
            refreshStorage();
        }
        return primaryStatus;
    }

    /**
     * Works like getPrimaryStorage, but the change check also compares the mount status, so a
     * rebuild can happen even when the media state string is unchanged.
     */
    public static final VolumeInfo getSecondaryStorage() {
        if (isSecondaryStorageChanged()) {
            if (secondaryStatus != null) {
                logger.fine("SECONDARY STORAGE STATUS CHANGED!!!!");
            }
            refreshStorage();
        }
        return secondaryStatus;
    }

    /**
     * Unlike getSecondaryStorage, this only builds the snapshot when it is absent and never
     * rechecks for changes, so the status can be out of date.
     */
    public static final int getSecondaryStorageStatus() {
        if (secondaryStatus == null) {
            refreshStorage();
        }
        return secondaryStatus.status;
    }

    /**
     * Returns null when the last refresh found no SD card path; like getSecondaryStorageStatus, it
     * never rechecks for changes.
     */
    public static final String getSecondaryStoragePath() {
        if (secondaryStatus == null) {
            refreshStorage();
        }

        return secondaryStatus.root != null ? secondaryStatus.root.getAbsolutePath() : null;
    }

    private static int getMountStatus(String path) {
        return StorageUtils.getMountState(path);
    }

    private static final String getDefaultStoragePath() {
        String path = StorageUtils.getSdCardPath();
        return path;
    }

    /**
     * When the primary root could not be resolved, a report is sent with the current external
     * storage root and "/" is returned, so callers always get a non-null path.
     */
    public static final String getPrimaryStoragePath() {
        if (primaryStatus == null) {
            refreshStorage();
        }

        String path = null;
        if (primaryStatus.root != null) {
            path = primaryStatus.root.getAbsolutePath();
        } else {
            Reporter.newReport().title("GET MAIN STORAGE PATH FAILED")
                    .attach((Object) String.valueOf(StorageUtils.getExternalStorageRoot())).send();
            path = "/";
        }
        return path;
    }

    /**
     * Rebuilds both the primary and the secondary snapshot in one pass and replaces the static
     * fields with new objects, so callers holding an old VolumeInfo keep seeing stale values.
     */
    private static void refreshStorage() {
        // These secondary defaults remain when no SD card path exists: unknown state, not writable
        // and no volume id.
        String state = Environment.MEDIA_UNKNOWN;
        boolean writable = false;

        String volumeId = null;

        File primaryRoot = StorageUtils.getExternalStorageRoot();

        String sdCardPath = getDefaultStoragePath();
        // The secondary mount status comes straight from StorageUtils for the SD card path, even
        // when that path is null, and is stored unchanged.
        int status = getMountStatus(sdCardPath);
        File sdCardRoot = sdCardPath != null ? new File(sdCardPath) : null;

        String primaryState;
        boolean primaryRemovable;
        // This local shadows the static field of the same name, which is why the assignments below
        // qualify the field with the class name.
        int primaryStatus;
        if (primaryRoot != null) {
            // From Lollipop the per-path Environment calls are used; earlier releases only expose
            // the state of the single default external storage.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                primaryState = Environment.getExternalStorageState(primaryRoot);
                primaryRemovable = false;
                try {
                    // The per-path call throws IllegalArgumentException for a path that is not a
                    // known storage volume, and the primary is then treated as non-removable.
                    primaryRemovable = Environment.isExternalStorageRemovable(primaryRoot);
                } catch (IllegalArgumentException ignored) {
                }
            } else {
                primaryState = Environment.getExternalStorageState();
                try {
                    primaryRemovable = Environment.isExternalStorageRemovable();
                } catch (IllegalArgumentException e) {
                    Reporter.newReport().urgent().title("RefreshStorage 2 isExternalStorageRemovable")
                            .attach((Object) (primaryState + ":" + primaryRoot.getAbsolutePath())).send();
                    primaryRemovable = false;
                }
            }
            // Only MEDIA_MOUNTED counts as mounted (2); shared, read-only, unmounted and every
            // other state map to 3.
            if (Environment.MEDIA_MOUNTED.equals(primaryState)) {
                primaryStatus = 2;
            } else {
                primaryStatus = 3;
            }
        } else {
            // Status 1 marks the primary as not detected, and its state is recorded as unknown.
            Reporter.newReport().title("MAIN STORAGE NOT DETECTED!!!!").send();
            primaryState = Environment.MEDIA_UNKNOWN;
            primaryRemovable = false;
            primaryStatus = 1;
        }

        boolean removable;
        if (sdCardRoot != null) {
            String sdCardAbsolutePath = sdCardRoot.getAbsolutePath();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // From Marshmallow the card's volume id is taken from its path via
                // getVolumeIdFromPath.
                volumeId = getVolumeIdFromPath(sdCardAbsolutePath);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                state = Environment.getExternalStorageState(sdCardRoot);
                try {
                    removable = Environment.isExternalStorageRemovable(sdCardRoot);
                } catch (IllegalArgumentException e) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                            && System.getenv("SECONDARY_STORAGE") == null) {
                    }
                    // When the platform rejects the path, removability is guessed from the path
                    // itself through isExternalVolume.
                    removable = isExternalVolume(sdCardAbsolutePath);
                }
            } else {
                // Before Lollipop there is no per-path state, so the state stays MEDIA_UNKNOWN and
                // isSecondaryStorageChanged relies on the mount status alone.
                removable = isExternalVolume(sdCardAbsolutePath);
                state = Environment.MEDIA_UNKNOWN;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // From Lollipop the card counts as writable only if its path is emulated and it is
                // an existing, writable directory that FileUtils.isWritable also accepts. A
                // non-emulated path is therefore marked not writable here.
                writable = StorageUtils.isEmulatedPath(sdCardAbsolutePath)
                        && sdCardRoot.canWrite() && sdCardRoot.exists()
                        && sdCardRoot.isDirectory() && FileUtils.isWritable(sdCardAbsolutePath);
            } else {
                // Before Lollipop the card is assumed writable without any check.
                writable = true;
            }
        } else {
            // With no SD card path, removability is set to the opposite of the primary's.
            removable = !primaryRemovable;
        }

        VolumeInfo status_MainStorage = new VolumeInfo();
        status_MainStorage.root = primaryRoot;
        status_MainStorage.status = primaryStatus;
        status_MainStorage.removable = primaryRemovable;
        status_MainStorage.state = primaryState;
        // The primary snapshot is always marked writable, with none of the checks done for the
        // secondary.
        status_MainStorage.writable = true;
        StorageVolumes.primaryStatus = status_MainStorage;

        VolumeInfo status_SecondaryStorage = new VolumeInfo();
        status_SecondaryStorage.root = sdCardRoot;
        status_SecondaryStorage.status = status;
        status_SecondaryStorage.removable = removable;
        status_SecondaryStorage.state = state;
        status_SecondaryStorage.writable = writable;
        status_SecondaryStorage.volumeId = volumeId;
        StorageVolumes.secondaryStatus = status_SecondaryStorage;

        logger.fine("SecondaryStorageStatus:" + status_SecondaryStorage.status);
        logger.fine("SecondaryStorageRemovable:" + status_SecondaryStorage.removable);
        logger.fine("SecondaryStorageState:" + status_SecondaryStorage.state);
    }

    /**
     * Treats a path as removable unless it is emulated. "/storage/sdcard0" is the one exception:
     * it counts as internal when /storage/emulated/0 exists and both directories and their Android
     * subfolders share the same modification times, and a report event is sent in that case.
     */
    private static boolean isExternalVolume(String primaryPath) {
        boolean removable;
        if (StorageUtils.isEmulatedPath(primaryPath)) {
            removable = false;
        } else {
            if ("/storage/sdcard0".equals(primaryPath)) {
                // sdcard0 may just be another view of the emulated internal storage
                File emulatedDir = new File("/storage/emulated/0");
                File sdCard0Dir = new File(primaryPath);
                File emulatedAndroid = new File(emulatedDir, "Android");
                File sdcard0Android = new File(sdCard0Dir, "Android");
                if (emulatedDir.exists()
                        && emulatedDir.lastModified() == sdCard0Dir.lastModified()
                        && emulatedAndroid.lastModified() == sdcard0Android.lastModified()) {
                    removable = false;
                    Reporter.newReport().event("Secondary storage is internal sdcard0").send();
                } else {
                    removable = true;
                }
            } else {
                removable = true;
            }
        }
        return removable;
    }

    /**
     * Reports a change when no snapshot exists or the live state differs from the stored one. From
     * Lollipop, a missing root makes the live state MEDIA_UNKNOWN, which matches a snapshot built
     * without a root, so that snapshot counts as unchanged.
     */
    private static boolean isPrimaryStorageChanged() {
        if (primaryStatus == null) {
            return true;
        }

        String state = Environment.MEDIA_UNKNOWN;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (primaryStatus.root != null) {
                state = Environment.getExternalStorageState(primaryStatus.root);
            }
        } else {
            state = Environment.getExternalStorageState();
        }

        return !primaryStatus.state.equals(state);
    }

    /**
     * The snapshot counts as unchanged only when both the media state and the mount status still
     * match. Before Lollipop, or with no root, the live state is MEDIA_UNKNOWN, so normally only
     * the mount status can signal a change.
     */
    private static boolean isSecondaryStorageChanged() {
        if (secondaryStatus == null) {
            return true;
        }

        String state = Environment.MEDIA_UNKNOWN;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && secondaryStatus.root != null) {
            state = Environment.getExternalStorageState(secondaryStatus.root);
        }

        if (secondaryStatus.state.equals(state)) {
            String path = secondaryStatus.root != null ? secondaryStatus.root.getAbsolutePath() : null;
            return secondaryStatus.status != getMountStatus(path);
        } else {
            return true;
        }
    }

    /**
     * Stores the first non-null external cache directory in a static field shared by every
     * context. A null result is not stored, so the lookup is retried on each call until it
     * succeeds; the listed runtime exceptions are swallowed and give null.
     */
    private static File getExternalCacheDirectory(Context context) {
        File dir = null;
        try {
            if (externalCacheDirCache == null) {
                dir = context.getExternalCacheDir();
                externalCacheDirCache = dir;
            } else {
                dir = externalCacheDirCache;
            }
        } catch (NullPointerException e) {
        } catch (ArrayIndexOutOfBoundsException e) {
        } catch (SecurityException e) {
        }
        return dir;
    }

    /**
     * Uses the same memoization as getExternalCacheDirectory, here for the root of the app's
     * external files directory (type null).
     */
    private static File getExternalFilesDirectory(Context context) {
        File dir = null;
        try {
            if (externalFilesDirCache == null) {
                dir = context.getExternalFilesDir(null);
                externalFilesDirCache = dir;
            } else {
                dir = externalFilesDirCache;
            }
        } catch (NullPointerException e) {
        } catch (ArrayIndexOutOfBoundsException e) {
        } catch (SecurityException e) {
        }

        return dir;
    }

    /**
     * Prefers the external files directory and falls back to the internal getFilesDir when no
     * external one is available.
     */
    public static final File getAppFilesDir(Context context) {
        File dir;
        if ((dir = getExternalFilesDirectory(context)) != null) {
            return dir;
        } else {
            return context.getFilesDir();
        }
    }

    /**
     * Applies the same fallback for cache: the external directory first, then getCacheDir.
     */
    public static final File getAppCacheDir(Context context) {
        File dir;
        if ((dir = getExternalCacheDirectory(context)) != null) {
            return dir;
        } else {
            return context.getCacheDir();
        }
    }

    /**
     * Unlike getAppCacheDir, this has no internal fallback, so callers must handle null.
     */
    public static final File getExternalCacheDir(Context context) {
        return getExternalCacheDirectory(context);
    }

    /**
     * Reads the cached status without a change check; 2 is the mounted code.
     */
    public static final boolean isPrimaryStorageMounted() {
        if (primaryStatus == null) {
            refreshStorage();
        }

        return primaryStatus.status == 2;
    }

    /**
     * Chooses one of four messages, split first on whether the primary is removable and then on
     * whether its state is MEDIA_SHARED or anything else.
     */
    public static final String getStorageDescription(Context context) {
        if (primaryStatus == null) {
            refreshStorage();
        }

        String state = primaryStatus.state;
        String desc;
        if (primaryStatus.removable) {
            if (Environment.MEDIA_SHARED.equals(state)) {
                desc = context.getString(com.smart.file.manager.commander.R.string.sdcard_used_as_mass_storage);
            } else {
                desc = context.getString(com.smart.file.manager.commander.R.string.no_sdcard);
            }
        } else {
            if (Environment.MEDIA_SHARED.equals(state)) {
                desc = context.getString(com.smart.file.manager.commander.R.string.usb_storage_used_as_mass_storage);
            } else {
                desc = context.getString(com.smart.file.manager.commander.R.string.usb_storage_no_mount);
            }
        }
        return desc;
    }

    /**
     * Matches the substring "usb" anywhere in the lower-cased path, so "/storage/UsbDrive1" and
     * "/mnt/media_rw/usbotg" both match, as does a parent segment containing it. The path must not
     * be null.
     */
    public static boolean isUsbPath(String path) {
        return path.toLowerCase().contains("usb");
    }

    /**
     * Remembers a removable-storage location, set by setStoragePath or by the first successful
     * findWritableStoragePath search.
     */
    private static String storagePath;
    /**
     * Holds the memoized result of detectRemovableStorage; null means it has not been computed
     * yet.
     */
    private static Boolean removableStorageFound;

    /**
     * Detection runs once, and later calls return the cached answer. Only setStoragePath changes
     * it afterwards, and only to true.
     */
    public static boolean hasRemovableStorage() {
        if (removableStorageFound == null) {
            removableStorageFound = detectRemovableStorage();
        }
        return removableStorageFound;
    }

    /**
     * An empty or null path is ignored. Otherwise the path is remembered and removable storage is
     * marked present without checking that the path exists.
     */
    public static void setStoragePath(String storagePath) {
        if (TextUtils.isEmpty(storagePath)) {
            return;
        }

        StorageVolumes.storagePath = storagePath;
        removableStorageFound = true;
    }

    /**
     * A remembered path that still exists gives true at once. Otherwise, when FeatureFlags reports
     * USB volume support, the method returns false without scanning. If not, it lists /storage,
     * then /mnt when allowed, /Removable and /storage/removable, and the first root with any child
     * whose path contains "usb" gives true.
     */
    private static boolean detectRemovableStorage() {
        if (storagePath != null) {
            File path = new File(storagePath);
            if (path.exists()) {
                return true;
            }
        }

        boolean found = false;

        if (FeatureFlags.isUsbVolumeSupported()) {
            return false;
        }

        FileFilter fileFilter = new FileFilter() {
            @Override
            public boolean accept(File file) {
                return isUsbPath(file.getAbsolutePath());
            }
        };

        File path = new File("/storage");
        if (path.exists()) {
            File[] files = path.listFiles(fileFilter);
            if (files != null && files.length > 0) {
                found = true;
            }
        }

        if (!found) {
            if (FeatureFlags.shouldScanMnt()) {
                path = new File("/mnt");
                if (path.exists()) {
                    File[] files = path.listFiles(fileFilter);
                    if (files != null && files.length > 0) {
                        found = true;
                    }
                }
            }
        }

        if (!found) {
            path = new File("/Removable");
            if (path.exists()) {
                File[] files = path.listFiles(fileFilter);
                if (files != null && files.length > 0) {
                    found = true;
                }
            }
        }

        if (!found) {
            path = new File("/storage/removable");
            if (path.exists()) {
                File[] files = path.listFiles(fileFilter);
                if (files != null && files.length > 0) {
                    found = true;
                }
            }
        }

        return found;
    }

    /**
     * Returns the remembered path if it is still readable and writable. Otherwise it searches the
     * same roots as detectRemovableStorage, in the same order, and remembers the first hit in
     * storagePath without touching removableStorageFound. Returns null when nothing writable is
     * found.
     */
    public static File findWritableStoragePath() {
        if (storagePath != null) {
            File path = new File(storagePath);
            if (path.canWrite() && path.canRead()) {
                return path;
            }
        }

        File path = new File("/storage");
        File writablePath_storage = findWritableDirectory(path);
        String sdCardPath;
        if (writablePath_storage != null) {
            sdCardPath = writablePath_storage.getAbsolutePath();
            storagePath = sdCardPath;
            return writablePath_storage;
        }

        if (FeatureFlags.shouldScanMnt()) {
            path = new File("/mnt");
            File writablePath_mnt = findWritableDirectory(path);
            if (writablePath_mnt != null) {
                sdCardPath = writablePath_mnt.getAbsolutePath();
                storagePath = sdCardPath;
                return writablePath_mnt;
            }
        }

        path = new File("/Removable");
        File writablePath_Removable = findWritableDirectory(path);
        if (writablePath_Removable != null) {
            sdCardPath = writablePath_Removable.getAbsolutePath();
            storagePath = sdCardPath;
            return writablePath_Removable;
        }

        path = new File("/storage/removable");
        File writablePath_removable = findWritableDirectory(path);
        if (writablePath_removable != null) {
            sdCardPath = writablePath_removable.getAbsolutePath();
            storagePath = sdCardPath;
            return writablePath_removable;
        }

        return null;
    }

    /**
     * Searches at most three levels: the first level only accepts directories whose path contains
     * "usb", and deeper levels accept any directory. Each level returns the first readable and
     * writable entry and only descends into entries that fail that test. For example, an
     * unwritable /storage/usbotg with a writable /storage/usbotg/sda1 returns sda1. Results follow
     * listFiles order, so with several candidates the pick is not fixed.
     */
    private static File findWritableDirectory(File path) {
        if (path.exists()) {
            FileFilter fileFilter = new FileFilter() {
                public boolean accept(File file) {
                    return isUsbPath(file.getAbsolutePath()) && file.isDirectory();
                }
            };
            FileFilter directoryFilter = new FileFilter() {
                public boolean accept(File file) {
                    return file.isDirectory();
                }
            };
            File[] files = path.listFiles(fileFilter);
            if (files != null) {
                for (File file : files) {
                    if (file.canRead() && file.canWrite()) {
                        return file;
                    } else {
                        File[] files1 = file.listFiles(directoryFilter);
                        if (files1 != null) {
                            for (File file1 : files1) {
                                if (file1.canWrite() && file1.canRead()) {
                                    return file1;
                                } else {
                                    File[] files2 = file1.listFiles(directoryFilter);
                                    if (files2 != null) {
                                        for (File file2 : files2) {
                                            if (file2.canRead() && file2.canWrite()) {
                                                return file2;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the same preference value as getStorageUsageThreshold.
     */
    public static int getStorageUsageLimit(Context context) {
        int limit = AppPreferences.getStorageFullThreshold(context);
        return limit;
    }

    public static int getStorageUsageThreshold(Context context) {
        int threshold = AppPreferences.getStorageFullThreshold(context);
        return threshold;
    }

    /**
     * Returns true for any total over 500MB, and for totals over 150MB when less than 1GB is
     * available. For example, 300MB total with 200MB free gives true, while a 120MB total always
     * gives false.
     */
    public static boolean isLargeStorageCandidate(long totalSpace, long availableSpace) {
        if (totalSpace > 524288000L) { // 500MB
            return true;
        } else if (totalSpace > 157286400L && availableSpace < 1073741824L) { // 150MB, 1GB
            return true;
        }
        return false;
    }

    public static boolean isLargeSize(long size) {
        if (size > 52428800L) { // 50MB
            return true;
        }
        return false;
    }

    /**
     * Storage counts as full when the used share of the volume, as a percentage, is at or above
     * the user's threshold preference.
     */
    public static boolean isStorageFull(Context context, StoragePath path) {
        return isUsageOverThreshold(path, getStorageUsageThreshold(context));
    }

    private static boolean isUsageOverThreshold(StoragePath path, int threshold) {
        // The path must be a local storage type; otherwise the assertion throws
        // AssertionFailedError.
        Assert.assertTrue(StorageLocation2.isLocalStorage(path.getType()));
        boolean over = false;
        String root = path.getRootPath();
        if (!TextUtils.isEmpty(root)) {
            File rootFile = new File(root);
            // Used space is total minus usable space. For example, 64GB total with 6.4GB usable
            // gives 90%, which is full for a threshold of 90. A zero total makes the float
            // division NaN, which never compares as >=, so such a root reads as not full, as does
            // an empty root path.
            long total = rootFile.getTotalSpace();
            long used = total - rootFile.getUsableSpace();
            float percent = (float) used / total * 100.0f;
            if (percent >= threshold) {
                over = true;
            }
        }

        return over;
    }

    /**
     * Maps the external root's total size to a score: up to 8GB gives 95, up to 16GB 96, up to
     * 32GB 97 and anything larger 98. A missing root or zero size keeps the default of 97, and a
     * 64GB volume, for example, scores 98.
     */
    public static int getStorageSizeScore() {
        int score = 97;
        File location = StorageUtils.getExternalStorageRoot();
        if (location != null) {
            long size = location.getTotalSpace();
            if (size != 0) {
                if (size <= 8589934592L) { // 8GB
                    score = 95;
                } else if (size <= 17179869184L) { // 8~16GB
                    score = 96;
                } else if (size <= 34359738368L) { // 16~32GB
                    score = 97;
                } else { // 32GB+
                    score = 98;
                }
            }
        }
        return score;
    }

    /**
     * Looks up the USB volume from API 23, using a separate StorageUtils variant from API 24;
     * older releases get null.
     */
    private static UsbVolumeInfo getUsbVolumeInfo() {
        if (Build.VERSION.SDK_INT >= 24) {
            return StorageUtils.findUsbVolumeNougat();
        } else if (Build.VERSION.SDK_INT >= 23) {
            return StorageUtils.findUsbVolume();
        } else {
            return null;
        }
    }

    /**
     * Before API 23 the state is always MEDIA_UNKNOWN.
     */
    private static String getUsbVolumeState(String volumeId) {
        if (Build.VERSION.SDK_INT >= 24) {
            return StorageUtils.getVolumeStateNougat(volumeId);
        } else if (Build.VERSION.SDK_INT >= 23) {
            return StorageUtils.getVolumeState(volumeId);
        } else {
            return Environment.MEDIA_UNKNOWN;
        }
    }

    /**
     * Returns the USB snapshot, replacing it first whenever isUsbStatusChanged reports a change.
     */
    public static final VolumeInfo getUsbStorage() {
        if (isUsbStatusChanged()) {
            if (usbStatus != null) {
                logger.fine("USB VOLUME STATUS CHANGED!!!!");
            }
            refreshUsbStorage();
        }
        return usbStatus;
    }

    /**
     * When USB volumes are unsupported, the placeholder from the first refresh is kept. When no
     * volume id was found, the check always reports a change, so every getUsbStorage call rescans
     * until a volume appears.
     */
    private static boolean isUsbStatusChanged() {
        if (usbStatus == null) {
            return true;
        }

        if (!FeatureFlags.isUsbVolumeSupported()) {
            return false;
        }

        boolean changed;
        if (usbStatus.volumeId != null) {
            String currentState = getUsbVolumeState(usbStatus.volumeId);
            changed = !usbStatus.state.equals(currentState);
        } else {
            changed = true;
        }
        return changed;
    }

    @TargetApi(23)
    private static void refreshUsbStorage() {
        // Unsupported devices get a placeholder snapshot with unknown state, not-mounted status 3
        // and no root.
        if (!FeatureFlags.isUsbVolumeSupported()) {
            usbStatus = new VolumeInfo();
            usbStatus.state = Environment.MEDIA_UNKNOWN;
            usbStatus.status = 3;
            logger.severe("THIS DEVICE DOES NOT SUPPORT USB VOLUME");
            return;
        }

        boolean rootFound = false;
        File usbRoot = null;
        boolean writable = false;
        String state = Environment.MEDIA_UNKNOWN;

        UsbVolumeInfo volume = getUsbVolumeInfo();
        if (volume != null) {
            String usbVoluemPath = getStorageVolumePath(volume.id);
            usbRoot = new File(usbVoluemPath);
            if (usbRoot.exists() && usbRoot.isDirectory() && usbRoot.canRead()) {
                rootFound = true;
            }

            // Any detected volume is recorded as mounted even if its root could not be read, and
            // writability is tested only when the root was found.
            state = Environment.MEDIA_MOUNTED;
            if (rootFound) {
                if (usbRoot.canWrite() && FileUtils.isWritable(usbVoluemPath)) {
                    writable = true;
                }
            }
        }

        {
            usbStatus = new VolumeInfo();
            if (volume != null) {
                usbStatus.volumeId = volume.id;
                usbStatus.label = volume.label;
            }
            // The root is stored only when it is a readable directory, so a mounted snapshot can
            // still have a null root.
            if (rootFound) {
                usbStatus.root = usbRoot;
            }
            usbStatus.removable = true;
            usbStatus.state = state;
            usbStatus.writable = writable;

            // Status is 2 exactly when a volume was found, since only then is the state
            // MEDIA_MOUNTED.
            if (Environment.MEDIA_MOUNTED.equals(usbStatus.state)) {
                usbStatus.status = 2;
            } else {
                usbStatus.status = 3;
            }

            logger.fine("UsbVolumeRoot:" + usbRoot);
            logger.fine("UsbVolumeStatus:" + usbStatus.status);
            logger.fine("UsbVolumeRemovable:" + usbStatus.removable);
            logger.fine("UsbVolumeState:" + usbStatus.state);
        }
    }

    /**
     * Builds the mount path from a volume id, so "ABCD-1234" gives "/storage/ABCD-1234";
     * refreshUsbStorage relies on this layout.
     */
    public static String getStorageVolumePath(String volumeId) {
        return "/storage/" + volumeId;
    }

    /**
     * Returns the third part after splitting on "/". "/storage/ABCD-1234" splits into "",
     * "storage" and "ABCD-1234" and yields "ABCD-1234"; "/sdcard" has only two parts and yields
     * null; "/storage/emulated/0" yields "emulated".
     */
    public static String getVolumeIdFromPath(String path) {
        String volumeId = null;
        String[] secs = path.split("/");
        if (secs.length > 2) {
            volumeId = secs[2];
        }
        return volumeId;
    }

    private static final Logger logger = AppLogger.getLogger(StorageVolumes.class);

    /**
     * Process-wide memo of the app's external cache and files directories, filled on the first
     * non-null lookup and never cleared.
     */
    private static File externalCacheDirCache = null;
    private static File externalFilesDirCache = null;

    /**
     * Primary and secondary snapshots, replaced together by refreshStorage and null until first
     * access.
     */
    private static VolumeInfo primaryStatus;

    private static VolumeInfo secondaryStatus;

    /**
     * USB snapshot, replaced as a whole by refreshUsbStorage.
     */
    private static VolumeInfo usbStatus;

    /**
     * Mutable snapshot of one storage volume; the refresh methods fill its fields directly and
     * callers read them.
     */
    public static class VolumeInfo {

        /**
         * Mount directory, or null when it could not be resolved or read.
         */
        public File root;

        public boolean removable;

        /**
         * An Environment media state string, or empty after clearUnknownStates.
         */
        public String state;

        // 1 = not detected, 2 = mounted, 3 = not mounted
        public int status;

        /**
         * Always true for the primary volume.
         */
        public boolean writable;

        /**
         * Set for the secondary card only from Marshmallow, and for a detected USB volume.
         */
        public String volumeId;

        /**
         * Filled only for USB volumes.
         */
        public String label;
    }

    /**
     * Id and display label of a USB volume as returned by StorageUtils; the id names its folder
     * under /storage.
     */
    public static class UsbVolumeInfo {

        public String id;

        public String label;

        public UsbVolumeInfo(String id, String label) {
            this.id = id;
            this.label = label;
        }
    }
}
