/*
 * Runs a background task that switches power sleep mode for one device group and reports the
 * outcome as a local broadcast. The zone and task are kept in static fields, so every instance
 * shares them. startSleepMode sets both, broadcastResult and onResultDelivered clear them, and
 * onCleared cancels any running task.
 */
package sleepmode;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;

import androidx.lifecycle.AndroidViewModel;

import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.ui.MediumPriorityAsyncTask;

public class SleepModeViewModel extends AndroidViewModel {

    /**
     * Static, so it outlives the instance that set it until a task finishes or any instance is
     * cleared.
     */
    private static DeviceGroup activeZone;

    private static SleepModeTask activeTask;

    private LocalBroadcastManager repository;

    public SleepModeViewModel(Application application) {
        super(application);
        repository = LocalBroadcastManager.getInstance(application);
    }

    static void setActiveZone(DeviceGroup zone) {
        activeZone = zone;
    }

    static void setActiveTask(SleepModeTask task) {
        activeTask = task;
    }

    @Override
    protected void onCleared() {
        super.onCleared();

        // Since the task is static, clearing one instance also stops a task that another instance
        // started.
        if (activeTask != null) {
            activeTask.cancel2(true);
            activeTask = null;
        }
        activeZone = null;
    }

    public DeviceGroup getActiveZone() {
        return activeZone;
    }

    public boolean isTaskRunning() {
        return activeTask != null;
    }

    /**
     * Starting again while a task runs replaces the stored task reference without cancelling the
     * earlier one.
     */
    public void startSleepMode(DeviceGroup deviceGroup, boolean turnOn) {
        activeZone = deviceGroup;
        activeTask = new SleepModeTask(repository, deviceGroup, turnOn);
        activeTask.execute(new Void[0]);
    }

    private static class SleepModeTask extends MediumPriorityAsyncTask {

        private final LocalBroadcastManager broadcastManager;
        private final DeviceGroup zone;
        private final boolean turnOn;

        private SleepModeTask(LocalBroadcastManager broadcastManager, DeviceGroup zone, boolean turnOn) {
            this.broadcastManager = broadcastManager;
            this.zone = zone;
            this.turnOn = turnOn;
        }

        @Override
        protected void onCancelled(Object objOn) {
            broadcastResult((Boolean) objOn);
        }

        /**
         * Returns true only when the controller accepts the change and then reports the requested
         * state. A ControllerException from setPowerSleepMode leaves success false and skips
         * polling.
         */
        protected Boolean switchSleepMode(Void... ignored) {
            GarraBexController controller = GarraBexController.getInstance();
            boolean success = false;
            try {
                success = controller.setPowerSleepMode(zone, turnOn);
            } catch (DeviceGroup.ControllerException e) {
            }

            if (success) {
                success = false;
                // Poll once a second until the device reports the requested state
                for (int i = 0; i < 10; i++) {
                    SystemClock.sleep(1000L);
                    if (isCancelled()) break;
                    // Defaults to the opposite of the request, so a ControllerException in this
                    // round counts as a mismatch and polling continues.
                    boolean sleepOn = !turnOn;
                    try {
                        sleepOn = controller.isPowerSleepModeOn(zone);
                    } catch (DeviceGroup.ControllerException e) {
                    }
                    if (sleepOn == turnOn) {
                        success = true;
                        break;
                    }
                }
            }
            return success;
        }

        /**
         * Receivers get the result and the requested on/off state, so they can tell which switch
         * finished.
         */
        protected void broadcastResult(Boolean result) {
            super.onCancelled(result);

            Intent intent = new Intent();
            intent.setAction("com.solrovia.garrabex.settings.model.power_sleep_mode_complete");
            intent.putExtra("com.solrovia.garrabex.settings.model.power_sleep_mode_complete_success", result.booleanValue());
            intent.putExtra("com.solrovia.garrabex.settings.model.power_sleep_mode_complete_on_or_off", turnOn);

            broadcastManager.sendBroadcast(intent);

            setActiveTask(null);
            setActiveZone(null);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return switchSleepMode((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            broadcastResult((Boolean) result);
        }

        @Override
        protected void onResultDelivered() {
            super.onResultDelivered();
            setActiveTask(null);
            setActiveZone(null);
        }
    }
}
