// Stand-in for the WebDAV servers of the cloud services that offer WebDAV (OneDrive, Yandex Disk, Box),
// which cannot be reached here: a small WebDAV (class 1) server of the methods the app's WebDAV file
// system sends (PROPFIND depth 0 and 1, GET with Range, PUT, DELETE, MKCOL, COPY, MOVE), for requests
// that sign in with the given account name and password (Basic).
package standin;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class WebDavServer extends FolderServer {

    /** Serves root on the port (0: a free one), to requests signed in as user with password. */
    public WebDavServer(int port, File root, String user, String password) {
        super("127.0.0.1", port, root, "Basic " + Base64.getEncoder().encodeToString(
                (user + ":" + password).getBytes(StandardCharsets.UTF_8)));
    }

    @Override
    Response answer(IHTTPSession session) throws IOException {
        byte[] body = body(session);
        File file = file(session.getUri());
        if (file == null) {
            return status(Response.Status.FORBIDDEN);
        }
        switch (session.getMethod()) {
            case PROPFIND:
                if (!file.exists()) {
                    return status(Response.Status.NOT_FOUND);
                }
                // The PROPFIND body is never parsed, so the same four properties come back
                // whatever was asked for, where WebDAV answers each requested property.
                StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><D:multistatus xmlns:D=\"DAV:\">");
                describe(xml, file);
                // A missing Depth header is treated like depth 1 here, listing only the direct
                // children, whereas WebDAV reads a missing Depth on PROPFIND as infinity.
                if (file.isDirectory() && !"0".equals(session.getHeaders().get("depth"))) {
                    for (File child : file.listFiles()) {
                        describe(xml, child);
                    }
                }
                return newFixedLengthResponse(Response.Status.MULTI_STATUS, "application/xml; charset=utf-8",
                        xml.append("</D:multistatus>").toString());
            case GET:
                return file.isFile() ? bytes(session, file, "application/octet-stream") : status(Response.Status.NOT_FOUND);
            case PUT:
                if (file.isDirectory() || !file.getParentFile().isDirectory()) {
                    return status(Response.Status.CONFLICT);
                }
                write(file, body);
                return status(Response.Status.CREATED);
            case DELETE:
                return !file.equals(root) && deleteTree(file) ? status(Response.Status.NO_CONTENT) : status(Response.Status.NOT_FOUND);
            case MKCOL:
                return file.mkdir() ? status(Response.Status.CREATED) : status(Response.Status.METHOD_NOT_ALLOWED);
            case COPY:
            case MOVE:
                File target = destination(session.getHeaders().get("destination"));
                // The Overwrite header is ignored, so an existing target always gives 412, while
                // WebDAV overwrites by default unless Overwrite is F.
                if (!file.exists() || target == null || target.exists()) {
                    return status(Response.Status.PRECONDITION_FAILED);
                }
                if (session.getMethod() == Method.COPY) {
                    copyTree(file, target);
                } else if (!file.renameTo(target)) {
                    return status(Response.Status.CONFLICT);
                }
                return status(Response.Status.CREATED);
            default:
                return status(Response.Status.METHOD_NOT_ALLOWED);
        }
    }

    private File destination(String url) throws IOException {
        try {
            return url == null ? null : file(new URI(url).getPath());
        } catch (URISyntaxException e) {
            return null;
        }
    }

    private void describe(StringBuilder xml, File file) throws IOException {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        String href;
        try {
            href = new URI(null, null, path(file), null).toASCIIString();
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
        xml.append("<D:response><D:href>").append(href.replace("&", "&amp;").replace("<", "&lt;"))
                .append("</D:href><D:propstat><D:prop><D:resourcetype>")
                .append(file.isDirectory() ? "<D:collection/>" : "")
                .append("</D:resourcetype><D:getcontentlength>").append(file.isDirectory() ? 0 : file.length())
                .append("</D:getcontentlength><D:getlastmodified>").append(format.format(new Date(file.lastModified())))
                .append("</D:getlastmodified></D:prop><D:status>HTTP/1.1 200 OK</D:status></D:propstat></D:response>");
    }

    private static Response status(Response.Status status) {
        return newFixedLengthResponse(status, MIME_PLAINTEXT, status.getDescription());
    }
}
