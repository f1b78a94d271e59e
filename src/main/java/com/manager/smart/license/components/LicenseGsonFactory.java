package com.manager.smart.license.components;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.manager.smart.license.datatypes.LicenseByCoupon;
import com.manager.smart.license.datatypes.LicensePurchasedImpl;
import com.manager.smart.license.datatypes.ProductCatalogImpl;
import com.sylalor.commons.inapppurchase.billing.c.LicenseInfo;
import com.sylalor.commons.inapppurchase.billing.c.Marker;
import com.sylalor.commons.inapppurchase.billing.c.VerifiedPurchase;

public class LicenseGsonFactory {
    static public Gson createGson() {
        // Polymorphic LicenseInfo JSON carries its subtype name in "@type". Those labels have to
        // match what the server writes exactly, so renaming a class or label breaks decoding of
        // licenses already issued.
        RuntimeTypeAdapterFactory<LicenseInfo> licenseAdapterFactory = RuntimeTypeAdapterFactory
                .of(LicenseInfo.class, "@type")
                .registerSubtype(VerifiedPurchase.class, "LicensePurchased")
                .registerSubtype(LicenseByCoupon.class,
                        "com.alphainventor.filemanager.LicenseByCoupon");

        // Maps the interface types to their concrete implementations
        TypeAdapterFactory productCatalogAdapterFacotry = new TypeAdapterFactory() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
                if (VerifiedPurchase.class.equals(type.getRawType())) {
                    return (TypeAdapter<T>) gson.getAdapter(LicensePurchasedImpl.class);
                } else if (Marker.class.equals(type.getRawType())) {
                    return (TypeAdapter<T>) gson.getAdapter(ProductCatalogImpl.class);
                }
                return null;
            }
        };

        // This factory is registered before the "@type" one, so VerifiedPurchase and Marker fields
        // always resolve to their concrete classes here.
        // The two builder options only shape the request bodies written (nulls kept, no HTML
        // escaping); reading stays strict.
        return new GsonBuilder().registerTypeAdapterFactory(productCatalogAdapterFacotry)
                .registerTypeAdapterFactory(licenseAdapterFactory).serializeNulls().disableHtmlEscaping().create();
    }
}
