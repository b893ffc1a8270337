/*
 * Keeps one in-memory preset list for the app, filled from encrypted preferences when the single
 * instance is built and written back as JSON by savePresets under the same key. Saving a preset
 * asks the controller for the zone's master device and the other devices connected to it, builds a
 * preset from those names and the track details, gives it the next sort position and persists the
 * whole list. Building a preset runs the same lookup but does not store the result. addPreset,
 * removePreset and movePreset set sort positions equal to list indices, but removePreset changes
 * only memory until savePresets runs.
 */
package com.solrovia.garrabex.preset;

import android.content.Context;

import com.google.gson.Gson;
import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.preset.data.GarraBexPreset;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.EncryptedPrefs;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.SortOrder;
import com.solrovia.garrabex.sdk.controller.ZoneId;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class GarraBexPresetManager {

    /**
     * Created eagerly, so the constructor and its preference read run when the class is first
     * initialized, through ApplicationSingleton's app context.
     */
    private static final GarraBexPresetManager INSTANCE = new GarraBexPresetManager();

    private final Gson gson;
    private final List<GarraBexPreset> presets = new ArrayList<>();

    private GarraBexPresetManager() {
        gson = new Gson();
        // The list savePresets stored in an earlier run is read back, so the next save keeps it.
        String jsonPresets = EncryptedPrefs.getInstance(ApplicationSingleton.getInstance().getAppContext())
                .getString("com.solrovia.garrabex.preset.list_of_garrabex_preset", null);
        if (jsonPresets != null) {
            // The stored JSON is an array, so it is parsed as GarraBexPreset[] and appended in
            // stored order.
            presets.addAll(Arrays.asList(gson.fromJson(jsonPresets, GarraBexPreset[].class)));
        }
    }

    private void addPreset(GarraBexPreset preset, Context context) {
        // Size before the add equals the new index: with three presets stored, the new one gets
        // sort position 3.
        preset.setSortPosition(presets.size());
        presets.add(preset);

        savePresets(context);
    }

    private void createAndAddPreset(String friendlyName, String masterName, List<String> slaves, String station, String artist, String song, String artUrl,
                                    String album, String genre, String comboDeviceId, String genericAlbum, String genericArtist, Context context) {
        // The -1 sort position is replaced by addPreset before the preset is stored.
        GarraBexPreset preset = createPreset(friendlyName, masterName, slaves, station, artist, song, artUrl, album, genre, comboDeviceId, genericAlbum, genericArtist, -1);
        addPreset(preset, context);
    }

    private GarraBexPreset createPreset(String friendlyName, String masterName, List<String> slaves, String station, String artist, String song, String artUrl,
                                      String album, String genre, String comboDeviceId, String genericAlbum, String genericArtist, int sortPosition) {
        return new GarraBexPreset(station, artist, song, artUrl, album, genre, comboDeviceId, genericAlbum, genericArtist, friendlyName, masterName, slaves, System.currentTimeMillis(), sortPosition);
    }

    public static GarraBexPresetManager getInstance() {
        return INSTANCE;
    }

    /**
     * Gathers every device name in the zone except the master's first name, which callers store
     * separately as masterName.
     */
    private List<String> collectSourceIds(ZoneId zoneId, DeviceGroup masterDevice) {
        GarraBexController controller = GarraBexController.getInstance();
        List<String> sourceIds = new ArrayList<>();
        List<DeviceGroup> slaveDevices = controller.getDevices(zoneId, SortOrder.CONNECTED_TO_ZONE);

        if (slaveDevices != null) {
            // Taking the master out of the connected list keeps its names from being added again
            // by the loop below.
            slaveDevices.remove(masterDevice);
            List<String> slaveNames = masterDevice.getAllNames();

            // Only the master's second name is kept. For example, master names [A, B] plus another
            // device named [C, D] give [B, C, D]. A null device list gives an empty result.
            if (slaveNames.size() > 1) {
                sourceIds.add(slaveNames.get(1));
            }

            for (DeviceGroup slaveDevice : slaveDevices) {
                for (String slaveName : slaveDevice.getAllNames()) {
                    sourceIds.add(slaveName);
                }
            }
        }

        return sourceIds;
    }

    public void savePreset(ZoneId zoneId, String station, String artist, String song, String artUrl,
                           String album, String genre, String comboDeviceId, Context context) {
        // Empty strings stand in for the generic album and artist.
        savePresetWithExtras(zoneId, station, artist, song, artUrl, album, genre, comboDeviceId, "", "", context);
    }

    public void savePresetWithExtras(ZoneId zoneId, String station, String artist, String song, String artUrl,
                                     String album, String genre, String comboDeviceId, String genericAlbum,
                                     String genericArtist, Context context) {
        GarraBexController controller = GarraBexController.getInstance();
        DeviceGroup masterDevice = controller.getMasterDevice(zoneId);

        // With no master device for the zone nothing is saved and no error is raised;
        // buildPresetWithExtras returns null in the same case.
        if (masterDevice != null) {
            List<String> slaves = collectSourceIds(zoneId, masterDevice);
            String masterName = masterDevice.getAllNames().get(0);

            createAndAddPreset(masterDevice.getSelectedName(), masterName, slaves, station, artist, song, artUrl,
                    album, genre, comboDeviceId, genericAlbum, genericArtist, context);
        }
    }

    public GarraBexPreset buildPreset(ZoneId zoneId, String station, String artist, String song, String artUrl,
                                    String album, String genre, String comboDeviceId) {
        return buildPresetWithExtras(zoneId, station, artist, song, artUrl, album, genre, comboDeviceId, "", "");
    }

    public GarraBexPreset buildPresetWithExtras(ZoneId zoneId, String station, String artist, String song, String artUrl,
                                              String album, String genre, String comboDeviceId, String genericAlbum,
                                              String genericArtist) {
        GarraBexController controller = GarraBexController.getInstance();
        DeviceGroup masterDevice = controller.getMasterDevice(zoneId);
        GarraBexPreset preset = null;

        if (masterDevice != null) {
            List<String> slaves = collectSourceIds(zoneId, masterDevice);
            String masterName = masterDevice.getAllNames().get(0);

            preset = createPreset(masterDevice.getSelectedName(), masterName, slaves, station, artist, song, artUrl,
                    album, genre, comboDeviceId, genericAlbum, genericArtist, -1);
        }

        return preset;
    }

    /**
     * @return a list of {@link GarraBexPreset} objects.
     */
    public List<GarraBexPreset> getPresets() {
        // A new list, so adding to or removing from it leaves the stored list and its order
        // unchanged.
        return new ArrayList<>(presets);
    }

    public boolean removePreset(GarraBexPreset preset) {
        // Remaining presets are renumbered even when nothing was removed. Removing index 1 of four
        // moves the last two from positions 2 and 3 to 1 and 2.
        boolean removed = presets.remove(preset);
        for (int i = 0; i < presets.size(); i++) {
            presets.get(i).setSortPosition(i);
        }
        return removed;
    }

    public void movePreset(Context context, int from, int to) {
        // Adjacent swaps carry the item from `from` to `to` and shift the ones between by one.
        // From 1 to 3 on [A, B, C, D] gives [A, C, B, D], then [A, C, D, B], with positions 1 to 3
        // renumbered. Equal indices swap nothing but still save.
        if (from < to) {
            for (int i = from; i < to; i++) {
                Collections.swap(presets, i, i + 1);

                presets.get(i).setSortPosition(i);
                presets.get(i + 1).setSortPosition(i + 1);
            }
        } else {
            for (int i = from; i > to; i--) {
                Collections.swap(presets, i, i - 1);

                presets.get(i).setSortPosition(i);
                presets.get(i - 1).setSortPosition(i - 1);
            }
        }

        savePresets(context);
    }

    public void savePresets(Context context) {
        // The whole list is serialized each time and replaces the previous value.
        String jsonPresets = gson.toJson(presets);

        new StringBuilder().append("savePresets() - json: ").append(jsonPresets);

        EncryptedPrefs preferences = EncryptedPrefs.getInstance(context);
        preferences.putString("com.solrovia.garrabex.preset.list_of_garrabex_preset", jsonPresets);
    }

}
