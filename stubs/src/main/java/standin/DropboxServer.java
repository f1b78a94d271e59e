// Stand-in for Dropbox's API servers, which cannot be reached here: the v2 endpoints that the app's
// DropboxClient calls (files: list_folder, get_metadata, create_folder_v2, delete_v2, copy_v2, move_v2
// on the API host; download and upload on the content host, both served here), over HTTPS with the
// certificate it is given, for requests that present the access token. Paths are the served folder's.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.net.ssl.SSLServerSocketFactory;

public class DropboxServer extends FolderServer {

    /**
     * Serves root over HTTPS at a loopback address, on port 443 (the SDK names hosts without a port),
     * to requests with the access token.
     */
    public DropboxServer(String address, File root, String accessToken, SSLServerSocketFactory tls) {
        super(address, 443, root, "Bearer " + accessToken);
        makeSecure(tls, null);
    }

    @Override
    Response answer(IHTTPSession session) throws IOException {
        String route = session.getUri();
        String arg = session.getHeaders().get("dropbox-api-arg");
        byte[] body = body(session);
        JsonObject args = JsonParser.parseString(arg != null ? arg : new String(body, StandardCharsets.UTF_8))
                .getAsJsonObject();
        File file = args.has("path") ? file(args.get("path").getAsString()) : null;
        File from = args.has("from_path") ? file(args.get("from_path").getAsString()) : null;
        File to = args.has("to_path") ? file(args.get("to_path").getAsString()) : null;
        if (route.equals("/2/files/list_folder") && file != null && file.isDirectory()) {
            JsonArray entries = new JsonArray();
            for (File child : file.listFiles()) {
                entries.add(metadata(child));
            }
            JsonObject result = new JsonObject();
            result.add("entries", entries);
            result.addProperty("cursor", "0");
            result.addProperty("has_more", false);
            return json(result);
        }
        if (route.equals("/2/files/get_metadata") && file != null && file.exists()) {
            return json(metadata(file));
        }
        if (route.equals("/2/files/download") && file != null && file.isFile()) {
            Response response = bytes(session, file, "application/octet-stream");
            response.addHeader("Dropbox-API-Result", metadata(file).toString());
            return response;
        }
        // Any existing target is refused with path/not_found and the mode argument is ignored,
        // unlike Dropbox, which answers path/conflict or overwrites as the mode says.
        if (route.equals("/2/files/upload") && file != null && !file.exists() && file.getParentFile().isDirectory()) {
            write(file, body);
            return json(metadata(file));
        }
        if (route.equals("/2/files/create_folder_v2") && file != null && file.mkdir()) {
            return json(result(file));
        }
        if (route.equals("/2/files/delete_v2") && file != null && file.exists() && !file.equals(root)) {
            JsonObject result = result(file);
            deleteTree(file);
            return json(result);
        }
        if ((route.equals("/2/files/copy_v2") || route.equals("/2/files/move_v2"))
                && from != null && from.exists() && to != null && !to.exists()) {
            if (route.equals("/2/files/copy_v2")) {
                copyTree(from, to);
            } else if (!from.renameTo(to)) {
                throw new IOException("cannot move " + from);
            }
            return json(result(to));
        }
        // Every failure gives path/not_found here, even where Dropbox would report a conflict or a
        // malformed path.
        return newFixedLengthResponse(Response.Status.CONFLICT, "application/json",
                "{\"error_summary\":\"path/not_found/\",\"error\":{\".tag\":\"path\",\"path\":{\".tag\":\"not_found\"}}}");
    }

    private JsonObject metadata(File file) throws IOException {
        String path = path(file);
        JsonObject metadata = new JsonObject();
        metadata.addProperty(".tag", file.isDirectory() ? "folder" : "file");
        metadata.addProperty("name", file.getName());
        metadata.addProperty("id", "id:" + path);
        // Paths keep the local file system's letter case here, while Dropbox matches paths without
        // regard to case.
        metadata.addProperty("path_lower", path.toLowerCase(Locale.ROOT));
        metadata.addProperty("path_display", path);
        if (file.isFile()) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            String modified = format.format(new Date(file.lastModified()));
            metadata.addProperty("client_modified", modified);
            metadata.addProperty("server_modified", modified);
            metadata.addProperty("rev", String.format(Locale.ROOT, "%016x", file.lastModified()));
            metadata.addProperty("size", file.length());
        }
        return metadata;
    }

    private JsonObject result(File file) throws IOException {
        JsonObject result = new JsonObject();
        result.add("metadata", metadata(file));
        return result;
    }

    private static Response json(JsonObject value) {
        return newFixedLengthResponse(Response.Status.OK, "application/json", value.toString());
    }
}
