/*
 * Starts the app under Robolectric and checks that the Capacitor bridge it creates has the RdStore
 * plugin loaded and serves the web app from its local server. The static start method is shared
 * with RdStorePluginTest, which launches the activity the same way before each of its tests.
 */
package com.ixradex.carpathron.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** Launches the app on a device whose WebView is new enough for the bridge. */
    static MainActivity start() {
        // The package set through ShadowWebView is what the app sees as the installed WebView, so
        // it must be set before the activity is built.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // setup() drives the activity through create, start and resume, so the bridge exists by
        // the time get() returns the activity.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void startsTheBridgeWithRdStoreAndServesTheWebApp() throws Exception {
        Bridge bridge = start().getBridge();
        assertTrue(bridge.getPlugin("RdStore").getInstance() instanceof RdStorePlugin);

        // The shadow records the last URL passed to the WebView for loading, so this proves the
        // bridge loaded its own app URL.
        String url = shadowOf(bridge.getWebView()).getLastLoadedUrl();
        assertEquals(bridge.getAppUrl(), url);
        // Asks the bridge's local server for the root page as the WebView would, then reads the
        // whole body as UTF-8; the page must contain a Capacitor.nativePromise call for RdStore.
        String page = new String(bridge.getLocalServer().shouldInterceptRequest(get(url + "/")).getData().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(page.contains("Capacitor.nativePromise('RdStore'"));
    }

    /** The WebView's request for the page at {@code url}. */
    private static WebResourceRequest get(String url) {
        // Only the members a request needs are given: a main-frame GET with no headers, no
        // redirect and no user gesture.
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Map.of();
            }
        };
    }
}
