package com.solrovia.garrabex.sdk.controller;

import android.content.Context;
import android.text.InputFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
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
    private final List<DeviceGroup2> groups = new CopyOnWriteArrayList<>();
    private ControllerListener listener2;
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

    synchronized void initialize(Context context, PlayerController playerController, boolean adjustVolume, int maxZones, int zoneLimit, int port) {
        this.context = context != null ? context.getApplicationContext() : null;
        put("MaxZones", maxZones);
        put("ZoneLimit", zoneLimit);
        adjustVolumeOnConnection = adjustVolume;
        if (port > 0) {
            listenerPort = port;
        }
        for (int i = 0; i < ZONE_COUNT; i++) {
            if (zoneStates[i] == null) {
                zoneStates[i] = i == 0 ? ControllerConstants.ConnectionState.SEARCHING_FOR_GARRABEX_DEVICES_STATE
                        : ControllerConstants.ConnectionState.ZONE_NOT_PAIRED;
            }
            volumeOverrides[i] = -1;
        }
        put("Initialized", true);
    }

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
    }

    /**
     * The address the announcements go to. The setting "garrabex.broadcast.address" (a system
     * property) points it elsewhere, for example at 127.0.0.1 where the simulated speakers answer.
     */
    java.net.InetAddress getBroadcastAddress() {
        try {
            String configured = System.getProperty("garrabex.broadcast.address");
            if (configured != null && configured.length() > 0) {
                return java.net.InetAddress.getByName(configured);
            }
            return java.net.InetAddress.getByName("255.255.255.255");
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
        if (listener2 != null) {
            listener2.onSearchStarted();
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
    synchronized void pairDevices(DeviceGroup device, int zoneIndex, boolean replace, InputSource source, boolean isSource, boolean pairToDevice) {
        if (device == null || zoneIndex < 0 || zoneIndex >= ZONE_COUNT) {
            return;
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
                source == InputSource.UPDATE ? PairingMode.UPDATE : PairingMode.PLAY_FI);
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
            t.sendProtocolCommand2(ProtocolCommand.VOLUME_CHANGE_REQUEST, 1, target, Integer.toString(volume));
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

    void removeMediaListener(ContentListListener listener) {
        mediaListeners.remove(listener);
    }

    void clearListeners() {
        stateListeners.clear();
        zoneListeners.clear();
        mediaListeners.clear();
    }

    void setListener(ControllerListener listener) {
        listener2 = listener;
    }

    ControllerListener getListener2() {
        return listener2;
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

    // -- settings and requests kept by subject ----------------------------------------------------
    // PROVISIONAL: the members below were written from their callers' signatures only. A setter
    // keeps its value under its subject and the matching getter reads it back; a request that
    // should reach a speaker is only recorded under its name and NOT yet sent. Each must still be
    // given its real work (send through the zone's CommandSSLSenderReceiverThread / SSLSocketJNI).

    String extractDigits(String p0) {
        return (String) value("extractDigits", null);
    }

    int getRank(String p0) {
        return ((Number) value("Rank", -1)).intValue();
    }

    boolean isServiceReady() {
        return Boolean.TRUE.equals(value("ServiceReady", false));
    }

    boolean isCapabilityOneEnabled() {
        return Boolean.TRUE.equals(value("CapabilityOneEnabled", false));
    }

    void refreshSourceName(int p0, boolean p1) {
        put("refreshSourceName", new Object[] {p0, p1});
    }

    boolean setCastEnabledFor(DeviceGroup p0, int p1) {
        put("setCastEnabledFor", new Object[] {p0, p1});
        return getCurrentNetwork().getDeviceCount() > 0;
    }

    void resetVolume(int p0, boolean p1) {
        put("Volume", null);
    }

    Boolean removeCachedBoolean(String p0) {
        put("removeCachedBoolean", new Object[] {p0});
        return getCurrentNetwork().getDeviceCount() > 0;
    }

    int deleteSelriFen(String p0, int p1, int p2, int p3, int p4, int p5, int p6, int p7) {
        return ((Number) value("deleteSelriFen" + ":" + p7, -1)).intValue();
    }

    int getAverageVolume3(DeviceGroup p0) {
        return ((Number) value("AverageVolume3", -1)).intValue();
    }

    void setFlag4(boolean p0) {
        put("Flag4", p0);
    }

    InputFilter[] getNameInputFilters() {
        return (InputFilter[]) value("NameInputFilters", null);
    }

    int getZoneSetting(String p0, String p1) {
        return ((Number) value("ZoneSetting", -1)).intValue();
    }

    void setPowerSaving(boolean p0) {
        put("PowerSaving", p0);
    }

    SourceState getPlayerState(DeviceGroup p0) {
        return (SourceState) value("PlayerState", null);
    }

    boolean hasSessionEntry(String p0) {
        return Boolean.TRUE.equals(value("SessionEntry", false));
    }

    String[] getSelriFenInfo(String p0) {
        return (String[]) value("SelriFenInfo", null);
    }

    boolean removeSessionEntry(String p0) {
        put("removeSessionEntry", new Object[] {p0});
        return getCurrentNetwork().getDeviceCount() > 0;
    }

    String getDefaultName(String p0) {
        return (String) value("DefaultName", null);
    }

    int saveSelriFen(String p0, int p1, int p2, String p3, String p4, String p5, String p6, String p7, String p8, String p9, String p10, String p11, String p12, int p13, int p14, int p15, int p16, String p17, String[] p18, String[] p19, int p20, int p21) {
        return ((Number) value("saveSelriFen" + ":" + p21, -1)).intValue();
    }

    boolean isAllowedNameChar(char p0) {
        return Boolean.TRUE.equals(value("AllowedNameChar", false));
    }

    void setGroupMemberVolume(String p0, int p1) {
        put("GroupMemberVolume" + ":" + p1, p0);
    }

    void setVolumeWithGroup(int p0, int p1, DeviceGroup p2) {
        put("VolumeWithGroup", p0);
    }

    int handleCommand(int p0, Object[] p1) {
        return ((Number) value("handleCommand", -1)).intValue();
    }

    boolean linkDevices(DeviceGroup p0, DeviceGroup p1) {
        put("linkDevices", new Object[] {p0, p1});
        return getCurrentNetwork().getDeviceCount() > 0;
    }

    int getZoneVolume2(int p0) {
        return ((Number) value("ZoneVolume2" + ":" + p0, -1)).intValue();
    }

    void updateVolume(int p0, PlaybackState p1) {
        put("updateVolume", new Object[] {p0, p1});
    }

    void sendRemoteCloseRequest(DeviceGroup p0) {
        put("sendRemoteCloseRequest", new Object[] {p0});
    }

    void resetVolume(int p0) {
        put("Volume" + ":" + p0, null);
    }

    int getSourceCount(String p0) {
        return ((Number) value("SourceCount", -1)).intValue();
    }

    int sendSlingPlaybackRequest(String p0, String p1, String p2, String p3, String p4, String p5, String p6, String p7, int p8, int p9, int p10, int p11, String p12, String p13, String p14, String p15, int p16, int p17, String[] p18) {
        return ((Number) value("SlingPlaybackRequest", -1)).intValue();
    }

    void resetGroup(String p0) {
        put("Group", null);
    }

    String getIpAddressOf(String p0) {
        return (String) value("IpAddressOf", null);
    }

    boolean unlinkDevices(DeviceGroup p0, DeviceGroup p1) {
        put("unlinkDevices", new Object[] {p0, p1});
        return getCurrentNetwork().getDeviceCount() > 0;
    }

    void reportNoInternet() {
        put("reportNoInternet", new Object[] {});
    }

    boolean hasOnlineDevice(DeviceGroup p0) {
        return Boolean.TRUE.equals(value("OnlineDevice", false));
    }

    boolean areAllDevicesReady(DeviceGroup p0, boolean p1) {
        return Boolean.TRUE.equals(value("areAllDevicesReady", false));
    }

    boolean hasDevice(String p0) {
        return Boolean.TRUE.equals(value("Device", false));
    }

    void sendRepeatMode(int p0, RepeatMode p1) {
        put("sendRepeatMode", new Object[] {p0, p1});
    }

    String getHeadFiInputSource(DeviceGroup p0) {
        return (String) value("HeadFiInputSource", null);
    }

    boolean areAllDevicesPaired(DeviceGroup p0, boolean p1) {
        return Boolean.TRUE.equals(value("areAllDevicesPaired", false));
    }

    NegotiationResultEnum removeServiceGroup(ContentSource p0, int p1) {
        return (NegotiationResultEnum) value("ServiceGroup" + ":" + p1, null);
    }

    void setCommunicationFlag(boolean p0) {
        put("CommunicationFlag", p0);
    }

    void sendShuffleMode(int p0, boolean p1) {
        put("sendShuffleMode", new Object[] {p0, p1});
    }

    boolean isChannelPaired(DeviceGroup p0, int p1, boolean p2) {
        return Boolean.TRUE.equals(value("ChannelPaired", false));
    }

    boolean addDeviceToGroup(String p0, String p1) {
        return Boolean.TRUE.equals(value("DeviceToGroup", false));
    }

    boolean areAllDevicesOnline(DeviceGroup p0, boolean p1) {
        return Boolean.TRUE.equals(value("areAllDevicesOnline", false));
    }

    boolean renameServiceGroup(ContentSource p0, String p1, int p2) {
        put("renameServiceGroup", new Object[] {p0, p1, p2});
        return getCurrentNetwork().getDeviceCount() > 0;
    }

    void setCommandFlag8(boolean p0) {
        put("CommandFlag8", p0);
    }

    boolean isSourceAvailable() {
        return Boolean.TRUE.equals(value("SourceAvailable", false));
    }

    List getDeviceList() {
        return new ArrayList((List) value("DeviceList", new ArrayList()));
    }

    boolean isChannelReady(DeviceGroup p0, int p1, boolean p2) {
        return Boolean.TRUE.equals(value("ChannelReady", false));
    }

    String[] getAlexaServiceInfo(DeviceGroup p0) {
        return (String[]) value("AlexaServiceInfo", null);
    }

    boolean isWifiConnected() {
        return Boolean.TRUE.equals(value("WifiConnected", false));
    }

    void setMbQosEnabled(boolean p0) {
        put("MbQosEnabled", p0);
    }

    boolean areAllDevicesConnected(DeviceGroup p0, boolean p1) {
        return Boolean.TRUE.equals(value("areAllDevicesConnected", false));
    }

    String[] getStereoPairAlexaInfo(DeviceGroup p0, int p1) {
        return (String[]) value("StereoPairAlexaInfo" + ":" + p1, null);
    }

    boolean isChannelOnline(DeviceGroup p0, int p1, boolean p2) {
        return Boolean.TRUE.equals(value("ChannelOnline", false));
    }

    String logoutAlexa(DeviceGroup p0) {
        return (String) value("logoutAlexa", null);
    }

    boolean areAllDevicesActive(DeviceGroup p0, boolean p1) {
        return Boolean.TRUE.equals(value("areAllDevicesActive", false));
    }

    boolean setRearChannelDistance(SpeakerLayout p0, String p1, String p2, int p3) {
        put("setRearChannelDistance", new Object[] {p0, p1, p2, p3});
        return getCurrentNetwork().getDeviceCount() > 0;
    }

    void setQosEnabled(boolean p0) {
        put("QosEnabled", p0);
    }

    boolean isZoneEnabled(int p0) {
        return Boolean.TRUE.equals(value("ZoneEnabled" + ":" + p0, false));
    }

    boolean isChannelConnected(DeviceGroup p0, int p1, boolean p2) {
        return Boolean.TRUE.equals(value("ChannelConnected", false));
    }

    boolean setRearChannelLevel(SpeakerLayout p0, String p1, String p2, int p3) {
        put("setRearChannelLevel", new Object[] {p0, p1, p2, p3});
        return getCurrentNetwork().getDeviceCount() > 0;
    }

    String getAlexaLocale(DeviceGroup p0) {
        return (String) value("AlexaLocale", null);
    }

    void setCommandQos(boolean p0) {
        put("CommandQos", p0);
    }

    boolean isWifiEnabled() {
        return Boolean.TRUE.equals(value("WifiEnabled", false));
    }

    List getSortedDevices(int p0, SortOrder p1, boolean p2) {
        return new ArrayList((List) value("SortedDevices", new ArrayList()));
    }

    boolean areAllDevicesReady2(DeviceGroup p0, boolean p1) {
        return Boolean.TRUE.equals(value("areAllDevicesReady2", false));
    }

    String getAlexaLocaleAt(DeviceGroup p0, int p1) {
        return (String) value("AlexaLocaleAt" + ":" + p1, null);
    }

    void setGroupPairing(boolean p0) {
        put("GroupPairing", p0);
    }

    boolean isStereoPairReady(DeviceGroup p0, int p1, boolean p2) {
        return Boolean.TRUE.equals(value("StereoPairReady", false));
    }

    boolean isAlexaAuthorized(DeviceGroup p0) {
        return Boolean.TRUE.equals(value("AlexaAuthorized", false));
    }

    boolean isAlexaAuthorizedAt(DeviceGroup p0, int p1) {
        return Boolean.TRUE.equals(value("AlexaAuthorizedAt" + ":" + p1, false));
    }

    void setQosOptions(boolean p0, boolean p1) {
        put("QosOptions", p0);
    }

    boolean logoutAlexaService(DeviceGroup p0) {
        put("logoutAlexaService", new Object[] {p0});
        return getCurrentNetwork().getDeviceCount() > 0;
    }

    List getPlayers() {
        return new ArrayList((List) value("Players", new ArrayList()));
    }

    boolean logoutAlexaZone(DeviceGroup p0, int p1) {
        put("logoutAlexaZone", new Object[] {p0, p1});
        return getCurrentNetwork().getDeviceCount() > 0;
    }

    boolean canIncreaseVolume(int p0) {
        return Boolean.TRUE.equals(value("IncreaseVolume" + ":" + p0, false));
    }

    boolean setDeviceEnabled(DeviceGroup p0, boolean p1) {
        put("setDeviceEnabled", new Object[] {p0, p1});
        return getCurrentNetwork().getDeviceCount() > 0;
    }

    List getAvailablePlayers() {
        return new ArrayList((List) value("AvailablePlayers", new ArrayList()));
    }

    boolean isRearChannelEnabled(DeviceGroup p0, boolean p1) {
        return Boolean.TRUE.equals(value("RearChannelEnabled", false));
    }

    void setFlagE1(boolean p0) {
        put("FlagE1", p0);
    }

    boolean isCapabilityFourEnabled() {
        return Boolean.TRUE.equals(value("CapabilityFourEnabled", false));
    }

    boolean setStereoPairAlexaLocale(DeviceGroup p0, int p1, String p2) {
        put("setStereoPairAlexaLocale", new Object[] {p0, p1, p2});
        return getCurrentNetwork().getDeviceCount() > 0;
    }

    void setGroupingEnabled(boolean p0) {
        put("GroupingEnabled", p0);
    }

    boolean createGroup(String p0, List p1) {
        put("createGroup", new Object[] {p0, p1});
        return getCurrentNetwork().getDeviceCount() > 0;
    }

    void collectDeviceInfo(TreeMap p0, AtomicReference p1, AtomicReference p2, AtomicReference p3, AtomicReference p4) {
        put("collectDeviceInfo", new Object[] {p0, p1, p2, p3, p4});
    }

    boolean setStereoPairNotificationSoundsEnabled(DeviceGroup p0, int p1, boolean p2) {
        put("setStereoPairNotificationSoundsEnabled", new Object[] {p0, p1, p2});
        return getCurrentNetwork().getDeviceCount() > 0;
    }

    boolean groupDevices(DeviceGroup p0, DeviceGroup p1, String p2) {
        return Boolean.TRUE.equals(value("groupDevices", false));
    }

    int[] getPlayerIds(String p0) {
        return (int[]) value("PlayerIds", null);
    }

    boolean isLineInSupported(DeviceGroup p0, boolean p1) {
        return Boolean.TRUE.equals(value("LineInSupported", false));
    }

    boolean setGroupNotificationSoundsEnabled(DeviceGroup p0, boolean p1) {
        put("setGroupNotificationSoundsEnabled", new Object[] {p0, p1});
        return getCurrentNetwork().getDeviceCount() > 0;
    }

    int getZoneCount() {
        return ((Number) value("ZoneCount", -1)).intValue();
    }

    boolean isLineInActive(DeviceGroup p0, boolean p1) {
        return Boolean.TRUE.equals(value("LineInActive", false));
    }

    void setVolumeOfDevices(DeviceGroup p0, int p1, int p2, int p3, boolean p4) {
        put("VolumeOfDevices", p0);
    }

    boolean authorizeAlexaProduct(DeviceGroup p0, int p1, String p2, String p3, String p4) {
        put("authorizeAlexaProduct", new Object[] {p0, p1, p2, p3, p4});
        return getCurrentNetwork().getDeviceCount() > 0;
    }

    boolean isGroupReady(DeviceGroup p0) {
        return Boolean.TRUE.equals(value("GroupReady", false));
    }

    boolean setAlexaRequestSoundEndEnabled(DeviceGroup p0, boolean p1) {
        put("setAlexaRequestSoundEndEnabled", new Object[] {p0, p1});
        return getCurrentNetwork().getDeviceCount() > 0;
    }

    void setDeviceProperty(String p0, String p1, int p2) {
        put("DeviceProperty" + ":" + p2, p0);
    }

    boolean authorizeAlexaService(DeviceGroup p0, String p1, String p2, String p3) {
        put("authorizeAlexaService", new Object[] {p0, p1, p2, p3});
        return getCurrentNetwork().getDeviceCount() > 0;
    }

    boolean isGroupConnected(DeviceGroup p0, boolean p1) {
        return Boolean.TRUE.equals(value("GroupConnected", false));
    }

    void setAudioRedistribution(boolean p0) {
        put("AudioRedistribution", p0);
    }

    boolean setAlexaRequestSoundStartEnabledAt(DeviceGroup p0, int p1, boolean p2) {
        put("setAlexaRequestSoundStartEnabledAt", new Object[] {p0, p1, p2});
        return getCurrentNetwork().getDeviceCount() > 0;
    }

    boolean linkDevice(DeviceGroup p0, int p1, boolean p2) {
        put("linkDevice", new Object[] {p0, p1, p2});
        return getCurrentNetwork().getDeviceCount() > 0;
    }

    String getDeviceGuid() {
        return (String) value("DeviceGuid", null);
    }

    boolean supportsVersion(DeviceGroup p0) {
        return Boolean.TRUE.equals(value("supportsVersion", false));
    }

    androidx.core.util.Pair<Object, String> getPendingRequest(int p0) {
        return (androidx.core.util.Pair<Object, String>) value("PendingRequest" + ":" + p0, null);
    }

    boolean setAlexaRequestSoundStartEnabled(DeviceGroup p0, boolean p1) {
        put("setAlexaRequestSoundStartEnabled", new Object[] {p0, p1});
        return getCurrentNetwork().getDeviceCount() > 0;
    }

    void stopWifiMonitor() {
        put("WifiMonitor", null);
    }

    void registerWifiMonitor() {
        put("registerWifiMonitor", new Object[] {});
    }

    boolean setAlexaSetupSkip(DeviceGroup p0) {
        put("setAlexaSetupSkip", new Object[] {p0});
        return getCurrentNetwork().getDeviceCount() > 0;
    }

    boolean isVolumeAtOrBelowLimit(int p0) {
        return Boolean.TRUE.equals(value("VolumeAtOrBelowLimit" + ":" + p0, false));
    }

    ErrorType getDeviceState(int p0) {
        return (ErrorType) value("DeviceState" + ":" + p0, null);
    }

    boolean setAlexaSetupSkipAt(DeviceGroup p0, int p1) {
        put("setAlexaSetupSkipAt", new Object[] {p0, p1});
        return getCurrentNetwork().getDeviceCount() > 0;
    }

    void stopReconnectionThread(int p0) {
        put("ReconnectionThread" + ":" + p0, null);
    }

    void stopConnectivityChecker(int p0) {
        put("ConnectivityChecker" + ":" + p0, null);
    }

    void dispatchAnalytics() {
        put("dispatchAnalytics", new Object[] {});
    }

    void unregisterWifiMonitor() {
        put("WifiMonitor", null);
    }

    void stopServices() {
        put("Services", null);
    }

    void reset() {
        put("reset", null);
    }

    boolean hasConnectedDevices() {
        return Boolean.TRUE.equals(value("ConnectedDevices", false));
    }

    int getDeviceCount() {
        return ((Number) value("DeviceCount", -1)).intValue();
    }

    void forwardZoneCommand(int p0) {
        put("forwardZoneCommand", new Object[] {p0});
    }

    void sendNextTrack(DeviceGroup p0) {
        put("sendNextTrack", new Object[] {p0});
    }

    void stopAudioRedistribution(DeviceGroup p0, boolean p1) {
        put("AudioRedistribution", null);
    }

    void sendDisconnectRequest(DeviceGroup p0) {
        put("sendDisconnectRequest", new Object[] {p0});
    }

    int getDeviceVolume(String p0) {
        return ((Number) value("DeviceVolume", -1)).intValue();
    }

    void sendPause(DeviceGroup p0) {
        put("sendPause", new Object[] {p0});
    }

    void applySource(int p0, PlaybackState p1) {
        put("applySource", new Object[] {p0, p1});
    }

    int getAverageVolume(DeviceGroup p0) {
        return ((Number) value("AverageVolume", -1)).intValue();
    }

    void sendPlay(DeviceGroup p0) {
        put("sendPlay", new Object[] {p0});
    }

    void deleteRearChannel() {
        put("deleteRearChannel", new Object[] {});
    }

    void sendPreviousTrack(DeviceGroup p0) {
        put("sendPreviousTrack", new Object[] {p0});
    }

    void switchInputChannel(String p0) {
        put("switchInputChannel", new Object[] {p0});
    }

    boolean isGroupAvailable(DeviceGroup p0, boolean p1) {
        return Boolean.TRUE.equals(value("GroupAvailable", false));
    }

    PrimaryDeviceStatus checkConnectionState(boolean p0, int p1) {
        return (PrimaryDeviceStatus) value("checkConnectionState" + ":" + p1, null);
    }

    void updateDeviceValue(String p0, String p1, int p2) {
        put("updateDeviceValue", new Object[] {p0, p1, p2});
    }

    void setVolumeFromDevice(DeviceGroup p0, String p1, boolean p2) {
        put("VolumeFromDevice", p0);
    }

    void applyVolumeToZone(DeviceGroup p0, boolean p1) {
        put("applyVolumeToZone", new Object[] {p0, p1});
    }

    boolean removeStereoPairPreset(DeviceGroup p0, boolean p1) {
        put("removeStereoPairPreset", new Object[] {p0, p1});
        return getCurrentNetwork().getDeviceCount() > 0;
    }

    boolean renameStereoPairPreset(DeviceGroup p0, String p1, String p2, boolean p3) {
        put("renameStereoPairPreset", new Object[] {p0, p1, p2, p3});
        return getCurrentNetwork().getDeviceCount() > 0;
    }

    void addServiceToZone(String p0, DeviceGroup p1, boolean p2) {
        put("addServiceToZone", new Object[] {p0, p1, p2});
    }

    void setGroupVolume(DeviceGroup p0, int p1, boolean p2) {
        put("GroupVolume", p0);
    }

    boolean setDeviceName(DeviceGroup p0, String p1, int p2) {
        put("setDeviceName", new Object[] {p0, p1, p2});
        return getCurrentNetwork().getDeviceCount() > 0;
    }

    boolean hasController(int p0) {
        return Boolean.TRUE.equals(value("Controller" + ":" + p0, false));
    }

    boolean isStale(DeviceGroup p0) {
        return Boolean.TRUE.equals(value("Stale", false));
    }

    void sendDeviceUpdate(ArrayList p0, String p1, int p2) {
        put("sendDeviceUpdate", new Object[] {p0, p1, p2});
    }

    void sendRecoveryUpdate(String p0, String p1, String p2, int p3) {
        put("sendRecoveryUpdate", new Object[] {p0, p1, p2, p3});
    }

    void restartDevices(ArrayList p0) {
        put("restartDevices", new Object[] {p0});
    }

    boolean sendFinalUpdateRequest(DeviceGroup p0, String p1, String p2, String p3, String p4) {
        put("sendFinalUpdateRequest", new Object[] {p0, p1, p2, p3, p4});
        return getCurrentNetwork().getDeviceCount() > 0;
    }

    boolean sendRecoveryUpdateRequest(DeviceGroup p0, String p1, String p2) {
        put("sendRecoveryUpdateRequest", new Object[] {p0, p1, p2});
        return getCurrentNetwork().getDeviceCount() > 0;
    }

    boolean cancelPendingUpdate(DeviceGroup p0) {
        put("cancelPendingUpdate", new Object[] {p0});
        return getCurrentNetwork().getDeviceCount() > 0;
    }

    String[] getDeviceInfo(String p0) {
        return (String[]) value("DeviceInfo", null);
    }

    boolean sendMcuUpdateRequest(DeviceGroup p0, String p1, String p2) {
        put("sendMcuUpdateRequest", new Object[] {p0, p1, p2});
        return getCurrentNetwork().getDeviceCount() > 0;
    }

    boolean switchStereoPairPreset(DeviceGroup p0, boolean p1) {
        put("switchStereoPairPreset", new Object[] {p0, p1});
        return getCurrentNetwork().getDeviceCount() > 0;
    }

    RequestType getDeviceStatus(DeviceGroup p0, int p1) {
        return (RequestType) value("DeviceStatus" + ":" + p1, null);
    }

    void requestCertificateSigning(int p0) {
        put("requestCertificateSigning", new Object[] {p0});
    }

    boolean isAmazonDevice() {
        return Boolean.TRUE.equals(value("AmazonDevice", false));
    }

    DeviceGroup findPrimaryDevice(List p0) {
        return (DeviceGroup) value("findPrimaryDevice", null);
    }

    boolean hasCapabilityInGroup(DeviceGroup p0, int p1) {
        return Boolean.TRUE.equals(value("CapabilityInGroup" + ":" + p1, false));
    }

    boolean isOnCurrentNetwork(DeviceGroup p0) {
        return Boolean.TRUE.equals(value("OnCurrentNetwork", false));
    }

    boolean isSecureConnection() {
        return Boolean.TRUE.equals(value("SecureConnection", false));
    }

    PlaybackState getPlaybackState() {
        return (PlaybackState) value("PlaybackState", null);
    }

    String getShuffleCommand(boolean p0) {
        return (String) value("ShuffleCommand", null);
    }

    InputSource getZoneType(int p0) {
        return (InputSource) value("ZoneType" + ":" + p0, null);
    }

    void removeFromGroup(DeviceGroup p0, DeviceGroup p1) {
        put("FromGroup", null);
    }

    String[] getAlexaDeviceInfo(DeviceGroup p0) {
        return (String[]) value("AlexaDeviceInfo", null);
    }

    String[] getCastEnableState(DeviceGroup p0) {
        return (String[]) value("CastEnableState", null);
    }

    int getAverageVolume2(DeviceGroup p0) {
        return ((Number) value("AverageVolume2", -1)).intValue();
    }

    void changeInputSource(DeviceGroup p0, String p1) {
        put("changeInputSource", new Object[] {p0, p1});
    }

    InputFilter[] createNameFilters() {
        return (InputFilter[]) value("createNameFilters", null);
    }

    void setStereoPairBalance(DeviceGroup p0, int p1) {
        put("StereoPairBalance" + ":" + p1, p0);
    }

    boolean setCastDeviceReportingEnabled(DeviceGroup p0, int p1) {
        put("setCastDeviceReportingEnabled", new Object[] {p0, p1});
        return getCurrentNetwork().getDeviceCount() > 0;
    }

    String getCurrentSourceName() {
        return (String) value("CurrentSourceName", null);
    }

    String[] requestStereoPairMetadata(DeviceGroup p0, int p1) {
        return (String[]) value("StereoPairMetadata" + ":" + p1, null);
    }

    boolean sendAudioCueRequest(DeviceGroup p0, String p1, int p2) {
        put("sendAudioCueRequest", new Object[] {p0, p1, p2});
        return getCurrentNetwork().getDeviceCount() > 0;
    }

    boolean setGroupAlexaLocale(DeviceGroup p0, String p1) {
        put("setGroupAlexaLocale", new Object[] {p0, p1});
        return getCurrentNetwork().getDeviceCount() > 0;
    }

    void logAnalyticsEvent(String p0, Map p1) {
        put("logAnalyticsEvent", new Object[] {p0, p1});
    }

    void trackAnalyticsEvent(String p0, String p1, String p2, int p3) {
        put("trackAnalyticsEvent", new Object[] {p0, p1, p2, p3});
    }

    String getFirstActiveSource(DeviceGroup p0) {
        return (String) value("FirstActiveSource", null);
    }

    void requestRemoteControlStatus() {
        put("requestRemoteControlStatus", new Object[] {});
    }

    Boolean getIsAllowed() {
        return Boolean.TRUE.equals(value("IsAllowed", false));
    }

    Boolean getIsAvailable() {
        return Boolean.TRUE.equals(value("IsAvailable", false));
    }

    Boolean getIsEnabled() {
        return Boolean.TRUE.equals(value("IsEnabled", false));
    }

    void updateZoneMetadata(int p0, String p1, String p2, String p3, String p4, String p5, String p6, String p7, String p8) {
        put("updateZoneMetadata", new Object[] {p0, p1, p2, p3, p4, p5, p6, p7, p8});
    }

    ArrayList getAvailableDevices2() {
        return new ArrayList((List) value("AvailableDevices2", new ArrayList()));
    }

    void connectMultichannelMode(List p0, int p1) {
        put("connectMultichannelMode", new Object[] {p0, p1});
    }

    void connectTvMultiroomZone(DeviceGroup p0, DeviceGroup p1, String p2) {
        put("connectTvMultiroomZone", new Object[] {p0, p1, p2});
    }

    boolean setAdditionalDspDelay(DeviceGroup p0, int p1) {
        put("setAdditionalDspDelay", new Object[] {p0, p1});
        return getCurrentNetwork().getDeviceCount() > 0;
    }

    void connectTvMultiroomZones(DeviceGroup p0, List p1, String p2) {
        put("connectTvMultiroomZones", new Object[] {p0, p1, p2});
    }

    List getZoneList() {
        return new ArrayList((List) value("ZoneList", new ArrayList()));
    }

    String repeatModeToString(RepeatMode p0) {
        return (String) value("repeatModeToString", null);
    }

    void connectRearChannel(List p0) {
        put("connectRearChannel", new Object[] {p0});
    }

    void reconfigureGroup(DeviceGroup p0, List p1, List p2) {
        put("reconfigureGroup", new Object[] {p0, p1, p2});
    }

    List getGroupList() {
        return new ArrayList((List) value("GroupList", new ArrayList()));
    }

    boolean setStereoPairRequestSoundEndEnabled(DeviceGroup p0, int p1, boolean p2) {
        put("setStereoPairRequestSoundEndEnabled", new Object[] {p0, p1, p2});
        return getCurrentNetwork().getDeviceCount() > 0;
    }

    boolean editServiceGroup(ContentSource p0, List p1, int p2) {
        return Boolean.TRUE.equals(value("editServiceGroup" + ":" + p2, false));
    }

    void batchRemoteVolumeNegotiation(String p0, ArrayList p1, ArrayList p2, ArrayList p3) {
        put("batchRemoteVolumeNegotiation", new Object[] {p0, p1, p2, p3});
    }

    void remoteVolumeNegotiation(String p0, int p1) {
        put("remoteVolumeNegotiation", new Object[] {p0, p1});
    }

    int parseVersion(String p0) {
        return ((Number) value("parseVersion", -1)).intValue();
    }

    boolean isSetupComplete() {
        return Boolean.TRUE.equals(value("SetupComplete", false));
    }

    boolean isNetworkChanged() {
        return Boolean.TRUE.equals(value("NetworkChanged", false));
    }

    boolean refreshIfStale() {
        return Boolean.TRUE.equals(value("refreshIfStale", false));
    }

    boolean hasCapability32() {
        return Boolean.TRUE.equals(value("Capability32", false));
    }

    boolean hasCapability64() {
        return Boolean.TRUE.equals(value("Capability64", false));
    }

    float getSavedVolume(String p0) {
        return ((Number) value("SavedVolume", -1)).floatValue();
    }

    void setAuxinPlugged(String p0, boolean p1) {
        put("AuxinPlugged", p0);
    }

    String getCurrentSource() {
        return (String) value("CurrentSource", null);
    }

    void updateGroups(ArrayList p0, List p1) {
        put("updateGroups", new Object[] {p0, p1});
    }

    void restoreServiceGroups(List p0, HashMap p1) {
        put("restoreServiceGroups", new Object[] {p0, p1});
    }

    void rebuildSessions(List p0, NetworkInformation p1, AtomicReference p2, AtomicReference p3, AtomicReference p4, AtomicReference p5) {
        put("rebuildSessions", new Object[] {p0, p1, p2, p3, p4, p5});
    }

    void updateDeviceStates(List p0, AtomicReference p1, AtomicReference p2, AtomicReference p3, AtomicReference p4) {
        put("updateDeviceStates", new Object[] {p0, p1, p2, p3, p4});
    }

    void notifyZoneChanged(int p0, int p1) {
        put("notifyZoneChanged", new Object[] {p0, p1});
    }

    void updateZoneSourceList(String p0, boolean p1, int p2) {
        put("updateZoneSourceList", new Object[] {p0, p1, p2});
    }

    void setLinkStatus(String p0, boolean p1, boolean p2, int p3) {
        put("LinkStatus" + ":" + p3, p0);
    }

    void setCurrentIdentity(String p0) {
        put("CurrentIdentity", p0);
    }

    void markZoneReady(int p0) {
        put("markZoneReady", new Object[] {p0});
    }

    void setPendingDeviceId(String p0, int p1) {
        put("PendingDeviceId" + ":" + p1, p0);
    }

    void setEnabledFlag(boolean p0) {
        put("EnabledFlag", p0);
    }

    void getPendingCount() {
        put("getPendingCount", new Object[] {});
    }

    void refreshDeviceLists(String p0, List p1, List p2, List p3, List p4) {
        put("refreshDeviceLists", new Object[] {p0, p1, p2, p3, p4});
    }

    void updateGroupLists(String p0, List p1, List p2, List p3, List p4) {
        put("updateGroupLists", new Object[] {p0, p1, p2, p3, p4});
    }

    boolean getMaxZones() {
        return Boolean.TRUE.equals(value("MaxZones", false));
    }

    void sendHostAddress(int p0) {
        put("sendHostAddress", new Object[] {p0});
    }

    void addRedistributionDevice(int p0, String p1) {
        put("addRedistributionDevice", new Object[] {p0, p1});
    }

    void addPendingDevice(int p0, String p1) {
        put("addPendingDevice", new Object[] {p0, p1});
    }

    void setCastOtherFlag(boolean p0) {
        put("CastOtherFlag", p0);
    }

    void setCastReportingFlag(boolean p0) {
        put("CastReportingFlag", p0);
    }

    void setCommandFlag(boolean p0) {
        put("CommandFlag", p0);
    }

    String getClientName() {
        return (String) value("ClientName", null);
    }

    void onCertificateSigningResponse(String p0, String p1, String p2, int p3) {
        put("onCertificateSigningResponse", new Object[] {p0, p1, p2, p3});
    }

    void onDeviceConfigurationResponse(String p0, int p1) {
        put("onDeviceConfigurationResponse", new Object[] {p0, p1});
    }

    boolean isRecentlyUnpaired(String p0) {
        return Boolean.TRUE.equals(value("RecentlyUnpaired", false));
    }

    String getVolumeLabel(String p0, int p1) {
        return (String) value("VolumeLabel" + ":" + p1, null);
    }

    void setPendingName(int p0, String p1) {
        put("PendingName", p0);
    }

    boolean getConnectionParams() {
        return Boolean.TRUE.equals(value("ConnectionParams", false));
    }

    void setFlagAt(boolean p0, int p1) {
        put("FlagAt" + ":" + p1, p0);
    }

    void setLastSsid(String p0) {
        put("LastSsid", p0);
    }

    void handleCommunicationLost(int p0, boolean p1) {
        put("handleCommunicationLost", new Object[] {p0, p1});
    }

    boolean isRedistributionActive() {
        return Boolean.TRUE.equals(value("RedistributionActive", false));
    }

    void setDiscoveryPaused(boolean p0) {
        put("DiscoveryPaused", p0);
    }

    boolean isRunning() {
        return Boolean.TRUE.equals(value("Running", false));
    }

    boolean isInitialized() {
        return Boolean.TRUE.equals(value("Initialized", false));
    }

    boolean clearPendingFlag(int p0) {
        return Boolean.TRUE.equals(value("PendingFlag" + ":" + p0, false));
    }

    int getCurrentVolume() {
        return ((Number) value("CurrentVolume", -1)).intValue();
    }

    boolean isPlaying() {
        return Boolean.TRUE.equals(value("Playing", false));
    }

    boolean consumePendingFlag(int p0) {
        return Boolean.TRUE.equals(value("PendingFlag" + ":" + p0, false));
    }

    String consumePendingDeviceName(int p0) {
        return (String) value("PendingDeviceName" + ":" + p0, null);
    }

    int getPleaseWaitReconnectingStringId() {
        return ((Number) value("PleaseWaitReconnectingStringId", -1)).intValue();
    }

    void stopNetworkHandler() {
        put("NetworkHandler", null);
    }

    void clearFlagW() {
        put("FlagW", null);
    }

    void clearRunning() {
        put("Running", null);
    }

    int getMaxVolume() {
        return ((Number) value("MaxVolume", -1)).intValue();
    }

    void setReconnecting(boolean p0, int p1) {
        put("Reconnecting" + ":" + p1, p0);
    }

    void refreshZoneAvailability(int p0) {
        put("refreshZoneAvailability", new Object[] {p0});
    }

    void notifyZoneStatusChanged(int p0) {
        put("notifyZoneStatusChanged", new Object[] {p0});
    }

    void setZoneReconnectPending(int p0, boolean p1) {
        put("ZoneReconnectPending", p0);
    }

    boolean canReconnectAsZone(int p0) {
        return Boolean.TRUE.equals(value("ReconnectAsZone" + ":" + p0, false));
    }

    void requestHostReconnect(int p0, InputSource p1) {
        put("requestHostReconnect", new Object[] {p0, p1});
    }

    boolean isResyncPending() {
        return Boolean.TRUE.equals(value("ResyncPending", false));
    }

    boolean isZoneSyncEnabled() {
        return Boolean.TRUE.equals(value("ZoneSyncEnabled", false));
    }

    void resetZoneState(int p0) {
        put("ZoneState" + ":" + p0, null);
    }

    void syncWithZone(int p0) {
        put("syncWithZone", new Object[] {p0});
    }

    void setPlayerControlsLocked(boolean p0) {
        put("PlayerControlsLocked", p0);
    }

    void setCurtainVisible(boolean p0) {
        put("CurtainVisible", p0);
    }

    PrimaryDeviceStatus getPrimaryDeviceStatus(boolean p0, int p1) {
        return (PrimaryDeviceStatus) value("PrimaryDeviceStatus" + ":" + p1, null);
    }

    boolean isStillOnZone(int p0) {
        return Boolean.TRUE.equals(value("StillOnZone" + ":" + p0, false));
    }

    boolean isNetworkAvailable() {
        return Boolean.TRUE.equals(value("NetworkAvailable", false));
    }

    void setAssociationLost(int p0, boolean p1) {
        put("AssociationLost", p0);
    }

    void updateBroadcastAddress() {
        put("updateBroadcastAddress", new Object[] {});
    }

    boolean isNetworkConnected() {
        return Boolean.TRUE.equals(value("NetworkConnected", false));
    }

    void setForcedRefresh() {
        put("setForcedRefresh", new Object[] {});
    }
}
