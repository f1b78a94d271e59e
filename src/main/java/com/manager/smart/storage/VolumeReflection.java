package com.manager.smart.storage;

import android.content.Context;
import android.os.storage.StorageManager;

import java.io.File;
import java.lang.reflect.Method;

/**
 * The StorageManager / StorageVolume calls that are hidden before API 24, made by reflection on
 * whatever object the platform hands out. A call that the platform does not have, or that throws,
 * gives null (false for isPrimaryVolume), so callers go on to their other ways of finding volumes.
 */
public class VolumeReflection {

    private static Object call(Object target, String name, Class<?>[] types, Object... args) {
        if (target == null) {
            return null;
        }
        try {
            // getMethod finds public methods only, inherited ones included, on the runtime class
            // of the object handed in.
            Method method = target.getClass().getMethod(name, types);
            // Needed when a public method is declared on a class that is not public itself.
            method.setAccessible(true);
            return method.invoke(target, args);
        } catch (Exception e) {
            return null;
        } catch (LinkageError e) {
            return null;
        }
    }

    /**
     * StorageManager.getVolumeList(): every StorageVolume the system knows.
     */
    public static Object[] getVolumeList(StorageManager sm) {
        Object list = call(sm, "getVolumeList", new Class<?>[0]);
        // Any result other than an array, null included, gives null.
        return list instanceof Object[] ? (Object[]) list : null;
    }

    /**
     * StorageManager.getStorageVolume(File): the volume holding the path.
     */
    public static Object getVolumeForPath(StorageManager sm, File file) {
        return call(sm, "getStorageVolume", new Class<?>[]{File.class}, file);
    }

    public static boolean isPrimaryVolume(Object volume) {
        Object primary = call(volume, "isPrimary", new Class<?>[0]);
        // A null or non-Boolean result gives false.
        return primary instanceof Boolean && (Boolean) primary;
    }

    public static String getVolumeUuid(Object volume) {
        return (String) call(volume, "getUuid", new Class<?>[0]);
    }

    public static String getVolumeDescription(Object volume, Context context) {
        return (String) call(volume, "getDescription", new Class<?>[]{Context.class}, context);
    }

    public static String getVolumeState(Object volume) {
        return (String) call(volume, "getState", new Class<?>[0]);
    }

    /**
     * StorageVolume.getId(): the vold id ("public:179,1" ...), not the uuid.
     */
    public static String getVolumeIdRaw(Object volume) {
        return (String) call(volume, "getId", new Class<?>[0]);
    }
}
