/*
 * Checks LicenseManager and FreeTrial against Robolectric's fresh app state. With nothing stored,
 * the user is neither licensed nor premium. A forged token placed in the licence preferences
 * yields no licence and the NOT_PURCHAED status. After an extend call the trial can neither start
 * nor be active. forgedToken builds a three-part base64url token whose signature is random bytes,
 * so only signature verification can reject it.
 */
package com.manager.smart.license.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.util.Base64;

import com.manager.smart.user.FreeTrial;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The licence check stays in force: a user with no licence, or with a stored token the licence
 * server's key does not verify, is not licensed, and the free trial (fixed 2018 dates) is over.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenseManagerTest {

    private static String part(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /**
     * Seed 3 fixes the 256 random signature bytes, so the test repeats exactly; the header and
     * payload are otherwise well formed.
     */
    private static String forgedToken() {
        byte[] signature = new byte[256];
        new Random(3).nextBytes(signature);
        String payload = "{\"@type\":\"LicensePurchased\",\"productId\":\"premium_basic.yearly\","
                + "\"productType\":\"SUBSCRIPTION\",\"productCategory\":\"premium_basic\","
                + "\"licenseeId\":\"any\",\"expiryTime\":4102444800000,"
                + "\"purchaseData\":{\"productId\":\"premium_basic.yearly\",\"purchaseToken\":\"t\"}}";
        return part("{\"alg\":\"RS256\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + part(payload.getBytes(StandardCharsets.UTF_8)) + "." + part(signature);
    }

    @Test
    public void anUnlicensedUserIsNotLicensed() {
        Context context = RuntimeEnvironment.getApplication();
        LicenseManager.init(context);
        assertFalse(FreeTrial.isLicensed());
        assertFalse(FreeTrial.isPremium());
        assertFalse(LicenseManager.getInstance().isLicensed(LicenseManager.PREMIUM_CATEGORY));
        assertNull(LicenseManager.getInstance().getLatestLicense(LicenseManager.PREMIUM_CATEGORY));
    }

    @Test
    public void aStoredTokenWithABadSignatureIsNotLoaded() {
        Context context = RuntimeEnvironment.getApplication();
        // The token is stored under license_token plus the category in the license preferences
        // before the manager is built; commit writes it synchronously, so the value is present
        // when the constructor runs.
        context.getSharedPreferences("license", 0).edit()
                .putStringSet("license_token" + LicenseManager.PREMIUM_CATEGORY,
                        Collections.singleton(forgedToken()))
                .commit();
        // Built directly from the context rather than through init and getInstance, so this
        // instance starts from the preferences just written.
        LicenseManager manager = new LicenseManager(context);
        assertNull(manager.getLatestLicense(LicenseManager.PREMIUM_CATEGORY));
        assertEquals(LicenseManager.LicenseStatus.NOT_PURCHAED,
                manager.getStatusFor(LicenseManager.PREMIUM_CATEGORY));
        assertFalse(manager.isLicensed(LicenseManager.PREMIUM_CATEGORY));
    }

    @Test
    public void theFreeTrialIsOverAndCannotBeRestarted() {
        Context context = RuntimeEnvironment.getApplication();
        LicenseManager.init(context);
        // Even after an extend call, the trial cannot be started, is not active and does not
        // license the user.
        FreeTrial.extendFreeTrial(context);
        assertFalse(FreeTrial.canStartFreeTrial());
        assertFalse(FreeTrial.isFreeTrialActive());
        assertFalse(FreeTrial.isLicensed());
    }
}
