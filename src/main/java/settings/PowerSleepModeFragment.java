/*
 * Lists each device the controller reports for zone 0, in alphabetical order. A device that
 * supports power sleep mode gets a checkable row with an icon chosen by SpeakerStatusResolver; any
 * other device gets a fixed "not supported" row. A click asks SleepModeViewModel to set the
 * device's sleep mode to the opposite of its stored user power state, unless a change is already
 * running. refreshItems rebuilds the whole list after a click, when a completion broadcast arrives
 * (with a toast on failure), and on device-found or network-change zone events at most once per
 * 5-second interval. Zone events are handled only between onResume and onPause, while the
 * broadcast receiver lives from onCreate to onDestroy.
 */
package settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.controller.ControllerEvent;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.SortOrder;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.controller.ZoneEventListener;
import com.solrovia.garrabex.speaker.SpeakerStatusResolver;
import sleepmode.SleepModeViewModel;

import app.ui.DummyWidgetFragment;
import app.ui.ListItemConfig;
import app.ui.ListItemType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Lists the speakers and lets the user switch their power sleep mode.
 */
public class PowerSleepModeFragment extends DummyWidgetFragment implements ZoneEventListener {

    /**
     * Filled once when the class loads, shared by all instances, and passed unchanged to every
     * getDrawableWithRules call as the per-rule boolean setting.
     */
    private static final Map ruleDefaults = new HashMap();

    static {
        ruleDefaults.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_AUX_SOLROVIA_RECEIVER_RULE, false);
        ruleDefaults.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_AUX_SOLROVIA_SPEAKER_RULE, false);
        ruleDefaults.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_MCU_UPDATE_RULE, false);
        ruleDefaults.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_CAPRICA_OPTIONAL_UPDATE_RULE, true);
        ruleDefaults.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_CAPRICA_MANDATORY_UPDATE_RULE, true);
        ruleDefaults.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_CAPRICA_NO_LONGER_SUPPORTED_RULE, true);
        ruleDefaults.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_SPOTIFY_RULE, false);
        ruleDefaults.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_BLUETOOTH_RULE, false);
        ruleDefaults.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_PAIRED_RULE, false);
        ruleDefaults.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_LINKED_RULE, false);
        ruleDefaults.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_LINE_IN_RULE, false);
        ruleDefaults.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_REAR_CHANNEL_RULE, false);
        ruleDefaults.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_TV_MULTIROOM_RULE, false);
        ruleDefaults.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_IN_UPDATE_RULE, false);
        ruleDefaults.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_EXTERNAL_SOURCE_RULE, false);
        ruleDefaults.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_NAME_BASED_RULE, true);
        ruleDefaults.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_STEREO_RULE, true);
        ruleDefaults.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_STEREO_MISSING_SPEAKER_RULE, true);
        ruleDefaults.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_DEFAULT_RULE, true);
    }

    /**
     * Data refresh interval in milliseconds.
     */
    private static final long ZONE_REFRESH_INTERVAL = 5000;

    /**
     * Starts at 0, so the first qualifying zone event always passes the interval check, since the
     * current time minus 0 exceeds 5000.
     */
    private long lastRefreshTime;

    /**
     * The controller instance.
     */
    private GarraBexController deviceManager;

    /**
     * Broadcast manager.
     */
    private androidx.localbroadcastmanager.content.LocalBroadcastManager broadcastManager;

    /**
     * Broadcast receiver.
     */
    private BroadcastReceiver sleepModeReceiver;

    /**
     * Created in createContentView; getDummyItems dereferences it for every supported device, so
     * items must not be built before the content view exists.
     */
    private SpeakerStatusResolver ruleIconHelper;

    @Override
    protected String getDataKey() {
        return "PowerSleepModeFragment";
    }

    @Override
    protected Class getViewModelClass() {
        return SleepModeViewModel.class;
    }

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.powerSleepModeTheme;
    }

    @Override
    protected View createContentView(Context context, ViewGroup container, Bundle savedInstanceState) {
        // Built before the super call, so it already exists if building the content view requests
        // the list items.
        ruleIconHelper = new SpeakerStatusResolver(context);
        return super.createContentView(context, container, savedInstanceState);
    }

    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

    @Override
    protected CharSequence getSubtitle() {
        return getString(StringResourceIds.powerSleepModeTitle);
    }

    @Override
    public void onAttach(Context context) {
        // onAttach runs before onCreate, so both managers are set by the time onCreate registers
        // the receiver.
        super.onAttach(context);

        // Get the controller instance.
        deviceManager = GarraBexController.getInstance();

        // Get the broadcast manager instance.
        broadcastManager = androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context);
    }

    @Override
    public void onPause() {
        // Paired with the add in onResume, so a paused fragment never refreshes from zone events.
        super.onPause();

        // Stop listening for zone events.
        deviceManager.removeZoneEventListener(this);
    }

    @Override
    public void onResume() {

        super.onResume();

        // Listen for zone events.
        deviceManager.addZoneEventListener(this);


    }

    @Override
    protected View getEmptyView2(LayoutInflater inflater) {
        // Inflated without a parent and then cast, which requires the layout's root view to be a
        // TextView.
        View emptyView = inflater.inflate(ResourceIdsSetOne.emptyListText, null, false);
        ((TextView) emptyView).setText(StringResourceIds.emptyDeviceList);

        return emptyView;
    }

    @Override
    protected void onListItemClick(AdapterView parent, View view, int position, long id, ListItemConfig item) {
       // viewModel comes from the base class and is an instance of the class named by
       // getViewModelClass.
       final SleepModeViewModel model = (SleepModeViewModel)viewModel;

        // A sleep mode change is still in progress.
        if (model.isTaskRunning()) {
            // While a change runs, the click only shows a toast and the list is left unchanged.
            Toast.makeText(getActivity().getApplicationContext(),
                    StringResourceIds.pleaseWait, android.widget.Toast.LENGTH_SHORT).show();
        }
        else {
            // Request the opposite of the current state.
            model.startSleepMode((DeviceGroup)item.getPayload(), !item.isSticky());

            // Rebuilt at once so the rows reflect whatever active zone the model now reports; a
            // row whose device equals it is drawn with a progress bar.
            refreshItems();
        }
    }

    @Override
    protected List getDummyItems() {

        // Get list of devices.
        List<DeviceGroup> devices = deviceManager.getDevices(ZoneId.ZONE_0, SortOrder.ALPHABETICAL);

        ArrayList<ListItemConfig> ret = new ArrayList<>();

        if (devices != null) {
            // Get the active zone.
            DeviceGroup currentZone = ((SleepModeViewModel) viewModel).getActiveZone();
            Context context = requireContext();
            // Advances only for drawables whose resolver call set usePosition, and the modulo
            // cycles through the type ids; with 3 ids, positions 0, 1, 2, 3 pick ids 0, 1, 2, 0.
            int speakerTypesPosition = 0;
            ListItemConfig listItem;

            // Iterate thru to prepare list item data.
            for (DeviceGroup device : devices) {
                if (device.supportsPowerSleepMode()) {
                    boolean isOn = currentZone == null || !currentZone.equals(device);
                    listItem = isOn ? new ListItemConfig(ListItemType.LIST_ITEM_ICON_TEXT_SUBTEXT_CHECKBOX)
                            : new ListItemConfig(ListItemType.LIST_ITEM_ICON_TEXT_INDETERMINATE_PROGRESSBAR);

                    //setIcon!
                    int speakerTypeResId = SpeakerStatusResolver.speakerTypeIdsView
                            .get(speakerTypesPosition % SpeakerStatusResolver.speakerTypeIdsView.size());
                    // This key and the atomic flags and builder below are output parameters that
                    // getDrawableWithRules fills for this device.
                    String key = null;
                    AtomicBoolean usePosition = new AtomicBoolean(false);
                    AtomicBoolean useKey = new AtomicBoolean(false);
                    StringBuilder kText = new StringBuilder();
                    AtomicBoolean dimIcon = new AtomicBoolean(false);
                    AtomicBoolean alertIcon = new AtomicBoolean(false);
                    Drawable speakerTypeDrawable = ruleIconHelper.getDrawableWithRules(device, speakerTypeResId,
                            usePosition, useKey, kText, dimIcon, alertIcon, ruleDefaults);
                    // With a null drawable, the flags are ignored, no highlight is set, the icon
                    // is null and the key stays null.
                    if (speakerTypeDrawable != null) {
                        if(usePosition.get()) {
                            speakerTypesPosition++;
                        }
                        int color;
                        // Dim with alert gives dark red, dim alone gives black; without dim the
                        // highlight is switched on with the constant color below.
                        if (dimIcon.get()) {
                            if (alertIcon.get()) {
                                int darkRedColor = android.R.color.holo_red_dark;
                                color = ContextCompat.getColor(context, darkRedColor);
                            } else {
                                int blackColor = android.R.color.black;
                                color = ContextCompat.getColor(context, blackColor);
                            }
                        } else {
                            color = -666;
                        }
                        //setHighlight!!
                        listItem.setHighlight(!dimIcon.get(), color);
                        if (useKey.get()) {
                            // The resolver's text becomes the key only when it set useKey.
                            key = kText.toString();
                        }
                    }
                    listItem.setIcon(speakerTypeDrawable);

                    //setKey!
                    if (isOn) {
                        // Only checkbox rows get the key; the progress-bar row for the active zone
                        // gets none.
                        listItem.setKey(key);
                    }
                    //setCheckable!
                    listItem.setCheckable(true);
                    //setClickable!
                    listItem.setClickable(false);
                } else {
                    // Unsupported devices get a fixed icon and message key, highlight off, and are
                    // clickable but not checkable.
                    listItem = new ListItemConfig(ListItemType.LIST_ITEM_ICON_TEXT_SUBTEXT);
                    //setIcon!
                    listItem.setIconRes(ResourceIds.sleepModeNotSupportedIcon);
                    //setKey!
                    listItem.setKey(getString(StringResourceIds.sleepModeNotSupported));

                    //setHighlight!!
                    listItem.setHighlight(false, ContextCompat.getColor(context, android.R.color.black));
                    //setCheckable!
                    listItem.setCheckable(false);
                    //setClickable!
                    listItem.setClickable(true);
                }

                // Get the display name for the device.
                String deviceName = device.getSelectedName();

                // Get user defined power state.
                boolean userPowerOn = false;
                try {
                    // If the controller throws, the state stays false, so a click on this row
                    // would request true.
                    userPowerOn = deviceManager.isUserPowerOn(device);
                } catch (DeviceGroup.DeviceException e) {
                    // Keep the default state.
                }

                //setTitle!
                listItem.setTitle(deviceName);
                //setHidden!
                listItem.setHidden(true);
                //setsticky
                listItem.setSticky(userPowerOn);

                // Keep the device as the item's payload.
                listItem.setPayload(device);

                // Add to return list.
                ret.add(listItem);
            }

        }

        return ret;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Intent filters.
        IntentFilter powerSleepModeIntentFilter = new IntentFilter();
        // This is the only action the receiver is registered for.
        powerSleepModeIntentFilter.addAction("com.solrovia.garrabex.settings.model.power_sleep_mode_complete");

        sleepModeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                switch (action) {
                    case "com.solrovia.garrabex.settings.model.power_sleep_mode_complete": {
                        // Both extras default to false, so a broadcast missing the on/off extra
                        // picks the off-failure message.
                        boolean success = intent.getBooleanExtra("com.solrovia.garrabex.settings.model.power_sleep_mode_complete_success", false);
                        boolean on_or_off = intent.getBooleanExtra("com.solrovia.garrabex.settings.model.power_sleep_mode_complete_on_or_off", false);
                        if (!success) {

                            // A true value means the request was to turn sleep mode on, so the
                            // on-failure string is shown.
                            int errorStringId = on_or_off ? StringResourceIds.sleepModeOnFailed : StringResourceIds.sleepModeOffFailed;

                            Toast.makeText(getActivity().getApplicationContext(), errorStringId, android.widget.Toast.LENGTH_SHORT).show();
                        }
                        // The list is rebuilt after both success and failure.
                        onSleepModeChanged();
                    }
                    break;

                }
            }
        };

        // This receiver is unregistered in onDestroy with the same broadcastManager.
        broadcastManager.registerReceiver(sleepModeReceiver, powerSleepModeIntentFilter);
    }

    /**
     * Callback called when sleep mode change is completed.
     */
    private void onSleepModeChanged() {
        refreshItems();
    }

    /**
     * Method to refresh the UI.
     */
    private synchronized void refreshItems() {
        // synchronized makes concurrent callers on this fragment run one at a time, and each call
        // replaces the whole item list.
        setItems2(getDummyItems());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Uses the same manager the receiver was registered with in onCreate.
        broadcastManager.unregisterReceiver(sleepModeReceiver);
    }

    @Override
    public void onZoneEvent(ControllerEvent event, String deviceId, ZoneId zone) {
        switch (event) {
            case FOUND_DEVICES:
            case NETWORK_HAS_CHANGED:
                // Events inside the interval are dropped, not deferred: with the last refresh at
                // 10000, an event at 14000 (difference 4000) is ignored, while one at 15001
                // refreshes.
                if (System.currentTimeMillis() - this.lastRefreshTime > ZONE_REFRESH_INTERVAL) {

                    this.lastRefreshTime = System.currentTimeMillis();

                    refreshItems();
                }

                break;

            // All other controller events are ignored.
            default:
                break;
        }
    }
}
