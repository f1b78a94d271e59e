package com.manager.smart.appinfo;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;

/**
 * App labels kept between runs, keyed by package name, so a list of apps need not ask the package
 * manager for every label again. An entry counts only for the lastUpdateTime it was stored with
 * (AppInfo.loadLabel checks it). One line per app in a file of the app's files dir:
 * package, lastUpdateTime and label, separated by tabs.
 */
public class LabelCache {
    private static final String FILE_NAME = "app_labels";

    public static class CacheEntry {
        private final long lastUpdateTime;
        private final String label;

        CacheEntry(long lastUpdateTime, String label) {
            this.lastUpdateTime = lastUpdateTime;
            this.label = label;
        }

        public long getLastUpdateTime() {
            return lastUpdateTime;
        }

        public String getLabel() {
            return label;
        }
    }

    /**
     * The stored entries; empty when nothing was stored yet or the file cannot be read.
     */
    static HashMap<String, CacheEntry> load(Context context) {
        HashMap<String, CacheEntry> cache = new HashMap<String, CacheEntry>();
        File file = new File(context.getFilesDir(), FILE_NAME);
        if (!file.exists()) {
            return cache;
        }
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                // The limit of 3 keeps the whole label even if it contains a tab; lines with fewer
                // fields are skipped.
                String[] fields = line.split("\t", 3);
                if (fields.length == 3) {
                    try {
                        // A line whose time is not a number is skipped. When a package appears
                        // twice, the later line wins.
                        cache.put(fields[0], new CacheEntry(Long.parseLong(fields[1]), fields[2]));
                    } catch (NumberFormatException ignore) {
                    }
                }
            }
        } catch (IOException ignore) {
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignore) {
                }
            }
        }
        // If reading fails partway, the entries read so far are still returned.
        return cache;
    }

    /**
     * Replaces the stored entries with the labels of the given apps.
     */
    static void save(Context context, List<AppInfo> apps) {
        Writer writer = null;
        try {
            // Opening the file truncates it, so the stored entries are replaced wholesale. A write
            // that fails partway leaves a partial file, and load reads whatever lines it can.
            writer = new OutputStreamWriter(new FileOutputStream(new File(context.getFilesDir(), FILE_NAME)), StandardCharsets.UTF_8);
            for (AppInfo app : apps) {
                String label = app.getLabel();
                // Apps without a label are not stored, and their next lookup goes back to the
                // package manager.
                if (label == null) {
                    continue;
                }
                // tabs and line breaks would break the line format
                label = label.replace('\t', ' ').replace('\n', ' ').replace('\r', ' ');
                writer.write(app.getPackageName() + "\t" + app.getLastUpdateTime() + "\t" + label + "\n");
            }
        } catch (IOException ignore) {
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ignore) {
                }
            }
        }
    }
}
