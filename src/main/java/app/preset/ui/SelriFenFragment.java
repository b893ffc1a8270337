/*
 * Lists the devices of zone 0 that pass a firmware version check as settings rows; when one is
 * picked, it loads that device's hardware presets and asks another screen, through local
 * broadcasts, to show them. The list is rebuilt on each resume, and also on network or discovery
 * events at most once every five seconds. Zone events arrive only between onResume and onPause.
 * Row icons and highlight colors come from a status resolver created in createContentView. A
 * stereo pair with two names is handed off directly. Any other device starts a loader, and its
 * result goes into the broadcast along with the preset and send mode read from the arguments in
 * onAttach.
 */
package app.preset.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.AttrIds2;
import com.solrovia.garrabex.ColorIds;
import com.solrovia.garrabex.DrawableIds;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.StyleIds;
import com.solrovia.garrabex.sdk.controller.ControllerEvent;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.SortOrder;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.controller.ZoneEventListener;
import com.solrovia.garrabex.speaker.SpeakerStatusResolver;

import app.devices.DeviceUtils;
import app.preset2.Preset;
import app.ui.BaseStaticListFragment;
import app.ui.ListItemType;
import app.ui.ListItemConfig;
import hardware.SelriFenLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Implements ZoneEventListener so the controller can notify it of network changes and newly found
 * devices while it is registered.
 */
public class SelriFenFragment extends BaseStaticListFragment implements ZoneEventListener {

    /**
     * Shared controller instance fetched in onAttach; it supplies the device list and the zone
     * events.
     */
    private GarraBexController controller;

    /**
     * Set once the empty-list broadcast has been sent, so each fragment instance sends it at most
     * once even though getDummyItems runs on every refresh.
     */
    private boolean launchedActivity = false;
    /**
     * True from loadDevicePresets until its loader delivers a result; it is saved with the state
     * so restoreResultSet can restart the load.
     */
    private boolean loaderInitialized;

    /**
     * Device chosen for a non-stereo preset load; it is written only in onListItemClick and is
     * kept across state saving.
     */
    private DeviceGroup selectedDevice;

    /**
     * Preset from the fragment arguments; it and sendMode are passed through unchanged in every
     * outgoing broadcast.
     */
    private Preset preset;
    private boolean sendMode;

    /**
     * Local broadcast manager that carries all navigation requests made by this fragment.
     */
    private androidx.localbroadcastmanager.content.LocalBroadcastManager broadcastSender;

    /**
     * Wall-clock time of the last list rebuild in milliseconds, used to throttle event-driven
     * refreshes.
     */
    private long lastRefreshTime;
    private SpeakerStatusResolver ruleItemFactory;
    /**
     * Keys are the highlight counter's value when a row took an indexed color slot, and values are
     * that slot; onListItemClick reads it by list position, and a missing key yields 0.
     */
    private SparseIntArray colorIndexes;
    /**
     * The single wait dialog, created lazily and set back to null whenever it is dismissed.
     */
    private ProgressDialog progressDialog;

    /**
     * Static, shared by every instance, and filled once; it maps each resolver rule to the flag
     * passed to getDrawableWithRules for every row.
     */
    private static final Map ruleFlags = new HashMap();
    static {
        ruleFlags.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_AUX_SOLROVIA_RECEIVER_RULE, false);
        ruleFlags.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_AUX_SOLROVIA_SPEAKER_RULE, true);
        ruleFlags.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_MCU_UPDATE_RULE, false);
        ruleFlags.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_CAPRICA_OPTIONAL_UPDATE_RULE, false);
        ruleFlags.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_CAPRICA_MANDATORY_UPDATE_RULE, true);
        ruleFlags.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_CAPRICA_NO_LONGER_SUPPORTED_RULE, false);
        ruleFlags.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_SPOTIFY_RULE, false);
        ruleFlags.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_BLUETOOTH_RULE, false);
        ruleFlags.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_PAIRED_RULE, false);
        ruleFlags.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_LINKED_RULE, false);
        ruleFlags.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_LINE_IN_RULE, false);
        ruleFlags.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_REAR_CHANNEL_RULE, true);
        ruleFlags.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_TV_MULTIROOM_RULE, true);
        ruleFlags.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_IN_UPDATE_RULE, false);
        ruleFlags.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_EXTERNAL_SOURCE_RULE, false);
        ruleFlags.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_NAME_BASED_RULE, true);
        ruleFlags.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_STEREO_RULE, true);
        ruleFlags.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_STEREO_MISSING_SPEAKER_RULE, true);
        ruleFlags.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_DEFAULT_RULE, true);

    }

    // ==================================
    //
    //      Lifecycle (overrides/implements)
    //
    // ==================================

    @Override
    public void onAttach(Context context) {
        // Arguments are optional; without them preset stays null and sendMode stays false.
        super.onAttach(context);
        controller = GarraBexController.getInstance();
        broadcastSender = androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context);

        Bundle args = getArguments();
        if (args != null) {
            preset = (Preset) args.getSerializable("com.solrovia.garrabex.preset.ui.intent_extra_preset");
            sendMode = args.getBoolean("com.solrovia.garrabex.preset.ui.intent_extra_send_mode", false);
        }
    }

    @Override
    protected View createContentView(Context context, ViewGroup container, Bundle savedInstanceState) {
        // populateRow calls this resolver for every row, so it must exist before the list is first
        // built.
        ruleItemFactory = new SpeakerStatusResolver(context);

        return super.createContentView(context, container, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing here also resets lastRefreshTime, so an event that arrives right after resume
        // does not trigger a second rebuild within five seconds.
        refreshDevices();
        controller.addZoneEventListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so a paused fragment receives no zone events.
        controller.removeZoneEventListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The dialog cannot be cancelled by the user, so it is dismissed here to keep it from
        // outliving the fragment.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    // ==================================
    //
    //      Public Interface (implementations)
    //
    // ==================================

    @Override
    public void onZoneEvent(ControllerEvent event, String zoneUid, ZoneId zone)
    {
        switch(event) {
            case NETWORK_HAS_CHANGED:
            case FOUND_DEVICES:
                // Example: if the last refresh was at 10000 ms, an event at 14000 ms gives 4000,
                // which is not over 5000, so it is skipped; an event at 15001 ms refreshes. A
                // skipped event is not retried later.
                if (System.currentTimeMillis() - lastRefreshTime > 5000L) {
                    refreshDevices();
                }
                break;
            default:
                //Nothing to do
        }
    }

    // ==================================
    //
    //      Public/Protected Interface (overrides)
    //
    // ==================================

    @Override
    protected int getThemeResId() {
        return StyleIds.settingsTheme;
    }

    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

    @Override
    protected CharSequence getSubtitle() {
        return getResources().getString(StringResourceIds.selriFenSubtitle);
    }

    @Override
    protected String getDataKey() {
        // String key handed to the base class; the loader callbacks read it back as dataKey.
        return "SelriFenFragment";
    }

    @Override
    protected int getTitleColor() {
        return ColorIds.titleColor;
    }

    @Override
    protected Drawable getNavigationIcon() {
        // mutate() makes a private copy, so tinting it does not change the same drawable where it
        // is used elsewhere.
        Drawable icon = androidx.core.graphics.drawable.DrawableCompat.wrap(ApplicationSingleton.combineResources(getResources(), ApplicationSingleton.resolveThemeResourceId(getThemedContext(), AttrIds2.navigationIconTheme), DrawableIds.navigationIcon).mutate());
        androidx.core.graphics.drawable.DrawableCompat.setTint(icon, ContextCompat.getColor(getThemedContext(), ColorIds.navigationIconTint));
        return icon;
    }

    // ==================================
    //
    //      Protected Interface
    //
    // ==================================

    @Override
    protected void restoreResultSet(Bundle savedState, String tag) {
        super.restoreResultSet(savedState, tag);

        // If a load was running when the state was saved, it is restarted for the restored device;
        // initLoader with the same id reattaches to a loader that still exists instead of creating
        // a new one.
        loaderInitialized = savedState.getBoolean("loader_initialized");
        selectedDevice = (DeviceGroup) savedState.getSerializable("garrabex_device");
        if (loaderInitialized && selectedDevice != null) {
            loadDevicePresets(selectedDevice);
        }

        // The key is written only when a dialog existed at save time, so it defaults to false.
        boolean showPleaseWait = savedState.getBoolean("please_wait_dialog", false);
        if (showPleaseWait) {
            showProgressDialog();
        }
    }

    @Override
    protected void saveResultSet(Bundle savedState, String tag) {
        super.saveResultSet(savedState, tag);

        savedState.putBoolean("loader_initialized", loaderInitialized);
        savedState.putSerializable("garrabex_device", selectedDevice);

        // With no dialog, nothing is written, and restoreResultSet falls back to false.
        if (progressDialog != null) {
            savedState.putBoolean("please_wait_dialog", progressDialog.isShowing());
        }
    }

    @Override
    protected List getDummyItems() {
        List settings = new ArrayList();
        // A null device list produces an empty row list, which triggers the broadcast below.
        List<DeviceGroup> registeredDevices = controller.getDevices(ZoneId.ZONE_0, SortOrder.ALPHABETICAL);
        // Rebuilt on every refresh, and the highlight counter below starts again at 0, so color
        // slots are assigned afresh in alphabetical order.
        colorIndexes = new SparseIntArray();

        if (registeredDevices != null) {

            final AtomicInteger highlightIndex = new AtomicInteger(0);
            Context themedContext = getThemedContext();

            for (DeviceGroup garraBexDevice : registeredDevices) {
                // A stereo pair gets a row if any member passes the check; the loop stops at the
                // first member that passes. Example: with members A and B, A fails and B passes,
                // so the loop breaks at i = 1 and the row is added.
                if (garraBexDevice.getMode() == DeviceGroup.GroupMode.STEREO_PAIRED_DEVICES) {
                    boolean checkNextDevice = false;
                    for (int i = 0; i < garraBexDevice.getAllNames().size(); i++) {
                        // The version test used depends on DeviceUtils.isDisabled, in the same way
                        // for both branches.
                        if (DeviceUtils.isDisabled()) {
                            checkNextDevice = DeviceUtils.isVersionThreeOrAbove(garraBexDevice, i);
                        } else {
                            checkNextDevice = DeviceUtils.isRegisteredVersionThree(garraBexDevice, i);
                        }
                        if (checkNextDevice) {
                            break;
                        }
                    }

                    if (checkNextDevice) {
                        // Rows start hidden and in a loading state, and they carry the DeviceGroup
                        // as payload for onListItemClick.
                        ListItemConfig setting = new ListItemConfig(ListItemType.SETTINGS_LIST_ITEM_ICON_TEXT_SUBTEXT);
                        setting.setTitle(garraBexDevice.getSelectedName());
                        setting.setHidden(true);
                        setting.setLoadingState(true, -1);
                        setting.setPayload(garraBexDevice);
                        populateRow(garraBexDevice, setting, highlightIndex, themedContext);
                        settings.add(setting);
                    }
                } else {
                    // Devices that are not stereo pairs are judged by their first member (index 0)
                    // only.
                    boolean checkNextDevice;
                    if (DeviceUtils.isDisabled()) {
                        checkNextDevice = DeviceUtils.isVersionThreeOrAbove(garraBexDevice, 0);
                    } else {
                        checkNextDevice = DeviceUtils.isRegisteredVersionThree(garraBexDevice, 0);
                    }
                    if (checkNextDevice) {
                        ListItemConfig setting = new ListItemConfig(ListItemType.SETTINGS_LIST_ITEM_ICON_TEXT_SUBTEXT);
                        setting.setTitle(garraBexDevice.getSelectedName());
                        setting.setHidden(true);
                        setting.setLoadingState(true, -1);
                        setting.setPayload(garraBexDevice);
                        populateRow(garraBexDevice, setting, highlightIndex, themedContext);
                        settings.add(setting);
                    }
                }
            }
        }

        // When no device qualifies, a broadcast requests the hardware presets activity once, with
        // the launch extra set to false.
        if (!launchedActivity && settings.isEmpty()) {
            launchedActivity = true;

            Intent launchRealHardwarePresets = new Intent();
            launchRealHardwarePresets.setAction("com.solrovia.garrabex.preset.hardware_preset_activity");
            launchRealHardwarePresets.putExtra("com.solrovia.garrabex.speaker.action.launch_hardware_presets", false);
            broadcastSender.sendBroadcast(launchRealHardwarePresets);
        }

        return settings;
    }

    @Override
    protected void onListItemClick(AdapterView l, View v, int position, long id, ListItemConfig clickedItem) {
        // The payload is always the DeviceGroup attached in getDummyItems.
        DeviceGroup device = (DeviceGroup) clickedItem.getPayload();

        Context themedContext = getActivity();
        if (device.getMode() == DeviceGroup.GroupMode.STEREO_PAIRED_DEVICES) {
            // A stereo pair is handed to the stereo selection screen only when it has exactly two
            // names; otherwise the user sees a short toast and nothing else happens.
            if (device.getAllNames().size() == 2) {
                Intent stereoPairPresetsFragment = new Intent();
                stereoPairPresetsFragment.setAction("com.solrovia.garrabex.preset.ui.hardware_preset_stereo_select_fragment");
                stereoPairPresetsFragment.putExtra("com.solrovia.garrabex.preset.ui.intent_extra_garrabex_device", device);
                stereoPairPresetsFragment.putExtra("com.solrovia.garrabex.preset.ui.intent_extra_preset", preset);
                stereoPairPresetsFragment.putExtra("com.solrovia.garrabex.preset.ui.intent_extra_return_fragment_tag", "preset.ui.SelriFenFragment");
                // Color slot looked up by list position; 0 if that key was never recorded.
                stereoPairPresetsFragment.putExtra("com.solrovia.garrabex.preset.ui.intent_extra_garrabex_device_color_index", colorIndexes.get(position));
                stereoPairPresetsFragment.putExtra("com.solrovia.garrabex.preset.ui.intent_extra_send_mode", sendMode);
                broadcastSender.sendBroadcast(stereoPairPresetsFragment);
            } else {
                Toast.makeText(themedContext.getApplicationContext(), StringResourceIds.stereoPairIncompleteMessage, Toast.LENGTH_SHORT).show();
            }
        } else {
            // Stored so it is saved with the state and the load can be resumed after restoration.
            selectedDevice = device;
            loadDevicePresets(device);
        }

    }

    // ==================================
    //
    //      Private Interface
    //
    // ==================================

    private void loadDevicePresets(final DeviceGroup device) {
        // Set before initLoader, so a saveResultSet call during the load records that it is still
        // running.
        loaderInitialized = true;

        // Loader id 3010. If a loader with this id already exists, it is reused and onCreateLoader
        // does not run. The new callbacks replace the old ones, so the broadcast carries the
        // device passed here.
        getLoaderManager().initLoader(3010, null, new androidx.loader.app.LoaderManager.LoaderCallbacks<ArrayList>() {

            @Override
            public androidx.loader.content.Loader<ArrayList> onCreateLoader(int id, Bundle args) {
                String tag = dataKey;
                new StringBuilder().append("onCreateLoader called - garraBexDevice: ").append(device.getSelectedName());

                // The dialog appears only when a new loader is created; on restoration,
                // restoreResultSet shows it again from the saved flag.
                showProgressDialog();

                return new SelriFenLoader(getActivity(), device, -1);
            }

            @Override
            public void onLoaderReset(androidx.loader.content.Loader<ArrayList> loader) {
                String tag = dataKey;
            }

            @Override
            public void onLoadFinished(androidx.loader.content.Loader<ArrayList> loader, ArrayList data) {
                String tag = dataKey;
                new StringBuilder().append("onLoadFinished called - ").append(data);

                // The dialog is closed before navigating, so it does not stay over the next
                // screen.
                closeWaitDialog();

                // The flag is cleared and the loader destroyed, so the next click creates a fresh
                // loader and does not receive this cached result again.
                loaderInitialized = false;
                getLoaderManager().destroyLoader(3010);

                Intent selectFragment = new Intent();
                selectFragment.setAction("com.solrovia.garrabex.preset.ui.hardware_preset_select_fragment");
                selectFragment.putExtra("com.solrovia.garrabex.preset.ui.intent_extra_garrabex_device", device);
                selectFragment.putExtra("com.solrovia.garrabex.preset.ui.intent_extra_preset", preset);
                selectFragment.putExtra("com.solrovia.garrabex.preset.ui.intent_extra_return_fragment_tag", "preset.ui.SelriFenFragment");
                selectFragment.putExtra("com.solrovia.garrabex.preset.ui.intent_extra_send_mode", sendMode);

                // The preset list goes in its own Bundle under the data-list key, merged into the
                // intent's extras.
                Bundle presetListExtras = new Bundle();
                presetListExtras.putSerializable("com.solrovia.garrabex.preset.ui.intent_extra_hardware_preset_data_list", data);
                selectFragment.putExtras(presetListExtras);

                broadcastSender.sendBroadcast(selectFragment);
            }
        });
    }

    private void refreshDevices() {
        // The timestamp is taken before the rebuild, and onZoneEvent measures its five-second
        // throttle from it.
        lastRefreshTime = System.currentTimeMillis();
        setItems2(getDummyItems());
    }

    private void showProgressDialog() {
        // An existing dialog is reused, and show() is called either way, so repeated calls never
        // stack dialogs.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setIndeterminate(true);
            // Not cancelable, so the dialog stays until closeWaitDialog or onDestroy dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                    boolean shouldDisable = false;
                    // Only the first press of the search key is consumed, so it does not act while
                    // waiting; repeats and all other keys go to default handling.
                    if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                        shouldDisable = true;
                    }

                    return shouldDisable;
                }
            });

            progressDialog.setMessage(getString(StringResourceIds.pleaseWaitMessage));
        }

        progressDialog.show();
    }

    private boolean populateRow(DeviceGroup device, ListItemConfig setting, AtomicInteger highlightIndex, Context themedContext) {
        boolean updateKey = false;
        // Cycles through the resolver's type-id list. Example: with 4 entries and a counter of 5,
        // slot 1 is used. The counter advances only when the resolver sets useIndex, so rows
        // without an indexed icon use no slot.
        int colorIndex = highlightIndex.get() % SpeakerStatusResolver.speakerTypeIdsView.size();
        int id = SpeakerStatusResolver.speakerTypeIdsView.get(colorIndex);
        AtomicBoolean useIndex = new AtomicBoolean(false);
        AtomicBoolean useName = new AtomicBoolean(false);
        StringBuilder name = new StringBuilder();
        AtomicBoolean highlight = new AtomicBoolean(false);
        AtomicBoolean errorHighlight = new AtomicBoolean(false);
        // The resolver returns the icon and reports its choices through the atomic wrappers and
        // the StringBuilder.
        Drawable icon = ruleItemFactory.getDrawableWithRules(device, id, useIndex, useName, name, highlight, errorHighlight, ruleFlags);
        // With a null icon, none of the resolver's outputs are applied and the row just gets a
        // null icon.
        if (icon != null) {
            if (useIndex.get()) {
                colorIndexes.put(highlightIndex.get(), colorIndex);
                highlightIndex.incrementAndGet();
            }

            // Stays -666 when the resolver asked for no highlight; error highlights use dark red,
            // and the others use black.
            int color = -666;
            if (highlight.get()) {
                if (errorHighlight.get()) {
                    color = ContextCompat.getColor(themedContext, android.R.color.holo_red_dark);
                } else {
                    color = ContextCompat.getColor(themedContext, android.R.color.black);
                }
            }

            // The first argument is true when no highlight was requested, which is exactly the
            // case where color is still -666.
            setting.setHighlight(!highlight.get(), color);

            // When the resolver supplies a name, it replaces the row key, and the method then
            // reports true.
            if (useName.get()) {
                setting.setKey(name.toString());
                updateKey = true;
            }
        }

        setting.setIcon(icon);

        return updateKey;
    }

    /**
     * Setting the field to null lets the next showProgressDialog build a new dialog instead of
     * reusing a dismissed one.
     */
    private void closeWaitDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

}
