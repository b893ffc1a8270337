package app.preset.ui2;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.solrovia.garrabex.DialogHelper;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.SortOrder;
import com.solrovia.garrabex.sdk.controller.ZoneId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import selrifen.SelriFenData;
import app.ui.ListItemConfig;
import app.ui.ListItemType;
import app.preset2.Preset;

/**
 * <code>Fragment</code> that lets the user select the speakers of a preset or a hardware preset.
 */
public class SpeakerSettingsFragment extends PresetListFragment {
    /**
     * Keyed by a group's paired host ID. true means checked. false means the group was seen but
     * unchecked, and its volume and override entries are kept. A key added here by a click or a
     * preset load always gets entries in the two maps below as well. The save methods unbox both
     * values for every checked key, so a checked key without them would throw
     * NullPointerException.
     */
    private final HashMap selectedDeviceMap = new HashMap<>();
    private final HashMap selectedDeviceVolumeMap = new HashMap<>();
    private final HashMap selectedDeviceVolumeOverrideEnabledMap = new HashMap<>();
    private AlertDialog speakerExceptionDialog;
    private String dialogTitle;
    private String dialogMessage;

    /**
     * Adds up the speaker names of every group that is checked in selectedDeviceMap, and shows a
     * toast when the total is above 16. It runs after the clicked group is marked checked, so
     * that group counts too. Example: checked groups of 10 and 7 speakers give 17, so the click
     * is refused.
     */
    private boolean isSpeakerLimitReached() {
        int iNumberOfSpeakersSelected = 0;
        // A null group list counts as zero speakers.
        List<DeviceGroup> listDeviceGroups = controller.getDeviceGroups(ZoneId.ZONE_0, SortOrder.ALPHABETICAL);
        if (listDeviceGroups != null) {
            for (DeviceGroup group : listDeviceGroups) {
                if (Boolean.TRUE.equals(selectedDeviceMap.get(group.getPairedHostId()))) {
                    iNumberOfSpeakersSelected += group.getAllNames().size();
                }
            }
        }

        // a preset may hold at most 16 speakers
        if (iNumberOfSpeakersSelected > 16) {
            Toast.makeText(getActivity().getApplicationContext(), StringResourceIds.speaker_limit_reached, Toast.LENGTH_SHORT).show();
        }

        return iNumberOfSpeakersSelected > 16;
    }

    @Override
    protected void onListItemClick(AdapterView parent, View v, int position, long id, ListItemConfig item) {
        DeviceGroup deviceGroupItem = (DeviceGroup) item.getPayload();

        // If we're editing a hardware preset we don't want to allow the user to deselect the primary speaker
        if (selriFen != null && selriFen.getPrimaryDeviceId().equals(deviceGroupItem.getPairedHostId())) {
            return;
        }

        // Check if this is an already known item. We clicked on it again to toggle it
        Boolean rCheckedState = (Boolean) selectedDeviceMap.get(deviceGroupItem.getPairedHostId());

        // selected device map already contains deviceGroupItem
        if (rCheckedState != null) {
            // deviceGroupItem is checked and user clicks to uncheck it
            if (rCheckedState) {
                // Unchecking needs no limit check, and it keeps the stored volume and override so
                // that checking the group again restores them.
                selectedDeviceMap.put(deviceGroupItem.getPairedHostId(), false);
            } else {
                // deviceGroupItem is not checked and user clicks to check it
                selectedDeviceMap.put(deviceGroupItem.getPairedHostId(), true);
                if (isSpeakerLimitReached()) {
                    // Over the limit: nothing is changed or saved.
                    selectedDeviceMap.put(deviceGroupItem.getPairedHostId(), false);
                    return;
                }
                selectedDeviceMap.put(deviceGroupItem.getPairedHostId(), true);
            }
        } else {
            // selected device map does not have deviceGroupItem, check it and add it
            selectedDeviceMap.put(deviceGroupItem.getPairedHostId(), true);
            if (isSpeakerLimitReached()) {
                selectedDeviceMap.remove(deviceGroupItem.getPairedHostId());
                return;
            }
            // Only a group seen for the first time gets default values. Rechecking a known group
            // keeps its earlier volume and override.
            selectedDeviceMap.put(deviceGroupItem.getPairedHostId(), true); // device is checked

            // By default volume override is disabled for a new speaker and its volume is set to -25
            selectedDeviceVolumeMap.put(deviceGroupItem.getPairedHostId(), -25);
            selectedDeviceVolumeOverrideEnabledMap.put(deviceGroupItem.getPairedHostId(), false);
        }

        // Every toggle is saved at once. For a regular preset the save can refuse the change and
        // re-check the group (see savePresetDevices), so the list is rebuilt only after saving.
        if (selriFen != null) {
            saveSelriFenDevices(selriFen);
        } else {
            savePresetDevices(presetArg, deviceGroupItem);
        }

        // update the UI
        setItems2(getDummyItems());
    }

    @Override
    protected String getDataKey() {
        return "SettingsSpeakersFragment";
    }

    @Override
    protected void restoreResultSet(Bundle resultSet, String dataKey) {
        // Expects all three maps in the bundle, as saveResultSet always writes them. putAll(null)
        // would throw NullPointerException.
        super.restoreResultSet(resultSet, dataKey);

        HashMap tempSelectedDeviceMap = (HashMap) resultSet.getSerializable("selected_device_map");
        selectedDeviceMap.putAll(tempSelectedDeviceMap);

        HashMap tempSelectedDeviceVolumeMap = (HashMap) resultSet.getSerializable("selected_device_volume_map");
        selectedDeviceVolumeMap.putAll(tempSelectedDeviceVolumeMap);

        HashMap tempSelectedDeviceVolumeOverrideEnabledMap = (HashMap) resultSet.getSerializable("selected_device_volume_override_enabled_map");
        selectedDeviceVolumeOverrideEnabledMap.putAll(tempSelectedDeviceVolumeOverrideEnabledMap);

        // The dialog is reopened only if it was showing when state was saved and both its title
        // and message are non-empty.
        if (resultSet.getBoolean("speaker_exception_dialog", false)) {
            String title = resultSet.getString("speaker_exception_dialog_title", "");
            String message = resultSet.getString("speaker_exception_dialog_message", "");
            if (!title.isEmpty() && !message.isEmpty()) {
                showSpeakerExceptionDialog(title, message);
            }
        }
    }

    @Override
    protected void saveResultSet(Bundle resultSet, String dataKey) {
        super.saveResultSet(resultSet, dataKey);

        // saves the state of selected speaker devices and their volumes, and the enabled/disabled
        // state of their volume override
        resultSet.putSerializable("selected_device_map", selectedDeviceMap);
        resultSet.putSerializable("selected_device_volume_map", selectedDeviceVolumeMap);
        resultSet.putSerializable("selected_device_volume_override_enabled_map", selectedDeviceVolumeOverrideEnabledMap);

        // Dialog state is written only while a dialog object exists. After onDestroy clears it, restore
        // finds no flag and defaults to false.
        if (speakerExceptionDialog != null) {
            resultSet.putBoolean("speaker_exception_dialog", speakerExceptionDialog.isShowing());
            resultSet.putString("speaker_exception_dialog_title", dialogTitle);
            resultSet.putString("speaker_exception_dialog_message", dialogMessage);
        }
    }

    @Override
    protected ListItemType createPresetsTarget() {
        return ListItemType.LIST_ITEM_ICON_TEXT_SUBTEXT_CHECKBOX;
    }

    @Override
    protected boolean isDeviceSelectable(DeviceGroup deviceGroupItem) {
        // Groups with no entry or a false entry show an unchecked box.
        Boolean rStoredValue = (Boolean) selectedDeviceMap.get(deviceGroupItem.getPairedHostId());

        // if checked, return true to display the checked checkbox icon; otherwise, display unchecked checkbox icon
        return (rStoredValue != null) && (rStoredValue);
    }

    @Override
    protected boolean isPlaybackSelected() {
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the field means a later saveResultSet records no dialog state.
        if (speakerExceptionDialog != null) {
            speakerExceptionDialog.dismiss();
            speakerExceptionDialog = null;
        }
    }

    @Override
    protected void onPresetSelected(Preset preset) {

        // check selected device from existing preset
        List<String> tempSelectedDeviceIds;
        List<Integer> tempSelectedDeviceVolumes;
        List<Boolean> tempSelectedDeviceVolumeOverrideEnabledStatuses;

        tempSelectedDeviceIds = preset.getDeviceIds();
        tempSelectedDeviceVolumes = preset.getDeviceVolumes();
        tempSelectedDeviceVolumeOverrideEnabledStatuses = preset.getDeviceVolumeOverrideEnabled();

        List<DeviceGroup> listDeviceGroups = controller.getDeviceGroups(ZoneId.ZONE_0, SortOrder.ALPHABETICAL);
        if (listDeviceGroups != null) {
            for (DeviceGroup group : listDeviceGroups) {
                for (String deviceId : group.getAllNames()) {
                    int index = tempSelectedDeviceIds.indexOf(deviceId);
                    if (index != -1) {
                        selectedDeviceMap.put(group.getPairedHostId(), true);
                        selectedDeviceVolumeMap.put(group.getPairedHostId(), tempSelectedDeviceVolumes.get(index));
                        selectedDeviceVolumeOverrideEnabledMap.put(group.getPairedHostId(), tempSelectedDeviceVolumeOverrideEnabledStatuses.get(index));
                        break;
                    }
                }
            }
        }
    }

    @Override
    protected void onSelriFenSelected(SelriFenData preset) {
        // Builds the same parallel layout that saveSelriFenDevices writes back: the primary
        // device at index 0, followed by the items with volumes from getIds and flags from
        // getOptions.
        List<String> tempSelectedDeviceIds = new ArrayList<>();
        tempSelectedDeviceIds.add(selriFen.getPrimaryDeviceId());
        tempSelectedDeviceIds.addAll(1, selriFen.getItems());

        List<Integer> tempSelectedDeviceVolumes = new ArrayList<>();
        tempSelectedDeviceVolumes.add(selriFen.getPrimaryVolume());
        tempSelectedDeviceVolumes.addAll(1, selriFen.getIds());

        List<Boolean> tempSelectedDeviceVolumeOverrideEnabledStatuses = new ArrayList<>();
        tempSelectedDeviceVolumeOverrideEnabledStatuses.add(selriFen.isPrimaryVolumeOverrideEnabled());
        tempSelectedDeviceVolumeOverrideEnabledStatuses.addAll(1, selriFen.getOptions());

        List<DeviceGroup> listDeviceGroups = controller.getDeviceGroups(ZoneId.ZONE_0, SortOrder.ALPHABETICAL);
        if (listDeviceGroups != null) {
            for (DeviceGroup group : listDeviceGroups) {
                for (String deviceId : group.getAllNames()) {
                    int index = tempSelectedDeviceIds.indexOf(deviceId);
                    if (index != -1) {
                        selectedDeviceMap.put(group.getPairedHostId(), true);
                        selectedDeviceVolumeMap.put(group.getPairedHostId(), tempSelectedDeviceVolumes.get(index));
                        selectedDeviceVolumeOverrideEnabledMap.put(group.getPairedHostId(), tempSelectedDeviceVolumeOverrideEnabledStatuses.get(index));
                        break;
                    }
                }
            }
        }
    }

    @Override
    protected CharSequence getSubtitle() {
        return getString(StringResourceIds.speaker_settings_subtitle);
    }

    /**
     * Stores the device IDs, volumes and volume override states of all selected speakers in the
     * preset being edited and saves it.
     * <p>
     * If transfer to speaker is enabled and none of the selected groups can be selected for it, or if
     * no speaker is left, the group the user clicked is marked as selected again and a dialog is shown.
     *
     * @param preset              not used; the fragment's preset is updated
     * @param selectedDeviceGroup user selected deviceGroup just now from the UI
     */
    protected void savePresetDevices(Preset preset, DeviceGroup selectedDeviceGroup) {
        // Parallel lists, one entry per speaker. selectableDeviceIds collects the host IDs of
        // checked groups that pass canSelectDevice.
        List<String> deviceIds = new ArrayList<>();
        List<Integer> deviceVolumes = new ArrayList<>();
        List<Boolean> deviceVolOverrides = new ArrayList<>();
        List<String> selectableDeviceIds = new ArrayList<>();

        List<DeviceGroup> listDeviceGroups = controller.getDeviceGroups(ZoneId.ZONE_0, SortOrder.ALPHABETICAL);
        if (listDeviceGroups != null) {
            // Each checked group adds all of its speakers, each with the group's single volume and
            // flag. Example: a checked group of 3 speakers at volume 40 adds three IDs, three 40s
            // and three flags.
            for (DeviceGroup group : listDeviceGroups) {
                // Only add the speakers of groups that are selected
                if (selectedDeviceMap.containsKey(group.getPairedHostId())) {
                    if ((Boolean) selectedDeviceMap.get(group.getPairedHostId())) {
                        List<String> names = group.getAllNames();
                        deviceIds.addAll(names);
                        int volume = (Integer) selectedDeviceVolumeMap.get(group.getPairedHostId());
                        boolean overrideVolume = (Boolean) selectedDeviceVolumeOverrideEnabledMap.get(group.getPairedHostId());
                        for (int i = 0; i < names.size(); i++) {
                            deviceVolumes.add(volume);
                            deviceVolOverrides.add(overrideVolume);
                        }
                        if (canSelectDevice(group)) {
                            selectableDeviceIds.add(group.getPairedHostId());
                        }
                    }
                }
            }
            String.format(Locale.getDefault(), "Saving speaker list size: %d and lists are equal: %b",
                    listDeviceGroups.size(),
                    (listDeviceGroups.size() == deviceVolumes.size()));
        }

        // There are three outcomes. If transfer to speaker is on and no checked group is
        // selectable, or if no speaker is left at all, the clicked group is forced back to
        // checked, a dialog is shown and the preset is not written. Otherwise the lists are stored
        // and the preset is saved.
        if (presetArg.isTransferToSpeakerEnabled() && selectableDeviceIds.size() == 0 && deviceIds.size() > 0) {
            selectedDeviceMap.put(selectedDeviceGroup.getPairedHostId(), true); // keep the group the user clicked selected
            showSpeakerExceptionDialog(getString(StringResourceIds.no_selectable_speaker_title), getString(StringResourceIds.no_selectable_speaker_message));
        } else if (deviceIds.size() > 0) {
            presetArg.setDeviceIds(deviceIds);
            presetArg.setDeviceVolumes(deviceVolumes);
            presetArg.setDeviceVolumeOverrideEnabled(deviceVolOverrides);
            presetInfoProvider.insertPreset(presetArg);
        } else {
            selectedDeviceMap.put(selectedDeviceGroup.getPairedHostId(), true); // revert the user's deselection
            showSpeakerExceptionDialog(getString(StringResourceIds.no_speaker_selected_title), getString(StringResourceIds.no_speaker_selected_message));
        }

    }

    /**
     * Writes the checked speakers into the hardware preset. The primary device's volume and flag
     * go into their own fields, and the remaining speakers go into items, ids and options in list
     * order. Nothing is written when no speaker is checked. The primary group cannot be unchecked
     * (see onListItemClick).
     */
    protected void saveSelriFenDevices(SelriFenData preset) {
        List<String> deviceIds = new ArrayList<>();
        List<Integer> deviceVolumes = new ArrayList<>();
        List<Boolean> deviceVolOverrides = new ArrayList<>();

        List<DeviceGroup> listDeviceGroups = controller.getDeviceGroups(ZoneId.ZONE_0, SortOrder.ALPHABETICAL);
        if (listDeviceGroups != null) {
            for (DeviceGroup group : listDeviceGroups) {
                if (selectedDeviceMap.containsKey(group.getPairedHostId())) {
                    if ((Boolean) selectedDeviceMap.get(group.getPairedHostId())) {
                        List<String> names = group.getAllNames();
                        deviceIds.addAll(names);
                        int volume = (Integer) selectedDeviceVolumeMap.get(group.getPairedHostId());
                        boolean volOverride = (Boolean) selectedDeviceVolumeOverrideEnabledMap.get(group.getPairedHostId());
                        for (int i = 0; i < names.size(); i++) {
                            deviceVolumes.add(volume);
                            deviceVolOverrides.add(volOverride);
                        }
                    }
                }
            }
            String.format(Locale.getDefault(), "Saving speaker list size: %d and lists are equal: %b",
                    listDeviceGroups.size(),
                    (listDeviceGroups.size() == deviceVolumes.size()));
        }

        if (deviceIds.size() > 0) {
            // The device IDs stored in SelriFen's items don't include the primary device ID,
            // but the local deviceIds list does. The primary device's values are stored separately
            // and it is removed from the local lists before they are stored as the items.
            int primaryIndex = 0;  // this index is into the local deviceIds list, not the items list
            for (String s : deviceIds) {
                if (selriFen.getPrimaryDeviceId().equals(s)) {
                    break;
                }
                ++primaryIndex;
            }
            selriFen.setPrimaryVolume(deviceVolumes.get(primaryIndex));
            selriFen.setPrimaryVolumeOverrideEnabled(deviceVolOverrides.get(primaryIndex));

            // remove the primary device index from the local lists
            deviceIds.remove(primaryIndex);
            // primaryIndex is an int, so List<Integer>.remove(int) removes by position. Passing an
            // Integer here would remove by value instead.
            deviceVolumes.remove(primaryIndex);
            deviceVolOverrides.remove(primaryIndex);

            selriFen.setItems(deviceIds);
            selriFen.setIds(deviceVolumes);
            selriFen.setOptions(deviceVolOverrides);

            hardwareCallback.onPresetChanged();
        }
    }

    /**
     * Only one exception dialog exists at a time; an older one is dismissed first. Title and
     * message are kept in fields so saveResultSet can store them for recreating the dialog.
     */
    private void showSpeakerExceptionDialog(String title, String message) {
        if (speakerExceptionDialog != null) {
            speakerExceptionDialog.dismiss();
            speakerExceptionDialog = null;
        }

        final FragmentActivity activity = getActivity();

        dialogTitle = title;
        dialogMessage = message;

        AlertDialog.Builder builder = DialogHelper.createDialogBuilder(activity);
        builder.setTitle(dialogTitle);
        builder.setMessage(dialogMessage);
        builder.setCancelable(true);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Consume the first SEARCH key event while this dialog is visible
                if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                    return true;
                }

                return false;
            }
        });

        builder.setPositiveButton(StringResourceIds.confirm_button, null);

        speakerExceptionDialog = builder.create();
        speakerExceptionDialog.show();
    }
}
