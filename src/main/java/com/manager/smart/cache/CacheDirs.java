/*
 * Maps cache needs onto directories under the app cache root from StorageVolumes.getAppCacheDir,
 * and creates most of them on first request. Storage and item directories follow root/label/index,
 * and each item gets a further folder named by its path's hashCode. Temp item directories repeat
 * that layout under root/temp. ClearCacheTask runs clearOldCache at low priority off the calling
 * thread; it prunes temp files older than an hour, then any file under the root older than 14
 * days.
 */
package com.manager.smart.cache;

import android.content.Context;

import com.manager.smart.StorageLocation2;
import com.manager.smart.StorageVolumes;
import com.manager.smart.smb.FileItem;
import com.manager.smart.smb.PathUtils;
import com.manager.smart.util.PriorityAsyncTask;

import java.io.File;

public class CacheDirs {
    public static File getNamedDir(Context context, String name) {
        File parent = StorageVolumes.getAppCacheDir(context);
        File namedDir = new File(parent, name);
        if (!namedDir.exists()) {
            // mkdirs also creates any missing parents, including the cache root itself.
            namedDir.mkdirs();
        }

        return namedDir;
    }

    public static File getStorageDir(Context context, StorageLocation2 location, int index) {
        String child = PathUtils.joinPath(PathUtils.joinPath(StorageVolumes.getAppCacheDir(context).getAbsolutePath(), location.getLabel()), String.valueOf(index));
        File storage = new File(child);
        if (!storage.exists()) {
            storage.mkdirs();
        }

        return storage;
    }

    public static File getItemDir(Context context, FileItem item) {
        // For label "sd", index 1 and path "/a" this yields root/sd/1/1554, since "/a".hashCode()
        // is 47*31+97.
        String child = PathUtils.joinPath(PathUtils.joinPath(StorageVolumes.getAppCacheDir(context).getAbsolutePath(), item.getLocation().getLabel()), String.valueOf(item.getLocationIndex()) + "/" + item.getPath().hashCode());
        File itemDir = new File(child);
        if (!itemDir.exists()) {
            itemDir.mkdirs();
        }

        return itemDir;
    }

    public static File getRootDir(Context context) {
        return StorageVolumes.getAppCacheDir(context);
    }

    public static File getTempDir(Context context) {
        // Unlike the other getters, this does not create the directory; the mkdirs in
        // getTempItemDir creates it as a parent.
        return new File(StorageVolumes.getAppCacheDir(context), "temp");
    }

    public static File getTempItemDir(Context context, FileItem item) {
        String child = PathUtils.joinPath(PathUtils.joinPath(getTempDir(context).getAbsolutePath(), item.getLocation().getLabel()), String.valueOf(item.getLocationIndex()) + "/" + item.getPath().hashCode());
        File itemDir = new File(child);
        if (!itemDir.exists()) {
            itemDir.mkdirs();
        }

        return itemDir;
    }

    // Temp files expire after one hour, other cached files after 14 days
    private static void clearOldCache(Context context) {
        File tempDir = getTempDir(context);
        if (tempDir != null) {
            // temp lies inside the root, so the later root pass visits it again, but the one-hour
            // cutoff here has already removed anything the 14-day cutoff would.
            deleteFilesOlderThan(tempDir, System.currentTimeMillis() - 3600000L);
        }

        File rootDir = getRootDir(context);
        if (rootDir != null) {
            deleteFilesOlderThan(rootDir, System.currentTimeMillis() - 1209600000L);
        }

    }

    /**
     * Works depth first: children are pruned before their directory is checked, and a directory is
     * deleted only when it ends up empty, whatever its own age. Files whose lastModified equals
     * time are kept, and the dir passed in is never deleted itself.
     */
    public static void deleteFilesOlderThan(File dir, long time) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    deleteFilesOlderThan(file, time);
                    String[] subfiles = file.list();
                    if (subfiles != null && subfiles.length == 0) {
                        file.delete();
                    }
                } else if (file.lastModified() < time) {
                    file.delete();
                }
            }
        }
    }

    public static class ClearCacheTask extends PriorityAsyncTask<Void, Void, Void> {
        Context context;

        public ClearCacheTask(Context context) {
            super(Priority.LOW);
            // Holds the application context so that the task does not keep the caller's context
            // alive while it runs.
            this.context = context.getApplicationContext();
        }

        @Override
        protected Void doInBackground(Void... params) {
            CacheDirs.clearOldCache(this.context);
            return null;
        }
    }
}
