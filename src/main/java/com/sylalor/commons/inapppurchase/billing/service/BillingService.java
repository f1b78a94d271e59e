/*
 * Wraps a bound in-app billing service interface and makes version-3 calls on behalf of one
 * package name: SKU details, buy intents and owned purchases. Every call sends its request, reads
 * RESPONSE_CODE from the reply Bundle and passes it to checkResponseCode, which turns each
 * non-zero code into a typed exception before any payload is read. getAllSkuDetails groups product
 * ids by type and feeds each group through getSkuDetails2, while getPurchases follows continuation
 * tokens through repeated getPurchasesPage calls. RemoteExceptions from the service become
 * BillingExceptions, and purchase data and signatures are handed on as raw strings without being
 * verified here.
 */
package com.sylalor.commons.inapppurchase.billing.service;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.sylalor.commons.inapppurchase.billing.b.BillingException;
import com.sylalor.commons.inapppurchase.billing.b.PaymentStateException;
import com.sylalor.commons.inapppurchase.billing.b.UnknownResponseException;
import com.sylalor.commons.inapppurchase.billing.b.a.BillingUnavailableException;
import com.sylalor.commons.inapppurchase.billing.b.a.DeveloperErrorException;
import com.sylalor.commons.inapppurchase.billing.b.a.ErrorResultException;
import com.sylalor.commons.inapppurchase.billing.b.a.ItemAlreadyOwnedException;
import com.sylalor.commons.inapppurchase.billing.b.a.ItemNotOwnedException;
import com.sylalor.commons.inapppurchase.billing.b.a.ItemUnavailableException;
import com.sylalor.commons.inapppurchase.billing.b.a.ServiceUnavailableException;
import com.sylalor.commons.inapppurchase.billing.b.a.UserCanceledException;
import com.sylalor.commons.inapppurchase.billing.datatypes.InAppPurchaseDataSigned;
import com.sylalor.commons.inapppurchase.billing.datatypes.SkuDetail;
import com.sylalor.commons.inapppurchase.billing.datatypes.ProductId;
import com.sylalor.commons.inapppurchase.billing.datatypes.ProductType;
import com.sylalor.commons.inapppurchase.billing.datatypes.SignedPurchaseList;
import com.sylalor.commons.inapppurchase.billing.parser.BillingDataParser;
import com.sylalor.commons.inapppurchase.billing.c.BillingServiceException;
import com.sylalor.commons.inapppurchase.billing.service.InAppBilling.ResponseCode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BillingService {
    private static final Logger LOGGER = Logger.getLogger("snmcommons.BillingService");

    /**
     * Sent as the calling package in every service request made by this instance.
     */
    private final String packageName;
    private final IInAppBillingService service;
    private final BillingDataParser parser;

    /**
     * Android requires service intents to be explicit, so the intent is pinned to the
     * com.android.vending package as well as carrying the billing bind action.
     */
    public static Intent bindIntent() {
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        return intent;
    }

    /**
     * The interface must already be bound; nothing here binds it or checks that it is connected.
     */
    public BillingService(String packageName, IInAppBillingService serviceInterface,
            BillingDataParser parser) {
        this.packageName = packageName;
        this.service = serviceInterface;
        this.parser = parser;
    }

    /**
     * Queries one product type and returns details keyed by product id. The caller's list is
     * modified in place, because nulls are removed from it before it is sent.
     */
    public Map<String, SkuDetail> getSkuDetails2(String productType, ArrayList<String> skuIds) throws BillingException {
        // drop every null entry before querying
        while (skuIds.remove(null)) {
        }

        // Covers both an empty request and one made only of nulls, and returns an empty map
        // without contacting the service.
        if (skuIds.isEmpty()) {
            return new HashMap<String, SkuDetail>();
        }

        Bundle b = new Bundle();
        b.putStringArrayList("ITEM_ID_LIST", skuIds);
        Bundle r;
        try {
            // 3 is the billing API version, and every service call in this class passes it.
            r = service.getSkuDetails(3, packageName, productType, b);
        } catch (RemoteException e) {
            throw new BillingException(e);
        }
        int responseCode = r.getInt("RESPONSE_CODE");
        LOGGER.fine("getSkuDetails RESPONSE_CODE: " + responseCode);
        // A non-zero code throws here, so DETAILS_LIST is only read from a successful reply.
        checkResponseCode(responseCode);

        ArrayList<String> details = r.getStringArrayList("DETAILS_LIST");
        LOGGER.fine("getSkuDetails DETAILS_LIST: " + details);

        if (details == null) {
            LOGGER.severe("getSkuDetails DETAILS_LIST: null");
            throw new BillingException("getSkuDetails() has returned an empty list.");
        }

        HashMap<String, SkuDetail> map = new HashMap<String, SkuDetail>();
        for (String detailString : details) {
            SkuDetail detail;
            try {
                // An entry that fails to parse is logged and skipped rather than failing the whole
                // call, so the map can hold fewer entries than were requested.
                detail = parser.getSkuDetail(detailString);
            } catch (BillingServiceException e) {
                LOGGER.log(Level.SEVERE, "Can't parse SkuDetail: " + detailString, e);
                continue;
            }
            // Keyed by the product id the parser found, so a later entry with the same id replaces
            // an earlier one.
            map.put(detail.productId, detail);
        }
        return map;
    }

    /**
     * Splits the ids by product type because each service query covers a single type. For example,
     * (inapp,a), (subs,b) and (inapp,c) become inapp to [a,c] and subs to [b], which makes two
     * getSkuDetails2 calls whose results are keyed again as ProductIds.
     */
    public Map<ProductId, SkuDetail> getAllSkuDetails(Collection<ProductId> productIds) throws BillingException {
        Map<ProductType, ArrayList<String>> typeSkuIds = new HashMap<ProductType, ArrayList<String>>();
        for (ProductId id : productIds) {
            ArrayList<String> ids;
            if (!typeSkuIds.containsKey(id.productType)) {
                ids = new ArrayList<String>();
                typeSkuIds.put(id.productType, ids);
            } else {
                ids = typeSkuIds.get(id.productType);
            }
            ids.add(id.value);
        }

        Map<ProductId, SkuDetail> skuMap = new HashMap<ProductId, SkuDetail>();
        // One remote call per distinct type. If any call throws, the results already gathered are
        // discarded and the exception propagates.
        for (ProductType type : typeSkuIds.keySet()) {
            ArrayList<String> skuIds = typeSkuIds.get(type);
            LOGGER.log(Level.FINE, "type: {0}, skuIds: {1}", new Object[] { type, skuIds });
            Map<String, SkuDetail> skuMap2 = getSkuDetails2(type.typeName, skuIds);
            for (String id : skuMap2.keySet()) {
                skuMap.put(new ProductId(type, id), skuMap2.get(id));
            }
        }

        // The set difference relies on ProductId's equals and hashCode. Ids the service did not
        // return are only logged and are left out of the result.
        HashSet<ProductId> unchecked = new HashSet<ProductId>(productIds);
        unchecked.removeAll(skuMap.keySet());
        for (ProductId id : unchecked) {
            LOGGER.log(Level.WARNING, "Missing SKU ID: {0}", id.value);
        }

        return skuMap;
    }

    /**
     * Returns the PendingIntent the caller must launch to start the purchase flow; devPayload is
     * passed through to the service unchanged.
     */
    public PendingIntent getBuyIntent2(String type, String sku, String devPayload)
            throws BillingException {
        LOGGER.fine("IInAppBillingService.getBuyIntent()");
        Bundle bundle;
        try {
            bundle = service.getBuyIntent(3, packageName, type, sku, devPayload);
        } catch (RemoteException e) {
            throw new BillingException(e);
        }

        int responseCode = bundle.getInt("RESPONSE_CODE");
        LOGGER.fine("getBuyIntent RESPONSE_CODE: " + responseCode);
        checkResponseCode(responseCode);

        // A successful code is not enough on its own, since a reply without BUY_INTENT still
        // fails.
        PendingIntent pendingIntent = bundle.getParcelable("BUY_INTENT");
        if (pendingIntent == null) {
            throw new BillingException("getBuyIntent() has returned null.");
        }
        return pendingIntent;
    }

    /**
     * Static because it reads only the result Intent and needs no service connection. The response
     * code is checked before any purchase extras are read.
     */
    public static InAppPurchaseDataSigned parsePurchaseData(final Intent data)
            throws UserCanceledException,
            ServiceUnavailableException,
            BillingUnavailableException,
            ItemUnavailableException,
            DeveloperErrorException,
            ErrorResultException,
            ItemAlreadyOwnedException,
            ItemNotOwnedException, UnknownResponseException {
        Bundle extras = data.getExtras();
        int responseCode = extras.getInt("RESPONSE_CODE");
        checkResponseCode(responseCode);

        // Both strings are copied as they are, with no signature check, and either is null if its
        // extra is absent.
        String purchaseData = extras.getString("INAPP_PURCHASE_DATA");
        String signature = extras.getString("INAPP_DATA_SIGNATURE");
        InAppPurchaseDataSigned signed = new InAppPurchaseDataSigned();
        signed.purchaseData = purchaseData;
        signed.signature = signature;
        return signed;
    }

    /**
     * Code 0 is success and returns at once. Any other code ends in an exception, so callers can
     * read the reply payload after this returns.
     */
    private static void checkResponseCode(int code)
            throws UnknownResponseException,
            UserCanceledException,
            ServiceUnavailableException,
            BillingUnavailableException,
            ItemUnavailableException,
            DeveloperErrorException,
            ErrorResultException,
            ItemAlreadyOwnedException,
            ItemNotOwnedException {
        if (code == 0) {
            return;
        }

        ResponseCode responseCode;
        try {
            // A number that fromCode does not recognise becomes UnknownResponseException carrying
            // that number.
            responseCode = ResponseCode.fromCode(code);
        } catch (PaymentStateException e) {
            throw new UnknownResponseException(code);
        }
        switch (responseCode) {
            case BILLING_RESPONSE_RESULT_USER_CANCELED:
                throw new UserCanceledException();
            case BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE:
                throw new ServiceUnavailableException();
            case BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE:
                throw new BillingUnavailableException();
            case BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE:
                throw new ItemUnavailableException();
            case BILLING_RESPONSE_RESULT_DEVELOPER_ERROR:
                throw new DeveloperErrorException();
            case BILLING_RESPONSE_RESULT_ERROR:
                throw new ErrorResultException();
            case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED:
                throw new ItemAlreadyOwnedException();
            case BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED:
                throw new ItemNotOwnedException();
            // Catches enum constants that have no case above, so every non-zero code still throws.
            default:
                throw new UnknownResponseException(code);
        }
    }

    /**
     * Fetches every page of owned items of one type. The first request passes a null token, and
     * any page that fails throws and drops what was already collected.
     */
    public ArrayList<InAppPurchaseDataSigned> getPurchases(String type) throws BillingException {
        ArrayList<InAppPurchaseDataSigned> all = new ArrayList<InAppPurchaseDataSigned>();
        String continuationToken = null;
        for (;;) {
            SignedPurchaseList list = getPurchasesPage(type, continuationToken);
            all.addAll(list.purchases);
            // list.signature holds the INAPP_CONTINUATION_TOKEN that getPurchasesPage stored, so a
            // null value marks the last page.
            if (list.signature == null)
                break;
            continuationToken = list.signature;
        }
        return all;
    }

    /**
     * Makes one getPurchases request and pairs item, data and signature by index. The continuation
     * token for the next page goes in the returned list's signature slot.
     */
    public SignedPurchaseList getPurchasesPage(String type, String continuationToken) throws BillingException {
        ArrayList<InAppPurchaseDataSigned> purchases = new ArrayList<InAppPurchaseDataSigned>();
        Bundle ownedItems;
        try {
            ownedItems = service.getPurchases(3, packageName, type, continuationToken);
        } catch (RemoteException e) {
            throw new BillingException(e);
        }
        int response = ownedItems.getInt("RESPONSE_CODE");
        LOGGER.fine("getPurchases RESPONSE_CODE: " + response);
        checkResponseCode(response);


        ArrayList<String> items = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
        ArrayList<String> purchaseData = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        ArrayList<String> signatures = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
        // May be absent, giving null, which getPurchases treats as having no further pages.
        String signature = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
        // All three lists must be present even when a page has no purchases.
        if (items == null) {
            throw new BillingException("INAPP_PURCHASE_ITEM_LIST: null");
        }

        if (purchaseData == null) {
            throw new BillingException("INAPP_PURCHASE_DATA_LIST: null");
        }

        if (signatures == null) {
            throw new BillingException("INAPP_DATA_SIGNATURE_LIST: null");
        }

        LOGGER.finer("INAPP_CONTINUATION_TOKEN: " + signature);

        // Pairs only as many entries as both the data and signature lists hold; for example, 3
        // data strings and 2 signatures give 2 purchases.
        int size = Math.min(purchaseData.size(), signatures.size());
        for (int i = 0; i < size; i++) {
            InAppPurchaseDataSigned purchase = new InAppPurchaseDataSigned();
            purchase.item = items.get(i);
            purchase.purchaseData = purchaseData.get(i);
            purchase.signature = signatures.get(i);
            purchases.add(purchase);
        }

        return new SignedPurchaseList(purchases, signature);
    }

}
