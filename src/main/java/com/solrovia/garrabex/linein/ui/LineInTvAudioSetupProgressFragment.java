/*
 * Starts TV-audio multiroom playback: once the session is ready it switches the source device to
 * the chosen input, and when that switch succeeds it links every chosen output to the source in
 * one linkDevicesToSource call. pendingLinks counts the connect results still expected, two for
 * each stereo-paired group. Each connect result, success or failure, lowers that count until zero
 * finishes the flow. Source-change failures, whether reported or thrown, show a toast and return
 * to setup, and the Video analytics event is sent on the source-change success and again on each
 * successful connect.
 */
package com.solrovia.garrabex.linein.ui;

import android.os.Bundle;
import android.widget.Toast;

import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.linein.LineInModeEnum;
import com.solrovia.garrabex.sdk.controller.AnalyticsEvent;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.OperationListener;
import com.solrovia.garrabex.sdk.controller.OperationState;
import com.solrovia.garrabex.sdk.controller.PlaybackState;
import com.solrovia.garrabex.sdk.controller.ReportField;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A {@link LineInSessionFragment} subclass that completes the process of modifying the system state for the
 * line in audio setup view.  This fragment changes the source, and then links the output devices.
 */
public class LineInTvAudioSetupProgressFragment extends LineInSessionFragment implements OperationListener {
    /**
     * Connect results still expected from linkDevicesToSource; raised in linkDevices and zeroed
     * when linking throws.
     */
    private int pendingLinks;

    static LineInTvAudioSetupProgressFragment newInstance(DeviceGroup sourceDeviceGroup,
                                                          PlaybackState currentPlaybackState,
                                                          String sourceInputId,
                                                          ArrayList<com.solrovia.garrabex.linein.GarraBexDeviceWrapper> outDeviceGroups,
                                                          LineInModeEnum lineInMode) {
        LineInTvAudioSetupProgressFragment instance = new LineInTvAudioSetupProgressFragment();
        Bundle args = new Bundle();
        args.putSerializable("com.solrovia.garrabex.linein.ui.source_device_extra", sourceDeviceGroup);
        args.putSerializable("com.solrovia.garrabex.linein.ui.session_extra", currentPlaybackState);
        args.putString("com.solrovia.garrabex.linein.ui.source_input_extra", sourceInputId);
        args.putParcelableArrayList("com.solrovia.garrabex.linein.ui.output_device_list_extra", outDeviceGroups);
        args.putSerializable("com.solrovia.garrabex.linein.ui.mode_extra", lineInMode);
        instance.setArguments(args);
        return instance;
    }

    @Override
    protected String createTag() {
        return "LineInTvAudioSetupProgressFragment";
    }

    @Override
    protected int createMaxAttempts() {
        return 25;
    }

    @Override
    protected int getTitleResId() {
        return ResourceIds.lineInProgress;
    }

    @Override
    protected void onSessionReady() {
        // The listener is added before the source change is requested so its result is not missed.
        controller.addOperationListener(this);
        changeSource(sourceDevice, sourceInput);
    }

    @Override
    protected void onSessionAttached(PlaybackState session) {
        try {
            controller.attachSessionLeader(session.getLeaderEntry());
        } catch (DeviceGroup.ControllerException e) {

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        controller.removeOperationListener(this);
    }

    @Override
    public void onOperationResult(OperationState operationState, String deviceName) {
        switch (operationState) {
            case STATE_TV_MULTIROOM_CONNECT_SUCCEED:
                new StringBuilder().append("Connect succeed for [").append(deviceName).append("]");
                showMultiroomStarted();
                // Failures count down too, so one speaker that fails to connect does not hold the
                // flow open.
                onConnectDone(deviceName);
                break;
            case STATE_TV_MULTIROOM_CONNECT_FAILED:
                new StringBuilder().append("Connect failed for [").append(deviceName).append("]");
                onConnectDone(deviceName);
                break;
            case STATE_TV_MULTIROOM_INPUT_SOURCE_CHANGE_SUCCEED:
                new StringBuilder().append("Source switch change success for [").append(deviceName).append("]");
                showMultiroomStarted();
                linkDevices();
                break;
            case STATE_TV_MULTIROOM_INPUT_SOURCE_CHANGE_FAILED:
                new StringBuilder().append("Source switch change failed for [").append(deviceName).append("]");
                handleSourceChangeFailed();
                break;
            default:
                break;
        }
    }

    /**
     * Package-private helper that sends LINE_IN_STARTED with type Video.
     */
    void showMultiroomStarted() {
        Map<String, Object> reportFields = new HashMap<>();
        reportFields.put(ReportField.TYPE.getLabel(), "Video");
        controller.notifyEvent(AnalyticsEvent.LINE_IN_STARTED.getLabel(), reportFields);
    }

    private void handleSourceChangeFailed() {
        Toast.makeText(context, StringResourceIds.operationFailed, Toast.LENGTH_SHORT).show();
        returnToSetup();
    }

    private void changeSource(DeviceGroup deviceGroup, String sourceId) {
        new StringBuilder().append("Change source for [").append(deviceGroup.getSelectedName()).append("]")
                .append(" to [").append(sourceId).append("]");
        try {
            controller.changeInputSource(deviceGroup, sourceId);
        } catch (DeviceGroup.ControllerException e) {
            handleSourceChangeFailed();
        }
    }

    private void onConnectDone(String deviceName) {
        // Example: outputs of one single speaker and one stereo pair give 3; the third connect
        // result brings the count to 0 and finishes the flow.
        --pendingLinks;
        new StringBuilder().append("Waiting on [").append(pendingLinks).append("] link requests");
        if (pendingLinks == 0) {
            finishOrPoll(false);
        }
    }

    private void linkDevices() {
        List<DeviceGroup> connectDevices = new ArrayList<>();
        // Unlike the music flow, every output is linked, including one that matches the source
        // device.
        for (DeviceGroup out : (List<DeviceGroup>) outputDevices) {
            if (out.getMode() == DeviceGroup.GroupMode.STEREO_PAIRED_DEVICES) {
                pendingLinks += 2;
            } else {
                ++pendingLinks;
            }
            connectDevices.add(out);
            new StringBuilder().append("Linking device [").append(out.getSelectedName()).append("]")
                    .append(" with Source [").append(this.sourceDevice.getSelectedName()).append("]");
        }

        // An empty output list expects no results, so the flow finishes without a link call.
        if (pendingLinks == 0) {
            finishOrPoll(false);
        } else {
            applyLink(sourceDevice, connectDevices);
        }
    }

    private void applyLink(DeviceGroup deviceGroup, List<DeviceGroup> linkDevices) {
        try {
            controller.linkDevicesToSource(deviceGroup, linkDevices);
        } catch (DeviceGroup.ControllerException e) {
            // Zeroing the count means any late connect result drives it negative and never
            // triggers finishOrPoll after the failure path.
            pendingLinks = 0;
            handleSourceChangeFailed();
        }
    }
}
