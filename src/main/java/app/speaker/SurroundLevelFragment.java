/*
 * Shows one adjustable level row per supported channel of a speaker setup and keeps those levels
 * in step with the devices through a shared controller. Each channel role maps to a speaker type,
 * which keys the level, busy-flag and pending-task maps. Edits go through two stages. A tap, long
 * click or popup pick only stores the level locally through updateLevel. A swipe, expand or popup
 * pick then commits it after a 500 ms delay with scheduleSpeakerUpdate, which saves it, sends
 * every level and marks the row busy. Controller callbacks clear the busy state, retry saves or
 * replace the setup. Subclasses supply the level range, formatting, storage and sending.
 */
package app.speaker;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.ListPopupWindow;
import androidx.core.graphics.drawable.DrawableCompat;

import app.renvoro.SpeakerHelper;
import app.renvoro.SpeakerType;
import app.ui.BaseStaticListFragment;
import app.ui.ListItemConfig;
import app.ui.ListItemType;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.AttrIds2;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringIds;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.ChannelInfo;
import com.solrovia.garrabex.sdk.controller.ContentListListener;
import com.solrovia.garrabex.sdk.controller.OperationListener;
import com.solrovia.garrabex.sdk.controller.OperationState;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.SpeakerLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

abstract class SurroundLevelFragment extends BaseStaticListFragment
        implements ContentListListener, OperationListener {
    /**
     * Keys every per-channel map by speaker type. A channel whose role is not listed looks up null
     * here.
     */
    private static final Map<ChannelInfo.ChannelRole, SpeakerType> CHANNEL_SPEAKER_TYPES = new HashMap<>();

    static {
        CHANNEL_SPEAKER_TYPES.put(ChannelInfo.ChannelRole.MASTER_CHANNEL, SpeakerType.SPEAKER_TYPE_FRONT_DEVICE);
        CHANNEL_SPEAKER_TYPES.put(ChannelInfo.ChannelRole.LEFT_CHANNEL, SpeakerType.SPEAKER_TYPE_SURROUND_LEFT_DEVICE);
        CHANNEL_SPEAKER_TYPES.put(ChannelInfo.ChannelRole.RIGHT_CHANNEL, SpeakerType.SPEAKER_TYPE_SURROUND_RIGHT_DEVICE);
        CHANNEL_SPEAKER_TYPES.put(ChannelInfo.ChannelRole.REAR_CHANNEL, SpeakerType.SPEAKER_TYPE_SURROUND_STEREO_DEVICE);
    }

    /**
     * Set to the controller singleton in onCreate. Listeners are added to it in onResume and
     * removed in onPause.
     */
    protected GarraBexController deviceController;

    /**
     * The single repeating step task shared by all rows. Starting a step on any row cancels the
     * previous one.
     */
    private Runnable incDecRunnable;
    private ListPopupWindow channelPopup;
    /**
     * Holds -1 while no change is pending. markChanged stores a timestamp, but isReadyToSend only
     * compares it with -1 and then resets it.
     */
    private long lastChangeTime = -1;
    /**
     * The current level for each speaker type. refreshLevels loads it from the devices, applyLevel
     * changes it, and getDummyItems and sendLevels read it.
     */
    private final Map<SpeakerType, Integer> channelLevels = new HashMap<>();
    /**
     * The busy flag for each speaker type, shown as the row's selected state.
     */
    private final Map<SpeakerType, Boolean> channelProgress = new HashMap<>();
    /**
     * Holds the pending delayed commit for each speaker type. The entry is removed when the commit
     * runs or when a new edit starts on that row.
     */
    private final Map<SpeakerType, Runnable> speakerRunnables = new HashMap<>();
    /**
     * Keyed by host name rather than speaker type. Each counter counts the saves made since its
     * last reset.
     */
    private final Map<String, TapCounter> tapCounters = new HashMap<>();
    /**
     * Holds the delayed busy-display task per speaker type. Each markChanged replaces the entry.
     */
    private final Map<SpeakerType, ProgressRunnable> progressRunnables = new HashMap<>();
    /**
     * Every delayed task here is posted to the main looper, so it runs on the UI thread alongside
     * the lifecycle callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private SpeakerLayout setupInfo;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With the instance retained, the level maps and setupInfo survive configuration changes.
        setRetainInstance(true);

        // Reads the setup under the argument key "SetupInfo". A null value throws just below.
        setupInfo = (SpeakerLayout) getArguments().getSerializable("SetupInfo");

        if (null == setupInfo) {
            throw new IllegalStateException("Fragment should be created with a bundle having SETUP_INFO");
        }

        deviceController = GarraBexController.getInstance();
        // Must run before any getDummyItems call. That method unboxes channelLevels.get, so a
        // supported type with no entry would throw NullPointerException.
        refreshLevels();

        // Every speaker type gets an entry, so the busy lookup in getDummyItems never returns null.
        for (SpeakerType speakerType : SpeakerType.values()) {
            channelProgress.put(speakerType, false);
        }
    }

    @Override
    protected void onListItemClick(AdapterView l, View v, int position, long id, ListItemConfig listItem) {
        // nothing to do
    }

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.surroundLevelTheme;
    }

    @Override
    protected View createContentView(final Context context, ViewGroup parent, Bundle savedInstanceState) {
        final View listView = super.createContentView(context, parent, savedInstanceState);

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The header is inflated with no parent and added to the list, so it scrolls with the
        // level rows.
        View headerView = layoutInflater.inflate(ResourceIdsSetOne.surroundLevelHeader, null);

        //Consume event
        headerView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return true;
            }
        });

        TextView titleTextView = headerView.findViewById(ViewIds.headerTitle);
        titleTextView.setText(getHeaderTextRes());

        ImageView imageView = headerView.findViewById(ViewIds.headerImage);
        // The header icon is built from the subclass's icon and tint resources.
        Drawable speakerDrawable = SpeakerHelper.createSimpleLayerDrawable(context, getIconRes(), getIconTintRes(), false);
        imageView.setImageDrawable(speakerDrawable);

        getListView().addHeaderView(headerView);

        return listView;
    }

    ///--------------------------------------------
    ///--------------- Lifecycle ------------------
    ///--------------------------------------------

    @Override
    public void onResume() {
        super.onResume();

        // Can replace setupInfo or broadcast the deletion before the listeners below are
        // registered.
        refreshSetup();

        // Listen to controller callbacks
        deviceController.addSetupListener(this);
        deviceController.addOperationListener(this);

        // Pushes all current levels on every resume, even when nothing changed.
        sendLevels();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Cancels stepping, busy display and pending commits. A cancelled commit is never saved,
        // but its staged level stays in channelLevels, so the next onResume sends it unless
        // refreshSetup reloads the levels.
        if (null != incDecRunnable) {
            handler.removeCallbacks(incDecRunnable);
        }

        for (ProgressRunnable runnable : progressRunnables.values()) {
            handler.removeCallbacks(runnable);
        }

        for (Runnable runnable : speakerRunnables.values()) {
            handler.removeCallbacks(runnable);
        }

        final String hostId = setupInfo.getHostId();

        deviceController.removeSetupListener(this);
        deviceController.removeOperationListener(this);
        // The subclass hook receives the setup's host id.
        removeDeviceListener(hostId);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Dismissed so the popup does not stay anchored to a view that is being destroyed.
        if (null != channelPopup) {
            channelPopup.dismiss();
            channelPopup = null;
        }
    }

    /**
     * A touch steps the level up and keeps stepping. Returning true consumes the event.
     */
    @Override
    protected boolean onTextTouch(final ListItemConfig listItem, int position, final TextView textView) {
        if (isAdded()) {
            handleIncDec(listItem, textView, true);
        }

        return true;
    }

    @Override
    protected boolean onTextLongClick(final ListItemConfig listItem, int position, final TextView textView) {
        // A long click starts stepping down instead.
        if (isAdded()) {
            handleIncDec(listItem, textView, false);
        }

        return true;
    }

    @Override
    protected boolean onItemSwipe(final ListItemConfig listItem, int position) {
        // Swipe and expand both commit the row's current staged level after the delay.
        if (isAdded()) {
            scheduleSpeakerUpdate(listItem);
        }

        return true;
    }

    @Override
    protected boolean onItemExpand(final ListItemConfig listItem, int position) {
        if (isAdded()) {
            scheduleSpeakerUpdate(listItem);
        }

        return true;
    }

    @Override
    protected void onTextClick(final ListItemConfig listItem, int position, final TextView textView) {
        // Builds one entry per level from min to max inclusive, so a list position maps back to a
        // level by adding minLevel. For example, with min -10 and max 10 there are 21 entries, and
        // position 13 gives level 3.
        final LevelItem levelItem = (LevelItem) listItem.getPayload();
        final int minLevel = getMinLevel();
        final int maxLevel = getMaxLevel();
        final Context context = textView.getContext();

        final List<String> levels = new ArrayList<>();
        for (int level = minLevel; level <= maxLevel; level++) {
            levels.add(formatLevel(level));
        }

        final ArrayAdapter<String> adapter = new ArrayAdapter<>(context, ResourceIdsSetOne.levelPopupItem, levels);

        channelPopup = new ListPopupWindow(context);
        channelPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int itemPosition, long id) {
                final int selectedLevel = itemPosition + minLevel;

                // Picking the level already shown only closes the popup. Nothing is staged or
                // sent.
                if (levelItem.level != selectedLevel) {
                    updateValue(listItem, textView, selectedLevel);
                    scheduleSpeakerUpdate(listItem);
                }

                channelPopup.dismiss();
                channelPopup = null;
            }
        });
        channelPopup.setModal(true);
        channelPopup.setAnchorView(textView);
        channelPopup.setInputMethodMode(2);
        channelPopup.setAdapter(adapter);
        channelPopup.setWidth(ApplicationSingleton.dpToPx(240));
        channelPopup.show();
        // Called after show so the list opens scrolled to the current level. Its position is the
        // level minus minLevel.
        channelPopup.setSelection(levelItem.level - minLevel);
    }

    @Override
    protected final List<ListItemConfig> getDummyItems() {
        // Row order is fixed as front, left, right and then stereo, whatever the channel order. A
        // later channel with the same speaker type replaces the earlier one in levelMap.
        final List<ListItemConfig> output = new ArrayList<>();
        final List<ChannelInfo> channels = setupInfo.getChannels();
        final Map<SpeakerType, ListItemConfig> levelMap = new HashMap<>();

        for (final ChannelInfo channel : channels) {
            final SpeakerType speakerType = CHANNEL_SPEAKER_TYPES.get(channel.getChannelRole());

            if (isChannelSupported(speakerType)) {
                // Unboxing here relies on refreshLevels having stored a level for every supported
                // type.
                final int level = channelLevels.get(speakerType);
                final ListItemConfig levelItem = new ListItemConfig(ListItemType.LIST_ITEM_TEXT_INC_DEC_COUNTERBOX);
                levelItem.setTitle(getChannelName(speakerType) + ":");
                levelItem.setDescription(formatLevel(level));
                // Each call makes fresh payloads from channelLevels, so rebuilding the list resets
                // every row's level to the stored value.
                levelItem.setPayload(new LevelItem(channel.getHostName(), level, speakerType));
                levelItem.setSelected(channelProgress.get(speakerType));

                levelMap.put(speakerType, levelItem);
            }
        }

        ListItemConfig frontLevel = levelMap.get(SpeakerType.SPEAKER_TYPE_FRONT_DEVICE);
        ListItemConfig leftRearLevel = levelMap.get(SpeakerType.SPEAKER_TYPE_SURROUND_LEFT_DEVICE);
        ListItemConfig rightRearLevel = levelMap.get(SpeakerType.SPEAKER_TYPE_SURROUND_RIGHT_DEVICE);
        ListItemConfig stereoRearLevel = levelMap.get(SpeakerType.SPEAKER_TYPE_SURROUND_STEREO_DEVICE);

        if (null != frontLevel) {
            output.add(frontLevel);
        }

        if (null != leftRearLevel) {
            output.add(leftRearLevel);
        }

        if (null != rightRearLevel) {
            output.add(rightRearLevel);
        }

        if (null != stereoRearLevel) {
            output.add(stereoRearLevel);
        }

        return output;
    }

    @Override
    public void onSongsLoaded(List deviceList) {
        // Not needed
    }

    @Override
    public void onPlaylistsLoaded(List setups) {
        // Only the host id decides a match here. The first setup with the same host id replaces
        // the current one.
        if (isAdded()) {
            for (SpeakerLayout setup : (List<SpeakerLayout>) setups) {
                if (matchesDevice(setup)) {
                    switchSetup(setup);
                    break;
                }
            }
        }
    }

    @Override
    public void onContainersLoaded(List addedDevices) {
        // Not needed
    }

    @Override
    public void onArtistsLoaded(List setups) {
        // Matching uses the list's contains, so it depends on SpeakerLayout equality. A match
        // shows the deletion message and pops back.
        if (isAdded() && setups.contains(setupInfo)) {
            showSetupDeleted();
        }
    }

    @Override
    public void onOperationResult(final OperationState newState, String setupId) {
        // setupId is compared with channel host names, so results for null or unknown hosts are
        // ignored.
        final boolean isNewDevice = (null != setupId && isNewDevice(setupId));

        if (!isAdded() || null == setupId || isNewDevice) {
            return;
        }

        // The subclass decides which states matter and which of them count as active.
        if (isStateRelevant(newState)) {
            handleStateUpdate(isActiveState(newState), setupId);
        }
    }

    @Override
    protected Drawable getLogo() {
        final Resources resources = getResources();
        // Uses the theme's indicator drawable, with a default resource as fallback. It is mutated
        // before tinting so the tint does not change other users of the same drawable.
        final int resourceId = ApplicationSingleton.resolveThemeResourceId(requireContext(), AttrIds2.indicatorDrawableAttr);
        final Drawable disclosureDrawable = ApplicationSingleton.combineResources(resources, resourceId, ResourceIds.defaultIndicatorDrawable);
        final Drawable toIndicatorDrawable = DrawableCompat.wrap(disclosureDrawable.mutate());
        DrawableCompat.setTint(toIndicatorDrawable, resources.getColor(StringIds.indicatorTintColor));

        return toIndicatorDrawable;
    }

    ///--------------------------------------------
    ///----------- Private Methods ----------------
    ///--------------------------------------------

    private void updateTapCounter(final String hostName, final int level, final SpeakerType speakerType) {
        // One counter per host name. The speaker type is fixed when the counter is first created,
        // and later saves for that host only update the level and the count.
        TapCounter counter = tapCounters.get(hostName);

        if (null == counter) {
            counter = new TapCounter(speakerType);
            tapCounters.put(hostName, counter);
        }

        counter.setLevel(level);
        counter.increment();
    }

    /**
     * Returns whether canSetLevel accepted the level. On acceptance the level is stored locally.
     * With enforceSend it is also saved and every level is sent.
     */
    private boolean applyLevel(final ListItemConfig listItemConfig, SpeakerType speakerType, int level,
                               final boolean enforceSend) {
        final LevelItem levelItem = (LevelItem) listItemConfig.getPayload();
        final String name = levelItem.name;
        boolean levelApplied = false;

        if (canSetLevel(level, speakerType)) {
            levelApplied = true;
            channelLevels.put(speakerType, level);
            if (enforceSend) {
                saveLevel(name, level, speakerType);
                // sendLevels reads channelLevels, so the map sent here already holds the new level.
                sendLevels();
            }
        }

        return levelApplied;
    }

    /**
     * Shows a toast, then hands off an intent whose pop tag is RenvoRoListFragment.
     */
    private void showSetupDeleted() {
        // The toast names the setup before the back-stack pop is requested.
        Toast.makeText(getActivity(), "Rear Channel Setup [" + setupInfo.getName() + "] has been deleted", Toast.LENGTH_SHORT).show();

        final Intent rewindIntent = new Intent();
        // Broadcasts locally with an action and a tag extra naming the fragment to pop back to.
        rewindIntent.setAction("com.solrovia.garrabex.spotify.pop_to_specified_tag");
        rewindIntent.putExtra("com.solrovia.garrabex.spotify.pop_tag_arg", "RenvoRoListFragment");
        getLocalBroadcastManager().sendBroadcast(rewindIntent);
    }

    /**
     * Stages an explicit level with no stepping and no send.
     */
    private void updateValue(final ListItemConfig item, final TextView textView, final int level) {
        updateLevel(item, textView, false, false, level);
    }

    /**
     * The -1 is ignored because advanceValue is true.
     */
    private void handleIncDec(final ListItemConfig item, final TextView textView, final boolean inc) {
        updateLevel(item, textView, inc, true, -1);
    }

    private void updateLevel(final ListItemConfig item, final TextView textView,
                             final boolean inc, final boolean advanceValue, final int updateValue) {
        final LevelItem levelItem = (LevelItem) item.getPayload();
        // Cancels any pending commit for this row, so each new edit restarts the 500 ms wait
        // before saving.
        final Runnable runnable = speakerRunnables.remove(levelItem.speakerType);

        if (null != runnable) {
            handler.removeCallbacks(runnable);
        }

        if (advanceValue) {

            // Steps once right away, then every 500 ms until canSetLevel rejects a step or the
            // callback is removed. scheduleSpeakerUpdate and onPause remove it. Steps only store the
            // level locally; nothing is sent.
            if (null != incDecRunnable) {
                handler.removeCallbacks(incDecRunnable);
            }

            incDecRunnable = new Runnable() {

                @Override
                public void run() {
                    // For example, at level 5 with inc set, level 6 is staged, shown and
                    // rescheduled. The loop stops as soon as canSetLevel rejects a step.
                    final int level = inc ? levelItem.level + 1 : levelItem.level - 1;

                    if (applyLevel(item, levelItem.speakerType, level, false)) {
                        levelItem.level = level;

                        textView.setText(formatLevel(levelItem.level));
                        handler.postDelayed(this, 500);
                    }
                }
            };

            handler.post(incDecRunnable);
        } else {
            // updateValue is staged only if canSetLevel allows it. Otherwise the row keeps its old
            // level and text.
            if (applyLevel(item, levelItem.speakerType, updateValue, false)) {
                levelItem.level = updateValue;

                textView.setText(formatLevel(levelItem.level));
            }
        }
    }

    private void scheduleSpeakerUpdate(final ListItemConfig item) {
        final LevelItem levelItem = (LevelItem) item.getPayload();
        // Stops any stepping, so the committed level is the last one staged.
        handler.removeCallbacks(incDecRunnable);

        final Runnable speakerRunnable = new Runnable() {
            @Override
            public void run() {
                // Commits the payload's staged level with sending. On success the list is rebuilt
                // and the row marked busy.
                if (applyLevel(item, levelItem.speakerType, levelItem.level, true)) {
                    setItems2(getDummyItems());
                    markChanged(levelItem.speakerType);
                }

                // Removed whether or not the level was accepted.
                speakerRunnables.remove(levelItem.speakerType);
            }
        };

        speakerRunnables.put(levelItem.speakerType, speakerRunnable);
        handler.postDelayed(speakerRunnable, 500);
    }

    private boolean isNewDevice(final String hostName) {
        // Returns true when no channel has this host name, including when the channel list is
        // empty.
        boolean isNew = true;

        for(ChannelInfo channel : setupInfo.getChannels()) {
            if (hostName.equals(channel.getHostName())) {
                isNew = false;
                break;
            }
        }

        return isNew;
    }

    /**
     * An active state resets the count and clears the busy flag without saving. An inactive state
     * saves the counter's level again, until the count reaches 3; then it resets, clears busy and
     * shows the failure toast. For example, a commit saves with count 1, and two inactive results
     * save again at counts 2 and 3. The third inactive result toasts.
     */
    private void handleStateUpdate(final boolean busy, final String hostName) {
        final TapCounter counter = tapCounters.get(hostName);

        if (null != counter) {
            final boolean paceLimit = counter.getCount() >= 3;

            if (busy || paceLimit) {
                counter.reset();
                setChannelBusy(counter.getSpeakerType(), false);
            }

            if (paceLimit) {
                Toast.makeText(requireContext(), StringResourceIds.levelUpdateFailed, Toast.LENGTH_SHORT).show();
            } else if (!busy) {
                // Re-saves through saveLevel, which increments the count but sends nothing.
                saveLevel(hostName, counter.getLevel(), counter.getSpeakerType());
            }
        }
    }

    private void setChannelBusy(final SpeakerType speakerType, final boolean busy) {
        // The flag is updated before the display, so any rebuild below already shows the new
        // state.
        channelProgress.put(speakerType, busy);
        setProgressVisible(speakerType, busy);
    }

    private void setProgressVisible(final SpeakerType speakerType, final boolean visible) {
        // The busy state appears only after 500 ms. If it is cleared before then, the task is
        // cancelled and the row never shows busy. If it was already drawn, the list is rebuilt to
        // hide it.
        if (visible) {
            final ProgressRunnable runnable = new ProgressRunnable();
            progressRunnables.put(speakerType, runnable);
            handler.postDelayed(runnable, 500);
        } else {
            final ProgressRunnable runnable = progressRunnables.get(speakerType);

            if (runnable.isDone()) {
                setItems2(getDummyItems());
            } else {
                handler.removeCallbacks(runnable);
            }
        }
    }

    private void switchSetup(final SpeakerLayout newSetup) {
        // setupInfo is replaced first so refreshLevels reads the new channels. Levels for types no
        // longer present stay in channelLevels but are not sent, because sendLevels walks the
        // channels.
        setupInfo = newSetup;

        refreshLevels();
        sendLevels();
        setItems2(getDummyItems());
    }

    private boolean isReadyToSend() {
        // With no pending change this returns true. With one, it clears the pending mark and
        // returns true only while the controller reports at least one active operation.
        boolean sendable = true;

        if (lastChangeTime != -1) {
            lastChangeTime = -1;

            if (deviceController.getActiveOperationCount() <= 0) {
                sendable = false;
            }
        }

        return sendable;
    }

    private boolean matchesDevice(final SpeakerLayout setup) {
        return matchesDeviceAndState(setup, null);
    }

    private boolean matchesDeviceAndState(final SpeakerLayout setup, final String deviceHostId) {
        final String setupDeviceHostId = setupInfo.getHostId();

        // Matches when the host ids are equal and either no device host id is given, that id
        // equals the setup's, or an operation is active.
        return setup.getHostId().equals(setupDeviceHostId) &&
                (null == deviceHostId || deviceHostId.equals(setupDeviceHostId) ||
                        deviceController.getActiveOperationCount() > 0);
    }

    protected final void handleSetupChange(final SpeakerLayout setup, final String deviceHostId) {
        // isReadyToSend runs last, so the pending-change mark is consumed only when the earlier
        // checks pass.
        if (isAdded() && matchesDeviceAndState(setup, deviceHostId) && isReadyToSend()) {
            setupInfo = setup;
            refreshLevels();
            sendLevels();
            setItems2(getDummyItems());
        }
    }

    private void saveLevel(final String hostName, final int level, final SpeakerType speakerType) {
        updateTapCounter(hostName, level, speakerType);
        // The level is passed on as a decimal string.
        saveSetupLevels(setupInfo, hostName, "" + level);
    }

    @Override
    protected void onItemDismiss(final ListItemConfig item, int position) {
        // An enabled row is reset to the host's limit from SpeakerHelper. A disabled row uses the
        // fixed value 255.
        final int newLevel = item.isEnabled() ? SpeakerHelper.getLevelLimit(setupInfo.getHostId()) : 255;
        final LevelItem levelItem = (LevelItem) item.getPayload();

        if (applyLevel(item, levelItem.speakerType, newLevel, true)) {
            setItems2(getDummyItems());
            markChanged(levelItem.speakerType);
        }
    }

    /**
     * Marks the channel busy until onOperationResult reports a state for its host, and flags a pending change for
     * isReadyToSend.
     */
    private void markChanged(final SpeakerType speakerType) {
        // The busy flag is set before the timestamp, so the delayed display starts even if no
        // result arrives.
        setChannelBusy(speakerType, true);
        lastChangeTime = System.currentTimeMillis();
    }

    private void refreshLevels() {
        for (ChannelInfo channel : setupInfo.getChannels()) {
            final SpeakerType speakerType = CHANNEL_SPEAKER_TYPES.get(channel.getChannelRole());
            // Overwrites the stored levels from the devices. Integer.valueOf throws
            // NumberFormatException on a non-numeric level string.
            channelLevels.put(speakerType, Integer.valueOf(getDeviceLevel(channel)));
        }
    }

    private void sendLevels() {
        // Maps host name to level string for the supported channels only. The map is sent under
        // the setup's host id.
        final Map<String, String> hostToLevels = new HashMap<>();
        final String setupId = setupInfo.getHostId();

        for (ChannelInfo channel : setupInfo.getChannels()) {
            final SpeakerType speakerType = CHANNEL_SPEAKER_TYPES.get(channel.getChannelRole());
            if (isChannelSupported(speakerType)) {
                hostToLevels.put(channel.getHostName(), "" + channelLevels.get(speakerType));
            }
        }

        sendLevelMap(setupId, hostToLevels);
    }

    private void refreshSetup() {
        SpeakerLayout newSetup = null;

        // Finds the setup by host id among the controller's setups. None found means it was
        // deleted. A different but equal-by-equals setup triggers no change.
        for (SpeakerLayout setup : deviceController.getSetups()) {
            if (setup.getHostId().equals(setupInfo.getHostId())) {
                newSetup = setup;
                break;
            }
        }

        if (null == newSetup) {
            showSetupDeleted();
        } else if (!newSetup.equals(setupInfo)) {
            switchSetup(newSetup);
        }
    }

    /**
     * The hooks below set row names, the level range, formatting, storage and sending.
     */
    protected abstract String getChannelName(final SpeakerType speakerType);

    protected abstract String formatLevel(final int level);

    protected abstract int getIconRes();

    protected abstract int getIconTintRes();

    protected abstract int getMaxLevel();

    protected abstract int getMinLevel();

    protected abstract int getHeaderTextRes();

    protected abstract String getDeviceLevel(final ChannelInfo channel);

    protected abstract void saveSetupLevels(SpeakerLayout setup, String hostName, String newLevel);

    protected abstract void sendLevelMap(final String setupId, final Map<String, String> hostToLevels);

    protected abstract void removeDeviceListener(final String setupId);

    /**
     * Gates every stepped, picked, committed and dismissed level. A rejection also stops the
     * stepping loop.
     */
    protected abstract boolean canSetLevel(int newLevel, final SpeakerType speakerType);

    protected abstract boolean isChannelSupported(final SpeakerType speakerType);

    protected abstract boolean isStateRelevant(OperationState newState);

    /**
     * A true result clears the row's busy flag without another save.
     */
    protected abstract boolean isActiveState(OperationState newState);

    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

    /**
     * The done flag records whether the busy state was drawn, so clearing it knows to rebuild
     * rather than cancel.
     */
    private final class ProgressRunnable implements Runnable {

        boolean done = false;

        boolean isDone() {
            return done;
        }

        @Override
        public void run() {
            setItems2(getDummyItems());
            done = true;
        }
    }

    /**
     * Holds the last saved level and the number of saves for one host since its last reset.
     */
    private static final class TapCounter {
        private int count = 0;
        private int level;
        private final SpeakerType speakerType;

        TapCounter(SpeakerType speakerType) {
            this.speakerType = speakerType;
        }

        int getCount() {
            return count;
        }

        int getLevel() {
            return level;
        }

        SpeakerType getSpeakerType() {
            return speakerType;
        }

        void increment() {
            count++;
        }

        void reset() {
            count = 0;
        }

        void setLevel(int level) {
            this.level = level;
        }
    }

    /**
     * The payload of each row. level is changed by edits and read by commits, and name holds the
     * channel's host name.
     */
    private static final class LevelItem {
        private final String name;
        private int level;
        private final SpeakerType speakerType;

        private LevelItem(String name, int level, SpeakerType speakerType) {
            this.name = name;
            this.level = level;
            this.speakerType = speakerType;
        }
    }
}
