/*
 * Implements parseJson by deserializing with the injected Gson and then running the Validator over
 * the result, rejecting any object with constraint violations.
 */
package com.manager.smart.license.components;

import com.google.gson.Gson;
import com.sylalor.commons.inapppurchase.billing.c.BillingServiceException;
import com.sylalor.commons.validator.Validator;

import java.util.Set;

public class ValidatingLicenseParser extends AbstractLicenseParser {

    private final Gson gson;

    private final Validator validator = new Validator();

    public ValidatingLicenseParser(Gson gson) {
        this.gson = gson;
    }

    @Override
    protected <T> T parseJson(String json, Class<T> type)
            throws BillingServiceException {
        try {
            T object = gson.fromJson(json, type);
            Set violations = validator
                    .validate(object);
            // A single violation rejects the whole object, and the message lists the violations as
            // the validator builds them.
            if (violations.size() > 0) {
                String message = validator.buildMessage(violations);
                throw new BillingServiceException(message);
            }
            return object;
        } catch (RuntimeException e) {
            throw new BillingServiceException(e);
        }
    }

}
