/*
 * Builds the advanced settings list and turns taps on its rows into setting changes. getDummyItems
 * creates one row per setting and tags it with an integer payload. Checkbox rows also carry the
 * current value, read from the preferences singleton, the controller or the player.
 * onListItemClick switches on that payload, flips the value in the same source it was read from,
 * and rebuilds the list through refreshItems so the checkboxes show the new state. Rows that lead
 * to other screens broadcast an action on the local broadcast manager. Every service handle is
 * fetched in onAttach, so list building and click handling both depend on attach having run.
 */
package settings;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.AttrIds;
import com.solrovia.garrabex.ColorIds;
import com.solrovia.garrabex.DrawableIds;
import com.solrovia.garrabex.StringIds;
import com.solrovia.garrabex.StyleIds;
import com.solrovia.garrabex.autodelaycalibration.AutoDelayDeviceFilter;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.player.PlayerFacade;

import java.util.ArrayList;
import java.util.List;

import app.ui.BaseStaticListFragment;
import app.ui.ListItemConfig;
import app.ui.ListItemType;

/**
 * This fragment implements the list of configurable advanced settings.
 */
public class AdvancedSettingsFragment extends BaseStaticListFragment {

    /**
     * The four handles below are assigned only in onAttach and are read by every list and click
     * path, so getDummyItems and onListItemClick must not run before attach.
     */
    private GarraBexController controller;
    private PlayerFacade player;
    private ApplicationSingleton prefs;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * The same instance registered in onAttach is the one unregistered in onDestroy.
     */
    private BroadcastReceiver pauseDuringCallReceiver;

    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

    @Override
    protected int getThemeResId() {
        return StyleIds.advancedSettingsTheme;
    }

    /**
     * The payload, not the row position, selects the action, so rows can be reordered in
     * getDummyItems without touching this switch. Toggle cases read the current value, write its
     * negation and rebuild the whole list. For example, tapping the help sequence row while it is
     * on calls setHelpSequenceEnabled(false), and the rebuilt row shows unchecked.
     */
    @Override
    protected void onListItemClick(AdapterView a, View v, int position, long id, ListItemConfig item) {
        // Every row built by getDummyItems sets an Integer payload, so this unboxing cast holds
        // for rows from that list.
        int index = (int) item.getPayload();
        Intent intent;
        boolean checked;
        switch (index) {
            case 0: {
                checked = controller.isTransientControlEnabled();
                controller.setTransientControlEnabled(!checked);
                refreshItems();
                break;
            }
            case 1: {
                checked = prefs.isMuteOutputEnabled();
                prefs.setMuteOutputEnabled(!checked);
                refreshItems();
                break;
            }
            case 2: {
                // Only turning the feature on under Android 12 or later needs READ_PHONE_STATE.
                // Turning it off, or any change on older versions, goes to the else branch and
                // toggles with no permission check.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !player.isPauseDuringCallEnabled()) {
                    boolean readPhoneStatePermissionGranted =
                            requireActivity().checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
                    if (readPhoneStatePermissionGranted) {
                        checked = player.isPauseDuringCallEnabled();
                        player.setPauseDuringCallEnabled(!checked);
                    } else {
                        // Nothing is toggled on this path. The request goes out as a broadcast,
                        // and pauseDuringCallReceiver rebuilds the list when the permission action
                        // arrives.
                        requestReadPhoneStatePermission();
                    }
                } else {
                    checked = player.isPauseDuringCallEnabled();
                    player.setPauseDuringCallEnabled(!checked);
                }
                // The list is rebuilt even when the permission was missing, so the row is redrawn
                // from player state, which is unchanged in that case.
                refreshItems();
                break;
            }
            case 3: {
                checked = player.isLipSyncDelayEnabled();
                player.setLipSyncDelayEnabled(!checked);
                refreshItems();
                break;
            }
            case 5: {
                // The checkbox is built from the stored preference, while the controller is told
                // separately, so both writes are needed to keep the stored value and the
                // controller in step.
                checked = prefs.getBooleanPreference("com.solrovia.garrabex.preference.volume_normalization_preference", false);
                prefs.setBooleanPreference("com.solrovia.garrabex.preference.volume_normalization_preference", !checked);
                controller.setVolumeNormalizationEnabled(!checked);
                refreshItems();
                break;
            }
            case 6: {
                checked = controller.isHelpSequenceEnabled();
                controller.setHelpSequenceEnabled(!checked);
                refreshItems();
                break;
            }
            case 7: {
                // The default of false matches the one used when the row is built, so an unset
                // preference shows unchecked and the first tap turns it on.
                checked = prefs.getBooleanPreference("com.solrovia.garrabex.preference.mcu_updater_notification_preference", false);
                prefs.setBooleanPreference("com.solrovia.garrabex.preference.mcu_updater_notification_preference", !checked);
                refreshItems();
                break;
            }
            case 8: {
                prefs.resetToolTips();
                Toast.makeText(getActivity().getApplicationContext(), StringIds.toolTipsResetMessage, Toast.LENGTH_SHORT).show();
                break;
            }
            case 9: {
                // The default of true matches getDummyItems, so an unset preference shows checked
                // and the first tap turns it off.
                checked = prefs.getBooleanPreference("com.solrovia.garrabex.preference.push_notification_preference", true);
                prefs.setPushNotificationEnabled(!checked, true);
                refreshItems();
                break;
            }
            case 10: {
                intent = new Intent();
                intent.setAction("com.solrovia.garrabex.settings.dsp_delay_fragment");
                localBroadcastManager.sendBroadcast(intent);
                break;
            }
            case 11: {
                // The flag is read through isRemoteSessionsNotificationEnabled but written by key,
                // and the player receives the same negated value.
                checked = prefs.isRemoteSessionsNotificationEnabled();
                prefs.setBooleanPreference("com.solrovia.garrabex.preference.remote_sessions_notification_preference", !checked);
                player.setRemoteSessionsNotificationEnabled(!checked);
                refreshItems();
                break;
            }
            case 12: {
                checked = prefs.isConnectSpeakerScreenRemoved();
                prefs.setBooleanPreference("com.solrovia.garrabex.preference.connect_speaker_screen_removal_preference", !checked);
                refreshItems();
                break;
            }
            case 13: {
                // The guards run in order, connection first and then speaker presence. A guard
                // returning true ends the click with no broadcast.
                if (ConnectionGuards.checkConnected(controller, this)) {
                    return;
                }
                if (ConnectionGuards.checkHasSpeakers(controller, this)) {
                    return;
                }
                Context context = getThemedContext();
                // Microphone support is checked again at tap time, using the same test that
                // getDummyItems uses to disable and dim the row. Without a microphone the user
                // gets a toast instead of the calibration screen.
                if (AutoDelayDeviceFilter.hasMicrophone(context)) {
                    intent = new Intent();
                    intent.setAction("com.solrovia.garrabex.autodelaycalibration.auto_delay_calibration_fragment");
                    localBroadcastManager.sendBroadcast(intent);
                } else {
                    Toast.makeText(context, "Auto Delay Calibration not supported", Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case 14: {
                if (ConnectionGuards.checkConnected(controller, this)) {
                    return;
                }
                if (ConnectionGuards.checkHasSpeakers(controller, this)) {
                    return;
                }
                intent = new Intent();
                intent.setAction("com.solrovia.garrabex.settings.power_sleep_mode_fragment");
                localBroadcastManager.sendBroadcast(intent);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Rows are added in display order, which differs from payload order. The push notification row
     * is added only when the preferences report support or the app forces it, so the list has 12
     * or 13 rows.
     */
    @Override
    protected List getDummyItems() {
        List<ListItemConfig> items = new ArrayList<>();
        ListItemConfig item;
        boolean checked;

        item = new ListItemConfig(ListItemType.SETTINGS_LIST_ITEM_TEXT_SUBTEXT_CHECKBOX);
        item.setTitle(getString(StringIds.transientControlTitle));
        item.setSubtitle(getString(StringIds.transientControlSummary));
        item.setChecked(controller.isTransientControlEnabled());
        item.setPayload(0);
        items.add(item);

        item = new ListItemConfig(ListItemType.SETTINGS_LIST_ITEM_TEXT_SUBTEXT_CHECKBOX);
        item.setTitle(getString(StringIds.pauseDuringCallTitle));
        item.setSubtitle(getString(StringIds.pauseDuringCallSummary));
        item.setChecked(player.isPauseDuringCallEnabled());
        item.setPayload(2);
        items.add(item);

        // Navigation rows like this one carry no checkbox, and their click cases broadcast or act
        // without calling refreshItems.
        item = new ListItemConfig(ListItemType.LIST_ITEM_TEXT_SUBTEXT);
        item.setTitle(getString(StringIds.powerSleepModeTitle));
        item.setSubtitle(getString(StringIds.powerSleepModeSummary));
        item.setPayload(14);
        items.add(item);

        item = new ListItemConfig(ListItemType.SETTINGS_LIST_ITEM_TEXT_SUBTEXT_CHECKBOX);
        item.setTitle(getString(StringIds.lipSyncDelayTitle));
        item.setSubtitle(getString(StringIds.lipSyncDelaySummary));
        item.setChecked(player.isLipSyncDelayEnabled());
        item.setPayload(3);
        items.add(item);

        // This row has no subtitle, unlike the other checkbox rows.
        item = new ListItemConfig(ListItemType.SETTINGS_LIST_ITEM_TEXT_SUBTEXT_CHECKBOX);
        item.setTitle(getString(StringIds.volumeNormalizationTitle));
        item.setChecked(prefs.getBooleanPreference("com.solrovia.garrabex.preference.volume_normalization_preference", false));
        item.setPayload(5);
        items.add(item);

        item = new ListItemConfig(ListItemType.LIST_ITEM_TEXT_SUBTEXT);
        item.setTitle(getString(StringIds.dspDelaySubtitle));
        item.setPayload(10);
        items.add(item);

        item = new ListItemConfig(ListItemType.SETTINGS_LIST_ITEM_TEXT_SUBTEXT_CHECKBOX);
        item.setTitle(getString(StringIds.helpSequenceTitle));
        item.setSubtitle(getString(StringIds.helpSequenceSummary));
        item.setChecked(controller.isHelpSequenceEnabled());
        item.setPayload(6);
        items.add(item);

        checked = prefs.getBooleanPreference("com.solrovia.garrabex.preference.mcu_updater_notification_preference", false);
        item = new ListItemConfig(ListItemType.SETTINGS_LIST_ITEM_TEXT_SUBTEXT_CHECKBOX);
        item.setTitle(getString(StringIds.mcuUpdaterNotificationTitle));
        item.setSubtitle(getString(StringIds.mcuUpdaterNotificationSummary));
        item.setChecked(checked);
        item.setPayload(7);
        items.add(item);

        item = new ListItemConfig(ListItemType.LIST_ITEM_TEXT_SUBTEXT);
        item.setTitle(getString(StringIds.resetToolTipsTitle));
        item.setSubtitle(getString(StringIds.resetToolTipsSummary));
        item.setPayload(8);
        items.add(item);

        if (prefs.supportsPushNotifications() || ApplicationSingleton.alwaysShowPushNotifications()) {
            checked = prefs.getBooleanPreference("com.solrovia.garrabex.preference.push_notification_preference", true);
            item = new ListItemConfig(ListItemType.SETTINGS_LIST_ITEM_TEXT_SUBTEXT_CHECKBOX);
            item.setTitle(getString(StringIds.pushNotificationTitle));
            item.setSubtitle(getString(StringIds.pushNotificationSummary));
            item.setChecked(checked);
            item.setPayload(9);
            items.add(item);
        }

        item = new ListItemConfig(ListItemType.SETTINGS_LIST_ITEM_TEXT_SUBTEXT_CHECKBOX);
        item.setTitle(getString(StringIds.remoteSessionsNotificationTitle));
        item.setSubtitle(getString(StringIds.remoteSessionsNotificationSummary));
        item.setChecked(prefs.isRemoteSessionsNotificationEnabled());
        item.setPayload(11);
        items.add(item);

        item = new ListItemConfig(ListItemType.SETTINGS_LIST_ITEM_TEXT_SUBTEXT_CHECKBOX);
        item.setTitle(getText(StringIds.connectSpeakerScreenRemovalTitle));
        item.setSubtitle(getString(StringIds.connectSpeakerScreenRemovalSummary));
        item.setChecked(prefs.isConnectSpeakerScreenRemoved());
        item.setPayload(12);
        items.add(item);

        // Computed once per rebuild, so the disabled and dimmed state follows the device's current
        // microphone status each time refreshItems runs.
        boolean disableAutoDelayCalibration = !AutoDelayDeviceFilter.hasMicrophone(getThemedContext());
        item = new ListItemConfig(ListItemType.LIST_ITEM_TEXT_SUBTEXT);
        item.setTitle(getText(StringIds.autoDelayCalibrationTitle));
        item.setSubtitle(getString(StringIds.autoDelayCalibrationSummary));
        item.setPayload(13);
        item.setDisabled(disableAutoDelayCalibration);
        item.setDimmed(disableAutoDelayCalibration);
        items.add(item);

        return items;
    }

    @Override
    protected int getTitleColor() {
        return ColorIds.settingsTitleColor;
    }

    @Override
    protected CharSequence getSubtitle() {
        return getResources().getString(StringIds.advancedSettingsSubtitle);
    }

    @Override
    protected Drawable getNavigationIcon() {
        // mutate() is applied before wrapping, so the tint below changes only this copy and not
        // other users of the same drawable. The icon is picked through the theme attribute
        // resolved against the themed context.
        Drawable wrappedDrawable = DrawableCompat.wrap(ApplicationSingleton.getThemedDrawable(getResources(),
                ApplicationSingleton.resolveAttributeResourceId(getThemedContext(), AttrIds.iconTheme),
                DrawableIds.navigationIcon).mutate());
        DrawableCompat.setTint(wrappedDrawable, ContextCompat.getColor(getThemedContext(), ColorIds.navigationIconTint));

        return wrappedDrawable;
    }

    @Override
    protected String getDataKey() {
        return "AdvancedSettingsFragment";
    }

    /**
     * Every row is rebuilt from current state rather than one row being patched, so a setting
     * changed elsewhere also shows after a tap or a permission broadcast.
     */
    private void refreshItems() {
        setItems2(getDummyItems());
    }

    /**
     * The singletons and broadcast manager fetched here are used by every other method. The
     * receiver listens only for the pause-during-call permission action and rebuilds the list when
     * it arrives, so the checkbox updates once the permission flow reports back.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        prefs = ApplicationSingleton.getInstance();
        controller = GarraBexController.getInstance();
        player = PlayerFacade.getInstance();
        localBroadcastManager = LocalBroadcastManager.getInstance(context);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.solrovia.garrabex.action.pause_during_call_permission");
        pauseDuringCallReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                switch (action) {
                    case "com.solrovia.garrabex.action.pause_during_call_permission":
                        refreshItems();
                        break;
                }
            }
        };
        localBroadcastManager.registerReceiver(pauseDuringCallReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        localBroadcastManager.unregisterReceiver(pauseDuringCallReceiver);
    }

    /**
     * The permission is not requested here; a request goes out through the local broadcast
     * manager. The denial count defaults to 0 when unset, so counts of 0 or 1 send the intent with
     * no extras, and a count of 2 or more on Android 12 or later adds both flags.
     */
    private void requestReadPhoneStatePermission() {
        Intent requestPermissionIntent = new Intent();
        requestPermissionIntent.setAction("com.solrovia.garrabex.speaker.main.action.request_read_phone_state");
        int deniedCount = ApplicationSingleton.getInstance().getIntPreference(
                "com.solrovia.garrabex.speaker.source.request.key.request_read_phone_state.denied_count", 0);
        // After repeated denials the permission dialog is shown without the rationale
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && deniedCount >= 2) {
            requestPermissionIntent.putExtra("com.solrovia.garrabex.speaker.main.action.extra.request_permission_dialog_data", true);
            requestPermissionIntent.putExtra("com.solrovia.garrabex.speaker.main.action.extra.request_permission_dialog_skip_rationale", true);
        }
        getLocalBroadcastManager().sendBroadcast(requestPermissionIntent);
    }
}
