/*
 * Connects to Google Play Billing and passes every result to one BillingListener. init stores the
 * listener, sku ids and user id, builds the client with this object as its purchase listener, and
 * starts the connection. Only a successful setup starts the sku details query and the
 * existing-purchases query. launchPurchaseFlow and consume work only while isReady is true.
 * Purchases that finish later arrive in onPurchasesUpdated, and the host passes each one it has
 * handled to consume. release clears the listener first, so any callback that arrives afterwards
 * is dropped.
 */
package billing;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;
import java.util.List;

import app.util.Utility;

/**
 * Play Billing (client 4.0) wrapper for consumable coin packs: connects, fetches the sku details,
 * reports unconsumed and pending purchases, launches the purchase flow and consumes verified
 * purchases. Every outcome goes to the BillingListener.
 */
public class BillingManager implements PurchasesUpdatedListener {

    private BillingClient billingClient;
    private BillingListener listener;
    /**
     * init never leaves this null, because a null argument becomes an empty list.
     */
    private List<String> skuIds = new ArrayList<>();
    private String userId;

    public BillingManager() {
    }

    public void init(Activity activity, List<String> skuIds, String userId, BillingListener listener) {
        this.listener = listener;
        this.skuIds = skuIds != null ? skuIds : new ArrayList<>();
        this.userId = userId;
        try {
            // Enabling pending purchases lets PENDING purchases reach the listener, where they are
            // told apart from PURCHASED ones.
            billingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult result) {
                    // Both queries run only after an OK setup. On any other code the listener gets
                    // billing_setup_failed and nothing is queried.
                    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        querySkuDetails();
                        queryPurchases();
                    } else {
                        reportError(result, "billing_setup_failed");
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    // No reconnect is attempted here. The listener gets SERVICE_DISCONNECTED with
                    // an empty detail string.
                    if (BillingManager.this.listener != null) {
                        BillingManager.this.listener.onBillingError(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED,
                                "billing_service_disconnected", "");
                    }
                }
            });
        } catch (Exception ex) {
            // String.valueOf turns a null exception message into the text "null" rather than
            // passing null on.
            Utility.reportException(ex);
            if (listener != null) {
                listener.onBillingError(BillingClient.BillingResponseCode.ERROR, "billing_init_failed", String.valueOf(ex.getMessage()));
            }
        }
    }

    public boolean isReady() {
        // False before init, after release, and while the client is not connected.
        return billingClient != null && billingClient.isReady();
    }

    private void querySkuDetails() {
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skuIds)
                .setType(BillingClient.SkuType.INAPP).build();
        billingClient.querySkuDetailsAsync(params, (result, list) -> {
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                if (listener != null) {
                    // An OK result with a null list is passed on as an empty list, so the listener
                    // never receives null.
                    listener.onSkuDetailsReceived(list != null ? list : new ArrayList<>());
                }
            } else {
                reportError(result, "sku_details_failed");
            }
        });
    }

    private void queryPurchases() {
        // Purchases already owned at startup are routed here: PURCHASED ones go to
        // onUnconsumedPurchaseFound, and PENDING ones go to the pending callback with
        // isPastPurchase true. Any other state is skipped.
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, (result, purchases) -> {
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                reportError(result, "query_purchases_failed");
            } else if (purchases != null && listener != null) {
                for (Purchase purchase : purchases) {
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        listener.onUnconsumedPurchaseFound(purchase);
                    } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                        listener.onPendingPurchaseOrderReceived(purchase, true);
                    }
                }
            }
        });
    }

    public void launchPurchaseFlow(Activity activity, SkuDetails skuDetails) {
        // With no ready client or no sku, the flow is not started and the listener gets
        // SERVICE_UNAVAILABLE.
        if (!isReady() || skuDetails == null) {
            if (listener != null) {
                listener.onBillingError(BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE, "purchase_flow_not_ready", "");
            }
            return;
        }
        BillingFlowParams.Builder builder = BillingFlowParams.newBuilder().setSkuDetails(skuDetails);
        if (userId != null && userId.length() > 0) {
            builder.setObfuscatedAccountId(userId);
        }
        // This result covers only whether the flow opened. What the user buys arrives later in
        // onPurchasesUpdated.
        BillingResult result = billingClient.launchBillingFlow(activity, builder.build());
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            reportError(result, "purchase_flow_failed");
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // An OK result without a list goes to the else branch and is reported as purchase_failed
        // with code OK.
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                // After release the listener is null and the loop stops at once.
                if (listener == null) {
                    break;
                }
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    listener.onPurchaseOrderReceived(purchase);
                } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                    listener.onPendingPurchaseOrderReceived(purchase, false);
                }
            }
        } else {
            // Only USER_CANCELED maps to purchase_canceled; every other code maps to
            // purchase_failed.
            reportError(result, result.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED
                    ? "purchase_canceled" : "purchase_failed");
        }
    }

    public void consume(Purchase purchase) {
        // Returns without any callback when the client is not ready, so the host hears nothing in
        // that case.
        if (!isReady() || purchase == null) {
            return;
        }
        ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
        // The callback reports the purchase object captured from the call, not the returned token.
        billingClient.consumeAsync(params, (result, token) -> {
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                if (listener != null) {
                    listener.onPurchaseItemConsumed(purchase);
                }
            } else {
                reportError(result, "consume_failed");
            }
        });
    }

    public void release() {
        // Clearing the listener before ending the connection means callbacks still in flight find
        // it null and do nothing. The null client then makes isReady false for later calls.
        listener = null;
        if (billingClient != null) {
            billingClient.endConnection();
            billingClient = null;
        }
    }

    /**
     * Every error carries the library's response code, a short tag naming the step that failed,
     * and the library's debug message.
     */
    private void reportError(BillingResult result, String message) {
        if (listener != null) {
            listener.onBillingError(result.getResponseCode(), message, result.getDebugMessage());
        }
    }

    public interface BillingListener {
        void onBillingError(int responseCode, String message, String error);

        void onUnconsumedPurchaseFound(Purchase purchase);

        /**
         * isPastPurchase is true when the purchase came from the startup query and false when it
         * came from a new flow.
         */
        void onPendingPurchaseOrderReceived(Purchase purchase, boolean isPastPurchase);

        void onPurchaseOrderReceived(Purchase purchase);

        void onPurchaseItemConsumed(Purchase purchase);

        void onSkuDetailsReceived(List<SkuDetails> skuDetailsList);
    }
}
