package com.sylalor.commons.inapppurchase.billing.datatypes;

import android.support.annotation.Keep;

/**
 * The store's INAPP_PURCHASE_DATA JSON of one purchase, read into fields by name (other fields of
 * that JSON are not read). purchaseState 0 means purchased; the data is trusted only after the
 * licence server has checked its signature.
 */
@Keep
public class InAppPurchaseData {

    public String productId;

    public long purchaseTime;

    /**
     * Only 0 means purchased; every other value is a purchase that is not complete.
     */
    public int purchaseState;

    public String purchaseToken;
}
