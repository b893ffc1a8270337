/*
 * Shows and edits one home-theater speaker layout as a static list: a missing-speakers row when
 * any are missing, a distance section and a level section built from the layout's channels, then
 * rename and disband options. The layout arrives serialized in the fragment arguments and is
 * re-read from the shared controller each time the list is rebuilt, so rows reflect the
 * controller's current copy. Tapping or previewing a section broadcasts the layout to an editor
 * screen, while the item dismiss and swap callbacks set the master level directly, send it to the
 * front channel's device, push every channel level and schedule a delayed list rebuild. The
 * controller listener is registered in onStart and removed in onStop, and operation results for
 * devices outside this layout, or arriving while not resumed, are ignored. Which disband dialog is
 * open is saved with the instance state and reopened when the view is recreated.
 */
package app.alleren.setup;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.lifecycle.ViewModelProviders;

import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.ResourceIdsSetThree;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.ChannelInfo;
import com.solrovia.garrabex.sdk.controller.DeviceStatusListener;
import com.solrovia.garrabex.sdk.controller.OperationListener;
import com.solrovia.garrabex.sdk.controller.OperationState;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.SpeakerChannel;
import com.solrovia.garrabex.sdk.controller.SpeakerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.alleren.setup2.SpeakerSelectionViewModel;
import app.ui3.SoundbarUtils;
import app.renvoro.SpeakerHelper;
import app.renvoro.SpeakerType;
import app.ui.BaseStaticListFragment;
import app.ui.ListItemConfig;
import app.ui.ListItemType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EditAlleRenSetupFragment extends BaseStaticListFragment implements DeviceStatusListener, OperationListener {

    /**
     * Level of the master channel as an int; loaded from the layout's master channel when the view
     * is created, overwritten by level actions, and sent for the master channel by
     * updateChannelLevels in place of the layout's stored level.
     */
    private int masterLevel;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The layout being edited; set from the arguments, then swapped by refreshSetup for the
     * controller's current instance with the same id.
     */
    private SpeakerLayout alleRenSetup;
    private GarraBexController deviceController;

    /**
     * Pending list rebuilds keyed by speaker type; only the front device key is ever written, so
     * at most one runnable is tracked and a new one replaces the old.
     */
    private final Map<SpeakerType, LevelProgressRunnable> levelProgressRunnables = new HashMap<>();
    /**
     * Bound to the main looper so posted rebuilds run on the UI thread, where the list items are
     * set.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    // dialog state is saved and restored with the instance state
    private boolean isDialogShowing = false;
    private boolean isMissingDisbandDialogShowing = false;

    /**
     * Types of the list items shown on this screen.
     */
    private enum ItemType {
        /**
         * Item representing the Distance category.
         */
        ITEM_TYPE_DISTANCE,

        /**
         * Item representing the Level (Volume Trim) category.
         */
        ITEM_TYPE_LEVEL,

        /**
         * Item representing the Rename option.
         */
        ITEM_RENAME,

        /**
         * Item representing the Disband option.
         */
        ITEM_DISBAND,

        /**
         * Item representing the Missing Speakers option.
         */
        ITEM_MISSING_SPEAKERS
    }

    /**
     * State attached to a level item. Its accessors always throw.
     */
    private abstract static class ItemState {
        static String getKey(ItemState itemState) {
            throw null;
        }

        static ItemType getItemType(ItemState itemState) {
            throw null;
        }
    }

    /**
     * A {@code Runnable} which refreshes the list items when run and remembers that it has run.
     */
    private class LevelProgressRunnable implements Runnable {
        boolean finished = false;
        boolean isFinished() {
            return finished;
        }
        @Override
        public void run() {
            // Rebuilding through getDummyItems re-reads the layout from the controller, so the
            // rows show whatever levels the controller holds when the delay expires.
            setItems2(getDummyItems());
            // Set after the rebuild so toggleLevelProgress(false) knows a later result needs its
            // own rebuild rather than a cancel.
            finished = true;
        }
    }

    /**
     * Returns true only when the item is a level item and value passes SpeakerHelper.isValidLevel
     * for the front device; then the master level is stored and, when isDismiss is set, the level
     * goes to the front channel's device followed by the full set of channel levels. Any other
     * item type, or a rejected value, changes nothing and returns false, so callers skip their
     * rebuild.
     */
    private boolean applyLevelAction(ListItemConfig item, int value, boolean isDismiss) {
        boolean applied = false;
        // Level rows carry their ItemType alone. The level set here is the master's, and the master
        // channel is the front one, so that channel's device gets it.
        ItemType itemType = (ItemType) item.getExtra();
        String setupKey = alleRenSetup.getChannelInfo(SpeakerChannel.FRONT_STEREO).getDeviceId();
        switch (itemType) {
            case ITEM_TYPE_LEVEL:
                final SpeakerType speakerType = SpeakerType.SPEAKER_TYPE_FRONT_DEVICE;
                if (SpeakerHelper.isValidLevel(value, speakerType)) {
                    updateMasterLevel(speakerType, value);
                    if (isDismiss) {
                        sendLevelUpdate(setupKey, value, speakerType);
                        // Sent after the single-device update so the pairing-wide map carries the
                        // new masterLevel for the master channel.
                        updateChannelLevels();
                    }
                    applied = true;
                }
                break;

        }
        return applied;
    }

    /**
     * Sends the setup serialized under "AlleRenSetup", the same key used by the edit
     * broadcasts.
     */
    private void sendDisbandBroadcast(SpeakerLayout alleRenSetup) {
        Intent intent = new Intent("com.solrovia.garrabex.alleren.action.home_theater_disband");
        Bundle bundle = new Bundle();
        bundle.putSerializable("AlleRenSetup", alleRenSetup);
        intent.putExtras(bundle);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Stops the level progress once a level update succeeded.
     * @param success   {@code true} if the operation succeeded, {@code false} otherwise.
     * @param setupKey  The device the result was reported for.
     */
    private void onLevelUpdateResult(boolean success, String setupKey) {
        // A failed update leaves the pending runnable in place, so it still fires after its delay
        // and rebuilds the list; a success cancels it if still pending or, if it already ran,
        // rebuilds the list at once.
        if (success) {
            toggleLevelProgress(false);
        }
    }

    /**
     * Returns false when name equals the device id of any channel in the layout, and true
     * otherwise, including for an empty channel list; onOperationResult treats a true result as a
     * device from another setup.
     */
    private boolean isNameAvailable(String name) {
        List<ChannelInfo> channelInfoList = alleRenSetup.getChannels();
        for (ChannelInfo channelInfo : channelInfoList) {
            if (name.equals(channelInfo.getDeviceId())){
                return false;
            }
        }
        return true;
    }


    /**
     * Takes the first channel whose role is MASTER_CHANNEL and parses its level string; channels
     * with a null role are skipped, and with no master channel masterLevel keeps its previous
     * value, zero before any load. A non-numeric level makes Integer.valueOf throw
     * NumberFormatException.
     */
    private void loadMasterChannelLevel() {
        List<ChannelInfo> channelInfoList = alleRenSetup.getChannels();
        for (ChannelInfo channelInfo : channelInfoList) {
            if (channelInfo.getRole() != null &&
                channelInfo.getRole().equals(ChannelInfo.ChannelRole.MASTER_CHANNEL)) {
                masterLevel = Integer.valueOf(channelInfo.getLevel());
                break;
            }
        }
    }

    /**
     * Broadcasts the whole layout under the "AlleRenSetup" extra with the given action, so the
     * receiver gets the same layout this screen shows; used for the distance and volume trim
     * editors.
     */
    private void launchAlleRenAction(String intentAction) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putSerializable("AlleRenSetup", alleRenSetup);
        intent.putExtras(bundle);
        intent.setAction(intentAction);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The level goes out as its decimal string, for example 12 becomes "12", with the layout
     * passed alongside the target device id.
     */
    private void sendLevelUpdate(String setupKey, int value, SpeakerType speakerType) {
        String levelString = Integer.toString(value);
        deviceController.setChannelLevel(alleRenSetup, setupKey, levelString, 3);
    }

    /**
     * Builds a device id to level map for every channel with a non-null role: the master gets
     * masterLevel, left, right and rear channels get their own parsed level, and any other role is
     * sent as 0. For example a master with masterLevel 7 and a rear channel whose level is "3"
     * yield {masterId="7", rearId="3"}. The map goes to the controller with the layout id and this
     * fragment.
     */
    private void updateChannelLevels() {
        Map<String, String> values = new HashMap<>();
        String pairingId = alleRenSetup.getId();
        List<ChannelInfo> channels = alleRenSetup.getChannels();
        for (ChannelInfo info : channels) {
            int level = 0;
            if (info.getRole() != null) {
                switch (info.getRole()) {
                    case MASTER_CHANNEL:
                        level = masterLevel;
                        break;
                    case LEFT_CHANNEL:
                    case RIGHT_CHANNEL:
                    case REAR_CHANNEL:
                        level = Integer.parseInt(info.getLevel());
                        break;
                }
                values.put(info.getDeviceId(), Integer.toString(level));
            }
        }
        deviceController.sendChannelLevels(pairingId, this, values);
    }

    /**
     * Only the front device type updates masterLevel; every other speaker type leaves it
     * untouched.
     */
    private void updateMasterLevel(SpeakerType speakerType, int value) {
        switch (speakerType) {
            case SPEAKER_TYPE_FRONT_DEVICE:
                this.masterLevel = value;
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registers for controller callbacks, then pushes the current channel levels using the
        // masterLevel loaded during view creation.
        deviceController.addListener(this);
        updateChannelLevels();
    }

    @Override
    public void onPause() {
        // Pending refreshes are cancelled so none of them calls setItems after the fragment stops
        // being active. The listener added in onStart is removed in onStop, where the setup is released.
        super.onPause();
        //Make sure we remove any leftover callback that we posted for updating the progress.
        for (LevelProgressRunnable levelProgressRunnable : levelProgressRunnables.values()) {
            new StringBuilder().append("Removing Level Progress Runnable [").append(levelProgressRunnable).append("]");
            // Removing a runnable that already ran or was never posted has no effect on the
            // handler.
            handler.removeCallbacks(levelProgressRunnable);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The id is read from the current layout, which refreshSetup may have replaced; the next
        // onStart registers again and pushes levels afresh.
        String pairedHostId = alleRenSetup.getId();
        deviceController.removeListener(this);
        deviceController.releaseSetup(pairedHostId);
    }

    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

    @Override
    protected String getDataKey() {
        return "EditAlleRenSetupFragment";
    }

    /**
     * Rebuilds the whole row list from a freshly refreshed layout in a fixed order:
     * missing-speakers row when the missing count is above zero, the Distance header and its rows,
     * the Level header and its rows, then the setup options header with rename and disband. The
     * delayed rebuild in LevelProgressRunnable and the immediate ones after level changes all come
     * through here.
     */
    @Override
    protected List getDummyItems() {
        refreshSetup();
        List<ListItemConfig> items = new ArrayList<>();
            if(alleRenSetup != null) {
                int missingCount = alleRenSetup.getMissingCount();
                if (missingCount > 0) {
                    // Show the missing speakers row
                    ListItemConfig missingItem = new ListItemConfig(ListItemType.HOME_THEATER_EDIT_LIST_ITEM_ICON_TEXT);
                    missingItem.setIconRes(ResourceIds.missing_speakers_icon);
                    // The missing count is both the quantity that picks the plural form and the
                    // number formatted into it, so 2 selects the plural text showing 2.
                    missingItem.setTitle(getResources().getQuantityString(ResourceIdsSetThree.missing_speakers_count, missingCount, missingCount));
                    missingItem.setExtra(ItemType.ITEM_MISSING_SPEAKERS);
                    items.add(missingItem);
                }
            }
            // adds header Distance with edit option
            items.add(createHeaderItem(getString(StringResourceIds.distance), ItemType.ITEM_TYPE_DISTANCE));
            // adds distance items
            items.addAll(buildDistanceItems());

            // adds header Level with edit option
            items.add(createHeaderItem(getString(StringResourceIds.level), ItemType.ITEM_TYPE_LEVEL));
            // adds level items
            items.addAll(buildLevelItems());


        // adds header
        ListItemConfig setupOptionsHeader = new ListItemConfig(ListItemType.LIST_ITEM_HEADER_UNDERLINE);
        // This header has no extra, so a click on it falls through the null check in
        // onListItemClick.
        setupOptionsHeader.setTitle(getString(StringResourceIds.setup_options));
        items.add(setupOptionsHeader);

        // rename setup
        ListItemConfig itemConfig = new ListItemConfig(ListItemType.SETTINGS_LIST_ITEM_TEXT);
        itemConfig.setTitle(getString(StringResourceIds.rename));
        // Rename and disband rows are told apart only by their extra, which onListItemClick
        // switches on.
        itemConfig.setExtra(ItemType.ITEM_RENAME);
        items.add(itemConfig);

        // disband
        itemConfig = new ListItemConfig(ListItemType.SETTINGS_LIST_ITEM_TEXT);
        itemConfig.setTitle(getString(StringResourceIds.disband));
        itemConfig.setExtra(ItemType.ITEM_DISBAND);
        items.add(itemConfig);

        return items;
    }

    @Override
    protected void onListItemClick(AdapterView l, View v, int position, long id, ListItemConfig item) {
        // Rows without an extra, such as the setup options header, are ignored; every distance or
        // level row carries its section's ItemType, so tapping any of them opens that section's
        // editor.
        if (item.getExtra() != null) {
            switch ((ItemType)item.getExtra()) {
                case ITEM_RENAME:
                    Intent intent = new Intent();
                    intent.setAction("com.solrovia.garrabex.speaker.ui.rename.rename_choose_name_fragment");
                    // The layout itself is passed as the device extra, and the return tag is the
                    // same string getDataKey returns.
                    intent.putExtra("com.solrovia.garrabex.speaker.ui.rename.garrabex_device_intent_extra", alleRenSetup);
                    intent.putExtra("com.solrovia.garrabex.speaker.ui.rename.return_fragment_tag_intent_extra", "EditAlleRenSetupFragment");
                    getLocalBroadcastManager().sendBroadcast(intent);
                    break;

                case ITEM_DISBAND:
                    // With any speaker missing, the missing-speaker disband warning is shown
                    // instead of the plain confirmation.
                    if(alleRenSetup.getMissingCount() > 0) {
                        showMissingDisbandDialog(alleRenSetup);
                    } else {
                        showDisbandDialog(alleRenSetup);
                    }
                    break;

                case ITEM_TYPE_LEVEL:
                    launchAlleRenAction("com.solrovia.garrabex.alleren.action.edit_home_theater_volume_trim");
                    break;

                case ITEM_TYPE_DISTANCE:
                    launchAlleRenAction("com.solrovia.garrabex.alleren.action.edit_home_theater_distance");
                    break;

                case ITEM_MISSING_SPEAKERS:
                    showMissingSpeakersDialog(alleRenSetup);
                    break;
            }
        }
    }

    @Override
    protected boolean onItemPreview(ListItemConfig item, int position) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putSerializable("AlleRenSetup", alleRenSetup);
        intent.putExtras(bundle);

        switch((ItemType)item.getExtra()) {
            case ITEM_TYPE_LEVEL:
                intent.setAction("com.solrovia.garrabex.alleren.action.edit_home_theater_volume_trim");
                break;

            case ITEM_TYPE_DISTANCE:
                intent.setAction("com.solrovia.garrabex.alleren.action.edit_home_theater_distance");
                break;
        }

        localBroadcastManager.sendBroadcast(intent);
        return true;
    }

    @Override
    protected boolean onItemSwap(ListItemConfig item, int fromPosition, int toPosition) {
        // The target position is used as the level value; for example a swap to position 12 sets
        // the master level to 12 if SpeakerHelper accepts it, then rebuilds the list and schedules
        // another rebuild.
        if (applyLevelAction(item, toPosition, true)) {
            setItems2(getDummyItems());
            startLevelProgress(ItemType.ITEM_TYPE_LEVEL);
        }
        return true;
    }

    @Override
    protected boolean onItemMove(ListItemConfig item, int fromPosition, int toPosition) {
        // Moves are accepted without changing any level or row.
        return true;
    }

    @Override
        protected void onItemDismiss(ListItemConfig item, int position) {
        final int extreme;
        // A dismissed item drives the level to an extreme: a lower-bound item uses the limit
        // SpeakerHelper gives for this layout's id, any other item uses 255. That value still goes
        // through isValidLevel in applyLevelAction, so an extreme the helper rejects changes
        // nothing.
        extreme = item.isLowerBound()
                ? SpeakerHelper.getLevelLimit(alleRenSetup.getId())
                : 255;

        ItemType itemType = (ItemType) item.getExtra();
        final int value = extreme;
        if (applyLevelAction(item, value, true)) {
            // The list is rebuilt at once with the new master level before the delayed rebuild is
            // scheduled.
            setItems2(getDummyItems());

            // Start progress runnable which will finish when the update result is known.
            startLevelProgress(itemType);
        }
    }

    /**
     * With toShow, a new runnable replaces the tracked one, the replaced one is cancelled, and the
     * new one is posted to run in 500 ms. Without it, nothing happens if none is tracked; a
     * runnable that already ran triggers an immediate rebuild, while one still pending is
     * cancelled. The tracked entry stays in the map either way, so onPause can still cancel it.
     */
    private void toggleLevelProgress(boolean toShow) {
        if (toShow) {
            LevelProgressRunnable levelProgressRunnable = new LevelProgressRunnable();
            LevelProgressRunnable previousRunnable = levelProgressRunnables.put(SpeakerType.SPEAKER_TYPE_FRONT_DEVICE, levelProgressRunnable);
            if (previousRunnable != null) {
                handler.removeCallbacks(previousRunnable);
            }
            handler.postDelayed(levelProgressRunnable, 500);
        } else {
            LevelProgressRunnable levelProgressRunnable = levelProgressRunnables.get(SpeakerType.SPEAKER_TYPE_FRONT_DEVICE);
            if (levelProgressRunnable == null) {
                return;
            }
            if (levelProgressRunnable.isFinished()) {
                setItems2(getDummyItems());
            } else {
                handler.removeCallbacks(levelProgressRunnable);
            }
        }
    }

    /**
     * Only level items start a delayed rebuild; distance and every other type do nothing here.
     */
    private void startLevelProgress(ItemType itemType) {
        switch (itemType) {
            case ITEM_TYPE_LEVEL:
                toggleLevelProgress(true);
                break;
        }
    }

    /**
     * The flag is set before the dialog shows so saveResultSet records it as open until a button
     * clears it; confirming broadcasts disband for the layout passed in, not the field.
     */
    private void showMissingDisbandDialog(final SpeakerLayout alleRenSetup) {
        isMissingDisbandDialogShowing = true;
        String message = getString(StringResourceIds.disband_missing_message);
        DialogInterface.OnClickListener neg = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                isMissingDisbandDialogShowing = false;
                dialog.dismiss();
            }
        };
        DialogInterface.OnClickListener pos = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                isMissingDisbandDialogShowing = false;
                sendDisbandBroadcast(alleRenSetup);
            }
        };
        SoundbarUtils.showDialog(getActivity(), StringResourceIds.disband_missing_title,
                                 message, StringResourceIds.disband_missing_cancel, neg,
                                 StringResourceIds.disband, pos);
    }

    /**
     * Same flag handling as the missing-speaker variant, with the layout name formatted into the
     * message; either button clears the flag so a recreated view does not reopen the dialog.
     */
    private void showDisbandDialog(final SpeakerLayout alleRenSetup) {
        isDialogShowing = true;
        String title = getString(StringResourceIds.disband_title);

        String message = getString(StringResourceIds.disband_message, alleRenSetup.getName());

        DialogInterface.OnClickListener pos = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                isDialogShowing = false;
                sendDisbandBroadcast(alleRenSetup);
            }
        };
        DialogInterface.OnClickListener neg = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                isDialogShowing = false;
            }
        };

        SoundbarUtils.showCustomDialog(getActivity(), title, message, StringResourceIds.disband_confirm, pos, StringResourceIds.disband_cancel, neg);
    }

    private void showMissingSpeakersDialog(SpeakerLayout alleRenSetup) {
        // The message is the base text, a blank-line separator, then one "- name" line per missing
        // channel; for two missing channels A and B it ends with three newlines, "- A", a newline
        // and "- B". The title uses the list size as both plural quantity and shown count.
        final List<ChannelInfo> missingSpeakers = alleRenSetup.getMissingChannels();
        StringBuilder message = new StringBuilder(getString(StringResourceIds.missing_speakers_message));
        message.append("\n\n");
        for(ChannelInfo info : missingSpeakers) {
            message.append("\n- " + info.getDisplayName());
        }
        SoundbarUtils.showTitledDialog(getActivity(),
                                          getResources().getQuantityString(ResourceIdsSetThree.missing_speakers_count, missingSpeakers.size(), missingSpeakers.size()),
                                          message.toString(),
                                          StringResourceIds.missing_speakers_dismiss,
                                          new DialogInterface.OnClickListener() {
                                              @Override
                                              public void onClick(DialogInterface dialogInterface, int i) {
                                                  dialogInterface.dismiss();
                                              }
                                          },
                                          -1, null);
    }

    @Override
    public void onDeviceStatus(final SpeakerLayout setup, final String deviceName) {

    }

    @Override
    public void onOperationResult(final OperationState operationState, final String deviceName) {
        // A device counts as foreign when its name matches no channel device id in this layout.
        boolean isForeignSetup = (deviceName != null) && isNameAvailable(deviceName);
        // Results are dropped while not resumed, when no device name is given, or when the device
        // is foreign, so results for other setups never reach the level rebuild logic.
        if (!isResumed() || deviceName == null || isForeignSetup) {
            new StringBuilder().append("Ignore stateChanged for [").append(deviceName).append("], Resumed [").append(isResumed())
                    .append("], Ignore [").append(isForeignSetup).append("]");
            return;
        }

        switch(operationState) {
            // Success and failure both go to onLevelUpdateResult; every other operation state is
            // ignored.
            case STATE_REAR_CHANNEL_LEVEL_UPDATE_SUCCEED:
                new StringBuilder().append("Level Update Succeeded for Setup [").append(alleRenSetup.getName())
                        .append("] Device [").append(deviceName).append("]");
                onLevelUpdateResult(true, deviceName);
                break;

            case STATE_REAR_CHANNEL_LEVEL_UPDATE_FAILED:
                new StringBuilder().append("Level Update Failed for Setup [").append(alleRenSetup.getName())
                        .append("] Device [").append(deviceName).append("]");
                onLevelUpdateResult(false, deviceName);
                break;
        }
    }

    /**
     * Headers are never clickable; an ItemType, when given, adds the edit action text and becomes
     * the header's extra, while a null type yields a plain title header.
     */
    private ListItemConfig createHeaderItem(String headerText, ItemType itemType){
        ListItemConfig listItem = new ListItemConfig(ListItemType.LIST_ITEM_HEADER_WITH_TEXT);

        listItem.setTitle(headerText);

        if(itemType != null) {
            listItem.setActionText(getString(StringResourceIds.edit));
            listItem.setExtra(itemType);
        }

        listItem.setClickable(false);

        return listItem;
    }

    /**
     * Returns an empty string when the layout has no such channel, the formatted distance when the
     * channel state equals 1, and the unavailable text for any other state. The distance string
     * must parse as an int or Integer.parseInt throws NumberFormatException.
     */
    private String getDistanceText(SpeakerChannel channel){
        String text = "";

        ChannelInfo channelInfo = alleRenSetup.getChannelInfo(channel);
        if(channelInfo != null){
            if(channelInfo.getState() == 1){
                text = SoundbarUtils.formatDistance(Integer.parseInt(channelInfo.getDistance()),this.getResources());
            }
            else{
                text = getString(StringResourceIds.channel_unavailable);
            }
        }
        return text;
    }

    /**
     * The front channel row is always present; each rear and low-frequency row is added only when
     * the layout has that channel, in the fixed order front, rear left, rear right, rear stereo,
     * then the two low-frequency channels. Every row carries ITEM_TYPE_DISTANCE so a tap opens the
     * distance editor.
     */
    private List buildDistanceItems(){
        List listItems = new ArrayList();

        ListItemConfig listItem = new ListItemConfig(ListItemType.LIST_ITEM_TEXT_SUBTEXT);
        listItem.setTitle(getString(StringResourceIds.front_channel)+":");
        listItem.setSubtitle(getDistanceText(SpeakerChannel.FRONT_STEREO));
        listItem.setExtra(ItemType.ITEM_TYPE_DISTANCE);
        listItems.add(listItem);

        if(alleRenSetup.getChannelInfo(SpeakerChannel.REAR_LEFT)!= null){
            listItem = new ListItemConfig(ListItemType.LIST_ITEM_TEXT_SUBTEXT);
            listItem.setTitle(getString(StringResourceIds.rear_left_channel)+":");
            listItem.setSubtitle(getDistanceText(SpeakerChannel.REAR_LEFT));
            listItem.setExtra(ItemType.ITEM_TYPE_DISTANCE);
            listItems.add(listItem);
        }

        if(alleRenSetup.getChannelInfo(SpeakerChannel.REAR_RIGHT)!= null){
            listItem = new ListItemConfig(ListItemType.LIST_ITEM_TEXT_SUBTEXT);
            listItem.setTitle(getString(StringResourceIds.rear_right_channel)+":");
            listItem.setSubtitle(getDistanceText(SpeakerChannel.REAR_RIGHT));
            listItem.setExtra(ItemType.ITEM_TYPE_DISTANCE);
            listItems.add(listItem);
        }

        if(alleRenSetup.getChannelInfo(SpeakerChannel.REAR_STEREO)!= null){
            listItem = new ListItemConfig(ListItemType.LIST_ITEM_TEXT_SUBTEXT);
            listItem.setTitle(getString(StringResourceIds.rear_stereo_channel)+":");
            listItem.setSubtitle(getDistanceText(SpeakerChannel.REAR_STEREO));
            listItem.setExtra(ItemType.ITEM_TYPE_DISTANCE);
            listItems.add(listItem);
        }

        if(alleRenSetup.getChannelInfo(SpeakerChannel.LOW_FREQUENCY_EFFECTS)!= null){
            listItem = new ListItemConfig(ListItemType.LIST_ITEM_TEXT_SUBTEXT);
            listItem.setTitle(getString(StringResourceIds.lfe_channel)+":");
            listItem.setSubtitle(getDistanceText(SpeakerChannel.LOW_FREQUENCY_EFFECTS));
            listItem.setExtra(ItemType.ITEM_TYPE_DISTANCE);
            listItems.add(listItem);
        }

        if(alleRenSetup.getChannelInfo(SpeakerChannel.LOW_FREQUENCY_EFFECTS_2)!= null){
            listItem = new ListItemConfig(ListItemType.LIST_ITEM_TEXT_SUBTEXT);
            listItem.setTitle(getString(StringResourceIds.lfe_2_channel)+":");
            listItem.setSubtitle(getDistanceText(SpeakerChannel.LOW_FREQUENCY_EFFECTS_2));
            listItem.setExtra(ItemType.ITEM_TYPE_DISTANCE);
            listItems.add(listItem);
        }

        return listItems;
    }

    /**
     * Same rules as getDistanceText, applied to the channel's level string and formatted with
     * SoundbarUtils.formatValue.
     */
    private String getLevelText(SpeakerChannel channel){
        String text = "";

        ChannelInfo channelInfo = alleRenSetup.getChannelInfo(channel);
        if(channelInfo != null){
            if(channelInfo.getState() == 1){
                text = SoundbarUtils.formatValue(Integer.parseInt(channelInfo.getLevel()), getResources());
            }
            else{
                text = getString(StringResourceIds.channel_unavailable);
            }
        }
        return text;
    }

    /**
     * Unlike the distance section there is no front row, so a layout with only a front channel
     * yields an empty level section under its header; every row carries ITEM_TYPE_LEVEL.
     */
    private List buildLevelItems(){
        List listItems = new ArrayList();

        if(alleRenSetup.getChannelInfo(SpeakerChannel.REAR_LEFT)!= null){
            ListItemConfig listItem = new ListItemConfig(ListItemType.LIST_ITEM_TEXT_SUBTEXT);
            listItem.setTitle(getString(StringResourceIds.rear_left_channel)+":");
            listItem.setSubtitle(getLevelText(SpeakerChannel.REAR_LEFT));
            listItem.setExtra(ItemType.ITEM_TYPE_LEVEL);
            listItems.add(listItem);
        }

        if(alleRenSetup.getChannelInfo(SpeakerChannel.REAR_RIGHT)!= null){
            ListItemConfig listItem = new ListItemConfig(ListItemType.LIST_ITEM_TEXT_SUBTEXT);
            listItem.setTitle(getString(StringResourceIds.rear_right_channel)+":");
            listItem.setSubtitle(getLevelText(SpeakerChannel.REAR_RIGHT));
            listItem.setExtra(ItemType.ITEM_TYPE_LEVEL);
            listItems.add(listItem);
        }

        if(alleRenSetup.getChannelInfo(SpeakerChannel.REAR_STEREO)!= null){
            ListItemConfig listItem = new ListItemConfig(ListItemType.LIST_ITEM_TEXT_SUBTEXT);
            listItem.setTitle(getString(StringResourceIds.rear_stereo_channel)+":");
            listItem.setSubtitle(getLevelText(SpeakerChannel.REAR_STEREO));
            listItem.setExtra(ItemType.ITEM_TYPE_LEVEL);
            listItems.add(listItem);
        }

        if(alleRenSetup.getChannelInfo(SpeakerChannel.LOW_FREQUENCY_EFFECTS)!= null){
            ListItemConfig listItem = new ListItemConfig(ListItemType.LIST_ITEM_TEXT_SUBTEXT);
            listItem.setTitle(getString(StringResourceIds.lfe_channel)+":");
            listItem.setSubtitle(getLevelText(SpeakerChannel.LOW_FREQUENCY_EFFECTS));
            listItem.setExtra(ItemType.ITEM_TYPE_LEVEL);
            listItems.add(listItem);
        }

        if(alleRenSetup.getChannelInfo(SpeakerChannel.LOW_FREQUENCY_EFFECTS_2)!= null){
            ListItemConfig listItem = new ListItemConfig(ListItemType.LIST_ITEM_TEXT_SUBTEXT);
            listItem.setTitle(getString(StringResourceIds.lfe_2_channel)+":");
            listItem.setSubtitle(getLevelText(SpeakerChannel.LOW_FREQUENCY_EFFECTS_2));
            listItem.setExtra(ItemType.ITEM_TYPE_LEVEL);
            listItems.add(listItem);
        }

        return listItems;
    }

    /**
     * Replaces the layout with the controller's entry of the same id; with a null or empty list,
     * or no match, the current layout is kept, and with several matches the last one wins.
     * alleRenSetup must be non-null whenever the list has entries, since its id is read for each
     * comparison.
     */
    private void refreshSetup(){
        List<SpeakerLayout> alleRenSetups = deviceController.getAlleRenSetups();

        if(alleRenSetups != null && alleRenSetups.size() > 0) {
            for (SpeakerLayout layout : alleRenSetups)
                if (layout.getId().equals(alleRenSetup.getId())) {
                    alleRenSetup = layout;
                }
        }
    }

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.edit_home_theater_theme;
    }

    @Override
    protected CharSequence getSubtitle() {
        // The subtitle follows the current layout name, which refreshSetup may have replaced since
        // the arguments were read.
        return alleRenSetup.getName();
    }

    @Override
    protected View createContentView(final Context context, final ViewGroup root, final Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        if ((bundle != null) && (bundle.getSerializable("AlleRenSetup") != null)) {
            alleRenSetup = (SpeakerLayout) bundle.getSerializable("AlleRenSetup");
        }

        if (savedInstanceState != null) {
            // restore disband dialog
            if (savedInstanceState.getBoolean("IsDialogShowing", false)) {
                showDisbandDialog(alleRenSetup);
            } else if (savedInstanceState.getBoolean("IsMissingDisbandDialogShowing", false)) {
                showMissingDisbandDialog(alleRenSetup);
            }
        }

        View rootView = super.createContentView(context, root, savedInstanceState);
        viewModel = ViewModelProviders.of(EditAlleRenSetupFragment.this).get(SpeakerSelectionViewModel.class);

        ListView listView = getListView();
        listView.setDivider(null);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View header = inflater.inflate(ResourceIdsSetOne.edit_home_theater_header, null);
        // The header is added with no data and as non-selectable, so it takes no item clicks.
        listView.addHeaderView(header, null, false);

        ImageView imageView = (ImageView) header.findViewById(ViewIds.setup_image);
        imageView.setImageResource(SoundbarUtils.getSetupResIdForLayout(alleRenSetup));
        // Loaded once the layout is known so the level push in onStart uses the master channel's
        // stored level.
        loadMasterChannelLevel();

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Both handles are obtained on attach because the broadcasts, the level pushes and the
        // listener registration all use them.
        localBroadcastManager = LocalBroadcastManager.getInstance(context);
        deviceController = GarraBexController.getInstance();
    }

    @Override
    protected void saveResultSet(Bundle savedInstanceState, String dataKey) {
        // The two dialog flags are saved under the keys createContentView reads back when the view
        // is recreated.
        super.saveResultSet(savedInstanceState, dataKey);
        savedInstanceState.putBoolean("IsDialogShowing", isDialogShowing);
        savedInstanceState.putBoolean("IsMissingDisbandDialogShowing", isMissingDisbandDialogShowing);
    }
}
