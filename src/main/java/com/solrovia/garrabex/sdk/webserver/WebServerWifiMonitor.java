/*
 * Reacts to the connectivity and Wi-Fi supplicant broadcasts registered by
 * WebServerSingleton.startWifiMonitor(). When the controller reports Wi-Fi connected, it restarts
 * the listener only if the IP address changed. On disconnect it clears the saved address, so the
 * next connection always counts as a change. A restart keeps the hosted files and bitmaps.
 */
package com.solrovia.garrabex.sdk.webserver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solrovia.garrabex.sdk.controller.GarraBexController;

public class WebServerWifiMonitor extends BroadcastReceiver {
    private void onWifiConnected() {
        WebServerLog.logDebug("GarraBexWebServerSDK::WebServerWifiMonitor", "wifiConnected()");

        final WebServerSingleton webServer = WebServerSingleton.getInstance();

        boolean change = webServer.updateIpAddress();

        WebServerLog.logDebug("GarraBexWebServerSDK::WebServerWifiMonitor", "wifiConnected() - changed: " + change);

        if (change) {
            webServer.restartServer();
        }
    }

    private void onWifiDisconnected() {
        WebServerLog.logDebug("GarraBexWebServerSDK::WebServerWifiMonitor", "wifiDisconnected()");

        // With a null saved address, the next updateIpAddress() returns true.
        WebServerSingleton.getInstance().clearSavedIpAddress();
    }


    @Override
    public void onReceive(final Context context, final Intent intent) {
        final GarraBexController controller = GarraBexController.getInstance();

        if (controller.isWifiConnected()) {
            onWifiConnected();
        } else {
            onWifiDisconnected();
        }
    }
}
