package com.sylalor.commons.inapppurchase.billing.datatypes;

import android.support.annotation.Keep;

import com.sylalor.commons.validator.Validatable;
import com.sylalor.commons.validator.constraints.Required;

/**
 * Only productId and type are required; the other fields may be missing.
 */
@Validatable
@Keep
public class SkuDetail {

    @Required
    public String productId;

    //"type"          : "[inapp|subs]",
    @Required
    public String type;

    //"title"         : "[title]",
    public String title;

    //"description"   : "[description]",
    public String description;

    //"price"         : "[localized price]",
    public String price;

    //"price_amount_micros" : [price price_amount_micros],
    public long price_amount_micros;

    //"price_currency_code" : "[price currency code]"
    public String price_currency_code;

}
