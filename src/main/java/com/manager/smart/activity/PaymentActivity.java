/*
 * Drives the premium upgrade screen. At start it picks one of three modes: show the current trial
 * or license, bind to the billing service, or offer a free trial. A purchase flows from the loaded
 * SKU detail to a store buy intent, back through onActivityResult, and into a license exchange
 * whose result is added to LicenseManager before the screen is rebuilt. The fields skuDetail,
 * purchaseData and billingService carry state between these background tasks, so the SKU must be
 * loaded and the service connected before buying. Every failure ends in showError, which maps an
 * internal code to a snackbar or the retry panel.
 */
package com.manager.smart.activity;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.smart.file.manager.commander.R;
import com.manager.smart.Analytics;
import com.manager.smart.dialog.PromoCodeDialog;
import com.manager.smart.listener.DebouncedClickListener;
import com.manager.smart.license.components.LicenseRpcClient;
import com.manager.smart.license.datatypes.LicenseByCoupon;
import com.manager.smart.license.billing.PremiumLicense;
import com.manager.smart.license.store.LicenseManager;
import com.manager.smart.user.FreeTrial;
import com.manager.smart.user.RemoteAdConfig;
import com.manager.smart.util.AppUtils;
import com.manager.smart.util.LocalBroadcast;
import com.manager.smart.util.PriorityAsyncTask;
import com.sylalor.commons.inapppurchase.billing.datatypes.InAppPurchaseDataSigned;
import com.sylalor.commons.inapppurchase.billing.datatypes.ProductId;
import com.sylalor.commons.inapppurchase.billing.datatypes.PurchaseInfo;
import com.sylalor.commons.inapppurchase.billing.datatypes.SkuDetail;
import com.sylalor.commons.inapppurchase.billing.b.BillingException;
import com.sylalor.commons.inapppurchase.billing.b.UnknownResponseException;
import com.sylalor.commons.inapppurchase.billing.b.a.BillingUnavailableException;
import com.sylalor.commons.inapppurchase.billing.b.a.DeveloperErrorException;
import com.sylalor.commons.inapppurchase.billing.b.a.ErrorResultException;
import com.sylalor.commons.inapppurchase.billing.b.a.ItemAlreadyOwnedException;
import com.sylalor.commons.inapppurchase.billing.b.a.ItemNotOwnedException;
import com.sylalor.commons.inapppurchase.billing.b.a.ItemUnavailableException;
import com.sylalor.commons.inapppurchase.billing.b.a.ServiceUnavailableException;
import com.sylalor.commons.inapppurchase.billing.b.a.UserCanceledException;
import com.sylalor.commons.inapppurchase.billing.c.BillingServiceException;
import com.sylalor.commons.inapppurchase.billing.c.ErrorCodeException;
import com.sylalor.commons.inapppurchase.billing.c.LicenseException;
import com.sylalor.commons.inapppurchase.billing.c.VerificationException;
import com.sylalor.commons.inapppurchase.billing.c.VerifiedPurchase;
import com.sylalor.commons.inapppurchase.billing.service.BillingService;
import com.sylalor.commons.reporter.Reporter;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Serves as its own ServiceConnection for the billing service, and as the PromoCodeListener that
 * receives codes typed into PromoCodeDialog.
 */
public class PaymentActivity extends AppCompatActivity implements ServiceConnection, PromoCodeDialog.PromoCodeListener {

    /**
     * Null until onServiceConnected wraps the bound binder; the tasks and restorePurchases that
     * call it assume the connection is up.
     */
    private BillingService billingService;

    /**
     * Set true in onServiceConnected and false in onServiceDisconnected; onDestroy checks it so
     * that unbindService is called only after a connection was made.
     */
    private boolean serviceBound;

    private Toolbar toolbar;

    private Button buyButton;

    private Button freeTrialButton;

    private TextView descText;

    private TextView priceText;

    /**
     * Set by LoadSkuDetailTask on success. PurchaseIntentTask reads its product id and type, and
     * HandlePurchaseTask reads its type.
     */
    private SkuDetail skuDetail;

    private View progressView;

    private View paymentContainer;

    private View billContainer;

    private View expireContainer;

    private TextView expireTitleText;

    private TextView expiredOnText;

    private Button promoCodeButton;

    private View retryButton;

    private View errorContainer;

    private TextView errorMessageText;

    /**
     * The purchase most recently passed to handlePurchase. HandlePurchaseTask reads this field
     * rather than its varargs, and retryPurchase resends it after a failed exchange.
     */
    InAppPurchaseDataSigned purchaseData;

    private View manageSubscriptionView;

    /**
     * Internal error codes passed from the tasks to showError. Their values only select a branch
     * there and are never shown to the user.
     */
    public static class Messages {
        private static final int ERROR_INTERNAL = 1;

        private static final int ERROR_NETWORK = 10;

        private static final int ERROR_BILLLING = 20;

        private static final int ERROR_SERVER = 30;

        private static final int ERROR_UNAVAILABLE = 40;

        private static final int ERROR_SERVER_DOWN = 50;

        private static final int ERROR_FAILED_PURCHASE = 60;

        private static final int ERROR_INVALID_COUPON = 70;

        private static final int ERROR_NOT_FOUND_COUPON = 80;
    }

    /**
     * Request code given to startIntentSenderForResult, so the store's answer is routed back into
     * the matching case of onActivityResult.
     */
    public static final int REQUEST_BUY_PAYMENT = 30001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);

        toolbar = findViewById(R.id.toolbar);
        buyButton = findViewById(R.id.payment_buy);
        promoCodeButton = findViewById(R.id.payment_promo_code);
        freeTrialButton = findViewById(R.id.payment_free_trial);

        descText = findViewById(R.id.payment_desc);
        errorMessageText = findViewById(R.id.error_message);
        progressView = findViewById(R.id.progress);
        priceText = findViewById(R.id.price);
        paymentContainer = findViewById(R.id.payment_container);
        retryButton = findViewById(R.id.retry_button);
        errorContainer = findViewById(R.id.error_container);
        billContainer = findViewById(R.id.payment_bill_container);
        expireContainer = findViewById(R.id.payment_expire_container);
        expireTitleText = findViewById(R.id.payment_expire_title);
        expiredOnText = findViewById(R.id.payment_expired_on);
        manageSubscriptionView = findViewById(R.id.manage_subscription);

        setSupportActionBar(toolbar);
        // The title is set here already and set again by refreshPremiumState once the license
        // state is known.
        if (FreeTrial.isPremium()) {
            setTitle(R.string.title_premium);
        } else {
            setTitle(R.string.upgrade_to_premium);
        }

        toolbar.setNavigationIcon(R.drawable.ic_clear_material);
        toolbar.setNavigationOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View view) {
                finish();
            }
        });

        // Stays hidden until a branch below or a later task fills in the price or license details;
        // when no start branch applies, it remains hidden.
        paymentContainer.setVisibility(View.GONE);

        // Action buttons use a 1000 ms debounce so a double tap cannot start two flows;
        // startPurchase and redeemCoupon also refuse to start while their task is running.
        buyButton.setOnClickListener(new DebouncedClickListener(1000) {
            @Override
            public void onDebouncedClick(final View v) {
                startPurchase();
            }
        });

        promoCodeButton.setOnClickListener(new DebouncedClickListener(1000) {
            @Override
            public void onDebouncedClick(final View v) {
                showPromoCodeDialog();
            }
        });

        freeTrialButton.setOnClickListener(new DebouncedClickListener(1000) {
            @Override
            public void onDebouncedClick(final View v) {
                startFreeTrial();
            }
        });

        retryButton.setOnClickListener(new DebouncedClickListener(1000) {
            @Override
            public void onDebouncedClick(final View v) {
                retryPurchase();
            }
        });

        manageSubscriptionView.setOnClickListener(new DebouncedClickListener() {

            @Override
            public void onDebouncedClick(final View v) {
                openSubscriptionManagement();
            }

        });

        // The three start modes exclude each other. An active trial shows its state at once,
        // billing mode waits for the service connection before refreshing, and trial-only mode
        // shows the trial offer with a fixed price string.
        if (FreeTrial.isFreeTrialActive()) {

            refreshPremiumState();

        } else if (RemoteAdConfig.getInstance().isBillingEnabled()) {
            // bind to the billing service; the state is refreshed once connected

            boolean bindToBillingService = bindService(BillingService.bindIntent(), this,
                    Context.BIND_AUTO_CREATE);

            if (!bindToBillingService) {
                serviceBound = false;
            }

        } else if (RemoteAdConfig.getInstance().isFreeTrialEnabled()) {
            // free trial mode: the trial button is enabled only while a trial can be started

            if (FreeTrial.canStartFreeTrial()) {
                // Both trial-only branches show the trial button, hide the promo code button and
                // disable buying. They differ only in whether the trial button stays enabled.
                freeTrialButton.setVisibility(View.VISIBLE);
                promoCodeButton.setVisibility(View.GONE);

                buyButton.setEnabled(false);

            } else {
                freeTrialButton.setVisibility(View.VISIBLE);
                promoCodeButton.setVisibility(View.GONE);

                buyButton.setEnabled(false);
                freeTrialButton.setEnabled(false);

            }

            // The price comes from a resource rather than a SkuDetail, because no billing lookup
            // runs in this mode.
            String price = getString(R.string.free_trial_price);
            paymentContainer.setVisibility(View.VISIBLE);
            expireContainer.setVisibility(View.GONE);
            billContainer.setVisibility(View.VISIBLE);

            String desc = getString(R.string.payment_description, price);
            descText.setText(desc);
            priceText.setText(price);
        }

    }

    @Override
    protected void onDestroy() {
        // unbindService throws for a connection that is not registered, so the flag guards the
        // call.
        if (serviceBound) {
            unbindService(this);
            serviceBound = false;
        }
        super.onDestroy();
    }

    @Override
    public void onServiceConnected(final ComponentName cn, final IBinder service) {
        serviceBound = true;
        // Wraps the raw binder, which makes billingService usable from here on. The refresh that
        // follows starts the SKU lookup when the user is not premium.
        this.billingService = LicenseManager.getInstance().createBillingService(service);
        refreshPremiumState();
    }

    @Override
    public void onServiceDisconnected(final ComponentName cn) {
        serviceBound = false;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
            final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the purchase request is handled, and null data does nothing. Errors are shown only
        // when resultCode is RESULT_OK, so a flow the user backed out of stays silent; a user
        // cancel is always silent.
        switch (requestCode) {
        case REQUEST_BUY_PAYMENT:
            if (data != null) {
                try {
                    // parsePurchaseData either returns the signed purchase data or throws a typed
                    // exception for each kind of failure, and each kind is mapped below.
                    InAppPurchaseDataSigned purchaseData = BillingService.parsePurchaseData(data);
                    handlePurchase(purchaseData);
                } catch (UserCanceledException e) {
                } catch (ServiceUnavailableException e) {
                    if (resultCode == Activity.RESULT_OK) {
                        showError(Messages.ERROR_NETWORK, null);
                    }
                } catch (BillingUnavailableException | ItemUnavailableException
                        | DeveloperErrorException | ErrorResultException e) {
                    // Setup-type billing failures are reported whatever the result code is, then
                    // shown as the generic payment error.
                    Reporter.newReport().message("PAYMENT BILLING ERROR").exception(e).send();
                    if (resultCode == Activity.RESULT_OK) {
                        showError(Messages.ERROR_INTERNAL, null);
                    }
                } catch (ItemAlreadyOwnedException e) {
                    // restore
                    restorePurchases();
                } catch (ItemNotOwnedException e) {
                    if (resultCode == Activity.RESULT_OK) {
                        showError(Messages.ERROR_UNAVAILABLE, null);
                    }
                } catch (UnknownResponseException e) {
                    if (resultCode == Activity.RESULT_OK) {
                        showError(Messages.ERROR_INTERNAL, null);
                    }
                }
            }
            break;
        }
    }

    /**
     * Rebuilds the whole screen from FreeTrial and LicenseManager. It is called at start, after
     * the service connects, after a trial starts and after a license is added.
     */
    void refreshPremiumState() {
        // Premium shows the expiry card with the license label and hides the bill. An active trial
        // then replaces the title and hides the manage link, because a trial has no subscription.
        if (FreeTrial.isPremium()) {
            setTitle(R.string.title_premium);

            paymentContainer.setVisibility(View.VISIBLE);
            expireContainer.setVisibility(View.VISIBLE);
            expireTitleText.setText(R.string.title_premium);
            billContainer.setVisibility(View.GONE);

            progressView.setVisibility(View.GONE);
            expiredOnText.setText(getString(R.string.premium_expires_on,
                    FreeTrial.getLicenseLabel(this)));

            // just like premium, but without subscription
            if (FreeTrial.isFreeTrialActive()) {
                setTitle(R.string.payment_free_trial);
                expireTitleText.setText(R.string.payment_free_trial);

                manageSubscriptionView.setVisibility(View.GONE);
            } else {
                // The manage link appears only when a subscription exists in the premium category;
                // any other premium license gets no link.
                boolean hasSubscription = LicenseManager.getInstance().hasSubscription(
                        LicenseManager.PREMIUM_CATEGORY);
                if (hasSubscription) {
                    manageSubscriptionView.setVisibility(View.VISIBLE);
                } else {
                    manageSubscriptionView.setVisibility(View.GONE);
                }
            }

        } else {
            setTitle(R.string.upgrade_to_premium);

            // When the user is not premium, the price is loaded asynchronously. LoadSkuDetailTask
            // calls billingService, so this path needs the service connected.
            new LoadSkuDetailTask().executeParallel();
        }
    }

    void startFreeTrial() {

        // The trial is extended first so the refresh sees the new state. The local broadcast then
        // notifies any receiver registered for LICENSE_STATUS_CHANGED.
        FreeTrial.extendFreeTrial(this);
        refreshPremiumState();
        // notify that the license status changed
        Intent intent = new Intent("local.intent.action.LICENSE_STATUS_CHANGED");
        LocalBroadcast.getInstance().sendBroadcast(intent);
        Analytics.getInstance().event("payment", "payment_free_trial").send();
    }

    PurchaseIntentTask purchaseTask;

    void startPurchase() {
        // Only a task in the RUNNING state blocks a new one. A finished task is replaced, so a tap
        // after completion starts a fresh buy flow.
        if (purchaseTask == null || purchaseTask.getStatus() != PriorityAsyncTask.Status.RUNNING) {
            purchaseTask = new PurchaseIntentTask();
            purchaseTask.executeParallel();
        }
    }

    RedeemCouponTask couponTask;

    void redeemCoupon(String couponCode) {
        // Uses the same guard as startPurchase; a code entered while a redemption is running is
        // dropped.
        if (couponTask == null || couponTask.getStatus() != PriorityAsyncTask.Status.RUNNING) {
            couponTask = new RedeemCouponTask(couponCode);
            couponTask.executeParallel();
        }
    }

    void retryPurchase() {
        // Resends the stored purchase. The retry button is revealed by the ERROR_FAILED_PURCHASE
        // case of showError, which follows a handlePurchase call that set purchaseData.
        handlePurchase(purchaseData);
    }

    void openSubscriptionManagement() {
        // Tries the store account page in the store app first. If that app is missing, the same
        // link goes to any handler, and if no handler exists a toast is shown.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://play.google.com/store/account"));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setPackage("com.android.vending");
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // fall back to any app that can open the link
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://play.google.com/store/account"));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e2) {
                Toast.makeText(this, R.string.no_application, Toast.LENGTH_LONG).show();
            }
        }
    }

    void handlePurchase(InAppPurchaseDataSigned purchaseData) {
        // The purchase is stored before the task starts because HandlePurchaseTask reads the
        // field, not task arguments.
        this.purchaseData = purchaseData;
        new HandlePurchaseTask().executeParallel();
    }

    void restorePurchases() {
        // restore
        new Object().equals(null);
        try {
            // Runs on the calling thread and asks the bound service for owned "subs" purchases.
            // The first entry in the purchased state goes to handlePurchase and ends the search;
            // entries that fail to deserialize are reported and skipped.
            ArrayList<InAppPurchaseDataSigned> purchases = billingService
                    .getPurchases("subs");
            if (purchases.size() > 0) {
                for (InAppPurchaseDataSigned p : purchases) {
                    try {
                        // purchase state 0: purchased
                        if (p.getUnverifiedPurchaseData(LicenseManager
                                .getInstance().getSerializer()).purchaseState == 0) {
                            handlePurchase(p);
                            return;
                        }
                    } catch (BillingServiceException e) {
                        Reporter.newReport().loadServices().message("ALREADY PAYED : SERIALIZE ")
                                .exception(e).data(p.purchaseData).send();
                    }
                }
            } else {
                // An empty list after ItemAlreadyOwned is only reported, and the user sees no
                // message.
                Reporter.newReport().loadServices()
                        .message("PAYMENT ALREADY OWNED BUT PURCHASES 0").send();
            }

        } catch (BillingException e) {
            Reporter.newReport().loadServices().message("ALREADY PAYED : BILLING")
                    .exception(e).send();
            // A failed query is both reported and shown as the generic payment error.
            showError(Messages.ERROR_BILLLING, null);
        }
    }

    @Override
    public void onPromoCodeEntered(final String code) {
        redeemCoupon(code);
    }

    void showPromoCodeDialog() {
        // Because the activity implements PromoCodeListener, a code entered in this dialog arrives
        // in onPromoCodeEntered and goes on to redeemCoupon.
        PromoCodeDialog promoCodeDialog = new PromoCodeDialog();
        AppUtils.replaceFragment(getSupportFragmentManager(), promoCodeDialog, "promo", true);
    }

    /**
     * Fetches the price of the yearly premium product. The license server names the product, then
     * the billing service supplies its store detail. errorCode and error are written on the worker
     * thread and read in onPostExecute, which shows them when the result is null.
     */
    private class LoadSkuDetailTask extends PriorityAsyncTask<Void, Integer, SkuDetail> {

        private int errorCode;

        private Throwable error;

        LoadSkuDetailTask() {
            super(Priority.HIGHER);
        }

        @Override
        protected void onPreExecute() {
            progressView.setVisibility(View.VISIBLE);
        }

        @Override
        protected SkuDetail doInBackground(final Void... arg0) {
            final LicenseRpcClient billing = LicenseManager.getInstance().getBillingClient();
            // A missing license client, a missing yearly product and a missing detail all give
            // ERROR_UNAVAILABLE, which showError displays as the generic payment error.
            if (billing == null) {
                errorCode = Messages.ERROR_UNAVAILABLE;
                return null;
            } else {

                try {
                    PremiumLicense licenses = billing.listProducts();
                    if (licenses.getPremiumBasicYearly() == null) {
                        errorCode = Messages.ERROR_UNAVAILABLE;
                        return null;
                    }
                    ArrayList<ProductId> skuIds = new ArrayList<>();
                    skuIds.add(licenses.getPremiumBasicYearly());

                    // The detail is looked up by the same product id it was requested with; a miss
                    // yields null and is handled just below.
                    SkuDetail skuDetail = (SkuDetail) billingService.getAllSkuDetails(skuIds)
                            .get(licenses.getPremiumBasicYearly());
                    if (skuDetail == null) {
                        errorCode = Messages.ERROR_UNAVAILABLE;
                        return null;
                    }

                    return skuDetail;
                } catch (IOException e) {
                    errorCode = Messages.ERROR_NETWORK;
                    error = e;

                } catch (LicenseException e) {
                    errorCode = Messages.ERROR_INTERNAL;
                    error = e;
                } catch (ErrorCodeException e) {
                    // Server error codes go through getLicenseErrorCode. Keeping the exception
                    // lets showError print its numeric code for ERROR_SERVER.
                    errorCode = getLicenseErrorCode(e);
                    error = e;
                } catch (BillingException e) {
                    Reporter.newReport().loadServices().message("BILLING EXCEPTION").exception(e)
                            .send();
                    errorCode = Messages.ERROR_BILLLING;
                    error = e;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(final SkuDetail result) {
            progressView.setVisibility(View.GONE);
            if (result != null) {
                // Stored on the activity so that the buy and exchange tasks can use it later.
                skuDetail = result;

                String price = result.price;
                paymentContainer.setVisibility(View.VISIBLE);
                expireContainer.setVisibility(View.GONE);
                billContainer.setVisibility(View.VISIBLE);

                String desc = getString(R.string.payment_description, price);
                descText.setText(desc);
                priceText.setText(price);

            } else {
                showError(errorCode, error);
            }
        }

    }

    /**
     * Builds the store buy intent for the loaded SKU, using a developer payload produced by the
     * license client. onPostExecute launches it for a result. Needs skuDetail from
     * LoadSkuDetailTask.
     */
    class PurchaseIntentTask extends PriorityAsyncTask<Void, Integer, PendingIntent> {

        private int errorCode;

        private Throwable error;

        PurchaseIntentTask() {
            super(Priority.HIGHER);
        }

        @Override
        protected void onPreExecute() {
            progressView.setVisibility(View.VISIBLE);
        }

        @Override
        protected PendingIntent doInBackground(final Void... arg0) {
            PendingIntent pendingIntent = null;
            final LicenseRpcClient billing = LicenseManager.getInstance().getBillingClient();
            if (billing == null) {
                errorCode = Messages.ERROR_UNAVAILABLE;
            } else {
                try {
                    String payload = billing.generateDeveloperPayload(skuDetail);
                    pendingIntent = billingService.getBuyIntent2(skuDetail.productId,
                            skuDetail.type, payload);

                } catch (IOException e) {
                    errorCode = Messages.ERROR_NETWORK;
                    error = e;
                } catch (LicenseException e) {
                    errorCode = Messages.ERROR_INTERNAL;
                    error = e;
                } catch (ErrorCodeException e) {
                    errorCode = getLicenseErrorCode(e);
                    error = e;
                } catch (BillingException e) {
                    errorCode = Messages.ERROR_BILLLING;
                    error = e;
                }
            }
            return pendingIntent;
        }

        @Override
        protected void onPostExecute(final PendingIntent result) {
            progressView.setVisibility(View.GONE);
            if (result != null) {
                IntentSender pi = result.getIntentSender();
                Intent i = new Intent();
                try {
                    // The result returns through onActivityResult under REQUEST_BUY_PAYMENT. The
                    // fill-in intent is empty and the flag arguments are 0.
                    startIntentSenderForResult(pi, REQUEST_BUY_PAYMENT, i, 0, 0, 0);
                } catch (IntentSender.SendIntentException e) {
                    showError(Messages.ERROR_BILLLING, null);
                }
            } else {
                // When no branch set errorCode, it stays 0. That matches no case in showError, so
                // nothing is shown.
                showError(errorCode, error);
            }
        }

    }

    /**
     * Exchanges a promo code for a license on the license server. On success the license is added
     * and the screen refreshed; otherwise the mapped coupon error is shown without an exception.
     */
    class RedeemCouponTask extends
            PriorityAsyncTask<Void, Integer, PurchaseInfo<LicenseByCoupon>> {

        private int errorCode;

        String code;

        RedeemCouponTask(String code) {
            super(Priority.HIGHER);
            this.code = code;
        }

        @Override
        protected void onPreExecute() {
            progressView.setVisibility(View.VISIBLE);
        }

        @Override
        protected PurchaseInfo<LicenseByCoupon> doInBackground(final Void... arg0) {
            PurchaseInfo<LicenseByCoupon> result = null;
            final LicenseRpcClient billing = LicenseManager.getInstance().getBillingClient();
            if (billing == null) {
                errorCode = Messages.ERROR_UNAVAILABLE;
            } else {
                try {
                    result = billing.exchangeCoupon(code);
                } catch (IOException e) {
                    e.printStackTrace();
                    errorCode = Messages.ERROR_NETWORK;
                } catch (LicenseException e) {
                    e.printStackTrace();
                    errorCode = Messages.ERROR_INTERNAL;
                } catch (VerificationException e) {
                    e.printStackTrace();
                    errorCode = Messages.ERROR_INTERNAL;
                } catch (ErrorCodeException e) {
                    e.printStackTrace();
                    // getCouponErrorCode never returns ERROR_SERVER, so passing null as the
                    // exception to showError later loses no numeric code.
                    errorCode = getCouponErrorCode(e);
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(final PurchaseInfo<LicenseByCoupon> result) {
            progressView.setVisibility(View.GONE);
            if (result != null) {

                LicenseManager.getInstance().addLicense(result);

                refreshPremiumState();

            } else {
                showError(errorCode, null);
            }
        }

    }

    /**
     * Trades the stored signed purchase for a verified license, using the SKU type. Every failure
     * is reported and collapses to ERROR_FAILED_PURCHASE, which opens the retry panel.
     */
    class HandlePurchaseTask extends
            PriorityAsyncTask<InAppPurchaseDataSigned, Integer, PurchaseInfo<VerifiedPurchase>> {

        HandlePurchaseTask() {
            super(Priority.HIGHER);
        }

        @Override
        protected void onPreExecute() {
            progressView.setVisibility(View.VISIBLE);
        }

        @Override
        protected PurchaseInfo<VerifiedPurchase> doInBackground(
                final InAppPurchaseDataSigned... purchases) {
            final LicenseRpcClient billing = LicenseManager.getInstance().getBillingClient();

            try {
                // Reads the purchaseData and skuDetail fields; the varargs parameter is unused
                // because handlePurchase passes no arguments.
                return billing.exchangeLicense(skuDetail.type, purchaseData);
            } catch (IOException e) {
                e.printStackTrace();
                Reporter.newReport().message("HANDLE PURCHASE ERROR 1").exception(e).send();
            } catch (LicenseException e) {
                e.printStackTrace();
                Reporter.newReport().message("HANDLE PURCHASE ERROR 2").exception(e).send();
            } catch (VerificationException e) {
                e.printStackTrace();
                Reporter.newReport().message("HANDLE PURCHASE ERROR 3").exception(e).send();
            } catch (ErrorCodeException e) {
                e.printStackTrace();
                Reporter.newReport().message("HANDLE PURCHASE ERROR 4").exception(e).send();
            }

            return null;
        }

        @Override
        protected void onPostExecute(final PurchaseInfo<VerifiedPurchase> result) {
            progressView.setVisibility(View.GONE);
            if (result != null) {

                // The license is added before the refresh so that the screen is rebuilt after the
                // change.
                LicenseManager.getInstance().addLicense(result);

                refreshPremiumState();

            } else {
                showError(Messages.ERROR_FAILED_PURCHASE, null);
            }
        }
    }

    /**
     * Maps a license-server error code. 50300 gives ERROR_SERVER_DOWN. 40001 and 40002 are
     * reported but keep the default ERROR_SERVER, so showError prints the code; for example, 40001
     * ends as the server-error text containing "40001". Any other code is reported and becomes
     * ERROR_INTERNAL.
     */
    int getLicenseErrorCode(ErrorCodeException ex) {
        int errorCode = Messages.ERROR_SERVER;
        if (ex.code == 50300) {
            errorCode = Messages.ERROR_SERVER_DOWN;
        } else if (ex.code == 40001) { // "Bad Signature"
            Reporter.newReport().loadServices().message("PAYMENT BAD SIGNATURE").exception(ex)
                    .send();
        } else if (ex.code == 40002) { // "Already Revoked"
            Reporter.newReport().loadServices().message("PAYMENT ALREADY REVOKED").exception(ex)
                    .send();
        } else {
            Reporter.newReport().loadServices().message("PAYMENT LIST EXCEPTION").exception(ex)
                    .send();
            errorCode = Messages.ERROR_INTERNAL;
        }

        return errorCode;
    }

    /**
     * Maps coupon errors: 50300 to ERROR_SERVER_DOWN, 40401 to not found, and 40003 or 40004 to
     * invalid. Any other code is reported together with its value and shown as the generic payment
     * error.
     */
    int getCouponErrorCode(ErrorCodeException ex) {
        int errorCode;
        if (ex.code == 50300) {
            errorCode = Messages.ERROR_SERVER_DOWN;
        } else if (ex.code == 40401) {
            errorCode = Messages.ERROR_NOT_FOUND_COUPON;
        } else if (ex.code == 40003 || ex.code == 40004) {
            errorCode = Messages.ERROR_INVALID_COUPON;
        } else {
            Reporter.newReport().loadServices().message("COUPON LICENSE SERVICE EXCEPTION UNKNOWN")
                    .exception(ex).data(ex.code).send();
            errorCode = Messages.ERROR_INTERNAL;
        }
        return errorCode;
    }

    void showSnackbar(int resId) {
        // Anchored to the activity's content view, so no layout-specific anchor is needed.
        Snackbar.make(findViewById(android.R.id.content), resId, Snackbar.LENGTH_LONG).show();
    }

    void showSnackbarText(String text) {
        Snackbar.make(findViewById(android.R.id.content), text, Snackbar.LENGTH_LONG).show();
    }

    /**
     * Turns an internal code into feedback. Most codes show a snackbar, while
     * ERROR_FAILED_PURCHASE swaps the payment panel for the error panel with a retry button. A
     * code outside the cases, such as 0, shows nothing.
     */
    void showError(int errorCode, Throwable error) {
        switch (errorCode) {
        case Messages.ERROR_INTERNAL:
            showSnackbar(R.string.error_payment);
            break;
        case Messages.ERROR_BILLLING:
            showSnackbar(R.string.error_payment);
            break;
        case Messages.ERROR_SERVER:
            // Only an ErrorCodeException supplies a code; any other or null exception makes the
            // message show 0.
            int errCode = 0;
            if (error instanceof ErrorCodeException) {
                errCode = ((ErrorCodeException) error).code;
            }
            showSnackbarText(getString(R.string.error_payment_server, String.valueOf(errCode)));
            break;
        case Messages.ERROR_UNAVAILABLE:
            showSnackbar(R.string.error_payment);
            break;
        case Messages.ERROR_NETWORK:
            showSnackbar(R.string.error_network);
            break;
        case Messages.ERROR_SERVER_DOWN:
            showSnackbar(R.string.error_payment_server_down);
            break;
        case Messages.ERROR_FAILED_PURCHASE:
            retryButton.setVisibility(View.VISIBLE);
            paymentContainer.setVisibility(View.GONE);
            errorContainer.setVisibility(View.VISIBLE);
            errorMessageText.setText(R.string.error_payment_ok_but_failed);
            break;
        case Messages.ERROR_NOT_FOUND_COUPON:
            showSnackbar(R.string.error_promo_code_not_found);
            break;

        case Messages.ERROR_INVALID_COUPON:
            showSnackbar(R.string.error_promo_code_invalid);
            break;
        }
    }
}
