/*
 * Runs an embedded NanoHTTPD server that streams files from a list of acquired FileSystem
 * sessions. A request path of the form /type/index/path is turned into a storage URI, matched to a
 * registered session by location and index, and the file found there is sent whole or as a byte
 * range. Conditional requests are answered using If-Range and If-None-Match against a hash-based
 * ETag. Sessions are acquired when added and released by closeSessions, with the synchronized
 * methods guarding the shared list, while a custom async runner reports the running connection
 * count to an optional listener.
 */
package com.manager.smart.service;

import android.net.Uri;
import android.text.TextUtils;

import fi.iki.elonen.NanoHTTPD;

import com.manager.smart.AppLogger;
import com.manager.smart.StorageLocation2;
import com.manager.smart.cache.StorageUri;
import com.manager.smart.error.StorageException;
import com.manager.smart.smb.FileItem;
import com.manager.smart.smb.FileSystem;
import com.manager.smart.smb.PathUtils;
import com.sylalor.commons.reporter.Reporter;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Serves files of the registered file systems over HTTP, with range and ETag support.
 */
public class MediaHttpHandler extends NanoHTTPD {
    private static final Logger log = AppLogger.getLogger(MediaHttpHandler.class);

    final boolean started;

    /**
     * Every entry here has had acquire called on it, and closeSessions releases each one.
     */
    List<FileSystem> sessions;
    /**
     * Makes closeSessions take effect once; later calls return without releasing anything.
     */
    boolean stopped;

    /**
     * May be null; SessionListener checks it before each callback.
     */
    ConnectionCountListener listener;

    /**
     * Builds the request path that serveRequest later resolves, for example label "smb", index 0
     * and path "/music/a.mp3" give "/smb/0/music/a.mp3". The item path is appended right after the
     * index, so it needs its own leading slash to keep the segments apart.
     */
    public static String toFilePath(FileItem item) {
        StringBuilder b = new StringBuilder();
        b.append("/");
        b.append(item.getLocation().getLabel());
        b.append("/");
        b.append(item.getLocationIndex());
        b.append(item.getPath());

        return b.toString();
    }

    public static String parseHttpUri(String uri) {
        if (uri == null) return null;

        int index = uri.indexOf("/");
        if (index < 0) return null;

        String storageType = uri.substring(0, index);
        int index2 = uri.indexOf("/", index + 1);
        String storageIndex;
        String path;
        if (index2 < 0) {
            storageIndex = uri.substring(index + 1);
            path = "/";
        } else {
            storageIndex = uri.substring(index + 1, index2);
            path = uri.substring(index2);
        }
        try {
            // The parsed value is discarded; this only rejects non-numeric indexes, and the
            // authority keeps the original text.
            Integer.parseInt(storageIndex);
        } catch (NumberFormatException e) {
            return null;
        }
        Uri.Builder b = new Uri.Builder();
        b.scheme(storageType);
        b.authority(storageIndex);
        b.path(path);
        return b.build().toString();
    }

    /**
     * The given session must be non-null because it is acquired at once, and the runner is
     * installed here so that connection counting covers every client.
     */
    public MediaHttpHandler(FileSystem session, int port, ConnectionCountListener connListener) {
        super(port);

        this.started = true;
        this.sessions = new ArrayList<FileSystem>();
        session.acquire();
        this.sessions.add(session);
        this.stopped = false;
        this.listener = connListener;
        setAsyncRunner(new SessionListener());
    }

    public synchronized void closeSessions() {
        if (stopped) return;
        for (FileSystem s : sessions) {
            s.release();
        }
        sessions.clear();
        stopped = true;
    }

    public synchronized void addSession(FileSystem session) {
        // Only the very same instance is skipped; a different session for the same location and
        // index is still acquired and added, but findSession returns the earlier one.
        if (findSession(session.getLocation(), session.getIndex()) == session) return;
        session.acquire();
        sessions.add(session);
    }

    /**
     * Locations are compared by reference, and the first matching entry in insertion order wins.
     */
    public synchronized FileSystem findSession(StorageLocation2 storage, int index) {
        for (FileSystem fs: sessions) {
            if (fs.getLocation() == storage && fs.getIndex() == index) {
                return fs;
            }
        }
        return null;
    }

    /**
     * Strips the leading slash, converts the rest with parseHttpUri and builds a StorageUri from
     * it. Each failure, including an IllegalArgumentException from parsing, is reported under its
     * own tag and yields null.
     */
    public StorageUri resolveFile(String file) {
        StorageUri location = null;

        try {
            if (!TextUtils.isEmpty(file) && file.length() > 0 && file.startsWith("/")) {
                String uriString = parseHttpUri(file.substring(1));
                if (uriString == null) {
                    Reporter.newReport().builder().tag("INVALID URI 1").detail((Object) ("" + file)).send();
                } else {
                    location = StorageUri.fromUri(Uri.parse(uriString));
                }
            } else {
                Reporter.newReport().builder().tag("INVALID URI 2").detail((Object) ("" + file)).send();
            }
        } catch (IllegalArgumentException e) {
            Reporter.newReport().builder().tag("INVALID URI 3").detail((Object) ("" + file)).send();
        }
        return location;
    }

    // Handles every incoming HTTP request
    @Override
    public Response serve(IHTTPSession session) {
        // NanoHTTPD stores header names in lower case, which is why buildResponse looks up
        // "range", "if-range" and "if-none-match" that way.
        Map<String, String> params = session.getHeaders();
        session.getMethod();
        String uri = session.getUri();

        return (serveRequest(
                Collections.unmodifiableMap(params),
                session, uri));
    }

    private Response serveRequest(Map<String, String> header,
                               IHTTPSession request,
                               String uri) {
        uri = uri.trim();

        // drop the query string
        if (uri.indexOf('?') >= 0) {
            // Without this the query text would become part of the storage path.
            uri = uri.substring(0, uri.indexOf('?'));
        }

        // Both an unparsable URI and an unknown session get a 500 rather than a 404.
        StorageUri location = resolveFile(uri);
        if (location == null) {
            return internalError("Internal Error : Invalid URI");
        }

        FileSystem session = findSession(location.getStorageType(), location.getIndex());
        if (session == null) {
            return internalError("Internal Error : Invalid URI");
        }

        String fileUri = location.getPath();
        if (TextUtils.isEmpty(fileUri)) {
            Reporter.newReport().builder().message("HTTP SERVER EMPTY PATH").detail((Object) ("uri:" + uri)).send();
            return notFound(); 
        }

        // A path that is not normalized is reported, yet it is still served after normalizing.
        if (!PathUtils.isNormalizedPath(fileUri)) {
            Reporter.newReport().builder().message("HTTP SERVER NOT NORMALIZED PATH").detail((Object) ("uri:" + uri)).send();
            fileUri = PathUtils.normalizePath(fileUri);
        }

        FileItem file;
        try {
            file = session.getFile(fileUri);
        } catch (StorageException e) {
            return internalError("Internal Error : " + e.getMessage());
        }

        if (file == null || !file.exists()) {
            return notFound();

        // Directory listing
        } else if (file.isDirectory()) {
            return forbidden("No directory listing.");

        // File
        } else {
            String mimetype = file.getMimeType();
            Response response = buildResponse(session, uri, header, file, mimetype);
            if (response != null) return response;
        }

        // response is null
        return notFound();
    }

    /**
     * The ETag is the hex of the hash of path, modification time and size joined as text, so it
     * changes when any of the three changes. Exactly one branch below picks the status, and a
     * StorageException from opening the stream becomes a 403.
     */
    Response buildResponse(FileSystem session, String uri, Map<String, String> header,
                        FileItem file, String mime) {
        Response res;
        try {
            // Calculate etag
            String etag = Integer.toHexString((file.getPath() + file.getLastModified() + file.getSize()).hashCode());

            // Support (simple) skipping:
            long startFrom = 0;
            long endAt = -1;
            // "bytes=100-199" gives start 100 and end 199. With "bytes=100-", the start is stored
            // before the empty end fails to parse, so start stays 100 and end stays -1. With
            // "bytes=-500" the dash is at index 0, so the start stays 0.
            String range = header.get("range");
            if (range != null) {
                if (range.startsWith("bytes=")) {
                    range = range.substring("bytes=".length());
                    int minus = range.indexOf('-');
                    try {
                        if (minus > 0) {
                            startFrom = Long.parseLong(range.substring(0, minus));
                            endAt = Long.parseLong(range.substring(minus + 1));
                        }
                    } catch (NumberFormatException ignored) {
                    }
                }
            }

            // Change return code and add Content-Range header when skipping is
            // requested

            String ifRange = header.get("if-range");

            // If-Range is compared only with the ETag; an absent header counts as a match.
            boolean headerIfRangeMissingOrMatching = ifRange == null || etag.equals(ifRange);
            String ifNoneMatch = header.get("if-none-match");
            boolean headerIfNoneMatchPresentAndMatching =
                    ifNoneMatch != null && ("*".equals(ifNoneMatch) || ifNoneMatch.equals(etag));

            long fileLen = file.getSize();
            // A partial response needs a range whose start lies inside the file, but a matching
            // If-None-Match still wins with a 304.
            if ((headerIfRangeMissingOrMatching) && (range != null) && (startFrom >= 0L) && (startFrom < fileLen)) {
                if (headerIfNoneMatchPresentAndMatching) {
                    res = newResponse(Response.Status.NOT_MODIFIED, mime, "");
                    res.addHeader("ETag", etag);
                } else {

                    if (endAt < 0L) {
                        // An open end runs to the last byte, for example a 1000-byte file with
                        // "bytes=100-" gives end 999, length 900 and "bytes 100-999/1000".
                        endAt = fileLen - 1L;
                    }
                    long newLen = endAt - startFrom + 1L;
                    if (newLen < 0L) {
                        newLen = 0L;
                    }

                    InputStream fis = session.openInputStream(file, startFrom);
                    res = newFixedLengthResponse(Response.Status.PARTIAL_CONTENT, mime, fis, newLen);
                    res.addHeader("Accept-Ranges", "bytes");
                    res.addHeader("Content-Length", "" + newLen);
                    res.addHeader("Content-Range", "bytes " + startFrom + "-" + endAt + "/" + fileLen);
                    res.addHeader("ETag", etag);
                }
            } else if (headerIfRangeMissingOrMatching && range != null && startFrom >= fileLen) {
                res = newResponse(Response.Status.RANGE_NOT_SATISFIABLE, "text/plain", "");
                res.addHeader("Content-Range", "bytes */" + fileLen);
                res.addHeader("ETag", etag);
                log.fine("HTTP response : Range not satisfiable");
            } else if (range == null && headerIfNoneMatchPresentAndMatching) {
                res = newResponse(Response.Status.NOT_MODIFIED, mime, "");
                res.addHeader("ETag", etag);
                log.fine("HTTP response : Not modified");
            } else if (!headerIfRangeMissingOrMatching && headerIfNoneMatchPresentAndMatching) {
                res = newResponse(Response.Status.NOT_MODIFIED, mime, "");
                res.addHeader("ETag", etag);
                log.fine("HTTP response : Not modified");
            } else {
                // The fallback sends the whole file with 200, including a range whose If-Range did
                // not match.
                InputStream fis = session.openInputStream(file, 0);
                res = newFixedLengthResponse(Response.Status.OK, mime, fis, file.getSize());
                res.addHeader("Accept-Ranges", "bytes");
                res.addHeader("Content-Length", "" + fileLen);
                res.addHeader("ETag", etag);
            }

            return res;

        } catch (StorageException e) {
            return forbidden("Reading file failed : " + e.getMessage());
        }
    }

    /**
     * Sends a forbidden response.
     */
    protected Response forbidden(String s) {
        return newFixedLengthResponse(Response.Status.FORBIDDEN, "text/plain", "FORBIDDEN: " + s);
    }

    /**
     * Sends an internal error response.
     */
    protected Response internalError(String s) {
        return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "INTERNAL ERROR: " + s);
    }

    protected Response notFound() {
        return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Error 404, file not found.");
    }

    /**
     * Adds Accept-Ranges to the text-only 304 and 416 responses so clients still learn that ranges
     * are supported.
     */
    public static Response newResponse(Response.IStatus code, String mimeType, String text) {
        Response r = newFixedLengthResponse(code, mimeType, text);
        r.addHeader("Accept-Ranges", "bytes");
        return r;
    }

    /**
     * Notifies the listener with the size of the running list after the base runner has started or
     * finished a client.
     */
    class SessionListener extends DefaultAsyncRunner {

        @Override
        public void closed(ClientHandler transport) {
            // Calling the base method first makes the reported count reflect this change.
            super.closed(transport);
            if (listener != null) {
                listener.onClientCountChanged(getRunning().size());
            }
        }

        @Override
        public void exec(ClientHandler transport) {
            super.exec(transport);
            if (listener != null) {
                listener.onClientCountChanged(getRunning().size());
            }
        }
    }

    static interface ConnectionCountListener {
        void onClientCountChanged(int count);
    }
}
