/*
 * Polls one zone about once a second on its own thread, driving a small state machine that notices
 * when the zone's host is lost and tries to win it back. In idle mode, a reachable zone reporting
 * a lost primary-device status either enters attempt mode or, when reconnection is off or the zone
 * or network is gone, marks the association lost. In attempt mode each tick checks reachability,
 * may ask the host once to reconnect as a zone, and gives up after 25 ticks. Progress is published
 * through GarraBexSingleton calls keyed by the zone id. The loop ends after stopReconnection or an
 * escaped exception, and the reconnecting mark is cleared on the way out.
 */
package com.solrovia.garrabex.sdk.controller;

import java.util.List;

/**
 * Background thread that watches a paired zone and tries to re-establish communications with it when it is lost.
 */
class ReconnectionThread extends Thread
{
    /**
     * Handed to requestHostReconnect when the host is asked to reconnect; setListener can replace
     * it after construction.
     */
    private InputSource listener;

    /**
     * Volatile because stopReconnection runs on another thread while the loop rereads this flag on
     * every pass; run sets it true on entry and false on exit.
     */
    private volatile boolean bIsRunning = false;

    /**
     * Set by stopReconnection and never cleared, so a stop requested before run starts still holds.
     */
    private volatile boolean bStopRequested = false;

    /**
     * Key for every GarraBexSingleton call this thread makes.
     */
    private int mlZoneID = 0;
    /**
     * Controller singleton captured when the object is built; it supplies reachability, the
     * speaker list, the paired-zone count and the reconnection setting.
     */
    private GarraBexController mControllerSdk = GarraBexController.getInstance();

    /**
     * True while in attempt mode; only run and resetReconnectState read or write it.
     */
    private boolean bCurrentlyAttemptingToReEstablishCommunications = false;
    /**
     * Set once requestHostReconnect has gone out in the current attempt, so the request is sent at
     * most once per attempt; cleared on success or reset.
     */
    private boolean bCurrentlyAttemptingToReEstablishCommunications_AsZone = false;
    /**
     * Set when an attempt finds the zone reachable again; the next idle tick that sees the zone
     * reachable resyncs and clears it.
     */
    private boolean bZoneWasSuccessfullyReConnectedTo = false;
    /**
     * Ticks spent in attempt mode; at 25 or more the attempt is abandoned.
     */
    private int mCurrentReconnectCounter = 0;

    /**
     * Looked up once from the id; every reachability check uses this object.
     */
    private ZoneId speaker;

    /**
     * Create the ReconnectionThread to maintain a paired zone.
     *
     * @param lZoneId ID of the zone to keep paired
     * @param listener listener handed on when asking the host to reconnect
     */
    ReconnectionThread(int lZoneId, InputSource listener)
    {
        speaker = GarraBexController.getInstance().getZone(lZoneId);
        mlZoneID = lZoneId;
        this.listener = listener;
    }


    /**
     * Resets all reconnection state of the zone.
     */
    private void resetReconnectState()
    {
        bCurrentlyAttemptingToReEstablishCommunications = false;
        bCurrentlyAttemptingToReEstablishCommunications_AsZone = false;
        // The singleton is told reconnecting has stopped before availability is refreshed and the
        // status-change notice goes out.
        GarraBexSingleton.getInstance().setReconnecting(false, mlZoneID);
        GarraBexSingleton.getInstance().refreshZoneAvailability(mlZoneID);
        GarraBexSingleton.getInstance().notifyZoneStatusChanged(mlZoneID);
        mCurrentReconnectCounter = 0;
        // Also drops the pending-reconnect mark, so after a reset the zone is neither attempting
        // nor pending.
        GarraBexSingleton.getInstance().setZoneReconnectPending(mlZoneID, false);
    }

    /**
     * Consulted only while the host request has not yet been sent in the current attempt.
     */
    private boolean canReconnectZone(int lZoneId)
    {
        // don't forget about the speaker count because we could be in a very weird state
        List speakers = mControllerSdk.getSpeakers();
        // A null or empty speaker list blocks the host request.
        if (speakers == null || speakers.size() <= 0)
        {
            return false;
        }

        return GarraBexSingleton.getInstance().canReconnectAsZone(lZoneId);
    }

    public void setListener(InputSource listener) { this.listener = listener; }

    /**
     * Sets both flags so the loop exits at its next condition check; the thread is not
     * interrupted, so a run in the middle of a sleep of up to 12 seconds finishes that sleep
     * first.
     */
    void stopReconnection()
    {
        new StringBuilder().append("ReconnectionThread").append(mlZoneID);
        bStopRequested = true;
        bIsRunning = false;
        GarraBexSingleton.getInstance().setReconnecting(false, mlZoneID);
    }

    @Override
    public void run()
    {
        new StringBuilder().append("ReconnectionThread").append(mlZoneID);

        bIsRunning = true;

        // Any exception from the singleton or controller ends the loop, and the cleanup after the
        // catch still runs.
        try
        {
            while(bIsRunning && !bStopRequested)
            {
                // Attempt mode: each tick takes exactly one branch of the chain below, then
                // increments the counter.
                if(bCurrentlyAttemptingToReEstablishCommunications)
                {
                    new StringBuilder().append("ReconnectionThread").append(mlZoneID);
                    new StringBuilder().append("mbCurrentlyAttemptingToReEstablishCommunications - mCurrentReconnectCounter == ").append(mCurrentReconnectCounter);

                    // Let GarraBexSingleton know that we're attempting to re-establish communications
                    GarraBexSingleton.getInstance().setReconnecting(true, mlZoneID);

                    // Success leaves attempt mode and flags the reconnect, so the next idle tick
                    // performs a resync.
                    if(mControllerSdk.isZoneReachable(speaker))
                    {
                        // We were able to successfully re-establish communications with the mlZoneID Zone!
                        bCurrentlyAttemptingToReEstablishCommunications = false;
                        bCurrentlyAttemptingToReEstablishCommunications_AsZone = false;
                        bZoneWasSuccessfullyReConnectedTo = true;

                        mCurrentReconnectCounter = 0;
                    }
                    else if(bCurrentlyAttemptingToReEstablishCommunications_AsZone)
                    {
                        // After the host request has been sent, the attempt is abandoned once the
                        // counter, zeroed when the request went out, climbs back to 25, roughly 25
                        // seconds later.
                        if(mCurrentReconnectCounter >= 25)
                        {
                            new StringBuilder().append("ReconnectionThread").append(mlZoneID);

                            resetReconnectState();
                        }
                    }
                    else if(!bCurrentlyAttemptingToReEstablishCommunications_AsZone &&
                            canReconnectZone(mlZoneID))
                    {
                        // We're attempting to send a reconnection to the Host as a Zone, so lets try that...
                        bCurrentlyAttemptingToReEstablishCommunications_AsZone = true;

                        // Tell the Host to connect back to us in the hopes we'll be re-paired...
                        GarraBexSingleton.getInstance().requestHostReconnect(mlZoneID, listener);

                        GarraBexSingleton.getInstance().setReconnecting(true, mlZoneID);

                        new StringBuilder().append("ReconnectionThread").append(mlZoneID);
                        // Zeroing here measures the zone-mode wait from the request; the increment
                        // after the chain makes it 1.
                        mCurrentReconnectCounter = 0;
                    }
                    else if(mCurrentReconnectCounter >= 25)
                    {
                        // We've tried everything within a reasonable amount of time without result, lets give up!
                        new StringBuilder().append("ReconnectionThread").append(mlZoneID);

                        new StringBuilder().append("ReconnectionThread").append(mlZoneID);
                        new StringBuilder().append("mControllerSdk.numberOfPairedZones(): ").append(mControllerSdk.numberOfPairedZones());
                        // Reached only when the host request was never sent because
                        // canReconnectZone kept returning false for 25 ticks.
                        resetReconnectState();
                    }
                    else
                    {
                        new StringBuilder().append("ReconnectionThread").append(mlZoneID);

                        // No success yet, we're still trying...
                        GarraBexSingleton.getInstance().setReconnecting(true, mlZoneID);
                    }
                    // Runs after every branch, including success and reset, so those leave the
                    // counter at 1 rather than 0.
                    mCurrentReconnectCounter++;
                }
                else if(mControllerSdk.isZoneReachable(speaker))
                {
                    // As soon as this block has run, bZoneWasSuccessfullyReConnectedTo is set to false again
                    if(bZoneWasSuccessfullyReConnectedTo                                ||
                            (GarraBexSingleton.getInstance().isResyncPending() && GarraBexSingleton.getInstance().isZoneSyncEnabled()))
                    {
                        // Reset Zone specific states
                        GarraBexSingleton.getInstance().resetZoneState(mlZoneID);
                        // Cleared so one successful reconnect causes only one resync; the
                        // pending-resync condition is checked again on every tick.
                        bZoneWasSuccessfullyReConnectedTo = false;

                        // Sync up with the mlZoneID Zone
                        GarraBexSingleton.getInstance().syncWithZone(mlZoneID);

                        GarraBexSingleton.getInstance().setPlayerControlsLocked(false);
                        GarraBexSingleton.getInstance().setCurtainVisible(false);
                    }

                    // Only the two lost statuses below start recovery; any other status takes the
                    // final else, which zeroes the counter and clears the reconnecting mark.
                    PrimaryDeviceStatus currentSongAnywhereHostStatus = GarraBexSingleton.getInstance().getPrimaryDeviceStatus(true, mlZoneID);
                    if(PrimaryDeviceStatus.PRIMARY_GARRABEX_DEVICE_LOST == currentSongAnywhereHostStatus ||
                            PrimaryDeviceStatus.WIFI_LOST_OR_ACCESS_POINT_CHANGED == currentSongAnywhereHostStatus)
                    {
                        new StringBuilder().append("ReconnectionThread").append(mlZoneID);
                        new StringBuilder().append("Speaker Status - Lost! Status: ").append(currentSongAnywhereHostStatus);

                        // If we were disconnected due to losing WiFi or possibly changing access points, wait 5 seconds
                        if(PrimaryDeviceStatus.WIFI_LOST_OR_ACCESS_POINT_CHANGED == currentSongAnywhereHostStatus)
                        {
                            new StringBuilder().append("ReconnectionThread").append(mlZoneID);

                            try
                            {
                                // Gives the network five seconds to settle before the zone and
                                // network checks; an interrupt only cuts the wait short.
                                Thread.sleep(5000);
                            }
                            catch(InterruptedException e)
                            {
                                new StringBuilder().append("GarraBexActivity - Thread Interrupted -3 ").append(e);
                            }
                        }

                        // Recovery starts only while still on this zone with a network present;
                        // otherwise the else branch gives up at once.
                        if(GarraBexSingleton.getInstance().isStillOnZone(mlZoneID) &&
                                GarraBexSingleton.getInstance().isNetworkAvailable())
                        {
                            // Enabled: enter attempt mode. Disabled: mark the association lost,
                            // exit to home and clear the attempt state.
                            if(mControllerSdk.isReconnectionEnabled())
                            {
                                new StringBuilder().append("ReconnectionThread").append(mlZoneID);

                                // We're now attempting to re-establish communications with the mlZoneID Zone
                                bCurrentlyAttemptingToReEstablishCommunications = true;

                                GarraBexSingleton.getInstance().setReconnecting(true, mlZoneID);
                                // The association counts as not lost while an attempt is under
                                // way.
                                GarraBexSingleton.getInstance().setAssociationLost(mlZoneID, false);

                                new StringBuilder().append("ReconnectionThread").append(mlZoneID);
                                new StringBuilder().append("mControllerSdk.numberOfPairedZones(): ").append(mControllerSdk.numberOfPairedZones());
                                // With no zones left paired, page states are reset.
                                if(mControllerSdk.numberOfPairedZones() == 0)
                                {
                                    new StringBuilder().append("ReconnectionThread").append(mlZoneID);
                                    mControllerSdk.resetPageStates();
                                }

                                // Wait a while before checking again
                                try
                                {
                                    new StringBuilder().append("ReconnectionThread").append(mlZoneID);
                                    // Holds the thread twelve seconds before the first attempt
                                    // tick, on top of the one-second sleep at the end of the loop.
                                    Thread.sleep(12000);
                                }
                                catch(InterruptedException e)
                                {
                                    new StringBuilder().append("GarraBexActivity - Thread Interrupted -2 ").append(e);
                                }
                            }
                            else
                            {
                                new StringBuilder().append("ReconnectionThread").append(mlZoneID);

                                // Let GarraBexSingleton know that the Association has been lost
                                GarraBexSingleton.getInstance().setAssociationLost(mlZoneID, true);

                                new StringBuilder().append("ReconnectionThread").append(mlZoneID);
                                mControllerSdk.exitToHome();

                                // Stop attempting to re-connect...
                                bCurrentlyAttemptingToReEstablishCommunications = false;
                                GarraBexSingleton.getInstance().setReconnecting(false, mlZoneID);

                                GarraBexSingleton.getInstance().refreshZoneAvailability(mlZoneID);
                                GarraBexSingleton.getInstance().notifyZoneStatusChanged(mlZoneID);

                                mCurrentReconnectCounter = 0;
                            }
                        }
                        else
                        {
                            // Zone or network gone: the association is marked lost either way, and
                            // only the disabled case also exits to home; both paths then clear the
                            // attempt state identically.
                            if(mControllerSdk.isReconnectionEnabled())
                            {
                                new StringBuilder().append("ReconnectionThread").append(mlZoneID);
                                GarraBexSingleton.getInstance().setAssociationLost(mlZoneID, true);
                                new StringBuilder().append("ReconnectionThread").append(mlZoneID);
                                new StringBuilder().append("mControllerSdk.numberOfPairedZones(): ").append(mControllerSdk.numberOfPairedZones());
                                if(mControllerSdk.numberOfPairedZones() == 0)
                                {
                                    new StringBuilder().append("ReconnectionThread").append(mlZoneID);
                                    mControllerSdk.resetPageStates();
                                }
                            }
                            else
                            {
                                new StringBuilder().append("ReconnectionThread").append(mlZoneID);

                                GarraBexSingleton.getInstance().setAssociationLost(mlZoneID, true);

                                new StringBuilder().append("ReconnectionThread").append(mlZoneID);
                                mControllerSdk.exitToHome();
                            }
                            // Stop attempting to re-connect...
                            bCurrentlyAttemptingToReEstablishCommunications = false;

                            GarraBexSingleton.getInstance().setReconnecting(false, mlZoneID);

                            GarraBexSingleton.getInstance().refreshZoneAvailability(mlZoneID);
                            GarraBexSingleton.getInstance().notifyZoneStatusChanged(mlZoneID);

                            mCurrentReconnectCounter = 0;
                        }
                    }
                    else
                    {
                        // Status is not lost, so any leftover counter or reconnecting mark is
                        // cleared.
                        mCurrentReconnectCounter = 0;
                        bCurrentlyAttemptingToReEstablishCommunications = false;
                        GarraBexSingleton.getInstance().setReconnecting(false, mlZoneID);
                    }
                }
                else
                {
                    // An unreachable zone never starts recovery from idle mode; recovery begins
                    // only once the zone is reachable and reports a lost status.
                    mCurrentReconnectCounter = 0;
                    bCurrentlyAttemptingToReEstablishCommunications = false;
                    GarraBexSingleton.getInstance().setReconnecting(false, mlZoneID);
                }

                try
                {
                    // One-second tick, so the 25-tick limits are roughly seconds, plus time spent
                    // in calls and the longer sleeps.
                    Thread.sleep(1000);
                }
                catch(InterruptedException ex)
                {
                    new StringBuilder().append("ReconnectionThread").append(mlZoneID);
                }
            }
        }
        catch(Exception ex)
        {
            new StringBuilder().append("ReconnectionThread").append(mlZoneID);
        }
        // Runs after a stop or a caught exception, so the reconnecting mark is cleared when the
        // loop ends.
        bIsRunning = false;
        GarraBexSingleton.getInstance().setReconnecting(false, mlZoneID);
    }
}
