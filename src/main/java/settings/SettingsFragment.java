package settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;

import androidx.fragment.app.FragmentActivity;

import app.devices.DeviceUtils;
import app.ui.BaseStaticListFragment;
import app.ui.ListItemConfig;

import com.solrovia.garrabex.ActivityTransitions;
import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.BrandConstants;
import com.solrovia.garrabex.ColorIds;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.ResourceIdsSetTwo;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.StyleIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.chromecast.ChromecastActivity;
import com.solrovia.garrabex.sdk.controller.Brand;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.settings.ui.permissions.PermissionsActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * The top level Settings screen, from which the user can open the more specific settings screens.
 */
public class SettingsFragment extends BaseStaticListFragment {

    /**
     * Set in onAttach. Every open method except add device with pending permissions, Chromecast,
     * Fine Tune and the web pages hands its intent to localBroadcaster.d, so the action strings
     * below are what identify each destination.
     */
    private LocalBroadcastManager localBroadcaster;

    private SharedPreferences preferences;

    /**
     * Set in onAttach. The connection and speaker guards and the stereo pair check all read it.
     */
    private GarraBexController controller;

    /**
     * Broadcasts the hardware presets action, with a flag telling whether any speaker has preset
     * buttons.
     */
    private void openHardwarePresets() {

        // if not connected to a local network or speakers are not present
        if (ConnectionGuards.checkConnected(controller, this) || ConnectionGuards.checkHasSpeakers(controller, this)) {

            // do not proceed
            return;
        }

        // Stays false unless a speaker has preset buttons. The guard above checks the connection
        // first, so a disconnected user sees only that one message. getSpeakers is reached here
        // only after checkHasSpeakers has found a non-null, non-empty list.
        boolean activateStereoDialog = false;

        // if any speaker has preset buttons
        if (DeviceUtils.hasSupportedDevice(controller.getSpeakers())) {

            // pass the flag along with the hardware presets action
            activateStereoDialog = true;
        }

        // launch the hardware presets
        Intent localIntent = new Intent();
        localIntent.setAction("com.solrovia.garrabex.preset.hardware_preset_activity");
        // Carries whether such a speaker was found; without one the not-supported dialog shows.
        localIntent.putExtra("com.solrovia.garrabex.speaker.action.launch_hardware_presets", activateStereoDialog);

        localBroadcaster.sendBroadcast(localIntent);
    }

    /**
     * Broadcasts the rename action.
     */
    private void openRename() {

        // if not connected to a local network or speakers are not present
        if (ConnectionGuards.checkConnected(controller, this) || ConnectionGuards.checkHasSpeakers(controller, this)) {

            // do not proceed
            return;
        }

        // launch Rename
        Intent localIntent = new Intent();
        localIntent.setAction("com.solrovia.garrabex.speaker.rename_activity");
        localBroadcaster.sendBroadcast(localIntent);
    }

    /**
     * Broadcasts the learn more action.
     */
    private void openLearnMore() {

        // launch Learn More
        Intent localIntent = new Intent();
        localIntent.setAction("com.solrovia.garrabex.setting.learn_more_fragment");
        localBroadcaster.sendBroadcast(localIntent);
    }

    /**
     * Broadcasts the partner service action with {@link Brand#DEFINITIVE} as the partner.
     */
    private void openDefinitiveServices() {

        // launch Definitive Services
        Intent localIntent = new Intent();
        localIntent.setAction("com.solrovia.garrabex.speaker.partner_service");
        // Shares its action with openPolkServices. Only the Brand extra tells the two partners
        // apart.
        localIntent.putExtra("com.solrovia.garrabex.speaker.partner_service_extra", Brand.DEFINITIVE);
        localBroadcaster.sendBroadcast(localIntent);
    }

    /**
     * Broadcasts the partner service action with {@link Brand#POLK_OMNI} as the partner.
     */
    private void openPolkServices() {

        // launch Polk Services
        Intent localIntent = new Intent();
        localIntent.setAction("com.solrovia.garrabex.speaker.partner_service");
        localIntent.putExtra("com.solrovia.garrabex.speaker.partner_service_extra", Brand.POLK_OMNI);
        localBroadcaster.sendBroadcast(localIntent);
    }

    /**
     * Broadcasts the music services action.
     */
    private void openMusicServices() {

        // launch Music Services
        Intent localIntent = new Intent();
        localIntent.setAction("com.solrovia.garrabex.speaker.music_service_fragment");
        localBroadcaster.sendBroadcast(localIntent);
    }

    /**
     * Broadcasts the speaker groups action.
     */
    private void openSpeakerGroups() {

        // if not connected to a local network or speakers are not present
        if (ConnectionGuards.checkConnected(controller, this) || ConnectionGuards.checkHasSpeakers(controller, this)) {

            // do not proceed
            return;
        }

        // launch Speaker Groups
        Intent localIntent = new Intent();
        localIntent.setAction("com.solrovia.garrabex.speaker.garrabex_groups_fragment");
        localBroadcaster.sendBroadcast(localIntent);
    }

    /**
     * Broadcasts the Spotify action, with an extra flag to indicate this is to launch the Spotify Groups flow.
     */
    private void openSpotifyGroups() {

        // if not connected to a local network or speakers are not present
        if (ConnectionGuards.checkConnected(controller, this) || ConnectionGuards.checkHasSpeakers(controller, this)) {

            // do not proceed
            return;
        }

        // launch Spotify Groups
        Intent localIntent = new Intent();
        localIntent.setAction("com.solrovia.garrabex.speaker.spotify_activity");
        // The action is shared with other Spotify launches; this flag set to true is what marks
        // the Spotify Groups flow.
        localIntent.putExtra("com.solrovia.garrabex.spotify.extra.launch_spotify_groups_boolean", true);
        localBroadcaster.sendBroadcast(localIntent);
    }

    /**
     * Broadcasts the stereo setup action.
     */
    private void openStereoSetup() {

        // if not connected to a local network or speakers are not present
        if (ConnectionGuards.checkConnected(controller, this) || ConnectionGuards.checkHasSpeakers(controller, this)) {

            // do not proceed
            return;
        }

        // launch Stereo Setup
        Intent localIntent = new Intent();
        localIntent.setAction("com.solrovia.garrabex.speaker.stereo_setup_activity");
        localBroadcaster.sendBroadcast(localIntent);
    }

    /**
     * Broadcasts the surround sound list action, with the update entry flag set to false.
     */
    private void openRenvoRo() {

        // if not connected to a local network or speakers are not present
        if (ConnectionGuards.checkConnected(controller, this) || ConnectionGuards.checkHasSpeakers(controller, this)) {

            // do not proceed
            return;
        }

        Intent localIntent = new Intent();
        localIntent.setAction("com.solrovia.garrabex.surround_sound.list_fragment");
        // Opened from this screen, the surround sound list always gets UpdateEntry set to false.
        localIntent.putExtra("UpdateEntry", false);
        localBroadcaster.sendBroadcast(localIntent);
    }

    /**
     * Broadcasts the home theater intro action.
     */
    private void openAlleRen() {

        // if not connected to a local network or speakers are not present
        if (ConnectionGuards.checkConnected(controller, this) || ConnectionGuards.checkHasSpeakers(controller, this)) {

            // do not proceed
            return;
        }

        // launch Home Theater
        Intent localIntent = new Intent();
        localIntent.setAction("com.solrovia.garrabex.alleren.action.home_theater_intro");
        localBroadcaster.sendBroadcast(localIntent);
    }

    /**
     * Broadcasts the software presets action.
     */
    private void openSoftwarePresets() {

        // launch Software Presets
        Intent localIntent = new Intent();
        localIntent.setAction("com.solrovia.garrabex.preset.ui.garrabex_preset_fragment");
        localBroadcaster.sendBroadcast(localIntent);
    }

    /**
     * Broadcasts the update system action.
     */
    private void openUpdateSystem() {
        // launch Update System
        Intent localIntent = new Intent();
        localIntent.setAction("com.solrovia.garrabex.settings.update_system");
        localBroadcaster.sendBroadcast(localIntent);
    }

    /**
     * Broadcasts the troubleshooting action.
     */
    private void openTroubleshooting() {

        // launch Troubleshooting
        Intent localIntent = new Intent();
        localIntent.setAction("com.solrovia.garrabex.settings.troubleshooting_fragment");
        localBroadcaster.sendBroadcast(localIntent);
    }

    /**
     * Broadcasts the about action.
     */
    private void openAbout() {

        // launch About
        Intent localIntent = new Intent();
        localIntent.setAction("com.solrovia.garrabex.settings.about_fragment");
        localBroadcaster.sendBroadcast(localIntent);
    }

    /**
     * Broadcasts the advanced settings action.
     */
    private void openAdvancedSettings() {

        // launch Advanced Settings
        Intent localIntent = new Intent();
        localIntent.setAction("com.solrovia.garrabex.settings.advanced_settings_fragment");
        localBroadcaster.sendBroadcast(localIntent);
    }

    /**
     * Broadcasts the add device action, or opens {@link PermissionsActivity} instead while permissions are still
     * needed.
     */
    private void openAddDevice() {

        // get activity context
        final FragmentActivity activity = getActivity();

        // if permissions still need to be granted
        if (ApplicationSingleton.needsWriteSettings(activity.getApplicationContext())) {

            // setup bundle
            final Bundle data = new Bundle();
            // On this branch PermissionsActivity is started directly, with no animation, and the
            // add device action is not sent.
            data.putBoolean("com.solrovia.garrabex.settings.ui.permissions.extra_add_flag_to_back", false);

            // start the Permissions Activity for the user to grant the permissions
            ActivityTransitions.startActivityWithExtras(activity,
                    PermissionsActivity.class,
                    ActivityTransitions.TransitionType.NO_ANIMATION,
                    data);

        // else, all needed permissions are OK
        } else {

            // launch Add Device
            Intent localIntent = new Intent();
            localIntent.setAction("com.solrovia.garrabex.settings.add_device_activity");
            localBroadcaster.sendBroadcast(localIntent);
        }
    }

    /**
     * Broadcasts the Amazon Alexa action.
     */
    private void openAmazonAlexa() {

        // launch Amazon Alexa
        Intent localIntent = new Intent();
        localIntent.setAction("com.solrovia.garrabex.settings.amazon_alexa");
        localBroadcaster.sendBroadcast(localIntent);
    }

    /**
     * Opens the page with information about the Windows app.
     */
    private void openWindowsAppInfo() {
        // Opens an outside web page. No connection or speaker check runs first.
        ApplicationSingleton.openUri(getContext(), Uri.parse("https://vendor.example/support/windows_app_info"));
    }

    /**
     * Starts ChromecastActivity directly with an empty bundle and a slide-right transition. It
     * does not go through localBroadcaster and runs no connection or speaker check.
     */
    private void openChromecast() {

        // get activity context
        final FragmentActivity activity = getActivity();

        // setup bundle
        final Bundle data = new Bundle();

        // get animation
        final ActivityTransitions.TransitionType transitionType = ActivityTransitions.TransitionType.SLIDE_RIGHT;

        // start the Activity
        ActivityTransitions.startActivityWithExtras(getActivity(), ChromecastActivity.class, transitionType, data);
    }

    /**
     * Launches the Fine Tune app that matches the brand.
     */
    private void openFineTune() {
        // Philips builds launch the first package, and every other brand launches the second.
        // Since getDummyItems adds the Fine Tune row only for Philips and Porsche, in practice the
        // second package means Porsche.
        String appName;

        // if a Philips branded build
        if (BrandConstants.brand == Brand.PHILIPS) {
            appName = "com.tpvision.philipshe";
        } else {
            appName = "com.tpvision.PDfinetune";
        }

        // open the Fine Tune app
        ApplicationSingleton.getInstance().launchPackage(appName);
    }

    /**
     * Opens an outside web page, like openWindowsAppInfo, with no connection or speaker check.
     */
    private void openExclusiveOffers(){
        ApplicationSingleton.openUri(getContext(), Uri.parse("https://vendor.example/support/promotions"));
    }

    /**
     * This does nothing if the fragment has no activity. FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS has to
     * be set for setStatusBarColor to take effect. setSystemUiVisibility replaces the whole
     * visibility value, so on DTS builds any other system UI flags on the decor view are cleared.
     * All of these changes go on the activity's window, and nothing here resets them when the
     * fragment goes away.
     */
    private void applyWindowStyle() {

        // if the context exists
        if (getActivity() != null) {

            // access the window for the parent activity
            Window window = getActivity().getWindow();

            // add the flag to allow us to draw our own color in the status bar
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            // set the color
            window.setStatusBarColor(getResources().getColor(ColorIds.settingsStatusBar));

            // if a DTS brand build
            if (BrandConstants.brand == Brand.DTS) {

                // use dark status bar icons
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        }
    }

    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

    @Override
    protected int getThemeResId() {
        return StyleIds.settingsTheme;
    }

    @Override
    protected String getDataKey() {
        // The key is the class's simple name, so renaming the class changes it.
        return SettingsFragment.class.getSimpleName();
    }

    /**
     * Builds the rows in display order: setup, groups, apps, offers, then system. The Fine Tune
     * row appears only in Philips and Porsche builds, and the Amazon Alexa row only in
     * unrestricted builds, so row positions differ between builds. Clicks are dispatched by
     * payload, never by position, so that shift is harmless.
     */
    @Override
    protected List getDummyItems() {
        List<ListItemConfig> listItems = new ArrayList<>();

        // Section headers built with LIST_ITEM_HEADER's ordinal share view type 0. They are not
        // checkable, and their titles are upper-cased using the device's default locale.
        ListItemConfig listItem = new ListItemConfig(app.ui.ListItemType.LIST_ITEM_HEADER_UNDERLINE, ListItemType.LIST_ITEM_HEADER.ordinal());
        listItem.setTitle(getResources().getString(StringResourceIds.setupSectionHeader).toUpperCase(Locale.getDefault()));
        listItem.setPayload(ListItemType.LIST_ITEM_HEADER);
        listItem.setCheckable(false);
        listItems.add(listItem);

        listItem = new ListItemConfig(app.ui.ListItemType.PADDED_LIST_ITEM_ICON_TEXT, ListItemType.LIST_ITEM_ADD_DEVICE.ordinal());
        listItem.setTitle(getResources().getString(StringResourceIds.addDevice));
        listItem.setIconRes(ResourceIds.addDeviceIcon);
        listItem.setPayload(ListItemType.LIST_ITEM_ADD_DEVICE);
        listItems.add(listItem);

        listItem = new ListItemConfig(app.ui.ListItemType.PADDED_LIST_ITEM_ICON_TEXT, ListItemType.LIST_ITEM_RENAME.ordinal());
        listItem.setTitle(getString(StringResourceIds.rename));
        listItem.setIconRes(ResourceIds.renameIcon);
        listItem.setPayload(ListItemType.LIST_ITEM_RENAME);
        listItems.add(listItem);

        listItem = new ListItemConfig(app.ui.ListItemType.PADDED_LIST_ITEM_ICON_TEXT, ListItemType.LIST_ITEM_LEARN_MORE.ordinal());
        listItem.setTitle(getString(StringResourceIds.learnMoreSubtitle));
        listItem.setIconRes(ResourceIds.ic_info_outline_black_24dp);
        listItem.setPayload(ListItemType.LIST_ITEM_LEARN_MORE);
        listItems.add(listItem);

        listItem = new ListItemConfig(app.ui.ListItemType.PADDED_LIST_ITEM_ICON_TEXT, ListItemType.LIST_ITEM_MUSIC_SERVICES.ordinal());
        listItem.setTitle(getString(StringResourceIds.musicServices));
        listItem.setIconRes(ResourceIds.musicServicesIcon);
        listItem.setPayload(ListItemType.LIST_ITEM_MUSIC_SERVICES);
        listItems.add(listItem);

        listItem = new ListItemConfig(app.ui.ListItemType.PADDED_LIST_ITEM_ICON_TEXT, ListItemType.LIST_ITEM_HARDWARE_PRESET.ordinal());
        listItem.setTitle(getResources().getString(StringResourceIds.hardwarePresets));
        listItem.setIconRes(ResourceIds.hardwarePresetsIcon);
        listItem.setPayload(ListItemType.LIST_ITEM_HARDWARE_PRESET);
        listItems.add(listItem);

        // Like the other rows that leave the app, Fine Tune shows the link icon as its secondary
        // icon.
        if(BrandConstants.brand == Brand.PHILIPS || BrandConstants.brand == Brand.PORSCHE) {

            listItem = new ListItemConfig(app.ui.ListItemType.LIST_ITEM_ART_MULTI_TEXT_PLAYICON_ICON, ListItemType.LIST_ITEM_FINE_TUNE.ordinal());
            listItem.setTitle(getString(StringResourceIds.fineTune));
            listItem.setSecondaryIconRes(ResourceIds.linkIcon);

            listItem.setIconRes(ResourceIds.fineTuneIcon);
            listItem.setPayload(ListItemType.LIST_ITEM_FINE_TUNE);
            listItems.add(listItem);
        }

        listItem = new ListItemConfig(app.ui.ListItemType.LIST_ITEM_HEADER_UNDERLINE, ListItemType.LIST_ITEM_HEADER.ordinal());
        listItem.setTitle(getResources().getString(StringResourceIds.groupsSectionHeader).toUpperCase(Locale.getDefault()));
        listItem.setPayload(ListItemType.LIST_ITEM_HEADER);
        listItem.setCheckable(false);
        listItems.add(listItem);

        listItem = new ListItemConfig(app.ui.ListItemType.PADDED_LIST_ITEM_ICON_TEXT, ListItemType.LIST_ITEM_SPEAKER_GROUPS.ordinal());
        listItem.setTitle(getString(StringResourceIds.speakerGroups));
        listItem.setIconRes(ResourceIds.speakerGroupsIcon);
        listItem.setPayload(ListItemType.LIST_ITEM_SPEAKER_GROUPS);
        listItems.add(listItem);

        listItem = new ListItemConfig(app.ui.ListItemType.PADDED_LIST_ITEM_ICON_TEXT, ListItemType.LIST_ITEM_SPOTIFY_GROUPS.ordinal());
        listItem.setTitle(getString(StringResourceIds.spotifyGroups));
        listItem.setIconRes(ResourceIds.spotifyGroupsIcon);
        listItem.setPayload(ListItemType.LIST_ITEM_SPOTIFY_GROUPS);
        listItems.add(listItem);

        listItem = new ListItemConfig(app.ui.ListItemType.PADDED_LIST_ITEM_ICON_TEXT, ListItemType.LIST_ITEM_STEREO_PAIR.ordinal());
        listItem.setTitle(getString(StringResourceIds.stereoPair));
        listItem.setIconRes(ResourceIds.stereoPairIcon);
        listItem.setPayload(ListItemType.LIST_ITEM_STEREO_PAIR);
        listItems.add(listItem);

        listItem = new ListItemConfig(app.ui.ListItemType.PADDED_LIST_ITEM_ICON_TEXT, ListItemType.LIST_ITEM_SURROUND_SOUND.ordinal());
        listItem.setTitle(getString(StringResourceIds.rear_channel));
        listItem.setIconRes(ResourceIds.twoRearIcon);
        listItem.setPayload(ListItemType.LIST_ITEM_SURROUND_SOUND);
        listItems.add(listItem);

        listItem = new ListItemConfig(app.ui.ListItemType.PADDED_LIST_ITEM_ICON_TEXT, ListItemType.LIST_ITEM_HOME_THEATER.ordinal());
        listItem.setTitle(getString(StringResourceIds.alleRen));
        listItem.setIconRes(ResourceIds.alleRenIcon);
        listItem.setPayload(ListItemType.LIST_ITEM_HOME_THEATER);
        listItems.add(listItem);

        listItem = new ListItemConfig(app.ui.ListItemType.LIST_ITEM_HEADER_UNDERLINE, ListItemType.LIST_ITEM_HEADER.ordinal());
        listItem.setTitle(getResources().getString(StringResourceIds.appsSectionHeader).toUpperCase(Locale.getDefault()));
        listItem.setPayload(ListItemType.LIST_ITEM_HEADER);
        listItem.setCheckable(false);
        listItems.add(listItem);

        // The Amazon Alexa row is listed only in unrestricted builds.
        if (ApplicationSingleton.isUnrestrictedBuild()) {

            listItem = new ListItemConfig(app.ui.ListItemType.PADDED_LIST_ITEM_ICON_TEXT, ListItemType.LIST_ITEM_AMAZON_ALEXA.ordinal());
            listItem.setTitle(getString(StringResourceIds.amazonAlexa));
            listItem.setIconRes(ResourceIds.amazonAlexaIcon);
            listItem.setPayload(ListItemType.LIST_ITEM_AMAZON_ALEXA);
            listItems.add(listItem);
        }

        listItem = new ListItemConfig(app.ui.ListItemType.PADDED_LIST_ITEM_ICON_TEXT, ListItemType.LIST_ITEM_CHROMECAST_BUILT_IN.ordinal());
        listItem.setTitle(getString(StringResourceIds.chromecastBuiltIn));
        listItem.setIconRes(ResourceIds.chromecastIcon);
        listItem.setPayload(ListItemType.LIST_ITEM_CHROMECAST_BUILT_IN);
        listItems.add(listItem);

        listItem = new ListItemConfig(app.ui.ListItemType.LIST_ITEM_ART_TEXT_PLAYICON_SETTING, ListItemType.LIST_ITEM_GARRABEX_WINDOWS_APP.ordinal());
        listItem.setTitle(getString(StringResourceIds.windowsApp));
        listItem.setIconRes(ResourceIds.windowsAppIcon);
        listItem.setSecondaryIconRes(ResourceIds.linkIcon);
        listItem.setPayload(ListItemType.LIST_ITEM_GARRABEX_WINDOWS_APP);
        listItems.add(listItem);

        listItem = new ListItemConfig(app.ui.ListItemType.LIST_ITEM_HEADER_UNDERLINE, ListItemType.LIST_ITEM_HEADER.ordinal());
        listItem.setTitle(getResources().getString(StringResourceIds.offersSectionHeader).toUpperCase(Locale.getDefault()));
        listItem.setPayload(ListItemType.LIST_ITEM_HEADER);
        listItem.setCheckable(false);
        listItems.add(listItem);

        listItem = new ListItemConfig(app.ui.ListItemType.LIST_ITEM_ART_TEXT_PLAYICON_SETTING, ListItemType.LIST_ITEM_EXCLUSIVE_OFFERS.ordinal());
        listItem.setTitle(getString(StringResourceIds.exclusiveOffers));
        listItem.setIconRes(ResourceIds.exclusiveOffersIcon);
        listItem.setSecondaryIconRes(ResourceIds.linkIcon);
        listItem.setPayload(ListItemType.LIST_ITEM_EXCLUSIVE_OFFERS);
        listItems.add(listItem);


        listItem = new ListItemConfig(app.ui.ListItemType.LIST_ITEM_HEADER_UNDERLINE, ListItemType.LIST_ITEM_HEADER.ordinal());
        listItem.setTitle(getResources().getString(StringResourceIds.systemSectionHeader).toUpperCase(Locale.getDefault()));
        listItem.setPayload(ListItemType.LIST_ITEM_HEADER);
        listItem.setCheckable(false);
        listItems.add(listItem);

        listItem = new ListItemConfig(app.ui.ListItemType.PADDED_LIST_ITEM_ICON_TEXT, ListItemType.LIST_ITEM_UPDATE_SYSTEM.ordinal());
        // Philips and Porsche builds show the branded title. The action sent on tap is the same
        // for every brand.
        if (Brand.PHILIPS == BrandConstants.brand || Brand.PORSCHE == BrandConstants.brand) {
            listItem.setTitle(getString(StringResourceIds.updateSystemBranded));
        } else {
            listItem.setTitle(getString(StringResourceIds.updateSystem));
        }
        listItem.setIconRes(ResourceIds.updateSystemIcon);
        listItem.setPayload(ListItemType.LIST_ITEM_UPDATE_SYSTEM);
        listItems.add(listItem);

        listItem = new ListItemConfig(app.ui.ListItemType.PADDED_LIST_ITEM_ICON_TEXT, ListItemType.LIST_ITEM_TROUBLESHOOTING.ordinal());
        listItem.setTitle(getString(StringResourceIds.troubleshooting));
        listItem.setIconRes(ResourceIds.troubleshootingIcon);
        listItem.setPayload(ListItemType.LIST_ITEM_TROUBLESHOOTING);
        listItems.add(listItem);

        listItem = new ListItemConfig(app.ui.ListItemType.PADDED_LIST_ITEM_ICON_TEXT, ListItemType.LIST_ITEM_ADVANCED_SETTINGS.ordinal());
        listItem.setTitle(getString(StringResourceIds.advancedSettings));
        listItem.setIconRes(ResourceIds.advancedSettingsIcon);
        listItem.setPayload(ListItemType.LIST_ITEM_ADVANCED_SETTINGS);
        listItems.add(listItem);

        listItem = new ListItemConfig(app.ui.ListItemType.PADDED_LIST_ITEM_ICON_TEXT, ListItemType.LIST_ITEM_ABOUT.ordinal());
        listItem.setTitle(getString(StringResourceIds.about));
        listItem.setIconRes(ResourceIds.aboutIcon);
        listItem.setPayload(ListItemType.LIST_ITEM_ABOUT);
        listItems.add(listItem);

        return listItems;
    }

    @Override
    protected void onListItemClick(AdapterView l, View v, int position, long id, ListItemConfig listItem) {
        // The cast assumes every row's payload is a ListItemType; a row built without one fails
        // here rather than being ignored. Section headers carry LIST_ITEM_HEADER, which has no
        // case, so they fall through to default and tapping a header does nothing.
        switch((ListItemType)listItem.getPayload()){
            case LIST_ITEM_ADD_DEVICE:
                openAddDevice();
                break;
            case LIST_ITEM_HARDWARE_PRESET:
                openHardwarePresets();
                break;
            case LIST_ITEM_RENAME:
                openRename();
                break;
            case LIST_ITEM_LEARN_MORE:
                openLearnMore();
                break;
            case LIST_ITEM_DEFINITIVE_SERVICES:
                openDefinitiveServices();
                break;
            case LIST_ITEM_POLK_SERVICES:
                openPolkServices();
                break;
            case LIST_ITEM_MUSIC_SERVICES:
                openMusicServices();
                break;
            case LIST_ITEM_SPEAKER_GROUPS:
                openSpeakerGroups();
                break;
            case LIST_ITEM_SPOTIFY_GROUPS:
                openSpotifyGroups();
                break;
            case LIST_ITEM_STEREO_PAIR:
                openStereoSetup();
                break;
            case LIST_ITEM_SURROUND_SOUND:
                openRenvoRo();
                break;
            case LIST_ITEM_HOME_THEATER:
                openAlleRen();
                break;
            case LIST_ITEM_UPDATE_SYSTEM:
                openUpdateSystem();
                break;
            case LIST_ITEM_TROUBLESHOOTING:
                openTroubleshooting();
                break;
            case LIST_ITEM_ABOUT:
                openAbout();
                break;
            case LIST_ITEM_ADVANCED_SETTINGS:
                openAdvancedSettings();
                break;
            case LIST_ITEM_AMAZON_ALEXA:
                openAmazonAlexa();
                break;
            case LIST_ITEM_SOFTWARE_PRESETS:
                openSoftwarePresets();
                break;
            case LIST_ITEM_CHROMECAST_BUILT_IN:
                openChromecast();
                break;
            case LIST_ITEM_FINE_TUNE:
                openFineTune();
                break;
            case LIST_ITEM_GARRABEX_WINDOWS_APP:
                openWindowsAppInfo();
                break;
            case LIST_ITEM_EXCLUSIVE_OFFERS:
                openExclusiveOffers();
                break;
            default:
        }
    }

    @Override
    protected int getViewTypeCount2() {
        // With the 23 constants declared below, this returns 23: one slot per row kind, whether or
        // not the current brand shows that row.
        return ListItemType.values().length;
    }

    @Override
    protected CharSequence getSubtitle() {
        return getResources().getString(StringResourceIds.settingsSubtitle);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Attach happens before the view exists, so controller and localBroadcaster are set before any
     * row can be tapped.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Get the playerController
        controller = GarraBexController.getInstance();

        // get the broadcaster for local intents
        localBroadcaster = LocalBroadcastManager.getInstance(context);

        // access application preferences
        preferences = requireContext().getSharedPreferences("com.solrovia.garrabex.applicationpreferences", Context.MODE_PRIVATE);
    }

    /**
     * Styling waits until the view has been created; applyWindowStyle checks for a missing
     * activity itself.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Set window style
        applyWindowStyle();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(ResourceIdsSetTwo.settingsMenu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // if the update menu option was selected
        if (item.getItemId() == ViewIds.updateSystemItem) {
            // launch Update System
            Intent localIntent = new Intent("com.solrovia.garrabex.settings.update_system");
            // Sends the same action as openUpdateSystem, but through getLocalBroadcastManager() rather
            // than localBroadcaster; keep the two action strings identical. Intent(String) sets
            // the action just as setAction does.
            getLocalBroadcastManager().sendBroadcast(localIntent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Each row's view type id is its constant's ordinal, and getViewTypeCount2 returns the number
     * of constants, so ids run from 0 to one less than that count. Reordering, inserting or
     * removing constants shifts the id of every later row. A new constant also needs a matching
     * case in onListItemClick, or its row does nothing when tapped.
     */
    private enum ListItemType {
        LIST_ITEM_HEADER,
        LIST_ITEM_ADD_DEVICE,
        LIST_ITEM_HARDWARE_PRESET,
        LIST_ITEM_RENAME,
        LIST_ITEM_LEARN_MORE,
        LIST_ITEM_DEFINITIVE_SERVICES,
        LIST_ITEM_POLK_SERVICES,
        LIST_ITEM_MUSIC_SERVICES,
        LIST_ITEM_SPEAKER_GROUPS,
        LIST_ITEM_SPOTIFY_GROUPS,
        LIST_ITEM_STEREO_PAIR,
        LIST_ITEM_SURROUND_SOUND,
        LIST_ITEM_HOME_THEATER,
        LIST_ITEM_SOFTWARE_PRESETS,
        LIST_ITEM_UPDATE_SYSTEM,
        LIST_ITEM_TROUBLESHOOTING,
        LIST_ITEM_ABOUT,
        LIST_ITEM_ADVANCED_SETTINGS,
        LIST_ITEM_AMAZON_ALEXA,
        LIST_ITEM_CHROMECAST_BUILT_IN,
        LIST_ITEM_FINE_TUNE,
        LIST_ITEM_GARRABEX_WINDOWS_APP,
        LIST_ITEM_EXCLUSIVE_OFFERS
    }
}
