package com.manager.smart.license.components;

import com.google.gson.Gson;
import com.manager.smart.license.catalog.ProductCatalog;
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

import d.ad;
import d.v;
import d.x;

import f.b.i;
import f.b.o;
import f.b.t;
import f.k;
import f.l;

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
    private final ValidatingLicenseParser parser;

    /**
     * One Retrofit instance shares the given Gson, so request and response bodies use the same
     * type mappings as the local parser.
     */
    public LicenseRpcClient(String endPoint, SignatureVerifier verifier,
            Gson gson, ValidatingLicenseParser parser, String deviceId) {
        this.parser = parser;
        this.deviceId = deviceId;

        x client = new x.a_2()
                .a();

        f.a.a.a_2 gsonFactory = f.a.a.a_2.a(gson);

        l retrofit = new l.a_2().a(endPoint)
                .a(gsonFactory).a(client).a();

        this.api = retrofit.a(LicenseApi.class);

        // The coupon client shares this parser, so signed tokens and API errors are validated by
        // the same rules.
        this.exchanger = new CouponLicenseClient(verifier, this.parser);
    }

    interface LicenseApi {

        @f.b.f_2(a = "listProducts")
        f.b_2<ProductCatalogImpl> listProducts();

        @o(a = "generateDeveloperPayload")
        f.b_2<String> generateDeveloperPayload(
                @f.b.a_2 SkuDetail skuDetail);

        /**
         * Every license-changing call sends the device id header, binding the issued license to
         * this device.
         */
        @o(a = "exchangeCouponForLicense")
        f.b_2<String> exchangeCouponForLicense(
                @i(a = "X-DEVICE-ID") String deviceId, @f.b.a_2 String couponCode);

        @o(a = "exchangeLicense")
        f.b_2<String> exchangeLicense(
                @i(a = "X-DEVICE-ID") String deviceId, @t(a = "type") String type,
                @f.b.a_2 InAppPurchaseDataSigned purchaseData);

        @o(a = "updateLicense")
        f.b_2<String> updateLicense(
                @i(a = "X-DEVICE-ID") String deviceId, @f.b.a_2 String linecenseToken);
    }

    public ProductCatalog listProducts() throws IOException,
            BillingAPIException, LicenseException {
        logger.log(Level.FINE, "listProducts:");

        k<ProductCatalogImpl> result = api.listProducts().a();

        logger.log(Level.FINE, "listProducts: HTTP Status Code = {0}",
                result.a());
        ProductCatalogImpl productCatalog = extractBody(result);
        if (productCatalog == null) {
            throw new LicenseException("Unexpected null productCatalog");
        }
        return productCatalog;
    }

    public String generateDeveloperPayload(SkuDetail skuDetail)
            throws IOException, BillingAPIException, LicenseException {
        logger.log(Level.FINE, "generateDeveloperPayload: {0}", skuDetail);
        k<String> result = api
                .generateDeveloperPayload(skuDetail).a();
        logger.log(Level.FINE,
                "generateDeveloperPayload: HTTP Status Code = {0}", result.a());
        String payload = extractBody(result);
        if (payload == null) {
            throw new LicenseException("Unexpected null developerPayload");
        }
        return payload;
    }

    /**
     * The server returns a signed token rather than plain JSON. It is accepted only after
     * decodeDetail has checked its signature.
     */
    public PurchaseInfo<VerifiedPurchase> exchangeLicense(String type,
            InAppPurchaseDataSigned purchaseData) throws IOException,
            BillingAPIException, LicenseException, VerificationException {
        logger.log(Level.FINE,
                "exchangeLicense: type={0} purchaseData={1}",
                new Object[]{type, purchaseData.purchaseData});

        k<String> result = api.exchangeLicense(deviceId,
                type, purchaseData).a();
        logger.log(Level.FINE, "exchangeLicense: HTTP Status Code = {0}",
                result.a());
        String signedToken = extractBody(result);
        if (signedToken == null) {
            throw new LicenseException("Unexpected null signedToken");
        }
        try {
            // Decode failures are turned into LicenseException, so callers see one exception type
            // for any malformed license, whether it comes from the HTTP body or from the token.
            return exchanger.decodeDetail(signedToken);
        } catch (BillingServiceException e) {
            throw new LicenseException(e);
        }
    }

    public PurchaseInfo<VerifiedPurchase> updateLicense(String licenseToken)
            throws IOException, BillingAPIException, LicenseException,
            VerificationException {
        logger.log(Level.FINE, "updateLicense: licenseToken={0}", licenseToken);

        k<String> result = api.updateLicense(deviceId, licenseToken).a();
        logger.log(Level.FINE, "updateLicense: HTTP Status Code = {0}",
                result.a());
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

    public PurchaseInfo<LicenseByCoupon> exchangeCoupon(String couponCode)
            throws IOException, BillingAPIException, LicenseException,
            VerificationException {
        logger.log(Level.FINE,
                "exchangeCouponForLicense: couponCode={0}", couponCode);

        k<String> result = api.exchangeCouponForLicense(
                deviceId, couponCode).a();

        logger.log(Level.FINE,
                "exchangeCouponForLicense: HTTP Status Code = {0}", result.a());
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
     * This throws instead of returning null, so a non-JSON error body surfaces as IOException, not
     * as BillingAPIException. Only "application/json" passes, compared case-insensitively.
     * Parameters such as charset are ignored.
     */
    private void checkContentType(ad response) throws IOException {
        v contentType = response.a();
        if (contentType == null) {
            throw new IOException("Unexpected response Content-Type: null");
        }
        String type = contentType.a();
        String subtype = contentType.b();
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
     * A null return is possible, so every caller checks it and throws its own LicenseException.
     */
    private <T> T extractBody(k<T> result) throws IOException,
            BillingAPIException, LicenseException {
        if (!result.b()) {
            LicenseAPIError licenseApiError = parseError(result.d());
            if (licenseApiError != null) {
                throw new BillingAPIException(licenseApiError.code);
            }
            // No parsable error body: derive the code from the HTTP status
            throw new BillingAPIException(result.a() * 100);
        }
        try {
            return result.c();
        } catch (RuntimeException e) {
            throw new LicenseException(e);
        }
    }

    private LicenseAPIError parseError(ad response) throws IOException {
        if (response == null) {
            return null;
        }

        checkContentType(response);
        // Error bodies over 1048576 bytes (1 MiB) are not read. Returning null makes the caller
        // fall back to the status-derived code.
        if (response.b() > 1048576L) {
            return null;
        }

        String content = response.g();
        try {
            return parser.parseApiError(content);
        } catch (BillingServiceException e) {
            return null;
        }
    }
}
