/*
 * Finds the path of a removable SD card, finds mounted USB volumes and reports mount states on
 * Android, choosing a strategy by API level. getSdCardPath and getMountState dispatch on
 * Build.VERSION.SDK_INT. Newer levels walk StorageManager volumes (the public list on 24+,
 * VolumeReflection helpers otherwise) and classify each one as USB, SD card or other through
 * resolveVolumeType. Lookups fall back to getExternalFilesDirs, the SECONDARY_STORAGE environment
 * variable, fixed path tables, /proc/mounts and vold.fstab. volumeTypeCache is static state that
 * mapVolumeType fills and resolveVolumeType reads first. Unexpected device layouts are sent as
 * Reporter debug reports instead of being thrown.
 */
package com.manager.smart.storage;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.Parcel;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.support.v4.os.EnvironmentCompat;
import android.text.TextUtils;

import com.manager.smart.App;
import com.manager.smart.AppLogger;
import com.manager.smart.StorageVolumes;
import com.manager.smart.UsbStorageManager;
import com.manager.smart.smb.PathUtils;
import com.smart.file.manager.commander.R;
import com.sylalor.commons.reporter.Reporter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.logging.Logger;

/**
 * Every member is static, so all callers share the path tables and the volume type cache.
 */
public class StorageUtils {



    private static final Logger log = AppLogger.getLogger(StorageUtils.class);

    /**
     * Returns null when the chosen strategy finds no card. API 24 and up use the public volume
     * list, and API 23 uses the reflection-based lookup. API 21 to 22 and API 19 to 20 both end in
     * findSdCardPathFromEnv(null). Only API 18 and below use the plain path probing in
     * findSdCardFallback.
     */
    public static final String getSdCardPath() {
        String path ;
        if (Build.VERSION.SDK_INT >= 24) {
            path = findRemovableVolumePathNougat();
        } else if (Build.VERSION.SDK_INT >= 23) {
            path =  findSdCardPathMarshmallow();
        } else if (Build.VERSION.SDK_INT >= 21) {
            path = findSdCardPathLollipop();
        } else if (Build.VERSION.SDK_INT >= 19) {
            path = findSdCardPathFromEnv(null);
        } else {
            path = findSdCardFallback();
        }
        return  path;
    }

    // Returns 1 for a null path, 2 when the storage is usable and 3 when it is not.
    public static int getMountState(String sdPath) {
        int state ;
        // API 21 and up share queryMountState, API 19 to 20 use EnvironmentCompat, and older
        // levels can only check the directory itself.
        if (Build.VERSION.SDK_INT >= 24) {
            state =  mountStateNougat(sdPath);
        } else if (Build.VERSION.SDK_INT >= 23) { //Marshmallow
            state = mountStateMarshmallow(sdPath);
        } else if (Build.VERSION.SDK_INT >= 21) {
            state = mountStateLollipop(sdPath);
        } else if (Build.VERSION.SDK_INT >= 19) {
            state = mountStateKitKat(sdPath);
        } else {
            state = mountStatePreKitKat(sdPath);
        }
        return state;
    }

    /**
     * Candidate mount points that findSdCardFallback probes in this order; the first readable
     * directory wins, so reordering changes which card is picked on devices that have several.
     */
    @SuppressLint("SdCardPath")
    static  String[] knownSdCardPaths = {
            "/storage/sdcard1",
            "/storage/extSdCard",
            "/storage/external_SD",
            "/storage/ext_sd",
            "/storage/removable/sdcard1",
            "/storage/external_sd",
            "/mnt/ext_card",
            "/mnt/sdcard2",
            "/mnt/external1",
            "/mnt/sdcard-ext",
            "/mnt/extSdCard",
            "/mnt/sdextcard",
            "/mnt/external_sd",
            "/mnt/extsd"};

    /**
     * Shorter table probed by findKnownSdCardPath, which findSdCardPathFromEnv tries first and the
     * volume lookups use when a short volume id maps to a path that does not exist.
     */
    static String[] extSdPaths = {
            "/storage/sdcard1",
            "/storage/extSdCard",
            "/storage/external_SD",
            "/storage/ext_sd",
            "/storage/external_sd"
    };

    /**
     * Paired by index with manufacturers: entry i is accepted only on devices whose manufacturer
     * equals manufacturers[i]. The loop indexes manufacturers with this array's index, so the two
     * arrays must keep the same length.
     */
    @SuppressLint("SdCardPath")
    static  String[] mountedSdPaths = {
            "/mnt/sdcard/external_sd",
            "/mnt/sdcard/ext_sd",
            "/mnt/sdcard/_ExternalSD"};

    /**
     * Compared with equals against Build.MANUFACTURER, so the match is case-sensitive.
     */
    static String[] manufacturers = {"samsung", "htc", "lge"};

    /**
     * Tries three stages in order: the known path table, then readSdCardPathFromMounts, then the
     * manufacturer-specific mount points. Returns null when none yields an existing directory.
     */
    private static final String findSdCardFallback() {
        String internalPath = getExternalStorageRoot().getAbsolutePath();
        // FOR API 18
        String path = null;
        for (String s : knownSdCardPaths) {
            // Skips the primary storage root so that internal storage mounted under one of these
            // names is not reported as the card.
            if (internalPath.equals(s))
                continue;
            File file = new File(s);
            if (file.exists() && file.isDirectory()) {
                if (file.canRead()) {
                    return s;
                }
            }
        }
        // The result may be a SECONDARY_STORAGE entry or a vold mount point, and it is accepted
        // here only if it is an existing directory.
        path = readSdCardPathFromMounts();
        if (path != null) {
            File file = new File(path);
            if (file.exists() && file.isDirectory()) {
                return path;
            }
        }
        // For example, "/mnt/sdcard/ext_sd" is accepted only when Build.MANUFACTURER is exactly
        // "htc".
        for (int i = 0; i < mountedSdPaths.length; i++) {
            path = mountedSdPaths[i];
            String manufacturer = manufacturers[i];
            File file = new File(path);
            if (file.exists() && file.isDirectory() && manufacturer.equals(Build.MANUFACTURER)) {
                return path;
            }
        }
        return null;
    }

    @TargetApi(24)
    private static final int mountStateNougat(String sdPath) {
        return queryMountState(sdPath);
    }

    @TargetApi(23)
    private static final int mountStateMarshmallow(String sdPath) {
        return queryMountState(sdPath);
    }

    @TargetApi(21)
    private static final int mountStateLollipop(String sdPath) {
        return queryMountState(sdPath);
    }

    /**
     * Maps the platform storage state to the codes of getMountState. Mounted or mounted read-only
     * gives 2. An unknown state gives 2 only for a readable directory. Any other state, such as
     * unmounted, still gives 2 when the directory is readable and has at least one child, and 3
     * otherwise.
     */
    @TargetApi(21)
    private static final int queryMountState(String sdPath) {
        if (sdPath != null) {
            String state = Environment.getExternalStorageState(new File(sdPath));
            if (Environment.MEDIA_MOUNTED.equals(state)
                    || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                return 2;
            }
            if (Environment.MEDIA_UNKNOWN.equals(state)) {
                File dir = new File(sdPath);
                if (dir.exists() && dir.isDirectory() && dir.canRead()) {
                    return 2;
                }
                return 3;
            }

            File dir = new File(sdPath);
            if (dir.exists() && dir.isDirectory() && dir.canRead()) {
                String[] list = dir.list();
                // A null listing counts as -1, so an unlistable directory is treated like an empty
                // one and yields 3.
                int length = list == null ? -1 : list.length;
                File android = new File(dir, "Android");
                // This once-only report fires for every readable directory in a non-mounted state,
                // whether or not it has children.
                Reporter.newReport().once().debug("UNEXPECTED SDCARD AVAILABLE")
                        .setParam("path:" + sdPath + ",state:" + state + ",canWrite:"+ dir.canWrite() + ",children:" +(length > 0) +  ",android:" + android.exists()).send();
                if (length > 0) {
                    return 2;
                }
                return 3;
            }
            return 3;
        }
        return 1;
    }

    /**
     * Same mapping as queryMountState, but it reads the state through EnvironmentCompat. The debug
     * report fires only when the directory has children or an Android subfolder.
     */
    @TargetApi(19)
    private static final int mountStateKitKat(String sdPath) {
        if (sdPath != null) {
            String state = EnvironmentCompat.getStorageState(new File(sdPath));
            if (Environment.MEDIA_MOUNTED.equals(state)
                    || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                return 2;
            }
            if (Environment.MEDIA_UNKNOWN.equals(state)) {
                File dir = new File(sdPath);
                if (dir.exists() && dir.isDirectory() && dir.canRead()) {
                    return 2;
                }
                return 3;
            }

            File dir = new File(sdPath);
            if (dir.exists() && dir.isDirectory() && dir.canRead()) {
                String[] list = dir.list();
                int length = list == null ? -1 : list.length;
                File android = new File(dir, "Android");
                if (length > 0 || android.exists()) {
                    Reporter.newReport().once().debug("UNEXPECTED SDCARD AVAILABLE 2")
                            .setParam("path:" + sdPath + ",state:" + state + ",canWrite:"+ dir.canWrite() + ",children:" +(length > 0) +  ",android:" + android.exists()).send();
                }
                if (length > 0) {
                    return 2;
                }

                return 3;
            }

            return 3;
        }
        return 1;
    }

    /**
     * No per-path state API is used here, so only existence and readability decide: a readable
     * directory gives 2, anything else gives 3.
     */
    private static final int mountStatePreKitKat(String sdPath) {
        if (sdPath == null) {
            return 1;
        }

        File dir = new File(sdPath);
        if (dir.exists() && dir.isDirectory()) {
            if (dir.canRead()) {
                return 2;
            }
            return 3;
        }
        return 3;
    }


    /**
     * Collects this app's external files directories that lie outside the primary storage root,
     * one per extra volume. Null entries are skipped. A NullPointerException or SecurityException
     * from the lookup is swallowed, so the result is an empty list, never null.
     */
    @TargetApi(19)
    public static List<File> getOtherExternalDirs() {
        List<File> list = new ArrayList<>();
        File[] dirs = null;
        try {
            dirs = App.getInstance().getContext().getExternalFilesDirs(null);
        } catch (NullPointerException npe) {
            // ignored
        } catch (SecurityException se) {
            // ignored
        }
        if (dirs != null) {
            for  (File f : dirs) {
                if (f == null) continue;
                // This is a prefix test: with primary root /storage/emulated/0, the directory
                // /storage/emulated/0/Android/data/pkg/files is dropped.
                if (f.getAbsolutePath().startsWith(getExternalStorageRoot().getAbsolutePath())) {
                    continue;
                }
                list.add(f);
            }
        }
        return list;
    }


    /**
     * Derives volume roots by cutting each app directory at "/Android"; for example,
     * /storage/1A2B-3C4D/Android/data/pkg/files gives /storage/1A2B-3C4D. Paths starting with
     * excludeSecondary are skipped. Emulated roots that isSameStorage matches to the primary are
     * skipped too. The first existing directory is kept, unless /storage/sdcard1 appears later.
     * Returns null when nothing qualifies.
     */
    @TargetApi(19)
    public static final String findSecondaryStoragePath(String excludeSecondary) {
        String secondaryPath = null;
        List<File> list = getOtherExternalDirs();
        if (list == null || list.size() == 0) {
            return secondaryPath;
        }
        File primaryStorage = getExternalStorageRoot();
        for (int i=0; i<list.size(); i++) {
            File f = list.get(i);
            String fPath = f.getAbsolutePath();
            if (fPath.startsWith(primaryStorage.getAbsolutePath())) {
                continue;
            }
            if (excludeSecondary != null && fPath.startsWith(excludeSecondary)) {
                // skip usb
                continue;
            }
            // indexOf finds the first "/Android" occurrence; a directory without one is reported
            // as an error and contributes nothing.
            int idx = fPath.indexOf("/Android");
            if (idx != -1) {
                String path = fPath.substring(0, idx);
                File maybeSecondary = new File(path);
                if (isEmulatedPath(path)) {
                    if (isSameStorage(primaryStorage, maybeSecondary)) {
                        // The report is skipped when the primary is /storage/sdcard0, because
                        // isSameStorage has an explicit rule for that pairing.
                        if (!"/storage/sdcard0".equals(primaryStorage.getAbsolutePath())) {
                            Reporter.newReport().once().debug("EMULATED STORAGE IS ACTULLAY PRIMARY STORAGE").setParam("index:" + list.size() + ",path:" + path + ",external:" + primaryStorage.getAbsolutePath()).send();
                        }
                        continue;
                    }
                }

                if (maybeSecondary.exists() && maybeSecondary.isDirectory()) {
                    if (secondaryPath != null) {
                        // multiple secondary storages: only /storage/sdcard1 replaces the one already found
                        if ("/storage/sdcard1".equals(path)) {
                            secondaryPath = path;
                        }
                        continue;
                    }
                    secondaryPath = path;
                }
            } else {
                Reporter.newReport().error("ERROR STORAGE PATH").setParam(fPath).send();
            }
        }
        return secondaryPath;
    }


    @TargetApi(24)
    private static final String findRemovableVolumePathNougat() {
        Context context = App.getInstance().getContext();
        String usbPath = null;
        StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        List<StorageVolume> vlist = sm.getStorageVolumes();
        for (StorageVolume volume : vlist) {
            if (volume.isPrimary()) {
                continue;
            }
            String uuid = volume.getUuid();
            if (uuid == null) {
                continue;
            }
            if ("Private".equals(uuid)) {
                continue;
            }

            String path = StorageVolumes.getStorageVolumePath(uuid);

            VolumeType volumeType = resolveVolumeType(volume, uuid);
            boolean isUsb = volumeType == VolumeType.USB;
            if (isUsb) {
                // Only the last USB volume seen is kept, and it becomes the prefix that
                // findSecondaryStoragePath skips.
                usbPath = path;
                continue;
            }
            String desc = volume.getDescription(context);
            // A description that looks like USB counts only when the type is not SDCARD and
            // UsbStorageManager sees a USB device. Otherwise the volume stays a card candidate and
            // a debug report is sent.
            if (volumeType != VolumeType.SDCARD && isUsbDescription(desc)) {
                if (UsbStorageManager.getInstance().findUsbDevice(context) != null) {
                    usbPath = path;
                    continue;
                } else {
                    Reporter.newReport().once().debug("USB STORAGE DESC BUT NOT USB").setParam("desc:"+desc+",volumeType:"+volumeType.name()).send();
                }
            }
            File primaryRoot = getExternalStorageRoot();
            if (primaryRoot != null && path.equals(primaryRoot.getAbsolutePath())) {
                continue;
            }
            File file = new File(path);
            // Short ids are 9 characters with a dash at index 4, for example "1A2B-3C4D".
            if (isShortVolumeId(uuid)) {
                if (!file.exists()) {
                    // When the derived path is missing, the first readable known card path
                    // replaces it. If there is none, the names under /storage are reported for
                    // diagnosis and the missing path is still returned.
                    String maybeSecondary = findKnownSdCardPath();
                    if (maybeSecondary != null) {
                        Reporter.newReport().once().debug("UUID is OK but File Not Found. In Typical Path").setParam(maybeSecondary).send();
                        path = maybeSecondary;
                    } else {
                        String children = listStorageRootNames();
                        if (!TextUtils.isEmpty(children)) {
                            Reporter.newReport().once().debug("UUID is OK but File Not Found. More Info").setParam("uuid:"+uuid + ",children:" + children + ",type:" + volumeType).send();
                        }
                    }
                }
                // A short-id volume ends the search here without any state check, so later volumes
                // are never examined.
                return path;
            } else {
                // Other ids need the state "mounted", an existing directory and read access; the
                // uuid format check only triggers a report and does not reject the volume.
                String state = volume.getState();
                if (Environment.MEDIA_MOUNTED.equals(state)) {
                    if (file.exists() && file.isDirectory()) {
                        if (!isValidVolumeUuid(uuid)) {
                            Reporter.newReport().once().debug("INVALID UUID HAS FILE??").setParam("uuid="+uuid + ",desc="+desc+",state="+state+",read="+file.canRead()+"").send();
                        }
                        if (file.canRead()) {
                            return path;
                        }
                    }
                }
            }
        }
        return findSecondaryStoragePath(usbPath);
    }

    /**
     * Tests the description against a fixed set of substrings. All are case-sensitive except the
     * one checked on the lowercased text, so "Generic USB drive" matches but "usb stick" does not.
     * A null description gives false.
     */
    static boolean isUsbDescription(String desc) {
        if (desc == null) {
            return false;
        }
        if (desc.contains("USB")) {
            return true;
        }
        if (desc.contains("U 盘")) {
            return true;
        }
        if (desc.toLowerCase().contains("atmintukas")) {
            return true;
        }
        if (desc.contains("УСБ")) {
            return true;
        }
        if (desc.contains("ዩኤስቢ")) {
            return true;
        }
        if (desc.contains("የዩኤስቢ")) {
            return true;
        }
        return false;
    }

    /**
     * Same volume walk as the Nougat lookup, but the volumes are read through VolumeReflection.
     * USB volumes are skipped instead of being recorded. A short-id volume whose path is missing
     * returns the known card path directly. Any exception from the reflective calls is reported
     * once and the method returns null.
     */
    public static final String findRemovableVolumePath() {
        try {
            Context context = App.getInstance().getContext();
            StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            Object[] vlist = VolumeReflection.getVolumeList(sm);
            if (vlist != null) {
                for (Object volume : vlist) {
                    if (VolumeReflection.isPrimaryVolume(volume)) {
                        continue;
                    }
                    String uuid = VolumeReflection.getVolumeUuid(volume);
                    if (uuid == null) {
                        continue;
                    }
                    // Here "Private" is matched ignoring case, while the Nougat lookup uses an
                    // exact match.
                    if ("Private".equalsIgnoreCase(uuid)) {
                        continue;
                    }

                    VolumeType volumeType = resolveVolumeType(volume, uuid);
                    boolean isUsb = volumeType == VolumeType.USB;
                    if (isUsb) {
                        continue;
                    }
                    String desc = VolumeReflection.getVolumeDescription(volume, context);
                    if (volumeType != VolumeType.SDCARD && isUsbDescription(desc)) {
                        if (UsbStorageManager.getInstance().findUsbDevice(context) != null) {
                            continue;
                        } else {
                            Reporter.newReport().once().debug("USB STORAGE DESC BUT NOT USB").setParam("desc:"+desc).send();
                        }
                    }

                    String path = StorageVolumes.getStorageVolumePath(uuid);
                    if (path.equals(getExternalStorageRoot().getAbsolutePath())) {
                        continue;
                    }

                    File file = new File(path);
                    if (isShortVolumeId(uuid)) {
                        if (!file.exists()) {
                            String maybeSecondary = findKnownSdCardPath();
                            if (maybeSecondary != null) {
                                Reporter.newReport().once().debug("UUID is OK but File Not Found. In Typical Path").setParam(maybeSecondary).send();
                                return maybeSecondary;
                            } else {
                                String children = listStorageRootNames();
                                if (!TextUtils.isEmpty(children)) {
                                    Reporter.newReport().once().debug("UUID is OK but File Not Found. More Info").setParam(children).send();
                                    return path;
                                }
                            }
                        }
                        return path;
                    } else {
                        String state = VolumeReflection.getVolumeState(volume);
                        if (Environment.MEDIA_MOUNTED.equals(state)) {
                            if (file.exists() && file.isDirectory()) {
                                if (!isValidVolumeUuid(uuid)) {
                                    Reporter.newReport().once().debug("INVALID UUID HAS FILE?? V23").setParam("uuid="+uuid + ",desc="+desc+",read="+file.canRead()+",state="+state+"").send();
                                }
                                if (file.canRead()) {
                                    return path;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Reporter.newReport().once().error("6.0 HIDDEN API EXCEPTION").withThrowable(e).send();
        }
        return null;
    }

    /**
     * Builds a comma-terminated list of the entry names under /storage, leaving out the system
     * entries named below. For example, entries emulated, self and 1A2B-3C4D give "1A2B-3C4D,".
     * The result is empty when /storage cannot be listed, and callers test it with
     * TextUtils.isEmpty before reporting.
     */
    static String listStorageRootNames() {
        File root = new File("/storage");
        String children = "";
        File[] files = root.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f == null) {
                    continue;
                }
                String name = f.getName();
                if ("emulated".equalsIgnoreCase(name)) continue;
                if ("self".equalsIgnoreCase(name)) continue;
                if ("enc_emulated".equalsIgnoreCase(name)) continue;
                if ("Private".equalsIgnoreCase(name)) continue;
                if ("remote".equalsIgnoreCase(name)) continue;
                children += name + ",";
            }
        }
        return children;
    }

    /**
     * Keyed by volume uuid and written only by mapVolumeType for the three recognized id prefixes,
     * so UNKNOWN results are never cached and are recomputed on every call.
     */
    static HashMap<String, VolumeType> volumeTypeCache = new HashMap<>();

    /**
     * Looks up the volume that owns the path through reflection and decides by its resolved type,
     * then by its description. Unlike the volume walks, a volume typed SDCARD whose description
     * contains "USB" still counts as USB here. A null context or an unresolvable volume gives
     * false.
     */
    static boolean isUsbPath(Context context, String path) {
        if (context == null) {
            return false;
        }
        StorageManager mStorageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        Object vol = VolumeReflection.getVolumeForPath(mStorageManager, new File(path));
        if (vol == null) {
            return false;
        }
        String volumeId = VolumeReflection.getVolumeUuid(vol);
        if (volumeId != null) {
            VolumeType type = resolveVolumeType(vol, volumeId);
            if (type == VolumeType.USB) {
                return true;
            }
        }

        String desc = VolumeReflection.getVolumeDescription(vol, context);
        if (desc == null) {
            return false;
        }
        return isUsbDescription(desc);
    }

    /**
     * The first candidate comes from the app's external files directories and is accepted only if
     * it is not on a USB volume. A rejected candidate is kept and excluded from the
     * environment-based lookup. Next the reflective volume walk is tried, and last the environment
     * lookup, whose result must exist.
     */
    private static final String findSdCardPathMarshmallow() {
        String usbPath = findSecondaryStoragePath(null);
        if (usbPath != null) {
            Context context = App.getInstance().getContext();
            if (!isUsbPath(context, usbPath)) {
                return usbPath;
            }
        } else {
            usbPath = null;
        }
        String sdCardPath = findRemovableVolumePath();
        if (sdCardPath != null) {
            return sdCardPath;
        }
        sdCardPath = findSdCardPathFromEnv(usbPath);
        if (sdCardPath != null) {
            try {
                File maybeSd = new File(sdCardPath);
                if (maybeSd.exists()) {
                    return sdCardPath;
                }
            } catch (Exception e) {
            }
        }
        return null;
    }

    private static final String findSdCardPathLollipop() {
        return findSdCardPathFromEnv(null);
    }

    /**
     * Returns the first readable directory from extSdPaths. Any exception from the file checks
     * ends the search with null.
     */
    private static final String findKnownSdCardPath() {
        try {
            for (String path : extSdPaths) {
                File file = new File(path);
                if (file.exists() && file.isDirectory()) {
                    if (file.canRead()) {
                        return path;
                    }
                }
            }
        } catch (Exception e) {}
        return null;
    }

    /**
     * Every comparison with the primary storage in this class goes through this method, so all
     * lookups use the same root.
     */
    public static File getExternalStorageRoot() {
        return Environment.getExternalStorageDirectory();
    }

    /**
     * Starts with a candidate from the known paths, or else from the app directories minus
     * excludeSecondary. It then reads SECONDARY_STORAGE, split on the path separator. A
     * non-existent environment path yields to the candidate when there is one. With no usable
     * environment value the candidate is returned, and with no candidate the result of
     * findSdCardFallback.
     */
    private static final String findSdCardPathFromEnv(String excludeSecondary) {
        String secondaryPathFromKnown = findKnownSdCardPath();
        if (secondaryPathFromKnown == null) {
            secondaryPathFromKnown = findSecondaryStoragePath(excludeSecondary);
        }
        final String rawSecondaryStorages = System.getenv("SECONDARY_STORAGE");
        if (!TextUtils.isEmpty(rawSecondaryStorages)) {
            final String[] rawStorage = rawSecondaryStorages.split(File.pathSeparator);
            String sdAndroid = null;
            // The "usb" filter applies only when several entries are listed. A non-USB entry equal
            // to the candidate returns at once; otherwise the last non-USB entry is kept. For
            // example, "/storage/extSdCard:/storage/UsbDrive" with no candidate keeps
            // /storage/extSdCard.
            if (rawStorage.length > 1) {
                for (String path : rawStorage) {
                    if (!path.toLowerCase().contains("usb")) {
                        if (path.equals(secondaryPathFromKnown)) return path;
                        sdAndroid = path;
                    }
                }
            }
            if (rawStorage.length > 0) {
                if (sdAndroid == null) {
                    // A single entry, or a list whose entries all mention usb, falls back to the
                    // first entry.
                    sdAndroid = rawStorage[0];
                }
                File p = getExternalStorageRoot();
                File s = new File(sdAndroid);
                // an emulated path that turns out to be the primary storage is not used
                boolean useEnvPath = !isEmulatedPath(sdAndroid);
                if (!useEnvPath) {
                    try {
                        // If isSameStorage throws, useEnvPath stays false and the environment
                        // value is ignored.
                        useEnvPath = !isSameStorage(p, s);
                    } catch (Exception ignored) {}
                }
                if (useEnvPath) {
                    if (!s.exists() && secondaryPathFromKnown != null) {
                        return secondaryPathFromKnown;
                    }
                    return sdAndroid;
                }
            }
        }
        if (secondaryPathFromKnown != null) {
            return secondaryPathFromKnown;
        }
        return findSdCardFallback();
    }

    /**
     * Returns the first SECONDARY_STORAGE entry that is an existing directory. Otherwise it keeps
     * the vold mount points from /proc/mounts that are also dev_mount points in vold.fstab, and
     * returns the first one whose lowercased path lacks "usb". A failure to read either file
     * returns null.
     */
    private static final String readSdCardPathFromMounts() {
        // FOR API 18
        final String rawSecondaryStorages = System.getenv("SECONDARY_STORAGE");
        if (!TextUtils.isEmpty(rawSecondaryStorages)) {
            final String[] rawStorage = rawSecondaryStorages.split(File.pathSeparator);
            for (String path : rawStorage) {
                File file = new File(path);
                if (file.exists() && file.isDirectory()) {
                    return path;
                }
            }
        }

        ArrayList<String> devMountList = new ArrayList<String>();
        ArrayList<String> mountList = new ArrayList<String>();
        Scanner scanner = null;
        try {
            scanner = new Scanner(new File("/proc/mounts"));
            while (scanner.hasNext()) {
                String line = scanner.nextLine();

                String column = line.toLowerCase(Locale.US);
                // Lines are matched on their lowercased text. Entries containing "asec" are
                // excluded, and so is the primary root's own mount point.
                if (column.contains("/vold/") && !column.contains("asec")) {
                    // the second column is the mount point
                    String[] spl = line.split("\\s+");
                    if(spl.length>=2){
                        final String mountPoint = spl[1];
                        if (!mountPoint.equals(getExternalStorageRoot().getAbsolutePath())) {
                            File mountPath = new File(mountPoint);
                            if (mountPath.exists() && mountPath.isDirectory()) {
                                mountList.add(mountPoint);
                            }
                        }
                    }
                }
            }
            scanner.close();
        } catch (IOException e) {
            return null;
        } catch (RuntimeException e) {
            return null;
        } finally {
            if (scanner != null) scanner.close();
        }

        try {
            scanner = new Scanner(new File("/system/etc/vold.fstab"));
            while (scanner.hasNext()) {
                String line = scanner.nextLine();
                if (line.startsWith("dev_mount")) {
                    // example: dev_mount sdcard2 /mnt/sdcard2 auto /devices/platform/rk29_sdmmc.2/mmc_host
                    String[] spl = line.split("\\s+");
                    if (spl.length > 2) {
                        // Drops everything from the first colon, so "/storage/sdcard1:12" becomes
                        // "/storage/sdcard1" before the comparison with /proc/mounts.
                        spl[2] = spl[2].replaceAll(":.*$", "");
                        devMountList.add(spl[2]);
                    }
                }
            }
            scanner.close();
        } catch (IOException e) {
            return null;
        } catch (RuntimeException e) {
            return null;
        } finally {
            if (scanner != null) scanner.close();
        }

        // When an entry is removed, i is decremented first, so the following increment revisits
        // the same index, which now holds the next entry.
        for (int i = 0; i < mountList.size();) {
            String mount = mountList.get(i);
            if (!devMountList.contains(mount)) {
                mountList.remove(i--);
            }
            i++;
        }
        String result = null;
        for (int i = 0; i < mountList.size(); i++) {
            String path = mountList.get(i);
            String desc = path.toLowerCase();
            if (!desc.contains("usb")) {
                result = path;
                break;
            }
        }
        return result;
    }

    /**
     * Requires a non-null argument, since startsWith is called directly. The trailing slash means
     * "/storage/emulated" itself does not match.
     */
    public static boolean isEmulatedPath(String maybeSecondaryStoragePath) {
        return maybeSecondaryStoragePath.startsWith("/storage/emulated/");
    }

    /**
     * Accepts exactly 16 digits or uppercase letters, or 36 characters with dashes at indexes 8,
     * 13, 18 and 23 (the other characters are not checked). "0123456789ABCDEF" passes, but its
     * lowercase form fails.
     */
    public static boolean isValidVolumeUuid(String uuid) {
        if (uuid == null) {
            return false;
        } else {
            if (uuid.matches("[0-9A-Z]{16}")) {
                // 16-character volume id
            } else if (uuid.length() == 36 &&
                    uuid.charAt(8) == '-' &&
                    uuid.charAt(13) == '-' &&
                    uuid.charAt(18) == '-' &&
                    uuid.charAt(23) == '-') {
                // 36-character UUID
            } else {
                return false;
            }
            return true;
        }
    }

    /**
     * Only the length and the dash position are checked, so "ab-c-defg" fails but "abcd-!!!!"
     * passes.
     */
    public static boolean isShortVolumeId(String uuid) {
        if (uuid == null) {
            return false;
        }
        return uuid.length() == 9 && uuid.charAt(4) == '-';
    }

    @TargetApi(24)
    public static StorageVolumes.UsbVolumeInfo findUsbVolumeNougat() {
        Context context = App.getInstance().getContext();
        StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        List<StorageVolume> vlist = sm.getStorageVolumes();
        for (StorageVolume volume : vlist) {
            if (volume.isPrimary()) {
                continue;
            }
            String uuid = volume.getUuid();
            if (uuid == null) {
                continue;
            }
            if ("Private".equalsIgnoreCase(uuid)) {
                continue;
            }

            VolumeType volumeType = resolveVolumeType(volume, uuid);
            boolean isUsb = volumeType == VolumeType.USB;
            String desc = volume.getDescription(context);
            if (volumeType != VolumeType.SDCARD && isUsbDescription(desc)) {
                isUsb = true;
            }
            if (isUsb) {
                if ("mounted".equals(volume.getState())) {
                    log.fine("USB VOLUME DETECTED : " + uuid);
                    return new StorageVolumes.UsbVolumeInfo(uuid, desc);
                }
            }
        }
        return null;
    }

    /**
     * Finds the volume whose uuid equals volumeId exactly and returns its reflected state, with
     * null mapped to "unknown". If no volume matches, a /proc/mounts scan answers "mounted"
     * whenever findUsbMountPath returns an id. Reflection failures are reported once and give
     * "unknown".
     */
    public static String getVolumeState(String volumeId) {
        try {
            App app = App.getInstance();
            Context context = app.getContext();
            StorageManager sm = (StorageManager)context.getSystemService(Context.STORAGE_SERVICE);
            Object[] vlist = VolumeReflection.getVolumeList(sm);
            if (vlist == null) {
                return "unknown";
            }
            for (Object volume : vlist ) {
                if (VolumeReflection.isPrimaryVolume(volume)) {
                    continue;
                }
                String uuid = VolumeReflection.getVolumeUuid(volume);
                if (uuid == null) {
                    continue;
                }
                if ("Private".equalsIgnoreCase(uuid)) {
                    continue;
                }
                if (uuid.equals(volumeId)) {
                    String status = VolumeReflection.getVolumeState(volume);
                    if (status == null) {
                        status = "unknown";
                    }
                    return status;
                }
            }
            String usbPath = findUsbMountPath(volumeId);
            if (usbPath != null) {
                return "mounted";
            }
        } catch (Exception e) {
            Reporter.newReport().once().error("6.0 HIDDEN API EXCEPTION").withThrowable(e).send();
        }
        return "unknown";
    }

    @TargetApi(24)
    public static String getVolumeStateNougat(String volumeId) {
        App app = App.getInstance();
        Context context = app.getContext();

        StorageManager sm = (StorageManager)context.getSystemService(Context.STORAGE_SERVICE);
        List<StorageVolume> vlist = sm.getStorageVolumes();
        for (StorageVolume volume : vlist) {
            if (volume.isPrimary()) {
                continue;
            }
            String uuid = volume.getUuid();
            if (uuid == null) {
                continue;
            }
            if ("Private".equalsIgnoreCase(uuid)) {
                continue;
            }
            if (uuid.equals(volumeId)) {
                return volume.getState();
            }
        }
        return "unknown";
    }

    /**
     * Finds a mounted usb volume through the hidden volume list, falling back to /proc/mounts.
     */
    public static StorageVolumes.UsbVolumeInfo findUsbVolume() {
        try {
            Context context = App.getInstance().getContext();
            StorageManager sm = (StorageManager)context.getSystemService(Context.STORAGE_SERVICE);
            Object[] vlist = VolumeReflection.getVolumeList(sm);
            if (vlist == null) {
                return null;
            }
            for (Object volume : vlist ) {
                if (VolumeReflection.isPrimaryVolume(volume)) {
                    continue;
                }

                String uuid = VolumeReflection.getVolumeUuid(volume);
                if (uuid == null) {
                    continue;
                }
                if ("Private".equalsIgnoreCase(uuid)) {
                    continue;
                }

                VolumeType volumeType = resolveVolumeType(volume, uuid);
                boolean isUsb = volumeType == VolumeType.USB;
                String desc = VolumeReflection.getVolumeDescription(volume, context);
                // A USB-like description counts unless the resolved type is SDCARD, matching the
                // rule in findUsbVolumeNougat.
                if (volumeType != VolumeType.SDCARD && isUsbDescription(desc)) {
                    isUsb = true;
                }

                if (!isUsb) continue;
                String state = VolumeReflection.getVolumeState(volume);
                if ("mounted".equals(state)) {
                    log.fine("USB VOLUME DETECTED : " + uuid);
                    return new StorageVolumes.UsbVolumeInfo(uuid, desc);
                }
            }
            // The fallback passes the id taken from the mount point as the first argument and uses
            // the localized USB storage label as the description.
            String usbPath = findUsbMountPath(null);
            if (usbPath != null) {
                String desc = context.getString(R.string.location_usbstorage);
                return new StorageVolumes.UsbVolumeInfo(usbPath, desc);
            }
        } catch (Exception e) {
            Reporter.newReport().once().error("6.0 HIDDEN API EXCEPTION").withThrowable(e).send();
        }
        return null;
    }

    /**
     * Treats two roots as the same storage when their modification times and their Android
     * subfolder times agree. In addition, either the pair is /storage/sdcard0 with
     * /storage/emulated/0 or /storage/emulated/legacy, or the .android_secure times agree and both
     * listings have the same length. File.lastModified gives 0 for missing files, so two missing
     * .android_secure folders count as equal.
     */
    static boolean isSameStorage(File primaryStorage, File otherStorage) {
        if (primaryStorage.lastModified() == otherStorage.lastModified()) {
            File primaryAndroid = new File(primaryStorage, "Android");
            File otherAndroid = new File(otherStorage, "Android");
            if (primaryAndroid.lastModified() == otherAndroid.lastModified()) {
                if ("/storage/sdcard0".equals(primaryStorage.getAbsolutePath())
                        && ("/storage/emulated/0".equals(otherStorage.getAbsolutePath())
                        || "/storage/emulated/legacy".equals(otherStorage.getAbsolutePath()))) {
                    return true;
                }
                File primarySecure = new File(primaryStorage, ".android_secure");
                File otherSecure = new File(otherStorage, ".android_secure");
                if (primarySecure.lastModified() == otherSecure.lastModified()) {
                    Reporter.newReport().once().debug("SAME FOLDER CHECK?").setParam(primaryStorage.getAbsolutePath() + "," + otherStorage.getAbsolutePath() + "," + primarySecure.exists()).send();
                    String[] primaryChildren = primaryStorage.list();
                    String[] otherChildren = otherStorage.list();
                    if (primaryChildren != null && otherChildren != null && primaryChildren.length == otherChildren.length) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * The three specific kinds come from the id prefixes in mapVolumeType; resolveVolumeType
     * returns UNKNOWN when detection fails.
     */
    public enum VolumeType {SDCARD, USB, VIRTUALSD, UNKNOWN};

    /**
     * Reads the raw volume id. In Parcel mode it takes the first string that
     * StorageVolume.writeToParcel writes, and anything that is not a StorageVolume yields null.
     * Otherwise it asks VolumeReflection. Any exception gives null.
     */
    private static String getVolumeId(Object volume){
        String tmp = null;

        try {
            if (FeatureFlags.useParcel()) {
                if (volume instanceof StorageVolume) {
                    Parcel parcel = Parcel.obtain();
                    ((StorageVolume) volume).writeToParcel(parcel, 0);
                    parcel.setDataPosition(0);
                    tmp = parcel.readString();
                    parcel.recycle();
                    log.fine("StorageVolume Id (Parcel) : " + tmp);
                }
            } else {
                tmp = VolumeReflection.getVolumeIdRaw(volume);
                log.fine("StorageVolume Id (Reflection) : " + tmp);
            }
        } catch (Exception e) {
            e.printStackTrace();
            tmp = null;
        }
        return tmp;
    }

    /**
     * Maps an id prefix to a type and caches the result under the uuid: "public:8" gives USB,
     * "public:179" gives SDCARD and "public:253" gives VIRTUALSD. Any other prefix returns null
     * and caches nothing.
     */
    private static VolumeType mapVolumeType(String uuid, String majorNr){
        VolumeType res = null;

        if("public:8".equals(majorNr)){
            volumeTypeCache.put(uuid, VolumeType.USB);
            res = VolumeType.USB;
        }else if("public:179".equals(majorNr)){
            volumeTypeCache.put(uuid, VolumeType.SDCARD);
            res = VolumeType.SDCARD;
        }else if("public:253".equals(majorNr)){
            volumeTypeCache.put(uuid, VolumeType.VIRTUALSD);
            res = VolumeType.VIRTUALSD;
        }
        return res;
    }
    /**
     * Scans /proc/mounts for block devices under /dev/block/vold/public whose original line
     * contains the uuid, matched case-sensitively. For example, "/dev/block/vold/public:179,65
     * /mnt/media_rw/1A2B-3C4D ..." gives "public:179" and so SDCARD. A matching line with an
     * unrecognized prefix does not stop the scan. Any exception gives null.
     */
    private static VolumeType findVolumeTypeFromMounts(String StorageVolumeUuid){
        VolumeType res = null;

        try {
            Scanner scanner = new Scanner(new File("/proc/mounts"));
            while (scanner.hasNext()) {
                String line = scanner.nextLine();

                String column = line.trim().toLowerCase(Locale.US);
                if((column.startsWith("/dev/block/vold/public"))){

                    String[] spl = column.split("[,_]");

                    if(line.contains(StorageVolumeUuid)){

                        String majorNr = spl[0];

                        majorNr = majorNr.substring("/dev/block/vold/".length());

                        log.fine("StorageVolume Id prefix (/proc/mounts) : " + majorNr);
                        res = mapVolumeType(StorageVolumeUuid, majorNr);

                        if(res == null){
                            continue;
                        }
                        break;

                    }
                    continue;
                }
            }
            scanner.close();
        } catch (Exception e) {
            e.printStackTrace();
            res = null;
        }
        return res;
    }

    /**
     * Splits the raw id at its first comma or underscore, so "public:8,1" becomes "public:8",
     * which maps to USB. A missing id or any exception gives null.
     */
    private static VolumeType detectVolumeType(Object volume, String StorageVolumeUuid){
        VolumeType res = null;

        try {
            String tmp = getVolumeId(volume);

            if(tmp == null){
                return null;
            }

            tmp = tmp.split("[,_]")[0];

            res = mapVolumeType(StorageVolumeUuid, tmp);

        } catch (Exception e) {
        }
        return res;
    }

    /**
     * Checks the cache first, then the volume's own id, then /proc/mounts, and finally falls back
     * to UNKNOWN. Only the first two lookups can fill the cache, and only for recognized prefixes.
     */
    private static VolumeType resolveVolumeType(Object vol, String uuid) {
        VolumeType volumeType = volumeTypeCache.get(uuid);
        if(volumeType==null){
            // First try to detect volume type by using StorageVolume
            if(vol != null) {
                volumeType = detectVolumeType(vol, uuid);
                if(volumeType != null) return volumeType;
            }
            // If failed try to detect volume by parsing /proc/mounts file.
            volumeType = findVolumeTypeFromMounts(uuid);
            if(volumeType != null) return volumeType;

            // Finally assume UNKNOWN.
            volumeType = volumeType != null?volumeType:VolumeType.UNKNOWN;
        }
        return volumeType;
    }
    /**
     * Looks only at "public:8" vold mounts and returns the volume id, taken as the last component
     * of the mount point, rather than the path itself. The preference order is: volId itself, then
     * any short id, then any full uuid, then a /mnt/media_rw mount whose storage volume path
     * exists. Only IOException is caught here; callers catch everything else.
     */
    private static String findUsbMountPath(String volId) {
        String tmp = null;
        try {
            Scanner scanner = new Scanner(new File("/proc/mounts"));
            while (scanner.hasNext()) {
                String line = scanner.nextLine();

                String column = line.trim().toLowerCase(Locale.US);
                if((column.startsWith("/dev/block/vold/public:8"))){

                    String[] spl = column.split("[,_]");

                    String majorNr = spl[0];

                    // The prefix test above also admits "public:80" or "public:81". Comparing the
                    // first split token exactly keeps only major 8.
                    if(majorNr.equals("/dev/block/vold/public:8")){
                        String[] defs = line.split("\\s+");
                        if (defs.length < 2) {
                            continue;
                        }
                        String mountPath = defs[1];
                        // For example, "/dev/block/vold/public:8,1 /mnt/media_rw/1A2B-3C4D vfat
                        // ..." gives id "1A2B-3C4D", which is accepted as a short id.
                        String id = PathUtils.getFileName(mountPath);

                        // the requested volume id
                        if (volId != null && volId.equals(id)) {
                            tmp = volId;
                            break;
                        }

                        if (isShortVolumeId(id)) {
                            tmp = id;
                            break;
                        }

                        if (isValidVolumeUuid(id)) {
                            tmp = id;
                            break;
                        }

                        // mounted under /mnt/media_rw with an existing storage volume path
                        if (mountPath.startsWith("/mnt/media_rw/")) {
                            File file = new File(StorageVolumes.getStorageVolumePath(id));
                            if (file.exists()) {
                                tmp = id;
                                break;
                            }
                            continue;
                        }


                    }
                    continue;
                }
            }
            scanner.close();
        } catch (IOException e) {
            e.printStackTrace();
            tmp = null;
        }
        return tmp;
    }
}
