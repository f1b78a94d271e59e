/*
 * Bundles a list of signed purchase entries with one signature; both references are stored as
 * given, not copied.
 */
package com.sylalor.commons.inapppurchase.billing.datatypes;

import java.util.ArrayList;

public class SignedPurchaseList {

    final public ArrayList<InAppPurchaseDataSigned> purchases;
    final public String signature;

    public SignedPurchaseList(ArrayList<InAppPurchaseDataSigned> purchases, String signature) {
        this.purchases = purchases;
        this.signature = signature;
    }

}
