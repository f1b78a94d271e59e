/*
 * Checks for an su binary in common directories and runs one shell command through su within a
 * time limit. execSuCommand writes the command and an exit to su's stdin, waits for the process on
 * a ProcessWaiter thread, and returns su's stdout stream only when su ended in time with exit code
 * 0 and an acceptable first stderr line; every other path returns null.
 */
package com.manager.smart.util;

import com.manager.smart.AppLogger;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RootUtil {

    private static final Logger LOG = AppLogger.getLogger(RootUtil.class);

    static final String[] BINARY_DIRS = {"/data/bin/", "/system/bin/", "/system/xbin/", "/sbin/", "/data/local/xbin/", "/data/local/bin/", "/system/sd/xbin/", "/system/bin/failsafe/", "/data/local/"};

    public static boolean isRooted() {
        boolean yes = false;
        for (String dir : BINARY_DIRS) {
            // Only file existence is tested; the first directory holding su answers true.
            if (new File(dir + "su").exists()) {
                yes = true;
                break;
            }
        }
        return yes;
    }

    private static boolean containsPlusSign(String result) {
        // True when the line holds any '+' character, e.g. "+ done".
        Pattern pattern = Pattern.compile("[+]");

        Matcher matcher = pattern.matcher(result);
        return matcher.find();
    }

    public static InputStream execSuCommand(String command, long timeout) {

        Process process = null;
        BufferedReader errReader = null;
        InputStream inputStream = null;
        try {
            process = Runtime.getRuntime().exec("su");

            DataOutputStream os = new DataOutputStream(process.getOutputStream());
            os.writeBytes(command + "\n");
            // exit makes su end after the command, and closing stdin marks the end of input so the
            // process can finish.
            os.writeBytes("exit\n");
            os.flush();
            os.close();
            inputStream = process.getInputStream();
            errReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));

            ProcessWaiter pw = new ProcessWaiter(process);
            pw.start();

            try {
                // timeout is in milliseconds, and 0 makes join wait without limit; exitCode stays
                // null unless waitFor returned, i.e. su was still running when the wait ended.
                pw.join(timeout);
                if (pw.exitCode != null) {
                    // su has ended, so stderr holds all that it wrote.
                    String errLine = errReader.readLine();
                    // Accepted only with exit code 0 and a first stderr line that is absent, empty
                    // or holds '+'; e.g. exit 0 with stderr "permission denied" still returns
                    // null.
                    if (pw.exitCode != 0 || !("".equals(errLine) || errLine == null || containsPlusSign(errLine))) {
                        LOG.severe("ROOT CMD : " + command + ", ERROR : " + errLine);
                        return null;
                    }
                    // The stdout stream is returned open; this method never closes it.
                    return inputStream;
                } else {
                    return null;
                }
            } catch (InterruptedException ie) {
                // Stops the waiter and restores the interrupt flag for the caller.
                pw.interrupt();
                Thread.currentThread().interrupt();
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // stderr is closed on every path, including the early returns.
            if (errReader != null) {
                try {
                    errReader.close();
                } catch (IOException e) {

                }
            }
        }
        return null;
    }

    private static class ProcessWaiter extends Thread {
        private final Process process;
        /**
         * Null until waitFor returns.
         */
        private Integer exitCode;

        private ProcessWaiter(Process process) {
            this.process = process;
        }

        public void run() {
            try {
                exitCode = process.waitFor();
            } catch (InterruptedException ignore) {
            }
        }
    }
}
