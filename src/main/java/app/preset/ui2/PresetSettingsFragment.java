package app.preset.ui2;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;

import app.devices.DeviceUtils;
import app.preset2.Preset;
import app.ui.BaseListFragment;
import app.ui.ItemLayoutType;
import app.ui.RecyclerListItemConfig;
import app.ui.RecyclerListFragment;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.ApplicationSingleton.MusicServiceType;
import com.solrovia.garrabex.BrandConstants;
import com.solrovia.garrabex.DialogHelper;
import com.solrovia.garrabex.DimenIds;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringIds;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.appwidget.first.FirstGarraBexAppWidgetProvider;
import com.solrovia.garrabex.preset.PresetFactory;
import com.solrovia.garrabex.sdk.controller.Brand;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.RepeatMode;
import com.solrovia.garrabex.sdk.player.MediaSource;

import java.util.ArrayList;
import java.util.List;

import playback.PlaybackUtils;
import app.source.factory.SourceFactory;
import viewmodel.ItemActionsViewModel;
import account.AccountUtils;
import app.zone.control.ZoneMenuEntry;

/**
 * Fragment showing the settings of a preset.
 */
public class PresetSettingsFragment extends BaseListFragment {

    /**
     * Bundle key to store and retrieve preset.
     */
    private static final String KEY_PRESET = "preset";

    /**
     * Bundle key to store and retrieve widget status.
     */
    private static final String KEY_WIDGET = "widget";

    /**
     * Bundle key to store and retrieve delete dialog status.
     */
    private static final String KEY_DELETE_DIALOG = "delete_dialog";

    /**
     * Bundle key to store and retrieve critical listening select only one dialog status.
     */
    private static final String KEY_CRITICAL_LISTEN_SELECT_ONE_DIALOG = "critical_listening_select_only_one_dialog";

    /**
     * Bundle key to store and retrieve transfer unsupported dialog status.
     */
    private static final String KEY_TRANSFER_UNSUPPORTED_DIALOG = "transfer_unsupported_dialog";

    /**
     * Bundle key to store and retrieve transfer unsupported dialog title.
     */
    private static final String KEY_TRANSFER_UNSUPPORTED_DIALOG_TITLE = "transfer_unsupported_dialog_title";

    /**
     * Bundle key to store and retrieve transfer unsupported dialog message.
     */
    private static final String KEY_TRANSFER_UNSUPPORTED_DIALOG_MESSAGE = "transfer_unsupported_dialog_message";

    /**
     * Bundle key to store and retrieve send unsupported dialog status.
     */
    private static final String KEY_SEND_UNSUPPORTED_DIALOG = "send_preset_to_device_unsupported_dialog";

    /**
     * Bundle key to store and retrieve send unsupported dialog title.
     */
    private static final String KEY_SEND_UNSUPPORTED_DIALOG_TITLE = "send_preset_to_device_unsupported_dialog_title";

    /**
     * Bundle key to store and retrieve send unsupported dialog message.
     */
    private static final String KEY_SEND_UNSUPPORTED_DIALOG_MESSAGE = "send_preset_to_device_unsupported_dialog_message";

    /**
     * Bundle key to store and retrieve switch transfer to speaker dialog status.
     */
    private static final String KEY_SWITCH_ON_TRANSFER_DIALOG = "switch_on_transfer_to_speaker_dialog";

    /**
     * Bundle key to store and retrieve the pop tag.
     */
    private static final String KEY_POP_TAG = "pop_tag";

    /**
     * Tracks the preset to show settings.
     */
    private Preset preset;

    /**
     * Tracks whether or not this fragment was opened from the widget.
     */
    private boolean widget;

    /**
     * Tracks the tag of the fragment to pop back to after deleting from the widget.
     */
    private String popTag;

    /**
     * Tracks the delete dialog.
     */
    private AlertDialog deleteDialog;

    /**
     * Tracks the critical listening select only one dialog.
     */
    private AlertDialog criticalListeningDialog;

    /**
     * Tracks the transfer to speaker not supported dialog.
     */
    private AlertDialog transferUnsupportedDialog;

    /**
     * Tracks the transfer unsupported dialog title.
     */
    private String transferUnsupportedTitle;

    /**
     * Tracks the transfer unsupported dialog message.
     */
    private String transferUnsupportedMessage;

    /**
     * Tracks the send preset to a device not supported dialog.
     */
    private AlertDialog sendUnsupportedDialog;

    /**
     * Tracks the send unsupported dialog title.
     */
    private String sendUnsupportedTitle;

    /**
     * Tracks the send unsupported dialog message.
     */
    private String sendUnsupportedMessage;

    /**
     * Tracks the switch on transfer to speaker dialog.
     */
    private AlertDialog switchOnTransferDialog;

    /**
     * Helper method to clear any volume override.
     */
    private void clearVolumeOverride() {
        // The stored list is copied before changing it, so the preset's own list is not modified
        // in place. Its size is kept and every entry becomes false; for example [true, false,
        // true] becomes [false, false, false]. An empty list stays empty.
        List<Boolean> deviceVolumeOverrideEnabled = new ArrayList<>(preset.getDeviceVolumeOverrideEnabled());
        for (int i = 0; i < deviceVolumeOverrideEnabled.size(); i++) {
            deviceVolumeOverrideEnabled.set(i, false);
        }
        preset.setDeviceVolumeOverrideEnabled(deviceVolumeOverrideEnabled);
        ((ItemActionsViewModel) viewModel).removePreset(preset);
    }

    /**
     * Helper method to populate the list of items for this fragment.
     *
     * @param items The list of items for this fragment.
     */
    private void populateItems(List<RecyclerListItemConfig> items) {
        // Each item name used in this method is the key that onItemClicked and
        // onItemCheckedChanged switch on. Renaming one here without renaming it there leaves that
        // row unhandled.
        RecyclerListItemConfig presetItem = new RecyclerListItemConfig(ItemLayoutType.PRESET_LIST_ITEM_ART_ART2_TEXT_SUBTEXT, "preset_item");
        presetItem.setIconUrl(preset.getPresetArtUrl());
        presetItem.setTitle(preset.getPresetName());
        presetItem.setSubtitle("");
        // The service is null when the source description maps to no known service. The default
        // source menu is then kept and no secondary title is set.
        MusicServiceType service = ApplicationSingleton.getServiceForSource(
                MediaSource.fromDisplayName(preset.getAudioContentSourceDescription()));
        int menuResId = ResourceIds.defaultSourceMenu;
        if (service != null) {
            ZoneMenuEntry sourceInfo = ApplicationSingleton.getInstance().getServiceInfo(service);
            menuResId = sourceInfo.getTitleRes();
            presetItem.setSecondaryTitle(sourceInfo.getTitle());
        }
        presetItem.setMenuResId(menuResId);
        items.add(presetItem);
        RecyclerListItemConfig speakersItem = new RecyclerListItemConfig(ItemLayoutType.LIST_ITEM_TEXT_SUBTEXT, "speakers_item");
        List<DeviceGroup> presetDevices = PresetFactory.getPresetDevices(preset);
        // The plural title is used only for more than one device. Zero or one device gets the
        // singular title.
        if (presetDevices.size() > 1) {
            speakersItem.setTitle(getText(StringResourceIds.speakersTitle));
        } else {
            speakersItem.setTitle(getText(StringResourceIds.speakerTitle));
        }
        // Device names are joined with ", ", so devices A, B and C give "A, B, C". No devices
        // gives an empty subtitle.
        StringBuilder deviceNames = new StringBuilder();
        if (presetDevices.size() > 0) {
            deviceNames.append(presetDevices.get(0).getSelectedName());
            for (int i = 1; i < presetDevices.size(); i++) {
                deviceNames.append(", ");
                deviceNames.append(presetDevices.get(i).getSelectedName());
            }
        }
        speakersItem.setSubtitle(deviceNames.toString());
        items.add(speakersItem);
        if (preset.isShuffleAvailable()) {
            RecyclerListItemConfig shuffleItem = new RecyclerListItemConfig(ItemLayoutType.LIST_ITEM_TEXT_SWITCH, "shuffle_item");
            shuffleItem.setTitle(getText(StringResourceIds.shuffleTitle));
            shuffleItem.setSelected(preset.isShuffleEnabled());
            items.add(shuffleItem);
        }
        if (preset.isRepeatModeAvailable()) {
            CharSequence repeatString;
            RepeatMode repeatMode = preset.getRepeatModeEnum();
            // Any mode other than REPEAT_ONE or REPEAT_ALL is shown with the "off" text.
            switch (repeatMode) {
                case REPEAT_ONE:
                    repeatString = getText(StringResourceIds.repeatOne);
                    break;
                case REPEAT_ALL:
                    repeatString = getText(StringResourceIds.repeatAll);
                    break;
                default:
                    repeatString = getText(StringResourceIds.repeatOff);
                    break;
            }
            RecyclerListItemConfig repeatModeItem = new RecyclerListItemConfig(ItemLayoutType.LIST_ITEM_TEXT_SUBTEXT, "repeat_item");
            repeatModeItem.setTitle(repeatString);
            repeatModeItem.setCheckable(true);
            items.add(repeatModeItem);
        }
        RecyclerListItemConfig transferItem = new RecyclerListItemConfig(ItemLayoutType.LIST_ITEM_TEXT_SUBTEXT_SWITCH, "transfer_to_speaker_item");
        transferItem.setTitle(getText(StringResourceIds.transferToSpeakerTitle));
        transferItem.setSubtitle(getText(StringResourceIds.transferToSpeakerSubtitle));
        // The switch shows the stored transfer flag only when both the speaker version and the
        // source allow transfer. Otherwise it is left unselected and the play icon is shown
        // instead.
        if (canTransferToSpeaker()) {
            transferItem.setSelected(preset.isTransferToSpeakerEnabled());
        } else {
            transferItem.setShowPlayIcon(true);
        }
        items.add(transferItem);
        RecyclerListItemConfig volumeOverrideItem = new RecyclerListItemConfig(ItemLayoutType.LIST_ITEM_TEXT_SUBTEXT_SWITCH, "volume_override_item");
        volumeOverrideItem.setTitle(getText(StringResourceIds.volumeOverrideTitle));
        volumeOverrideItem.setSubtitle(getText(StringResourceIds.volumeOverrideSubtitle));
        volumeOverrideItem.setSelected(isVolumeOverrideOn());
        items.add(volumeOverrideItem);
        RecyclerListItemConfig criticalListeningItem = new RecyclerListItemConfig(ItemLayoutType.LIST_ITEM_TEXT_SUBTEXT_SWITCH, "critical_listening_mode_item");
        criticalListeningItem.setTitle(getText(StringResourceIds.criticalListeningTitle));
        criticalListeningItem.setSubtitle(getText(StringResourceIds.criticalListeningSubtitle));
        // The stored critical listening flag is shown only when the preset has exactly one device
        // id. With zero or several ids the play icon is shown instead.
        if (hasSingleSpeaker()) {
            criticalListeningItem.setSelected(preset.isCriticalListeningEnabled());
        } else {
            criticalListeningItem.setShowPlayIcon(true);
        }
        items.add(criticalListeningItem);
        // The send row is added only when DeviceUtils.isDisabled() returns true. onItemClicked
        // handles "send_preset_item" either way.
        if (DeviceUtils.isDisabled()) {
            RecyclerListItemConfig sendPreset = new RecyclerListItemConfig(ItemLayoutType.LIST_ITEM_TEXT_SUBTEXT, "send_preset_item");
            sendPreset.setTitle(getText(StringResourceIds.sendPresetTitle));
            sendPreset.setSubtitle(getText(StringResourceIds.sendPresetSubtitle));
            items.add(sendPreset);
        }
        // The account row is left out only for that one service type when the username is valid.
        // For every other service it always appears.
        if (service != MusicServiceType.JALSALIN || !AccountUtils.isValidUsername(preset.getUsername())) {
            RecyclerListItemConfig accountItem = new RecyclerListItemConfig(ItemLayoutType.LIST_ITEM_TEXT_SUBTEXT, "account_item");
            accountItem.setTitle(getText(StringResourceIds.accountTitle));
            accountItem.setSubtitle(preset.getUsername());
            accountItem.setCheckable(true);
            items.add(accountItem);
        }
        // The delete row is always added, and it is always last.
        RecyclerListItemConfig deleteItem = new RecyclerListItemConfig(ItemLayoutType.LIST_ITEM_TEXT_SUBTEXT, "delete_item");
        deleteItem.setTitle(getText(StringResourceIds.delete));
        deleteItem.setSubtitle(getText(StringResourceIds.deletePresetSubtitle));
        items.add(deleteItem);
    }

    /**
     * Helper method to handle the critical listening settings for this fragment.
     *
     * @param checkableItemView The check box specific to this item.
     */
    private void onCriticalListeningToggled(CompoundButton checkableItemView) {
        // The count uses the raw device ids, but the branch below uses the resolved devices. If
        // the single id resolves to no device, nothing is stored and the switch keeps whatever
        // state it shows.
        int selectedSize = preset.getDeviceIds().size();
        if (preset.isCriticalListeningEnabled()) {
            setCriticalListening(false);
        } else if (selectedSize == 1) {
            List<DeviceGroup> presetDevices = PresetFactory.getPresetDevices(preset);
            if (presetDevices.size() > 0) {
                DeviceGroup selectedPlaybackDevice = presetDevices.get(0);
                String selectedPort = selectedPlaybackDevice.getFirstPort();
                //If critical listening was selected, check to see if its valid critical listening port.
                if (!selectedPlaybackDevice.supportsCriticalListening()
                        && !ApplicationSingleton.restrictedNames.contains(selectedPort.toLowerCase())) {
                    //Not a valid port, show the toast.
                    Toast.makeText(getActivity().getApplicationContext(), StringResourceIds.criticalListeningPortUnsupported,
                            Toast.LENGTH_SHORT).show();
                    //Set the button to false.
                    if (checkableItemView != null) {
                        checkableItemView.setChecked(false);
                    }
                } else {
                    setCriticalListening(true);
                }
            }
        } else {
            // Zero ids or two or more ids land here. The dialog is shown and the switch is put
            // back to unchecked, because the setting was not stored.
            showCriticalListeningDialog();
            if (checkableItemView != null) {
                checkableItemView.setChecked(false);
            }
        }
    }

    /**
     * Helper method to handle the transfer to speakers settings for this fragment.
     *
     * @param checkableItemView The check box specific to this item.
     */
    private void onTransferToSpeakerToggled(CompoundButton checkableItemView) {
        // Turning transfer off is always allowed. Turning it on checks the speaker version first
        // and the source second, so a speaker problem is reported even when the source is also
        // unsupported.
        if (preset.isTransferToSpeakerEnabled()) {
            setTransferToSpeaker(false);
        } else if (!isTransferVersionSupported()) {
            showTransferUnsupportedDialog(getString(StringResourceIds.transferUnsupportedTitle),
                    getString(StringResourceIds.transferUnsupportedSpeakerMessage));
            if (checkableItemView != null) {
                checkableItemView.setChecked(false);
            }
        } else if (!isSourceTransferable()) {
            MediaSource presetMediaSource = MediaSource.fromDisplayName(preset.getAudioContentSourceDescription());
            // Local media gets its own message. The source description is inserted into it with
            // underscores turned into spaces, so "A_B" becomes "A B".
            if (presetMediaSource == MediaSource.LOCAL_MEDIA) {
                showTransferUnsupportedDialog(getString(StringResourceIds.transferUnsupportedTitle),
                        String.format(getString(StringResourceIds.transferUnsupportedLocalMediaMessage),
                                preset.getAudioContentSourceDescription().replace("_", " ")));
                if (checkableItemView != null) {
                    checkableItemView.setChecked(false);
                }
            } else {
                // Every other non-transferable source is named by its service title in the
                // message, or by its source description when no service is known.
                MusicServiceType service = ApplicationSingleton.getServiceForSource(
                        MediaSource.fromDisplayName(preset.getAudioContentSourceDescription()));
                ZoneMenuEntry sourceInfo = service != null ? ApplicationSingleton.getInstance().getServiceInfo(service) : null;
                showTransferUnsupportedDialog(getString(StringResourceIds.transferUnsupportedServiceTitle),
                        String.format(getString(StringResourceIds.transferUnsupportedServiceMessage),
                                sourceInfo != null ? sourceInfo.getTitle() : preset.getAudioContentSourceDescription()));
                if (checkableItemView != null) {
                    checkableItemView.setChecked(false);
                }
            }
        } else {
            setTransferToSpeaker(true);
        }
    }

    /**
     * Helper method to handle the volume override settings for this fragment.
     *
     * @param checkableItemView The check box specific to this item.
     */
    private void onVolumeOverrideToggled(CompoundButton checkableItemView) {
        // Turning the override off clears every per-device flag at once. Turning it on only opens
        // the dialog and unchecks the switch. The row shows isVolumeOverrideOn() again whenever
        // the items are rebuilt.
        if (isVolumeOverrideOn()) {
            clearVolumeOverride();
        } else {
            openVolumeOverrideDialog();
            if (checkableItemView != null) {
                checkableItemView.setChecked(false);
            }
        }
    }

    /**
     * Helper method to check if there is only a single speaker selected for this preset.
     *
     * @return {@code true} if only one speaker is selected; {@code false} otherwise.
     */
    private boolean hasSingleSpeaker() {
        return preset.getDeviceIds().size() == 1;
    }

    /**
     * Helper method to check if the preset contains a speaker that can receive a preset.
     *
     * @return {@code true} if a speaker contained in the preset can receive it; {@code false} otherwise.
     */
    private boolean isPresetSendable() {
        List<DeviceGroup> speakers = PresetFactory.getPresetDevices(preset);
        boolean sendable = false;
        // For a stereo pair, one member at version three or above is enough to mark the preset
        // sendable. An empty device list yields false.
        for (DeviceGroup speaker : speakers) {
            if (speaker.getMode() == DeviceGroup.GroupMode.STEREO_PAIRED_DEVICES) {
                List<String> deviceNames = speaker.getAllNames();
                for (int i = 0; i < deviceNames.size(); i++) {
                    if (DeviceUtils.isVersionThreeOrAbove(speaker, i)) {
                        sendable = true;
                        break;
                    }
                }
            } else {
                sendable = sendable || DeviceUtils.isVersionThreeOrAbove(speaker, 0);
            }
        }
        return sendable;
    }

    /**
     * Helper method to check if the preset source can be accepted by a speaker.
     *
     * @return {@code true} if the preset source can be accepted by a speaker; {@code false} otherwise.
     */
    private boolean isSourceSendable() {
        // Same rule as isSourceTransferable. Unknown and local media sources are never sendable,
        // and a missing handler means false.
        MediaSource presetMediaSource = MediaSource.fromDisplayName(preset.getAudioContentSourceDescription());
        if (presetMediaSource != null && presetMediaSource != MediaSource.LOCAL_MEDIA) {
            SourceFactory sourceHandler = PlaybackUtils.createSourceHandler(presetMediaSource);
            if (sourceHandler != null) {
                return sourceHandler.isPlayerSupported(presetMediaSource);
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Helper method to check if the preset speakers support transfer playback.
     *
     * @return {@code true} if the speakers support transfer playback; {@code false} otherwise.
     */
    private boolean isTransferVersionSupported() {
        List<DeviceGroup> presetSpeakers = PresetFactory.getPresetDevices(preset);
        boolean isSupported = false;
        // A speaker counts as supported when its version parses to 3 or more, so "3" or "4"
        // qualify and "2" does not. Stereo pairs look up each member's version by name. An empty
        // device list yields false.
        for (DeviceGroup speaker : presetSpeakers) {
            if (speaker.getMode() == DeviceGroup.GroupMode.STEREO_PAIRED_DEVICES) {
                List<String> deviceNames = speaker.getAllNames();
                for (int i = 0; i < deviceNames.size(); i++) {
                    isSupported = ApplicationSingleton.parseIntSafe(
                            speaker.getVersionByName(speaker.getAllNames().get(i))) >= 3;
                    if (isSupported) {
                        break;
                    }
                }
            } else {
                isSupported = ApplicationSingleton.parseIntSafe(speaker.getFirstVersion()) >= 3;
                if (isSupported) {
                    break;
                }
            }
        }
        return isSupported;
    }

    /**
     * Helper method to check if the preset source is transferable.
     *
     * @return {@code true} if the source is transferable; {@code false} otherwise.
     */
    private boolean isSourceTransferable() {
        // A source that is unknown or is local media is never transferable. Otherwise the source
        // handler decides, and a missing handler means false.
        MediaSource presetMediaSource = MediaSource.fromDisplayName(preset.getAudioContentSourceDescription());
        if (presetMediaSource != null && presetMediaSource != MediaSource.LOCAL_MEDIA) {
            SourceFactory sourceHandler = PlaybackUtils.createSourceHandler(presetMediaSource);
            if (sourceHandler != null) {
                return sourceHandler.isPlayerSupported(presetMediaSource);
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Helper method to check if transfer to speaker can be shown as enabled (checked).
     *
     * @return {@code true} if transfer to speaker can be enabled; {@code false} otherwise.
     */
    private boolean canTransferToSpeaker() {
        return isTransferVersionSupported() && isSourceTransferable();
    }

    /**
     * Helper method to check if volume override is on.
     *
     * @return {@code true} if volume override is on; {@code false} otherwise.
     */
    private boolean isVolumeOverrideOn() {
        // The override counts as on if any device entry is true. An empty list counts as off.
        boolean result = false;
        for (Boolean deviceVolumeOverrideEnabled : preset.getDeviceVolumeOverrideEnabled()) {
            if (deviceVolumeOverrideEnabled) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Helper method to re-set (re-construct) items for this fragment.
     */
    private synchronized void reloadItems2() {
        // A fresh list is built on every reload rather than editing the one already shown. The
        // method is synchronized so two reloads cannot interleave their populate and set steps.
        List<RecyclerListItemConfig> listItems = new ArrayList<>();
        populateItems(listItems);
        setItems(listItems);
    }

    /**
     * Helper function for when the send preset item is selected.
     */
    private void onSendPresetClicked() {
        // Both checks must pass before the send broadcast goes out. When both fail, the speaker
        // reason is reported rather than the source reason.
        if (isPresetSendable() && isSourceSendable()) {
            Intent sendPresetIntent = new Intent();
            sendPresetIntent.setAction("com.solrovia.garrabex.preset.ui.hardware_preset_activity");
            sendPresetIntent.putExtra("com.solrovia.garrabex.preset.ui.intent_extra_preset", preset);
            sendPresetIntent.putExtra("com.solrovia.garrabex.preset.ui.intent_extra_send_mode", true);
            getLastTaskReason().sendBroadcast(sendPresetIntent);
        } else if (!isPresetSendable()) {
            showSendUnsupportedDialog(
                    getString(StringResourceIds.sendPresetSpeakerUnsupportedTitle),
                    getString(StringResourceIds.sendPresetSpeakerUnsupportedMessage));
        } else if (!isSourceSendable()) {
            showSendUnsupportedDialog(
                    getString(StringResourceIds.sendPresetSourceUnsupportedTitle),
                    getString(StringResourceIds.sendPresetSourceUnsupportedMessage));
        }
    }

    /**
     * Helper method to set critical listening for the preset.
     *
     * @param criticalListeningEnabled Whether or not critical listening is enabled.
     */
    private void setCriticalListening(boolean criticalListeningEnabled) {
        ((ItemActionsViewModel) viewModel).updateFavorite(preset.getTimeCreated(), criticalListeningEnabled);
    }

    /**
     * Helper method to set shuffle for the preset.
     *
     * @param isShuffleEnabled Whether or not shuffle is enabled.
     */
    private void setShuffle(boolean isShuffleEnabled) {
        boolean switchedRepeat = false;
        // The repeat mode is read before the shuffle update is sent. Turning shuffle on while
        // repeat is REPEAT_ONE also moves repeat to REPEAT_ALL. Turning shuffle off never touches
        // repeat.
        if (isShuffleEnabled && preset.getRepeatModeEnum() == RepeatMode.REPEAT_ONE) {
            switchedRepeat = true;
        }
        ((ItemActionsViewModel) viewModel).setPresetEnabled(preset.getTimeCreated(), isShuffleEnabled);
        if (switchedRepeat) {
            ((ItemActionsViewModel) viewModel).updateStatus(preset.getTimeCreated(), RepeatMode.REPEAT_ALL);
        }
    }

    /**
     * Helper method to set transfer to speaker for the preset.
     *
     * @param isTransferToSpeakerEnabled Whether or not transfer to speaker is enabled.
     */
    private void setTransferToSpeaker(boolean isTransferToSpeakerEnabled) {
        ((ItemActionsViewModel) viewModel).setPresetLocked(preset.getTimeCreated(), isTransferToSpeakerEnabled);
    }

    /**
     * Helper method to show the critical listening select only one dialog for this fragment.
     */
    private void showCriticalListeningDialog() {
        // Any earlier instance is dismissed first, so only one copy is tracked and saved in onSaveInstanceState.
        if (criticalListeningDialog != null) {
            criticalListeningDialog.dismiss();
            criticalListeningDialog = null;
        }
        AlertDialog.Builder alertDialogBuilder = DialogHelper.createDialogBuilder(getActivity());
        alertDialogBuilder.setTitle(StringResourceIds.criticalListeningSelectOneTitle);
        alertDialogBuilder.setMessage(StringResourceIds.criticalListeningSelectOneMessage);
        alertDialogBuilder.setCancelable(true);
        // Consume the search key.
        alertDialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only the first press of the search key is consumed. Repeats and all other keys
                // return false and get default handling.
                return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
            }
        });
        alertDialogBuilder.setPositiveButton(StringResourceIds.ok, null);
        criticalListeningDialog = alertDialogBuilder.create();
        criticalListeningDialog.show();
    }

    /**
     * Helper method to show the delete dialog for this fragment.
     */
    private void showDeleteDialog() {
        if (deleteDialog != null) {
            deleteDialog.dismiss();
            deleteDialog = null;
        }
        AlertDialog.Builder alertDialogBuilder = DialogHelper.createDialogBuilder(getActivity());
        alertDialogBuilder.setTitle(StringResourceIds.deletePresetTitle);
        alertDialogBuilder.setMessage(getString(StringResourceIds.deletePresetMessage, preset.getPresetName()));
        alertDialogBuilder.setCancelable(true);
        // Consume the search key.
        alertDialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
            }
        });
        alertDialogBuilder.setPositiveButton(StringResourceIds.delete, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // When the preset is null, confirming does nothing. In widget mode the broadcast
                // pops back to popTag and carries the preset; otherwise the current fragment is
                // finished.
                if (preset != null) {
                    ((ItemActionsViewModel) viewModel).addPreset(preset);
                    if (widget) {
                        Intent popIntent = new Intent();
                        popIntent.setAction("com.solrovia.garrabex.appwiget.pop_to_specified_tag");
                        popIntent.putExtra("com.solrovia.garrabex.appwiget.pop_tag_arg", popTag);
                        popIntent.putExtra("com.solrovia.garrabex.preset.ui.intent_extra_preset", preset);
                        getLastTaskReason().sendBroadcast(popIntent);
                    } else {
                        Intent finishIntent = new Intent();
                        finishIntent.setAction("com.solrovia.garrabex.preset.ui.finish_current_fragment");
                        getLastTaskReason().sendBroadcast(finishIntent);
                    }
                }
            }
        });
        alertDialogBuilder.setNegativeButton(StringResourceIds.cancel, null);
        deleteDialog = alertDialogBuilder.create();
        deleteDialog.show();
    }

    /**
     * Helper method to open the repeat mode dialog for this fragment.
     */
    private void openRepeatModeDialog() {
        Intent huerIntent = new Intent();
        // The widget flag picks which action string is sent. The extras are the same in both
        // cases.
        if (widget) {
            huerIntent.setAction("com.solrovia.garrabex.appwiget.first.ui.preset_settings_repeat_mode_dialog_fragment");
        } else {
            huerIntent.setAction("com.solrovia.garrabex.preset.ui.preset_settings_repeat_mode_dialog_fragment");
        }
        huerIntent.putExtra("com.solrovia.garrabex.preset.ui.preset_settings_repeat_mode_fragment.identifier_extra",
                preset.getTimeCreated());
        huerIntent.putExtra("com.solrovia.garrabex.preset.ui.preset_settings_repeat_mode_fragment.repeat_mode_extra",
                preset.getRepeatModeEnum());
        getLastTaskReason().sendBroadcast(huerIntent);
    }


    /**
     * Helper method to show the send preset unsupported dialog.
     *
     * @param title   The title string of the dialog being shown.
     * @param message The message String of the dialog being shown.
     */
    private void showSendUnsupportedDialog(String title, String message) {
        if (sendUnsupportedDialog != null) {
            sendUnsupportedDialog.dismiss();
            sendUnsupportedDialog = null;
        }
        final FragmentActivity activity = getActivity();
        // The title and message are kept in fields so that onSaveInstanceState can save them and restoreState can
        // rebuild the same dialog.
        sendUnsupportedTitle = title;
        sendUnsupportedMessage = message;
        AlertDialog.Builder alertDialogBuilder = DialogHelper.createDialogBuilder(activity);
        alertDialogBuilder.setTitle(sendUnsupportedTitle);
        alertDialogBuilder.setMessage(sendUnsupportedMessage);
        alertDialogBuilder.setCancelable(true);
        // Consume the search key.
        alertDialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
            }
        });
        alertDialogBuilder.setPositiveButton(StringResourceIds.ok, null);
        sendUnsupportedDialog = alertDialogBuilder.create();
        sendUnsupportedDialog.show();
    }

    /**
     * Helper method to open the single speaker settings for this fragment.
     */
    private void openSingleSpeakerSettings() {
        Intent huerIntent = new Intent();
        if (widget) {
            huerIntent.setAction("com.solrovia.garrabex.appwiget.first.ui.preset_settings_single_speaker_fragment");
        } else {
            huerIntent.setAction("com.solrovia.garrabex.preset.ui.preset_settings_single_speaker_fragment");
        }
        huerIntent.putExtra("com.solrovia.garrabex.preset.ui.intent_extra_preset", preset);
        getLastTaskReason().sendBroadcast(huerIntent);
    }

    /**
     * Helper method to open the speakers settings for this fragment.
     */
    private void openSpeakersSettings() {
        Intent huerIntent = new Intent();
        if (widget) {
            huerIntent.setAction("com.solrovia.garrabex.appwiget.first.ui.preset_settings_speakers_fragment");
        } else {
            huerIntent.setAction("com.solrovia.garrabex.preset.ui.preset_settings_speakers_fragment");
        }
        huerIntent.putExtra("com.solrovia.garrabex.preset.ui.intent_extra_preset", preset);
        getLastTaskReason().sendBroadcast(huerIntent);
    }

    /**
     * Helper method to show the switch on transfer dialog for this fragment.
     */
    private void showSwitchOnTransferDialog() {
        if (switchOnTransferDialog != null) {
            switchOnTransferDialog.dismiss();
            switchOnTransferDialog = null;
        }
        AlertDialog.Builder alertDialogBuilder = DialogHelper.createDialogBuilder(getActivity());
        alertDialogBuilder.setTitle(StringResourceIds.switchOnTransferTitle);
        alertDialogBuilder.setMessage(StringResourceIds.switchOnTransferMessage);
        alertDialogBuilder.setCancelable(true);
        // Consume the search key.
        alertDialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
            }
        });
        alertDialogBuilder.setPositiveButton(StringResourceIds.ok, null);
        switchOnTransferDialog = alertDialogBuilder.create();
        switchOnTransferDialog.show();
    }

    /**
     * Helper method to show the transfer unsupported dialog.
     *
     * @param title   The title String of the dialog being shown.
     * @param message The message String of the dialog being shown.
     */
    private void showTransferUnsupportedDialog(String title, String message) {
        if (transferUnsupportedDialog != null) {
            transferUnsupportedDialog.dismiss();
            transferUnsupportedDialog = null;
        }
        final FragmentActivity activity = getActivity();
        // The title and message are kept in fields so that onSaveInstanceState can save them and restoreState can
        // rebuild the same dialog text.
        transferUnsupportedTitle = title;
        transferUnsupportedMessage = message;
        AlertDialog.Builder alertDialogBuilder = DialogHelper.createDialogBuilder(activity);
        alertDialogBuilder.setTitle(transferUnsupportedTitle);
        alertDialogBuilder.setMessage(transferUnsupportedMessage);
        alertDialogBuilder.setCancelable(true);
        // Consume the search key.
        alertDialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
            }
        });
        alertDialogBuilder.setPositiveButton(StringResourceIds.ok, null);
        transferUnsupportedDialog = alertDialogBuilder.create();
        transferUnsupportedDialog.show();
    }

    /**
     * Helper method to open the volume override dialog for this fragment.
     */
    private void openVolumeOverrideDialog() {
        Intent huerIntent = new Intent();
        if (widget) {
            huerIntent.setAction("com.solrovia.garrabex.appwiget.first.ui.preset_settings_volume_override_dialog_fragment");
        } else {
            huerIntent.setAction("com.solrovia.garrabex.preset.ui.preset_settings_volume_override_dialog_fragment");
        }
        huerIntent.putExtra("com.solrovia.garrabex.preset.ui.intent_extra_preset", preset);
        getLastTaskReason().sendBroadcast(huerIntent);
    }

    /**
     * Sends an update broadcast to the widget provider.
     *
     * @param context The application context.
     */
    private static void sendWidgetUpdate(Context context) {
        // The update is addressed to every placed instance of this provider. If none are placed,
        // the id array is empty.
        Intent intent = new Intent(context, FirstGarraBexAppWidgetProvider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName name = new ComponentName(context, FirstGarraBexAppWidgetProvider.class);
        int[] widgetIds = appWidgetManager.getAppWidgetIds(name);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);
        context.sendBroadcast(intent);
    }

    @Override
    protected void onItemClicked(View view, int position, RecyclerListItemConfig item) {
        String name = item.getName();
        switch (name) {
            case "speakers_item":
                // With critical listening on, the single speaker screen is opened instead of the
                // multi-speaker one.
                if (preset.isCriticalListeningEnabled()) {
                    openSingleSpeakerSettings();
                } else {
                    openSpeakersSettings();
                }
                break;
            case "volume_override_item":
                openVolumeOverrideDialog();
                break;
            case "critical_listening_mode_item":
                // Clicks pass null because there is no switch view to reset. The toggle handlers
                // check for null before unchecking.
                onCriticalListeningToggled(null);
                break;
            case "transfer_to_speaker_item":
                onTransferToSpeakerToggled(null);
                break;
            case "shuffle_item":
                if (preset.isShuffleAvailable()) {
                    setShuffle(!preset.isShuffleEnabled());
                }
                break;
            case "repeat_item":
                if (preset.isRepeatModeAvailable()) {
                    openRepeatModeDialog();
                }
                break;
            case "send_preset_item":
                onSendPresetClicked();
                break;
            case "delete_item":
                showDeleteDialog();
                break;
        }
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        super.restoreState(savedInstanceState);
        // At most one dialog is re-shown on restore, in this priority order: delete, critical
        // listening, transfer, send, then switch on transfer. Missing keys read as false.
        preset = (Preset) savedInstanceState.getSerializable(KEY_PRESET);
        widget = savedInstanceState.getBoolean(KEY_WIDGET, false);
        popTag = savedInstanceState.getString(KEY_POP_TAG, "ChoosePresetFragment");
        boolean deleteDialogShowing = savedInstanceState.getBoolean(KEY_DELETE_DIALOG, false);
        boolean criticalListeningDialogShowing = savedInstanceState.getBoolean(KEY_CRITICAL_LISTEN_SELECT_ONE_DIALOG, false);
        boolean transferDialogShowing = savedInstanceState.getBoolean(KEY_TRANSFER_UNSUPPORTED_DIALOG, false);
        boolean sendDialogShowing = savedInstanceState.getBoolean(KEY_SEND_UNSUPPORTED_DIALOG, false);
        boolean switchTransferDialogShowing = savedInstanceState.getBoolean(KEY_SWITCH_ON_TRANSFER_DIALOG, false);
        if (deleteDialogShowing) {
            showDeleteDialog();
        } else if (criticalListeningDialogShowing) {
            showCriticalListeningDialog();
        } else if (transferDialogShowing) {
            // The transfer and send dialogs are re-shown only when both the saved title and the
            // saved message are non-empty. A missing title or message suppresses the dialog.
            String transferTitle = savedInstanceState.getString(KEY_TRANSFER_UNSUPPORTED_DIALOG_TITLE, "");
            String transferMessage = savedInstanceState.getString(KEY_TRANSFER_UNSUPPORTED_DIALOG_MESSAGE, "");
            if (!transferTitle.isEmpty() && !transferMessage.isEmpty()) {
                showTransferUnsupportedDialog(transferTitle, transferMessage);
            }
        } else if (sendDialogShowing) {
            String sendTitle = savedInstanceState.getString(KEY_SEND_UNSUPPORTED_DIALOG_TITLE, "");
            String sendMessage = savedInstanceState.getString(KEY_SEND_UNSUPPORTED_DIALOG_MESSAGE, "");
            if (!sendTitle.isEmpty() && !sendMessage.isEmpty()) {
                showSendUnsupportedDialog(sendTitle, sendMessage);
            }
        } else if (switchTransferDialogShowing) {
            showSwitchOnTransferDialog();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(KEY_PRESET, preset);
        outState.putBoolean(KEY_WIDGET, widget);
        outState.putString(KEY_POP_TAG, popTag);
        // The dialog flags are written only when the dialog object exists. A dialog that was never
        // created restores as not showing.
        if (deleteDialog != null) {
            outState.putBoolean(KEY_DELETE_DIALOG, deleteDialog.isShowing());
        }
        if (criticalListeningDialog != null) {
            outState.putBoolean(KEY_CRITICAL_LISTEN_SELECT_ONE_DIALOG, criticalListeningDialog.isShowing());
        }
        if (transferUnsupportedDialog != null) {
            outState.putBoolean(KEY_TRANSFER_UNSUPPORTED_DIALOG, transferUnsupportedDialog.isShowing());
            outState.putString(KEY_TRANSFER_UNSUPPORTED_DIALOG_TITLE, transferUnsupportedTitle);
            outState.putString(KEY_TRANSFER_UNSUPPORTED_DIALOG_MESSAGE, transferUnsupportedMessage);
        }
        if (sendUnsupportedDialog != null) {
            outState.putBoolean(KEY_SEND_UNSUPPORTED_DIALOG, sendUnsupportedDialog.isShowing());
            outState.putString(KEY_SEND_UNSUPPORTED_DIALOG_TITLE, sendUnsupportedTitle);
            outState.putString(KEY_SEND_UNSUPPORTED_DIALOG_MESSAGE, sendUnsupportedMessage);
        }
        if (switchOnTransferDialog != null) {
            outState.putBoolean(KEY_SWITCH_ON_TRANSFER_DIALOG, switchOnTransferDialog.isShowing());
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final Activity activity = getActivity();
        // The status bar colour is changed only for this one brand. onDestroy sets it back to the default
        // colour for the same brand.
        if (activity != null && BrandConstants.brand == Brand.DTS) {
            Window window = activity.getWindow();
            window.setStatusBarColor(ContextCompat.getColor(activity, StringIds.presetSettingsStatusBarColor));
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    @Override
    protected CharSequence getActionBarTitle() {
        return getResources().getString(StringResourceIds.presetSettingsTitle);
    }

    @Override
    protected int getStyleResId() {
        return ResourceIdsSetSeven.presetSettingsTheme;
    }

    @Override
    protected String getStartAction() {
        return "PresetSettingsFragment";
    }

    @Override
    protected boolean getOffset2() {
        return true;
    }

    @Override
    protected boolean isSameItem(RecyclerListItemConfig currentItem, RecyclerListItemConfig newItem) {
        boolean base = super.isSameItem(currentItem, newItem);
        // Rows also differ when their selection state or subtitle changes, so a toggled switch or
        // a changed device list is rebound. Two null subtitles count as equal.
        boolean isChecked = currentItem.isSelected() == newItem.isSelected();
        boolean subtitleEqual = ((currentItem.getSubtitle() == newItem.getSubtitle())
                || (currentItem.getSubtitle() != null && currentItem.getSubtitle().equals(newItem.getSubtitle())));
        return base
                && isChecked
                && subtitleEqual;
    }

    @Override
    protected int getSpanCount2() {
        if (getLayoutType() == RecyclerListFragment.LayoutType.GRID) {
            return getResources().getInteger(DimenIds.gridSpanCount);
        }
        // Zero is returned for any non-grid layout. getLayoutType always returns LIST_VERTICAL, so
        // this always returns zero.
        return 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        // The arguments are read only on first creation. After a restore, preset and widget come
        // from restoreState instead. popTag falls back to "ChoosePresetFragment" when the argument
        // is absent.
        if (savedInstanceState == null) {
            preset = (Preset) arguments.getSerializable("com.solrovia.garrabex.preset.ui.preset_settings_fragment.preset_extra");
            widget = arguments.getBoolean("com.solrovia.garrabex.appwiget.first.ui.intent_extra_widget", false);
            popTag = arguments.getString("com.solrovia.garrabex.appwiget.pop_tag_arg", "ChoosePresetFragment");
        }
        ((ItemActionsViewModel) viewModel).getPresetLiveData(preset.getTimeCreated()).observe(this, new Observer<Preset>() {
            @Override
            public void onChanged(Preset newPreset) {
                // Null updates are ignored. Each non-null preset replaces the field, rebuilds
                // every row and sends an update to all placed widgets.
                if (newPreset != null) {
                    Log.d(screenName, "onChanged preset: " + newPreset);
                    preset = newPreset;
                    reloadItems2();
                    sendWidgetUpdate(getActivity().getApplicationContext());
                }
            }
        });
    }

    @Override
    protected RecyclerListFragment.AddMode getAddMode() {
        return RecyclerListFragment.AddMode.NO_ADD;
    }

    @Override
    protected List<RecyclerListItemConfig> getItems() {
        List<RecyclerListItemConfig> items = new ArrayList<>();
        populateItems(items);
        return items;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        final Activity activity = getActivity();
        if (activity != null && BrandConstants.brand == Brand.DTS) {
            activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity, StringIds.defaultStatusBarColor));
        }
        if (deleteDialog != null) {
            deleteDialog.dismiss();
            deleteDialog = null;
        }
        if (criticalListeningDialog != null) {
            criticalListeningDialog.dismiss();
            criticalListeningDialog = null;
        }
        if (transferUnsupportedDialog != null) {
            transferUnsupportedDialog.dismiss();
            transferUnsupportedDialog = null;
        }
        if (sendUnsupportedDialog != null) {
            sendUnsupportedDialog.dismiss();
            sendUnsupportedDialog = null;
        }
        if (switchOnTransferDialog != null) {
            switchOnTransferDialog.dismiss();
            switchOnTransferDialog = null;
        }
    }

    @Override
    protected RecyclerListFragment.LayoutType getLayoutType() {
        return RecyclerListFragment.LayoutType.LIST_VERTICAL;
    }

    @Override
    protected Class getViewModelClass() {
        return ItemActionsViewModel.class;
    }

    @Override
    protected void onItemCheckedChanged(CompoundButton checkableItemView, RecyclerListItemConfig item, boolean isChecked) {
        String name = item.getName();
        switch (name) {
            case "volume_override_item":
                // A change only counts when the new checked state differs from the stored one.
                // Re-setting the switch to the value the preset already holds therefore does
                // nothing.
                if (isChecked != isVolumeOverrideOn()) {
                    onVolumeOverrideToggled(checkableItemView);
                }
                break;
            case "critical_listening_mode_item":
                // Same rule as volume override. Only a real difference from the stored critical
                // listening flag reaches the toggle handler.
                if (isChecked != preset.isCriticalListeningEnabled()) {
                    onCriticalListeningToggled(checkableItemView);
                }
                break;
            case "transfer_to_speaker_item":
                // Same rule again. A checked state equal to the stored transfer flag is ignored.
                if (isChecked != preset.isTransferToSpeakerEnabled()) {
                    onTransferToSpeakerToggled(checkableItemView);
                }
                break;
            case "shuffle_item":
                // Shuffle is checked for availability here as well, so a switch event on a preset
                // without shuffle never changes it.
                if (preset.isShuffleAvailable()) {
                    if (isChecked != preset.isShuffleEnabled()) {
                        setShuffle(isChecked);
                    }
                }
                break;
        }
    }

}
