/*
 * Lists the surround setups held by the shared controller and lets the user open, rename, create
 * or delete them, then drives the rear-channel deletion that follows a delete request. The state
 * of a deletion in flight (the setup being deleted, the setup state and the pairing timer count)
 * is mirrored into SpeakerHelper statics, so onResume can restore it when the fragment is rebuilt.
 * Actions that need another screen are sent as local broadcasts that carry the setup. Controller
 * zone events move the deletion forward: pairing starts the rear-channel delete, a success or
 * failure result finishes it, and loss events return to idle. A background counter measures the
 * pairing wait, and its completion handler abandons the attempt as a pairing failure.
 */
package app.renvoro;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import app.update.state.UpdateAvailability;
import app.update.state.UpdateStatus;
import com.solrovia.garrabex.sdk.update.UpdateManager;
import app.ui.ListItemConfig;
import app.ui.ListItemType;
import app.ui.MediumPriorityAsyncTask;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.AttrIds2;
import com.solrovia.garrabex.DrawableIds;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.ResourceIdsSetTwo;
import com.solrovia.garrabex.StringIds;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.ChannelInfo;
import com.solrovia.garrabex.sdk.controller.ContentListListener;
import com.solrovia.garrabex.sdk.controller.ControllerEvent;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.SpeakerLayout;
import com.solrovia.garrabex.sdk.controller.ZoneEventListener;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.speaker.SpeakerStatusResolver;
import com.solrovia.garrabex.speaker.SpeakerStatusResolver.ListItemRule;
import com.solrovia.garrabex.widget.ActionBarFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Fragment used to control the Surround Setup deletion of Rear Channels
 *
 */
public class RearChannelListFragment extends ActionBarFragment implements ContentListListener, ZoneEventListener {

    /**
     * Controller singleton taken at construction and used for listing setups, lock and busy
     * checks, listener registration and zone operations.
     */
    private final GarraBexController setupManager;
    private final SetupNameComparator setupNameComparator;
    /**
     * Local copy of the shared setup state. setState keeps it and SpeakerHelper in step, and
     * onResume reloads it from SpeakerHelper.
     */
    private SpeakerHelper.SetupState rearChannelState;
    /**
     * Setup whose deletion is under way, or null. While it is non-null, the FAB and deleteSetup
     * refuse new work and show the "being deleted" message. Apart from the reload in onResume it
     * changes only through setDeletingSetup, so SpeakerHelper and zone-listener registration
     * follow it.
     */
    private SpeakerLayout deletingSetup;
    /**
     * Count reached by the pairing timer, saved when the timer stops so that a rebuilt fragment
     * resumes counting from it. onResume restarts the timer only when this is zero or more.
     */
    private int pairingTimerValue;
    /**
     * Built in createContentView from the view's context. getDummyItems uses it for every non-TV
     * row, so rows can only be built after the content view exists.
     */
    private SpeakerStatusResolver itemFormatter;
    /**
     * One flag per ListItemRule, handed to getDrawableWithRules for every row. It is filled once
     * in the static block and shared by all instances.
     */
    private static final Map<ListItemRule, Boolean> ruleVisibility;
    private PairingTimerTask pairingTimer;

    private boolean updateEntry;

    static {
        ruleVisibility = new HashMap<ListItemRule, Boolean>();
        ruleVisibility.put(ListItemRule.LIST_ITEM_AUX_SOLROVIA_RECEIVER_RULE, false);
        ruleVisibility.put(ListItemRule.LIST_ITEM_AUX_SOLROVIA_SPEAKER_RULE, false);
        ruleVisibility.put(ListItemRule.LIST_ITEM_MCU_UPDATE_RULE, false);
        ruleVisibility.put(ListItemRule.LIST_ITEM_CAPRICA_OPTIONAL_UPDATE_RULE, false);
        ruleVisibility.put(ListItemRule.LIST_ITEM_CAPRICA_MANDATORY_UPDATE_RULE, true);
        ruleVisibility.put(ListItemRule.LIST_ITEM_CAPRICA_NO_LONGER_SUPPORTED_RULE, true);
        ruleVisibility.put(ListItemRule.LIST_ITEM_SPOTIFY_RULE, true);
        ruleVisibility.put(ListItemRule.LIST_ITEM_BLUETOOTH_RULE, true);
        ruleVisibility.put(ListItemRule.LIST_ITEM_PAIRED_RULE, true);
        ruleVisibility.put(ListItemRule.LIST_ITEM_LINKED_RULE, true);
        ruleVisibility.put(ListItemRule.LIST_ITEM_LINE_IN_RULE, true);
        ruleVisibility.put(ListItemRule.LIST_ITEM_REAR_CHANNEL_RULE, true);
        ruleVisibility.put(ListItemRule.LIST_ITEM_TV_MULTIROOM_RULE, true);
        ruleVisibility.put(ListItemRule.LIST_ITEM_IN_UPDATE_RULE, true);
        ruleVisibility.put(ListItemRule.LIST_ITEM_EXTERNAL_SOURCE_RULE, false);
        ruleVisibility.put(ListItemRule.LIST_ITEM_NAME_BASED_RULE, true);
        ruleVisibility.put(ListItemRule.LIST_ITEM_STEREO_RULE, false);
        ruleVisibility.put(ListItemRule.LIST_ITEM_STEREO_MISSING_SPEAKER_RULE, false);
        ruleVisibility.put(ListItemRule.LIST_ITEM_DEFAULT_RULE, true);
    }

    /**
     * A public no-argument constructor lets the framework recreate the fragment. Callers pass
     * their arguments through newInstance instead.
     */
    public RearChannelListFragment() {
        super();
        setupManager = GarraBexController.getInstance();
        setupNameComparator = new SetupNameComparator();
    }

    @Override
    protected String getDataKey() {
        return "RearChannelListFragment";
    }

    @Override
    protected CharSequence getSubtitle() {
        return getString(StringResourceIds.subtitleText);
    }

    @Override
    protected int getTitleColor() {
        return StringIds.titleColor;
    }

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.themeResId;
    }

    @Override
    protected boolean shouldShowFab() {
        return true;
    }

    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

    /**
     * Confirming the delete dialog and dismissing the update dialog both lead to deleteSetup,
     * which still refuses while another deletion is recorded. The cast holds because every
     * showDialogFor call here passes a SpeakerLayout.
     */
    @Override
    protected final void onDeleteDialogAction(DeviceGroup setup) {
        deleteSetup((SpeakerLayout) setup);
    }

    @Override
    protected final void onUpdateDialogDismissed(DeviceGroup setup) {
        deleteSetup((SpeakerLayout) setup);
    }

    @Override
    protected void onListItemClick(AdapterView l, View v, int position, long id, ListItemConfig config) {
        // The payload is the SpeakerLayout stored in getDummyItems. A tap passes allowUpdateDelete
        // as true, so a setup in update state gets the update/delete dialog instead of the edit
        // screen.
        SpeakerLayout setup = (SpeakerLayout) config.getPayload();
        if (checkSetupEditable(setup, true)) {
            Intent intent = new Intent();
            intent.setAction("com.solrovia.garrabex.surround_sound.edit_intro_fragment");
            intent.putExtra("com.solrovia.garrabex.surround_sound.setup_info_serializable_arg", setup);
            getLocalBroadcastManager().sendBroadcast(intent);
        }
    }

    @Override
    protected View createContentView(Context context, ViewGroup viewGroup, Bundle savedInstanceState) {
        // itemFormatter is created before the base content view is built, so it exists before any
        // rows are made.
        itemFormatter = new SpeakerStatusResolver(context);
        View view = super.createContentView(context, viewGroup, savedInstanceState);
        setFabImageResource(ResourceIds.buttonAddSetupMoreActive);
        return view;
    }

    @Override
    protected boolean onMenuItemSelected(PopupMenu featureRef, MenuItem item, ListItemConfig config, int position) {
        // Returns true for the rename and delete ids even when the checks refuse, so the menu
        // selection is consumed. Delete counts only for a setup with a master device that is
        // marked deletable; otherwise the method returns false.
        boolean hit = false;
        SpeakerLayout setup = (SpeakerLayout) config.getPayload();
        int itemId = item.getItemId();
        if (itemId == ViewIds.renameItemId) {
            // Rename passes allowUpdateDelete as false, so a setup in update state skips the
            // update/delete dialog and falls through to the update-availability and TV checks.
            if (checkSetupEditable(setup, false)) {
                Intent intent = new Intent();
                intent.setAction("com.solrovia.garrabex.surround_sound.rename_fragment");
                intent.putExtra("com.solrovia.garrabex.surround_sound.rename_serializable_arg", setup);
                getLocalBroadcastManager().sendBroadcast(intent);
            }
            hit = true;
        } else if (itemId == ViewIds.deleteItemId && setup.getMasterDevice() != null && setup.isDeletable()) {
            // A setup in update state skips the checks and the confirmation dialog and goes
            // straight to deleteSetup. Any other setup must pass checkSetupEditable before the
            // confirmation dialog appears.
            if (isSetupUpdating(setup)) {
                onDeleteDialogAction(setup);
            } else if (checkSetupEditable(setup, false)) {
                showDialogFor(SpeakerHelper.DialogType.DELETE_SETUP_DIALOG, setup);
            }
            hit = true;
        }
        return hit;
    }

    @Override
    protected void onMenuShowing(PopupMenu featureRef, ListItemConfig config, int position) {
        // Rename is hidden for a setup in update state, and delete stays offered.
        SpeakerLayout setup = (SpeakerLayout) config.getPayload();
        if (isSetupUpdating(setup)) {
            featureRef.getMenu().findItem(ViewIds.renameItemId).setVisible(false);
        }
    }

    @Override
    protected Drawable getNavigationIcon() {
        // The theme-resolved navigation icon is wrapped and mutated so that tinting changes only
        // this copy, not other drawables loaded from the same resource.
        Drawable drawable = DrawableCompat.wrap(ApplicationSingleton.combineResources(getResources(), ApplicationSingleton.resolveThemeResourceId(requireContext(), AttrIds2.navigationIconAttr), ResourceIds.navigationIcon).mutate());
        DrawableCompat.setTint(drawable, getResources().getColor(StringIds.navigationIconTint));
        return drawable;
    }

    @Override
    protected void onFabClick(View button) {
        // While a deletion is recorded, no new setup flow starts, and the toast names the setup
        // being deleted.
        if (deletingSetup != null) {
            Toast.makeText(getContext(), String.format(getString(StringResourceIds.setupBeingDeletedMessage), deletingSetup.getName()), Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = new Intent();
            intent.setAction("com.solrovia.garrabex.surround_sound.setup_fragment");
            getLocalBroadcastManager().sendBroadcast(intent);
        }
    }

    /**
     * Check if the setup can be edited/updated. A message or dialog is shown when it cannot.
     *
     * @param setup      Setup under operation
     * @param allowUpdateDelete True if the update/delete dialog can be displayed when the setup is in update state.
     * @return  True if the setup can be change/deleted
     */
    private boolean checkSetupEditable(SpeakerLayout setup, boolean allowUpdateDelete) {
        // The checks run in a fixed order: locked, busy, update state (only when allowed),
        // recovery or mandatory update, then TV multichannel. The first match shows its toast or
        // dialog and leaves the result false. For example, a locked setup that also needs a
        // mandatory update gets only the locked toast.
        boolean result = false;

        // Update availability is fetched up front, even when an earlier branch makes the decision.
        UpdateAvailability updateAvailability = UpdateManager.getInstance().getUpdateSession(setup);

        if (setupManager.isSetupLocked(setup)) {
            // Setup is locked cannot update
            Toast.makeText(requireContext(), StringResourceIds.setupLockedMessage, Toast.LENGTH_SHORT).show();
        } else if (setupManager.isSetupBusy(setup)) {
            Toast.makeText(requireContext(), StringResourceIds.deviceBusyMessage, Toast.LENGTH_SHORT).show();
        } else if (allowUpdateDelete && isSetupUpdating(setup)) {
            // Is in update state. Let the user the update/delete dialog
            showDialogFor(SpeakerHelper.DialogType.DELETE_SURROUND_SETUP_FOR_UPDATE, setup);
        } else if ((updateAvailability == UpdateAvailability.RECOVERY_UPDATE) || (updateAvailability == UpdateAvailability.MANDATORY_UPDATE)) {
            // Check if a mandatory update is required
            showDialogFor(SpeakerHelper.DialogType.MANDATORY_CAPRICA_UPDATE_DIALOG, setup);
        } else if (setup.isTvMultiChannel()) {
            showDialogFor(SpeakerHelper.DialogType.ANDROID_TV_MULTI_CHANNEL_NOT_EDIT_DIALOG, setup);
        } else {
            // Setup can be changed / deleted, display the full options
            result = true;
        }

        return result;
    }

    private boolean isSetupUpdating(SpeakerLayout setup) {
        // Update state means fetchUpdate returns UPDATE. It hides rename, skips the delete
        // confirmation, and routes taps to the update/delete dialog.
        return (UpdateManager.getInstance().fetchUpdate(setup) == UpdateStatus.UPDATE);
    }

    @Override
    protected View getEmptyView2(LayoutInflater inflater) {
        // The view is inflated with no root, so the layout parameters of the XML root are not
        // applied, and the base class decides its placement. Padding is applied only on the left
        // and right.
        TextView view = (TextView) inflater.inflate(ResourceIdsSetOne.emptyViewLayoutId, null, false);
        view.setText(StringResourceIds.emptyViewText);
        int padding = (int) getResources().getDimension(DrawableIds.emptyViewPadding);
        view.setPadding(padding, 0, padding, 0);
        return view;
    }

    @Override
    protected List getDummyItems() {
        // Builds one row per non-auxiliary setup, sorted by name. Each row's payload is the
        // SpeakerLayout that the click and menu handlers cast back.
        List<ListItemConfig> groups = new ArrayList<>();
        List<SpeakerLayout> setups;

        setups = setupManager.getSpeakerLayouts();

        // Remove auxiliary setups from the list
        for (Iterator<SpeakerLayout> iterator = setups.iterator(); iterator.hasNext(); ) {
            // Auxiliary setups are removed through the iterator, which allows the list to change
            // while it is being looped over.
            if (iterator.next().isAuxSetup()) {
                iterator.remove();
            }
        }

        // String.compareTo orders names case-sensitively, so "Zone" sorts before "attic".
        Collections.sort(setups, setupNameComparator);

        // groupIdx advances only for rows whose icon showed a speaker, so speakerTypeIdsView is
        // cycled across those rows only. For example, with rows A (speaker), B (no speaker) and C
        // (speaker), A uses index 0, B index 1 and C index 1. TV rows never advance it.
        int groupIdx = 0;
        for (SpeakerLayout setup : setups) {
            ListItemType type = ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_CONTEXT_MENU;
            ListItemConfig group = new ListItemConfig(type);
            // The modulo wraps the index: with three ids, groupIdx 4 picks position 1.
            int pos = groupIdx % SpeakerStatusResolver.speakerTypeIdsView.size();
            int speakerId = SpeakerStatusResolver.speakerTypeIdsView.get(pos);

            String key = null;
            boolean countSpeaker = false;
            // These are out-parameters that getDrawableWithRules fills in. They report whether a
            // speaker icon was shown, whether labelText holds the subtext, whether a text color
            // applies and whether that color marks an error.
            AtomicBoolean iconShowSpeaker = new AtomicBoolean(false);
            AtomicBoolean labelBuilderNeeded = new AtomicBoolean(false);
            StringBuilder labelText = new StringBuilder();
            AtomicBoolean textColorApplied = new AtomicBoolean(false);
            AtomicBoolean textColorError = new AtomicBoolean(false);

            // TV multichannel rows get a fixed subtext and the TV icon and are always clickable.
            // They bypass the resolver, get no context menu resource and are never hidden.
            if (setup.isTvMultiChannel()) {
                group.setTitle(setup.getName());
                group.setClickable(true);
                String keyText = getString(StringResourceIds.tvMultiChannelSubtext);
                key = keyText;
                group.setKey(key);
                group.setIcon(getResources().getDrawable(ResourceIds.listItemSpeakerTvIconActive));
            } else {
                Drawable icon = itemFormatter.getDrawableWithRules(setup, speakerId, iconShowSpeaker, labelBuilderNeeded, labelText, textColorApplied, textColorError, ruleVisibility);

                boolean clickable = false;

                // Create the subtext base on the speaker configuration
                if (icon != null) {
                    // Subtext and highlight are worked out only when the resolver returned an
                    // icon. A null icon leaves the key null and the row not clickable.
                    Context context = requireContext();

                    if (iconShowSpeaker.get()) {
                        countSpeaker = true;
                    }

                    final int textColor;
                    boolean errorColorApplied = false;
                    // A resolver color makes the row clickable: red when it marks an error, black
                    // otherwise. Without a resolver color the row is not clickable.
                    if (textColorApplied.get()) {
                        errorColorApplied = true;
                        if (textColorError.get()) {
                            textColor = ContextCompat.getColor(context, android.R.color.holo_red_dark);
                        } else {
                            textColor = ContextCompat.getColor(context, android.R.color.black);
                        }
                        clickable = true;
                    } else {
                        textColor = -666;
                        clickable = false;
                    }
                    // The first argument is true only when no resolver color applied, which is the
                    // case where textColor holds the literal above.
                    group.setHighlight(!errorColorApplied, textColor);

                    // A label built by the resolver takes precedence. Otherwise the subtext lists
                    // channel names joined by ", ", so channels Left and Right give "Left, Right",
                    // and no channels give an empty string.
                    if (labelBuilderNeeded.get()) {
                        key = labelText.toString();
                    } else {
                        // No special handling for rule, so display the channel names
                        List<ChannelInfo> channelInfos = setup.getChannels();
                        int channels = channelInfos.size();
                        StringBuilder builder = new StringBuilder();
                        for (int i = 0; i < channels; i++) {
                            ChannelInfo channelInfo = channelInfos.get(i);
                            builder.append(channelInfo.getChannelName());
                            // The separator goes only between names, never after the last one.
                            if ((i + 1) < channels) {
                                builder.append(", ");
                            }
                        }
                        key = builder.toString();
                    }
                }

                group.setTitle(setup.getName());
                group.setKey(key);
                group.setIcon(icon);
                group.setHidden(true);
                group.setClickable(clickable);
                // Only resolver-formatted rows get this context menu resource.
                int titleRes = ResourceIdsSetTwo.listItemTitleRes;
                group.setContextMenuRes(titleRes);
            }

            // Speaker status has been determined, create the object to be rendered
            group.setPayload(setup);
            // Rows keep the sorted setup order, whatever happens to groupIdx.
            groups.add(group);

            // countSpeaker is set only when the icon reported a speaker, as traced in the example
            // above.
            groupIdx = groupIdx + (countSpeaker ? 1 : 0);
        }

        return groups;
    }

    @Override
    public void onSongsLoaded(List list) {
        // A song-list load from the controller rebuilds the rows. The other content callbacks
        // below do nothing.
        refreshList();
    }

    @Override
    public void onPlaylistsLoaded(List list) {

    }

    @Override
    public void onContainersLoaded(List list) {

    }

    @Override
    public void onArtistsLoaded(List list) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Expects the arguments set by newInstance. A fragment built without them fails here.
        updateEntry = getArguments().getBoolean("UpdateEntry");
    }

    @Override
    public void onResume() {
        super.onResume();

        // Restores the deletion state saved in SpeakerHelper, so a rebuilt fragment continues
        // where the earlier one stopped.
        rearChannelState = SpeakerHelper.getSetupState();
        deletingSetup = SpeakerHelper.getMasterDevice();
        pairingTimerValue = SpeakerHelper.getPendingDeviceId();

        refreshList();

        // Content listener registration is paired with its removal in onPause.
        setupManager.addContentListListener(this);

        // Only the pairing and delete-in-progress states need work on resume. Other states just
        // show the refreshed list.
        switch (rearChannelState) {
            case PAIRING_IN_PROGRESS_STATE:
                // The zone listener is registered before pairing is checked, so a pairing that
                // lands after the check still arrives as STATE_PAIRED.
                setupManager.addZoneEventListener(this);
                // If the zone is already paired, the delete starts at once. Otherwise the timer
                // resumes from the saved count, but only when a deletion is recorded and the count
                // is zero or more; if not, the fragment waits with no timer.
                if (setupManager.isZonePaired(ZoneId.REAR_CHANNEL_ZONE)) {
                    // Already paired, start the delete
                    startRearChannelDelete();
                } else if ((deletingSetup != null) && (pairingTimerValue >= 0)) {
                    // Not paired, start the timer
                    startPairingTimer(pairingTimerValue);
                }
                break;
            case REAR_CHANNEL_DELETE_IN_PROGRESS_STATE:
                // If the zone reached a loss state while the fragment was away, it goes straight
                // to idle and returns without registering the zone listener.
                ControllerEvent state = setupManager.getZoneState(ZoneId.REAR_CHANNEL_ZONE);

                if (state != null) {
                    switch (state) {
                        case COMMUNICATION_LOST:
                        case POWER_OFF:
                        case TAKEN_OVER:
                        case STATE_UNPAIRED:
                            returnToIdle();
                            return;
                    }
                }

                // Check if a delete result was received in the meantime
                setupManager.addZoneEventListener(this);
                // A result that arrived while the fragment was paused is applied now. Null means
                // no result yet, and it will come through onZoneEvent.
                Boolean result = setupManager.getRearChannelDeleteResult();
                if (result != null) {
                    finishRearChannelDelete(result);
                }
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stopping the timer saves its count for onResume. Both listeners are removed, so events
        // that arrive while paused are seen only through the state checks in onResume.
        stopPairingTimer();

        // Stop listening to events
        setupManager.removeContentListListener(this);
        setupManager.removeZoneEventListener(this);
    }

    @Override
    public void onZoneEvent(ControllerEvent state, String message, ZoneId zone) {
        // Events are dropped while the fragment is not attached, because the handlers need
        // requireContext and the list.
        if (!isAdded()) {
            return;
        }

        // Rear-channel zone events drive the deletion. For any other zone, only FOUND_DEVICES
        // refreshes the list.
        switch (zone) {
            case REAR_CHANNEL_ZONE:
                switch (state) {
                    case COMMUNICATION_LOST:
                    case POWER_OFF:
                    case TAKEN_OVER:
                    case STATE_UNPAIRED:
                        returnToIdle();
                        break;

                    case STATE_PAIRED:
                        startRearChannelDelete();
                        break;

                    case STATE_REAR_CHANNEL_DELETE_SUCCEED:
                        finishRearChannelDelete(true);
                        break;
                    case STATE_REAR_CHANNEL_DELETE_FAILED:
                        finishRearChannelDelete(false);
                        break;

                    case NETWORK_HAS_CHANGED:
                        refreshList();
                        break;
                }
                break;
            default:
                switch (state) {
                    case FOUND_DEVICES:
                        refreshList();
                        break;
                }
                break;
        }
    }

    private void finishRearChannelDelete(boolean result) {
        // Clearing the deleting setup also removes the zone listener. The state is then marked
        // complete and the zone is released, and only a failure shows a toast.
        setDeletingSetup(null);
        setState(SpeakerHelper.SetupState.REAR_CHANNEL_DELETE_COMPLETE_STATE);
        releaseRearChannel();
        if (!result) {
            Toast.makeText(requireContext(), "Rear Channel Delete Failed", Toast.LENGTH_SHORT).show();
        }
    }

    public static RearChannelListFragment newInstance(boolean updateEntry) {
        // The flag travels in the arguments so it survives recreation through the public
        // constructor, and onCreate reads it back.
        RearChannelListFragment fragment = new RearChannelListFragment();
        Bundle args = new Bundle();
        args.putBoolean("UpdateEntry", updateEntry);
        fragment.setArguments(args);
        return fragment;
    }

    private void startRearChannelDelete() {
        // The pairing wait ends here, so the timer is stopped, and its count saved, before the
        // state moves to delete-in-progress and the controller is asked to delete.
        stopPairingTimer();
        setState(SpeakerHelper.SetupState.REAR_CHANNEL_DELETE_IN_PROGRESS_STATE);
        setupManager.deleteRearChannel();
    }

    private void returnToIdle() {
        // Going idle clears the deletion and drops the zone listener but, unlike
        // finishRearChannelDelete, does not release the zone.
        setDeletingSetup(null);
        setState(SpeakerHelper.SetupState.IDLE_STATE);
    }

    private void refreshList() {
        // The isAdded guard is needed because building rows uses requireContext and resources.
        if (isAdded()) {
            setItems2(getDummyItems());
        }
    }

    private void saveTimerValue(int counter) {
        // The field and SpeakerHelper hold the same count, so a rebuilt fragment reads the latest
        // value.
        pairingTimerValue = counter;
        SpeakerHelper.setPendingDeviceId(counter);
    }

    private void setState(SpeakerHelper.SetupState state) {
        // The field and the SpeakerHelper copy are always written together.
        rearChannelState = state;
        SpeakerHelper.setSetupState(rearChannelState);
    }

    private void stopPairingTimer() {
        // Does nothing when no timer runs. Otherwise it cancels the task and saves the count
        // reached so far before dropping it.
        if (pairingTimer != null) {
            pairingTimer.cancel2(true);
            saveTimerValue(pairingTimer.getCounter());
            pairingTimer = null;
        }
    }

    private void startPairingTimer(int counter) {
        // Any running timer is stopped first, so at most one runs. The new task starts from the
        // given counter, not from the count just saved.
        stopPairingTimer();

        pairingTimer = new PairingTimerTask(counter);
        pairingTimer.execute();
    }

    private void setDeletingSetup(SpeakerLayout setup) {
        // The zone listener follows the deletion: it is registered while a setup is being deleted
        // and removed once the deletion is cleared.
        if (setup == null) {
            // No setup is being deleted, stop receiving zone events
            setupManager.removeZoneEventListener(this);
        } else {
            setupManager.addZoneEventListener(this);
        }
        deletingSetup = setup;
        SpeakerHelper.setMasterDevice(deletingSetup);
    }

    private void deleteSetup(SpeakerLayout setup) {
        // Only one deletion is allowed at a time. The toast names the setup already being deleted,
        // not the one requested.
        if (deletingSetup != null) {
            // Already deleting one, wait for it to be completed
            Toast.makeText(getContext(), String.format(getString(StringResourceIds.setupBeingDeletedMessage), deletingSetup.getName()), Toast.LENGTH_SHORT).show();
        } else {
            boolean isPendingDelete = false;
            try {
                // A ControllerException from the check leaves isPendingDelete false, so the delete
                // proceeds.
                isPendingDelete = setupManager.hasPendingDelete(setup);
            } catch (DeviceGroup.ControllerException e) {
                // Treated as no pending delete
            }

            if (isPendingDelete) {
                // This setup had a delete in progress
                Toast.makeText(getContext(), String.format(getString(StringResourceIds.setupBeingDeletedMessage), setup.getName()), Toast.LENGTH_SHORT).show();
            } else {
                // Start the delete rear channel fragment for this setup so user can start deleting it
                setDeletingSetup(setup);
                Intent intent = new Intent();
                intent.setAction("com.solrovia.garrabex.surround_sound.delete_fragment");
                intent.putExtra("com.solrovia.garrabex.surround_sound.setup_info_serializable_arg", setup);
                // Passes on the flag received in newInstance.
                intent.putExtra("UpdateEntry", updateEntry);
                getLocalBroadcastManager().sendBroadcast(intent);
            }
        }
    }

    private static class SetupNameComparator implements Comparator<SpeakerLayout> {

        @Override
        public int compare(SpeakerLayout left, SpeakerLayout right) {
            // Case-sensitive name comparison, as in the sort example in getDummyItems.
            return left.getName().compareTo(right.getName());
        }
    }

    /**
     * Counts up by one each second from the starting value until it is cancelled or reaches 25, so
     * starting at 10 takes about 15 more seconds. Its completion handler treats the end of the
     * wait as a pairing failure.
     */
    private class PairingTimerTask extends MediumPriorityAsyncTask {
        private int counter;

        PairingTimerTask(int counter) {
            this.counter = counter;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The result is always null and is passed unchanged to onPairingFailed.
            onPairingFailed((Void) result);
        }

        protected Void runCounter(Void... params) {
            // Counts one step per second until cancelled or 25 steps are reached
            while (!isCancelled() && (counter < 25)) {
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    // Keep counting
                }
                counter++;
            }

            return null;
        }

        int getCounter() {
            // Read by stopPairingTimer to save the count before the task is dropped.
            return counter;
        }

        protected void onPairingFailed(Void result) {
            Toast.makeText(requireContext(), StringResourceIds.pairingFailedMessage, Toast.LENGTH_SHORT).show();
            // The counter is reset first, so the following stopPairingTimer saves 0 and any later
            // timer start counts from zero.
            counter = 0;
            // Clearing the deletion also removes the zone listener.
            setDeletingSetup(null);
            setState(SpeakerHelper.SetupState.IDLE_STATE);
            stopPairingTimer();
            // releaseRearChannel calls stopPairingTimer again, which does nothing because the
            // timer was just cleared.
            releaseRearChannel();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The background work is just the counting loop, and its null result goes to
            // onPostExecute.
            return runCounter((Void[]) params);
        }
    }

    private void releaseRearChannel() {
        // The rear-channel zone is released and any timer stopped. When the controller then
        // reports no zones, all zones are cleared.
        setupManager.releaseZone(ZoneId.REAR_CHANNEL_ZONE);
        stopPairingTimer();
        if (setupManager.getZoneCount() == 0) {
            setupManager.clearZones();
        }
    }
}
