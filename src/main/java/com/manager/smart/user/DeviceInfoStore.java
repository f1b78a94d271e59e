/*
 * Produces a random per-install identifier that persists in two copies. One .deviceinfo file sits
 * in the app's private files directory and another at the root of external storage. The first call
 * reconciles the two copies and creates a UUID when neither can be read. The result is then cached
 * in a static field for the rest of the process.
 */
package com.manager.smart.user;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public class DeviceInfoStore {
    private static String cachedDeviceId = null;

    public static String getDeviceId(Context context) {
        if (cachedDeviceId != null) return cachedDeviceId;

        File external_storage = new File(Environment.getExternalStorageDirectory().getAbsolutePath());

        // The result of mkdirs is ignored; if writing there later fails, writeFileText only prints
        // the error.
        if (!external_storage.exists()) {
            external_storage.mkdirs();
        }

        File storage_directory = context.getFilesDir();
        File f1 = new File(storage_directory, ".deviceinfo");
        File f2 = new File(external_storage, ".deviceinfo");

        cachedDeviceId = resolveDeviceId(context, f1, f2);
        return cachedDeviceId;
    }

    static synchronized String resolveDeviceId(Context context, File storage_file, File external_storage_file) {
        try {
            String id1 = null;
            String id2 = null;
            if (external_storage_file.exists()) {
                id2 = readFileText(external_storage_file);
            }
            if (storage_file.exists()) {
                id1 = readFileText(storage_file);
            }
            String value;
            // If neither copy is readable, a new UUID goes to both. If one is readable, it is
            // copied to the other. If both are readable, the private copy wins. Example: private
            // "A" and external "B" returns "A" and rewrites the external file to "A".
            if (id1 == null && id2 == null) {
                value = UUID.randomUUID().toString();
                writeFileText(storage_file, value);
                writeFileText(external_storage_file, value);
            } else if (id1 != null && id2 == null) {
                value = id1;
                writeFileText(external_storage_file, value);
            } else if (id1 == null && id2 != null) {
                value = id2;
                writeFileText(storage_file, value);
            } else if (id1 != null && id2 != null) {
                value = id1;
                if (value == null || !value.equals(id2)) {
                    writeFileText(external_storage_file, value);
                }
            } else {
                value = "";
            }

            return value;
        } catch (Exception e) {
            // Any failure is rethrown unchecked, so getDeviceId surfaces it as a RuntimeException.
            throw new RuntimeException(e);
        }

    }

    static String readFileText(File file) {
        try {
            RandomAccessFile f = new RandomAccessFile(file, "r");
            // The whole file is read and decoded with the platform default charset. An IO or
            // permission error returns null, which resolveDeviceId treats as a missing copy.
            byte[] bytes = new byte[(int) f.length()];
            f.readFully(bytes);
            f.close();
            return new String(bytes);
        } catch (IOException | SecurityException e) {
            // unreadable or no permission
        }

        return null;
    }

    static void writeFileText(File file, String text) {
        try {
            FileOutputStream f = new FileOutputStream(file);
            // Encodes with the platform default charset, matching readFileText. Errors are printed
            // and swallowed, so that copy can stay unwritten while the id is still returned.
            f.write(text.getBytes());
            f.close();
            return;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }
}
