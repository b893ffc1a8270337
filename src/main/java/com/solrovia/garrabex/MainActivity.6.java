package com.solrovia.garrabex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.solrovia.garrabex.pandora.ui.nowplaying.PandoraNowPlayingActivity;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.PartnerService;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.GarraBexError;
import com.solrovia.garrabex.sdk.controller.GarraBexGroup;
import com.solrovia.garrabex.sdk.controller.PlaybackState;
import com.solrovia.garrabex.sdk.controller.RepeatMode;
import com.solrovia.garrabex.sdk.controller.SessionType;
import com.solrovia.garrabex.sdk.controller.SpeakerLayout;
import com.solrovia.garrabex.sdk.controller.ZoneEventListener;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlaybackError;
import com.solrovia.garrabex.sdk.update.UpdateManager;
import com.solrovia.garrabex.speaker.ModularAppCompatActivity;
import com.solrovia.garrabex.speaker.SpeakerDeviceList;
import com.solrovia.garrabex.speaker.SpeakerDialogs;
import com.solrovia.garrabex.speaker.ZonePanel;
import com.solrovia.garrabex.speaker.ZoneVolumePanel;
import selrifen.SelriFenData;
import selrifen.PresetListener;
import app.alleren.setup2.AlleRenSetupDisbandViewModel;
import app.alleren.setup2.SpeakerSelectionViewModel;
import app.setup3.SetupOptions;
import app.setup3.SetupState;
import app.alleren.setup.AlleRenDisbandSpeakerListFragment;
import app.zone.control.ZoneMenuEntry;
import app.permissions.PermissionChecker;
import app.preset2.Preset;
import app.rating.RatingPrompt;
import garrabex.setup.WifiSetupController;
import app.tidal.state.ControllerState;
import app.renvoro.SetupType;
import app.renvoro.SpeakerType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * This is the main activity. It drives most navigation through local broadcasts: each registered
 * action maps to one case in the receiver set up in onCreate, and that case shows a fragment,
 * panel, dialog or activity. It also serves as the callback target for the zone panel, the zone
 * volume panel and the speaker device list, and as a zone event listener.
 */
public class MainActivity extends ModularAppCompatActivity implements ZonePanel.PanelCallback, ZoneVolumePanel.PanelCallback,
        SpeakerDeviceList.SheetListener, ZoneEventListener {
    private GarraBexController deviceController;
    private WifiSetupController sessionManager;
    private UpdateManager updateManager;
    private ApplicationSingleton appPreferences;
    private FragmentManager fragmentManager;
    private BroadcastReceiver broadcastReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private boolean pendingDeviceSetup;
    private ActionBar actionBar;
    private ZonePanel loadingController;
    public ZoneVolumePanel zoneVolumePanel;
    public SpeakerDeviceList speakerController;
    public SpeakerDialogs dialogHelper;
    private SpeakerSelectionViewModel alleRenController;
    private Thread worker;
    private PermissionChecker appEventBus;
    private boolean interactionAllowed = false;
    private boolean navigationAllowed = false;
    private boolean isWaitingForUpdate = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The singletons and the dialog helper are fetched before the brought-to-front check.
        // These fields are therefore assigned even when onCreate returns early below.
        deviceController = GarraBexController.getInstance();
        sessionManager = WifiSetupController.getInstance();
        updateManager = UpdateManager.getInstance();
        appPreferences = ApplicationSingleton.getInstance();
        alleRenController = (SpeakerSelectionViewModel) androidx.lifecycle.l0_2.e(this).a(SpeakerSelectionViewModel.class);
        dialogHelper = new SpeakerDialogs(getApplicationContext());
        // When the launching intent has FLAG_ACTIVITY_BROUGHT_TO_FRONT set, only the platform's
        // onCreate runs and the method returns. No layout, fragments, presenters or broadcast
        // receiver are set up on this path. super.onCreate must still be called on it, or Android
        // throws SuperNotCalledException.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            super.onCreate(savedInstanceState);
            logInfo("onCreate - FLAG_ACTIVITY_BROUGHT_TO_FRONT isn't set");
            return;
        }

        // This runs before super.onCreate, so it cannot depend on anything the superclass sets up
        // there.
        preInitialize();
        super.onCreate(savedInstanceState);
        setContentView(Layouts.mainActivityLayout);
        setupToolbar();
        hideSystemUi();

        initMainView();
        initHomePresenter();
        initSpeakerPresenter();

        // This field is assigned only after the layout and the three init calls. During those
        // calls it is still null.
        fragmentManager = W();

        // The flag defaults to false when the launching intent lacks the extra. It decides whether
        // startLinkTimerOrUpdate runs at the end of onCreate.
        isWaitingForUpdate = getIntent().getBooleanExtra("PHILIPS_UPDATE_AVAILABLE_KEY", false);
        appEventBus = PermissionChecker.getInstance();

        // The saved state is null only on a fresh start, not when the activity is recreated. On
        // recreation the initial fragment is not added again and the open counters are not
        // incremented, so each real launch counts once.
        if (savedInstanceState == null) {
            showInitialFragment();
            // Increment the number of times the user has opened the app since installation for app ratings prompt
            RatingPrompt.incrementCounter("com.solrovia.garrabex.app_opened_since_installation_key");
            RatingPrompt.incrementCounter("com.solrovia.garrabex.app_opened_since_caprica_update_key");
        }

        // The saved state is passed on, and it is null on a fresh start.
        requestReadPhoneStatePermission(savedInstanceState);

        initializeApp();

        // Each action here only does something if the switch in the receiver has a case with the
        // same string. An action with no case reaches default and is ignored. A case whose action
        // is missing from this filter never runs, because LocalBroadcastManager matches against
        // this filter before calling onReceive.
        final IntentFilter ifilter = new IntentFilter();
        ifilter.addAction("com.solrovia.garrabex.speaker.module_fragment");
        ifilter.addAction("com.solrovia.garrabex.speaker.music_service_fragment");
        ifilter.addAction("com.solrovia.garrabex.speaker.ui.startup.search_fragment");
        ifilter.addAction("com.solrovia.garrabex.speaker.action.launch_source_browser");
        ifilter.addAction("com.solrovia.garrabex.speaker.action.launch_start_panel");
        ifilter.addAction("com.solrovia.garrabex.speaker.action.launch_zone_volume_panel");
        ifilter.addAction("com.solrovia.garrabex.speaker.action.launch_add_remove_switch_speaker_panel");
        ifilter.addAction("com.solrovia.garrabex.surround_sound.list_fragment");
        ifilter.addAction("com.solrovia.garrabex.surround_sound.rename_fragment");
        ifilter.addAction("com.solrovia.garrabex.surround_sound.setup_fragment");
        ifilter.addAction("com.solrovia.garrabex.surround_sound.speaker_setup_fragment");
        ifilter.addAction("com.solrovia.garrabex.surround_sound.receiver_setup_fragment");
        ifilter.addAction("com.solrovia.garrabex.surround_sound.two_rear_setup_fragment");
        ifilter.addAction("com.solrovia.garrabex.surround_sound.one_rear_setup_fragment");
        ifilter.addAction("com.solrovia.garrabex.surround_sound.select_speaker_setup_fragment");
        ifilter.addAction("com.solrovia.garrabex.surround_sound.select_distance_setup_fragment");
        ifilter.addAction("com.solrovia.garrabex.surround_sound.check_left_speaker_fragment");
        ifilter.addAction("com.solrovia.garrabex.surround_sound.switch_left_right_speaker_fragment");
        ifilter.addAction("com.solrovia.garrabex.surround_sound.setup_progress_fragment");
        ifilter.addAction("com.solrovia.garrabex.surround_sound.edit_intro_fragment");
        ifilter.addAction("com.solrovia.garrabex.surround_sound.edit_level_fragment");
        ifilter.addAction("com.solrovia.garrabex.surround_sound.edit_distance_fragment");
        ifilter.addAction("com.solrovia.garrabex.surround_sound.delete_fragment");
        ifilter.addAction("com.solrovia.garrabex.autodelaycalibration.auto_delay_calibration_fragment");
        ifilter.addAction("com.solrovia.garrabex.autodelaycalibration.auto_delay_calibration_progress_fragment");
        ifilter.addAction("com.solrovia.garrabex.speaker.ui.update.update_available_fragment");
        ifilter.addAction("com.solrovia.garrabex.speaker.ui.update.update_garrabex_device_software_fragment");
        ifilter.addAction("com.solrovia.garrabex.speaker.garrabex_groups_fragment");
        ifilter.addAction("com.solrovia.garrabex.speaker.garrabex_group_name_fragment");
        ifilter.addAction("com.solrovia.garrabex.speaker.garrabex_group_select_device_fragment");
        ifilter.addAction("com.solrovia.garrabex.preset.ui.recent_fragment");
        ifilter.addAction("com.solrovia.garrabex.preset.ui.preset_fragment");
        ifilter.addAction("com.solrovia.garrabex.preset.ui.preset_settings_fragment");
        ifilter.addAction("com.solrovia.garrabex.preset.ui.hardware_preset_fragment");
        ifilter.addAction("com.solrovia.garrabex.preset.ui.hardware_preset_select_fragment");
        ifilter.addAction("com.solrovia.garrabex.preset.ui.hardware_preset_stereo_select_fragment");
        ifilter.addAction("com.solrovia.garrabex.preset.ui.hardware_preset_setting_fragment");
        ifilter.addAction("com.solrovia.garrabex.preset.ui.hardware_preset_settings_repeat_mode_dialog_fragment");
        ifilter.addAction("com.solrovia.garrabex.preset.ui.hardware_preset_settings_single_speaker_fragment");
        ifilter.addAction("com.solrovia.garrabex.preset.ui.hardware_preset_settings_speakers_fragment");
        ifilter.addAction("com.solrovia.garrabex.preset.ui.hardware_preset_settings_volume_override_dialog_fragment");
        ifilter.addAction("com.solrovia.garrabex.preset.migration.preset_migration_fragment");
        ifilter.addAction("com.solrovia.garrabex.preset.preset_playback_notification_service_complete");
        ifilter.addAction("com.solrovia.garrabex.speaker.spotify_activity");
        ifilter.addAction("com.solrovia.garrabex.speaker.line_in_setup_activity");
        ifilter.addAction("com.solrovia.garrabex.speaker.line_in_activity");
        ifilter.addAction("com.solrovia.garrabex.speaker.line_in_edit_activity");
        ifilter.addAction("com.solrovia.garrabex.speaker.rename_activity");
        ifilter.addAction("com.solrovia.garrabex.preset.hardware_preset_activity");
        ifilter.addAction("com.solrovia.garrabex.speaker.stereo_setup_activity");
        ifilter.addAction("com.solrovia.garrabex.speaker.settings_activity");
        ifilter.addAction("com.solrovia.garrabex.speaker.partner_service");
        ifilter.addAction("com.solrovia.garrabex.speaker.action.launch_music_service_activity");
        ifilter.addAction("com.solrovia.garrabex.speaker.action.launch_music_service_activity_now_playing");
        ifilter.addAction("com.solrovia.garrabex.speaker.action.launch_music_service_activity_login");
        ifilter.addAction("com.solrovia.garrabex.speaker.show_saved_preset_dialog");
        ifilter.addAction("com.solrovia.garrabex.preset.ui.is_preset_list_empty_intent_action");
        ifilter.addAction("com.solrovia.garrabex.preset.ui.is_recent_list_empty_intent_action");
        ifilter.addAction("com.solrovia.garrabex.preset.ui.delete_last_item_action");
        ifilter.addAction("com.solrovia.garrabex.speaker.finish_current_fragment");
        ifilter.addAction("com.solrovia.garrabex.spotify.pop_to_specified_tag");
        ifilter.addAction("com.solrovia.garrabex.update_action_bar_separator_color");
        ifilter.addAction("com.solrovia.garrabex.speaker.main.action.request_read_phone_state");
        ifilter.addAction("com.solrovia.garrabex.speaker.action.primary_device_power_off");
        ifilter.addAction("com.solrovia.garrabex.speaker.action.primary_device_source_switch");
        ifilter.addAction("com.solrovia.garrabex.speaker.action.primary_device_taken_over");
        ifilter.addAction("com.solrovia.garrabex.speaker.action.primary_device_remote_closed");
        ifilter.addAction("com.solrovia.garrabex.speaker.action.communication_lost");
        ifilter.addAction("com.solrovia.garrabex.settings.settings_fragment");
        ifilter.addAction("com.solrovia.garrabex.settings.about_fragment");
        ifilter.addAction("com.solrovia.garrabex.settings.troubleshooting_fragment");
        ifilter.addAction("com.solrovia.garrabex.setting.learn_more_fragment");
        ifilter.addAction("com.solrovia.garrabex.setting.dts_video_dialog_fragment");
        ifilter.addAction("com.solrovia.garrabex.settings.licenses_fragment");
        ifilter.addAction("com.solrovia.garrabex.settings.power_sleep_mode_fragment");
        ifilter.addAction("com.solrovia.garrabex.settings.advanced_settings_fragment");
        ifilter.addAction("com.solrovia.garrabex.settings.dsp_delay_fragment");
        ifilter.addAction("com.solrovia.garrabex.settings.amazon_alexa");
        ifilter.addAction("com.solrovia.garrabex.preset.ui.garrabex_preset_fragment");
        ifilter.addAction("com.solrovia.garrabex.settings.add_device_activity");
        ifilter.addAction("com.solrovia.garrabex.settings.update_system");
        ifilter.addAction("com.solrovia.garrabex.settings.privacy_policy");
        ifilter.addAction("com.solrovia.garrabex.settings.terms_and_conditions");
        ifilter.addAction("com.solrovia.garrabex.settings.faq");
        ifilter.addAction("com.solrovia.garrabex.settings.exit_application");
        ifilter.addAction("com.solrovia.garrabex.speaker.ui.stereo.stereo_edit_fragment");
        ifilter.addAction("com.solrovia.garrabex.speaker.ui.stereo.stereo_name_fragment");
        ifilter.addAction("com.solrovia.garrabex.speaker.ui.stereo.stereo_select_device_fragment");
        ifilter.addAction("com.solrovia.garrabex.speaker.ui.stereo.stereo_setup_fragment");
        ifilter.addAction("com.solrovia.garrabex.speaker.ui.stereo.stereo_choose_name_fragment");
        ifilter.addAction("com.solrovia.garrabex.speaker.ui.stereo.stereo_microphone_muted_fragment");
        ifilter.addAction("com.solrovia.garrabex.speaker.ui.stereo.stereo_select_subwoofer_layout_fragment");
        ifilter.addAction("com.solrovia.garrabex.speaker.ui.stereo.stereo_mode_three_setup_fragment");
        ifilter.addAction("com.solrovia.garrabex.speaker.ui.stereo.stereo_confirm_speaker_fragment");
        ifilter.addAction("com.solrovia.garrabex.speaker.ui.stereo.stereo_try_again_fragment");
        ifilter.addAction("com.solrovia.garrabex.speaker.ui.stereo.stereo_device_not_restored_fragment");
        ifilter.addAction("com.solrovia.garrabex.speaker.ui.stereo.pop_stereo_edit_fragment");
        ifilter.addAction("com.solrovia.garrabex.speaker.ui.stereo.stereo_soft_ap_failure_fragment");
        ifilter.addAction("com.solrovia.garrabex.speaker.ui.rename.rename_alexa_fragment");
        ifilter.addAction("com.solrovia.garrabex.speaker.ui.rename.rename_choose_name_fragment");
        ifilter.addAction("com.solrovia.garrabex.speaker.ui.rename.rename_custom_name_fragment");
        ifilter.addAction("com.solrovia.garrabex.speaker.ui.rename.rename_select_device_fragment");
        ifilter.addAction("com.solrovia.garrabex.speaker.ui.rename.stereo_device_rename_fragment");
        ifilter.addAction("com.solrovia.garrabex.speaker.startup.eula_fragment_complete");
        ifilter.addAction("com.solrovia.garrabex.speaker.startup.nag_fragment_complete");
        ifilter.addAction("com.solrovia.garrabex.speaker.startup.search_fragment_complete");
        ifilter.addAction("com.solrovia.garrabex.speaker.startup.search_fragment_add_device");
        ifilter.addAction("com.solrovia.garrabex.speaker.startup.wifi_fragment_complete");
        ifilter.addAction("com.solrovia.garrabex.speaker.startup.welcome_fragment_complete");
        ifilter.addAction("com.solrovia.garrabex.speaker.startup.dish_music_instruction_complete");
        ifilter.addAction("com.solrovia.garrabex.speaker.ui.startup.dish_music_instruction_fragment");
        ifilter.addAction("com.solrovia.garrabex.speaker.garrabex_error_dialog_fragment");
        ifilter.addAction("com.solrovia.garrabex.add_blur_layer");
        ifilter.addAction("com.solrovia.garrabex.remove_blur_layer");
        ifilter.addAction("com.solrovia.garrabex.on_preset_select_close_start_panel");
        ifilter.addAction("com.solrovia.garrabex.close_start_panel");
        ifilter.addAction("com.solrovia.garrabex.recent_and_scenes_loading_dialog_show");
        ifilter.addAction("com.solrovia.garrabex.recent_and_scenes_loading_dialog_dismiss");
        ifilter.addAction("com.solrovia.garrabex.recent_and_scenes_loading_dialog_showing_start_panel");
        ifilter.addAction("com.solrovia.garrabex.show_footer_divider");
        ifilter.addAction("com.solrovia.garrabex.hide_footer_divider");
        ifilter.addAction("com.solrovia.garrabex.stream_from_unavailable");
        ifilter.addAction("com.solrovia.garrabex.speaker.action.switch_to_default_or_clm_audio_mode");
        ifilter.addAction("com.solrovia.garrabex.alleren.action.home_theater_intro");
        ifilter.addAction("com.solrovia.garrabex.alleren.action.home_theater_select_soundbar");
        ifilter.addAction("com.solrovia.garrabex.alleren.action.home_theater_select_left_surround");
        ifilter.addAction("com.solrovia.garrabex.alleren.action.home_theater_select_right_surround");
        ifilter.addAction("com.solrovia.garrabex.alleren.action.home_theater_select_subwoofer");
        ifilter.addAction("com.solrovia.garrabex.alleren.action.home_theater_confirm_setup");
        ifilter.addAction("com.solrovia.garrabex.alleren.action.home_theater_setting_up");
        ifilter.addAction("com.solrovia.garrabex.alleren.action.home_theater_disband_failure");
        ifilter.addAction("com.solrovia.garrabex.alleren.action.home_theater_disband_success");
        ifilter.addAction("com.solrovia.garrabex.alleren.action.home_theater_disband");
        ifilter.addAction("com.solrovia.garrabex.alleren.action.home_theater_list");
        ifilter.addAction("com.solrovia.garrabex.alleren.action.home_theater_setup_success");
        ifilter.addAction("com.solrovia.garrabex.alleren.action.home_theater_setup_failure");
        ifilter.addAction("com.solrovia.garrabex.alleren.action.edit_home_theater");
        ifilter.addAction("com.solrovia.garrabex.alleren.action.edit_home_theater_distance");
        ifilter.addAction("com.solrovia.garrabex.alleren.action.edit_home_theater_volume_trim");
        ifilter.addAction("com.solrovia.garrabex.alleren.action.select_subwoofer_layout_mode_six");
        ifilter.addAction("com.solrovia.garrabex.alleren.action.select_surround_subwoofer_layout");
        ifilter.addAction("com.solrovia.garrabex.alleren.action.select_receiver_fragment");
        ifilter.addAction("com.solrovia.garrabex.alleren.action.home_theater_select_soundbar");
        ifilter.addAction("com.solrovia.garrabex.alleren.action.home_theater_select_left_surround");
        ifilter.addAction("com.solrovia.garrabex.alleren.action.home_theater_select_right_surround");
        ifilter.addAction("com.solrovia.garrabex.alleren.action.home_theater_select_subwoofer");
        ifilter.addAction("com.solrovia.garrabex.alleren.action.home_theater_confirm_setup");
        ifilter.addAction("com.solrovia.garrabex.alleren.action.home_theater_setting_up");
        ifilter.addAction("com.solrovia.garrabex.alleren.action.home_theater_disband_failure");
        ifilter.addAction("com.solrovia.garrabex.alleren.action.home_theater_disband_success");
        ifilter.addAction("com.solrovia.garrabex.alleren.action.home_theater_disband");
        ifilter.addAction("com.solrovia.garrabex.alleren.action.home_theater_list");
        ifilter.addAction("com.solrovia.garrabex.alleren.action.home_theater_setup_success");
        ifilter.addAction("com.solrovia.garrabex.alleren.action.home_theater_setup_failure");
        ifilter.addAction("com.solrovia.garrabex.alleren.action.edit_home_theater");
        ifilter.addAction("com.solrovia.garrabex.alleren.action.edit_home_theater_distance");
        ifilter.addAction("com.solrovia.garrabex.alleren.action.edit_home_theater_volume_trim");
        ifilter.addAction("com.solrovia.garrabex.alleren.action.home_theater_try_again_fragment");
        ifilter.addAction("com.solrovia.garrabex.alleren.action.home_theater_troubleshooting_fragment");
        ifilter.addAction("com.solrovia.garrabex.alleren.action.home_theater_paring_failure_fragment");
        ifilter.addAction("com.solrovia.garrabex.alleren.action.home_theater_softap_failure_fragment");
        ifilter.addAction("com.solrovia.garrabex.alleren.action.home_theater_troubleshooting_searching_fragment");
        ifilter.addAction("com.solrovia.garrabex.alleren.action.home_theater_disband_speaker_list_fragment");
        ifilter.addAction("com.solrovia.garrabex.alleren.action.home_theater_restart_required_fragment");
        ifilter.addAction("com.solrovia.garrabex.alleren.action.pop_home_theater_restart_required_fragment");
        ifilter.addAction("com.solrovia.garrabex.startup.startup_permission_fragment");
        ifilter.addAction("com.solrovia.garrabex.startup.permission.action_complete");
        ifilter.addAction("com.solrovia.garrabex.setup.launch_success");
        ifilter.addAction("PHILIPS_DOWNLOAD_COMPLETE");
        ifilter.addAction("open_start_panel_if_needed");
        ifilter.addAction("com.solrovia.garrabex.speaker.action.launch_start_panel_on_module_fragment");
        // LocalBroadcastManager delivers only within this process and calls onReceive on the main
        // thread. That is why the cases below can touch views and fragments directly.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // The anonymous receiver holds a reference to this activity and reaches its state through
        // the static MainActivity accessors.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, final Intent data) {
                // Until setup completes, every matching broadcast is added to the pending list and
                // none is acted on. This applies whatever its action is, so the whole switch below
                // is skipped. Whether a queued intent is ever handled depends on the code that
                // drains that list.
                if (!MainActivity.isSetupComplete(MainActivity.this)) {
                    // Intents arriving before setup completes are queued
                    MainActivity.getPendingIntents(MainActivity.this).add(data);
                }
                else {
                    // A case body in braces scopes its locals, so names such as controllerState or
                    // editDevice can be reused from case to case. Cases with no break between
                    // them, such as the two close-start-panel actions, share one handler.
                    switch (data.getAction()) {
                        case "com.solrovia.garrabex.close_start_panel":
                        // The refresh broadcast goes out before the zone panel is hidden. Both
                        // close actions take this path.
                        case "com.solrovia.garrabex.on_preset_select_close_start_panel": {
                            Intent refreshIntent = new Intent();
                            refreshIntent.setAction("com.solrovia.garrabex.speaker.refresh_speaker_list");
                            MainActivity.getBroadcastManager(MainActivity.this).sendBroadcast(refreshIntent);
                            MainActivity.getZonePanel(MainActivity.this).hide();
                            break;
                        }
                        case "com.solrovia.garrabex.settings.settings_fragment":
                            MainActivity.showSettingsFragment(MainActivity.this);
                            break;
                        case "com.solrovia.garrabex.stream_from_unavailable":
                            MainActivity.handleStreamUnavailable(MainActivity.this);
                            break;
                        // The edit screen opens only for a non-null layout that has a setup device
                        // and reports isValid. Otherwise the broadcast is dropped without
                        // feedback.
                        case "com.solrovia.garrabex.surround_sound.edit_intro_fragment": {
                            SpeakerLayout surroundSetup = (SpeakerLayout) data.getSerializableExtra("com.solrovia.garrabex.surround_sound.setup_info_serializable_arg");
                            if (surroundSetup != null && surroundSetup.getSetupDevice() != null && surroundSetup.isValid()) {
                                MainActivity.handleSurroundEditIntro(MainActivity.this, surroundSetup);
                            }
                            break;
                        }
                        case "com.solrovia.garrabex.alleren.action.home_theater_disband_success": {
                            SpeakerLayout disbandedAlleRenSetup = (SpeakerLayout) data.getSerializableExtra("AlleRenSetup");
                            // The layout is passed as read and is null when the extra is absent.
                            MainActivity.onAlleRenDisbandSuccess(MainActivity.this, disbandedAlleRenSetup);
                            break;
                        }
                        case "com.solrovia.garrabex.recent_and_scenes_loading_dialog_showing_start_panel": {
                            String sceneStartedPlayingDeviceId = data.getStringExtra("com.solrovia.garrabex.recent_and_scenes_loading_dialog_primary_speaker_id");
                            dismissLoadingDialog(sceneStartedPlayingDeviceId, true);
                            break;
                        }
                        case "com.solrovia.garrabex.alleren.action.home_theater_disband_speaker_list_fragment": {
                            if (MainActivity.getZonePanel(MainActivity.this).getState() == 3) {
                                MainActivity.getZonePanel(MainActivity.this).hide();
                            }
                            if (MainActivity.getActivityFragmentManager(MainActivity.this).n0() > 1) {
                                MainActivity.popToTag(MainActivity.this, "ModuleFragment");
                            }
                            AlleRenSetupDisbandViewModel scanningViewModel = data.getSerializableExtra("alleRenSetupDisbandViewModel") != null
                                    ? (AlleRenSetupDisbandViewModel) data.getSerializableExtra("alleRenSetupDisbandViewModel") : null;
                            MainActivity.handleDisbandList(MainActivity.this, scanningViewModel);
                            break;
                        }
                        // The start panel is launched first, then the speaker list refresh is
                        // broadcast.
                        case "com.solrovia.garrabex.speaker.action.launch_start_panel":
                            MainActivity.launchStartPanel(MainActivity.this);
                            broadcastRefreshSpeakerList();
                            break;
                        case "com.solrovia.garrabex.preset.preset_playback_notification_service_complete": {
                            PlaybackError playbackError = (PlaybackError) data.getSerializableExtra("com.solrovia.garrabex.preset.preset_playback_notification_service_error_enum");
                            ZoneId playbackZone = (ZoneId) data.getSerializableExtra("com.solrovia.garrabex.preset.preset_playback_notification_service_zone");
                            // A missing sling extra counts as false.
                            boolean sling = data.getExtras()
                                    .getBoolean("com.solrovia.garrabex.preset.preset_playback_notification_service_sling", false);
                            Preset playbackPreset = (Preset) data.getSerializableExtra("com.solrovia.garrabex.preset.preset_playback_notification_service_preset_data");
                            String.format(Locale.getDefault(), "mPresetPlaybackReceiver received %s on %s",
                                    playbackError, playbackZone);
                            String primarySpeakerId = data.getStringExtra("com.solrovia.garrabex.recent_and_scenes_loading_dialog_primary_speaker_id");
                            // The error, zone, speaker id and preset are forwarded as read, and
                            // each is null when its extra is absent.
                            MainActivity.onPresetPlaybackComplete(MainActivity.this, playbackError, playbackZone, sling,
                                    primarySpeakerId, playbackPreset);
                            break;
                        }
                        case "com.solrovia.garrabex.speaker.action.launch_music_service_activity": {
                            ZoneMenuEntry entry = (ZoneMenuEntry) data.getSerializableExtra("com.solrovia.garrabex.speaker.extra.launch_music_service_activity");
                            final DeviceGroup deviceWrapperLaunchMusicService = (DeviceGroup) data.getSerializableExtra("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_session_primary_device");
                            final DeviceGroup deviceWrapperLaunchMusicService2 = (DeviceGroup) data.getSerializableExtra("com.solrovia.garrabex.linein.ui.primary_device_extra");
                            ArrayList deviceListLaunchMusicService = (ArrayList) data.getSerializableExtra("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_session_device_list");
                            boolean popNowPlaying = data.getBooleanExtra("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_pop_now_playing", false);
                            // The service is launched only when a menu entry was sent. The two
                            // primary-device groups and the device list may still be null.
                            if (entry != null) {
                                MainActivity.callLaunchMusicService(MainActivity.this, entry, deviceWrapperLaunchMusicService,
                                        deviceListLaunchMusicService, popNowPlaying, deviceWrapperLaunchMusicService2);
                            }
                            break;
                        }
                        // This uses the same validity gate as the other surround edit actions:
                        // non-null layout, setup device present, and isValid.
                        case "com.solrovia.garrabex.surround_sound.edit_distance_fragment": {
                            SpeakerLayout editDistanceSetup = (SpeakerLayout) data.getSerializableExtra("com.solrovia.garrabex.surround_sound.setup_info_serializable_arg");
                            if (editDistanceSetup != null && editDistanceSetup.getSetupDevice() != null && editDistanceSetup.isValid()) {
                                MainActivity.handleSurroundEditDistance(MainActivity.this, editDistanceSetup);
                            }
                            break;
                        }
                        case "com.solrovia.garrabex.speaker.garrabex_group_select_device_fragment": {
                            String groupNameFromIntent = data.getStringExtra("com.solrovia.garrabex.speaker.garrabex_group_name_string_arg");
                            GarraBexGroup groupFromIntent = (GarraBexGroup) data.getSerializableExtra("com.solrovia.garrabex.speaker.garrabex_group_edit_serializable_arg");
                            MainActivity.showGarraBexGroupSelectDevice(MainActivity.this, groupNameFromIntent, groupFromIntent);
                            break;
                        }
                        case "com.solrovia.garrabex.settings.update_system":
                            MainActivity.showUpdateSystem(MainActivity.this);
                            break;
                        case "com.solrovia.garrabex.setting.learn_more_fragment":
                            MainActivity.handleLearnMore(MainActivity.this);
                            break;
                        case "com.solrovia.garrabex.preset.migration.preset_migration_fragment":
                            MainActivity.showPresetMigration(MainActivity.this);
                            break;
                        case "com.solrovia.garrabex.alleren.action.home_theater_list":
                            MainActivity.handleAlleRenList(MainActivity.this);
                            break;
                        // The start panel is not opened while the settings fragment is current.
                        case "com.solrovia.garrabex.speaker.action.launch_start_panel_on_module_fragment":
                            if (!MainActivity.getCurrentFragmentTag(MainActivity.this).equals("SettingsFragment")) {
                                openStartPanelIfNeeded();
                            }
                            break;
                        case "com.solrovia.garrabex.settings.privacy_policy":
                            MainActivity.showPrivacyPolicy(MainActivity.this);
                            break;
                        case "com.solrovia.garrabex.startup.permission.action_complete":
                            // The seven continueStartup flags differ at each startup step:
                            // permission, welcome, Wi-Fi, nag and EULA each pass their own
                            // pattern. Changing one pattern changes only that step's continuation.
                            MainActivity.continueStartup(MainActivity.this, true, true, true, false, false, false, true);
                            break;
                        case "com.solrovia.garrabex.speaker.ui.stereo.stereo_select_device_fragment": {
                            final DeviceGroup editDevices = (DeviceGroup) data.getSerializableExtra("com.solrovia.garrabex.speaker.ui.stereo.garrabex_device_intent_extra");
                            final ControllerState controllerState = (ControllerState) data.getSerializableExtra("com.solrovia.garrabex.speaker.ui.stereo.garrabex_stereo_setup_intent_extra");
                            // Both illustration ids default to 0 when their extras are absent.
                            MainActivity.showStereoSelectDevice(MainActivity.this, editDevices,
                                    data.getIntExtra("com.solrovia.garrabex.speaker.ui.stereo.stereo_illustration_text_for_device_intent_extra", 0),
                                    data.getIntExtra("com.solrovia.garrabex.speaker.ui.stereo.stereo_illustration_image_for_device_intent_extra", 0),
                                    controllerState);
                            break;
                        }
                        case "open_start_panel_if_needed":
                            openStartPanelIfNeeded();
                            break;
                        case "com.solrovia.garrabex.settings.add_device_activity":
                            MainActivity.callShowSetupRoutine(MainActivity.this);
                            break;
                        case "com.solrovia.garrabex.surround_sound.list_fragment": {
                            boolean findAlleren = data.getBooleanExtra("UpdateEntry", false);
                            MainActivity.handleSurroundList(MainActivity.this, findAlleren);
                            break;
                        }
                        case "com.solrovia.garrabex.alleren.action.home_theater_intro":
                            MainActivity.handleAlleRenIntro(MainActivity.this);
                            break;
                        case "com.solrovia.garrabex.surround_sound.setup_progress_fragment": {
                            DeviceGroup setupFrontDevice = (DeviceGroup) data.getSerializableExtra("com.solrovia.garrabex.surround_sound.front_device_serializable_arg");
                            DeviceGroup setupLeftDevice = (DeviceGroup) data.getSerializableExtra("com.solrovia.garrabex.surround_sound.left_device_serializable_arg");
                            DeviceGroup setupRightDevice = (DeviceGroup) data.getSerializableExtra("com.solrovia.garrabex.surround_sound.right_device_serializable_arg");
                            DeviceGroup setupRearDevice = (DeviceGroup) data.getSerializableExtra("com.solrovia.garrabex.surround_sound.rear_device_serializable_arg");
                            String setupFrontDistance = data.getStringExtra("com.solrovia.garrabex.surround_sound.front_distance_string_arg");
                            String setupLeftDistance = data.getStringExtra("com.solrovia.garrabex.surround_sound.left_distance_string_arg");
                            String setupRightDistance = data.getStringExtra("com.solrovia.garrabex.surround_sound.right_distance_string_arg");
                            String setupRearDistance = data.getStringExtra("com.solrovia.garrabex.surround_sound.rear_distance_string_arg");
                            SetupType setupType = (SetupType) data.getSerializableExtra("com.solrovia.garrabex.surround_sound.setup_type_serializable_arg");
                            boolean rearDeviceConnected = data.getBooleanExtra("RearReceiverDevice", false);
                            // The rear device count defaults to 0 and the rear-connected flag
                            // defaults to false when absent.
                            int rearDeviceCount = data.getIntExtra("RearDeviceCount", 0);
                            MainActivity.handleSurroundProgress(MainActivity.this, setupType, setupFrontDevice, setupLeftDevice,
                                    setupRightDevice, setupRearDevice, setupFrontDistance, setupLeftDistance,
                                    setupRightDistance, setupRearDistance, rearDeviceConnected, rearDeviceCount);
                            break;
                        }
                        case "com.solrovia.garrabex.speaker.ui.stereo.stereo_edit_fragment": {
                            final DeviceGroup stereoEditDevice = (DeviceGroup) data.getSerializableExtra("com.solrovia.garrabex.speaker.ui.stereo.garrabex_device_intent_extra");
                            // The stereo edit screen opens only when a device was sent.
                            if (stereoEditDevice != null) {
                                MainActivity.showStereoEdit(MainActivity.this, stereoEditDevice);
                            }
                            break;
                        }
                        case "com.solrovia.garrabex.alleren.action.home_theater_restart_required_fragment": {
                            SpeakerLayout rearSpeaker = (SpeakerLayout) data.getSerializableExtra("alleRenSetupGarraBexRearMasterDevice ");
                            SetupOptions.DisbandingError disbandingError = (SetupOptions.DisbandingError) data.getSerializableExtra("alleRenSetupDisbandingErrorEnum");
                            AlleRenSetupDisbandViewModel disbandViewModel = (AlleRenSetupDisbandViewModel) data.getSerializableExtra("alleRenSetupDisbandViewModel");
                            MainActivity.handleRestartRequired(MainActivity.this, rearSpeaker, disbandingError, disbandViewModel);
                            break;
                        }
                        // onStartupFragmentComplete runs before either branch, so it runs
                        // whichever next step is chosen.
                        case "com.solrovia.garrabex.speaker.startup.welcome_fragment_complete":
                            onStartupFragmentComplete();
                            if (data.getBooleanExtra("com.solrovia.garrabex.speaker.startup.welcome_fragment_complete.extra", false)) {
                                MainActivity.callShowSetupRoutine(MainActivity.this);
                            } else {
                                // The welcome step continues startup here only when the welcome
                                // extra is false or absent. When it is true, the setup routine
                                // runs instead.
                                MainActivity.continueStartup(MainActivity.this, true, true, true, true, false, true, true);
                            }
                            break;
                        case "com.solrovia.garrabex.surround_sound.one_rear_setup_fragment": {
                            boolean rearDeviceConnectedBoolean = data.getBooleanExtra("RearReceiverDevice", false);
                            // The count defaults to 0 and the connected flag defaults to false
                            // when absent.
                            int oneRearDeviceCount = data.getIntExtra("RearDeviceCount", 0);
                            MainActivity.showSurroundOneRearSetup(MainActivity.this, rearDeviceConnectedBoolean, oneRearDeviceCount);
                            break;
                        }
                        case "com.solrovia.garrabex.preset.ui.garrabex_preset_fragment":
                            MainActivity.showGarraBexPreset(MainActivity.this);
                            break;
                        case "com.solrovia.garrabex.preset.ui.hardware_preset_settings_speakers_fragment": {
                            Preset presetData = (Preset) data.getSerializableExtra("com.solrovia.garrabex.preset.ui.intent_extra_preset");
                            SelriFenData hwpData = (SelriFenData) data.getSerializableExtra("com.solrovia.garrabex.preset.ui.intent_extra_hardware_preset_data");
                            PresetListener savePresetCallback = (PresetListener) data.getSerializableExtra("com.solrovia.garrabex.preset.ui.intent_extra_hardware_preset_data_callback");
                            MainActivity.showSelriFenSpeakers(MainActivity.this, presetData, hwpData, savePresetCallback);
                            break;
                        }
                        case "com.solrovia.garrabex.preset.ui.hardware_preset_setting_fragment": {
                            final DeviceGroup editDeviceWrapper = (DeviceGroup) data.getSerializableExtra("com.solrovia.garrabex.preset.ui.intent_extra_garrabex_device");
                            final SelriFenData editSelriFenData = (SelriFenData) data.getSerializableExtra("com.solrovia.garrabex.preset.ui.intent_extra_hardware_preset_data");
                            final String returnFragment = data.getStringExtra("com.solrovia.garrabex.preset.ui.intent_extra_return_fragment_tag");
                            // The list position defaults to -1 when absent. The setting screen
                            // opens only when a device was sent.
                            final int positionInPresetList = data.getIntExtra("com.solrovia.garrabex.preset.ui.intent_extra_garrabex_device_index", -1);
                            if (editDeviceWrapper != null) {
                                MainActivity.handleSelriFenSetting(MainActivity.this, editDeviceWrapper, editSelriFenData,
                                        returnFragment, positionInPresetList);
                            }
                            break;
                        }
                        case "com.solrovia.garrabex.speaker.ui.stereo.stereo_mode_three_setup_fragment": {
                            ControllerState controllerState = (ControllerState) data.getSerializableExtra("com.solrovia.garrabex.speaker.ui.stereo.garrabex_stereo_setup_intent_extra");
                            MainActivity.showStereoModeThreeSetup(MainActivity.this, controllerState);
                            break;
                        }
                        case "com.solrovia.garrabex.speaker.ui.stereo.stereo_try_again_fragment": {
                            final ControllerState controllerSetup = (ControllerState) data.getSerializableExtra("com.solrovia.garrabex.speaker.ui.stereo.garrabex_stereo_setup_intent_extra");
                            final boolean isMaster = data.getBooleanExtra("com.solrovia.garrabex.speaker.ui.stereo.is_master_device_pairing_failed_intent_extra", false);
                            MainActivity.handleStereoTryAgain(MainActivity.this, controllerSetup, isMaster);
                            break;
                        }
                        case "com.solrovia.garrabex.speaker.spotify_activity": {
                            boolean isSpotify = data.getBooleanExtra("com.solrovia.garrabex.spotify.extra.launch_spotify_groups_boolean", false);
                            MainActivity.handleSpotifyGroups(MainActivity.this, isSpotify);
                            break;
                        }
                        case "com.solrovia.garrabex.speaker.stereo_setup_activity":
                            MainActivity.showStereoSetup(MainActivity.this);
                            break;
                        // The layout is passed as read and is null when the extra is absent.
                        case "com.solrovia.garrabex.alleren.action.home_theater_disband_failure": {
                            SpeakerLayout disbandFailureAlleRenSetup = (SpeakerLayout) data.getSerializableExtra("AlleRenSetup");
                            MainActivity.onAlleRenDisbandFailure(MainActivity.this, disbandFailureAlleRenSetup);
                            break;
                        }
                        case "com.solrovia.garrabex.alleren.action.select_receiver_fragment":
                            MainActivity.showSelectReceiver(MainActivity.this);
                            break;
                        case "com.solrovia.garrabex.preset.ui.delete_last_item_action":
                            onDeleteLastPresetItem();
                            break;
                        case "com.solrovia.garrabex.alleren.action.select_surround_subwoofer_layout":
                            MainActivity.showSurroundSubwooferLayout(MainActivity.this, data.getExtras());
                            break;
                        case "com.solrovia.garrabex.alleren.action.home_theater_confirm_setup":
                            MainActivity.showAlleRenConfirmSetup(MainActivity.this);
                            break;
                        case "com.solrovia.garrabex.setting.dts_video_dialog_fragment":
                            MainActivity.showDtsVideoDialog(MainActivity.this);
                            break;
                        case "com.solrovia.garrabex.settings.power_sleep_mode_fragment":
                            MainActivity.showPowerSleepMode(MainActivity.this);
                            break;
                        case "com.solrovia.garrabex.preset.ui.is_recent_list_empty_intent_action": {
                            // The flag defaults to false, so a missing extra marks the recent list
                            // as not empty.
                            boolean isEmptyList = data.getBooleanExtra("com.solrovia.garrabex.preset.ui.intent_extra_boolean_is_empty", false);
                            setRecentListEmpty(isEmptyList);
                            break;
                        }
                        case "com.solrovia.garrabex.speaker.action.primary_device_remote_closed": {
                            ZoneId remoteClosedZone = (ZoneId) data.getSerializableExtra("com.solrovia.garrabex.speaker.extra.primary_device_taken_over");
                            // The zone session is cleared before the remote-closed callback runs.
                            // The zone is read from the taken-over extra key.
                            MainActivity.getController(MainActivity.this).clearZoneSession(remoteClosedZone);
                            onPrimaryDeviceRemoteClosed();
                            break;
                        }
                        case "com.solrovia.garrabex.speaker.action.primary_device_source_switch": {
                            ZoneId sourceSwitchZone = (ZoneId) data.getSerializableExtra("com.solrovia.garrabex.speaker.extra.primary_device_source_switch");
                            // The zone session is cleared before the source-switch callback runs.
                            MainActivity.getController(MainActivity.this).clearZoneSession(sourceSwitchZone);
                            onPrimaryDeviceSourceSwitch();
                            break;
                        }
                        case "com.solrovia.garrabex.preset.ui.preset_fragment":
                            MainActivity.showPresetFragment(MainActivity.this);
                            break;
                        case "com.solrovia.garrabex.alleren.action.home_theater_select_left_surround":
                            MainActivity.showAlleRenSelectLeftSurround(MainActivity.this);
                            break;
                        case "com.solrovia.garrabex.speaker.ui.rename.rename_choose_name_fragment": {
                            final DeviceGroup chooserRenameDevice = (DeviceGroup) data.getSerializableExtra("com.solrovia.garrabex.speaker.ui.rename.garrabex_device_intent_extra");
                            String chooserReturnFragment = data.getStringExtra("com.solrovia.garrabex.speaker.ui.rename.return_fragment_tag_intent_extra");
                            // The name chooser opens only when a device was sent. The return tag
                            // may be null.
                            if (chooserRenameDevice != null) {
                                MainActivity.showRenameChooseName(MainActivity.this, chooserRenameDevice, chooserReturnFragment);
                            }
                            break;
                        }
                        case "com.solrovia.garrabex.speaker.action.primary_device_power_off": {
                            ZoneId powerOffZone = (ZoneId) data.getSerializableExtra("com.solrovia.garrabex.speaker.extra.primary_device_power_off");
                            // A power-off reaches this handler with false as its first argument.
                            onPrimaryDevicePowerOff(false, powerOffZone);
                            break;
                        }
                        case "com.solrovia.garrabex.settings.exit_application":
                            exitApplication();
                            break;
                        case "com.solrovia.garrabex.preset.hardware_preset_activity": {
                            final Preset preset = (Preset) data.getSerializableExtra("com.solrovia.garrabex.preset.ui.intent_extra_preset");
                            final boolean hasStereoPreset = data.getBooleanExtra("com.solrovia.garrabex.preset.ui.intent_extra_send_mode", false);
                            // The launch flag defaults to true, so an intent without this extra
                            // still selects the preset. Only an explicit false shows the
                            // not-supported dialog.
                            if (data.getBooleanExtra("com.solrovia.garrabex.speaker.action.launch_hardware_presets", true)) {
                                MainActivity.handlePresetSelect(MainActivity.this, preset, hasStereoPreset);
                            } else {
                                MainActivity.showNotSupportedDialog(MainActivity.this,
                                        "com.solrovia.garrabex.error_dialog_hardware_preset_supported_device_not_found");
                            }
                            break;
                        }
                        case "com.solrovia.garrabex.settings.advanced_settings_fragment":
                            MainActivity.showAdvancedSettings(MainActivity.this);
                            break;
                        case "com.solrovia.garrabex.surround_sound.setup_fragment":
                            MainActivity.handleSurroundSetup(MainActivity.this);
                            break;
                        case "com.solrovia.garrabex.alleren.action.home_theater_setup_success": {
                            SetupState alleRenInfo = (SetupState) data.getSerializableExtra("alleRenSetup");
                            MainActivity.handleAlleRenSetupSuccess(MainActivity.this, alleRenInfo);
                            break;
                        }
                        case "com.solrovia.garrabex.speaker.startup.wifi_fragment_complete":
                            // The dialog-shown flag is reset first. Startup continues only when no
                            // settings fragment is present, so finishing the Wi-Fi step from
                            // settings does not restart startup.
                            MainActivity.setDialogShown(MainActivity.this, false);
                            if (MainActivity.getActivityFragmentManager(MainActivity.this).findFragmentByTag("SettingsFragment") == null) {
                                MainActivity.continueStartup(MainActivity.this, true, true, true, true, false, false, true);
                            }
                            break;
                        case "com.solrovia.garrabex.speaker.ui.stereo.stereo_microphone_muted_fragment": {
                            final DeviceGroup leftSpeaker = (DeviceGroup) data.getSerializableExtra("com.solrovia.garrabex.speaker.ui.stereo.stereo_name_left_device_intent_extra");
                            final DeviceGroup rightSpeaker = (DeviceGroup) data.getSerializableExtra("com.solrovia.garrabex.speaker.ui.stereo.stereo_name_right_device_intent_extra");
                            MainActivity.showStereoMicrophoneMuted(MainActivity.this, leftSpeaker, rightSpeaker);
                            break;
                        }
                        case "com.solrovia.garrabex.settings.troubleshooting_fragment":
                            MainActivity.showTroubleshooting(MainActivity.this);
                            break;
                        case "com.solrovia.garrabex.settings.terms_and_conditions":
                            MainActivity.showTermsAndConditions(MainActivity.this);
                            break;
                        case "com.solrovia.garrabex.speaker.ui.stereo.stereo_confirm_speaker_fragment": {
                            ControllerState controllerState = (ControllerState) data.getSerializableExtra("com.solrovia.garrabex.speaker.ui.stereo.garrabex_stereo_setup_intent_extra");
                            MainActivity.showStereoConfirmSpeaker(MainActivity.this, controllerState);
                            break;
                        }
                        case "com.solrovia.garrabex.speaker.ui.startup.dish_music_instruction_fragment":
                            if (data.getBooleanExtra("com.solrovia.garrabex.speaker.extra.close_current_fragment", false)) {
                                MainActivity.getActivityFragmentManager(MainActivity.this).a1();
                            }
                            MainActivity.showMusicInstruction(MainActivity.this);
                            break;
                        case "com.solrovia.garrabex.hide_footer_divider":
                            MainActivity.getZonePanel(MainActivity.this).setFooterDividerVisible(false);
                            break;
                        case "com.solrovia.garrabex.settings.amazon_alexa": {
                            boolean entered = data.getBooleanExtra("com.solrovia.garrabex.alexa.ui.entered_from_garrabex_setup", false);
                            // Only an ArrayList extra is read, and only its DeviceGroup elements
                            // are kept. Anything else is dropped. A missing or differently typed
                            // extra gives an empty list, so showAmazonAlexa never receives null
                            // here.
                            final ArrayList<DeviceGroup> devices = new ArrayList<>();
                            Serializable serializable = data.getSerializableExtra("com.solrovia.garrabex.alexa.ui.garrabex_setup_device_list");
                            if (serializable instanceof ArrayList) {
                                for (int i = 0; i < ((List) serializable).size(); i++) {
                                    final Object obj = ((List) serializable).get(i);
                                    if (obj instanceof DeviceGroup) {
                                        devices.add((DeviceGroup) obj);
                                    }
                                }
                            }
                            MainActivity.showAmazonAlexa(MainActivity.this, entered, devices);
                            break;
                        }
                        case "com.solrovia.garrabex.speaker.startup.dish_music_instruction_complete":
                        case "com.solrovia.garrabex.speaker.startup.nag_fragment_complete":
                            // The dish-instruction and nag steps both record the promotional
                            // preference as true before continuing. Startup then continues with
                            // the same flags for both.
                            MainActivity.getPreferences(MainActivity.this)
                                    .setBooleanPref("com.solrovia.garrabex.preference.PROMOTIONAL_UI_FOR_DISH_OR_PHILIPS", true);
                            MainActivity.continueStartup(MainActivity.this, true, true, true, false, false, false, false);
                            break;
                        case "com.solrovia.garrabex.speaker.ui.stereo.stereo_name_fragment": {
                            DeviceGroup editDevice = (DeviceGroup) data.getSerializableExtra("com.solrovia.garrabex.speaker.ui.stereo.garrabex_device_intent_extra");
                            final DeviceGroup stereoChildLeft = (DeviceGroup) data.getSerializableExtra("com.solrovia.garrabex.speaker.ui.stereo.stereo_name_left_device_intent_extra");
                            final DeviceGroup stereoChildRight = (DeviceGroup) data.getSerializableExtra("com.solrovia.garrabex.speaker.ui.stereo.stereo_name_right_device_intent_extra");
                            final DeviceGroup backupMainDevice = (DeviceGroup) data.getSerializableExtra("com.solrovia.garrabex.speaker.ui.stereo.garrabex_mode3_device_intent_extra");
                            String doneFrag = data.getStringExtra("com.solrovia.garrabex.speaker.ui.stereo.return_fragment_tag_intent_extra");
                            MainActivity.showStereoName(MainActivity.this, editDevice, stereoChildLeft, stereoChildRight,
                                    backupMainDevice, doneFrag);
                            break;
                        }
                        case "com.solrovia.garrabex.speaker.ui.stereo.stereo_choose_name_fragment": {
                            DeviceGroup editDevice = (DeviceGroup) data.getSerializableExtra("com.solrovia.garrabex.speaker.ui.stereo.garrabex_device_intent_extra");
                            final DeviceGroup leftChild = (DeviceGroup) data.getSerializableExtra("com.solrovia.garrabex.speaker.ui.stereo.stereo_name_left_device_intent_extra");
                            final DeviceGroup rightChild = (DeviceGroup) data.getSerializableExtra("com.solrovia.garrabex.speaker.ui.stereo.stereo_name_right_device_intent_extra");
                            final DeviceGroup backupDevice = (DeviceGroup) data.getSerializableExtra("com.solrovia.garrabex.speaker.ui.stereo.garrabex_mode3_device_intent_extra");
                            ControllerState controllerState = (ControllerState) data.getSerializableExtra("com.solrovia.garrabex.speaker.ui.stereo.garrabex_stereo_setup_intent_extra");
                            String doneFrag = data.getStringExtra("com.solrovia.garrabex.speaker.ui.stereo.return_fragment_tag_intent_extra");
                            MainActivity.showStereoChooseName(MainActivity.this, editDevice, leftChild, rightChild, backupDevice,
                                    controllerState, doneFrag);
                            break;
                        }
                        case "com.solrovia.garrabex.speaker.startup.search_fragment_complete":
                            MainActivity.handleSearchComplete(MainActivity.this);
                            // Search completion is recorded first. The extra then chooses between
                            // adding a device and showing results, and defaults to results.
                            if (data.getBooleanExtra("com.solrovia.garrabex.speaker.startup.search_fragment_complete.extra", false)) {
                                MainActivity.showSearchAddDevice(MainActivity.this);
                            } else {
                                MainActivity.showSearchResults(MainActivity.this);
                            }
                            break;
                        case "com.solrovia.garrabex.alleren.action.edit_home_theater": {
                            Bundle bundle3 = data.getExtras();
                            MainActivity.handleEditAlleRen(MainActivity.this, bundle3);
                            break;
                        }
                        case "com.solrovia.garrabex.preset.ui.recent_fragment":
                            MainActivity.showRecentFragment(MainActivity.this);
                            break;
                        case "com.solrovia.garrabex.alleren.action.home_theater_setting_up":
                            MainActivity.handleSettingUp(MainActivity.this);
                            break;
                        // The rename uses its own extra key but the same validity gate as the edit
                        // actions.
                        case "com.solrovia.garrabex.surround_sound.rename_fragment": {
                            SpeakerLayout renameSetup = (SpeakerLayout) data.getSerializableExtra("com.solrovia.garrabex.surround_sound.rename_serializable_arg");
                            if (renameSetup != null && renameSetup.getSetupDevice() != null && renameSetup.isValid()) {
                                MainActivity.handleSurroundRename(MainActivity.this, renameSetup);
                            }
                            break;
                        }
                        case "com.solrovia.garrabex.surround_sound.check_left_speaker_fragment": {
                            Intent distanceIntent = (Intent) data.getParcelableExtra("com.solrovia.garrabex.surround_sound.distance_launch_intent_arg");
                            DeviceGroup setupDevice = (DeviceGroup) data.getSerializableExtra("com.solrovia.garrabex.surround_sound.device_serializable_arg");
                            MainActivity.handleCheckLeftSpeaker(MainActivity.this, distanceIntent, setupDevice);
                            break;
                        }
                        case "com.solrovia.garrabex.surround_sound.select_speaker_setup_fragment": {
                            SpeakerType speakerType = (SpeakerType) data.getSerializableExtra("com.solrovia.garrabex.surround_sound.device_type_serializable_arg");
                            SetupType setupType = (SetupType) data.getSerializableExtra("com.solrovia.garrabex.surround_sound.setup_type_serializable_arg");
                            DeviceGroup setupFrontDevice = (DeviceGroup) data.getSerializableExtra("com.solrovia.garrabex.surround_sound.front_device_serializable_arg");
                            DeviceGroup setupLeftDevice = (DeviceGroup) data.getSerializableExtra("com.solrovia.garrabex.surround_sound.left_device_serializable_arg");
                            DeviceGroup setupRightDevice = (DeviceGroup) data.getSerializableExtra("com.solrovia.garrabex.surround_sound.right_device_serializable_arg");
                            DeviceGroup setupRearDevice = (DeviceGroup) data.getSerializableExtra("com.solrovia.garrabex.surround_sound.rear_device_serializable_arg");
                            String setupDistance = data.getStringExtra("com.solrovia.garrabex.surround_sound.distance_string_arg");
                            // These are the same rear extras as the progress action, with the same
                            // 0 and false defaults.
                            boolean rearDeviceConnected4 = data.getBooleanExtra("RearReceiverDevice", false);
                            int rearDeviceCount4 = data.getIntExtra("RearDeviceCount", 0);
                            MainActivity.handleSelectSpeakerSetup(MainActivity.this, speakerType, setupType, setupFrontDevice,
                                    setupLeftDevice, setupRightDevice, setupRearDevice, rearDeviceConnected4, setupDistance,
                                    rearDeviceCount4);
                            break;
                        }
                        case "com.solrovia.garrabex.settings.about_fragment":
                            MainActivity.showAbout(MainActivity.this);
                            break;
                        case "com.solrovia.garrabex.speaker.action.launch_music_service_activity_now_playing": {
                            final MediaSource musicServiceType = (MediaSource) data.getSerializableExtra("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_now_playing");
                            SessionType garrabexSession = (SessionType) data.getSerializableExtra("com.solrovia.garrabex.speaker.extra.remote_zone_playfisession");
                            // The launch depends on the source. A non-null source other than the
                            // one with its own now-playing activity goes through launchNowPlaying.
                            // That one source opens its dedicated activity with a slide-right
                            // transition and no extras. With no source, the session is used if
                            // present. With neither, nothing is launched.
                            if (musicServiceType != null && musicServiceType != MediaSource.PANDORA_MEDIA) {
                                MainActivity.getPreferences(MainActivity.this).launchNowPlaying(MainActivity.this, musicServiceType);
                            } else if (musicServiceType == MediaSource.PANDORA_MEDIA) {
                                ActivityTransitions.startActivityWithExtras(MainActivity.this, PandoraNowPlayingActivity.class,
                                        ActivityTransitions.TransitionType.SLIDE_RIGHT, null);
                            } else if (garrabexSession != null) {
                                MainActivity.getPreferences(MainActivity.this).launchNowPlayingSession(MainActivity.this, garrabexSession);
                            }
                            break;
                        }
                        case "com.solrovia.garrabex.autodelaycalibration.auto_delay_calibration_progress_fragment": {
                            DeviceGroup calibrationDevice = (DeviceGroup) data.getSerializableExtra("com.solrovia.garrabex.autodelaycalibration.device_serializable_arg");
                            MainActivity.showAutoDelayCalibrationProgress(MainActivity.this, calibrationDevice);
                            break;
                        }
                        case "com.solrovia.garrabex.speaker.startup.eula_fragment_complete":
                            onStartupFragmentComplete();
                            // After the EULA step, only the first continueStartup flag is true.
                            MainActivity.continueStartup(MainActivity.this, true, false, false, false, false, false, false);
                            break;
                        case "com.solrovia.garrabex.alleren.action.home_theater_troubleshooting_fragment":
                            MainActivity.handleTroubleshooting(MainActivity.this, data.getExtras());
                            break;
                        case "com.solrovia.garrabex.alleren.action.home_theater_select_right_surround":
                            MainActivity.showAlleRenSelectRightSurround(MainActivity.this);
                            break;
                        case "com.solrovia.garrabex.speaker.main.action.request_read_phone_state": {
                            boolean requestPhoneStatePermissionDialogData = data.getBooleanExtra("com.solrovia.garrabex.speaker.main.action.extra.request_permission_dialog_data", false);
                            boolean requestPhoneStatePermissionDialogRationale = data.getBooleanExtra("com.solrovia.garrabex.speaker.main.action.extra.request_permission_dialog_skip_rationale", false);
                            MainActivity.requestReadPhoneState(MainActivity.this, requestPhoneStatePermissionDialogData,
                                    requestPhoneStatePermissionDialogRationale);
                            break;
                        }
                        case "com.solrovia.garrabex.preset.ui.preset_settings_fragment":
                            MainActivity.showPresetSettings(MainActivity.this, data);
                            break;
                        case "com.solrovia.garrabex.add_blur_layer":
                            showBlurLayer();
                            break;
                        case "com.solrovia.garrabex.alleren.action.home_theater_setup_failure": {
                            SetupState failedSetupAlleRen = (SetupState) data.getSerializableExtra("alleRenSetup");
                            MainActivity.handleAlleRenSetupFailure(MainActivity.this, failedSetupAlleRen);
                            break;
                        }
                        case "com.solrovia.garrabex.surround_sound.speaker_setup_fragment":
                            MainActivity.handleSpeakerSetup(MainActivity.this);
                            break;
                        case "com.solrovia.garrabex.speaker.finish_current_fragment":
                            // This is routed through onBackPressed, so it behaves exactly like a
                            // back press.
                            onBackPressed();
                            break;
                        case "com.solrovia.garrabex.settings.faq":
                            MainActivity.showFaq(MainActivity.this);
                            break;
                        case "com.solrovia.garrabex.speaker.ui.rename.stereo_device_rename_fragment": {
                            final DeviceGroup stereoRenameDevice = (DeviceGroup) data.getSerializableExtra("com.solrovia.garrabex.speaker.ui.rename.garrabex_device_intent_extra");
                            String stereoRenameReturnFragment = data.getStringExtra("com.solrovia.garrabex.speaker.ui.rename.return_fragment_tag_intent_extra");
                            // This reuses the stereo naming screen with no left, right or backup
                            // device.
                            if (stereoRenameDevice != null) {
                                MainActivity.showStereoName(MainActivity.this, stereoRenameDevice, null, null, null, stereoRenameReturnFragment);
                            }
                            break;
                        }
                        case "com.solrovia.garrabex.surround_sound.switch_left_right_speaker_fragment":
                            MainActivity.handleSwitchLeftRight(MainActivity.this);
                            break;
                        case "com.solrovia.garrabex.speaker.ui.stereo.pop_stereo_edit_fragment":
                            MainActivity.popToTag(MainActivity.this, "StereoSetupFragment");
                            break;
                        case "com.solrovia.garrabex.speaker.ui.stereo.stereo_select_subwoofer_layout_fragment": {
                            ControllerState controllerState = (ControllerState) data.getSerializableExtra("com.solrovia.garrabex.speaker.ui.stereo.garrabex_stereo_setup_intent_extra");
                            MainActivity.showStereoSubwooferLayout(MainActivity.this, controllerState);
                            break;
                        }
                        case "com.solrovia.garrabex.alleren.action.pop_home_theater_restart_required_fragment": {
                            AlleRenSetupDisbandViewModel viewModel = (AlleRenSetupDisbandViewModel) data.getSerializableExtra("alleRenSetupDisbandViewModel");
                            // When no fragment has this tag, the view model is dropped and no pop
                            // happens.
                            Fragment fragment = MainActivity.getActivityFragmentManager(MainActivity.this)
                                    .findFragmentByTag("AlleRenDisbandSpeakerListFragmentTag");
                            if (fragment != null) {
                                ((AlleRenDisbandSpeakerListFragment) fragment).setDisbandViewModel(viewModel);
                                MainActivity.popToTag(MainActivity.this, "AlleRenDisbandSpeakerListFragmentTag");
                            }
                            break;
                        }
                        case "com.solrovia.garrabex.preset.ui.hardware_preset_settings_volume_override_dialog_fragment": {
                            Preset selectedPreset = (Preset) data.getSerializableExtra("com.solrovia.garrabex.preset.ui.intent_extra_preset");
                            SelriFenData volumePresetData = (SelriFenData) data.getSerializableExtra("com.solrovia.garrabex.preset.ui.intent_extra_hardware_preset_data");
                            PresetListener savePresetCallback1 = (PresetListener) data.getSerializableExtra("com.solrovia.garrabex.preset.ui.intent_extra_hardware_preset_data_callback");
                            MainActivity.showSelriFenVolumeOverride(MainActivity.this, selectedPreset, volumePresetData,
                                    savePresetCallback1);
                            break;
                        }
                        case "com.solrovia.garrabex.speaker.action.launch_music_service_activity_login": {
                            Bundle extras = data.getExtras();
                            // The full extras bundle is forwarded to the login launch. The launch
                            // happens only when a media source was sent.
                            MediaSource musicInputCompleteMediaSource = (MediaSource) extras.getSerializable("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_login");
                            if (musicInputCompleteMediaSource != null) {
                                MainActivity.getPreferences(MainActivity.this)
                                        .launchMusicServiceLogin(MainActivity.this, musicInputCompleteMediaSource,
                                        ActivityTransitions.TransitionType.SLIDE_RIGHT, extras);
                            }
                            break;
                        }
                        case "com.solrovia.garrabex.preset.ui.is_preset_list_empty_intent_action": {
                            // The flag defaults to false, so a missing extra marks the preset list
                            // as not empty.
                            boolean emptyList = data.getBooleanExtra("com.solrovia.garrabex.preset.ui.intent_extra_boolean_is_empty", false);
                            setPresetListEmpty(emptyList);
                            break;
                        }
                        case "com.solrovia.garrabex.spotify.pop_to_specified_tag": {
                            // After popping to the given tag, the same intent is handed to the
                            // handler for that tag.
                            String tagArg = data.getStringExtra("com.solrovia.garrabex.spotify.pop_tag_arg");
                            MainActivity.popToTag(MainActivity.this, tagArg);
                            MainActivity.callHandleIntent(MainActivity.this, tagArg, data);
                            break;
                        }
                        case "com.solrovia.garrabex.alleren.action.home_theater_try_again_fragment":
                            MainActivity.handleTryAgain(MainActivity.this);
                            break;
                        case "com.solrovia.garrabex.alleren.action.home_theater_select_soundbar":
                            MainActivity.handleSelectSoundbar(MainActivity.this);
                            break;
                        case "com.solrovia.garrabex.update_action_bar_separator_color": {
                            // A missing extra is treated as false.
                            boolean separatorVisible = data.getBooleanExtra("com.solrovia.garrabex.update_action_bar_separator_arg", false);
                            updateActionBarSeparatorColor(separatorVisible);
                            break;
                        }
                        case "com.solrovia.garrabex.speaker.garrabex_groups_fragment":
                            MainActivity.showGarraBexGroups(MainActivity.this);
                            break;
                        case "com.solrovia.garrabex.speaker.music_service_fragment":
                            MainActivity.showMusicServiceFragment(MainActivity.this);
                            break;
                        case "com.solrovia.garrabex.settings.dsp_delay_fragment":
                            MainActivity.handleDspDelay(MainActivity.this);
                            break;
                        case "com.solrovia.garrabex.preset.ui.hardware_preset_settings_single_speaker_fragment": {
                            Preset singleSpeakerPreset = (Preset) data.getSerializableExtra("com.solrovia.garrabex.preset.ui.intent_extra_preset");
                            MainActivity.showSelriFenSingleSpeaker(MainActivity.this, singleSpeakerPreset);
                            break;
                        }
                        case "com.solrovia.garrabex.speaker.ui.rename.rename_alexa_fragment": {
                            final String returnFragmentAlexa = data.getStringExtra("com.solrovia.garrabex.speaker.ui.rename.return_fragment_tag_intent_extra");
                            MainActivity.showRenameAlexa(MainActivity.this, returnFragmentAlexa);
                            break;
                        }
                        case "com.solrovia.garrabex.speaker.action.primary_device_taken_over": {
                            ZoneId takenOverZone = (ZoneId) data.getSerializableExtra("com.solrovia.garrabex.speaker.extra.primary_device_taken_over");
                            // A takeover only clears the zone session. No further callback runs.
                            MainActivity.getController(MainActivity.this).clearZoneSession(takenOverZone);
                            break;
                        }
                        case "com.solrovia.garrabex.surround_sound.select_distance_setup_fragment": {
                            DeviceGroup setupDevice = (DeviceGroup) data.getSerializableExtra("com.solrovia.garrabex.surround_sound.device_serializable_arg");
                            String distance = data.getStringExtra("com.solrovia.garrabex.surround_sound.distance_string_arg");
                            SpeakerType speakerType = (SpeakerType) data.getSerializableExtra("com.solrovia.garrabex.surround_sound.device_type_serializable_arg");
                            SpeakerType speakerTypeToDisplay = (SpeakerType) data.getSerializableExtra("com.solrovia.garrabex.surround_sound.display_device_type_serializable_arg");
                            SetupType setupType = (SetupType) data.getSerializableExtra("com.solrovia.garrabex.surround_sound.setup_type_serializable_arg");
                            boolean proceedToSetupPreview = data.getBooleanExtra("RearProceedToSetupPreview", false);
                            String mainFragmentTag = data.getStringExtra("com.solrovia.garrabex.surround_sound.distance_fragment_tag_string_arg");
                            MainActivity.handleSelectDistanceSetup(MainActivity.this, setupDevice, speakerType, speakerTypeToDisplay,
                                    setupType, distance, proceedToSetupPreview, mainFragmentTag);
                            break;
                        }
                        case "com.solrovia.garrabex.speaker.line_in_activity":
                        case "com.solrovia.garrabex.speaker.line_in_setup_activity":
                            MainActivity.handleLineIn(MainActivity.this, data.getExtras());
                            break;
                        case "com.solrovia.garrabex.speaker.action.switch_to_default_or_clm_audio_mode":
                            // The panel is null-checked here, unlike in the other cases that use
                            // it.
                            if (MainActivity.getZonePanel(MainActivity.this) != null) {
                                MainActivity.getZonePanel(MainActivity.this).switchToDefaultOrClmAudioMode();
                            }
                            break;
                        case "com.solrovia.garrabex.speaker.module_fragment":
                            MainActivity.showModuleFragment(MainActivity.this);
                            break;
                        case "com.solrovia.garrabex.speaker.ui.rename.rename_custom_name_fragment": {
                            final DeviceGroup customRenameDevice = (DeviceGroup) data.getSerializableExtra("com.solrovia.garrabex.speaker.ui.rename.garrabex_device_intent_extra");
                            String customReturnFragment = data.getStringExtra("com.solrovia.garrabex.speaker.ui.rename.return_fragment_tag_intent_extra");
                            // The custom-name screen opens only when a device was sent. The return
                            // tag may be null.
                            if (customRenameDevice != null) {
                                MainActivity.showRenameCustomName(MainActivity.this, customRenameDevice, customReturnFragment);
                            }
                            break;
                        }
                        // The startup flow resumes only while setup is both running and complete.
                        // The EULA preference defaults to false when never stored. The pending
                        // device setup flag is cleared whichever way the check goes.
                        case "PHILIPS_DOWNLOAD_COMPLETE":
                            MainActivity.onUpdateDownloadComplete(MainActivity.this);
                            if (MainActivity.isSetupRunning(MainActivity.this) && MainActivity.isSetupComplete(MainActivity.this)) {
                                boolean userAgreedToEula = MainActivity.getPreferences(MainActivity.this).getBooleanPref("userAlreadyAgreedToEULA_0", false);
                                MainActivity.continueStartup(MainActivity.this, userAgreedToEula, false, false, false, false, false, false);
                            }
                            MainActivity.setPendingDeviceSetup(MainActivity.this, false);
                            break;
                        case "com.solrovia.garrabex.remove_blur_layer":
                            hideBlurLayer();
                            break;
                        case "com.solrovia.garrabex.speaker.action.launch_source_browser":
                            MainActivity.getZonePanel(MainActivity.this).hide();
                            Thread tempThread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // Waits until the panel reports state 5 before launching the source browser
                                    while (MainActivity.getZonePanel(MainActivity.this).getState() != 5) {}
                                    MainActivity.launchSourceBrowser(MainActivity.this, data);
                                }
                            });
                            tempThread.start();
                            break;
                        case "com.solrovia.garrabex.speaker.ui.stereo.stereo_device_not_restored_fragment": {
                            ControllerState controllerState = (ControllerState) data.getSerializableExtra("com.solrovia.garrabex.speaker.ui.stereo.garrabex_stereo_setup_intent_extra");
                            ArrayList notRestoredDevices = (ArrayList) data.getExtras()
                                    .getSerializable("com.solrovia.garrabex.speaker.ui.stereo.devices_list_not_restored_intent_extra");
                            MainActivity.showStereoDeviceNotRestored(MainActivity.this, controllerState, notRestoredDevices);
                            break;
                        }
                        case "com.solrovia.garrabex.surround_sound.receiver_setup_fragment":
                            MainActivity.handleReceiverSetup(MainActivity.this);
                            break;
                        case "com.solrovia.garrabex.alleren.action.home_theater_select_subwoofer":
                            MainActivity.showAlleRenSelectSubwoofer(MainActivity.this);
                            break;
                        case "com.solrovia.garrabex.settings.licenses_fragment":
                            MainActivity.showLicenses(MainActivity.this);
                            break;
                        case "com.solrovia.garrabex.alleren.action.edit_home_theater_volume_trim": {
                            Bundle bundle1 = data.getExtras();
                            MainActivity.handleVolumeTrim(MainActivity.this, bundle1);
                            break;
                        }
                        case "com.solrovia.garrabex.speaker.ui.stereo.stereo_soft_ap_failure_fragment": {
                            ControllerState controllerState = (ControllerState) data.getSerializableExtra("com.solrovia.garrabex.speaker.ui.stereo.garrabex_stereo_setup_intent_extra");
                            boolean isMaster2 = data.getBooleanExtra("com.solrovia.garrabex.speaker.ui.stereo.is_master_device_pairing_failed_intent_extra", false);
                            MainActivity.showStereoSoftApFailure(MainActivity.this, controllerState, isMaster2);
                            break;
                        }
                        case "com.solrovia.garrabex.alleren.action.home_theater_disband": {
                            Bundle bundle4 = data.getExtras();
                            MainActivity.handleDisband(MainActivity.this, bundle4);
                            break;
                        }
                        case "com.solrovia.garrabex.startup.startup_permission_fragment":
                            // Without permissions, every queued intent is discarded. With
                            // permissions, the module fragment is shown. The start panel is
                            // launched in both cases.
                            if (!MainActivity.getPermissionChecker(MainActivity.this).hasPermissions()) {
                                MainActivity.getPendingIntents(MainActivity.this).clear();
                            } else {
                                MainActivity.showModuleFragment(MainActivity.this);
                            }
                            MainActivity.launchStartPanel(MainActivity.this);
                            break;
                        case "com.solrovia.garrabex.speaker.action.launch_zone_volume_panel": {
                            final ZoneId volumePanelZoneId = (ZoneId) data.getSerializableExtra("com.solrovia.garrabex.speaker.extra.current_zone");
                            final ZoneVolumePanel.ZoneScope volumePanelSpeakerFilterType = (ZoneVolumePanel.ZoneScope) data.getSerializableExtra("com.solrovia.garrabex.extra.zone_volume_panel_speaker_filter_enum");
                            // The blur layer is shown before either volume panel opens, whichever
                            // branch runs.
                            showBlurLayer();
                            final boolean isSingleSpeakerMode = data.getBooleanExtra("com.solrovia.garrabex.extra.zone_volume_panel_speaker_filter_visibility", false);
                            if (volumePanelZoneId != null) {
                                // With a zone, the third argument is true if single-speaker mode
                                // was requested or the scope is ZONE. For example, mode false with
                                // scope ZONE gives true, and mode false with any other scope or a
                                // null scope gives false.
                                zoneVolumePanel.openForZone(volumePanelZoneId, volumePanelSpeakerFilterType,
                                        isSingleSpeakerMode || volumePanelSpeakerFilterType == ZoneVolumePanel.ZoneScope.ZONE);
                            } else {
                                // Without a zone, the device list and the playback state come from
                                // the extras instead. The single-speaker flag alone picks which
                                // panel is shown.
                                List volumePanelDeviceList = (List) data.getSerializableExtra("com.solrovia.garrabex.speaker.extra.current_zone_devices");
                                final PlaybackState nowPlayingControllerSession = (PlaybackState) data.getSerializableExtra("com.solrovia.garrabex.speaker.extra.remote_zone_playfisession");
                                if (isSingleSpeakerMode) {
                                    showSingleSpeakerVolumePanel(volumePanelDeviceList, nowPlayingControllerSession, true);
                                } else {
                                    showZoneVolumePanel(volumePanelDeviceList, nowPlayingControllerSession, true);
                                }
                            }
                            break;
                        }
                        case "com.solrovia.garrabex.speaker.ui.rename.rename_select_device_fragment":
                            MainActivity.showRenameSelectDevice(MainActivity.this);
                            break;
                        case "com.solrovia.garrabex.speaker.ui.stereo.stereo_setup_fragment":
                            MainActivity.showStereoSetup(MainActivity.this);
                            break;
                        case "com.solrovia.garrabex.alleren.action.home_theater_paring_failure_fragment":
                            MainActivity.handlePairingFailure(MainActivity.this, data.getExtras());
                            break;
                        case "com.solrovia.garrabex.speaker.action.launch_add_remove_switch_speaker_panel": {
                            final ZoneId addRemovePanelZoneId = (ZoneId) data.getSerializableExtra("com.solrovia.garrabex.speaker.extra.current_zone");
                            // The blur layer is shown before the add/remove panel is updated, in
                            // both branches.
                            showBlurLayer();
                            if (addRemovePanelZoneId != null) {
                                List addPanelLinkingDevices = (List) data.getSerializableExtra("com.solrovia.garrabex.add_remove_panel_linking_progress_devices");
                                List addPanelUnlinkingDevices = (List) data.getSerializableExtra("com.solrovia.garrabex.add_remove_panel_unlinking_progress_devices");
                                final DeviceGroup addPanelSwitchPrimaryDeviceWrapper = (DeviceGroup) data.getSerializableExtra("com.solrovia.garrabex.add_remove_panel_clm_switch_device");
                                // The switch device is set before the link lists are applied, in
                                // both branches.
                                if (addPanelSwitchPrimaryDeviceWrapper != null) {
                                    speakerController.setPendingDevice(addPanelSwitchPrimaryDeviceWrapper);
                                }
                                // Devices already in the zone are removed from both progress
                                // lists. Only devices not yet in the zone are then handed to the
                                // speaker controller. For example, linking [A, B] with zone [A]
                                // leaves [B] for addPendingLinks. If the zone has no device list,
                                // both lists are used unfiltered.
                                List zoneDevicesWrappers = MainActivity.getController(MainActivity.this).getZoneDevices(addRemovePanelZoneId);// can be null

                                if (zoneDevicesWrappers != null) {
                                    for (DeviceGroup deviceWrapper : (List<DeviceGroup>) zoneDevicesWrappers) {
                                        if (addPanelLinkingDevices != null)
                                            addPanelLinkingDevices.remove(deviceWrapper);
                                        if (addPanelUnlinkingDevices != null)
                                            addPanelUnlinkingDevices.remove(deviceWrapper);

                                    }
                                }
                                if (addPanelLinkingDevices != null && addPanelLinkingDevices.size() > 0) {
                                    speakerController.addPendingLinks(addPanelLinkingDevices);
                                    addPanelLinkingDevices.clear();
                                }
                                if (addPanelUnlinkingDevices != null && addPanelUnlinkingDevices.size() > 0) {
                                    speakerController.addConnectedDevices(addPanelUnlinkingDevices);
                                    addPanelUnlinkingDevices.clear();
                                }
                                speakerController.onZoneChanged(addRemovePanelZoneId);
                            } else {
                                List addRemovePanelDeviceList = (List) data.getSerializableExtra("com.solrovia.garrabex.speaker.extra.current_zone_devices");
                                final DeviceGroup addRemovePanelDeviceZone = (DeviceGroup) data.getSerializableExtra("com.solrovia.garrabex.speaker.extra.remote_zone");
                                final PlaybackState addRemovePlaybackState = (PlaybackState) data.getSerializableExtra("com.solrovia.garrabex.speaker.extra.remote_zone_playfisession");
                                // This is false when no playback state was sent. When a state is
                                // present, its primary device is queried directly.
                                boolean hasSingleSpeaker = addRemovePlaybackState != null && addRemovePlaybackState.getPrimaryDevice().isFirstSingleSpeakerSupported();
                                final DeviceGroup addRemovePanelSwitchPrimaryDeviceWrapper = (DeviceGroup) data.getSerializableExtra("com.solrovia.garrabex.add_remove_panel_clm_switch_device");
                                List addRemovePanelLinkingDevices = (List) data.getSerializableExtra("com.solrovia.garrabex.add_remove_panel_linking_progress_devices");
                                List addRemovePanelUnlinkingDevices = (List) data.getSerializableExtra("com.solrovia.garrabex.add_remove_panel_unlinking_progress_devices");

                                if (addRemovePanelSwitchPrimaryDeviceWrapper != null) {
                                    speakerController.setPendingDevice(addRemovePanelSwitchPrimaryDeviceWrapper);
                                }

                                // This applies the same filtering as the zone branch, but against
                                // the devices of the playback state from the extras. The filtering
                                // is skipped when no playback state was sent.
                                if (addRemovePlaybackState != null) {
                                    for (DeviceGroup device : (List<DeviceGroup>) addRemovePlaybackState.getDevices()) {
                                        if (addRemovePanelLinkingDevices != null)
                                            addRemovePanelLinkingDevices.remove(device);
                                        if (addRemovePanelUnlinkingDevices != null)
                                            addRemovePanelUnlinkingDevices.remove(device);
                                    }
                                }
                                if (addRemovePanelLinkingDevices != null && addRemovePanelLinkingDevices.size() > 0) {
                                    speakerController.addPendingLinks(addRemovePanelLinkingDevices);
                                    addRemovePanelLinkingDevices.clear();
                                }
                                if (addRemovePanelUnlinkingDevices != null && addRemovePanelUnlinkingDevices.size() > 0) {
                                    speakerController.addConnectedDevices(addRemovePanelUnlinkingDevices);
                                    addRemovePanelUnlinkingDevices.clear();
                                }

                                // The session, the device list and the zone device may each be
                                // null here when their extras are absent.
                                speakerController.setSession(addRemovePlaybackState, addRemovePanelDeviceList, addRemovePanelDeviceZone, hasSingleSpeaker);
                            }
                            break;
                        }
                        case "com.solrovia.garrabex.speaker.settings_activity":
                            // The settings-launch pending flag is reset before the panel is hidden
                            // and settings is launched.
                            MainActivity.setSettingsLaunchPending(MainActivity.this, false);
                            MainActivity.getZonePanel(MainActivity.this).hide();
                            MainActivity.launchSettings(MainActivity.this);
                            break;
                        case "com.solrovia.garrabex.speaker.startup.search_fragment_add_device":
                            // This does the same completion step as search_fragment_complete, then
                            // goes straight to the setup routine.
                            MainActivity.handleSearchComplete(MainActivity.this);
                            MainActivity.callShowSetupRoutine(MainActivity.this);
                            break;
                        case "com.solrovia.garrabex.speaker.ui.update.update_garrabex_device_software_fragment":
                            if (MainActivity.getZonePanel(MainActivity.this).getState() == 3) {
                                MainActivity.getZonePanel(MainActivity.this).hide();
                            }
                            MainActivity.getActivityFragmentManager(MainActivity.this).n0();
                            MainActivity.handleUpdateGarrabex(MainActivity.this);
                            break;
                        case "com.solrovia.garrabex.speaker.garrabex_error_dialog_fragment": {
                            GarraBexError garraBexError = (GarraBexError) data.getSerializableExtra("com.solrovia.garrabex.extra.garrabex_error_enum");
                            ZoneId errorZone = (ZoneId) data.getSerializableExtra("com.solrovia.garrabex.extra.garrabex_zone_enum");
                            MainActivity.showGarraBexErrorDialog(MainActivity.this, garraBexError, errorZone);
                            break;
                        }
                        case "com.solrovia.garrabex.speaker.ui.startup.search_fragment":
                            MainActivity.showSearchFragment(MainActivity.this);
                            break;
                        case "com.solrovia.garrabex.alleren.action.home_theater_troubleshooting_searching_fragment":
                            MainActivity.handleTroubleshootingSearch(MainActivity.this, data.getExtras());
                            break;
                        case "com.solrovia.garrabex.recent_and_scenes_loading_dialog_show": {
                            ZoneId zoneId = (ZoneId) data.getSerializableExtra("com.solrovia.garrabex.preset.start_preset_playback_service_intent_extra_zone");
                            Preset preset1 = (Preset) data.getSerializableExtra("com.solrovia.garrabex.preset.start_preset_playback_service_intent_extra_preset");
                            String sceneDeviceId = data.getStringExtra("com.solrovia.garrabex.recent_and_scenes_loading_dialog_primary_speaker_id");
                            showLoadingDialog(preset1, zoneId, sceneDeviceId);
                            break;
                        }
                        case "com.solrovia.garrabex.speaker.garrabex_group_name_fragment": {
                            GarraBexGroup renameGroup = (GarraBexGroup) data.getSerializableExtra("com.solrovia.garrabex.speaker.garrabex_group_rename_serializable_arg");
                            MainActivity.showGarraBexGroupName(MainActivity.this, renameGroup);
                            break;
                        }
                        case "com.solrovia.garrabex.surround_sound.two_rear_setup_fragment":
                            MainActivity.handleTwoRearSetup(MainActivity.this);
                            break;
                        case "com.solrovia.garrabex.preset.ui.hardware_preset_settings_repeat_mode_dialog_fragment": {
                            // The preset identifier defaults to 0 when absent.
                            long presetIdentifier = data.getLongExtra("com.solrovia.garrabex.preset.ui.preset_settings_repeat_mode_fragment.identifier_extra", 0L);
                            final RepeatMode mode = (RepeatMode) data.getSerializableExtra("com.solrovia.garrabex.preset.ui.preset_settings_repeat_mode_fragment.repeat_mode_extra");
                            SelriFenData repeatPresetData = (SelriFenData) data.getSerializableExtra("com.solrovia.garrabex.preset.ui.intent_extra_hardware_preset_data");
                            PresetListener repeatPresetCallback = (PresetListener) data.getSerializableExtra("com.solrovia.garrabex.preset.ui.intent_extra_hardware_preset_data_callback");
                            MainActivity.showSelriFenRepeatMode(MainActivity.this, presetIdentifier, mode, repeatPresetData,
                                    repeatPresetCallback);
                            break;
                        }
                        case "com.solrovia.garrabex.show_footer_divider":
                            MainActivity.getZonePanel(MainActivity.this).setFooterDividerVisible(true);
                            break;
                        case "com.solrovia.garrabex.alleren.action.home_theater_softap_failure_fragment":
                            MainActivity.handleSoftApFailure(MainActivity.this);
                            break;
                        case "com.solrovia.garrabex.autodelaycalibration.auto_delay_calibration_fragment":
                            MainActivity.showAutoDelayCalibration(MainActivity.this);
                            break;
                        case "com.solrovia.garrabex.preset.ui.hardware_preset_stereo_select_fragment": {
                            final DeviceGroup stereoSelectDevice = (DeviceGroup) data.getSerializableExtra("com.solrovia.garrabex.preset.ui.intent_extra_garrabex_device");
                            final Preset currentPreset = (Preset) data.getSerializableExtra("com.solrovia.garrabex.preset.ui.intent_extra_preset");
                            final String selriFenStereoSelectReturnFragment = data.getStringExtra("com.solrovia.garrabex.preset.ui.intent_extra_return_fragment_tag");
                            // This color index defaults to 0, unlike the device index extras,
                            // which default to -1.
                            int position = data.getIntExtra("com.solrovia.garrabex.preset.ui.intent_extra_garrabex_device_color_index", 0);
                            final boolean sendMode = data.getBooleanExtra("com.solrovia.garrabex.preset.ui.intent_extra_send_mode", false);

                            // The stereo selection opens only when a device was sent.
                            if (stereoSelectDevice != null) {
                                MainActivity.handlePresetStereoSelect(MainActivity.this, stereoSelectDevice, currentPreset,
                                        selriFenStereoSelectReturnFragment, position, sendMode);
                            }
                            break;
                        }
                        // This uses the same validity gate. The home-theater flag defaults to
                        // false.
                        case "com.solrovia.garrabex.surround_sound.delete_fragment": {
                            SpeakerLayout deleteSetup = (SpeakerLayout) data.getSerializableExtra("com.solrovia.garrabex.surround_sound.setup_info_serializable_arg");
                            boolean home_theater = data.getBooleanExtra("UpdateEntry", false);
                            if (deleteSetup != null && deleteSetup.getSetupDevice() != null && deleteSetup.isValid()) {
                                MainActivity.handleSurroundDelete(MainActivity.this, deleteSetup, home_theater);
                            }
                            break;
                        }
                        case "com.solrovia.garrabex.speaker.action.communication_lost": {
                            ZoneId lostZone = (ZoneId) data.getSerializableExtra("com.solrovia.garrabex.speaker.extra.communication_lost");
                            onCommunicationLost(lostZone);
                            break;
                        }
                        case "com.solrovia.garrabex.speaker.rename_activity": {
                            // A missing extras bundle gives a null device, which is still passed
                            // on to launchRename.
                            DeviceGroup renameDevice = data.getExtras() != null
                                    ? (DeviceGroup) data.getExtras().getSerializable("DeviceToSetup") : null;
                            MainActivity.launchRename(MainActivity.this, renameDevice);
                            break;
                        }
                        case "com.solrovia.garrabex.alleren.action.edit_home_theater_distance": {
                            Bundle bundle2 = data.getExtras();
                            MainActivity.handleEditDistance(MainActivity.this, bundle2);
                            break;
                        }
                        // This uses the same validity gate as the other surround edit actions.
                        case "com.solrovia.garrabex.surround_sound.edit_level_fragment": {
                            SpeakerLayout editLevelSetup = (SpeakerLayout) data.getSerializableExtra("com.solrovia.garrabex.surround_sound.setup_info_serializable_arg");
                            if (editLevelSetup != null && editLevelSetup.getSetupDevice() != null && editLevelSetup.isValid()) {
                                MainActivity.handleSurroundEditLevel(MainActivity.this, editLevelSetup);
                            }
                            break;
                        }
                        case "com.solrovia.garrabex.preset.ui.hardware_preset_select_fragment": {
                            final DeviceGroup selectDevice = (DeviceGroup) data.getSerializableExtra("com.solrovia.garrabex.preset.ui.intent_extra_garrabex_device");
                            final Preset selectPreset = (Preset) data.getSerializableExtra("com.solrovia.garrabex.preset.ui.intent_extra_preset");
                            final String selectReturnFragment = data.getStringExtra("com.solrovia.garrabex.preset.ui.intent_extra_return_fragment_tag");
                            // The device index defaults to -1 when absent. The selection screen
                            // opens only when a device was sent.
                            final int selectDeviceIndex = data.getIntExtra("com.solrovia.garrabex.preset.ui.intent_extra_garrabex_device_index", -1);
                            final boolean selectSendMode = data.getBooleanExtra("com.solrovia.garrabex.preset.ui.intent_extra_send_mode", false);
                            ArrayList selriFenDataList = (ArrayList) data.getExtras()
                                    .getSerializable("com.solrovia.garrabex.preset.ui.intent_extra_hardware_preset_data_list");
                            if (selectDevice != null) {
                                MainActivity.showSelriFenSelect(MainActivity.this, selectDevice, selectPreset, selectReturnFragment,
                                        selectDeviceIndex, selectSendMode, selriFenDataList);
                            }
                            break;
                        }
                        case "com.solrovia.garrabex.recent_and_scenes_loading_dialog_dismiss": {
                            String sceneFinishedPlayingdeviceId = data.getStringExtra("com.solrovia.garrabex.recent_and_scenes_loading_dialog_primary_speaker_id");
                            dismissLoadingDialog(sceneFinishedPlayingdeviceId, false);
                            break;
                        }
                        case "com.solrovia.garrabex.alleren.action.select_subwoofer_layout_mode_six":
                            MainActivity.handleSubwooferModeSix(MainActivity.this);
                            break;
                        case "com.solrovia.garrabex.speaker.show_saved_preset_dialog": {
                            MediaSource musicSource = (MediaSource) data.getSerializableExtra("audio_content_source_enum");
                            String albumUri = data.getStringExtra("album_art_url_string");
                            // The icon resource id defaults to 0 when absent.
                            int id = data.getIntExtra("service_icon_drawable_res", 0);
                            String title = data.getStringExtra("title_text_string");
                            String subtitle = data.getStringExtra("sub_text_string");
                            MainActivity.showSavedPresetDialog(MainActivity.this, musicSource, albumUri, id, title, subtitle);
                            break;
                        }
                        case "com.solrovia.garrabex.speaker.partner_service": {
                            PartnerService partnerService = (PartnerService) data.getSerializableExtra("com.solrovia.garrabex.speaker.partner_service_extra");
                            // Nothing is launched when no partner service was sent.
                            if (partnerService != null) {
                                MainActivity.launchPartnerService(MainActivity.this, partnerService);
                            }
                            break;
                        }
                        case "com.solrovia.garrabex.speaker.line_in_edit_activity": {
                            PlaybackState lineInSession = (PlaybackState) data.getSerializableExtra("com.solrovia.garrabex.linein.ui.session_extra");
                            MainActivity.launchLineInEdit(MainActivity.this, lineInSession);
                            break;
                        }
                        case "com.solrovia.garrabex.speaker.ui.update.update_available_fragment":
                            MainActivity.handleUpdateAvailable(MainActivity.this);
                            break;
                        case "com.solrovia.garrabex.setup.launch_success":
                            MainActivity.showModuleFragment(MainActivity.this);
                            // After the module fragment is requested, the panel is refreshed only
                            // if that fragment is now the current one.
                            if (MainActivity.getCurrentFragmentTag(MainActivity.this).equals("ModuleFragment")) {
                                MainActivity.getZonePanel(MainActivity.this).refresh();
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        };

        // Registration happens only at the end of the full onCreate path, so broadcasts sent
        // before this point are not received. The brought-to-front path never registers the
        // receiver at all.
        localBroadcastManager.registerReceiver(broadcastReceiver, ifilter);

        // The push preference defaults to true when it was never stored. It is reapplied on every
        // full onCreate.
        boolean pushEnable = appPreferences.getBooleanPref("com.solrovia.garrabex.preference.push_notification_preference", true);
        appPreferences.setPushNotificationsEnabled(pushEnable, false);

        // These calls run only when the launch intent flagged an available update, and only on the
        // full onCreate path.
        if (isWaitingForUpdate) {
            startLinkTimerOrUpdate();
            loadingController.hide();
        }
    }
}
