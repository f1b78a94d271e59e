package com.sylalor.commons.inapppurchase.jws.verifier;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.sylalor.commons.inapppurchase.jws.exception.JwsException;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonWebSignatureVerifierTest {
    private JsonWebSignatureVerifier verifier;

    @Before
    public void setUp() throws Exception {
        // Any RSA public value will do: no token here gets as far as the signature check.
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                new RSAPublicKeySpec(BigInteger.ONE.shiftLeft(1024).add(BigInteger.ONE), BigInteger.valueOf(65537)));
        verifier = new JsonWebSignatureVerifier(key);
    }

    private static String part(String json) {
        // Encodes in the JWS base64url form: URL-safe alphabet, no padding and no line breaks.
        return Base64.encodeToString(json.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    @Test
    public void refusesTokensWithoutTwoSeparators() {
        assertThrows(JwsException.class, () -> verifier.verify("no-separators-at-all"));
        // A header and a payload with only one dot are still refused.
        assertThrows(JwsException.class, () -> verifier.verify(part("{\"alg\":\"RS256\"}") + ".payload"));
    }

    @Test
    public void refusesAHeaderThatIsNotBase64Json() {
        // The first header is not base64; the second decodes but is not JSON.
        assertThrows(JwsException.class, () -> verifier.verify("%%%%.e30.c2ln"));
        assertThrows(JwsException.class, () -> verifier.verify(part("not json") + ".e30.c2ln"));
    }

    @Test
    public void refusesAnAlgorithmOtherThanRs256() {
        JwsException e = assertThrows(JwsException.class,
                () -> verifier.verify(part("{\"alg\":\"none\"}") + ".e30.c2ln"));
        // The error message names the refused algorithm.
        assertTrue(e.getMessage().contains("none"));
    }
}
