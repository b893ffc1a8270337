/*
 * Lists the single speakers a stereo pair can be built from, gives each row a status subtitle,
 * icon and clickable flag, and turns a tap into a toast, a dialog, or a local broadcast that moves
 * stereo setup to its next screen. The leftDevice and stereoSetup values read from the arguments
 * in onAttach decide which devices are listed, how rows are labelled and which broadcast a
 * selection sends. In onStart a PollingThread is created with refreshHandler and a 2000 ms value,
 * and each message that reaches WeakHandler rebuilds the list through getDummyItems. The timer is
 * stopped in onDestroyView and onDestroy. Whether each tracked dialog is open, together with
 * clickedDevice and updateRequirement, is saved and restored so that a dialog reappears after the
 * fragment is recreated.
 */
package app.speaker.stereo;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import app.device.AudioCueTask;
import app.tidal.state.ControllerState;
import app.ui.BaseStaticListFragment;
import app.ui.ListItemConfig;
import app.ui.ListItemType;
import app.ui.Toggleable;
import app.update.state.UpdateAvailability;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.DialogHelper;
import com.solrovia.garrabex.PollingThread;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringIds;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.DeviceRole;
import com.solrovia.garrabex.sdk.controller.PairingAvailability;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.SortOrder;
import com.solrovia.garrabex.sdk.controller.SourceState;
import com.solrovia.garrabex.sdk.controller.SpeakerLayout;
import com.solrovia.garrabex.sdk.update.UpdateManager;
import com.solrovia.garrabex.speaker.SpeakerDialogs;
import com.solrovia.garrabex.speaker.SpeakerStatusResolver;
import com.solrovia.garrabex.speaker.SpeakerViewUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class StereoSelectDeviceFragment extends BaseStaticListFragment implements Toggleable {

    /**
     * Rule flags handed to SpeakerStatusResolver.getDrawableWithRules for every row that passes
     * all earlier status checks in getDummyItems; filled once in the static block and shared by
     * all instances.
     */
    private static final Map<SpeakerStatusResolver.ListItemRule, Boolean> ruleDefaults = new HashMap<>();

    private GarraBexController controller;
    private UpdateManager updateManager;
    private ApplicationSingleton utils;
    private PollingThread refreshTimer;
    /**
     * Created in onAttach and handed to the PollingThread in onStart; because it holds the
     * fragment only weakly, a message that arrives after the fragment is gone changes nothing.
     */
    private StereoSelectDeviceFragment.WeakHandler refreshHandler;
    /**
     * These four dialogs are kept so saveResultSet can record whether each is showing and
     * onDestroyView can dismiss them.
     */
    private AlertDialog updateDialog;
    private AlertDialog differentDeviceDialog;
    private AlertDialog insufficientDeviceDialog;
    private AlertDialog inUseDeviceDialog;
    /**
     * Last state given to showUpdateRequiredDialog, saved so restoreResultSet can rebuild the same
     * dialog, including whether it has a positive button.
     */
    private UpdateAvailability updateRequirement;
    /**
     * Device behind the in-use or different-device dialog; saved with the instance state so the
     * dialog can be rebuilt for the same device.
     */
    private DeviceGroup clickedDevice;
    /**
     * Holds the MCU update dialog built in showDeviceDialog.
     */
    private AlertDialog currentDialog;
    private SpeakerStatusResolver rowRenderer;
    /**
     * Starts as an empty ControllerState and is replaced when the arguments carry one; its zone
     * becomes leftDevice, and its zone, source, device, account and mode steer the list source,
     * row labels, subtitle and isToggled.
     */
    private  ControllerState stereoSetup = new ControllerState();
    /**
     * Speaker already chosen for the left channel; null while this screen is used to pick the
     * first speaker, which changes navigation, MCU checks and row labels.
     */
    private DeviceGroup leftDevice;
    private SpeakerDialogs stereoHelper;
    /**
     * Resource ids read from the arguments in onAttach and applied to the header in bindHeader;
     * both stay 0 when no arguments are given.
     */
    private int illustrationTextRes;
    private int illustrationImageRes;
    private View headerView;

    /**
     * Broadcast when the first speaker is chosen; its extras use the same keys that onAttach reads
     * from the arguments.
     */
    private static final String STEREO_SELECT_DEVICE_MODE_SELECTED_ACTION = "com.solrovia.garrabex.speaker.ui.stereo.stereo_select_device_fragment";

    private static final String STEREO_SELECT_DEVICE_ILLUSTRATION_TEXT_FOR_DEVICE_EXTRA = "com.solrovia.garrabex.speaker.ui.stereo.stereo_illustration_text_for_device_intent_extra";
    private static final String STEREO_SELECT_DEVICE_ILLUSTRATION_IMAGE_FOR_DEVICE_EXTRA = "com.solrovia.garrabex.speaker.ui.stereo.stereo_illustration_image_for_device_intent_extra";

    private static final String GARRABEX_DEVICE_EXTRA = "com.solrovia.garrabex.speaker.ui.stereo.garrabex_device_intent_extra";
    private static final String GARRABEX_STEREO_SETUP_EXTRA = "com.solrovia.garrabex.speaker.ui.stereo.garrabex_stereo_setup_intent_extra";
    private static final String STEREO_NAME_LEFT_DEVICE_EXTRA = "com.solrovia.garrabex.speaker.ui.stereo.stereo_name_left_device_intent_extra";
    private static final String STEREO_NAME_RIGHT_DEVICE_EXTRA = "com.solrovia.garrabex.speaker.ui.stereo.stereo_name_right_device_intent_extra";

    /**
     * Two actions for the step after the second speaker is chosen; navigateToStereoSetup picks one
     * through isStereoCapable.
     */
    private static final String STEREO_SETUP_RIGHT_FRAGMENT_ACTION = "com.solrovia.garrabex.speaker.ui.stereo.stereo_choose_name_fragment";
    private static final String STEREO_SETUP_MUTE_FRAGMENT_ACTION = "com.solrovia.garrabex.speaker.ui.stereo.stereo_microphone_muted_fragment";

    /**
     * Action and argument of the broadcast that asks for the back stack to be popped to the entry
     * tagged MODULE_TAG.
     */
    private static final String POP_TO_TAG_ACTION = "com.solrovia.garrabex.spotify.pop_to_specified_tag";
    private static final String POP_TO_TAG_ARG = "com.solrovia.garrabex.spotify.pop_tag_arg";
    private static final String MODULE_TAG = "ModuleFragment";

    private static final String UPDATE_SOFTWARE_FRAGMENT = "com.solrovia.garrabex.speaker.ui.update.update_garrabex_device_software_fragment";
    private static final String UPDATE_AVAILABLE_FRAGMENT = "com.solrovia.garrabex.speaker.ui.update.update_available_fragment";

    private static final String SCREEN_KEY = "StereoSelectDeviceFragment";

    /**
     * Bundle keys for saveResultSet and restoreResultSet: four dialog-showing flags plus the
     * clicked device and the update state.
     */
    private static final String mandatory_update_dialog_showing = "mandatory_update_dialog_showing";
    private static final String device_different_dialog_showing = "device_different_dialog_showing";
    private static final String insufficient_device_dialog_showing = "insufficient_device_dialog_showing";
    private static final String device_in_use_by_other_user_dialog_showing = "device_in_use_by_other_user_dialog_showing";
    private static final String clicked_device = "clicked_device";
    private static final String update_dialog_requirement = "update_dialog_requirement";

    static {
        // Each SpeakerStatusResolver rule receives a true or false flag here; how a flag changes a
        // row is decided inside the resolver.
        ruleDefaults.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_AUX_SOLROVIA_RECEIVER_RULE, false);
        ruleDefaults.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_AUX_SOLROVIA_SPEAKER_RULE, true);
        ruleDefaults.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_MCU_UPDATE_RULE, false);
        ruleDefaults.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_CAPRICA_OPTIONAL_UPDATE_RULE, false);
        ruleDefaults.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_CAPRICA_MANDATORY_UPDATE_RULE, false);
        ruleDefaults.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_CAPRICA_NO_LONGER_SUPPORTED_RULE, false);
        ruleDefaults.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_SPOTIFY_RULE, false);
        ruleDefaults.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_BLUETOOTH_RULE, false);
        ruleDefaults.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_PAIRED_RULE, false);
        ruleDefaults.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_LINKED_RULE, false);
        ruleDefaults.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_LINE_IN_RULE, true);
        ruleDefaults.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_REAR_CHANNEL_RULE, true);
        ruleDefaults.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_TV_MULTIROOM_RULE, true);
        ruleDefaults.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_IN_UPDATE_RULE, false);
        ruleDefaults.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_EXTERNAL_SOURCE_RULE, false);
        ruleDefaults.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_NAME_BASED_RULE, true);
        ruleDefaults.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_STEREO_RULE, true);
        ruleDefaults.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_STEREO_MISSING_SPEAKER_RULE, true);
        ruleDefaults.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_DEFAULT_RULE, true);
    }

    /**
     * True only when all three hold: the device cannot pair or link in the active zone, its type
     * is SPEAKER, and the controller reports it unavailable. A speaker that is
     * AVAILABLE_TO_PAIR_OR_LINK therefore yields false whatever isUnavailable says.
     */
    private boolean isSpeakerUnavailable(DeviceGroup device) {
        return ((controller.getPairingAvailability(device, utils.getActiveZone()) != PairingAvailability.AVAILABLE_TO_PAIR_OR_LINK) &&
                (DeviceRole.SPEAKER == device.getDeviceType()) && (controller.isUnavailable(device)));
    }

    /**
     * Goes straight to navigateToStereoSetup when stereoSetup already has a source or the devices
     * are not different; because selectedDevicesAreDifferent returns false without a leftDevice,
     * the first pick always goes straight through. Only a differing second pick asks for
     * confirmation first.
     */
    private void handleDeviceSelection(DeviceGroup device) {
        if ((stereoSetup != null && stereoSetup.getSource() != null) || !selectedDevicesAreDifferent(device)) {
            navigateToStereoSetup(device);
        } else {
            showDeviceDifferentDialog(device);
        }
    }

    /**
     * With showUpdateButton true the dialog is the optional MCU update, and its listener dismisses
     * it and carries on with handleDeviceSelection; with false it is the required update, whose
     * listener only dismisses, so the selection ends there.
     */
    private void showDeviceDialog(DeviceGroup device, boolean showUpdateButton) {
        if (showUpdateButton) {
            currentDialog = utils.createMcuUpdateDialog(getThemedContext(), device, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    handleDeviceSelection(device);
                }
            }, StringResourceIds.mcu_update_optional_title, StringResourceIds.mcu_update_optional_message, StringResourceIds.mcu_update_dialog_negative);
            currentDialog.show();
        } else {
            currentDialog = utils.createMcuUpdateDialog(getThemedContext(), device, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }, StringResourceIds.update_required_title, StringResourceIds.mcu_update_required_message, StringResourceIds.mcu_update_dialog_negative);
            currentDialog.show();
        }
    }

    /**
     * Shows the settings dialog; confirming opens the external utility app, while cancelling does
     * nothing, so the selection ends without navigation.
     */
    private void startUtilityUpdate() {
        stereoHelper.showSettingsDialog(new SpeakerDialogs.DialogCallback() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onConfirm() {
                openPr5Utility();
            }
        });
    }

    /**
     * Maps BLUETOOTH and SPOTIFY to their own labels and every other source state to source_other;
     * the label is inserted into the device_in_use_by_source text.
     */
    private String getSourceLabel(DeviceGroup device) {
        final SourceState source = controller.getSourceState(device);
        switch (source) {
            case BLUETOOTH:
                return getString(StringResourceIds.source_bluetooth);
            case SPOTIFY:
                return getString(StringResourceIds.source_spotify);
            default:
                return getString(StringResourceIds.source_other);
        }
    }

    /**
     * On a second pick (stereoSetup and leftDevice both set) the broadcast carries both devices as
     * left and right extras; otherwise it carries the chosen device plus the header illustration
     * resources, under the same keys onAttach reads.
     */
    private void navigateToStereoSetup(final DeviceGroup device) {
        if ((stereoSetup != null) && (leftDevice != null)) {
            // Are both devices stereo capable?
            if (isStereoCapable(device)) {
                // Taken when both leftDevice and the new device report any pairing flag; the
                // microphone-muted step receives both devices.
                Intent intentSelectMode = new Intent();
                intentSelectMode.setAction(STEREO_SETUP_MUTE_FRAGMENT_ACTION);
                intentSelectMode.putExtra(STEREO_NAME_LEFT_DEVICE_EXTRA, leftDevice);
                intentSelectMode.putExtra(STEREO_NAME_RIGHT_DEVICE_EXTRA, device);
                getLocalBroadcastManager().sendBroadcast(intentSelectMode);
            } else {
                // Taken when either device reports no pairing flag; the choose-name step receives
                // both devices.
                Intent intentSelectMode = new Intent();
                leftDevice.isStereoReady();
                intentSelectMode.setAction(STEREO_SETUP_RIGHT_FRAGMENT_ACTION);
                intentSelectMode.putExtra(STEREO_NAME_LEFT_DEVICE_EXTRA, leftDevice);
                intentSelectMode.putExtra(STEREO_NAME_RIGHT_DEVICE_EXTRA, device);
                getLocalBroadcastManager().sendBroadcast(intentSelectMode);
            }
        } else {
            final Intent intentSelectDevice = new Intent();
            intentSelectDevice.setAction(STEREO_SELECT_DEVICE_MODE_SELECTED_ACTION);
            intentSelectDevice.putExtra(GARRABEX_DEVICE_EXTRA, device);
            intentSelectDevice.putExtra(STEREO_SELECT_DEVICE_ILLUSTRATION_TEXT_FOR_DEVICE_EXTRA, StringResourceIds.stereo_select_device_illustration_text);
            intentSelectDevice.putExtra(STEREO_SELECT_DEVICE_ILLUSTRATION_IMAGE_FOR_DEVICE_EXTRA, ResourceIds.stereo_illustration);
            getLocalBroadcastManager().sendBroadcast(intentSelectDevice);
        }
    }

    /**
     * Rebuilds all rows from getDummyItems and hands them to setItems2; called from WeakHandler on
     * every timer message and from isToggled after the source is cleared.
     */
    private void refreshDeviceList() {
        setItems2(getDummyItems());
    }

    /**
     * Clearing the field makes showInsufficientDeviceDialog build a fresh dialog the next time the
     * list is too short.
     */
    private void dismissInsufficientDialog() {
        if (insufficientDeviceDialog != null) {
            insufficientDeviceDialog.dismiss();
            insufficientDeviceDialog = null;
        }
    }

    /**
     * True for devices whose current source is Bluetooth or Spotify; those rows and taps report
     * the device as in use by that source.
     */
    private boolean isWirelessSourceDevice(DeviceGroup device) {
        final SourceState sourceState = controller.getSourceState(device);
        return sourceState == SourceState.BLUETOOTH || sourceState == SourceState.SPOTIFY;
    }

    /**
     * True when the source state is PAIRED or LINKED and utils finds no zone for the device (index
     * -1). A LINKED device at zone index 2 gives false.
     */
    private boolean isPairedOrLinkedUnavailable(DeviceGroup device) {
        final SourceState sourceState = controller.getSourceState(device);
        final boolean isPairedOrLinked = (sourceState == SourceState.PAIRED || sourceState == SourceState.LINKED);
        final int deviceZoneIndex = utils.getZoneIndexOf(device);
        return isPairedOrLinked && (deviceZoneIndex == -1);
    }

    /**
     * A ControllerException leaves result at false, so a failed query counts as not offline.
     */
    private boolean isOfflineDevice(DeviceGroup device) {
        boolean result = false;

        try {
            result = controller.isOffline(device);
        } catch (DeviceGroup.ControllerException e) {
        }

        final boolean isOfflineDevice = result;

        return isOfflineDevice;
    }

    private boolean isPairDevice(DeviceGroup device) {
        return device instanceof SpeakerLayout;
    }

    /**
     * As with isOfflineDevice, a ControllerException counts as not remote.
     */
    private boolean isRemoteDevice(DeviceGroup device) {
        boolean result = false;

        try {
            result = controller.isRemote(device);
        } catch (DeviceGroup.ControllerException e) {
        }

        final boolean isRemoteDevice = result;

        return isRemoteDevice;
    }

    /**
     * A ControllerException leaves result false, which is then negated, so a failed query counts
     * as not online, the opposite default to isOfflineDevice.
     */
    private boolean isNotOnline(DeviceGroup device) {
        boolean result = false;

        try {
            result = controller.isOnline(device);
        } catch (DeviceGroup.ControllerException e) {
        }

        final boolean isOnline = result;

        return !isOnline;
    }

    /**
     * Same pattern for a stereo pair: a ControllerException makes the pair count as not online.
     */
    private boolean isPairNotOnline(SpeakerLayout pair) {
        boolean result = false;

        try {
            result = controller.isPairOnline(pair);
        } catch (DeviceGroup.ControllerException e) {
        }

        final boolean isPairOnline = result;

        return !isPairOnline;
    }

    /**
     * Launches the external app named by this package string through ApplicationSingleton.
     */
    private void openPr5Utility() {
        ApplicationSingleton.launchExternalApp(getThemedContext(), "com.solrovia.pr5utility");
    }

    /**
     * Sends POP_TO_TAG_ACTION with MODULE_TAG; used by both the OK button and the back key of the
     * insufficient-device dialog.
     */
    private void popToModuleFragment() {
        Intent popToFragIntent = new Intent();
        popToFragIntent.setAction(POP_TO_TAG_ACTION);
        popToFragIntent.putExtra(POP_TO_TAG_ARG, MODULE_TAG);
        getLocalBroadcastManager().sendBroadcast(popToFragIntent);
    }

    /**
     * False whenever leftDevice is null; otherwise both devices must report any pairing flag.
     */
    private boolean isStereoCapable(DeviceGroup device) {
        return leftDevice != null && leftDevice.hasAnyPairingFlag() && device.hasAnyPairingFlag();
    }

    /**
     * Compares the first port strings of the two devices with contentEquals; with no leftDevice it
     * returns false. Two devices whose first ports are equal give false and go straight to setup.
     */
    private boolean selectedDevicesAreDifferent(DeviceGroup rightDevice) {
        if (leftDevice != null) {
            String leftHostId = leftDevice.getFirstPort();
            String rightHostId = rightDevice.getFirstPort();
            return !leftHostId.contentEquals(rightHostId);
        }

        return false;
    }

    /**
     * Stops the timer in case onDestroyView has not already done so.
     */
    @Override
    public void onDestroy() {
        if (refreshTimer != null) {
            refreshTimer.stopPolling();
            refreshTimer = null;
        }
        super.onDestroy();
    }

    @Override
    protected ApplicationSingleton.PaddingSide getCheckMode() {
        return ApplicationSingleton.PaddingSide.LEFT;
    }

    /**
     * A timer is created only when none exists; onDestroyView nulls it, so a fragment whose view
     * is rebuilt gets a fresh timer here. refreshHandler must already exist, which onAttach makes
     * sure of.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (refreshTimer == null) {
            refreshTimer = new PollingThread(refreshHandler, 2000L, "StereoSelectDeviceFragment Thread");
            refreshTimer.start();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

    /**
     * Checks run in a fixed order and the first match wins, so a device that is both offline and
     * busy gets only the offline toast. The payload is the DeviceGroup stored by getDummyItems.
     */
    @Override
    protected void onListItemClick(AdapterView l, View v, int position, long id, ListItemConfig item) {
        DeviceGroup selectedDevice = (DeviceGroup) item.getPayload();
        Context context = getThemedContext();

        // Not allowed to use select a 'left channel' speaker as 'right channel' speaker
        if ((this.leftDevice != null) && (selectedDevice.getPairedHostId().contentEquals(this.leftDevice.getPairedHostId()))) {
            Toast.makeText(context.getApplicationContext(), StringResourceIds.stereo_left_device_selected_toast, Toast.LENGTH_SHORT).show();
            return;
        }

        // Also rejects the device already held in stereoSetup, matched by paired host id.
        if ((stereoSetup != null) && (stereoSetup.getDevice() != null) && (selectedDevice.getPairedHostId().contentEquals(stereoSetup.getDevice().getPairedHostId()))) {
            Toast.makeText(context.getApplicationContext(), StringResourceIds.stereo_setup_device_selected_toast, Toast.LENGTH_SHORT).show();
            return;
        }

        // Read before the chain but used only after every availability check has passed.
        UpdateAvailability updateSession = updateManager.getUpdateSession(selectedDevice);
        boolean isSpeakerUnavailable = isSpeakerUnavailable(selectedDevice);
        if (isSpeakerUnavailable) {
            Toast.makeText(context.getApplicationContext(), StringResourceIds.speaker_unavailable, Toast.LENGTH_SHORT).show();
        } else if (!ApplicationSingleton.isNotDishDevice(selectedDevice)) {
            Toast.makeText(context.getApplicationContext(), StringResourceIds.device_not_supported, Toast.LENGTH_SHORT).show();
        } else if (utils.isDevicePlayingInZone(selectedDevice)) {
            Toast.makeText(context.getApplicationContext(), StringResourceIds.device_playing_in_zone, Toast.LENGTH_SHORT).show();
        } else if (isOfflineDevice(selectedDevice)) {
            // An offline device that is also not online gets the offline toast; one that is
            // offline yet still online gets the unavailable toast.
            if (isNotOnline(selectedDevice)) {
                Toast.makeText(getThemedContext(), StringResourceIds.device_offline, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getThemedContext(), StringResourceIds.device_unavailable, Toast.LENGTH_SHORT).show();
            }
        } else if (isRemoteDevice(selectedDevice)) {
            Toast.makeText(getThemedContext(), StringResourceIds.device_offline, Toast.LENGTH_SHORT).show();
        } else if (isPairDevice(selectedDevice)) {
            if (isPairNotOnline((SpeakerLayout) selectedDevice)) {
                Toast.makeText(getThemedContext(), StringResourceIds.stereo_pair_offline, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getThemedContext(), StringResourceIds.device_unavailable, Toast.LENGTH_SHORT).show();
            }

        } else if (isWirelessSourceDevice(selectedDevice)) {
            final String sourceLabel = getString(StringResourceIds.device_in_use_by_source, getSourceLabel(selectedDevice));
            Toast.makeText(getThemedContext(), sourceLabel, Toast.LENGTH_SHORT).show();
        } else if (selectedDevice.hasAnySOrB()) {
            Toast.makeText(getThemedContext(), StringResourceIds.device_busy, Toast.LENGTH_SHORT).show();
        } else if (updateSession == UpdateAvailability.MANDATORY_UPDATE || updateSession == UpdateAvailability.NO_LONGER_SUPPORTED || updateSession == UpdateAvailability.RECOVERY_UPDATE) {
            showUpdateRequiredDialog(updateSession);
        } else if (updateSession == UpdateAvailability.NO_LONGER_SUPPORTED_UPDATEABLE_PR5_UTILITY) {
            startUtilityUpdate();
        } else {
            // The in-use dialog takes over; its positive button removes the device and only then
            // continues with handleDeviceSelection.
            if (isPairedOrLinkedUnavailable(selectedDevice)) {
                showDeviceInUseDialog(selectedDevice);
                return;
            }
            // For the first pick, a device with hasNoRestrictedDevice gets the optional MCU check,
            // and any other device gets needsMcuUpdateWithCheck, whose dialog blocks selection;
            // for the second pick only the optional check applies.
            if (leftDevice == null) {
                if (selectedDevice.hasNoRestrictedDevice()) {
                    if (utils.needsMcuUpdate(selectedDevice)) {
                        showDeviceDialog(selectedDevice, true);
                    } else {
                        handleDeviceSelection(selectedDevice);
                    }
                } else {
                    if (utils.needsMcuUpdateWithCheck(selectedDevice, true)) {
                        showDeviceDialog(selectedDevice, false);
                    } else {
                        handleDeviceSelection(selectedDevice);
                    }
                }
            } else {
                if (utils.needsMcuUpdate(selectedDevice)) {
                    showDeviceDialog(selectedDevice, true);
                } else {
                    handleDeviceSelection(selectedDevice);
                }
            }
        }
    }


    /**
     * Plays an audio cue on the device in a background task when the controller allows it; returns
     * true whether or not a cue was played.
     */
    @Override
    protected boolean onItemPreview(ListItemConfig item, int position) {
        final DeviceGroup previewDevice = (DeviceGroup) item.getPayload();
        if (previewDevice != null && controller.canPlayAudioCue(previewDevice)) {
            new AudioCueTask("StereoSelectDeviceFragment", controller).execute(previewDevice);
        }
        return true;
    }

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.stereo_select_device_theme;
    }

    @Override
    protected String getDataKey() {
        return SCREEN_KEY;
    }

    /**
     * rowRenderer and stereoHelper are created before the list exists because row building and the
     * utility dialog use them; the header is added as not selectable, and bindHeader relies on the
     * resource ids set in onAttach.
     */
    @Override
    protected View createContentView(Context context, ViewGroup container, Bundle savedInstanceState) {
        rowRenderer = new SpeakerStatusResolver(context);
        stereoHelper = new SpeakerDialogs(getThemedContext());
        View contentView = super.createContentView(context, container, savedInstanceState);
        ListView listView = getListView();
        listView.setDivider(null);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        headerView = inflater.inflate(ResourceIdsSetOne.stereo_select_device_header, null);
        listView.addHeaderView(headerView, null, false);
        bindHeader(headerView);
        return contentView;
    }

    /**
     * At most one dialog is reopened, in the order update, different device, insufficient devices,
     * in use; flags that were never saved read as false. updateRequirement and clickedDevice are
     * restored first because the dialogs read them.
     */
    @Override
    protected void restoreResultSet(Bundle savedInstanceState, String key) {
        super.restoreResultSet(savedInstanceState, key);
        final boolean showingUpdateRequired = savedInstanceState.getBoolean(mandatory_update_dialog_showing, false);
        final boolean showingDeviceDifferent = savedInstanceState.getBoolean(device_different_dialog_showing, false);
        final boolean showingInsufficientDevice = savedInstanceState.getBoolean(insufficient_device_dialog_showing, false);
        final boolean showingInUseDevice = savedInstanceState.getBoolean(device_in_use_by_other_user_dialog_showing, false);

        this.updateRequirement = (UpdateAvailability) savedInstanceState.getSerializable(update_dialog_requirement);
        this.clickedDevice = (DeviceGroup) savedInstanceState.getSerializable(clicked_device);

        if (showingUpdateRequired) {
            showUpdateRequiredDialog(this.updateRequirement);
        } else if (showingDeviceDifferent) {
            showDeviceDifferentDialog(this.clickedDevice);
        } else if (showingInsufficientDevice) {
            showInsufficientDeviceDialog();
        } else if (showingInUseDevice) {
            showDeviceInUseDialog(this.clickedDevice);
        }
    }

    /**
     * A showing flag is written only when its dialog object exists, while the update state and
     * clicked device are always written, possibly as null.
     */
    @Override
    protected void saveResultSet(Bundle savedInstanceState, String key) {
        if (updateDialog != null) {
            savedInstanceState.putBoolean(mandatory_update_dialog_showing, updateDialog.isShowing());
        }

        if (differentDeviceDialog != null) {
            savedInstanceState.putBoolean(device_different_dialog_showing, differentDeviceDialog.isShowing());
        }

        if (insufficientDeviceDialog != null) {
            savedInstanceState.putBoolean(insufficient_device_dialog_showing, insufficientDeviceDialog.isShowing());
        }

        if (inUseDeviceDialog != null) {
            savedInstanceState.putBoolean(device_in_use_by_other_user_dialog_showing, inUseDeviceDialog.isShowing());
        }

        savedInstanceState.putSerializable(update_dialog_requirement, updateRequirement);
        savedInstanceState.putSerializable(clicked_device, clickedDevice);
        super.saveResultSet(savedInstanceState, key);
    }

    /**
     * Without both a zone and a source in stereoSetup, the devices of the active zone are listed
     * in alphabetical order; otherwise the controller's grouped devices are used. Only non-null
     * SINGLE_DEVICE entries that are not SpeakerLayout become rows.
     */
    @Override
    protected List getDummyItems() {
        final List<ListItemConfig> items = new ArrayList<>();

        List<DeviceGroup> allDevices = null;
        if (stereoSetup == null || (stereoSetup != null && (stereoSetup.getZone() == null || stereoSetup.getSource() == null))) {
            allDevices = controller.getSortedDevices(utils.getActiveZone(), SortOrder.ALPHABETICAL);
        } else {
            allDevices = controller.getGroupedDevices();
        }

        if (allDevices != null) {
            final Context context = getThemedContext();
            int unavailableCount = 0;

            for (final DeviceGroup device : allDevices) {
                if (device != null && (device.getMode() == DeviceGroup.GroupMode.SINGLE_DEVICE) && !(device instanceof SpeakerLayout)) {
                    final ListItemConfig item = new ListItemConfig(ListItemType.SETTINGS_LIST_ITEM_ICON_TEXT_SUBTEXT_AUDIO_CUE);
                    String key = null;
                    Drawable icon = null;
                    boolean clickable = false;

                    // Not allowed to use select a 'left channel' speaker as 'right channel' speaker
                    if ((leftDevice != null) && (leftDevice.getPairedHostId().contentEquals(device.getPairedHostId()))) {
                        key = getString(StringResourceIds.stereo_left_speaker_subtitle);
                        item.setKeyColor(false, ContextCompat.getColor(context, android.R.color.black));
                        clickable = true;
                    } else if (stereoSetup != null && stereoSetup.getDevice() != null && stereoSetup.getMode() == 2 && stereoSetup.getDevice().getPairedHostId().contentEquals(device.getPairedHostId())) {
                        key = getString(StringResourceIds.stereo_bonded_speaker_subtitle);
                        item.setKeyColor(false, ContextCompat.getColor(context, android.R.color.black));
                        clickable = true;
                    } else if (!ApplicationSingleton.isNotDishDevice(device)) {
                        key = getString(StringResourceIds.device_not_supported);
                        clickable = true;
                    } else if (utils.isDevicePlayingInZone(device)) {
                        key = getString(StringResourceIds.device_playing_in_zone_subtitle);
                        clickable = true;
                    } else if (isOfflineDevice(device) && isNotOnline(device)) {
                        key = getString(StringResourceIds.device_offline);
                        item.setKeyColor(false, ContextCompat.getColor(context, android.R.color.black));
                        clickable = true;
                    } else if (isRemoteDevice(device)) {
                        key = getString(StringResourceIds.device_offline);
                        item.setKeyColor(false, ContextCompat.getColor(context, android.R.color.black));
                        clickable = true;
                    } else if (device.hasAnySOrB()) {
                        key = getString(StringResourceIds.device_busy_subtitle);
                        clickable = true;
                    } else if (isPairDevice(device) && isPairNotOnline((SpeakerLayout) device)) {
                        key = getString(StringResourceIds.stereo_pair_offline);
                        item.setKeyColor(false, ContextCompat.getColor(context, android.R.color.black));
                        clickable = true;
                    } else if (isWirelessSourceDevice(device)) {
                        key = getString(StringResourceIds.device_in_use_by_source, getSourceLabel(device));
                        clickable = true;
                    } else if (isPairedOrLinkedUnavailable(device)) {
                        key = getString(StringResourceIds.device_in_use_by_other_user_subtitle);
                        clickable = false;
                    } else {
                        // Cycles through speakerTypeIdsView by taking unavailableCount modulo its
                        // size; with 3 ids and a count of 4 the index is 1. The count rises only
                        // for rows where the resolver sets showIcon.
                        final int imageType = SpeakerStatusResolver.speakerTypeIdsView.get(unavailableCount % SpeakerStatusResolver.speakerTypeIdsView.size());
                        final AtomicBoolean showIcon = new AtomicBoolean(false);
                        final AtomicBoolean updateNeeded = new AtomicBoolean(false);
                        final StringBuilder ps = new StringBuilder();
                        final AtomicBoolean enabled = new AtomicBoolean(false);
                        final AtomicBoolean needsUpdatePopup = new AtomicBoolean(false);
                        // The resolver returns the icon and reports through its out-parameters:
                        // whether an icon counts, whether an update text was written into ps,
                        // whether the row is enabled, and whether it needs the update popup.
                        final Drawable d = rowRenderer.getDrawableWithRules(device, imageType, showIcon, updateNeeded, ps, enabled, needsUpdatePopup, ruleDefaults);

                        if (d != null) {
                            icon = d;
                            if (showIcon.get()) {
                                unavailableCount++;
                            }

                            int titleColor;

                            // Enabled rows use dark red when the update popup is needed and black
                            // otherwise; disabled rows pass -666 together with a true first
                            // argument.
                            if (enabled.get()) {
                                if (needsUpdatePopup.get()) {
                                    titleColor = ContextCompat.getColor(context, android.R.color.holo_red_dark);
                                } else {
                                    titleColor = ContextCompat.getColor(context, android.R.color.black);
                                }
                            } else {
                                titleColor = -666;
                            }
                            item.setKeyColor(!enabled.get(), titleColor);

                            // The resolver's text becomes the subtitle only when it reported that
                            // an update is needed.
                            if (updateNeeded.get()) {
                                key = ps.toString();
                            }

                            // Without a leftDevice, a device lacking hasNoRestrictedDevice that
                            // fails needsMcuUpdateWithCheck gets the required-update label and
                            // icon and stays clickable; an unrestricted device needing an MCU
                            // update gets the update-available label and is not clickable. With a
                            // leftDevice only the second rule applies.
                            if (this.leftDevice == null) {
                                if (!device.hasNoRestrictedDevice()) {
                                    if (utils.needsMcuUpdateWithCheck(device, true)) {
                                        key = getString(StringResourceIds.update_required_title);
                                        icon = ResourcesCompat.getDrawable(getResources(), ResourceIds.ic_update_required, getThemedContext().getTheme());
                                        clickable = true;
                                    }
                                } else if (utils.needsMcuUpdate(device)) {
                                    key = getString(StringResourceIds.mcu_update_available_subtitle);
                                    icon = ResourcesCompat.getDrawable(getResources(), ResourceIds.ic_update_required, getThemedContext().getTheme());
                                    clickable = false;
                                }
                            } else if (utils.needsMcuUpdate(device)) {
                                key = getString(StringResourceIds.mcu_update_available_subtitle);
                                icon = ResourcesCompat.getDrawable(getResources(), ResourceIds.ic_update_required, getThemedContext().getTheme());
                                clickable = false;
                            }
                        }
                    }

                    // Shared row setup: key may still be null, clickable and focusable always
                    // match, and the device is stored as the payload for onListItemClick and
                    // onItemPreview.
                    item.setTitle(device.getSelectedName());
                    item.setKey(key);
                    item.setHidden(true);
                    item.setClickable(clickable);
                    item.setFocusable(clickable);
                    item.setPayload(device);
                    // Rows whose clickable flag is false get the disabled tint; rows with no icon
                    // fall back to ic_speaker before tinting.
                    int tintColor = (!item.isClickable()) ? StringIds.disabled_icon_tint : StringIds.enabled_icon_tint;
                    final Drawable drawable = (icon == null) ? ResourcesCompat.getDrawable(getResources(), ResourceIds.ic_speaker, getThemedContext().getTheme()) : icon;
                    item.setIcon(SpeakerViewUtils.tintDrawable(drawable, ContextCompat.getColor(getThemedContext(), tintColor)));
                    items.add(item);
                }
            }
        }

        // Zero or one row means no pair can be formed, so the non-cancelable dialog is shown;
        // since this runs on every refresh, the dialog opens or closes as devices appear or
        // disappear.
        if (items.size() <= 1) {
            showInsufficientDeviceDialog();
        } else {
            dismissInsufficientDialog();
        }

        return items;
    }

    /**
     * Each call undoes one level of setup: a set account clears the account and any device,
     * otherwise a set device clears the device and resets mode to 0, otherwise a set source is
     * cleared and the list is rebuilt. It always returns true.
     */
    @Override
    public boolean isToggled() {
        if (this.stereoSetup != null) {
            if (this.stereoSetup.getAccount() != null) {
                this.stereoSetup.setAccount(null);
                if (this.stereoSetup.getDevice() != null) {
                    this.stereoSetup.setDevice(null);
                }
            } else if (this.stereoSetup.getDevice() != null) {
                this.stereoSetup.setDevice(null);
                this.stereoSetup.setMode(0);
            } else if (this.stereoSetup.getSource() != null) {
                this.stereoSetup.setSource(null);
                refreshDeviceList();
            }
        }
        return true;
    }

    /**
     * The timer is stopped first so no refresh runs after the view is gone; the four tracked
     * dialogs are then dismissed and nulled, so later calls build new ones.
     */
    @Override
    public void onDestroyView() {
        if (refreshTimer != null) {
            refreshTimer.stopPolling();
            refreshTimer = null;
        }

        if (updateDialog != null) {
            updateDialog.dismiss();
            updateDialog = null;
        }

        if (differentDeviceDialog != null) {
            differentDeviceDialog.dismiss();
            differentDeviceDialog = null;
        }

        if (insufficientDeviceDialog != null) {
            insufficientDeviceDialog.dismiss();
            insufficientDeviceDialog = null;
        }

        if (inUseDeviceDialog != null) {
            inUseDeviceDialog.dismiss();
            inUseDeviceDialog = null;
        }

        super.onDestroyView();
    }

    /**
     * Only with a zone, a source and a non-zero mode does the subtitle combine the prefix with the
     * mode text, giving "prefix + mode one text" for mode 1 and the other-mode text for any other
     * value.
     */
    @Override
    protected CharSequence getSubtitle() {
        if (stereoSetup != null && stereoSetup.getZone() != null && stereoSetup.getSource() != null && stereoSetup.getMode() != 0) {
            if (stereoSetup.getMode() == 1) {
                return getString(StringResourceIds.stereo_subtitle_prefix) + " + " + getString(StringResourceIds.stereo_subtitle_mode_one);
            } else {
                return getString(StringResourceIds.stereo_subtitle_prefix) + " + " + getString(StringResourceIds.stereo_subtitle_other_mode);
            }
        }
        return getString(StringResourceIds.stereo_select_device_subtitle);
    }


    @Override
    protected int getTitleColor() {
        return StringIds.title_color;
    }

    /**
     * Fetches the shared controller, update manager and utils, and creates the refresh handler.
     * leftDevice is reset; it is then set from the device argument, but a stereo setup argument
     * replaces stereoSetup and its zone overrides leftDevice, which may leave it null.
     */
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        controller = GarraBexController.getInstance();
        updateManager = UpdateManager.getInstance();
        utils = ApplicationSingleton.getInstance();
        refreshHandler = new StereoSelectDeviceFragment.WeakHandler(this);
        leftDevice = null;
        Bundle args = this.getArguments();
        if (args != null) {
            if (args.getSerializable(GARRABEX_DEVICE_EXTRA) != null) {
                leftDevice = (DeviceGroup) args.getSerializable(GARRABEX_DEVICE_EXTRA);
            }
            if (args.getSerializable(GARRABEX_STEREO_SETUP_EXTRA) != null) {
                stereoSetup =  (ControllerState) args.getSerializable(GARRABEX_STEREO_SETUP_EXTRA);
                leftDevice = stereoSetup.getZone();
            }
            // Missing ints read as 0 from the Bundle.
            illustrationTextRes = args.getInt(STEREO_SELECT_DEVICE_ILLUSTRATION_TEXT_FOR_DEVICE_EXTRA);
            illustrationImageRes = args.getInt(STEREO_SELECT_DEVICE_ILLUSTRATION_IMAGE_FOR_DEVICE_EXTRA);

        }
    }

    /**
     * Every message, whatever its content, triggers a list refresh; the weak reference keeps
     * queued messages from holding the fragment in memory.
     */
    private static class WeakHandler extends Handler {

        private final WeakReference<StereoSelectDeviceFragment> myWeakReference;

        private WeakHandler(StereoSelectDeviceFragment fragment) {
            myWeakReference = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            StereoSelectDeviceFragment fragment = myWeakReference.get();
            if (fragment != null) {
                fragment.refreshDeviceList();
            }
        }
    }

    /**
     * Shows the illustration image and text whose resource ids onAttach read from the arguments.
     */
    private void bindHeader(View headerView) {
        ImageView illustrationImage = (ImageView) headerView.findViewById(ViewIds.illustration_image);
        illustrationImage.setImageResource(illustrationImageRes);

        TextView illustrationText = (TextView) headerView.findViewById(ViewIds.illustration_text);
        illustrationText.setText(getString(illustrationTextRes));
    }

    /**
     * Records the device for state saving. A first press of the search key is swallowed. The
     * negative button does nothing; the positive button asks the controller to remove the device,
     * ignoring a ControllerException, and then continues selection, which may still open the
     * different-device dialog.
     */
    private void showDeviceInUseDialog(final DeviceGroup device) {
        clickedDevice = device;

        final AlertDialog.Builder inUseDialogBuilder = DialogHelper.createDialogBuilder(getThemedContext());
        inUseDialogBuilder.setTitle(getString(StringResourceIds.device_in_use_title, clickedDevice.getSelectedName()));
        inUseDialogBuilder.setMessage(getString(StringResourceIds.device_in_use_message, clickedDevice.getSelectedName()));
        inUseDialogBuilder.setCancelable(true);
        inUseDialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0)) {
                    return true;
                }
                return false;
            }
        });
        inUseDialogBuilder.setNegativeButton(StringResourceIds.device_in_use_negative, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
            }
        });

        inUseDialogBuilder.setPositiveButton(StringResourceIds.device_in_use_positive, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                try {
                    controller.removeDevice(clickedDevice);
                } catch (DeviceGroup.ControllerException e) {
                }
                handleDeviceSelection(device);
            }
        });
        inUseDeviceDialog = inUseDialogBuilder.create();
        inUseDeviceDialog.show();
    }

    /**
     * The positive button calls navigateToStereoSetup directly, so the difference check is not
     * repeated; cancel ends the selection.
     */
    private void showDeviceDifferentDialog(final DeviceGroup device) {
        clickedDevice = device;

        final AlertDialog.Builder differentDeviceDialogBuilder = DialogHelper.createDialogBuilder(getThemedContext());
        differentDeviceDialogBuilder.setTitle(StringResourceIds.different_devices_title);
        differentDeviceDialogBuilder.setMessage(StringResourceIds.different_devices_message);
        differentDeviceDialogBuilder.setCancelable(true);
        differentDeviceDialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0)) {
                    return true;
                }
                return false;
            }
        });
        differentDeviceDialogBuilder.setPositiveButton(StringResourceIds.different_devices_positive, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                navigateToStereoSetup(device);
            }
        });

        differentDeviceDialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
            }
        });
        differentDeviceDialog = differentDeviceDialogBuilder.create();
        differentDeviceDialog.show();
    }

    /**
     * Built once and reused until dismissInsufficientDialog or onDestroyView clears it, and shown
     * only when not already showing, so repeated refreshes never stack copies. It cannot be
     * cancelled; a first back-key press and the OK button both pop to the module fragment.
     */
    private void showInsufficientDeviceDialog() {
        if (insufficientDeviceDialog == null) {
            final AlertDialog.Builder insufficientDialogBuilder = DialogHelper.createDialogBuilder(getThemedContext());
            insufficientDialogBuilder.setTitle(getString(StringResourceIds.insufficient_devices_title));
            insufficientDialogBuilder.setMessage(getString(StringResourceIds.insufficient_devices_message));
            insufficientDialogBuilder.setCancelable(false);
            insufficientDialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0)) {
                        return true;
                    } else if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
                        popToModuleFragment();
                    }
                    return false;
                }
            });
            insufficientDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int id) {
                    popToModuleFragment();
                }
            });
            insufficientDeviceDialog = insufficientDialogBuilder.create();
        }
        if (!insufficientDeviceDialog.isShowing()) {
            insufficientDeviceDialog.show();
        }
    }

    /**
     * The positive button is added only for states other than NO_LONGER_SUPPORTED and
     * NO_LONGER_SUPPORTED_UPDATEABLE_PR5_UTILITY, so a device no longer supported gets only
     * cancel. When pressed, a disconnected controller pops to the module fragment, a running
     * update opens the update-available screen, and otherwise the software update screen opens.
     */
    private void showUpdateRequiredDialog(UpdateAvailability updateRequired) {

        this.updateRequirement = updateRequired;

        final AlertDialog.Builder updateDialogBuilder = DialogHelper.createDialogBuilder(getThemedContext());

        updateDialogBuilder.setIcon(ResourceIds.ic_update_dialog);

        updateDialogBuilder.setTitle(StringResourceIds.update_required_title);
        updateDialogBuilder.setMessage(StringResourceIds.update_required_message);
        updateDialogBuilder.setCancelable(true);
        updateDialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0)) {
                    return true;
                }
                return false;
            }
        });

        if ((updateRequired != UpdateAvailability.NO_LONGER_SUPPORTED) && (updateRequired != UpdateAvailability.NO_LONGER_SUPPORTED_UPDATEABLE_PR5_UTILITY)) {
            updateDialogBuilder.setPositiveButton(StringResourceIds.update_required_positive, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int id) {
                    if (!controller.isConnected()) {
                        Intent popToFragIntent = new Intent();
                        popToFragIntent.setAction(POP_TO_TAG_ACTION);
                        popToFragIntent.putExtra(POP_TO_TAG_ARG, MODULE_TAG);

                        getLocalBroadcastManager().sendBroadcast(popToFragIntent);
                    } else if (updateManager.isUpdateRunning()) {
                        Intent fragClick = new Intent();
                        fragClick.setAction(UPDATE_AVAILABLE_FRAGMENT);
                        getLocalBroadcastManager().sendBroadcast(fragClick);
                    } else {
                        Intent fragClick = new Intent();
                        fragClick.setAction(UPDATE_SOFTWARE_FRAGMENT);
                        getLocalBroadcastManager().sendBroadcast(fragClick);
                    }
                }
            });
        }

        updateDialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
            }
        });
        updateDialog = updateDialogBuilder.create();

        updateDialog.show();
    }

}
