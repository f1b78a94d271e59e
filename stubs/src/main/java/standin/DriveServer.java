// Stand-in for Google Drive's servers, which cannot be reached here: the Drive v2 files endpoints that
// the app's GoogleDriveClient calls (list by parent, get, media download, insert with or without media as
// one multipart request, update, copy, delete), for requests that present the access token. Each item
// of the served folder has its path (Base64) as its id, and the folder itself is "root".
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DriveServer extends FolderServer {
    private static final String FOLDER = "application/vnd.google-apps.folder";

    /** Serves root on the port (0: a free one), to requests with the access token. */
    public DriveServer(int port, File root, String accessToken) {
        super("127.0.0.1", port, root, "Bearer " + accessToken);
    }

    @Override
    Response answer(IHTTPSession session) throws IOException {
        String uri = session.getUri();
        Map<String, String> query = session.getParms();
        byte[] body = body(session);
        Matcher item = Pattern.compile("(?:/download)?/drive/v2/files/([^/]+)(/copy)?").matcher(uri);
        Method method = session.getMethod();
        if (uri.equals("/drive/v2/files") && method == Method.GET) {
            // Only the "'id' in parents" clause of q is read, and every child comes back in one
            // page, unlike Drive, which applies the whole query (such as a trashed test) and pages
            // long lists with a nextPageToken.
            Matcher parent = Pattern.compile("'([^']*)' in parents").matcher(query.get("q"));
            File folder = parent.find() ? byId(parent.group(1)) : null;
            if (folder != null && folder.isDirectory()) {
                JsonArray items = new JsonArray();
                for (File child : folder.listFiles()) {
                    items.add(resource(child));
                }
                JsonObject list = new JsonObject();
                list.addProperty("kind", "drive#fileList");
                list.add("items", items);
                return json(list);
            }
        } else if (uri.equals("/drive/v2/files") || uri.equals("/upload/drive/v2/files")) {
            byte[] media = null;
            String type = session.getHeaders().get("content-type");
            if (type.startsWith("multipart/related")) {
                byte[][] parts = parts(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""));
                body = parts[0];
                media = parts[1];
            }
            JsonObject metadata = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            File file = child(metadata);
            // An existing item with the same title makes this insert fail with 404, and the
            // metadata's mimeType is checked only to pick a folder, unlike Drive, which allows
            // duplicate titles and keeps the type it is given.
            if (file != null && !file.exists() && (FOLDER.equals(string(metadata, "mimeType"))
                    ? file.mkdir() : write(file, media != null ? media : new byte[0]))) {
                return json(resource(file));
            }
        } else if (item.matches()) {
            File file = byId(item.group(1));
            if (method == Method.GET && file != null && file.exists()) {
                return "media".equals(query.get("alt")) ? bytes(session, file, mimeType(file)) : json(resource(file));
            }
            if (file != null && file.exists() && !file.equals(root)) {
                if (method == Method.DELETE && deleteTree(file)) {
                    return newFixedLengthResponse(Response.Status.NO_CONTENT, null, "");
                }
                JsonObject metadata = body.length > 0
                        ? JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject() : new JsonObject();
                if (method == Method.POST && item.group(2) != null) {
                    File copy = child(metadata);
                    if (copy != null && !copy.exists()) {
                        // Folders are copied here along with their contents, unlike Drive, which
                        // copies only files.
                        copyTree(file, copy);
                        return json(resource(copy));
                    }
                } else if (method == Method.PUT) {
                    // Adding a parent here moves the item, because a local file sits in one
                    // folder; in Drive the item keeps its old parents unless removeParents names
                    // them.
                    File folder = query.containsKey("addParents") ? byId(query.get("addParents")) : file.getParentFile();
                    String title = string(metadata, "title");
                    File moved = folder == null ? null : new File(folder, title != null ? title : file.getName());
                    if (moved != null && (moved.equals(file) || !moved.exists() && file.renameTo(moved))) {
                        return json(resource(moved));
                    }
                }
            }
        }
        return newFixedLengthResponse(Response.Status.NOT_FOUND, "application/json",
                "{\"error\":{\"code\":404,\"message\":\"File not found\"}}");
    }

    private File byId(String id) throws IOException {
        return file("root".equals(id) ? "/" : new String(Base64.getUrlDecoder().decode(id), StandardCharsets.UTF_8));
    }

    private String id(File file) throws IOException {
        String path = path(file);
        return "/".equals(path) ? "root"
                : Base64.getUrlEncoder().withoutPadding().encodeToString(path.getBytes(StandardCharsets.UTF_8));
    }

    /** The item that the metadata's title and first parent name. */
    private File child(JsonObject metadata) throws IOException {
        File folder = byId(metadata.getAsJsonArray("parents").get(0).getAsJsonObject().get("id").getAsString());
        String title = string(metadata, "title");
        return folder == null || title == null ? null : new File(folder, title);
    }

    private static String string(JsonObject object, String name) {
        return object.has(name) ? object.get(name).getAsString() : null;
    }

    private static String mimeType(File file) {
        String type = URLConnection.guessContentTypeFromName(file.getName());
        return file.isDirectory() ? FOLDER : type != null ? type : "application/octet-stream";
    }

    private JsonObject resource(File file) throws IOException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        JsonObject labels = new JsonObject();
        labels.addProperty("hidden", false);
        labels.addProperty("trashed", false);
        JsonArray parents = new JsonArray();
        if (!file.equals(root)) {
            JsonObject parent = new JsonObject();
            parent.addProperty("id", id(file.getParentFile()));
            parents.add(parent);
        }
        JsonObject resource = new JsonObject();
        resource.addProperty("kind", "drive#file");
        resource.addProperty("id", id(file));
        resource.addProperty("etag", "\"" + file.lastModified() + "\"");
        resource.addProperty("title", file.getName());
        resource.addProperty("mimeType", mimeType(file));
        resource.addProperty("modifiedDate", format.format(new Date(file.lastModified())));
        resource.addProperty("editable", true);
        resource.add("labels", labels);
        resource.add("parents", parents);
        if (file.isFile()) {
            resource.addProperty("fileSize", Long.toString(file.length()));
        }
        return resource;
    }

    /** The bodies of the first two parts of a multipart body. */
    private static byte[][] parts(byte[] body, String boundary) {
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        byte[] separator = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        byte[][] parts = new byte[2][];
        int at = indexOf(data, separator, 0);
        for (int i = 0; i < 2 && at >= 0; i++) {
            int start = indexOf(data, blank, at + separator.length) + blank.length;
            at = indexOf(data, separator, start);
            parts[i] = Arrays.copyOfRange(data, start, at);
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] bytes, int from) {
        outer:
        for (int i = from; i + bytes.length <= data.length; i++) {
            for (int j = 0; j < bytes.length; j++) {
                if (data[i + j] != bytes[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static Response json(JsonObject value) {
        return newFixedLengthResponse(Response.Status.OK, "application/json", value.toString());
    }
}
