/*
 * Shows a bottom sheet listing the speakers for one zone. From it the user can link speakers to
 * the zone's primary device, unlink them, switch the primary, or edit the members of a running
 * session. initViews must run before any method that touches the views. After that, controller
 * zone events, session-entry callbacks and check-box taps update the shared state (pendingLinks,
 * unlinkingDevices, selectedDevices, linkingDevice, pendingDevice and several mode flags), then
 * call refreshUi, which restyles the header and rebuilds the adapter rows through
 * updateDeviceList. In redistribution mode the member list and primary come from the session, not
 * from the controller. release detaches listeners and nulls the context so later events are
 * ignored.
 */
package com.solrovia.garrabex.speaker;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.DialogHelper;
import com.solrovia.garrabex.MiscIds;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.ResourceIdsSetTwo;
import com.solrovia.garrabex.StringIds;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.AnalyticsEvent;
import com.solrovia.garrabex.sdk.controller.ContentSource;
import com.solrovia.garrabex.sdk.controller.ControllerEvent;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.SpeakerGroup;
import com.solrovia.garrabex.sdk.controller.EntryListener;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.GroupListener;
import com.solrovia.garrabex.sdk.controller.PlaybackState;
import com.solrovia.garrabex.sdk.controller.ReportField;
import com.solrovia.garrabex.sdk.controller.SessionType;
import com.solrovia.garrabex.sdk.controller.SortOrder;
import com.solrovia.garrabex.sdk.controller.InputSource;
import com.solrovia.garrabex.sdk.controller.ZoneEventListener;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.ArtworkCallback;
import com.solrovia.garrabex.sdk.player.AudioQuality;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.GarraBexPlayerAppCompatActivity;
import com.solrovia.garrabex.sdk.player.PlayerEvent;
import com.solrovia.garrabex.sdk.player.PlayerEventListener;
import com.solrovia.garrabex.sdk.player.PlayerFacade;
import com.solrovia.garrabex.sdk.update.UpdateManager;
import com.solrovia.garrabex.update.ExpansionFileVerifier;

import app.ui.MediumPriorityAsyncTask;
import app.update.state.UpdateAvailability;
import app.zone.control.SpeakerZoneUtils;
import app.zone.control.ZoneConnectionState;
import app.zone.control.ZoneMenuEntry;
import app.listitems.ItemAdapter;
import app.listitems.ItemType;
import app.listitems.ListItem;
import app.listitems.SpeakerItemAdapter;
import app.listitems.Zone;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One instance is registered as the listener for the adapter, the controller, the player facade,
 * the dialogs and SpeakerSwitcher. Several of these callbacks are left empty because only the
 * zone, entry, dialog and switch events drive this list.
 */
public class SpeakerDeviceList
        implements ItemAdapter.ItemCheckListener, ZoneEventListener,
        SpeakerDialogs.SpeakerListener, EntryListener, GroupListener, SpeakerDialogs.SpeakerMembershipListener, PlayerEventListener, ArtworkCallback,
        SpeakerDialogs.DialogCallback, SpeakerSwitcher.SwitchListener {

    private final View rootView;
    private RecyclerView recyclerView;
    private ItemAdapter adapter;
    /**
     * Session leader, read through getPrimaryDevice only while isRedistribution is true; otherwise
     * the controller's primary for the zone is used.
     */
    private DeviceGroup primaryDevice;
    private SheetListener listener;
    private BottomSheetBehavior sheetBehavior;
    private LinearLayout headerContainer;
    LinearLayout sectionLayout;
    private View divider;
    private View bottomDivider;
    private TextView titleText;
    private ImageView closeButton;
    private LinearLayout expandLayout;
    private RelativeLayout bottomLayout;
    private ImageView menuButton;
    private Switch primarySwitch;
    private final Handler handler;
    private Context context;
    private Button actionButton;
    /**
     * Device being made the zone's primary through the action button. While it is non-null, its
     * row shows PROGRESS and updateDeviceList disables every row. onZoneChanged resumes the link
     * by clicking the action button again.
     */
    private DeviceGroup linkingDevice;
    /**
     * Members of the current session in redistribution mode, replaced by enterRedistribution and
     * onEntriesChanged; startLinkTask and onGroupNameEntered also read it.
     */
    private List<DeviceGroup> devices;
    private boolean isRedistribution;

    private final SpeakerDialogs connectionManager;
    private final ZoneModuleStore zoneStateManager;
    private final GarraBexController controller;
    private final UpdateManager updateManager;
    private final PlayerFacade playbackManager;
    private final ApplicationSingleton settingsManager;
    /**
     * Mirror of the rows currently shown as linked, refilled by refreshUi. onItemCheckChanged adds
     * to it and removes from it as links start. It is saved as the group by applySessionUpdate and
     * cleared whenever the sheet hides.
     */
    private final List<DeviceGroup> connectedDevices;
    /**
     * Devices whose link has started but which the controller does not yet report as connected.
     * While this list is non-empty, hideSheet and onZoneEvent keep the listeners registered so the
     * completion events still arrive.
     */
    private final List<DeviceGroup> pendingLinks;
    private ZoneId zone;
    private boolean allSelected;
    /**
     * True while the user is choosing which speakers to keep after tapping the primary row; in
     * this mode taps on other rows are collected into selectedDevices instead of linking or
     * unlinking at once.
     */
    private boolean primarySwitchInProgress;
    /**
     * Set false on entering that selection mode; hideSheet then calls resetSelection instead of
     * hiding, so the first close only leaves the mode.
     */
    private boolean isPrimaryVisible;
    private boolean linkInProgress;
    private final List<DeviceGroup> selectedDevices;
    /**
     * Target of a critical-listening primary switch, cleared on STATE_PAIRED, on the unlink and
     * link completion events, or when switchToPendingDevice rejects it.
     */
    private DeviceGroup pendingDevice;
    private boolean criticalListeningPending;
    private boolean switchPending;
    private PlaybackState session;
    private SpeakerSwitcher linkOperator;
    /**
     * Devices unchecked during selection mode; they are unlinked on the second tap of the primary
     * row and leave this list in syncUnlinkedDevices once they are no longer members.
     */
    private final List<DeviceGroup> unlinkedDevices;
    private final SpeakerLinkManager linkManager;
    private boolean criticalListening;
    /**
     * While true, updateDeviceList does not give the primary row its PRIMARY_DEVICE state;
     * ZoneSwitchCallback.onConfirm sets it and zone events clear it.
     */
    private boolean isStateChanging;
    private final List<DeviceGroup> unlinkingDevices;
    private LinkTimerTask linkTimer;
    /**
     * True for redistribution, TV multiroom and Windows video session types, which use the Apply
     * button and collected selections; isRedistribution only says the sheet is showing a session.
     */
    private boolean isRedistributionSession;
    /**
     * Also true when the primary cannot redistribute or critical listening is on. In every such
     * case enterRedistribution shows a dialog and closes the sheet instead of listing speakers.
     */
    private boolean isAirplayOrCast;
    private LocalBroadcastManager broadcastManager;
    /**
     * Name of the session on show; onEntriesChanged only acts on entries whose name matches it.
     */
    private String sessionId = "";
    /**
     * Launch action saved by connectDevice before SpeakerSwitcher runs. pairWithDevice and release
     * write it back to the zone module store.
     */
    private ConnectionState lastState;
    /**
     * Snapshot of connectedDevices taken on the calling thread in onDeviceGroupConfirmed, so the
     * background sync never reads the live list.
     */
    private List<DeviceGroup> confirmedSessionDevices = new ArrayList<>();

    @Override
    public void onEntriesUpdated(List<PlaybackState> entries, String controllerId) {

    }

    /**
     * Background countdown started after a remote link or unlink. When it completes, the row
     * markers reset and the session view is redrawn even if no entry update arrives.
     */
    private class LinkTimerTask extends MediumPriorityAsyncTask<Void, Void, Void> {

        /**
         * Counts completed one-second sleeps; stopLinkTimer reads it for its message.
         */
        private int elapsedSeconds = 0;

        @Override
        protected Void doInBackground(Void... params) {
            // Wait up to 60 seconds for the link or unlink to finish.
            while (!isCancelled() && elapsedSeconds < 60) {
                try {
                    // An interrupted sleep still counts as one second, so the loop ends after 60
                    // increments or as soon as isCancelled is true.
                    Thread.sleep(1000);
                }
                catch (InterruptedException e) {
                }
                elapsedSeconds++;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            onTimerFinished(result);
        }

        int getElapsedSeconds() {
            return elapsedSeconds;
        }

        /**
         * Drops every pending link and unlink marker, so no row stays in PROGRESS, then rebuilds
         * the rows from the current session. The context check skips the redraw once release has
         * nulled it.
         */
        protected void onTimerFinished(Void result) {
            elapsedSeconds = 0;
            pendingLinks.clear();
            unlinkingDevices.clear();

            if (context != null) {
                enterRedistribution(sessionId, devices, getPrimaryDevice(), criticalListening);
            }
        }
    }

    /**
     * Static so it keeps no reference to the list. It either updates the members of an existing
     * content source or creates a new source of the SPOTIFY content-source type, then reports the
     * outcome in a toast.
     */
    private static class LinkSessionTask extends MediumPriorityAsyncTask<Void, Void, Boolean> {

        private final String sessionName;
        private final List<DeviceGroup> devices;
        private final ContentSource contentSource;
        private Context context;

        LinkSessionTask(Context context, String sessionName, List<DeviceGroup> devices, ContentSource contentSource) {
            this.context = context;
            this.sessionName = sessionName;
            this.devices = devices;
            this.contentSource = contentSource;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {

            boolean result = false;

            // Two one-way set differences decide whether the member list changed. Source {A,B}
            // with devices {A,B} gives two empty sets and succeeds with no controller call;
            // devices {A,C} gives {B} and {C}, so updateSourceItems is called.
            if (contentSource != null) {
                AbstractCollection<DeviceGroup> diff = new LinkedHashSet<>();
                diff.addAll(contentSource.getDevices());
                diff.removeAll(devices);

                AbstractCollection<DeviceGroup> differenceAdded = new LinkedHashSet<>();
                differenceAdded.addAll(devices);
                differenceAdded.removeAll(contentSource.getDevices());

                if (diff.size() == 0 && differenceAdded.size() == 0) {
                    result = true;
                }
                else {
                    try {
                        // A ControllerException leaves result false, which onLinkResult turns into
                        // the failure toast.
                        result = GarraBexController.getInstance().updateSourceItems(contentSource, devices, 30);
                    }
                    catch (DeviceGroup.ControllerException e) {
                    }
                }
            }
            else {
                try {
                    result = GarraBexController.getInstance().createSourceItems(ContentSource.ContentSourceType.SPOTIFY, sessionName, devices, 30);
                }
                catch (DeviceGroup.ControllerException e) {
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            onLinkResult(result);
        }

        /**
         * Success uses the saved-group format with the session name; the toast goes to the
         * application context so it outlives the sheet.
         */
        protected void onLinkResult(Boolean result) {
            String text;

            if (result) {
                String msg = context.getString(StringResourceIds.group_saved_format);
                text = String.format(msg, sessionName);
            }
            else {
                text = context.getString(StringResourceIds.group_create_failed);
            }

            Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets up state and collaborators only; no view is looked up here, so initViews must run
     * before refreshUi or any show or hide call. The list starts on ZONE_0, outside selection mode
     * (allSelected and isPrimaryVisible true).
     */
    public SpeakerDeviceList(Context context, View rootView, SheetListener listener) {
        super();
        this.context = context;
        this.rootView = rootView;
        controller = GarraBexController.getInstance();
        updateManager = UpdateManager.getInstance();
        zone = ZoneId.ZONE_0;
        this.listener = listener;
        // Created on the constructing thread, so the results posted from the save and sync threads
        // run on that thread's looper.
        handler = new Handler();
        linkingDevice = null;
        devices = new ArrayList<>();
        isRedistribution = false;
        connectionManager = new SpeakerDialogs(this.context);
        zoneStateManager = ZoneModuleStore.getInstance();
        playbackManager = PlayerFacade.getInstance();
        settingsManager = ApplicationSingleton.getInstance();
        connectedDevices = new ArrayList<>();
        pendingLinks = new ArrayList<>();
        allSelected = true;
        primarySwitchInProgress = false;
        isPrimaryVisible = true;
        linkInProgress = false;
        selectedDevices = new ArrayList<>();
        criticalListeningPending = false;
        switchPending = false;
        linkOperator = new SpeakerSwitcher(this.context, this);
        unlinkedDevices = new ArrayList<>();
        linkManager = new SpeakerLinkManager();
        criticalListening = false;
        isStateChanging = false;
        unlinkingDevices = new ArrayList<>();
        isRedistributionSession = false;
        isAirplayOrCast = false;
        broadcastManager = LocalBroadcastManager.getInstance(context);
    }

    /**
     * Runs release when the object is collected, which removes the controller and player
     * registrations and stops the link timer.
     */
    @Override
    protected void finalize() throws Throwable {
        release();
        super.finalize();
    }

    private void onCloseClicked(View view) {
        hideSheet();
    }

    /**
     * Only acts when the list is not half way through a primary toggle (allSelected) and there is
     * a selection or a critical-listening zone. The zone type is reset to default before the
     * chosen device is made the new primary.
     */
    private void onActionButtonClicked(View view) {
        if (allSelected) {
            if (selectedDevices.size() > 0 || SpeakerZoneUtils.isCriticalListeningZone(zone)) {
                ZoneModule.ZoneType type = ZoneModule.ZoneType.DEFAULT_ZONE;
                ZoneModuleStore.getInstance().setZoneType(type, ZoneModuleStore.zoneModuleKey(zone));
                criticalListeningPending = false;
                updateButtonVisibility();

                // Picks pendingDevice in a critical-listening zone, otherwise the controller's
                // choice among selectedDevices; with neither, nothing is linked.
                DeviceGroup targetDevice = getTargetDevice();

                if (targetDevice != null) {
                    linkingDevice = targetDevice;
                    linkInProgress = true;

                    boolean criticalListeningFailed = false;
                    String criticalListeningSongName = context.getString(StringResourceIds.critical_listening_unavailable);

                    MediaSource source = playbackManager.getSource(zone);

                    // If the new device cannot play the zone's current source, the switch is
                    // abandoned and the toast shows the now-playing title from settingsManager.
                    if (!playbackManager.isSourceSupported(targetDevice, source, zone)) {
                        criticalListeningFailed = true;
                        criticalListeningSongName = settingsManager.getNowPlayingTitle(context, source);
                    }

                    if (criticalListeningFailed) {
                        linkingDevice = null;
                        Toast.makeText(context.getApplicationContext(), criticalListeningSongName, Toast.LENGTH_SHORT).show();
                    }
                    else {
                        // Added to pendingLinks before connectDevice so that refreshUi already
                        // draws the row in PROGRESS while SpeakerSwitcher works.
                        pendingLinks.add(targetDevice);
                        refreshUi();
                        connectDevice(targetDevice, false, false);
                    }

                    isPrimaryVisible = true;
                }
            }
        }
    }

    /**
     * Any menu item opens a membership dialog. A GARRABEX_SPOTIFY_SESSION gets the group list,
     * another session gets the speaker list for its members, and outside a session all devices are
     * listed in connected-to-zone order. Returning false leaves the menu's default handling in
     * place.
     */
    private boolean onMenuItemClicked(MenuItem menuItem) {
        if (isRedistribution) {
            if (session.getSessionType().equals(SessionType.GARRABEX_SPOTIFY_SESSION)) {
                connectionManager.showGroupListDialog(this, devices);
            }
            else {
                connectionManager.showSpeakerListDialog(zone, this, devices);
            }
        }

        else {
            ArrayList<DeviceGroup> deviceList = (ArrayList<DeviceGroup>) GarraBexController.getInstance().getSortedDevices(zone, SortOrder.CONNECTED_TO_ZONE);
            connectionManager.showSpeakerListDialog(zone, this, deviceList);
        }

        return false;
    }

    /**
     * Uses the current session members; the task shows its own result toast.
     */
    private void startLinkTask(String sessionName, ContentSource contentSource) {
        LinkSessionTask task = new LinkSessionTask(context, sessionName, devices, contentSource);
        task.execute();
    }

    private void openUtilityApp() {
        ApplicationSingleton.launchExternalApp(context, "com.solrovia.pr5utility");
    }

    /**
     * Runs on STATE_PAIRED to link the speakers the user kept after a primary switch. The
     * parameter shadows the field; isZoneLocked reads the field, linkDevice the parameter, and
     * onZoneEvent only calls this when both are the same zone. A locked zone stops the loop and
     * shows the retry dialog.
     */
    private void connectSelectedDevices(ZoneId zone) {
        if (selectedDevices == null) {
            return;
        }
        if (selectedDevices.size() != 0) {
            for (DeviceGroup device : selectedDevices) {
                if (device.getPairedHostId().equals(getPrimaryDevice().getPairedHostId())) {
                    // The primary device is already in the zone.
                    continue;
                }
                if (controller.isZoneLocked(this.zone)) {
                    showLinkFailure();
                    break;
                }
                // The listener's onStarted marks the device as a pending link so its row shows
                // PROGRESS until the controller reports it connected.
                linkManager.linkDevice(device, zone, new SpeakerLinkManager.LinkListener() {

                    @Override
                    public void onStarted(DeviceGroup device) {
                        linkInProgress = true;
                        pendingLinks.add(device);
                    }
                });
            }

            // Selection is cleared even when the loop stopped on a locked zone, and linkingDevice
            // is dropped once it has become the zone's primary.
            selectedDevices.clear();

            if (linkingDevice != null) {
                if (linkingDevice.equals(controller.getPrimaryDevice(this.zone))) {
                    linkingDevice = null;
                }
            }

            primarySwitchInProgress = false;
        }
    }

    /**
     * Handles a device notification from the dialogs. It records the device as the zone's player
     * and restores the launch action saved by connectDevice. It then adds the device to the
     * running zone, or assigns it as the zone's source device if no launch is in progress.
     */
    private void pairWithDevice(DeviceGroup device) {
        new StringBuilder().append("pairWithDevice - ").append(device.getSelectedName());
        zoneStateManager.setZonePlayer(device, ZoneModuleStore.zoneModuleKey(zone));
        zoneStateManager.setLaunchAction(lastState, ZoneModuleStore.zoneModuleKey(zone));

        try {
            InputSource source = InputSource.PLAY_FI;

            // A critical-listening zone keeps the CRITICAL_LISTENING input unless the user has
            // just switched it off (criticalListeningPending).
            if (SpeakerZoneUtils.isCriticalListeningZone(zone) && !criticalListeningPending) {
                source = InputSource.CRITICAL_LISTENING;
                criticalListeningPending = false;
            }

            ConnectionState state = zoneStateManager.getLaunchAction(ZoneModuleStore.zoneModuleKey(zone));
            boolean launched = false;

            // Any of these three launch states counts as already launched. For example,
            // CONNECTING_STATE with an online device takes the addToZone branch; an offline device
            // always goes to assignDeviceToZone.
            if (state == ConnectionState.CONNECTING_STATE ||
                    state == ConnectionState.CONNECTED_SELECT_MUSIC_WITH_NO_SOURCE ||
                    state == ConnectionState.LAUNCH_A_SPEAKER_OR_GROUP) {
                launched = true;
            }

            if (device.isOnline() && launched) {
                linkingDevice = null;
                controller.addToZone(device, zone);
                zoneStateManager.setLaunchAction(ConnectionState.CONNECTING_STATE, ZoneModuleStore.zoneModuleKey(zone));
                refreshUi();
            } else {
                controller.assignDeviceToZone(device, zone, source);
            }
            refreshUi();
        }
        catch (DeviceGroup.ControllerException e) {
            linkingDevice = null;
            showLinkFailure();
        }
    }

    /**
     * Rebuilds every row from allDevices and marks as members those also in devices (the connected
     * list, or the session members in redistribution mode). Later steps override earlier ones:
     * membership state first, then icon and label, zone colours, global disabling and finally
     * unlinking. The scroll position is kept across the update. Null lists leave the rows
     * unchanged.
     */
    private void updateDeviceList(List<DeviceGroup> allDevices, List<DeviceGroup> devices) {
        if ((allDevices == null) || (devices == null)) {
            return;
        }

        // Pending and unlinking markers for devices that no longer appear at all are dropped, so
        // they cannot keep the listeners registered.
        if (pendingLinks != null) {
            if (pendingLinks.size() >= 1) {
                Iterator<DeviceGroup> pendingIterator = pendingLinks.iterator();
                while (pendingIterator.hasNext()) {
                    if (!allDevices.contains(pendingIterator.next())) {
                        pendingIterator.remove();
                    }
                }
            }
        }

        if (unlinkingDevices != null) {
            if (unlinkingDevices.size() >= 1) {
                Iterator<DeviceGroup> unlinkingIterator = unlinkingDevices.iterator();
                while (unlinkingIterator.hasNext()) {
                    if (!allDevices.contains(unlinkingIterator.next())) {
                        unlinkingIterator.remove();
                    }
                }
            }
        }

        SpeakerStatusResolver resolver = new SpeakerStatusResolver(context);
        List<ListItem> listItemList = new ArrayList<>(allDevices.size());
        int speakerNumberCount = 0;
        int id = 0;

        for (DeviceGroup d : allDevices) {

            // Icon colour resources repeat through the resolver's list: with a list of four, the
            // fifth device (count 4) takes index 0 again. The same id tints member icons below.
            id = SpeakerStatusResolver.speakerTypeIdsView.get(speakerNumberCount % SpeakerStatusResolver.speakerTypeIdsView.size());

            // Out-parameters filled by resolveDrawable for non-member rows; overlay, active and
            // desc then pick the disabled label.
            AtomicBoolean fcn = new AtomicBoolean(false);
            AtomicBoolean ncm = new AtomicBoolean(false);
            AtomicBoolean overlay = new AtomicBoolean(false);
            AtomicBoolean active = new AtomicBoolean(false);
            StringBuilder desc = new StringBuilder();

            ListItem listItem = new ListItem(ItemType.LIST_ITEM_SPEAKER_ICON_TEXT_CHECKBOX);
            listItem.setTitle(d.getSelectedName());
            listItem.setData(d);

            if (devices.contains(d)) {
                listItem.setActive(true);
                listItem.setInteractive(!primarySwitchInProgress);
                listItem.setLocked(false);

                // The primary row is skipped while isStateChanging, so during a confirmed primary
                // change it falls through to LINKED_DEVICE.
                if (d.equals(getPrimaryDevice()) && !isStateChanging) {
                    listItem.setActive(isPrimaryVisible);
                    listItem.setState(ListItem.ConnectionState.PRIMARY_DEVICE);

                    if (isRedistributionSession) {
                        listItem.setSubtitle(context.getString(StringResourceIds.redistribution_source_label));
                    }
                    else {
                        listItem.setSubtitle(context.getString(StringResourceIds.primary_speaker_label));
                    }

                    if (isRedistribution) {
                        // Remove checkbox for redistribution session.
                        listItem.setInteractive(false);
                        listItem.setLocked(true);
                        listItem.setEnabled(false);
                    }

                    // The primary row cannot be tapped while any link is still pending.
                    if (pendingLinks.size() != 0) {
                        listItem.setEnabled(false);
                    }
                }
                else if (linkingDevice != null && d.getPairedHostId().equals(linkingDevice.getPairedHostId())) {
                    listItem.setState(ListItem.ConnectionState.PROGRESS);
                    listItem.setVisible(true);
                    listItem.setLocked(true);
                    listItem.setActive(false);
                }
                else {
                    listItem.setState(ListItem.ConnectionState.LINKED_DEVICE);
                }

                // An unlinking member shows PROGRESS and is locked only while linkInProgress is
                // set.
                if (unlinkingDevices.contains(d)) {
                    listItem.setEnabled(false);
                    listItem.setVisible(true);
                    listItem.setLocked(linkInProgress);
                    listItem.setState(ListItem.ConnectionState.PROGRESS);
                }

                // In redistribution mode this block runs last for member rows, so any member that
                // is not unlinking ends up active, interactive and in state NONE, replacing the
                // state set above.
                if (isRedistribution) {
                    if (!d.equals(getPrimaryDevice())) {
                        listItem.setInteractive(true);
                    }

                    //For case of selecting trying to redistribute a device thats already in the group
                    if (unlinkingDevices != null && unlinkingDevices.contains(d)) {
                        listItem.setEnabled(false);
                        listItem.setVisible(true);
                        listItem.setLocked(linkInProgress);
                        listItem.setState(ListItem.ConnectionState.PROGRESS);
                    }

                    else {
                        listItem.setActive(true);
                        listItem.setInteractive(true);
                        listItem.setState(ListItem.ConnectionState.NONE);
                    }
                }
            }

            else {
                // && binds before ||, so the outer test is true when the device is in pendingLinks
                // or linkManager has a request open for its host id. Only the first shows
                // PROGRESS; a bare pending request leaves the row unchecked.
                if (pendingLinks != null && pendingLinks.contains(d) || linkManager.hasPendingRequest(d.getPairedHostId())) {
                    if (pendingLinks != null && pendingLinks.contains(d)) {
                        listItem.setEnabled(false);
                        listItem.setVisible(true);
                        listItem.setLocked(linkInProgress);
                        listItem.setState(ListItem.ConnectionState.PROGRESS);
                    }

                    else {
                        listItem.setEnabled(true);
                        listItem.setActive(false);
                        listItem.setInteractive(false);
                        listItem.setState(ListItem.ConnectionState.NONE);
                    }
                }
                else {
                    // The critical-listening switch target is matched by paired host id, not by
                    // object equality, and shows PROGRESS.
                    if (pendingDevice != null && pendingDevice.getPairedHostId().equals(d.getPairedHostId())) {
                        listItem.setLocked(linkInProgress);
                        listItem.setVisible(true);
                        listItem.setEnabled(false);
                        listItem.setState(ListItem.ConnectionState.PROGRESS);
                    }

                    else {

                        listItem.setActive(false);
                        listItem.setInteractive(false);
                        listItem.setEnabled(true);
                        listItem.setState(ListItem.ConnectionState.NONE);
                    }
                }
            }

            // Non-member rows get their icon and status from the resolver and are always
            // unchecked.
            if (!devices.contains(d)) {
                Drawable drawable = resolver.resolveDrawable(d, id, fcn, ncm, desc, overlay, active, zone,
                        SpeakerStatusResolver.allRulesEnabledView, ListItemRules.getListItemSettings());
                listItem.setIcon(drawable);
                listItem.setActive(false);
                listItem.setInteractive(false);

                // Mark devices that another zone is currently connecting.
                for (int i = 0; i < 4; i++) {
                    String key = ZoneModuleStore.zoneModuleKey(this.settingsManager.getZoneAt(i));
                    DeviceGroup player = this.zoneStateManager.getZonePlayer(key);
                    List<DeviceGroup> moduleDevices = this.zoneStateManager.getModuleItems(key);

                    // A device counts as busy elsewhere if any zone in CONNECTING_STATE has it as
                    // its player or among its module items. The first match swaps in the
                    // unavailable icon and the connecting label, then stops the search.
                    if ((player != null && this.zoneStateManager.getLaunchAction(key) == ConnectionState.CONNECTING_STATE && player.getPairedHostId().equals(d.getPairedHostId()))
                            || (moduleDevices != null && this.zoneStateManager.getLaunchAction(key) == ConnectionState.CONNECTING_STATE && moduleDevices.contains(d))) {
                        drawable = ContextCompat.getDrawable(context, ResourceIds.ic_speaker_unavailable);
                        listItem.setIcon(drawable);

                        overlay.set(true);
                        active.set(false);
                        ncm.set(true);

                        desc = new StringBuilder(context.getString(StringResourceIds.connecting_label));
                        break;
                    }
                }

                // Cascade of disabled reasons: an overlay that is not active, an overlay that is
                // active, then isDeviceActive (labelled update required), then isDeviceGrouped,
                // which only disables. For the first case, a status_check_label description shows
                // status_display_label as the label while the subtitle keeps the original text.
                if (overlay.get() && !active.get()) {

                    listItem.setDisabled(true);

                    if (desc.toString().equalsIgnoreCase(context.getString(StringResourceIds.status_check_label))) {
                        listItem.setLabel(context.getString(StringResourceIds.status_display_label));
                    } else {
                        listItem.setLabel(desc.toString());
                    }

                    listItem.setSubtitle(desc.toString());
                } else if (overlay.get() && active.get()) {
                    listItem.setDisabled(true);
                    listItem.setLabel(desc.toString());
                    listItem.setSubtitle(desc.toString());
                } else if (SpeakerZoneUtils.isDeviceActive(d)) {
                    listItem.setDisabled(true);
                    listItem.setSubtitle(desc.toString());
                    listItem.setLabel(context.getString(StringResourceIds.update_required_label));
                } else if (SpeakerZoneUtils.isDeviceGrouped(d)) {
                    listItem.setDisabled(true);
                }
            } else {
                // Member rows get a category icon instead of the resolver's status icon: stereo
                // pairs a fixed one, others by name keyword.
                listItem.setSelected(true);

                Drawable drawableCategory = null;
                int drawableId = -1;

                if (d.getGroupMode() == DeviceGroup.GroupMode.STEREO_PAIRED_DEVICES) {
                    drawableId = ResourceIds.ic_stereo_pair;
                } else {
                    drawableId = resolver.matchNameKeyword(d);

                    // -1 from matchNameKeyword means no specific icon, so the resolver's default is used.
                    if (drawableId == -1) {
                        drawableId = resolver.getDefaultIconId();
                    }
                }

                drawableCategory = ContextCompat.getDrawable(context, drawableId);

                if (drawableCategory != null) {
                    if (isRedistribution && listItem.getState() == ListItem.ConnectionState.PRIMARY_DEVICE && primaryDevice.equals(d)) {
                        drawableCategory = SpeakerViewUtils.tintDrawable(drawableCategory, ContextCompat.getColor(context, StringIds.primary_icon_tint));

                        // Remove checkbox for redistribution session.
                        listItem.setEnabled(false);
                    }

                    else {
                        // Tinted with the cycled colour id picked at the top of the loop.
                        drawableCategory = SpeakerViewUtils.tintDrawable(drawableCategory, ContextCompat.getColor(context, id));
                    }
                    listItem.setIcon(drawableCategory);
                }
            }

            // Critical-listening styling applies both to the zone type and to a session started
            // with critical listening. Stereo pairs are always disabled here. Devices without
            // critical-listening support are disabled unless their lower-cased model name is in
            // ApplicationSingleton.excludedNames.
            if (SpeakerZoneUtils.isCriticalListeningZone(zone) || criticalListening) {
                listItem.setZone(Zone.CRITICAL_LISTENING_ZONE);

                if (d.getGroupMode() == DeviceGroup.GroupMode.STEREO_PAIRED_DEVICES) {
                    listItem.setIcon(ContextCompat.getDrawable(context, ResourceIds.ic_speaker_unavailable));
                    listItem.setDisabled(true);
                    listItem.setSubtitle(context.getString(StringResourceIds.stereo_pair_unavailable));
                    listItem.setLabel(context.getString(StringResourceIds.stereo_pair_unavailable));
                }

                if (!d.supportsCriticalListening()) {

                    String name = d.getModelName();
                    boolean embedded = ApplicationSingleton.excludedNames.contains(name.toLowerCase());

                    if (!embedded) {
                        listItem.setIcon(ContextCompat.getDrawable(context, ResourceIds.ic_speaker_unavailable));
                        listItem.setDisabled(true);
                        listItem.setSubtitle(context.getString(StringResourceIds.critical_listening_unavailable));
                        listItem.setLabel(context.getString(StringResourceIds.critical_listening_unavailable));
                    }
                }

                // Disabled rows and stereo pairs get the dark disabled background through
                // setPosition, are hidden and use white text; others get the accent colour.
                if (listItem.getDisabled() || d.getGroupMode() == DeviceGroup.GroupMode.STEREO_PAIRED_DEVICES) {
                    listItem.setPosition(ContextCompat.getColor(context, StringIds.disabled_item_background_dark));
                    listItem.setHidden(true);
                    listItem.setMode(ContextCompat.getColor(context, android.R.color.white));
                }
                else {
                    listItem.setPosition(ContextCompat.getColor(context, StringIds.critical_listening_accent));
                }
            } else {
                if (listItem.getDisabled()) {
                    listItem.setPosition(ContextCompat.getColor(context, StringIds.disabled_item_background));
                    listItem.setHidden(true);
                    listItem.setMode(ContextCompat.getColor(context, android.R.color.black));
                    listItem.setZone(Zone.DEFAULT_ZONE);
                }
                else {
                    listItem.setPosition(ContextCompat.getColor(context, StringIds.item_background));
                    listItem.setZone(Zone.DEFAULT_ZONE);
                }
            }

            // During a critical-listening switch or a primary link, every row is disabled so no
            // second operation can start.
            if (switchPending || linkingDevice != null) {
                listItem.setEnabled(false);
            }

            // Members missing from the connectedDevices mirror stay checked because this.devices
            // is also tested.
            if (!connectedDevices.contains(d) && !this.devices.contains(d)) {
                listItem.setActive(false);
            }

            // Applied again here so the unlinking look wins over the critical-listening and
            // disabled styling above.
            if (unlinkingDevices.contains(d)) {
                listItem.setEnabled(false);
                listItem.setVisible(true);
                listItem.setLocked(linkInProgress);
                listItem.setState(ListItem.ConnectionState.PROGRESS);
            }

            // In a GARRABEX_SPOTIFY_SESSION, devices that do not support that service are disabled
            // with the unavailable icon, whatever earlier steps decided.
            if (isRedistribution) {
                listItem.setSource(session.getSessionType());

                if (session.getSessionType().equals(
                        SessionType.GARRABEX_SPOTIFY_SESSION)) {
                    if (!d.isSpotifySupported()) {
                        listItem.setDisabled(true);
                        listItem.setSubtitle(context.getString(StringResourceIds.spotify_unavailable));
                        listItem.setLabel(context.getString(StringResourceIds.spotify_unavailable));
                    }

                    if (listItem.getDisabled()) {
                        listItem.setIcon(ContextCompat.getDrawable(context, ResourceIds.ic_speaker_unavailable));
                        listItem.setPosition(ContextCompat.getColor(context, StringIds.disabled_item_background_dark));
                        listItem.setHidden(true);
                        listItem.setMode(ContextCompat.getColor(context, android.R.color.white));
                    } else {
                        listItem.setPosition(ContextCompat.getColor(context, StringIds.critical_listening_accent));
                    }
                }
            }

            listItemList.add(listItem);
            speakerNumberCount++;
        }

        // The first visible row and its top offset are captured before the new list is submitted
        // and restored in the commit callback. If row 3 sits at -40 px,
        // scrollToPositionWithOffset(3, -40) keeps it in place when rows change.
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        final int firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
        View firstItem = layoutManager.findViewByPosition(firstVisiblePosition);
        final int togglePos = firstVisiblePosition;
        int offset = (firstItem != null) ? firstItem.getTop() : 0;
        adapter.submitList(listItemList, () -> scrollToPosition(layoutManager, togglePos, offset));
    }

    /**
     * Shows a session in the list. Critical-listening and AirPlay or Cast style sessions only get
     * the primary-speaker dialog, and either button closes the sheet. Other sessions switch the
     * list to REDISTRIBUTION_ZONE with the given members and leader, turn the switch back on and
     * redraw.
     */
    private void enterRedistribution(String sessionName, List<DeviceGroup> devices, DeviceGroup primaryDevice, boolean criticalListening) {

        this.criticalListening = criticalListening;

        if (criticalListening || isAirplayOrCast) {
            connectionManager.showPrimarySpeakerDialog(new SpeakerDialogs.DialogCallback() {
                @Override
                public void onConfirm() {
                    listener.onSheetClosed();
                }

                @Override
                public void onDismiss() {
                    listener.onSheetClosed();
                }
            });
        } else {

            zone = ZoneId.REDISTRIBUTION_ZONE;
            this.devices = devices;
            this.primaryDevice = primaryDevice;

            isRedistribution = true;
            isStateChanging = false;
            primarySwitch.setChecked(true);

            sessionId = sessionName;
            updateTitle();

            List<DeviceGroup> allDevices = controller.getSortedDevices(zone, SortOrder.ALPHABETICAL);
            refreshUi();
            updateDeviceList(allDevices, this.devices);
        }
    }

    /**
     * Drops every device the controller now reports as connected from pendingLinks; linkInProgress
     * ends only when no link and no unlink remain.
     */
    private void removeConnectedDevices() {
        List<DeviceGroup> connectedDevices = controller.getSortedDevices(zone, SortOrder.CONNECTED_TO_ZONE);

        if (connectedDevices != null) {
            for (DeviceGroup device : connectedDevices) {
                pendingLinks.remove(device);
            }

            if (pendingLinks.size() == 0 && unlinkingDevices.size() == 0) {
                linkInProgress = false;
            }
        }
    }

    /**
     * For each member that still had a pending link, the marker is removed and the session is
     * redrawn with the new list. Members [A,B] with pending [B] redraw once.
     */
    private void handleRemovedDevices(List<DeviceGroup> connectedDevices) {
        for (DeviceGroup device : connectedDevices) {
            if (pendingLinks.remove(device)) {
                devices = connectedDevices;
                enterRedistribution(sessionId, connectedDevices, getPrimaryDevice(), criticalListening);
            }
        }
    }

    /**
     * Synchronized because session and zone callbacks may call it on different threads. Devices no
     * longer among the members leave both unlink lists, so their rows stop showing PROGRESS.
     */
    private synchronized void syncUnlinkedDevices() {
        List<DeviceGroup> connectedDevices;

        if (isRedistribution) {
            connectedDevices = devices;
        } else {
            connectedDevices = controller.getSortedDevices(zone, SortOrder.CONNECTED_TO_ZONE);
        }

        try {
            if ((unlinkingDevices != null) && (connectedDevices != null)) {
                // Removing from unlinkingDevices while walking it can throw
                // ConcurrentModificationException when more elements follow; the catch then runs
                // the method again on the shortened list.
                for (DeviceGroup device : unlinkingDevices) {
                    if (!connectedDevices.contains(device)) {
                        unlinkedDevices.remove(device);
                        unlinkingDevices.remove(device);
                    }
                }
            }

            refreshUi();
        }

        catch (Exception e) {
            // Retry when the list changed while it was being walked.
            syncUnlinkedDevices();
        }
    }

    /**
     * Marks the zone as switching devices and, if its module was idle, as connecting, then shows
     * the connecting label.
     */
    private void handleSwitchDevice() {
        zoneStateManager.setLaunchAction(ConnectionState.CONNECTED_OR_CONNECTING_SWITCH_DEVICE, ZoneModuleStore.zoneModuleKey(zone));

        if (zoneStateManager.getModuleState(ZoneModuleStore.zoneModuleKey(zone)) == ZoneConnectionState.NONE) {
            zoneStateManager.setModuleState(ZoneConnectionState.CONNECTING, ZoneModuleStore.zoneModuleKey(zone));
        }

        showSwitchingText();
        refreshUi();
    }

    /**
     * Stores the zone's display name built with the connecting label into the zone's settings
     * slot.
     */
    private void showSwitchingText() {
        String asr = context.getString(StringResourceIds.connecting_label);
        String modName = SpeakerZoneUtils.getZoneName(zone, asr);

        settingsManager.setSlot(modName, settingsManager.getZoneSlot(zone));
        refreshUi();
    }

    /**
     * The bottom divider only shows in landscape and only while the action button is visible.
     */
    private void updateFooterVisibility() {
        int orientation = context.getResources().getConfiguration().orientation;

        if (orientation == Configuration.ORIENTATION_LANDSCAPE && actionButton.getVisibility() == View.VISIBLE) {
            bottomDivider.setVisibility(View.VISIBLE);
        }

        else {
            bottomDivider.setVisibility(View.GONE);
        }
    }

    /**
     * When updates are not allowed, a broadcast pops the UI back to the module screen instead. If
     * the build uses expansion files and they are not all present, the update-required dialog
     * appears. Otherwise the update screen is requested by broadcast.
     */
    private void startFirmwareUpdate(DeviceGroup device) {
        if (!controller.isUpdateAllowed()) {
            Intent intent = new Intent();
            intent.setAction("com.solrovia.garrabex.spotify.pop_to_specified_tag");
            intent.putExtra("com.solrovia.garrabex.spotify.pop_tag_arg", "ModuleFragment");
            LocalBroadcastManager manager = broadcastManager;
            if (manager != null) {
                manager.sendBroadcast(intent);
            }
            return;
        }

        boolean usingExpansionFile = context.getResources().getBoolean(MiscIds.use_expansion_file);
        new StringBuilder().append("bIsUsingExpansionFile: ").append(usingExpansionFile);

        if (usingExpansionFile) {
            boolean delivered = ExpansionFileVerifier.verifyExpansions(context);
            new StringBuilder().append("expansionFilesDelivered: ").append(delivered);

            if (!delivered) {
                showUpdateRequiredDialog();
                return;
            }
        }

        Intent intent = new Intent();
        intent.setAction("com.solrovia.garrabex.speaker.ui.update.update_garrabex_device_software_fragment");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Never makes the button visible. GONE in critical-listening zones and
     * GARRABEX_SPOTIFY_SESSION sessions removes it from the layout, while INVISIBLE elsewhere
     * keeps its space for when a selection shows it.
     */
    private void updateButtonVisibility() {
        boolean hidden = SpeakerZoneUtils.isCriticalListeningZone(zone) || (session != null && session.getSessionType().equals(SessionType.GARRABEX_SPOTIFY_SESSION));
        actionButton.setVisibility(hidden ? View.GONE : View.INVISIBLE);
        updateFooterVisibility();
    }

    private void updateTitle() {
        if ((SpeakerZoneUtils.isCriticalListeningZone(zone))) {
            titleText.setText(StringResourceIds.critical_listening_title);
        }
        else {
            titleText.setText(StringResourceIds.speakers_title);
        }
    }

    /**
     * The popup is shown through MenuPopupHelper so item icons appear, anchored at the end of the
     * view. Only the first item's icon is tinted, in the session colour for a
     * GARRABEX_SPOTIFY_SESSION and the normal menu colour otherwise.
     */
    private void showOverflowMenu(View view) {
        ContextThemeWrapper wrapper = new ContextThemeWrapper(view.getContext(), ResourceIdsSetSeven.popup_menu_theme);
        PopupMenu popupMenu = new PopupMenu(wrapper, view);
        Drawable icon;
        if (isRedistribution && session.getSessionType().equals(SessionType.GARRABEX_SPOTIFY_SESSION)) {
            popupMenu.inflate(ResourceIdsSetTwo.spotify_speaker_menu);
            icon = popupMenu.getMenu().getItem(0).getIcon();
            DrawableCompat.setTint(icon, ContextCompat.getColor(context, StringIds.spotify_accent));
        } else {
            popupMenu.inflate(ResourceIdsSetTwo.speaker_menu);
            icon = popupMenu.getMenu().getItem(0).getIcon();
            DrawableCompat.setTint(icon, ContextCompat.getColor(context, StringIds.menu_icon_tint));
        }

        popupMenu.getMenu().getItem(0).setIcon(icon);
        MenuPopupHelper menuHelper = new MenuPopupHelper(wrapper, (MenuBuilder) popupMenu.getMenu(), view);
        menuHelper.setForceShowIcon(true);
        menuHelper.setGravity(Gravity.END);
        menuHelper.show();
        popupMenu.setOnMenuItemClickListener(menuItem -> onMenuItemClicked(menuItem));
    }

    /**
     * Explains which existing group already holds the speaker.
     */
    private void showLinkedToast(String groupName) {
        String fmt = context.getText(StringResourceIds.speaker_in_group_format).toString();
        String msg = String.format(fmt, groupName);
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * OK clears the local flag in ApplicationSingleton and pops the UI back to the module screen.
     */
    private void showUpdateRequiredDialog() {
        AlertDialog.Builder builder = DialogHelper.createDialogBuilder(context);
        builder.setIcon(ResourceIds.ic_update);
        builder.setTitle(StringResourceIds.update_files_title);
        builder.setMessage(StringResourceIds.update_files_message);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ApplicationSingleton applicationSingleton = ApplicationSingleton.getInstance();
                applicationSingleton.setLocalFlag(false);
                Intent intent = new Intent();
                intent.setAction("com.solrovia.garrabex.spotify.pop_to_specified_tag");
                intent.putExtra("com.solrovia.garrabex.spotify.pop_tag_arg", "ModuleFragment");
                broadcastManager.sendBroadcast(intent);
            }
        });

        builder.show();
    }

    /**
     * The rows are redrawn first so progress states clear behind the retry dialog. Its callbacks
     * are this object's onConfirm, which retries through the action button, and onCancel, which
     * resets the selection.
     */
    private void showLinkFailure() {
        refreshUi();
        connectionManager.showRetryDialog(this);
    }

    /**
     * isPrimaryVisible is restored before hideSheet, so hideSheet really hides the sheet instead
     * of calling back into this method.
     */
    private void resetSelection() {
        isPrimaryVisible = true;
        selectedDevices.clear();
        allSelected = true;
        hideSheet();
    }

    /**
     * Any running timer is stopped first, so one countdown at most is active per list.
     */
    private void startLinkTimer() {

        StringBuilder builder = new StringBuilder();

        builder.append("Start Link/Unlink Timer ")
                .append("Session Id [")
                .append(sessionId)
                .append("] Instance [")
                .append(this)
                .append("]");

        stopLinkTimer();
        linkTimer = new LinkTimerTask();
        linkTimer.execute();
    }

    /**
     * Opening the sheet only updates the button outside redistribution sessions, so the Apply
     * button set by refreshUi is kept. Listeners are registered on every call, even if the sheet
     * was already open.
     */
    private void showSheet() {
        if (sheetBehavior != null) {
            if (sheetBehavior.getState() != BottomSheetBehavior.STATE_EXPANDED) {
                if (!isRedistributionSession) {
                    updateButtonVisibility();
                }
                sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                listener.onSheetOpened();
            }
        }

        controller.addConnectionListener(this);
        controller.addStateListener(this);
    }



    /**
     * Cancels the countdown and drops the reference so a new one can start.
     */
    private void stopLinkTimer() {
        if (linkTimer != null) {
            StringBuilder builder = new StringBuilder();

            builder.append("Stop Link/Unlink Timer ")
                    .append("Session Id [")
                    .append(sessionId)
                    .append("] ")
                    .append("at [")
                    .append(linkTimer.getElapsedSeconds())
                    .append("] ")
                    .append("Instance[ ")
                    .append(this)
                    .append(" ]");

            linkTimer.cancel2(true);
            linkTimer = null;

        }
    }

    /**
     * In redistribution sessions the Apply button looks inactive while nothing is selected;
     * elsewhere the default background and tint are restored.
     */
    private void updateActionButtonTint() {
        if (isRedistributionSession) {
            if (selectedDevices.size() == 0) {
                actionButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context, StringIds.button_inactive_tint)));
            }
            else {
                actionButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context, StringIds.button_active_tint)));
            }
        }

        else
        {
            actionButton.setBackgroundDrawable(ContextCompat.getDrawable(context, ResourceIds.button_background));
            actionButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context, StringIds.button_default_tint)));
        }
    }

    /**
     * The session leader in redistribution mode, otherwise whatever the controller reports for the
     * zone, which may be null for an unpaired zone.
     */
    private DeviceGroup getPrimaryDevice() {
        if (isRedistribution) {
            return primaryDevice;
        }
        else {
            return controller.getPrimaryDevice(zone);
        }
    }

    /**
     * Restyles the sheet and then rebuilds the rows. The header drawable level selects the style:
     * 0 for critical listening, 1 for the default look, and 2 for GARRABEX_SPOTIFY_SESSION, which
     * runs later and overrides the first two. Needs initViews to have run, since every view is
     * used without a null check.
     */
    private void refreshUi() {
        if (SpeakerZoneUtils.isCriticalListeningZone(zone) || criticalListening) {
            //change background and text color
            Drawable drawable = ContextCompat.getDrawable(context, ResourceIds.sheet_header_background);
            drawable.setLevel(0);
            headerContainer.setBackgroundDrawable(drawable);
            recyclerView.setBackgroundColor(ContextCompat.getColor(context, StringIds.critical_listening_background));
            sectionLayout.setBackgroundColor(ContextCompat.getColor(context, StringIds.critical_listening_background));
            titleText.setTextColor(ContextCompat.getColor(context, StringIds.critical_listening_accent));
            divider.setBackgroundColor(ContextCompat.getColor(context, StringIds.critical_listening_divider));
            closeButton.setVisibility(View.INVISIBLE);
            titleText.setCompoundDrawablesRelativeWithIntrinsicBounds(ResourceIds.ic_critical_listening, 0, 0, 0);
            primarySwitch.setVisibility(View.VISIBLE);
            menuButton.setVisibility(View.INVISIBLE);
        } else {
            //change background and text color
            recyclerView.setBackgroundColor(ContextCompat.getColor(context, StringIds.sheet_background));
            Drawable drawable = ContextCompat.getDrawable(context, ResourceIds.sheet_header_background);
            drawable.setLevel(1);
            headerContainer.setBackgroundDrawable(drawable);
            sectionLayout.setBackgroundColor(ContextCompat.getColor(context, StringIds.sheet_background));
            titleText.setTextColor(ContextCompat.getColor(context, StringIds.title_text));
            divider.setBackgroundColor(ContextCompat.getColor(context, StringIds.divider));
            updateFooterVisibility();
            drawable = ContextCompat.getDrawable(context, ResourceIds.ic_close);

            if (drawable != null) {
                DrawableCompat.setTint(drawable, ContextCompat.getColor(context, StringIds.icon_tint));
                closeButton.setImageDrawable(drawable);
            }

            drawable = ContextCompat.getDrawable(context, ResourceIds.ic_more);

            if (drawable != null) {
                DrawableCompat.setTint(drawable, ContextCompat.getColor(context, StringIds.icon_tint));
                menuButton.setImageDrawable(drawable);
            }

            titleText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
            primarySwitch.setVisibility(View.GONE);
            closeButton.setVisibility(View.VISIBLE);
            menuButton.setVisibility(View.VISIBLE);
        }

        // If the controller returns null for either list, the style is updated but the rows and
        // the connectedDevices mirror are left as they were.
        List<DeviceGroup> allDevices = controller.getSortedDevices(zone, SortOrder.ALPHABETICAL);
        List<DeviceGroup> connectedDevices = controller.getSortedDevices(zone, SortOrder.CONNECTED_TO_ZONE);

        updateTitle();

        if (isRedistribution) {
            if (session.getSessionType().equals(SessionType.GARRABEX_SPOTIFY_SESSION)) {
                //change background and text color
                Drawable drawable = ContextCompat.getDrawable(context, ResourceIds.sheet_header_background);
                drawable.setLevel(2);
                headerContainer.setBackgroundDrawable(drawable);
                recyclerView.setBackgroundColor(ContextCompat.getColor(context, StringIds.spotify_background));
                sectionLayout.setBackgroundColor(ContextCompat.getColor(context, StringIds.spotify_background));
                titleText.setTextColor(ContextCompat.getColor(context, StringIds.spotify_accent));
                closeButton.setVisibility(View.INVISIBLE);
                Drawable menuDrawable = ContextCompat.getDrawable(context, ResourceIds.ic_more);
                DrawableCompat.setTint(menuDrawable, ContextCompat.getColor(context, StringIds.spotify_icon_tint));
                menuButton.setImageDrawable(menuDrawable);
                divider.setBackgroundColor(ContextCompat.getColor(context, StringIds.spotify_divider));
            }

            if (isRedistributionSession) {
                // Forces selection mode for these session types, so taps are collected into
                // selectedDevices and applied with the Apply button instead of linking one by one.
                primarySwitchInProgress = isRedistributionSession;
                updateTitle();
                actionButton.setVisibility(View.VISIBLE);
                actionButton.setText(StringResourceIds.apply_label);
                updateActionButtonTint();
                actionButton.setBackgroundDrawable(ContextCompat.getDrawable(context, ResourceIds.button_background_redistribution));
                actionButton.setTextColor(Color.WHITE);
            }

            else {
                updateButtonVisibility();
            }
        }

        else {
            actionButton.setBackgroundDrawable(ContextCompat.getDrawable(context, ResourceIds.button_background));
            actionButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context, StringIds.button_tint)));
        }

        // The mirror is refilled from the session members or from the controller, whichever list
        // the rows are built from.
        if (allDevices != null && connectedDevices != null) {
            this.connectedDevices.clear();

            if (isRedistribution) {
                this.connectedDevices.addAll(devices);
                updateDeviceList(allDevices, devices);
            }
            else {
                this.connectedDevices.addAll(connectedDevices);
                updateDeviceList(allDevices, connectedDevices);
            }
        }
    }

    /**
     * The zone's launch action is saved before SpeakerSwitcher changes it, so release and
     * pairWithDevice can put it back.
     */
    private void connectDevice(DeviceGroup device, boolean connectToMainSteamApp, boolean clearDevices) {
        zoneStateManager.setSwitching(true, ZoneModuleStore.zoneModuleKey(zone));
        lastState = zoneStateManager.getLaunchAction(ZoneModuleStore.zoneModuleKey(zone));
        linkOperator.switchSpeaker(device, zone, connectToMainSteamApp, clearDevices);
    }

    /**
     * Returns true when any of the device's properties is set to "1".
     */
    private boolean isDeviceBusy(DeviceGroup device) {
        List<String> speakerBs = device.getPropertyKeys();

        for (String speaker : speakerBs) {
            String busy = device.getProperty(speaker);

            if (busy.equals("1")) {
                return true;
            }
        }

        return false;
    }

    /**
     * Success uses the saved-group format with the name; either way the sheet hides and the mirror
     * is cleared.
     */
    private void showLinkResult(boolean result, String songName) {
        String text;

        if (result) {
            String msg = context.getString(StringResourceIds.group_saved_format);
            text = String.format(msg, songName);
        }

        else {
            text = context.getString(StringResourceIds.group_save_failed);
        }

        showMessageAndHide(text);
    }

    /**
     * Runs on a worker thread from onSpeakerNameEntered and saves connectedDevices as a group
     * under the entered name. The result goes back through the handler because toasts and
     * hideSheet touch views. A ControllerException reports failure.
     */
    private void applySessionUpdate(String sessionName) {
        if (controller.isConnected()) {
            boolean result = false;

            try {
                result = controller.saveGroup(sessionName, connectedDevices);
            } catch (DeviceGroup.ControllerException e) {

            }
            final boolean saved = result;

            handler.post(() -> showLinkResult(saved, sessionName));
        }
    }

    /**
     * Clears the mirror and hides the sheet after announcing the updated group.
     */
    private void showSessionResult(SpeakerGroup profile) {
        connectedDevices.clear();
        String fmt = context.getString(StringResourceIds.group_saved_format);
        String msg = String.format(fmt, profile.getName());
        Toast.makeText(context.getApplicationContext(), msg, Toast.LENGTH_LONG).show();
        hideSheet();
    }

    /**
     * Runs on a worker thread and only calls the controller when the confirmed members differ from
     * the group's. Group {A,B} with members {A,B} does nothing and shows nothing; {A,C} updates
     * the group and posts the saved toast, while a failure posts the failure message.
     */
    private void syncSessionDevices(SpeakerGroup selectedProfile) {
        List<DeviceGroup> sessionDevices = confirmedSessionDevices;
        AbstractCollection<DeviceGroup> differenceRemoved = new LinkedHashSet<>();
        differenceRemoved.addAll(selectedProfile.getDevices());
        differenceRemoved.removeAll(sessionDevices);

        AbstractCollection<DeviceGroup> differenceAdded = new LinkedHashSet<>();
        differenceAdded.addAll(sessionDevices);
        differenceAdded.removeAll(selectedProfile.getDevices());

        if (differenceRemoved.size() != 0 || differenceAdded.size() != 0) {
            try {
                controller.updateSessionDevices(selectedProfile, sessionDevices);
                handler.post(() -> showSessionResult(selectedProfile));
            } catch (DeviceGroup.ControllerException e) {
                handler.post(() -> showLinkResult(false, selectedProfile.getName()));
            }
        }
    }

    private static void scrollToPosition(LinearLayoutManager layoutManager, final int togglePos, final int pos) {
        layoutManager.scrollToPositionWithOffset(togglePos, pos);
    }

    /**
     * The whole close area behaves like the close button, which hides the sheet.
     */
    private void onExpandClicked(View view) {
        closeButton.callOnClick();
    }

    /**
     * Turning the switch off outside a critical-listening session asks for confirmation and at
     * once prepares the switch to a default zone. The primary is selected and
     * criticalListeningPending set, and ZoneSwitchCallback later applies or undoes it. With
     * critical listening on, only the dialog shows and the switch is forced back on.
     */
    private void onPrimarySwitchClicked(View view) {
        if (!criticalListening) {
            if (!primarySwitch.isChecked()) {

                connectionManager.showUpdateConfirmDialog(new ZoneSwitchCallback(this));

                ZoneModule.ZoneType type = ZoneModule.ZoneType.DEFAULT_ZONE;
                ZoneModuleStore.getInstance().setZoneType(type, ZoneModuleStore.zoneModuleKey(zone));
                selectedDevices.add(getPrimaryDevice());
                criticalListeningPending = true;
                primarySwitchInProgress = true;
                allSelected = false;
            }
        } else {
            connectionManager.showPrimarySpeakerDialog(null);
            // Reset switch to on.
            primarySwitch.setChecked(true);
        }
    }

    /**
     * HIGH quality for critical-listening zones, STANDARD for every other zone.
     */
    public void applyAudioQuality() {
        AudioQuality quality = AudioQuality.STANDARD;

        // Make sure that the correct audio quality is used for CriticalListening
        if (SpeakerZoneUtils.isCriticalListeningZone(zone)) {
            quality = AudioQuality.HIGH;
        }

        playbackManager.setPlaybackMode(zone, quality);
    }

    @Override
    public void onPlayerEvent(ZoneId zone, MediaSource source, PlayerEvent event) {

    }

    @Override
    public void onEntriesRemoved(List<PlaybackState> entries, String controllerId) {

    }

    @Override
    public void onVolumeChanged(String controllerId) {

    }

    @Override
    public void onArtworkLoaded(ZoneId zone, MediaSource source, Bitmap bitmap, boolean forGrouping) {

    }

    public void setPendingDevice(DeviceGroup pendingDevice) {
        this.pendingDevice = pendingDevice;
    }

    public void setLinkingDevice(DeviceGroup device) {
        this.linkingDevice = device;
    }


    /**
     * The sheet starts hidden with zero peek height and skips the collapsed state, so it only
     * moves between expanded and hidden. Every view must be found here before refreshUi or the
     * show and hide methods run.
     */
    public void initViews() {

        sheetBehavior = BottomSheetBehavior.from(rootView.findViewById(ViewIds.bottom_sheet));
        sheetBehavior.setHideable(true);
        sheetBehavior.setPeekHeight(0);
        sheetBehavior.setSkipCollapsed(true);
        sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);

        // Container
        headerContainer = rootView.findViewById(ViewIds.header_container);
        sectionLayout = rootView.findViewById(ViewIds.section_layout);

        // Title
        titleText = rootView.findViewById(ViewIds.title);
        closeButton = rootView.findViewById(ViewIds.close_button);
        expandLayout = rootView.findViewById(ViewIds.close_layout);
        expandLayout.setOnClickListener(view -> onExpandClicked(view));
        menuButton = rootView.findViewById(ViewIds.menu_button);
        bottomLayout = rootView.findViewById(ViewIds.bottom_layout);
        recyclerView = rootView.findViewById(ViewIds.device_list);
        divider = rootView.findViewById(ViewIds.divider);
        bottomDivider = rootView.findViewById(ViewIds.bottom_divider);
        // Stable ids let the RecyclerView keep row views across submitList updates.
        adapter = new SpeakerItemAdapter(this);
        adapter.setHasStableIds(true);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        primarySwitch = rootView.findViewById(ViewIds.primary_switch);
        primarySwitch.setChecked(true);
        primarySwitch.setOnClickListener(view -> onPrimarySwitchClicked(view));
        menuButton.setOnClickListener(view -> showOverflowMenu(view));
        closeButton.setOnClickListener(view -> onCloseClicked(view));

        sheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {

            @Override
            public void onSlide(View view, float v) {

            }

            @Override
            public void onStateChanged(View view, int i) {

                if (i == BottomSheetBehavior.STATE_EXPANDED) {
                    // The layout request is posted so it runs after the sheet finishes expanding.
                    view.post(view::requestLayout);
                } else if (i == BottomSheetBehavior.STATE_HIDDEN) {
                    // Reaching HIDDEN by a drag also leaves selection mode and resets the button.
                    // hideSheet skips its own hiding because the state is already HIDDEN, so the
                    // close callback and redraw happen here.
                    hideSheet();

                    listener.onSheetClosed();
                    primarySwitchInProgress = false;
                    isPrimaryVisible = true;
                    updateButtonVisibility();
                    refreshUi();
                }
            }
        });

        // Looked up after bottomDivider, because updateButtonVisibility also updates the footer
        // divider.
        actionButton = rootView.findViewById(ViewIds.action_button);
        updateButtonVisibility();
        actionButton.setOnClickListener(view -> onActionButtonClicked(view));
    }

    /**
     * Clears the mirror, shows a long toast and hides the sheet.
     */
    void showMessageAndHide(String message) {
        connectedDevices.clear();
        Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_LONG).show();
        hideSheet();
    }

    /**
     * Lets the owner mark links started elsewhere, so their rows show PROGRESS.
     */
    public void addPendingLinks(List<DeviceGroup> pendingLinks) {
        this.pendingLinks.addAll(pendingLinks);
    }

    /**
     * Handles a tap on a row. Disabled rows only explain why, through a dialog or a toast. In a
     * critical-listening zone, a tap switches the primary to the tapped speaker. In an unpaired
     * zone, it makes the tapped speaker the primary. A tap on the primary row enters or applies
     * selection mode. A tap on any other row links or unlinks at once, or is collected while
     * selection mode is on.
     */
    @Override
    public void onItemCheckChanged(ListItem item, boolean isChecked, int position) {
        DeviceGroup selectedDevice = (DeviceGroup) item.getData();

        if (item.getDisabled()) {
            if (SpeakerZoneUtils.isDeviceActive(selectedDevice)) {
                // Devices that can only be updated through the utility app get the settings
                // dialog; the others are offered a firmware update.
                if (SpeakerZoneUtils.getUpdateInfo(selectedDevice).equals(UpdateAvailability.NO_LONGER_SUPPORTED_UPDATEABLE_PR5_UTILITY)) {
                    connectionManager.showSettingsDialog(new SpeakerDialogs.DialogCallback() {
                        @Override
                        public void onCancel() {
                            // Do nothing
                        }

                        @Override
                        public void onConfirm() {
                            openUtilityApp();
                        }
                    });
                } else {
                    connectionManager.showRecoveryDialog(new SpeakerDialogs.DialogCallback() {

                        @Override
                        public void onCancel() {
                            // Do nothing
                        }

                        @Override
                        public void onConfirm() {
                            startFirmwareUpdate(selectedDevice);
                        }
                    });
                }
            } else if (SpeakerZoneUtils.isDeviceGrouped(selectedDevice)) {
                connectionManager.showSpeakerDialog(selectedDevice, new SpeakerDialogs.DialogCallback() {
                });
            } else {
                if (isRedistribution && session.getSessionType().equals(SessionType.GARRABEX_SPOTIFY_SESSION)
                        && selectedDevice.isOnline() && !selectedDevice.isSpotifySupported()) {
                    Toast.makeText(context, StringResourceIds.spotify_speaker_unavailable, Toast.LENGTH_SHORT).show();
                } else {
                    // The row's label explains the reason; the redraw puts back the check state
                    // the tap changed.
                    Toast.makeText(context, item.getLabel(), Toast.LENGTH_SHORT).show();
                    refreshUi();
                }
            }

            return;
        }

        // While a critical-listening session is shown, no row can be changed; only the
        // primary-speaker dialog appears.
        if (criticalListening) {
            connectionManager.showPrimarySpeakerDialog(null);
            return;
        }

        if (item.getZone().equals(Zone.CRITICAL_LISTENING_ZONE))
        {
            if (criticalListening) {
                connectionManager.showUpdateConfirmDialog(this);
                return;
            }

            // Unpaired device case
            if (getPrimaryDevice() == null) {
                return;
            }

            if (getPrimaryDevice().getPairedHostId().equals(selectedDevice.getPairedHostId())) {
                // Do nothing if the primary device is checked
                return;
            }

            // The switch is locked until STATE_PAIRED turns it back on, so the zone cannot be
            // toggled mid-switch.
            pendingDevice = selectedDevice;
            primarySwitch.setClickable(false);
            linkInProgress = true;
            switchToPendingDevice();
        } else if (getPrimaryDevice() == null) {
            // Unpaired zone: the ticked speaker becomes its primary.
            controller.assignDeviceToZone(selectedDevice, zone, InputSource.PLAY_FI);
            refreshUi();
        } else {
            if (selectedDevice.getPairedHostId().equals(getPrimaryDevice().getPairedHostId())) {
                if (isRedistribution) {
                    Toast.makeText(
                            context, StringResourceIds.primary_speaker_required,
                            Toast.LENGTH_LONG).show();
                    refreshUi();
                    return;
                }

                // First tap on the primary row: every other connected speaker is pre-selected and
                // the button shown. With only the primary connected, nothing is added and
                // allSelected stays false. With [P,A,B], selectedDevices becomes [A,B].
                if (!primarySwitchInProgress) {
                    actionButton.setVisibility(View.VISIBLE);
                    // With only the primary connected, updateButtonVisibility hides the button
                    // again.
                    if (controller.getSortedDevices(zone, SortOrder.CONNECTED_TO_ZONE).size() == 1) {
                        updateButtonVisibility();
                    }
                    isPrimaryVisible = false;
                    primarySwitchInProgress = true;

                    if (allSelected) {
                        allSelected = false;

                        List<DeviceGroup> connectedDevices = controller.getSortedDevices(zone, SortOrder.CONNECTED_TO_ZONE);

                        for (DeviceGroup device : connectedDevices) {
                            if (!device.getPairedHostId().equals(getPrimaryDevice().getPairedHostId())) {
                                selectedDevices.add(device);
                                allSelected = true;
                            }
                        }
                    } else {
                        // Entered with allSelected false, so the mode is left straight away and
                        // the primary row shows again.
                        allSelected = true;

                        updateButtonVisibility();

                        isPrimaryVisible = true;
                        primarySwitchInProgress = false;
                    }

                    // A pending switch-off keeps selection mode on with the button visible, so the
                    // user must confirm the new primary.
                    if (criticalListeningPending) {
                        primarySwitchInProgress = true;
                        allSelected = false;
                        actionButton.setVisibility(View.VISIBLE);
                    }

                    refreshUi();
                } else {
                    // Second tap on the primary row applies the choices. Kept speakers are linked,
                    // stopping at the first locked zone, and unchecked speakers are unlinked. Then
                    // selection mode ends.
                    if (selectedDevices.size() > 0) {
                        linkInProgress = true;

                        for (final DeviceGroup device : selectedDevices) {
                            if (controller.isZoneLocked(this.zone)) {
                                showLinkFailure();
                                break;
                            }
                            linkManager.linkDevice(device, zone, new SpeakerLinkManager.LinkListener() {

                                @Override
                                public void onStarted(DeviceGroup device) {
                                    connectedDevices.add(device);
                                    pendingLinks.add(device);
                                    refreshUi();
                                }
                            });
                        }

                        selectedDevices.clear();
                    }

                    // Unlink devices.
                    if (unlinkedDevices.size() > 0) {
                        for (final DeviceGroup device : unlinkedDevices) {
                            linkInProgress = true;

                            linkManager.connectDevice(device, zone, new SpeakerLinkManager.LinkListener() {

                                @Override
                                public void onStarted(DeviceGroup device) {
                                    unlinkingDevices.add(device);
                                    connectedDevices.remove(device);
                                    refreshUi();
                                }
                            });
                        }
                    }

                    primarySwitchInProgress = false;
                    isPrimaryVisible = true;
                    updateButtonVisibility();
                    refreshUi();

                    if (!allSelected) {
                        allSelected = true;
                    }
                }
            } else {
                // Taps on non-primary rows outside selection mode act straight away. In
                // redistribution mode they go through the remote session calls; otherwise they
                // link through linkManager unless the zone is locked. Unchecking the primary is
                // ignored.
                allSelected = true;

                if (!primarySwitchInProgress) {
                    if (isChecked) {
                        if (isRedistribution) {
                            remoteLinkDevice(selectedDevice);
                        } else {
                            if (controller.isZoneLocked(this.zone)) {
                                showLinkFailure();
                            } else {
                                linkManager.linkDevice(selectedDevice, zone, new SpeakerLinkManager.LinkListener() {

                                    @Override
                                    public void onStarted(DeviceGroup device) {
                                        connectedDevices.add(device);
                                        pendingLinks.add(device);
                                        refreshUi();
                                    }
                                });
                            }
                        }

                    } else {
                        if (isRedistribution) {
                            remoteUnlinkDevice(selectedDevice);
                        } else {
                            if (!selectedDevice.getPairedHostId().equals(getPrimaryDevice().getPairedHostId())) {
                                linkManager.connectDevice(selectedDevice, zone, new SpeakerLinkManager.LinkListener() {

                                    @Override
                                    public void onStarted(DeviceGroup device) {
                                        unlinkingDevices.add(device);
                                        connectedDevices.remove(device);
                                        refreshUi();
                                    }
                                });
                            }
                        }
                    }
                } else {
                    // In selection mode a tap only moves the device between selectedDevices and
                    // unlinkedDevices; selectedDevices never gets a duplicate.
                    if (isChecked) {
                        if (!selectedDevices.contains(selectedDevice)) {
                            selectedDevices.add(selectedDevice);
                        }

                        unlinkedDevices.remove(selectedDevice);
                    } else {
                        selectedDevices.remove(selectedDevice);
                        if (!selectedDevices.contains(selectedDevice)) {
                            unlinkedDevices.add(selectedDevice);
                        }

                        if (selectedDevices.size() == 0) {
                            allSelected = false;
                        }
                    }

                    // The button stays visible while at least one speaker is kept.
                    if (selectedDevices.size() >= 1) {
                        actionButton.setVisibility(View.VISIBLE);
                    } else {
                        updateButtonVisibility();
                    }
                }
            }

            if (isRedistributionSession) {
                updateActionButtonTint();
            }
        }

        updateFooterVisibility();
    }

    /**
     * Adds to pendingLinks, the same as addPendingLinks.
     */
    public void addConnectedDevices(List<DeviceGroup> connectedDevices) {
        this.pendingLinks.addAll(connectedDevices);
    }

    /**
     * Cancelling a dialog leaves selection mode and closes the sheet.
     */
    @Override
    public void onCancel() {
        resetSelection();
    }

    /**
     * A pending critical-listening switch has its saved launch action written back. The context is
     * then nulled, so onZoneEvent and the timer's finish stop acting. Finally every registration
     * is removed and the switcher released.
     */
    public void release() {
        if (pendingDevice != null && zoneStateManager != null && lastState != null) {
            if (zone != null) {
                zoneStateManager.setLaunchAction(lastState, ZoneModuleStore.zoneModuleKey(zone));
            }
        }

        context = null;
        listener = null;

        stopLinkTimer();

        playbackManager.removePlaybackCallback(this, zone);
        playbackManager.removeStreamListener(this, zone);
        controller.removeListener(this);

        unregisterListeners();

        if (linkOperator != null) {
            linkOperator.release();
        }

        linkOperator = null;
    }

    /**
     * Any selected zone is treated as a device switch for this list's zone.
     */
    @Override
    public void onZoneSelected(ZoneId zone) {
        handleSwitchDevice();
    }

    /**
     * Leaves any session mode, shows and redraws the sheet for the new zone, then resumes an
     * interrupted operation. A critical-listening switch resumes unless its target is already the
     * primary, in which case it is dropped. Otherwise a started primary link is retried through
     * the action button.
     */
    public void onZoneChanged(ZoneId zone) {
        this.zone = zone;

        isRedistribution = false;
        isStateChanging = false;
        primarySwitch.setChecked(true);
        criticalListening = false;
        isRedistributionSession = false;
        actionButton.setBackgroundDrawable(ContextCompat.getDrawable(context, ResourceIds.button_background));
        actionButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context, StringIds.button_default_tint)));
        showSheet();
        refreshUi();

        if (pendingDevice != null) {
            if (getPrimaryDevice() != null && getPrimaryDevice().getPairedHostId().equals(pendingDevice.getPairedHostId())) {
                pendingDevice = null;
                switchPending = false;
                return;
            }

            primarySwitch.setClickable(false);
            linkInProgress = true;
            switchPending = true;

            switchToPendingDevice();
        }

        // Resume a link that was started before the zone changed.
        else if (linkingDevice != null) {
            actionButton.performClick();
        }
    }

    /**
     * The member list is copied here, before the worker thread starts, so later taps do not change
     * what is synced.
     */
    @Override
    public void onDeviceGroupConfirmed(SpeakerGroup deviceGroup) {
        confirmedSessionDevices = new ArrayList<>(connectedDevices);
        Thread syncThread = new Thread(() -> syncSessionDevices(deviceGroup));
        syncThread.start();
    }

    /**
     * Only acts in a critical-listening zone. The target is rejected if it cannot play the zone's
     * source, if it is a stereo pair, or if its own host-id property is "1". Each rejection shows
     * a toast and clears pendingDevice; otherwise the switch starts and rows are disabled through
     * switchPending.
     */
    public void switchToPendingDevice() {
        if (SpeakerZoneUtils.isCriticalListeningZone(zone)) {
            DeviceGroup targetDevice = getTargetDevice();
            if (targetDevice == null) {
                return;
            }

            boolean criticalListeningFailed = false;
            String criticalListeningSongName = context.getString(StringResourceIds.critical_listening_unavailable);

            MediaSource source = playbackManager.getSource(zone);

            if (!playbackManager.isSourceSupported(targetDevice, source, zone)) {
                criticalListeningFailed = true;
                criticalListeningSongName = settingsManager.getNowPlayingTitle(context, source);
            } else if (targetDevice.getGroupMode() == DeviceGroup.GroupMode.STEREO_PAIRED_DEVICES) {
                criticalListeningFailed = true;
                criticalListeningSongName = context.getString(StringResourceIds.stereo_pair_unavailable);
            } else if (targetDevice.getProperty(targetDevice.getPairedHostId()).equals("1")) {
                criticalListeningFailed = true;
                criticalListeningSongName = context.getString(StringResourceIds.critical_listening_unavailable);
            }


            if (criticalListeningFailed) {
                Toast.makeText(context.getApplicationContext(), criticalListeningSongName, Toast.LENGTH_SHORT).show();
                pendingDevice = null;
            }

            else {
                switchPending = true;
                connectDevice(targetDevice, false, false);
            }
        }
    }

    /**
     * Classifies the session before showing it. AirPlay 2 and Cast sessions, primaries that cannot
     * redistribute and critical listening all count as isAirplayOrCast, which gets a dialog
     * instead of the sheet.
     */
    public void showForSession(PlaybackState session, List<DeviceGroup> devices, DeviceGroup primaryDevice, boolean criticalListening) {
        this.session = session;

        isRedistributionSession = session.getSessionType().equals(SessionType.GARRABEX_REDISTRIBUTION_SESSION) ||
                this.session.getSessionType().equals(SessionType.GARRABEX_TV_MULTIROOM_SESSION) || this.session.getSessionType().equals(SessionType.GARRABEX_WINDOWS_VIDEO_SESSION);

        isAirplayOrCast = this.session.getSessionType().equals(SessionType.GARRABEX_AIRPLAY2_SESSION) || this.session.getSessionType().equals(SessionType.GARRABEX_GOOGLE_CAST_SESSION) ||
                !primaryDevice.supportsRedistribution() || criticalListening;

        enterRedistribution(session.getName(), devices, primaryDevice, criticalListening);

        if (!isAirplayOrCast) {
            showSheet();
        }
    }

    /**
     * Saves the group on a worker thread; with no linked speakers it only reports an empty group
     * and hides.
     */
    @Override
    public void onSpeakerNameEntered(String sessionName) {
        int connectedDevicesCount = connectedDevices.size();

        if (connectedDevicesCount > 0) {
            Thread saveThread = new Thread(() -> applySessionUpdate(sessionName));
            saveThread.start();
        } else {
            String msg = context.getString(StringResourceIds.group_empty);
            showMessageAndHide(msg);
        }
    }

    /**
     * Compares screen coordinates with the sheet's global rectangle; a press outside an expanded
     * sheet hides it and returns true so the caller treats the touch as consumed.
     */
    public boolean onTouchOutside(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (sheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                Rect outRect = new Rect();
                rootView.getGlobalVisibleRect(outRect);

                if (!outRect.contains((int) event.getRawX(), (int) event.getRawY())) {
                    hideSheet();
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Updates the members of the confirmed existing source under its own name.
     */
    @Override
    public void onContentSourceConfirmed(ContentSource contentSource) {
        startLinkTask(contentSource.getName(), contentSource);
    }

    /**
     * A confirm from the retry or confirm dialogs repeats the action-button step.
     */
    @Override
    public void onConfirm() {
        this.actionButton.performClick();
    }

    /**
     * Returns the live list, so callers see later changes.
     */
    public List getPendingLinkList() {
        return this.pendingLinks;
    }

    @Override
    public void onDeviceNotified(DeviceGroup device) {
        pairWithDevice(device);
    }

    /**
     * In critical-listening zones the pending switch target; otherwise the controller's pick among
     * selectedDevices, or null when nothing is selected.
     */
    public DeviceGroup getTargetDevice() {
        if (SpeakerZoneUtils.isCriticalListeningZone(zone)) {
            return pendingDevice;
        }

        if (selectedDevices == null || selectedDevices.size() < 1) {
            return null;
        }

        return controller.findPrimaryDevice(selectedDevices);
    }

    /**
     * Attaches the music service of the session's source when one can be resolved, plus the count
     * of session entries as a string, then hands the event to the controller.
     */
    public void reportSessionEvent(String event) {
        if (session != null) {
            Map<String, Object> data = new HashMap<>();
            MediaSource source = MediaSource.fromDisplayName(session.getExtra());

            if (source != null) {
                ApplicationSingleton.MusicServiceType serviceType = ApplicationSingleton.getServiceForSource(source);

                if (serviceType != null) {
                    ZoneMenuEntry service = settingsManager.getServiceInfo(serviceType);
                    data.put(ReportField.MUSIC_SERVICE.getLabel(), service.getSubtitle());
                }
            }

            data.put(ReportField.CONNECTED_DEVICE_COUNT.getLabel(), String.valueOf(session.getSortedEntries().size()));
            controller.reportEvent(event, data);
        }
    }

    /**
     * Every member is checked even after one fails, so several toasts can appear. A device fails
     * if it is busy, already in a session, lacks support for the service, is a speaker device, or
     * already belongs to a source of that type. A single-device group needs a confirmation before
     * the source is created.
     */
    @Override
    public void onGroupNameEntered(String sessionName) {
        List<ContentSource> spotifySources = controller.getContentSources(ContentSource.ContentSourceType.SPOTIFY);

        boolean valid = true;

        for (DeviceGroup device : devices) {

            if (isDeviceBusy(device)) {
                valid = false;
                Toast.makeText(context, StringResourceIds.speaker_busy, Toast.LENGTH_SHORT).show();
            }

            else if (controller.isDeviceInSession(device)) {
                valid = false;
                Toast.makeText(context, StringResourceIds.speaker_in_session, Toast.LENGTH_SHORT).show();
            }

            else if (!device.isSpotifySupported()) {
                valid = false;
                Toast.makeText(context, StringResourceIds.spotify_unsupported, Toast.LENGTH_SHORT).show();
            }

            else if (ApplicationSingleton.isSpeakerDevice(device)) {
                valid = false;
                Toast.makeText(context, StringResourceIds.speaker_unsupported, Toast.LENGTH_SHORT).show();
            }

            else {
                // Check whether the device already belongs to a Spotify group.
                checkService:
                for (ContentSource source : spotifySources) {
                    if (source.getDevices().contains(device)) {
                        valid = false;
                        showLinkedToast(source.getName());
                        break checkService;
                    }
                }
            }
        }

        if (valid) {
            if (devices.size() == 1) {
                connectionManager.showDeleteGroupDialog(new SpeakerDialogs.DialogCallback() {

                    @Override
                    public void onConfirm() {
                        startLinkTask(sessionName, null);
                    }
                });
            }
            else {
                startLinkTask(sessionName, null);
            }
        }
    }

    public int getSheetState() {
        // Need to handle the case when the sheetBehavior is not initialized.
        if (sheetBehavior == null) {
            // onZoneEvent reads the state, which may happen before the owner has called initViews.
            initViews();
        }

        return sheetBehavior.getState();
    }

    public void unregisterListeners() {
        controller.removeConnectionListener(this);
        controller.removeListener(this);
    }

    @Override
    public void onLeave(DeviceGroup device, boolean connectToMainSteamApp, boolean clearDevices) {
    }

    /**
     * A pending critical-listening switch target takes priority over a primary link.
     */
    public DeviceGroup getActiveDevice() {
        if (pendingDevice != null) {
            return pendingDevice;
        }
        else if (linkingDevice != null) {
            return linkingDevice;
        }
        return null;
    }

    /**
     * SpeakerSwitcher asks to join a device; the request goes through connectDevice so the launch
     * action is saved first.
     */
    @Override
    public void onJoin(DeviceGroup device, boolean connectToMainSteamApp, boolean clearDevices) {
        connectDevice(device, connectToMainSteamApp, clearDevices);
    }

    public List getUnlinkingList() {
        return unlinkingDevices;
    }

    public ZoneId getCurrentZone() {
        return zone;
    }

    /**
     * When this session appears among the added entries, every progress marker is dropped and the
     * sheet closes.
     */
    @Override
    public void onEntriesAdded(List<PlaybackState> entries, String controllerId) {
        if ((entries != null) && (entries.contains(session))) {
            pendingLinks.clear();
            unlinkingDevices.clear();
            hideSheet();
        }
    }

    /**
     * Only with a known leader and when linkManager allows the change. The device is marked
     * pending and drawn in PROGRESS, and the 60-second timer starts. The event named
     * REMOTE_SESSION_LINK is then reported before the request is sent.
     */
    public void remoteLinkDevice(DeviceGroup device) {
        new StringBuilder().append("remoteLinkDevice() called with: device = [").append(device.getSelectedName()).append("]");

        if (getPrimaryDevice() != null && (linkManager.isLinkAllowed(device) || linkManager.isUnlinkAllowed(device))) {
            pendingLinks.add(device);
            linkManager.markLinkAttempt(device);
            enterRedistribution(sessionId, devices, getPrimaryDevice(), criticalListening);
            startLinkTimer();
            reportSessionEvent(AnalyticsEvent.REMOTE_SESSION.getLabel() + "_" + AnalyticsEvent.LINK.getLabel());
            linkManager.remoteLinkDevice3(getPrimaryDevice(), device, new SpeakerLinkManager.LinkListener() {

                @Override
                public void onFinished(DeviceGroup device) {
                }
            });
        }
    }

    /**
     * Same guard as remoteLinkDevice. The device is marked unlinking and the timer started. The
     * finish callback redraws the session with the members known at that time.
     */
    public void remoteUnlinkDevice(DeviceGroup device) {
        new StringBuilder().append("remoteUnlinkDevice() called with: device = [").append(device.getSelectedName()).append("]");

        if (getPrimaryDevice() != null && (linkManager.isLinkAllowed(device) || linkManager.isUnlinkAllowed(device))) {
            linkManager.markUnlinkAttempt(device);
            unlinkingDevices.add(device);
            enterRedistribution(sessionId, devices, getPrimaryDevice(), criticalListening);
            startLinkTimer();
            reportSessionEvent(AnalyticsEvent.REMOTE_SESSION.getLabel() + "_" + AnalyticsEvent.UNLINK.getLabel());
            linkManager.remoteUnlinkDevice3(getPrimaryDevice(), device, new SpeakerLinkManager.LinkListener() {

                @Override
                public void onFinished(DeviceGroup device) {
                    enterRedistribution(sessionId, devices, getPrimaryDevice(), criticalListening);
                }
            });
        }
    }

    /**
     * Outside selection mode, the sheet hides and any session mode ends. Listeners stay registered
     * while a switch, link or unlink is pending so its completion event still arrives. In
     * selection mode the first close only resets the selection. The button ends up invisible
     * either way.
     */
    public void hideSheet() {
        if (isPrimaryVisible) {
            if ((sheetBehavior != null) && (sheetBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN)) {
                if (isRedistribution) {
                    selectedDevices.clear();
                }

                primarySwitchInProgress = false;
                isRedistribution = false;

                // Only unregister when no switch, link or unlink is still pending.
                if (pendingDevice == null && pendingLinks.size() == 0 && unlinkingDevices.size() == 0) {
                    unregisterListeners();
                }

                sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                listener.onSheetClosed();
                updateButtonVisibility();
                connectedDevices.clear();
            }
        }
        else {
            resetSelection();
        }

        actionButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Only entries named like the shown session count. A changed member list replaces devices,
     * then clears finished pending links and unlinks. The session is redrawn with the entry's
     * leader every time, even when the members are unchanged.
     */
    @Override
    public void onEntriesChanged(List<PlaybackState> entries, String controllerId) {
        for (PlaybackState entry : entries) {
            String eKey = entry.getName();
            StringBuilder sb = new StringBuilder();

            sb.append("onSessionsUpdated() called with: ")
                    .append(eKey)
                    .append(" - ")
                    .append(sessionId);

            if ((sessionId != null) && (eKey.contentEquals(sessionId))) {
                if (!devices.equals(entry.getSortedEntries())) {
                    devices = entry.getSortedEntries();
                    handleRemovedDevices(devices);
                    syncUnlinkedDevices();
                }

                primaryDevice = entry.getLeaderEntry();
                enterRedistribution(entry.getName(), devices, entry.getLeaderEntry(), criticalListening);
            }
        }
    }

    /**
     * Only events for this object's zone are handled, and nothing happens after release() has
     * nulled the context. The context must be a GarraBexPlayerAppCompatActivity for the foreground
     * check.
     */
    @Override
    public void onZoneEvent(ControllerEvent event, String controllerId, ZoneId zone) {
        if (context == null) {
            return;
        }

        if (this.zone == zone) {
            boolean active = false;
            // The foreground flag decides whether the zone type may be recorded and whether
            // listeners can be dropped below.
            GarraBexPlayerAppCompatActivity curActivity = (GarraBexPlayerAppCompatActivity) context;

            if (curActivity != null && curActivity.isInForeground) {
                active = true;
            }

            switch (event) {

                case STATE_PAIRED: {
                    AudioQuality quality = AudioQuality.STANDARD;

                    // Make sure that the correct audio quality is used for CriticalListening
                    if (SpeakerZoneUtils.isCriticalListeningZone(zone)) {
                        quality = AudioQuality.HIGH;
                    }

                    playbackManager.setPlaybackMode(zone, quality);
                    // Selected speakers are only relinked and the playback callbacks attached when
                    // the zone module is ready or a preset playback is starting.
                    boolean replayCritLis = zoneStateManager.isReady(ZoneModuleStore.zoneModuleKey(zone));
                    ConnectionState state = zoneStateManager.getLaunchAction(ZoneModuleStore.zoneModuleKey(zone));
                    if (replayCritLis || (state == ConnectionState.PRESET_PLAYBACK_INITIALIZATION_IN_PROGRESS)) {

                        playbackManager.setPlaybackCallback(this, zone);

                        playbackManager.setStreamListener(this, zone);
                        connectSelectedDevices(zone);

                    }
                    removeConnectedDevices();

                    pendingDevice = null;

                    // The zone type is recorded for the active zone only when no toggle or switch
                    // is pending and the screen is in front. A zone whose source is
                    // CRITICAL_LISTENING is marked as such.
                    if (!criticalListeningPending && !switchPending && active) {
                        ZoneModule.ZoneType type = ZoneModule.ZoneType.DEFAULT_ZONE;

                        if (controller.getSourceForZone(zone) == InputSource.CRITICAL_LISTENING) {
                            type = ZoneModule.ZoneType.CRITICAL_LISTENING_ZONE;
                        }

                        ZoneId zoneId = ApplicationSingleton.getInstance().getActiveZone();

                        zoneStateManager.setZoneType(type, ZoneModuleStore.zoneModuleKey(zoneId));
                    }

                    // Pairing ends any switch: the switch can be toggled again and the rows are
                    // redrawn with the new primary.
                    isStateChanging = false;
                    switchPending = false;
                    primarySwitch.setClickable(true);
                    applyAudioQuality();
                    refreshUi();
                    break;
                }

                case UNLINK_ATTEMPT_COMPLETE:
                case STATE_UNPAIRED:
                    // Finished unlinks leave the unlink lists before the shared link handling
                    // below.
                    syncUnlinkedDevices();
                    removeConnectedDevices();
                    pendingDevice = null;

                    if (!primarySwitchInProgress && !isRedistribution) {
                        refreshUi();
                    }

                    isStateChanging = false;
                    // falls through

                case LINK_ATTEMPT_COMPLETE:
                    removeConnectedDevices();
                    pendingDevice = null;

                    if (!primarySwitchInProgress && !isRedistribution) {
                        refreshUi();
                    }

                    isStateChanging = false;
                    break;

                case TAKEN_OVER:
                case COMMUNICATION_LOST:
                case POWER_OFF:
                case NETWORK_HAS_CHANGED:
                case SET_DEVICE_NAME:
                case LINKED_DEVICE_TAKE_OVER:
                case RSSI_HAS_CHANGED:
                    // Status changes only redraw when no selection or session is being edited, so
                    // those choices are not redrawn underneath the user.
                    if (!primarySwitchInProgress && !isRedistribution) {
                        refreshUi();
                    }
                    break;

                case FOUND_DEVICES:
                    if (!primarySwitchInProgress && !isRedistribution && context != null) {
                        refreshUi();
                    }
                    break;

                default:
                    break;
            }

            // In the background, or with the sheet closed, nothing more needs events once no
            // switch, link or unlink is pending, so the listeners are removed.
            if ((!active) || (getSheetState() == BottomSheetBehavior.STATE_COLLAPSED) || (getSheetState() == BottomSheetBehavior.STATE_HIDDEN)) {
                if (pendingDevice == null && pendingLinks.size() == 0 && unlinkingDevices.size() == 0) {
                    unregisterListeners();
                }
            }
        }
    }

    /**
     * Told when the sheet opens and closes so the owner can react.
     */
    public interface SheetListener {
        void onSheetOpened();
        void onSheetClosed();
    }

    /**
     * Outcome of the switch-off confirmation from onPrimarySwitchClicked. Cancel marks the zone as
     * critical listening again and undoes the selection, then calls onZoneChanged, which turns the
     * switch back on. Confirm marks a state change so the primary row loses its primary state,
     * then runs the action button to switch the primary.
     */
    private static class ZoneSwitchCallback implements SpeakerDialogs.DialogCallback {

        final SpeakerDeviceList speakerDeviceList;

        ZoneSwitchCallback(SpeakerDeviceList speakerDeviceList) {
            this.speakerDeviceList = speakerDeviceList;
        }

        @Override
        public void onCancel() {
            // Mark this zone as a critical listening zone again.
            ZoneModule.ZoneType type = ZoneModule.ZoneType.CRITICAL_LISTENING_ZONE;
            ZoneModuleStore.getInstance().setZoneType(type, ZoneModuleStore.zoneModuleKey(speakerDeviceList.zone));
            // Set states back to default.
            speakerDeviceList.allSelected = true;
            speakerDeviceList.criticalListeningPending = false;
            speakerDeviceList.primarySwitchInProgress = false;
            speakerDeviceList.selectedDevices.remove(speakerDeviceList.getPrimaryDevice());
            speakerDeviceList.onZoneChanged(speakerDeviceList.zone);
        }

        @Override
        public void onConfirm() {
            speakerDeviceList.allSelected = true;
            speakerDeviceList.isStateChanging = true;
            speakerDeviceList.actionButton.performClick();
        }
    }

}
