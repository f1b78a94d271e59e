package network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Plain HTTP GET used as a reachability check before a WebDAV sign-in.
 */
public class HttpReader {

    /**
     * The body of a GET of the URL as text, whatever the status (a server asking for a login
     * still answers); "" when it sent none. Null when no HTTP answer came (bad URL, unknown host,
     * refused or timed out connection, TLS failure).
     */
    public static String read(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // HttpURLConnection never follows a redirect to another protocol, such as http to
            // https; that answer is returned as it is.
            connection.setInstanceFollowRedirects(true);
            int status = connection.getResponseCode();
            // getResponseCode gives -1 when the answer is not valid HTTP.
            if (status < 0) {
                return null;
            }
            // From 400 up the body is on the error stream, since getInputStream would throw.
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (in == null) {
                return "";
            }
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                // The body is always decoded as UTF-8, whatever charset the server names.
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            } finally {
                in.close();
            }
        } catch (IOException | RuntimeException e) {
            // RuntimeException covers a URL that is not HTTP, such as a file: URL, where the cast
            // fails.
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
