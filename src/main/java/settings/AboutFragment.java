package settings;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.BrandConstants;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.ResourceIdsSetTwo;
import com.solrovia.garrabex.StringIds;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.ZoneCommand;
import com.solrovia.garrabex.sdk.controller.ChannelInfo;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.DeviceRole;
import com.solrovia.garrabex.sdk.controller.SortOrder;
import com.solrovia.garrabex.sdk.controller.NetworkType;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.SpeakerLayout;
import com.solrovia.garrabex.sdk.controller.ZoneId;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import app.ui.BaseStaticListFragment;
import app.ui.ListItemConfig;
import app.ui.ListItemType;

/**
 * Fills the hooks of BaseStaticListFragment: getDummyItems supplies the rows, onListItemClick
 * handles taps on them, and the remaining overrides give the theme, layout, icon, title and
 * options menu.
 */
public class AboutFragment extends BaseStaticListFragment {
    /**
     * Set in onAttach. getDummyItems and addDeviceItems query it for the controller ID, the zone's
     * devices, channel maps, firmware versions and hardware IDs.
     */
    private GarraBexController controller;

    /**
     * A local broadcast manager for the attached context. onListItemClick sends its navigation
     * intents through it, so they reach only receivers registered inside this app process.
     */
    private LocalBroadcastManager navigator;

    /**
     * Shown after the version title in the first row. It holds "???" until the package lookup
     * succeeds. A null versionName would appear as "null" through string concatenation.
     */
    private String appVersion;

    /**
     * True when the package's ApplicationInfo has the debuggable bit. It stays false if that
     * lookup throws. When true, it selects row types that have a fourth subtext with partner,
     * product and module details.
     */
    private boolean debuggable;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        controller = GarraBexController.getInstance();
        navigator = LocalBroadcastManager.getInstance(context);

        Context fragmentContext = getContext();
        PackageManager packageManager = fragmentContext.getPackageManager();
        String name = fragmentContext.getPackageName();
        try {
            // ANDing the flags with FLAG_DEBUGGABLE gives a nonzero value only when that bit is
            // set.
            debuggable = (packageManager.getApplicationInfo(name, 0).flags &= ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception e) {
            new StringBuilder().append("Error: ").append(e);
        }

        // This placeholder stays if getPackageInfo throws NameNotFoundException.
        appVersion = "???";

        try {
            PackageInfo pInfo = packageManager.getPackageInfo(name, 0);
            appVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            new StringBuilder().append("NameNotFoundException: ").append(e);
        }

        // Reads the bundled text asset line by line until readLine returns null. An IOException,
        // such as a missing asset, is caught with no action, so attach still completes.
        try {
            AssetManager assetManager = fragmentContext.getApplicationContext().getAssets();
            InputStream inputStream = assetManager.open("GARRABEX_VERSION.txt");

            // The asset bytes are decoded as UTF-8 whatever the device's default charset.
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));

            String line = reader.readLine();
            while (line != null) {
                new StringBuilder().append("get GarraBex Version: ").append(line);
                line = reader.readLine();
            }

            reader.close();
            inputStream.close();
        } catch (IOException e) {
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The refresh action calls getDummyItems again, so the rows show the devices and versions
        // the controller reports at this moment. It then shows a short toast. Other menu items go
        // to the base class.
        if (item.getItemId() == ViewIds.refreshMenuItem) {
            Context context = getContext();
            setItems2(getDummyItems());
            Toast.makeText(context.getApplicationContext(), StringResourceIds.refreshedMessage, Toast.LENGTH_SHORT).show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.aboutFragmentTheme;
    }

    @Override
    protected int getLayoutId2() {
        return ResourceIdsSetOne.fragmentLayout;
    }

    @Override
    protected Drawable getNavigationIcon() {
        // mutate() gives this drawable its own state, so the tint below does not change other
        // users of the same icon resource.
        Drawable menuDrawable = ApplicationSingleton.combineResources(getResources(),
                ApplicationSingleton.resolveThemeResourceId(getThemedContext(), ZoneCommand.navigationIconAttr),
                ResourceIds.navigationIcon).mutate();
        // Wrapping lets DrawableCompat apply the tint on all API levels.
        Drawable receiverDrawable = DrawableCompat.wrap(menuDrawable);
        DrawableCompat.setTint(receiverDrawable,
                ContextCompat.getColor(getThemedContext(), StringIds.navigationIconTint));

        return receiverDrawable;
    }

    @Override
    protected String getDataKey() {
        // A fixed key string that the base class reads for this screen's data.
        return "AboutFragment";
    }

    @Override
    protected void onListItemClick(AdapterView adapterView, View v, int position, long id, ListItemConfig itemData) {
        // The payload must be a non-null Integer, or the cast and unboxing throw. Payloads 2, 3
        // and 4 match the licenses, privacy and terms rows built in getDummyItems. Payload 1 rows
        // ignore clicks.
        final int PAYLOAD_ =
            (Integer) itemData.getPayload();

        // Any payload other than 2, 3 or 4 falls through the switch and does nothing. Each intent
        // carries only an action and no extras, so a receiver must match that exact action string.
        switch (PAYLOAD_) {

            case 2:
                Intent licensesIntent = new Intent();
                licensesIntent.setAction("com.solrovia.garrabex.settings.licenses_fragment");
                // LocalBroadcastManager delivers asynchronously, so this method returns before the
                // target screen opens.
                navigator.sendBroadcast(licensesIntent);

                break;

            case 3:
                Intent privacyIntent= new Intent();
                privacyIntent.setAction("com.solrovia.garrabex.settings.privacy_policy");
                navigator.sendBroadcast(privacyIntent);

                break;

            case 4:
                Intent termsIntent = new Intent();
                termsIntent.setAction("com.solrovia.garrabex.settings.terms_and_conditions");
                navigator.sendBroadcast(termsIntent);

                break;
        }

    }

    @Override
    protected CharSequence getSubtitle() {
        return getResources().getString(StringResourceIds.aboutTitle);
    }

    @Override
    protected int getTitleColor() {
        return StringIds.titleColor;
    }

    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

    @Override
    protected View createContentView(Context context, ViewGroup rootView, Bundle savedInstanceState) {
        // Builds the base view first, because getListView and findViewById below need it to exist.
        View contentView = super.createContentView(context, rootView, savedInstanceState);

        ListView listView = getListView();
        listView.setDivider(null);

        LayoutInflater layoutInflater = getLayoutInflater();
        View headerView = layoutInflater.inflate(ResourceIdsSetOne.headerLayout, null);
        // Passing false for isSelectable keeps the header from reacting to taps. Clicks are
        // resolved by payload, not position, so the extra header row does not shift the link
        // handling.
        listView.addHeaderView(headerView, null, false);

        // The header version text comes from string resources, not from appVersion. The header and
        // the first row can therefore show different values.
        TextView versionTextView = contentView.findViewById(ViewIds.versionTextView);
        String format = getResources().getString(StringResourceIds.versionFormat);
        String versionName = getResources().getString(StringResourceIds.versionName);
        versionTextView.setText(String.format(format, versionName));

        return contentView;
    }

    @Override
    protected List getDummyItems() {
        // Rows are added in a fixed order: version row (payload 1), device rows, privacy (3),
        // terms (4), licenses (2). The screen order does not follow the payload numbers.
        ArrayList list = new ArrayList<>();
        ListItemConfig versionItem = new ListItemConfig(ListItemType.SETTINGS_LIST_ITEM_TEXT_SUBTEXT_SUBTEXT);
        versionItem.setTitle(getResources().getString(StringResourceIds.appVersionTitle) + ": " + appVersion);

        String partnerText;
        switch (BrandConstants.brand) {
            case DEFINITIVE:
                partnerText = String.format(getString(StringResourceIds.partnerFormat), getString(StringResourceIds.definitiveName));
                break;
            case POLK_OMNI:
                partnerText = String.format(getString(StringResourceIds.partnerFormat), getString(StringResourceIds.polkOmniName));
                break;
            default:
                partnerText = "";
                break;
        }

        versionItem.setKey(String.format(getResources().getString(StringResourceIds.copyrightFormat),
                String.valueOf(Calendar.getInstance().get(Calendar.YEAR))) + partnerText + " "
                + getResources().getString(StringResourceIds.rightsNotice) + ".");

        String controllerId = controller.getControllerId();
        // A null controller ID is shown as "???" rather than "null".
        String controllerIdText = controllerId == null ? "???" : controllerId;
        versionItem.setSecondSubtext(getResources().getString(StringResourceIds.idLabel) + ": " + controllerIdText);
        // Information rows are not checkable and carry payload 1. Only the three link rows below
        // are checkable and have payloads that trigger navigation.
        versionItem.setCheckable(false);
        versionItem.setPayload(1);
        list.add(versionItem);

        // Zone 0's devices, in the about-screen sort order, go between the version row and the
        // link rows.
        addDeviceItems(list, controller.getDevicesInZone(ZoneId.ZONE_0, SortOrder.ABOUT_SCREEN_SORTING));

        ListItemType textType = ListItemType.SETTINGS_LIST_ITEM_TEXT;

        ListItemConfig privacyItem = new ListItemConfig(textType);
        privacyItem.setTitle(getResources().getString(StringResourceIds.privacyTitle));
        privacyItem.setCheckable(true);
        privacyItem.setPayload(3);
        list.add(privacyItem);

        ListItemConfig termsItem = new ListItemConfig(textType);
        termsItem.setTitle(getResources().getString(StringResourceIds.termsTitle));
        termsItem.setCheckable(true);
        termsItem.setPayload(4);
        list.add(termsItem);

        ListItemConfig licensesItem = new ListItemConfig(textType);
        licensesItem.setTitle(getResources().getString(StringResourceIds.licensesTitle));
        licensesItem.setCheckable(true);
        licensesItem.setPayload(2);
        list.add(licensesItem);

        return list;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        new StringBuilder().append("onCreateOptionsMenu [").append(this).append("]");
        inflater.inflate(ResourceIdsSetTwo.aboutMenu, menu);
    }

    /**
     * Sorts ascending by speaker rank. For example, ranks 3 and 1 give 2, so the rank-1 channel
     * comes first.
     */
    private final Comparator byRemainingCount = new Comparator<ChannelInfo>() {
        @Override
        public int compare(ChannelInfo channelIdInfo, ChannelInfo channelIdInfo2) {
            return byRemaining(channelIdInfo, channelIdInfo2);
        }

        public int byRemaining(ChannelInfo channelIdInfo, ChannelInfo channelIdInfo2) {
            return channelIdInfo.getSpeakerRank() - channelIdInfo2.getSpeakerRank();
        }
    };

    /**
     * A null or empty device list adds nothing. Each labeled group gets its own header: the label
     * plus the group's selected name. Only the first unlabeled group gets a generic header, and i
     * records that it was added. Labeled groups leave i unchanged, so a later unlabeled group can
     * still get the generic header.
     */
    private void addDeviceItems(ArrayList list, List devices) {
        ListItemConfig item;
        List<String> names;
        if (!(devices == null || devices.size() <= 0)) {
            int i = 0;
            Iterator it = devices.iterator();

            while (it.hasNext()) {
                DeviceGroup device = (DeviceGroup) it.next();
                String text = "";
                if (hasGroupLabel(device)) {
                    text = groupLabel(device);
                    item = new ListItemConfig(ListItemType.LIST_ITEM_HEADER_UNDERLINE);
                    item.setTitle(text + device.getSelectedName());
                    item.setPayload(1);
                    item.setCheckable(false);
                    list.add(item);
                } else if (i == 0) {
                    // The generic header depends on the total number of groups, not on this group.
                    // One group gives the single-device text, and two or more give the
                    // multi-device text.
                    if (devices.size() == 1) {
                        text = getString(StringResourceIds.singleHeader);
                    } else if (devices.size() > 1) {
                        text = getString(StringResourceIds.multiHeader);
                    }

                    item = new ListItemConfig(ListItemType.LIST_ITEM_HEADER_UNDERLINE);
                    item.setTitle(text);
                    item.setPayload(1);
                    item.setCheckable(false);
                    list.add(item);
                    i = 1;
                }

                names = device.getAllNames();
                // Each name in the group becomes its own device row, whether the group is a single
                // device or a stereo pair.
                for (String name : names) {
                    if(debuggable) {
                        item = new ListItemConfig(ListItemType.SETTINGS_LIST_ITEM_TEXT_SUBTEXT_SUBTEXT_SUBTEXT_SUBTEXT);
                    } else {
                        item = new ListItemConfig(ListItemType.SETTINGS_LIST_ITEM_TEXT_SUBTEXT_SUBTEXT_SUBTEXT);
                    }
                    item.setCheckable(false);
                    item.setPayload(1);

                    DeviceRole role = device.getTypeByName(name);
                    // A speaker title is prefix, address and suffix, for example "Left: " +
                    // address when the group is a stereo pair. Any other role gets the address
                    // plus the bracketed other label.
                    if (DeviceRole.SPEAKER == role) {
                        item.setTitle(speakerPrefix(device, name) + device.getAddressByName(name) + speakerSuffix(device));
                    } else {
                        item.setTitle(device.getAddressByName(name) + " (" + getString(StringResourceIds.otherLabel) + ")");
                    }
                    String partner = device.getIpAddressByName(name);
                    // The controller's channel map for this name lets formatFirmwareVersion append
                    // an MCU version when the partner matches.
                    int[] channelMap = controller.getChannelMap(name);
                    String firmwareVersion = controller.getFirmwareVersion(name);
                    String label = device.getHardwareVersion();
                    // forceStdVersion is true here, so any existing "MCU" part of the firmware
                    // string is cut off before the channel-map version is appended. No product MCU
                    // string is passed.
                    text = formatFirmwareVersion(partner, channelMap, firmwareVersion, true, null, label);
                    String idLabel = getString(StringResourceIds.idLabel);

                    String hardwareId = controller.getHardwareId(name);
                    String modelLabel = getString(StringResourceIds.modelLabel);

                    // The name must be at least six characters long, or substring throws. A
                    // ten-character name, for example, shows its last four characters as the model
                    // text.
                    String idSuffix = name.substring(6);

                    // Adds ", " and the first friendly name, or nothing when that name is empty.
                    String friendlyNameSuffix = device.getFirstFriendlyName().length() == 0 ? "" : ", " + device.getFirstFriendlyName();
                    item.setSecondSubtext(text);
                    item.setThirdSubtext(String.format("%s: %s,   %s: %s",
                                    idLabel, hardwareId,
                                    modelLabel, idSuffix));

                    if(debuggable) {
                        item.setFourthSubtext(partnerProductModuleText(
                                partner,
                                device.getPortByName(name),
                                device.getModuleByName(name)));
                    }

                    if (device.getMode() == DeviceGroup.GroupMode.STEREO_PAIRED_DEVICES && names.size() == 1) {
                        // Only one half of the stereo pair is present: show a placeholder for the other half
                        ListItemConfig missingItemName = missingDeviceItem(device, name);
                        // When the present half is the right channel, the placeholder for the left
                        // half goes first, so the left channel always appears above the right.
                        boolean rightFirst = isStereoRightFirst(device, name);
                        // This key uses only the network label and friendly name. It skips the
                        // right-channel substitution that buildDeviceLabel makes.
                        item.setKey(String.format("%s%s", networkLabel(device, name), friendlyNameSuffix));

                        if (!rightFirst) {
                            list.add(item);
                            list.add(missingItemName);
                        } else {
                            list.add(missingItemName);
                            list.add(item);
                        }
                    } else {
                        item.setKey(buildDeviceLabel(device, name, friendlyNameSuffix));
                        list.add(item);
                    }

                    // For speaker layouts, a row is added for each unique channel device after the
                    // device row, ordered by ascending speaker rank. The channel whose ID equals
                    // the paired host ID is skipped.
                    if (device instanceof SpeakerLayout) {
                        SpeakerLayout speakerLayout = (SpeakerLayout) device;
                        List mainChannelId = speakerLayout.getMainDeviceNames();
                        List uniqueDevices = speakerLayout.getUniqueDevices();
                        Collections.sort(uniqueDevices, byRemainingCount);
                        Iterator listSpeaker = uniqueDevices.iterator();
                        while (listSpeaker.hasNext()) {
                            ChannelInfo channelInfo = (ChannelInfo) listSpeaker.next();
                            // isMain is true when this channel's ID is among the layout's main
                            // device names. buildSpeakerItem receives it as isMainSpeaker, which
                            // picks the missing-device row type and adds the missing suffix.
                            boolean isMain = mainChannelId.contains(channelInfo.getChannelId());
                            if (!channelInfo.getChannelId().equals(speakerLayout.getPairedHostId())) {
                                String prefix = channelPrefix(speakerLayout, channelInfo);
                                list.add(buildSpeakerItem(channelInfo, speakerLayout.getSelectedName(), prefix, isMain));
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * Returns the network label plus the friendly-name suffix. For the right channel of a stereo
     * pair it instead fills deviceNameFormat with the address of the group's first name. Both
     * halves then show the same first-device name.
     */
    private String buildDeviceLabel(DeviceGroup device, String name, String friendlyNameSuffix) {
        String networkLabel = networkLabel(device, name);
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(networkLabel);
        stringBuilder.append(friendlyNameSuffix);
        networkLabel = stringBuilder.toString();
        if (device.getMode() == DeviceGroup.GroupMode.STEREO_PAIRED_DEVICES) {
            switch (device.getChannelModeByName(name)) {
                case STEREO_RIGHT:
                    return String.format(getString(StringResourceIds.deviceNameFormat),
                            device.getAddressByName(device.getAllNames().get(0)));
                default:
                    return networkLabel;
            }
        }
        return networkLabel;
    }

    /**
     * True only for a stereo-paired group whose named device is the right channel. Any other mode
     * or channel gives false.
     */
    private boolean isStereoRightFirst(DeviceGroup stereo, String str) {
        if (stereo.getMode() == DeviceGroup.GroupMode.STEREO_PAIRED_DEVICES) {
            switch (stereo.getChannelModeByName(str)) {
                case STEREO_RIGHT:
                    return true;
                default:
                    break;
            }
        }
        return false;
    }

    /**
     * The title names the opposite channel of the present device: a present left channel gives
     * "right: missing", and a present right channel gives "left: missing". Other channel modes
     * leave the title unset. The key shows the model label and the other channel from
     * getOtherChannel.
     */
    private ListItemConfig missingDeviceItem(DeviceGroup device, String id) {
        ListItemConfig missingDeviceItem = new ListItemConfig(ListItemType.SETTINGS_LIST_ITEM_TEXT_SUBTEXT_FOR_MISSING_DEVICE);
        missingDeviceItem.setCheckable(false);
        missingDeviceItem.setPayload(1);
        StringBuilder stringBuilder;
        switch (device.getChannelModeByName(id)) {
            case STEREO_LEFT:
                String format = getString(StringResourceIds.rightLabel);
                stringBuilder = new StringBuilder();
                stringBuilder.append(getString(StringResourceIds.missingLabel));
                missingDeviceItem.setTitle(String.format("%s: %s", format, stringBuilder.toString()));
                break;
            case STEREO_RIGHT:
                String format2 = getString(StringResourceIds.leftLabel);
                stringBuilder = new StringBuilder();
                stringBuilder.append(getString(StringResourceIds.missingLabel));
                missingDeviceItem.setTitle(String.format("%s: %s", format2, stringBuilder.toString()));
                break;
            default:
                break;
        }
        missingDeviceItem.setKey(String.format("%s: %s", getString(StringResourceIds.modelLabel), device.getOtherChannel(id)));
        return missingDeviceItem;
    }

    /**
     * For a speaker layout, returns an empty string when it has no unique devices. When the setup
     * is unsupported or has no speaker note, it returns the channel prefix of the first unique
     * device. Otherwise it returns the master label. Other groups get a left or right prefix only
     * when stereo-paired, and an empty string otherwise.
     */
    private String speakerPrefix(DeviceGroup device, String str) {
        if (device instanceof SpeakerLayout) {
            SpeakerLayout speakerLayout = (SpeakerLayout) device;
            List uniqueDevices = speakerLayout.getUniqueDevices();
            if ((uniqueDevices == null) || (uniqueDevices.size() <= 0)) {
                return "";
            }
            if (!speakerLayout.isSupportedSetup() || !speakerLayout.hasSpeakerNote()) {
                return channelPrefix(speakerLayout, (ChannelInfo) ((SpeakerLayout) device).getUniqueDevices().get(0));
            }

            return String.format("%s: ", getString(StringResourceIds.masterLabel));
        } else if (device.getMode() != DeviceGroup.GroupMode.STEREO_PAIRED_DEVICES) {
            return "";
        } else {
            StringBuilder stringBuilder;
            switch (device.getChannelModeByName(str)) {
                case STEREO_LEFT:
                    stringBuilder = new StringBuilder();
                    stringBuilder.append(getString(StringResourceIds.leftLabel));
                    stringBuilder.append(": ");
                    return stringBuilder.toString();
                case STEREO_RIGHT:
                    stringBuilder = new StringBuilder();
                    stringBuilder.append(getString(StringResourceIds.rightLabel));
                    stringBuilder.append(": ");
                    return stringBuilder.toString();
                default:
                    return "";
            }
        }
    }

    /**
     * Returns a "label: " prefix. When the layout is set up and has a mode or speaker note, the
     * label comes from the speaker channel. Otherwise it comes from the channel role: left, right
     * or rear. A null role gives an empty string with no colon.
     */
    private String channelPrefix(SpeakerLayout speakerLayout, ChannelInfo channelIdInfo) {
        String leftLabel = getString(StringResourceIds.leftChannelLabel);
        String rightLabel = getString(StringResourceIds.rightChannelLabel);
        String rearLabel = getString(StringResourceIds.rearChannelLabel);
        List lowFrequencyIds = speakerLayout.getLowFrequencyIds();
        String sideLabel = "";
        boolean twoRearReceivers;
        String label = "";
        // Only the single-receiver, two-rear setup makes left and right roles show the rear label.
        if (speakerLayout.getSetupType() == SpeakerLayout.SetupType.SINGLE_RECEIVER_TWO_REAR_SETUP) {
            twoRearReceivers = true;
        } else {
            twoRearReceivers = false;
        }

        if (speakerLayout.getSetupType() != SpeakerLayout.SetupType.NOT_YET_SETUP && (speakerLayout.hasMode() || speakerLayout.hasSpeakerNote())) {
            switch (channelIdInfo.getSpeakerChannel()) {
                // Every soundbar channel variant maps to the front label.
                case SOUNDBAR_3CH:
                case SOUNDBAR_31CH:
                case SOUNDBAR_302CH:
                case SOUNDBAR_312CH:
                case SOUNDBAR_2CH:
                case SOUNDBAR_21CH:
                case SOUNDBAR_202CH:
                case SOUNDBAR_212CH:
                case SOUNDBAR_5CH:
                case SOUNDBAR_51CH:
                case SOUNDBAR_512CH:
                case SOUNDBAR_7CH:
                case SOUNDBAR_71CH:
                case SOUNDBAR_712CH:
                    label = getString(StringResourceIds.frontLabel);

                    break;
                // A LEFT channel is shown as left height by default, and as plain left only when
                // the layout is in three mode. RIGHT below follows the same rule.
                case LEFT:
                    sideLabel = getString(StringResourceIds.leftHeightLabel);
                    if (speakerLayout.isThreeMode()) {
                        sideLabel = getString(StringResourceIds.leftLabel);
                    }

                    label = sideLabel;

                    break;
                case RIGHT:
                    sideLabel = getString(StringResourceIds.rightHeightLabel);
                    if (speakerLayout.isThreeMode()) {
                        sideLabel = getString(StringResourceIds.rightLabel);
                    }

                    label = sideLabel;

                    break;
                case CENTER:
                    label = getString(StringResourceIds.centerLabel);

                    break;
                case LOW_FREQUENCY_EFFECTS:
                    // One low-frequency ID gives the single LFE label, and two or more give the
                    // pair label. lowFrequencyIds is read only in this case.
                    label = lowFrequencyIds.size() < 2 ? getString(StringResourceIds.lfeLabel) : getString(StringResourceIds.lfePairLabel);

                    break;
                case LOW_FREQUENCY_EFFECTS_2:
                    label = getString(StringResourceIds.lfe2Label);

                    break;
                case LEFT_HEIGHT:
                    label = getString(StringResourceIds.leftHeightLabel);

                    break;
                case RIGHT_HEIGHT:
                    label = getString(StringResourceIds.rightHeightLabel);

                    break;
                case REAR_LEFT:
                case REAR_LEFT_HEIGHT:
                    label = getString(StringResourceIds.rearLeftLabel);

                    break;
                case REAR_RIGHT:
                case REAR_RIGHT_HEIGHT:
                    label = getString(StringResourceIds.rearRightLabel);

                    break;
                case REAR_STEREO:
                    label = getString(StringResourceIds.rearStereoLabel);

                    break;
                case FRONT_STEREO:
                    // In three mode a front-stereo channel is shown as center rather than front.
                    label = getString(StringResourceIds.frontLabel);
                    if (speakerLayout.isThreeMode()) {
                        label = getString(StringResourceIds.centerLabel);
                    }

                    break;

                default:
                    break;
            }

            // An unmatched speaker channel leaves label empty, so the prefix is just ": ".
            return String.format("%s: ", label);
        } else if (channelIdInfo.getChannelRole() == null) {
            return "";
        } else {
            // With two rear receivers, left and right channels are both labelled as rear
            switch (channelIdInfo.getChannelRole()) {
                case LEFT_CHANNEL:
                    if (!twoRearReceivers) {
                        // Example: a LEFT_CHANNEL role without two rear receivers gives the left
                        // label plus ": ". With two rear receivers it keeps the rear label. An
                        // unknown role gives just ": ".
                        rearLabel = leftLabel;
                    }
                    break;
                case RIGHT_CHANNEL:
                    if (!twoRearReceivers) {
                        rearLabel = rightLabel;
                    }
                    break;
                case REAR_CHANNEL:
                    break;
                default:
                    rearLabel = "";
                    break;
            }

            label = rearLabel;

            return String.format("%s: ", label);
        }
    }

    /**
     * Builds one channel row. The title is device name, map index and missing suffix. The key is
     * deviceNameFormat filled with the channel prefix. The second subtext is the firmware text,
     * the third is the ID and model, and debug builds add partner and stream type.
     */
    private ListItemConfig buildSpeakerItem(ChannelInfo channelIdInfo, String deviceName, String channelPrefix, boolean isMainSpeaker) {
        String mapIndex = channelIdInfo.getMapIndex();
        String firmwareVersion = channelIdInfo.getEncoding();
        int[] channelIndices = channelIdInfo.getChannelIndices();
        String channelId = channelIdInfo.getChannelId();
        String streamType = channelIdInfo.getStreamType();
        String sourceId = channelIdInfo.getSourceId();
        String partner = channelIdInfo.getStreamFormat();
        // forceStdVersion is false here, so a non-null channel-map idLabel is shown as the MCU
        // version.
        firmwareVersion = formatFirmwareVersion(partner, channelIndices, firmwareVersion, false, channelIdInfo.getChannelMapString(), channelIdInfo.getLabel());
        String idLabel = getString(StringResourceIds.idLabel);
        String modelLabel = getString(StringResourceIds.modelLabel);
        ListItemType listItemType = ListItemType.SETTINGS_LIST_ITEM_TEXT_SUBTEXT_SUBTEXT_SUBTEXT_SUBTEXT;

        // The channel ID must be at least six characters long, or substring throws.
        String substring = channelId.substring(6);
        String format = String.format("%s: %s,   %s: %s", idLabel, sourceId, modelLabel, substring);
        ListItemConfig item;

        // Debuggable and isMainSpeaker together pick one of four row types: debug rows have one
        // more subtext, and main speakers use the missing-device variant.
        if(debuggable) {
            if (!isMainSpeaker) {
                item = new ListItemConfig(listItemType);
            } else {
                item = new ListItemConfig(ListItemType.SETTINGS_LIST_ITEM_TEXT_SUBTEXT_SUBTEXT_SUBTEXT_SUBTEXT_FOR_MISSING_DEVICE);
            }
        } else {
            if (!isMainSpeaker) {
                item = new ListItemConfig(ListItemType.SETTINGS_LIST_ITEM_TEXT_SUBTEXT_SUBTEXT_SUBTEXT);
            } else {
                item = new ListItemConfig(ListItemType.SETTINGS_LIST_ITEM_TEXT_SUBTEXT_SUBTEXT_SUBTEXT_FOR_MISSING_DEVICE);
            }
        }

        item.setCheckable(false);
        item.setPayload(1);
        item.setTitle(deviceName + mapIndex + missingSuffix(isMainSpeaker));
        item.setKey(String.format(getString(StringResourceIds.deviceNameFormat), channelPrefix));
        item.setSecondSubtext(String.format(getString(StringResourceIds.firmwareFormat), firmwareVersion));
        item.setThirdSubtext(format);
        if(debuggable)
            item.setFourthSubtext(partnerProductText(partner, streamType));

        return item;
    }

    private String missingSuffix(boolean isMainSpeaker) {
        // Returns " (" + missing label + ")" for main speakers and an empty string otherwise.
        return isMainSpeaker ? " (" + getString(StringResourceIds.missingLabel) + ")" : "";
    }

    private String speakerSuffix(DeviceGroup device) {

        // Adds the speaker-note text only when the group has a speaker note.
        return !device.hasSpeakerNote() ? "" : getString(StringResourceIds.speakerNote);
    }

    private boolean hasGroupLabel(DeviceGroup device) {

        // Calls groupLabel, so addDeviceItems resolves the label twice for each labeled group.
        return !groupLabel(device).isEmpty();
    }

    /**
     * A single device that is a speaker layout gets the speaker label at volume level 1 and the
     * speakers label at level 2. Any other single device gets an empty string. Stereo-paired
     * groups always get the speaker label, and all other modes get an empty string.
     */
    private String groupLabel(DeviceGroup device) {
        String text, string;
        switch (device.getMode()) {
            case SINGLE_DEVICE:
                if (device instanceof SpeakerLayout && device.getVolumeLevel() == 1) {
                    text = getString(StringResourceIds.speakerLabel);
                } else {
                    text = "";
                    if (device instanceof SpeakerLayout) {
                        if (device.getVolumeLevel() == 2) {
                            text = getString(StringResourceIds.speakersLabel);
                        }
                    }
                }

                return text;
            case STEREO_PAIRED_DEVICES:
                string = getString(StringResourceIds.speakerLabel);
                break;
            default:
                string = "";
                break;
        }

        return string;
    }

    private String networkLabel(DeviceGroup stereo, String name) {
        NetworkType selectedType = null;
        String label = "";

        // For a stereo pair with exactly two names, it scans the settings map for this name's
        // entry. The last match wins, and no match leaves the type null and the label empty. Other
        // groups use the first settings entry, which throws when the map is empty.
        if (stereo.getMode() == DeviceGroup.GroupMode.STEREO_PAIRED_DEVICES && stereo.getAllNames().size() == 2) {
            NetworkType networkType = null;
            for (Map.Entry entry : (Set<Map.Entry>) stereo.getSettingsMap().entrySet()) {
                if (((String) entry.getKey()).equals(name)) {
                    networkType = (NetworkType) entry.getValue();
                }
            }

            selectedType = networkType;
        } else {
            Map.Entry firstItem = (Map.Entry) stereo.getSettingsMap().entrySet().iterator().next();
            selectedType = (NetworkType) firstItem.getValue();
        }


        // The first device-map value is read before the type is checked, so an empty device map
        // throws even for a wired device.
        String secondItem = (String) ((Map.Entry) stereo.getDeviceMap().entrySet().iterator().next()).getValue();

        if (selectedType != null) {
            switch (selectedType) {
                case WIRED:
                    label = label + getString(StringResourceIds.wiredLabel);
                    break;
                // Example: type 2.4G with device-map value N gives the wireless label + ": N
                // (2.4GHz)". Wired shows only its label, and OTHER_NETWORK_TYPE shows the type's
                // own label.
                case WIRELESS_2_4_G:
                    label = label + getString(StringResourceIds.wirelessLabel);
                    label = label + ": ";
                    label = label + secondItem;
                    label = label + " (2.4GHz)";

                    break;
                case WIRELESS_5_G:
                    label = label + getString(StringResourceIds.wirelessLabel);
                    label = label + ": ";
                    label = label + secondItem;
                    label = label + " (5GHz)";

                    break;
                case OTHER_NETWORK_TYPE:
                    label = label + selectedType.getLabel();
                    break;
                default:
                    break;
            }
        }

        return label;
    }

    private String partnerProductText(String partner, String product) {

        // Passes a null module, so the text stops after the product part.
        return partnerProductModuleText(partner, product, null);
    }

    private String partnerProductModuleText(String partner, String product, String module) {
        // Example: partner A, product B and module C give "Partner: A,  Product: B,  Module: C",
        // with two spaces after each comma.
        String partnerProductText = "Partner: " + partner + ",  Product: " + product;

        if (module != null) {
            partnerProductText += ",  Module: " + module;
        }

        return partnerProductText;
    }

    /**
     * For the two partner cases, a two-element channel map whose first value is at least 128
     * appends "MCU: " + (first − 128) + "." + second padded to three digits. For example, [130, 5]
     * with firmware "1.2 " gives "1.2 MCU: 2.005". In every other case it returns the firmware
     * string, plus "   MCU: " and the product MCU text when that text is non-null and
     * forceStdVersion is false. A non-empty hwVers then adds " HW: " and its value.
     */
    private String formatFirmwareVersion(String partner, int[] channelIndices, String firmwareVersion,
                                         boolean forceStdVersion, String prodMcuVers, String hwVers) {
        String fwVers;

        boolean verPresent = false;
        switch (ApplicationSingleton.detectPartner(partner)) {
            case DEFINITIVE:
            case POLK_OMNI:
                // The first channel index carries the MCU major version with the high bit set
                if ((channelIndices != null) && (channelIndices.length == 2) &&
                        (channelIndices[0] >= 128)) {
                    verPresent = true;
                    new StringBuilder().append("temp (1): ").append(firmwareVersion);
                    if (forceStdVersion) {
                        // When forceStdVersion is true, the firmware string must contain "MCU".
                        // Otherwise indexOf returns −1 and substring throws.
                        firmwareVersion = firmwareVersion.substring(0, firmwareVersion.indexOf("MCU"));
                        new StringBuilder().append("temp (2): ").append(firmwareVersion);
                    }

                    fwVers = firmwareVersion.concat("MCU: " + (channelIndices[0] - 0x80) +
                            "." + String.format(Locale.getDefault(), "%03d", channelIndices[1]));

                    new StringBuilder().append("temp (3): ").append(fwVers);
                    break;
                }
            // A matching partner that fails the channel-map test has no break, so it falls through
            // to this default. verPresent stays false, and the code below then builds the plain
            // version.
            default:
                fwVers = "";
                break;
        }

        if (!verPresent) {
            if (!forceStdVersion && prodMcuVers != null) {
                fwVers = firmwareVersion + "   MCU: " + prodMcuVers;
            } else {
                fwVers = firmwareVersion;
            }
        }

        // hwVers must not be null, or length() throws. An empty string adds no hardware part.
        if (hwVers.length() > 0) {
            fwVers = fwVers + " HW: " + hwVers;
        }

        return fwVers;
    }

}
