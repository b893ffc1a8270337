/*
 * Builds the list from the controller's zone-0 devices, sorted alphabetically. Each qualifying
 * device becomes an item with a subtitle drawn from its registered, enabled and linked state, an
 * icon from the status resolver, and a payload pairing the device with a TargetType. Found-device
 * and network-change events rebuild the list, but at most once per five seconds after the previous
 * rebuild. Colored items take successive slots from the resolver's speaker-type list, and each
 * colored stereo pair in the first section keeps its slot by list index so a tap can forward it.
 * onAttach must run first, because it sets the controller and broadcast manager that every later
 * step uses.
 */
package alexa;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;

import app.ui.DummyWidgetFragment;
import app.ui.ListItemConfig;
import app.ui.ListItemType;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.AttrIds;
import com.solrovia.garrabex.ColorIds;
import com.solrovia.garrabex.DrawableIds;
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
import com.solrovia.garrabex.speaker.SpeakerStatusResolver.ListItemRule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Lists the zone-0 devices in two sections: first the devices with a pairing flag under a devices
 * header, then the auto-connect devices without one under an auxiliary header. Tapping a device
 * opens its Alexa screen. Zone events are received from onStart until onStop.
 */
public class AlexaFragment extends DummyWidgetFragment implements ZoneEventListener {

    /**
     * The device controller used to fetch data.
     */
    private GarraBexController deviceController;
    /**
     * Resolves the status icons shown for the devices.
     */
    private SpeakerStatusResolver listAdapter;
    /**
     * Store the last time the list of devices has been updated. This is
     * used to avoid refreshing the list too often.
     */
    private long lastRefreshTime;

    /**
     * The local broadcast manager used to send navigation intents.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Which settings screen a list item leads to.
     */
    private enum TargetType { ALEXA, ALEXA_3PDA }
    /**
     * Color index of each colored item, keyed by the order in which
     * colored items were added to the list.
     */
    private SparseIntArray colorIndexes;
    /**
     * Color index of each colored item, keyed by its position in the list.
     */
    private SparseIntArray itemColorIndexes;

    /**
     * Fixed table of rule-to-boolean entries, handed unchanged to the resolver for every item;
     * what each boolean does is up to the resolver. The raw Map type means entries are not
     * type-checked at compile time.
     */
    private static final Map ruleFlags;
    static {
        ruleFlags = new HashMap();
        ruleFlags.put(ListItemRule.LIST_ITEM_AUX_SOLROVIA_RECEIVER_RULE, false);
        ruleFlags.put(ListItemRule.LIST_ITEM_AUX_SOLROVIA_SPEAKER_RULE, true);
        ruleFlags.put(ListItemRule.LIST_ITEM_MCU_UPDATE_RULE, false);
        ruleFlags.put(ListItemRule.LIST_ITEM_CAPRICA_OPTIONAL_UPDATE_RULE, false);
        ruleFlags.put(ListItemRule.LIST_ITEM_CAPRICA_MANDATORY_UPDATE_RULE, true);
        ruleFlags.put(ListItemRule.LIST_ITEM_CAPRICA_NO_LONGER_SUPPORTED_RULE, false);
        ruleFlags.put(ListItemRule.LIST_ITEM_SPOTIFY_RULE, false);
        ruleFlags.put(ListItemRule.LIST_ITEM_BLUETOOTH_RULE, false);
        ruleFlags.put(ListItemRule.LIST_ITEM_PAIRED_RULE, false);
        ruleFlags.put(ListItemRule.LIST_ITEM_LINKED_RULE, false);
        ruleFlags.put(ListItemRule.LIST_ITEM_LINE_IN_RULE, false);
        ruleFlags.put(ListItemRule.LIST_ITEM_REAR_CHANNEL_RULE, true);
        ruleFlags.put(ListItemRule.LIST_ITEM_TV_MULTIROOM_RULE, true);
        ruleFlags.put(ListItemRule.LIST_ITEM_IN_UPDATE_RULE, false);
        ruleFlags.put(ListItemRule.LIST_ITEM_EXTERNAL_SOURCE_RULE, false);
        ruleFlags.put(ListItemRule.LIST_ITEM_NAME_BASED_RULE, true);
        ruleFlags.put(ListItemRule.LIST_ITEM_STEREO_RULE, true);
        ruleFlags.put(ListItemRule.LIST_ITEM_STEREO_MISSING_SPEAKER_RULE, true);
        ruleFlags.put(ListItemRule.LIST_ITEM_DEFAULT_RULE, true);
    }

    /**
     * Gives the addresses of the group's two names joined by " / ", in name order. Names [a, b]
     * give address(a) + " / " + address(b). Any group that is not a stereo pair with exactly two
     * names, or null, gives an empty string.
     */
    private String getStereoPairName(DeviceGroup device) {
        String stereoPairName = "";
        if(null != device
        && device.getMode() == DeviceGroup.GroupMode.STEREO_PAIRED_DEVICES
        && device.getAllNames().size() == 2) {
            stereoPairName += device.getAddressByName(device.getAllNames().get(0));
            stereoPairName += " / ";
            stereoPairName += device.getAddressByName(device.getAllNames().get(1));
        }
        return stereoPairName;
    }

    /**
     * Gets the item's icon from the resolver and applies what the resolver reports through the
     * mutable out-parameters. When the resolver asks for color, the chosen slot is recorded in
     * colorIndexes under the old counter value and the counter advances, so the next colored item
     * takes the next slot. Returns true when the resolver supplied text.
     */
    private boolean bindDeviceItem(final DeviceGroup device,
                                   final ListItemConfig item,
                                   final AtomicInteger colorIndex,
                                   final Context context) {
        final int colorIndexValue = colorIndex.get();
        // The counter wraps around the speaker-type list. With 4 entries and a counter of 6,
        // position is 2, so the third entry is used. An empty list would make this modulo throw
        // ArithmeticException.
        int position = colorIndexValue % SpeakerStatusResolver.speakerTypeIdsView.size();
        int speakerType = SpeakerStatusResolver.speakerTypeIdsView.get(position);

        // Out-parameters for getDrawableWithRules. The mutable wrappers let one call report
        // several results, which are read only after it returns.
        AtomicBoolean shouldUseColor = new AtomicBoolean(false);
        AtomicBoolean shouldUseText = new AtomicBoolean(false);
        StringBuilder stringText = new StringBuilder();
        AtomicBoolean shouldSetFlag = new AtomicBoolean(false);
        AtomicBoolean isWarningFlag = new AtomicBoolean(false);

        final Drawable iconDrawable = listAdapter.getDrawableWithRules(device,
                speakerType, shouldUseColor, shouldUseText, stringText,
                shouldSetFlag, isWarningFlag, ruleFlags);
        boolean hasText = false;
        // With no icon, none of the out-values are applied and the counter does not move, but the
        // icon is still set to null below.
        if(null != iconDrawable) {
            if(shouldUseColor.get()) {
                // Keyed by the counter before the increment, which is the snapshot the caller in
                // getDummyItems compares against.
                colorIndexes.put(colorIndex.get(), position);
                colorIndex.incrementAndGet();
            }
            // Keeps this initial value unless the resolver asked for a flag.
            int flagColor = -666;
            if(shouldSetFlag.get()) {
                // Warning flags use the system dark red; other flags use black.
                if(isWarningFlag.get()) {
                    flagColor = ContextCompat.getColor(context,
                            android.R.color.holo_red_dark);
                } else {
                    flagColor = ContextCompat.getColor(context,
                            android.R.color.black);
                }
            }
            item.setHighlight(!shouldSetFlag.get(), flagColor);

            // Resolver text replaces the subtitle the caller set just before this call.
            if(shouldUseText.get()) {
                item.setKey(stringText.toString());
                hasText = true;
            }
        }
        item.setIcon(iconDrawable);
        return hasText;
    }

    /**
     * Replaces the current list of devices by a an up to date one.
     */
    private void refreshDevices() {
        // Stamped before the rebuild so onZoneEvent can measure its five-second window from here.
        lastRefreshTime = System.currentTimeMillis();
        // Rebuilds the whole list; getDummyItems also starts both color maps afresh.
        setItems2(getDummyItems());
    }

    @Override
    protected View getEmptyView2(final LayoutInflater inflater) {
        // Inflated without a parent, so the layout root's XML layout params are not applied. The
        // root must be a TextView for the cast below.
        final View emptyView = inflater.inflate(ResourceIdsSetOne.layoutEmptyView,
                null, false);
        final TextView emptyText = (TextView) emptyView;
        emptyText.setText(StringResourceIds.stringEmptyMessage);
        return emptyView;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Pairs with addListener in onStart, so zone events arrive only between start and stop.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Remove ourselves as listeners
        deviceController.removeListener(this);
    }

    @Override
    protected Drawable getNavigationIcon() {
        // Fetch the navigation icon.
        Drawable drawable = ApplicationSingleton.combineResources(getResources(),
                ApplicationSingleton.resolveThemeResourceId(getThemedContext(),
                        AttrIds.selectableItemBackgroundBorderless), DrawableIds.blueCircleWithArrowLeft);
        // Make the drawable mutable.
        drawable = drawable.mutate();
        // mutate before wrapping lets the tint change only this instance, not other drawables
        // loaded from the same resources.
        drawable = androidx.core.graphics.drawable.DrawableCompat.wrap(drawable);
        androidx.core.graphics.drawable.DrawableCompat.setTint(drawable, ContextCompat.getColor(
                getThemedContext(), ColorIds.navigationIconTint));

        return drawable;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The rebuild happens before registering, and since it sets lastRefreshTime, events in the
        // first five seconds after start are ignored.
        refreshDevices();
        deviceController.addListener(this);
    }

    @Override
    protected int getLayoutId2() {
        return ResourceIdsSetOne.layoutMainList;
    }

    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

    /**
     * Chooses the screen to open from the tapped item's payload. A null payload, or one with a
     * null device or type, leaves the tap without effect.
     */
    @Override
    protected void onListItemClick(AdapterView l, View v, int position,
                                   long id, ListItemConfig item) {
        final DeviceGroup device;
        final TargetType type;

        // Unchecked cast; getDummyItems only ever stores Pair<DeviceGroup, TargetType> payloads.
        Pair<DeviceGroup, TargetType> itemPayload =
                ( Pair<DeviceGroup, TargetType> ) item.getPayload();
        if ( null != itemPayload ) {
            device = itemPayload.first;
            type = itemPayload.second;
        } else {
            device = null;
            type = null;
        }

        // Open corresponding Settings Fragment when a device is tapped
        if ( null != device && null != type ) {
            // Devices that need an update only get a short toast, and no screen opens.
            if (ApplicationSingleton.needsUpdate(device)) {
                Toast toast = Toast.makeText(getActivity()
                                .getApplicationContext(),
                        StringResourceIds.stringUpdateRequired, Toast.LENGTH_SHORT);
                toast.show();
                return;
            }

            if ( type == TargetType.ALEXA ) {

                // A stereo pair with exactly two names goes to the stereo screen together with the
                // color slot recorded for this list position. SparseIntArray.get returns 0 for a
                // position that was never recorded.
                if (device.getMode() == DeviceGroup.GroupMode.STEREO_PAIRED_DEVICES
                        && device.getAllNames().size() == 2) {
                    final Intent intent = new Intent();
                    intent.setAction("com.solrovia.garrabex.alexa.connectedspeaker.ui.alexa_connected_speaker_stereo_setting_fragment");
                    intent.putExtra("com.solrovia.garrabex.alexa.extra.garrabex_device_serializable_arg", device);
                    intent.putExtra("com.solrovia.garrabex.alexa.extra.garrabex_device_color_index_arg",
                            itemColorIndexes.get(position));
                    broadcastManager.sendBroadcast(intent);
                } else {
                    final Intent intent = new Intent();
                    intent.setAction("com.solrovia.garrabex.alexa.ui.alexa_settings_fragment");
                    intent.putExtra("com.solrovia.garrabex.alexa.extra.garrabex_device_serializable_arg", device);
                    broadcastManager.sendBroadcast(intent);
                }

            } else if ( type == TargetType.ALEXA_3PDA ) {

                // Enabled devices, linked or not, open the regular settings screen; disabled ones
                // open the splash screen. If either controller query throws, nothing is broadcast.
                try {
                    boolean alexaEnabled = deviceController.isAlexaEnabled(device);
                    boolean alexaLinked = deviceController.isAlexaLinked(device);

                    if (alexaEnabled && alexaLinked) {
                        final Intent intent = new Intent();
                        intent.setAction("com.solrovia.garrabex.alexa.ui.alexa_settings_fragment");
                        intent.putExtra("com.solrovia.garrabex.alexa.extra.garrabex_device_serializable_arg", device);
                        broadcastManager.sendBroadcast(intent);
                    } else if (alexaEnabled) {
                        final Intent intent = new Intent();
                        intent.setAction("com.solrovia.garrabex.alexa.ui.alexa_settings_fragment");
                        intent.putExtra("com.solrovia.garrabex.alexa.extra.garrabex_device_serializable_arg", device);
                        broadcastManager.sendBroadcast(intent);
                    } else {
                        final Intent intent = new Intent();
                        intent.setAction("com.solrovia.garrabex.alexa.connectedspeaker.ui.alexa_connected_speaker_splash_screen_fragment");
                        intent.putExtra("com.solrovia.garrabex.alexa.extra.garrabex_device_serializable_arg", device);
                        broadcastManager.sendBroadcast(intent);
                    }

                } catch (final DeviceGroup.ControllerException e) {
                    // Unhandled.
                }
            }
        }
    }

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.themeDefault;
    }

    @Override
    protected String getDataKey() {
        return "AlexaFragment";
    }

    @Override
    protected View createContentView(final Context context, final ViewGroup container,
                                     final Bundle savedInstanceState) {
        // Recreated with each content view. It must exist before getDummyItems reaches
        // bindDeviceItem, which dereferences it.
        listAdapter = new SpeakerStatusResolver(context);
        return super.createContentView(context, container, savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Both fields are set on attach; onStart, onStop and the click handler all use them.
        deviceController = GarraBexController.getInstance();
        broadcastManager = LocalBroadcastManager.getInstance(context);
    }

    @Override
    protected CharSequence getSubtitle() {
        final Context context = getThemedContext();
        return context.getResources().getString(StringResourceIds.stringSubtitleAlexa);
    }

    /**
     * Makes two passes over the same sorted list. The first adds devices with a pairing flag under
     * the devices header; the second adds auto-connect devices without one under the auxiliary
     * header. Each header is added just before the first qualifying device of its section. If that
     * device's controller query then throws, the device is skipped but the header stays. A null
     * device list gives an empty list.
     */
    @Override protected List<ListItemConfig> getDummyItems() {
        final List<ListItemConfig> items = new ArrayList<ListItemConfig>();

        final List<DeviceGroup> zoneDevices =
                deviceController.getSortedDevices(ZoneId.ZONE_0,
                        SortOrder.ALPHABETICAL);

        // Fresh maps per build, so slots from a previous list cannot leak into lookups by
        // position.
        colorIndexes = new SparseIntArray();
        itemColorIndexes = new SparseIntArray();
        if ( null != zoneDevices ) {
            boolean addedGARRABEX = false;
            boolean addedAuxiliary = false;
            // One counter spans both passes, so color slots continue from the first section into
            // the second.
            final AtomicInteger colorIndex = new AtomicInteger(0);
            final Context context = getThemedContext();

            //
            // First: List the devices that have a pairing flag.
            //
            for ( final DeviceGroup device : zoneDevices ) {
                final DeviceGroup.GroupMode garraBexDeviceMode = device.getMode();

                // Stereo-pair test: the mode plus exactly two names; every other group takes the
                // standard branch.
                if (garraBexDeviceMode == DeviceGroup.GroupMode.STEREO_PAIRED_DEVICES
                        && device.getAllNames().size() == 2) {
                    // PAIRED DEVICES
                    if (device.hasAnyPairingFlag()) {
                        if ( !addedGARRABEX ) {
                            final ListItemConfig textHeader =
                                    new ListItemConfig(ListItemType.LIST_ITEM_HEADER_UNDERLINE);
                            textHeader.setCheckable(false);
                            textHeader.setTitle(getString(StringResourceIds
                                    .stringSectionDevices)
                                    .toUpperCase(Locale.getDefault()));

                            items.add(textHeader);
                            addedGARRABEX = true;
                        }

                        try {
                            boolean alexaEnabled = deviceController.isAlexaEnabled(device);
                            boolean alexaLinked = deviceController.isAlexaLinked(device);

                            final ListItemConfig item = new ListItemConfig(ListItemType.SETTINGS_LIST_ITEM_ICON_TEXT_SUBTEXT);
                            item.setTitle(device.getSelectedName());
                            item.setHidden(true);

                            // Without an auto-connect device, the subtitle is the pair's address
                            // string. With one, the subtitle is on or off status, except when
                            // enabled and linked, where it stays null.
                            String explanation = null;
                            if ( !device.hasAutoConnectDevice() ) {
                                explanation = getStereoPairName( device );
                            } else if ( !alexaEnabled || !alexaLinked ) {
                                if ( alexaEnabled ) {
                                    explanation = getString(StringResourceIds.stringStatusAlexaOn);
                                } else {
                                    explanation = getString(StringResourceIds.stringStatusAlexaOff);
                                }
                            }

                            item.setKey(explanation);
                            // Counter snapshot. If bindDeviceItem advances the counter, this item
                            // was colored, and its slot (stored under colorKey) is copied to
                            // itemColorIndexes under this item's list index, which is items.size()
                            // before the add. Example: counter 3 with a header and two items
                            // already added copies colorIndexes.get(3) under key 3.
                            final int colorKey = colorIndex.get();
                            bindDeviceItem(device, item, colorIndex, context);
                            if (colorIndex.get() != colorKey) {
                                itemColorIndexes.put(items.size(), colorIndexes.get(colorKey));
                            }

                            item.setPayload(Pair.create(device,
                                    TargetType.ALEXA));
                            items.add(item);
                        } catch (DeviceGroup.ControllerException e) {
                            // Skip this device.

                        }
                    }
                } else {
                    // STANDARD DEVICES
                    if ( device.hasAnyPairingFlag() ) {
                        if ( !addedGARRABEX ) {
                            final ListItemConfig textHeader =
                                    new ListItemConfig(ListItemType.LIST_ITEM_HEADER_UNDERLINE);
                            textHeader.setCheckable(false);
                            textHeader.setTitle(getString(StringResourceIds
                                    .stringSectionDevices)
                                    .toUpperCase(Locale.getDefault()));

                            items.add(textHeader);
                            addedGARRABEX = true;
                        }

                        try {
                            boolean registered = deviceController.isAlexaRegistered(device);
                            boolean alexaEnabled = deviceController.isAlexaEnabled(device);
                            boolean alexaLinked = deviceController.isAlexaLinked(device);
                            final ListItemConfig item = new ListItemConfig(ListItemType.SETTINGS_LIST_ITEM_ICON_TEXT_SUBTEXT);
                            item.setTitle(device.getSelectedName());
                            item.setHidden(true);

                            // Without auto-connect, the subtitle is "unavailable" when
                            // unregistered, else null. With auto-connect and all three true, it is
                            // null. Otherwise the mapping is: registered and enabled gives on;
                            // registered only gives only-Alexa; unregistered but enabled and
                            // linked gives Alexa-and-other; unregistered and only enabled gives
                            // other-only; the rest give none.
                            String explanation = null;
                            if ( !device.hasAutoConnectDevice() ) {
                                if ( !registered ) {
                                    explanation = getString(StringResourceIds.stringStatusAlexaUnavailable);
                                }
                            } else if ( !registered || !alexaEnabled || !alexaLinked ) {
                                if (registered && alexaEnabled) {
                                    explanation = getString(StringResourceIds.stringStatusAlexaOn);
                                } else if (registered) {
                                    explanation = getString(StringResourceIds.stringStatusOnlyAlexa);
                                } else {
                                    if (alexaEnabled && alexaLinked) {
                                        explanation = getString(StringResourceIds.stringStatusAlexaAndOther);
                                    } else if (alexaEnabled) {
                                        explanation = getString(StringResourceIds.stringStatusOtherOnly);
                                    } else {
                                        explanation = getString(StringResourceIds.stringStatusNone);
                                    }
                                }

                            }

                            item.setKey(explanation);
                            // No slot is copied to itemColorIndexes here; the settings screen
                            // these items open takes no color index.
                            bindDeviceItem(device, item, colorIndex, context);

                            item.setPayload(Pair.create(device,
                                    TargetType.ALEXA));
                            items.add(item);
                        } catch (DeviceGroup.ControllerException e) {
                            // Skip this device.

                        }
                    }
                }
            }

            //
            // Second: List the auto-connect devices without a pairing flag.
            //
            for (final DeviceGroup device : zoneDevices ) {
                final DeviceGroup.GroupMode garraBexDeviceMode = device.getMode();

                if (garraBexDeviceMode == DeviceGroup.GroupMode.STEREO_PAIRED_DEVICES
                        && device.getAllNames().size() == 2) {
                    // PAIRED DEVICES
                    if (device.hasAutoConnectDevice() && !device.isMemberPaired(0) && !device.isMemberPaired(1)) {
                        if (!addedAuxiliary) {
                            // Auxiliary header
                            final ListItemConfig textHeader =
                                    new ListItemConfig(ListItemType.LIST_ITEM_HEADER_UNDERLINE);
                            textHeader.setCheckable(false);
                            textHeader.setTitle(
                                    getString(StringResourceIds.stringSectionAuxiliary)
                                            .toUpperCase(Locale.getDefault()));

                            items.add(textHeader);
                            addedAuxiliary = true;
                        }

                        try {
                            boolean alexaEnabled = deviceController.isAlexaEnabled(device);
                            boolean alexaLinked = deviceController.isAlexaLinked(device);

                            final ListItemConfig item = new ListItemConfig(ListItemType.SETTINGS_LIST_ITEM_ICON_TEXT_SUBTEXT);
                            item.setTitle(device.getSelectedName());
                            item.setHidden(true);

                            // Enabled-and-linked devices keep a null subtitle; the others show on
                            // or off status.
                            String explanation = null;
                            if ( alexaEnabled && alexaLinked ) {
                                item.setPayload(Pair.create(device,
                                        TargetType.ALEXA_3PDA));
                            } else {
                                if (alexaEnabled) {
                                    explanation = getString(StringResourceIds.stringStatusAlexaOn);
                                } else {
                                    explanation = getString(StringResourceIds.stringStatusAlexaOff);
                                }
                            }

                            item.setKey(explanation);
                            bindDeviceItem(device, item, colorIndex, context);

                            // Every item in this pass ends with an ALEXA_3PDA payload, whatever
                            // branch ran above.
                            item.setPayload(Pair.create(device,
                                    TargetType.ALEXA_3PDA));
                            items.add(item);
                        } catch (DeviceGroup.ControllerException e) {
                            // Skip this device.

                        }
                    }
                } else {
                    // STANDARD DEVICES
                    if (device.hasAutoConnectDevice() && !device.hasAnyPairingFlag()) {
                        if (!addedAuxiliary) {
                            // Auxiliary header
                            final ListItemConfig textHeader =
                                    new ListItemConfig(ListItemType.LIST_ITEM_HEADER_UNDERLINE);
                            textHeader.setCheckable(false);
                            textHeader.setTitle(
                                    getString(StringResourceIds.stringSectionAuxiliary)
                                            .toUpperCase(Locale.getDefault()));

                            items.add(textHeader);
                            addedAuxiliary = true;
                        }
                        try {
                            boolean alexaEnabled = deviceController.isAlexaEnabled(device);
                            boolean alexaLinked = deviceController.isAlexaLinked(device);

                            final ListItemConfig item = new ListItemConfig(ListItemType.SETTINGS_LIST_ITEM_ICON_TEXT_SUBTEXT);
                            item.setTitle(device.getSelectedName());
                            item.setHidden(true);

                            String explanation = null;
                            if ( alexaEnabled && alexaLinked ) {
                                item.setPayload(Pair.create(device,
                                        TargetType.ALEXA_3PDA));
                            } else {
                                if (alexaEnabled) {
                                    explanation = getString(StringResourceIds.stringStatusAlexaOn);
                                } else {
                                    explanation = getString(StringResourceIds.stringStatusAlexaOff);
                                }
                            }

                            item.setKey(explanation);
                            bindDeviceItem(device, item, colorIndex, context);

                            item.setPayload(Pair.create(device,
                                    TargetType.ALEXA_3PDA));
                            items.add(item);
                        } catch (DeviceGroup.ControllerException e) {
                            // Skip this device.

                        }
                    }
                }
            }
        }
        return items;
    }

    @Override
    public void onZoneEvent(ControllerEvent eventType, String status, ZoneId zone) {
        switch (eventType) {
            case FOUND_DEVICES:
            case NETWORK_HAS_CHANGED:
                // Throttle refreshDevices calls
                if(System.currentTimeMillis() - lastRefreshTime > 5000){
                    refreshDevices();
                }
                break;
            default:
                break;
        }
    }
}
