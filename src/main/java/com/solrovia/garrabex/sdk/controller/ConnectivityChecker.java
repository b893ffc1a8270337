/*
 * Runs on its own thread and checks one zone's connection about once a second until stopChecking
 * sets its flags or the connection is found lost; on loss it stops its checker through
 * GarraBexSingleton, reports the lost communication and ends.
 */
package com.solrovia.garrabex.sdk.controller;

class ConnectivityChecker extends Thread {

    private final int checkerId;

    /**
     * The flag belongs to this checker, so stopChecking or the loop's exit ends only this checker's loop.
     */
    private volatile boolean running;

    /**
     * Set only by stopChecking and never cleared, so after a stop a later run exits before its
     * first check.
     */
    private volatile boolean stopped;

    ConnectivityChecker(int checkerId) {
        this.checkerId = checkerId;
    }

    void stopChecking() {
        new StringBuilder().append("ConnectivityCheckerThread").append(checkerId);
        stopped = true;
        this.running = false;
    }

    @Override
    public void run() {
        new StringBuilder().append("ConnectivityCheckerThread").append(checkerId);

        this.running = true;

        // An unpaired zone skips the check and keeps this value, so it never counts as lost.
        PrimaryDeviceStatus s = PrimaryDeviceStatus.STILL_PAIRED_TO_PRIMARY_GARRABEX_DEVICE;
        //Start check loop
        while (this.running && !stopped) {

            if (GarraBexSingleton.getInstance().isZonePaired(checkerId)) {
                s = GarraBexSingleton.getInstance().checkConnectionState(false, checkerId);
            }

            if (PrimaryDeviceStatus.PRIMARY_GARRABEX_DEVICE_LOST == s || PrimaryDeviceStatus.WIFI_LOST_OR_ACCESS_POINT_CHANGED == s) {
                new StringBuilder().append("ConnectivityCheckerThread").append(checkerId);
                GarraBexSingleton.getInstance().stopConnectivityChecker(checkerId);
                GarraBexSingleton.getInstance().handleCommunicationLost(checkerId, true);
                break;
            }

            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                new StringBuilder().append("ConnectivityCheckerThread").append(checkerId);
            }
        }

        this.running = false;
    }
}
