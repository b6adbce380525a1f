// Stand-in for Play Billing: no Play store app is on these machines.
package com.android.billingclient.api;

import java.util.List;

/**
 * Unlike Play Billing, which parses purchase JSON and a signature, this takes one product, state
 * and token.
 */
public class Purchase {
    private final String sku;
    private final int purchaseState;
    private final String purchaseToken;

    public Purchase(String sku, int purchaseState, String purchaseToken) {
        this.sku = sku;
        this.purchaseState = purchaseState;
        this.purchaseToken = purchaseToken;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public List<String> getProducts() {
        return List.of(sku);
    }

    public List<String> getSkus() {
        return List.of(sku);
    }

    public interface PurchaseState {
        int PURCHASED = 1;
        int PENDING = 2;
    }
}
