/*
 * A ViewModel for a Wi-Fi device setup screen that wraps the WifiSetupController and
 * GarraBexController singletons and exposes LiveData for scanned networks, connection, progress
 * and error state. Most public methods forward straight to WifiSetupController. requestConnection
 * registers this object as the connection callback, and when device selection completes,
 * restartDiscovery fetches the Wi-Fi list and subscribes to zone events. A FOUND_DEVICES event
 * filters the discovered devices into the manager's network list. A true onResult posts the
 * scanned networks to availableDevicesLiveData. onCleared sets most LiveData fields to null, so
 * callers that post later must check them first.
 */
package app.devicesetup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.res.Resources;
import android.net.wifi.WifiManager;
import android.os.CountDownTimer;
import android.text.TextWatcher;
import android.util.TypedValue;

import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.MutableLiveData;

import com.solrovia.garrabex.AttrIds2;
import com.solrovia.garrabex.sdk.controller.BooleanCallback;
import com.solrovia.garrabex.sdk.controller.ControllerEvent;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.WifiConfig;
import com.solrovia.garrabex.sdk.controller.ZoneEventListener;
import com.solrovia.garrabex.sdk.controller.ZoneId;

import java.util.List;
import java.util.concurrent.Executor;

import garrabex.setup.CountdownCallback;
import garrabex.setup.TextWatcherCallback;
import garrabex.setup.WifiSetupController;

/**
 * Implements ZoneEventListener to receive FOUND_DEVICES once restartDiscovery subscribes it, and
 * BooleanCallback because it passes itself to registerConnectionCallback and updateDevice.
 */
public class DeviceSetupViewModel extends ViewModel implements ZoneEventListener, BooleanCallback {
    private final WifiSetupController deviceManager;
    private final GarraBexController deviceRegistry;

    @Nullable
    private MutableLiveData<List> deviceListLiveData;

    @Nullable
    private MutableLiveData<List> availableDevicesLiveData;

    @Nullable
    private MutableLiveData<Boolean> connectingLiveData;

    @Nullable
    private MutableLiveData<Boolean> progressLiveData;

    @Nullable
    private MutableLiveData<Boolean> errorLiveData;

    /**
     * A caller-owned flag that nothing in this class reads. It starts as FALSE and setWorking only
     * takes a primitive, so isWorking never unboxes a null.
     */
    private Boolean working = Boolean.FALSE;

    public DeviceSetupViewModel() {
        deviceListLiveData = new MutableLiveData<>();
        availableDevicesLiveData = new MutableLiveData<>();
        connectingLiveData = new MutableLiveData<>();
        errorLiveData = new MutableLiveData<>();
        deviceManager = WifiSetupController.getInstance();
        deviceRegistry = GarraBexController.getInstance();
        progressLiveData = new MutableLiveData<>();
    }

    /**
     * The argument picks which config to check: true uses the connected device and false uses the
     * setup device. The result is false when that config is null or the manager has no SSID.
     * Otherwise it compares, ignoring case, getSavedPassword for the current SSID with the chosen
     * config's SSID.
     */
    public boolean isConnectedTo(boolean connected) {
        boolean equals;

        @Nullable
        WifiConfig wifiNetworkSpecifier;

        if (connected) {
            wifiNetworkSpecifier = getSelectedNetwork();
        } else {
            wifiNetworkSpecifier = getPendingNetwork();
        }

        String savedPassword = deviceManager.getSavedPassword(deviceManager.getSsid());
        equals = (wifiNetworkSpecifier != null
                && deviceManager.getSsid() != null
                && savedPassword.equalsIgnoreCase(wifiNetworkSpecifier.getSsid()));
        return equals;
    }

    /**
     * getSetupStep is null-checked first, so the result is false when no step is recorded. The
     * singleton is fetched directly rather than through deviceManager.
     */
    public boolean isMultiErrorScreen() {
        return WifiSetupController.getInstance().getSetupStep() != null && WifiSetupController.getInstance().getSetupStep().equals(WifiSetupController.SetupStep.IN_APP_MULTI_ERROR_SCREEN);
    }

    public boolean isReady() {
        return deviceManager.isWifiConnected();
    }

    public boolean isKnownDevice(String str) {
        return deviceManager.isKnownNetwork(str);
    }

    public boolean isSupportedDevice(String str) {
        return deviceManager.hasSavedPassword(str);
    }

    public String formatName(String str) {
        return deviceManager.getSavedPassword(str);
    }

    /**
     * Registers this object as the connection callback before selecting, so onResult can receive
     * the outcome. Selection completion runs restartDiscovery, which ignores its boolean.
     */
    public synchronized void requestConnection(boolean z) {
        deviceRegistry.registerConnectionCallback(this);
        deviceManager.setDeviceSelected(z, this::restartDiscovery);
    }

    public void setAutoConnect(boolean z) {
        deviceManager.setWifiEnabled(z);
    }

    /**
     * Resolves the theme attribute with reference-following on and returns its resource id. The id
     * is 0 when the attribute resolves to a literal value rather than a resource.
     */
    public int getThemeColorResId(Resources.Theme theme) {
        TypedValue typedValue = new TypedValue();
        theme.resolveAttribute(AttrIds2.themeColorAttr, typedValue, true);
        return typedValue.resourceId;
    }

    public void updateSetupInstruction() {
        deviceManager.updateSetupInstruction();
    }

    /**
     * A false result is ignored. A true one posts the current scanned networks. postValue lets
     * this run off the main thread, and the null check covers calls that arrive after onCleared.
     */
    @Override
    public void onResult(boolean result) {
        if (!result) {
            return;
        }

        if (availableDevicesLiveData != null) {
            availableDevicesLiveData.postValue(getDevices());
        }
    }

    /**
     * The boolean from device selection is ignored: the Wi-Fi list is requested and the zone
     * listener is added either way.
     */
    private void restartDiscovery(boolean result) {
        deviceManager.getWifiList();

        registerListener();
    }

    private List getDevices() {
        return deviceManager.getScannedNetworks();
    }

    private void registerListener() {
        GarraBexController.getInstance().addZoneEventListener(this);
    }

    /**
     * Both scan methods call updateDevice with this object as the callback. They differ only in
     * the flag: false here, true in startScanNow.
     */
    public void startScan() {
        deviceManager.updateDevice(this, false);
    }

    public void startScanNow() {
        deviceManager.updateDevice(this, true);
    }

    /**
     * progressLiveData is never cleared in onCleared, so this needs no null check.
     */
    public void setProgress(boolean status) {
        progressLiveData.postValue(status);
    }

    public void cancelScan() {
        deviceManager.forgetNetwork();
    }

    public void setDeviceList(List list) {
        deviceManager.setNetworkList(list);
    }

    public void selectDevice(String str) {
        deviceManager.setSavedSsid(str);
    }

    public void registerReceiver(Context context, BroadcastReceiver broadcastReceiver) {
        deviceManager.registerScanReceiver(context, broadcastReceiver);
    }

    public void startWifiScan(Context context, Executor executor, WifiManager.ScanResultsCallback scanResultsCallback) {
        deviceManager.registerScanCallback(context, executor, scanResultsCallback);
    }

    public CountDownTimer createCountdownTimer(long millisInFuture, long countDownInterval, CountdownCallback countdownCallback) {
        return deviceManager.createCountdownTimer(millisInFuture, countDownInterval, countdownCallback);
    }

    public TextWatcher createTextWatcher(TextWatcherCallback textWatcherCallback) {
        return deviceManager.createPasswordWatcher(textWatcherCallback);
    }

    public String translate(String str) {
        return deviceManager.getSavedNetworkId(str);
    }

    public void registerForUpdates() {
        deviceManager.removeDevice(this);
    }

    public void unregisterForUpdates() {
        deviceManager.setSelectedDevice(this);
    }

    public void clearState() {
        deviceManager.stopDeviceSearch();
    }

    public void addNetwork(WifiConfig wifiNetworkSpecifier) {
        deviceManager.setConnectedDevice(wifiNetworkSpecifier);
    }

    public void removeNetwork(WifiConfig wifiNetworkSpecifier) {
        deviceManager.setSetupDevice(wifiNetworkSpecifier);
    }

    public String getCurrentSsid() {
        return deviceManager.getDeviceName();
    }

    public WifiConfig getSelectedNetwork() {
        return deviceManager.getConnectedDevice();
    }

    public WifiConfig getCurrentNetwork() {
        return deviceManager.getSelectedDevice();
    }

    public WifiConfig getPendingNetwork() {
        return deviceManager.getSetupDevice();
    }

    public boolean isWorking() {
        return working;
    }

    public void setWorking(boolean z) {
        this.working = z;
    }

    /**
     * The state the error live data last carried (false before any): the password fields follow it.
     */
    public boolean isPasswordHidden() {
        return Boolean.TRUE.equals(errorLiveData.getValue());
    }

    public MutableLiveData<Boolean> getErrorLiveData() {
        return errorLiveData;
    }

    @Nullable
    public MutableLiveData<Boolean> getConnectingLiveData() {
        return connectingLiveData;
    }

    /**
     * Uses setValue rather than postValue, so this must run on the main thread. In exchange,
     * isPasswordHidden sees the new value immediately.
     */
    public void setErrorState(boolean z) {
        errorLiveData.setValue(z);
    }

    /**
     * Each call refreshes the value with the current scanned networks via setValue before
     * returning, so this getter must also run on the main thread.
     */
    @Nullable
    public MutableLiveData<List> getDeviceListLiveData() {
        deviceListLiveData.setValue(getDevices());

        return deviceListLiveData;
    }

    @Nullable
    public MutableLiveData<List> getAvailableDevices() {
        return availableDevicesLiveData;
    }

    @Nullable
    public MutableLiveData<Boolean> getProgress() {
        return progressLiveData;
    }

    public void setConnecting(boolean z) {
        if (connectingLiveData != null) {
            connectingLiveData.postValue(Boolean.valueOf(z));
        }
    }

    public String resolveName(String str) {
        return deviceManager.getPasswordFor(str);
    }

    /**
     * Drops four of the LiveData fields. progressLiveData is kept.
     */
    @Override
    protected void onCleared() {
        super.onCleared();

        deviceListLiveData = null;
        availableDevicesLiveData = null;
        connectingLiveData = null;
        errorLiveData = null;
    }

    /**
     * Only FOUND_DEVICES is handled, and other events are ignored. A null result from
     * filterNetworks leaves the manager's network list unchanged.
     */
    @Override
    public void onZoneEvent(ControllerEvent controllerEvent, String str, ZoneId zoneId) {
        switch (controllerEvent) {
            case FOUND_DEVICES: {
                List devices = deviceRegistry.getDiscoveredDevices();
                List updatedDevices = deviceManager.filterNetworks(devices);

                if (updatedDevices != null) {
                    deviceManager.setNetworkList(updatedDevices);
                }
                break;
            }
        }
    }
}
