/*
 * Checks compact JWS strings signed with RS256 against one RSA public key and returns the decoded
 * payload text. verify delegates to decodePayload, which splits the string at its first and last
 * dots and requires the header's alg to be RS256. It then has checkSignature verify SHA256withRSA
 * over everything before the last dot, and decodes the payload only after that check passes.
 * Encoding and JSON errors are rethrown as JwsException carrying the whole token.
 */
package com.sylalor.commons.inapppurchase.jws.verifier;

import android.util.Base64;

import com.sylalor.commons.inapppurchase.jws.api.SignatureVerifier;
import com.sylalor.commons.inapppurchase.jws.exception.CryptoException;
import com.sylalor.commons.inapppurchase.jws.exception.JwsException;
import com.sylalor.commons.inapppurchase.jws.exception.VerificationFailedException;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonWebSignatureVerifier implements SignatureVerifier {
    private static final Logger LOGGER = Logger.getLogger("snmcommons.MinimalJsonWebSignatureVerifier");
    private final PublicKey publicKey;

    /**
     * Any non-RSA key is rejected at construction, so checkSignature can assume an RSA key. A null
     * key fails with NullPointerException from getAlgorithm.
     */
    public JsonWebSignatureVerifier(PublicKey publicKey) throws IllegalArgumentException {
        this.publicKey = publicKey;
        if (!publicKey.getAlgorithm().equals("RSA")) {
            throw new IllegalArgumentException("RSA public key is required");
        }
    }

    @Override
    public String verify(String jws) throws SignatureException, VerificationFailedException, JwsException, CryptoException {
        try {
            return decodePayload(jws);
        } catch (UnsupportedEncodingException e) {
            throw new JwsException(jws);
        } catch (JSONException e) {
            throw new JwsException(jws);
        }
    }

    // Splits "header.payload.signature", checks the RS256 signature and returns the decoded payload.
    private String decodePayload(String jws) throws JwsException, UnsupportedEncodingException, CryptoException, SignatureException, JSONException {
        // A token with no dot, or with only one dot so that the first and last indexes are equal,
        // lacks three parts and is rejected. For "h.p.s", indexOf is 1 and lastIndexOf is 3.
        int indexOf = jws.indexOf('.');
        if (indexOf == -1) {
            throw new JwsException(jws);
        }
        int lastIndexOf = jws.lastIndexOf('.');
        if (lastIndexOf == -1) {
            throw new JwsException(jws);
        } else if (indexOf == lastIndexOf) {
            throw new JwsException(jws);
        } else {
            // flag 8 is Base64.URL_SAFE
            byte[] headerBytes = Base64.decode(jws.substring(0, indexOf), 8);
            String header = new String(headerBytes, "UTF-8");
            // The header is read before the signature check so that other algorithms are turned
            // away early; a header without alg raises JSONException, which verify rethrows as
            // JwsException.
            String algorithm = new JSONObject(header).getString("alg");
            if (!"RS256".equals(algorithm)) {
                throw new JwsException("Unsupported JWS algorithm: " + algorithm);
            }
            // The signature covers the encoded header and payload text exactly as transmitted, not
            // the decoded bytes.
            String signedContent = jws.substring(0, lastIndexOf);
            byte[] signatureBytes = Base64.decode(jws.substring(lastIndexOf + 1), 8);
            if (!checkSignature(signedContent.getBytes(), signatureBytes)) {
                throw new SignatureException();
            }
            byte[] payloadBytes = Base64.decode(jws.substring(indexOf, lastIndexOf), 8);
            String payload = new String(payloadBytes, "UTF-8");
            return payload;
        }
    }

    /**
     * Returns false when the signature does not match. A missing algorithm or a rejected key
     * becomes CryptoException, while a SignatureException for a malformed signature propagates to
     * the caller.
     */
    private boolean checkSignature(byte[] data, byte[] signatureBytes) throws CryptoException, SignatureException {
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            try {
                signature.initVerify(this.publicKey);
                signature.update(data);
                return signature.verify(signatureBytes);
            } catch (InvalidKeyException e) {
                throw new CryptoException(e);
            }
        } catch (NoSuchAlgorithmException e) {
            throw new CryptoException(e);
        }
    }
}
