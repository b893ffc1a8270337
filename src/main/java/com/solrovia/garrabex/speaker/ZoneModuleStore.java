/*
 * Holds per-zone state in one process-wide instance, keyed by strings that zoneModuleKey builds
 * from a ZoneId. Each key maps to a ModuleData record of connection, device, preset, service and
 * flag values. A key must be registered with addModule before its setters take effect. For a
 * missing key, most accessors log a Throwable through DebugLogger, setters change nothing, and
 * getters return a fixed default. Besides the map, the store keeps a sorted set of pending linking
 * keys, one editing key and one listener.
 */
package com.solrovia.garrabex.speaker;

import android.graphics.Color;

import app.listitems.Zone;
import app.preset2.Preset;
import app.zone.control.ZoneConnectionState;
import app.zone.control.ZoneMenuEntry;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.DebugLogger;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.SpeakerGroup;
import com.solrovia.garrabex.sdk.controller.ZoneId;

import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

public class ZoneModuleStore {


    /**
     * Created when the class loads and never replaced, so every caller shares the same map and
     * set.
     */
    private static ZoneModuleStore instance = new ZoneModuleStore();

    public static ZoneModuleStore getInstance() {
        return instance;
    }

    /**
     * Maps each key to its record. Keys come from zoneModuleKey, so two ZoneIds with the same
     * string form share one record.
     */
    private final HashMap<String, ModuleData> moduleDataMap = new HashMap<>();
    /**
     * Keys of devices being linked; the TreeSet keeps them sorted and free of duplicates.
     */
    private final TreeSet<String> pendingKeys = new TreeSet<>();
    /**
     * Single key stored by setEditingSessionId. It is not tied to any map entry, and clearAll does
     * not clear it.
     */
    private String currentZoneKey;

    /**
     * Set from outside and only handed back by getListener; nothing in this class calls it.
     */
    private Zone listener;

    private ZoneModuleStore() {
    }

    /** Saving the zone's preset failed: the zone's module drops the preset it was about to keep. */
    public static void onPresetSaveFailed(ZoneId zone) {
        // Clears the config by setting it to null. If the zone has no module, nothing happens and
        // nothing is logged.
        getInstance().setModuleConfig(null, zoneModuleKey(zone));
    }

    /**
     * The key is the fixed prefix plus the zone's string form, so a null zone gives "ZoneModule -
     * null". getModuleId and getZoneKey return this same string.
     */
    public static String zoneModuleKey(ZoneId zone) {
        return "ZoneModule - " + zone;
    }

    public static String getModuleId(ZoneId zone) {
        return zoneModuleKey(zone);
    }

    public static String getZoneKey(ZoneId zone) {
        return zoneModuleKey(zone);
    }

    /**
     * The methods from here to isInFocus are other names that delegate to the matching accessors
     * below, with the same missing-key behaviour.
     */
    public boolean hasModule(String key) {
        return containsModule(key);
    }

    public void setDevice(DeviceGroup device, String key) {
        setZonePlayer(device, key);
    }

    public DeviceGroup getPrimaryDevice(String key) {
        return getZonePlayer(key);
    }

    public void setConnectionState(ConnectionState state, String key) {
        setLaunchAction(state, key);
    }

    public ConnectionState getConnectionState(String key) {
        return getLaunchAction(key);
    }

    public void setZoneConnectionState(ZoneConnectionState state, String key) {
        setModuleState(state, key);
    }

    public ZoneConnectionState getZoneConnectionState(String key) {
        return getModuleState(key);
    }

    /**
     * Switching is stored in the ready flag, so setSwitching and setReady write the same value and
     * isSwitchMode reads it back.
     */
    public void setSwitching(boolean switching, String key) {
        setReady(switching, key);
    }

    public boolean isSwitchMode(String key) {
        return isReady(key);
    }

    public boolean isInFocus(String key) {
        return isActive(key);
    }

    public void setListener(Zone listener) {
        this.listener = listener;
    }

    public void addLinkingDevice(String key) {
        // Adding a key that is already present leaves the set unchanged.
        if(!pendingKeys.contains(key)) {
            pendingKeys.add(key);
        }
    }

    public void removeLinkingDevice(String key) {
        // Removing a key that is absent does nothing.
        pendingKeys.remove(key);
    }

    /**
     * Moves a record to a new key and replaces any record already under newKey. If oldKey has no
     * record, nothing changes and newKey keeps what it had.
     */
    void replaceModuleId(String oldKey, String newKey) {
        ModuleData moduleData = moduleDataMap.remove(oldKey);
        if(moduleData != null) {
            moduleDataMap.put(newKey, moduleData);
        }
    }

    /**
     * Always stores a fresh record with default values, so calling it for an existing key resets
     * all of that key's state.
     */
    public void addModule(String key) {
        moduleDataMap.put(key, new ModuleData());
    }

    public void removeModule(String key) {
        moduleDataMap.remove(key);
    }

    public boolean containsModule(String key) {
        return moduleDataMap.containsKey(key);
    }

    public int getModuleCount() {
        return moduleDataMap.size();
    }

    /**
     * Counts how many of the zones at indexes 0 to 3 in ApplicationSingleton have a record, so the
     * result is between 0 and 4; records under other keys are not counted. For example, with
     * records only for the zones at indexes 0 and 2, it returns 2.
     */
    public int getConnectedZoneCount() {
        int zones = 0;
        for (int zoneIndex = 0; zoneIndex < 4; zoneIndex++) {
            String key = ZoneModuleStore.zoneModuleKey(ApplicationSingleton.getInstance().getZoneAt(zoneIndex));
            if (containsModule(key)) {
                zones++;
            }
        }
        return zones;
    }

    /**
     * A missing record is logged as a Throwable through DebugLogger, and the method returns
     * without creating one. Every setter below with the same block behaves alike.
     */
    public void setModuleState(ZoneConnectionState state, String key) {
        ModuleData moduleData = moduleDataMap.get(key);
        if(moduleData == null) {
            Throwable exception = new Throwable("ModuleData for " + key + " was NULL. Call addModuleData when creating new Modules");
            DebugLogger.logException(exception);
            new StringBuilder().append("ModuleData for ").append(key).append(" was NULL. Call addModuleData when creating new Modules");
            return;
        }
        moduleData.setState(state);
    }

    /**
     * Unlike most setters, this one ignores a missing record without logging, so
     * onPresetSaveFailed stays silent for zones without a module.
     */
    public void setModuleConfig(Preset config, String key) {
        ModuleData moduleData = moduleDataMap.get(key);
        if(moduleData != null) {
            moduleData.setConfig(config);
        }
    }

    public void setZonePlayer(DeviceGroup zonePlayer, String key) {
        ModuleData moduleData = moduleDataMap.get(key);
        if(moduleData == null) {
            Throwable exception = new Throwable("ModuleData for " + key + " was NULL. Call addModuleData when creating new Modules");
            DebugLogger.logException(exception);
            new StringBuilder().append("ModuleData for ").append(key).append(" was NULL. Call addModuleData when creating new Modules");
            return;
        }
        moduleData.setPlayer(zonePlayer);
    }

    /**
     * Stores the list reference as given; getModuleItems returns that same reference.
     */
    public void setLinkDevices(List items, String key) {
        ModuleData moduleData = moduleDataMap.get(key);
        if(moduleData == null) {
            Throwable exception = new Throwable("ModuleData for " + key + " was NULL. Call addModuleData when creating new Modules");
            DebugLogger.logException(exception);
            new StringBuilder().append("ModuleData for ").append(key).append(" was NULL. Call addModuleData when creating new Modules");
            return;
        }
        moduleData.setItems(items);
    }

    void setEditingSessionId(String currentZoneKey) {
        this.currentZoneKey = currentZoneKey;
    }

    String getEditingSessionId() {
        return currentZoneKey;
    }

    /**
     * Package-private, like the editing-key and options accessors, so only classes in this package
     * can change it.
     */
    void setActive(boolean isActive, String key) {
        ModuleData moduleData = moduleDataMap.get(key);
        if(moduleData == null) {
            Throwable exception = new Throwable("ModuleData for " + key + " was NULL. Call addModuleData when creating new Modules");
            DebugLogger.logException(exception);
            new StringBuilder().append("ModuleData for ").append(key).append(" was NULL. Call addModuleData when creating new Modules");
            return;
        }
        moduleData.setActive(isActive);
    }

    public void setGroup(SpeakerGroup status, String key) {
        ModuleData moduleData = moduleDataMap.get(key);
        if(moduleData == null) {
            Throwable exception = new Throwable("ModuleData for " + key + " was NULL. Call addModuleData when creating new Modules");
            DebugLogger.logException(exception);
            new StringBuilder().append("ModuleData for ").append(key).append(" was NULL. Call addModuleData when creating new Modules");
            return;
        }
        moduleData.setStatus(status);
    }

    /**
     * A fresh record starts with LAUNCH_A_SPEAKER_OR_GROUP; the source browser sets
     * CONNECTED_SELECT_MUSIC_WITH_NO_CONTENT here before broadcasting a service launch.
     */
    public void setLaunchAction(ConnectionState launchAction, String key) {
        ModuleData moduleData = moduleDataMap.get(key);
        if(moduleData == null) {
            Throwable exception = new Throwable("ModuleData for " + key + " was NULL. Call addModuleData when creating new Modules");
            DebugLogger.logException(exception);
            new StringBuilder().append("ModuleData for ").append(key).append(" was NULL. Call addModuleData when creating new Modules");
            return;
        }
        moduleData.setLaunchAction(launchAction);
    }

    public void setZoneType(ZoneModule.ZoneType zoneType, String key) {
        ModuleData moduleData = moduleDataMap.get(key);
        if(moduleData == null) {
            Throwable exception = new Throwable("ModuleData for " + key + " was NULL. Call addModuleData when creating new Modules");
            DebugLogger.logException(exception);
            new StringBuilder().append("ModuleData for ").append(key).append(" was NULL. Call addModuleData when creating new Modules");
            return;
        }
        moduleData.setZoneType(zoneType);
    }

    /**
     * Keeps the entry chosen in the source browser for this key until it is overwritten or the
     * record is removed.
     */
    public void setMusicService(ZoneMenuEntry entry, String key) {
        ModuleData moduleData = moduleDataMap.get(key);
        if(moduleData == null) {
            Throwable exception = new Throwable("ModuleData for " + key + " was NULL. Call addModuleData when creating new Modules");
            DebugLogger.logException(exception);
            new StringBuilder().append("ModuleData for ").append(key).append(" was NULL. Call addModuleData when creating new Modules");
            return;
        }
        moduleData.setMusicService(entry);

    }

    void setModuleOptions(Preset options, String key) {
        ModuleData moduleData = moduleDataMap.get(key);
        if(moduleData == null) {
            Throwable exception = new Throwable("ModuleData for " + key + " was NULL. Call addModuleData when creating new Modules");
            DebugLogger.logException(exception);
            new StringBuilder().append("ModuleData for ").append(key).append(" was NULL. Call addModuleData when creating new Modules");
            return;
        }
        moduleData.setOptions(options);
    }

    /**
     * The value passed here is stored in the isHidden field and read back by isEditMode. A missing
     * record is ignored without logging.
     */
    public void setEditMode(boolean isHidden, String key) {
        ModuleData moduleData = moduleDataMap.get(key);
        if(moduleData != null) {
            moduleData.setEditMode(isHidden);
        }
    }

    public void setReady(boolean isReady, String key) {
        ModuleData moduleData = moduleDataMap.get(key);
        if(moduleData == null) {
            Throwable exception = new Throwable("ModuleData for " + key + " was NULL. Call addModuleData when creating new Modules");
            DebugLogger.logException(exception);
            new StringBuilder().append("ModuleData for ").append(key).append(" was NULL. Call addModuleData when creating new Modules");
            return;
        }
        moduleData.setReady(isReady);
    }

    public void clearLinkingDevices() {
        pendingKeys.clear();
    }

    /**
     * Drops every record and pending key but keeps the editing key and the listener. Afterwards
     * every key needs addModule again before its setters work.
     */
    public void clearAll() {
        pendingKeys.clear();
        moduleDataMap.clear();
    }

    public Zone getListener() {
        return listener;
    }

    /**
     * Getters on a missing record log the same way and return a default. The defaults are NONE
     * here, LAUNCH_A_SPEAKER_OR_GROUP for the launch action, DEFAULT_ZONE for the zone type, true
     * for isActive and isReady, and null for the object values.
     */
    public ZoneConnectionState getModuleState(String key) {
        ModuleData moduleData = moduleDataMap.get(key);
        if(moduleData == null) {
            Throwable exception = new Throwable("ModuleData for " + key + " was NULL. Call addModuleData when creating new Modules");
            DebugLogger.logException(exception);
            new StringBuilder().append("ModuleData for ").append(key).append(" was NULL. Call addModuleData when creating new Modules");
            return ZoneConnectionState.NONE;
        }
        return moduleData.getState();
    }

    /**
     * Returns null for a missing record without logging.
     */
    public Preset getModuleConfig(String key) {
        ModuleData moduleData = moduleDataMap.get(key);
        if(moduleData == null) {
            return null;
        }
        return moduleData.getConfig();
    }

    public DeviceGroup getZonePlayer(String key) {
        ModuleData moduleData = moduleDataMap.get(key);
        if(moduleData == null) {
            Throwable exception = new Throwable("ModuleData for " + key + " was NULL. Call addModuleData when creating new Modules");
            DebugLogger.logException(exception);
            new StringBuilder().append("ModuleData for ").append(key).append(" was NULL. Call addModuleData when creating new Modules");
            return null;
        }
        return moduleData.getPlayer();
    }

    public List getModuleItems(String key) {
        ModuleData moduleData = moduleDataMap.get(key);
        if(moduleData == null) {
            Throwable exception = new Throwable("ModuleData for " + key + " was NULL. Call addModuleData when creating new Modules");
            DebugLogger.logException(exception);
            new StringBuilder().append("ModuleData for ").append(key).append(" was NULL. Call addModuleData when creating new Modules");
            return null;
        }
        return moduleData.getItems();
    }

    /**
     * Returns true when the record is missing, so an unregistered key reads as active and, through
     * isInFocus, as in focus.
     */
    boolean isActive(String key) {
        ModuleData moduleData = moduleDataMap.get(key);
        if(moduleData == null) {
            Throwable exception = new Throwable("ModuleData for " + key + " was NULL. Call addModuleData when creating new Modules");
            DebugLogger.logException(exception);
            new StringBuilder().append("ModuleData for ").append(key).append(" was NULL. Call addModuleData when creating new Modules");
            return true;
        }
        return moduleData.isActive();
    }

    public SpeakerGroup getSpeakerStatus(String key) {
        ModuleData moduleData = moduleDataMap.get(key);
        if(moduleData == null) {
            Throwable exception = new Throwable("ModuleData for " + key + " was NULL. Call addModuleData when creating new Modules");
            DebugLogger.logException(exception);
            new StringBuilder().append("ModuleData for ").append(key).append(" was NULL. Call addModuleData when creating new Modules");
            return null;
        }
        return moduleData.getStatus();
    }

    public ConnectionState getLaunchAction(String key) {
        ModuleData moduleData = moduleDataMap.get(key);
        if(moduleData == null) {
            Throwable exception = new Throwable("ModuleData for " + key + " was NULL. Call addModuleData when creating new Modules");
            DebugLogger.logException(exception);
            new StringBuilder().append("ModuleData for ").append(key).append(" was NULL. Call addModuleData when creating new Modules");
            return ConnectionState.LAUNCH_A_SPEAKER_OR_GROUP;
        }
        return moduleData.getLaunchAction();
    }

    public ZoneModule.ZoneType getZoneType(String key) {
        ModuleData moduleData = moduleDataMap.get(key);
        if(moduleData == null) {
            Throwable exception = new Throwable("ModuleData for " + key + " was NULL. Call addModuleData when creating new Modules");
            DebugLogger.logException(exception);
            new StringBuilder().append("ModuleData for ").append(key).append(" was NULL. Call addModuleData when creating new Modules");
            return ZoneModule.ZoneType.DEFAULT_ZONE;
        }
        return moduleData.getZoneType();
    }

    public ZoneMenuEntry getMusicService(String key) {
        ModuleData moduleData = moduleDataMap.get(key);
        if(moduleData == null) {
            Throwable exception = new Throwable("ModuleData for " + key + " was NULL. Call addModuleData when creating new Modules");
            DebugLogger.logException(exception);
            new StringBuilder().append("ModuleData for ").append(key).append(" was NULL. Call addModuleData when creating new Modules");
            return null;
        }
        return moduleData.getMusicService();
    }

    Preset getModuleOptions(String key) {
        ModuleData moduleData = moduleDataMap.get(key);
        if(moduleData == null) {
            Throwable exception = new Throwable("ModuleData for " + key + " was NULL. Call addModuleData when creating new Modules");
            DebugLogger.logException(exception);
            new StringBuilder().append("ModuleData for ").append(key).append(" was NULL. Call addModuleData when creating new Modules");
            return null;
        }
        return moduleData.getOptions();
    }

    /**
     * Returns true for a missing record, with no logging.
     */
    public boolean isEditMode(String key) {
        ModuleData moduleData = moduleDataMap.get(key);
        if(moduleData == null) {
            return true;
        }
        return moduleData.isEditMode();
    }

    /**
     * A missing record reads as ready, and so as in switch mode through isSwitchMode.
     */
    public boolean isReady(String key) {
        ModuleData moduleData = moduleDataMap.get(key);
        if(moduleData == null) {
            Throwable exception = new Throwable("ModuleData for " + key + " was NULL. Call addModuleData when creating new Modules");
            DebugLogger.logException(exception);
            new StringBuilder().append("ModuleData for ").append(key).append(" was NULL. Call addModuleData when creating new Modules");
            return true;
        }
        return moduleData.isReady();
    }

    boolean isDarkColor(int color) {
        // Weights red, green and blue with the Rec. 709 luma coefficients, divides by 255 and
        // subtracts from 1. Darkness thus runs from 0 for white to 1 for black, and alpha is
        // ignored. Pure red (255, 0, 0) gives 1 - 0.2126 = 0.7874, so it counts as dark. Gray
        // (128, 128, 128) gives 1 - 128/255 ≈ 0.498, just under the 0.5 threshold, so it does not.
        double darkness = 1-(0.2126*Color.red(color) + 0.7152*Color.green(color) + 0.0722*Color.blue(color))/255;
        new StringBuilder().append("luma: ").append(darkness).append(", color: ").append(color);
        return darkness >= 0.5;
    }

    /**
     * One record per key. The field initializers give the defaults each addModule entry starts
     * with: NONE state, LAUNCH_A_SPEAKER_OR_GROUP launch action, DEFAULT_ZONE type, all three
     * flags false and the other object values null.
     */
    private class ModuleData {

        private ZoneConnectionState state = ZoneConnectionState.NONE;
        private Preset config = null;
        private DeviceGroup player;
        private List items;
        private SpeakerGroup status;
        private ConnectionState launchAction = ConnectionState.LAUNCH_A_SPEAKER_OR_GROUP;
        private ZoneModule.ZoneType zoneType = ZoneModule.ZoneType.DEFAULT_ZONE;
        private ZoneMenuEntry musicService;
        private Preset options;
        private boolean active = false;
        private boolean isReady = false;
        /**
         * Backs the edit-mode flag: setEditMode writes it and isEditMode reads it.
         */
        private boolean isHidden = false;

        ZoneConnectionState getState() {
            return state;
        }

        Preset getConfig() {
            return config;
        }

        DeviceGroup getPlayer() {
            return player;
        }

        List getItems() {
            return items;
        }

        SpeakerGroup getStatus() {
            return status;
        }

        ConnectionState getLaunchAction() {
            return launchAction;
        }

        ZoneModule.ZoneType getZoneType() {
            return zoneType;
        }

        ZoneMenuEntry getMusicService() {
            return musicService;
        }

        Preset getOptions() {
            return options;
        }

        boolean isActive() {
            return active;
        }

        boolean isEditMode() {
            return isHidden;
        }

        boolean isReady() {
            return isReady;
        }

        void setState(ZoneConnectionState state) {
            this.state = state;
        }

        void setConfig(Preset config) {
            this.config = config;
        }

        void setPlayer(DeviceGroup player) {
            this.player = player;
        }

        void setItems(List items) {
            this.items = items;
        }

        void setStatus(SpeakerGroup status) {
            this.status = status;
        }

        void setLaunchAction(ConnectionState launchAction) {
            this.launchAction = launchAction;
        }

        void setZoneType(ZoneModule.ZoneType zoneType) {
            this.zoneType = zoneType;
        }

        void setMusicService(ZoneMenuEntry musicService) {
            this.musicService = musicService;
        }

        void setOptions(Preset options) {
            this.options = options;
        }

        void setActive(boolean active) {
            this.active = active;
        }

        void setEditMode(boolean isHidden) {
            this.isHidden = isHidden;
        }

        void setReady(boolean isReady) {
            this.isReady = isReady;
        }
    }
}
