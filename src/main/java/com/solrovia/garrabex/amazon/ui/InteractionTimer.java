/*
 * Runs one background thread, held in static fields, that wakes every 30 seconds while running. On
 * each pass it takes the Amazon playback zone, or the active zone when none is set, and checks for
 * a pending Amazon track or radio source. When the track duration is over 28800000 ms (eight
 * hours), it resets the Amazon state and stops itself. start creates the thread only when none
 * exists; stop clears the flag and interrupts the thread.
 */
package com.solrovia.garrabex.amazon.ui;

import com.solrovia.garrabex.sdk.amazon.AmazonManager;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlayerFacade;

abstract class InteractionTimer {
    private static boolean timerRunning = false;
    private static InteractionTimerThread timerThread;

    static boolean isRunning() {
        return timerRunning;
    }

    static void stop() {
        reset();
    }

    /**
     * The interrupt cuts the 30-second sleep short, so the loop sees the cleared flag at once
     * instead of after the next wake-up.
     */
    private static void reset() {
        timerRunning = false;
        if (timerThread != null) {
            timerThread.interrupt();
            timerThread = null;
        }
    }

    private static class InteractionTimerThread extends Thread {
        @Override
        public void run() {
            // The body runs at least once before the condition is checked.
            do{
                if(isRunning()){
                    ZoneId zone;
                    // The zone from the playback callback takes priority over the active zone.
                    if(AmazonManager.getInstance().getPlaybackCallback() == null){
                        zone = GarraBexController.getInstance().getActiveZone();
                    }else{
                        zone = AmazonManager.getInstance().getPlaybackCallback();
                    }
                    if (PlayerFacade.getInstance().hasPending(zone)
                            && (MediaSource.AMAZON_RADIO == PlayerFacade.getInstance().getSource(zone) ||
                            MediaSource.AMAZON_TRACK == PlayerFacade.getInstance().getSource(zone))) {
                        // 28800000 ms is eight hours.
                        if(AmazonManager.getInstance().getTrackDuration() > 28800000L){
                            // Past the time limit: reset the Amazon state and stop this timer.
                            AmazonManager.getInstance().setShuffleEnabled(true);
                            AmazonManager.getInstance().resetState();
                            stop();
                        }
                    }
                }
                try {
                    // 30000 ms, so the check runs every 30 seconds.
                    Thread.sleep(30000L);
                } catch (InterruptedException e) {
                    String errorMessage = "thread.sleep exception in the InteractionTimerThread. Exception = ";
                    errorMessage += e;
                }
            }while (isRunning() && timerThread == this);
        }
    }

    static void start() {
        // A second start while a thread exists does nothing.
        if (timerThread == null) {
            timerRunning = true;
            timerThread = new InteractionTimerThread();
            timerThread.start();
        }
    }
}
