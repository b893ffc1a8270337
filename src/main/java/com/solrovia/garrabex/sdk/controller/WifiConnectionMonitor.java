/*
 * Reacts to network broadcasts, but only while the GarraBex singleton is searching. It refreshes
 * the broadcast address and then branches on connectivity. On connect, a changed IP with no paired
 * zones resets the controller, restarts the device search and notifies zones 0 to 3 of
 * NETWORK_HAS_CHANGED. On disconnect, paired zones get a forced refresh; otherwise an empty
 * registry is installed and the network handler stops. The IP is then cleared, the controller
 * reset, and listeners are notified if no zones are paired.
 */
package com.solrovia.garrabex.sdk.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class WifiConnectionMonitor extends BroadcastReceiver {

    /**
     * Set on each broadcast. onWifiDisconnected fetches it itself when it is null, since a
     * subclass may call that method directly.
     */
    private GarraBexSingleton controller;


    @Override
    public void onReceive(final Context context, final Intent intent) {

        controller = GarraBexSingleton.getInstance();

        if (!controller.isSearching())
            return;

        controller.updateBroadcastAddress();

        if (controller.isNetworkConnected())
            onWifiConnected();
        else
            onWifiDisconnected();
    }

    private void onWifiConnected() {

        controller.clearFlagW();

        // returns whether the IP address has changed
        boolean changed = controller.refreshIpAddress();

        ControllerConstants.ConnectionState zoneState = controller.getZoneState(0);

        if (ControllerConstants.ConnectionState.SEARCHING_FOR_GARRABEX_DEVICES_STATE == zoneState || ControllerConstants.ConnectionState.GARRABEX_DEVICES_FOUND_NOT_PAIRED_STATE == zoneState) {

            WifiManager wifiMgr = (WifiManager) controller.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifiMgr.getConnectionInfo();

            new StringBuilder().append("WifiConnectionMonitor").append(" detected --- CONNECTED ---  ssid==").append(info.getSSID()).append(", speed==").append(info.getLinkSpeed()).append(" ").append(WifiInfo.LINK_SPEED_UNITS).append(", ipAddressChanged: ").append(changed);

            // Nothing is reset while any zone is paired, or when the IP did not change.
            // isSearching is checked again after reset before the search restarts.
            if (controller.getPairedZoneCount() == 0 && changed) {

                controller.reset();

                if (controller.isSearching()) {

                    controller.startDeviceSearch();

                    for (int i = 0; i < 4; i++) {
                        controller.notifyListeners(ControllerEvent.NETWORK_HAS_CHANGED, null, i);
                    }
                }
            }
        }
    }

    protected void onWifiDisconnected() {

        if (controller == null) {
            controller = GarraBexSingleton.getInstance();
        }

        NetworkInformation deviceRegistry = new NetworkInformation();

        if (controller.getPairedZoneCount() > 0) {

            controller.setForcedRefresh();

        } else {

            controller.setDeviceRegistry(deviceRegistry, true);

            controller.stopNetworkHandler();
        }

        controller.clearIpAddress();

        controller.reset();

        controller.handleEmptyNetworkInfo(deviceRegistry);

        //if no speakers connected, send event
        if (controller.getPairedZoneCount() == 0) {

            // This check runs after reset, and notifies one listener call for each of zones 0 to
            // 3.
            for (int i = 0; i < 4; i++) {
                controller.notifyListeners(ControllerEvent.NETWORK_HAS_CHANGED, null, i);
            }
        }
    }
}
