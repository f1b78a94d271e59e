package com.sylalor.commons.inapppurchase.billing.datatypes;

/**
 * typeName holds the store's type string, "inapp" or "subs".
 */
public enum ProductType {

    /**
     * A managed in-app item.
     */
    MANAGED("inapp"),

    /**
     * A subscription item.
     */
    SUBSCRIPTION("subs");

    public final String typeName;

    ProductType(String typeName) {
        this.typeName = typeName;
    }
}
