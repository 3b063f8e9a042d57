/*
 * Tracks whether the user owns the in-app product whose SKU is the package name plus ".pro", and
 * broadcasts changes. Construction starts a billing connection. Once connected, the observer
 * either queries owned purchases or, if a buy was requested, fetches the SKU details and launches
 * the billing flow. All purchase lists pass through one method that acknowledges new purchases and
 * decides the owned state. A shared lock guards the pending activity and the connecting flag, and
 * a stored verification time lets hasPayedFor trigger a refresh when its cached answer ages.
 */
package com.briravex.telephonydatabackup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.briravex.utilities.DateTimeUtilities;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.StringUtilities;

import java.util.Arrays;
import java.util.List;

/**
 * All billing callbacks, for connection, purchase updates and acknowledgement, arrive on this one
 * instance.
 */
public class InAppPurchaseObserver implements PurchasesUpdatedListener, BillingClientStateListener, AcknowledgePurchaseResponseListener {
    /**
     * EXTRA_STATE carries the new owned state as a boolean.
     */
    public static final String ACTION_PRO_VERSION_STATE_CHANGED = InAppPurchaseObserver.class.getName() + ".PRO_VERSION_STATE_CHANGED";
    /**
     * EXTRA_STATE is true unless setup answered BILLING_UNAVAILABLE.
     */
    public static final String ACTION_BILLING_AVAILABILITY_STATE_CHANGED = InAppPurchaseObserver.class.getName() + ".BILLING_AVAILABILITY_STATE_CHANGED";
    public static final String EXTRA_STATE = "state";

    private static final String PRO_PACKAGE_SUFFIX = ".pro";
    /**
     * 12 hours in milliseconds (43,200,000): how long hasPayedFor trusts a positive answer.
     */
    private static final long HAS_PAYED_FOR_CACHE_TIME_IF_OK = 60*60*12*1000;
    /**
     * 1 hour (3,600,000 ms): a negative answer is rechecked sooner.
     */
    private static final long HAS_PAYED_FOR_CACHE_TIME_IF_KO = 60*60*1000;

    /**
     * Guards iActivity and iConnecting; the methods nest under it, which Java's reentrant monitors
     * allow.
     */
    private final Object iSynchronizationObject;
    private final Context iContext;
    private final String iProPackageName;
    private final BillingClient iBillingClient;
    private boolean iBillingSupported;
    private boolean iHasPayedFor;
    /**
     * Non-null means the next successful connection resumes a purchase instead of querying
     * purchases.
     */
    private Activity iActivity;
    /**
     * Keeps repeated connect calls from starting a second connection while one is outstanding.
     */
    private boolean iConnecting;

    InAppPurchaseObserver(Context context) {
        iSynchronizationObject = new Object();
        iBillingSupported = false;
        iHasPayedFor = false;
        iActivity = null;
        iConnecting = false;

        iContext = context;
        // Package "a.b" gives the product id "a.b.pro".
        iProPackageName = context.getPackageName() + PRO_PACKAGE_SUFFIX;
        showLog("Trying to setup billing service");
        iBillingClient = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build();
        connect();
    }

    private void showLog(Exception e) { LogUtilities.show(this, e); }
    private void showLog(String message) { LogUtilities.show(this, message); }
    private void showLog(BillingResult billing_result, String prefix) {
        String debug_message = billing_result.getDebugMessage();
        // The debug message is added in brackets only when it is non-empty.
        showLog(String.format("%s completion result is %s", prefix, String.format(StringUtilities.isNullOrEmpty(debug_message) ? "%d" : "%d (%s)", billing_result.getResponseCode(), debug_message)));
    }

    private void connect() {
        showLog("Trying to connect to billing service");
        synchronized (iSynchronizationObject) {
            // If already connected, the connected handling runs at once; this is how
            // queryPurchases refreshes the state.
            if (iBillingClient.isReady()) onBillingServiceConnected();
            else if (! iConnecting) {
                iConnecting = true;
                iBillingClient.startConnection(this);
            }
        }
    }

    private void queryPurchases() { connect(); }

    @Override
    public void onBillingSetupFinished(BillingResult billing_result) {
        showLog(billing_result, "Billing setup");
        if (iBillingClient.isReady()) {
            onBillingServiceConnected();
            // Only updated while the client reports ready; other setup results keep the previous
            // value.
            iBillingSupported = billing_result.getResponseCode() != BillingClient.BillingResponseCode.BILLING_UNAVAILABLE;
            iContext.sendBroadcast(new Intent(ACTION_BILLING_AVAILABILITY_STATE_CHANGED).putExtra(EXTRA_STATE, iBillingSupported));
        }
    }

    private void onBillingServiceConnected() {
        synchronized (iSynchronizationObject) {
            showLog("Billing service connected");
            iConnecting = false;
            // A pending buy takes precedence; purchases are queried only when no activity is
            // waiting.
            if (iActivity == null) {
                Purchase.PurchasesResult result = iBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
                if (result != null) onPurchasesUpdated(result.getBillingResult(), result.getPurchasesList(), true);
            } else buyProVersion(iActivity);
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        synchronized (iSynchronizationObject) {
            showLog("Billing service disconnected");
            // Clearing the flag lets the next connect call start a new connection.
            iConnecting = false;
        }
    }

    /**
     * Stores the state and the time of this verification, which starts hasPayedFor's cache window,
     * then broadcasts; a false answer resets the window too.
     */
    private void onProPackageBuyStateChanged(boolean state) {
        synchronized (iSynchronizationObject) {
            showLog(String.format("PRO package %s been bought", state ? "has" : "hasn't"));
            ApplicationPreferences.putLong("last-license-verification-time", System.currentTimeMillis());
            iHasPayedFor = state;
            iContext.sendBroadcast(new Intent(ACTION_PRO_VERSION_STATE_CHANGED).putExtra(EXTRA_STATE, state));
        }
    }

    @Override
    public void onAcknowledgePurchaseResponse(BillingResult billing_result) {
        showLog(billing_result, "Buy acknowledge");
        // A failed acknowledgement broadcasts nothing, leaving the state to the next query.
        if (billing_result.getResponseCode() == BillingClient.BillingResponseCode.OK) onProPackageBuyStateChanged(true);
    }

    private boolean checkIfPurchaseRefunded(Purchase purchase) { return false; }

    /**
     * A null SKU list counts as not pro.
     */
    private boolean isProVersionSku(Purchase purchase) {
        List<String> skus = purchase.getSkus();
        if (skus != null) for (String sku : skus) if (iProPackageName.equals(sku)) return true;
        return false;
    }

    /**
     * Returns true when a reply will arrive asynchronously, which is only for the pro product.
     */
    private boolean acknowledgePurchase(Purchase purchase) {
        showLog(String.format("Trying to acknowledge order identified by '%s' and related to SKU identified by '%s' (purchased on %s)", purchase.getOrderId(), StringUtilities.join(purchase.getSkus(), ", ", " and "), DateTimeUtilities.getStringDateTime(iContext, 0, purchase.getPurchaseTime(), true)));
        boolean result = isProVersionSku(purchase);
        // Every unacknowledged purchase is acknowledged, but only a pro purchase registers this
        // object for the result.
        iBillingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(), result ? this : null);
        return result;
    }

    /**
     * result marks an acknowledged pro purchase, asynchronous_operation one sent for
     * acknowledgement, refunded an acknowledged but refunded one.
     */
    public void onPurchasesUpdated(BillingResult billing_result, List<Purchase> purchases, boolean purchases_requested_by_the_app) {
        showLog(billing_result, purchases_requested_by_the_app ? "Purchases requested by the app" : "Purchases updated");
        boolean result = false, asynchronous_operation = false, refunded = false;
        if (purchases != null && !purchases.isEmpty())
            for (Purchase purchase : purchases) {
                showLog(String.format("State of order identified by '%s' related to SKU identified by '%s' is '%s' (purchased on %s)", purchase.getOrderId(), StringUtilities.join(purchase.getSkus(), ", ", " and "), StringUtilities.getStringByIndex(new String[]{"unespecified", "purchased", "pending"}, purchase.getPurchaseState(), "unknown"), DateTimeUtilities.getStringDateTime(iContext, 0, purchase.getPurchaseTime(), true)));
                // Pending purchases are logged but neither acknowledged nor counted.
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    if (! purchase.isAcknowledged()) asynchronous_operation |= acknowledgePurchase(purchase);
                    else {
                        boolean purchase_refunded = checkIfPurchaseRefunded(purchase);
                        if (isProVersionSku(purchase)) {
                            if (purchase_refunded) refunded = true;
                            else result = true;
                        }
                    }
                }
            }
        // True is always sent; false only when no acknowledgement is pending and nothing was
        // refunded. One unacknowledged pro purchase gives false, true, false, so nothing is sent
        // until the acknowledgement callback reports true. A null or empty list broadcasts false.
        if (result || (! asynchronous_operation && ! refunded)) onProPackageBuyStateChanged(result);
    }

    @Override
    public void onPurchasesUpdated(BillingResult billing_result, List<Purchase> purchases) { onPurchasesUpdated(billing_result, purchases, false); }

    /**
     * Stops a later SKU reply or connection from launching the flow.
     */
    public void cancelBuyProVersion() {
        synchronized (iSynchronizationObject) { iActivity = null; }
    }

    public boolean isBillingSupported() { return iBillingSupported; }

    /**
     * Returns the cached state at once; when stale, a refresh starts and its outcome arrives later
     * by broadcast.
     */
    public boolean hasPayedFor() {
        boolean result = iHasPayedFor;
        long current_time = System.currentTimeMillis();
        long cache_time = ApplicationPreferences.getLong("last-license-verification-time", 0) + (result ? HAS_PAYED_FOR_CACHE_TIME_IF_OK : HAS_PAYED_FOR_CACHE_TIME_IF_KO);
        // Verified positive at T and called at T+13h, the expiry T+12h is past, so a query starts.
        // An expiry more than 24 hours ahead, as after the clock is set back, also refreshes.
        if (cache_time < current_time || cache_time > current_time + 24*60*60*1000) queryPurchases();
        return result;
    }

    /**
     * Takes and clears the activity under the lock so each request launches at most once, and
     * skips a finishing or destroyed activity.
     */
    private void buyProVersion(SkuDetails sku_details) {
        Activity activity;
        synchronized (iSynchronizationObject) {
            activity = iActivity;
            iActivity = null;
        }
        if (activity != null && ! activity.isFinishing() && ! activity.isDestroyed()) {
            showLog("Launching purchase flow activity");
            iBillingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(sku_details).build());
        }
    }

    private void buyProVersion() {
        try {
            iBillingClient.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setType(BillingClient.SkuType.INAPP).setSkusList(Arrays.asList(iProPackageName)).build(),
                    new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billing_result, List<SkuDetails> sku_details_list) {
                            showLog(billing_result, "Querying PRO InApp SKU");
                            // Any other reply leaves the activity pending.
                            if (billing_result.getResponseCode() == BillingClient.BillingResponseCode.OK && sku_details_list != null && sku_details_list.size() == 1) buyProVersion(sku_details_list.get(0));
                        }
                    });
        } catch (Exception e) {
            showLog(e);
            // Clears the request so no later connection resumes it.
            cancelBuyProVersion();
        }
    }

    /**
     * True means the purchase was requested, not completed; the outcome comes through
     * onPurchasesUpdated.
     */
    public boolean buyProVersion(Activity activity) {
        boolean result = false;
        if (iBillingSupported) {
            synchronized (iSynchronizationObject) {
                iActivity = activity;
                // When not connected, the request waits in iActivity until
                // onBillingServiceConnected resumes it.
                if (iBillingClient.isReady()) buyProVersion();
                else if (iBillingSupported) connect();
                result = true;
            }
        }
        return result;
    }
}
