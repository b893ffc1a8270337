/*
 * ViewModel that passes every call to the WifiSetupController singleton, which is taken once when
 * the field is initialised. It keeps no state of its own. Getters return the controller's values
 * unchanged and setters hand values straight over, so every result depends on the controller's
 * current state.
 */
package playback.viewmodel;

import android.text.TextWatcher;

import androidx.lifecycle.ViewModel;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;

import java.util.List;

import garrabex.setup.TextWatcherCallback;
import garrabex.setup.WifiSetupController;

public class PlaybackViewModel extends ViewModel {
    private WifiSetupController controller = WifiSetupController.getInstance();

    public PlaybackViewModel() { }

    public void selectItem(DeviceGroup d) {
        controller.addSetupListener(d);
    }

    /**
     * The same list goes first to the controller's saved networks and then to the application
     * singleton's device list.
     */
    public void setQueue(List d) {
        controller.setSavedNetworks(d);
        ApplicationSingleton.getInstance().addDevices(d);
    }

    public TextWatcher createWatcher(TextWatcherCallback callback) {
        return controller.createPasswordWatcher(callback);
    }

    public String resolveTitle(String id) {
        return controller.getSavedNetworkId(id);
    }

    public String getCurrentTitle() {
        return controller.getDeviceName();
    }

    public String resolveArtwork(String ssid) {
        return controller.getSavedPassword(ssid);
    }

    public void setCurrentTitle(String deviceName) {
        controller.setSetupSsid(deviceName);
    }

    public List getQueue() {
        return controller.getDiscoveredNetworks();
    }
}
