/*
 * Keeps a lazily created device-group list and a stream of DSP delay states, both as LiveData. The
 * list is published on the first request and again on zone events from the shared controller, with
 * found-device events throttled. The listener is registered on that first request and removed in
 * onCleared. requestDspDelay runs a background task that applies a delay through the controller
 * and publishes progress, then success or failure, on the delay stream.
 */
package com.solrovia.garrabex.autodelaycalibration;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.solrovia.garrabex.sdk.controller.ControllerEvent;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.controller.ZoneEventListener;

import java.util.ArrayList;
import java.util.List;

import app.ui.ListViewModel;
import app.ui.MediumPriorityAsyncTask;

/**
 * Holds the device list and the DSP delay state for calibration, fed by zone events from the
 * shared GarraBexController.
 */
public class AutoDelayCalibrationRepository extends ListViewModel implements ZoneEventListener {

    /**
     * Both fields are raw LiveData. The device list holds a List of DeviceGroup, and the delay
     * stream holds CalibrationStateHolder values.
     */
    private MutableLiveData devicesLiveData;
    private MutableLiveData dspDelayLiveData;

    /**
     * The task most recently started; it is set to null when that task finishes.
     */
    private DspDelayTask dspDelayTask;

    private DeviceGroup selectedDevice;
    private final GarraBexController controller;
    /**
     * Time of the last published found-devices event. It starts at 0, so the first such event is
     * always published.
     */
    private long lastFoundTime;

    public AutoDelayCalibrationRepository() {
        controller = GarraBexController.getInstance();
    }

    @Override
    protected void onCleared() {
        controller.removeZoneEventListener(this);
    }

    /**
     * The first call creates the data, publishes the current list and only then registers the
     * listener, so onZoneEvent never sees a null devicesLiveData. Later calls return the same
     * object.
     */
    public MutableLiveData getDevices() {
        if (devicesLiveData == null) {
            devicesLiveData = new MutableLiveData();
            publishDevices(true);
            controller.addZoneEventListener(this);
        }
        return devicesLiveData;
    }

    /**
     * Starts applying the DSP delay to the device and returns its state updates.
     *
     * @return the live data
     */
    LiveData requestDspDelay(DeviceGroup device) {
        // Created on the first call and reused, so observers from an earlier call keep receiving
        // states.
        if (dspDelayLiveData == null) {
            dspDelayLiveData = new MutableLiveData();
        }

        selectedDevice = device;
        // Applies a delay of 0 with callbacks that do nothing, so the outcome reaches callers only
        // through the returned data.
        runDspDelayTask(device, 0, new Runnable() {
                    @Override
                    public void run() {

                    }
                }, new Runnable() {
                    @Override
                    public void run() {

                    }
                }
        );

        return dspDelayLiveData;
    }

    void setSelectedDevice(DeviceGroup device) {
        selectedDevice = device;
    }

    private DspDelayTask runDspDelayTask(DeviceGroup device, int delay, Runnable successTask, Runnable failureTask) {
        dspDelayTask = new DspDelayTask(device, delay, successTask, failureTask);
        dspDelayTask.execute();

        return dspDelayTask;
    }

    /**
     * A null list from the controller becomes an empty one. When shouldPublish is false, the list
     * is fetched but nothing is published.
     */
    private void publishDevices(boolean shouldPublish) {
        List<DeviceGroup> devices = controller.getDeviceGroups();
        if (devices == null) {
            devices = new ArrayList<>();
        }

        if (shouldPublish) {
            devicesLiveData.setValue(devices);
        }
    }

    @Override
    public void onZoneEvent(ControllerEvent event, String deviceGroupId, ZoneId causeZone) {
        switch (event) {
            case FOUND_DEVICES:
                // found-device events are published at most every 3 seconds
                long now = System.currentTimeMillis();
                // With the last publish at 10000 ms, an event at 12500 is skipped (a 2500 ms gap),
                // while one at 13001 publishes and moves lastFoundTime to 13001.
                boolean publishDevices = (now - lastFoundTime > 3000);
                if (publishDevices) {
                    lastFoundTime = now;
                }
                publishDevices(publishDevices);
                break;
            case NETWORK_HAS_CHANGED:
            case SET_DEVICE_NAME:
                publishDevices(true);
                break;
        }
    }

    private class DspDelayTask extends MediumPriorityAsyncTask<Void, Void, Boolean> {
        private final DeviceGroup device;
        private final int delayValue;
        private final Runnable onSuccess;
        private final Runnable onFailure;

        DspDelayTask(DeviceGroup device, int delayValue, Runnable onSuccess, Runnable onFailure) {
            this.device = device;
            this.delayValue = delayValue;
            this.onSuccess = onSuccess;
            this.onFailure = onFailure;
        }

        @Override
        protected void onPreExecute2() {
            // Relies on requestDspDelay having created the delay stream before the task starts.
            publishState(CalibrationStateHolder.CalibrationState.STATE_ENUM_DSP_DELAY_PROGRESS, device);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            boolean success = false;
            try {
                // A ControllerException leaves success false, so it is reported as a failure.
                success = controller.applyDspDelay(device, delayValue);
            } catch (DeviceGroup.ControllerException ignored) {
                //do nothing
            }

            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // The reference is cleared before states are published, so it is already null when
            // observers react.
            dspDelayTask = null;
            super.onPostExecute(success);

            if (success) {
                publishState(CalibrationStateHolder.CalibrationState.STATE_ENUM_DSP_DELAY_SUCCESS, device);
                onSuccess.run();
            } else {
                publishState(CalibrationStateHolder.CalibrationState.STATE_ENUM_DSP_DELAY_FAILED, device);
                onFailure.run();
            }

        }
    }

    private void publishState(CalibrationStateHolder.CalibrationState state, DeviceGroup device) {
        // The device is stored on the enum constant itself, so every holder of that state shares
        // it, and the next publish of the same state overwrites it.
        CalibrationStateHolder.CalibrationState.setData(state, device);
        dspDelayLiveData.setValue(new CalibrationStateHolder(state));
    }

    static class CalibrationStateHolder {
        enum CalibrationState {
            STATE_ENUM_DSP_DELAY_FAILED,
            STATE_ENUM_DSP_DELAY_PROGRESS,
            STATE_ENUM_DSP_DELAY_SUCCESS;

            private Object data;

            static void setData(CalibrationState state, Object data) {
                state.data = data;
            }
        }

        private final CalibrationState state;

        CalibrationStateHolder(CalibrationState state) {
            this.state = state;
        }

        CalibrationState getState() {
            return state;
        }
    }
}
