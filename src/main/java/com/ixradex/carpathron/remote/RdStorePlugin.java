/*
 * Connects the web layer to Google Play Billing for two subscription products. It lists their
 * base-plan prices, starts a purchase, and reports the subscriptions the user owns. Each entry
 * point first runs ready() to make sure the billing connection is up. Product details are cached
 * in a shared map, and purchase() fetches them only when they are missing. A purchase call is
 * parked in pendingBuy until Play reports the outcome through onPurchasesUpdated, which settles
 * the call and then emits transactionsChanged so the web layer can refresh.
 */
package com.ixradex.carpathron.remote;

import android.content.Intent;
import android.net.Uri;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Google Play Billing bridge for the web layer: lists the subscription plans, buys one and reports
 * the owned purchases.
 */
@CapacitorPlugin(name = "RdStore")
public class RdStorePlugin extends Plugin implements PurchasesUpdatedListener {
    /**
     * Play product ids queried as subscriptions; their order also sets the order of rows returned
     * by products().
     */
    private static final String[] SUBS = {"remote.pro", "remote.max"};

    /**
     * Built in load(), so every other method depends on load() having run before it.
     */
    private BillingClient client;
    /**
     * Cache keyed by product id, filled by loadDetails and read by products() and purchase();
     * entries are replaced on each successful fetch and never removed.
     */
    private final Map<String, ProductDetails> details = new HashMap<>();
    /**
     * The one purchase call waiting on onPurchasesUpdated; starting a second purchase before the
     * first settles overwrites it.
     */
    private PluginCall pendingBuy;
    /** Callbacks waiting on the connection being set up; the first one started it. */
    private final List<Ready> waiting = new ArrayList<>();

    @Override
    public void load() {
        // Registers this plugin as the purchases listener, so every result of a billing flow
        // arrives in onPurchasesUpdated.
        client =
                BillingClient.newBuilder(getContext())
                        .setListener(this)
                        .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                        .enableAutoServiceReconnection()
                        .build();
    }

    /** Runs {@code then} once the connection to Google Play is up (or reports why it could not be). */
    private void ready(Ready then) {
        // Synthesises an OK result so callers handle an existing connection and a fresh connection
        // through the same callback.
        if (client.isReady()) {
            then.run(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build());
            return;
        }
        synchronized (waiting) {
            waiting.add(then);
            if (waiting.size() > 1) return;
        }
        client.startConnection(
                new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(BillingResult result) {
                        List<Ready> all;
                        synchronized (waiting) {
                            all = new ArrayList<>(waiting);
                            waiting.clear();
                        }
                        for (Ready r : all) r.run(result);
                    }

                    // Left empty: a later ready() call checks isReady() again and starts a new
                    // connection if needed.
                    @Override
                    public void onBillingServiceDisconnected() {}
                });
    }

    private static boolean ok(BillingResult result) {
        return result.getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    /**
     * User-facing reason for a failed response. Known codes get a plain message, anything else falls back
     * to Play's debug message.
     */
    private static String why(BillingResult result) {
        // Groups the transport failures under one retry message; codes not listed here, including
        // USER_CANCELED, reach the default branch.
        switch (result.getResponseCode()) {
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                return "You already have this plan. Tap Restore purchases.";
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                return "This plan is not available in Google Play right now.";
            case BillingClient.BillingResponseCode.NETWORK_ERROR:
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                return "Google Play could not be reached. Check the internet connection and try again.";
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                return "Google Play Billing is not available on this device or account.";
            default:
                String msg = result.getDebugMessage();
                // An empty debug message falls back to the numeric code, so code 6 with no message
                // reads "Google Play: error 6".
                return "Google Play: " + (msg.isEmpty() ? "error " + result.getResponseCode() : msg);
        }
    }

    /** Fetches the subscription products into {@link #details}. */
    private void loadDetails(Ready then) {
        // Requests every id in SUBS in a single query.
        List<QueryProductDetailsParams.Product> list = new ArrayList<>();
        for (String id : SUBS) {
            list.add(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(id)
                            .setProductType(BillingClient.ProductType.SUBS)
                            .build());
        }
        client.queryProductDetailsAsync(
                QueryProductDetailsParams.newBuilder().setProductList(list).build(),
                (result, fetched) -> {
                    // A failed or empty fetch leaves earlier cache entries untouched, and the
                    // caller still gets the result so it can decide whether to reject.
                    if (ok(result) && fetched != null) {
                        for (ProductDetails d : fetched.getProductDetailsList()) {
                            details.put(d.getProductId(), d);
                        }
                    }
                    then.run(result);
                });
    }

    @PluginMethod
    public void products(PluginCall call) {
        // Connect, then fetch fresh details on every call, so prices reflect the latest query
        // rather than the cache alone.
        ready(
                ready -> {
                    if (!ok(ready)) {
                        call.reject(why(ready));
                        return;
                    }
                    loadDetails(
                            fetch -> {
                                if (!ok(fetch)) {
                                    call.reject(why(fetch));
                                    return;
                                }
                                JSArray out = new JSArray();
                                for (String id : SUBS) {
                                    ProductDetails d = details.get(id);
                                    // Products that Play did not return, or that have no
                                    // subscription offers, are skipped silently instead of failing
                                    // the call.
                                    if (d == null || d.getSubscriptionOfferDetails() == null) continue;
                                    for (ProductDetails.SubscriptionOfferDetails offer : d.getSubscriptionOfferDetails()) {
                                        // An offer with an offer id is a promotion layered on a
                                        // base plan; only base plans become rows.
                                        if (offer.getOfferId() != null) continue;
                                        List<ProductDetails.PricingPhase> phases =
                                                offer.getPricingPhases().getPricingPhaseList();
                                        if (phases.isEmpty()) continue;
                                        // The last listed pricing phase is taken as the plan's
                                        // price, so any earlier phases on the plan are not shown.
                                        ProductDetails.PricingPhase price = phases.get(phases.size() - 1);
                                        JSObject row = new JSObject();
                                        // The "product:basePlan" form is what purchase() splits
                                        // apart, so the two must stay in step.
                                        row.put("id", id + ":" + offer.getBasePlanId());
                                        row.put("title", d.getName());
                                        row.put("description", d.getDescription());
                                        row.put("displayPrice", price.getFormattedPrice());
                                        // Converts micro-units to currency units, so 4,990,000
                                        // micros becomes 4.99.
                                        row.put("price", price.getPriceAmountMicros() / 1_000_000.0);
                                        row.put("currency", price.getPriceCurrencyCode());
                                        row.put("type", "subscription");
                                        out.put(row);
                                    }
                                }
                                JSObject res = new JSObject();
                                res.put("products", out);
                                call.resolve(res);
                            });
                });
    }

    @PluginMethod
    public void purchase(PluginCall call) {
        // The split limit of 2 keeps any later colons inside the base plan part. An empty or
        // colon-free id gives a one-element array, which is rejected below.
        String[] id = call.getString("id", "").split(":", 2);
        if (id.length != 2) {
            call.reject("Unknown plan.");
            return;
        }
        ready(
                ready -> {
                    if (!ok(ready)) {
                        call.reject(why(ready));
                        return;
                    }
                    // buy ignores its argument, which exists only to fit the Ready shape; it reads
                    // the cached details that loadDetails filled.
                    Ready buy =
                            confirm -> {
                                ProductDetails d = details.get(id[0]);
                                if (d == null || d.getSubscriptionOfferDetails() == null) {
                                    call.reject("This plan is not available in Google Play right now.");
                                    return;
                                }
                                // Pick the requested base plan. Another owned subscription gets replaced,
                                // so Play has to be told the old token.
                                String token = null;
                                for (ProductDetails.SubscriptionOfferDetails offer : d.getSubscriptionOfferDetails()) {
                                    // Matches a base plan, not a promotion, whose id equals the
                                    // requested one; if several match, the last one wins.
                                    if (offer.getOfferId() == null && id[1].equals(offer.getBasePlanId())) {
                                        token = offer.getOfferToken();
                                    }
                                }
                                if (token == null) {
                                    call.reject("This plan is not available in Google Play right now.");
                                    return;
                                }
                                // Copied into an effectively final variable so the lambda below
                                // can capture it.
                                String offerToken = token;
                                // Looks up owned subscriptions so that buying a different plan
                                // replaces an existing one instead of adding a second
                                // subscription.
                                client.queryPurchasesAsync(
                                        QueryPurchasesParams.newBuilder()
                                                .setProductType(BillingClient.ProductType.SUBS)
                                                .build(),
                                        (billingResult, owned) -> {
                                            BillingFlowParams.Builder params =
                                                    BillingFlowParams.newBuilder()
                                                            .setProductDetailsParamsList(
                                                                    Collections.singletonList(
                                                                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                                                                    .setProductDetails(d)
                                                                                    .setOfferToken(offerToken)
                                                                                    .build()));
                                            // If this lookup fails, the flow still launches, but
                                            // as a plain new purchase with no replacement.
                                            if (ok(billingResult)) {
                                                for (Purchase p : owned) {
                                                    if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                                                            && !p.getProducts().contains(id[0])) {
                                                        params.setSubscriptionUpdateParams(
                                                                BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                                                                        .setOldPurchaseToken(p.getPurchaseToken())
                                                                        .setSubscriptionReplacementMode(
                                                                                BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.WITH_TIME_PRORATION)
                                                                        .build());
                                                        // Only the first qualifying subscription is passed
                                                        // as the old token.
                                                        break;
                                                    }
                                                }
                                            }
                                            // The billing sheet is launched from the UI thread.
                                            // The call is stored before launching so
                                            // onPurchasesUpdated can find it.
                                            getActivity()
                                                    .runOnUiThread(
                                                            () -> {
                                                                // keep the call until the purchase resolves
                                                                pendingBuy = call;
                                                                // Keep-alive tells Capacitor to retain the call
                                                                // after this method returns, because it is settled
                                                                // later from onPurchasesUpdated.
                                                                call.setKeepAlive(true);
                                                                BillingResult flow =
                                                                        client.launchBillingFlow(
                                                                                getActivity(), params.build());
                                                                // A launch that fails immediately never reaches
                                                                // onPurchasesUpdated, so the parked call is cleared
                                                                // and rejected here.
                                                                if (!ok(flow)) {
                                                                    pendingBuy = null;
                                                                    call.setKeepAlive(false);
                                                                    call.reject(why(flow));
                                                                }
                                                            });
                                        });
                            };
                    // Cached details skip the network round trip; otherwise they are fetched first
                    // and buy runs only on success.
                    if (details.containsKey(id[0])) {
                        buy.run(ready);
                    } else {
                        loadDetails(
                                fetch -> {
                                    if (!ok(fetch)) {
                                        call.reject(why(fetch));
                                    } else {
                                        buy.run(fetch);
                                    }
                                });
                    }
                });
    }

    /** Fires when the user finishes (or cancels) the Play purchase sheet. */
    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // Takes and clears the parked call first, so each purchase call is settled at most once.
        // Updates that arrive with no parked call still notify listeners.
        PluginCall pending = pendingBuy;
        pendingBuy = null;

        JSObject res = new JSObject();
        if (ok(result) && purchases != null && !purchases.isEmpty()) {
            // Only the first purchase in the update is reported to the caller.
            Purchase p = purchases.get(0);
            if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                res.put("status", "purchased");
                res.put("token", p.getPurchaseToken());
                // Acknowledges only unacknowledged purchases; the outcome is not checked, and one
                // left unacknowledged is acknowledged again by the next entitlements or restore.
                if (!p.isAcknowledged()) {
                    client.acknowledgePurchase(
                            AcknowledgePurchaseParams.newBuilder().setPurchaseToken(p.getPurchaseToken()).build(),
                            ack -> {});
                }
            } else {
                // Any state other than PURCHASED, such as a pending payment, reports "pending"
                // without a token.
                res.put("status", "pending");
            }
        } else if (result.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            res.put("status", "cancelled");
        } else if (pending != null) {
            pending.setKeepAlive(false);
            pending.reject(why(result));
            // Nulled after rejecting so the resolve block below does not settle the same call a
            // second time.
            pending = null;
        }
        // Reached for purchased, pending and cancelled outcomes, which all resolve with the status
        // built above.
        if (pending != null) {
            pending.setKeepAlive(false);
            pending.resolve(res);
        }
        // Tell the web layer that the owned purchases may have changed.
        notifyListeners("transactionsChanged", new JSObject());
    }

    /** Owned subscription tokens, one row per purchased product; unacknowledged ones are acknowledged. */
    private void current(PluginCall call) {
        // Queries owned subscriptions on every call rather than relying on the details cache,
        // which holds no ownership data.
        ready(
                ready -> {
                    if (!ok(ready)) {
                        call.reject(why(ready));
                        return;
                    }
                    client.queryPurchasesAsync(
                            QueryPurchasesParams.newBuilder()
                                    .setProductType(BillingClient.ProductType.SUBS)
                                    .build(),
                            (result, purchases) -> {
                                if (!ok(result)) {
                                    call.reject(why(result));
                                    return;
                                }
                                JSArray out = new JSArray();
                                for (Purchase p : purchases) {
                                    // Pending and other unfinished purchases are left out, so only
                                    // paid subscriptions are reported.
                                    if (p.getPurchaseState() != Purchase.PurchaseState.PURCHASED) continue;
                                    if (!p.isAcknowledged()) {
                                        client.acknowledgePurchase(
                                                AcknowledgePurchaseParams.newBuilder().setPurchaseToken(p.getPurchaseToken()).build(),
                                                ack -> {});
                                    }
                                    // A purchase that covers several products yields one row per
                                    // product, each carrying the same token.
                                    for (String product : p.getProducts()) {
                                        JSObject row = new JSObject();
                                        row.put("token", p.getPurchaseToken());
                                        row.put("productId", product);
                                        out.put(row);
                                    }
                                }
                                JSObject res = new JSObject();
                                res.put("purchases", out);
                                call.resolve(res);
                            });
                });
    }

    @PluginMethod
    public void entitlements(PluginCall call) {
        // Entitlements and restore share one implementation, and both return the same
        // owned-subscription rows.
        current(call);
    }

    @PluginMethod
    public void restore(PluginCall call) {
        current(call);
    }

    /** Opens the Google Play subscriptions page for this app. */
    @PluginMethod
    public void manage(PluginCall call) {
        // The page is filtered to this app through its package name.
        Intent intent =
                new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(
                                "https://play.google.com/store/account/subscriptions?package="
                                        + getContext().getPackageName()));
        // NEW_TASK is added because the intent is started from the plugin's context rather than
        // from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
        // Resolves as soon as the page is launched, without waiting for the user to return.
        call.resolve();
    }

    /**
     * Callback type for the asynchronous steps, each of which receives the BillingResult of the
     * step that just finished.
     */
    private interface Ready {
        void run(BillingResult result);
    }
}
