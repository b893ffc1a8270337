/*
 * View model for the Wi-Fi setup screens that hands most queries and commands to the shared
 * WifiSetupController instance and exposes three LiveData streams. It passes itself to the
 * controller as a BooleanCallback in startScanning and connectToDevice, and each onResult call is
 * posted into wifiState. onCleared and releaseController both call removeDevice with this
 * instance. Many public names differ from the controller calls they reach, for example
 * isWifiEnabled returns the controller's isScanning, so go by the call each method makes.
 */
package wifi.setup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager.ScanResultsCallback;
import android.os.CountDownTimer;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.solrovia.garrabex.sdk.controller.BooleanCallback;
import com.solrovia.garrabex.sdk.controller.DiscoveredDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import garrabex.setup.CountdownCallback;
import garrabex.setup.ResultCallback;
import garrabex.setup.WifiSetupController;

public class WifiSetupViewModel extends ViewModel implements BooleanCallback {
    private WifiSetupController repository = WifiSetupController.getInstance();
    /**
     * Holds the boolean the controller passes to onResult, and postValue lets that call arrive
     * from any thread.
     */
    private final MutableLiveData wifiState = new MutableLiveData();
    /**
     * connectingState and scanningState change only through setConnecting and setScanning, both
     * with postValue, so observers get the value on the main thread and several quick posts may
     * arrive as only the last one.
     */
    private final MutableLiveData connectingState = new MutableLiveData();
    private final MutableLiveData scanningState = new MutableLiveData();

    public String getWifiPassword(String urn){
        return repository.getPasswordByKey(urn);
    }

    public MutableLiveData getScanningState(){
        return scanningState;
    }

    public ArrayList getConfiguredNetworks() {
        return repository.getScanResultList();
    }

    public int getNetworkId(String ssid) {
        // Returns the controller's signal level for the SSID.
        return repository.getSignalLevel(ssid);
    }

    public ConnectivityManager.NetworkCallback getNetworkCallback() {
        return repository.getNetworkCallback();
    }

    public MutableLiveData getWifiState() {
        return wifiState;
    }

    public boolean isNetworkSaved(String ssid) {
        return repository.isKnownNetwork(ssid);
    }

    public boolean isNetworkConnected(String ssid){
        // Answers from the controller's hasSavedPassword for the SSID.
        return repository.hasSavedPassword(ssid);
    }

    public void startScanning(){
        // Passes this view model as the callback with a false flag, so the outcome comes back
        // through onResult into wifiState.
        repository.updateDevice(this, false);
    }

    public void setConnecting(boolean connecting){
        connectingState.postValue(connecting);
    }

    public void setScanning(boolean scanning){
        scanningState.postValue(scanning);
    }

    public String getSecurityType(String networkDescription) {
        // Returns the controller's saved password for the given description.
        return repository.getSavedPassword(networkDescription);
    }

    public void saveNetworks(String ssid, List securityTypes) {
        repository.setDiscoveredNetworks(ssid, securityTypes);
    }

    public void registerScanCallback(Context context, Executor executor, ScanResultsCallback callback){
        repository.registerScanCallback(context,executor, callback);
    }

    public void registerReceiver(Context context, BroadcastReceiver receiver ){
        repository.registerScanReceiver(context, receiver);
    }

    public void onScanResult(ScanResult result) {
        repository.setScanResult(result);
    }

    public void forgetNetwork(String urn){
        // Passes only the key to setPassword, and what that stores or clears is up to the
        // controller.
        repository.setPassword(urn);
    }

    public void connectToDevice(ResultCallback callback, boolean hasCredentials) {
        // This view model is again the BooleanCallback, while the ResultCallback and the
        // credentials flag are forwarded alongside it.
        repository.connectToDevice(this, false, callback,hasCredentials);
    }

    public void releaseController() {
        // Makes the same removeDevice call as onCleared, so a screen can detach this view model
        // before it is cleared.
        repository.removeDevice(this);
    }

    @Override
    public void onResult(boolean state) {
        wifiState.postValue(state);
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // Removes the callback registered by startScanning and connectToDevice from the shared
        // controller when the view model is cleared.
        repository.removeDevice(this);
    }

    public void addNetworks(List networks) {
        repository.setDiscoveredDevices(networks);
    }

    public void registerListener(DiscoveredDevice device) {
        repository.addCallback(device);
    }

    public boolean isWifiEnabled() {
        // Returns the controller's isScanning, and the is* methods below likewise each read a
        // differently named controller flag, such as isConnected for isLocationEnabled.
        return repository.isScanning();
    }

    public boolean isLocationEnabled() {
        return repository.isConnected();
    }

    public boolean isHotspotEnabled() {
        return repository.isInSetup();
    }

    public boolean isWpsAvailable() {
        return repository.isSetupFinished();
    }

    public boolean isCaptivePortal(){
        return repository.isDeviceConnected();
    }

    public boolean isBackgroundScan(){
        return repository.isSearching();
    }

    public boolean isPasswordRequired(){
        return repository.isHotspotEnabled();
    }

    public CountDownTimer startTimer(long time, long interval, CountdownCallback callback){
        // Timer creation is left to the controller, with the total time and tick interval in
        // milliseconds as CountDownTimer uses them.
        return repository.createCountdownTimer(time, interval, callback);
    }

    public void removeNetworks(List networks){
        // Forwards the list as given to the controller's setConnectedNetworks.
        repository.setConnectedNetworks(networks);
    }

    public void processScanResult(ScanResult result){
        repository.addScanResult(result);
    }

    public MutableLiveData<Boolean> getConnectingState() {
        return connectingState;
    }

    public String getBssid(String key){
        return repository.getSavedNetworkId(key);
    }

    public ConnectivityManager getConnectivityManager(){
        return repository.getConnectivityManager();
    }

    public ScanResult getCurrentScanResult() {
        return repository.getScanResult();
    }
}
