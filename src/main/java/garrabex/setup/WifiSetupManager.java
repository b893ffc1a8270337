package garrabex.setup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.MacAddress;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.NetworkSpecifier;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;

import com.solrovia.garrabex.sdk.controller.BooleanCallback;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.DiscoveredDevice;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.WifiConfig;
import com.solrovia.garrabex.sdk.controller.WifiSecurity;
import com.solrovia.garrabex.sdk.controller.ZoneId;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This is the single place that will be used by the Android Setup App to obtain information
 * such as the list of SSIDs devices and Networks that will need to be set up.
 *
 */

class WifiSetupManager {

    private final String logTag = "GarraBexSetup";
    private final String logPrefix = "GarraBexSetupSingleton - ";
    
    /**
     * Null until initialize runs; every method that asks it for a system service depends on that
     * call having happened.
     */
    private Context context;
    private WifiManager wifiManager;
    private ConnectivityManager connectivityManager;
    /**
     * Built by createNetworkCallback and handed to requestNetwork in connectWithSpecifier;
     * unregisterNetworkCallbacks releases it.
     */
    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * The single callback registered by requestNetworkBinding; each call unregisters the old one
     * before creating a replacement.
     */
    private ConnectivityManager.NetworkCallback bindingCallback;

    /**
     * One DiscoveredDevice per BSSID as kept by mergeDevice; a change replaces the entry with a
     * new DiscoveredDevice in the same slot rather than editing it.
     */
    private ArrayList discoveredDevices;
    /**
     * Controller device groups, replaced wholesale by replaceDeviceCache or one group at a time by
     * addOrReplaceDevice.
     */
    private List deviceCache;
    /**
     * A synchronized list; single calls are locked, but iterating still needs the list's own lock,
     * which notifyCallbacks takes.
     */
    private final List callbacks = Collections.synchronizedList(new ArrayList());
    /**
     * Callbacks told the outcome of each router fetch; copy-on-write lets a fetch thread iterate
     * while other threads add or remove entries.
     */
    private final List listeners = new CopyOnWriteArrayList();
    /**
     * The SSID as WifiManager reported it at capture time, quotes included; extractDeviceId
     * derives the speaker id from it.
     */
    private String connectedSsid;
    private String connectedBssid;
    /**
     * Primary is filled by selectSecurityForSsid; sendCredentialsToSpeaker sends either the
     * secondary or the alternate credentials; clearDiscoveredLists nulls all three.
     */
    private WifiConfig primaryCredentials;
    private WifiConfig secondaryCredentials;
    private WifiConfig alternateCredentials;
    /**
     * WifiConfig entries fetched from the speaker's ssidSelect page; isSsidUnused checks SSIDs
     * against them.
     */
    private List discoveredRouters;
    private boolean setupStarted;
    private boolean wifiActive;

    private boolean scannerRunning;
    /**
     * The thread running the current router fetch; volatile so a fetch thread sees at once that it
     * has been replaced or cleared.
     */
    private volatile Thread connectThread;
    private CountDownTimer timeoutTimer;
    private WifiScanningThread wifiScanner;
    private boolean initialized = false;
    /**
     * Static: WifiNetwork entries rebuilt by every updateScanResults call and read by
     * markWaitingDevices and setupWpsDevice.
     */
    private static List setupDevices;
    /**
     * SSIDs with colons and quotes removed, without duplicates, as added by addKnownSsid.
     */
    private List knownSsids = new ArrayList();

    public void setPrimaryCredentials(WifiConfig wifiConfig){
        primaryCredentials = wifiConfig;
    }

    public WifiConfig getPrimaryCredentials() {
        return primaryCredentials;
    }

    public WifiConfig getAlternateCredentials() {
        return alternateCredentials;
    }

    public void setAlternateCredentials(WifiConfig config) {
        alternateCredentials = config;
    }

    public WifiConfig getSecondaryCredentials() {
        return secondaryCredentials;
    }

    public void setSecondaryCredentials(WifiConfig config) {
        secondaryCredentials = config;
    }

    /**
     * Clears and refills the same list object, so a reference handed out earlier by getDeviceCache
     * sees the new contents.
     */
    protected void replaceDeviceCache(List list) {
        deviceCache.clear();
        deviceCache.addAll(list);
    }
    

    /**
     * Takes the first entry whose BSSID, quotes removed, is contained in the given string and
     * rebuilds it with pinned true; mergeDevice keeps its slot. A null bssid matches nothing,
     * while an entry whose BSSID strips to "" is contained in any string and so matches first.
     */
    protected void markDeviceConnected(String bssid) {
        for(int a=0; a<discoveredDevices.size(); a++) {
            if(bssid!=null && stripQuotes(bssid).contains(stripQuotes(((DiscoveredDevice)discoveredDevices.get(a)).getScanResult().BSSID))) {
                mergeDevice(new DiscoveredDevice(((DiscoveredDevice)discoveredDevices.get(a)).getScanResult(), ((DiscoveredDevice)discoveredDevices.get(a)).getState(), ((DiscoveredDevice)discoveredDevices.get(a)).getDetails(),((DiscoveredDevice)discoveredDevices.get(a)).getPriority(), true));
                break;
            }
        }
    }

    /**
     * Entries match when the stored BSSID contains the new one. On a match the new scan result and
     * state always win, while details, priority and pinned fall back to the stored values when the
     * new entry leaves them null, zero or false; for example a stored priority 3 with a new
     * priority 0 keeps 3. Unmatched devices are appended at the end.
     */
    protected void mergeDevice(DiscoveredDevice device) {
        int indexToUpdate = -1;
        DeviceGroup existingDetails = null;
        int existingPriority = 0;
        Boolean existingPinned = null;
        for (int a=0; a<discoveredDevices.size(); a++) {
            if(((DiscoveredDevice)discoveredDevices.get(a)).getScanResult().BSSID.contains(device.getScanResult().BSSID)) {
                indexToUpdate = a;
                existingDetails = ((DiscoveredDevice)discoveredDevices.get(a)).getDetails();
                existingPriority = ((DiscoveredDevice)discoveredDevices.get(a)).getPriority();
                existingPinned = ((DiscoveredDevice)discoveredDevices.get(a)).isPinned();
                break;
            }
        }
        if(indexToUpdate != -1) {
            // Values missing from the new entry are taken over from the existing one
            DeviceGroup details = device.getDetails() != null ? device.getDetails() : existingDetails;
            int priority = device.getPriority() > 0 ? device.getPriority() : existingPriority;
            // A stored true is never cleared here: a new false keeps the stored value, so pinned
            // only goes from false to true through this method.
            boolean pinned = device.isPinned() ? device.isPinned() : existingPinned.booleanValue();
            DiscoveredDevice merged = new DiscoveredDevice(device.getScanResult(), device.getState(), details, priority, pinned);
            // Remove then insert at the same index so the order of the list is kept for anything
            // displaying it.
            discoveredDevices.remove(indexToUpdate);
            discoveredDevices.add(indexToUpdate, merged);
        } else {
            discoveredDevices.add(device);
        }
    }

    /**
     * Replaces every entry with a fresh DEVICE_DISCOVERED one, so details, priority and pins added
     * by earlier merges are lost.
     */
    protected void updateDiscoveredDevices(List scanResults) {
        discoveredDevices.clear();
        for (ScanResult scanResult:(List<ScanResult>)scanResults) {
            discoveredDevices.add(new DiscoveredDevice(scanResult, DiscoveredDevice.DiscoveryState.DEVICE_DISCOVERED, null));
        }
    }
    
    protected void addDevices(List devices) {
        for (DiscoveredDevice device:(List<DiscoveredDevice>)devices) {
            mergeDevice(device);
        }
    }

    /**
     * Takes the first scan result whose SSID contains the given name and stores its security as
     * the primary credentials, which replaces any earlier primary config including its passphrase.
     */
    protected void selectSecurityForSsid(String ssid, List scanResults) {
        // stripQuotes turns null into "", so ssid is never null from here on.
        ssid = stripQuotes(ssid);
        String secType = "";
        if (scanResults != null) {
            for (ScanResult sr : (List<ScanResult>) scanResults) {
                // First containing match wins: for "Home", a network "Home5G" listed before "Home"
                // would be the one used.
                if (sr.SSID != null && sr.SSID.contains(ssid)) {
                    secType = detectSecurityType(sr.capabilities);
                    break;
                }
            }
        }

        // No matching result leaves secType empty, so the primary credentials stay as they were.
        if (ssid != null && !ssid.isEmpty() && secType != null && !secType.isEmpty()) {
            setPrimaryCredentials(new WifiConfig(ssid, WifiSecurity.fromValue(secType)));
        }
    }

    /**
     * Keyed by the first name with quotes removed; a cached group whose id contains that key is
     * replaced at its index, otherwise the new group is appended.
     */
    protected void addOrReplaceDevice(DeviceGroup device) {
        String deviceId = device.getAllNames().get(0).replace("\"","");
        int existingIndex = -1;
        for (int index = 0; index < deviceCache.size(); ++index) {
            String cachedId = ((DeviceGroup)deviceCache.get(index)).getAllNames().get(0).replace("\"", "");

            if (cachedId.contains(deviceId)) {
                existingIndex = index;
                break;
            }
        }

        if (existingIndex != -1) {
            deviceCache.remove(existingIndex);
            deviceCache.add(existingIndex, device);
        } else {
            deviceCache.add(device);
        }
    }

    /**
     * After updateScanResults this is the list object that caller passed in, so that list is
     * emptied as well.
     */
    void clearScanResults() {
        scanResultsSnapshot.clear();
    }

    /**
     * Rebuilds setupDevices from a scan, keeping each BSSID's selection flag from earlier scans,
     * and notifies callbacks only when the set of networks actually changed.
     */
    void updateScanResults(List list) {
        List oldList = setupDevices;
        // The caller's list becomes the snapshot itself; it is not copied.
        scanResultsSnapshot = list;
        setupDevices = new ArrayList();

        for (int a = 0; a < scanResultsSnapshot.size(); ++a) {
            // Flags are keyed by the BSSID without colons: aa:bb:cc:dd:ee:ff becomes aabbccddeeff.
            String simplifiedMac = stripColons(((ScanResult)scanResultsSnapshot.get(a)).BSSID);
            if (deviceSetupFlags.containsKey(simplifiedMac)) {
                setupDevices.add(new WifiNetwork((ScanResult)scanResultsSnapshot.get(a), (Boolean)deviceSetupFlags.get(simplifiedMac)));
            } else {
                // A BSSID seen for the first time is registered as unselected.
                deviceSetupFlags.put(simplifiedMac, Boolean.valueOf(false));
                setupDevices.add(new WifiNetwork((ScanResult)scanResultsSnapshot.get(a)));
            }
        }

        // Differences are taken both ways with WifiNetwork equality: removed is old minus new,
        // added is new minus old. With old {A, B} and new {B, C} both sizes are 1 and callbacks
        // fire; an identical rescan fires nothing.
        if (oldList != null) {
            AbstractCollection oldNetworkSet = new LinkedHashSet();
            oldNetworkSet.addAll(oldList);
            oldNetworkSet.removeAll(setupDevices);
            AbstractCollection newNetworkSet = new LinkedHashSet();
            newNetworkSet.addAll(setupDevices);
            newNetworkSet.removeAll(oldList);
            if (newNetworkSet.size() != 0 || oldNetworkSet.size() != 0) {
                SetupLog.logVerbose("GarraBexSetup", "GarraBexSetupSingleton - callSetupDiscoveryCallback because setOfDevicesRemoved(" + oldNetworkSet.size() + ") and setOfDevicesAdded(" + newNetworkSet.size() + "). mListOfDevicesThatNeedToBeSetup is size " + setupDevices.size());
                notifyCallbacks(setupDevices);
            }
        } else if (setupDevices.size() > 0) {
            // On the first scan there is nothing to compare against, so any non-empty result is
            // reported.
            notifyCallbacks(setupDevices);
        }
    }

    protected void setSelectedResult(ScanResult result) {
        selectedResult = result;
    }
    
    /**
     * IllegalArgumentException, thrown for a callback that is not registered, is logged and
     * swallowed; a throw from the first unregister skips the rest of the try block.
     */
    protected void unregisterNetworkCallbacks() {
        try {
            if (getNetworkCallback() != null) {
                getConnectivityManager().unregisterNetworkCallback(getNetworkCallback());
            }

            ConnectivityManager connMgr = context.getSystemService(ConnectivityManager.class);
            connMgr.unregisterNetworkCallback(new ConnectivityManager.NetworkCallback());

        }catch (IllegalArgumentException ex){
            SetupLog.logInfo(logTag, "java.lang.IllegalArgumentException: NetworkCallback was not registered");
        }

    }


    /**
     * Stores whatever SSID WifiManager reports right now; findMatchingDevices later relies on it
     * through extractDeviceId.
     */
    public void captureConnectedSsid() {
        connectedSsid = getCurrentSsid();
    }


    /**
     * Fetches WifiManager lazily when initialize did not set it; context must still be non-null.
     */
    protected void refreshConnectedBssid() {
        if (wifiManager == null) {
            wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        }
        connectedBssid = wifiManager.getConnectionInfo().getBSSID();
    }

    protected String getConnectedBssid() {
        return connectedBssid;
    }

    protected void setConnectedBssid(String bssid) {
        connectedBssid = stripQuotes(bssid);
    }

    /**
     * Builds, without registering, the callback connectWithSpecifier passes to requestNetwork.
     * When ignoreCallback is false, each capabilities change while Wi-Fi reports a supported
     * speaker SSID starts a router fetch, and every new fetch interrupts the previous one through
     * startRouterFetch, so repeated changes leave only the latest fetch able to report.
     */
    protected void createNetworkCallback(final BooleanCallback callback, boolean async, ResultCallback resultCallback, boolean ignoreCallback) {

        // Reset to false each time a new callback is built.
        callbackPending = false;

        networkCallback = new ConnectivityManager.NetworkCallback() {

            @Override
            public void onAvailable(Network network) {
                super.onAvailable(network);
                SetupLog.logInfo(logTag, "onAvailable() - network - " + network);
                // Binding the process makes its later sockets, including the requests to
                // setupPageUrl, go over the speaker network.
                connectivityManager.bindProcessToNetwork(network);

            }

            @Override
            public void onLost(Network network) {
                super.onLost(network);
            }

            @Override
            public void onUnavailable() {
                super.onUnavailable();
                // The request could not be satisfied; resultCallback is the only report of that
                // failure.
                resultCallback.onResult(false);
            }

            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
                super.onCapabilitiesChanged(network, networkCapabilities);

                if (ignoreCallback == false) {
                    WifiInfo info = wifiManager.getConnectionInfo();
                    if (info != null && isSupportedDeviceSsid(info.getSSID())) {
                        startRouterFetch(callback, async);
                    }
                }
            }
        };
    }

    protected ConnectivityManager.NetworkCallback getNetworkCallback() {
        return networkCallback;
    }


    protected ScanResult getSelectedResult() {
        return selectedResult;
    }
    
    /**
     * Requests any network with internet capability over Wi-Fi or cellular and binds the process
     * to it when it appears. The previous binding callback is unregistered first so at most one
     * such request stays active.
     */
    protected void requestNetworkBinding() {
        NetworkRequest request = new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).addTransportType(NetworkCapabilities.TRANSPORT_WIFI).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR).build();
        final ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);

        if (bindingCallback != null) {
            try {
                cm.unregisterNetworkCallback(bindingCallback);
            } catch (IllegalArgumentException ex) {
                SetupLog.logInfo(logTag, "java.lang.IllegalArgumentException: NetworkCallback was not registered");
            }
        }
        bindingCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                super.onAvailable(network);
                SetupLog.logInfo(logTag, "New onAvailable() - network - " + network);
                cm.bindProcessToNetwork(network);
            }
        };
        cm.requestNetwork(request, bindingCallback);
    }

    public void setSetupStarted(boolean isStarted) {
        setupStarted = isStarted;
    }

    public boolean isSetupStarted() {
        return setupStarted;
    }


    /**
     * Example: aa:bb:cc:dd:ee:ff becomes aabbccddeeff, its last six characters ddeeff are
     * upper-cased and the result is " (DDEEFF)". Null or empty input gives "".
     */
    protected String formatDeviceSuffix(String bssid) {
        if (bssid != null && !bssid.isEmpty()) {
            String tempBssid = normalizeBssid(bssid);
            tempBssid = stripQuotes(tempBssid);
            // Needs at least six characters once colons and quotes are removed, or substring
            // throws.
            String formattedBssid = tempBssid.substring(tempBssid.length() - 6, tempBssid.length()).toUpperCase();
            formattedBssid = " (" + stripQuotes(formattedBssid) + ")";
            return formattedBssid;
        } else {
            return "";
        }
    }

    /**
     * Removes colons, then quotes; addKnownSsid also runs SSIDs through it.
     */
    protected String normalizeBssid(String bssid) {
        return stripQuotes(bssid.replaceAll(":", ""));
    }

    public void setWifiActive(boolean isActive) {
        wifiActive = isActive;
    }

    /**
     * Null and empty both give "", so callers can call contains on the result without a null
     * check; keep in mind that "" is contained in every string.
     */
    protected String stripQuotes(String ssid) {
        String out = "";
        if (ssid == null || ssid.isEmpty()) {
            return out;
        } else
            out = ssid.replaceAll("\"", "");

        return out;
    }

    /**
     * Returns the first index whose BSSID, quotes removed, is contained in the argument, or -1. A
     * null argument becomes "" and then matches only entries whose BSSID also strips to "".
     */
    protected int indexOfDevice(String bssid) {
        for (int i = 0; i < discoveredDevices.size(); ++i) {
            if (stripQuotes(bssid).contains(stripQuotes(((DiscoveredDevice)discoveredDevices.get(i)).getScanResult().BSSID))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the text after a known marker, or null for an unknown SSID.
     */
    String extractDeviceName(String ssid) {
        String out = "";

        if (ssid.contains("GarraBexDevice")) {
            // Every cut length equals the length of the marker tested, and the cut always starts
            // at index 0, so this relies on the SSID starting with the marker:
            // GarraBexDevice1A2B3C gives 1A2B3C.
            out = ssid.substring(14, ssid.length());
        } else if (ssid.contains("PlayFi2Device")) {
            out = ssid.substring(13, ssid.length());
        } else if (ssid.contains("GarraBexSpeaker")) {
            out = ssid.substring(15, ssid.length());
        } else if (ssid.contains("GarraBexReceiver")) {
            out = ssid.substring(16, ssid.length());
        } else if (ssid.contains("PlayCastSpeaker")) {
            out = ssid.substring(15, ssid.length());
        } else if (ssid.contains("PlayCastReceiver")) {
            out = ssid.substring(16, ssid.length());
        } else if (ssid.contains("SolroviaBishop")) {
            out = ssid.substring(14, ssid.length());
        } else if (ssid.contains("SolroviaDeckard")) {
            out = ssid.substring(15, ssid.length());
        } else {
            out = null;
        }

        return out;
    }

    protected boolean isValidMacAddress(String BSSID) {
        // That one fixed address is rejected even though it fits the pattern below.
        if (BSSID != null && !BSSID.isEmpty() && !BSSID.contains("02:00:00:00:00:00")) {
            // Six hex pairs separated by colons or hyphens; separators may be mixed, so
            // aa-bb:cc-dd:ee:ff matches.
            Pattern ptn = Pattern.compile("^([0-9a-fA-F]{2}[:-]){5}([0-9a-fA-F]{2})$");
            Matcher mat = ptn.matcher(BSSID);
            if (mat.matches()) {
                String norm = BSSID.replaceAll("[:\\-]", "");

                return norm.length() == 12;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Every branch returns the label "Play-Fi Device", the same text findMatchingDevices looks for
     * in device names; ssid must not be null because contains is called on it.
     */
    String getGarraBexDeviceLabel(String ssid) {
        String out = "";
        if (!ssid.contains("GarraBexDevice") && !ssid.contains("PlayFi2Device") && !ssid.contains("SolroviaBishop") && !ssid.contains("PlayCastSpeaker") && !ssid.contains("GarraBexSpeaker") && !ssid.contains("SolroviaDeckard") && !ssid.contains("PlayCastReceiver")) {
            if (ssid.contains("GarraBexReceiver")) {
                out = "Play-Fi Device";
            } else {
                out = "Play-Fi Device";
            }
        } else {
            out = "Play-Fi Device";
        }

        return out;
    }

    /**
     * True for any name containing one of the eight SSID markers or equal to the setup-mode name;
     * null gives false.
     */
    boolean isSetupDeviceName(String name) {
        if (name == null) {
            return false;
        } else {
            return name.contains("PlayCastSpeaker") || name.contains("PlayCastReceiver") || name.contains("SolroviaBishop") || name.contains("SolroviaDeckard") || name.contains("GarraBexSpeaker") || name.contains("GarraBexReceiver") || name.contains("GarraBexDevice") || name.contains("PlayFi2Device") || isGarraBexDeviceSetupMode(name);
        }
    }

    /**
     * Only PlayFi2Device counts as dual-band. The seven other markers are tested first and give
     * false, so an SSID containing both kinds gives false; anything unrecognised is logged as an
     * error and also gives false.
     */
    boolean isDualBandSsid(String ssid) {
        if (ssid == null) {
            return false;
        } else {
            if (ssid.contains("PlayCastSpeaker") || ssid.contains("PlayCastReceiver") || ssid.contains("SolroviaBishop") || ssid.contains("SolroviaDeckard") || ssid.contains("GarraBexSpeaker") || ssid.contains("GarraBexReceiver") || ssid.contains("GarraBexDevice")) {
                return false;
            } else if (ssid.contains("PlayFi2Device")) {
                return true;
            } else {
                SetupLog.logError("GarraBexSetup", "GarraBexSetupSingleton - ERROR! SSID for notSetupDeviceSupportsDualBand UNKNOWN! The SSID: " + ssid);
                return false;
            }
        }
    }

    /**
     * Exact match once quotes are removed, unlike the marker tests elsewhere, which use contains;
     * a null ssid throws.
     */
    public boolean isGarraBexDeviceSetupMode(String ssid) {
        return "Play-Fi-Device-Setup-Mode".equals(ssid.replace("\"", ""));
    }


    /**
     * Same marker set as isSetupDeviceName but without its null guard.
     */
    public boolean isSupportedDeviceSsid(String ssid) {
        return ssid.contains("SolroviaBishop") || ssid.contains("SolroviaDeckard") || ssid.contains("PlayCastSpeaker") || ssid.contains("PlayCastReceiver") || ssid.contains("GarraBexSpeaker") || ssid.contains("GarraBexReceiver") || ssid.contains("GarraBexDevice") || ssid.contains("PlayFi2Device") || isGarraBexDeviceSetupMode(ssid);
    }


    /**
     * The receiver is registered before startScan so the results broadcast for this scan cannot
     * arrive before anyone listens; it stays registered until the caller removes it.
     */
    public void registerScanReceiver(Context activityContext, BroadcastReceiver scanReceiver) {
        if (wifiManager == null) {
            wifiManager = (WifiManager) activityContext.getSystemService(Context.WIFI_SERVICE);
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        activityContext.registerReceiver(scanReceiver, intentFilter);
        /* Start Wifi scan */
        wifiManager.startScan();
    }

    /**
     * registerScanResultsCallback exists from API 30; results are delivered on the given executor.
     */
    public void registerScanCallback(Context activityContext, Executor executor, WifiManager.ScanResultsCallback scanResultsCallback) {
        if (wifiManager == null) {
            wifiManager = (WifiManager) activityContext.getSystemService(Context.WIFI_SERVICE);
        }
        wifiManager.registerScanResultsCallback(executor, scanResultsCallback);
        /* Start Wifi scan */
        wifiManager.startScan();

    }

    /**
     * Walks the list until a state other than DEVICE_DISCOVERED appears and returns false there;
     * reaching the end, including on an empty list, returns true. The five predicates below use
     * the same do-while form with other allowed states.
     */
    protected boolean allExpectedDevicesDiscovered() {
        Iterator iterator = discoveredDevices.iterator();

        DiscoveredDevice d;
        do {
            if (!iterator.hasNext()) {
                return true;
            }

            d = (DiscoveredDevice)iterator.next();
        } while(d.getState() == DiscoveredDevice.DiscoveryState.DEVICE_DISCOVERED);

        return false;
    }

    protected boolean allExpectedDevicesNotDiscovered() {
        Iterator iterator = discoveredDevices.iterator();

        DiscoveredDevice d;
        do {
            if (!iterator.hasNext()) {
                return true;
            }

            d = (DiscoveredDevice)iterator.next();
        } while(d.getState() == DiscoveredDevice.DiscoveryState.DEVICE_NOT_DISCOVERED);

        return false;
    }

    protected boolean allDevicesConnected() {
        Iterator iterator = discoveredDevices.iterator();

        DiscoveredDevice d;
        do {
            if (!iterator.hasNext()) {
                return true;
            }

            d = (DiscoveredDevice)iterator.next();
        } while(d.getState() == DiscoveredDevice.DiscoveryState.CONNECTED);

        return false;
    }

    /**
     * Allowed states are DEVICE_NOT_DISCOVERED and CONNECTED; an entry still in DEVICE_DISCOVERED
     * makes the result false.
     */
    protected boolean allDevicesDiscoveredOrConnected() {
        Iterator iterator = discoveredDevices.iterator();

        DiscoveredDevice d;
        do {
            if (!iterator.hasNext()) {
                return true;
            }

            d = (DiscoveredDevice)iterator.next();
        } while(d.getState() == DiscoveredDevice.DiscoveryState.DEVICE_NOT_DISCOVERED || d.getState() == DiscoveredDevice.DiscoveryState.CONNECTED);

        return false;
    }

    /**
     * True when every entry is DEVICE_NOT_DISCOVERED, CONNECTED or COULD_NOT_CONNECT;
     * DEVICE_DISCOVERED and COULD_NOT_CONNECT_TRY_AGAIN count as unsettled.
     */
    protected boolean allDevicesSettled() {
        Iterator iterator = discoveredDevices.iterator();

        DiscoveredDevice d;
        do {
            if (!iterator.hasNext()) {
                return true;
            }

            d = (DiscoveredDevice)iterator.next();
        } while(d.getState() == DiscoveredDevice.DiscoveryState.DEVICE_NOT_DISCOVERED || d.getState() == DiscoveredDevice.DiscoveryState.CONNECTED || d.getState() == DiscoveredDevice.DiscoveryState.COULD_NOT_CONNECT);

        return false;
    }

    protected boolean allDevicesCouldNotConnect() {
        Iterator iterator = discoveredDevices.iterator();

        DiscoveredDevice d;
        do {
            if (!iterator.hasNext()) {
                return true;
            }

            d = (DiscoveredDevice)iterator.next();
        } while(d.getState() == DiscoveredDevice.DiscoveryState.COULD_NOT_CONNECT);

        return false;
    }

    /**
     * True only when every entry is COULD_NOT_CONNECT_TRY_AGAIN; empty lists give true.
     */
    protected boolean allDevicesTryAgain() {
        Iterator iterator = discoveredDevices.iterator();

        DiscoveredDevice d;
        do {
            if (!iterator.hasNext()) {
                return true;
            }

            d = (DiscoveredDevice)iterator.next();
        } while(d.getState() == DiscoveredDevice.DiscoveryState.COULD_NOT_CONNECT_TRY_AGAIN);

        return false;
    }

    /**
     * WPA2 is tested before WPA because any string containing WPA2 also contains WPA:
     * "[WPA2-PSK-CCMP][ESS]" gives WPA2, "[WPA-PSK-TKIP]" gives WPA, "[ESS]" gives NONE. A null
     * capability throws.
     */
    protected String detectSecurityType(String capability) {
        String out = "";
        if (capability.contains("WPA2")) {
            out = "WPA2";
        } else if (capability.contains("WPA")) {
            out = "WPA";
        } else if (capability.contains("WEP")) {
            out = "WEP";
        } else {
            out = "NONE";
        }

        return out;
    }

    /**
     * Same result as deleting every ':', e.g. aa:bb:cc:dd:ee:ff gives aabbccddeeff; null input
     * throws.
     */
    String stripColons(String bssid) {
        String stripped = new String();

        for (int a = 0; a < bssid.length(); ++a) {
            if (bssid.charAt(a) != ':') {
                stripped = stripped.concat("" + bssid.charAt(a));
            }
        }

        return stripped;
    }

    protected List getDeviceCache() {
        return deviceCache;
    }

    protected ArrayList getDiscoveredDevices() {
        return discoveredDevices;
    }

    /**
     * Lazily fetched when initialize has not set it; context must still be non-null.
     */
    protected ConnectivityManager getConnectivityManager() {
        if (connectivityManager == null) {
            connectivityManager = context.getSystemService(ConnectivityManager.class);
        }

        return connectivityManager;
    }


    void clearDiscoveredRouters() {
        if (discoveredRouters != null) {
            discoveredRouters.clear();
        }
    }


    /**
     * Adapts CountdownCallback to CountDownTimer and returns the timer unstarted; like any
     * CountDownTimer it must be created on a thread that has a Looper, and its callbacks run
     * there.
     */
    protected CountDownTimer createCountdown(long durationMs, long intervalMs, final CountdownCallback callback) {
        return new CountDownTimer(durationMs, intervalMs) {
            @Override
            public void onFinish() {
                callback.onFinish();
            }

            @Override
            public void onTick(long millisUntilFinished) {
                callback.onTick(millisUntilFinished);
            }
        };
    }

    /**
     * Forwards only the text to TextWatcherCallback; the start, before, count and after positions
     * are dropped.
     */
    protected TextWatcher createTextWatcher(final TextWatcherCallback callback) {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                callback.beforeTextChanged(s);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                callback.onTextChanged(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
                callback.afterTextChanged(s);
            }
        };
    }
    boolean callbackPending = false;
    /**
     * InstanceHolder is initialized on the first call, and JVM class initialization ensures the
     * instance is created once even with concurrent callers.
     */
    public static WifiSetupManager getInstance() {
        return WifiSetupManager.InstanceHolder.instance;
    }

    /**
     * The scan result last passed to setSelectedResult.
     */
    private ScanResult selectedResult;
    boolean isScannerRunning() {
        return this.scannerRunning;
    }

    /**
     * Synchronized with terminateWifiScanner so start and stop cannot interleave; a call while a
     * scanner exists does nothing. Priority 3 is below the default thread priority of 5, and
     * context from initialize is passed to the scanner.
     */
    synchronized void startWifiScanner() {
        SetupLog.logWarning(logTag, logPrefix + "startWifiScannerThread called!");
        if (!isScannerRunning() && wifiScanner == null) {
            wifiScanner = new WifiScanningThread(context);
            Thread thread = new Thread(wifiScanner);
            thread.setPriority(3);
            thread.start();
            scannerRunning = true;
        }
    }

    /**
     * The flag drops before terminate so isScannerRunning reads false at once, and the reference
     * is cleared so startWifiScanner can build a new scanner.
     */
    synchronized void terminateWifiScanner() {
        SetupLog.logWarning(logTag, logPrefix + "terminateWifiScanner called!");
        if (wifiScanner != null) {
            scannerRunning = false;
            wifiScanner.terminate();
            wifiScanner = null;
        }
    }
    
    /**
     * A page of the setup web server a speaker in setup mode runs at http://192.168.0.1; the setting
     * "garrabex.setup.base_url" (a system property) points it at another address.
     */
    static String setupPageUrl(String path) {
        return System.getProperty("garrabex.setup.base_url", "http://192.168.0.1") + path;
    }

    /**
     * Fetches the speaker's connection_text.txt and returns true only when its last line contains
     * a fixed marker string; isConnectedTo uses this to confirm the link.
     */
    private boolean checkConnectionStatus() {
        SetupLog.logInfo("temp3", "getConnectionStatus()!!");
        String connectionStatus = "";

        HttpURLConnection con = null;
        try {
            URL getConnection = new URL(setupPageUrl("/connection_text.txt"));
            con = (HttpURLConnection)getConnection.openConnection();
            // Only connecting is limited to 3 seconds; no read timeout is set.
            con.setConnectTimeout(3000);
            con.setRequestMethod("GET");
            con.connect();
            BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));

            String line;
            // Each line overwrites the previous one, so only the final line is tested below.
            while((line = br.readLine()) != null) {
                connectionStatus = line;
            }

            br.close();
        } catch (MalformedURLException e) {
            SetupLog.logErrorWithException("GarraBexSetup", "GarraBexSetupSingleton - MalformedURLException while getting connection_text.txt", e);
            return false;
        } catch (SocketTimeoutException e) {
            SetupLog.logError("GarraBexSetup", "GarraBexSetupSingleton - SocketTimeoutException when getting connection_text.txt, probably not connected");
        } catch (IOException e) {
            SetupLog.logError("GarraBexSetup", "GarraBexSetupSingleton - IOException while getting connection_text.txt. Most likely since we are not connected");
            return false;
        } finally {
            if (con != null) {
                // Runs on every path, including the early returns above.
                con.disconnect();
            }
        }

        SetupLog.logInfo("temp3", "finished checking getConnectionStatus");
        // The marker may appear anywhere in the last line; an empty or missing response gives
        // false.
        if (connectionStatus.contains("Ae86RX79")) {
            return true;
        }

        return false;
    }

    /**
     * Last non-null device list from the controller SDK; mergeDeviceList adds to it.
     */
    private List deviceList;

    /**
     * Returns the groups named like "Play-Fi Device" whose name or paired host id contains the id
     * derived from the captured speaker SSID; a null or empty input gives an empty list.
     */
    public List findMatchingDevices(List list)
    {
        List ret = new ArrayList();
        if(list!=null && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                DeviceGroup d = (DeviceGroup) list.get(i);

                // Recomputed for each group from connectedSsid; an empty id, from no capture or an
                // SSID without GarraBexDevice or PlayFi2Device, means nothing matches.
                String deviceId = extractDeviceId();
                if (d.getSelectedName().contains("Play-Fi Device") && !deviceId.isEmpty()) {
                    // The name is upper-cased but the id is not, so the id must already be upper
                    // case to match; failing that, the upper-cased paired host id is tried the
                    // same way.
                    if (d.getSelectedName().toUpperCase().contains(deviceId)) {

                        SetupLog.logInfo(logTag, "Caprica Setup : In checkDeviceConnectedToNetwork Device Found");

                        ret.add(d);
                    }
                    else if(d.getPairedHostId().toUpperCase().contains(extractDeviceId()))
                    {
                        SetupLog.logInfo(logTag, "Caprica Setup : In checkDeviceConnectedToNetwork Device Found");

                        ret.add(d);
                    }
                }
            }
        }

        return ret;

    }

    public void clearKnownSsids() {
        knownSsids.clear();
    }

    public boolean isWifiActive() {
        return wifiActive;
    }

    /**
     * The SSID goes through normalizeBssid, so colons and quotes are removed before the duplicate
     * check: "\"My:Net\"" is stored as MyNet.
     */
    public void addKnownSsid(String s) {
        String unquoted = normalizeBssid(s);
        if(!knownSsids.contains(unquoted)) {
            knownSsids.add(unquoted);
        }
    }

    public List getKnownSsids() {
        return knownSsids;
    }

    /**
     * Strips the GarraBexDevice or PlayFi2Device marker from the captured SSID; other markers and
     * empty SSIDs give "". When a dot remains only the first six characters are kept, so
     * PlayFi2DeviceA1B2C3.x gives A1B2C3; quotes are removed last.
     */
    private String extractDeviceId() {
        String tempSSID = getConnectedSsid();

        String id = "";
        if(tempSSID!=null && tempSSID.length()!=0) {
            if (tempSSID.contains("GarraBexDevice")) {
                id = tempSSID.replace("GarraBexDevice","");
            } else if (tempSSID.contains("PlayFi2Device")) {
                id = tempSSID.replace("PlayFi2Device","");
            }
        }

        if(id.contains(".")) {
            // A dotted id shorter than six characters makes substring throw.
            id = id.substring(0, 6).replaceAll("\"","");
        }
        else
        {
            id = id.replaceAll("\"","");
        }

        return id;

    }

    /**
     * Never null: "" before captureConnectedSsid runs or when it stored null.
     */
    public String getConnectedSsid() {
        return connectedSsid != null?connectedSsid:"";
    }

    /**
     * Keeps the previous list when the SDK returns null, so callers see the last known devices.
     */
    public List getDeviceList() {
        if(controllerSdk.getDeviceList()!=null) {
            deviceList = controllerSdk.getDeviceList();
        }
        return deviceList;
    }

    /**
     * Appends incoming groups whose paired host id contains no stored group's paired host id; null
     * input empties the list. Because of contains, a stored group with an empty paired host id
     * makes every incoming group count as already present.
     */
    public void mergeDeviceList(List incomingList)
    {
        if(incomingList != null)
        {
            for(int a=0; a<incomingList.size(); a++) {

                boolean found = false;
                for(int b=0; b<deviceList.size(); b++) {
                    if(((DeviceGroup)incomingList.get(a)).getPairedHostId().contains(((DeviceGroup)deviceList.get(b)).getPairedHostId()))
                    {
                        found = true;
                        break;
                    }
                }

                if(found == false) {
                    deviceList.add((DeviceGroup)incomingList.get(a));
                }
            }
        }
        else
        {
            deviceList.clear();
        }
    }

    /**
     * Polls once a second for a controller device matching the captured speaker SSID and reports
     * through callback: true on the first match, or the last tick's result when the 45-second
     * window, 20 seconds when isDevice2, runs out. Any earlier timer is cancelled first so only
     * one runs.
     */
    public void startSetupTimer(final boolean isDevice2, final BooleanCallback callback) {

        cancelTimeoutTimer();

        int time = 45;
        if(isDevice2) {
            time = 20;
        }
        // CountDownTimer runs its ticks on the creating thread's Looper, so getDeviceList and
        // findMatchingDevices run on that thread.
        timeoutTimer = new CountDownTimer(time*1000, 1000) {

            boolean found = false;
            public void onTick(long millisUntilFinished) {
                List tempList = getDeviceList();

                List matchingDevices = findMatchingDevices(tempList);

                found = !matchingDevices.isEmpty();

                // Cancelling at the first match stops further ticks and keeps onFinish from
                // reporting a second time.
                if(found) {
                    callback.onResult(found);
                    timeoutTimer.cancel();
                    timeoutTimer = null;
                }
            }

            public void onFinish() {
                callback.onResult(found);
            }

        }.start();

    }
    
    void clearRouters() {
        if (routers != null) {
            routers.clear();
        }

    }

    TestStatus getTestState() {
        return this.hiddenTestState;
    }

    /**
     * RouterInformation entries set by setRouterList; testHiddenNetwork searches them for the one
     * flagged as currently connected.
     */
    private static List routers;
    /**
     * Controller device groups found after setup; rebuilt by updateSetupFinishedDevices and
     * narrowed by getCompletedDevices.
     */
    private static List completedDevices;
    
    /**
     * With a WPS device chosen, searches zone 0 for it directly; otherwise refreshes from
     * pendingDevices unless the watcher thread is doing so. Returns the shared list, not a copy.
     */
    List getCompletedDevices() {

        if(this.wpsSetupDevice != null) {
            List tempDeviceList = this.controllerSdk.getDevicesForZone(ZoneId.ZONE_0, false);
            DeviceGroup currentDevice;
            if (tempDeviceList != null) {
                for(int i = 0; i < tempDeviceList.size(); ++i) {
                    currentDevice = (DeviceGroup)tempDeviceList.get(i);
                    if (currentDevice != null) {
                        String currentDeviceId;
                        if (currentDevice.getAllNames().size() > 0) {
                            currentDeviceId = currentDevice.getAllNames().get(0);
                        } else {
                            currentDeviceId = "";
                        }
                        SetupLog.logVerbose("GarraBexSetup", "GarraBexSetupSingleton - getListOfGarraBexDevicesThatHaveCompletedSetup - mTheWpsSetupDevice: " + this.wpsSetupDevice.getNetworkId() + ", currentDeviceId: " + currentDeviceId);

                        String beingSetupId = this.wpsSetupDevice.getNetworkId();
                        SetupLog.logWarning("GarraBexSetup", "before beingSetupId = " + beingSetupId);
                        // Only the part before the first dot is compared: abc.def becomes abc,
                        // matched case-insensitively against the device's first name.
                        if (beingSetupId.contains(".")) {
                            beingSetupId = beingSetupId.substring(0, beingSetupId.indexOf("."));
                        }

                        SetupLog.logWarning("GarraBexSetup", "after beingSetupId = " + beingSetupId);
                        if (currentDeviceId.toLowerCase().contains(beingSetupId.toLowerCase())) {
                            // A match replaces the whole list with this one device; no match
                            // leaves the list as it was.
                            completedDevices.clear();
                            completedDevices.add((DeviceGroup)tempDeviceList.get(i));
                            break;
                        }
                    }
                }
            }
        } else if (!this.utilityRunning) {
            // Without a WPS device the list is refreshed here, unless the watcher thread is
            // already refreshing it.
            this.updateSetupFinishedDevices();
        }

        return completedDevices;
    }

    /**
     * Needs wifiManager from initialize; the SSID comes back as WifiManager reports it, typically
     * quoted.
     */
    String getCurrentSsid() {
        return getWifiManager().getConnectionInfo().getSSID();
    }

    String getCurrentBssid() {
        return getWifiManager().getConnectionInfo().getBSSID();
    }

    /**
     * Selected setup devices in the order SetupUtilityThread processes them; rebuilt by
     * markWaitingDevices.
     */
    private static List pendingDevices;
    private final int pollIntervalMs = 1000;
    private final int connectTimeoutSec = 45;
    private final int shortTimeoutSec = 20;
    private final int scanTimeoutMs = 20000;

    /**
     * Chooses the WPS target: the given device, or the first setup device when null. Returns false
     * and keeps the earlier choice when there are no setup devices.
     */
    boolean setupWpsDevice(WifiNetwork mTheWpsSetupDevice) {
        if (setupDevices != null && setupDevices.size() > 0) {
            if(mTheWpsSetupDevice == null) {
                wpsSetupDevice = (WifiNetwork)setupDevices.get(0);
            }
            else
            {
                wpsSetupDevice = mTheWpsSetupDevice;
            }
            SetupLog.logVerbose("GarraBexSetup", "GarraBexSetupSingleton - setupDeviceToCurrentNetworkWithWPS - device: " + this.wpsSetupDevice.getNetworkId());
            return true;
        }

        return false;
    }

    /**
     * Sends the secondary or, when isAlternate, the alternate credentials to the speaker's upload
     * page on a new thread.
     */
    public synchronized void sendCredentialsToSpeaker(boolean isAlternate) {

        // A null config in the chosen slot throws here, before any thread starts.
        WifiConfig config = isAlternate ? alternateCredentials : secondaryCredentials;
        String ssid = JsoupUtility.urlEncode(config.getSsid());
        String passphrase = JsoupUtility.urlEncode(config.getPassphrase());
        String security = config.getSecurity().getValue();
        // WEP is sent as WEP_SHARED; other values pass through unchanged.
        String modSecurity = (config.getSecurity() == WifiSecurity.WEP) ? "WEP_SHARED" : security;
        // HIDDEN is sent when the SSID appears in none of the routers fetched from the speaker.
        String hidden = this.isSsidUnused(config.getSsid()) ? "HIDDEN" : "";

        SetupLog.logInfo(logTag, "sendCredentialsToSpeaker");

        // All values are computed before the thread starts, so later credential changes do not
        // affect this upload; the request itself runs off the calling thread, as Android requires
        // for network I/O on the main thread.
        new Thread(() -> {
            uploadCredentials(ssid, passphrase, modSecurity, hidden);

        }).start();
    }

    private static void uploadCredentials(String ssid, String passphrase, String security, String hidden) {
        JsoupUtility.sendCredentials(setupPageUrl("/cgi-bin/upload.cgi"), ssid, passphrase, security, hidden);
    }

    /**
     * True when no fetched router SSID contains ssid; a missing or empty router list counts every
     * SSID as unused.
     */
    public boolean isSsidUnused(String ssid) {
        if (discoveredRouters != null && !discoveredRouters.isEmpty()) {
            for (WifiConfig config : (List<WifiConfig>)discoveredRouters) {
                if (config.getSsid().contains(ssid)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Stops the setup thread and empties the shared lists in place, so references held elsewhere
     * see them empty.
     */
    void resetState() {

        if (this.setupThread != null) {
            setupThread.requestStop();
            setupThread = null;
        }
        // Despite the indentation, each if below is independent and every block closes with the
        // brace on its own line; setupNetId and the completed list are reset whatever the earlier
        // checks found.
        if (scanResultsSnapshot != null)
        {

            scanResultsSnapshot.clear();}
            if (setupDevices != null)
            {
                setupDevices.clear();}
                if (deviceSetupFlags != null)
                {
                    deviceSetupFlags.clear();}
                    if (routers != null)
                    {
                        routers.clear();}
                        if (pendingDevices != null) {
                            pendingDevices.clear();}
                            this.setupNetId = -1;
                            if (completedDevices != null) {
                                completedDevices.clear();
                            }

        this.hiddenTestState = TestStatus.NOT_TESTING;
    }

    /**
     * Starts setup of every selected device onto currentNetwork. Returns false without starting
     * anything when the network is null, the password does not fit its security type, or no device
     * is selected; otherwise it fills the post parameters, resolves the home network id and starts
     * SetupUtilityThread.
     */
    boolean startSetupForNetwork(RouterInformation currentNetwork, String password) {
        // Clearing the WPS device makes getCompletedDevices use the pending-device path.
        this.wpsSetupDevice = null;
        this.setupComplete = false;
        if (currentNetwork == null) {
            return false;
        } else {
            if (password == null) {
                password = "";
            }

            // A null password was turned into "" above, so open networks pass and WPA networks
            // fail the 8-character minimum.
            if (isValidCredentials(currentNetwork.getSecurityType(), password)) {
                int numDevicesToSetup = markWaitingDevices();

                if (numDevicesToSetup == 0) {

                    return false;
                } else {
                    this.setPostParamsFromNetwork(currentNetwork, password);
                    this.prepareSetupNetwork(currentNetwork, password);

                    setupThread = new SetupUtilityThread();

                    this.setupThread.start();
                    return true;
                }
            } else {
                return false;
            }
        }
    }

   
    void setRouterList(List routerList) {
        routers = routerList;
    }

    List getDiscoveredRouters() {
        return discoveredRouters;
    }


    /**
     * Fetches the routers the speaker sees and tells every listener whether a non-empty list is
     * now known. Only the thread currently stored in connectThread notifies, so a superseded fetch
     * may still replace discoveredRouters but stays silent.
     */
    private void fetchRouterList(boolean async) {
        String url = setupPageUrl("/cgi-bin/ssidSelect.cgi");
        if (async) {
            // Async fetches add refresh=on and always hit the network, even when routers are
            // already known.
            url = url + "?refresh=on";
        }

        boolean result = false;
        int attempts = 0;

        // At most two passes, attempts 0 and 1; a non-empty answer ends early. When not async and
        // routers are already known, both passes skip the request and the known list is reported
        // as success.
        do {
            if (this.discoveredRouters == null || this.discoveredRouters.isEmpty() || async) {
                List freshList = JsoupUtility.fetchNetworks(url);
                if (freshList != null && !freshList.isEmpty()) {
                    this.discoveredRouters = freshList;
                    result = true;
                    break;
                }

                SetupLog.logInfo("GarraBexSetup", "Caprica Setup : Request Failed " + attempts);
            }

            ++attempts;
        } while(attempts <= 1);

        if (this.discoveredRouters != null && this.discoveredRouters.size() > 0) {
            result = true;
        }

        // startRouterFetch and removeListenerAndInterrupt replace or clear connectThread, so a
        // fetch that was superseded ends here without notifying anyone.
        if (Thread.currentThread() != connectThread) {
            return;
        }

        // Every registered listener gets the same result, not only the one passed to
        // startRouterFetch.
        Iterator iterator = this.listeners.iterator();

        while(iterator.hasNext()) {
            BooleanCallback callback = (BooleanCallback)iterator.next();
            callback.onResult(result);
        }

    }

    /**
     * Interrupts any fetch in progress, registers callback once and starts a new fetch thread;
     * connectThread is assigned before start so the new thread recognises itself in
     * fetchRouterList.
     */
    void startRouterFetch(BooleanCallback callback, boolean async) {
        removeListenerAndInterrupt(callback);
        if (!listeners.contains(callback)) {
            listeners.add(callback);
        }
        (connectThread = new Thread(() -> fetchRouterList(async))).start();
    }

    void removeListener(BooleanCallback callback) {
        if (listeners.contains(callback)) {
            listeners.remove(callback);
        }

    }

    /**
     * Resets discovery state and credentials; knownSsids, routers, setupDevices and pendingDevices
     * are left alone.
     */
    void clearDiscoveredLists() {
        callbacks.clear();
        listeners.clear();
        if (discoveredDevices != null) {
            discoveredDevices.clear();
        }

        if (deviceCache != null) {
            deviceCache.clear();
        }

        if (discoveredRouters != null) {
            discoveredRouters.clear();
        }

        setupStarted = false;
        primaryCredentials = null;
        secondaryCredentials = null;
        alternateCredentials = null;
    }

    WifiManager getWifiManager() {
        return this.wifiManager;
    }

    /**
     * Must run before any method that uses context, wifiManager or connectivityManager.
     */
    void initialize(Context context) {
        this.context = context;
        this.wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        this.connectivityManager = this.context.getSystemService(ConnectivityManager.class);
    }
    
    /**
     * Clearing connectThread makes an unfinished fetch skip its notifications even if the
     * interrupt does not cut its request short.
     */
    void removeListenerAndInterrupt(BooleanCallback callback) {
        listeners.remove(callback);
        if (connectThread != null) {
            connectThread.interrupt();
            connectThread = null;
        }
    }

    private void cancelTimeoutTimer() {
        if (this.timeoutTimer != null) {
            this.timeoutTimer.cancel();
            this.timeoutTimer = null;
        }

    }
    
    /**
     * Joins the speaker's open or passphrase-less network: through a WifiNetworkSpecifier request
     * on API 29 and later, or through a saved WifiConfiguration below that.
     */
    public void connectWithSpecifier(final ScanResult result) {
        controllerSdk.prepareForSetupConnection();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Create Network Specifier
            WifiNetworkSpecifier.Builder builder = NetworkSpecifierFactory.createBuilder();
            builder.setSsid(result.SSID);
            // MacAddress.fromString throws IllegalArgumentException for a malformed BSSID, which
            // this path does not catch.
            builder.setBssid(MacAddress.fromString(result.BSSID));
            // WPA3 is tested first because any capability string containing WPA3 also contains
            // WPA; the passphrase is empty in both branches.
            if (result.capabilities.contains("WPA3")) { // WPA3
                builder.setWpa3Passphrase("");
            } else if (result.capabilities.contains("WPA")) { // WPA2
                builder.setWpa2Passphrase("");
            } // OPEN: no passphrase
            NetworkSpecifier networkSpecifier = builder.build();

            // Create & Request Network
            NetworkRequest request = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .setNetworkSpecifier(networkSpecifier)
                    .build();
            ConnectivityManager cm = getConnectivityManager();
            // Uses the callback built by createNetworkCallback, which must have run first; its
            // onAvailable binds the process to the speaker network.
            cm.requestNetwork(request, getNetworkCallback());
        } else { // < 29
            try {
                // Adds a configuration with an empty password; when addNetwork returns -1 the id
                // of an existing configuration with that SSID is used instead.
                int netId = makeWifiConfiguration(context, result, "");
                if (netId == -1) {
                    netId = findNetIdBySsid(context, result.SSID);
                }
                // Disconnect, enable with disableOthers true, then reconnect, so the device moves
                // to this network; any exception is only logged.
                wifiManager.disconnect();
                wifiManager.enableNetwork(netId, true);
                wifiManager.reconnect();
            } catch (Exception e) {
                SetupLog.logWarning(logTag, e.toString());
            }
        }
    }


    /**
     * bssid is compared with the current SSID after quotes are turned into spaces and trimmed, so
     * "\"GarraBexDevice1A\"" becomes GarraBexDevice1A; a match also needs checkConnectionStatus,
     * which costs one HTTP request per call.
     */
    private boolean isConnectedTo(String bssid) {
        String newBssid = "";

        try {
            newBssid = getWifiManager().getConnectionInfo().getSSID().replace('"', ' ').trim();
        } catch (Exception e) {
            // An exception leaves newBssid empty, so the comparison fails unless bssid is empty
            // too.
            SetupLog.logErrorWithException("temp3", "Exception when gathering SSID information, likely due to Wi-Fi disconnection.", e);
        }

        return newBssid != null && bssid != null && bssid.contentEquals(newBssid) && this.checkConnectionStatus();
    }


    /**
     * Same marker set as isSupportedDeviceSsid, but a null SSID gives false.
     */
    boolean isConnectedToGarraBexNetwork() {
        String ssid = getWifiManager().getConnectionInfo().getSSID();
        if (ssid == null) {
            return false;
        } else {
            return ssid.contains("SolroviaBishop") || ssid.contains("SolroviaDeckard") || ssid.contains("PlayCastSpeaker") || ssid.contains("PlayCastReceiver") || ssid.contains("GarraBexSpeaker") || ssid.contains("GarraBexReceiver") || ssid.contains("GarraBexDevice") || ssid.contains("PlayFi2Device") || this.isGarraBexDeviceSetupMode(ssid);
        }
    }


    List getRouters() {
        if (routers == null) {
            routers = new ArrayList();
        }

        return routers;
    }

    List getSetupDevices() {
        if (setupDevices == null) {
            setupDevices = new ArrayList();
        }

        return setupDevices;
    }

    /**
     * Marks a setup device selected or not; null gives null.
     */
    WifiNetwork enableSetupForDevice(WifiNetwork device, boolean enable) {
        if (device == null) {
            return null;
        }

        for (int a = 0; a < setupDevices.size(); ++a) {
            WifiNetwork setupDevice = (WifiNetwork) setupDevices.get(a);
            // Exact BSSID match; a device not found in setupDevices is returned unchanged and no
            // flag is stored.
            if (setupDevice.getBssid().contentEquals(device.getBssid())) {
                SetupLog.logInfo("tempSDK", "enableSetupForThisDevice - found device: " + setupDevice.getBssid());
                // Both the flag map and the WifiNetwork entry are updated, and the entry from
                // setupDevices is returned.
                deviceSetupFlags.put(setupDevice.getBssid(), enable);
                setupDevice.setSelected(enable);
                return setupDevice;
            }
        }

        return device;
    }

    private boolean setupComplete;

    boolean isSetupComplete() {
        return setupComplete;
    }

    List getWaitingDevices() {
        return pendingDevices;
    }

    /**
     * Rebuilds pendingDevices from the selected setup devices, sets each to WAITING_TO_CONNECT and
     * returns how many there are; zero makes both start methods give up.
     */
    private int markWaitingDevices() {
        pendingDevices = new ArrayList();

        for(int a = 0; a < setupDevices.size(); ++a) {
            if (((WifiNetwork)setupDevices.get(a)).getSelected()) {
                ((WifiNetwork)setupDevices.get(a)).setSetupState(SetupState.WAITING_TO_CONNECT);
                pendingDevices.add(setupDevices.get(a));
            }
        }

        return pendingDevices.size();
    }

    /**
     * Network id of the home network configuration that the watcher thread enables after setup; -1
     * after resetState.
     */
    private int setupNetId;
    /**
     * Outcome of testHiddenNetwork, read through getTestState.
     */
    private TestStatus hiddenTestState = TestStatus.NOT_TESTING;

    /**
     * Form fields for postSetupData in the order hidden, security, ssid, passkey; this path always
     * sends hidden=HIDDEN, and passkey is left out for an empty password.
     */
    private void setPostCredentials(String security, String ssid, String password) {
        if (security.contentEquals("WEP")) {
            security = "WEP_SHARED";
        }

        postParams.clear();
        postParams.add(new org.apache.http.message.BasicNameValuePair("hidden", "HIDDEN"));
        postParams.add(new org.apache.http.message.BasicNameValuePair("security", security));
        postParams.add(new org.apache.http.message.BasicNameValuePair("ssid", ssid));
        if (password != null && !password.contentEquals("")) {
            postParams.add(new org.apache.http.message.BasicNameValuePair("passkey", password));
        }

    }

    /**
     * Like setPostCredentials, but hidden=HIDDEN is sent only when the router is flagged as
     * currently connected.
     */
    private void setPostParamsFromNetwork(RouterInformation router, String password) {
        String secType = router.getSecurityType();
        if (secType.contentEquals("WEP")) {
            secType = "WEP_SHARED";
        }

        postParams.clear();
        if (router.getCurrentlyConnected()) {
            postParams.add(new org.apache.http.message.BasicNameValuePair("hidden", "HIDDEN"));
        }
        postParams.add(new org.apache.http.message.BasicNameValuePair("security", secType));
        postParams.add(new org.apache.http.message.BasicNameValuePair("ssid", router.getSsid()));
        if (password != null && !password.contentEquals("")) {
            postParams.add(new org.apache.http.message.BasicNameValuePair("passkey", password));
        }

    }

    /**
     * Shared form fields, cleared and refilled by each setPost method and read by postSetupData on
     * the setup thread.
     */
    private static List postParams;

    /**
     * Reuses a saved configuration with this SSID, or adds a hidden one from the credentials; the
     * resulting id, -1 if addNetwork refused, becomes setupNetId.
     */
    private void saveSetupNetwork(String security, String ssid, String password) {
        int netId = findNetIdBySsid(context, ssid);
        if (netId == -1) {
            netId = createNetworkConfig(context, security, ssid, password);
        }

        setupNetId = netId;
        SetupLog.logWarning("temp3", "saveTheSetupNetwork - netId: " + setupNetId);
    }

    /**
     * Returns WifiManager's result; startSetupWatcher keeps calling until it is true.
     */
    private boolean enableSetupNetwork() {
        SetupLog.logWarning("temp3", "enableTheSetupNetwork - netId: " + this.setupNetId);
        WifiManager wifiManager = this.getWifiManager();

        return wifiManager.enableNetwork(this.setupNetId, true);
    }

    /**
     * Background state machine that takes each pending device in turn through WAITING_TO_CONNECT,
     * CONNECTING_TO_DEVICE, CONNECTED_TO_DEVICE, SENDING_WIFI_DATA and COMPLETED, checking once a
     * second. stateTimer counts seconds spent in the current state and is reset on each change; at
     * timeoutLimit, 30, the device is marked FAILURE and the next one starts. States live on the
     * WifiNetwork objects, so other code can watch progress.
     */
    private class SetupUtilityThread extends Thread {
        private final String logTag = "GarraBexSetup";
        private final String logPrefix = "GarraBexSetupSington::SetupUtilityThread - ";
        /**
         * volatile so requestStop from another thread is seen at the next check; 1 means run, 0
         * means stop.
         */
        volatile int runFlag;
        int stateTimer = 0;
        int timeoutLimit = 30;
        private int deviceIndex;
        private String currentDeviceId;
        private SetupState previousState;

        SetupUtilityThread() {
        }

        public void requestStop() {
            this.runFlag = 0;
        }

        public void run() {
            // previousState starts as WAITING_TO_CONNECT so the first device's timer is not reset
            // on its first tick.
            this.runFlag = 1;
            this.deviceIndex = 0;
            this.previousState = SetupState.WAITING_TO_CONNECT;

            while(true) {
                while(this.runFlag == 1) {
                    try {
                        // An interrupted sleep is only logged and the tick runs early, so
                        // requestStop, not an interrupt, is what ends the loop.
                        sleep(1000L);
                        SetupLog.logInfo("GarraBexSetup", "GarraBexSetupSington::SetupUtilityThread - Thread Sleeping now...");
                    } catch (InterruptedException e) {
                        SetupLog.logError("GarraBexSetup", "GarraBexSetupSington::SetupUtilityThread - Thread Interrupted");
                    }

                    ++this.stateTimer;
                    // Every device has been handled; leave the inner loop for the wrap-up step.
                    if (this.deviceIndex >= pendingDevices.size()) {
                        break;
                    }

                    SetupState currentState;
                    try {
                        currentState = ((WifiNetwork)pendingDevices.get(this.deviceIndex)).getSetupState();
                    } catch (IndexOutOfBoundsException e) {
                        SetupLog.logErrorWithException("GarraBexSetup", "GarraBexSetupSington::SetupUtilityThread - IndexOutOfBoundsException caught on getCurrentSetupStatus() - Running? " + this.runFlag, e);
                        currentState = SetupState.WAITING_TO_CONNECT;
                        if (this.runFlag == 0) {
                            return;
                        }
                    }

                    SetupLog.logInfo("GarraBexSetup", "mTimer: " + this.stateTimer + " mCurrentDevice: " + this.deviceIndex + " mCurrentDeviceState[mCurrentDevice]: " + currentState + " mPreviousDeviceState: " + this.previousState);
                    if (currentState == SetupState.WAITING_TO_CONNECT) {
                        if (this.previousState != SetupState.WAITING_TO_CONNECT) {
                            this.stateTimer = 0;
                            SetupLog.logInfo("GarraBexSetup", "Resetting mTimer on Change State to WAITING_TO_CONNECT");
                            this.previousState = SetupState.WAITING_TO_CONNECT;
                        }

                        try {
                            // Starts joining the speaker's network and keeps its SSID for the
                            // isConnectedTo checks; the state moves on without waiting for the
                            // join to finish.
                            this.currentDeviceId = WifiSetupManager.this.connectToScanResult(((WifiNetwork)pendingDevices.get(this.deviceIndex)).getScanResult());
                        } catch (IndexOutOfBoundsException e) {
                            SetupLog.logErrorWithException("GarraBexSetup", "GarraBexSetupSington::SetupUtilityThread - IndexOutOfBoundsException caught - Running? " + this.runFlag, e);
                            if (this.runFlag == 0) {
                                return;
                            }
                        }

                        try {
                            ((WifiNetwork)pendingDevices.get(this.deviceIndex)).setSetupState(SetupState.CONNECTING_TO_DEVICE);
                        } catch (IndexOutOfBoundsException e) {
                            SetupLog.logErrorWithException("GarraBexSetup", "GarraBexSetupSington::SetupUtilityThread - IndexOutOfBoundsException caught - Running? " + this.runFlag, e);
                            if (this.runFlag == 0) {
                                return;
                            }
                        }
                    } else if (currentState == SetupState.CONNECTING_TO_DEVICE) {
                        if (this.previousState != SetupState.CONNECTING_TO_DEVICE) {
                            this.stateTimer = 0;
                            SetupLog.logInfo("GarraBexSetup", "Resetting mTimer on Change State to CONNECTING_TO_DEVICE");
                            this.previousState = SetupState.CONNECTING_TO_DEVICE;
                        }

                        // Stays here, retrying every second, until both the SSID and the speaker's
                        // status page confirm the link or 30 seconds pass.
                        if (WifiSetupManager.this.isConnectedTo(this.currentDeviceId)) {
                            SetupLog.logInfo("GarraBexSetup", "GarraBexSetupSington::SetupUtilityThread - Successfully connected to " + this.currentDeviceId);

                            try {
                                ((WifiNetwork)pendingDevices.get(this.deviceIndex)).setSetupState(SetupState.CONNECTED_TO_DEVICE);
                            } catch (IndexOutOfBoundsException e) {
                                SetupLog.logErrorWithException("GarraBexSetup", "GarraBexSetupSington::SetupUtilityThread - IndexOutOfBoundsException caught - Running? " + this.runFlag, e);
                                if (this.runFlag == 0) {
                                    return;
                                }
                            }
                        } else {
                            SetupLog.logInfo("GarraBexSetup", "GarraBexSetupSington::SetupUtilityThread - Still trying to connect to " + this.currentDeviceId);
                        }
                    } else if (currentState == SetupState.CONNECTED_TO_DEVICE) {
                        if (this.previousState != SetupState.CONNECTED_TO_DEVICE) {
                            this.stateTimer = 0;
                            SetupLog.logInfo("temp3", "Resetting mTimer on Change State to CONNECTED_TO_DEVICE");
                            this.previousState = SetupState.CONNECTED_TO_DEVICE;
                        }

                        // Confirms the link once more before moving on to the post.
                        if (WifiSetupManager.this.isConnectedTo(this.currentDeviceId)) {
                            SetupLog.logInfo("GarraBexSetup", "GarraBexSetupSington::SetupUtilityThread - Connected to network " + this.currentDeviceId + " go ahead and post data!");

                            try {
                                ((WifiNetwork)pendingDevices.get(this.deviceIndex)).setSetupState(SetupState.SENDING_WIFI_DATA);
                            } catch (IndexOutOfBoundsException e) {
                                SetupLog.logErrorWithException("GarraBexSetup", "GarraBexSetupSington::SetupUtilityThread - IndexOutOfBoundsException caught - Running? " + this.runFlag, e);
                                if (this.runFlag == 0) {
                                    return;
                                }
                            }
                        } else {
                            SetupLog.logInfo("TAG", "GarraBexSetupSington::SetupUtilityThread - For whatever reason, it's in a connected state but not ready for post???");
                        }
                    } else if (currentState == SetupState.SENDING_WIFI_DATA) {
                        if (this.previousState != SetupState.SENDING_WIFI_DATA) {
                            this.stateTimer = 0;
                            SetupLog.logInfo("temp3", "Resetting mTimer on Change State to SENDING_WIFI_DATA");
                            this.previousState = SetupState.SENDING_WIFI_DATA;
                        }

                        if (WifiSetupManager.this.isConnectedTo(this.currentDeviceId)) {
                            SetupLog.logInfo("GarraBexSetup", "GarraBexSetupSington::SetupUtilityThread - calling postData!");
                            // postSetupData swallows I/O errors, so the device is marked COMPLETED
                            // whether or not the post reached it.
                            WifiSetupManager.this.postSetupData();

                            try {
                                ((WifiNetwork)pendingDevices.get(this.deviceIndex)).setSetupState(SetupState.COMPLETED);
                            } catch (IndexOutOfBoundsException e) {
                                SetupLog.logErrorWithException("GarraBexSetup", "GarraBexSetupSington::SetupUtilityThread - IndexOutOfBoundsException caught - Running? " + this.runFlag, e);
                                if (this.runFlag == 0) {
                                    return;
                                }
                            }
                        } else {
                            SetupLog.logDebug("GarraBexSetup", "GarraBexSetupSington::SetupUtilityThread - For some strange reason, is not connected or not connected to right device to POST!");
                        }
                    } else if (currentState == SetupState.COMPLETED) {
                        // Moves to the next device; resetting the timer keeps the timeout check
                        // below from firing on this tick.
                        this.stateTimer = 0;
                        this.previousState = SetupState.COMPLETED;
                        ++this.deviceIndex;
                    }

                    // 30 ticks without a state change mark the device FAILURE and move on.
                    // Example: a speaker whose status page never answers sits in
                    // CONNECTING_TO_DEVICE for 30 ticks, then the next device starts.
                    if (this.stateTimer >= this.timeoutLimit) {
                        this.stateTimer = 0;
                        this.previousState = SetupState.FAILURE;

                        try {
                            ((WifiNetwork)pendingDevices.get(this.deviceIndex)).setSetupState(SetupState.FAILURE);
                        } catch (IndexOutOfBoundsException e) {
                            SetupLog.logErrorWithException("GarraBexSetup", "GarraBexSetupSington::SetupUtilityThread - IndexOutOfBoundsException caught - Running? " + this.runFlag, e);
                            if (this.runFlag == 0) {
                                return;
                            }
                        }

                        ++this.deviceIndex;
                    }
                }

                SetupLog.logInfo("GarraBexSetup", "GarraBexSetupSington::SetupUtilityThread - Finishing the Setup Utility");
                // A stopped thread skips the wrap-up; a finished one flags completion, removes the
                // speaker network configurations it used and starts the watcher that returns to
                // the home network.
                if (this.runFlag != 0) {
                    WifiSetupManager.this.setupComplete = true;
                    WifiSetupManager.this.removeStaleNetworks();
                    WifiSetupManager.this.startSetupWatcher();
                }

                // The outer loop never repeats; this return ends the thread.
                return;
            }
        }
    }

    /**
     * Removes every network id recorded by connectToScanResult and empties the list; always
     * returns true.
     */
    private boolean removeStaleNetworks() {
        WifiManager wifiManager = this.getWifiManager();

        for(int a = 0; a < netIdsToRemove.size(); ++a) {
            int netId = (Integer)netIdsToRemove.get(a);
            SetupLog.logDebug("temp3", "Removing NetId: " + netId);
            wifiManager.removeNetwork(netId);
        }

        netIdsToRemove.clear();
        return true;
    }

    private void setTestState(TestStatus state) {
        this.hiddenTestState = state;
    }

    /**
     * True while the watcher thread runs; getCompletedDevices skips its own refresh meanwhile.
     */
    private boolean utilityRunning;

    /**
     * Starts a thread that rejoins the home network, then polls zone 0 until every pending device
     * shows up or time runs out; utilityRunning is true for the thread's lifetime.
     */
    private void startSetupWatcher() {
        (new Thread(new Runnable() {
            boolean finished = false;
            int timer = 0;
            int devicesFound;
            int numDevices;

            public void run() {
                this.devicesFound = 0;
                // Taken once at start; later changes to pendingDevices do not move the target
                // count.
                this.numDevices = pendingDevices.size();
                WifiSetupManager.this.utilityRunning = true;
                boolean connecting = false;

                // Up to about 60 one-second ticks to get back onto the home network; an
                // interrupted sleep does not count a tick.
                while(this.timer < 60) {
                    try {
                        Thread.sleep(1000L);
                        ++this.timer;
                    } catch (InterruptedException e) {
                        SetupLog.logErrorWithException("GarraBexSetup", "GarraBexSetupSingleton -  InterruptedException when trying to Thread.sleep while Connecting ", e);
                    }

                    // Enables setupNetId, retrying each tick until WifiManager accepts; the
                    // connection check starts on the following tick at the earliest.
                    if (!connecting) {
                        SetupLog.logWarning("temp3", "enableTheSetupNetwork called!");
                        connecting = WifiSetupManager.this.enableSetupNetwork();
                        continue;
                    }

                    try {
                        ConnectivityManager manager = (ConnectivityManager)WifiSetupManager.this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
                        // Reads network info of type 1; a null result raises the
                        // NullPointerException caught below and the check repeats on the next
                        // tick.
                        NetworkInfo netInfo = manager.getNetworkInfo(1);
                        SetupLog.logWarning("temp3", "mWifi.isConnected(): " + netInfo.isConnected());
                        if (!netInfo.isConnected()) {
                            continue;
                        }
                    } catch (NullPointerException e) {
                        SetupLog.logError("GarraBexSetup", "GarraBexSetupSingleton - NullPointerException" + e);
                        continue;
                    }

                    // Connected to the home network: wait for the devices to show up there
                    this.timer = 0;

                    // Up to 45 more ticks polling zone 0 for the set-up devices; the thread ends
                    // after this window whether or not all of them were found.
                    while(this.timer < 45) {
                        try {
                            Thread.sleep(1000L);
                            ++this.timer;
                        } catch (InterruptedException e) {
                            SetupLog.logErrorWithException("GarraBexSetup", "GarraBexSetupSingleton -  InterruptedException when trying to Thread.sleep in SetupConnectingActivity ", e);
                        }

                        this.devicesFound = WifiSetupManager.this.updateSetupFinishedDevices();
                        // All pending devices found ends the thread early: with two pending
                        // devices both listed in zone 0 by tick 12, the thread stops at tick 12.
                        if (this.devicesFound == this.numDevices) {
                            this.finished = true;
                        }

                        if (this.finished) {
                            WifiSetupManager.this.utilityRunning = false;
                            return;
                        }
                    }

                    WifiSetupManager.this.utilityRunning = false;
                    return;
                }

                WifiSetupManager.this.utilityRunning = false;
            }
        })).start();
    }

    /**
     * Rebuilds completedDevices with the zone-0 devices whose first name contains a pending
     * device's network id up to its first dot, ignoring case, and returns how many pending devices
     * matched. A NullPointerException is logged and the count reached so far returned.
     */
    private int updateSetupFinishedDevices() {
        int numFound = 0;

        try {
            List tempDeviceList = this.controllerSdk.getDevicesForZone(ZoneId.ZONE_0, false);
            completedDevices.clear();
            int numToFind = pendingDevices.size();
            DeviceGroup currentDevice;
            if (tempDeviceList != null) {
                for(int i = 0; i < numToFind; ++i) {
                    for(int j = 0; j < tempDeviceList.size(); ++j) {
                        currentDevice = (DeviceGroup)tempDeviceList.get(j);
                        if (currentDevice != null) {
                            String currentDeviceId;
                            if (currentDevice.getAllNames().size() > 0) {
                                currentDeviceId = currentDevice.getAllNames().get(0);
                            } else {
                                currentDeviceId = "";
                            }

                            String beingSetupId = ((WifiNetwork)pendingDevices.get(i)).getNetworkId();
                            SetupLog.logWarning("GarraBexSetup", "before beingSetupId = " + beingSetupId);
                            if (beingSetupId.contains(".")) {
                                beingSetupId = beingSetupId.substring(0, beingSetupId.indexOf("."));
                            }

                            SetupLog.logWarning("GarraBexSetup", "after beingSetupId = " + beingSetupId);
                            if (currentDeviceId.toLowerCase().contains(beingSetupId.toLowerCase())) {
                                completedDevices.add((DeviceGroup)tempDeviceList.get(j));
                                ++numFound;
                                break;
                            }
                        }
                    }

                    // Stops once every pending device has a match.
                    if (numFound == numToFind) {
                        break;
                    }
                }
            }
        } catch (NullPointerException e) {
            SetupLog.logErrorWithException("GarraBexSetup", "GarraBexSetupSingleton - NullPointerException in updateSetupFinishedDeviceList", e);
        }

        return numFound;
    }

    /**
     * Tries joining a possibly hidden network and reports the outcome through getTestState:
     * CONNECTING while the background check runs, then SUCCESS or FAILURE. The return value only
     * says whether the check started.
     */
    boolean testHiddenNetwork(String security, String ssid, String password) {
        this.setTestState(TestStatus.NOT_TESTING);
        SetupLog.logWarning("temp3", "Entered testTheHiddenNetwork - Security: " + security + ", SSID: " + ssid);
        boolean started = false;
        if (security != null && ssid != null) {
            if (password == null) {
                password = "";
            }

            RouterInformation currentNetwork = null;
            // The router flagged as currently connected before the test; its configuration id is
            // what the timeout path re-enables.
            List routerList = this.getRouters();

            for(int a = 0; a < routerList.size(); ++a) {
                if (((RouterInformation)routerList.get(a)).getCurrentlyConnected()) {
                    currentNetwork = (RouterInformation)routerList.get(a);
                    SetupLog.logWarning("temp3", "Original Router: " + currentNetwork.toString());
                    break;
                }
            }

            int previousNetId = -1;
            if (currentNetwork != null) {
                previousNetId = this.findNetIdBySsid(this.context, currentNetwork.getSsid());
            }

            SetupLog.logWarning("temp3", "Original NetID: " + previousNetId);
            // Invalid credentials return false before any configuration changes, leaving the state
            // at NOT_TESTING.
            if (!this.isValidCredentials(security, password)) {
                return false;
            }

            int newNetId = this.findNetIdBySsid(this.context, ssid);
            if (newNetId == -1) {
                newNetId = this.createNetworkConfig(this.context, security, ssid, password);
            }

            SetupLog.logWarning("temp3", "NetID: " + newNetId);
            // addNetwork returns -1 on failure; then nothing starts, the state stays NOT_TESTING
            // and false is returned.
            if (newNetId >= 0) {
                this.setTestState(TestStatus.CONNECTING);
                final WifiManager wifiManager = this.getWifiManager();
                started = true;
                wifiManager.enableNetwork(newNetId, true);
                final int previousNetId1 = previousNetId;
                final int newNetId1 = newNetId;
                Runnable runnable = new Runnable() {
                    public void run() {
                        int timer = 0;

                        // Checks once a second for up to 60 seconds.
                        while(timer < 60) {
                            ++timer;

                            try {
                                Thread.sleep(1000L);
                                SetupLog.logInfo("GarraBexSetup", "GarraBexSetupSingleton - testTheHiddenNetwork, slept for " + timer);
                            } catch (InterruptedException e) {
                                SetupLog.logErrorWithException("GarraBexSetup", "GarraBexSetupSingleton -  InterruptedException when trying to Thread.sleep in testTheHiddenNetwork ", e);
                            }

                            String currentBssid = WifiSetupManager.this.getCurrentBssid();
                            List routerList = WifiSetupManager.this.getRouters();
                            RouterInformation newNetwork = null;

                            for(int i = 0; i < routerList.size(); ++i) {
                                if (((RouterInformation)routerList.get(i)).getCurrentlyConnected()) {
                                    newNetwork = (RouterInformation)routerList.get(i);
                                    SetupLog.logWarning("temp3", "testTheHiddenNetwork - Selected - Router: " + newNetwork.toString());
                                    break;
                                }
                            }

                            SetupLog.logWarning("temp3", "About to test values -  CurrentBSSID: " + currentBssid + ", Router: " + newNetwork);
                            ConnectivityManager manager = (ConnectivityManager) WifiSetupManager.this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
                            NetworkInfo netInfo = manager.getNetworkInfo(1);
                            SetupLog.logError("temp3", "netInfo.isConnected(): " + netInfo.isConnected());
                            // Success needs Wi-Fi connected and the routers entry flagged as
                            // connected to carry the current BSSID; routers is re-read each tick,
                            // so this succeeds only once that list has been updated to flag the
                            // new network.
                            if (netInfo.isConnected() && newNetwork != null && currentBssid != null && newNetwork.getBssid().contentEquals(currentBssid)) {
                                SetupLog.logDebug("temp3", "We are connected! To what!? CurrentBSSID: " + currentBssid + ", Router: " + newNetwork.toString());
                                WifiSetupManager.this.setTestState(TestStatus.SUCCESS);
                                return;
                            }
                        }

                        SetupLog.logWarning("temp3", "testTheHiddenNetwork - timer timed out!");
                        // Timeout: remove the test configuration and re-enable the previously
                        // connected one.
                        WifiManager manager = WifiSetupManager.this.getWifiManager();
                        manager.removeNetwork(newNetId1);
                        manager.enableNetwork(previousNetId1, true);
                        WifiSetupManager.this.setTestState(TestStatus.FAILURE);
                    }
                };
                Thread thread = new Thread(runnable);
                thread.start();
            }
        }
        return started;
    }

    private WifiNetwork wpsSetupDevice;

    /**
     * Looks up the router's configuration by BSSID, or by the SSID of the scan result with that
     * BSSID, before adding one from the router's scan result and password; the id becomes
     * setupNetId.
     */
    private void prepareSetupNetwork(RouterInformation router, String password) {
        if (password == null) {
            password = "";
        }

        int netId = this.findNetIdByBssid(this.context, router.getBssid());
        if (netId == -1) {
            netId = this.makeWifiConfiguration(this.context, router.getScanResult(), password);
        }

        setupNetId = netId;
    }

    /**
     * Builds a configuration from the scan result's capabilities and adds it; returns the new
     * network id.
     */
    private int makeWifiConfiguration(Context context, ScanResult scanResult, String password) {
        WifiConfiguration wifi = new WifiConfiguration();
        // WifiConfiguration expects a plain SSID wrapped in double quotes.
        wifi.SSID = "\"".concat(scanResult.SSID).concat("\"");
        wifi.priority = 40;
        wifi.status = WifiConfiguration.Status.ENABLED;

        SetupLog.logInfo("temp3", "makeWifiConfiguration(Context, ScanResult, String) - " + scanResult.toString());

        // Any WPA flavour, WPA2 included, gets WPA-PSK with the quoted passphrase; WEP is tested
        // only when WPA is absent, and anything else is treated as open.
        if (scanResult.capabilities.contains("WPA")) {
            wifi.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            wifi.allowedProtocols.set(WifiConfiguration.Protocol.WPA);

            wifi.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            wifi.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            wifi.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            wifi.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            wifi.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
            wifi.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            wifi.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            wifi.preSharedKey = "\"".concat(password).concat("\"");

        } else if (scanResult.capabilities.contains("WEP")) {
            wifi.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            wifi.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            wifi.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
            wifi.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            wifi.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
            wifi.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            wifi.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            wifi.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            wifi.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
            // Hex keys go in as they are; anything else is quoted as a text key.
            if (isHexString(password)) {
                wifi.wepKeys[0] = password;
            } else {
                wifi.wepKeys[0] = "\"".concat(password).concat("\"");
            }
            wifi.wepTxKeyIndex = 0;

        } else {
            //Network is not secured!
            wifi.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            wifi.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            wifi.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
            wifi.allowedAuthAlgorithms.clear();
            wifi.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            wifi.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            wifi.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            wifi.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
            wifi.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            wifi.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
        }
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // addNetwork returns the new id, or -1 when the system refuses the configuration.
        return wifiManager.addNetwork(wifi);

    }

    /**
     * Posts postParams as a UTF-8 form to the speaker's upload.cgi over HTTP/1.1; the response is
     * not read.
     */
    private void postSetupData() {
        org.apache.http.client.HttpClient httpclient = new org.apache.http.impl.client.DefaultHttpClient();
        httpclient.getParams().setParameter("http.protocol.version", org.apache.http.HttpVersion.HTTP_1_1);
        org.apache.http.client.methods.HttpPost httppost = new org.apache.http.client.methods.HttpPost(setupPageUrl("/cgi-bin/upload.cgi"));

        try {
            httppost.setEntity(new org.apache.http.client.entity.UrlEncodedFormEntity(postParams, "UTF-8"));
            httpclient.execute(httppost);
        } catch (IOException e) {
            // Upload failures are ignored
        }

    }

    /**
     * Network ids of speaker networks used during setup; removeStaleNetworks deletes and clears
     * them.
     */
    private static List netIdsToRemove;
    private Handler mainHandler;
    /**
     * BSSID without colons mapped to whether that device is selected for setup; entries survive
     * rescans.
     */
    private static HashMap deviceSetupFlags;

    /**
     * Exact match on the quoted SSID; returns the first id found, or -1 for no match or a null
     * list.
     */
    private synchronized int findNetIdBySsid(Context context, String ssid) {
        WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        List ListOfConfiguredNetworks = wifiManager.getConfiguredNetworks();
        int netId = -1;

        if (ListOfConfiguredNetworks != null) {
            String deviceSsid = "\"" + ssid + "\"";

            for(int i = 0; i < ListOfConfiguredNetworks.size(); ++i) {
                WifiConfiguration wifiConfig = (WifiConfiguration)ListOfConfiguredNetworks.get(i);
                if (wifiConfig.SSID != null && deviceSsid.contentEquals(wifiConfig.SSID)) {
                    netId = wifiConfig.networkId;
                    break;
                }
            }
        }

        return netId;
    }

    private synchronized int findNetIdByBssid(Context context, String bssid) {
        WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
        SetupLog.logWarning("temp3", "getWiFiNetID sent BSSID: " + bssid);

        if (configuredNetworks != null) {
            int size = configuredNetworks.size();
            for (int i = 0; i < size; ++i) {
                WifiConfiguration wifiConfig = configuredNetworks.get(i);
                SetupLog.logWarning("temp3", "getWiFiNetID i = " + i + ", SSID: " + wifiConfig.SSID + ", BSSID: " + wifiConfig.BSSID + " netId: " + wifiConfig.networkId);
                // Exact, case-sensitive comparison, so aa:bb:... and AA:BB:... do not match.
                if (wifiConfig.BSSID != null && bssid.contentEquals(wifiConfig.BSSID)) {
                    return wifiConfig.networkId;
                }
            }

            // No configuration with this BSSID: match the SSID of the scan result that has it
            List<ScanResult> scanResults = wifiManager.getScanResults();
            if (scanResults != null) {
                for (ScanResult scanResult : scanResults) {
                    if (scanResult.BSSID != null && bssid.contentEquals(scanResult.BSSID)) {
                        for (int i = 0; i < size; ++i) {
                            WifiConfiguration wifiConfig = configuredNetworks.get(i);
                            if (scanResult.SSID != null) {
                                String quotedSsid = "\"".concat(scanResult.SSID).concat("\"");
                                if (wifiConfig.SSID != null && wifiConfig.SSID.contentEquals(quotedSsid)) {
                                    return wifiConfig.networkId;
                                }
                            }
                        }
                    }
                }
            }
        }

        return -1;
    }

    /**
     * Like makeWifiConfiguration but driven by a security string; every branch sets hiddenSSID so
     * the device probes for the network by name.
     */
    private int createNetworkConfig(Context context, String security, String ssid, String password) {
        WifiConfiguration wifi = new WifiConfiguration();
        wifi.SSID = "\"".concat(ssid).concat("\"");
        wifi.priority = 40;
        wifi.status = WifiConfiguration.Status.ENABLED;
        SetupLog.logInfo("temp3", "makeWifiConfiguration(Context, String, String, String) - " + security + " " + ssid);

        if (security.contains("WPA")) {
            wifi.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            wifi.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
            wifi.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            wifi.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            wifi.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            wifi.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            wifi.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
            wifi.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            wifi.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            wifi.hiddenSSID = true;
            wifi.preSharedKey = "\"".concat(password).concat("\"");
        } else {
            if (security.contains("WEP")) {
                wifi.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                wifi.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                wifi.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                wifi.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                wifi.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
                wifi.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                wifi.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                wifi.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                wifi.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                wifi.hiddenSSID = true;
                if (this.isHexString(password)) {
                    wifi.wepKeys[0] = password;
                } else {
                    wifi.wepKeys[0] = "\"".concat(password).concat("\"");
                }

                wifi.wepTxKeyIndex = 0;
            } else {
                wifi.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                wifi.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                wifi.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                wifi.allowedAuthAlgorithms.clear();
                wifi.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                wifi.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                wifi.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                wifi.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                wifi.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                wifi.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                wifi.hiddenSSID = true;
            }
        }

        WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        return wifiManager.addNetwork(wifi);
    }

    /**
     * Checks that the password's length and characters suit the security type; WPA is tested
     * first, so WPA2 strings take that branch, and a null security throws.
     */
    private synchronized boolean isValidCredentials(String security, String password) {
        if (security.contains("WPA")) {
            int length = password.length();
            // WPA passphrases need 8 to 63 ISO-8859-1 characters: "secret12" passes, "secret1"
            // fails.
            if (length >= 8 && length <= 63) {
                if (this.isIso88591(password)) {
                    return true;
                }
            }
        } else if (security.contains("WEP")) {
            int length = password.length();
            // WEP accepts 5 or 13 ISO-8859-1 characters, or 10 or 26 hex digits; any other length
            // fails. "abcde" passes, while the 10-character "abcdefghij" fails the hex test.
            switch(length) {
                case 5:
                    if (this.isIso88591(password)) {
                        return true;
                    }
                    break;
                case 10:
                    if (this.isHexString(password)) {
                        return true;
                    }
                    break;
                case 13:
                    if (this.isIso88591(password)) {
                        return true;
                    }
                    break;
                case 26:
                    if (this.isHexString(password)) {
                        return true;
                    }
                    break;
            }
        } else if (security.contains("NONE")) {
            // Open networks accept any password; unrecognised types fall through to false.
            return true;
        }

        return false;
    }

    /**
     * True when the whole string can be encoded in ISO-8859-1.
     */
    private synchronized boolean isIso88591(String str) {
        CharsetEncoder asciiEncoder = Charset.forName("ISO-8859-1").newEncoder();
        return asciiEncoder.canEncode(str);
    }

    /**
     * Case is ignored, so "0aF9" passes; an empty string also returns true.
     */
    private synchronized boolean isHexString(String str) {
        String hexCharSet = "0123456789ABCDEF";
        str = str.toUpperCase();

        for(int i = 0; i < str.length(); ++i) {
            if (hexCharSet.indexOf(str.charAt(i)) < 0) {
                return false;
            }
        }

        return true;
    }

    /**
     * Enables a configuration for the scan result's network and returns its raw SSID for later
     * link checks.
     */
    private String connectToScanResult(ScanResult result) {
        String ssid = result.SSID;
        SetupLog.logInfo("GarraBexSetup", "GarraBexSetupSingleton - Sending connection request to network " + ssid);
        int netId = this.findNetIdBySsid(this.context, ssid);
        if (netId == -1) {
            netId = this.makeWifiConfiguration(this.context, result, "");
        }

        // Ids found by SSID are recorded too, so removeStaleNetworks later removes a configuration
        // that existed before setup.
        netIdsToRemove.add(netId);
        SetupLog.logInfo("GarraBexSetup", "GarraBexSetupSingleton - Enable Network netId = " + netId);
        // Without the controller SDK the network is not enabled and "" is returned, so later SSID
        // checks compare against "".
        if (controllerSdk == null) {
            SetupLog.logInfo("GarraBexSetup", "GarraBexSetupSingleton - mControllerSDK is NULL");
            return "";
        } else {
            this.getWifiManager().enableNetwork(netId, true);
            return ssid;
        }
    }

    /**
     * Same flow as startSetupForNetwork, but for a network given only by security, SSID and
     * password; its post always carries hidden=HIDDEN and the saved configuration is marked
     * hidden.
     */
    boolean startSetupWithCredentials(String security, String ssid, String password) {
        this.wpsSetupDevice = null;
        this.setupComplete = false;
        if (security != null && ssid != null) {
            if (password == null) {
                password = "";
            }

            if (isValidCredentials(security, password)) {
                int numDevicesToSetup = markWaitingDevices();
                if (numDevicesToSetup == 0) {
                    return false;
                } else {
                    setPostCredentials(security, ssid, password);
                    this.saveSetupNetwork(security, ssid, password);
                    this.setupThread = new SetupUtilityThread();
                    this.setupThread.start();
                    return true;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Loaded only on the first getInstance call, which defers building the instance until then.
     */
    private static class InstanceHolder {
        private static final WifiSetupManager instance = new WifiSetupManager();
        private InstanceHolder() {
        }
    }

    private SetupUtilityThread setupThread;

    /**
     * The list's own lock must be held while iterating a synchronized list; adds from other
     * threads wait until the loop ends.
     */
    private void notifyCallbacks(List params) {
        synchronized (callbacks) {
            for (Object callback : callbacks) {
                java.util.Objects.requireNonNull(callback);
            }
        }
    }

    private GarraBexController controllerSdk;
    private static List scanResultsSnapshot;


    /**
     * Runs once through InstanceHolder and creates the static collections, so they exist from the
     * first getInstance call on.
     */
    private WifiSetupManager() {
        SetupLog.logWarning(logTag, logPrefix + "GarraBexSetupSingleton() object JUST created... should only ever see this once!!!");
        controllerSdk = GarraBexController.getInstance();
        scanResultsSnapshot = new ArrayList();

        deviceSetupFlags = new HashMap();

        completedDevices = new ArrayList();
        netIdsToRemove = new ArrayList();
        postParams = new ArrayList();
        discoveredDevices = new ArrayList();

        deviceList = new ArrayList();
        deviceCache = new ArrayList();

        // Handler bound to the main thread's Looper.
        mainHandler = new Handler(Looper.getMainLooper());
    }

}
