package com.sylalor.commons.inapppurchase.billing.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;
import com.manager.smart.license.components.LicenseGsonFactory;
import com.manager.smart.license.components.ValidatingLicenseParser;
import com.sylalor.commons.inapppurchase.billing.b.a.BillingUnavailableException;
import com.sylalor.commons.inapppurchase.billing.b.a.UserCanceledException;
import com.sylalor.commons.inapppurchase.billing.datatypes.InAppPurchaseDataSigned;
import com.sylalor.commons.inapppurchase.billing.datatypes.ProductId;
import com.sylalor.commons.inapppurchase.billing.datatypes.ProductType;
import com.sylalor.commons.inapppurchase.billing.datatypes.SkuDetail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The billing wrapper against a store of the test's own: a user who bought nothing has no
 * purchases, and store errors become the matching exceptions.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingServiceTest {

    /** A store in this process; answers what the test sets. */
    private static class TestStore extends IInAppBillingService.Stub {
        /**
         * 0 is the store's OK code. getSkuDetails and getPurchases answer with this value;
         * getBuyIntent ignores it.
         */
        int responseCode = 0;
        /**
         * Each inner list is one page of purchases. A page's index, as a string, is its
         * continuation token.
         */
        final List<List<String>> purchasePages = new ArrayList<>();
        /**
         * Holds one entry per getSkuDetails call, so the tests can count the calls and see the
         * types asked for.
         */
        final List<String> queriedTypes = new ArrayList<>();

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
            queriedTypes.add(type);
            Bundle b = new Bundle();
            b.putInt("RESPONSE_CODE", responseCode);
            ArrayList<String> details = new ArrayList<>();
            for (String id : skus.getStringArrayList("ITEM_ID_LIST")) {
                // Each detail echoes the requested type, so a test can tell which call answered
                // for which product.
                details.add("{\"productId\":\"" + id + "\",\"type\":\"" + type + "\",\"price\":\"1.00\"}");
            }
            b.putStringArrayList("DETAILS_LIST", details);
            return b;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                String developerPayload) {
            Bundle b = new Bundle();
            // Always 3, whatever responseCode holds, so every buy flow fails as billing
            // unavailable.
            b.putInt("RESPONSE_CODE", 3);
            return b;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
            Bundle b = new Bundle();
            b.putInt("RESPONSE_CODE", responseCode);
            // A null token asks for the first page.
            int page = token == null ? 0 : Integer.parseInt(token);
            ArrayList<String> items = new ArrayList<>();
            ArrayList<String> data = new ArrayList<>();
            ArrayList<String> signatures = new ArrayList<>();
            // A page index past the end gives empty lists with the response code still set.
            if (page < purchasePages.size()) {
                for (String item : purchasePages.get(page)) {
                    items.add(item);
                    data.add("{\"productId\":\"" + item + "\",\"purchaseState\":0}");
                    // The signature is built from the item, so a test can check that a signature
                    // stays paired with its purchase.
                    signatures.add("sig-" + item);
                }
                // The token is set only when another page follows. With two pages, page 0 carries
                // "1" and page 1 carries none, which ends the paging.
                if (page + 1 < purchasePages.size()) {
                    b.putString("INAPP_CONTINUATION_TOKEN", String.valueOf(page + 1));
                }
            }
            b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
            b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return b;
        }
    }

    private static BillingService service(TestStore store) {
        // asInterface on an in-process Stub returns the object itself, so calls reach TestStore
        // directly without IPC.
        return new BillingService("app.package", IInAppBillingService.Stub.asInterface(store),
                new ValidatingLicenseParser(LicenseGsonFactory.createGson()));
    }

    @Test
    public void aUserWhoBoughtNothingHasNoPurchases() throws Exception {
        // A store with no pages gives an empty list, not null and not an exception.
        assertTrue(service(new TestStore()).getPurchases("subs").isEmpty());
    }

    @Test
    public void purchasesOfAllPagesAreMerged() throws Exception {
        TestStore store = new TestStore();
        store.purchasePages.add(Arrays.asList("a.one", "a.two"));
        store.purchasePages.add(Collections.singletonList("a.three"));
        List<InAppPurchaseDataSigned> purchases = service(store).getPurchases("subs");
        assertEquals(3, purchases.size());
        // Pages are merged in order, so index 2 is the only item from page 1.
        assertEquals("a.three", purchases.get(2).item);
        assertEquals("sig-a.three", purchases.get(2).signature);
    }

    @Test
    public void billingUnavailableIsAnErrorNotAnEmptyAnswer() {
        TestStore store = new TestStore();
        store.responseCode = 3;
        // A non-zero store code must become an exception, not an empty list.
        assertThrows(BillingUnavailableException.class, () -> service(store).getPurchases("subs"));
        assertThrows(BillingUnavailableException.class,
                () -> service(store).getBuyIntent2("subs", "premium_basic.yearly", "payload"));
    }

    @Test
    public void skuDetailsAreAskedPerProductType() throws Exception {
        TestStore store = new TestStore();
        ProductId yearly = new ProductId(ProductType.SUBSCRIPTION, "premium_basic.yearly");
        ProductId item = new ProductId(ProductType.MANAGED, "premium_basic.forever");
        Map<ProductId, SkuDetail> details = service(store).getAllSkuDetails(Arrays.asList(yearly, item));
        assertEquals(2, details.size());
        // A SUBSCRIPTION product is queried as "subs" and a MANAGED product as "inapp".
        assertEquals("subs", details.get(yearly).type);
        assertEquals("inapp", details.get(item).type);
        // One query per product type here: two products of different types give two calls.
        assertEquals(2, store.queriedTypes.size());
    }

    @Test
    public void aCancelledPurchaseFlowIsReportedAsCancelled() {
        // Code 1 in the flow's result Intent is the user's cancel.
        Intent result = new Intent().putExtra("RESPONSE_CODE", 1);
        assertThrows(UserCanceledException.class, () -> BillingService.parsePurchaseData(result));
    }
}
