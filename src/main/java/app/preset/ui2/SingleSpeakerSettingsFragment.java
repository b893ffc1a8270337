/*
 * Assigns a preset to exactly one speaker. onPresetSelected records the preset's first device,
 * volume and override flag as initial values. A tapped device row is checked against the support
 * rules: a rejected device shows a toast, while an accepted one becomes selectedDevice, is written
 * to the preset by savePresetSelection, and the list is rebuilt. isDeviceSelectable marks the row
 * whose paired host id equals selectedDevice. The initial and selected values are saved and
 * restored under fixed keys.
 */
package app.preset.ui2;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import app.preset2.Preset;
import app.ui.ListItemConfig;
import app.ui.ListItemType;
import selrifen.SelriFenData;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;

import java.util.ArrayList;
import java.util.List;

public class SingleSpeakerSettingsFragment extends PresetListFragment {
    private String initialDevice;
    private Integer initialVolume;
    private Boolean initialVolumeOverride;
    private String selectedDevice;

    @Override
    protected boolean isPlaybackSelected() {
        return false;
    }

    @Override
    protected void onSelriFenSelected(SelriFenData selriFen) {
        // Nothing to do for hardware presets
    }

    @Override
    protected boolean isDeviceSelectable(DeviceGroup device) {
        // Matches on the paired host id, the same value stored in selectedDevice on click.
        return device.getPairedHostId().equals(selectedDevice);
    }

    @Override
    protected CharSequence getSubtitle() {
        return getString(StringResourceIds.singleSpeakerSubtitle);
    }

    @Override
    protected void onPresetSelected(Preset preset) {
        List deviceIds = preset.getDeviceIds();
        // With an empty device list, the initial fields and selectedDevice are left unchanged.
        if (deviceIds.size() > 0) {
            initialDevice = (String) deviceIds.get(0);
            selectedDevice = initialDevice;

            List volumes = preset.getDeviceVolumes();
            if (volumes.size() > 0) {
                initialVolume = (Integer) volumes.get(0);
            } else {
                // If there are no device volumes found, use the default volume 25
                initialVolume = 25;
            }

            List overrides = preset.getDeviceVolumeOverrideEnabled();
            if (overrides.size() > 0) {
                initialVolumeOverride = (Boolean) overrides.get(0);
            } else {
                // If there is no data of device volume override, set initialVolumeOverride to false by default
                initialVolumeOverride = false;
            }
        }
    }

    @Override
    protected ListItemType createPresetsTarget() {
        return ListItemType.LIST_ITEM_ICON_TEXT_SUBTEXT_RADIO_BUTTON;
    }

    @Override
    protected void onListItemClick(AdapterView parent, View view, int position, long id, ListItemConfig itemConfig) {
        DeviceGroup device = (DeviceGroup) itemConfig.getPayload();
        String errorMsg = null;
        // Checks run in order: stereo pairs are rejected; then a "1" from getBByName is rejected;
        // a device with isFirstFlagX true is accepted without a port check; otherwise the
        // lower-cased first port must be in supportedPorts.
        if (device.getMode() == DeviceGroup.GroupMode.STEREO_PAIRED_DEVICES)
            errorMsg = getString(StringResourceIds.stereoPairNotSupportedMessage);
        else if (device.getBByName(device.getPairedHostId()).equals("1"))
            errorMsg = getString(StringResourceIds.speakerNotSupportedMessage);
        else if (device.isFirstFlagX() == true) {
            // Do nothing
        }
        else {
            String port = device.getFirstPort();
            if (ApplicationSingleton.supportedPorts.contains(port.toLowerCase()) == false)
                errorMsg = getString(StringResourceIds.speakerNotSupportedMessage);
        }

        if (errorMsg != null) {
            Toast.makeText(getActivity().getApplicationContext(), errorMsg, Toast.LENGTH_SHORT).show();
        } else {
            // The field is updated before savePresetSelection because that method reads
            // selectedDevice rather than its selected parameter.
            selectedDevice = device.getPairedHostId();
            savePresetSelection(presetArg, device);
            setItems2(getDummyItems());
        }
    }

    @Override
    protected String getDataKey() {
        return "SettingsSingleSpeakerFragment";
    }

    @Override
    protected void restoreResultSet(Bundle savedInstanceState, String suffix) {
        super.restoreResultSet(savedInstanceState, suffix);
        initialDevice = savedInstanceState.getString("initial_device");
        // getInt returns 0 when the key is absent, which is the case when initialVolume was null
        // at save time.
        initialVolume = savedInstanceState.getInt("initial_volume");
        initialVolumeOverride = savedInstanceState.getBoolean("initial_volume_override_enabled", false);
        selectedDevice = savedInstanceState.getString("selected_device");
    }

    @Override
    protected void saveResultSet(Bundle outState, String suffix) {
        super.saveResultSet(outState, suffix);
        outState.putString("initial_device", initialDevice);
        if (initialVolume != null)
            outState.putInt("initial_volume", initialVolume);
        if (initialVolumeOverride != null)
            outState.putBoolean("initial_volume_override_enabled", initialVolumeOverride);
        outState.putString("selected_device", selectedDevice);
    }

    /**
     * Update the preset information
     *
     * @param preset   audio preset
     * @param selected hosts selected to set preset to
     */
    protected void savePresetSelection(Preset preset, DeviceGroup selected) {
        // selectedDevice is null only when no device has been chosen, which leads to the toast
        // instead of a write.
        if (selectedDevice != null) {
            List deviceIds = new ArrayList();
            deviceIds.add(selectedDevice);
            List deviceVolumes = new ArrayList();
            // The initial device keeps its original volume, any other device gets the default volume (25)
            deviceVolumes.add(selectedDevice.equals(initialDevice) ? initialVolume : 25);
            List deviceVolumeOverride = new ArrayList();
            // The initial device keeps its original volume override, any other device gets false
            deviceVolumeOverride.add(selectedDevice.equals(initialDevice) ? initialVolumeOverride : false);
            preset.setDeviceIds(deviceIds);
            preset.setDeviceVolumes(deviceVolumes);
            preset.setDeviceVolumeOverrideEnabled(deviceVolumeOverride);

            // The preset is written with single-element device, volume and override lists.
            presetInfoProvider.insertPreset(preset);
        } else {
            Toast.makeText(getActivity().getApplicationContext(), StringResourceIds.noSpeakerSelectedMessage,
                    Toast.LENGTH_SHORT).show();
        }
    }
}
