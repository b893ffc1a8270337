package app.speaker;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.databinding.DataBindingUtil;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.AttrIds2;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringIds;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.controller.ChannelInfo;
import com.solrovia.garrabex.sdk.controller.ContentListListener;
import com.solrovia.garrabex.sdk.controller.DeviceEventListener;
import com.solrovia.garrabex.sdk.controller.DeviceStatusListener;
import com.solrovia.garrabex.sdk.controller.OperationListener;
import com.solrovia.garrabex.sdk.controller.OperationState;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.SpeakerLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.databinding.TrackStatus;
import app.renvoro.SpeakerHelper;
import app.renvoro.SpeakerType;
import app.ui.BaseStaticListFragment;
import app.ui.ListItemConfig;
import app.ui.ListItemType;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * This fragment hosts the master channel controls along with provides an informative view
 * for the rear channel setup
 */
public final class RearChannelEditIntroFragment extends BaseStaticListFragment implements ContentListListener, OperationListener,
        DeviceStatusListener, DeviceEventListener {

    /**
     * Data bound into the list header: the layout to show and the listener that receives its
     * touches.
     */
    public static class TouchHeader {

        public final int layoutId;

        public final View.OnTouchListener touchListener;

        TouchHeader(int layoutId, View.OnTouchListener touchListener) {
            this.layoutId = layoutId;
            this.touchListener = touchListener;
        }

    }

    private enum ItemType {

        /**
         * The {@link ItemType} for dealing with the speaker distance.
         */
        ITEM_TYPE_DISTANCE,

        /**
         * The {@link ItemType} for dealing with the speaker level.
         */
        ITEM_TYPE_LEVEL

    }

    /**
     * Payload stored on each list item. The distance and level summary items carry a null device
     * id. Only the master seekbar carries a device id, which is the master channel's display name.
     */
    private static class ItemTag {

        /**
         * The {@link String} deviceID for the tag
         */
        private final String deviceId;

        /**
         * The {@link ItemType} representing the type of list item being used per tag
         */
        private final ItemType itemType;

        /**
         * Constructor to create a {@link ItemTag} container with the {@link String} deviceID and {@link ItemType} of the item
         *
         * @param deviceId The {@link String} deviceID of the tag
         * @param itemType The {@link ItemType} corresponding to the list item
         */
        ItemTag(String deviceId, ItemType itemType) {
            this.deviceId = deviceId;
            this.itemType = itemType;
        }

        /**
         * Method for getting the {@link String} deviceID of the {@link ItemTag}
         *
         * @param itemTag The {@link ItemTag} to obtain the deviceID from
         * @return The {@link String} deviceID for the {@link ItemTag}
         */
        static String getDeviceId(ItemTag itemTag) {
            return itemTag.deviceId;
        }

        /**
         * Method for getting the {@link ItemType} of the {@link ItemTag} list item
         *
         * @param itemTag The {@link ItemTag} to obtain the {@link ItemType} of
         * @return The {@link ItemType} for the passed {@link ItemTag}
         */
        static ItemType getItemType(ItemTag itemTag) {
            return itemTag.itemType;
        }

    }

    /**
     * The {@link SpeakerLayout} with the current rear channel setup data
     */
    private SpeakerLayout setupInfo;

    /**
     * The {@link GarraBexController} singleton object
     */
    private GarraBexController controller;

    /**
     * The broadcast manager used by the fragment to send the edit intents
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The time of the last level change by the user, or -1 if none is pending
     */
    private long lastTouchTime = -1;
    /**
     * The {@link String} for the distance header
     */
    private String distanceHeader;

    /**
     * The {@link String} for the level header
     */
    private String levelHeader;

    /**
     * The {@link String} for the channel header
     */
    private String channelHeader;

    /**
     * The {@link String} for the left speaker
     */
    private String leftLabel;

    /**
     * The {@link String} for the right speaker
     */
    private String rightLabel;

    /**
     * The {@link String} for the master speaker
     */
    private String masterLabel;

    /**
     * The {@link String} for the rear speaker
     */
    private String rearLabel;

    /**
     * The level of the master volume
     */
    private int masterLevel;

    /**
     * True while a master level change is in progress
     */
    private boolean levelUpdating;

    /**
     * A {@link Map} to save all level update counters
     */
    private final Map levelCounters = new HashMap();

    /**
     * A {@link Map} for all {@link RearChannelEditIntroFragment.LevelProgressRunnable} not yet run
     */
    private final Map progressRunnables = new HashMap();

    /**
     * A {@link Handler} object to schedule code on the main thread
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Reads the master level from the master channel's group name. If no channel has the master
     * role, masterLevel keeps its previous value. Integer.valueOf throws NumberFormatException on
     * a non-numeric name.
     */
    private void updateMasterChannel() {
        Collection<ChannelInfo> devices = setupInfo.getDevices();

        for (ChannelInfo channelInfo : devices) {
            switch (channelInfo.getChannelRole()) {
                case MASTER_CHANNEL:
                    masterLevel = Integer.valueOf(channelInfo.getGroupName());
                    break;
            }

        }
    }

    /**
     * Method that returns a new instance of RearChannelEditIntroFragment with the current setup info
     *
     * @param setupInfo The current rear channel setup data
     * @return The newly created {@link RearChannelEditIntroFragment} instance
     */
    public static RearChannelEditIntroFragment newInstance(SpeakerLayout setupInfo) {
        RearChannelEditIntroFragment fragment = new RearChannelEditIntroFragment();
        Bundle args = new Bundle();
        // Stored under "SetupInfo", the same key onCreate reads back.
        args.putSerializable("SetupInfo", setupInfo);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The {@link Runnable} for an updating volume.
     */
    private class LevelProgressRunnable implements Runnable {

        /**
         * True once this runnable has run
         */
        boolean done = false;

        @Override
        public void run() {
            // Rebuilding picks up the current levelUpdating flag. The done flag lets
            // setUpdating(false) tell a refresh that already ran from one still queued.
            setItems2(getDummyItems());
            done = true;
        }

        /**
         * Determines if the this runnable has finished its execution.
         *
         * @return True if the runnable has finished its execution.
         */
        boolean isDone() {
            return done;
        }

    }

    /**
     * Per-device retry state. Each send increments count. A success, or a failure once count
     * reaches 3, resets it to 0.
     */
    private static class LevelCounter {

        /**
         * The number of level updates sent since the last reset
         */
        private int count = 0;

        /**
         * The level last sent for the speaker
         */
        private int level;

        /**
         * The {@link SpeakerType} defining the current speaker channel
         */
        private final SpeakerType channel;

        LevelCounter(SpeakerType type) {
            super();

            channel = type;
        }

        /**
         * @return The number of level updates sent since the last reset
         */
        int getCount() {
            return count;
        }

        /**
         * @return The level of the speaker selected
         */
        int getLevel() {
            return level;
        }

        /**
         * @return The {@link SpeakerType} representing the current channel of the setup
         */
        SpeakerType getChannel() {
            return channel;
        }

        /**
         * Increment the number of level updates sent
         */
        void increment() {
            count = count + 1;
        }

        /**
         * Reset the level update count to 0
         */
        void reset() {
            count = 0;
        }

        /**
         * Set the level of the speaker setup
         *
         * @param speakerLevel The level of speaker
         */
        void setLevel(int speakerLevel) {
            level = speakerLevel;
        }

    }

    /**
     * Clears the pending touch marker and decides whether an incoming update should be applied.
     *
     * @return False if a touch was pending and the controller has no pending updates, otherwise true.
     */
    private boolean consumePendingUpdate() {
        boolean consume = true;
        // Only whether lastTouchTime is -1 matters here. The first update after a touch clears the
        // marker, and that update is dropped unless the controller still has updates pending.
        if (lastTouchTime != -1) {
            lastTouchTime = -1;
            if (controller.getPendingUpdateCount() <= 0) {
                consume = false;
            }
        }
        return consume;
    }

    /**
     * Determines if the currently stored setup is the same as the one passed in.
     *
     * @param setupInfo The current {@link SpeakerLayout} to compare against.
     * @return True if they're the same, otherwise false.
     */
    private boolean isSameSetup(SpeakerLayout setupInfo) {
        return matchesSetup(setupInfo , null);
    }

    /**
     * Determines if the indicated setup has been loaded into this fragment.
     *
     * @param setupInfo The current {@link SpeakerLayout} to compare against.
     * @param deviceId The device the update came from, or null
     * @return True if they're the same, otherwise false.
     */
    private boolean matchesSetup(SpeakerLayout setupInfo, String deviceId) {
        String currentSetupId = this.setupInfo.getId();
        // The setup ids must match. A device update is also accepted when the device id equals the
        // setup id or the controller still has updates pending.
        return setupInfo.getId().equals(currentSetupId) && (deviceId == null || deviceId.equals(currentSetupId)
                || controller.getPendingUpdateCount() > 0);
    }

    /**
     * Method used to save the current level change of the passed speaker channel and send it to the controller
     *
     * @param id  The speaker identifier
     * @param speakerLevel The new level selected by the user
     * @param type The type of speaker channel that is being changed
     */
    private void cacheLevel(String id, int speakerLevel, SpeakerType type) {
        // One counter per device id, created on first use. Its channel type is fixed by that first
        // call.
        LevelCounter counter = (LevelCounter) levelCounters.get(id);
        if (counter == null) {
            counter = new LevelCounter(type);
            levelCounters.put(id, counter);
        }
        counter.setLevel(speakerLevel);
        // Counts every send, retries included. Example: a first send and two retries bring count
        // to 3, so a third failure stops retrying.
        counter.increment();

        controller.sendLevelUpdate(setupInfo, id, speakerLevel + "", 3);
    }

    /**
     * Sends the current speaker channel distances to the controller
     */
    private void sendNames() {
        // Keyed by display name, so two channels with the same display name keep only the last
        // group id.
        Map nameMap = new HashMap();

        String setupId = setupInfo.getId();
        Collection<ChannelInfo> devices = setupInfo.getDevices();
        for (ChannelInfo channelInfo : devices) {
            nameMap.put(channelInfo.getDisplayName(), channelInfo.getGroupId());
        }

        controller.sendChannelNames(setupId, this, nameMap);
    }

    /**
     * Sends a request to the controller for the new speaker channel levels
     */
    private void sendLevels() {
        Map levelMap = new HashMap();

        String setupId = setupInfo.getId();
        Collection<ChannelInfo> devices = setupInfo.getDevices();
        for (ChannelInfo channelInfo : devices) {
            // Channels with any other role are sent as "0".
            int level = 0;

            switch (channelInfo.getChannelRole()) {
                case MASTER_CHANNEL:
                    // The master value comes from the local field, so a seekbar change goes out
                    // before the device reports it back.
                    level = masterLevel;
                    break;
                case LEFT_CHANNEL:
                case RIGHT_CHANNEL:
                case REAR_CHANNEL:
                    // Integer.parseInt throws NumberFormatException if the group name is not
                    // numeric.
                    level = Integer.parseInt(channelInfo.getGroupName());
                    break;
            }

            levelMap.put(channelInfo.getDisplayName(), level + "");

        }

        controller.sendChannelLevels(setupId, this, levelMap);
    }

    /**
     * Refreshes the current setup with up-to-date setup data from the controller singleton object
     */
    private void refreshSetup() {
        SpeakerLayout curSetup = null;
        Collection<SpeakerLayout> setups = controller.getSetups();
        for (SpeakerLayout setup : setups) {
            if (setup.getId().equals(setupInfo.getId())) {
                curSetup = setup;
                break;
            }
        }
        // The setup is no longer known to the controller, so it is treated as deleted.
        if (curSetup == null) {
            popToList();
        } else {
            setSetupInfo(curSetup);
        }
    }

    /**
     * Method called to refresh the level progress for the speaker selected. If the
     * update level is true, it will repopulate the list after a delay; if false it
     * cancels the pending refresh, or repopulates the list if the refresh already ran
     *
     * @param speakerType The {@link SpeakerType} for the speaker selected
     * @param speakerUpdate True; if the speaker level has been updated, otherwise false
     */
    private void setUpdating(SpeakerType speakerType, boolean speakerUpdate) {
        switch (speakerType) {
            case SPEAKER_TYPE_FRONT_DEVICE:
                levelUpdating = speakerUpdate;
                break;
        }

        if (speakerUpdate) {
            LevelProgressRunnable runnable = new LevelProgressRunnable();
            progressRunnables.put(speakerType, runnable);
            // The list refresh that shows the updating state runs 500 ms later, and only if it is
            // not cancelled first.
            handler.postDelayed(runnable, 500);
        } else {
            // Expects an earlier setUpdating(type, true) for the same type. A later true call
            // replaces the map entry, so only the newest runnable is checked here.
            LevelProgressRunnable runnable = (LevelProgressRunnable) progressRunnables.get(speakerType);
            // If the delayed refresh already showed the updating state, rebuild now to clear it.
            // Otherwise cancel it so it never shows.
            if (runnable.isDone()) {
                setItems2(getDummyItems());
            } else {
                handler.removeCallbacks(runnable);
            }
        }
    }

    /**
     * Method called to set the time where the fragment is touched
     */
    private void markTouched(ItemType itemType) {
        switch (itemType) {
            case ITEM_TYPE_LEVEL:
                setUpdating(SpeakerType.SPEAKER_TYPE_FRONT_DEVICE, true);
                break;
            case ITEM_TYPE_DISTANCE:
                break;
        }
        // Set after setUpdating, so the next device update counts as following this touch.
        lastTouchTime = System.currentTimeMillis();
    }

    /**
     * Method used to set the volume for the passed speaker.
     *
     * @param speakerType The {@link SpeakerType} for the speaker being adjusted
     * @param speakerLevel The new level selected by the user
     */
    private void setLevelLocal(SpeakerType speakerType, int speakerLevel) {
        switch (speakerType) {
            case SPEAKER_TYPE_FRONT_DEVICE:
                // Only the front device type changes masterLevel. Other types are ignored.
                masterLevel = speakerLevel;
                break;
        }
    }

    /**
     * Creates a list item that displays the current distance of each channel of the setup
     *
     * @param master The master channel's distance
     * @param left  The left channel's distance
     * @param right The right channel's distance
     * @param rear  The rear channel's distance
     * @param setupType The {@link SpeakerLayout.SetupType} containing the number of channels in the current setup
     * @return A {@link ListItemConfig} for the basic item
     */
    private ListItemConfig createDistanceItem(int master, int left, int right, int rear, SpeakerLayout.SetupType setupType) {
        ListItemConfig item = new ListItemConfig(ListItemType.LIST_ITEM_SUBTEXT_SUBTEXT_SUBTEXT_BUTTON);
        item.setKey(masterLabel + ": " + SpeakerHelper.formatDistance(master, getResources()));
        // Setup types not listed leave the image and thumb text unset. Only the master distance is
        // shown for them.
        switch (setupType) {
            case SINGLE_RECEIVER_TWO_REAR_SETUP:
            case TWO_REAR_SETUP:
                item.setImageUrl(leftLabel + ": " + SpeakerHelper.formatDistance(left, getResources()));
                item.setThumbUrl(rightLabel + ": " + SpeakerHelper.formatDistance(right, getResources()));
                break;
            case SINGLE_REAR_SETUP:
                item.setImageUrl(rearLabel + ": " + SpeakerHelper.formatDistance(rear, getResources()));
        }
        item.setPayload(new ItemTag(null, ItemType.ITEM_TYPE_DISTANCE));
        item.setLabel(getString(StringResourceIds.stringIdEdit));
        return item;
    }

    /**
     * Method that generates the specific header list item
     *
     * @param header The text of the header
     * @return A {@link ListItemConfig} for the header item
     */
    private ListItemConfig createHeaderItem(String header) {
        ListItemConfig item = new ListItemConfig(ListItemType.LIST_ITEM_HEADER);
        item.setTitle(header);
        item.setCheckable(false);
        return item;
    }

    /**
     * Creates a list item that displays the current level of each channel of the setup
     *
     * @param id2Channel  The left channel's level
     * @param id3Channel The right channel's level
     * @param surroundChannel The rear channel's level
     * @param setupType  The {@link SpeakerLayout.SetupType} containing the number of channels in the current setup
     * @return A {@link ListItemConfig} for the basic item
     */
    private ListItemConfig createLevelItem(int id2Channel, int id3Channel, int surroundChannel, SpeakerLayout.SetupType setupType) {
        ListItemConfig item = new ListItemConfig(ListItemType.LIST_ITEM_SUBTEXT_SUBTEXT_BUTTON);
        switch (setupType) {
            case TWO_REAR_SETUP:
            case SINGLE_RECEIVER_TWO_REAR_SETUP:
                item.setKey(leftLabel + ": " + SpeakerHelper.intToString(id2Channel));
                item.setImageUrl(rightLabel + ": " + SpeakerHelper.intToString(id3Channel));
                break;
            case SINGLE_REAR_SETUP:
                item.setKey(rearLabel + ": " + SpeakerHelper.intToString(surroundChannel));
                break;
        }
        item.setPayload(new ItemTag(null, ItemType.ITEM_TYPE_LEVEL));
        item.setLabel(getString(StringResourceIds.stringIdEdit));
        return item;
    }

    /**
     * Creates a list item that represents an individual speaker
     *
     * @param speaker The {@link ChannelInfo} for the speaker info
     * @param speakerLevel The level of the individual speaker, or 255 to use the stored level
     * @param updating True; if the speaker is currently updating, otherwise false
     * @return A {@link ListItemConfig} for the speaker item
     */
    private ListItemConfig createMasterSeekbar(ChannelInfo speaker, int speakerLevel, boolean updating) {
        ListItemConfig item = new ListItemConfig(ListItemType.LIST_ITEM_SPEAKER_SEEKBAR);
        item.setRightMargin(-16777216);
        int levelLimit = speakerLevel;
        // A level of 255 enables the item and takes its value from SpeakerHelper, keyed by display
        // name. Any other level is first stored as that channel's default.
        if (speakerLevel == 255) {
            item.setEnabled(true);
            levelLimit = SpeakerHelper.getLevelLimit(speaker.getDisplayName());
        } else {
            SpeakerHelper.setChannelDefault(speaker.getDisplayName(), speakerLevel);
        }
        item.setMinWidth(levelLimit);
        item.setPayload(new ItemTag(speaker.getDisplayName(), ItemType.ITEM_TYPE_LEVEL));
        item.setSelected(updating);
        return item;
    }

    /**
     * Updates the status of a {@link ListItemConfig} based on how it has been modified by the user
     *
     * @param item        The list item that has been modified
     * @param locator     The new level of the list item
     * @param retryUpdate True; if the new level should be sent to the controller, otherwise false
     * @return True; if the item is a level item and the level is valid, otherwise false
     */
    private boolean applyLevel(ListItemConfig item, int locator, boolean retryUpdate) {
        ItemTag itemTag = (ItemTag) item.getPayload();
        String id = ItemTag.getDeviceId(itemTag);

        boolean shouldUpdate = true;
        SpeakerType channelName;
        // An invalid level falls through to default on purpose. Distance items also land there, so
        // only a valid level returns true.
        switch (ItemTag.getItemType(itemTag)) {
            case ITEM_TYPE_LEVEL:
                channelName = SpeakerType.SPEAKER_TYPE_FRONT_DEVICE;
                if (SpeakerHelper.isValidLevel(locator, channelName)) {
                    if (retryUpdate) {
                        cacheLevel(id, locator, channelName);
                        sendLevels();
                    }
                    setLevelLocal(channelName, locator);
                    break;
                }
            default:
                shouldUpdate = false;
                break;
        }

        return shouldUpdate;
    }

    /**
     * Tells the user that the setup has been deleted and pops back to the surround sound list
     */
    private void popToList() {
        Toast.makeText(getContext(), "Rear Channel Setup [" + setupInfo.getName() + "] has been deleted",
                Toast.LENGTH_SHORT).show();
        Intent popPortion = new Intent();
        popPortion.setAction("com.solrovia.garrabex.spotify.pop_to_specified_tag");
        popPortion.putExtra("com.solrovia.garrabex.spotify.pop_tag_arg", "RenvoRoListFragment");
        getLocalBroadcastManager().sendBroadcast(
                popPortion);
    }

    /**
     * Handles the speaker requests to the controller fragment.
     *
     * @param updated   True; if the speaker request has been successful, otherwise false
     * @param deviceId The device the result is for
     */
    private void finishLevelUpdate(boolean updated, String deviceId) {
        LevelCounter counter = (LevelCounter) levelCounters.get(deviceId);
        if (counter != null) {
            boolean displayError = false;
            // Example: after three sends without success, count is 3, so the error is shown and no
            // retry follows.
            if (counter.getCount() >= 3) {
                displayError = true;
            }
            if (updated || displayError) {
                // Both outcomes end the update: the counter is cleared and the updating state is
                // dropped.
                counter.reset();
                setUpdating(counter.getChannel(), false);
            }
            if (displayError) {
                Toast.makeText(getThemedContext(), StringResourceIds.stringIdUpdateFailed,
                        Toast.LENGTH_SHORT).show();
            } else if (!updated) {
                // A failure below the limit resends the last cached level, which increments the
                // count again.
                cacheLevel(deviceId, counter.getLevel(), counter.getChannel());
            }
        }
    }

    /**
     * Method that will set the current setup data to the passed setup info, send its levels and distances
     * and rebuild the list.
     *
     * @param setupInfo The most up to date setup information
     */
    private void setSetupInfo(SpeakerLayout setupInfo) {
        this.setupInfo = setupInfo;
        // masterLevel must be refreshed before sendLevels, which sends it for the master channel.
        updateMasterChannel();
        sendLevels();
        sendNames();
        setItems2(getDummyItems());
    }

    /**
     * Checks to see if an update is for a device that is not part of the current setup
     *
     * @param deviceId The {@link String} deviceID of the reference
     * @return True if the device is not in the setup, else false
     */
    private boolean isNotInSetup(String deviceId) {
        boolean notInSetup = true;
        Collection<ChannelInfo> devices = setupInfo.getDevices();
        for (ChannelInfo device : devices) {
            // Matches on display name. deviceId must not be null.
            if (deviceId.equals(device.getDisplayName())) {
                notInSetup = false;
                break;
            }
        }
        return notInSetup;
    }

    @Override
    public void onPlaylistsLoaded(List playlists) {
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels queued refreshes so none rebuilds the list after the view is gone.
        for (LevelProgressRunnable runnable : (Collection<LevelProgressRunnable>) progressRunnables.values()) {
            handler.removeCallbacks(runnable);
        }
        String setupId = setupInfo.getId();
        controller.removeOperationListener(this);
        controller.removeDeviceEventListener(this);
        // Drops this setup's queued updates and requests so none are sent after the view is
        // destroyed.
        controller.clearPendingUpdates(setupId);
        controller.clearRequests(setupId);
    }

    @Override
    public void onDeviceChanged(SpeakerLayout setup, String label) {
        // consumePendingUpdate is evaluated last, so the touch marker is cleared only by an update
        // for this setup while resumed.
        if (isResumed() && matchesSetup(setup, label) && consumePendingUpdate()) {
            setupInfo = setup;
            sendNames();
            setItems2(getDummyItems());
        }
    }

    @Override
    protected Drawable getNavigationIcon() {
        Drawable drawable = DrawableCompat.wrap(ApplicationSingleton.combineResources(getResources(),
                ApplicationSingleton.resolveThemeResourceId(getThemedContext(), AttrIds2.navigationIconAttr),
                ResourceIds.navigationIcon).mutate());
        DrawableCompat.setTint(drawable, getResources().getColor((StringIds.navigationIconTint)));
        return drawable;
    }

    @Override
    public void onStart() {
        super.onStart();
        // May pop back to the setup list if the setup was deleted while away.
        refreshSetup();
        controller.addContentListener(this);
        controller.addDeviceStatusListener(this);
        sendLevels();
        sendNames();
    }

    @Override
    public void onStop() {
        super.onStop();
        controller.removeListener(this);
        controller.removeDeviceStatusListener(this);
    }

    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

    @Override
    protected void onListItemClick(AdapterView parent, View view, int position, long id, ListItemConfig elem) {
    }

    @Override
    protected boolean onItemPreview(ListItemConfig item , int position) {
        ItemTag itemTag = (ItemTag) item.getPayload();
        Intent intent = new Intent();
        intent.putExtra("com.solrovia.garrabex.surround_sound.setup_info_serializable_arg", setupInfo);
        switch (ItemTag.getItemType(itemTag)) {
            case ITEM_TYPE_DISTANCE:
                intent.setAction("com.solrovia.garrabex.surround_sound.edit_distance_fragment");
                break;
            case ITEM_TYPE_LEVEL:
                intent.setAction("com.solrovia.garrabex.surround_sound.edit_level_fragment");
                break;
        }
        broadcastManager.sendBroadcast(intent);
        return true;
    }

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.themeResId;
    }

    @Override
    protected boolean onItemMove(ListItemConfig item , int fromPosition, int toPosition) {
        return true;
    }

    @Override
    protected String getDataKey() {
        return "RearChannelEditIntroFragment";
    }

    @Override
    protected boolean onItemSwap(ListItemConfig item , int fromPosition, int toPosition) {
        ItemTag itemTag = (ItemTag) item.getPayload();
        // The target position is used as the new level value.
        if (applyLevel(item , toPosition, true)) {
            setItems2(getDummyItems());
            markTouched(ItemTag.getItemType(itemTag));
        }
        return true;
    }

    @Override
    protected void onItemDismiss(ListItemConfig item , int position) {
        // An enabled item applies the level limit stored under its device id. Otherwise 255 is
        // applied.
        int check = item.isEnabled() ? SpeakerHelper.getLevelLimit(ItemTag.getDeviceId((ItemTag) item.getPayload()))
                : 255;
        ItemTag tag = (ItemTag) item.getPayload();
        if (applyLevel(item , check, true)) {
            setItems2(getDummyItems());
            markTouched(ItemTag.getItemType(tag));
        }
    }

    @Override
    public void onOperationResult(OperationState state, final String deviceId) {
        // Checked for null first because isNotInSetup calls deviceId.equals.
        boolean notInSetup = (deviceId != null) && isNotInSetup(deviceId);

        if (!isResumed() || deviceId == null || notInSetup) {
            return;
        }

        switch (state) {
            case STATE_REAR_CHANNEL_LEVEL_UPDATE_SUCCEED:
                finishLevelUpdate(true, deviceId);
                break;
            case STATE_REAR_CHANNEL_LEVEL_UPDATE_FAILED:
                finishLevelUpdate(false, deviceId);
                break;
        }
    }

    @Override
    protected View createContentView(Context context, ViewGroup container, Bundle savedInstanceState) {
        // Kept for onItemPreview, which broadcasts the edit intents through it.
        broadcastManager = LocalBroadcastManager.getInstance(context);

        View parent = super.createContentView(context, container, savedInstanceState);

        int speaker;
        switch (setupInfo.getSetupType()) {
            case SINGLE_REAR_SETUP:
                speaker = ResourceIds.singleRearSetupHeader;
                break;
            case TWO_REAR_SETUP:
                speaker = ResourceIds.twoRearSetupHeader;
                break;
            case SINGLE_RECEIVER_TWO_REAR_SETUP:
                speaker = ResourceIds.singleReceiverTwoRearSetupHeader;
                break;
            default:
                // Only the three rear setup types have a header layout. Any other type stops view
                // creation.
                throw new IllegalStateException("Invalid Setup Type");
        }

        TrackStatus trackStatusBinding = DataBindingUtil.inflate((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE), ResourceIdsSetOne.touchHeaderLayout, null, false);

        // The header consumes all touches
        trackStatusBinding.setHeader(new TouchHeader(speaker, new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        }));

        getListView().addHeaderView(trackStatusBinding.getRoot());

        return parent;
    }

    @Override
    public void onSongsLoaded(List songs) {
        if (isResumed()) {
            SpeakerLayout setup = null;

            // The list holds SpeakerLayout objects. The first one with the same id is used.
            for (SpeakerLayout speakerLayout : (List<SpeakerLayout>) songs) {
                if (isSameSetup(speakerLayout)) {
                    setup = speakerLayout;
                    break;
                }
            }

            if (setup != null) {
                setSetupInfo(setup);
            }
        }
    }

    @Override
    public void onArtistsLoaded(List artists) {
    }

    @Override
    public void onContainersLoaded(List containers) {
        // The current setup appearing in this list is taken as its deletion.
        if (isResumed() && containers.contains(setupInfo)) {
            popToList();
        }
    }

    @Override
    public void onDeviceStatus(SpeakerLayout setupInfo, String id) {
        if (isResumed() && matchesSetup(setupInfo, id) && consumePendingUpdate()) {
            // Unlike onDeviceChanged, this refreshes the master level and resends levels rather
            // than names.
            this.setupInfo = setupInfo;
            updateMasterChannel();
            sendLevels();
            setItems2(getDummyItems());
        }
    }

    @Override
    protected List getDummyItems() {
        List items = new ArrayList();
        int id2Distance = 0;
        int id3Distance = 0;
        int surroundDistance = 0;
        int masterDistance = 0;
        int id2Level = 0;
        int id3Level = 0;
        int surroundLevel = 0;
        ChannelInfo masterChannel = null;

        Collection<ChannelInfo> devices = setupInfo.getDevices();

        for (ChannelInfo channelInfo : devices) {
            switch (channelInfo.getChannelRole()) {
                case MASTER_CHANNEL:
                    // Group id holds the distance and group name holds the level. A role with no
                    // channel keeps 0.
                    masterDistance = Integer.valueOf(channelInfo.getGroupId());
                    masterChannel = channelInfo;
                    break;
                case LEFT_CHANNEL:
                    id2Distance = Integer.valueOf(channelInfo.getGroupId());
                    id2Level = Integer.valueOf(channelInfo.getGroupName());
                    break;
                case RIGHT_CHANNEL:
                    id3Distance = Integer.valueOf(channelInfo.getGroupId());
                    id3Level = Integer.valueOf(channelInfo.getGroupName());
                    break;
                case REAR_CHANNEL:
                    surroundDistance = Integer.valueOf(channelInfo.getGroupId());
                    surroundLevel = Integer.valueOf(channelInfo.getGroupName());
                    break;
            }

        }

        SpeakerLayout.SetupType setupType = setupInfo.getSetupType();

        // Header and item pairs in fixed order: distance, level, then the master channel seekbar.
        items.add(createHeaderItem(distanceHeader));
        items.add(createDistanceItem(masterDistance, id2Distance, id3Distance, surroundDistance, setupType));
        items.add(createHeaderItem(levelHeader));
        items.add(createLevelItem(id2Level, id3Level, surroundLevel, setupType));
        items.add(createHeaderItem(channelHeader));
        items.add(createMasterSeekbar(masterChannel, masterLevel, levelUpdating));

        return items;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        Bundle bundle = getArguments();
        controller = GarraBexController.getInstance();
        setupInfo = (SpeakerLayout) bundle.getSerializable("SetupInfo");

        distanceHeader = getString(StringResourceIds.stringIdDistance);
        levelHeader = getString(StringResourceIds.stringIdLevel);
        leftLabel = getString(StringResourceIds.stringIdLeft);
        rightLabel = getString(StringResourceIds.stringIdRight);
        masterLabel = getString(StringResourceIds.stringIdMaster);
        rearLabel = getString(StringResourceIds.stringIdRear);

        int count = 0;
        // Channel count for the header: 2 for one rear speaker plus master, 3 for two rears. Other
        // types show 0.
        switch (setupInfo.getSetupType()) {
            case SINGLE_REAR_SETUP:
                count = 2;
                break;
            case TWO_REAR_SETUP:
            case SINGLE_RECEIVER_TWO_REAR_SETUP:
                count = 3;
                break;
        }
        channelHeader = String.format(getString(StringResourceIds.stringIdChannelCount), count);
        // masterLevel must be set before the first getDummyItems call.
        updateMasterChannel();
    }

    @Override
    protected CharSequence getSubtitle() {
        return setupInfo.getName();
    }

}
