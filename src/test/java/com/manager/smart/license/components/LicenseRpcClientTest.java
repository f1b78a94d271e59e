/*
 * Tests the licence client and parser against a local HTTP server. The server answers every
 * request with the same configurable status, content type and body, and records each request's
 * method, URI and device header. setUp starts the server on a free loopback port and loads the
 * verifier from the public key packed as a raw resource; client() then points a new client at the
 * server's /app/ path. Tokens are built by hand as three base64url parts (header, payload and
 * random signature bytes), so verification has to refuse them. The parser is also fed payloads
 * directly to check type labels and required fields.
 */
package com.manager.smart.license.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;

import com.google.gson.Gson;
import com.manager.smart.license.datatypes.LicensePurchasedImpl;
import com.smart.file.manager.commander.R;
import com.sun.net.httpserver.HttpServer;
import com.sylalor.commons.inapppurchase.billing.c.BillingServiceException;
import com.sylalor.commons.inapppurchase.billing.c.LicenseInfo;
import com.sylalor.commons.inapppurchase.billing.c.VerificationException;
import com.sylalor.commons.inapppurchase.billing.core.BillingAPIException;
import com.sylalor.commons.inapppurchase.billing.datatypes.InAppPurchaseDataSigned;
import com.sylalor.commons.inapppurchase.billing.datatypes.PurchaseInfo;
import com.sylalor.commons.inapppurchase.jws.api.SignatureVerifier;
import com.sylalor.commons.inapppurchase.jws.verifier.JsonWebSignatureVerifier;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.SignatureException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The licence client against a licence server on this machine that refuses every request, and
 * licence tokens whose signature does not match the licence server's key shipped with the app.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenseRpcClientTest {
    private HttpServer server;
    /**
     * Synchronized because the server's handler thread adds entries while the test thread reads
     * them.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Volatile so a test that changes the reply between calls is seen by the handler thread; by
     * default every request gets a 403 with error code 40300 in a JSON body.
     */
    private volatile int status = 403;
    private volatile String contentType = "application/json";
    private volatile String body = "{\"code\":40300,\"message\":\"refused\"}";

    private SignatureVerifier verifier;
    private Gson gson;
    private ValidatingLicenseParser parser;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, read back in client(); a backlog of 0 uses the
        // system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Each entry has the form "METHOD URI device=ID", which the tests compare whole.
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " device="
                    + exchange.getRequestHeaders().getFirst("X-DEVICE-ID"));
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // For the empty body this passes 0, which HttpServer treats as a chunked reply of
            // unknown length; closing the stream below ends it with no bytes.
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();

        Context context = RuntimeEnvironment.getApplication();
        // The verifier holds the app's own licence-server key, read as an X.509-encoded RSA public
        // key, so a token signed any other way fails.
        verifier = new JsonWebSignatureVerifier(KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(readAll(context.getResources()
                        .openRawResource(R.raw.license_server_public_key)))));
        gson = LicenseGsonFactory.createGson();
        parser = new ValidatingLicenseParser(gson);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private LicenseRpcClient client() {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/app/";
        // The last argument is the device id the client sends as X-DEVICE-ID, as the recorded
        // requests show.
        return new LicenseRpcClient(url, verifier, gson, parser, "maker:model:device-1");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream s = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            // Copies in 1 KB chunks until read reports the end of the stream; the try closes the
            // resource stream.
            while ((n = s.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }

    private static String part(byte[] bytes) {
        // JWS parts are base64url with no padding or line breaks; for example, three bytes encode
        // to four characters with no trailing '='.
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    private static String licencePayload(String licenseeId) {
        return "{\"@type\":\"LicensePurchased\",\"productId\":\"premium_basic.yearly\","
                + "\"productType\":\"SUBSCRIPTION\",\"productCategory\":\"premium_basic\","
                + "\"licenseeId\":\"" + licenseeId + "\",\"expiryTime\":4102444800000,"
                + "\"purchaseData\":{\"productId\":\"premium_basic.yearly\",\"purchaseState\":0,"
                + "\"purchaseTime\":1,\"purchaseToken\":\"t\"}}";
    }

    @Test
    public void aRefusedCouponGivesTheServersErrorCodeAndNoLicence() {
        BillingAPIException e = assertThrows(BillingAPIException.class,
                () -> client().exchangeCoupon("PROMO-1"));
        // The exception carries the code from the JSON body, and exactly one request reached the
        // server.
        assertEquals(40300, e.code);
        assertEquals(1, requests.size());
        assertEquals("POST /app/exchangeCouponForLicense device=maker:model:device-1", requests.get(0));
    }

    @Test
    public void aRefusedPurchaseExchangeGivesNoLicence() {
        InAppPurchaseDataSigned purchase = new InAppPurchaseDataSigned();
        purchase.purchaseData = "{\"productId\":\"premium_basic.yearly\",\"purchaseState\":0}";
        purchase.signature = "c2ln";
        BillingAPIException e = assertThrows(BillingAPIException.class,
                () -> client().exchangeLicense("subs", purchase));
        assertEquals(40300, e.code);
        // The purchase type travels as a query parameter on the exchangeLicense POST.
        assertEquals("POST /app/exchangeLicense?type=subs device=maker:model:device-1", requests.get(0));
    }

    @Test
    public void anErrorWithoutAJsonBodyUsesTheHttpStatusOrFailsAsIo() {
        // An error status with an empty body: the code falls back to the HTTP status, so 503 gives
        // 50300.
        status = 503;
        body = "";
        BillingAPIException e = assertThrows(BillingAPIException.class, () -> client().listProducts());
        assertEquals(50300, e.code);

        // An HTML body cannot be read as the error JSON, and that surfaces as IOException rather
        // than as a billing error.
        contentType = "text/html";
        body = "<html>down</html>";
        assertThrows(IOException.class, () -> client().listProducts());
    }

    @Test
    public void aLicenceTokenWithABadSignatureIsRefused() {
        // 256 random bytes have the length of a 2048-bit RSA signature, so the token is well
        // formed and only the signature check can refuse it; seed 7 makes the bytes the same on
        // every run.
        byte[] badSignature = new byte[256];
        new Random(7).nextBytes(badSignature);
        String token = part("{\"alg\":\"RS256\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + part(licencePayload("maker:model:device-1").getBytes(StandardCharsets.UTF_8)) + "."
                + part(badSignature);

        VerificationException e = assertThrows(VerificationException.class,
                () -> PurchaseInfo.fetch(verifier, parser, token));
        // The cause ties the refusal to the signature check, not to parsing.
        assertTrue(e.getCause() instanceof SignatureException);
        // Both coupon client entry points refuse the same token.
        assertThrows(VerificationException.class,
                () -> new CouponLicenseClient(verifier, parser).exchangeCouponForLicense(token));
        assertThrows(VerificationException.class,
                () -> new CouponLicenseClient(verifier, parser).decodeDetail(token));
    }

    @Test
    public void aLicencePayloadIsReadByItsTypeLabelAndMissingFieldsAreRefused() throws Exception {
        // The parser reads the payload without any signature; the LicensePurchased label selects
        // LicensePurchasedImpl, and the nested purchaseData is kept as verified data.
        LicenseInfo info = parser.verifyLicense(licencePayload("maker:model:device-1"));
        assertTrue(info instanceof LicensePurchasedImpl);
        assertEquals("premium_basic", info.getProductCategory());
        assertEquals("premium_basic.yearly", info.getProductId().value);
        assertEquals("maker:model:device-1", info.getLicenseeId());
        assertEquals("t", ((LicensePurchasedImpl) info).getVerifiedPurchaseData().purchaseToken);

        // Dropping licenseeId, an unknown type label and an empty string each fail as
        // BillingServiceException.
        assertThrows(BillingServiceException.class, () -> parser.verifyLicense(
                licencePayload("x").replace("\"licenseeId\":\"x\",", "")));
        assertThrows(BillingServiceException.class, () -> parser.verifyLicense(
                licencePayload("x").replace("LicensePurchased", "Unknown")));
        assertThrows(BillingServiceException.class, () -> parser.verifyLicense(""));
    }
}
