package com.solrovia.garrabex.sdk.controller;

import android.content.Context;
import android.text.InputFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.HashSet;
import java.util.Set;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Holds the controller's state: the networked devices, the zones and their connections to the
 * primary speakers, volume, groups, line-in and redistribution, and the listeners.
 * GarraBexController is its public facade.
 */
public class GarraBexSingleton {

    private static final GarraBexSingleton INSTANCE = new GarraBexSingleton();

    public static GarraBexSingleton getInstance() {
        return INSTANCE;
    }

    private GarraBexSingleton() {
        for (int i = 0; i < ZONE_COUNT; i++) {
            volumeOverrides[i] = -1;
        }
    }

    // -- state ----------------------------------------------------------------------------------

    private static final int ZONE_COUNT = 16;

    private Context context;
    private NetworkInformation network;
    private final ControllerConstants.ConnectionState[] zoneStates = new ControllerConstants.ConnectionState[ZONE_COUNT];
    private final String[] zoneNames = new String[ZONE_COUNT];
    private final String[] zoneNames2 = new String[ZONE_COUNT];
    private final String[] zoneSourceNames = new String[ZONE_COUNT];
    private final DeviceGroup[] zoneDevices = new DeviceGroup[ZONE_COUNT];
    private final DeviceGroup[] zoneGroups = new DeviceGroup[ZONE_COUNT];
    private final CommandSSLSenderReceiverThread[] zoneThreads = new CommandSSLSenderReceiverThread[ZONE_COUNT];
    private final int[] volumeOverrides = new int[ZONE_COUNT];
    private final int[] zoneVolumes = new int[ZONE_COUNT];
    private final long[] timestamps = new long[ZONE_COUNT];
    private final boolean[] reconnecting = new boolean[ZONE_COUNT];
    private final ControllerEvent[] zoneStatus = new ControllerEvent[ZONE_COUNT];
    private final Map<String, Object> values = new ConcurrentHashMap<>();
    private final List<ZoneEventListener> stateListeners = new CopyOnWriteArrayList<>();
    private final List<ProtocolListener> zoneListeners = new CopyOnWriteArrayList<>();
    private final List<ContentListListener> mediaListeners = new CopyOnWriteArrayList<>();
    private final Map<String, Object> observers = new ConcurrentHashMap<>();
    private final List<SpeakerGroup> groups = new CopyOnWriteArrayList<>();
    private ControllerListener controllerListener;
    private GarraBexErrorCallback errorCallback;
    private ZoneId currentZone = ZoneId.ZONE_0;
    private String inputChannel;
    private int statusCode;
    private int listenerPort = -1;
    private int updateCount;
    private boolean negotiating;
    private boolean ready;
    private boolean adjustVolumeOnConnection;
    private AnnouncementBroadcaster broadcaster;
    private AnnouncementListenerThread announcementListener;
    private Thread broadcasterThread;
    private Thread listenerThread;
    private java.net.InetAddress ipAddress;
    private final SSLSocketJNI negotiator = new SSLSocketJNI();

    private Object value(String key, Object fallback) {
        Object v = values.get(key);
        return v != null ? v : fallback;
    }

    private void put(String key, Object v) {
        if (v == null) {
            values.remove(key);
        } else {
            values.put(key, v);
        }
    }

    private static int index(ZoneId zoneId) {
        return zoneId == null ? 0 : zoneId.ordinal();
    }

    private static ZoneId zoneOf(int zoneIndex) {
        ZoneId[] all = ZoneId.values();
        return zoneIndex >= 0 && zoneIndex < all.length ? all[zoneIndex] : ZoneId.ZONE_0;
    }

    private CommandSSLSenderReceiverThread thread(int zoneIndex) {
        return zoneIndex >= 0 && zoneIndex < ZONE_COUNT ? zoneThreads[zoneIndex] : null;
    }

    private String msgId() {
        return Long.toString(System.nanoTime());
    }

    // -- start, context, network -----------------------------------------------------------------

    /**
     * Starts the controller: keeps the application context and the player, the three message
     * string resources the activities show (-1 for none), loads the native libraries, watches the
     * network and starts searching for speakers.
     */
    synchronized void initialize(Context context, PlayerController playerController, boolean adjustVolume, int miniJackMessageStringId, int takeOverMessageStringId, int pleaseWaitReconnectingStringId) {
        this.context = context != null ? context.getApplicationContext() : null;
        this.playerController = playerController;
        put("MessageStringId", miniJackMessageStringId);
        put("TakeOverStringId", takeOverMessageStringId);
        put("ReconnectingStringId", pleaseWaitReconnectingStringId);
        adjustVolumeOnConnection = adjustVolume;
        for (int i = 0; i < ZONE_COUNT; i++) {
            if (zoneStates[i] == null) {
                zoneStates[i] = i == 0 ? ControllerConstants.ConnectionState.SEARCHING_FOR_GARRABEX_DEVICES_STATE
                        : ControllerConstants.ConnectionState.ZONE_NOT_PAIRED;
            }
            volumeOverrides[i] = -1;
        }
        if (!librariesLoaded) {
            NativeLibraryLoader.loadNativeLibraries();
            librariesLoaded = true;
        }
        registerWifiMonitor();
        startDeviceSearch();
    }

    private PlayerController playerController;
    private boolean librariesLoaded;

    Context getContext() {
        return context;
    }

    synchronized NetworkInformation getCurrentNetwork() {
        if (network == null) {
            network = new NetworkInformation();
        }
        return network;
    }

    synchronized void setDeviceRegistry(NetworkInformation information, boolean keepVolumes) {
        if (information == null) {
            return;
        }
        if (keepVolumes && network != null) {
            information.copyVolumesFrom(network);
        }
        for (int i = 0; i < ZONE_COUNT; i++) {
            String selected = network != null ? network.getSelectedId(i) : null;
            if (selected != null) {
                information.setSelectedId(selected, i);
            }
        }
        network = information;
        long caps = 0;
        for (Object o : information.getDeviceList()) {
            caps |= ((PlayerDevice) o).getPresetId();
        }
        // The announcement was read before its capabilities were known here; a network that
        // brings sessions (32) for the first time gets them now instead of at its next announcement.
        if ((caps & 32) != 0 && (capabilities & 32) == 0) {
            rebuildSessions(information.buildDeviceList(getCurrentSource(), 0, SortOrder.ALPHABETICAL, true, true), information,
                    new AtomicReference(), new AtomicReference(), new AtomicReference(), new AtomicReference());
        }
        capabilities = caps;
    }

    /**
     * The address the announcements go to: the broadcast address of the phone's Wi-Fi network.
     * The setting "garrabex.broadcast.address" (a system property) points it elsewhere, for
     * example at 127.0.0.1 where the simulated speakers answer. Without a Wi-Fi address there are
     * no speakers to reach, and the announcements stay on the phone (127.0.0.1).
     */
    java.net.InetAddress getBroadcastAddress() {
        try {
            String configured = System.getProperty("garrabex.broadcast.address");
            if (configured != null && configured.length() > 0) {
                return java.net.InetAddress.getByName(configured);
            }
            android.net.wifi.WifiManager wifi = context == null ? null : (android.net.wifi.WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            android.net.DhcpInfo dhcp = wifi != null ? wifi.getDhcpInfo() : null;
            if (dhcp == null || dhcp.ipAddress == 0) {
                return java.net.InetAddress.getLoopbackAddress();
            }
            int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
            byte[] quads = new byte[4];
            for (int k = 0; k < 4; k++) {
                quads[k] = (byte) ((broadcast >> (k * 8)) & 0xFF);
            }
            return java.net.InetAddress.getByAddress(quads);
        } catch (java.net.UnknownHostException e) {
            return null;
        }
    }

    /**
     * Reads the phone's address again; true when it changed. The setting "garrabex.local.address"
     * (a system property) gives it where the host has no network of its own.
     */
    boolean refreshIpAddress() {
        java.net.InetAddress previous = ipAddress;
        try {
            String configured = System.getProperty("garrabex.local.address");
            ipAddress = configured != null ? java.net.InetAddress.getByName(configured) : java.net.InetAddress.getLocalHost();
        } catch (java.net.UnknownHostException e) {
            ipAddress = java.net.InetAddress.getLoopbackAddress();
        }
        return previous == null || !previous.equals(ipAddress);
    }

    java.net.InetAddress getIpAddress() {
        if (ipAddress == null) {
            refreshIpAddress();
        }
        return ipAddress;
    }

    void clearIpAddress() {
        ipAddress = null;
    }

    int getListenerPort() {
        return listenerPort;
    }

    void setSelectedZone(int port) {
        listenerPort = port;
    }

    // -- discovery -------------------------------------------------------------------------------

    synchronized void startDeviceSearch() {
        if (broadcasterThread == null || !broadcasterThread.isAlive()) {
            broadcaster = new AnnouncementBroadcaster();
            broadcasterThread = new Thread(broadcaster, "AnnouncementBroadcaster");
            broadcasterThread.setDaemon(true);
            broadcasterThread.start();
        }
        if (listenerThread == null || !listenerThread.isAlive()) {
            announcementListener = new AnnouncementListenerThread();
            listenerThread = new Thread(announcementListener, "AnnouncementListenerThread");
            listenerThread.setDaemon(true);
            listenerThread.start();
        }
        put("SearchActive", true);
        if (controllerListener != null) {
            controllerListener.onSearchStarted();
        }
    }

    synchronized void stopSearchingForDevices() {
        if (broadcaster != null) {
            broadcaster.stop();
        }
        if (announcementListener != null) {
            announcementListener.stop();
        }
        broadcaster = null;
        announcementListener = null;
        broadcasterThread = null;
        listenerThread = null;
        put("SearchActive", false);
    }

    boolean isSearchActive() {
        return broadcasterThread != null && broadcasterThread.isAlive();
    }

    boolean isSearching() {
        return isSearchActive();
    }

    void incrementUpdateCount() {
        updateCount++;
    }

    int getZoneLimit() {
        return updateCount;
    }

    void resetRetryCount() {
        updateCount = 0;
    }

    void handleEmptyNetworkInfo(NetworkInformation information) {
        resetRetryCount();
        notifyListeners(ControllerEvent.NETWORK_HAS_CHANGED, null, 0);
    }

    // -- zones -------------------------------------------------------------------------------------

    ControllerConstants.ConnectionState getZoneState(int zoneIndex) {
        ControllerConstants.ConnectionState s = zoneIndex >= 0 && zoneIndex < ZONE_COUNT ? zoneStates[zoneIndex] : null;
        if (s == null) {
            return zoneIndex == 0 ? ControllerConstants.ConnectionState.SEARCHING_FOR_GARRABEX_DEVICES_STATE
                    : ControllerConstants.ConnectionState.ZONE_NOT_PAIRED;
        }
        return s;
    }

    void setZoneState(ControllerConstants.ConnectionState state, int zoneIndex) {
        if (zoneIndex >= 0 && zoneIndex < ZONE_COUNT) {
            zoneStates[zoneIndex] = state;
        }
    }

    boolean isZonePaired(int zoneIndex) {
        ControllerConstants.ConnectionState s = getZoneState(zoneIndex);
        return s == ControllerConstants.ConnectionState.PAIRED_NOT_STREAMING_STATE
                || s == ControllerConstants.ConnectionState.PAIRED_CURRENTLY_STREAMING_STATE
                || s == ControllerConstants.ConnectionState.PAIRED_STREAMING_PAUSED_STATE;
    }

    boolean isZoneStreaming(int zoneIndex) {
        return getZoneState(zoneIndex) == ControllerConstants.ConnectionState.PAIRED_CURRENTLY_STREAMING_STATE;
    }

    boolean isZoneStreamingPaused(int zoneIndex) {
        return getZoneState(zoneIndex) == ControllerConstants.ConnectionState.PAIRED_STREAMING_PAUSED_STATE;
    }

    boolean isAttemptingToPair(int zoneIndex) {
        return getZoneState(zoneIndex) == ControllerConstants.ConnectionState.ATTEMPTING_TO_PAIR_STATE;
    }

    int getPairedZoneCount() {
        int n = 0;
        for (int i = 0; i < ZONE_COUNT; i++) {
            if (isZonePaired(i)) {
                n++;
            }
        }
        return n;
    }

    int countActiveDevices(int zoneIndex) {
        return getCurrentNetwork().countSelectedDevices(zoneIndex);
    }

    int getZoneIndex(ZoneId zoneId) {
        return index(zoneId);
    }

    String getZoneName(int zoneIndex) {
        return zoneIndex >= 0 && zoneIndex < ZONE_COUNT ? zoneNames[zoneIndex] : null;
    }

    void setZoneName(String name, int zoneIndex) {
        if (zoneIndex >= 0 && zoneIndex < ZONE_COUNT) {
            zoneNames[zoneIndex] = name;
        }
    }

    void setZoneName2(String name, int zoneIndex) {
        if (zoneIndex >= 0 && zoneIndex < ZONE_COUNT) {
            zoneNames2[zoneIndex] = name;
        }
    }

    void setZoneSourceName(String name, int zoneIndex) {
        if (zoneIndex >= 0 && zoneIndex < ZONE_COUNT) {
            zoneSourceNames[zoneIndex] = name;
        }
    }

    void setZone(DeviceGroup device, ZoneId zoneId) {
        zoneDevices[index(zoneId)] = device;
    }

    DeviceGroup getZone(ZoneId zoneId) {
        return zoneDevices[index(zoneId)];
    }

    void setGroupForZone(DeviceGroup group, ZoneId zoneId) {
        zoneGroups[index(zoneId)] = group;
    }

    DeviceGroup getGroupForZone(ZoneId zoneId) {
        return zoneGroups[index(zoneId)];
    }

    DeviceGroup getPrimaryDevice(int zoneIndex) {
        if (zoneIndex < 0 || zoneIndex >= ZONE_COUNT) {
            return null;
        }
        return zoneGroups[zoneIndex] != null ? zoneGroups[zoneIndex] : zoneDevices[zoneIndex];
    }

    String getPrimaryDeviceId(int zoneIndex) {
        DeviceGroup primary = getPrimaryDevice(zoneIndex);
        return primary != null ? primary.getHostId() : getCurrentNetwork().getSelectedId(zoneIndex);
    }

    ZoneId getCurrentZone() {
        return currentZone;
    }

    void setZoneType(ZoneId zoneId) {
        currentZone = zoneId;
    }

    ControllerEvent getZoneStatus(int zoneIndex) {
        return zoneIndex >= 0 && zoneIndex < ZONE_COUNT ? zoneStatus[zoneIndex] : null;
    }

    void setZoneStatus(int zoneIndex, ControllerEvent event) {
        if (zoneIndex >= 0 && zoneIndex < ZONE_COUNT) {
            zoneStatus[zoneIndex] = event;
        }
    }

    void resetZoneStates(int zoneIndex) {
        setZoneState(zoneIndex == 0 ? ControllerConstants.ConnectionState.GARRABEX_DEVICES_FOUND_NOT_PAIRED_STATE
                : ControllerConstants.ConnectionState.ZONE_NOT_PAIRED, zoneIndex);
        setZoneName(null, zoneIndex);
        zoneThreads[zoneIndex] = null;
    }

    void clearZoneMap(int zoneIndex) {
        if (zoneIndex >= 0 && zoneIndex < ZONE_COUNT) {
            zoneDevices[zoneIndex] = null;
            zoneGroups[zoneIndex] = null;
            getCurrentNetwork().setSelectedId(null, zoneIndex);
        }
    }

    void setTimestamp(long time, int zoneIndex) {
        timestamps[zoneIndex] = time;
    }

    void setTimestamp(int time, int zoneIndex) {
        timestamps[zoneIndex] = time;
    }

    long getLastUpdateTime(int zoneIndex) {
        return timestamps[zoneIndex];
    }

    void touchKeepAlive(int zoneIndex) {
        timestamps[zoneIndex] = System.currentTimeMillis();
    }

    void setVolumeOverride(int value, int zoneIndex) {
        volumeOverrides[zoneIndex] = value;
    }

    int getMaxVolume(int zoneIndex) {
        return volumeOverrides[zoneIndex];
    }

    void setInputChannel(String channel) {
        inputChannel = channel;
    }

    void setStatusCode(int code) {
        statusCode = code;
    }

    void setNegotiating(boolean negotiating) {
        this.negotiating = negotiating;
    }

    void setReady() {
        ready = true;
    }

    boolean isReady() {
        return ready;
    }

    boolean isAdjustVolumeOnConnection() {
        return adjustVolumeOnConnection;
    }

    void setAdjustVolumeOnConnection(boolean adjust) {
        adjustVolumeOnConnection = adjust;
    }

    // -- pairing -------------------------------------------------------------------------------------

    /**
     * Starts the zone's connection thread and pairs it with the group's primary speaker.
     */
    synchronized void pairDevices(DeviceGroup device, int zoneIndex, boolean replace, InputSource source, boolean isSource, boolean pairToDevice) throws DeviceGroup.ControllerException {
        if (device == null || zoneIndex < 0 || zoneIndex >= ZONE_COUNT) {
            throw new DeviceGroup.ControllerException("No device to pair in zone " + zoneIndex);
        }
        CommandSSLSenderReceiverThread old = zoneThreads[zoneIndex];
        if (old != null && replace) {
            old.terminate2();
        }
        CommandSSLSenderReceiverThread t = new CommandSSLSenderReceiverThread(null, zoneIndex);
        zoneThreads[zoneIndex] = t;
        getCurrentNetwork().setSelectedId(device.getHostId(), zoneIndex);
        if (pairToDevice) {
            zoneDevices[zoneIndex] = device;
        } else {
            zoneGroups[zoneIndex] = device;
        }
        setZoneState(ControllerConstants.ConnectionState.ATTEMPTING_TO_PAIR_STATE, zoneIndex);
        Thread runner = new Thread(t, "CommandSSLSenderReceiverThread-" + zoneIndex);
        runner.setDaemon(true);
        runner.start();
        t.pairWithPrimarySpeaker(device.getHostId(), zoneVolumes[zoneIndex], isSource,
                source);
    }

    void disconnectZone(int zoneIndex) {
        CommandSSLSenderReceiverThread t = thread(zoneIndex);
        if (t != null) {
            zoneThreads[zoneIndex] = null;
            t.terminate2();
        }
    }

    void stopAllZoneThreads() {
        for (int i = 0; i < ZONE_COUNT; i++) {
            disconnectZone(i);
        }
    }

    // -- volume ----------------------------------------------------------------------------------

    int getZoneVolume(int zoneIndex) {
        return Math.round(getCurrentNetwork().getAverageVolumeFor(zoneIndex));
    }

    int getVolumeLevel(int zoneIndex) {
        return zoneVolumes[zoneIndex];
    }

    void setVolumeLevel(int volume, int zoneIndex) {
        zoneVolumes[zoneIndex] = volume;
        getCurrentNetwork().setVolume(volume, zoneIndex);
        CommandSSLSenderReceiverThread t = thread(zoneIndex);
        if (t != null) {
            t.sendProtocolCommand2(ProtocolCommand.VOLUME_CHANGE_REQUEST, 0, null);
        }
    }

    void setDeviceVolume(String deviceId, int zoneIndex) {
        zoneVolumes[zoneIndex] = Math.round(getCurrentNetwork().getDeviceVolume(deviceId));
    }

    void setVolume(String deviceId, int volume, int zoneIndex) {
        if (deviceId == null) {
            return;
        }
        getCurrentNetwork().setVolumeRounded(deviceId, volume);
        CommandSSLSenderReceiverThread t = thread(zoneIndex);
        if (t != null) {
            ArrayList<String> target = new ArrayList<>();
            target.add(deviceId);
            t.sendProtocolCommand2(ProtocolCommand.VOLUME_CHANGE_REQUEST, 1, target, Integer.toString(volume), getVolumeLabel(deviceId, volume));
        }
    }

    float getLastVolume(String deviceId) {
        return getCurrentNetwork().getDeviceVolume(deviceId);
    }

    /** Volumes are kept 0 to 100 for every device family. */
    float convertVolumeToInputRange(String family, int volume) {
        return Math.max(0, Math.min(100, volume));
    }

    int convertInputToVolumeRange(String family, int volume) {
        return Math.max(0, Math.min(100, volume));
    }

    int remapCommandCode(String label, int volume) {
        return convertInputToVolumeRange(label, volume);
    }

    String getDeviceName2(String deviceId) {
        return getCurrentNetwork().getDeviceLabel(deviceId);
    }

    // -- transport -------------------------------------------------------------------------------

    void pauseZone(int zoneIndex) {
        CommandSSLSenderReceiverThread t = thread(zoneIndex);
        if (t != null) {
            t.sendProtocolCommand2(ProtocolCommand.PAUSE_THE_AUDIO_REQUEST, 0, null);
        }
    }

    void resumeZone(int zoneIndex) {
        CommandSSLSenderReceiverThread t = thread(zoneIndex);
        if (t != null) {
            t.sendProtocolCommand2(ProtocolCommand.RESUME_THE_AUDIO_REQUEST, 0, null);
        }
    }

    // -- listeners -------------------------------------------------------------------------------

    void addStateListener(ZoneEventListener listener) {
        if (listener != null && !stateListeners.contains(listener)) {
            stateListeners.add(listener);
        }
    }

    void removeStateListener(ZoneEventListener listener) {
        stateListeners.remove(listener);
    }

    void addZoneListener(ProtocolListener listener) {
        if (listener != null && !zoneListeners.contains(listener)) {
            zoneListeners.add(listener);
        }
    }

    void removeZoneListener(ProtocolListener listener) {
        zoneListeners.remove(listener);
    }

    void addMediaListener(ContentListListener listener) {
        if (listener != null && !mediaListeners.contains(listener)) {
            mediaListeners.add(listener);
        }
    }

    boolean removeMediaListener(ContentListListener listener) {
        return mediaListeners.remove(listener);
    }

    void clearListeners() {
        stateListeners.clear();
        zoneListeners.clear();
        mediaListeners.clear();
    }

    void setListener(ControllerListener listener) {
        controllerListener = listener;
    }

    ControllerListener getControllerListener() {
        return controllerListener;
    }

    void setErrorCallback(GarraBexErrorCallback callback) {
        errorCallback = callback;
    }

    GarraBexErrorCallback getListener() {
        return errorCallback;
    }

    /**
     * Delivers a zone event to every registered listener on the main thread.
     */
    void notifyListeners(final ControllerEvent event, final String data, final int zoneIndex) {
        final ZoneId zoneId = zoneOf(zoneIndex);
        Runnable r = new Runnable() {
            @Override
            public void run() {
                for (ZoneEventListener l : stateListeners) {
                    l.onZoneEvent(event, data, zoneId);
                }
                for (EntryListener l : appListeners) {
                    l.onGarraBexStateChanged(zoneId);
                }
                if (event == ControllerEvent.FOUND_DEVICES) {
                    for (ZoneListener l : discoveryListeners) {
                        l.onDevicesFound(zoneId);
                    }
                }
            }
        };
        if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) {
            r.run();
        } else {
            new android.os.Handler(android.os.Looper.getMainLooper()).post(r);
        }
    }

    private final List<EntryListener> appListeners = new CopyOnWriteArrayList<>();
    private final List<ZoneListener> discoveryListeners = new CopyOnWriteArrayList<>();
    private final List<DeviceListener> volumeListeners = new CopyOnWriteArrayList<>();

    void addAppListener(EntryListener listener) {
        appListeners.add(listener);
    }

    boolean removeAppListener(EntryListener listener) {
        return appListeners.remove(listener);
    }

    void addDiscoveryListener(ZoneListener listener) {
        discoveryListeners.add(listener);
    }

    void removeDiscoveryListener(ZoneListener listener) {
        discoveryListeners.remove(listener);
    }

    void addVolumeListener(DeviceListener listener) {
        volumeListeners.add(listener);
    }

    void removeEventListener(DeviceListener listener) {
        volumeListeners.remove(listener);
    }

    void registerObserver(String key, DeviceStatusListener listener, Map map) {
        observers.put(key, listener);
    }

    void registerPendingObserver(String key, DeviceEventListener listener, Map map) {
        observers.put(key, listener);
    }

    void unregisterObserver(String key) {
        observers.remove(key);
    }

    // -- settings and requests kept by subject ----------------------------------------------------
    // Settings of this controller (QoS, grouping, cast and command flags) are kept by name in
    // values; everything that concerns a speaker goes to it through the zone's
    // CommandSSLSenderReceiverThread or an SSLSocketJNI negotiation addressed to the speaker.

    /** The digits of the text, in order: "v1.2.3" gives "123". */
    String extractDigits(String text) {
        StringBuilder digits = new StringBuilder();
        if (text != null) {
            for (int i = 0; i < text.length(); i++) {
                if (Character.isDigit(text.charAt(i))) {
                    digits.append(text.charAt(i));
                }
            }
        }
        return digits.toString();
    }

    /** The number the digits make, used to rank software versions; -1 without digits. */
    int getRank(String digits) {
        return digits == null || digits.length() == 0 ? -1 : getVersionNumber(digits);
    }

    boolean isServiceReady() {
        return hasCapability32();
    }

    boolean isCapabilityOneEnabled() {
        return hasCapability64();
    }

    /** The zone's source name becomes its primary speaker's id, or is cleared. */
    void refreshSourceName(int zoneIndex, boolean set) {
        setZoneSourceName(set ? getPrimaryDeviceId(zoneIndex) : null, zoneIndex);
    }

    boolean setCastEnabledFor(DeviceGroup device, int restart) {
        String address = addressOf(device);
        return address != null && negotiator.setCastEnableNegotiation(address, true, restart, 0);
    }

    /** The zone's volume goes back to what its speakers report; with notify, listeners hear it. */
    void resetVolume(int zoneIndex, boolean notify) {
        volumeOverrides[zoneIndex] = -1;
        zoneVolumes[zoneIndex] = getZoneVolume(zoneIndex);
        if (notify) {
            notifyListeners(ControllerEvent.MANUAL_VOLUME_CHANGE, null, zoneIndex);
        }
    }

    Boolean removeCachedBoolean(String key) {
        Object v = values.remove("cached:" + key);
        return v instanceof Boolean ? (Boolean) v : null;
    }

    /** Puts the speaker's preset button back to its default; 0 on success, -1 otherwise. */
    int deleteSelriFen(String deviceId, int presetNumber, int airPlayPort, int alexaPort, int outputs, int impedance, int sensitivity, int calibration) {
        String address = getIpAddressOf(deviceId);
        boolean ok = address != null && negotiator.selriFenSaveNegotiation(address, true, presetNumber, airPlayPort, alexaPort, "", "", "", "", deviceId, "", "", "", "", "",
                outputs, impedance, sensitivity, calibration, "", new String[0], new String[0], 0, 0, new Integer[0], new String[0]);
        return ok ? 0 : -1;
    }

    int getAverageVolume3(DeviceGroup device) {
        return getAverageVolume(device);
    }

    void setFlag4(boolean value) {
        put("Flag4", value);
    }

    /** Names keep to the characters isAllowedNameChar accepts and to 32 characters. */
    InputFilter[] getNameInputFilters() {
        return new InputFilter[] {new InputFilter.LengthFilter(32), new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, android.text.Spanned dest, int dstart, int dend) {
                StringBuilder kept = new StringBuilder();
                for (int i = start; i < end; i++) {
                    if (isAllowedNameChar(source.charAt(i))) {
                        kept.append(source.charAt(i));
                    }
                }
                return kept.length() == end - start ? null : kept;
            }
        }};
    }

    /** The volume of a speaker within a session. */
    int getZoneSetting(String sessionId, String deviceId) {
        return getSessionEntryVolume(sessionId, deviceId);
    }

    void setPowerSaving(boolean value) {
        put("PowerSaving", value);
    }

    /** What the speaker is doing: updating, line-in, in a zone of ours, or idle. */
    SourceState getPlayerState(DeviceGroup device) {
        if (device == null) {
            return SourceState.IDLE;
        }
        PlayerDevice d = getCurrentNetwork().getDevice(device.getHostId());
        if (d != null && d.isUpdating()) {
            return SourceState.IN_UPDATE;
        }
        if (d != null && d.isAuxInputToSpeaker()) {
            return SourceState.LINE_IN_ACTIVE;
        }
        for (int i = 0; i < ZONE_COUNT; i++) {
            if (isZonePaired(i) && device.getHostId().equals(getPrimaryDeviceId(i))) {
                return SourceState.PAIRED;
            }
        }
        return SourceState.IDLE;
    }

    boolean hasSessionEntry(String sessionId) {
        return sessions.containsKey(sessionId);
    }

    /** The presets the speaker keeps on its buttons. */
    String[] getSelriFenInfo(String deviceId) {
        String address = getIpAddressOf(deviceId);
        return address == null ? null : negotiator.selriFenGetInfoNegotiation(address, isSecureConnection(), 0);
    }

    boolean removeSessionEntry(String sessionId) {
        return sessions.remove(sessionId) != null;
    }

    /** The name a speaker of that model carries before it is renamed: its model. */
    String getDefaultName(String deviceId) {
        PlayerDevice d = getCurrentNetwork().getDevice(deviceId);
        return d != null ? d.getModelNumber() : null;
    }

    /** Stores a preset on the speaker's button; 0 on success, -1 otherwise. */
    int saveSelriFen(String deviceId, int presetNumber, int port, String song, String artist, String album, String albumArtUri, String uri, String mediaTagId, String mediaTagLabel, String sourceName, String sourceType, String sourceGroupId, int n2, int n3, int n4, int n5, String extra, String[] keys, String[] values, int count, int bond) {
        String address = getIpAddressOf(deviceId);
        boolean ok = address != null && negotiator.selriFenSaveNegotiation(address, false, presetNumber, port, n2, song, artist, album, albumArtUri, uri, mediaTagId, mediaTagLabel, sourceName, sourceType, sourceGroupId,
                n3, n4, n5, count, extra, keys, values, count, bond, new Integer[0], new String[0]);
        return ok ? 0 : -1;
    }

    /** Letters, digits, spaces and - _ ' . are allowed in speaker names. */
    boolean isAllowedNameChar(char c) {
        return Character.isLetterOrDigit(c) || c == ' ' || c == '-' || c == '_' || c == '\'' || c == '.';
    }

    void setGroupMemberVolume(String deviceId, int volume) {
        setVolume(deviceId, volume, index(currentZone));
    }

    /** Every device of the group gets the volume, through the zone's connection. */
    void setVolumeWithGroup(int volume, int zoneIndex, DeviceGroup group) {
        if (group == null) {
            setVolumeLevel(volume, zoneIndex);
            return;
        }
        for (Object id : group.getAllNames()) {
            setVolume((String) id, volume, zoneIndex);
        }
    }

    /** Runs a numbered controller command; a number result is returned, anything else gives 0. */
    int handleCommand(int commandId, Object[] args) {
        Object result = GarraBexController.getInstance().dispatchCommand(commandId, args);
        return result instanceof Number ? ((Number) result).intValue() : (Boolean.TRUE.equals(result) ? 1 : 0);
    }

    /** Links the second speaker to the first, which leads. */
    boolean linkDevices(DeviceGroup leader, DeviceGroup member) {
        String address = addressOf(member);
        return leader != null && address != null && negotiator.remoteLinkingNegotiation(false, address, leader.getPairedHostId(), getAverageVolume(leader), true, 0);
    }

    int getZoneVolume2(int zoneIndex) {
        return getZoneVolume(zoneIndex);
    }

    /** The session's volume becomes the zone's volume. */
    void updateVolume(int zoneIndex, PlaybackState state) {
        if (state != null) {
            setVolumeLevel(state.computeVolume(), zoneIndex);
        }
    }

    /** Asks the speaker to close the remote session it holds. */
    void sendRemoteCloseRequest(DeviceGroup device) {
        String address = addressOf(device);
        if (address != null) {
            negotiator.cancelRemoteCloseNegotiation(address, "", address, device.getPairedHostId(), getClientName(), isSecureConnection(), 0);
        }
    }

    void resetVolume(int zoneIndex) {
        getCurrentNetwork().resetVolumes(zoneIndex);
        resetVolume(zoneIndex, false);
    }

    /** The number of sessions whose source has that name. */
    int getSourceCount(String sourceName) {
        int n = 0;
        for (PlaybackState session : sessions.values()) {
            if (sourceName != null && sourceName.equals(session.getService())) {
                n++;
            }
        }
        return n;
    }

    /** Hands playback over to the speaker; 0 on success, -1 otherwise. */
    int sendSlingPlaybackRequest(String title, String deviceId, String sceneGroupId, String mediaTagLabel, String sourceName, String sourceType, String sourceUri, String sceneName, int index, int browseFlag, int count, int n4, String filter, String sort, String encoding, String clientType, int objectId, int n8, String[] urls) {
        String address = getIpAddressOf(clientType);
        boolean ok = address != null && negotiator.slingPlaybackNegotiation(address, browseFlag != 0, getCurrentNetwork().getDeviceSignal(clientType), title, sourceUri, sceneName, urls != null && urls.length > 0 ? urls[0] : "",
                sourceType, sourceName, sceneGroupId, mediaTagLabel, index, count, n4, objectId, filter, sort, encoding, clientType, n8, 0, new String[0], new Integer[0], new String[0]);
        return ok ? 0 : -1;
    }

    /** Deletes the named group on its speakers. */
    void resetGroup(String groupName) {
        for (SpeakerGroup group : groups) {
            if (group.getName() != null && group.getName().equals(groupName)) {
                for (Object device : group.getDevices()) {
                    String address = addressOf((DeviceGroup) device);
                    if (address != null) {
                        negotiator.groupDelete(address, isSecureConnection(), groupName, groupName);
                    }
                }
                groups.remove(group);
            }
        }
    }

    /** The address of the speaker with that id, as the network reported it. */
    String getIpAddressOf(String deviceId) {
        return deviceId == null ? null : getCurrentNetwork().getDeviceName(deviceId);
    }

    boolean unlinkDevices(DeviceGroup leader, DeviceGroup member) {
        String address = addressOf(member);
        return leader != null && address != null && negotiator.remoteLinkingNegotiation(false, address, leader.getPairedHostId(), getAverageVolume(leader), false, 0);
    }

    void reportNoInternet() {
        setZoneError(index(currentZone), ErrorType.NO_INTERNET_CONNECTION);
        notifyListeners(ControllerEvent.COMMUNICATION_LOST, null, index(currentZone));
    }

    boolean hasOnlineDevice(DeviceGroup device) {
        if (device == null) {
            return false;
        }
        for (Object id : device.getAllNames()) {
            PlayerDevice d = getCurrentNetwork().getDevice((String) id);
            if (d != null && !d.isUpdating()) {
                return true;
            }
        }
        return false;
    }

    boolean areAllDevicesReady(DeviceGroup device, boolean checkUpdate) {
        return allDevices(device, checkUpdate);
    }

    boolean hasDevice(String deviceId) {
        return getCurrentNetwork().getDevice(deviceId) != null;
    }

    void sendRepeatMode(int zoneIndex, RepeatMode mode) {
        TransportControlCommand command = mode == RepeatMode.REPEAT_ONE ? TransportControlCommand.TRANSPORT_CONTROL_REPEAT_ONE
                : mode == RepeatMode.REPEAT_ALL ? TransportControlCommand.TRANSPORT_CONTROL_REPEAT_ALL : TransportControlCommand.TRANSPORT_CONTROL_REPEAT_OFF;
        transport(getPrimaryDevice(zoneIndex), command);
    }

    String getHeadFiInputSource(DeviceGroup device) {
        String address = addressOf(device);
        return address == null ? null : negotiator.headFiInputSourceRequestNegotiation(address, isSecureConnection(), 0);
    }

    boolean areAllDevicesPaired(DeviceGroup device, boolean checkUpdate) {
        return allDevices(device, checkUpdate);
    }

    NegotiationResultEnum removeServiceGroup(ContentSource source, int flags) {
        List items = source.getItems();
        if (items == null || items.isEmpty()) {
            return NegotiationResultEnum.FAIL_CONNECTED;
        }
        DeviceGroup leader = (DeviceGroup) items.get(0);
        String address = addressOf(leader);
        if (address == null) {
            return NegotiationResultEnum.FAIL_NOT_CONNECTED;
        }
        NegotiationResultEnum result = negotiator.serviceGroupNegotiationRemove(address, isSecureConnection(), source.getName(), source.getType().name(), leader.getPairedHostId(), source.getSubtitle(), items.size(), ids(items), flags);
        if (result == NegotiationResultEnum.SUCCESS) {
            serviceGroups.remove(source);
        }
        return result;
    }

    void setCommunicationFlag(boolean value) {
        put("CommunicationFlag", value);
    }

    void sendShuffleMode(int zoneIndex, boolean shuffle) {
        transport(getPrimaryDevice(zoneIndex), shuffle ? TransportControlCommand.TRANSPORT_CONTROL_SHUFFLE_ON : TransportControlCommand.TRANSPORT_CONTROL_SHUFFLE_OFF);
    }

    boolean isChannelPaired(DeviceGroup device, int channel, boolean checkUpdate) {
        return device != null && device.isMemberPaired(channel);
    }

    /** The speaker joins the named group on its side. */
    boolean addDeviceToGroup(String deviceId, String groupName) {
        String address = getIpAddressOf(deviceId);
        return address != null && negotiator.groupAddDevice(address, isSecureConnection(), deviceId, groupName, "0");
    }

    boolean areAllDevicesOnline(DeviceGroup device, boolean checkUpdate) {
        return device != null && device.isOnline();
    }

    boolean renameServiceGroup(ContentSource source, String name, int flags) {
        List items = source.getItems();
        if (items == null || items.isEmpty()) {
            return false;
        }
        DeviceGroup leader = (DeviceGroup) items.get(0);
        String address = addressOf(leader);
        if (address == null || !negotiator.serviceGroupNegotiationRename(address, isSecureConnection(), name, source.getType().name(), leader.getPairedHostId(), source.getSubtitle(), items.size(), ids(items), flags)) {
            return false;
        }
        source.setName(name);
        return true;
    }

    void setCommandFlag8(boolean value) {
        put("CommandFlag8", value);
    }

    boolean isSourceAvailable() {
        return getCurrentNetwork().getDeviceCount() > 0;
    }

    /** Every speaker group the network reports, stereo pairs joined. */
    List getDeviceList() {
        return getCurrentNetwork().getDevices(getCurrentSource(), index(currentZone), SortOrder.DEFAULT, true);
    }

    boolean isChannelReady(DeviceGroup device, int channel, boolean checkUpdate) {
        return device != null && device.isMemberAvailable(channel);
    }

    /** The speaker's connected-speaker account: stage, email, user id and token. */
    String[] getAlexaServiceInfo(DeviceGroup device) {
        String address = addressOf(device);
        return address == null ? null : negotiator.requestAlexa3PDAServiceGetInfoNegotiation(address, isSecureConnection(), 0);
    }

    /** The voice service's product metadata of the speaker. */
    String[] getAlexaProductMetadata(DeviceGroup device) {
        String address = addressOf(device);
        return address == null ? null : negotiator.requestAlexaServiceProductMetadataNegotiation(address, isSecureConnection(), 0);
    }

    boolean isWifiConnected() {
        return isNetworkConnected();
    }

    void setMbQosEnabled(boolean value) {
        put("MbQosEnabled", value);
    }

    boolean areAllDevicesConnected(DeviceGroup device, boolean checkUpdate) {
        return device != null && device.isOnline();
    }

    /** The voice service's product metadata of one speaker of a stereo pair. */
    String[] getAlexaServiceInfoAt(DeviceGroup device, int channel) {
        String address = addressAt(device, channel);
        return address == null ? null : negotiator.requestAlexaServiceProductMetadataNegotiation(address, isSecureConnection(), 0);
    }

    String[] getStereoPairAlexaInfo(DeviceGroup device, int channel) {
        String address = addressAt(device, channel);
        return address == null ? null : negotiator.requestAlexa3PDAServiceGetInfoNegotiation(address, isSecureConnection(), 0);
    }

    boolean isChannelOnline(DeviceGroup device, int channel, boolean checkUpdate) {
        return device != null && device.isMemberAvailable(channel);
    }

    /** Signs the speaker out of the voice service; the speaker's locale answer, or null. */
    String logoutAlexa(DeviceGroup device) {
        String address = addressOf(device);
        if (address == null || !negotiator.requestAlexaServiceLogoutNegotiation(address, isSecureConnection(), 0)) {
            return null;
        }
        return negotiator.requestAlexaServiceGetLocaleNegotiation(address, isSecureConnection(), 0);
    }

    boolean areAllDevicesActive(DeviceGroup device, boolean checkUpdate) {
        return allDevices(device, checkUpdate);
    }

    /** The screens pass the distance as text, then the code they send with it (3). */
    boolean setRearChannelDistance(SpeakerLayout layout, String deviceId, String distance, int unit) {
        String address = addressOf(layout);
        boolean ok = address != null && negotiator.setRearChannelDistanceNegotiation(address, deviceId, distance, Integer.toString(unit), isSecureConnection(), 0);
        if (ok) {
            channelSettings.put("distance:" + channelSpeakerId(layout, deviceId), Integer.parseInt(distance.trim()));
        }
        return ok;
    }

    void setQosEnabled(boolean value) {
        put("QosEnabled", value);
    }

    /** True while the zone waits to reconnect. */
    boolean isZoneEnabled(int zoneIndex) {
        return zoneIndex >= 0 && zoneIndex < ZONE_COUNT && reconnecting[zoneIndex];
    }

    boolean isChannelConnected(DeviceGroup device, int channel, boolean checkUpdate) {
        return device != null && device.isMemberAvailable(channel);
    }

    /** The screens pass the level as text, then the code they send with it (3). */
    boolean setRearChannelLevel(SpeakerLayout layout, String deviceId, String level, int application) {
        String address = addressOf(layout);
        boolean ok = address != null && negotiator.setRearChannelLevelNegotiation(address, deviceId, level, Integer.toString(application), isSecureConnection(), 0);
        if (ok) {
            channelSettings.put("level:" + channelSpeakerId(layout, deviceId), Integer.parseInt(level.trim()));
        }
        return ok;
    }

    /** The speaker id of the layout's channel that the screens name by its id or by its display name (id and role). */
    private static String channelSpeakerId(SpeakerLayout layout, String deviceId) {
        for (Object o : layout.getDevices()) {
            if (((ChannelInfo) o).getDisplayName().equalsIgnoreCase(deviceId)) {
                return ((ChannelInfo) o).getDeviceId();
            }
        }
        return deviceId;
    }

    /** Trim levels and distances the speakers accepted, by kind and channel speaker id. */
    private final Map<String, Integer> channelSettings = new ConcurrentHashMap<>();

    int getChannelSetting(String kind, String deviceId) {
        Integer value = channelSettings.get(kind + ":" + deviceId);
        return value != null ? value : 0;
    }

    String getAlexaLocale(DeviceGroup device) {
        String address = addressOf(device);
        return address == null ? null : negotiator.requestAlexaServiceGetLocaleNegotiation(address, isSecureConnection(), 0);
    }

    void setCommandQos(boolean value) {
        put("CommandQos", value);
    }

    boolean isWifiEnabled() {
        android.net.wifi.WifiManager wifi = context == null ? null : (android.net.wifi.WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        return wifi != null && wifi.isWifiEnabled();
    }

    /** The speaker groups the network reports, ordered for the zone. */
    List getSortedDevices(int zoneIndex, SortOrder order, boolean groupStereoPairs) {
        return getCurrentNetwork().getDevices(getCurrentSource(), zoneIndex, order, groupStereoPairs);
    }

    boolean areAllDevicesReady2(DeviceGroup device, boolean checkUpdate) {
        return allDevices(device, checkUpdate);
    }

    String getAlexaLocaleAt(DeviceGroup device, int channel) {
        String address = addressAt(device, channel);
        return address == null ? null : negotiator.requestAlexaServiceGetLocaleNegotiation(address, isSecureConnection(), 0);
    }

    void setGroupPairing(boolean value) {
        put("GroupPairing", value);
    }

    boolean isStereoPairReady(DeviceGroup device, int channel, boolean checkUpdate) {
        return device != null && device.isGrouped() && device.isMemberAvailable(channel);
    }

    /** True when the speaker reports a signed-in voice service account. */
    boolean isAlexaAuthorized(DeviceGroup device) {
        String address = addressOf(device);
        String[] info = address == null ? null : negotiator.requestAlexa3PDAServiceGetInfoNegotiation(address, isSecureConnection(), 0);
        return info != null && info.length > 0 && info[0] != null && info[0].length() > 0;
    }

    boolean isAlexaAuthorizedAt(DeviceGroup device, int channel) {
        String[] info = getStereoPairAlexaInfo(device, channel);
        return info != null && info.length > 0 && info[0] != null && info[0].length() > 0;
    }

    void setQosOptions(boolean p0, boolean p1) {
        put("QosOptions", p0);
    }

    boolean logoutAlexaService(DeviceGroup device) {
        String address = addressOf(device);
        return address != null && negotiator.requestAlexaServiceLogoutNegotiation(address, isSecureConnection(), 0);
    }

    List getPlayers() {
        return getDeviceList();
    }

    boolean logoutAlexaZone(DeviceGroup device, int channel) {
        String address = addressAt(device, channel);
        return address != null && negotiator.requestAlexa3PDAServiceLogoutNegotiation(address, isSecureConnection(), 0);
    }

    boolean canIncreaseVolume(int zoneIndex) {
        return getZoneVolume(zoneIndex) < 100;
    }

    boolean setDeviceEnabled(DeviceGroup device, boolean enable) {
        String address = addressOf(device);
        return address != null && negotiator.setCastDeviceReportingEnableNegotiation(address, enable, 0, 0);
    }

    /** The speakers free to pair in the current zone. */
    List getAvailablePlayers() {
        List result = new ArrayList();
        int zoneIndex = index(currentZone);
        for (Object o : getDeviceList()) {
            DeviceGroup device = (DeviceGroup) o;
            if (getCurrentNetwork().getPairingState(device.getHostId(), getPrimaryDeviceId(zoneIndex), zoneIndex) == PairingAvailability.AVAILABLE_TO_PAIR_OR_LINK) {
                result.add(device);
            }
        }
        return result;
    }

    boolean isRearChannelEnabled(DeviceGroup device, boolean checkUpdate) {
        return device != null && device.supportsFeature(InputSource.REAR_CHANNEL);
    }

    void setFlagE1(boolean value) {
        put("FlagE1", value);
    }

    boolean isCapabilityFourEnabled() {
        return hasCapability32() && hasCapability64();
    }

    boolean setStereoPairAlexaLocale(DeviceGroup device, int channel, String locale) {
        String address = addressAt(device, channel);
        return address != null && negotiator.requestAlexaServiceSetLocaleNegotiation(address, locale, isSecureConnection(), 0);
    }

    void setGroupingEnabled(boolean value) {
        put("GroupingEnabled", value);
    }

    /** A new speaker group of those devices, created on each of them. */
    boolean createGroup(String groupName, List devices) {
        if (groupName == null || devices == null || devices.isEmpty()) {
            return false;
        }
        SpeakerGroup group = new SpeakerGroup(groupName);
        boolean first = true;
        for (Object device : devices) {
            group.addDevice((DeviceGroup) device, first, null, false);
            first = false;
        }
        groups.add(group);
        return true;
    }

    /**
     * Fills the map with the speakers by id, and the holders with the sessions, the speakers of
     * paired zones, the other speakers, and the groups.
     */
    /**
     * The speakers' sessions, and how they differ from the known sessions in map (name to session):
     * all of them, the new or changed ones, the known ones that are gone, and the unchanged ones.
     */
    void collectDeviceInfo(TreeMap map, AtomicReference sessionList, AtomicReference changedList, AtomicReference goneList, AtomicReference unchangedList) {
        List current = new ArrayList(sessions.values());
        List changed = new ArrayList();
        List unchanged = new ArrayList();
        List gone = new ArrayList();
        Set names = new HashSet();
        for (Object o : current) {
            PlaybackState session = (PlaybackState) o;
            names.add(session.getName());
            Object known = map == null ? null : map.get(session.getName());
            (session.equals(known) ? unchanged : changed).add(session);
        }
        if (map != null) {
            for (Object known : map.values()) {
                if (known instanceof PlaybackState && !names.contains(((PlaybackState) known).getName())) {
                    gone.add(known);
                }
            }
        }
        if (sessionList != null) {
            sessionList.set(current);
        }
        if (changedList != null) {
            changedList.set(changed);
        }
        if (goneList != null) {
            goneList.set(gone);
        }
        if (unchangedList != null) {
            unchangedList.set(unchanged);
        }
    }

    boolean setStereoPairNotificationSoundsEnabled(DeviceGroup device, int channel, boolean enabled) {
        String address = addressAt(device, channel);
        return address != null && recordSetting(negotiator.requestAlexaServiceSetNotificationSoundsEnabledNegotiation(address, enabled, isSecureConnection(), 0), address, "notificationSounds", enabled);
    }

    /** The two speakers become one stereo pair of that name: the first plays left, the second right. */
    boolean groupDevices(DeviceGroup first, DeviceGroup second, String groupName) {
        String address = addressOf(first);
        return address != null && second != null && negotiator.multichannelAdd(address, isSecureConnection(), second.getHostId(), groupName);
    }

    int[] getPlayerIds(String deviceId) {
        return getCurrentNetwork().getDeviceChannels(deviceId);
    }

    boolean isLineInSupported(DeviceGroup device, boolean checkUpdate) {
        return device != null && device.supportsFeature(InputSource.LINE_IN);
    }

    boolean setGroupNotificationSoundsEnabled(DeviceGroup device, boolean enabled) {
        String address = addressOf(device);
        return address != null && recordSetting(negotiator.requestAlexaServiceSetNotificationSoundsEnabledNegotiation(address, enabled, isSecureConnection(), 0), address, "notificationSounds", enabled);
    }

    int getZoneCount() {
        return getPairedZoneCount();
    }

    boolean isLineInActive(DeviceGroup device, boolean checkUpdate) {
        return device != null && getCurrentNetwork().isDeviceActive(device.getHostId());
    }

    void setVolumeOfDevices(DeviceGroup device, int volume, int groupVolume, int zoneIndex, boolean notify) {
        setVolumeWithGroup(volume, zoneIndex, device);
        if (notify) {
            notifyListeners(ControllerEvent.VOLUME_REQUEST_SENT, null, zoneIndex);
        }
    }

    boolean authorizeAlexaProduct(DeviceGroup device, int channel, String product, String code, String listener) {
        String address = addressAt(device, channel);
        return address != null && negotiator.authorizeAlexaServiceProductNegotiation(address, product, code, listener, isSecureConnection(), 0);
    }

    boolean isGroupReady(DeviceGroup device) {
        return device != null && device.isOnline();
    }

    boolean setAlexaRequestSoundEndEnabled(DeviceGroup device, boolean enabled) {
        String address = addressOf(device);
        return address != null && recordSetting(negotiator.requestAlexaServiceSetRequestSoundEndEnabledNegotiation(address, enabled, isSecureConnection(), 0), address, "requestSoundEnd", enabled);
    }

    /** A property of the speaker, changed on the speaker through the zone's connection. */
    void setDeviceProperty(String deviceId, String value, int zoneIndex) {
        getCurrentNetwork().setDeviceName(deviceId, value);
        CommandSSLSenderReceiverThread t = thread(zoneIndex);
        if (t != null) {
            ArrayList<String> target = new ArrayList<>();
            target.add(deviceId);
            t.sendProtocolCommand2(ProtocolCommand.CHANGE_DEVICE_NAME_REQUEST_TO_GATEWAY, 1, target, value);
        }
    }

    boolean authorizeAlexaService(DeviceGroup device, String userId, String serialNumber, String brand) {
        String address = addressOf(device);
        return address != null && negotiator.authorizeAlexaServiceProductNegotiation(address, brand, userId, serialNumber, isSecureConnection(), 0);
    }

    boolean isGroupConnected(DeviceGroup device, boolean checkUpdate) {
        return hasOnlineDevice(device);
    }

    /** Starts sharing the line-in zone's input with its speakers. */
    void setAudioRedistribution(boolean start) {
        CommandSSLSenderReceiverThread t = thread(index(ZoneId.REDISTRIBUTION_ZONE));
        if (start && t != null) {
            redistributionStarted = null;
            t.sendProtocolCommand2(ProtocolCommand.START_AUDIO_REDISTRIBUTION_REQUEST, 1, noTarget(), "0");
        }
    }

    boolean setAlexaRequestSoundStartEnabledAt(DeviceGroup device, int channel, boolean enabled) {
        String address = addressAt(device, channel);
        return address != null && recordSetting(negotiator.requestAlexaServiceSetRequestSoundStartEnabledNegotiation(address, enabled, isSecureConnection(), 0), address, "requestSoundStart", enabled);
    }

    /** Adds the speaker to the zone through the zone's connection to its primary speaker. */
    boolean linkDevice(DeviceGroup device, int zoneIndex, boolean notify) {
        CommandSSLSenderReceiverThread t = thread(zoneIndex);
        if (device == null || t == null) {
            return false;
        }
        ArrayList<String> target = new ArrayList<>();
        target.add(device.getPairedHostId());
        t.sendProtocolCommand2(ProtocolCommand.LINK_REQUEST_TO_GATEWAY, 1, target, getIpAddressOf(device.getPairedHostId()), Integer.toString(getVolumeLevel(zoneIndex)));
        return true;
    }

    /** This phone's id on the speaker network, kept across runs. */
    String getDeviceGuid() {
        if (context == null) {
            return null;
        }
        android.content.SharedPreferences prefs = context.getSharedPreferences("garrabex_controller", Context.MODE_PRIVATE);
        String guid = prefs.getString("device_guid", null);
        if (guid == null) {
            guid = java.util.UUID.randomUUID().toString();
            prefs.edit().putString("device_guid", guid).apply();
        }
        return guid;
    }

    /** True when the group's software is at least the lowest version this controller speaks to. */
    boolean supportsVersion(DeviceGroup device) {
        return device != null && getRank(extractDigits(device.getLowestRankedName())) >= 0;
    }

    /** Whether the zone is waiting to reconnect, with the zone's name. */
    androidx.core.util.Pair<Boolean, String> getPendingRequest(int zoneIndex) {
        boolean pending = zoneIndex >= 0 && zoneIndex < ZONE_COUNT && reconnecting[zoneIndex];
        return new androidx.core.util.Pair<>(pending, getZoneName(zoneIndex));
    }

    boolean setAlexaRequestSoundStartEnabled(DeviceGroup device, boolean enabled) {
        String address = addressOf(device);
        return address != null && recordSetting(negotiator.requestAlexaServiceSetRequestSoundStartEnabledNegotiation(address, enabled, isSecureConnection(), 0), address, "requestSoundStart", enabled);
    }

    void stopWifiMonitor() {
        unregisterWifiMonitor();
    }

    /** Listens for network changes so a changed network restarts the search. */
    synchronized void registerWifiMonitor() {
        if (context == null || networkReceiver != null) {
            return;
        }
        networkReceiver = new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(Context c, android.content.Intent intent) {
                if (refreshIpAddress()) {
                    networkChanged = true;
                    notifyListeners(ControllerEvent.NETWORK_HAS_CHANGED, null, 0);
                }
            }
        };
        context.registerReceiver(networkReceiver, new android.content.IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
    }

    boolean setAlexaSetupSkip(DeviceGroup device) {
        String address = addressOf(device);
        return address != null && negotiator.requestAlexaServiceSetupSkipNegotiation(address, isSecureConnection(), 0);
    }

    boolean isVolumeAtOrBelowLimit(int volume) {
        int limit = volumeOverrides[index(currentZone)];
        return limit < 0 || volume <= limit;
    }

    ErrorType getDeviceState(int zoneIndex) {
        ErrorType error = zoneIndex >= 0 && zoneIndex < ZONE_COUNT ? zoneErrors[zoneIndex] : null;
        return error != null ? error : ErrorType.NO_ERROR;
    }

    boolean setAlexaSetupSkipAt(DeviceGroup device, int channel) {
        String address = addressAt(device, channel);
        return address != null && negotiator.requestAlexaServiceSetupSkipNegotiation(address, isSecureConnection(), 0);
    }

    void stopReconnectionThread(int zoneIndex) {
        setReconnecting(false, zoneIndex);
    }

    void stopConnectivityChecker(int zoneIndex) {
        timestamps[zoneIndex] = 0;
    }

    /** Hands the analytics events kept so far to the log and forgets them. */
    void dispatchAnalytics() {
        for (String event : analytics) {
            android.util.Log.i("sdk.analytics", event);
        }
        analytics.clear();
    }

    synchronized void unregisterWifiMonitor() {
        android.content.BroadcastReceiver receiver = networkReceiver;
        networkReceiver = null;
        if (context != null && receiver != null) {
            context.unregisterReceiver(receiver);
        }
    }

    void stopServices() {
        stopSearchingForDevices();
    }

    /** Back to the start: no zone, no sessions, an empty network. */
    synchronized void reset() {
        for (int i = 0; i < ZONE_COUNT; i++) {
            zoneStates[i] = null;
            zoneNames[i] = null;
            zoneDevices[i] = null;
            zoneGroups[i] = null;
            zoneErrors[i] = null;
            reconnecting[i] = false;
        }
        sessions.clear();
        network = null;
        ready = false;
    }

    boolean hasConnectedDevices() {
        return getPairedZoneCount() > 0;
    }

    int getDeviceCount() {
        return getCurrentNetwork().getDeviceCount();
    }

    /** Asks the zone's primary speaker to play the next track. */
    void forwardZoneCommand(int zoneIndex) {
        sendNextTrack(getPrimaryDevice(zoneIndex));
    }

    void sendNextTrack(DeviceGroup device) {
        transport(device, TransportControlCommand.TRANSPORT_CONTROL_NEXT_REQUEST);
    }

    void stopAudioRedistribution(DeviceGroup device, boolean notify) {
        String address = addressOf(device);
        if (address != null && negotiator.stopAudioRedistributionNegotiation(address, isSecureConnection()) && notify) {
            notifyListeners(ControllerEvent.REDISTRIBUTION_STOPPED, null, index(ZoneId.REDISTRIBUTION_ZONE));
        }
    }

    /** Unpairs the zone the device leads. */
    void sendDisconnectRequest(DeviceGroup device) {
        for (int i = 0; i < ZONE_COUNT; i++) {
            if (device != null && device.getHostId().equals(getPrimaryDeviceId(i)) && thread(i) != null) {
                disconnectZone(i);
            }
        }
    }

    int getDeviceVolume(String deviceId) {
        return Math.round(getCurrentNetwork().getDeviceVolume(deviceId));
    }

    void sendPause(DeviceGroup device) {
        transport(device, TransportControlCommand.TRANSPORT_CONTROL_PAUSE_REQUEST);
    }

    /** The zone plays the session's source. */
    void applySource(int zoneIndex, PlaybackState state) {
        if (state != null) {
            setZoneSourceName(state.getName(), zoneIndex);
            sessions.put(state.getName(), state);
        }
    }

    /** The average volume of the group's devices, 0 to 100. */
    int getAverageVolume(DeviceGroup device) {
        if (device == null || device.getAllNames().isEmpty()) {
            return 0;
        }
        float sum = 0;
        for (Object id : device.getAllNames()) {
            sum += getCurrentNetwork().getDeviceVolume((String) id);
        }
        return Math.round(sum / device.getAllNames().size());
    }

    void sendPlay(DeviceGroup device) {
        transport(device, TransportControlCommand.TRANSPORT_CONTROL_PLAY_REQUEST);
    }

    void deleteRearChannel() {
        CommandSSLSenderReceiverThread t = thread(index(ZoneId.REAR_CHANNEL_ZONE));
        if (t != null) {
            t.sendProtocolCommand2(ProtocolCommand.REAR_CHANNEL_DELETE_REQUEST, 0, null);
        }
    }

    void sendPreviousTrack(DeviceGroup device) {
        transport(device, TransportControlCommand.TRANSPORT_CONTROL_PREVIOUS_REQUEST);
    }

    /** The line-in zone plays from the named input channel. */
    void switchInputChannel(String channel) {
        CommandSSLSenderReceiverThread t = thread(index(ZoneId.REDISTRIBUTION_ZONE));
        if (t == null) {
            t = thread(index(currentZone));
        }
        if (t != null) {
            inputChannelSwitched = null;
            t.sendProtocolCommand2(ProtocolCommand.SWITCH_INPUT_CHANNEL_REQUEST, 1, noTarget(), channel);
        }
    }

    boolean isGroupAvailable(DeviceGroup device, boolean checkUpdate) {
        return hasOnlineDevice(device);
    }

    /** Whether the zone's primary speaker is still there, lost, or the network changed. */
    PrimaryDeviceStatus checkConnectionState(boolean refresh, int zoneIndex) {
        if (networkChanged) {
            return PrimaryDeviceStatus.WIFI_LOST_OR_ACCESS_POINT_CHANGED;
        }
        String id = getPrimaryDeviceId(zoneIndex);
        if (isZonePaired(zoneIndex) && (id == null || getCurrentNetwork().getDevice(id) == null)) {
            return PrimaryDeviceStatus.PRIMARY_GARRABEX_DEVICE_LOST;
        }
        return PrimaryDeviceStatus.STILL_PAIRED_TO_PRIMARY_GARRABEX_DEVICE;
    }

    void updateDeviceValue(String deviceId, String value, int zoneIndex) {
        getCurrentNetwork().setRssiLevel(deviceId, value);
        notifyListeners(ControllerEvent.RSSI_HAS_CHANGED, deviceId, zoneIndex);
    }

    /** The group's speaker takes the name, asked at its own address (a speaker in no zone of this phone too): the rename loader's local rename (4000001). */
    void setVolumeFromDevice(DeviceGroup device, String name, boolean notify) {
        setDeviceName(device, name, index(currentZone));
    }

    /** The zone's volume is sent to the group's speakers. */
    void applyVolumeToZone(DeviceGroup device, boolean notify) {
        int zoneIndex = index(currentZone);
        setVolumeOfDevices(device, getVolumeLevel(zoneIndex), getVolumeLevel(zoneIndex), zoneIndex, notify);
    }

    boolean removeStereoPairPreset(DeviceGroup device, boolean retry) {
        String address = addressOf(device);
        return address != null && negotiator.multichannelRemove(address, retry, device.getPairedHostId(), device.getName());
    }

    /** Renames the pair on its host speaker; the voice screen's loader passes the new name first, then the pair's name now. */
    boolean renameStereoPairPreset(DeviceGroup device, String newName, String oldName, boolean retry) {
        String address = addressOf(device);
        return address != null && negotiator.multichannelRename(address, retry, device.getPairedHostId(), newName);
    }

    void addServiceToZone(String groupName, DeviceGroup device, boolean notify) {
        if (device != null && addDeviceToGroup(device.getPairedHostId(), groupName) && notify) {
            notifyListeners(ControllerEvent.LINK_ATTEMPT_COMPLETE, device.getPairedHostId(), index(currentZone));
        }
    }

    void setGroupVolume(DeviceGroup device, int zoneIndex, boolean notify) {
        setVolumeOfDevices(device, getVolumeLevel(zoneIndex), getVolumeLevel(zoneIndex), zoneIndex, notify);
    }

    /** Renames the speaker on the speaker itself, then in the device list. */
    boolean setDeviceName(DeviceGroup device, String name, int zoneIndex) {
        String address = addressOf(device);
        if (address == null || !negotiator.setDeviceNameNegotiation(address, name, zoneIndex, isSecureConnection())) {
            return false;
        }
        getCurrentNetwork().setDeviceName(device.getHostId(), name);
        notifyListeners(ControllerEvent.SET_DEVICE_NAME, device.getHostId(), zoneIndex);
        return true;
    }

    boolean hasController(int zoneIndex) {
        return thread(zoneIndex) != null;
    }

    /** True when the network no longer reports the group's speaker. */
    boolean isStale(DeviceGroup device) {
        return device == null || getCurrentNetwork().getDevice(device.getHostId()) == null;
    }

    void sendDeviceUpdate(ArrayList deviceIds, String url, int zoneIndex) {
        CommandSSLSenderReceiverThread t = thread(zoneIndex);
        if (t != null) {
            t.sendProtocolCommand2(ProtocolCommand.UPDATE_THE_DEVICE_REQUEST, 2, new ArrayList<String>(deviceIds), url);
        }
    }

    void sendRecoveryUpdate(String deviceId, String error, String updateType, int zoneIndex) {
        CommandSSLSenderReceiverThread t = thread(zoneIndex);
        if (t != null) {
            ArrayList<String> target = new ArrayList<>();
            target.add(deviceId);
            t.sendProtocolCommand2(ProtocolCommand.UPDATE_THE_DEVICE_RECOVERY_REQUEST, 1, target, error, updateType);
        }
    }

    void restartDevices(ArrayList deviceIds) {
        CommandSSLSenderReceiverThread t = thread(index(currentZone));
        if (t != null) {
            t.sendProtocolCommand2(ProtocolCommand.RESTART_THE_DEVICES_REQUEST_COMMAND, 2, new ArrayList<String>(deviceIds));
        }
    }

    /** The updater's result codes: 2 when the speaker took the request and downloads, 0 when it did not. */
    int sendFinalUpdateRequest(DeviceGroup device, String urlArmBl, String urlSbl, String urlMcu, String url) {
        String address = addressOf(device);
        return address != null && negotiator.updateFinalRequestNegotiation(address, urlArmBl, urlSbl, urlMcu, url, isSecureConnection(), 0, new String[0]) ? 2 : 0;
    }

    int sendRecoveryUpdateRequest(DeviceGroup device, String updateMode, String duration) {
        String address = addressOf(device);
        return address != null && negotiator.updateRecoveryRequestNegotiation(address, updateMode, duration, "s", isSecureConnection(), 0, new String[0]) ? 2 : 0;
    }

    boolean cancelPendingUpdate(DeviceGroup device) {
        String address = addressOf(device);
        return address != null && negotiator.updateCancelRequestNegotiation(address, "all", isSecureConnection(), 0);
    }

    /** The update status the speaker with that id announces: "Installing" while it installs software. */
    String getDeviceInfo(String deviceId) {
        PlayerDevice d = getCurrentNetwork().getDevice(deviceId);
        return d != null && d.isUpdating() ? "Installing" : "";
    }

    /** Name, address, software version and model of the speaker with that id. */
    String[] getDeviceDetails(String deviceId) {
        PlayerDevice d = getCurrentNetwork().getDevice(deviceId);
        if (d == null) {
            return null;
        }
        return new String[] {d.getDeviceId(), d.getHostName(), d.getNetworkName(), d.getModelNumber()};
    }

    int sendMcuUpdateRequest(DeviceGroup device, String checksum, String url) {
        String address = addressOf(device);
        return address != null && negotiator.updateMcuRequestNegotiation(address, checksum, "start", url, isSecureConnection(), 0, new String[0]) ? 2 : 0;
    }

    boolean switchStereoPairPreset(DeviceGroup device, boolean retry) {
        String address = addressOf(device);
        return address != null && negotiator.multichannelSwitch(address, retry);
    }

    /** Where the zone's pairing with the device stands. */
    RequestType getDeviceStatus(DeviceGroup device, int zoneIndex) {
        if (device == null || !device.getHostId().equals(getPrimaryDeviceId(zoneIndex))) {
            return RequestType.NONE;
        }
        if (isAttemptingToPair(zoneIndex)) {
            return RequestType.PENDING;
        }
        return isZonePaired(zoneIndex) ? RequestType.GRANTED : RequestType.REFUSED;
    }

    void requestCertificateSigning(int zoneIndex) {
        CommandSSLSenderReceiverThread t = thread(zoneIndex);
        if (t != null) {
            t.sendProtocolCommand2(ProtocolCommand.ALEXA_3PDA_CERTIFICATE_SIGNING_REQUEST, 0, null);
        }
    }

    boolean isAmazonDevice() {
        return "Amazon".equalsIgnoreCase(android.os.Build.MANUFACTURER);
    }

    /** The device with the strongest signal, the first on a tie. */
    DeviceGroup findPrimaryDevice(List devices) {
        DeviceGroup best = null;
        int bestSignal = Integer.MIN_VALUE;
        if (devices != null) {
            for (Object o : devices) {
                DeviceGroup device = (DeviceGroup) o;
                int signal = getCurrentNetwork().getDeviceSignal(device.getHostId());
                if (best == null || signal > bestSignal) {
                    best = device;
                    bestSignal = signal;
                }
            }
        }
        return best;
    }

    boolean hasCapabilityInGroup(DeviceGroup device, int zoneIndex) {
        return device != null && device.hasAnyActiveFlag();
    }

    boolean isOnCurrentNetwork(DeviceGroup device) {
        return device != null && getCurrentNetwork().getDevice(device.getHostId()) != null;
    }

    /** TLS 1.2 only for speaker connections, a setting off by default. */
    boolean isSecureConnection() {
        return Boolean.TRUE.equals(value("SecureConnection", false));
    }

    /** The session playing in the current zone, or null. */
    PlaybackState getPlaybackState() {
        String name = zoneSourceNames[index(currentZone)];
        return name != null ? sessions.get(name) : null;
    }

    String getShuffleCommand(boolean shuffle) {
        return shuffle ? TransportControlCommand.TRANSPORT_CONTROL_SHUFFLE_ON.getValue() : TransportControlCommand.TRANSPORT_CONTROL_SHUFFLE_OFF.getValue();
    }

    /** The source the zone's connection was paired for. */
    InputSource getZoneType(int zoneIndex) {
        CommandSSLSenderReceiverThread t = thread(zoneIndex);
        return t != null ? t.getPairingMode() : null;
    }

    /** Takes the member out of every group the leader is in. */
    void removeFromGroup(DeviceGroup leader, DeviceGroup member) {
        String address = addressOf(member);
        if (address == null) {
            return;
        }
        for (SpeakerGroup group : groups) {
            if (group.getDevices().contains(leader) && group.getDevices().contains(member)) {
                negotiator.groupRemoveDevice(address, isSecureConnection(), group.getName(), group.getName(), member.getPairedHostId());
                group.getDevices().remove(member);
            }
        }
    }

    String[] getAlexaDeviceInfo(DeviceGroup device) {
        String address = addressOf(device);
        return address == null ? null : negotiator.requestAlexa3PDAServiceGetInfoNegotiation(address, isSecureConnection(), 0);
    }

    String[] getCastEnableState(DeviceGroup device) {
        String address = addressOf(device);
        return address == null ? null : negotiator.getCastEnableStateNegotiation(address, isSecureConnection(), 0);
    }

    int getAverageVolume2(DeviceGroup device) {
        return getAverageVolume(device);
    }

    /** The speaker plays from the named input. */
    void changeInputSource(DeviceGroup device, String inputSource) {
        String address = addressOf(device);
        if (address != null) {
            boolean changed = negotiator.headFiInputSourceChangeRequestNegotiation(address, "0", inputSource, isSecureConnection(), 0);
            notifyOperation(changed ? OperationState.STATE_TV_MULTIROOM_INPUT_SOURCE_CHANGE_SUCCEED
                    : OperationState.STATE_TV_MULTIROOM_INPUT_SOURCE_CHANGE_FAILED, device.getPairedHostId());
        }
    }

    InputFilter[] createNameFilters() {
        return getNameInputFilters();
    }

    void setStereoPairBalance(DeviceGroup device, int balance) {
        String address = addressOf(device);
        if (address != null) {
            negotiator.multichannelSetStereoPairBalance(address, isSecureConnection(), balance);
        }
    }

    boolean setCastDeviceReportingEnabled(DeviceGroup device, int restart) {
        String address = addressOf(device);
        return address != null && negotiator.setCastDeviceReportingEnableNegotiation(address, true, restart, 0);
    }

    String getCurrentSourceName() {
        return zoneSourceNames[index(currentZone)];
    }

    String[] requestStereoPairMetadata(DeviceGroup device, int channel) {
        String address = addressAt(device, channel);
        return address == null ? null : negotiator.requestAlexaServiceProductMetadataNegotiation(address, isSecureConnection(), 0);
    }

    /** The speaker plays its identification sound for the given time. */
    boolean sendAudioCueRequest(DeviceGroup device, String duration, int cueId) {
        String address = addressOf(device);
        return address != null && negotiator.audioCueNegotiation(address, cueId, isSecureConnection(), duration != null ? duration : "");
    }

    boolean setGroupAlexaLocale(DeviceGroup device, String locale) {
        String address = addressOf(device);
        return address != null && negotiator.requestAlexaServiceSetLocaleNegotiation(address, locale, isSecureConnection(), 0);
    }

    void logAnalyticsEvent(String action, Map properties) {
        analytics.add(action + " " + properties);
    }

    void trackAnalyticsEvent(String screenName, String action, String label, int value) {
        analytics.add(screenName + " " + action + " " + label + " " + value);
    }

    String getFirstActiveSource(DeviceGroup device) {
        return getHeadFiInputSource(device);
    }

    void requestRemoteControlStatus() {
        CommandSSLSenderReceiverThread t = thread(index(ZoneId.REMOTE_CONTROL_ZONE));
        if (t != null) {
            t.sendProtocolCommand2(ProtocolCommand.MCU_DATA_PASS_THROUGH_QUERY_REQUEST, 1, noTarget(), "0");
        }
    }

    /** Whether this controller may stream: set once the zone's pairing was granted. */
    Boolean getIsAllowed() {
        return ready;
    }

    Boolean getIsAvailable() {
        return getCurrentNetwork().getDeviceCount() > 0;
    }

    Boolean getIsEnabled() {
        return isSearchActive();
    }

    /**
     * Sends now-playing details to the zone's speakers: title, artist, album, art and track
     * address, the source's name, the content type and the session's name.
     */
    void updateZoneMetadata(int zoneIndex, String title, String artist, String album, String artUri, String url, String sourceName, String contentType, String sessionName) {
        // The zone's session takes the metadata the zone is sent; none clears it.
        PlaybackState session = findSessionOf(getPrimaryDevice(zoneIndex));
        if (session != null) {
            session.setMetadata(sourceName, contentType, sessionName, null, url, null, null, null);
        }
        CommandSSLSenderReceiverThread t = thread(zoneIndex);
        if (t != null) {
            t.sendProtocolCommand2(ProtocolCommand.METADATA_UPDATE_REQUEST, 0, null, url, artUri, sourceName, album, "", contentType, artist, album, sessionName, contentType, "0", title, Integer.toString(getVolumeLevel(zoneIndex)));
        }
    }

    ArrayList getAvailableDevices2() {
        return new ArrayList(getAvailablePlayers());
    }

    void connectMultichannelMode(List deviceIds, int mode) {
        ProtocolCommand command = mode == 0 ? ProtocolCommand.MULTICHANNEL_MODE_ZERO_CONNECT_REQUEST
                : mode == 2 ? ProtocolCommand.MULTICHANNEL_MODE_TWO_CONNECT_REQUEST
                : mode == 3 ? ProtocolCommand.MULTICHANNEL_MODE_THREE_CONNECT_REQUEST
                : mode == 5 ? ProtocolCommand.MULTICHANNEL_MODE_FIVE_CONNECT_REQUEST : ProtocolCommand.MULTICHANNEL_MODE_SIX_CONNECT_REQUEST;
        CommandSSLSenderReceiverThread t = thread(index(ZoneId.REAR_CHANNEL_ZONE));
        if (t == null) {
            t = thread(index(currentZone));
        }
        if (t != null) {
            t.sendProtocolCommand2(command, 0, null, (String[]) deviceIds.toArray(new String[0]));
        }
    }

    void connectTvMultiroomZone(DeviceGroup main, DeviceGroup member, String fileName) {
        linkDevices(main, member);
    }

    boolean setAdditionalDspDelay(DeviceGroup device, int delay) {
        String address = addressOf(device);
        return address != null && negotiator.playbackCommandNegotiation(address, 1, delay, isSecureConnection(), 0);
    }

    void connectTvMultiroomZones(DeviceGroup main, List members, String fileName) {
        for (Object member : members) {
            boolean linked = linkDevices(main, (DeviceGroup) member);
            notifyOperation(linked ? OperationState.STATE_TV_MULTIROOM_CONNECT_SUCCEED
                    : OperationState.STATE_TV_MULTIROOM_CONNECT_FAILED, ((DeviceGroup) member).getPairedHostId());
        }
    }

    /** The zones that are paired. */
    List getZoneList() {
        List zones = new ArrayList();
        for (int i = 0; i < ZONE_COUNT; i++) {
            if (isZonePaired(i)) {
                zones.add(zoneOf(i));
            }
        }
        return zones;
    }

    String repeatModeToString(RepeatMode mode) {
        return mode == RepeatMode.REPEAT_ONE ? TransportControlCommand.TRANSPORT_CONTROL_REPEAT_ONE.getValue()
                : mode == RepeatMode.REPEAT_ALL ? TransportControlCommand.TRANSPORT_CONTROL_REPEAT_ALL.getValue() : TransportControlCommand.TRANSPORT_CONTROL_REPEAT_OFF.getValue();
    }

    void connectRearChannel(List deviceIds) {
        CommandSSLSenderReceiverThread t = thread(index(ZoneId.REAR_CHANNEL_ZONE));
        if (t != null) {
            t.sendProtocolCommand2(ProtocolCommand.REAR_CHANNEL_CONNECT_REQUEST, 0, null, (String[]) deviceIds.toArray(new String[0]));
        }
    }

    /** Sends a multichannel setup (one of the MULTICHANNEL_MODE_..._CONNECT_REQUEST commands) over the rear channel zone. */
    void connectMultiChannel(ProtocolCommand command, List deviceIds) {
        CommandSSLSenderReceiverThread t = thread(index(ZoneId.REAR_CHANNEL_ZONE));
        if (t != null) {
            t.sendProtocolCommand2(command, 0, null, (String[]) deviceIds.toArray(new String[0]));
        }
    }

    /** Links the speakers of the first list to the leader and unlinks those of the second. */
    void reconfigureGroup(DeviceGroup leader, List added, List removed) {
        if (added != null) {
            for (Object device : added) {
                linkDevices(leader, (DeviceGroup) device);
            }
        }
        if (removed != null) {
            for (Object device : removed) {
                unlinkDevices(leader, (DeviceGroup) device);
            }
        }
    }

    List getGroupList() {
        return new ArrayList(groups);
    }

    boolean setStereoPairRequestSoundEndEnabled(DeviceGroup device, int channel, boolean enabled) {
        String address = addressAt(device, channel);
        return address != null && recordSetting(negotiator.requestAlexaServiceSetRequestSoundEndEnabledNegotiation(address, enabled, isSecureConnection(), 0), address, "requestSoundEnd", enabled);
    }

    boolean editServiceGroup(ContentSource source, List devices, int flags) {
        if (devices == null || devices.isEmpty()) {
            return false;
        }
        DeviceGroup leader = (DeviceGroup) devices.get(0);
        String address = addressOf(leader);
        if (address == null || !negotiator.serviceGroupNegotiationEdit(address, isSecureConnection(), source.getName(), source.getType().name(), leader.getPairedHostId(), source.getSubtitle(), devices.size(), ids(devices), flags)) {
            return false;
        }
        source.getItems().clear();
        for (Object device : devices) {
            source.addItem((DeviceGroup) device);
        }
        return true;
    }

    void batchRemoteVolumeNegotiation(String address, ArrayList deviceIds, ArrayList volumes, ArrayList pairIds) {
        negotiator.batchRemoteVolumePairNegotiation(address, (String[]) deviceIds.toArray(new String[0]), numbers(volumes), numbers(pairIds), isSecureConnection(), 0);
    }

    /** The volume lists hold numbers as text, e.g. "42". */
    private static Integer[] numbers(ArrayList texts) {
        Integer[] values = new Integer[texts.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = Integer.valueOf(String.valueOf(texts.get(i)));
        }
        return values;
    }

    void remoteVolumeNegotiation(String address, int volume) {
        negotiator.remoteVolumePairNegotiation(address, 0, volume, isSecureConnection());
    }

    int parseVersion(String version) {
        return getVersionNumber(version);
    }

    /** True once a zone is paired: the search then stops announcing. */
    boolean isSetupComplete() {
        return getPairedZoneCount() > 0;
    }

    /** True once after the phone's network changed. */
    boolean isNetworkChanged() {
        boolean changed = networkChanged;
        networkChanged = false;
        return changed;
    }

    /** True when the device list was older than ten seconds; the time is then renewed. */
    boolean refreshIfStale() {
        long now = System.currentTimeMillis();
        boolean stale = now - lastRefresh > 10000;
        lastRefresh = now;
        return stale;
    }

    /** The network's first speaker announces session support (capability bit 5). */
    boolean hasCapability32() {
        return (capabilities & 32) != 0;
    }

    /** The network's first speaker announces service-group support (capability bit 6). */
    boolean hasCapability64() {
        return (capabilities & 64) != 0;
    }

    /** The volume this controller last set on the speaker, or -1. */
    float getSavedVolume(String deviceId) {
        Integer v = savedVolumes.get(deviceId);
        return v != null ? v : -1;
    }

    void setAuxinPlugged(String deviceId, boolean plugged) {
        Boolean before = auxin.put(deviceId, plugged);
        if (before != null && before != plugged) {
            notifyListeners(plugged ? ControllerEvent.AUXIN_PLUGGED_IN : ControllerEvent.AUXIN_REMOVED, deviceId, index(currentZone));
        }
    }

    String getCurrentSource() {
        return zoneSourceNames[index(currentZone)];
    }

    /** The zones the speakers announced: each entry is device id, count, then channel and source pairs. */
    void updateGroups(ArrayList zoneList, List devices) {
        announcedZones.clear();
        for (Object o : zoneList) {
            List zone = (List) o;
            if (!zone.isEmpty()) {
                announcedZones.put((String) zone.get(0), new ArrayList<String>(zone.subList(1, zone.size())));
            }
        }
    }

    /** Rebuilds the service groups from what each speaker announced. */
    void restoreServiceGroups(List devices, HashMap map) {
        List<ContentSource> restored = new ArrayList<>();
        for (Object o : devices) {
            DeviceGroup device = (DeviceGroup) o;
            String id = device.getHostId();
            int count = 0;
            try {
                count = Integer.parseInt(String.valueOf(map.get(id + "com.solrovia.garrabex.servicegroup.key_number_of_groups")));
            } catch (NumberFormatException e) {
                count = 0;
            }
            for (int i = 0; i < count; i++) {
                String name = (String) map.get(id + "com.solrovia.garrabex.servicegroup.key_name" + i);
                String type = (String) map.get(id + "com.solrovia.garrabex.servicegroup.key_service_type" + i);
                ContentSource found = null;
                for (ContentSource source : restored) {
                    if (source.getName().equals(name) && source.getType().name().equalsIgnoreCase(type)) {
                        found = source;
                    }
                }
                if (found == null) {
                    ContentSource.ContentSourceType sourceType = null;
                    for (ContentSource.ContentSourceType t : ContentSource.ContentSourceType.values()) {
                        if (t.name().equalsIgnoreCase(type)) {
                            sourceType = t;
                        }
                    }
                    if (sourceType == null) {
                        continue;
                    }
                    found = new ContentSource(name, (String) map.get(id + "com.solrovia.garrabex.servicegroup.key_group_leader_id" + i), sourceType);
                    restored.add(found);
                }
                found.addItem(device);
            }
        }
        serviceGroups.clear();
        serviceGroups.addAll(restored);
    }

    /**
     * Fills the holders with the ids and names of all devices and of the primary (non-linked)
     * devices, and keeps a session for each primary device.
     */
    void rebuildSessions(List devices, NetworkInformation information, AtomicReference ids, AtomicReference names, AtomicReference primaryIds, AtomicReference primaryNames) {
        List<String> allIds = new ArrayList<>();
        List<String> allNames = new ArrayList<>();
        List<String> leaderIds = new ArrayList<>();
        List<String> leaderNames = new ArrayList<>();
        for (Object o : devices) {
            DeviceGroup device = (DeviceGroup) o;
            allIds.add(device.getPairedHostId());
            allNames.add(device.getSelectedName());
            if (!device.isLinked()) {
                leaderIds.add(device.getPairedHostId());
                leaderNames.add(device.getSelectedName());
                PlaybackState session = sessions.get(device.getPairedHostId());
                if (session == null) {
                    session = new PlaybackState(device.getPairedHostId());
                    session.setSessionType(SessionType.GARRABEX_REMOTE_VOLUME_SESSION);
                    sessions.put(device.getPairedHostId(), session);
                }
                session.attachZone(device, true, true, true);
            }
        }
        ids.set(allIds);
        names.set(allNames);
        primaryIds.set(leaderIds);
        primaryNames.set(leaderNames);
    }

    /** Fills the holders with the ids and names of the stereo pairs and of the single speakers. */
    void updateDeviceStates(List devices, AtomicReference pairIds, AtomicReference pairNames, AtomicReference singleIds, AtomicReference singleNames) {
        List<String> pIds = new ArrayList<>();
        List<String> pNames = new ArrayList<>();
        List<String> sIds = new ArrayList<>();
        List<String> sNames = new ArrayList<>();
        for (Object o : devices) {
            DeviceGroup device = (DeviceGroup) o;
            (device.isGrouped() ? pIds : sIds).add(device.getPairedHostId());
            (device.isGrouped() ? pNames : sNames).add(device.getSelectedName());
        }
        pairIds.set(pIds);
        pairNames.set(pNames);
        singleIds.set(sIds);
        singleNames.set(sNames);
    }

    /** The keep-alive value tells the zone's state: 1 streaming, 2 paused, 0 idle. */
    void notifyZoneChanged(int value, int zoneIndex) {
        if (!isZonePaired(zoneIndex)) {
            return;
        }
        ControllerConstants.ConnectionState state = value == 1 ? ControllerConstants.ConnectionState.PAIRED_CURRENTLY_STREAMING_STATE
                : value == 2 ? ControllerConstants.ConnectionState.PAIRED_STREAMING_PAUSED_STATE : ControllerConstants.ConnectionState.PAIRED_NOT_STREAMING_STATE;
        if (state != getZoneState(zoneIndex)) {
            setZoneState(state, zoneIndex);
            notifyListeners(ControllerEvent.STATE_PAIRED, null, zoneIndex);
        }
    }

    /** A speaker joined (linked) or left the zone. */
    void updateZoneSourceList(String deviceId, boolean linked, int zoneIndex) {
        getCurrentNetwork().setLinkState(deviceId, linked, zoneIndex);
    }

    /** A link request for the device is pending, or not any more; listeners hear it with notify. */
    void setLinkStatus(String deviceId, boolean pending, boolean notify, int zoneIndex) {
        if (pending) {
            pendingLinks.add(deviceId);
        } else {
            pendingLinks.remove(deviceId);
        }
        if (notify) {
            notifyListeners(ControllerEvent.LINK_ATTEMPT_COMPLETE, deviceId, zoneIndex);
        }
    }

    private final java.util.Set<String> pendingLinks = java.util.Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    void setCurrentIdentity(String value) {
        put("CurrentIdentity", value);
    }

    void markZoneReady(int zoneIndex) {
        setReconnecting(false, zoneIndex);
    }

    /** The speaker unlinked from the zone is remembered as unpaired now. */
    void setPendingDeviceId(String deviceId, int zoneIndex) {
        if (deviceId != null) {
            unpairedAt.put(deviceId, System.currentTimeMillis());
        }
    }

    void setEnabledFlag(boolean value) {
        put("EnabledFlag", value);
    }

    /** Drops reconnect marks of zones that are paired again. */
    void getPendingCount() {
        for (int i = 0; i < ZONE_COUNT; i++) {
            if (isZonePaired(i)) {
                reconnecting[i] = false;
            }
        }
    }

    void refreshDeviceLists(String systemName, List ids, List names, List primaryIds, List primaryNames) {
        put("SystemName", systemName);
        notifyListeners(ControllerEvent.FOUND_DEVICES, systemName, 0);
    }

    void updateGroupLists(String systemName, List pairIds, List pairNames, List singleIds, List singleNames) {
        for (Object listener : otherListeners) {
            if (listener instanceof GroupListener) {
                ((GroupListener) listener).onEntriesChanged(new ArrayList<PlaybackState>(sessions.values()), systemName);
            }
            if (listener instanceof app.zone.control.ZoneStateListener) {
                ((app.zone.control.ZoneStateListener) listener).onSessionsUpdated(new ArrayList<PlaybackState>(sessions.values()), systemName);
            }
        }
    }

    /** Zones this controller streams to over Wi-Fi: two, or one when it has no player. */
    int getMaxZones() {
        return playerController != null ? 2 : 1;
    }

    /** The zone is paired: listeners hear it once its pairing is granted. */
    void sendHostAddress(int zoneIndex) {
        notifyListeners(ControllerEvent.STATE_PAIRED, getPrimaryDeviceId(zoneIndex), zoneIndex);
    }

    void addRedistributionDevice(int zoneIndex, String deviceId) {
        getCurrentNetwork().setLinkState(deviceId, true, zoneIndex);
    }

    void addPendingDevice(int zoneIndex, String deviceId) {
        setPendingDeviceId(deviceId, zoneIndex);
    }

    /** The speaker's answer to starting redistribution. */
    void setCastOtherFlag(boolean started) {
        redistributionStarted = started;
    }

    /** The speaker's answer to switching the input channel. */
    void setCastReportingFlag(boolean switched) {
        inputChannelSwitched = switched;
    }

    void setCommandFlag(boolean value) {
        put("CommandFlag", value);
    }

    /** The speaker's answer to the last rear-channel delete request, or null before it came. */
    Boolean getCommandFlag() {
        return (Boolean) value("CommandFlag", null);
    }

    /** A value a streaming service keeps with the controller (its account's device id, ...). */
    void saveServiceValue(String service, String key, String value) {
        put(service + ":" + key, value);
    }

    /** The names the app gave a layout's channels, kept until the layout's screen is closed. */
    void setChannelNames(String setupId, Map names) {
        put("ChannelNames:" + setupId, names);
    }

    /** The name the speakers show for this phone. */
    String getClientName() {
        return android.os.Build.MODEL;
    }

    /** The speaker's signed certificate, its root and the result go to the zone listeners (connected-speaker setup). */
    void onCertificateSigningResponse(String certificate, String token, String verifier, int zoneIndex) {
        put("CertificateSigning", new String[] {certificate, token, verifier});
        final ZoneId zoneId = zoneOf(zoneIndex);
        new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
            for (ProtocolListener l : zoneListeners) {
                l.onZoneDetailsUpdated(certificate, token, verifier, zoneId);
            }
        });
    }

    void onDeviceConfigurationResponse(String result, int zoneIndex) {
        put("DeviceConfiguration", result);
        notifyListeners(ControllerEvent.SET_DEVICE_NAME, result, zoneIndex);
        final ZoneId zoneId = zoneOf(zoneIndex);
        new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
            for (ProtocolListener l : zoneListeners) {
                l.onZoneUpdated(result, zoneId);
            }
        });
    }

    /** True for a speaker this controller unpaired in the last minute. */
    boolean isRecentlyUnpaired(String deviceId) {
        Long when = unpairedAt.get(deviceId);
        return when != null && System.currentTimeMillis() - when < 60000;
    }

    /** The volume as the speaker's protocol writes it. */
    String getVolumeLabel(String deviceId, int volume) {
        return Integer.toString(volume);
    }

    void setPendingName(int zoneIndex, String name) {
        pendingNames[zoneIndex] = name;
    }

    /** The socket timeout in milliseconds for a zone's connection to its primary speaker. */
    int getConnectionParams() {
        return ((Number) value("ConnectionParams", 10000)).intValue();
    }

    void setFlagAt(boolean value, int zoneIndex) {
        put("FlagAt" + ":" + zoneIndex, value);
    }

    void setLastSsid(String value) {
        put("LastSsid", value);
    }

    /** The zone lost its speaker: it waits to reconnect and listeners hear it. */
    void handleCommunicationLost(int zoneIndex, boolean reconnect) {
        setReconnecting(reconnect, zoneIndex);
        setZoneStatus(zoneIndex, ControllerEvent.COMMUNICATION_LOST);
        notifyListeners(ControllerEvent.COMMUNICATION_LOST, null, zoneIndex);
    }

    boolean isRedistributionActive() {
        return isZonePaired(index(ZoneId.REDISTRIBUTION_ZONE));
    }

    /** Stops the search for speakers while a zone reconnects. */
    void setDiscoveryPaused(boolean paused) {
        if (paused) {
            stopSearchingForDevices();
        }
    }

    /** True when the started controller's phone has lost its network (its callers then show the internet-lost dialog). */
    boolean isRunning() {
        return isInitialized() && !isNetworkConnected();
    }

    boolean isInitialized() {
        return context != null;
    }

    /** True once when the zone gave up reconnecting; the mark is then cleared. */
    boolean clearPendingFlag(int zoneIndex) {
        boolean lost = zoneIndex >= 0 && zoneIndex < ZONE_COUNT && associationLost[zoneIndex];
        if (lost) {
            associationLost[zoneIndex] = false;
        }
        return lost;
    }

    /** The string resource the messages about a speaker use, -1 when none is given. */
    int getCurrentVolume() {
        return ((Number) value("MessageStringId", -1)).intValue();
    }

    boolean isPlaying() {
        return isZoneStreaming(index(currentZone));
    }

    boolean consumePendingFlag(int zoneIndex) {
        return clearPendingFlag(zoneIndex);
    }

    String consumePendingDeviceName(int zoneIndex) {
        String name = pendingNames[zoneIndex];
        pendingNames[zoneIndex] = null;
        return name;
    }

    int getPleaseWaitReconnectingStringId() {
        return ((Number) value("ReconnectingStringId", -1)).intValue();
    }

    void stopNetworkHandler() {
        unregisterWifiMonitor();
    }

    void clearFlagW() {
        put("FlagW", null);
    }

    void clearRunning() {
        stopSearchingForDevices();
    }

    int getMaxVolume() {
        return getMaxVolume(index(currentZone));
    }

    void setReconnecting(boolean reconnect, int zoneIndex) {
        if (zoneIndex >= 0 && zoneIndex < ZONE_COUNT) {
            reconnecting[zoneIndex] = reconnect;
        }
    }

    void resetZoneError(int zoneIndex) {
        setZoneError(zoneIndex, null);
    }

    void refreshZoneAvailability(int zoneIndex) {
        notifyListeners(ControllerEvent.NETWORK_HAS_CHANGED, null, zoneIndex);
    }

    void notifyZoneStatusChanged(int zoneIndex) {
        ControllerEvent event = getZoneStatus(zoneIndex);
        if (event != null) {
            notifyListeners(event, null, zoneIndex);
        }
    }

    void setZoneReconnectPending(int zoneIndex, boolean pending) {
        setReconnecting(pending, zoneIndex);
    }

    boolean canReconnectAsZone(int zoneIndex) {
        String id = getPrimaryDeviceId(zoneIndex);
        return id != null && getCurrentNetwork().getDevice(id) != null;
    }

    /** Pairs the zone with its primary speaker again. */
    void requestHostReconnect(int zoneIndex, InputSource source) {
        DeviceGroup primary = getPrimaryDevice(zoneIndex);
        if (primary != null && canReconnectAsZone(zoneIndex)) {
            pairDevices(primary, zoneIndex, true, source != null ? source : InputSource.PLAY_FI, false, zoneDevices[zoneIndex] == primary);
        }
    }

    boolean isResyncPending() {
        for (int i = 0; i < ZONE_COUNT; i++) {
            if (reconnecting[i]) {
                return true;
            }
        }
        return false;
    }

    boolean isZoneSyncEnabled() {
        return isNetworkConnected();
    }

    void resetZoneState(int zoneIndex) {
        resetZoneStates(zoneIndex);
    }

    void syncWithZone(int zoneIndex) {
        setZoneType(zoneOf(zoneIndex));
    }

    void setPlayerControlsLocked(boolean value) {
        put("PlayerControlsLocked", value);
    }

    void setCurtainVisible(boolean value) {
        put("CurtainVisible", value);
    }

    PrimaryDeviceStatus getPrimaryDeviceStatus(boolean refresh, int zoneIndex) {
        return checkConnectionState(refresh, zoneIndex);
    }

    boolean isStillOnZone(int zoneIndex) {
        return checkConnectionState(false, zoneIndex) == PrimaryDeviceStatus.STILL_PAIRED_TO_PRIMARY_GARRABEX_DEVICE;
    }

    boolean isNetworkAvailable() {
        return isNetworkConnected();
    }

    void setAssociationLost(int zoneIndex, boolean lost) {
        associationLost[zoneIndex] = lost;
    }

    void updateBroadcastAddress() {
        networkChanged = refreshIpAddress();
    }

    /** True while the phone has a network connection. */
    boolean isNetworkConnected() {
        android.net.ConnectivityManager manager = context == null ? null : (android.net.ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    void setForcedRefresh() {
        lastRefresh = 0;
    }

    // -- members the controller and the protocol classes call -------------------------------------

    /** The zone's volume as the speakers last reported it; volume listeners hear of the change. */
    void setZoneValue(int volume, int zoneIndex) {
        if (zoneIndex < 0 || zoneIndex >= ZONE_COUNT) {
            return;
        }
        zoneVolumes[zoneIndex] = volume;
        final String deviceId = getPrimaryDeviceId(zoneIndex);
        final int level = volume;
        Runnable r = new Runnable() {
            @Override
            public void run() {
                for (DeviceListener l : volumeListeners) {
                    l.onVolumeChanged(deviceId, level);
                }
            }
        };
        if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) {
            r.run();
        } else {
            new android.os.Handler(android.os.Looper.getMainLooper()).post(r);
        }
    }

    /** "3.12" or "312" as the number 312; 0 when there are no digits. */
    int getVersionNumber(String version) {
        if (version == null) {
            return 0;
        }
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < version.length(); i++) {
            if (Character.isDigit(version.charAt(i))) {
                digits.append(version.charAt(i));
            }
        }
        if (digits.length() == 0) {
            return 0;
        }
        try {
            return Integer.parseInt(digits.length() > 9 ? digits.substring(0, 9) : digits.toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Asks the speaker at the address for its friendly name over a connection of its own; null
     * when it can't be reached.
     */
    String negotiateFriendlyName(String ipAddress, int zoneIndex, boolean secure) {
        if (ipAddress == null) {
            return null;
        }
        return negotiator.getDeviceFriendlyNameNegotiation(ipAddress, zoneIndex, secure);
    }

    private final Map<String, List<MessageListener>> messageListeners = new ConcurrentHashMap<>();
    private final Map<String, Integer> messagePorts = new ConcurrentHashMap<>();

    void registerStateListener(String key, MessageListener listener, int receiverPort, Map map) {
        List<MessageListener> list = messageListeners.get(key);
        if (list == null) {
            list = new CopyOnWriteArrayList<>();
            messageListeners.put(key, list);
        }
        if (listener != null && !list.contains(listener)) {
            list.add(listener);
        }
        messagePorts.put(key, receiverPort);
        if (map != null) {
            observers.put(key, map);
        }
    }

    boolean unregisterStateListener(String key, MessageListener listener) {
        List<MessageListener> list = messageListeners.get(key);
        boolean removed = list != null && list.remove(listener);
        if (list != null && list.isEmpty()) {
            messageListeners.remove(key);
            messagePorts.remove(key);
            observers.remove(key);
        }
        return removed;
    }

    private final ErrorType[] zoneErrors = new ErrorType[ZONE_COUNT];

    void setZoneError(int zoneIndex, ErrorType state) {
        if (zoneIndex >= 0 && zoneIndex < ZONE_COUNT) {
            zoneErrors[zoneIndex] = state;
        }
    }

    private final List<ContentSource> serviceGroups = new CopyOnWriteArrayList<>();

    /** The service groups of that kind the speakers announced or this controller added. */
    List getServiceGroups(ContentSource.ContentSourceType sourceType) {
        List<ContentSource> result = new ArrayList<>();
        for (ContentSource source : serviceGroups) {
            if (sourceType == null || source.getType() == sourceType) {
                result.add(source);
            }
        }
        return result;
    }

    /**
     * Creates a service group on its first speaker and keeps it; false when no device is given or
     * the speaker refuses.
     */
    boolean addServiceGroup(ContentSource.ContentSourceType sourceType, String groupName, List devices, int flags) {
        if (devices == null || devices.isEmpty()) {
            return false;
        }
        DeviceGroup leader = (DeviceGroup) devices.get(0);
        Object[] ids = new Object[devices.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = ((DeviceGroup) devices.get(i)).getPairedHostId();
        }
        String groupId = java.util.UUID.randomUUID().toString();
        String address = getIpAddressOf(leader.getPairedHostId());
        if (address == null || !negotiator.serviceGroupNegotiationAdd(address, isSecureConnection(), groupName, sourceType.name(), leader.getPairedHostId(), groupId, ids.length, ids, flags)) {
            return false;
        }
        ContentSource source = new ContentSource(groupName, groupId, sourceType);
        for (Object device : devices) {
            source.addItem((DeviceGroup) device);
        }
        serviceGroups.add(source);
        return true;
    }

    /**
     * The group named by the settings' id (its current name) takes the settings' name, renamed on
     * its speakers, and the devices are put in it; an unknown group is created.
     */
    void editGroup(DeviceGroupSettings settings, List devices) {
        if (settings == null) {
            return;
        }
        SpeakerGroup group = null;
        for (SpeakerGroup g : groups) {
            if (g.getName() != null && g.getName().equals(settings.getGroupId())) {
                group = g;
            }
        }
        if (group == null) {
            for (SpeakerGroup g : groups) {
                if (g.getName() != null && g.getName().equals(settings.getGroupName())) {
                    group = g;
                }
            }
        }
        if (group == null) {
            group = new SpeakerGroup(settings.getGroupName());
            groups.add(group);
        } else if (settings.getGroupName() != null && !settings.getGroupName().equals(group.getName())) {
            group.rename(settings.getGroupName());
        }
        if (devices != null) {
            for (Object device : devices) {
                group.addDevice((DeviceGroup) device, false, null, false);
            }
        }
    }

    // -- helpers and the state the members above keep ---------------------------------------------

    private final Map<String, PlaybackState> sessions = new ConcurrentHashMap<>();
    private final List<String> analytics = new CopyOnWriteArrayList<>();
    private final Map<String, Integer> savedVolumes = new ConcurrentHashMap<>();
    private final Map<String, Boolean> auxin = new ConcurrentHashMap<>();
    private final Map<String, List<String>> announcedZones = new ConcurrentHashMap<>();
    private final Map<String, Long> unpairedAt = new ConcurrentHashMap<>();
    private final Map<String, Boolean> sleepModes = new ConcurrentHashMap<>();
    private final List<Object> otherListeners = new CopyOnWriteArrayList<>();
    private final String[] pendingNames = new String[ZONE_COUNT];
    private final boolean[] associationLost = new boolean[ZONE_COUNT];
    private android.content.BroadcastReceiver networkReceiver;
    private volatile boolean networkChanged;
    private long lastRefresh;
    private long capabilities;
    private boolean externalSourceEnabled;
    private Boolean inputChannelSwitched;
    private Boolean redistributionStarted;

    /** The address of the group's primary speaker (a stereo pair's host), or null when the network doesn't know it. */
    private String addressOf(DeviceGroup device) {
        return device == null ? null : getIpAddressOf(device.getHostId());
    }

    /** The address of the group's device at that position. */
    private String addressAt(DeviceGroup device, int channel) {
        if (device == null) {
            return null;
        }
        List names = device.getAllNames();
        return channel >= 0 && channel < names.size() ? getIpAddressOf((String) names.get(channel)) : addressOf(device);
    }

    /** True when the network reports every device of the group as connected, none of them updating. */
    private boolean allDevices(DeviceGroup device, boolean checkUpdate) {
        if (device == null || device.getAllNames().isEmpty()) {
            return false;
        }
        for (Object id : device.getAllNames()) {
            PlayerDevice d = getCurrentNetwork().getDevice((String) id);
            if (d == null || (checkUpdate && d.isUpdating())) {
                return false;
            }
        }
        return true;
    }

    /** The target list of a command that names no device: one empty id. */
    private static ArrayList<String> noTarget() {
        ArrayList<String> target = new ArrayList<>();
        target.add("");
        return target;
    }

    private static Object[] ids(List devices) {
        Object[] ids = new Object[devices.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = ((DeviceGroup) devices.get(i)).getPairedHostId();
        }
        return ids;
    }

    /** Sends a transport command to the group's primary speaker. */
    private boolean transport(DeviceGroup device, TransportControlCommand command) {
        String address = addressOf(device);
        return address != null && negotiator.transportControlRequestNegotiation(address, Integer.parseInt(command.getValue()), isSecureConnection(), 0);
    }

    /** Registers the object for every kind of controller event it implements. */
    void addAnyListener(Object listener) {
        if (listener instanceof ZoneEventListener) {
            addStateListener((ZoneEventListener) listener);
        }
        if (listener instanceof ContentListListener) {
            addMediaListener((ContentListListener) listener);
        }
        if (listener instanceof EntryListener && !appListeners.contains(listener)) {
            addAppListener((EntryListener) listener);
        }
        if (listener instanceof ProtocolListener) {
            addZoneListener((ProtocolListener) listener);
        }
        if (listener != null && !otherListeners.contains(listener)) {
            otherListeners.add(listener);
        }
    }

    void removeAnyListener(Object listener) {
        if (listener instanceof ZoneEventListener) {
            removeStateListener((ZoneEventListener) listener);
        }
        if (listener instanceof ContentListListener) {
            removeMediaListener((ContentListListener) listener);
        }
        if (listener instanceof EntryListener) {
            removeAppListener((EntryListener) listener);
        }
        if (listener instanceof ProtocolListener) {
            removeZoneListener((ProtocolListener) listener);
        }
        otherListeners.remove(listener);
    }

    /** Tells the operation listeners how an operation ended. */
    void notifyOperation(OperationState state, String message) {
        // Operation listeners come through addListener or, as zone listeners, addZoneListener.
        List<Object> listeners = new ArrayList<Object>(otherListeners);
        for (Object listener : zoneListeners) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
        for (Object listener : listeners) {
            if (listener instanceof OperationListener) {
                ((OperationListener) listener).onOperationResult(state, message);
            }
        }
    }

    /** The session led by the device, or null. */
    PlaybackState findSessionOf(DeviceGroup device) {
        if (device == null) {
            return null;
        }
        for (PlaybackState session : sessions.values()) {
            DeviceGroup leader = session.getLeaderEntry();
            if (leader != null && leader.getPairedHostId().equals(device.getPairedHostId())) {
                return session;
            }
        }
        return null;
    }

    int getSessionVolume(String sessionId) {
        PlaybackState session = sessionId != null ? sessions.get(sessionId) : null;
        return session != null ? session.computeVolume() : 255;
    }

    int getSessionEntryVolume(String sessionId, String deviceId) {
        PlaybackState session = sessionId != null ? sessions.get(sessionId) : null;
        return session != null ? session.getEntryVolume(deviceId) : getDeviceVolume(deviceId);
    }

    /** One speaker of the session gets the volume, through the current zone's connection. */
    void setSessionEntryVolume(String sessionId, String deviceId, int volume) {
        PlaybackState session = sessionId != null ? sessions.get(sessionId) : null;
        if (session != null) {
            session.setEntryVolume(deviceId, volume, 0);
        }
        savedVolumes.put(deviceId, volume);
        setVolume(deviceId, volume, index(currentZone));
    }

    /** Every speaker of the session gets the volume. */
    void setSessionVolume(String sessionId, int volume) {
        PlaybackState session = sessionId != null ? sessions.get(sessionId) : null;
        if (session == null) {
            return;
        }
        session.setVolume(volume);
        for (Object o : session.getSortedEntries()) {
            setSessionEntryVolume(sessionId, ((DeviceGroup) o).getPairedHostId(), volume);
        }
    }

    void restoreSessionVolume(String sessionId) {
        PlaybackState session = sessionId != null ? sessions.get(sessionId) : null;
        if (session != null) {
            session.restoreVolume();
            setSessionVolume(sessionId, session.computeVolume());
        }
    }

    void removeSession(String sessionId) {
        if (sessionId != null) {
            sessions.remove(sessionId);
        }
    }

    int getSessionMaxVolume(String sessionId) {
        PlaybackState session = sessionId != null ? sessions.get(sessionId) : null;
        int max = 0;
        if (session != null) {
            for (Object o : session.getSortedEntries()) {
                max = Math.max(max, getDeviceVolume(((DeviceGroup) o).getPairedHostId()));
            }
        }
        return max;
    }

    void setExternalSourceEnabled(boolean enabled) {
        externalSourceEnabled = enabled;
    }

    boolean isExternalSourceEnabled() {
        return externalSourceEnabled;
    }

    Boolean getInputChannelSwitchResult() {
        return inputChannelSwitched;
    }

    void setInputChannelSwitchResult(Boolean switched) {
        inputChannelSwitched = switched;
    }

    Boolean getRedistributionStartResult() {
        return redistributionStarted;
    }

    void setRedistributionStartResult(Boolean started) {
        redistributionStarted = started;
    }

    /** The input channels the line-in zone's speakers announced. */
    List getInputChannels() {
        List channels = new ArrayList();
        String id = getPrimaryDeviceId(index(ZoneId.REDISTRIBUTION_ZONE));
        List<String> zone = id != null ? announcedZones.get(id) : null;
        if (zone != null) {
            for (int i = 1; i + 1 < zone.size(); i += 2) {
                channels.add(zone.get(i));
            }
        }
        return channels;
    }

    boolean isPowerSaving() {
        return Boolean.TRUE.equals(value("PowerSaving", false));
    }

    boolean setSleepMode(DeviceGroup device, boolean enable) {
        String address = addressOf(device);
        if (address == null || !negotiator.setSleepModeNegotiation(address, enable, isSecureConnection(), 0)) {
            return false;
        }
        sleepModes.put(device.getPairedHostId(), enable);
        return true;
    }

    boolean isSleepModeOn(DeviceGroup device) {
        return device != null && Boolean.TRUE.equals(sleepModes.get(device.getPairedHostId()));
    }

    /** Takes the speaker out of the zone through the zone's connection. */
    boolean unlinkFromZone(DeviceGroup device, int zoneIndex) {
        CommandSSLSenderReceiverThread t = thread(zoneIndex);
        if (device == null || t == null) {
            return false;
        }
        ArrayList<String> target = new ArrayList<>();
        target.add(device.getPairedHostId());
        t.sendProtocolCommand2(ProtocolCommand.UNLINK_REQUEST_TO_GATEWAY, 1, target);
        return true;
    }

    /** A setting of this controller, off until set. */
    boolean isSettingOn(String name) {
        return Boolean.TRUE.equals(value(name, false));
    }

    void setSetting(String name, boolean on) {
        put(name, on);
    }

    private final Map<String, Boolean> speakerSettings = new ConcurrentHashMap<>();

    /** A voice-service setting this controller set on the group's device at that position. */
    boolean getSpeakerSetting(DeviceGroup device, int index, String name) {
        String address = addressAt(device, index);
        return address != null && Boolean.TRUE.equals(speakerSettings.get(address + name));
    }

    private boolean recordSetting(boolean done, String address, String name, boolean on) {
        if (done) {
            speakerSettings.put(address + name, on);
        }
        return done;
    }

    /** The voice service's device configuration, through the zone's connection. */
    void sendDeviceConfiguration(int zoneIndex, String... fields) {
        CommandSSLSenderReceiverThread t = thread(zoneIndex);
        if (t != null) {
            t.sendProtocolCommand2(ProtocolCommand.ALEXA_3PDA_DEVICE_CONFIGURATION_REQUEST, 0, null, fields);
        }
    }
}
