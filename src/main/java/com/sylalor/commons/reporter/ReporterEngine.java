/*
 * Queues JSON reports and posts them one by one from a daemon thread as UTF-8 JSON to a fixed
 * endpoint; it also builds the JSON parts of a report: device build info, package info and
 * throwables whose stacks pass a package-prefix filter. submit may be called before start, because
 * the queue holds reports until the sender takes them. Failed sends are only logged, and no report
 * is retried.
 */
package com.sylalor.commons.reporter;

import android.os.Build;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the reports that ReportBuilder makes to the endpoint, one at a time on a sender thread, as JSON POSTs.
 */
public class ReporterEngine {
    private static final Logger logger = Logger.getLogger("snmcommons.ReporterEngine");
    private final String packageName;
    private final int versionCode;
    private final String version;
    private final String buildType;
    private final URI endpoint;
    /**
     * Prefixes added through addPackageFilter decide which frames formatThrowable keeps.
     */
    private final StackTraceFilter filter = new StackTraceFilter();
    /**
     * Unbounded, so submit never blocks or fails for lack of room; reports simply accumulate while
     * no sender is taking them.
     */
    private final BlockingQueue<JSONObject> queue = new LinkedBlockingQueue<JSONObject>();
    /**
     * Null until setThreadNameProvider is called.
     */
    ThreadNameProvider threadNameProvider;

    /** Names the thread a report comes from; subclasses may fold names together. */
    public static class ThreadNameProvider {
        public String provide(String threadName) {
            return threadName;
        }
    }

    public ReporterEngine(String packageName, int versionCode, String version, String buildType, URI endpoint) {
        this.packageName = packageName;
        this.versionCode = versionCode;
        this.version = version;
        this.buildType = buildType;
        this.endpoint = endpoint;
    }

    public void addPackageFilter(String prefix) {
        filter.addPrefix(prefix);
    }

    public void setThreadNameProvider(ThreadNameProvider provider) {
        this.threadNameProvider = provider;
    }

    /** Starts the sender thread; reports submitted before it are kept in the queue. */
    public void start() {
        Thread sender = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        // take blocks until a report is queued; post catches its own exceptions,
                        // so only an interrupt ends this loop.
                        post(queue.take());
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "ReporterEngine");
        // As a daemon, the sender does not keep the process alive; reports still queued when the
        // process exits are not sent.
        sender.setDaemon(true);
        sender.start();
    }

    public void submit(JSONObject report) {
        queue.add(report);
    }

    private void post(JSONObject report) {
        // With no endpoint each report is still taken from the queue and dropped, so the queue
        // keeps draining.
        if (endpoint == null) {
            return;
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) endpoint.toURL().openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // Connect and read each wait up to 15 s, so one stalled server holds up every report
            // queued behind it.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            out.write(report.toString().getBytes("UTF-8"));
            out.close();
            int code = connection.getResponseCode();
            // Only 2xx passes: 204 / 100 = 2, while 503 / 100 = 5 is logged as refused and the
            // report is not resent.
            if (code / 100 != 2) {
                logger.warning("Report refused: HTTP " + code);
            }
            connection.disconnect();
        } catch (Exception e) {
            logger.log(Level.WARNING, "Report not sent", e);
        }
    }

    public static JSONObject buildInfo() throws JSONException {
        JSONObject build = new JSONObject();
        build.put("manufacturer", Build.MANUFACTURER);
        build.put("model", Build.MODEL);
        build.put("device", Build.DEVICE);
        build.put("sdk", Build.VERSION.SDK_INT);
        build.put("release", Build.VERSION.RELEASE);
        return build;
    }

    public JSONObject packageInfo() throws JSONException {
        JSONObject info = new JSONObject();
        info.put("packageName", packageName);
        info.put("versionCode", versionCode);
        info.put("version", version);
        info.put("buildType", buildType);
        return info;
    }

    /**
     * The throwable as JSON: class, message, the stack kept by the package filter (null marks skipped frames)
     * and, when withCause, its causes. stackMode 1 is a stack recorded by withStackTrace: its message is left out.
     */
    public Object formatThrowable(Throwable throwable, int stackMode, Object param, boolean withCause) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("class", throwable.getClass().getName());
        // Only mode 0 writes the message; every other mode, not just 1, leaves it out.
        if (stackMode == 0) {
            ReportBuilder.putOrNull(json, "message", throwable.getMessage());
        }
        JSONArray stack = new JSONArray();
        for (StackTraceElement element : filter.filter(throwable.getStackTrace())) {
            // Frames the filter replaced with null are written as the string "...".
            stack.put(element == null ? "..." : element.toString());
        }
        json.put("stack", stack);
        ReportBuilder.putOrNull(json, "param", param);
        Throwable cause = throwable.getCause();
        // The cause != throwable check stops a throwable that names itself as its cause; each
        // cause is formatted with mode 0 and no param, so its message is kept.
        if (withCause && cause != null && cause != throwable) {
            json.put("cause", formatThrowable(cause, 0, null, true));
        }
        return json;
    }
}
