/*
 * Immutable pair of a product type and an identifier string, with value-based equals and hashCode
 * so it can serve as a map or set key.
 */
package com.sylalor.commons.inapppurchase.billing.datatypes;

public final class ProductId {

    public final ProductType productType;
    public final String value;

    public ProductId(ProductType productType, String value) {
        this.productType = productType;
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (o == this) {
            return true;
        }
        // Requires exactly the same class rather than instanceof, which keeps equality symmetric.
        if (ProductId.class.equals(o.getClass())) {
            ProductId p = (ProductId) o;
            return productType.equals(p.productType) && value.equals(p.value);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Standard 17/31 scheme that yields (17*31 + type hash)*31 + value hash, with int overflow
        // wrapping silently.
        int hash = 17;
        hash *= 31;
        hash += productType.hashCode();
        hash *= 31;
        hash += value.hashCode();
        return hash;
    }

}
