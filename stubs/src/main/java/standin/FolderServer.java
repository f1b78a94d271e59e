// Stand-in for the cloud services' servers, which cannot be reached here: the common part of the small
// servers of this package. Each serves one folder of this machine on a loopback port, and every
// listing and every byte comes from that folder.
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;

import fi.iki.elonen.NanoHTTPD;

abstract class FolderServer extends NanoHTTPD {
    final File root;
    private final String authorization;

    /** Serves root at the address and port (0: a free one), to requests with this Authorization header. */
    FolderServer(String address, int port, File root, String authorization) {
        super(address, port);
        this.root = root;
        this.authorization = authorization;
    }

    abstract Response answer(IHTTPSession session) throws IOException;

    @Override
    public Response serve(IHTTPSession session) {
        try {
            // The header must match this string exactly, so "basic" in lower case is refused,
            // though HTTP treats the scheme name without regard to case.
            if (!authorization.equals(session.getHeaders().get("authorization"))) {
                body(session);
                Response refused = newFixedLengthResponse(Response.Status.UNAUTHORIZED, "application/json",
                        "{\"error_summary\":\"invalid_access_token/\",\"error\":{\".tag\":\"invalid_access_token\"}}");
                refused.addHeader("WWW-Authenticate", "Basic realm=\"files\"");
                return refused;
            }
            return answer(session);
        } catch (IOException | RuntimeException e) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, String.valueOf(e));
        }
    }

    /** The file at a path of the served folder ("/" or "": the folder); null outside of it. */
    File file(String path) throws IOException {
        File file = new File(root, path);
        String base = root.getCanonicalPath();
        String canonical = file.getCanonicalPath();
        return canonical.equals(base) || canonical.startsWith(base + File.separator) ? file : null;
    }

    /** The path of a file of the served folder, "/" for the folder. */
    String path(File file) throws IOException {
        String relative = file.getCanonicalPath().substring(root.getCanonicalPath().length());
        return relative.isEmpty() ? "/" : relative.replace(File.separatorChar, '/');
    }

    /** The request's body, sent with a length or in chunks, and gzipped or not. */
    static byte[] body(IHTTPSession session) throws IOException {
        InputStream in = session.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if ("chunked".equalsIgnoreCase(session.getHeaders().get("transfer-encoding"))) {
            for (int size; (size = Integer.parseInt(line(in).split(";")[0].trim(), 16)) > 0; line(in)) {
                copy(in, out, size);
            }
            line(in);
        } else {
            String length = session.getHeaders().get("content-length");
            copy(in, out, length == null ? 0 : Long.parseLong(length));
        }
        if ("gzip".equalsIgnoreCase(session.getHeaders().get("content-encoding"))) {
            InputStream gzip = new GZIPInputStream(new ByteArrayInputStream(out.toByteArray()));
            out.reset();
            byte[] buffer = new byte[8192];
            for (int n; (n = gzip.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        return out.toByteArray();
    }

    private static String line(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) {
                throw new IOException("body cut short");
            }
            line.append((char) c);
        }
        return line.toString();
    }

    private static void copy(InputStream in, OutputStream out, long count) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n; count > 0; count -= n) {
            n = in.read(buffer, 0, (int) Math.min(buffer.length, count));
            if (n < 0) {
                throw new IOException("body cut short");
            }
            out.write(buffer, 0, n);
        }
    }

    /** Writes the file; true. */
    static boolean write(File file, byte[] bytes) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return true;
    }

    /** The file's bytes, from the offset that a "Range: bytes=N-" header asks for. */
    static Response bytes(IHTTPSession session, File file, String mimeType) throws IOException {
        String range = session.getHeaders().get("range");
        // Only the start of "bytes=N-M" is read, so the reply runs to the end of the file, where
        // HTTP servers send just N to M; "bytes=-N" fails to parse and gives 500.
        long offset = range != null && range.startsWith("bytes=")
                ? Long.parseLong(range.substring(6, range.indexOf('-'))) : 0;
        InputStream in = new FileInputStream(file);
        in.skip(offset);
        Response response = newFixedLengthResponse(offset > 0 ? Response.Status.PARTIAL_CONTENT : Response.Status.OK,
                mimeType, in, file.length() - offset);
        if (offset > 0) {
            response.addHeader("Content-Range", "bytes " + offset + "-" + (file.length() - 1) + "/" + file.length());
        }
        return response;
    }

    /** Copies a file, or a folder with everything in it. */
    static void copyTree(File from, File to) throws IOException {
        if (from.isDirectory()) {
            if (!to.mkdir()) {
                throw new IOException("cannot make " + to);
            }
            for (File child : from.listFiles()) {
                copyTree(child, new File(to, child.getName()));
            }
        } else {
            try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
                copy(in, out, from.length());
            }
        }
    }

    /** Deletes a file, or a folder with everything in it. */
    static boolean deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        return file.delete();
    }
}
