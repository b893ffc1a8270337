/*
 * Drives the start of a line-in music redistribution as a chain of controller zone events.
 * onSessionReady registers for zone events and starts a pairing poll. STATE_PAIRED cancels the
 * poll and requests redistribution setup, and a channel-switch success starts line-in playback and
 * links each output other than the source. A start success then either finishes at once or waits
 * on a link timer until every linked name has reported back. pairingTask, linkTimer and
 * linkedDevices are shared by the event handler and the two background counters, and error events
 * show a toast and return to setup.
 */
package com.solrovia.garrabex.linein.ui;

import android.os.Bundle;
import android.widget.Toast;

import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.linein.LineInModeEnum;
import com.solrovia.garrabex.sdk.controller.ControllerEvent;
import com.solrovia.garrabex.sdk.controller.AnalyticsEvent;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.InputSource;
import com.solrovia.garrabex.sdk.controller.PlaybackState;
import com.solrovia.garrabex.sdk.controller.ReportField;
import com.solrovia.garrabex.sdk.controller.ZoneEventListener;
import com.solrovia.garrabex.sdk.controller.ZoneId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.ui.MediumPriorityAsyncTask;

/**
 * A {@link LineInSessionFragment} subclass for starting a redistribution session.  The source device is paired to the
 * REDISTRIBUTION_ZONE, then the output devices are linked to that zone.
 */
public class LineInMusicSetupProgressFragment extends LineInSessionFragment implements ZoneEventListener {
    /**
     * Pairing poll currently running, or null when none; replaced through startPairing and cleared
     * through cancelPairingTask.
     */
    private PairingCounterTask pairingTask = null;
    /**
     * Link timeout counter, or null; only one exists at a time because startLinkTimer stops any
     * earlier one first.
     */
    private LinkingCounterTask linkTimer = null;
    /**
     * Names still awaiting a link/unlink completion; filled from each linked output's getAllNames
     * and emptied one name per response, so a group with two names needs two responses.
     */
    private ArrayList<String> linkedDevices = new ArrayList<>();

    /**
     * Packs the setup choices into the fragment arguments; the bundle keys are the same strings
     * the TV-audio progress fragments use for the same values.
     */
    static LineInMusicSetupProgressFragment newInstance(DeviceGroup sourceDevice,
                                                  PlaybackState session,
                                                  String sourceInputId,
                                                  ArrayList<com.solrovia.garrabex.linein.GarraBexDeviceWrapper> outDeviceGroups,
                                                  LineInModeEnum mode) {
        LineInMusicSetupProgressFragment instance = new LineInMusicSetupProgressFragment();
        Bundle args = new Bundle();
        args.putSerializable("com.solrovia.garrabex.linein.ui.source_device_extra", sourceDevice);
        args.putSerializable("com.solrovia.garrabex.linein.ui.session_extra", session);
        args.putString("com.solrovia.garrabex.linein.ui.source_input_extra", sourceInputId);
        args.putParcelableArrayList("com.solrovia.garrabex.linein.ui.output_device_list_extra", outDeviceGroups);
        args.putSerializable("com.solrovia.garrabex.linein.ui.mode_extra", mode);
        instance.setArguments(args);
        return instance;
    }

    @Override
    protected String createTag() {
        return "LineInMusicSetupProgressFragment";
    }

    @Override
    protected int createMaxAttempts() {
        return 10;
    }

    @Override
    protected int getTitleResId() {
        return ResourceIds.lineInProgress;
    }

    @Override
    protected void onSessionReady() {
        // The listener is registered before pairing starts so an early STATE_PAIRED event is not
        // missed; 25 is the number of one-second polls before the pairing attempt counts as
        // failed.
        controller.addZoneListener(this);
        startPairing(sourceDevice, 25);
    }

    @Override
    protected void onSessionAttached(PlaybackState session) {
        try {
            controller.attachLeaderEntry(session.getLeaderEntry());
        } catch (DeviceGroup.ControllerException e) {

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the listener and cancels both counters, dropping the references so neither
        // keeps polling after onDestroy.
        controller.removeListener(this);
        if (pairingTask != null) {
            pairingTask.cancel2(true);
            pairingTask = null;
        }
        if (linkTimer != null) {
            linkTimer.cancel2(true);
            linkTimer = null;
        }
    }

    @Override
    public void onZoneEvent(ControllerEvent zoneEvent, String host, ZoneId id) {
        // Events for any zone other than REDISTRIBUTION_ZONE are ignored.
        if (id == ZoneId.REDISTRIBUTION_ZONE) {
            switch (zoneEvent) {
                case STATE_PAIRED:
                    handlePaired();
                    break;
                case TAKEN_OVER:
                    new StringBuilder().append("Speaker Taken Over[").append(zoneEvent).append("]");
                    handleTakenOver();
                    break;
                case POWER_OFF:
                    new StringBuilder().append("Speaker Powered Off [").append(zoneEvent).append("]");
                    handlePowerOff();
                    break;
                case STATE_UNPAIRED:
                    handleUnpaired();
                    break;
                case COMMUNICATION_LOST:
                    new StringBuilder().append("Communication Lost [").append(zoneEvent).append("]");
                    handleCommunicationLost();
                    break;
                case STATE_REDISTRIBUTION_START_FAILED:
                    handleStartFailed();
                    break;
                case STATE_REDISTRIBUTION_START_SUCCEED:
                    // The analytics event with type Music is sent before the result is handled, so
                    // it is reported even when no outputs were linked.
                    Map<String, Object> reportFields = new HashMap<>();
                    reportFields.put(ReportField.TYPE.getLabel(), "Music");
                    controller.notifyEvent(AnalyticsEvent.LINE_IN_STARTED.getLabel(), reportFields);
                    handleRedistributionStarted();
                    break;
                case STATE_REDISTRIBUTION_CHANNEL_SWITCH_FAILED:
                    handleChannelSwitchFailed();
                    break;
                case STATE_REDISTRIBUTION_CHANNEL_SWITCH_SUCCEED:
                    handleChannelSwitchSucceeded();
                    break;
                case REDISTRIBUTION_STOPPED:
                    new StringBuilder().append("Redistribution stopped [").append(zoneEvent).append("]");
                    handleRedistributionStopped();
                    break;
                case TAKEN_OVER_MCU:
                    new StringBuilder().append("Redistribution stopped by MCU [").append(zoneEvent).append("]");
                    handleMcuTakeover();
                    break;
                case LINK_ATTEMPT_COMPLETE:
                case UNLINK_ATTEMPT_COMPLETE:
                    new StringBuilder().append("Link/Unlink attempt success for Primary [").append(sourceDevice.getSelectedName())
                      .append("] State [").append(zoneEvent).append("]");
                    // A completion with no host cannot be matched against linkedDevices, so it
                    // does not count toward finishing.
                    if (host != null) {
                        onLinkResponse(host);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void handleTakenOver() {
        showErrorAndClose();
    }

    private void handleMcuTakeover() {
        showErrorAndClose();
    }

    private void handlePowerOff() {
        showErrorAndClose();
    }

    private void handleRedistributionStopped() {
        showErrorAndClose();
    }

    /**
     * Shared by the takeover, MCU takeover, power-off, communication-lost and stopped events,
     * which all end the flow with the generic error text; start and channel-switch failures use
     * the operation-failed text instead.
     */
    private void showErrorAndClose() {
        Toast.makeText(context, StringResourceIds.errorOccurred, Toast.LENGTH_SHORT).show();
        returnToSetup();
    }

    private void handleCommunicationLost() {
        showErrorAndClose();
    }

    private void handleStartFailed() {
        new StringBuilder().append("Start Redistribution from Channel [").append(sourceInput).append("] failed");
        Toast.makeText(context, StringResourceIds.operationFailed, Toast.LENGTH_SHORT).show();
        returnToSetup();
    }

    private void handlePaired() {
        new StringBuilder().append("Paired successfully with device [").append(sourceDevice.getSelectedName())
                .append("] for redistribution setup");
        // The poll is cancelled first so its loop stops and cannot run on to the failure path
        // after pairing has already succeeded.
        cancelPairingTask();
        controller.startRedistributionSetup(sourceInput);
    }

    private void handleUnpaired() {
        // Unpairing only stops the pairing poll; it does not by itself leave the screen.
        cancelPairingTask();
    }

    private void handleChannelSwitchSucceeded() {
        new StringBuilder().append("Redistribution to [").append(sourceInput).append("] successful");
        // Becomes true when one of the outputs is the source device itself, telling
        // startRedistributionSession to stream locally instead of linking that device.
        boolean linkStream = false;

        controller.startLineInPlayback("line-in", "play", "pcm", 0);

        // Cleared so a repeated channel-switch success rebuilds the wait list instead of adding
        // names twice.
        linkedDevices.clear();
        for (DeviceGroup out : (List<DeviceGroup>) outputDevices) {
            // Outputs are matched to the source by paired host id; for example, with outputs A
            // (same host as the source) and B, only B is linked and linkStream ends up true.
            if (out.getPairedHostId().equals(sourceDevice.getPairedHostId())) {
                linkStream = true;
            } else {
                new StringBuilder().append("Redistribution: About to link to Speaker [").append(out.getSelectedName()).append("]");
                try {
                    controller.linkDevice(out, ZoneId.REDISTRIBUTION_ZONE);
                    // Names are added only after linkDevice returns without a ControllerException,
                    // so a device whose link call throws is never waited for.
                    linkedDevices.addAll(out.getAllNames());
                } catch (DeviceGroup.ControllerException e) {
                }
            }
        }
        new StringBuilder().append("Redistribution: Start Redistribution session, Local Stream [").append(linkStream).append("]");
        controller.startRedistributionSession(linkStream);
    }

    private void handleChannelSwitchFailed() {
        new StringBuilder().append("Redistribution to [").append(sourceInput).append("] failed");
        Toast.makeText(context, StringResourceIds.operationFailed, Toast.LENGTH_SHORT).show();
        returnToSetup();
    }

    private void handleRedistributionStarted() {
        // With nothing linked there are no responses to wait for, so the zone is released and the
        // flow ends at once.
        if (linkedDevices.isEmpty()) {
            unpairDevice(ZoneId.REDISTRIBUTION_ZONE);
            finishOrPoll(false);
        } else {
            startLinkTimer();
        }
    }

    private void startLinkTimer() {
        new StringBuilder().append("Start Link Timer [").append(sourceDevice.getSelectedName()).append("] Instance [").append(this).append("]");
        stopLinkTimer();
        // The timer ticks once per second, so 60 allows about a minute for all link responses.
        int timeout = 60;
        linkTimer = new LinkingCounterTask(timeout);
        linkTimer.execute();
    }

    private void startPairing(DeviceGroup group, int maxAttempts) {
        // Cancelling first keeps a single pairing poll even if pairing is restarted.
        cancelPairingTask();
        pairingTask = new PairingCounterTask(group, maxAttempts);
        pairingTask.execute();
    }

    private void stopLinkTimer() {
        if (linkTimer != null) {
            new StringBuilder().append("Stop Link Timer [").append(sourceDevice.getSelectedName()).append("] at [").append(linkTimer.getCounter())
                    .append("] Instance[ ").append(this).append(" ]");
            linkTimer.cancel2(true);
            linkTimer = null;
        }
    }

    private void cancelPairingTask() {
        if (pairingTask != null) {
            pairingTask.cancel2(true);
            pairingTask = null;
        }
    }

    private void unpairDevice(ZoneId info) {
        // The pairing poll is cancelled after the zone is released so it cannot run on to its
        // failure path once the zone was released on purpose.
        controller.unpairZone(info);
        cancelPairingTask();
        // Once nothing is paired any more, go back to searching for devices
        if (controller.getPairedCount() == 0) {
            new StringBuilder().append("Unpair request for [").append(info).append("]").append(" startSearchingForGarraBexDevices");
            controller.startSearchingForGarraBexDevices();
        }
    }

    private void onLinkResponse(String deviceName) {
        new StringBuilder().append("Link Response received for device [").append(deviceName).append("]");
        // Example: with linkedDevices [X, Y], a response for X leaves [Y], and only the response
        // for Y empties the list, stops the timer, releases the zone and finishes; remove takes
        // out one occurrence, so a duplicated name needs two responses.
        linkedDevices.remove(deviceName);
        if (linkedDevices.size() == 0) {
            stopLinkTimer();
            unpairDevice(ZoneId.REDISTRIBUTION_ZONE);
            finishOrPoll(false);
        }
    }

    /**
     * Background counter bounding how long the fragment waits for link responses; it does no
     * controller work while counting.
     */
    private class LinkingCounterTask extends MediumPriorityAsyncTask<Void, Void, Void> {
        private int counter = 0;
        private final int linkTimeout;

        LinkingCounterTask(int linkTimeout) {
            this.linkTimeout = linkTimeout;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Loops until cancelled or until linkTimeout ticks have passed; an interrupted sleep
            // still increments the counter, so it counts as a tick.
            while (!isCancelled() && counter < linkTimeout) {
                try {
                    new StringBuilder().append("LinkingCounterTask - Thread.sleep: ").append(counter);
                    Thread.sleep(TimeUnit.SECONDS.toMillis(1));
                } catch (InterruptedException e) {
                }
                counter++;
            }
            return null;
        }

        int getCounter() {
            return counter;
        }

        /**
         * Resets the counter and the wait list and releases the redistribution zone; it is reached
         * through onCancelled.
         */
        protected void onLinkingFinished(Void aVoid) {
            counter = 0;
            linkedDevices.clear();
            stopLinkTimer();
            unpairDevice(ZoneId.REDISTRIBUTION_ZONE);
        }

        @Override
        protected void onCancelled(Void aVoid) {
            onLinkingFinished(aVoid);
        }
    }

    /**
     * Polls once per second, up to maxCount times, for the redistribution zone to become paired
     * after the pairing request sent in onPreExecute2.
     */
    private class PairingCounterTask extends MediumPriorityAsyncTask<Void, Void, Void> {
        private final DeviceGroup group;
        private final int maxCount;
        private int counter = 0;

        PairingCounterTask(DeviceGroup group, int maxCount) {
            this.group = group;
            this.maxCount = maxCount;
        }

        @Override
        protected void onPreExecute2() {
            new StringBuilder().append("Pair request for Device [").append(group.getSelectedName()).append("]");
            try {
                // The pairing request uses the LINE_IN input and is sent before the poll loop
                // begins.
                controller.pairDevice(group, InputSource.LINE_IN);
            } catch (DeviceGroup.ControllerException e) {

            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            while (!isCancelled() && counter < maxCount) {
                try {
                    new StringBuilder().append("PairingCounterTask - Counter [").append(counter).append("]");
                    Thread.sleep(TimeUnit.SECONDS.toMillis(1));
                } catch (InterruptedException e) {

                }
                // Once the zone reports paired the task cancels itself, which ends the loop at the
                // next isCancelled check; with maxCount 25, a zone that never pairs ends the loop
                // after 25 ticks, about 25 seconds.
                if (controller.isZonePaired(ZoneId.REDISTRIBUTION_ZONE)) {
                    new StringBuilder().append("Paired to device [").append(group).append("] Cancel PairingCounterTask");
                    cancel2(true);
                }
                counter++;
            }
            return null;
        }

        /**
         * Runs when the poll ends without the zone paired: shows a failure toast, unpairs the
         * zone and returns to setup.
         */
        protected void onPairingFailed(Void aVoid) {
            new StringBuilder().append("Pairing failed [").append(this).append("]");
            // The counter is reset, then the poll is cancelled and the zone released before
            // leaving, so nothing from this attempt stays paired.
            counter = 0;
            cancelPairingTask();
            Toast.makeText(context, StringResourceIds.operationFailed, Toast.LENGTH_SHORT).show();
            unpairDevice(ZoneId.REDISTRIBUTION_ZONE);
            returnToSetup();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            onPairingFailed(aVoid);
        }
    }
}
