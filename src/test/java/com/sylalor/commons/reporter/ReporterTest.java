package com.sylalor.commons.reporter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReporterTest {
    private HttpServer server;
    private final BlockingQueue<JSONObject> received = new LinkedBlockingQueue<JSONObject>();
    private Reporter reporter;

    @Before
    public void startReceiver() throws IOException {
        // Port 0 takes a free port; a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/reports", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                in.transferTo(body);
                received.add(new JSONObject(body.toString("UTF-8")));
            } catch (Exception e) {
                // A handler may throw only IOException. When parsing fails nothing is queued, so
                // the test's poll gives null.
                throw new IOException(e);
            }
            // 204 with length -1 sends no response body.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        // Points the reporter at the local receiver. The package and version code given here come
        // back in the report's packageInfo.
        reporter = Reporter.create("com.example.app", 7, "1.7", "release",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/reports");
    }

    @After
    public void stopReceiver() {
        server.stop(0);
    }

    @Test
    public void aCallersChainReachesTheEndpointAsJson() throws Exception {
        reporter.newBuilder().message("ANALYSIS2:").exception(new IOException("disk gone"))
                .data("location:sdcard").send();

        // The report may arrive after send returns. poll waits up to 10 s and gives null on
        // timeout.
        JSONObject report = received.poll(10, TimeUnit.SECONDS);
        JSONObject event = report.getJSONObject("event");
        assertEquals("ANALYSIS2:", event.getString("name"));
        // A message set without a level is sent as DEBUG.
        assertEquals("DEBUG", event.getString("type"));
        JSONObject param = event.getJSONObject("param");
        assertEquals("java.io.IOException", param.getString("class"));
        assertEquals("disk gone", param.getString("message"));
        assertEquals("location:sdcard", param.getString("param"));
        assertEquals("com.example.app", report.getJSONObject("packageInfo").getString("packageName"));
        assertEquals(7, report.getJSONObject("packageInfo").getInt("versionCode"));
        assertTrue(report.getJSONObject("build").has("sdk"));
    }

    @Test
    public void levelWordsAndDetailsLandInTheirFields() throws Exception {
        reporter.newBuilder().nonFatal().title("DOCUMENT FILE CANREAD").detail("files : 3").extra("loc:x").send();

        JSONObject event = received.poll(10, TimeUnit.SECONDS).getJSONObject("event");
        // nonFatal is sent as ERROR. title, detail and extra go to name, content and param.
        assertEquals("ERROR", event.getString("type"));
        assertEquals("DOCUMENT FILE CANREAD", event.getString("name"));
        assertEquals("files : 3", event.getString("content"));
        assertEquals("loc:x", event.getString("param"));
    }

    @Test
    public void onceSendsANamedReportOnce() throws Exception {
        reporter.newBuilder().once().debug("UNEXPECTED SDCARD AVAILABLE").setParam("first").send();
        // Same name with once(): this second report is not sent.
        reporter.newBuilder().once().debug("UNEXPECTED SDCARD AVAILABLE").setParam("second").send();
        reporter.newBuilder().debug("AFTER").send();

        // Only the first of the two once() reports arrives, and the next report is "AFTER".
        assertEquals("first", received.poll(10, TimeUnit.SECONDS).getJSONObject("event").getString("param"));
        assertEquals("AFTER", received.poll(10, TimeUnit.SECONDS).getJSONObject("event").getString("name"));
        // The short wait confirms that no further report, such as the second once() one, comes
        // later.
        assertNull(received.poll(200, TimeUnit.MILLISECONDS));
    }

    @Test
    public void theApplicationInitialisesTheDefaultReporterWithItsPackage() throws Exception {
        // Under Robolectric the application has already initialised the default reporter with the
        // app's own package name.
        assertEquals("com.smart.file.manager.commander",
                Reporter.getDefault().newBuilder().packageInfo().getString("packageName"));
    }
}
