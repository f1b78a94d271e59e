/*
 * Wraps the package info of an installed package or of an APK file and exposes its name, label,
 * version, update time, file, size and icon, plus helpers that format the date and size for
 * display. The label and size are computed lazily and kept in fields, and the label can be seeded
 * from a cache keyed by package name. A static factory maps a sort key string to one of six
 * comparators, which order these objects by label, APK size or last update time, ascending or
 * descending.
 */
package com.manager.smart.appinfo;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import com.manager.smart.smb.FileUtils;
import com.manager.smart.util.AppUtils;

import java.io.File;
import java.text.Collator;
import java.text.DateFormat;
import java.util.Comparator;
import java.util.HashMap;

public class AppInfo {
    private PackageManager packageManager;
    private PackageInfo packageInfo;
    private String label;
    private boolean fromFile;
    private File apkFile;
    /**
     * Boxed so that null means "not measured yet"; getSize fills it on its first call.
     */
    private Long cachedSize;

    public AppInfo(PackageManager packageManager, PackageInfo packageInfo) {
        this.packageManager = packageManager;
        this.packageInfo = packageInfo;
        this.fromFile = false;
    }

    /**
     * Used for APK files that may not be installed. The application paths are rewritten to point
     * at the file, so label and icon loading through the package manager read from it.
     */
    public AppInfo(PackageManager packageManager, PackageInfo packageInfo, File apkFile) {
        this.packageManager = packageManager;
        this.packageInfo = packageInfo;
        this.fromFile = true;
        this.apkFile = apkFile;

        packageInfo.applicationInfo.sourceDir = apkFile.getAbsolutePath();
        packageInfo.applicationInfo.publicSourceDir = apkFile.getAbsolutePath();
    }

    /**
     * Returns true only when the label had to be loaded from the package manager, so a caller can
     * tell the cache needs updating. A cached entry is used only if its update time equals this
     * package's; for example, a cached time of 1000 against a current 2000 falls through to a
     * fresh load. If the label is already set, nothing is loaded and false is returned.
     */
    public boolean loadLabel(HashMap<String, LabelCache.CacheEntry> cache) {
        if (label == null) {
            if (cache != null) {
                LabelCache.CacheEntry cacheEntry = cache.get(getPackageName());
                if (cacheEntry != null) {
                    if (cacheEntry.getLastUpdateTime() == getLastUpdateTime()) {
                        label = cacheEntry.getLabel();
                    }
                }
            }
            if (label == null) {
                label = packageInfo.applicationInfo.loadLabel(packageManager).toString();
                return true; /*Label was not taken from the cache*/
            }
        }
        return false;
    }

    public boolean isFromFile() {
        return fromFile;
    }

    /**
     * On first access the label is loaded without a cache.
     */
    public String getLabel() {
        if (label == null) {
            loadLabel(null);
        }
        return label;
    }

    public String getPackageName() {
        return packageInfo.packageName;
    }

    public String getVersionName() {
        return packageInfo.versionName;
    }

    public long getLastUpdateTime() {
        return packageInfo.lastUpdateTime;
    }

    /**
     * For installed packages the file is derived from the source directory on the first call and
     * then reused.
     */
    public File getApkFile() {
        if (apkFile == null) {
            apkFile = new File(packageInfo.applicationInfo.sourceDir);
        }
        return apkFile;
    }

    /**
     * Measured once, so later calls return the stored length even if the file changes. File.length
     * gives 0 for a missing file.
     */
    public long getSize() {
        if (cachedSize == null) {
            cachedSize = getApkFile().length();
        }
        return cachedSize;
    }

    public Drawable getIcon() {
        return packageInfo.applicationInfo.loadIcon(this.packageManager);
    }

    /**
     * An updated system app counts as a user app, so for such a package both this method and
     * isSystemApp return true.
     */
    public boolean isUserApp() {
        return ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) ||
                ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0);
    }

    public boolean isSystemApp() {
        return (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 1;
    }

    public String formatDate(Context context, DateFormat fmt) {
        return AppUtils.formatDate(context, fmt, getLastUpdateTime());
    }

    public String formatSize(Context context) {
        return FileUtils.formatSize(context, getSize());
    }

    /**
     * Unknown keys, including keys with different capitalisation, yield null. A null type throws
     * NullPointerException.
     */
    public static Comparator<AppInfo> getComparator(String type) {
        if (type.equals("NameUp")) {
            return new NameUpComparator();
        } else if (type.equals("NameDown")) {
            return new NameDownComparator();
        } else if (type.equals("SizeUp")) {
            return new SizeUpComparator();
        } else if (type.equals("SizeDown")) {
            return new SizeDownComparator();
        } else if (type.equals("DateUp")) {
            return new DateUpComparator();
        } else if (type.equals("DateDown")) {
            return new DateDownComparator();
        } else {
            return null;
        }
    }

    public static class NameUpComparator implements Comparator {
        Collator collator;

        /**
         * Canonical decomposition makes composed and decomposed forms of the same character
         * compare equal. Identical strength lets differences in case and accents still decide the
         * order.
         */
        public NameUpComparator() {
            collator = Collator.getInstance();
            collator.setDecomposition(Collator.CANONICAL_DECOMPOSITION);
            collator.setStrength(Collator.IDENTICAL);
        }

        public int compare(Object o1, Object o2) {
            return compareNameUp((AppInfo)o1, (AppInfo)o2);
        }

        public int compareNameUp(AppInfo a, AppInfo b) {
            return collator.compare(a.getLabel(), b.getLabel());
        }
    }

    public static class NameDownComparator implements Comparator {
        Collator collator;

        public NameDownComparator() {
            collator = Collator.getInstance();
            collator.setDecomposition(Collator.CANONICAL_DECOMPOSITION);
            collator.setStrength(Collator.IDENTICAL);
        }

        public int compare(Object o1, Object o2) {
            return compareNameDown((AppInfo)o1, (AppInfo)o2);
        }

        /**
         * The arguments are swapped to reverse the ascending collation.
         */
        public int compareNameDown(AppInfo a, AppInfo b) {
            return collator.compare(b.getLabel(), a.getLabel());
        }
    }

    public static class SizeUpComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            return compareSizeUp((AppInfo)o1, (AppInfo)o2);
        }

        /**
         * The result is the byte difference narrowed to int; for example, 3000 and 1000 bytes give
         * 2000, a positive value that puts the larger file later.
         */
        public int compareSizeUp(AppInfo a, AppInfo b) {
            return (int)(a.getSize() - b.getSize());
        }
    }

    public static class SizeDownComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            return compareSizeDown((AppInfo)o1, (AppInfo)o2);
        }

        public int compareSizeDown(AppInfo a, AppInfo b) {
            // The operands are swapped so that larger files sort first.
            return (int)(b.getSize() - a.getSize());
        }
    }

    public static class DateUpComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            return compareDateUp((AppInfo)o1, (AppInfo)o2);
        }

        public int compareDateUp(AppInfo a, AppInfo b) {
            long time1 = a.getLastUpdateTime();
            long time2 = b.getLastUpdateTime();
            // Compares explicitly rather than subtracting, so the result is only -1, 0 or 1; for
            // example, 500 against 900 gives -1, so the older update sorts first.
            return (time1 < time2) ? -1 : ((time1 == time2) ? 0 : 1);
        }
    }

    public static class DateDownComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            return compareDateDown((AppInfo)o1, (AppInfo)o2);
        }

        public int compareDateDown(AppInfo a, AppInfo b) {
            long time1 = a.getLastUpdateTime();
            long time2 = b.getLastUpdateTime();
            // The same three-way test with the signs flipped, so the newest update sorts first.
            return (time1 < time2) ? 1 : ((time1 == time2) ? 0 : -1);
        }
    }
}
