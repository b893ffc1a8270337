/*
 * Shows a device's hardware preset slots and its stored send presets as a list, and in send mode
 * writes one chosen preset into a picked slot. onAttach reads the device, preset, mode and preset
 * data from the arguments; getDummyItems turns them into rows, and loadPresetList swaps in fresh
 * data from PresetRepository and rebuilds. In send mode a click fixes presetNumber, then
 * loadPresets checks permissions and sign-in, SignInCheckTask reports the sign-in status as a
 * local broadcast to the receiver made in onCreate, and sendPreset starts SendPresetTask, whose
 * success reloads the list. Broadcasts that arrive while the fragment is paused are held and
 * re-sent on resume, and the open dialog and the target slot are kept across state saving.
 */
package app.preset.ui;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.lifecycle.Observer;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.AttrIds2;
import com.solrovia.garrabex.ColorIds;
import com.solrovia.garrabex.DialogHelper;
import com.solrovia.garrabex.LayoutIdsSetOne;
import com.solrovia.garrabex.MenuIdsSetTwo;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.StringIds;
import com.solrovia.garrabex.ThemeIdsSetSeven;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.player.MediaSource;

import app.devices.DeviceRegistry;
import app.devices.DeviceUtils;
import app.preset2.Preset;
import app.presets.PresetRepository;
import app.ui.ActionCallbacks;
import app.ui.BaseStaticListFragment;
import app.ui.ListItemConfig;
import app.ui.ListItemType;
import app.ui.RuntimePermissionsHelper;
import app.ui.MediumPriorityAsyncTask;
import app.zone.control.ZoneMenuEntry;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import selrifen.SelriFenData;
import signin.SignInProvider;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class SelriFenSelectFragment extends BaseStaticListFragment {

    /**
     * Set in onAttach and used to send navigation and sign-in intents and to unregister
     * presetReceiver in onDestroy; it must be set before popToReturnFragment runs, since that
     * method sends through it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Made and registered in onCreate; it handles the two sign-in result actions.
     */
    private BroadcastReceiver presetReceiver;
    /**
     * Null when the arguments carry no device; the label, list-loading and sending methods then
     * fall back or do nothing.
     */
    private DeviceGroup device;
    /**
     * Tag that popToReturnFragment broadcasts; it defaults to RETURN_FRAGMENT_TAG when the
     * arguments hold none.
     */
    private String returnFragmentTag;
    /**
     * Index into device.getAllNames() of one member of the group; -1, the default, means the whole
     * group and its selected name.
     */
    private int deviceIndex;
    /**
     * True when a preset is being written to the device; it changes both the rows that are built
     * and what a click does.
     */
    private boolean sendMode;
    /**
     * Positive send-preset numbers seen while building rows, read by findUnusedPresetNumber; it is
     * made empty in onAttach and only added to by getDummyItems.
     */
    private Set<Integer> usedPresetNumbers;
    /**
     * Taken from the arguments at first, then replaced by each non-null list that PresetRepository
     * delivers.
     */
    private List<SelriFenData> hardwarePresets;
    /**
     * Provider for the preset's media source, made in loadPresets or restoreResultSet; sendPreset
     * does nothing while this is null.
     */
    private SignInProvider presetManager;
    /**
     * Made only when the provider lists required permissions; onDestroy closes its dialogs, and
     * its state is saved along with the fragment's.
     */
    private RuntimePermissionsHelper runtimePermissionHelper;
    /**
     * Title and message of the unsupported-service dialog, kept so that saveResultSet can store
     * them.
     */
    private String dialogTitle;
    private String dialogMessage;
    /**
     * Slot the preset is written to: a stored preset's id, an empty slot's caption number, or a
     * negative number from findUnusedPresetNumber.
     */
    private int presetNumber;
    /**
     * The preset to send, taken from the arguments; every send-mode step reads it, and so does the
     * check on the sign-in result.
     */
    private Preset preset;
    /**
     * Service title shown in the last overwrite or sign-in dialog, saved under music_service_name.
     */
    private String serviceName;
    /**
     * Built lazily by showProgressDialog and set back to null when dismissed.
     */
    private ProgressDialog progressDialog;
    /**
     * Broadcasts received while the fragment is not resumed, re-sent in order by onResume.
     */
    private ArrayList<Intent> pendingIntents = new ArrayList<>();
    /**
     * True between onResume and onPause; while it is false the receiver queues intents instead of
     * acting on them.
     */
    private boolean resumed;
    /**
     * Each dialog field holds at most one dialog of its kind, because each show method dismisses
     * the old one first; onDestroy closes them, and saveResultSet records whether each one is
     * showing.
     */
    private AlertDialog unsupportedServiceDialog;
    private AlertDialog presetOverwriteDialog;
    private AlertDialog presetSaveFailDialog;
    private AlertDialog unableToLogInDialog;
    private AlertDialog logInNeededDialog;

    /**
     * With a member index the subtitle is that member's address, looked up by its name; with -1 it
     * is the group's selected name; with no device it is a fixed string.
     */
    protected CharSequence getSubtitle() {
        if(device != null){
            if(deviceIndex != -1) {
                return device.getAddressByName(device.getAllNames().get(deviceIndex));
            } else {
                return device.getSelectedName();
            }
        }
        return getResources().getString(StringIds.noDeviceSubtitle);
    }

    @Override
    protected List getDummyItems() {
        List items = new ArrayList();

        boolean hasPreset = false;
        // The slot rows need a device and at least one hardware preset; a missing or empty list
        // skips them even when the model has slots.
        if(device != null && hardwarePresets != null && hardwarePresets.size() > 0) {
            if(DeviceUtils.isRegisteredVersionThree(device, deviceIndex)) {
                if(DeviceUtils.isDisabled()) {
                    ListItemConfig header = new ListItemConfig(ListItemType.LIST_ITEM_HEADER_UNDERLINE);
                    header.setCheckable(false);
                    header.setTitle(getString(StringIds.stereoHeader).toUpperCase(Locale.getDefault()));
                    items.add(header);
                }

                // Slots on models in legacyModels are shown and matched from 0, all others from 1.
                // With six slots the captions run 0 to 5 on a legacy model and 1 to 6 otherwise.
                // In send mode the click handler takes an empty slot's number from that caption.
                presetOffset = DeviceRegistry.legacyModels.contains(getUpperCaseDeviceName(device, deviceIndex))
                        ? PRESET_OFFSET_FOR_LEGACY_DEVICES : PRESET_OFFSET;
                // The slot count is the value modelGroups holds for the upper-case port name from
                // getUpperCaseDeviceName.
                for(int i = 0; i < DeviceRegistry.modelGroups.get(getUpperCaseDeviceName(device, deviceIndex)); i++){
                    // Reset for each slot, so that a slot with no matching preset gets one empty
                    // row.
                    hasPreset = false;
                    for(int j = 0; j < hardwarePresets.size(); j++) {
                        SelriFenData data = hardwarePresets.get(j);
                        // A preset fits a slot when its id equals the slot's caption number. For
                        // example, on a non-legacy model i = 2 gives caption 3, which matches a
                        // preset with id 3. Every matching preset adds its own row, so two presets
                        // with the same id give two rows for one slot.
                        if(i + 1 - presetOffset == data.getPresetId()) {
                            ListItemConfig config = new ListItemConfig(ListItemType.LIST_ITEM_CIRCLE_NUMBER_TEXT_SUBTEXT);
                            config.setIcon(getPresetIcon());
                            config.setCaption(String.valueOf(i + 1 - presetOffset));
                            // Title and subtitle are set only when the preset's source display
                            // name maps to a known service; otherwise the row keeps just its icon,
                            // caption and payload.
                            ApplicationSingleton.MusicServiceType musicServiceType = ApplicationSingleton.getServiceForSource(
                                    MediaSource.fromDisplayName(data.getAudioContentSourceDescription()));
                            if(musicServiceType != null) {
                                ZoneMenuEntry zoneMenuEntry = ApplicationSingleton.getInstance()
                                        .getServiceInfo(musicServiceType);
                                // A stored preset with an empty station id gets the empty-preset
                                // texts rather than being shown as an empty slot.
                                if(data.getStationId().isEmpty()) {
                                    config.setTitle(getString(StringIds.emptyPresetTitle));
                                    config.setKey(getString(StringIds.emptyPresetSubtitle));
                                } else {
                                    // The station id is rendered as HTML, so markup in it is not
                                    // shown literally.
                                    config.setTitle(Html.fromHtml(data.getStationId()));
                                    config.setKey(zoneMenuEntry.getTitle());
                                }
                            }
                            // The preset data travels with the row as its payload; onListItemClick
                            // reads the type and id from it.
                            config.setPayload(data);
                            config.setHidden(true);
                            items.add(config);
                            hasPreset = true;
                        }
                    }
                    if(!hasPreset){
                        ListItemConfig config = new ListItemConfig(ListItemType.LIST_ITEM_CIRCLE_NUMBER_TEXT_SUBTEXT);
                        config.setIcon(getPresetIcon());
                        config.setCaption(String.valueOf(i + 1 - presetOffset));
                        config.setTitle(getString(StringIds.emptySlotTitle));
                        config.setKey(getString(StringIds.emptySlotSubtitle));
                        // The payload is a new SelriFenData made with 0, so a click on an empty
                        // slot still finds a non-null payload.
                        config.setPayload(new SelriFenData(0));
                        config.setHidden(true);
                        items.add(config);
                    }
                }
            }
        }

        // The send-preset part is built only when DeviceUtils.isDisabled() holds, and it comes
        // after any slot rows.
        if(DeviceUtils.isDisabled()) {
            // Reused here as a flag that the preset header is already in the list, so the header
            // is added only once.
            hasPreset = false;
            if(sendMode){
                ListItemConfig header = new ListItemConfig(ListItemType.LIST_ITEM_HEADER_UNDERLINE);
                header.setCheckable(false);
                header.setTitle(getString(StringIds.presetHeader).toUpperCase(Locale.getDefault()));
                items.add(header);

                ListItemConfig sendPreset = new ListItemConfig(ListItemType.LIST_ITEM_ICON_TEXT);
                sendPreset.setTitle(getString(StringIds.sendPresetLabel).toUpperCase(Locale.getDefault()));
                sendPreset.setIconRes(ResourceIds.streamIcon);
                // Payload made with -1, so the send row also gives the click handler a non-null
                // payload.
                sendPreset.setPayload(new SelriFenData(-1));
                items.add(sendPreset);
                hasPreset = true;
            }

            if(hardwarePresets != null && hardwarePresets.size() > 0) {
                if(!hasPreset) {
                    ListItemConfig header = new ListItemConfig(ListItemType.LIST_ITEM_HEADER_UNDERLINE);
                    header.setCheckable(false);
                    header.setTitle(getString(StringIds.presetHeader).toUpperCase(Locale.getDefault()));
                    items.add(header);
                }

                for(int i = 0; i < hardwarePresets.size(); i++) {
                    SelriFenData data = hardwarePresets.get(i);
                    // Only presets with a negative id are listed here; multiplying by -1 turns id
                    // -3 into 3, which is then recorded in usedPresetNumbers.
                    if(data.getPresetId() * -1 > 0) {
                        ListItemConfig config = new ListItemConfig(ListItemType.LIST_ITEM_TEXT_SUBTEXT);
                        ApplicationSingleton.MusicServiceType musicServiceType = ApplicationSingleton.getServiceForSource(
                                MediaSource.fromDisplayName(data.getAudioContentSourceDescription()));
                        if(musicServiceType != null) {
                            ZoneMenuEntry zoneMenuEntry = ApplicationSingleton.getInstance()
                                    .getServiceInfo(musicServiceType);
                            // Unlike the slot rows, this row shows the station id as plain text.
                            config.setTitle(data.getStationId());
                            config.setKey(zoneMenuEntry.getTitle());
                        }

                        config.setPayload(data);
                        config.setHidden(true);
                        items.add(config);
                        // Recording the positive number lets findUnusedPresetNumber skip it;
                        // entries are only ever added, and the set is made anew only in onAttach.
                        usedPresetNumbers.add(data.getPresetId() * -1);
                    }
                }
            }
        }
        return items;
    }

    /**
     * Starts at PRESET_OFFSET and is reset on each list build of a version-three device.
     */
    private int presetOffset = PRESET_OFFSET;

    /**
     * A stereo pair of exactly two names with a chosen member uses that member's port; any other
     * group uses its first port. Locale.ROOT makes the upper-casing the same in every locale, so
     * the legacyModels and modelGroups lookups do not depend on the user's language.
     */
    private String getUpperCaseDeviceName(DeviceGroup device, int deviceIndex){
        if (device.getMode() == DeviceGroup.GroupMode.STEREO_PAIRED_DEVICES) {
            if(device.getAllNames().size() == 2 && deviceIndex != -1){
                return device.getPortByName(device.getAllNames().get(deviceIndex))
                        .toUpperCase(Locale.ROOT);
            } else {
                return device.getFirstPort().toUpperCase(Locale.ROOT);
            }
        } else {
            return device.getFirstPort().toUpperCase(Locale.ROOT);
        }
    }

    @Override
    protected View getEmptyView2(LayoutInflater inflater) {
        // Inflates the header layout with no parent and fills in its title text and large preset
        // icon.
        View header = inflater.inflate(LayoutIdsSetOne.layoutPresetHeader, null, false);
        TextView headerText = header.findViewById(ViewIds.headerText);
        headerText.setText(getTitleText());
        ImageView presetIcon = header.findViewById(ViewIds.presetIcon);
        presetIcon.setImageResource(getPresetIconResId());

        return header;
    }

    /**
     * Empty when there is no device. When DeviceUtils.isDisabled() holds, a version-three device
     * gets the signed-in label and any other device the signed-out label; otherwise the signed-in
     * label is used.
     */
    private String getTitleText() {
        String title = "";
        if(device != null) {
            if(DeviceUtils.isDisabled()) {
                if(DeviceUtils.isRegisteredVersionThree(device, deviceIndex)) {
                    title = getSignedInDeviceLabel();
                } else {
                    title = getSignedOutDeviceLabel();
                }
            } else {
                title = getSignedInDeviceLabel();
            }
        }
        return title;
    }

    @Override
    protected Class getViewModelClass() {
        return PresetRepository.class;
    }

    /**
     * The member's address is used only when isDisabled() holds and a member index is set; every
     * other case uses the group's selected name.
     */
    private String getSignedInDeviceLabel(){
        String label = "";
        if(device != null) {
            if(DeviceUtils.isDisabled()) {
                if(deviceIndex != -1) {
                    label = getString(StringIds.signedInDeviceLabel,
                            device.getAddressByName(device.getAllNames().get(deviceIndex)));
                } else {
                    label = getString(StringIds.signedInDeviceLabel, device.getSelectedName());
                }
            } else {
                label = getString(StringIds.signedInDeviceLabel, device.getSelectedName());
            }
        }
        return label;
    }

    /**
     * Picks the name the same way getSubtitle does and puts it into the signed-out string.
     */
    private String getSignedOutDeviceLabel(){
        String label = "";
        if(device != null) {
            if(deviceIndex != -1) {
                label = getString(StringIds.signedOutDeviceLabel,
                        device.getAddressByName(device.getAllNames().get(deviceIndex)));
            } else {
                label = getString(StringIds.signedOutDeviceLabel, device.getSelectedName());
            }
        }
        return label;
    }

    private Drawable getPresetIcon() {
        // Resolved against the themed context, so the drawable picks up the fragment's theme.
        return (ContextCompat.getDrawable(getThemedContext(), ResourceIds.signInPresetIconSmall));
    }

    private int getPresetIconResId() {
        return ResourceIds.signInPresetIcon;
    }

    @Override
    protected Drawable getNavigationIcon() {
        // The arrow is combined with the style resource resolved from the theme, then wrapped and
        // mutated so that the tint changes only this copy and no other user of the same drawable.
        Drawable icon = DrawableCompat.wrap(ApplicationSingleton.combineResources(
                getResources(),
                ApplicationSingleton.resolveThemeResourceId(getThemedContext(), AttrIds2.navigationIconStyle),
                ResourceIds.arrowIcon
        ).mutate());
        DrawableCompat.setTint(icon, ContextCompat.getColor(getThemedContext(), ColorIds.navigationIconTint));
        return icon;
    }

    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

    @Override
    protected String getDataKey() {
        return DATA_KEY;
    }

    @Override
    protected int getTitleColor() {
        return ColorIds.titleColor;
    }

    @Override
    public void onAttach(Context activity) {
        // Reads the arguments each time the fragment is attached. When no device came in, the
        // toast and the pop request do not end the method, so usedPresetNumbers is still made.
        super.onAttach(activity);
        broadcastManager = LocalBroadcastManager.getInstance(activity);

        device = null;
        Bundle bundle = getArguments();
        if (bundle != null) {
            device = (DeviceGroup) bundle.getSerializable("com.solrovia.garrabex.preset.ui.intent_extra_garrabex_device");
            preset = (Preset) bundle.getSerializable("com.solrovia.garrabex.preset.ui.intent_extra_preset");
            returnFragmentTag = bundle.getString(
                    "com.solrovia.garrabex.preset.ui.intent_extra_return_fragment_tag", RETURN_FRAGMENT_TAG);
            deviceIndex = bundle.getInt("com.solrovia.garrabex.preset.ui.intent_extra_garrabex_device_index", -1);
            sendMode = bundle.getBoolean("com.solrovia.garrabex.preset.ui.intent_extra_send_mode", false);

            // The serialized list is cast without a check; getDummyItems reads its elements as
            // SelriFenData.
            hardwarePresets = (List)bundle.getSerializable(
                    "com.solrovia.garrabex.preset.ui.intent_extra_hardware_preset_data_list");
        }

        if (device == null) {
            Toast.makeText(getActivity().getApplicationContext(), StringIds.noDeviceMessage, Toast.LENGTH_SHORT).show();
            popToReturnFragment();
        }

        usedPresetNumbers = new HashSet<>();
    }

    /**************************************************************************************************
     * Lifecycle Handling
     **************************************************************************************************/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The receiver is registered here and unregistered in onDestroy, so it listens from
        // creation to destruction whether or not the fragment is paused.
        setHasOptionsMenu(true);

        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("com.solrovia.garrabex.preset.hardware_preset_sign_in_required_result_intent_action");
        intentFilter.addAction("com.solrovia.garrabex.preset.hardware.preset_sign_in_result_intent_action");

        presetReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!resumed) {
                    // handled again once the fragment is resumed
                    pendingIntents.add(intent);
                } else {
                    String action = intent.getAction();
                    switch (action) {
                        // Result of startSignIn from signInToPresetService. It counts as success
                        // only when the signed-in user name equals the preset's user name; a
                        // failure or a different user shows a toast instead.
                        case "com.solrovia.garrabex.preset.hardware.preset_sign_in_result_intent_action": {
                            boolean result = intent.getBooleanExtra(
                                    "com.solrovia.garrabex.preset.hardware.preset_sign_in_result_intent_extra_result", false);
                            String username = intent.getStringExtra(
                                    "com.solrovia.garrabex.preset.hardware.preset_sign_in_result_intent_extra_username");

                            if (result && preset.getUsername().equals(username)) {
                                sendPreset();
                            } else {
                                Context appContext = getActivity().getApplicationContext();
                                Toast.makeText(appContext, StringIds.signInFailedMessage, Toast.LENGTH_SHORT).show();
                            }
                            break;
                        }
                        // Status sent by SignInCheckTask. The progress dialog from
                        // handleSignInCheckResult is closed first, whatever the status is.
                        case "com.solrovia.garrabex.preset.hardware_preset_sign_in_required_result_intent_action": {
                            String serviceTitle;
                            dismissProgressDialog();
                            SignInProvider.SignInStatus signInEnum = (SignInProvider.SignInStatus) intent.getSerializableExtra(
                                    "com.solrovia.garrabex.preset.hardware_preset_sign_in_required_result_intent_extra");

                            // A status not listed here only closes the progress dialog.
                            switch (signInEnum) {
                                case SIGNED_IN:
                                case NO_SIGN_IN_REQUIRED:
                                    sendPreset();
                                    break;
                                case USER_DIFFERENT: {
                                    // The service title comes from the preset's own source; the
                                    // dialog then offers to sign in.
                                    ApplicationSingleton.MusicServiceType service =
                                            ApplicationSingleton.getServiceForSource(
                                                    MediaSource.fromDisplayName(preset.getAudioContentSourceDescription()));
                                    ZoneMenuEntry zoneMenuEntry = ApplicationSingleton.getInstance()
                                            .getServiceInfo(service);
                                    serviceTitle = zoneMenuEntry.getTitle();
                                    showLogInNeededDialog(serviceTitle);
                                    break;
                                }
                                case SIGN_IN_FAILED: {
                                    ApplicationSingleton.MusicServiceType service =
                                            ApplicationSingleton.getServiceForSource(
                                                    MediaSource.fromDisplayName(preset.getAudioContentSourceDescription()));
                                    ZoneMenuEntry zoneMenuEntry = ApplicationSingleton.getInstance()
                                            .getServiceInfo(service);
                                    serviceTitle = zoneMenuEntry.getTitle();
                                    showUnableToLogInDialog(serviceTitle);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        };

        getLocalBroadcastManager().registerReceiver(presetReceiver, intentFilter);
    }

    private void popToReturnFragment() {
        // Asks by local broadcast for navigation back to returnFragmentTag; the fragment does not
        // pop itself.
        Intent poppingTime = new Intent();

        poppingTime.setAction("com.solrovia.garrabex.spotify.pop_to_specified_tag");
        poppingTime.putExtra("com.solrovia.garrabex.spotify.pop_tag_arg", returnFragmentTag);
        broadcastManager.sendBroadcast(poppingTime);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(MenuIdsSetTwo.menuPresets, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == ViewIds.menuRefresh) {
            // Refresh reloads from PresetRepository, and the rows change once its data arrives.
            loadPresetList();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set before the queued intents are re-sent, so that the receiver handles them instead of
        // queueing them again; the list is cleared after the loop.
        resumed = true;

        for (Intent intent : pendingIntents) {
            getLocalBroadcastManager().sendBroadcast(intent);
        }
        pendingIntents.clear();
    }

    @Override
    public void onPause() {
        // Cleared before super.onPause, so any broadcast from this point on is queued.
        resumed = false;
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Stops receiving broadcasts and closes every dialog so that none outlives the fragment.
        super.onDestroy();
        if (broadcastManager != null) {
            broadcastManager.unregisterReceiver(presetReceiver);
        }

        if(progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        if(unsupportedServiceDialog != null) {
            unsupportedServiceDialog.dismiss();
            unsupportedServiceDialog = null;
        }

        if(presetOverwriteDialog != null) {
            presetOverwriteDialog.dismiss();
            presetOverwriteDialog = null;
        }

        if(presetSaveFailDialog != null) {
            presetSaveFailDialog.dismiss();
            presetSaveFailDialog = null;
        }

        if(unableToLogInDialog != null) {
            unableToLogInDialog.dismiss();
            unableToLogInDialog = null;
        }

        if(logInNeededDialog != null) {
            logInNeededDialog.dismiss();
            logInNeededDialog = null;
        }

        if(runtimePermissionHelper != null) {
            runtimePermissionHelper.dismissDialogs();
        }
    }

    @Override
    protected int getThemeResId() {
        return ThemeIdsSetSeven.themeResId;
    }

    /**************************************************************************************************
     * Click Handling
     **************************************************************************************************/

    @Override
    protected void onListItemClick(
            AdapterView parent, View v, int position, long id, ListItemConfig item) {

        // A row without a payload does nothing when clicked.
        SelriFenData data = (SelriFenData) item.getPayload();

        if(data != null) {
            // Outside send mode only a stored preset (type 1) reacts: it asks by local broadcast
            // for the preset setting fragment, passing this device, the preset data, the member
            // index and this fragment's tag to come back to.
            if(!sendMode) {
                if (data.getSelriFenType() == 1) {
                    Intent intent = new Intent();
                    intent.setAction("com.solrovia.garrabex.preset.ui.hardware_preset_setting_fragment");

                    intent.putExtra("com.solrovia.garrabex.preset.ui.intent_extra_garrabex_device", device);
                    intent.putExtra("com.solrovia.garrabex.preset.ui.intent_extra_hardware_preset_data", data);
                    intent.putExtra("com.solrovia.garrabex.preset.ui.intent_extra_return_fragment_tag",
                            "preset.ui.SelriFenSelectFragment");
                    intent.putExtra("com.solrovia.garrabex.preset.ui.intent_extra_garrabex_device_index", deviceIndex);
                    broadcastManager.sendBroadcast(intent);
                }
            } else {
                if (data.getSelriFenType() == 1) {
                    // Overwriting a stored slot keeps that preset's id as the target; nothing is
                    // sent until the overwrite dialog is confirmed.
                    presetNumber = data.getPresetId();
                    MediaSource source = MediaSource.fromDisplayName(preset.getAudioContentSourceDescription());
                    ApplicationSingleton.MusicServiceType musicServiceType = ApplicationSingleton.getServiceForSource(source);
                    if(musicServiceType != null) {
                        String serviceTitle = ApplicationSingleton.getInstance()
                                .getServiceInfo(musicServiceType).getTitle();
                        showOverwriteDialog(serviceTitle);
                    } else {
                        // With no known service for the preset's source the write cannot start, so
                        // the save-fail dialog shows at once.
                        showSaveFailDialog();
                    }
                } else if (data.getSelriFenType() == 0) {
                    // In send mode an empty slot's number is the one its caption shows, whatever
                    // rows come ahead of it.
                    presetNumber = Integer.parseInt(item.getCaption());
                    // An empty slot goes straight to the permission and sign-in checks, with no
                    // confirmation.
                    loadPresets();
                } else {
                    // Any other payload type gets the first free negative number from
                    // findUnusedPresetNumber.
                    presetNumber = findUnusedPresetNumber();
                    loadPresets();
                }
            }
        }
    }

    // First send slot not yet taken, stored as a negative preset id.
    private int findUnusedPresetNumber() {
        int slot;
        // Tries 1 to 20 in order. With {1, 2, 4} used it stops at 3 and returns -3; with all of 1
        // to 20 used the loop ends at 21, giving -21.
        for (slot = 1; slot <= 20 && usedPresetNumbers.contains(slot); slot++) {
        }

        return slot * -1;
    }

    private void loadPresets() {
        // Start of the send path once a slot is chosen. Local media shows the unsupported dialog,
        // and an unknown source or a source with no provider does nothing; otherwise it makes the
        // provider, checks permissions if the provider lists any, asks the provider to ensure
        // sign-in and passes the answer on to handleSignInCheckResult.
        MediaSource source = MediaSource.fromDisplayName(preset.getAudioContentSourceDescription());
        String serviceTitle;
        if (source == MediaSource.LOCAL_MEDIA) {
            serviceTitle = getString(StringIds.unsupportedServiceTitle);
            String serviceTitleMessage = getString(StringIds.unsupportedServiceMessage);
            showUnsupportedServiceDialog(serviceTitle, serviceTitleMessage);
        } else {
            if(source != null) {
                presetManager = DeviceUtils.createProvider(source);
                if(presetManager != null) {
                    String[] requiredPermissions = presetManager.getRequiredServices();
                    boolean signedIn = false;
                    // When checkPermissions returns false, signedIn stays false and nothing more
                    // happens now; presetListener, which is handed to the helper, repeats the
                    // sign-in step from onDataChanged.
                    if (requiredPermissions != null) {
                        createPermissionHelper(requiredPermissions);
                        if (runtimePermissionHelper.checkPermissions(StringIds.permissionRationale)
                                && device != null) {
                            signedIn = presetManager.ensureSignedIn(getThemedContext(), device, preset);
                        }
                    } else {
                        if(device != null) {
                            signedIn = presetManager.ensureSignedIn(getThemedContext(), device, preset);
                        }
                    }
                    handleSignInCheckResult(signedIn);
                }
            }
        }
    }

    private void handleSignInCheckResult(boolean signedIn) {
        // Only a true answer goes on: it shows the progress dialog and starts SignInCheckTask,
        // whose status comes back to presetReceiver as a broadcast. A false answer stops here
        // without any message.
        if(!signedIn) {
            return;
        }
        showProgressDialog();
        if(presetManager != null && device != null) {
            new SignInCheckTask(broadcastManager, presetManager, device, preset).execute();
        }
    }

    private void createPermissionHelper(String[] requiredPermissions){
        // Replaces any earlier helper, passing it this fragment, the permission list,
        // presetListener and the tag string.
        runtimePermissionHelper = new RuntimePermissionsHelper(this,
                requiredPermissions, presetListener, false,
                "com.solrovia.garrabex.hardware.ui.SelriFenSelectFragment");
    }

    /**
     * Callbacks for the permission helper. onBindActions and onUnbindActions only show an
     * unavailable toast, while onDataChanged reruns the sign-in check, which needs presetManager
     * to be set already.
     */
    private ActionCallbacks presetListener = new ActionCallbacks() {
        @Override
        public void onBindActions() {
            Context context = getActivity().getApplicationContext();
            Toast.makeText(context, StringIds.messageUnavailable,
                    Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onUnbindActions() {
            Context context = getActivity().getApplicationContext();
            Toast.makeText(context, StringIds.messageUnavailable,
                    Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onDataChanged() {
            if(device != null) {
                boolean signedIn = presetManager.ensureSignedIn(getThemedContext(), device, preset);
                handleSignInCheckResult(signedIn);
            }
        }
    };

    /**
     * Static, so it keeps no reference to the fragment: it gets everything it needs through the
     * constructor and reports back only by broadcast, which the fragment's receiver queues while
     * paused.
     */
    private static class SignInCheckTask extends MediumPriorityAsyncTask<Void, Void, SignInProvider.SignInStatus> {

        private final LocalBroadcastManager broadcastManager;
        private final SignInProvider presetManager;
        private final DeviceGroup device;
        private final Preset preset;

        SignInCheckTask(LocalBroadcastManager broadcastManager, SignInProvider presetManager,
                        DeviceGroup device, Preset preset) {
            this.broadcastManager = broadcastManager;
            this.presetManager = presetManager;
            this.device = device;
            this.preset = preset;
        }

        @Override
        protected SignInProvider.SignInStatus doInBackground(Void... voids) {
            // Runs off the main thread and checks the sign-in status of the preset's user name on
            // this device.
            return presetManager.getSignInStatus(device, preset.getUsername());
        }

        @Override
        protected void onPostExecute(SignInProvider.SignInStatus signInEnum) {
            super.onPostExecute(signInEnum);
            Intent intent = new Intent();
            // The same action and extra that the receiver switches on.
            intent.setAction("com.solrovia.garrabex.preset.hardware_preset_sign_in_required_result_intent_action");
            intent.putExtra("com.solrovia.garrabex.preset.hardware_preset_sign_in_required_result_intent_extra", signInEnum);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void signInToPresetService() {
        // Starts sign-in for the preset's user. The provider is told which action and extras to
        // broadcast, and these match the sign-in result case in presetReceiver, so the outcome
        // arrives there. Does nothing without a provider or a device.
        Context context = getActivity();
        if(presetManager != null && device != null) {
            presetManager.startSignIn(context.getApplicationContext(), device, preset.getUsername(),
                    "com.solrovia.garrabex.preset.hardware.preset_sign_in_result_intent_action",
                    "com.solrovia.garrabex.preset.hardware.preset_sign_in_result_intent_extra_result",
                    "com.solrovia.garrabex.preset.hardware.preset_sign_in_result_intent_extra_username");
        }
    }

    private void refreshList() {
        // Rebuilds every row from the current fields.
        setItems2(getDummyItems());
    }

    private static final int PRESET_OFFSET = 0;
    private static final int PRESET_OFFSET_FOR_LEGACY_DEVICES = 1;
    /**
     * Where popToReturnFragment goes when the arguments name no tag.
     */
    private static final String RETURN_FRAGMENT_TAG = "preset.ui.SelriFenFragment";
    private static final String DATA_KEY = "SelriFenSelectFragment";

    private void showProgressDialog() {
        // Built once and then reused, so repeated calls show the same dialog; it cannot be
        // cancelled by the user, so only dismissProgressDialog closes it.
        if(progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);

            // swallow the search key
            progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                        return true;
                    }
                    return false;
                }
            });

            progressDialog.setMessage(getString(StringIds.progressMessage));
        }
        progressDialog.show();
    }

    private void loadPresetList(){
        // Asks PresetRepository for the presets of one device id. A stereo pair of two names with
        // a chosen member uses that member's name, and anything else uses the paired host id; an
        // empty id loads nothing.
        if(device != null) {
            String deviceId;
            if (device.getMode() == DeviceGroup.GroupMode.STEREO_PAIRED_DEVICES && device.getAllNames().size() == 2 && deviceIndex != -1) {
                deviceId = device.getAllNames().get(deviceIndex);
            } else {
                deviceId = device.getPairedHostId();
            }
            if(deviceId.equals("")){
                return;
            }
            ((PresetRepository)viewModel).loadPresets(deviceId).observe(this, new Observer<List>() {
                @Override
                public void onChanged(List presets) {
                    // A null delivery keeps the old presets, but the list is rebuilt anyway.
                    if(presets != null) {
                        hardwarePresets = presets;
                    }
                    refreshList();
                }
            });
        }
    }

    private void showUnsupportedServiceDialog(String title, String message) {
        // Any open dialog of this kind is dismissed and replaced. Title and message are stored in
        // fields first, so that saveResultSet can bring the dialog back.
        if(unsupportedServiceDialog != null) {
            unsupportedServiceDialog.dismiss();
            unsupportedServiceDialog = null;
        }
        dialogTitle = title;
        dialogMessage = message;

        AlertDialog.Builder builder = DialogHelper.createDialogBuilder(getActivity());
        builder.setTitle(dialogTitle);
        builder.setMessage(dialogMessage);
        builder.setCancelable(true);

        // Returning true swallows the first press of the search key (repeat count 0); repeats and
        // every other key are left to the dialog.
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                    return true;
                }
                return false;
            }
        });

        builder.setPositiveButton(StringIds.okButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int whichButton) {
                //do nothing
            }
        });

        unsupportedServiceDialog = builder.create();
        unsupportedServiceDialog.show();
    }

    private void showOverwriteDialog(String serviceName) {
        // Asks before overwriting a stored slot. OK runs loadPresets with presetNumber already set
        // to that slot's id; Cancel only closes the dialog.
        if(presetOverwriteDialog != null) {
            presetOverwriteDialog.dismiss();
            presetOverwriteDialog = null;
        }
        this.serviceName = serviceName;

        AlertDialog.Builder builder = DialogHelper.createDialogBuilder(getActivity());
        builder.setTitle(getString(StringIds.overwriteTitle));
        builder.setMessage(String.format(getString(StringIds.overwriteMessage), this.serviceName));
        builder.setCancelable(true);

        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                    return true;
                }
                return false;
            }
        });

        builder.setPositiveButton(StringIds.okButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int whichButton) {
                loadPresets();
            }
        });

        builder.setNegativeButton(StringIds.cancelButton, null);
        presetOverwriteDialog = builder.create();
        presetOverwriteDialog.show();
    }

    private void showLogInNeededDialog(String serviceName) {
        // Shown when the signed-in user differs from the preset's user; its sign-in button starts
        // signInToPresetService.
        if(logInNeededDialog != null) {
            logInNeededDialog.dismiss();
            logInNeededDialog = null;
        }
        this.serviceName = serviceName;

        AlertDialog.Builder builder = DialogHelper.createDialogBuilder(getActivity());
        builder.setTitle(StringIds.logInNeededTitle);
        builder.setMessage(getString(StringIds.logInNeededMessage, serviceName));
        builder.setCancelable(true);

        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                    return true;
                }
                return false;
            }
        });

        builder.setPositiveButton(StringIds.signInButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                signInToPresetService();
            }
        });
        builder.setNegativeButton(StringIds.cancelButton, null);
        logInNeededDialog = builder.create();
        logInNeededDialog.show();
    }

    private void showSaveFailDialog() {
        // Shown when no service matches or SendPresetTask fails; it holds no variable text, so
        // restoring it needs no stored fields.
        if(presetSaveFailDialog != null) {
            presetSaveFailDialog.dismiss();
            presetSaveFailDialog = null;
        }

        AlertDialog.Builder builder = DialogHelper.createDialogBuilder(getActivity());
        builder.setTitle(getString(StringIds.saveFailTitle));
        builder.setMessage(getString(StringIds.saveFailMessage));
        builder.setCancelable(true);

        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                    return true;
                }
                return false;
            }
        });

        builder.setPositiveButton(StringIds.okButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int whichButton) {
                //do nothing
            }
        });

        presetSaveFailDialog = builder.create();
        presetSaveFailDialog.show();
    }

    private void showUnableToLogInDialog(String serviceName) {
        // Shown when the sign-in status check reports a failure; its retry button starts a new
        // sign-in.
        if(unableToLogInDialog != null) {
            unableToLogInDialog.dismiss();
            unableToLogInDialog = null;
        }
        this.serviceName = serviceName;

        AlertDialog.Builder builder = DialogHelper.createDialogBuilder(getActivity());
        builder.setTitle(StringIds.unableToLogInTitle);
        builder.setMessage(getString(StringIds.unableToLogInMessage, serviceName));
        builder.setCancelable(true);

        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                    return true;
                }
                return false;
            }
        });

        builder.setPositiveButton(StringIds.retrySignInButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                signInToPresetService();
            }
        });
        builder.setNegativeButton(StringIds.cancelButton, null);
        unableToLogInDialog = builder.create();
        unableToLogInDialog.show();
    }

    private void sendPreset() {
        // Runs once the sign-in checks pass and needs presetManager; a source the provider does
        // not support shows the unsupported dialog. The target device id is picked as in
        // loadPresetList, an empty id stops here, and otherwise the progress dialog shows while
        // SendPresetTask writes the preset.
        MediaSource source = MediaSource.fromDisplayName(preset.getAudioContentSourceDescription());
        if(presetManager != null) {
            if (presetManager.supportsService(source)) {
                if(device == null) return;
                String deviceId;
                if (device.getMode() == DeviceGroup.GroupMode.STEREO_PAIRED_DEVICES && device.getAllNames().size() == 2 && deviceIndex != -1) {
                    deviceId = device.getAllNames().get(deviceIndex);
                } else {
                    deviceId = device.getPairedHostId();
                }
                if(deviceId.equals("")){
                    return;
                }
                showProgressDialog();
                SendPresetTask sendPresetTask = new SendPresetTask(presetManager, source, deviceId);
                sendPresetTask.execute();
            } else {
                String serviceTitle = getString(StringIds.unsupportedServiceTitle);
                String serviceTitleMessage = getString(StringIds.unsupportedServiceMessage);
                showUnsupportedServiceDialog(serviceTitle, serviceTitleMessage);
            }
        }
    }

    private void dismissProgressDialog(){
        // Nulling the field makes the next showProgressDialog build a new dialog.
        if(progressDialog != null){
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    protected void saveResultSet(Bundle bundle, String key){
        // Stores presetNumber and, for each dialog that exists, whether it is showing. Four
        // dialogs share the music_service_name key, and all of them write the same serviceName
        // field.
        super.saveResultSet(bundle, key);

        // The slot picked in send mode, which a restored dialog or sign-in result still sends to.
        bundle.putInt("preset_number", presetNumber);

        if(progressDialog != null) {
            bundle.putBoolean("please_wait_dialog", progressDialog.isShowing());
        }

        if(unsupportedServiceDialog != null) {
            bundle.putBoolean("unsupported_service_dialog", unsupportedServiceDialog.isShowing());
            bundle.putString("dialog_title", dialogTitle);
            bundle.putString("dialog_message", dialogMessage);
        }

        if(presetOverwriteDialog != null) {
            bundle.putBoolean("preset_over_write_dialog", presetOverwriteDialog.isShowing());
            bundle.putString("music_service_name", serviceName);
        }

        if(presetSaveFailDialog != null) {
            bundle.putBoolean("preset_save_fail_dialog", presetSaveFailDialog.isShowing());
            bundle.putString("music_service_name", serviceName);
        }

        if(unableToLogInDialog != null) {
            bundle.putBoolean("unable_to_log_in_dialog", unableToLogInDialog.isShowing());
            bundle.putString("music_service_name", serviceName);
        }

        if(logInNeededDialog != null) {
            bundle.putBoolean("log_in_needed_dialog", logInNeededDialog.isShowing());
            bundle.putString("music_service_name", serviceName);
        }

        if(runtimePermissionHelper != null) {
            // Only the helper's existence is stored under this key; the helper writes its own
            // state through saveState.
            bundle.putBoolean("runtime_permission_helper_exists", true);
            runtimePermissionHelper.saveState(bundle);
        }
    }

    @Override
    protected void restoreResultSet(Bundle savedInstanceState, String key){
        // Reads everything back with defaults of false, empty and 0. Only the first showing dialog
        // in this order comes back: progress, unsupported, overwrite, save fail, sign-in failed,
        // sign-in required. For example, if both the progress and the overwrite dialogs were
        // showing, only the progress dialog returns.
        super.restoreResultSet(savedInstanceState, key);

        String serviceName = savedInstanceState.getString("music_service_name", "");
        String dialogTitle = savedInstanceState.getString("dialog_title", "");
        String dialogMessage = savedInstanceState.getString("dialog_message", "");
        boolean showProgressDialog = savedInstanceState.getBoolean("please_wait_dialog", false);
        boolean showUnsupportedServiceDialog = savedInstanceState.getBoolean("unsupported_service_dialog", false);
        boolean showPresetOverwriteDialog = savedInstanceState.getBoolean("preset_over_write_dialog", false);
        boolean showPresetSaveFailDialog = savedInstanceState.getBoolean("preset_save_fail_dialog", false);
        boolean showDialogPresetSignInFailed = savedInstanceState.getBoolean("unable_to_log_in_dialog", false);
        boolean showDialogPresetSignInRequired = savedInstanceState.getBoolean("log_in_needed_dialog", false);
        // 0 when no number was saved.
        presetNumber = savedInstanceState.getInt("preset_number", 0);

        if(showProgressDialog){
            showProgressDialog();
        } else if(showUnsupportedServiceDialog) {
            showUnsupportedServiceDialog(dialogTitle, dialogMessage);
        } else if(showPresetOverwriteDialog) {
            showOverwriteDialog(serviceName);
        } else if(showPresetSaveFailDialog) {
            showSaveFailDialog();
        } else if(showDialogPresetSignInFailed) {
            showUnableToLogInDialog(serviceName);
        } else if(showDialogPresetSignInRequired) {
            showLogInNeededDialog(serviceName);
        }

        // The preset's provider is made again as loadPresets makes it, so the dialogs above and the
        // sign-in result they wait for have it. Without a preset, as outside send mode, none is made.
        if(preset != null) {
            presetManager = DeviceUtils.createProvider(MediaSource.fromDisplayName(preset.getAudioContentSourceDescription()));
        }

        // The permission helper is rebuilt from that provider and given back its saved state. With
        // no provider, or no required permissions, it is not rebuilt.
        boolean runtimePermissionHelperExists = savedInstanceState.getBoolean("runtime_permission_helper_exists", false);
        if(runtimePermissionHelperExists){
            if(presetManager != null) {
                String[] requiredPermissions = presetManager.getRequiredServices();
                if (requiredPermissions != null) {
                    createPermissionHelper(requiredPermissions);
                    runtimePermissionHelper.restoreState(savedInstanceState);
                }
            }
        }
    }

    /**
     * An inner class, not static, so it reads the fragment's preset and presetNumber when it runs
     * and calls the fragment's dialog methods when it finishes.
     */
    private class SendPresetTask extends MediumPriorityAsyncTask<Void, Void, Integer> {

        private final SignInProvider presetManager;
        /**
         * Holds the device id passed to the constructor.
         */
        private final String presetKey;
        private final MediaSource source;

        private SendPresetTask(SignInProvider presetManager,
                               MediaSource source, String deviceId) {
            this.presetManager = presetManager;
            this.source = source;
            this.presetKey = deviceId;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // The provider turns the preset, source, device id and slot number into a session; a
            // null session gives -1, which onPostExecute treats as a failure.
            SelriFenData session = presetManager.createSession(preset, source, presetKey, presetNumber);
            if(session == null) {
                return -1;
            }
            // Every session field is passed to the controller, with its two lists turned into
            // string arrays; the int the controller returns becomes the task's result.
            int response = GarraBexController.getInstance().sendPresetRequest(session.getPrimaryDeviceId(),
                    session.getPrimaryVolume(), session.getPresetId(), session.getPlaylistToken(),
                    session.getArtistName(),
                    session.getAlbumName(), session.getTrackName(), session.getStationArtUrl(),
                    session.getAudioContentSourceDescription(), session.getStationId(), session.getServiceIcon(), session.getExtra(),
                    session.getContentType(), session.getTrackPosition(), session.getTrackOffset(),
                    session.getShuffleState(), session.getRepeatState(), session.getUsername(),
                    session.getItems().toArray(new String[0]),
                    session.getIdStrings().toArray(new String[0]),
                    session.getCriticalListeningMode(), session.getStreamingQuality());

            return response;
        }

        @Override
        protected void onPostExecute(Integer response) {
            dismissProgressDialog();

            // 0 counts as success and reloads the list so that the written preset appears; any
            // other value, -1 included, shows the save-fail dialog.
            if(response == 0) {
                loadPresetList();
            } else {
                showSaveFailDialog();
            }
        }
    }
}
