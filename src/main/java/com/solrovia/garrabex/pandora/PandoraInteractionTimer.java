package com.solrovia.garrabex.pandora;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.solrovia.garrabex.GarraBexApplication;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.pandora.PandoraApi;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlayerFacade;

/**
 * A utility class to allow the user to be inactive for up to 8 hours of continuous Pandora playback before the timeout dialog is
 * displayed. This class will create and start a thread that periodically checks the playback state. This will run concurrently with
 * the UI thread to allow both to interact. A static boolean, running, will be used to indicate if the thread should continue running.
 */
public abstract class PandoraInteractionTimer {
    /**
     * Both fields are static, so every caller shares one running flag and one thread reference.
     */
    private static volatile boolean running;
    private static volatile InteractionTimerThread timerThread;

    /**
     * @return  True if the InteractionTimerThread is running and false otherwise.
     */
    static boolean isRunning(){
        return running;
    }

    /**
     * Stops the InteractionTimerThread from running.
     */
    static void stopTimer(){
        // Stopping is not immediate. The thread sees running == false only after its current
        // sleep, up to 30 s later, and then leaves its loop.
        reset();
    }

    /**
     * Sets the running boolean to false and clears the thread reference.
     */
    private static void reset(){
        running = false;
        if(timerThread != null){
            // Clearing the reference lets startTimer or resumeTimer create a fresh thread, even
            // while the old one is still finishing its sleep.
            timerThread = null;
        }
    }

    /**
     * Starts the InteractionTimerThread. If a thread already exists, this does nothing.
     *
     * @param application   The application needed to get the current visible activity.
     */
    public static void startTimer(Application application){
        // Unlike resumeTimer, this leaves running unchanged when a thread reference already
        // exists.
        if(timerThread == null){
            running = true;
            timerThread = new InteractionTimerThread(application);
            timerThread.start();
        }
    }

    /**
     * Resumes the InteractionTimerThread, starting a new thread if none exists.
     *
     * @param application   The application needed to resume the thread.
     */
    static void resumeTimer(Application application){
       // The flag is set before the thread starts so that its first check already passes.
       running = true;
       if(timerThread == null) {
           timerThread = new InteractionTimerThread(application);
           timerThread.start();
       }
    }

    /**
     * The thread responsible for tracking the time since any interaction in the UI of the GarraBex application.
     */
    private static class InteractionTimerThread extends Thread {

        private final GarraBexApplication application;

        /**
         * Constructor that takes the Application.
         *
         * @param application The application needed to get the current visible activity.
         */
        InteractionTimerThread(Application application) {
            // The Application must be a GarraBexApplication, or this cast throws ClassCastException
            // when the thread is constructed.
            this.application = (GarraBexApplication) application;
        }

        /**
         * Checks the player state and timestamp via PlayerFacade and PandoraApi every 30 seconds. If pandora is the current MediaSource
         * and the timestamp exceeds 8 hours, playback is stopped, the PandoraPlaybackTimeoutDialogActivity is launched and the
         * InteractionTimer is stopped.
         */
        @Override
        public void run() {
            // The body runs at least once and then repeats every 30 s while running. The timeout
            // can therefore fire up to 30 s after the 8-hour mark.
            do {
                if (PandoraInteractionTimer.isRunning()) {
                    // The zone is resolved again on each pass. The threshold 28800000 ms is 8 h ×
                    // 60 min × 60 s × 1000 ms, and it is compared against PandoraApi's timestamp.
                    ZoneId lockedZone = PandoraApi.getInstance().getListener() == null ? GarraBexController.getInstance().getCurrentZone() : PandoraApi.getInstance().getListener();

                    //also check to make sure pandora is the current source
                    if (PlayerFacade.getInstance().hasPending(lockedZone) && MediaSource.PANDORA_MEDIA == PlayerFacade.getInstance().getSource(lockedZone) && PandoraApi.getInstance().getTimestamp() > 28800000L) {

                        // The playback flag is set to true here and set back to false by
                        // PandoraPlaybackTimeoutDialogActivity, both on Continue and on destroy.
                        PandoraApi.getInstance().setPlaybackEnabled(true);
                        PlayerFacade.getInstance().tryStop(lockedZone);

                        //launch the timeout dialog from the foreground activity, if any
                        Activity currentActivity = application.getForegroundActivity();
                        // With no foreground activity, playback is still stopped and the timer
                        // still ends, but no dialog appears. The timer restarts only through
                        // startTimer or resumeTimer.
                        if (currentActivity != null) {
                            Intent playbackTimeoutIntent = new Intent(currentActivity, PandoraPlaybackTimeoutDialogActivity.class);
                            // CLEAR_TOP with SINGLE_TOP reuses an existing dialog activity at the
                            // top of the task instead of stacking a second one.
                            playbackTimeoutIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            currentActivity.startActivityForResult(playbackTimeoutIntent, 0);
                        }

                        // Stopping here ends the loop after this pass's sleep, so one run of the
                        // thread fires at most one timeout.
                        PandoraInteractionTimer.stopTimer();
                    }
                }

                try {
                    // The interrupt is only recorded in a discarded string, so an interrupted
                    // sleep simply moves on to the loop check.
                    Thread.sleep(30000);
                } catch (InterruptedException e) {
                    new StringBuilder().append("thread.sleep exception in the InteractionTimerThread. Exception = ").append(e);
                }
            } while (PandoraInteractionTimer.isRunning() && PandoraInteractionTimer.timerThread == this);
        }
    }
}
