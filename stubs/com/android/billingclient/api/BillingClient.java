/*
 * Stand-in for Google Play Billing's BillingClient (only the members this app calls): a plain store
 * with no Play service behind it. It lists the plans in catalog.json, holds no purchase unless a
 * test adds one, and every billing flow ends with the user cancelling unless a test says otherwise.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    /** Purchases the store holds for this user; the stand-in never adds one itself. */
    static final List<Purchase> held = new ArrayList<>();
    /** How the next billing flow ends: the user cancels, and only a test sets another outcome. */
    static BillingResult flowEnd = result(BillingResponseCode.USER_CANCELED);

    private final PurchasesUpdatedListener listener;
    private boolean ready;
    private boolean connecting;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    public boolean isReady() {
        return ready;
    }

    /** Connects on the main thread; a second call while connecting is a developer error, as in Play. */
    public void startConnection(BillingClientStateListener state) {
        if (connecting) {
            state.onBillingSetupFinished(result(ready ? BillingResponseCode.OK : BillingResponseCode.DEVELOPER_ERROR));
            return;
        }
        connecting = true;
        new Handler(Looper.getMainLooper())
                .post(
                        () -> {
                            ready = true;
                            state.onBillingSetupFinished(result(BillingResponseCode.OK));
                        });
    }

    /** Answers the asked products that catalog.json lists, each with its offers. */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener answer) {
        List<ProductDetails> found = new ArrayList<>();
        try (InputStream in = BillingClient.class.getResourceAsStream("catalog.json")) {
            JSONObject catalog = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (QueryProductDetailsParams.Product product : params.products) {
                JSONObject entry = catalog.optJSONObject(product.productId);
                if (entry == null || !product.productType.equals(entry.getString("type"))) continue;
                List<ProductDetails.SubscriptionOfferDetails> offers = new ArrayList<>();
                JSONArray plans = entry.getJSONArray("offers");
                for (int i = 0; i < plans.length(); i++) {
                    JSONObject plan = plans.getJSONObject(i);
                    List<ProductDetails.PricingPhase> phases = new ArrayList<>();
                    JSONArray prices = plan.getJSONArray("phases");
                    for (int j = 0; j < prices.length(); j++) {
                        JSONObject price = prices.getJSONObject(j);
                        phases.add(new ProductDetails.PricingPhase(
                                price.getString("formattedPrice"), price.getLong("micros"), price.getString("currency")));
                    }
                    String offerId = plan.optString("offerId", null);
                    offers.add(new ProductDetails.SubscriptionOfferDetails(plan.getString("basePlanId"), offerId,
                            product.productId + ":" + plan.getString("basePlanId") + ":" + offerId, phases));
                }
                found.add(new ProductDetails(product.productId, entry.getString("name"), entry.getString("description"), offers));
            }
        } catch (Exception e) {
            throw new IllegalStateException("catalog.json unreadable", e);
        }
        answer.onProductDetailsResponse(result(BillingResponseCode.OK), new QueryProductDetailsResult(found));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener answer) {
        answer.onQueryPurchasesResponse(result(BillingResponseCode.OK), new ArrayList<>(held));
    }

    /**
     * Opens the purchase sheet and ends it on the main thread. A flow that ends OK hands over the
     * held purchases of the product bought, which replace the subscription whose old token it names.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult end = flowEnd;
        String productId = params.productDetailsParamsList.get(0).productDetails.getProductId();
        new Handler(Looper.getMainLooper())
                .post(
                        () -> {
                            List<Purchase> bought = new ArrayList<>();
                            for (Purchase p : held) {
                                if (p.getProducts().contains(productId)) bought.add(p);
                            }
                            boolean paid = end.getResponseCode() == BillingResponseCode.OK;
                            if (paid && params.subscriptionUpdateParams != null) {
                                held.removeIf(p -> p.getPurchaseToken().equals(params.subscriptionUpdateParams.oldPurchaseToken));
                            }
                            listener.onPurchasesUpdated(end, paid ? bought : null);
                        });
        return result(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener answer) {
        for (Purchase p : held) {
            if (p.getPurchaseToken().equals(params.purchaseToken)) p.acknowledged = true;
        }
        answer.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK));
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public Builder enableAutoServiceReconnection() {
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
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ITEM_ALREADY_OWNED = 7;
        int NETWORK_ERROR = 12;
    }

    public interface ProductType {
        String SUBS = "subs";
    }
}
