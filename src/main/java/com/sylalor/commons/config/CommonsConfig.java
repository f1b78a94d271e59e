/*
 * Routes java.util.logging to Logcat: configure removes every handler of the root logger and
 * installs one that writes each record under a single tag, prefixed with the tail of its logger
 * name. Levels fall into four Logcat priorities, and an attached throwable is appended as stack
 * text.
 */
package com.sylalor.commons.config;

import android.util.Log;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Sends java.util.logging to Logcat under one tag, each line led by the (shortened) logger name.
 */
public class CommonsConfig {

    public static void configure(String tag, int maxTagLength, int maxNameLength) {
        // A tag longer than maxTagLength keeps only its first maxTagLength characters.
        final String logTag = tag.length() > maxTagLength ? tag.substring(0, maxTagLength) : tag;
        final int nameLength = maxNameLength;
        Logger root = LogManager.getLogManager().getLogger("");
        // Because every existing handler is removed first, calling configure again leaves only the
        // newest handler, and records are not also printed by earlier handlers.
        for (Handler handler : root.getHandlers()) {
            root.removeHandler(handler);
        }
        root.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                String name = record.getLoggerName() == null ? "" : record.getLoggerName();
                // Keeps the end of the name, where the class is: "snmcommons.ReporterEngine" (25
                // chars) with nameLength 14 becomes substring(11), "ReporterEngine".
                if (name.length() > nameLength) {
                    name = name.substring(name.length() - nameLength);
                }
                int level = record.getLevel().intValue();
                // Levels round down into bands: anything from WARNING (900) up to just below
                // SEVERE (1000) is WARN, and CONFIG (700) or finer falls below INFO (800) and
                // becomes DEBUG.
                int priority = level >= Level.SEVERE.intValue() ? Log.ERROR
                        : level >= Level.WARNING.intValue() ? Log.WARN
                        : level >= Level.INFO.intValue() ? Log.INFO : Log.DEBUG;
                String message = name + ": " + record.getMessage();
                if (record.getThrown() != null) {
                    message += "\n" + Log.getStackTraceString(record.getThrown());
                }
                Log.println(priority, logTag, message);
            }

            // Log.println writes each line at once, so there is nothing to flush or release.
            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }
}
