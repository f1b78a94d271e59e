package com.manager.smart.smb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.manager.smart.util.NetUtils;
import com.sun.net.httpserver.HttpServer;
import com.sylalor.dav.DavResource;
import com.sylalor.dav.DavSession;
import com.sylalor.dav.DavSessionFactory;
import com.sylalor.dav.exception.DavException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import network.HttpReader;

/**
 * The helpers under the network backends: password scrambling, address check, the HTTP
 * pre-check and the WebDAV stand-in, the last two against a small DAV server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteHelpersTest {
    private HttpServer server;
    private String base;
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, String> lastAuth = new ConcurrentHashMap<>();

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            lastAuth.put("auth", auth == null ? "" : auth);
            byte[] body = new byte[0];
            int status;
            if (auth == null) {
                status = 401;
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"dav\"");
                body = "login".getBytes(StandardCharsets.UTF_8);
            } else if (method.equals("PUT")) {
                files.put(path, readAll(exchange.getRequestBody()));
                status = 201;
            } else if (method.equals("MKCOL")) {
                status = 201;
            } else if (method.equals("GET")) {
                byte[] data = files.get(path);
                String range = exchange.getRequestHeaders().getFirst("Range");
                if (data == null) {
                    status = 404;
                } else if (range != null) {
                    int from = Integer.parseInt(range.replace("bytes=", "").replace("-", ""));
                    body = java.util.Arrays.copyOfRange(data, from, data.length);
                    status = 206;
                } else {
                    body = data;
                    status = 200;
                }
            } else if (method.equals("PROPFIND")) {
                StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><d:multistatus xmlns:d=\"DAV:\">");
                xml.append("<d:response><d:href>/dav/</d:href><d:propstat><d:prop><d:resourcetype><d:collection/>"
                        + "</d:resourcetype></d:prop><d:status>HTTP/1.1 200 OK</d:status></d:propstat></d:response>");
                if (!"0".equals(exchange.getRequestHeaders().getFirst("Depth"))) {
                    xml.append("<d:response><d:href>/dav/a%20b.txt</d:href><d:propstat><d:prop><d:resourcetype/>"
                            + "<d:getcontentlength>5</d:getcontentlength>"
                            + "<d:getlastmodified>Tue, 02 Jan 2024 03:04:05 GMT</d:getlastmodified>"
                            + "</d:prop><d:status>HTTP/1.1 200 OK</d:status></d:propstat></d:response>");
                }
                body = xml.append("</d:multistatus>").toString().getBytes(StandardCharsets.UTF_8);
                status = 207;
            } else {
                status = 405;
            }
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            if (body.length > 0) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        int n;
        while ((n = in.read(b)) != -1) {
            out.write(b, 0, n);
        }
        return out.toByteArray();
    }

    @Test
    public void passwordCipherRoundTripsAndDependsOnTheKey() {
        PasswordCipher smb = new PasswordCipher("key one");
        String stored = smb.encrypt("s3cret");
        assertNotEquals("s3cret", stored);
        assertEquals("s3cret", smb.decrypt(stored));
        assertEquals("", new PasswordCipher("key two").decrypt(stored));
        assertEquals("", smb.decrypt(""));
        assertNull(smb.encrypt(null));
    }

    @Test
    public void validAddresses() {
        assertTrue(NetUtils.isValidAddress("192.168.1.20"));
        assertTrue(NetUtils.isValidAddress("fe80::1"));
        assertFalse(NetUtils.isValidAddress("0.0.0.0"));
        assertFalse(NetUtils.isValidAddress("300.1.1.1"));
        assertFalse(NetUtils.isValidAddress("nas.local"));
        assertFalse(NetUtils.isValidAddress(null));
    }

    @Test
    public void httpReaderReturnsAnyAnswerAndNullWithoutOne() throws Exception {
        assertEquals("login", HttpReader.read(base + "/dav/"));
        int port;
        try (java.net.ServerSocket s = new java.net.ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
        assertNull(HttpReader.read("http://127.0.0.1:" + port + "/"));
    }

    @Test
    public void davSessionListsWritesAndReads() throws Exception {
        DavSession session = DavSessionFactory.create("user", "pass", false);
        session.setPreemptiveAuth(true);

        List<DavResource> root = session.propfind(base + "/dav/", 0);
        assertEquals(1, root.size());
        assertTrue(root.get(0).isDirectory());

        List<DavResource> list = session.list(base + "/dav/", 1, false);
        assertEquals(2, list.size());
        DavResource file = list.get(1);
        assertEquals("/dav/a%20b.txt", file.getHref());
        assertFalse(file.isDirectory());
        assertEquals(5, file.getContentLength());
        assertEquals(1704164645000L, file.getLastModified().getTime());
        assertNull(file.getReadOnlyFlag());

        session.mkcol(base + "/dav/new/");
        byte[] data = "hello".getBytes(StandardCharsets.UTF_8);
        session.put(base + "/dav/new/h.txt", new ByteArrayInputStream(data), "text/plain", true, data.length);
        assertArrayEquals(data, readAll(session.get(base + "/dav/new/h.txt")));
        assertArrayEquals("llo".getBytes(StandardCharsets.UTF_8), readAll(session.getWithHeaders(
                base + "/dav/new/h.txt", Collections.singletonMap("Range", "bytes=2-"))));
        assertTrue(lastAuth.get("auth").startsWith("Basic "));

        try {
            session.get(base + "/dav/missing");
            throw new AssertionError("expected a 404");
        } catch (DavException e) {
            assertEquals(404, e.getStatusCode());
        }
    }

    @Test
    public void davSessionAnswersTheChallengeWithoutPreemptiveAuth() throws Exception {
        DavSession session = DavSessionFactory.create("user", "pass", false);
        assertNotNull(session.list(base + "/dav/", 0, true));
        assertTrue(lastAuth.get("auth").startsWith("Basic "));
    }
}
