/*
 * Drives a list screen that edits per-channel speaker levels of one speaker layout, plus a master
 * volume row and a zone 3 test tone. onCreate takes the layout from the fragment arguments, finds
 * each channel's device and fills channelLevels. getDummyItems rebuilds every row from
 * channelLevels, channelUpdating and the zone state. Touch, long-click and popup gestures change a
 * row's ChannelValue payload on the main handler, and scheduleSpeakerUpdate sends the result 500
 * ms later. Controller callbacks then clear the per-channel updating flags through
 * handleDeviceState. onPause and onResume remove and add the listeners and keep the test-tone
 * state in the activity's preferences.
 */
package app.alleren.setup;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.ListPopupWindow;

import app.renvoro.SpeakerHelper;
import app.renvoro.SpeakerType;
import app.ui.BaseStaticListFragment;
import app.ui.ListItemConfig;
import app.ui.ListItemType;
import app.ui.MediumPriorityAsyncTask;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.ChannelInfo;
import com.solrovia.garrabex.sdk.controller.ContentListListener;
import com.solrovia.garrabex.sdk.controller.ControllerEvent;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.DeviceStatusListener;
import com.solrovia.garrabex.sdk.controller.InputSource;
import com.solrovia.garrabex.sdk.controller.OperationListener;
import com.solrovia.garrabex.sdk.controller.OperationState;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.SongInfo;
import com.solrovia.garrabex.sdk.controller.SpeakerLayout;
import com.solrovia.garrabex.sdk.controller.ZoneEventListener;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.MediaError;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlaybackError;
import com.solrovia.garrabex.sdk.player.PlayerErrorListener;
import com.solrovia.garrabex.sdk.player.PlayerEvent;
import com.solrovia.garrabex.sdk.player.PlayerEventListener;
import com.solrovia.garrabex.sdk.player.PlayerFacade;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Subclasses choose the edit mode, the level range, the formatting, the validation and how levels
 * are saved, through the abstract methods. The listener interfaces bring controller and player
 * callbacks here, and several of them are left empty.
 */
public abstract class AbsAlleRenEditListFragment extends BaseStaticListFragment implements ContentListListener, OperationListener, DeviceStatusListener, ZoneEventListener, PlayerErrorListener, PlayerEventListener {
    /**
     * Converts the SDK channel of a device to the nested SpeakerChannel used as the key of every
     * per-channel map. A device whose SDK channel is not one of these six maps to null.
     */
    private static final Map channelMap = new HashMap();

    static {
        channelMap.put(com.solrovia.garrabex.sdk.controller.SpeakerChannel.FRONT_STEREO, SpeakerChannel.FRONT_STEREO);
        channelMap.put(com.solrovia.garrabex.sdk.controller.SpeakerChannel.REAR_LEFT, SpeakerChannel.REAR_LEFT);
        channelMap.put(com.solrovia.garrabex.sdk.controller.SpeakerChannel.REAR_RIGHT, SpeakerChannel.REAR_RIGHT);
        channelMap.put(com.solrovia.garrabex.sdk.controller.SpeakerChannel.LOW_FREQUENCY_EFFECTS, SpeakerChannel.LOW_FREQUENCY_EFFECTS);
        channelMap.put(com.solrovia.garrabex.sdk.controller.SpeakerChannel.LOW_FREQUENCY_EFFECTS_2, SpeakerChannel.LOW_FREQUENCY_EFFECTS_2);
        channelMap.put(com.solrovia.garrabex.sdk.controller.SpeakerChannel.REAR_STEREO, SpeakerChannel.REAR_STEREO);
    }

    /**
     * Level stored for a channel whose level text equals the level-not-available string; the
     * constructor sets it to -1 - 10 = -11.
     */
    private final int noLevel;
    private final Handler mainHandler;
    /**
     * Per-channel level as Integer, keyed by SpeakerChannel. It is the only source for row values
     * and for what sendChannelLevels pushes.
     */
    private final Map channelLevels;
    /**
     * Latest ProgressRunnable per channel. setChannelProgress either cancels it or, once it has
     * run, refreshes the rows.
     */
    private final Map progressRunnables;
    /**
     * Per-channel Boolean shown as a row's selected state. loadChannelLevels and onCreate seed
     * every enum value with false, so the Boolean casts in getDummyItems always find an entry.
     */
    private final Map channelUpdating;
    /**
     * Keyed by device display name, not by channel. It counts the sends to each device so
     * handleDeviceState can stop retrying after three.
     */
    private final Map volumeStates;
    /**
     * Pending delayed send per channel from scheduleSpeakerUpdate, kept so onPause can remove it
     * from the handler.
     */
    private final Map speakerRunnables;
    /**
     * Channel devices found once in onCreate; applySetup and applySetupUpdate replace setup but
     * leave these references as they were.
     */
    private ChannelInfo frontStereoChannel;
    private ChannelInfo rearLeftChannel;
    private ChannelInfo rearRightChannel;
    private ChannelInfo lowFrequencyChannel;
    private ChannelInfo lowFrequencyChannel2;
    private ChannelInfo rearStereoChannel;
    private ListPopupWindow volumePopup;
    private boolean volumeTrimEnabled;
    /**
     * True between onResume and onPause; onZoneEvent starts the tone on STATE_PAIRED only while it
     * is set.
     */
    private boolean resumed;
    /**
     * Level of the front or master device. loadMasterVolume parses it from the master channel's
     * group name, setSpeakerLevel updates it, and sendSpeakerVolumes sends it.
     */
    private int masterVolume;
    /**
     * Only the most recent stepping runnable is held, so scheduleSpeakerUpdate and onPause can
     * remove only that one.
     */
    private Runnable incDecRunnable;
    private PairingTask pairingTask;
    private TextView headerText;
    private ImageView speakerIcon;
    protected GarraBexController controller;
    private PlayerFacade player;
    /**
     * -1 means no adjustment is waiting. markChannelUpdated stores the current time, and
     * shouldRefresh resets it to -1.
     */
    private long lastAdjustTime;
    /**
     * Current speaker layout. onCreate fails without it, and applySetup and applySetupUpdate
     * replace it when the controller reports a newer copy.
     */
    private SpeakerLayout setup;

    public AbsAlleRenEditListFragment() {
        // A handler on the main looper, so every stepping, progress and send runnable runs on the
        // UI thread and may touch views and the maps without locking.
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.channelLevels = new HashMap();
        this.progressRunnables = new HashMap();
        this.channelUpdating = new HashMap();
        this.volumeStates = new HashMap();
        this.speakerRunnables = new HashMap();
        this.lastAdjustTime = -1L;
        this.noLevel = -1 - 10;
    }

    /**
     * Searches the current setup on every call, unlike the frontStereoChannel field fixed in
     * onCreate. Returns null when setup is null or has no front stereo device.
     */
    private ChannelInfo getFrontStereoChannel() {
        ChannelInfo frontStereoChannel = null;
        if (this.setup != null && this.setup.findDeviceByType(com.solrovia.garrabex.sdk.controller.SpeakerChannel.FRONT_STEREO) != null) {
            frontStereoChannel = this.setup.findDeviceByType(com.solrovia.garrabex.sdk.controller.SpeakerChannel.FRONT_STEREO);
        }
        return frontStereoChannel;
    }

    /**
     * 255 works as a marker: with it the row is enabled and its limit is read from SpeakerHelper
     * by device name. Any other value is stored as that device's default and shown; for example
     * masterVolume 20 sets the default for the front device and a min width of 20.
     */
    private ListItemConfig createVolumeButtonItem(final ChannelInfo deviceChanel, int minLimit, boolean active) {
        final ListItemConfig volumeController = new ListItemConfig(ListItemType.LIST_ITEM_TEXT_VOLUME_BUTTON);

        if (minLimit == 255) {
            volumeController.setEnabled(true);
            minLimit = SpeakerHelper.getLevelLimit(deviceChanel.getDisplayName());
        } else {
            SpeakerHelper.setChannelDefault(deviceChanel.getDisplayName(), minLimit);
        }

        volumeController.setMinWidth(minLimit);
        volumeController.setPayload(EditMode.EDIT_MASTER_VOLUME);
        volumeController.setSelected(active);
        return volumeController;
    }

    /**
     * Creates the device's state on its first send, then records the level and counts one more
     * attempt. Three attempts make handleDeviceState give up.
     */
    private void updateVolumeState(String deviceName, int level, SpeakerChannel channel) {
        ChannelVolumeState volumeState = (ChannelVolumeState) volumeStates.get(deviceName);

        if (volumeState == null) {
            volumeState = new ChannelVolumeState(channel);
            volumeStates.put(deviceName, volumeState);
        }

        volumeState.setLevel(level);
        volumeState.increment();
    }

    /**
     * isLevelValid from the subclass decides whether anything changes. A rejected level leaves
     * channelLevels alone and returns false, which stops the stepping loop in handleLevelChange.
     */
    private boolean setChannelLevel(ListItemConfig spec, SpeakerChannel channel, int level, boolean updateSpeakers) {
        final ChannelValue value = (ChannelValue) spec.getPayload();
        final String deviceName = ChannelValue.getDevice(value);
        boolean result = false;

        if (isLevelValid(level, channel)) {
            // Only the delayed send asks for speaker updates. By then the stepping or popup has
            // already put the level in channelLevels, so sendChannelLevels pushes the new value
            // for this channel as well.
            if (updateSpeakers) {
                storeAndSendVolume(deviceName, level, channel);
                sendChannelLevels();
            }
            // Stored even when nothing is sent, so a later sendChannelLevels, for example from
            // onResume, sends levels changed only in the UI.
            channelLevels.put(channel, Integer.valueOf(level));
            result = true;
        }

        return result;
    }

    /**
     * Shows the layout name in a short toast, then sends the home theater intro action through the
     * local broadcast manager for receivers outside this class.
     */
    private void notifyChannelDeleted() {
        final Toast toast = Toast.makeText(getActivity(), "Rear Channel Setup [" + setup.getName() + "] has been deleted", Toast.LENGTH_SHORT);
        toast.show();

        final Intent intent = new Intent();
        intent.setAction("com.solrovia.garrabex.alleren.action.home_theater_intro");
        getLocalBroadcastManager().sendBroadcast(intent);
    }

    /**
     * A device that reports zero bits per sample gets a selected row. onTextClick returns early
     * for selected rows, so that channel cannot be edited from the popup.
     */
    private void updateItemState(ListItemConfig itemConfig, ChannelInfo channel) {
        if (channel.getBitsPerSample() == 0) {
            itemConfig.setSelected(true);
            itemConfig.setLayoutRes(-333);
        }
    }

    /**
     * Used by the level popup: sets the row value and its text once, and sends nothing.
     */
    private void applyLevel(ListItemConfig spec, TextView textView, int level) {
        // No runnable: applies the given level to the UI only
        handleLevelChange(spec, textView, false, false, level);
    }

    /**
     * Touch steps up and long click steps down; the loop runs until a level is rejected or
     * scheduleSpeakerUpdate removes it.
     */
    private void handleIncDec(ListItemConfig spec, TextView textView, boolean increase) {
        // Repeatedly steps the level by one until the runnable is removed
        handleLevelChange(spec, textView, increase, true, -1);
    }

    /**
     * With saveToSpeaker set, a runnable steps the shown level by one every 500 ms. It stops when
     * isLevelValid rejects the next value, or when scheduleSpeakerUpdate or onPause removes it. Neither
     * path sends anything to the speakers; that happens only in scheduleSpeakerUpdate.
     */
    private void handleLevelChange(final ListItemConfig spec, final TextView textView, final boolean increase, final boolean saveToSpeaker, final int level) {
        // This payload object belongs to the row. Changing its value here is what
        // scheduleSpeakerUpdate reads later, until getDummyItems replaces the payload with a new
        // one built from channelLevels.
        final ChannelValue value = (ChannelValue) spec.getPayload();
        if (saveToSpeaker) { // For IncDec Counterbox Item
            // Example: value 5 with increase set posts a run at once that gives 6. If 6 is valid,
            // the text shows formatLevel(6) and the next step, 7, comes 500 ms later, and so on
            // until isLevelValid says no.
            incDecRunnable = new Runnable() {
                public void run() {
                    int newLevel;
                    if (increase) {
                        // increment level by one
                        newLevel = ChannelValue.getValue(value) + 1;
                    } else {
                        // decrement level by one
                        newLevel = ChannelValue.getValue(value) - 1;
                    }

                    // false: do not save to speaker (this is just for UI update)
                    if (setChannelLevel(spec, ChannelValue.getChannel(value), newLevel, false)) {
                        // update "value" to show in UI
                        ChannelValue.setValue(value, newLevel);
                        textView.setText(formatLevel(ChannelValue.getValue(value)));
                        // Rescheduled only after an accepted level, so the first rejected value
                        // ends the loop without any explicit removal.
                        mainHandler.postDelayed(this, 500L);
                    }
                }
            };
            // Posted without delay, so a touch changes the value by one at once, before the 500 ms
            // repeat starts.
            mainHandler.post(incDecRunnable);
        } else {
            // not Save to Speaker and No Runnable used
            if (setChannelLevel(spec, ChannelValue.getChannel(value), level, false)) {
                // update "value" to show in UI
                ChannelValue.setValue(value, level);
                textView.setText(formatLevel(ChannelValue.getValue(value)));
            }
        }
    }

    /**
     * Cancels the stepping loop, then sends the row's current value 500 ms later. The pending send
     * is kept in speakerRunnables per channel so onPause can cancel it.
     */
    private void scheduleSpeakerUpdate(final ListItemConfig spec) {
        final ChannelValue value = (ChannelValue) spec.getPayload();
        // Ends the stepping loop first, so the value read 500 ms later can no longer change under
        // the send.
        mainHandler.removeCallbacks(incDecRunnable);
        final Runnable speakerUpdate = new Runnable() {
            public void run() {
                // The level is read when the runnable runs, so the value that counts is the one
                // set by the last step or popup choice before it fires.
                if (setChannelLevel(spec, ChannelValue.getChannel(value), ChannelValue.getValue(value), true)) {
                    // Rebuilding the rows before marking the channel updated means they show the
                    // stored level; the ProgressRunnable started by markChannelUpdated rebuilds
                    // them again 500 ms later with the selected state.
                    setItems2(getDummyItems());
                    markChannelUpdated(ChannelValue.getChannel(value)); // mark as updating and start progress (ProgressRunnable)
                }
                // The runnable removes its own entry whether or not the level was accepted, so
                // onPause only sees sends that are still pending.
                speakerRunnables.remove(ChannelValue.getChannel(value));
            }
        };
        speakerRunnables.put(ChannelValue.getChannel(value), speakerUpdate);
        mainHandler.postDelayed(speakerUpdate, 500L);
    }

    /**
     * Checks the level with SpeakerHelper for the front device type and returns false when the
     * current setup has no front stereo device. On success masterVolume holds the new level even
     * when nothing is sent.
     */
    private boolean setSpeakerLevel(int index, boolean updateSpeakers) {
        SpeakerType speakerType = SpeakerType.SPEAKER_TYPE_FRONT_DEVICE;
        boolean result = false;
        if (SpeakerHelper.isValidLevel(index, speakerType)) {
            if (getFrontStereoChannel() == null) {
                return result;
            }

            if (updateSpeakers) {
                sendSpeakerVolume(getFrontStereoChannel().getDisplayName(), index, speakerType);
                sendSpeakerVolumes();
            }
            setSpeakerVolumeLocal(speakerType, index);
            result = true;
        }
        return result;
    }

    @Override
    public void onPlaylistsLoaded(List list) {
    }

    /**
     * Ends the zone 3 test-tone session: removes this fragment from the controller's listeners,
     * unpairs zone 3 and rebuilds the rows so the tone row shows its current title and state.
     */
    private void stopPlayback() {
        player.addListenerForZone(this, ZoneId.ZONE_3);
        player.addMetadataListenerForZone(this, ZoneId.ZONE_3);
        controller.removeListener(this);
        controller.unpairZone(ZoneId.ZONE_3);
        setItems2(getDummyItems());
    }

    /**
     * A result for the front stereo device only clears its updating flag. For any other device
     * with recorded state: an active result clears the flag, an inactive one saves the level
     * again, and the third attempt gives up with a toast. Example: the first send makes the count
     * 1; two inactive results save again, making 2 and then 3; the next inactive result resets the
     * count, clears the flag and shows the toast. Devices with no state are ignored.
     */
    private void handleDeviceState(boolean isActive, String deviceName) {
        ChannelVolumeState volumeState = (ChannelVolumeState) volumeStates.get(deviceName);

        if (isActive && getFrontStereoChannel() != null && getFrontStereoChannel().getDisplayName().equalsIgnoreCase(deviceName)) {
            setChannelUpdating(SpeakerChannel.FRONT_STEREO, false);
            return;
        }

        if (volumeState != null) {
            boolean shouldPopup = volumeState.getAdjustCount() >= 3;
            if (isActive || shouldPopup) {
                volumeState.reset();
                SpeakerChannel channel = volumeState.getChannel();
                setChannelUpdating(channel, false);
            }
            if (shouldPopup) {
                Toast.makeText(getThemedContext(), StringResourceIds.speakerUpdateFailed, Toast.LENGTH_SHORT).show();
            } else if (!isActive) {
                storeAndSendVolume(deviceName, volumeState.getLevel(), volumeState.getChannel());
            }
        }
    }

    /**
     * Setting the flag starts a new ProgressRunnable that refreshes the rows in 500 ms. Clearing
     * it refreshes at once if that runnable already ran; otherwise it only removes the pending
     * one, and the rows change at the next rebuild.
     */
    private void setChannelProgress(SpeakerChannel channel, boolean updating) {
        if (updating) {
            final ProgressRunnable runnable = new ProgressRunnable();
            progressRunnables.put(channel, runnable);
            mainHandler.postDelayed(runnable, 500L);
        } else {
            ProgressRunnable runnable = (ProgressRunnable) progressRunnables.get(channel);

            if (runnable != null && runnable.isDone()) {
                setItems2(getDummyItems());
            } else {
                mainHandler.removeCallbacks(runnable);
            }
        }
    }

    /**
     * Replaces the layout, reads its levels again (which also clears every updating flag), pushes
     * them through saveLevels and redraws the list.
     */
    private void applySetup(SpeakerLayout speakerLayout) {
        setup = speakerLayout;
        loadChannelLevels();
        sendChannelLevels();
        setItems2(getDummyItems());
    }

    /**
     * The match is exact and case-sensitive, while handleDeviceState compares the front device
     * name ignoring case.
     */
    private boolean isUnknownDevice(String deviceName) {
        for (ChannelInfo channel : setup.getDevices()) {
            if (deviceName.equals(channel.getDisplayName())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Runs after the header views are found in createContentView; the icon comes from
     * getHeaderIconResource, which subclasses may override.
     */
    private void resetHeader() {
        headerText.setVisibility(View.GONE);
        speakerIcon.setImageResource(getHeaderIconResource());
        loadChannelLevels();
    }

    /**
     * Takes the first device with the MASTER_CHANNEL role. Its group name must be a decimal
     * number, or Integer.valueOf throws NumberFormatException. With no master device masterVolume
     * keeps its value.
     */
    private void loadMasterVolume() {
        for (ChannelInfo channel : setup.getDevices()) {
            if (channel.getChannelRole() != null && channel.getChannelRole() == ChannelInfo.ChannelRole.MASTER_CHANNEL) {
                masterVolume = Integer.valueOf(channel.getGroupName());
                break;
            }
        }
    }

    /**
     * getChannelLevelText must return either the level-not-available string, compared ignoring
     * case, or text Integer.valueOf can parse. The first case stores noLevel (-11).
     */
    private void loadChannelLevels() {
        for (ChannelInfo channel : setup.getDevices()) {
            SpeakerChannel speakerChannel = (SpeakerChannel) channelMap.get(channel.getSpeakerChannel());

            if (getChannelLevelText(channel).equalsIgnoreCase(getString(StringResourceIds.levelNotAvailable))) {
                channelLevels.put(speakerChannel, this.noLevel);
            } else {
                channelLevels.put(speakerChannel, Integer.valueOf(getChannelLevelText(channel)));
            }
        }

        // Every reload also clears every updating flag, so a new layout ends any progress shown
        // for a channel.
        for (SpeakerChannel channel : SpeakerChannel.values()) {
            channelUpdating.put(channel, Boolean.FALSE);
        }
    }

    /**
     * With no adjustment waiting it always refreshes. After markChannelUpdated, the next call
     * resets the marker and refreshes only if the controller still has pending updates; the calls
     * after that refresh again.
     */
    private boolean shouldRefresh() {
        if (lastAdjustTime != -1L) {
            lastAdjustTime = -1L;
            if (controller.getPendingUpdateCount() > 0) {
                return true;
            }
        } else {
            return true;
        }

        return false;
    }

    /**
     * Compares ids only, since null skips the device-name condition in matchesSetup.
     */
    private boolean isSameSetup(SpeakerLayout speakerLayout) {
        return matchesSetup(speakerLayout, null);
    }

    /**
     * The ids must match. Then either no name is given, the name equals the setup id, or the
     * controller has updates pending. applySetupUpdate passes its modified setup id as this name.
     */
    private boolean matchesSetup(SpeakerLayout speakerLayout, String deviceName) {
        String entityId = setup.getId();
        return speakerLayout.getId().equals(entityId)
                && (deviceName == null || deviceName.equals(entityId) || controller.getPendingUpdateCount() > 0);
    }

    /**
     * Counts the attempt before saving, so handleDeviceState's retry count includes the first
     * save. The level is passed as decimal text.
     */
    private void storeAndSendVolume(String deviceName, int level, SpeakerChannel channel) {
        updateVolumeState(deviceName, level, channel);
        saveChannelLevel(setup, deviceName, level + "");
    }

    private void sendSpeakerVolume(String deviceName, int level, SpeakerType speakerType) {
        controller.setSpeakerVolume(setup, deviceName, level + "", 3);
    }

    /**
     * Only the front device type changes local state; any other type leaves masterVolume as it is.
     */
    private void setSpeakerVolumeLocal(SpeakerType speakerType, int level) {
        switch (speakerType) {
            case SPEAKER_TYPE_FRONT_DEVICE:
                masterVolume = level;
                break;
        }
    }

    /**
     * Devices with a null role are left out. The master device sends masterVolume, left, right and
     * rear devices send their group name parsed as an int, and any other role sends 0. The whole
     * map goes to the controller in one call, with this fragment as listener.
     */
    private void sendSpeakerVolumes() {
        Map deviceLevels = new HashMap();
        String entityId = setup.getId();
        for (ChannelInfo channel : setup.getDevices()) {
            if (channel.getChannelRole() != null) {
                int volume = 0;

                switch (channel.getChannelRole()) {
                    case MASTER_CHANNEL:
                        volume = masterVolume;
                        break;
                    case LEFT_CHANNEL:
                    case RIGHT_CHANNEL:
                    case REAR_CHANNEL:
                        volume = Integer.parseInt(channel.getGroupName());
                        break;
                }

                deviceLevels.put(channel.getDisplayName(), volume + "");
            }
        }

        controller.setSpeakerVolumes(entityId, this, deviceLevels);
    }

    /**
     * Maps each device's display name to its channel's stored level as text. A channel with no
     * entry is joined as the text null, because string concatenation turns a null Integer into
     * that word.
     */
    private void sendChannelLevels() {
        Map deviceLevels = new HashMap();
        String entityId = setup.getId();

        for (ChannelInfo channel : setup.getDevices()) {
            SpeakerChannel speakerChannel = (SpeakerChannel) channelMap.get(channel.getSpeakerChannel());
            deviceLevels.put(channel.getDisplayName(), channelLevels.get(speakerChannel) + "");
        }

        saveLevels(entityId, deviceLevels);
    }

    /**
     * Finds the controller's layout with the current id and applies it only when it differs from
     * the current one by equals, so an unchanged layout is not pushed again.
     */
    private void refreshSetup() {
        SpeakerLayout speakerLayout = null;
        for (SpeakerLayout layout : (Iterable<SpeakerLayout>) controller.getSetups()) {
            if (layout.getId().equals(setup.getId())) {
                speakerLayout = layout;
                break;
            }
        }

        if (speakerLayout != null && !speakerLayout.equals(setup)) {
            applySetup(speakerLayout);
        }
    }

    /**
     * The time stamp makes the next setup update go through shouldRefresh's pending-update check.
     */
    private void markChannelUpdated(SpeakerChannel channel) {
        setChannelUpdating(channel, true);
        lastAdjustTime = System.currentTimeMillis();
    }

    /**
     * Keeps the row flag and the progress runnable in step; every change to channelUpdating made
     * outside loadChannelLevels and onCreate goes through here.
     */
    private void setChannelUpdating(SpeakerChannel channel, boolean isActiveUpdating) {
        channelUpdating.put(channel, isActiveUpdating);
        setChannelProgress(channel, isActiveUpdating);
    }

    private void setFrontStereoUpdating() {
        setChannelUpdating(SpeakerChannel.FRONT_STEREO, true);
    }

    /**
     * Registers for zone 3 events and metadata before playing, so the PLAY_STARTED and
     * END_OF_TRACK events reach onPlayerEvent.
     */
    private void startPlayback() {
        player.setZoneListener(this, ZoneId.ZONE_3);
        player.setZoneMetadataListener(this, ZoneId.ZONE_3);
        String title = getString(StringResourceIds.testToneTitle);

        String songUri = null;

        // When getContext() returns null, the song is built with a null URI, and any error from
        // playExternalStream tears the zone down.
        if (getContext() != null) {
            // The tone is an MP3 file read from the app's external files directory by file name.
            songUri = getContext().getExternalFilesDir(null).getPath() + "/home_theater_44100_pink_noise_amped.mp3";
        }

        SongInfo songInfo = new SongInfo(title, null, "", null, "", null, null, 1L, title, songUri);
        PlaybackError error = player.playExternalStream(songInfo, ZoneId.ZONE_3);

        // Any result other than NO_ERROR unpairs zone 3 and resets the tone row.
        if (error != PlaybackError.NO_ERROR) {
            stopPlayback();
        }
    }

    /**
     * Cancels any earlier task first, so one pairing poll runs at a time for the current setup.
     */
    private void startPairing() {
        cancelPairing();
        pairingTask = new PairingTask(this.setup);
        pairingTask.execute(new Void[0]);
    }

    private void cancelPairing() {
        if (pairingTask != null) {
            pairingTask.cancel2(true);
            pairingTask = null;
        }
    }

    /**
     * Subclasses may override this to show another header icon.
     */
    protected int getHeaderIconResource() {
        return ResourceIds.alleRenHeaderIcon;
    }

    /**
     * The items are treated as SpeakerLayout objects. The loop skips those with other ids, applies
     * the first one with the same id, and stops there or when the list runs out.
     */
    @Override
    public void onSongsLoaded(List songs) {
        if (isAdded()) {
            SpeakerLayout speakerLayout = null;
            Iterator iterator = songs.iterator();

            while (true) {
                if (iterator.hasNext()) {
                    SpeakerLayout layout = (SpeakerLayout) iterator.next();
                    if (!isSameSetup(layout)) {
                        continue;
                    }

                    speakerLayout = layout;
                }

                if (speakerLayout != null) {
                    applySetup(speakerLayout);
                }
                break;
            }
        }

    }

    @Override
    public void onArtistsLoaded(List list) {
    }

    /**
     * Uses equals on the current setup; a match shows the deletion toast and sends the intro
     * broadcast.
     */
    @Override
    public void onContainersLoaded(List containers) {
        if (isAdded() && containers.contains(setup)) {
            notifyChannelDeleted();
        }
    }

    @Override
    public void onDeviceStatus(SpeakerLayout setup, String deviceName) {
    }

    /**
     * A finished track ends the zone session; PLAY_STARTED rebuilds the rows so the tone row
     * switches to its stop title.
     */
    @Override
    public void onPlayerEvent(ZoneId zone, MediaSource source, PlayerEvent event) {
        switch (event) {
            case END_OF_TRACK:
                stopPlayback();
                break;
            case PLAY_STARTED:
                // Continue the test tone from the position saved when the fragment was paused
                SharedPreferences settings = getActivity().getPreferences(Context.MODE_PRIVATE);
                if (settings.getBoolean("com.solrovia.garrabex.home_theater.extras.playback_in_progress", false)) {
                    int prevVolume = settings.getInt("com.solrovia.garrabex.home_theater.extras.elapsed_seconds", 0);
                    PlayerFacade.getInstance().setZoneVolume(prevVolume, ZoneId.ZONE_3);
                }
                setItems2(getDummyItems());
                break;
            default:
                break;
        }
    }

    /**
     * Any player error on a zone this fragment listens to ends the zone 3 session.
     */
    @Override
    public void onPlayerError(ZoneId zone, MediaSource source, MediaError error) {
        stopPlayback();
    }

    /**
     * Returns the mode that getDummyItems uses to choose the distance rows or the volume trim
     * rows.
     */
    protected abstract EditMode getEditMode();

    /**
     * The popup lists every level from getMinLevel to getMaxLevel, both included, and maps the
     * chosen index back by adding the minimum.
     */
    protected abstract int getMinLevel();

    protected abstract int getMaxLevel();

    /**
     * Used both for row descriptions and for each entry in the level popup.
     */
    protected abstract String formatLevel(int level);

    /**
     * Decides, for a state isDeviceStateRelevant accepted, whether handleDeviceState treats the
     * device as done or sends again.
     */
    protected abstract boolean isDeviceActive(OperationState state);

    protected abstract boolean isDeviceStateRelevant(OperationState state);

    /**
     * Every level change, stepping or popup, must pass this check before it reaches channelLevels.
     */
    protected abstract boolean isLevelValid(int level, SpeakerChannel channel);

    /**
     * Must return the level-not-available string or an integer in text form, as loadChannelLevels
     * reads it.
     */
    protected abstract String getChannelLevelText(ChannelInfo channelInfo);

    protected abstract void saveChannelLevel(SpeakerLayout setup, String deviceName, String value);

    protected abstract void saveLevels(String entityId, Map map);

    /**
     * Called at the end of onPause with the current setup id.
     */
    protected abstract void saveSetupState(String entityId);

    @Override
    public void onOperationResult(OperationState state, String deviceName) {
        boolean ignore = false;

        // Devices that are not part of this setup are ignored
        if (deviceName != null) {
            // Runs before the isAdded check, so it reads setup even when the fragment is not
            // added.
            ignore = isUnknownDevice(deviceName);
        }

        boolean isPaused = !isAdded();
        if (isPaused || deviceName == null || ignore) {
            return;
        }
        if (!isDeviceStateRelevant(state)) {
            return;
        }

        boolean isActive = isDeviceActive(state);
        handleDeviceState(isActive, deviceName);
    }

    /**
     * For subclasses to call from their own setup-change callbacks. A match replaces the layout,
     * reloads levels (clearing every updating flag), pushes them and redraws the list.
     */
    protected final void applySetupUpdate(SpeakerLayout speakerLayout, String modifiedSetupId) {
        // shouldRefresh is evaluated last, so the adjustment marker is only cleared by updates
        // that already passed the isAdded() and setup checks.
        if (isAdded() && matchesSetup(speakerLayout, modifiedSetupId) && shouldRefresh()) {
            setup = speakerLayout;
            loadChannelLevels();
            sendChannelLevels();

            setItems2(getDummyItems());
        }
    }

    /**
     * Losing the zone in any of the four ways ends the session; unpairing only redraws the list.
     */
    @Override
    public void onZoneEvent(ControllerEvent event, String deviceName, ZoneId zone) {
        switch (event) {
            case POWER_OFF:
            case TAKEN_OVER_MCU:
            case TAKEN_OVER:
            case COMMUNICATION_LOST:
                stopPlayback();
                break;
            case STATE_UNPAIRED:
                setItems2(getDummyItems());
                break;
            case STATE_PAIRED:
                // Pairing can finish after onPause has run; the resumed flag keeps the tone from
                // starting then.
                if (resumed) {
                    startPlayback();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Dividers are removed, and the header is added as a non-selectable list header. Its views
     * must be found before resetHeader runs, since resetHeader writes to them.
     */
    @Override
    protected View createContentView(Context context, ViewGroup container, Bundle savedInstanceState) {
        View view = super.createContentView(context, container, savedInstanceState);
        ListView listView = getListView();
        listView.setDivider(null);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View headerView = inflater.inflate(ResourceIdsSetOne.alleRenEditHeader, null);
        listView.addHeaderView(headerView, null, false);

        speakerIcon = (ImageView) headerView.findViewById(ViewIds.headerImage);
        headerText = (TextView) headerView.findViewById(ViewIds.headerText);

        resetHeader();
        loadMasterVolume();

        return view;
    }

    /**
     * Keeping the instance across configuration changes keeps the handler, the maps and the
     * pending runnables with the same fragment object.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setRetainInstance(true);
        if (getArguments() != null) {
            Bundle arguments = getArguments();
            // The setup must arrive as the "AlleRenSetup" argument; without it the check below
            // throws.
            if (arguments.getSerializable("AlleRenSetup") != null) {
                SpeakerLayout speakerLayout = (SpeakerLayout) arguments.getSerializable("AlleRenSetup");
                setup = speakerLayout;
                if (speakerLayout != null) {
                    // Finds the six channel devices once; getDummyItems builds a row only for
                    // those that exist here.
                    frontStereoChannel = speakerLayout.findDeviceByType(com.solrovia.garrabex.sdk.controller.SpeakerChannel.FRONT_STEREO);
                    rearLeftChannel = setup.findDeviceByType(com.solrovia.garrabex.sdk.controller.SpeakerChannel.REAR_LEFT);
                    rearRightChannel = setup.findDeviceByType(com.solrovia.garrabex.sdk.controller.SpeakerChannel.REAR_RIGHT);
                    rearStereoChannel = setup.findDeviceByType(com.solrovia.garrabex.sdk.controller.SpeakerChannel.REAR_STEREO);
                    lowFrequencyChannel = setup.findDeviceByType(com.solrovia.garrabex.sdk.controller.SpeakerChannel.LOW_FREQUENCY_EFFECTS);
                    lowFrequencyChannel2 = setup.findDeviceByType(com.solrovia.garrabex.sdk.controller.SpeakerChannel.LOW_FREQUENCY_EFFECTS_2);
                }
            }
        }
        if (setup == null) {
            throw new IllegalStateException("Fragment should be created with a bundle having SETUP_INFO");
        }
        controller = GarraBexController.getInstance();
        player = PlayerFacade.getInstance();
        loadChannelLevels();
        for (SpeakerChannel channel : SpeakerChannel.values()) {
            channelUpdating.put(channel, Boolean.FALSE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleared first, so a STATE_PAIRED event that arrives after this point does not start the
        // tone.
        resumed = false;
        SharedPreferences.Editor editor = getActivity().getPreferences(Context.MODE_PRIVATE).edit();
        // The tone is saved as in progress only when the zone is paired. Otherwise both saved
        // values are reset, so the next onResume does not restart it.
        if (controller.isZonePaired(ZoneId.ZONE_3)) {
            // Remember the running test tone so it can be restarted on resume
            editor.putBoolean("com.solrovia.garrabex.home_theater.extras.playback_in_progress", true);
            editor.putInt("com.solrovia.garrabex.home_theater.extras.elapsed_seconds",
                    (int) PlayerFacade.getInstance().getElapsedTime(ZoneId.ZONE_3));
            // Playback is cleared before the zone is unpaired by stopPlayback.
            player.clearPlayback(ZoneId.ZONE_3);
            stopPlayback();
        } else {
            editor.putBoolean("com.solrovia.garrabex.home_theater.extras.playback_in_progress", false);
            editor.putInt("com.solrovia.garrabex.home_theater.extras.elapsed_seconds", 0);
        }
        // apply updates the in-memory preferences at once and writes to disk later, so the next
        // onResume reads the new values.
        editor.apply();
        if (incDecRunnable != null) {
            mainHandler.removeCallbacks(incDecRunnable);
        }
        // Pending progress and send runnables are removed without running. An unsent level then
        // stays only in channelLevels, which onResume pushes again through sendChannelLevels.
        for (ProgressRunnable runnable : (Collection<ProgressRunnable>) progressRunnables.values()) {
            mainHandler.removeCallbacks(runnable);
        }
        for (Runnable runnable : (Collection<Runnable>) speakerRunnables.values()) {
            mainHandler.removeCallbacks(runnable);
        }
        String entityId = setup.getId();
        controller.removeStatusListener(this);
        controller.removeSetupListener(this);
        saveSetupState(entityId);
    }

    /**
     * Restores the session: fetches a newer copy of the layout, adds the listeners back and pushes
     * all volumes and levels. If a tone was saved as running and zone 3 is not paired, pairing
     * starts again and the STATE_PAIRED event then starts the tone.
     */
    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        refreshSetup();
        controller.addStatusListener(this);
        controller.addSetupListener(this);
        sendSpeakerVolumes();
        sendChannelLevels();

        final SharedPreferences settings = getActivity().getPreferences(Context.MODE_PRIVATE);

        // Restart the test tone that was playing when the fragment was paused
        if (settings.getBoolean("com.solrovia.garrabex.home_theater.extras.playback_in_progress", false) &&
                !controller.isZonePaired(ZoneId.ZONE_3)) {

            controller.addZoneListener(this);
            startPairing();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Dismissed with the view, so the popup anchored to a row's text does not outlive that
        // view.
        if (volumePopup != null) {
            volumePopup.dismiss();
            volumePopup = null;
        }
    }

    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

    /**
     * Acts only on the tone row and only when it is not selected. The stop title clears and
     * unpairs the zone. Otherwise pairing starts unless zone 3 is already paired and in use, and
     * the tone then starts on STATE_PAIRED.
     */
    @Override
    protected void onListItemClick(AdapterView parent, View v, int position, long id, ListItemConfig spec) {
        if ((spec.getPayload() instanceof EditMode) &&
                (EditMode) spec.getPayload() == EditMode.WHITE_NOISE && !spec.isSelected()) {
            if (spec.getTitle().equals(getString(StringResourceIds.stopWhiteNoise))) {
                player.clearPlayback(ZoneId.ZONE_3);
                stopPlayback();
            } else {
                if (!(controller.isZonePaired(ZoneId.ZONE_3) && controller.isZoneInUse(ZoneId.ZONE_3))) {
                    controller.addZoneListener(this);
                    player.clearPlayback(ZoneId.ZONE_3);
                    startPairing();
                }
            }
            setItems2(getDummyItems());
        }
    }

    /**
     * Selected rows, those updating or reporting zero bits, do not open the popup. Example: min
     * -10 and max 10 give 21 entries; a value of 2 preselects index 12, and picking index 15 gives
     * level 5.
     */
    @Override
    protected void onTextClick(final ListItemConfig spec, int position, final TextView textView) {
        if (spec.isSelected()) {
            return;
        }
        // show popup
        final ChannelValue value = (ChannelValue) spec.getPayload();
        final int min = getMinLevel();
        final int max = getMaxLevel();

        Context context = textView.getContext();
        List levels = new ArrayList();

        for (int level = min; level <= max; level++) {
            levels.add(formatLevel(level));
        }

        ArrayAdapter adapter = new ArrayAdapter(context, ResourceIdsSetOne.popupListItem, levels);
        volumePopup = new ListPopupWindow(context);
        volumePopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView parent, View view, int index, long id) {
                // Choosing the current level only closes the popup; any other level is shown at
                // once and sent 500 ms later.
                int newLevel = index + min;
                if (ChannelValue.getValue(value) != newLevel) {
                    applyLevel(spec, textView, newLevel);
                    scheduleSpeakerUpdate(spec);
                }
                volumePopup.dismiss();
                volumePopup = null;
            }
        });
        volumePopup.setModal(true);
        volumePopup.setAnchorView(textView);
        volumePopup.setInputMethodMode(2);
        volumePopup.setAdapter(adapter);
        // Height is 240 dp converted to pixels for the device's screen density.
        volumePopup.setHeight(ApplicationSingleton.dpToPx(240));
        volumePopup.show();
        volumePopup.setSelection(ChannelValue.getValue(value) - min);
    }

    /**
     * Returns true to consume the long click, so no normal click follows it.
     */
    @Override
    protected boolean onTextLongClick(final ListItemConfig spec, int position, final TextView textView) {
        if (isAdded()) {
            // decrease by one
            handleIncDec(spec, textView, false);
        }
        return true;
    }

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.alleRenTheme;
    }

    /**
     * Treated as the end of a gesture: stops the stepping loop and schedules the send of the row's
     * current value.
     */
    @Override
    protected boolean onItemExpand(final ListItemConfig spec, int position) {
        if (isAdded()) {
            scheduleSpeakerUpdate(spec);
        }
        return true;
    }

    /**
     * Starts stepping up by one; returns true to consume the touch.
     */
    @Override
    protected boolean onTextTouch(final ListItemConfig spec, int position, final TextView textView) {

        if (isAdded()) {
            // increase by one
            handleIncDec(spec, textView, true);
        }
        return true;
    }

    /**
     * Handled the same way as onItemExpand: stops stepping and schedules the send.
     */
    @Override
    protected boolean onItemSwipe(ListItemConfig spec, int position) {
        if (isAdded()) {
            scheduleSpeakerUpdate(spec);
        }
        return true;
    }

    /**
     * Accepts the move without changing any level.
     */
    @Override
    protected boolean onItemMove(ListItemConfig item, int from, int to) {
        return true;
    }

    @Override
    protected String getDataKey() {
        return "AbsAlleRenEditListFragment";
    }

    /*
     Shows items in Edit page
     */
    @Override
    protected List getDummyItems() {
        List items = new ArrayList();
        items.clear();

        if (setup != null) {
            // Uses the frontStereoChannel field from onCreate, while the master volume row below
            // uses getFrontStereoChannel on the current setup.
            if (frontStereoChannel != null && getEditMode() == EditMode.EDIT_DISTANCE_TO_SPEAKERS) {

                //Edit Device Distance to Speaker Header
                ListItemConfig editDeviceDistanceHeaderItem = new ListItemConfig(ListItemType.SETTINGS_LIST_ITEM_TEXT);
                String editDeviceDistanceHeader = getString(StringResourceIds.distanceHeader);
                editDeviceDistanceHeaderItem.setTitle(editDeviceDistanceHeader);
                editDeviceDistanceHeaderItem.setCheckable(false);
                items.add(editDeviceDistanceHeaderItem);

                //Device Distance to Speaker
                final ListItemConfig distanceItemConfig = new ListItemConfig(ListItemType.HOME_THEATER_LIST_ITEM_TEXT_INC_DEC_COUNTERBOX);
                String title = getString(StringResourceIds.frontStereo);
                distanceItemConfig.setTitle(title + ":");

                distanceItemConfig.setPayload(new ChannelValue(frontStereoChannel.getDisplayName(),
                        (Integer) channelLevels.get(SpeakerChannel.FRONT_STEREO),
                        SpeakerChannel.FRONT_STEREO));
                distanceItemConfig.setDescription(formatLevel((Integer) channelLevels.get(SpeakerChannel.FRONT_STEREO)));
                distanceItemConfig.setSelected((Boolean) channelUpdating.get(SpeakerChannel.FRONT_STEREO));
                updateItemState(distanceItemConfig, frontStereoChannel);
                distanceItemConfig.setLayoutRes(-333);
                items.add(distanceItemConfig);
            }

            if (getEditMode() == EditMode.EDIT_VOLUME_TRIM) {
                ListItemConfig headerItemConfig = new ListItemConfig(ListItemType.LIST_ITEM_HEADER_UNDERLINE);
                headerItemConfig.setTitle(getString(StringResourceIds.volumeTrimHeader));
                headerItemConfig.setCheckable(false);
                items.add(headerItemConfig);

                ListItemConfig whiteNoiseItem = new ListItemConfig(ListItemType.SETTINGS_LIST_ITEM_TEXT);
                // Cases for zone 3: paired and playing gives a stop row that is checkable and not
                // selected; paired and not playing, or unpaired but in use, gives a selected row
                // that is not checkable; unpaired and unused gives a checkable play row.
                whiteNoiseItem.setTitle(getString(player.isPlaying(ZoneId.ZONE_3) ? StringResourceIds.stopWhiteNoise : StringResourceIds.playWhiteNoise));
                whiteNoiseItem.setSelected((!controller.isZonePaired(ZoneId.ZONE_3) || !player.isPlaying(ZoneId.ZONE_3)) &&
                        (controller.isZonePaired(ZoneId.ZONE_3) || controller.isZoneInUse(ZoneId.ZONE_3)));
                whiteNoiseItem.setCheckable((controller.isZonePaired(ZoneId.ZONE_3) && player.isPlaying(ZoneId.ZONE_3)) ||
                        (!controller.isZonePaired(ZoneId.ZONE_3) && !controller.isZoneInUse(ZoneId.ZONE_3)));
                whiteNoiseItem.setPayload(EditMode.WHITE_NOISE);
                items.add(whiteNoiseItem);

                ListItemConfig masterVolumeHeaderItem = new ListItemConfig(ListItemType.LIST_ITEM_HEADER_UNDERLINE);
                String masterVolumeTitle = getString(StringResourceIds.masterVolumeHeader);
                masterVolumeHeaderItem.setTitle(masterVolumeTitle);
                masterVolumeHeaderItem.setCheckable(false);
                items.add(masterVolumeHeaderItem);

                if (getFrontStereoChannel() != null) {
                    // masterVolume becomes the row's limit unless it is 255, which makes
                    // createVolumeButtonItem read the stored limit instead.
                    items.add(createVolumeButtonItem(getFrontStereoChannel(), masterVolume, volumeTrimEnabled));
                }

                ListItemConfig channelLevelsHeaderItem = new ListItemConfig(ListItemType.LIST_ITEM_HEADER_UNDERLINE);
                channelLevelsHeaderItem.setTitle(getString(StringResourceIds.channelLevelsHeader));
                channelLevelsHeaderItem.setCheckable(false);
                items.add(channelLevelsHeaderItem);
            }

            if (rearLeftChannel != null) {
                ListItemConfig item = new ListItemConfig(ListItemType.HOME_THEATER_LIST_ITEM_TEXT_INC_DEC_COUNTERBOX);
                item.setTitle(getString(StringResourceIds.rearLeft) + ":");
                item.setPayload(new ChannelValue(rearLeftChannel.getDisplayName(),
                        (Integer) channelLevels.get(SpeakerChannel.REAR_LEFT),
                        SpeakerChannel.REAR_LEFT));
                item.setDescription(formatLevel((Integer) channelLevels.get(SpeakerChannel.REAR_LEFT)));
                item.setSelected((Boolean) channelUpdating.get(SpeakerChannel.REAR_LEFT));
                updateItemState(item, rearLeftChannel);
                item.setLayoutRes(-333);
                items.add(item);

            }
            if (rearRightChannel != null) {
                ListItemConfig item = new ListItemConfig(ListItemType.HOME_THEATER_LIST_ITEM_TEXT_INC_DEC_COUNTERBOX);
                item.setTitle(getString(StringResourceIds.rearRight) + ":");
                item.setPayload(new ChannelValue(rearRightChannel.getDisplayName(),
                        (Integer) channelLevels.get(SpeakerChannel.REAR_RIGHT),
                        SpeakerChannel.REAR_RIGHT));
                item.setDescription(formatLevel((Integer) channelLevels.get(SpeakerChannel.REAR_RIGHT)));
                item.setSelected((Boolean) channelUpdating.get(SpeakerChannel.REAR_RIGHT));
                updateItemState(item, rearRightChannel);
                item.setLayoutRes(-333);
                items.add(item);
            }
            if (rearStereoChannel != null) {
                ListItemConfig item = new ListItemConfig(ListItemType.HOME_THEATER_LIST_ITEM_TEXT_INC_DEC_COUNTERBOX);
                item.setTitle(getString(StringResourceIds.rearStereo) + ":");
                item.setPayload(new ChannelValue(rearStereoChannel.getDisplayName(),
                        (Integer) channelLevels.get(SpeakerChannel.REAR_STEREO),
                        SpeakerChannel.REAR_STEREO));
                item.setDescription(formatLevel((Integer) channelLevels.get(SpeakerChannel.REAR_STEREO)));
                item.setSelected((Boolean) channelUpdating.get(SpeakerChannel.REAR_STEREO));
                updateItemState(item, rearStereoChannel);
                item.setLayoutRes(-333);
                items.add(item);
            }

            if (lowFrequencyChannel != null) {
                ListItemConfig item = new ListItemConfig(ListItemType.HOME_THEATER_LIST_ITEM_TEXT_INC_DEC_COUNTERBOX);
                item.setTitle(getString(StringResourceIds.subwoofer) + ":");
                item.setPayload(new ChannelValue(lowFrequencyChannel.getDisplayName(),
                        (Integer) channelLevels.get(SpeakerChannel.LOW_FREQUENCY_EFFECTS),
                        SpeakerChannel.LOW_FREQUENCY_EFFECTS));
                item.setDescription(formatLevel((Integer) channelLevels.get(SpeakerChannel.LOW_FREQUENCY_EFFECTS)));
                item.setSelected((Boolean) channelUpdating.get(SpeakerChannel.LOW_FREQUENCY_EFFECTS));
                updateItemState(item, lowFrequencyChannel);
                item.setLayoutRes(-333);
                items.add(item);
            }

            if (lowFrequencyChannel2 != null) {
                ListItemConfig item = new ListItemConfig(ListItemType.HOME_THEATER_LIST_ITEM_TEXT_INC_DEC_COUNTERBOX);
                item.setTitle(getString(StringResourceIds.subwoofer2) + ":");
                item.setPayload(new ChannelValue(lowFrequencyChannel2.getDisplayName(),
                        (Integer) channelLevels.get(SpeakerChannel.LOW_FREQUENCY_EFFECTS_2),
                        SpeakerChannel.LOW_FREQUENCY_EFFECTS_2));
                item.setDescription(formatLevel((Integer) channelLevels.get(SpeakerChannel.LOW_FREQUENCY_EFFECTS_2)));
                item.setSelected((Boolean) channelUpdating.get(SpeakerChannel.LOW_FREQUENCY_EFFECTS_2));
                updateItemState(item, lowFrequencyChannel2);
                item.setLayoutRes(-333);
                items.add(item);
            }
        }
        return items;
    }

    /**
     * The target position is used as the front device level. If it is accepted, the rows are
     * rebuilt and the front channel is marked updating.
     */
    @Override
    protected boolean onItemSwap(ListItemConfig spec, int from, int to) {
        if (setSpeakerLevel(to, true)) {    // setSpeakerLevel(int index, boolean updateSpeakers)
            setItems2(getDummyItems());
            setFrontStereoUpdating(); // mark as updating and start progress (ProgressRunnable)
        }
        return true;
    }

    /**
     * An enabled row sends the SpeakerHelper limit stored under the setup id; a disabled row sends
     * 255, the value createVolumeButtonItem takes as its marker. A level rejected by
     * setSpeakerLevel leaves everything unchanged.
     */
    @Override
    protected void onItemDismiss(ListItemConfig item, int position) {
        int level;

        if (item.isEnabled()) {
            level = SpeakerHelper.getLevelLimit(setup.getId());
        } else {
            level = 255;
        }

        if (setSpeakerLevel(level, true)) { // setSpeakerLevel(int index, boolean updateSpeakers)
            setItems2(getDummyItems());
            setFrontStereoUpdating(); // mark as updating and start progress (ProgressRunnable)
        }
    }

    /**
     * Map keys for this class's per-channel state; channelMap converts the six SDK channels with
     * the same names into these.
     */
    public enum SpeakerChannel {
        LOW_FREQUENCY_EFFECTS, FRONT_STEREO, REAR_LEFT, REAR_RIGHT, REAR_STEREO, LOW_FREQUENCY_EFFECTS_2
    }

    /**
     * Subclasses return one of the first two from getEditMode; EDIT_MASTER_VOLUME and WHITE_NOISE
     * tag row payloads so onListItemClick can tell the tone row apart.
     */
    public enum EditMode {
        EDIT_DISTANCE_TO_SPEAKERS, EDIT_VOLUME_TRIM, EDIT_MASTER_VOLUME, WHITE_NOISE
    }

    /**
     * Mutable payload of one level row: the device name and channel are fixed, while the value is
     * changed by stepping and the popup and read by scheduleSpeakerUpdate.
     */
    private static final class ChannelValue {
        private final String device;
        private final SpeakerChannel channel;
        private int value;

        /**
         * Callers pass Integer values from channelLevels; these are auto-unboxed into the int
         * parameter, so a missing map entry would throw NullPointerException here.
         */
        private ChannelValue(String device, int value, SpeakerChannel channel) {
            this.device = device;
            this.value = value;
            this.channel = channel;
        }

        static String getDevice(ChannelValue value) {
            return value.device;
        }

        static SpeakerChannel getChannel(ChannelValue value) {
            return value.channel;
        }

        static int getValue(ChannelValue value) {
            return value.value;
        }

        static void setValue(ChannelValue channelValue, int value) {
            channelValue.value = value;
        }
    }

    /**
     * Per-device retry record: the last level saved and how many saves have happened since the
     * last reset.
     */
    private static final class ChannelVolumeState {
        private final SpeakerChannel channel;
        private int level;
        private int adjustCount;

        ChannelVolumeState(SpeakerChannel channel) {
            this.adjustCount = 0;
            this.channel = channel;
        }

        int getAdjustCount() {
            return adjustCount;
        }

        int getLevel() {
            return level;
        }

        SpeakerChannel getChannel() {
            return channel;
        }

        void increment() {
            adjustCount++;
        }

        void reset() {
            adjustCount = 0;
        }

        void setLevel(int level) {
            this.level = level;
        }
    }

    /**
     * Refreshes the rows once when the handler runs it and records that it ran; setChannelProgress
     * uses that record to choose between refreshing at once and cancelling.
     */
    private final class ProgressRunnable implements Runnable {
        boolean done;

        private ProgressRunnable() {
            super();
            this.done = false;
        }

        boolean isDone() {
            return done;
        }

        public void run() {
            setItems2(getDummyItems());
            done = true;
        }
    }

    /**
     * Asks for zone 3 pairing before the background work, then polls for it. The tone itself
     * starts from the STATE_PAIRED zone event; cancellation ends in onPairingFailed.
     */
    private class PairingTask extends MediumPriorityAsyncTask {
        /**
         * With one-second sleeps, 25 attempts give up to about 25 seconds of polling before the
         * task returns.
         */
        private final int maxCount;
        private int counter;
        private SpeakerLayout pairingSetup;

        PairingTask(SpeakerLayout pairingSetup) {
            maxCount = 25;
            counter = 0;
            this.pairingSetup = pairingSetup;
        }

        @Override
        protected void onCancelled(Object result) {
            // The result is cast to Void, and onPairingFailed does not read it.
            onPairingFailed((Void) result);
        }

        @Override
        protected void onPreExecute2() {
            try {
                // A ControllerException is printed and cancels the task, so polling stops at
                // once.
                controller.pairZone(pairingSetup, ZoneId.ZONE_3, InputSource.PLAY_FI);
            } catch (DeviceGroup.ControllerException e) {
                e.printStackTrace();
                cancel2(true);
            }
        }

        protected Void waitForPairing(Void[] params) {
            // Polls once a second until the zone is paired or the attempts run out
            while (!isCancelled() && counter < maxCount) {
                try {
                    // An interrupted sleep is ignored; the isCancelled check at the top of the
                    // loop decides whether polling goes on.
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                }
                // Pairing ends the loop with a break, since the loop condition only checks for
                // cancellation and the attempt count.
                if (controller.isZonePaired(ZoneId.ZONE_3)) {
                    break;
                }
                // Counts only failed polls; for example a zone that pairs on the third check
                // returns after two increments.
                counter++;
            }
            return null;
        }

        /**
         * Resets the counter, drops the task reference and tears down zone 3 playback, unless a
         * newer task has replaced this one.
         */
        protected void onPairingFailed(Void result) {
            // Only the task that pairingTask still points to tears the session down, so a
            // cancelled older task does not unpair a zone that a newer task is pairing.
            if (pairingTask != this) {
                return;
            }
            counter = 0;
            cancelPairing();
            stopPlayback();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The generic parameters are cast to Void[] for waitForPairing, which does not read
            // them.
            return waitForPairing((Void[]) params);
        }
    }
}
