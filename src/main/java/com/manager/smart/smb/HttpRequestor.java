/*
 * Carries the Dropbox SDK's HTTP traffic over HttpURLConnection. Every request starts in
 * openConnection2, which applies the proxy and timeouts from the shared RequestConfig, SDK SSL
 * settings for HTTPS, the subclass hook and the caller's headers. A GET connects and reads its
 * response at once, while POST and PUT return an Uploader that sets up the request body and
 * connects in its constructor. The caller writes to getBody() and then calls finish() to read the
 * response, or close() or abort() to give up; after any one of these the uploader holds no
 * connection.
 */
package com.manager.smart.smb;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;

import com.manager.smart.storage.FeatureFlags;

/**
 * Performs requests by using Android's underlying {@link HttpURLConnection}.
 */
public class HttpRequestor extends com.dropbox.core.http.HttpRequestor {

    /**
     * Used only for the one-time warning about connections that are not HttpsURLConnection.
     */
    private static final Logger LOG  = Logger.getLogger(HttpRequestor.class.getCanonicalName());

    /**
     * Shared instance with the default config: no proxy and the SDK's default timeouts.
     */
    public static final HttpRequestor DEFAULT = new HttpRequestor(RequestConfig.DEFAULT);

    /**
     * Configuration for making HTTP requests.
     */
    public static final class RequestConfig {
        /**
         * Built from the no-argument Builder, so it takes Proxy.NO_PROXY and the SDK default
         * connect and read timeouts.
         */
        public static final RequestConfig DEFAULT = builder().build();

        private final Proxy proxy;
        /**
         * Milliseconds; both timeouts are cast to int when applied, so only values up to
         * Integer.MAX_VALUE carry over unchanged.
         */
        private final long connectTimeout;
        private final long readTimeout;

        private RequestConfig(Proxy proxy, long connectTimeout, long readTimeout) {
            this.proxy = proxy;
            this.connectTimeout = connectTimeout;
            this.readTimeout = readTimeout;
        }

        public Proxy getProxy() {
            return proxy;
        }

        public long getConnectTimeout() {
            return connectTimeout;
        }

        public long getReadTimeout() {
            return readTimeout;
        }

        public static Builder builder() {
            return new Builder();
        }

        /**
         * Starts from the defaults given by its no-argument constructor; build() copies the
         * current fields into a new RequestConfig.
         */
        public static final class Builder {
            private Proxy proxy;
            private long connectTimeout;
            private long readTimeout;

            private Builder() {
                this(Proxy.NO_PROXY, com.dropbox.core.http.HttpRequestor.DEFAULT_CONNECT_TIMEOUT_MILLIS, com.dropbox.core.http.HttpRequestor.DEFAULT_READ_TIMEOUT_MILLIS);
            }

            private Builder(Proxy proxy, long connectTimeout, long readTimeout) {
                this.proxy = proxy;
                this.connectTimeout = connectTimeout;
                this.readTimeout = readTimeout;
            }

            public RequestConfig build() {
                return new RequestConfig(proxy, connectTimeout, readTimeout);
            }

        }
    }

    private final RequestConfig config;

    public HttpRequestor(RequestConfig config) {
        this.config = config;
    }

    /**
     * Override if you want to configure the {@link HttpURLConnection} after it is created but
     * before it is opened.
     */
    protected void configureConnection(HttpURLConnection conn) throws IOException {
    }

    /**
     * Override if you want to configure the {@link HttpsURLConnection} after it is created but
     * before it is opened.
     */
    @Deprecated
    protected void configureHttps(HttpsURLConnection conn) throws IOException {
    }

    /**
     * Called after the response code of a connection has been read.
     */
    protected void onConnected(HttpURLConnection conn) throws IOException {
    }

    private com.dropbox.core.http.HttpRequestor.Response readResponse(HttpURLConnection conn) throws IOException {
        int responseCode = conn.getResponseCode();
        InputStream in;
        // getInputStream throws for error codes, so codes of 400 and up, and -1 for a reply that
        // is not valid HTTP, read the error stream, which can be null when the server sent no
        // body.
        if (responseCode >= 400 || responseCode == -1) {
            in = conn.getErrorStream();
        } else {
            in = conn.getInputStream();
        }
        // Runs after the body stream is chosen and before the Response is built, so the hook sees
        // a connection whose status is already read.
        onConnected(conn);
        return new com.dropbox.core.http.HttpRequestor.Response(responseCode, in, conn.getHeaderFields());
    }

    @Override
    public com.dropbox.core.http.HttpRequestor.Uploader startPost(String url, Iterable<com.dropbox.core.http.HttpRequestor.Header> headers)
            throws IOException {
        // POST shares startUpload's setup and differs from PUT only in the method name.
        return startUpload(url, headers);
    }

    /**
     * conn is non-null only while the upload is open; finish, close and abort each clear it, so
     * only the first of them acts and finish() after the others throws IllegalStateException.
     */
    private class Uploader extends com.dropbox.core.http.HttpRequestor.Uploader {
        private HttpURLConnection conn;
        private final OutputStream body;

        public Uploader(HttpURLConnection conn) throws IOException {
            this.conn = conn;
            // The body stream must be prepared before connect(), because doOutput and streaming
            // mode cannot be changed once the connection is open.
            this.body = prepareOutput(conn);
            conn.connect();
        }

        @Override
        public OutputStream getBody() {
            return this.body;
        }

        @Override
        public void close() {
            if (conn != null) {
                // Always true here since prepareOutput set doOutput in the constructor; close only
                // closes the body stream and neither reads a response nor disconnects.
                if (conn.getDoOutput()) {
                    try {
                        com.dropbox.core.util.IOUtil.closeQuietly(conn.getOutputStream());
                    } catch (IOException ex) {
                        // Ignore
                    }
                }
                conn = null;
            }
        }

        @Override
        public com.dropbox.core.http.HttpRequestor.Response finish() throws IOException {
            if (conn == null) {
                throw new IllegalStateException("Can't finish().  Uploader already closed.");
            }
            try {
                return readResponse(conn);
            } finally {
                // Cleared in finally, so an IOException while reading still leaves the uploader
                // closed.
                conn = null;
            }
        }

        @Override
        public void abort() {
            // Drops the connection without reading a response (the SDK 3.x uploader contract).
            if (conn != null) {
                conn.disconnect();
                conn = null;
            }
        }
    }

    @Override
    public com.dropbox.core.http.HttpRequestor.Response doGet(String url, Iterable<com.dropbox.core.http.HttpRequestor.Header> headers)
            throws IOException {
        // A GET sends no body, so the connection is opened and its response read within this one
        // call.
        HttpURLConnection conn = openConnection2(url, headers);
        conn.setRequestMethod("GET");
        conn.connect();
        return readResponse(conn);
    }

    @Override
    public com.dropbox.core.http.HttpRequestor.Uploader startPut(String url, Iterable<com.dropbox.core.http.HttpRequestor.Header> headers)
            throws IOException {
        HttpURLConnection conn = openConnection2(url, headers);
        conn.setRequestMethod("PUT");
        return new Uploader(conn);
    }

    public Uploader startUpload(String url, Iterable<com.dropbox.core.http.HttpRequestor.Header> headers)
            throws IOException {

        HttpURLConnection conn = openConnection2(url, headers);
        conn.setRequestMethod("POST");
        return new Uploader(conn);
    }

    /**
     * Every uploader goes through here: doOutput is switched on, caching off, and the returned
     * stream becomes the request body.
     */
    private static OutputStream prepareOutput(HttpURLConnection conn) throws IOException {
        conn.setDoOutput(true);
        if (FeatureFlags.supportsChunkedStreaming()) {
            // When the flag allows, the body is sent in 262,144-byte chunks instead of being
            // buffered whole to work out a Content-Length.
            conn.setChunkedStreamingMode(256 * 1024);
        }
        conn.setUseCaches(false);
        return conn.getOutputStream();
    }

    private HttpURLConnection openConnection2(String url, Iterable<com.dropbox.core.http.HttpRequestor.Header> headers)
            throws IOException {

        // The proxy from the config is used for every connection; with the default Proxy.NO_PROXY
        // the connection is direct.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection(config.getProxy());
        conn.setConnectTimeout((int) config.getConnectTimeout());
        conn.setReadTimeout((int) config.getReadTimeout());

        conn.setUseCaches(false);
        conn.setAllowUserInteraction(false);

        // HTTPS connections get the SDK's SSL configuration and then the configureHttps hook; any
        // other connection type, including plain http, triggers the warning instead.
        if (conn instanceof HttpsURLConnection) {
            HttpsURLConnection https = (HttpsURLConnection) conn;
            com.dropbox.core.http.SSLConfig.apply(https);
            configureHttps(https);
        } else {
            warnPinningDisabled();
        }

        // Runs after SSL setup and before the caller's headers are added, so those headers are
        // applied on top of whatever the hook set.
        configureConnection(conn);

        for (com.dropbox.core.http.HttpRequestor.Header h : headers) {
            // addRequestProperty appends rather than replaces, so a key repeated in headers is
            // sent with each value.
            conn.addRequestProperty(h.getKey(), h.getValue());
        }
        return conn;
    }

    /**
     * Set on the first warning so later non-HTTPS connections log nothing; volatile so other
     * threads see the change.
     */
    private static volatile boolean warned = false;

    private static void warnPinningDisabled() {
        if (warned) return;
        warned = true;

        LOG.warning("Certificate pinning disabled for HTTPS connections. This is likely " +
                "because your JRE does not return javax.net.ssl.HttpsURLConnection objects " +
                "for https network connections. Be aware your app may be prone to man-in-the-middle " +
                "attacks without proper SSL certificate validation. If you are using Google App " +
                "Engine, please configure DbxRequestConfig to use GoogleAppEngineRequestor.");
    }
}
