// Stand-in for the WebDAV client library the app was built with (com.sylalor.dav, not published
// anywhere): a WebDAV (RFC 4918, class 1) client over OkHttp with Basic
// authentication. Only the members the app calls are here.
package com.sylalor.dav;

import com.sylalor.dav.exception.DavException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.xml.parsers.DocumentBuilderFactory;

import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

public class DavSession {
    private static final String DAV = "DAV:";
    private static final MediaType XML = MediaType.parse("application/xml; charset=utf-8");

    private final OkHttpClient http;
    private final String authorization;
    private boolean preemptiveAuth;

    DavSession(String user, String password, boolean ignoreCert) {
        authorization = user == null || user.isEmpty() ? null
                : Credentials.basic(user, password == null ? "" : password);
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .followRedirects(true);
        if (authorization != null) {
            // answers a challenge once; with preemptive auth the header is sent up front anyway
            builder.authenticator((route, response) ->
                    response.request().header("Authorization") != null ? null
                            : response.request().newBuilder().header("Authorization", authorization).build());
        }
        if (ignoreCert) {
            try {
                X509TrustManager trustAll = new X509TrustManager() {
                    @Override
                    public void checkClientTrusted(X509Certificate[] chain, String authType) {
                    }

                    @Override
                    public void checkServerTrusted(X509Certificate[] chain, String authType) {
                    }

                    @Override
                    public X509Certificate[] getAcceptedIssuers() {
                        return new X509Certificate[0];
                    }
                };
                SSLContext ssl = SSLContext.getInstance("TLS");
                ssl.init(null, new TrustManager[]{trustAll}, new SecureRandom());
                builder.sslSocketFactory(ssl.getSocketFactory(), trustAll).hostnameVerifier((host, session) -> true);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        http = builder.build();
    }

    public void setPreemptiveAuth(boolean preemptiveAuth) {
        this.preemptiveAuth = preemptiveAuth;
    }

    private Request.Builder request(String url) {
        Request.Builder b = new Request.Builder().url(url);
        if (preemptiveAuth && authorization != null) {
            b.header("Authorization", authorization);
        }
        return b;
    }

    private Response execute(Request request) throws DavException {
        Response response;
        try {
            response = http.newCall(request).execute();
        } catch (IOException e) {
            throw e.getCause() != null && !(e.getCause() instanceof IOException)
                    ? new DavException(e.getCause()) : new DavException(e);
        }
        if (!response.isSuccessful()) {
            int code = response.code();
            String message = response.message();
            response.close();
            throw new DavException(code, message);
        }
        return response;
    }

    private void executeAndClose(Request request) throws DavException {
        execute(request).close();
    }

    /**
     * PROPFIND with the given depth (0 or 1); allProp asks for every property instead of the
     * ones read here.
     */
    public List<DavResource> list(String url, int depth, boolean allProp) throws DavException {
        String body = allProp
                ? "<?xml version=\"1.0\" encoding=\"utf-8\"?><D:propfind xmlns:D=\"DAV:\"><D:allprop/></D:propfind>"
                : "<?xml version=\"1.0\" encoding=\"utf-8\"?><D:propfind xmlns:D=\"DAV:\"><D:prop>"
                + "<D:resourcetype/><D:getcontentlength/><D:getlastmodified/>"
                + "<D:isreadonly/><D:iscollection/><D:ishidden/></D:prop></D:propfind>";
        Request request = request(url)
                .header("Depth", Integer.toString(depth))
                .method("PROPFIND", RequestBody.create(XML, body))
                .build();
        try (Response response = execute(request)) {
            return parseMultistatus(response.body().byteStream());
        }
    }

    public List<DavResource> propfind(String url, int depth) throws DavException {
        return list(url, depth, true);
    }

    /**
     * Uploads the stream; a length below zero sends it chunked. expectContinue is not used: the
     * body is sent with the request.
     */
    public void put(String url, final InputStream in, final String contentType, boolean expectContinue,
                    final long length) throws DavException {
        RequestBody body = new RequestBody() {
            @Override
            public MediaType contentType() {
                return contentType == null ? null : MediaType.parse(contentType);
            }

            @Override
            public long contentLength() {
                return length;
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                try (Source source = Okio.source(in)) {
                    sink.writeAll(source);
                }
            }
        };
        executeAndClose(request(url).put(body).build());
    }

    /** The body of a GET; closing the stream ends the request. */
    public InputStream get(String url) throws DavException {
        return execute(request(url).get().build()).body().byteStream();
    }

    public InputStream getWithHeaders(String url, Map<String, String> headers) throws DavException {
        Request.Builder b = request(url).get();
        for (Map.Entry<String, String> h : headers.entrySet()) {
            b.header(h.getKey(), h.getValue());
        }
        return execute(b.build()).body().byteStream();
    }

    public void delete(String url) throws DavException {
        executeAndClose(request(url).delete().build());
    }

    public void copy(String source, String destination, boolean overwrite) throws DavException {
        executeAndClose(request(source).method("COPY", null)
                .header("Destination", destination).header("Overwrite", overwrite ? "T" : "F").build());
    }

    public void move(String source, String destination, boolean overwrite) throws DavException {
        executeAndClose(request(source).method("MOVE", null)
                .header("Destination", destination).header("Overwrite", overwrite ? "T" : "F").build());
    }

    public void mkcol(String url) throws DavException {
        executeAndClose(request(url).method("MKCOL", null).build());
    }

    private static List<DavResource> parseMultistatus(InputStream in) throws DavException {
        Document doc;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            doc = f.newDocumentBuilder().parse(in);
        } catch (Exception e) {
            throw new DavException(e);
        }
        List<DavResource> result = new ArrayList<>();
        NodeList responses = doc.getElementsByTagNameNS(DAV, "response");
        for (int i = 0; i < responses.getLength(); i++) {
            Element response = (Element) responses.item(i);
            String href = text(child(response, "href"));
            if (href == null) {
                continue;
            }
            boolean directory = false;
            long length = 0;
            Date modified = null;
            String readOnly = null, collection = null, hidden = null;
            NodeList propstats = response.getElementsByTagNameNS(DAV, "propstat");
            for (int j = 0; j < propstats.getLength(); j++) {
                Element propstat = (Element) propstats.item(j);
                String status = text(child(propstat, "status"));
                if (status != null && !status.contains(" 200")) {
                    continue;
                }
                Element prop = child(propstat, "prop");
                if (prop == null) {
                    continue;
                }
                Element type = child(prop, "resourcetype");
                if (type != null && child(type, "collection") != null) {
                    directory = true;
                }
                String len = text(child(prop, "getcontentlength"));
                if (len != null) {
                    try {
                        length = Long.parseLong(len.trim());
                    } catch (NumberFormatException ignore) {
                    }
                }
                String date = text(child(prop, "getlastmodified"));
                if (date != null) {
                    modified = parseDate(date.trim());
                }
                if (child(prop, "isreadonly") != null) readOnly = text(child(prop, "isreadonly"));
                if (child(prop, "iscollection") != null) collection = text(child(prop, "iscollection"));
                if (child(prop, "ishidden") != null) hidden = text(child(prop, "ishidden"));
            }
            result.add(new DavResource(href.trim(), directory, length, modified, readOnly, collection, hidden));
        }
        return result;
    }

    private static Element child(Element parent, String localName) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && localName.equals(n.getLocalName())) {
                return (Element) n;
            }
        }
        return null;
    }

    private static String text(Element e) {
        return e == null ? null : e.getTextContent();
    }

    private static Date parseDate(String value) {
        SimpleDateFormat rfc1123 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        rfc1123.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            return rfc1123.parse(value);
        } catch (Exception e) {
            return null;
        }
    }
}
