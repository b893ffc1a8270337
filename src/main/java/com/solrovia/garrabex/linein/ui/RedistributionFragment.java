/*
 * Moves an existing playback session to a new line-in source and output set. setupViews registers
 * for zone events and starts pairing with the source device. On STATE_PAIRED the channel is
 * switched if needed, and a successful switch sends play, unlinks session members not among the
 * outputs and links outputs not in the session. Each device name awaiting a link or unlink reply
 * goes into pendingDevices; when the replies empty it, the zone is unpaired and
 * finishOrPoll(false) starts the inherited poll. One background task bounds the pairing wait and
 * another the link wait, while lost communication, take-overs, power-off or a stopped
 * redistribution abort the flow.
 */
package com.solrovia.garrabex.linein.ui;

import android.os.Bundle;
import android.widget.Toast;

import app.ui.MediumPriorityAsyncTask;

import com.solrovia.garrabex.AppResIds;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.linein.GarraBexDeviceWrapper;
import com.solrovia.garrabex.sdk.controller.ConnectionListener;
import com.solrovia.garrabex.sdk.controller.ControllerEvent;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.PlaybackState;
import com.solrovia.garrabex.sdk.controller.ZoneId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RedistributionFragment extends LineInProgressFragment implements ConnectionListener {
    /**
     * Sends the pair request before the background wait, then checks isPaired once a second for up
     * to maxCount seconds.
     */
    private class PairDeviceTask extends MediumPriorityAsyncTask<Void, Void, Void> {
        private int counter = 0;
        private final DeviceGroup device;
        private final int maxCount;

        PairDeviceTask(DeviceGroup device, int maxCount) {
            this.device = device;
            this.maxCount = maxCount;
        }

        @Override
        protected void onPreExecute2() {
            new StringBuilder().append("Pair request for Device [").append(device.getSelectedName()).append("]");

            try {
                // A controller exception is swallowed, so the background wait still runs.
                controller.pairDevice(device);
            }
            catch (DeviceGroup.ControllerException failure) {
            }
        }

        protected Void waitForPairing(Void... params) {
            // The loop ends on cancellation or after maxCount one-second sleeps; with the 25
            // passed by setupViews that is about 25 seconds.
            while(!isCancelled() && counter < maxCount) {
                try {
                    new StringBuilder().append("PairingCounterTask - Counter [").append(counter).append("]");
                    Thread.sleep(1000);
                }
                catch (InterruptedException ignored) {}

                if (controller.isPaired(ZoneId.REDISTRIBUTION_ZONE)) {
                    new StringBuilder().append("Paired to device [").append(device).append("] Cancel PairingCounterTask");
                    // Cancels itself once the redistribution zone reports paired; onPaired also
                    // cancels the task through stopPairing when STATE_PAIRED arrives.
                    cancel2(true);
                }
                counter += 1;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            // Reaching onPostExecute is handled as a failed pairing.
            onPairingFailed(param);
        }

        /**
         * Resets the counter, drops the task, shows the failure toast, unpairs the zone (which may
         * restart device search) and pops back to the setup fragment.
         */
        protected void onPairingFailed(Void param) {
            new StringBuilder().append("Pairing failed [").append(this).append("]");

            counter = 0;
            stopPairing();
            Toast.makeText(context, StringResourceIds.setupFailedMessage, Toast.LENGTH_SHORT).show();
            unpairDevice(ZoneId.REDISTRIBUTION_ZONE);
            popToSetupFragment();
        }

        @Override
        protected Void doInBackground(Void... params) {
            return waitForPairing(params);
        }
    }

    /**
     * Bounds the wait for link and unlink replies to maxCount one-second steps; startLinkTimer
     * uses 60.
     */
    private class LinkTimerTask extends MediumPriorityAsyncTask<Void, Void, Void> {
        private int counter = 0;
        private final int maxCount;

        LinkTimerTask(int maxCount) {
            this.maxCount = maxCount;
        }

        protected Void waitForLinkTimeout(Void... params) {
            while(!isCancelled() && counter < maxCount) {
                try {
                    new StringBuilder().append("LinkingCounterTask - Thread.sleep: ").append(counter);
                    Thread.sleep(1000);
                }
                catch (InterruptedException ignored) {}

                counter += 1;
            }

            return null;
        }

        /**
         * The timeout cleanup is wired to onCancelled; no onPostExecute is overridden in this
         * task.
         */
        @Override
        protected void onCancelled(Void param) {
            onLinkTimeout(param);
        }

        int getCount() {
            return counter;
        }

        /**
         * Forgets outstanding replies, stops the timer and unpairs the redistribution zone.
         */
        protected void onLinkTimeout(Void param) {
            counter = 0;
            pendingDevices.clear();
            stopLinkTimer();
            unpairDevice(ZoneId.REDISTRIBUTION_ZONE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            return waitForLinkTimeout(params);
        }
    }

    /**
     * At most one pairing task and one link timer are held; each start method stops the previous
     * one before creating another.
     */
    private PairDeviceTask pairTask;

    private LinkTimerTask linkTimerTask;

    /**
     * Names of devices still owing a link or unlink reply; filled from getAllNames and emptied by
     * onLinkResponse or the link timeout.
     */
    private ArrayList pendingDevices = new ArrayList();

    private void startLinkTimer() {
        new StringBuilder().append("Start Link Timer [").append(sourceDevice.getSelectedName()).append("]")
                .append(" Instance [").append(this).append("]");

        // Cancels any earlier timer so only the newest one is tracked.
        stopLinkTimer();

        linkTimerTask = new LinkTimerTask(60);
        linkTimerTask.execute();
    }

    private void startPairing(DeviceGroup device, int maxCount) {
        stopPairing();
        pairTask = new PairDeviceTask(device, maxCount);
        pairTask.execute();
    }

    private void stopLinkTimer() {
        if (linkTimerTask != null) {
            new StringBuilder().append("Stop Link Timer [").append(sourceDevice.getSelectedName()).append("]")
                    .append(" at [").append(linkTimerTask.getCount()).append("]")
                    .append(" Instance[ ").append(this).append(" ]");

            linkTimerTask.cancel2(true);
            linkTimerTask = null;
        }
    }

    private void stopPairing() {
        if (pairTask != null) {
            pairTask.cancel2(true);
            pairTask = null;
        }
    }

    /**
     * Failures are swallowed; the caller still adds the device's names to pendingDevices, so a
     * missing reply is only ended by the link timer.
     */
    private void unlinkSpeaker(DeviceGroup device) {
        new StringBuilder().append("Redistribution: About to unlink to Speaker [").append(device.getSelectedName()).append("]");

        try {
            controller.unlink(device, ZoneId.REDISTRIBUTION_ZONE);
        }
        catch (DeviceGroup.ControllerException e) {
        }
    }

    /**
     * Also stops the pairing task, and restarts the controller's device search only when
     * getActiveCount() is zero.
     */
    private void unpairDevice(ZoneId zone) {
        controller.unpair(zone);

        stopPairing();

        if (controller.getActiveCount() == 0) {
            new StringBuilder().append("Unpair request for [").append(zone).append("]")
                               .append(" startSearchingForGarraBexDevices");

            controller.startSearching();
        }
    }

    private void onLinkResponse(String device) {
        new StringBuilder().append("Link Response received for device [").append(device).append("]");

        // Removes one occurrence of the reported udn; an unknown udn leaves the list unchanged but
        // still reaches the empty check.
        pendingDevices.remove(device);

        // The last reply ends the wait: timer stopped, zone unpaired, and finishOrPoll(false)
        // starts polling for the new device set.
        if (pendingDevices.isEmpty()) {
            stopLinkTimer();
            unpairDevice(ZoneId.REDISTRIBUTION_ZONE);
            finishOrPoll(false);
        }
    }

    /**
     * Passes only session, source input and outputs, so onCreate takes the source device from the
     * session leader and mode reads as null.
     */
    static RedistributionFragment newInstance(PlaybackState session, String sourceInput,
            ArrayList<GarraBexDeviceWrapper> outputDevices) {
        final RedistributionFragment fragment = new RedistributionFragment();
        Bundle args = new Bundle();
        args.putSerializable("com.solrovia.garrabex.linein.ui.session_extra", session);
        args.putString("com.solrovia.garrabex.linein.ui.source_input_extra", sourceInput);
        args.putParcelableArrayList("com.solrovia.garrabex.linein.ui.output_device_list_extra", outputDevices);
        fragment.setArguments(args);

        return fragment;
    }

    private void onCommunicationLost() {
        abortRedistribution();
    }

    private void onChannelSwitchFailed() {
        new StringBuilder().append("Redistribution to [").append(sourceInput).append("] failed");

        Toast.makeText(context, StringResourceIds.setupFailedMessage, Toast.LENGTH_SHORT).show();

        popToSetupFragment();
    }

    private void onChannelSwitchSucceeded() {
        new StringBuilder().append("Redistribution to [").append(sourceInput).append("] successful");

        // Playback is started before the group membership is changed.
        controller.sendPlaybackCommand("line-in",
                                       "play", "pcm", 0);

        // Worked example: session [S, A, B] with source S and outputs [S, B, C] give
        // sessionDevices {A, B}, finalOutputDevices {B, C} and leaderOutput true; A is unlinked, C
        // is linked, B is left alone, and pendingDevices holds the names of A and C.
        final List<DeviceGroup> sourceDevices = session.getSortedEntries();
        final Map<String, DeviceGroup> sessionDevices = new HashMap<>();
        final Map<String, DeviceGroup> finalOutputDevices = new HashMap<>();

        // Both maps are keyed by paired host id and leave out the source, whose role is decided by
        // leaderOutput instead.
        for (final DeviceGroup deviceEntry : sourceDevices) {
            if (!deviceEntry.getPairedHostId().equals(sourceDevice.getPairedHostId())) {
                sessionDevices.put(deviceEntry.getPairedHostId(), deviceEntry);
            }
        }

        boolean leaderOutput = false;

        for (final DeviceGroup deviceEntry : outputDevices) {
            if (deviceEntry.getPairedHostId().equals(sourceDevice.getPairedHostId())) {
                leaderOutput = true;
            }
            else {
                finalOutputDevices.put(deviceEntry.getPairedHostId(), deviceEntry);
            }
        }

        // Cleared before refilling so the list holds only this switch's requests.
        pendingDevices.clear();

        for (final Map.Entry<String, DeviceGroup> sessionEntry : sessionDevices.entrySet()) {
            if (!finalOutputDevices.containsKey(sessionEntry.getKey())) {
                final DeviceGroup device = sessionEntry.getValue();

                unlinkSpeaker(device);
                pendingDevices.addAll(device.getAllNames());
            }
        }

        for (final Map.Entry<String, DeviceGroup> finalEntry : finalOutputDevices.entrySet()) {
            if (!sessionDevices.containsKey(finalEntry.getKey())) {
                final DeviceGroup device = finalEntry.getValue();

                linkSpeaker(device);
                pendingDevices.addAll(device.getAllNames());
            }
        }

        // The local stream is toggled only when the session's primary flag differs from whether
        // the source is itself an output.
        if (session.isPrimary() != leaderOutput) {
            new StringBuilder().append("Redistribution: Start Redistribution session, Local Stream to [").append(leaderOutput).append("]")
                    .append(" from [").append(session.isPrimary()).append("]");
            controller.startRedistribution(leaderOutput);
        }

        // With nothing linked or unlinked there are no replies to wait for, so unpairing and
        // polling follow at once.
        if (pendingDevices.isEmpty()) {
            unpairDevice(ZoneId.REDISTRIBUTION_ZONE);
            finishOrPoll(false);
        }
    }

    private void onTakenOverMcu() {
        abortRedistribution();
    }

    private void onPaired() {
        new StringBuilder().append("Paired successfully with device [").append(sourceDevice.getSelectedName()).append("] for redistribution setup");

        stopPairing();

        // If the session already plays from the requested input, no switch is needed and
        // regrouping starts directly; otherwise the result arrives as a channel-switch event.
        if (session.getComment().equals(sourceInput)) {
            onChannelSwitchSucceeded();
        }
        else {
            controller.startRedistributionChannel(sourceInput);
        }
    }

    private void onPowerOff() {
        abortRedistribution();
    }

    private void onRedistributionStopped() {
        abortRedistribution();
    }

    /**
     * Shared by each external interruption: shows the stopped toast and finishes the flow through
     * the finish broadcast.
     */
    private void abortRedistribution() {
        Toast.makeText(context, StringResourceIds.redistributionStoppedMessage, Toast.LENGTH_SHORT).show();
        finishOrPoll(true);
    }

    private void onStartFailed() {
        new StringBuilder().append("Start Redistribution from Channel [").append(sourceInput).append("] failed");

        Toast.makeText(context, StringResourceIds.setupFailedMessage, Toast.LENGTH_SHORT).show();
        popToSetupFragment();
    }

    private void onStartSucceeded() {
        // The link timer starts only once redistribution has started and replies are still
        // pending.
        if (pendingDevices.size() > 0) {
            startLinkTimer();
        }
    }

    private void onUnpaired() {
        stopPairing();
    }

    private void onTakenOver() {
        abortRedistribution();
    }

    /**
     * Failures are swallowed here too; the caller still waits for this device's reply.
     */
    private void linkSpeaker(DeviceGroup device) {
        new StringBuilder().append("Redistribution: About to link to Speaker [").append(device.getSelectedName()).append("]");
        
        try {
            controller.link(device, ZoneId.REDISTRIBUTION_ZONE);
        }
        catch (DeviceGroup.ControllerException e) {

        }
    }

    /**
     * Called from the superclass field initializer, so it returns a constant.
     */
    @Override
    protected String createTag() {
        return "LineInMusicEditProgressFragment";
    }

    /**
     * With 10, the inherited poll gives up at its twelfth check, about eleven seconds after
     * polling starts.
     */
    @Override
    protected int createMaxAttempts() {
        return 10;
    }

    @Override
    protected int getTitleResId() {
        return AppResIds.redistributionTitle;
    }

    /**
     * The listener is added before the pair request, so pairing events raised after the request
     * reach onZoneEvent.
     */
    @Override
    protected void setupViews() {
        controller.addDeviceListener(this);
        startPairing(sourceDevice, 25);
    }

    @Override
    public void onDestroy() {
        // super.onDestroy runs first and clears the queued poll; then the device listener is
        // removed and both tasks are cancelled directly.
        super.onDestroy();

        controller.removeDeviceListener(this);

        if (pairTask != null) {
            pairTask.cancel2(true);
            pairTask = null;
        }

        if (linkTimerTask != null) {
            linkTimerTask.cancel2(true);
            linkTimerTask = null;
        }
    }

    @Override
    public void onZoneEvent(ControllerEvent event, String udn, ZoneId zone) {
        // Events for any other zone are ignored.
        if (zone == ZoneId.REDISTRIBUTION_ZONE) {
            switch (event) {
                case COMMUNICATION_LOST:
                    new StringBuilder().append("Communication Lost [").append(event).append("]");
                    onCommunicationLost();
                    break;
                case TAKEN_OVER:
                    new StringBuilder().append("Speaker Taken Over[").append(event).append("]");
                    onTakenOver();
                    break;
                case POWER_OFF:
                    new StringBuilder().append("Speaker Powered Off [").append(event).append("]");
                    onPowerOff();
                    break;
                case REDISTRIBUTION_STOPPED:
                    new StringBuilder().append("Redistribution stopped [").append(event).append("]");
                    onRedistributionStopped();
                    break;
                case TAKEN_OVER_MCU:
                    new StringBuilder().append("Redistribution stopped by MCU [").append(event).append("]");
                    onTakenOverMcu();
                    break;
                case STATE_PAIRED:
                    onPaired();
                    break;
                case STATE_REDISTRIBUTION_CHANNEL_SWITCH_SUCCEED:
                    onChannelSwitchSucceeded();
                    break;
                case STATE_REDISTRIBUTION_CHANNEL_SWITCH_FAILED:
                    onChannelSwitchFailed();
                    break;
                case STATE_REDISTRIBUTION_START_SUCCEED:
                    onStartSucceeded();
                    break;
                case STATE_REDISTRIBUTION_START_FAILED:
                    onStartFailed();
                    break;
                case STATE_UNPAIRED:
                    onUnpaired();
                    break;
                case LINK_ATTEMPT_COMPLETE:
                case UNLINK_ATTEMPT_COMPLETE:
                    new StringBuilder().append("Link/Unlink attempt success for Primary [").append(sourceDevice.getSelectedName()).append("] State [").append(event).append("]");
                    // Link and unlink completions both count as a reply; one without a udn cannot
                    // be matched and is dropped.
                    if (udn != null) {
                        onLinkResponse(udn);
                    }
                    break;
            }
        }
    }
}
