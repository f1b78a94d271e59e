/*
 * ResultException subclass that takes no arguments and is bound to the item-not-owned
 * ResponseCode.
 */
package com.sylalor.commons.inapppurchase.billing.b.a;

import com.sylalor.commons.inapppurchase.billing.service.InAppBilling.ResponseCode;
import com.sylalor.commons.inapppurchase.billing.b.ResultException;

/**
 * Represents a <code>RESULT_ITEM_NOT_OWNED</code> {@link ResultException}.
 */
public class ItemNotOwnedException extends ResultException {

    /**
     * The code and message are read from that enum constant, so this case can be caught by type.
     */
    public ItemNotOwnedException() {
        super(ResponseCode.BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED);
    }
}
