/*
 * Calls the license server over HTTP through Retrofit and turns each reply into a checked result:
 * a product catalog, a developer payload string, or a signed license decoded by
 * CouponLicenseClient. Every call runs synchronously with execute() and then passes through
 * extractBody, which maps a failed response to BillingAPIException using a parsed LicenseAPIError
 * or the HTTP status. One ValidatingLicenseParser serves both error bodies and the decoder. The
 * device id sent as X-DEVICE-ID on license calls is fixed at construction.
 */
package com.manager.smart.license.components;

import com.google.gson.Gson;
import com.manager.smart.license.billing.PremiumLicense;
import com.manager.smart.license.datatypes.LicenseByCoupon;
import com.manager.smart.license.datatypes.ProductCatalogImpl;
import com.sylalor.commons.inapppurchase.billing.core.BillingAPIException;
import com.sylalor.commons.inapppurchase.billing.c.BillingServiceException;
import com.sylalor.commons.inapppurchase.billing.c.LicenseException;
import com.sylalor.commons.inapppurchase.billing.c.VerificationException;
import com.sylalor.commons.inapppurchase.billing.c.VerifiedPurchase;
import com.sylalor.commons.inapppurchase.billing.datatypes.InAppPurchaseDataSigned;
import com.sylalor.commons.inapppurchase.billing.datatypes.LicenseAPIError;
import com.sylalor.commons.inapppurchase.billing.datatypes.PurchaseInfo;
import com.sylalor.commons.inapppurchase.billing.datatypes.SkuDetail;
import com.sylalor.commons.inapppurchase.jws.api.SignatureVerifier;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Make RPC calls to the server-side API.
 * 
 */
public class LicenseRpcClient {

    private static final Logger logger = Logger
            .getLogger("FileManager.LicenseRPCImpl");

    private final LicenseApi api;
    private final CouponLicenseClient exchanger;
    private final String deviceId;
    /**
     * Shared with exchanger, and also used to parse error bodies in parseError.
     */
    private final ValidatingLicenseParser parser;

    public LicenseRpcClient(String endPoint, SignatureVerifier verifier,
            Gson gson, ValidatingLicenseParser parser, String deviceId) {
        this.parser = parser;
        this.deviceId = deviceId;

        OkHttpClient client = new OkHttpClient.Builder()
                .build();

        // Retrofit writes request bodies and reads response bodies with the supplied Gson, so the
        // String-typed calls below send and expect JSON string values.
        GsonConverterFactory gsonFactory = GsonConverterFactory.create(gson);

        // Retrofit throws IllegalArgumentException when the path of endPoint does not end in a
        // slash, and the relative paths in LicenseApi resolve under it.
        Retrofit retrofit = new Retrofit.Builder().baseUrl(endPoint)
                .addConverterFactory(gsonFactory).client(client).build();

        this.api = retrofit.create(LicenseApi.class);

        this.exchanger = new CouponLicenseClient(verifier, this.parser);
    }

    /**
     * Paths are relative to endPoint. The three license calls send the device id as the
     * X-DEVICE-ID header and get back a signed token as a string.
     */
    interface LicenseApi {

        @GET("listProducts")
        Call<ProductCatalogImpl> listProducts();

        @POST("generateDeveloperPayload")
        Call<String> generateDeveloperPayload(
                @Body SkuDetail skuDetail);

        /**
         * The coupon code is the whole request body, written by Gson as a JSON string.
         */
        @POST("exchangeCouponForLicense")
        Call<String> exchangeCouponForLicense(
                @Header("X-DEVICE-ID") String deviceId, @Body String couponCode);

        /**
         * type travels as a query parameter and the signed purchase data as a JSON body.
         */
        @POST("exchangeLicense")
        Call<String> exchangeLicense(
                @Header("X-DEVICE-ID") String deviceId, @Query("type") String type,
                @Body InAppPurchaseDataSigned purchaseData);

        @POST("updateLicense")
        Call<String> updateLicense(
                @Header("X-DEVICE-ID") String deviceId, @Body String linecenseToken);
    }

    /**
     * The ProductCatalogImpl read from the reply is returned directly as the PremiumLicense.
     */
    public PremiumLicense listProducts() throws IOException,
            BillingAPIException, LicenseException {
        logger.log(Level.FINE, "listProducts:");

        Response<ProductCatalogImpl> result = api.listProducts().execute();

        logger.log(Level.FINE, "listProducts: HTTP Status Code = {0}",
                result.code());
        ProductCatalogImpl productCatalog = extractBody(result);
        // Retrofit yields a null body for a successful reply with no content, such as 204, so that
        // case is reported as an error rather than returned.
        if (productCatalog == null) {
            throw new LicenseException("Unexpected null productCatalog");
        }
        return productCatalog;
    }

    public String generateDeveloperPayload(SkuDetail skuDetail)
            throws IOException, BillingAPIException, LicenseException {
        logger.log(Level.FINE, "generateDeveloperPayload: {0}", skuDetail);
        Response<String> result = api
                .generateDeveloperPayload(skuDetail).execute();
        logger.log(Level.FINE,
                "generateDeveloperPayload: HTTP Status Code = {0}", result.code());
        String payload = extractBody(result);
        if (payload == null) {
            throw new LicenseException("Unexpected null developerPayload");
        }
        return payload;
    }

    public PurchaseInfo<VerifiedPurchase> exchangeLicense(String type,
            InAppPurchaseDataSigned purchaseData) throws IOException,
            BillingAPIException, LicenseException, VerificationException {
        logger.log(Level.FINE,
                "exchangeLicense: type={0} purchaseData={1}",
                new Object[]{type, purchaseData.purchaseData});

        Response<String> result = api.exchangeLicense(deviceId,
                type, purchaseData).execute();
        logger.log(Level.FINE, "exchangeLicense: HTTP Status Code = {0}",
                result.code());
        String signedToken = extractBody(result);
        if (signedToken == null) {
            throw new LicenseException("Unexpected null signedToken");
        }
        // exchanger decodes and checks the token. Its BillingServiceException becomes
        // LicenseException, while VerificationException passes through to the caller.
        try {
            return exchanger.decodeDetail(signedToken);
        } catch (BillingServiceException e) {
            throw new LicenseException(e);
        }
    }

    /**
     * Sends a stored license token and decodes the refreshed signed token in the same way
     * exchangeLicense does.
     */
    public PurchaseInfo<VerifiedPurchase> updateLicense(String licenseToken)
            throws IOException, BillingAPIException, LicenseException,
            VerificationException {
        logger.log(Level.FINE, "updateLicense: licenseToken={0}", licenseToken);

        Response<String> result = api.updateLicense(deviceId, licenseToken).execute();
        logger.log(Level.FINE, "updateLicense: HTTP Status Code = {0}",
                result.code());
        String signedToken = extractBody(result);
        if (signedToken == null) {
            throw new LicenseException("Unexpected null signedToken");
        }
        try {
            return exchanger.decodeDetail(signedToken);
        } catch (BillingServiceException e) {
            throw new LicenseException(e);
        }
    }

    /**
     * Unlike the other license calls, the reply is decoded as a coupon license through
     * exchangeCouponForLicense rather than decodeDetail.
     */
    public PurchaseInfo<LicenseByCoupon> exchangeCoupon(String couponCode)
            throws IOException, BillingAPIException, LicenseException,
            VerificationException {
        logger.log(Level.FINE,
                "exchangeCouponForLicense: couponCode={0}", couponCode);

        Response<String> result = api.exchangeCouponForLicense(
                deviceId, couponCode).execute();

        logger.log(Level.FINE,
                "exchangeCouponForLicense: HTTP Status Code = {0}", result.code());
        String signedToken = extractBody(result);
        if (signedToken == null) {
            throw new LicenseException("Unexpected null signedToken");
        }
        try {
            return exchanger.exchangeCouponForLicense(signedToken);
        } catch (BillingServiceException e) {
            throw new LicenseException(e);
        }
    }

    /**
     * Accepts only the media type application/json, compared case-insensitively, and does not
     * inspect parameters such as charset. Anything else throws IOException, which escapes
     * parseError and extractBody, so a non-JSON error reply reaches the caller as IOException
     * rather than BillingAPIException.
     */
    private void checkContentType(ResponseBody response) throws IOException {
        MediaType contentType = response.contentType();
        if (contentType == null) {
            throw new IOException("Unexpected response Content-Type: null");
        }
        String type = contentType.type();
        String subtype = contentType.subtype();
        if (type == null) {
            throw new IOException("Unexpected response Content-Type: "
                    + contentType);
        }
        if (subtype == null) {
            throw new IOException("Unexpected response Content-Type: "
                    + contentType);
        }
        if (!"application".equals(type.toLowerCase())) {
            throw new IOException("Unexpected response Content-Type: "
                    + contentType);
        }
        if (!"json".equals(subtype.toLowerCase())) {
            throw new IOException("Unexpected response Content-Type: "
                    + contentType);
        }
    }

    /**
     * Returns the decoded body of a 2xx reply, which may be null, and otherwise always throws
     * BillingAPIException.
     */
    private <T> T extractBody(Response<T> result) throws IOException,
            BillingAPIException, LicenseException {
        // For a failed reply the code comes from the parsed LicenseAPIError when there is one, and
        // otherwise from the status times 100, so a 503 with an unreadable body gives 50300.
        if (!result.isSuccessful()) {
            LicenseAPIError licenseApiError = parseError(result.errorBody());
            if (licenseApiError != null) {
                throw new BillingAPIException(licenseApiError.code);
            }
            // No parsable error body: derive the code from the HTTP status
            throw new BillingAPIException(result.code() * 100);
        }
        try {
            return result.body();
        } catch (RuntimeException e) {
            throw new LicenseException(e);
        }
    }

    /**
     * Returns null when no usable error can be read (no body, a body over 1 MiB, or JSON that
     * fails parsing or validation), which makes extractBody fall back to the status code. A wrong
     * content type throws instead.
     */
    private LicenseAPIError parseError(ResponseBody response) throws IOException {
        if (response == null) {
            return null;
        }

        checkContentType(response);
        // 1048576 is 1024 × 1024 bytes. contentLength() is -1 when the length is unknown, so such
        // bodies pass this check and are read in full.
        if (response.contentLength() > 1048576L) {
            return null;
        }

        // string() reads the whole body into memory and consumes it.
        String content = response.string();
        try {
            return parser.parseApiError(content);
        } catch (BillingServiceException e) {
            return null;
        }
    }
}
