/*
 * Plays an audio cue on a device group in the background and yields whether the controller
 * reported success. doInBackground passes its arguments to playAudioCue, which uses only the first
 * group. onCancelled hands the result to logPostExecute.
 */
package app.device;

import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.widget.PriorityAsyncTask;

public class AudioCueTask extends PriorityAsyncTask<DeviceGroup, Void, Boolean> {

    private final String label;

    /**
     * The controller is supplied by the caller, and playAudioCue sends the cue only through this
     * instance.
     */
    private final GarraBexController controller;

    public AudioCueTask(String label, GarraBexController controller) {
        this.label = label;
        this.controller = controller;
    }

    @Override
    protected void onCancelled(Boolean aBoolean) {
        logPostExecute(aBoolean);
    }

    /**
     * Only the first argument is read. An empty argument list throws
     * ArrayIndexOutOfBoundsException, and a null first group returns false without contacting the
     * controller.
     */
    protected Boolean playAudioCue(DeviceGroup... deviceGroups) {
        boolean result = false;
        DeviceGroup deviceGroup = deviceGroups[0];
        if (deviceGroup != null) {
            new StringBuilder().append("AudioCueTask entered with ").append(deviceGroup.getSelectedName());
            try {
                // The controller's boolean becomes the task result, and a ControllerException
                // leaves it false.
                result = controller.playAudioCueOnDevice(deviceGroup, 50);
            } catch (DeviceGroup.ControllerException e) {
            }
        }
        return result;
    }

    protected void logPostExecute(Boolean isSuccess) {
        new StringBuilder().append("AudioCueTask - onPostExecute: ").append(isSuccess);
    }

    @Override
    protected Boolean doInBackground(DeviceGroup... deviceGroups) {
        return playAudioCue(deviceGroups);
    }

    @Override
    protected int getPriority() {
        return 4;
    }
}
