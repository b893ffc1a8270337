package garrabex.setup;

import android.content.Context;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;

/**
 * A thread that runs and scans the Wifi network every few seconds to update the currently available networks.
 */
class WifiScanningThread implements Runnable {

    private Context context;
    private WifiSetupManager shared;
    private volatile boolean terminated = false;
    public WifiManager wifiManager;
    public WifiScanReceiver scanReceiver;
    private boolean receiverRegistered;

    /**
     * The scan receiver is registered here in the constructor, so it is already listening before
     * run() starts scanning. terminate() is the matching unregister step.
     */
    public WifiScanningThread(Context context) {
        this.shared = WifiSetupManager.getInstance();

        this.context = context;

        this.wifiManager = shared.getWifiManager();
        registerReceiver(context);
    }

    /**
     * The flag is cleared before unregistering, so a failed unregister is only logged and never
     * retried. Setting terminated ends the run loop after its current sleep, and release() then
     * empties the shared scan results and routers.
     */
    public void terminate() {
        if (context != null && receiverRegistered) {
            try {
                receiverRegistered = false;
                context.unregisterReceiver(scanReceiver);
            } catch (Exception e) {
                SetupLog.logError(SetupLog.GARRABEX_SETUP_ERROR_TAG, SetupLog.WifiScanningThread_Log_TAG +
                        " - Error upon calling unregisterReceiver( mWiFiScanReceiver).. Error = " + e);
            }
        }

        SetupLog.logInfo(SetupLog.GARRABEX_SETUP_ERROR_TAG, SetupLog.WifiScanningThread_Log_TAG +
                " - terminate() - closing the socket");
        terminated = true;
        release();
    }


    public void release() {
        shared.clearScanResults();
        shared.clearRouters();
    }

    /**
     * Registers the WiFiScanReceiver with the system and connects it to this thread.
     *
     * @param context The application context of which to register this Broadcast Receiver to.
     */
    public void registerReceiver(Context context) {

        // The receiver is created once per instance. Calling this again registers the same
        // receiver object again.
        if (scanReceiver == null) {
            // Instantiate and register the WiFiScanReceiver class once.
            scanReceiver = new WifiScanReceiver(shared.getWifiManager());
        }

        try {
            // Set before the call, so the flag stays true even if registration throws.
            receiverRegistered = true;
            context.registerReceiver(scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        } catch (Exception e) {
            SetupLog.logErrorWithException(SetupLog.GARRABEX_SETUP_ERROR_TAG, SetupLog.WifiScanningThread_Log_TAG +
                    " - Error when setting WiFiScanReceiver, usually occurs on crash.", e);
        }
    }

    /**
     * Performs a WiFi scan to get the currently available WiFi networks.
     * Results are posted via the WifiSetupManager.
     */
    @SuppressWarnings("SleepWhileHoldingLock")
    @Override
    public void run() {

        // Scan for WiFi networks.
        while (!terminated) {

            // A null WifiManager throws here. The error is logged and the loop keeps going.
            try {
                shared.getWifiManager().startScan();
            } catch (NullPointerException npe) {
                SetupLog.logError(SetupLog.GARRABEX_SETUP_ERROR_TAG, SetupLog.WifiScanningThread_Log_TAG +
                        " - NullPointerException at startScan()");
            }

            // Sleep for a while and then scan again to update.
            try {
                // Scans about every 2.5 seconds. An interrupt is only logged and does not end the
                // loop; only terminate() stops it.
                Thread.sleep(2500);
            } catch (InterruptedException e) {
                SetupLog.logErrorWithException(SetupLog.GARRABEX_SETUP_ERROR_TAG, SetupLog.WifiScanningThread_Log_TAG +
                        " - InterruptedException when trying to Thread.sleep in WifiScanning", e);
            }

        }
    }

}
