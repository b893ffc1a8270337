/*
 * Builds one volume override entry per preset speaker, shows each as a row with a switch and a
 * seekbar, and writes the edits back when the done button is pressed. A non-null hardware preset
 * from the arguments selects hardware mode, which reads from and writes to the SelriFenData and
 * then notifies its callback. Otherwise a Preset is read from the arguments and stored through
 * PresetRepository. The volumeOverrides list is the shared state: rows are built from it in order,
 * switch and seekbar callbacks edit it by row position, and it is saved to and restored from the
 * result set.
 */
package app.preset.ui2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.solrovia.garrabex.LayoutIds;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.StyleIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.SortOrder;
import com.solrovia.garrabex.sdk.controller.ZoneId;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import selrifen.SelriFenData;
import selrifen.PresetListener;
import app.ui.DummyStaticListFragment;
import app.ui.ListItemConfig;
import app.ui.ListItemType;
import app.preset2.Preset;
import app.preset2.PresetRepository;

/**
 * UI to show a list of speakers included in the preset and their volume levels. The user may enable or disable
 * volume overriding for each speaker, or modify the volume level for each one.
 */
public class VolumeOverrideDialogFragment extends DummyStaticListFragment {


    /**
     * A non-null selriFenData selects hardware mode. presetData is used only otherwise.
     */
    private Preset presetData;
    private SelriFenData selriFenData;
    /**
     * Notified through onPresetChanged after the done button writes a hardware preset; it is read
     * from the arguments in onCreate and from the result set on restore.
     */
    private PresetListener selriFenCallback;
    /**
     * Created in onCreate from the application and used only by savePresetOverrides.
     */
    private PresetRepository presetRepository;
    
    /**
     * Row position equals list index, because getDummyItems adds one row per entry in list order
     * and the callbacks index this list with the row position. onCreate builds it only while it is
     * null.
     */
    private ArrayList<VolumeOverride> volumeOverrides;

    @Override
    protected int getLayoutId4() {
        return LayoutIds.volume_override_dialog;
    }

    @Override
    protected View createContentView(Context inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = super.createContentView(inflater, container, savedInstanceState);
        ((TextView) contentView.findViewById(ViewIds.title_text)).setText(getString(StringResourceIds.volume_override_title));
        Button doneButton = (Button) contentView.findViewById(ViewIds.action_button);
        doneButton.setVisibility(View.VISIBLE);
        doneButton.setText(StringResourceIds.confirm_button);

        // Both modes dismiss the dialog after saving. Hardware mode writes into selriFenData first
        // and only then calls onPresetChanged, so the callback sees the updated values.
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selriFenData != null) {
                    applyOverridesToSelriFen();
                    selriFenCallback.onPresetChanged();
                } else {
                    savePresetOverrides();
                }
                dismiss();
            }
        });

        return contentView;
    }

    @Override
    protected List getDummyItems() {
        List items = new ArrayList();

        // Each entry gives one row: its name is the title, and its enabled flag drives both
        // setSticky and setCheckable.
        for (VolumeOverride vo : volumeOverrides) {
            ListItemConfig item = new ListItemConfig(ListItemType.LIST_ITEM_TEXT_SWITCH_PROGRESSBAR);
            item.setTitle(vo.getDeviceName());
            item.setSticky(vo.isEnabled());
            item.setMaxWidth(100);
            // Example for hardware mode: a stored -30, a disabled override, is passed as 30, so
            // the seekbar never receives a negative value from a hardware preset.
            if (selriFenData != null) {
                // Hardware presets store a disabled override as a negative volume;
                // the seekbar shows its magnitude.
                int volume;
                if (vo.getVolume() < 0) {
                    volume = vo.getVolume()*-1;
                } else {
                    volume = vo.getVolume();
                }
                item.setMinWidth(volume);
            } else {
                // Preset mode passes the stored value unchanged, so a volume such as -25, the
                // default given to newly checked speakers, arrives negative.
                item.setMinWidth(vo.getVolume());
            }
            item.setCheckable(vo.isEnabled());
            items.add(item);
        }

        return items;
    }

    @Override
    protected int getThemeResId() {
        return StyleIds.dialog_theme;
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        Activity activity = getActivity();

        presetRepository = new PresetRepository(activity.getApplication());

        // The arguments bundle must be set before this runs, since it is read without a null
        // check.
        Bundle b = getArguments();
        selriFenData = (SelriFenData) b.getSerializable("com.solrovia.garrabex.preset.ui.intent_extra_hardware_preset_data");
        selriFenCallback = (PresetListener) b.getSerializable("com.solrovia.garrabex.preset.ui.intent_extra_hardware_preset_data_callback");

        // The mode is chosen only by whether the hardware preset argument is present; presetData
        // stays null in hardware mode.
        if (selriFenData != null) {
            if (volumeOverrides == null) {
                volumeOverrides = new ArrayList();
                // The device IDs stored in SelriFen's items don't include the primary device ID
                List<String> deviceIds = new ArrayList<>();
                // The primary speaker sits at index 0, and the item ids, getIds volumes and
                // getOptions flags are appended after it as parallel lists. With a critical
                // listening mode other than 0, only the primary speaker is listed and edited.
                deviceIds.add(selriFenData.getPrimaryDeviceId());
                // The other speakers are only added when the critical listening mode is 0
                if ((selriFenData.getCriticalListeningMode() == 0)) {
                    deviceIds.addAll(1, selriFenData.getItems());
                }

                List<Integer> deviceVolumes = new ArrayList<>();
                deviceVolumes.add(selriFenData.getPrimaryVolume());
                if ((selriFenData.getCriticalListeningMode() == 0)) {
                    deviceVolumes.addAll(1, selriFenData.getIds());
                }

                List<Boolean> deviceVolOverrides = new ArrayList<>();
                deviceVolOverrides.add(selriFenData.isPrimaryVolumeOverrideEnabled());
                if ((selriFenData.getCriticalListeningMode() == 0)) {
                    deviceVolOverrides.addAll(1, selriFenData.getOptions());
                }

                // Entries follow the controller's group order and each group's name order, not the
                // preset's order. Unlike the speaker settings fragment, there is no break here, so
                // every matched name in a group gets its own entry. Example: ids [A, B] and a
                // single group holding [B, A] give entries B then A. A speaker held by no current
                // group gets no entry.
                List<DeviceGroup> listDeviceGroups = GarraBexController.getInstance().getDeviceGroups(ZoneId.ZONE_0, SortOrder.ALPHABETICAL);
                if (listDeviceGroups != null) {
                    for (DeviceGroup group : listDeviceGroups) {
                        for (String deviceId : group.getAllNames()) {
                            int index = deviceIds.indexOf(deviceId);
                            if (index != -1) {
                                volumeOverrides.add(
                                        new VolumeOverride(deviceId,
                                                           group.getAddressByName(deviceId),
                                                           deviceVolumes.get(index),
                                                           deviceVolOverrides.get(index)));
                            }
                        }
                    }
                }
            }
        } else {
            // Only this branch reads presetData, and savePresetOverrides relies on it being set.
            presetData = (Preset) b.getSerializable("com.solrovia.garrabex.preset.ui.intent_extra_preset");

            if (volumeOverrides == null) {
                volumeOverrides = new ArrayList();

                // The three lists are parallel: the volume and flag at an index belong to the id
                // at that same index.
                List<String> tempSelectedDeviceIds = presetData.getDeviceIds();
                List<Integer> tempSelectedDeviceVolumes = presetData.getDeviceVolumes();
                List<Boolean> tempSelectedDeviceVolumeOverrideEnabledStatuses = presetData.getDeviceVolumeOverrideEnabled();

                List<DeviceGroup> listDeviceGroups = GarraBexController.getInstance().getDeviceGroups(ZoneId.ZONE_0, SortOrder.ALPHABETICAL);
                if (listDeviceGroups != null) {
                    for (DeviceGroup group : listDeviceGroups) {
                        for (String deviceId : group.getAllNames()) {
                            int index = tempSelectedDeviceIds.indexOf(deviceId);
                            if (index != -1) {
                                volumeOverrides.add(
                                    new VolumeOverride(deviceId,
                                                       group.getAddressByName(deviceId),
                                                       tempSelectedDeviceVolumes.get(index),
                                                       tempSelectedDeviceVolumeOverrideEnabledStatuses.get(index)));
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    protected String getDataKey() {
        return "SettingsVolumeOverrideDialogFragment";
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        if (window != null) {
            // A window feature has to be requested before the dialog's content is set, so this
            // happens while the dialog is created.
            window.requestFeature(Window.FEATURE_NO_TITLE); 
        }
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Make dialog width match parent
        requireDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected void restoreResultSet(Bundle resultSet, String dataKey) {
        // selriFenData and its callback are restored here. presetData is not, and is read
        // only from the arguments in onCreate.
        super.restoreResultSet(resultSet, dataKey);

        // volumeOverride list
        ArrayList tempVolumeOverrideList = (ArrayList) resultSet.getSerializable("volume_overrides");
        // A missing key leaves the list null, because getSerializable returns null for an absent
        // key.
        volumeOverrides = tempVolumeOverrideList;

        // presetData is not among the restored values and is set only from the arguments.
        selriFenData = (SelriFenData) resultSet.getSerializable("hardware_preset_data");
        selriFenCallback = (PresetListener) resultSet.getSerializable("hardware_preset_data_interface");
    }

    @Override
    protected void saveResultSet(Bundle resultSet, String dataKey) {
        super.saveResultSet(resultSet, dataKey);

        // Entries are Serializable, so edited volumes and switch states are saved along with the
        // list.
        resultSet.putSerializable("volume_overrides", volumeOverrides);
        resultSet.putSerializable("hardware_preset_data", selriFenData);
        resultSet.putSerializable("hardware_preset_data_interface", selriFenCallback);
    }

    @Override
    protected void onItemCheckedChange(ListItemConfig configListItem, int pos, CompoundButton view, boolean isChecked) {
        // A callback that repeats the stored state changes nothing and does not rebuild the rows.
        // A real change updates the entry and rebuilds all rows, so both row flags follow the new
        // state.
        if (isChecked != volumeOverrides.get(pos).isEnabled()) {
            String.format(Locale.getDefault(), "onListItemCheckedChanged - %s - %b", configListItem.getTitle(), isChecked);
            volumeOverrides.get(pos).setEnabled(isChecked);

            // regenerate the list items
            setItems(getDummyItems());
        }
    }

    @Override
    protected boolean onItemSwap(ListItemConfig configListItem, int pos, int progress) {
        // The seekbar progress is stored as given; in hardware mode its sign is set again from the
        // enabled flag when the overrides are written back.
        String.format(Locale.getDefault(), "onListItemSeekBarReleased - %s - %d", configListItem.getTitle(), progress);
        // save the new value to list of VolumeOverride objects
        volumeOverrides.get(pos).setVolume(progress);
        return true;
    }

    /**
     * Row clicks do nothing; edits come only through the switch and the seekbar.
     */
    @Override
    protected void onListItemClickAction(AdapterView parent, View v, int pos, long id, ListItemConfig item) {
    }

    /**
     * Writes the volume overrides into the preset and stores it.
     */
    private void savePresetOverrides() {
        // Updates the preset's lists from the shown entries. They keep preset order, and speakers
        // that were not matched to a current group keep their stored values.
        List<String> deviceIds = new ArrayList<>(presetData.getDeviceIds());
        // Working copies of the preset's lists are edited and then set back, so the preset keeps
        // its own order and length.
        List<Integer> deviceVolumes = new ArrayList<>(presetData.getDeviceVolumes());
        List<Boolean> deviceVolOverrides = new ArrayList<>(presetData.getDeviceVolumeOverrideEnabled());

        // Entries are matched by id with indexOf, so only the first occurrence of an id is
        // updated. Example: ids [A, B] and an entry for B with volume 40 and enabled true set
        // index 1 to 40 and true.
        for (VolumeOverride volOverride : volumeOverrides) {
            int index = deviceIds.indexOf(volOverride.getDeviceId());
            if (index != -1) {
                deviceVolumes.set(index, volOverride.getVolume());
                deviceVolOverrides.set(index, volOverride.isEnabled());
            }
        }


        presetData.setDeviceIds(deviceIds);
        presetData.setDeviceVolumes(deviceVolumes);
        presetData.setDeviceVolumeOverrideEnabled(deviceVolOverrides);

        // The preset is stored only after all three lists have been set, so its lists stay
        // parallel.
        presetRepository.insertPreset(presetData);
    }

    private void applyOverridesToSelriFen() {
        List<String> deviceIds = new ArrayList<>();
        List<Integer> deviceVolumes = new ArrayList<>();
        List<Boolean> deviceVolOverrides = new ArrayList<>();

        // The sign rule also changes the entries themselves. Example: enabled with 30 stays 30,
        // disabled with 30 becomes -30, and disabled with -30 stays -30. A volume of 0 stays 0, so
        // it carries no sign either way.
        for (VolumeOverride volOverride : volumeOverrides) {
            deviceIds.add(volOverride.getDeviceId());
            if (volOverride.isEnabled()) {
                // An enabled override is stored as a positive volume
                if (volOverride.getVolume() < 0) {
                    volOverride.setVolume(volOverride.getVolume() * -1);
                }
            } else {
                // A disabled override is stored as a negative volume
                if (volOverride.getVolume() > 0) {
                    volOverride.setVolume(volOverride.getVolume() * -1);
                }
            }
            deviceVolumes.add(volOverride.getVolume());
            deviceVolOverrides.add(volOverride.isEnabled());
        }

        // pos ends at the primary speaker's entry, or at the list size when no entry matches it.
        int pos = 0;
        for (String id : deviceIds) {
            if (selriFenData.getPrimaryDeviceId().equals(id)) {
                break;
            }
            ++pos;
        }

        // When the primary speaker has no entry, for example because no current group holds it,
        // nothing is written to the hardware preset.
        if (pos < deviceVolumes.size()) {
            selriFenData.setPrimaryVolume(deviceVolumes.get(pos));
            selriFenData.setPrimaryVolumeOverrideEnabled(deviceVolOverrides.get(pos));

            // remove the primary device index and set remaining lists in Hardware Preset
            deviceIds.remove(pos);
            deviceVolumes.remove(pos);
            deviceVolOverrides.remove(pos);
            // Items are never rewritten here. The other volumes and flags are stored in item order
            // only when critical listening mode is 0, the same condition under which onCreate loaded them.
            if ((selriFenData.getCriticalListeningMode() == 0)) {
                // Copies of the stored volumes and flags are updated only where an entry's id is
                // found in the items; every other slot keeps its stored value, so the lists keep
                // the items' length and order.
                List<Integer> itemVolumes = new ArrayList<>(selriFenData.getIds());
                List<Boolean> itemVolOverrides = new ArrayList<>(selriFenData.getOptions());
                for (int i = 0; i < deviceIds.size(); i++) {
                    // Example: items [B, C] and a remaining entry for C with -20 set index 1 of
                    // the volumes to -20.
                    int index = selriFenData.getItems().indexOf(deviceIds.get(i));
                    if (index != -1) {
                        itemVolumes.set(index, deviceVolumes.get(i));
                        itemVolOverrides.set(index, deviceVolOverrides.get(i));
                    }
                }
                selriFenData.setIds(itemVolumes);
                selriFenData.setOptions(itemVolOverrides);
            }
        }
    }
}
