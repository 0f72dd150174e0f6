/*
 * Drives the RdStore plugin of a running app through the Capacitor bridge, with the billing
 * library replaced by a scripted store. Before each test the store is emptied and set to end any
 * flow cancelled, the activity is started fresh, and a Replies handler is made to catch what the
 * plugin sends back. Each test seeds the store through Store, dispatches through call, which
 * drains the bridge's task thread and then the main thread, and checks the recorded resolve or
 * reject.
 */
package com.ixradex.carpathron.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.Store;
import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/** Calls RdStore as the bridge of the started app dispatches web calls, and reads what the bridge sends back. */
@RunWith(RobolectricTestRunner.class)
public class RdStorePluginTest {
    /**
     * Expected rejection for a plan the catalog does not offer, whether the product is unknown
     * (remote.gold) or only the base plan is (remote.pro:trial).
     */
    private static final String NOT_AVAILABLE = "This plan is not available in Google Play right now.";

    private MainActivity activity;
    private Bridge bridge;
    private Replies replies;

    /** Records each reply by callback id: {"resolved": data} or {"rejected": message}. */
    private static class Replies extends MessageHandler {
        /**
         * Keyed by callback id, so a later reply for the same id overwrites the earlier one; ids
         * built from the map's size stay distinct only while each call is answered before the
         * next.
         */
        final Map<String, JSObject> sent = new HashMap<>();

        Replies(Bridge bridge) {
            super(bridge, bridge.getWebView(), null);
        }

        @Override
        public void sendResponseMessage(PluginCall call, PluginResult success, PluginResult error) {
            try {
                JSObject reply = new JSObject();
                // A rejection keeps only the message field of the error result; a resolve with no
                // data is stored as an empty object, so tests can always read "resolved".
                if (error != null) {
                    reply.put("rejected", new JSObject(error.toString()).getString("message"));
                } else {
                    reply.put("resolved", new JSObject(success == null ? "{}" : success.toString()));
                }
                sent.put(call.getCallbackId(), reply);
            } catch (JSONException e) {
                // A JSON error fails the test at once instead of leaving the reply unrecorded.
                throw new AssertionError(e);
            }
        }
    }

    @Before
    public void start() {
        // The billing store is static and shared by every test, so it is cleared first; otherwise
        // purchases and a flow outcome from an earlier test would carry over.
        Store.reset();
        activity = MainActivityTest.start();
        bridge = activity.getBridge();
        replies = new Replies(bridge);
    }

    /** Dispatches RdStore.method(data), runs the plugin thread and the main thread, and returns the reply. */
    private JSObject call(String method, JSObject data) throws Exception {
        // The id is the method plus the replies so far, e.g. products0 for a first call and
        // entitlements1 after one reply; it is read before dispatch because the reply grows the
        // map.
        String callbackId = method + replies.sent.size();
        bridge.callPluginMethod("RdStore", method, new PluginCall(replies, "RdStore", callbackId, method, data));
        // The bridge queues plugin methods on a handler kept in its private taskHandler field, so
        // reflection reaches that handler's looper to run the queued call.
        Field tasks = Bridge.class.getDeclaredField("taskHandler");
        tasks.setAccessible(true);
        shadowOf(((Handler) tasks.get(bridge)).getLooper()).idle();
        // The main looper runs second because the billing store posts connection setup and flow
        // endings to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        // Null if the plugin has not answered by now.
        return replies.sent.get(callbackId);
    }

    private JSObject buy(String id) throws Exception {
        return call("purchase", new JSObject().put("id", id));
    }

    @Test
    public void productsListsBasePlansInOrderAtTheirLastPrice() throws Exception {
        // Rows are expected as product:basePlan ids, the two remote.pro plans before the one
        // remote.max plan.
        JSONArray rows = call("products", new JSObject()).getJSObject("resolved").getJSONArray("products");

        assertEquals(3, rows.length());
        assertEquals("remote.pro:monthly", rows.getJSONObject(0).getString("id"));
        assertEquals("remote.pro:yearly", rows.getJSONObject(1).getString("id"));
        JSObject max = JSObject.fromJSONObject(rows.getJSONObject(2));
        assertEquals("remote.max:monthly", max.getString("id"));
        assertEquals("Remote Max", max.getString("title"));
        assertEquals("$9.99", max.getString("displayPrice"));
        // The numeric price of the last phase, 9.99 for $9.99, compared within 1e-9 because it is
        // a double.
        assertEquals(9.99, max.getDouble("price"), 1e-9);
        assertEquals("USD", max.getString("currency"));
        assertEquals("subscription", max.getString("type"));
    }

    @Test
    public void unpaidPurchaseResolvesCancelledAndTellsTheWebLayer() throws Exception {
        // Registered without call, so no reply is recorded yet and the purchase below still gets
        // id purchase0; the listener call is answered only when the plugin sends a
        // transactionsChanged event.
        String listener = "addListener" + replies.sent.size();
        bridge.callPluginMethod("RdStore", "addListener",
                new PluginCall(replies, "RdStore", listener, "addListener", new JSObject().put("eventName", "transactionsChanged")));

        // No outcome is set, so the flow ends USER_CANCELED from reset, which the plugin must
        // resolve as cancelled rather than reject.
        assertEquals("cancelled", buy("remote.pro:monthly").getJSObject("resolved").getString("status"));
        assertTrue(replies.sent.containsKey(listener));
        // Nothing is held after reset, so no entitlement may appear.
        assertEquals(0, call("entitlements", new JSObject()).getJSObject("resolved").getJSONArray("purchases").length());
    }

    @Test
    public void purchaseRejectsPlansItCannotBuy() throws Exception {
        // An id with no base plan part gets its own message, apart from plans the catalog lacks.
        assertEquals("Unknown plan.", buy("remote.pro").getString("rejected"));
        assertEquals(NOT_AVAILABLE, buy("remote.gold:monthly").getString("rejected"));
        assertEquals(NOT_AVAILABLE, buy("remote.pro:trial").getString("rejected"));
    }

    @Test
    public void paidPurchaseIsAcknowledgedAndReplacesTheOtherPlan() throws Exception {
        // On OK the store hands over the held remote.max purchase and drops any held purchase
        // whose token the plugin passes as the old one, so only bought may remain.
        Store.hold("old", Purchase.PurchaseState.PURCHASED, "remote.pro");
        Purchase bought = Store.hold("new", Purchase.PurchaseState.PURCHASED, "remote.max");
        Store.endFlowWith(BillingResponseCode.OK);

        JSObject result = buy("remote.max:monthly").getJSObject("resolved");

        assertEquals("purchased", result.getString("status"));
        assertEquals("new", result.getString("token"));
        // The store sets this flag only when the plugin acknowledges the purchase's token.
        assertTrue(bought.isAcknowledged());
        assertEquals(1, Store.held().size());
        assertEquals(bought, Store.held().get(0));
    }

    @Test
    public void pendingPurchaseResolvesPendingWithoutToken() throws Exception {
        // State 2 is pending; the store still hands it over on OK, and the plugin must report
        // pending with no token and leave it unacknowledged.
        Purchase waiting = Store.hold("wait", Store.PENDING, "remote.pro");
        Store.endFlowWith(BillingResponseCode.OK);

        JSObject result = buy("remote.pro:yearly").getJSObject("resolved");

        assertEquals("pending", result.getString("status"));
        assertNull(result.opt("token"));
        assertFalse(waiting.isAcknowledged());
    }

    @Test
    public void failedPurchaseRejectsWithTheReason() throws Exception {
        // A known code maps to a fixed message; 6 is not among the named codes, so the reply falls
        // back to the bare code number.
        Store.endFlowWith(BillingResponseCode.ITEM_ALREADY_OWNED);
        assertEquals("You already have this plan. Tap Restore purchases.", buy("remote.pro:monthly").getString("rejected"));

        Store.endFlowWith(6);
        assertEquals("Google Play: error 6", buy("remote.pro:monthly").getString("rejected"));
    }

    @Test
    public void entitlementsAndRestoreReportPaidProducts() throws Exception {
        // One paid purchase covering two products plus one pending purchase: rows are expected one
        // per product of paid purchases, in the purchase's product order, so the pending
        // remote.max adds none.
        Purchase both = Store.hold("both", Purchase.PurchaseState.PURCHASED, "remote.pro", "remote.max");
        Store.hold("wait", Store.PENDING, "remote.max");

        // restore must answer the same rows as entitlements against the same held purchases.
        for (String method : new String[] {"entitlements", "restore"}) {
            JSONArray rows = call(method, new JSObject()).getJSObject("resolved").getJSONArray("purchases");
            assertEquals(2, rows.length());
            assertEquals("remote.pro", rows.getJSONObject(0).getString("productId"));
            assertEquals("remote.max", rows.getJSONObject(1).getString("productId"));
            assertEquals("both", rows.getJSONObject(1).getString("token"));
        }
        // Checked after both calls, so this shows only that one of them acknowledged the paid
        // purchase.
        assertTrue(both.isAcknowledged());
    }

    @Test
    public void callsMadeTogetherShareTheFirstConnection() throws Exception {
        // Dispatched without running any looper, so both calls are queued before a connection
        // finishes; the store answers a second startConnection during connecting with
        // DEVELOPER_ERROR, so both resolving shows the plugin waited on one connection.
        bridge.callPluginMethod("RdStore", "products", new PluginCall(replies, "RdStore", "first", "products", new JSObject()));
        assertTrue(call("entitlements", new JSObject()).has("resolved"));
        assertTrue(replies.sent.get("first").has("resolved"));
    }

    @Test
    public void manageOpensPlaySubscriptionsForThisApp() throws Exception {
        assertTrue(call("manage", new JSObject()).has("resolved"));

        // Robolectric records started activities instead of opening them, so the intent can be
        // read back.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://play.google.com/store/account/subscriptions?package=com.ixradex.carpathron.remote",
                opened.getDataString());
        // Tested as a bit because other flags may also be set.
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
