package com.manager.smart.config;

/**
 * What the device can afford for thumbnails.
 */
public class DeviceProfile {

    /**
     * Full-colour (ARGB_8888) thumbnails take twice the memory of RGB_565; they are used when the
     * process may grow to at least 128 MB.
     */
    public static boolean prefersArgb8888() {
        // maxMemory is the heap limit of the process; 128 MB is 134217728 bytes.
        return Runtime.getRuntime().maxMemory() >= 128L * 1024 * 1024;
    }
}
