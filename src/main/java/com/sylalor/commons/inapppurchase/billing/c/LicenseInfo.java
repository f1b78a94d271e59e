/*
 * Read-only view of a license: the product it covers and that product's type, its category, its
 * licensee and its expiry time.
 */
package com.sylalor.commons.inapppurchase.billing.c;

import com.sylalor.commons.inapppurchase.billing.datatypes.ProductId;
import com.sylalor.commons.inapppurchase.billing.datatypes.ProductType;

import java.util.Date;

public interface LicenseInfo {
   ProductId getProductId();
   ProductType getProductType();
   String getProductCategory();
   String getLicenseeId();
   Date getExpiryTime();
}
