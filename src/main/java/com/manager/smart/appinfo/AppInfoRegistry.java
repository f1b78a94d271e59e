package com.manager.smart.appinfo;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;

import com.manager.smart.StorageLocation2;
import com.manager.smart.cache.LocalManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The installed apps and the backed-up APKs, as AppInfo lists loaded from the package manager and
 * kept per list key ("APPS_DOWNLOADED" = user apps, "APPS_ALL" = every app), plus the app side of
 * storage paths: an app's cache folder is "/Android/data/<package>/cache" relative to a storage
 * root.
 */
public class AppInfoRegistry {
    private static final String KEY_DOWNLOADED = "APPS_DOWNLOADED";
    private static final String KEY_ALL = "APPS_ALL";

    /**
     * This matches only the cache folder itself: "/Android/data/com.example/cache" gives
     * "com.example", but a trailing slash or any deeper path does not match.
     */
    private static final Pattern CACHE_DIR = Pattern.compile("^/Android/data/([^/]+)/cache$");

    private static AppInfoRegistry instance;

    public static synchronized AppInfoRegistry getInstance(Context context) {
        if (instance == null) {
            // The application context is kept, so the singleton holds no activity.
            instance = new AppInfoRegistry(context.getApplicationContext());
        }
        return instance;
    }

    private final Context context;
    private final HashMap<String, List<AppInfo>> lists = new HashMap<String, List<AppInfo>>();

    private AppInfoRegistry(Context context) {
        this.context = context;
    }

    /**
     * Whether the list of the key was loaded already.
     */
    public synchronized boolean isCached(String key) {
        return lists.containsKey(key);
    }

    /**
     * Loads the list of the key from the package manager again and keeps it; an unknown key gives
     * null. Labels come from the LabelCache where the app was not updated since.
     */
    public List<AppInfo> loadApps(String key) {
        // An unknown key returns null and leaves the kept lists unchanged.
        if (!KEY_DOWNLOADED.equals(key) && !KEY_ALL.equals(key)) {
            return null;
        }
        PackageManager pm = context.getPackageManager();
        List<PackageInfo> packages = pm.getInstalledPackages(0);
        HashMap<String, LabelCache.CacheEntry> labels = LabelCache.load(context);
        boolean labelsChanged = false;
        List<AppInfo> apps = new ArrayList<AppInfo>();
        for (PackageInfo pi : packages) {
            // Packages without application info are skipped before an AppInfo is built.
            if (pi.applicationInfo == null) {
                continue;
            }
            AppInfo app = new AppInfo(pm, pi);
            // System apps are dropped from "APPS_DOWNLOADED" before their labels are looked up.
            if (KEY_DOWNLOADED.equals(key) && !app.isUserApp()) {
                continue;
            }
            if (app.loadLabel(labels)) {
                labelsChanged = true;
            }
            apps.add(app);
        }
        // Only the full list rewrites the label file, because save replaces all stored entries;
        // saving the user-app list would drop the labels of system apps.
        if (labelsChanged && KEY_ALL.equals(key)) {
            LabelCache.save(context, apps);
        }
        // The list is built without the lock. Only the swap into the map is synchronized, so
        // readers never wait on the package manager.
        synchronized (this) {
            lists.put(key, apps);
        }
        return apps;
    }

    /**
     * The APKs in the backup folder that the package manager can read.
     */
    public List<AppInfo> loadBackedUpApps() {
        List<AppInfo> apps = new ArrayList<AppInfo>();
        // listFiles gives null when the folder is missing or cannot be read, and that gives an
        // empty list.
        File[] files = getBackupDir().listFiles();
        if (files == null) {
            return apps;
        }
        PackageManager pm = context.getPackageManager();
        for (File file : files) {
            // The extension check ignores case, so ".APK" counts as well.
            if (!file.isFile() || !file.getName().toLowerCase().endsWith(".apk")) {
                continue;
            }
            PackageInfo pi = pm.getPackageArchiveInfo(file.getAbsolutePath(), 0);
            // Files the package manager cannot parse as an APK are left out.
            if (pi != null && pi.applicationInfo != null) {
                apps.add(new AppInfo(pm, pi, file));
            }
        }
        return apps;
    }

    private File getBackupDir() {
        return new File(LocalManager.getInstance().getPrimaryPath() + "/backups/apps");
    }

    public void prepareBackupDir() {
        File dir = getBackupDir();
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    /**
     * "<package>_<version>.apk" in the backup folder.
     */
    public File getBackupFile(AppInfo app) {
        String name = app.getPackageName();
        if (app.getVersionName() != null) {
            // A slash in the version would make a subfolder. For example, "com.example" with
            // version "1.0/beta" gives "com.example_1.0_beta.apk", and with no version it gives
            // "com.example.apk".
            name += "_" + app.getVersionName().replace('/', '_');
        }
        return new File(getBackupDir(), name + ".apk");
    }

    /**
     * The installed app of the package, or null when it is not installed.
     */
    public AppInfo getAppInfo(String packageName) {
        if (packageName == null) {
            return null;
        }
        synchronized (this) {
            // The kept full list is searched first. Otherwise the package manager is asked, and
            // that result is not added to the list.
            List<AppInfo> all = lists.get(KEY_ALL);
            if (all != null) {
                for (AppInfo app : all) {
                    if (packageName.equals(app.getPackageName())) {
                        return app;
                    }
                }
            }
        }
        try {
            PackageManager pm = context.getPackageManager();
            return new AppInfo(pm, pm.getPackageInfo(packageName, 0));
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Number of apps in the last loaded list: every app when hidden (system) apps are shown, the
     * user apps otherwise; 0 before the first load.
     */
    public synchronized int getCount(boolean showHidden) {
        List<AppInfo> apps = lists.get(showHidden ? KEY_ALL : KEY_DOWNLOADED);
        return apps == null ? 0 : apps.size();
    }

    /**
     * Summed APK sizes of the same list as getCount.
     */
    public synchronized long getTotalSize(boolean showHidden) {
        List<AppInfo> apps = lists.get(showHidden ? KEY_ALL : KEY_DOWNLOADED);
        long total = 0;
        if (apps != null) {
            for (AppInfo app : apps) {
                total += app.getSize();
            }
        }
        return total;
    }

    /**
     * True while the lists behind getCount and getTotalSize have not been loaded.
     */
    public synchronized boolean needsRefresh() {
        // Both lists must be loaded; if either one is missing, a refresh is needed.
        return !lists.containsKey(KEY_ALL) || !lists.containsKey(KEY_DOWNLOADED);
    }

    /**
     * Loads both app lists in the background, so getCount and getTotalSize have their values.
     */
    public static class AppSizeTask extends AsyncTask<Void, Void, Void> {
        private final Context context;

        public AppSizeTask(Context context) {
            // The application context is kept, so a running task holds no activity.
            this.context = context.getApplicationContext();
        }

        @Override
        protected Void doInBackground(Void... params) {
            AppInfoRegistry registry = getInstance(context);
            registry.loadApps(KEY_DOWNLOADED);
            // Never null here, because the key is a known one. This call also rewrites the label
            // file when labels changed.
            List<AppInfo> all = registry.loadApps(KEY_ALL);
            // the sizes are read here, off the main thread
            for (AppInfo app : all) {
                app.getSize();
            }
            return null;
        }
    }

    /**
     * Whether the path (relative to a storage root) is an app's cache folder.
     */
    public static boolean isCacheDirectory(String relativePath) {
        return relativePath != null && CACHE_DIR.matcher(relativePath).matches();
    }

    /**
     * The package of an app's cache folder path; null for any other path.
     */
    public static String toPackageName(String relativePath) {
        if (relativePath == null) {
            return null;
        }
        Matcher m = CACHE_DIR.matcher(relativePath);
        return m.matches() ? m.group(1) : null;
    }

    /**
     * The thumbnail key of the app: "apps://app/<package>" for an installed app, with the APK's
     * path in place of the package for a backed-up APK; the fragment is the update time.
     */
    public static String getThumbnailUri(AppInfo app) {
        Uri.Builder b = new Uri.Builder();
        b.scheme(StorageLocation2.APP.getKey());
        b.authority("app");
        if (app.isFromFile()) {
            // The APK path is absolute and ends in ".apk", which is how openStream tells it apart
            // from a package name.
            b.path(app.getApkFile().getAbsolutePath());
        } else {
            b.path("/" + app.getPackageName());
        }
        // The update time changes when an app is updated, so an updated app gets a new key.
        b.fragment(String.valueOf(app.getLastUpdateTime()));
        return b.build().toString();
    }

    /**
     * The icon (PNG) of the app a thumbnail key names; null when there is none.
     */
    public InputStream openStream(Uri uri) {
        String path = uri.getPath();
        if (path == null) {
            return null;
        }
        if (path.toLowerCase().endsWith(".apk")) {
            return openIconStream(context, path);
        }
        // This strips the leading "/" that getThumbnailUri puts before the package name.
        String packageName = path.startsWith("/") ? path.substring(1) : path;
        try {
            return toPngStream(context.getPackageManager().getApplicationIcon(packageName));
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * The icon (PNG) of the app in an APK file; null when the file is no readable APK.
     */
    public static InputStream openIconStream(Context context, String apkPath) {
        PackageManager pm = context.getPackageManager();
        PackageInfo pi = pm.getPackageArchiveInfo(apkPath, 0);
        if (pi == null || pi.applicationInfo == null) {
            return null;
        }
        // the package manager reads the icon from the source paths
        pi.applicationInfo.sourceDir = apkPath;
        pi.applicationInfo.publicSourceDir = apkPath;
        return toPngStream(pi.applicationInfo.loadIcon(pm));
    }

    private static InputStream toPngStream(Drawable icon) {
        if (icon == null) {
            return null;
        }
        Bitmap bitmap;
        if (icon instanceof BitmapDrawable && ((BitmapDrawable) icon).getBitmap() != null) {
            bitmap = ((BitmapDrawable) icon).getBitmap();
        } else {
            // Drawables without an intrinsic size report -1, and createBitmap rejects sizes below
            // 1, so at least 1x1 is used.
            int width = Math.max(1, icon.getIntrinsicWidth());
            int height = Math.max(1, icon.getIntrinsicHeight());
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            icon.setBounds(0, 0, width, height);
            icon.draw(canvas);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return new ByteArrayInputStream(out.toByteArray());
    }
}
