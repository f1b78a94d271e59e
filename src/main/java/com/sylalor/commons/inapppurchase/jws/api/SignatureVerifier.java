/*
 * Checks a signed JWS string and returns its payload, with a separate checked exception for each
 * kind of failure.
 */
package com.sylalor.commons.inapppurchase.jws.api;

import com.sylalor.commons.inapppurchase.jws.exception.CryptoException;
import com.sylalor.commons.inapppurchase.jws.exception.JwsException;
import com.sylalor.commons.inapppurchase.jws.exception.VerificationFailedException;

import java.security.SignatureException;

public interface SignatureVerifier {
    String verify(String jws) throws SignatureException, VerificationFailedException, JwsException, CryptoException;
}
