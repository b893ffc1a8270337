/*
 * Shows and edits the settings of one preset held in a SelriFenData. onAttach reads the device
 * group, preset, return tag and device index from the arguments, works out the volume-override
 * flags, and decides which source rows apply. The list rows are rebuilt from presetData each time
 * getItems or refreshItems runs, and taps and switch changes update presetData through small
 * setters before calling refreshItems. The speaker, repeat and volume screens are opened by
 * broadcast intents that carry presetData and this fragment as the PresetListener. The delete
 * dialog clears the preset on the device and nulls presetData, which also skips the write in
 * onStop.
 */
package app.preset.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import app.ui.BaseListFragment;
import app.ui.ItemLayoutType;
import app.ui.RecyclerListItemConfig;
import app.ui.RecyclerListFragment;
import app.zone.control.ZoneMenuEntry;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.AttrIds2;
import com.solrovia.garrabex.DialogHelper;
import com.solrovia.garrabex.DimenIds;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringIds;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.RepeatMode;
import com.solrovia.garrabex.sdk.controller.SortOrder;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.MediaSource;

import selrifen.SelriFenData;
import selrifen.PresetListener;

import util.VtunerUrlEncoder;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings screen for one hardware preset. Edits are kept in presetData, and onStop writes the whole
 * preset to the primary device.
 */
public class SelriFenSettingsFragment extends BaseListFragment implements PresetListener {

    /**
     * Working copy of the preset. It is set from the arguments or from saved state, and set to
     * null after a successful delete so onStop sends nothing.
     */
    private SelriFenData presetData;
    /**
     * Device group from the arguments. When it is null, onAttach shows a toast and pops back, and
     * critical listening cannot be turned on for a single device.
     */
    private DeviceGroup mDevice;
    /**
     * Fragment tag sent by returnToPreviousFragment; it defaults to "preset.ui.SelriFenFragment"
     * when the argument is absent.
     */
    private String mReturnFragmentTag;
    /**
     * Position in mDevice.getAllNames() used for the title, or -1 when the argument is missing, in
     * which case the group's selected name is shown.
     */
    private int mDeviceIndex;

    // Media source flags
    private boolean mShuffleOn = false;
    /**
     * Like mShuffleOn, this only decides whether a row is added, here the repeat row; the repeat
     * state itself is read from presetData.getRepeatState().
     */
    private boolean mRepeatOn = false;

    // Dialogs
    private AlertDialog mCriticalListeningDialog;
    /**
     * Both dialogs are kept so onSaveInstanceState can record whether each is showing and
     * onDestroy can dismiss it.
     */
    private AlertDialog mDeleteDialog;

    /**
     * Restores presetData saved under "hardware_preset" and reopens whichever dialog was showing.
     * The critical-listening dialog wins if both flags are set, and it is rebuilt with no switch,
     * so a No answer then only clears the flag and rebuilds the rows.
     */
    @Override
    protected void restoreState(Bundle savedState) {
        super.restoreState(savedState);

        presetData = (SelriFenData) savedState.getSerializable("hardware_preset");

        boolean criticalListeningInProgress = savedState.getBoolean("critical_listening_disable_linked_speakers_dialog", false);
        boolean deleteDialogInProgress = savedState.getBoolean("delete_dialog", false);

        if(criticalListeningInProgress) {
            showCriticalListeningDialog(null);
        } else if(deleteDialogInProgress) {
            showDeleteDialog();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The preset goes into the bundle as a Serializable, so edits made before a configuration
        // change are kept.
        outState.putSerializable("hardware_preset", presetData);

        // A flag is written only for a dialog that was created; a missing key reads back as false
        // in restoreState.
        if (mCriticalListeningDialog != null) {
            outState.putBoolean("critical_listening_disable_linked_speakers_dialog", mCriticalListeningDialog.isShowing());
        }
        if (mDeleteDialog != null) {
            outState.putBoolean("delete_dialog", mDeleteDialog.isShowing());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Dismissing here keeps a dialog from outliving the fragment, and nulling lets a later
        // show start fresh.
        if (mCriticalListeningDialog != null) {
            mCriticalListeningDialog.dismiss();
            mCriticalListeningDialog = null;
        }
        if (mDeleteDialog != null) {
            mDeleteDialog.dismiss();
            mDeleteDialog = null;
        }
    }

    /**
     * With a device and an index, the title is the address for the name at that index in
     * getAllNames(). Without an index it is the group's selected name, and with no device it is
     * the generic preset settings title.
     */
    @Override
    protected CharSequence getActionBarTitle() {
        CharSequence actionBarTitle = "";

        if (mDevice != null) {
            if (mDeviceIndex != -1) {
                actionBarTitle = mDevice.getAddressByName(mDevice.getAllNames().get(mDeviceIndex));
            } else {
                actionBarTitle = mDevice.getSelectedName();
            }
        } else {
            actionBarTitle = getResources().getString(StringResourceIds.presetSettingsTitle);
        }

        return actionBarTitle;
    }

    @Override
    protected int getStyleResId() {
        return ResourceIdsSetSeven.selriFenSettingsTheme;
    }

    /**
     * The themed drawable is wrapped and mutated before tinting, so the tint changes this copy and
     * not state shared with other users of the drawable.
     */
    @Override
    protected Drawable getBackgroundDrawable2() {
        Drawable tintedBackgroundDrawable = DrawableCompat.wrap(ApplicationSingleton.getThemedDrawable(getResources(),
                ApplicationSingleton.resolveAttribute(getDefaultLimit(), AttrIds2.actionBarBackgroundTheme),
                ResourceIds.actionBarBackground).mutate());
        DrawableCompat.setTint(tintedBackgroundDrawable, ContextCompat.getColor(getDefaultLimit(), StringIds.actionBarBackgroundTint));

        return tintedBackgroundDrawable;
    }

    @Override
    protected String getStartAction() {
        return "SelriFenSettingFragment";
    }

    @Override
    protected RecyclerListFragment.AddMode getAddMode() {
        return RecyclerListFragment.AddMode.NO_ADD;
    }

    @Override
    protected boolean getOffset2() {
        return true;
    }

    @Override
    protected RecyclerListFragment.LayoutType getLayoutType() {
        return RecyclerListFragment.LayoutType.LIST_VERTICAL;
    }

    /**
     * getLayoutType always returns LIST_VERTICAL, so this returns 0; the grid column count is read
     * only for GRID.
     */
    @Override
    protected int getSpanCount2() {
        if(getLayoutType() == RecyclerListFragment.LayoutType.GRID) {
            return getResources().getInteger(DimenIds.gridColumnCount);
        }

        return 0;
    }

    /**
     * Adds selection state and subtitle to the base comparison, so a row whose switch or subtitle
     * changed counts as a different item and is redrawn. Subtitles match when they are the same
     * reference (both null included) or equal by equals.
     */
    @Override
    protected boolean isSameItem(RecyclerListItemConfig first, RecyclerListItemConfig second) {
        boolean isSame = super.isSameItem(first, second);
        boolean isSelectedSame = (first.isSelected() == second.isSelected());
        boolean isSubtitleSame = ((first.getSubtitle() == second.getSubtitle()) || (first.getSubtitle() != null && first.getSubtitle().equals(second.getSubtitle())));

        return (isSame && isSelectedSame && isSubtitleSame);
    }

    /**
     * Builds a fresh list on each call; refreshItems builds its list the same way and passes it to
     * setItems.
     */
    @Override
    protected List<RecyclerListItemConfig> getItems() {
        List<RecyclerListItemConfig> result = new ArrayList<>();
        addSettingItems(result);

        return result;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Bundle args = getArguments();

        // Reset first, so an attach without arguments is handled as having no device.
        mDevice = null;

        if(args != null) {
            mDevice = (DeviceGroup) args.getSerializable("com.solrovia.garrabex.preset.ui.intent_extra_garrabex_device");
            presetData = (SelriFenData) args.get("com.solrovia.garrabex.preset.ui.intent_extra_hardware_preset_data");
            mReturnFragmentTag = args.getString("com.solrovia.garrabex.preset.ui.intent_extra_return_fragment_tag", "preset.ui.SelriFenFragment");

            mDeviceIndex = args.getInt("com.solrovia.garrabex.preset.ui.intent_extra_garrabex_device_index", -1);
        }

        new StringBuilder().append( "onAttach - mDevice: ").append(mDevice);

        // With no device, a toast shows and a pop to mReturnFragmentTag is broadcast. The method
        // then carries on, so the preset flags below are still derived when presetData is present.
        if(mDevice == null) {
            Toast.makeText(getActivity().getApplicationContext(), StringResourceIds.deviceNotFound, Toast.LENGTH_SHORT).show();
            returnToPreviousFragment();
        }

        if (presetData == null) {
            return;
        }

        // syncSpeakerFlags sets the override flags from the stored volumes, then initSourceFlags
        // picks which source rows to show.
        syncSpeakerFlags();
        initSourceFlags();
    }

    /**
     * Dispatches on the row name given in addSettingItems. A shuffle tap flips the current state,
     * and critical listening gets a null switch, so no switch is reset on a refusal or a No
     * answer.
     */
    @Override
    protected void onItemClicked(View clickedView, int position, RecyclerListItemConfig clickedItem) {
        switch (clickedItem.getName()) {
            case Names.ITEM_SHUFFLE:
                onShuffleChanged(!isShuffleOn());
                break;
            case Names.ITEM_REPEAT:
                openRepeatModeDialog();
                break;
            case Names.ITEM_VOLUME_OVERRIDE:
                openVolumeOverrideDialog();
                break;
            case Names.ITEM_CRITICAL_LISTENING_MODE:
                onCriticalListeningToggled(null);
                break;
            case Names.ITEM_SPEAKERS:
                // While critical listening is on, the speakers screen stays closed and a toast
                // gives the reason.
                if (isCriticalListening()) {
                    Toast.makeText(getActivity().getApplicationContext(), StringResourceIds.criticalListeningSpeakersDisabled, Toast.LENGTH_SHORT).show();
                } else {
                    openSpeakersScreen();
                }
                break;
            case Names.ITEM_DELETE:
                showDeleteDialog();
                break;
        }
    }

    /**
     * Acts only when the switch disagrees with presetData, so a switch set to match the data
     * during a rebind does not toggle again. Repeat has no case here because it changes through
     * the repeat dialog.
     */
    @Override
    protected void onItemCheckedChanged(CompoundButton button, RecyclerListItemConfig checkedItem, boolean isChecked) {
        switch (checkedItem.getName()) {
            case Names.ITEM_SHUFFLE:
                if(isChecked != isShuffleOn()) {
                    onShuffleChanged(isChecked);
                }
                break;

            case Names.ITEM_VOLUME_OVERRIDE:
                if(isChecked != hasVolumeOverride()) {
                    onVolumeOverrideToggled(button);
                }
                break;

            case Names.ITEM_CRITICAL_LISTENING_MODE:
                if(isChecked != isCriticalListening()) {
                    onCriticalListeningToggled(button);
                }
                break;
        }
    }

    @Override
    public void onPresetChanged() {
        // Rebuilds the rows from presetData when notified of a preset change, but only while getView()
        // is non-null.
        if(getView() != null) {
            refreshItems();
        }
    }

    /**
     * Rows come in this order: preset, speakers, the optional shuffle and repeat, volume override,
     * critical listening, the optional account, and delete. Each row's state is read from
     * presetData, so calling this after a change is enough to show it.
     */
    private void addSettingItems(List<RecyclerListItemConfig> items) {
        RecyclerListItemConfig presetListItem = new RecyclerListItemConfig(ItemLayoutType.LIST_ITEM_TEXT_SUBTEXT, Names.ITEM_PRESET);
        // The source description is mapped to a media source, then to a service type, then to its
        // menu entry, whose title becomes the preset row subtitle.
        ApplicationSingleton.MusicServiceType serviceType = ApplicationSingleton.getServiceForSource(MediaSource.fromDisplayName(presetData.getAudioContentSourceDescription()));
        ZoneMenuEntry serviceInfo = ApplicationSingleton.getInstance().getServiceInfo(serviceType);

        // An empty station id marks an empty preset, which gets placeholder title and subtitle;
        // otherwise the station id is decoded for display.
        if (presetData.getStationId().isEmpty()) {
            presetListItem.setTitle(getString(StringResourceIds.emptyPresetTitle));
            presetListItem.setSubtitle(getString(StringResourceIds.emptyPresetSubtitle));
        } else {
            presetListItem.setTitle(VtunerUrlEncoder.decode(presetData.getStationId()));
            presetListItem.setSubtitle(serviceInfo.getTitle());
        }
        items.add(presetListItem);

        RecyclerListItemConfig speakersItem = new RecyclerListItemConfig(ItemLayoutType.LIST_ITEM_TEXT_SUBTEXT, Names.ITEM_SPEAKERS);
        speakersItem.setTitle(getText(StringResourceIds.speakers));
        items.add(speakersItem);

        // In critical listening mode the speakers row shows the disabled message and a switch
        // coloured black in place of the speaker names.
        if (isCriticalListening()) {
            speakersItem.setShowPlayIcon(true);
            speakersItem.setSubtitle(getText(StringResourceIds.criticalListeningSpeakersDisabled));

            final int colorBlack = 0xFF000000;
            speakersItem.setSwitch(true, colorBlack);
        } else {
            speakersItem.setSubtitle(getSpeakerNamesText());
        }

        speakersItem.setCheckable(true);

        // Added only for the sources that initSourceFlags lists.
        if(mShuffleOn) {
            RecyclerListItemConfig shuffleItem = new RecyclerListItemConfig(ItemLayoutType.SETTINGS_LIST_ITEM_TEXT_SWITCH, Names.ITEM_SHUFFLE);
            shuffleItem.setTitle(getText(StringResourceIds.shuffle));

            shuffleItem.setSelected(isShuffleOn());

            items.add(shuffleItem);
        }

        if(mRepeatOn) {
            RecyclerListItemConfig repeatItem = new RecyclerListItemConfig(ItemLayoutType.LIST_ITEM_TEXT_SUBTEXT, Names.ITEM_REPEAT);
            // When repeat is on, the title is the mode text; for example, state 2 gives the
            // repeat-all string. State 0 gives repeat off.
            repeatItem.setTitle(isRepeatOn() ? getRepeatModeText() : getText(StringResourceIds.repeatOff));
            repeatItem.setSelected(isRepeatOn());

            repeatItem.setCheckable(true);

            items.add(repeatItem);
        }

        // the volume override toggle button is added for ALL presets
        RecyclerListItemConfig volumeOverrideItem = new RecyclerListItemConfig(ItemLayoutType.SETTINGS_LIST_ITEM_TEXT_SUBTEXT_SWITCH, Names.ITEM_VOLUME_OVERRIDE);
        volumeOverrideItem.setTitle(getText(StringResourceIds.volumeOverride));
        volumeOverrideItem.setSubtitle(getText(StringResourceIds.volumeOverrideDescription));
        volumeOverrideItem.setSelected(hasVolumeOverride());
        items.add(volumeOverrideItem);

        RecyclerListItemConfig criticalListeningItem = new RecyclerListItemConfig(ItemLayoutType.SETTINGS_LIST_ITEM_TEXT_SUBTEXT_SWITCH, Names.ITEM_CRITICAL_LISTENING_MODE);
        criticalListeningItem.setTitle(getText(StringResourceIds.criticalListeningMode));
        criticalListeningItem.setSubtitle(getText(StringResourceIds.criticalListeningModeDescription));
        criticalListeningItem.setSelected(isCriticalListening());
        items.add(criticalListeningItem);

        RecyclerListItemConfig accountNameItem = new RecyclerListItemConfig(ItemLayoutType.LIST_ITEM_TEXT_SUBTEXT, Names.ITEM_ACCOUNT);
        // The account row appears only when the preset has a non-empty username.
        if (presetData.getUsername().length() > 0) {
            accountNameItem.setTitle(getText(StringResourceIds.account));
            accountNameItem.setSubtitle(presetData.getUsername());
            accountNameItem.setCheckable(true);
            items.add(accountNameItem);
        }

        RecyclerListItemConfig deleteItem = new RecyclerListItemConfig(ItemLayoutType.LIST_ITEM_TEXT_SUBTEXT, Names.ITEM_DELETE);
        deleteItem.setTitle(getText(StringResourceIds.delete));
        deleteItem.setSubtitle(getText(StringResourceIds.deletePresetDescription));
        items.add(deleteItem);
    }

    /**
     * Walks every device group of ZONE_0 in alphabetical order and each of its names. For each
     * preset item equal to a name, it appends the group's address for that name and a comma, with
     * a space before every entry after the first. The last comma is then removed, so matches A and
     * B give "A, B". An item listed twice appears twice, and the result is empty when the preset
     * has no items or the group list is null.
     */
    private String getSpeakerNamesText() {
        if (presetData.getItems().size() == 0) {
            return "";
        }

        StringBuilder itemsString = new StringBuilder();
        List<DeviceGroup> deviceGroupList = GarraBexController.getInstance().getDeviceGroups(ZoneId.ZONE_0, SortOrder.ALPHABETICAL);

        if (deviceGroupList != null) {
            for (DeviceGroup deviceGroup : deviceGroupList) {
                for (String speakerName : deviceGroup.getAllNames()) {
                    for (int i = 0; i < presetData.getItems().size(); i++) {
                        if (speakerName.equals(presetData.getItems().get(i))) {
                            if (itemsString.length() != 0) {
                                itemsString.append(" ");
                            }

                            itemsString.append(deviceGroup.getAddressByName(presetData.getItems().get(i)));
                            itemsString.append(",");
                        }
                    }
                }
            }

            if (itemsString.length() > 0 && itemsString.lastIndexOf(",") != -1) {
                itemsString.deleteCharAt(itemsString.lastIndexOf(","));
            }
        }

        return itemsString.toString();
    }

    /**
     * Maps repeat state 0, 1 and 2 to the off, one and all strings; any other value keeps the
     * repeat-off string it starts with.
     */
    private String getRepeatModeText() {
        String result = getString(StringResourceIds.repeatOff);
        switch (presetData.getRepeatState()) {
            case 0:
                result = getString(StringResourceIds.repeatOff);
                break;
            case 1:
                result = getString(StringResourceIds.repeatOne);
                break;
            case 2:
                result = getString(StringResourceIds.repeatAll);
                break;
        }

        return result;
    }

    /**
     * Same mapping as getRepeatModeText, but to RepeatMode; it is used by the shuffle rule and
     * passed to the repeat dialog.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = RepeatMode.REPEAT_OFF;
        switch (presetData.getRepeatState()) {
            case 0:
                repeatMode = RepeatMode.REPEAT_OFF;
                break;
            case 1:
                repeatMode = RepeatMode.REPEAT_ONE;
                break;
            case 2:
                repeatMode = RepeatMode.REPEAT_ALL;
                break;
        }

        return repeatMode;
    }

    private boolean isCriticalListening() {
        // Only the value 1 counts as on.
        return (presetData.getCriticalListeningMode() == 1);
    }

    private boolean isRepeatOn() {
        // Any nonzero state counts as on, so a value outside 0 to 2 shows the row as on while its
        // text falls back to repeat off.
        return (presetData.getRepeatState() != 0);
    }

    private boolean isShuffleOn() {
        return (presetData.getShuffleState() == 1);
    }

    /**
     * True when the primary override flag is set or any speaker option is true; with no primary
     * flag and an empty options list it is false.
     */
    private boolean hasVolumeOverride() {
        boolean volumeOverride = false;

        if (presetData.isPrimaryVolumeOverrideEnabled()){
            volumeOverride = true;
        } else {
            for (Boolean option : presetData.getOptions()) {
                if (option) {
                    volumeOverride = true;
                    break;
                }
            }
        }

        return volumeOverride;
    }

    /**
     * The device count is the preset items plus one for the primary, so an empty item list means
     * the primary alone. Turning off needs no check. Turning on for one device needs the group to
     * report support or its lowercased first port to be in CRITICAL_LISTENING_MODELS; otherwise a
     * toast shows and the switch is unchecked. With more devices, the dialog asks first.
     */
    private void onCriticalListeningToggled(CompoundButton checkedButton) {
        int numberOfDevices = presetData.getItems().size() + 1;

        if (isCriticalListening()) {
            setCriticalListeningFlag(false);

            refreshItems();
        } else if (numberOfDevices == 1) {
            if(mDevice == null) {
                return;
            }

            String deviceName = mDevice.getFirstPort();

            if (mDevice.isCriticalListeningSupported() || ApplicationSingleton.CRITICAL_LISTENING_MODELS.contains(deviceName.toLowerCase())) {
                setCriticalListeningFlag(true);

                refreshItems();
            } else {
                Toast.makeText(getActivity().getApplicationContext(), StringResourceIds.criticalListeningNotSupported, Toast.LENGTH_SHORT).show();
                if(checkedButton != null) {
                    checkedButton.setChecked(false);
                }
            }
        } else {
            showCriticalListeningDialog(checkedButton);
        }
    }

    /**
     * Turning the switch off resets the volumes at once. Turning it on sets nothing here: it opens
     * the volume dialog and unchecks the switch, which shows as on only once presetData holds an
     * override and the rows are rebuilt.
     */
    private void onVolumeOverrideToggled(CompoundButton checkedButton) {
        boolean hasVolumeOverride = hasVolumeOverride();
        if (hasVolumeOverride) {
            resetSpeakerVolumes();
            refreshItems();
        } else {
            openVolumeOverrideDialog();
            if(checkedButton != null) {
                checkedButton.setChecked(false);
            }
        }
    }

    /**
     * Turning shuffle on while repeat is REPEAT_ONE also sets repeat state 2. For example, repeat
     * 1 with shuffle turned on gives shuffle 1 and repeat 2; turning shuffle off leaves repeat as
     * it is.
     */
    private void onShuffleChanged(boolean newShuffleState) {
        boolean restoreRepeat = false;

        if(newShuffleState && (getRepeatMode() == RepeatMode.REPEAT_ONE)) {
            restoreRepeat = true;
        }

        presetData.setShuffleState(newShuffleState ? 1 : 0);

        // Repeat-one is replaced by repeat-all while shuffle is on
        if(restoreRepeat) {
            setRepeatModeValue(2);
        }

        refreshItems();
    }

    /**
     * Derives the override flags from the stored volumes. The primary flag is true when the
     * primary volume is above 0, and options gets one entry per preset item, true when the
     * getIds() value at the same index is above 0. For example, values 0 and 25 give false and
     * true. getIds() must be at least as long as getItems().
     */
    private void syncSpeakerFlags() {

        if (presetData.getPrimaryVolume() > 0) {
            presetData.setPrimaryVolumeOverrideEnabled(true);
        } else {
            presetData.setPrimaryVolumeOverrideEnabled(false);
        }

        List<Boolean> flagList = new ArrayList<Boolean>();
        for(int i = 0; i < presetData.getItems().size(); i++) {
            if (presetData.getIds().get(i) > 0) {
                flagList.add(true);
            } else {
                flagList.add(false);
            }
        }

        presetData.setOptions(flagList);
    }

    private void initSourceFlags() {
        // Both flags are cleared first, so a new attach works them out again; any source not
        // listed below shows neither row.
        mShuffleOn = mRepeatOn = false;

        switch (MediaSource.fromDisplayName(presetData.getAudioContentSourceDescription())) {
            case LOCAL_MEDIA:
            case AMAZON_TRACK:
            case DEEZER_TRACK:
            case DEEZER_ARTIST:
            case BRIVALOR_TRACK:
            case RHAPSODY_TRACK:
            case VELTABEX_TRACK:
            case TIDAL_MEDIA:
            case DLNA_MEDIA:
            case JALSALIN_PLAYLIST:
                mShuffleOn = true;
                mRepeatOn = true;
                break;

            default:
                break;
        }
    }

    /**
     * Any earlier dialog is dismissed first, so only one stays open. Yes sets the flag and No
     * clears it and unchecks the switch passed in; both then rebuild the rows. Cancelling changes
     * neither the flag nor the switch.
     */
    private void showCriticalListeningDialog(final CompoundButton checkedButton) {
        if (mCriticalListeningDialog != null) {
            mCriticalListeningDialog.dismiss();
            mCriticalListeningDialog = null;
        }

        AlertDialog.Builder dialogBuilder =
                DialogHelper.createDialogBuilder(getActivity());
        dialogBuilder.setTitle(StringResourceIds.criticalListeningDialogTitle);
        dialogBuilder.setMessage(StringResourceIds.criticalListeningDialogMessage);
        dialogBuilder.setCancelable(true);
        dialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Swallow the search key
                if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                    return true;
                }

                return false;
            }
        });
        dialogBuilder.setPositiveButton(StringResourceIds.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setCriticalListeningFlag(true);
                refreshItems();
            }
        });
        dialogBuilder.setNegativeButton(StringResourceIds.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                setCriticalListeningFlag(false);

                if(checkedButton != null) {
                    checkedButton.setChecked(false);
                }
                refreshItems();
            }
        });

        mCriticalListeningDialog = dialogBuilder.create();
        mCriticalListeningDialog.show();
    }

    private void setRepeatModeValue(int repeat) {
        presetData.setRepeatState(repeat);
    }

    /**
     * Stored as 1 or 0, which matches the check in isCriticalListening.
     */
    private void setCriticalListeningFlag(boolean enabled) {
        presetData.setCriticalListeningMode(enabled ? 1 : 0);
    }

    /**
     * Turns every override off but keeps the volumes. Each positive value is negated and values
     * already negative are kept, so 30 becomes -30, -30 stays -30, and 0 stays 0. syncSpeakerFlags
     * counts only positive values, so the negated values read as no override.
     */
    private void resetSpeakerVolumes() {
        List<Boolean> selectedSpeakers = new ArrayList<>();
        List<Integer> newVolumes = new ArrayList<>();
        // The primary volume and its flag are always reset. With an empty id list, the speaker
        // volumes and options do not change.
        int volume = (presetData.getPrimaryVolume() < 0) ? presetData.getPrimaryVolume() : presetData.getPrimaryVolume() * -1;
        presetData.setPrimaryVolume(volume);
        presetData.setPrimaryVolumeOverrideEnabled(false);
        if (presetData.getIds().size() > 0) {
            // The new lists are sized by getItems() and read getIds() at the same index, so the
            // ids must cover every item.
            for (int i = 0; i < presetData.getItems().size(); i++) {
                selectedSpeakers.add(false);
                int newVolume = (presetData.getIds().get(i) < 0) ? presetData.getIds().get(i) : presetData.getIds().get(i) * -1;
                newVolumes.add(newVolume);
            }

            presetData.setIds(newVolumes);
            presetData.setOptions(selectedSpeakers);
        }
    }

    /**
     * Broadcasts a pop request that carries mReturnFragmentTag; whatever receives the action does
     * the navigation.
     */
    private void returnToPreviousFragment() {
        Intent returnIntent = new Intent();
        returnIntent.setAction("com.solrovia.garrabex.spotify.pop_to_specified_tag");
        returnIntent.putExtra("com.solrovia.garrabex.spotify.pop_tag_arg", mReturnFragmentTag);
        getLastTaskReason().sendBroadcast(returnIntent);
    }

    /**
     * Calls are synchronized on this fragment, so rebuilds run one at a time.
     */
    private synchronized void refreshItems() {
        List<RecyclerListItemConfig> items = new ArrayList<>();

        addSettingItems(items);

        setItems(items);
    }

    /**
     * The message is formatted with the raw, undecoded station id. Delete clears the preset on the
     * device only while presetData is still set, and Cancel just closes the dialog.
     */
    private void showDeleteDialog() {

        if (mDeleteDialog != null) {
            mDeleteDialog.dismiss();
            mDeleteDialog = null;
        }

        AlertDialog.Builder dialogBuilder = DialogHelper.createDialogBuilder(getActivity());
        dialogBuilder.setTitle(StringResourceIds.deletePresetDialogTitle);
        dialogBuilder.setMessage(getString(StringResourceIds.deletePresetDialogMessage, presetData.getStationId()));
        dialogBuilder.setCancelable(true);
        dialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Swallow the search key
                if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                    return true;
                }

                return false;
            }
        });
        dialogBuilder.setPositiveButton(StringResourceIds.delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(presetData != null) {
                    deletePresetOnDevice();
                }
            }
        });

        dialogBuilder.setNegativeButton(StringResourceIds.cancel, null);

        mDeleteDialog = dialogBuilder.create();
        mDeleteDialog.show();
    }

    /**
     * Clears the preset slot on the primary device. A response of -1 counts as failure and leaves
     * presetData and the screen as they were.
     */
    private void deletePresetOnDevice() {
        int response = GarraBexController.getInstance()
                .clearSelriFen(presetData.getPrimaryDeviceId(), presetData.getPresetId(), 0, 0, 0, 0, 0, 0);

        new StringBuilder().append("doInBackground - response: ").append(response);

        if(response != -1) {
            // Clearing presetData also stops onStop from writing the deleted preset back to the
            // device.
            presetData = null;
            returnToPreviousFragment();
        }
    }

    @Override
    public void onStop() {
        // Sends every preset field to the primary device before calling super.onStop(). Nothing is
        // sent after a delete.
        if (presetData != null) {
            // Item names and id strings are passed as two arrays in matching order, along with
            // every other preset field.
            int response = GarraBexController.getInstance()
                    .setSelriFen(presetData.getPrimaryDeviceId(), presetData.getPrimaryVolume(), presetData.getPresetId(),
                            presetData.getPlaylistToken(), presetData.getArtistName(), presetData.getAlbumName(),
                            presetData.getTrackName(), presetData.getStationArtUrl(),
                            presetData.getAudioContentSourceDescription(), presetData.getStationId(),
                            presetData.getServiceIcon(), presetData.getExtra(), presetData.getContentType(),
                            presetData.getTrackPosition(), presetData.getTrackOffset(), presetData.getShuffleState(),
                            presetData.getRepeatState(), presetData.getUsername(),
                            presetData.getItems().toArray(new String[0]), presetData.getIdStrings().toArray(new String[0]),
                            presetData.getCriticalListeningMode(),
                            presetData.getStreamingQuality());

            new StringBuilder().append("doInBackground - response: ").append(response);

            new StringBuilder().append("SelriFenData: ").append(presetData.toString());
        }
        super.onStop();
    }

    /**
     * Sends the current preset, with this fragment as the callback, to whatever handles this
     * broadcast action.
     */
    private void openSpeakersScreen() {
        Intent intent = new Intent();
        intent.setAction("com.solrovia.garrabex.preset.ui.hardware_preset_settings_speakers_fragment");
        intent.putExtra("com.solrovia.garrabex.preset.ui.intent_extra_hardware_preset_data", presetData);
        intent.putExtra("com.solrovia.garrabex.preset.ui.intent_extra_hardware_preset_data_callback", this);
        getLastTaskReason().sendBroadcast(intent);
    }

    private void openRepeatModeDialog() {
        Intent intent = new Intent();
        intent.setAction("com.solrovia.garrabex.preset.ui.hardware_preset_settings_repeat_mode_dialog_fragment");
        // Also passes the current RepeatMode worked out by getRepeatMode.
        intent.putExtra("com.solrovia.garrabex.preset.ui.preset_settings_repeat_mode_fragment.repeat_mode_extra",getRepeatMode());
        intent.putExtra("com.solrovia.garrabex.preset.ui.intent_extra_hardware_preset_data", presetData);
        intent.putExtra("com.solrovia.garrabex.preset.ui.intent_extra_hardware_preset_data_callback", this);
        getLastTaskReason().sendBroadcast(intent);
    }

    /**
     * Sends the preset and this fragment as the callback; the override itself is set outside this
     * class.
     */
    private void openVolumeOverrideDialog() {
        Intent intent = new Intent();
        intent.setAction("com.solrovia.garrabex.preset.ui.hardware_preset_settings_volume_override_dialog_fragment");
        intent.putExtra("com.solrovia.garrabex.preset.ui.intent_extra_hardware_preset_data", presetData);
        intent.putExtra("com.solrovia.garrabex.preset.ui.intent_extra_hardware_preset_data_callback", this);
        getLastTaskReason().sendBroadcast(intent);
    }

    /**
     * Row names are used both to build rows and to dispatch clicks and switch changes, so each one
     * must be unique.
     */
    private static class Names {
        public static final String ITEM_PRESET = "preset_item";
        public static final String ITEM_SHUFFLE = "shuffle_item";
        public static final String ITEM_REPEAT = "repeat_item";
        public static final String ITEM_VOLUME_OVERRIDE = "volume_override_item";
        public static final String ITEM_CRITICAL_LISTENING_MODE = "critical_listening_mode_item";
        public static final String ITEM_SPEAKERS = "speakers_item";
        public static final String ITEM_ACCOUNT = "account_item";
        public static final String ITEM_DELETE = "delete_item";

        public Names() {}
    }
}
