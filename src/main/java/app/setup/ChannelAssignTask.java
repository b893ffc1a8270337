/*
 * Runs one device or channel request against the controller singleton off the main thread and
 * passes the Boolean outcome to the onResult hook, which does nothing here and is meant to be
 * overridden. doInBackground forwards to checkDevice, which picks the request by whether a channel
 * was given.
 */
package app.setup;

import app.ui.MediumPriorityAsyncTask;

import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;

/*
 * Asynchronous task that sends a device request to a Play-Fi device, or a channel request
 * when a channel is given.
 */
class ChannelAssignTask extends MediumPriorityAsyncTask {
    /*
     * Tracking
     */
    private final DeviceGroup device;
    private final String channel;

    ChannelAssignTask(DeviceGroup device) {
        this(device, null);
    }

    ChannelAssignTask(DeviceGroup device, String channel) {
        this.device = device;
        this.channel = channel;
    }

    @Override
    protected void onCancelled(Object result) {
        onResult((Boolean) result);
    }

    /**
     * Returns false when the controller throws DeviceGroup.DeviceException, so a failed request
     * and a refused one look the same to the caller.
     */
    protected Boolean checkDevice(Void... params) {
        Boolean result = false;

        try {
            if (channel == null) {
                result = GarraBexController.getInstance().sendDeviceRequest(device, 50);
            } else {
                result = GarraBexController.getInstance().sendChannelRequest(device, channel, 50);
            }
        } catch (DeviceGroup.DeviceException ignored) {}

        return result;
    }

    protected void onResult(Boolean result) {

    }

    @Override
    protected Object doInBackground(Object[] params) {
        return checkDevice((Void[]) params);
    }
}
