/*
 * Drives a bottom-sheet panel that lists one volume row per device of a zone or a playback
 * session, plus an optional single master row. The show methods set the scope, zone and session
 * fields, register with the controller, set the header and expand the sheet. populateItems reads
 * counts and volumes from the controller and submits rows to the two adapters. Adapter callbacks
 * write volumes back through the controller and then refresh. Controller events, session messages
 * and, in ALL scope, a 500 ms polling thread also trigger rebuilds. setupViews must run before any
 * show method, because the sheet, views and adapters stay null until then.
 */
package com.solrovia.garrabex.speaker;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.solrovia.garrabex.PollingThread;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.ControllerEvent;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.MessageListener;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.PlaybackState;
import com.solrovia.garrabex.sdk.controller.SortOrder;
import com.solrovia.garrabex.sdk.controller.ZoneEventListener;
import com.solrovia.garrabex.sdk.controller.ZoneId;

import app.listitems.ItemAdapter;
import app.listitems.ItemType;
import app.listitems.ListItem;
import app.listitems.VolumeItemAdapter;

import playback.callback.ItemCallback;
import playback.callback.ItemController;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The panel passes itself to each adapter as both callback and controller, so every row edit comes
 * back into the overridden methods below.
 */
public class ZoneVolumePanel implements ItemCallback, ItemController, MessageListener, ZoneEventListener {
    private Context context;
    private View rootView;
    private BottomSheetBehavior sheet;
    private TextView titleText;
    /**
     * Zone whose entries and volumes are read; showSessionZones switches it to
     * REDISTRIBUTION_ZONE.
     */
    private ZoneId currentZone;
    /**
     * Passed to every getEntries call: ALPHABETICAL in ALL scope, CONNECTED_TO_ZONE in ZONE scope.
     */
    private SortOrder sortOrder;
    /**
     * zonesAdapter gets one row per device only when there are two or more devices; masterAdapter
     * gets at most one master row.
     */
    private ItemAdapter zonesAdapter;
    private ItemAdapter masterAdapter;
    private ImageView volumeButton;
    private RelativeLayout volumeContainer;
    private final GarraBexController controller;
    private PanelCallback listener;
    /**
     * Selects the header, sort order, polling and whether the master row is shown.
     */
    private ZoneScope scope;
    /**
     * Device groups of the current session; rows are rebuilt from them on session messages and
     * after a failed session write.
     */
    private List sessionZones;
    private PollingThread pollingThread;
    private ZoneHandler pollHandler;
    /**
     * Its name becomes zoneId, and onMessage ignores sessions with any other name.
     */
    private PlaybackState sessionSource;
    /**
     * Session name. When set, counts and volumes are read and written by id instead of by zone.
     * Only the ZONE branch of showZone clears it.
     */
    private String zoneId;
    /**
     * Decides which adapter refreshItems notifies, and whether reloadSessionOrZone returns to the
     * session view.
     */
    private boolean sessionMode;
    private View dividerView;
    /**
     * Bound to the constructing thread's looper; runs the 250 ms delayed reloads.
     */
    private final Handler handler;
    /**
     * Last count seen; refreshItems notifies an adapter only when the session count differs from
     * it.
     */
    private int lastVolume;

    // Refreshes the panel on every tick of the polling thread.
    private static class ZoneHandler extends Handler {
        /**
         * Weak, so the handler fed by the polling thread does not keep a discarded panel
         * reachable.
         */
        private final WeakReference owner;

        @Override
        public void handleMessage(Message message) {
            ZoneVolumePanel panel = (ZoneVolumePanel) this.owner.get();
            if (panel != null) {
                // The master row is shown in ZONE and SESSION_ZONE scope. In ALL scope
                // populateItems adds it only when there is a single device.
                panel.refreshZone(panel.currentZone, panel.scope == ZoneScope.ZONE || panel.scope == ZoneScope.SESSION_ZONE);
            }
        }

        private ZoneHandler(ZoneVolumePanel panel) {
            this.owner = new WeakReference(panel);
        }
    }

    /**
     * Only the defaults are set here; no views are looked up until setupViews.
     */
    public ZoneVolumePanel(Context context, View rootView, PanelCallback listener) {
        this.context = context;
        this.rootView = rootView;
        this.controller = GarraBexController.getInstance();
        this.currentZone = ZoneId.ZONE_0;
        this.sortOrder = SortOrder.ALPHABETICAL;
        this.listener = listener;
        this.scope = ZoneScope.ALL;
        this.sessionZones = new ArrayList();
        this.sessionMode = false;
        // The no-argument Handler needs a Looper on the calling thread, so the panel must be built
        // on such a thread.
        this.handler = new Handler();
        this.lastVolume = 0;
        this.pollHandler = new ZoneVolumePanel.ZoneHandler(this);
    }

    /**
     * Fades the icon and title to half alpha over 150 ms; the end actions swap in the new level
     * and text and fade back to full. Level 1 is used for ALL scope and 0 otherwise.
     */
    private void animateHeader(int iconLevel, String title) {
        this.volumeButton.animate().alpha(0.5F).setDuration(150L).withEndAction(() -> this.setVolumeIcon(iconLevel));
        this.titleText.animate().alpha(0.5F).setDuration(150L).withEndAction(() -> this.setTitle(title));
    }

    private void expandSheet() {
        // The guard keeps onSheetExpanded from firing again for a sheet that is already open.
        if (this.sheet != null && this.sheet.getState() != BottomSheetBehavior.STATE_EXPANDED) {
            this.sheet.setState(BottomSheetBehavior.STATE_EXPANDED);
            this.listener.onSheetExpanded();
        }

    }

    private void setVolumeIcon(int level) {
        this.volumeButton.setImageLevel(level);
        this.volumeButton.animate().alpha(1.0F).setDuration(150L);
    }

    private void setTitle(String title) {
        this.titleText.setText(title);
        this.titleText.animate().alpha(1.0F).setDuration(150L);
    }

    private void onCloseClicked(View view) {
        this.hide();
    }

    /**
     * Forwards a tap on the close row to the close button, so tapping the row also hides the
     * sheet.
     */
    private static void clickVolumeIcon(ImageView icon, View view) {
        icon.callOnClick();
    }

    /**
     * Schedules a scope-dependent reload 250 ms later.
     */
    private void onVolumeClicked(View view) {
        this.dispatchScopeRefresh();
    }

    private void onVolumeRowClicked(View view) {
        this.volumeButton.callOnClick();
    }

    /**
     * Returns to the session view only when session zones exist, sessionMode is set and a session
     * id is known. Otherwise it shows the current zone in ZONE scope.
     */
    private void reloadSessionOrZone() {
        if (this.sessionZones.size() != 0 && this.sessionMode && this.zoneId != null) {
            this.showSessionZones(this.sessionZones, this.sessionSource, ZoneScope.SESSION_ZONE, true);
        } else {
            this.showZone(this.currentZone, ZoneScope.ZONE);
        }

    }

    /**
     * This and reloadAllZonesDelayed both switch to ALL scope. They differ only in the sessionMode
     * value set by dispatchScopeRefresh before they run.
     */
    private void reloadZoneDelayed() {
        this.showZone(this.currentZone, ZoneScope.ALL);
    }

    private void reloadAllZonesDelayed() {
        this.showZone(this.currentZone, ZoneScope.ALL);
    }

    /**
     * A null or empty list leaves the adapters, buttons and title untouched. For example, three
     * devices in ALL scope give three zone rows and an empty master list, while one device gives
     * no zone rows and one master row.
     */
    private void populateItems(List devices, boolean showMaster) {
        if (devices != null && devices.size() > 0) {
            List zoneItems = new ArrayList();
            ArrayList masterItems = new ArrayList();
            boolean enabled = false;

            // With two or more devices, each gets a row whose data is the device itself.
            if (devices.size() > 1) {
                for (DeviceGroup device : (List<DeviceGroup>) devices) {
                    ListItem item = new ListItem(ItemType.LIST_ITEM_TEXT_VOLUME_BUTTON);
                    item.setSubtitle(device.getSelectedName());
                    item.setCount(this.controller.getCountFor(device));
                    item.setVolume(this.controller.getVolumeFor(device));
                    item.setVisible(true);
                    item.setData(device);
                    zoneItems.add(item);
                }
            } else {
                // A single device names the sheet and forces the master row on, whatever the
                // caller passed.
                DeviceGroup device = (DeviceGroup) devices.get(0);
                this.titleText.setText(device.getSelectedName());
                showMaster = true;
            }

            if (showMaster) {
                int orientation = this.context.getResources().getConfiguration().orientation;
                ListItem masterItem;
                // The master row uses a different item type per orientation.
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    masterItem = new ListItem(ItemType.LIST_ITEM_MASTER_VOLUME_BUTTON_IN_LANDSCAPE_MODE);
                } else {
                    masterItem = new ListItem(ItemType.LIST_ITEM_MASTER_VOLUME_BUTTON_IN_PORTRAIT_MODE);
                }

                // Master values come from the session id if one is set, else from the lone device,
                // else from the zone's volume.
                if (this.zoneId != null) {
                    this.lastVolume = this.controller.getCountById(this.zoneId);
                    masterItem.setCount(this.controller.getCountById(this.zoneId));
                    masterItem.setVolume(this.controller.getVolumeById(this.zoneId));
                } else {
                    // In this branch lastVolume holds the zone volume, but refreshItems only
                    // compares it while zoneId is set, where the session branch above fills it.
                    this.lastVolume = this.controller.getZoneVolume(this.currentZone);
                    if (devices.size() == 1) {
                        masterItem.setCount(this.controller.getCountFor((DeviceGroup) devices.get(0)));
                        masterItem.setVolume(this.controller.getVolumeFor((DeviceGroup) devices.get(0)));
                        masterItem.setData(devices.get(0));
                    } else {
                        masterItem.setCount(this.controller.getZoneVolume(this.currentZone));
                        masterItem.setVolume(this.controller.getZoneVolumeOrDefault(this.currentZone));
                    }
                }

                masterItem.setVisible(true);
                // In landscape the divider is shown only when zone rows exist beside the master
                // row; portrait leaves it as it is.
                if (orientation == Configuration.ORIENTATION_LANDSCAPE && this.dividerView != null) {
                    if (devices.size() < 2) {
                        this.dividerView.setVisibility(View.GONE);
                    } else {
                        this.dividerView.setVisibility(View.VISIBLE);
                    }
                }

                masterItems.add(masterItem);
            }

            // Enabling depends on the controller's selected devices, not on the devices argument.
            List selected = this.controller.getSelectedDevices();
            if (selected != null && selected.size() > 1) {
                enabled = true;
            }

            this.volumeButton.setEnabled(enabled);
            this.volumeContainer.setEnabled(enabled);
            // With one device zoneItems is empty, so submitting it clears any earlier rows.
            this.zonesAdapter.submitList(zoneItems);
            this.masterAdapter.submitList(masterItems);
        }

    }

    /**
     * Collects each device's entry level in the session, keyed by paired host id, and hands them
     * with the session count to applyVolumes. Two devices with the same host id keep only the last
     * level. Needs zoneId set.
     */
    private void updateZoneVolumes(List devices) {
        int count = this.controller.getCountById(this.zoneId);
        Map levels = new HashMap();

        for (DeviceGroup device : (List<DeviceGroup>) devices) {
            int level = this.controller.getEntryLevel(this.zoneId, device.getPairedHostId());
            levels.put(device.getPairedHostId(), level);
        }

        this.controller.applyVolumes(this.zoneId, this, count, levels);
    }

    /**
     * Keeps at most one thread; ticks every 500 ms reach pollHandler.
     */
    private void startPolling() {
        if (this.pollingThread == null) {
            this.pollingThread = new PollingThread(this.pollHandler, 500L, "ZonePanelPollingThread");
            this.pollingThread.start();
        }

    }

    /**
     * Nulling the reference lets a later startPolling create a fresh thread.
     */
    private void stopPollingThread() {
        if (this.pollingThread != null) {
            this.pollingThread.stopPolling();
            this.pollingThread = null;
        }

    }

    /**
     * Toggles between views. From ALL it goes back to the session or zone view. From ZONE or
     * SESSION_ZONE it goes to ALL, first noting in sessionMode which view to return to.
     */
    private void dispatchScopeRefresh() {
        switch (this.scope) {
            case ALL:
                this.handler.postDelayed(() -> this.reloadSessionOrZone(), 250L);
                break;
            case ZONE:
                this.sessionMode = false;
                this.handler.postDelayed(() -> this.reloadZoneDelayed(), 250L);
                break;
            case SESSION_ZONE:
                this.sessionMode = true;
                this.handler.postDelayed(() -> this.reloadAllZonesDelayed(), 250L);
                break;
            default:
                break;
        }

    }

    /**
     * Outside a session, rows are rebuilt only when the zone state is ready or the zone volume
     * reads 255. In a session no rebuild happens: for example, with lastVolume 10 and a session
     * count of 12, lastVolume becomes 12 and only the adapter chosen by sessionMode is notified.
     */
    private void refreshItems(ZoneId zone, boolean showMaster) {
        List entries = this.controller.getEntries(zone, this.sortOrder);
        if (this.zoneId == null) {
            if (this.controller.isStateReady(this.controller.getZoneState(this.currentZone)) || this.controller.getZoneVolume(zone) == 255) {
                this.populateItems(entries, showMaster);
            }
        } else if (this.lastVolume != this.controller.getCountById(this.zoneId)) {
            this.lastVolume = this.controller.getCountById(this.zoneId);
            if (this.sessionMode) {
                this.masterAdapter.notifyDataSetChanged();
            } else {
                this.zonesAdapter.notifyDataSetChanged();
            }
        }

    }

    /**
     * Rebuilds rows unconditionally, without the readiness check in refreshItems.
     */
    private void refreshZone(ZoneId zone, boolean showMaster) {
        List entries = this.controller.getEntries(zone, this.sortOrder);
        this.populateItems(entries, showMaster);
    }

    /**
     * After release the context is null, and onMessage checks it, so later session messages do
     * nothing.
     */
    public void release() {
        this.stopPollingThread();
        this.context = null;
        this.listener = null;
        this.rootView = null;
        this.controller.unregisterListener(this);
    }

    public boolean handleOutsideTouch(MotionEvent event) {
        // Only a press outside the panel's on-screen bounds while it is expanded hides it and
        // consumes the event.
        if (event.getAction() == MotionEvent.ACTION_DOWN && this.sheet.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            Rect bounds = new Rect();
            // Global visible bounds are in screen coordinates, matching getRawX and getRawY.
            this.rootView.getGlobalVisibleRect(bounds);
            if (!bounds.contains((int) event.getRawX(), (int) event.getRawY())) {
                this.hide();
                return true;
            }
        }

        return false;
    }

    /**
     * Builds the views lazily, so the sheet is non-null before its state is read.
     */
    public int getSheetState() {
        if (this.sheet == null) {
            this.setupViews();
        }

        return this.sheet.getState();
    }

    public ZoneScope getScope() {
        return this.scope;
    }

    public ZoneId getZone() {
        return this.currentZone;
    }

    public void hide() {
        // Once the sheet reports hidden, further calls do nothing. The controller listener is
        // removed before the adapters are cleared.
        if (this.sheet != null && this.sheet.getState() != BottomSheetBehavior.STATE_HIDDEN) {
            this.controller.unregisterListener(this);
            this.zonesAdapter.submitList(null);
            this.masterAdapter.submitList(null);
            this.sheet.setState(BottomSheetBehavior.STATE_HIDDEN);
            this.stopPollingThread();
            if (this.zoneId != null) {
                this.controller.removeSessionListener(this.zoneId, this);
            }
        }

    }

    public void setScope(ZoneScope scope) {
        this.scope = scope;
    }

    /**
     * Must run before any show method. Each call looks up fresh views, creates new adapters and
     * adds another sheet callback.
     */
    public void setupViews() {
        this.sheet = BottomSheetBehavior.from(this.rootView.findViewById(ViewIds.zone_panel_sheet));
        this.sheet.setHideable(true);
        this.sheet.setState(BottomSheetBehavior.STATE_HIDDEN);
        this.sheet.setSkipCollapsed(true);
        ImageView closeButton = (ImageView) this.rootView.findViewById(ViewIds.close_button);
        closeButton.setOnClickListener(view -> this.onCloseClicked(view));
        LinearLayout closeLayout = (LinearLayout) this.rootView.findViewById(ViewIds.close_layout);
        closeLayout.setOnClickListener(view -> clickVolumeIcon(closeButton, view));
        this.titleText = (TextView) this.rootView.findViewById(ViewIds.title_text);
        this.dividerView = this.rootView.findViewById(ViewIds.divider);
        RecyclerView zoneList = (RecyclerView) this.rootView.findViewById(ViewIds.zone_list);
        this.zonesAdapter = new VolumeItemAdapter(this, this);
        this.zonesAdapter.setHasStableIds(true);
        zoneList.setAdapter(this.zonesAdapter);
        zoneList.setLayoutManager(new LinearLayoutManager(this.context, LinearLayoutManager.VERTICAL, false));
        RecyclerView masterList = (RecyclerView) this.rootView.findViewById(ViewIds.master_list);
        this.masterAdapter = new VolumeItemAdapter(this, this);
        this.masterAdapter.setHasStableIds(true);
        masterList.setAdapter(this.masterAdapter);
        masterList.setLayoutManager(new LinearLayoutManager(this.context, LinearLayoutManager.VERTICAL, false));
        this.volumeButton = (ImageView) this.rootView.findViewById(ViewIds.volume_button);
        this.volumeButton.setOnClickListener(view -> this.onVolumeClicked(view));
        this.volumeContainer = (RelativeLayout) this.rootView.findViewById(ViewIds.volume_layout);
        this.volumeContainer.setOnClickListener(view -> this.onVolumeRowClicked(view));
        // Also covers hiding by drag or swipe, which skips hide(), so listeners are still removed
        // and polling still stops.
        this.sheet.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                    // Posted so the layout pass runs after the expanded state has been applied.
                    bottomSheet.post(bottomSheet::requestLayout);
                } else if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    ZoneVolumePanel.this.controller.unregisterListener(ZoneVolumePanel.this);
                    if (ZoneVolumePanel.this.zoneId != null) {
                        ZoneVolumePanel.this.controller.removeSessionListener(ZoneVolumePanel.this.zoneId, ZoneVolumePanel.this);
                    }
                    ZoneVolumePanel.this.listener.onSheetHidden();
                    ZoneVolumePanel.this.zonesAdapter.submitList(null);
                    ZoneVolumePanel.this.masterAdapter.submitList(null);
                    ZoneVolumePanel.this.stopPollingThread();
                }

            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
            }
        });
    }

    /**
     * Registers with the controller on every call. ALL rebuilds without a forced master row and
     * starts polling. ZONE clears the session state, rebuilds with the master row and stops
     * polling. SESSION_ZONE only sets the header, because its rows come from showSessionZones.
     */
    public void showZone(ZoneId zone, ZoneScope scope) {
        this.controller.addListener(this);
        this.scope = scope;
        this.currentZone = zone;
        switch (scope) {
            case ALL:
                this.animateHeader(1, this.context.getString(StringResourceIds.all_title));
                this.sortOrder = SortOrder.ALPHABETICAL;
                this.refreshZone(zone, false);
                this.startPolling();
                break;
            case ZONE:
                this.sortOrder = SortOrder.CONNECTED_TO_ZONE;
                List entries = this.controller.getEntries(zone, this.sortOrder);
                // For example, a zone with one connected device titles the sheet with that
                // device's name; two or more show the group title.
                if (entries.size() == 1) {
                    this.animateHeader(0, ((DeviceGroup) entries.get(0)).getSelectedName());
                } else {
                    this.animateHeader(0, this.context.getString(StringResourceIds.group_title));
                }

                this.sessionMode = false;
                // Clearing the session id switches every count and volume read back to zone-based
                // calls.
                this.zoneId = null;
                this.refreshZone(zone, true);
                this.stopPollingThread();
                break;
            case SESSION_ZONE:
                if (this.sessionZones != null && this.sessionZones.size() == 1) {
                    this.animateHeader(0, ((DeviceGroup) this.sessionZones.get(0)).getSelectedName());
                } else {
                    this.animateHeader(0, this.context.getString(StringResourceIds.group_title));
                }

                this.stopPollingThread();
                break;
            default:
                break;
        }

        this.expandSheet();
    }

    public void showZoneWithVolume(ZoneId zone, ZoneScope scope, boolean showVolume) {
        // INVISIBLE, so a hidden button still keeps its space.
        this.volumeButton.setVisibility(showVolume ? View.VISIBLE : View.INVISIBLE);
        this.showZone(zone, scope);
    }

    /**
     * Session names become zoneId and the zone becomes REDISTRIBUTION_ZONE before volumes are
     * pushed. Any scope other than SESSION_ZONE falls through to showZone in ALL scope, which
     * restarts polling.
     */
    public void showSessionZones(List zones, PlaybackState source, ZoneScope scope, boolean showVolume) {
        this.controller.addListener(this);
        this.volumeButton.setVisibility(showVolume ? View.VISIBLE : View.INVISIBLE);
        this.sessionMode = true;
        this.sessionSource = source;
        this.sessionZones = zones;
        this.scope = scope;
        this.zoneId = source.getName();
        this.currentZone = ZoneId.REDISTRIBUTION_ZONE;
        this.stopPollingThread();
        this.updateZoneVolumes(zones);
        if (this.sessionZones.size() == 1) {
            this.animateHeader(0, ((DeviceGroup) this.sessionZones.get(0)).getSelectedName());
            // Set at once as well, so the title is right before the 150 ms fade ends; setText with
            // a resource id in the else branch loads the group title string.
            this.titleText.setText(((DeviceGroup) this.sessionZones.get(0)).getSelectedName());
        } else {
            this.animateHeader(0, this.context.getString(StringResourceIds.group_title));
            this.titleText.setText(StringResourceIds.group_title);
        }

        if (this.scope == ZoneScope.SESSION_ZONE) {
            this.populateItems(zones, true);
        } else {
            this.showZone(this.currentZone, ZoneScope.ALL);
        }

        this.expandSheet();
    }

    @Override
    public boolean isEnabled() {
        return this.controller.isZoneAvailable(this.currentZone);
    }

    /**
     * Session id first, then exactly one selected device, then the zone, each returning a volume.
     */
    @Override
    public int getCount() {
        List selected = this.controller.getSelectedDevices();
        if (this.zoneId != null) {
            return this.controller.getVolumeById(this.zoneId);
        }
        if (selected != null && selected.size() == 1) {
            return this.controller.getVolumeFor((DeviceGroup) selected.get(0));
        }
        return this.controller.getZoneVolumeOrDefault(this.currentZone);
    }

    /**
     * A session is cleared by id; zero or several selected devices clear the zone. Exactly one
     * selected device has its own current volume, from getItemPosition, written back, and a
     * ControllerException there is dropped.
     */
    @Override
    public void clear() {
        List selected = this.controller.getSelectedDevices();
        if (this.zoneId != null) {
            this.controller.clearById(this.zoneId);
        } else if (selected == null || selected.size() != 1) {
            this.controller.clearZone(this.currentZone);
        } else {
            try {
                this.controller.setDeviceVolume((DeviceGroup) selected.get(0), this.getItemPosition((DeviceGroup) selected.get(0)));
            } catch (DeviceGroup.ControllerException e) {
            }
        }

    }

    /**
     * Same branch order as getCount, but returns counts.
     */
    @Override
    public int getSelectedIndex() {
        List selected = this.controller.getSelectedDevices();
        int count;
        if (this.zoneId != null) {
            count = this.controller.getCountById(this.zoneId);
        } else if (selected != null && selected.size() == 1) {
            count = this.controller.getCountFor((DeviceGroup) selected.get(0));
        } else {
            count = this.controller.getZoneVolume(this.currentZone);
        }

        return count;
    }

    /**
     * A ControllerException from the write skips the refresh.
     */
    @Override
    public void onItemMoved(DeviceGroup device, int volume, int position) {
        try {
            this.controller.setZoneVolume(device, volume, this.currentZone);
            ZoneId zone = this.currentZone;
            ZoneScope scope = this.scope;
            boolean showMaster = false;
            if (scope == ZoneScope.ZONE || scope == ZoneScope.SESSION_ZONE) {
                showMaster = true;
            }

            this.refreshItems(zone, showMaster);
        } catch (DeviceGroup.ControllerException e) {
        }

    }

    @Override
    public int getItemPosition(DeviceGroup device) {
        return this.controller.getVolumeFor(device);
    }

    /**
     * Runs release when the collector finalizes a panel that was never released.
     */
    @Override
    protected void finalize() throws Throwable {
        this.release();
        super.finalize();
    }

    @Override
    public int getItemType(DeviceGroup device) {
        return this.controller.getCountFor(device);
    }

    /**
     * Session writes go per paired host and are not refreshed here. Zone writes refresh with the
     * master row only in ZONE scope. On failure, rows are rebuilt from the session zones or the
     * zone's controller state.
     */
    @Override
    public void onItemChanged(DeviceGroup device, int volume) {
        try {
            if (this.zoneId != null) {
                this.controller.setSessionDeviceVolume(this.zoneId, device.getPairedHostId(), volume);
            } else {
                this.controller.setZoneVolume(device, volume, this.currentZone);
                this.refreshItems(this.currentZone, this.scope == ZoneScope.ZONE);
            }
        } catch (DeviceGroup.ControllerException e) {
            if (this.zoneId != null) {
                this.populateItems(this.sessionZones, true);
            } else {
                this.refreshZone(this.currentZone, this.scope == ZoneScope.ZONE);
            }
        }

    }

    /**
     * Only triggers a refresh, with the master row in ZONE and SESSION_ZONE scope.
     */
    @Override
    public void setSelectedIndex(int value) {
        boolean showMaster = false;
        ZoneId zone = this.currentZone;
        if (this.scope == ZoneScope.ZONE || this.scope == ZoneScope.SESSION_ZONE) {
            showMaster = true;
        }

        this.refreshItems(zone, showMaster);
    }

    /**
     * Acts only for the current session while a context is present. SESSION_ZONE rebuilds and
     * re-pushes volumes once ready or when the session count is 255. ALL does a guarded refresh
     * without the master row. ZONE scope ignores messages.
     */
    @Override
    public void onMessage(String sessionId, String value) {
        if (this.sessionSource.getName().equals(sessionId) && this.context != null) {
            if (this.sessionZones != null && this.scope == ZoneScope.SESSION_ZONE) {
                this.sessionMode = true;
                if (this.controller.isStateReady(this.controller.getZoneState(this.currentZone)) || this.controller.getCountById(sessionId) == 255) {
                    this.populateItems(this.sessionZones, true);
                    this.updateZoneVolumes(this.sessionZones);
                }
            } else if (this.scope == ZoneScope.ALL) {
                this.refreshItems(this.currentZone, false);
            }
        }

    }

    /**
     * Session writes go by id with no refresh. Otherwise one selected device is set directly,
     * while several are set by position in the zone. The refresh then runs even if the
     * single-device write threw.
     */
    @Override
    public void bindItem(DeviceGroup device, int volume) {
        if (this.currentZone == ZoneId.REDISTRIBUTION_ZONE || this.zoneId != null) {
            this.controller.setSessionDeviceAt(this.zoneId, volume);
        } else {
            List selected = this.controller.getSelectedDevices();
            if (selected != null && selected.size() == 1) {
                try {
                    this.controller.setDeviceVolume(device, volume);
                } catch (DeviceGroup.ControllerException e) {
                }
            } else {
                this.controller.setDeviceAt(volume, this.currentZone, device);
            }

            ZoneId zone = this.currentZone;
            ZoneScope scope = this.scope;
            boolean showMaster = true;
            if (scope != ZoneScope.ZONE && scope != ZoneScope.SESSION_ZONE) {
                showMaster = false;
            }

            this.refreshItems(zone, showMaster);
        }

    }

    @Override
    public void onZoneEvent(ControllerEvent event, String source, ZoneId zone) {
        // Only manual volume changes and sent volume requests are handled; every other event is
        // ignored.
        switch (event) {
            case MANUAL_VOLUME_CHANGE:
            case VOLUME_REQUEST_SENT:
                // While a session view is active (zoneId set), these events do not refresh the
                // list.
                if (this.zoneId == null) {
                    this.refreshItems(this.currentZone, this.scope == ZoneScope.ZONE);
                }
                break;
            default:
                break;
        }

    }

    /**
     * onSheetExpanded fires from expandSheet only when the sheet was not already expanded.
     * onSheetHidden fires from the sheet callback once the hidden state is reached.
     */
    public interface PanelCallback {
        void onSheetHidden();

        void onSheetExpanded();
    }

    /**
     * ALL lists every entry alphabetically with polling. ZONE lists entries connected to the zone
     * plus a master row. SESSION_ZONE lists the session's devices plus a master row.
     */
    public static enum ZoneScope {
        ALL,
        ZONE,
        SESSION_ZONE
    }
}
