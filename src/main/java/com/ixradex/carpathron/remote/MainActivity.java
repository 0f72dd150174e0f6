/*
 * Hosts the Capacitor web app and registers the RdStore billing plugin before super.onCreate
 * starts the bridge.
 */
package com.ixradex.carpathron.remote;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(RdStorePlugin.class);
        super.onCreate(savedInstanceState);
    }
}
