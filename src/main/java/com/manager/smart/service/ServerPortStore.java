/*
 * Keeps two server ports in the private "ServerPrefs" preferences. The main port is stored and
 * read back as is. The media port is checked on each read and replaced with a free port when it is
 * unset or taken.
 */
package com.manager.smart.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.manager.smart.util.AppUtils;

public class ServerPortStore {
    public static int getSavedPort(Context context) {
        SharedPreferences pref = context.getSharedPreferences("ServerPrefs", Context.MODE_PRIVATE);
        // Returns -1 when no port has been saved.
        return pref.getInt("port", -1);
    }

    public static void savePort(Context context, int port) {
        SharedPreferences pref = context.getSharedPreferences("ServerPrefs", Context.MODE_PRIVATE);
        // commit() writes synchronously, so the port is on disk when this returns.
        pref.edit().putInt("port", port).commit();
    }

    public static int getMediaPort(Context context) {
        SharedPreferences pref = context.getSharedPreferences("ServerPrefs", Context.MODE_PRIVATE);
        int port = pref.getInt("media_port", -1);
        // Reuses the stored port while it is still available; otherwise a fresh free port is found
        // and saved.
        if (port < 0 || !AppUtils.isPortAvailable(port)) {
            port = AppUtils.findFreePort();
            saveMediaPort(context, port);
        }
        return port;
    }

    public static void saveMediaPort(Context context, int port) {
        SharedPreferences pref = context.getSharedPreferences("ServerPrefs", Context.MODE_PRIVATE);
        pref.edit().putInt("media_port", port).commit();
    }
}
