/*
 * Hands out integer handles for partial wake locks and keeps each acquired lock in a static
 * SparseArray keyed by handle. acquireWakeLock allocates an id and acquires the lock while holding
 * the array's monitor. releaseWakeLock looks up, releases and forgets the lock under the same
 * monitor, so the id counter and the map stay consistent across threads.
 */
package com.manager.smart.util;

import android.content.Context;
import android.os.PowerManager;
import android.util.SparseArray;

import com.manager.smart.AppLogger;

import java.util.logging.Logger;

/**
 * Wake Lock Manager
 */

public class WakeLockManager {

    private static final Logger LOGGER = AppLogger.getLogger("filemanager.wakelockmanager");

    private static int nextId = 1;
    private static final SparseArray<PowerManager.WakeLock> wakeLocks = new SparseArray<PowerManager.WakeLock>();

    private static int nextLockId() {
        int id = nextId;
        nextId += 1;
        // Wraps back to 1 once the counter overflows past Integer.MAX_VALUE, so 0 and negative ids
        // are never handed out; releaseWakeLock treats 0 as "no lock".
        if (nextId <= 0) {
            nextId = 1;
        }
        return id;
    }

    public static int acquireWakeLock(Context context, long timeout, String reason) {
        synchronized (wakeLocks) {
            int id = nextLockId();
            acquireLock(context, id, timeout, reason);
            // The id is returned even if acquisition failed for lack of permission; releasing it
            // later only logs an error.
            return id;
        }
    }

    public static boolean releaseWakeLock(int id) {
        if (id == 0) {
            return false;
        }
        synchronized (wakeLocks) {
            PowerManager.WakeLock wl = wakeLocks.get(id);
            if (wl != null) {
                wl.release();
                wakeLocks.remove(id);
            } else {
                LOGGER.severe("No active wake lock id #" + id);
            }
        }
        return true;
    }

    private static void acquireLock(Context context, int id, long timeout, String reason) {
        // must be used in synchronized block
        try {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wake:" + reason);
            // Not reference counted, so a single release() frees the lock.
            wl.setReferenceCounted(false);
            // A negative timeout holds the lock until it is released; zero or more lets the system
            // release it after that many milliseconds.
            if (timeout >= 0) {
                wl.acquire(timeout);
            } else {
                wl.acquire();
            }
            wakeLocks.put(id, wl);
        } catch (SecurityException e) {
            /* no permission */
        }
    }

}
