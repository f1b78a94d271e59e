package com.manager.smart.smb;

import com.manager.smart.util.RootUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Reaches system folders and files the app cannot read, through su on a rooted device
 * (LocalManager.isFlagSet): lists a folder with stat, and copies a file to a place the app can
 * read.
 */
public class SafHelper {
    private static final long TIMEOUT = 10000;

    /**
     * The entries of the folder as seen by root, or null when su gives no answer. Every entry is
     * readable (through prepareReadableCopy) and not writable.
     */
    public static ArrayList<LocalFileInfo> listFiles(LocalFileHelper helper, StoragePath root, String path) {
        String dir = "/".equals(path) ? "" : quote(path);
        // mode in hex, size, mtime in seconds, name; globs that match nothing are dropped by 2>/dev/null
        String command = "stat -c '%f|%s|%Y|%n' " + dir + "/* " + dir + "/.[!.]* " + dir + "/..?* 2>/dev/null; true";
        InputStream in = RootUtil.execSuCommand(command, TIMEOUT);
        if (in == null) {
            return null;
        }
        ArrayList<LocalFileInfo> result = new ArrayList<LocalFileInfo>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                // The limit of 4 keeps a name that contains "|" whole in the last field.
                String[] fields = line.split("\\|", 4);
                if (fields.length != 4) {
                    continue;
                }
                try {
                    // The mode is hex. "41ed" & 0xF000 = 0x4000, a folder, while "81a4" gives
                    // 0x8000, a regular file. A line that fails to parse is skipped.
                    int mode = Integer.parseInt(fields[0], 16);
                    long size = Long.parseLong(fields[1]);
                    // stat gives seconds, and the value is kept in milliseconds.
                    long lastModified = Long.parseLong(fields[2]) * 1000L;
                    int type = mode & 0xF000;
                    boolean directory = type == 0x4000;
                    boolean symlink = type == 0xA000;
                    if (symlink) {
                        // a link counts as a folder when its target is one
                        directory = new File(fields[3]).isDirectory();
                    }
                    result.add(new LocalFileInfo(helper, new File(fields[3]), root, directory, symlink, true, false,
                            size, lastModified));
                } catch (NumberFormatException ignore) {
                }
            }
        } catch (IOException e) {
            return null;
        } finally {
            try {
                reader.close();
            } catch (IOException ignore) {
            }
        }
        return result;
    }

    /**
     * Copies src to dst through su and makes the copy readable; true when dst then holds size
     * bytes.
     */
    public static boolean prepareReadableCopy(String src, String dst, long size) {
        // The target folder is made by the app, not by su, before the copy.
        File target = new File(dst);
        File parent = target.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        // chmod 666 lets the app read the copy that su wrote. Because of &&, it runs only when cat
        // succeeded.
        String command = "cat " + quote(src) + " > " + quote(dst) + " && chmod 666 " + quote(dst);
        InputStream in = RootUtil.execSuCommand(command, TIMEOUT);
        if (in == null) {
            return false;
        }
        try {
            // Nothing is read from su's output. Only the result on disk counts.
            in.close();
        } catch (IOException ignore) {
        }
        // Equal length is the only check that the copy is complete.
        return target.exists() && target.length() == size;
    }

    private static String quote(String path) {
        // Single quotes stop the shell from expanding anything. An inner quote becomes '\'' so
        // that it's turns into 'it'\''s'.
        return "'" + path.replace("'", "'\\''") + "'";
    }
}
