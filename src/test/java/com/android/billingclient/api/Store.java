/*
 * Test-only access to the billing stand-in: the purchases Play would hold and how the next billing
 * flow ends. Only tests make anything paid.
 */
package com.android.billingclient.api;

import java.util.List;

public final class Store {
    public static final int PENDING = 2;

    private Store() {}

    public static void reset() {
        BillingClient.held.clear();
        endFlowWith(BillingClient.BillingResponseCode.USER_CANCELED);
    }

    public static Purchase hold(String token, int state, String... products) {
        Purchase p = new Purchase(token, List.of(products), state);
        BillingClient.held.add(p);
        return p;
    }

    public static void endFlowWith(int responseCode) {
        BillingClient.flowEnd = BillingClient.result(responseCode);
    }

    public static List<Purchase> held() {
        return BillingClient.held;
    }
}
