/*
 * Holds the numeric response codes of the in-app billing API, version 3, each with a short
 * readable message; fromCode turns a code received from the service back into its constant.
 */
package com.sylalor.commons.inapppurchase.billing.service;

import com.sylalor.commons.inapppurchase.billing.b.PaymentStateException;

/**
 * Values of the in-app billing API (version 3) shared by the billing service and its exceptions.
 */
public final class InAppBilling {

    private InAppBilling() {
    }

    public enum ResponseCode {
        BILLING_RESPONSE_RESULT_USER_CANCELED(1, "User canceled"),
        BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE(2, "Service unavailable"),
        BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE(3, "Billing unavailable"),
        BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE(4, "Item unavailable"),
        BILLING_RESPONSE_RESULT_DEVELOPER_ERROR(5, "Developer error"),
        BILLING_RESPONSE_RESULT_ERROR(6, "Error"),
        BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED(7, "Already owned"),
        BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED(8, "Item not owned");

        /**
         * Linear search over the eight constants; any code with no constant, such as 0 or 9,
         * throws PaymentStateException whose text is the number itself.
         */
        public static ResponseCode fromCode(int code) throws PaymentStateException {
            for (ResponseCode r : ResponseCode.values()) {
                if (r.code == code)
                    return r;
            }
            throw new PaymentStateException("" + code);
        }

        /**
         * The value fromCode compares against; message is only the human-readable text.
         */
        public final int code;
        public final String message;

        private ResponseCode(int code, String message) {
            this.code = code;
            this.message = message;
        }
    }
}
