/*
 * Loads a device group's addresses off the main thread and hands them out as LiveData.
 * getDeviceSettings creates the holder and starts a DeviceQueryTask, whose background step asks
 * the controller singleton for the addresses. Its completion step then posts the array, or null if
 * the controller threw.
 */
package alexa;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;

import app.ui.ListViewModel;
import app.ui.MediumPriorityAsyncTask;

public class AlexaDevicesLoader extends ListViewModel {

    private MutableLiveData<String[]> deviceLiveData;

    /**
     * Only the first call starts a query. Later calls return the same LiveData even for a
     * different group, so observers keep seeing the first group's addresses.
     */
    public LiveData<String[]> getDeviceSettings( DeviceGroup device ) {
        if ( deviceLiveData == null ) {
            deviceLiveData = new MutableLiveData<>();
            final DeviceQueryTask task = new DeviceQueryTask( deviceLiveData );
            task.execute( device );
        }
        return ( deviceLiveData );
    }


    private static class DeviceQueryTask extends MediumPriorityAsyncTask<DeviceGroup, Void, String[]> {

        private final MutableLiveData<String[]> resultLiveData;

        private DeviceQueryTask(final MutableLiveData<String[]> deviceLiveData ) {
            this.resultLiveData = deviceLiveData;
        }

        @Override
        protected String[] doInBackground(final DeviceGroup... params) {
            // Stays null when the controller throws, and that null is what observers receive.
            String [] addresses = null;
            final DeviceGroup d = params[ 0 ];

            try {
                final GarraBexController deviceController = GarraBexController.getInstance();
                // Copies the returned addresses into a new String array sized by toArray.
                addresses = (String[]) deviceController.getDeviceAddresses(d).toArray(new String[0]);
            } catch ( final DeviceGroup.ControllerException e) {
                // Leave the result null.
            }
            return ( addresses );
        }

        @Override
        protected void onPostExecute(final String[] newState) {
            super.onPostExecute(newState);
            resultLiveData.postValue( newState );
        }
    }
}
