package com.sylalor.commons.inapppurchase.billing.c;

import com.sylalor.commons.inapppurchase.billing.parser.BillingDataParser;

/**
 * Parses and verifies purchase data strings; every method (declared by BillingDataParser) reports
 * failure through BillingServiceException.
 */
public interface BillingService extends BillingDataParser {
}
