/* Stand-in for Google Play Billing's Purchase: a purchase the store holds. */
package com.android.billingclient.api;

import java.util.List;

public final class Purchase {
    private final String purchaseToken;
    private final List<String> products;
    private final int purchaseState;
    boolean acknowledged;

    Purchase(String purchaseToken, List<String> products, int purchaseState) {
        this.purchaseToken = purchaseToken;
        this.products = products;
        this.purchaseState = purchaseState;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public List<String> getProducts() {
        return products;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    /**
     * Play Billing also defines PENDING as 2 and UNSPECIFIED_STATE as 0; only PURCHASED exists
     * here.
     */
    public interface PurchaseState {
        int PURCHASED = 1;
    }
}
