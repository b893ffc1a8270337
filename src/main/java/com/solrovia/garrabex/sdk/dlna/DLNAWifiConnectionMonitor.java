/*
 * Reacts to Wi-Fi supplicant state broadcasts. When a connection attempt reaches COMPLETED, it
 * waits, checks through DlnaManager that Wi-Fi is really up, and refreshes the device's IP
 * address. It then reinitializes DLNA if the remembered server differs from the selected one.
 * Every other action and state is ignored.
 */
package com.solrovia.garrabex.sdk.dlna;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.util.Log;

import com.solrovia.garrabex.sdk.controller.GarraBexController;

public class DLNAWifiConnectionMonitor extends BroadcastReceiver {

    private static String logTag = "sdk.dlna";
    private static String logPrefix = "DLNAWifiConnectionMonitor - ";

    /**
     * Reassigned to the DlnaManager singleton on each broadcast, and read later by the delayed
     * task.
     */
    private DlnaManager controller;

    static String getLogTag() {
        return logTag;
    }

    static String getLogPrefix() {
        return logPrefix;
    }

    @Override
    public void onReceive(final Context context, Intent intent) {

        controller = DlnaManager.getInstance();

        String action = intent.getAction();
        if(action.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
            SupplicantState state = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
            Log.d(logTag, logPrefix + "DLNA DLNAWifiConnectionMonitor SupplicantState : " + state);
            switch (state) {
                // The no-argument Handler binds to the looper of the thread running onReceive, so
                // the check runs on that thread 10 * 1000 = 10,000 ms later. A second COMPLETED
                // within that window queues a second check.
                case COMPLETED:

                    // Check the connection state again after a delay
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (controller.isWifiConnected()){
                                Log.d(logTag, logPrefix + "DLNA wifiIsConnected is connected ");
                                // Runs only once Wi-Fi is confirmed; the address is refreshed
                                // whether or not a reinitialize follows.
                                controller.setIpAddressOfThisDevice();

                                // If a different DLNA server was selected before, reconnect to it.
                                if (controller.getLastKnownMediaServer() != null && controller.getSelectedServer() != null &&
                                        !controller.getLastKnownMediaServer().equalsIgnoreCase(controller.getSelectedServer().getDeviceUdn())) {
                                    // Skipped when either value is null. The UDN match ignores
                                    // case, so "ABC" and "abc" count as the same server.
                                    controller.reinitialize();
                                }
                            } else {
                                Log.d(logTag, logPrefix + "DLNA wifiIsConnected is not yet connected");
                            }
                        }
                    }, 10 * 1000);
                    break;
            }
        }
    }
}
