// Stand-in for Play Billing: no Play store app is on these machines. The stand-in store takes no
// payment, so it holds no purchase unless a test puts one in PURCHASES. It answers on the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    /** What the store holds. Only a test's own call adds to it. */
    public static final List<Purchase> PURCHASES = new ArrayList<>();

    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean ended;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener stateListener) {
        main.post(() -> stateListener.onBillingSetupFinished(result()));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        main.post(() -> {
            List<SkuDetails> details = new ArrayList<>();
            for (String sku : params.skus) {
                // Each requested id gets made-up details, whereas Play Billing returns only
                // products set up in the store.
                details.add(new SkuDetails(sku, "Product " + sku, "Stand-in store product", "0.99 EUR"));
            }
            responseListener.onSkuDetailsResponse(result(), details);
        });
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ended) {
            // Play Billing shows its purchase screen here; this stub always reports a cancel
            // instead.
            main.post(() -> listener.onPurchasesUpdated(
                    new BillingResult(BillingResponseCode.USER_CANCELED, "The stand-in store takes no payment."), null));
        }
        return result();
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        main.post(() -> responseListener.onAcknowledgePurchaseResponse(result()));
    }

    public void queryPurchasesAsync(String skuType, PurchasesResponseListener responseListener) {
        // The type is ignored and all held purchases come back, where Play Billing returns only
        // those of the asked type.
        main.post(() -> responseListener.onQueryPurchasesResponse(result(), new ArrayList<>(PURCHASES)));
    }

    public void endConnection() {
        ended = true;
        Log.d("BillingClient", "Connection ended.");
    }

    private BillingResult result() {
        return ended ? new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Billing connection ended.")
                : new BillingResult(BillingResponseCode.OK, "");
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
    }

    public interface SkuType {
        String INAPP = "inapp";
    }
}
