/*
 * Fetches a device's info strings once per ViewModel on a background task and publishes them
 * through LiveData. The first getDeviceInfo call creates the LiveData and starts the task; later
 * calls return the same LiveData without querying again, whatever group they pass. The task
 * queries mode 0, retries in mode 1 when the answer is incomplete, and passes the array to
 * postResult; it may be null.
 */
package alexa;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;

import app.ui.MediumPriorityAsyncTask;

public class DeviceInfoViewModel extends ViewModel {

    //<editor-fold desc="Private Members">
    private MutableLiveData result;
    //</editor-fold>

    //<editor-fold desc="Get Device Info">
    public LiveData getDeviceInfo(DeviceGroup device) {
        // Lazy start: any group passed on a later call is ignored.
        if (result == null) {
            result = new MutableLiveData();
            new DeviceInfoTask(result).execute(new DeviceGroup[]{device});
        }
        return result;
    }
    //</editor-fold>

    //<editor-fold desc="DeviceInfoTask AsyncTask">
    private static class DeviceInfoTask extends MediumPriorityAsyncTask {

        //<editor-fold desc="Private Members">
        private final MutableLiveData result;
        //</editor-fold>

        //<editor-fold desc="Constructor">
        private DeviceInfoTask(MutableLiveData result) {
            this.result = result;
        }
        //</editor-fold>

        //<editor-fold desc="AsyncTask Methods">
        @Override
        protected void onPostExecute(Object result) {
            postResult((String[]) result);
        }

        protected String[] queryDeviceInfo(DeviceGroup... deviceGroups) {
            final DeviceGroup device = deviceGroups[0];

            // Stays null if the mode 0 query throws, which then forces the mode 1 query below.
            String[] result = null;
            try {
                result = GarraBexController.getInstance().getDeviceInfo(device, 0);
            } catch (DeviceGroup.ControllerException e) {
            }
            try {
                //if the result is missing or any of its fields is empty, query again in mode 1
                if (result == null || result[1].equals("") || result[2].equals("") || result[3].equals("")) {
                    result = GarraBexController.getInstance().getDeviceInfo(device, 1);
                }
            } catch (DeviceGroup.ControllerException e) {
            }

            // Controller exceptions are swallowed, so observers receive null when both queries
            // fail.
            return result;
        }

        protected void postResult(String[] result) {
            super.onPostExecute(result);
            // setValue, which LiveData requires on the main thread, hands the array to the
            // observers.
            this.result.setValue(result);
        }

        @Override
        protected String[] doInBackground(Object[] objects) {
            return queryDeviceInfo((DeviceGroup[]) objects);
        }
        //</editor-fold>
    }
    //</editor-fold>
}
