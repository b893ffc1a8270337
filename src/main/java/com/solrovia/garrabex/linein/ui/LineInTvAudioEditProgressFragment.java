/*
 * Brings a running TV-audio session in line with the newly chosen outputs, first switching the
 * source input if it differs from the session's current input. Once the input matches,
 * checkDeviceChanges compares the session's devices with the chosen outputs by paired host id. It
 * counts how many controller responses to expect and sends all removals and additions in one
 * applyGroupChanges call. Each connect or disconnect result, success or failure, lowers
 * pendingRequests by one, and reaching zero finishes the flow; a source-change failure shows a
 * toast and pops back to the setup fragment.
 */
package com.solrovia.garrabex.linein.ui;

import android.os.Bundle;
import android.widget.Toast;

import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.OperationListener;
import com.solrovia.garrabex.sdk.controller.OperationState;
import com.solrovia.garrabex.sdk.controller.PlaybackState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A {@link LineInProgressFragment} subclass that completes the process of modifying the system state for the
 * line in audio editor.  This fragment checks to see if the source has changed, and if it is to wait for it to change,
 * or it moves on to editing the links.
 */
public class LineInTvAudioEditProgressFragment extends LineInProgressFragment implements OperationListener {
    /**
     * Responses still expected from applyGroupChanges; a stereo-paired group counts as two.
     */
    private int pendingRequests;

    static LineInTvAudioEditProgressFragment newInstance(PlaybackState currentPlaybackState,
                                                         String sourceInputId,
                                                         ArrayList<com.solrovia.garrabex.linein.GarraBexDeviceWrapper> outDeviceGroups) {
        LineInTvAudioEditProgressFragment instance = new LineInTvAudioEditProgressFragment();
        Bundle args = new Bundle();
        args.putSerializable("com.solrovia.garrabex.linein.ui.session_extra", currentPlaybackState);
        args.putString("com.solrovia.garrabex.linein.ui.source_input_extra", sourceInputId);
        args.putParcelableArrayList("com.solrovia.garrabex.linein.ui.output_device_list_extra", outDeviceGroups);
        instance.setArguments(args);
        return instance;
    }

    @Override
    protected String createTag() {
        return "LineInTvAudioEditProgressFragment";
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
    protected void setupViews() {
        // Registered before any request is sent so results for the source change or the group
        // edits reach this fragment.
        controller.addOperationListener(this);
        if (session.getCurrentInput().equals(sourceInput)) {
            checkDeviceChanges();
        } else {
            // Change source before editing the links
            changeSource(sourceDevice, sourceInput);
        }
    }

    @Override
    public void onOperationResult(OperationState operationState, String deviceName) {
        switch (operationState) {
            // Successes and failures are counted alike, so a failed device does not block
            // finishing.
            case STATE_TV_MULTIROOM_CONNECT_SUCCEED:
                new StringBuilder().append("Connect succeed for [").append(deviceName).append("]");
                onLinkRequestDone(deviceName);
                break;
            case STATE_TV_MULTIROOM_CONNECT_FAILED:
                new StringBuilder().append("Connect failed for [").append(deviceName).append("]");
                onLinkRequestDone(deviceName);
                break;
            case STATE_TV_MULTIROOM_DISCONNECT_SUCCEED:
                new StringBuilder().append("Disconnect succeed for [").append(deviceName).append("]");
                onLinkRequestDone(deviceName);
                break;
            case STATE_TV_MULTIROOM_DISCONNECT_FAILED:
                new StringBuilder().append("Disconnect failed for [").append(deviceName).append("]");
                onLinkRequestDone(deviceName);
                break;
            case STATE_TV_MULTIROOM_INPUT_SOURCE_CHANGE_SUCCEED:
                new StringBuilder().append("Source switch change success for [").append(deviceName).append("]");
                // Device edits start only after the source switch is confirmed.
                checkDeviceChanges();
                break;
            case STATE_TV_MULTIROOM_INPUT_SOURCE_CHANGE_FAILED:
                new StringBuilder().append("Source switch change failed for [").append(deviceName).append("]");
                handleInputSourceChangeFailed();
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        controller.removeOperationListener(this);
    }

    private void onLinkRequestDone(String deviceName) {
        // Example: removing one stereo pair and adding one single speaker sets the count to 3;
        // three results bring it to 0 and finish the flow.
        --pendingRequests;
        new StringBuilder().append("Waiting on [").append(pendingRequests).append("] link/unlink requests");
        if (pendingRequests == 0) {
            finishOrPoll(false);
        }
    }

    private void handleInputSourceChangeFailed() {
        Toast.makeText(context, StringResourceIds.operationFailed, Toast.LENGTH_SHORT).show();
        popToSetupFragment();
    }

    private void checkDeviceChanges() {
        List<DeviceGroup> currentDevices = session.getDevices();
        List<DeviceGroup> removeDevices = new ArrayList<>();
        List<DeviceGroup> addDevices = new ArrayList<>();

        // Both maps are keyed by paired host id, so two groups sharing a host id in one list
        // collapse into the last one.
        Map<String, DeviceGroup> oldDevices = new HashMap<>();
        Map<String, DeviceGroup> newDevices = new HashMap<>();
        for (DeviceGroup dg : currentDevices) {
            oldDevices.put(dg.getPairedHostId(), dg);
        }
        for (DeviceGroup dg : (List<DeviceGroup>) outputDevices) {
            newDevices.put(dg.getPairedHostId(), dg);
        }

        // Devices in the session that are not chosen any more are unlinked.
        for (Map.Entry<String, DeviceGroup> old : oldDevices.entrySet()) {
            if (!newDevices.containsKey(old.getKey())) {
                DeviceGroup toUnlink = old.getValue();
                new StringBuilder().append("Unlink device [").append(toUnlink.getSelectedName()).append("]");
                removeDevices.add(toUnlink);
                if (toUnlink.getMode() == DeviceGroup.GroupMode.STEREO_PAIRED_DEVICES) {
                    pendingRequests += 2;
                } else {
                    pendingRequests++;
                }
            }
        }
        // Chosen devices not yet in the session are linked; devices present in both maps are left
        // as they are.
        for (Map.Entry<String, DeviceGroup> newD : newDevices.entrySet()) {
            if (!oldDevices.containsKey(newD.getKey())) {
                DeviceGroup toLink = newD.getValue();
                new StringBuilder().append("Link device [").append(toLink.getSelectedName()).append("]");
                addDevices.add(toLink);
                if (toLink.getMode() == DeviceGroup.GroupMode.STEREO_PAIRED_DEVICES) {
                    pendingRequests += 2;
                } else {
                    pendingRequests++;
                }
            }
        }

        // When nothing differs, no request is sent and the flow finishes at once.
        if (pendingRequests == 0) {
            finishOrPoll(false);
        } else {
            updateDeviceGroups(sourceDevice, removeDevices, addDevices);
        }
    }

    private void changeSource(DeviceGroup deviceGroup, String sourceId) {
        new StringBuilder().append("Change source for [").append(deviceGroup.getSelectedName()).append("]")
                .append(" to [").append(sourceId).append("]");
        try {
            // A thrown ControllerException takes the same failure path as a reported source-change
            // failure.
            controller.changeInputSource(deviceGroup, sourceId);
        } catch (DeviceGroup.ControllerException e) {
            handleInputSourceChangeFailed();
        }
    }

    private void updateDeviceGroups(DeviceGroup deviceGroup, List<DeviceGroup> removeDevices, List<DeviceGroup> addDevices) {
        try {
            controller.applyGroupChanges(deviceGroup, removeDevices, addDevices);
        } catch (DeviceGroup.ControllerException e) {
            // Zeroing the count means any late result drives it negative, so onLinkRequestDone no
            // longer reaches zero and finishes after the failure path.
            pendingRequests = 0;
            handleInputSourceChangeFailed();
        }
    }
}
