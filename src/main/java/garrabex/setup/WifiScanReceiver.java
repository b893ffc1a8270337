/*
 * Handles each scan-results broadcast by reading the WifiManager's latest results and splitting
 * them into two lists. One holds the networks the manager treats as setup devices. The other holds
 * every other network as RouterInformation, with the entry whose BSSID equals the manager's
 * current BSSID flagged as connected. Both lists go to the WifiSetupManager singleton at the end,
 * even when the loop stops partway.
 */
package garrabex.setup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Broadcast receiver class to retrieve WiFi scan results upon the scan result notification.
 *
 */
class WifiScanReceiver extends BroadcastReceiver {

    // Constants for Logging.
    private final String logTag = SetupLog.GARRABEX_SETUP_ERROR_TAG;
    private final String logPrefix = SetupLog.WifiScanReceiver_Log_TAG + " - ";

    private WifiSetupManager shared;
    private WifiManager wifiManager;

    public WifiScanReceiver(WifiManager wifiManager) {
        this.wifiManager = wifiManager;
        this.shared = WifiSetupManager.getInstance();
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        SetupLog.logInfo(logTag, logPrefix + "onReceive()");

        List<ScanResult> allScanResults;
        try {
            // A NullPointerException here abandons the broadcast before the manager is updated. A
            // null list instead fails in the loop below, where it is caught and empty lists are
            // published.
            allScanResults = wifiManager.getScanResults();
        } catch (NullPointerException npe) {
            SetupLog.logError(logTag, logPrefix + "exception - " + npe);
            return;
        }

        SetupLog.logInfo(logTag, logPrefix + "onReceive() - " + (allScanResults != null ? allScanResults.size() : "NULL!"));
        List<ScanResult> solroviaScanResults = new ArrayList<>();
        List<RouterInformation> routerInfoList = new ArrayList<>();

        try {
            ScanResult maxResult = null;

            for (ScanResult s : allScanResults) {

                // Track the network with the strongest signal.
                if (maxResult == null || WifiManager.compareSignalLevel(maxResult.level, s.level) < 0) {
                    // compareSignalLevel is negative when the first level is weaker, so the
                    // tracked result moves only on a stronger reading and ties keep the earlier
                    // one.
                    maxResult = s;
                }

                if (shared.isSetupDeviceName(s.SSID)) {
                    // This is a newly added speaker!!!!!
                    if (!solroviaScanResults.contains(s)) {
                        solroviaScanResults.add(s);
                        SetupLog.logInfo(logTag, logPrefix + "Added " + s.SSID +
                                " to mCurrentBroadcastingSolroviaDevices.");
                    }
                } else {
                    // This is a router!  Mark it if it is the currently connected one.
                    try {
                        String currentBssid = shared.getCurrentBssid();
                        // The current BSSID is fetched for each result. On a match, the continue
                        // skips the unflagged add below, so each router is added once.
                        if (currentBssid != null && s.BSSID.contentEquals(currentBssid)) {
                            routerInfoList.add(new RouterInformation(s, true));
                            continue;
                        }
                    } catch (NullPointerException npe) {
                        SetupLog.logErrorWithException(logTag, logPrefix + "NullPointerException when setting " +
                                "Shared.mCurrentWifiScan", npe);
                    }

                    routerInfoList.add(new RouterInformation(s));
                }
            }
        } catch (Exception ex) {
            // An exception stops the loop, but the lists gathered up to that point are still
            // published below.
            SetupLog.logErrorWithException(logTag, logPrefix + "Exception - error is ", ex);
        }

        shared.updateScanResults(solroviaScanResults);

        shared.setRouterList(routerInfoList);
    }
}
