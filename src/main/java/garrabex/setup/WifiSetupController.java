/*
 * Gives the app one entry point for Wi-Fi device setup. Nearly every method forwards a single call
 * to the WifiSetupManager singleton captured in the constructor. Many names differ from the
 * manager method they reach, so the delegated call, not the name, shows what happens. Only the
 * current SetupStep and SavedWifiState live here, and updateSetupInstruction is the one method
 * that mixes that local state with a manager call. The instance is built lazily by a holder class.
 */
package garrabex.setup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.CountDownTimer;
import android.text.TextWatcher;

import com.solrovia.garrabex.sdk.controller.BooleanCallback;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.DiscoveredDevice;
import com.solrovia.garrabex.sdk.controller.WifiConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class WifiSetupController {

    /**
     * Held only in setupStep; apart from its setter and getter, only updateSetupInstruction reads
     * or changes it.
     */
    public enum SetupStep {
        FRESH_SETUP_PROCESS_INITIATE,
        SETUP_INSTRUCTION,
        IN_APP_SETUP_INSTRUCTION,
        IN_APP_MULTI_SETUP_INSTRUCTION,
        IN_APP_MULTI_ERROR_SCREEN,
        MANUAL_SETUP_INSTRUCTION,
        CONNECTED_TO_GARRABEX_DEVICE,
        CONNECTING_GARRABEX_DEVICE_TO_WIFI,
        SEARCHING_GARRABEX_DEVICE_ON_WIFI,
        SETUP_COMPLETED_WITHOUT_NAME,
        SETUP_SUCCESS_WITH_NAME
    }

    /**
     * Assigned once in the constructor and read by every forwarding method.
     */
    private WifiSetupManager shared;

    /**
     * Null until setSetupStep or updateSetupInstruction assigns it.
     */
    private SetupStep setupStep;

    /**
     * Stored and returned as given; nothing here acts on its value.
     */
    public enum SavedWifiState {
        DO_NOT_HAVE_WIFI_SAVED,
        HAVE_LAST_CORRECT_PASSWORD_SAVED,
        HAVE_LAST_CONNECTED_WIFI_SAVED,
        HAVE_LAST_SELECTED_WIFI_SAVED,
        DO_NOT_HAVE_WIFI_SAVED_FOR_OTHER,
        HAVE_LAST_SELECTED_SECURITY_SAVED_FOR_OTHER
    }
    private SavedWifiState savedWifiState;

    /**
     * The first call loads SingletonHolder, and the JVM runs its initializer once even under
     * concurrent calls, so every caller gets the same controller.
     */
    public static WifiSetupController getInstance() {
        return SingletonHolder.instance;
    }

    public boolean connectWithCredentials(String ssid, final String password, final String securityType) {
       return shared.testHiddenNetwork(ssid, password, securityType);
    }

    /**
     * Resets manager state, then stops the scanner. resetSetupState does the same reset but starts
     * the scanner instead.
     */
    public void restartSetup() {
        shared.resetState();
        shared.terminateWifiScanner();
    }

    public void resetSetupState() {
        shared.resetState();
        shared.startWifiScanner();
    }

    public void setDiscoveredDevices(List discoveredDevices) {
        shared.addDevices(discoveredDevices);
    }

    public List filterNetworks(List scanResults) {
        return shared.findMatchingDevices(scanResults);
    }

    public void setScanResult(ScanResult scanResult) {
        shared.setSelectedResult(scanResult);
    }

    public boolean isSetupComplete() {
        return shared.isSetupComplete();
    }

    public void resetConnection() {
        shared.captureConnectedSsid();
    }

    /**
     * setSetupDevice and setConnectedDevice fill the manager's secondary and alternate credential
     * slots. getSetupDevice and getConnectedDevice read those slots back, and getSelectedDevice
     * reads the primary slot.
     */
    public void setSetupDevice(WifiConfig setupDevice) {
        shared.setSecondaryCredentials(setupDevice);
    }

    public void setConnectedDevice(WifiConfig connectedDevice) {
        shared.setAlternateCredentials(connectedDevice);
    }

    public void setConnectedNetworks(List connectedNetworks) {
        shared.updateDiscoveredDevices(connectedNetworks);
    }

    public void setSetupSsid(String setupSsid) {
        shared.setConnectedBssid(setupSsid);
    }

    /**
     * Returns the manager's isSetupStarted result, the value setWifiEnabled writes through
     * setSetupStarted.
     */
    public boolean isWifiConnected() {
        return shared.isSetupStarted();
    }

    public ConnectivityManager getConnectivityManager() {
        return shared.getConnectivityManager();
    }

    public void setSavedNetworks(List savedNetworks) {
        shared.replaceDeviceCache(savedNetworks);
    }

    public void setDiscoveredNetworks(String ssid, List connectedDevices) {
        shared.selectSecurityForSsid(ssid, connectedDevices);
    }

    public void setNetworkList(List networkList) {
        shared.mergeDeviceList(networkList);
    }

    public void setSavedWifiState(SavedWifiState savedWifiState) {
        this.savedWifiState = savedWifiState;
    }

    public void setSavedSsid(String savedSsid) {
        shared.addKnownSsid(savedSsid);
    }

    public void setSetupStep(SetupStep setupStep) {
        this.setupStep = setupStep;
    }

    public void setPassword(String password) {
        shared.markDeviceConnected(password);
    }

    /**
     * Clears the discovered lists first, then runs restartSetup, so the scanner is stopped last.
     */
    public void resetAll() {
        shared.clearDiscoveredLists();
        restartSetup();
    }

    public void setSearching(boolean connecting) {
        shared.setWifiActive(connecting);
    }

    /**
     * Only calls refreshConnectedBssid on the manager.
     */
    public void clearScanResults() {
        shared.refreshConnectedBssid();
    }

    public void clearCache() {
        shared.clearKnownSsids();
    }

    public void setDeviceSelected(boolean selected, BooleanCallback updatesCallback) {
        shared.startSetupTimer(selected, updatesCallback);
    }

    /**
     * Passes all four arguments in the same order to createNetworkCallback.
     */
    public void connectToDevice(BooleanCallback state, boolean setupInProgress, ResultCallback finishedRunnable, boolean setupCompleted) {
        shared.createNetworkCallback(state, setupInProgress, finishedRunnable, setupCompleted);
    }

    public void startSearch() {
        shared.clearDiscoveredRouters();
    }

    public void updateDevice(BooleanCallback impl, boolean status) {
        shared.startRouterFetch(impl, status);
    }

    public void removeDevice(BooleanCallback impl) {
        shared.removeListener(impl);
    }

    public void addCallback(DiscoveredDevice impl) {
        shared.mergeDevice(impl);
    }

    /**
     * Unless multi-device setup is active, the step is forced to CONNECTING_GARRABEX_DEVICE_TO_WIFI,
     * including when it is still null. The flag sent below is therefore true only for
     * IN_APP_MULTI_SETUP_INSTRUCTION.
     */
    public void updateSetupInstruction() {
        if (getSetupStep() != WifiSetupController.SetupStep.IN_APP_MULTI_SETUP_INSTRUCTION) {
            setSetupStep(WifiSetupController.SetupStep.CONNECTING_GARRABEX_DEVICE_TO_WIFI);
        }
        shared.sendCredentialsToSpeaker(getSetupStep() == WifiSetupController.SetupStep.IN_APP_MULTI_SETUP_INSTRUCTION);
    }

    public void setWifiEnabled(boolean wifiEnabled) {
        shared.setSetupStarted(wifiEnabled);
    }

    public void forgetNetwork() {
        shared.requestNetworkBinding();
    }

    /**
     * Removes the listener and interrupts in one manager call; removeDevice removes the listener
     * without the interrupt.
     */
    public void setSelectedDevice(BooleanCallback impl) {
        shared.removeListenerAndInterrupt(impl);
    }

    /**
     * The manager builds the timer from the duration, tick interval and callback. onTick has a
     * default, so a callback may implement only onFinish.
     */
    public CountDownTimer createCountdownTimer(long millisInFuture, long countDownInterval, CountdownCallback callback) {
        return shared.createCountdown(millisInFuture, countDownInterval, callback);
    }

    public List getBroadcastDevices() {
        return shared.getRouters();
    }

    public TestStatus getTestStatus() {
        return shared.getTestState();
    }

    public List getScannedNetworks() {
        return shared.getDiscoveredRouters();
    }

    public List getDiscoveredNetworks() {
        return shared.getDeviceCache();
    }

    public List getSavedNetworks() {
        return shared.getSetupDevices();
    }

    public List getSolroviaNetworks() {
        return shared.getCompletedDevices();
    }

    /**
     * Removes every double quote, so a stored "Home" becomes Home. A null SSID from the manager
     * throws NullPointerException here.
     */
    public String getUnquotedSsid() {
        return shared.getCurrentSsid().replace("\"", "");
    }

    public String getSsid() {
        return shared.getCurrentSsid();
    }

    /**
     * This query and the five after it each return one of the manager's all-devices checks, and
     * their names do not match the check used, so go by the delegated call.
     */
    public boolean isInSetup() {
        return shared.allDevicesSettled();
    }

    public SavedWifiState getSavedWifiState() {
        return savedWifiState;
    }

    public boolean isSearching() {
        return shared.allExpectedDevicesDiscovered();
    }

    public boolean isSetupFinished() {
        return shared.allDevicesCouldNotConnect();
    }

    public boolean isDeviceConnected() {
        return shared.allDevicesTryAgain();
    }

    public boolean isScanning() {
        return shared.allDevicesDiscoveredOrConnected();
    }

    public boolean isHotspotEnabled() {
        return shared.allExpectedDevicesNotDiscovered();
    }

    public boolean isConnected() {
        return shared.allDevicesConnected();
    }

    /**
     * Returns the manager's MAC-address check applied to the argument.
     */
    public boolean hasSavedPassword(String savedPassword) {
        return shared.isValidMacAddress(savedPassword);
    }

    public boolean hasGarraBexDevice() {
        return shared.isWifiActive();
    }

    public String getSavedNetworkId(String savedNetworkId) {
        return shared.normalizeBssid(savedNetworkId);
    }

    public String getSavedPassword(String savedPassword) {
        return shared.stripQuotes(savedPassword);
    }

    public String getDeviceName() {
        return shared.getConnectedBssid();
    }

    /**
     * This method and getPasswordFor return the results of formatDeviceSuffix and
     * detectSecurityType for the argument.
     */
    public String getPasswordByKey(String key) {
        return shared.formatDeviceSuffix(key);
    }

    public String getPasswordFor(String networkId) {
        return shared.detectSecurityType(networkId);
    }

    public boolean isKnownNetwork(String networkId) {
        return shared.isSupportedDeviceSsid(networkId);
    }

    /**
     * Passes the network to setupWpsDevice and returns that call's boolean.
     */
    public boolean isNetworkSelected(WifiNetwork routerInformation) {
        return shared.setupWpsDevice(routerInformation);
    }

    public SetupStep getSetupStep() {
        return this.setupStep;
    }

    public ConnectivityManager.NetworkCallback getNetworkCallback() {
        return shared.getNetworkCallback();
    }

    public ArrayList getScanResultList() {
        return shared.getDiscoveredDevices();
    }

    public ScanResult getScanResult() {
        return shared.getSelectedResult();
    }

    public WifiConfig getSetupDevice() {
        return shared.getSecondaryCredentials();
    }

    public WifiConfig getConnectedDevice() {
        return shared.getAlternateCredentials();
    }

    public WifiConfig getSelectedDevice() {
        return shared.getPrimaryCredentials();
    }

    public List getWifiList() {
        return shared.getDeviceList();
    }

    public List getRouters() {
        return shared.getKnownSsids();
    }

    /**
     * Returns whatever indexOfDevice gives for the BSSID.
     */
    public int getSignalLevel(String bssid) {
        return shared.indexOfDevice(bssid);
    }

    public List getWifiNetworks() {
        return shared.getWaitingDevices();
    }

    /**
     * Hands the network and flag to enableSetupForDevice and returns the WifiNetwork it gives
     * back.
     */
    public WifiNetwork createWifiNetwork(WifiNetwork wifiNetwork, boolean selected) {
        return shared.enableSetupForDevice(wifiNetwork, selected);
    }

    /**
     * Forwards the context to the manager; the controller itself keeps no reference to it.
     */
    public void initialize(Context applicationContext) {
        shared.initialize(applicationContext);
    }

    public boolean isRouterPasswordValid(RouterInformation routerInfo, String password) {
        return shared.startSetupForNetwork(routerInfo, password);
    }

    /**
     * Starts setup from the given ssid, password and service through startSetupWithCredentials and
     * returns its result.
     */
    public boolean saveCredentials(String ssid, String password, String service) {
        return shared.startSetupWithCredentials(ssid, password, service);
    }

    public void addScanResult(ScanResult scanResult) {
        shared.connectWithSpecifier(scanResult);
    }

    public TextWatcher createPasswordWatcher(TextWatcherCallback callback) {
        return shared.createTextWatcher(callback);
    }

    public void addSetupListener(DeviceGroup impl) {
        shared.addOrReplaceDevice(impl);
    }

    public void registerScanReceiver(Context context, BroadcastReceiver wifiScanReceiver) {
        shared.registerScanReceiver(context, wifiScanReceiver);
    }

    public void registerScanCallback(Context context, Executor executor, WifiManager.ScanResultsCallback callback) {
        shared.registerScanCallback(context, executor, callback);
    }

    public void stopDeviceSearch() {
        shared.unregisterNetworkCallbacks();
    }

    /**
     * Holder idiom: the field is set when this class is first touched, which happens through
     * getInstance.
     */
    private abstract static class SingletonHolder {
        private final static WifiSetupController instance = new WifiSetupController();
    }

    /**
     * Private, so the holder's instance is the only one; it captures the manager singleton once
     * for all later calls.
     */
    private WifiSetupController() {
        shared = WifiSetupManager.getInstance();
    }

}
