/*
 * Runs the Amazon music part of the app as one activity that swaps login, browse, search, settings
 * and now playing screens in a single fragment container. Each screen goes on the back stack under
 * a name equal to its fragment tag. Screen changes are driven by local broadcasts: onCreate
 * registers a receiver for a fixed list of actions and routes each handled action to a fragment
 * change, dialog, toast or logout. While the activity is paused, the receiver stores incoming
 * intents in the view model's list and onResume sends them again, so the resumed flag gates all
 * handling except next-track fetches. Back handling and the pop helpers choose what to remove by
 * reading the name of the top back stack entry, so the tags passed to replaceFragment must match
 * the names they compare against.
 */
package com.solrovia.garrabex.amazon.ui;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.solrovia.garrabex.ActivityTransitions;
import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.GarraBexAppCompatActivityWithMasterVolume;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringIds;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.amazon.AmazonConstants;
import com.solrovia.garrabex.sdk.amazon.AmazonErrorState;
import com.solrovia.garrabex.sdk.amazon.AmazonException;
import com.solrovia.garrabex.sdk.amazon.AmazonManager;
import com.solrovia.garrabex.sdk.amazon.AmazonResult;
import com.solrovia.garrabex.sdk.amazon.ErrorOption;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlayerFacade;
import com.solrovia.garrabex.sdk.player.PlaybackError;

import app.browse2.BrowseResultHolder;
import amazon.preset.AmazonPlaybackErrorDialog;
import amazonlogin.AmazonLoginFragment;
import amazonlogin.AutoLoginFragment;
import amazonlogin.LaunchFragment;
import amazonlogin.LoadingProgressFragment;
import amazon.settings.AmazonSettingsFragment;
import amazon.settings.StreamingQualityFragment;
import nowplaying.NowPlayingFragment;
import nowplaying.NowPlayingLoadingFragment;
import nowplaying.NowPlayingRadioFragment;
import search.SearchFragment;
import app.preset.ui2.AbstractPresetFragment;
import app.preset.ui2.AlbumArtDialogFragment;

import app.ui.DismissibleToggle;
import app.ui.SearchableFragment;
import app.ui.Toggleable;
import app.ui.MediumPriorityAsyncTask;

import util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Hosts every Amazon screen as a fragment in ViewIds.fragmentContainer and reacts to local
 * broadcasts sent by those fragments, by the SDK and by itself. Its own broadcasts are LogoutTask
 * results, the pop request from closeNowPlayingUIIfNeeded and the login_success sent on resume.
 */
public class AmazonActivity
        extends GarraBexAppCompatActivityWithMasterVolume
{
    /**
     * Set in onCreate before the receiver is built; the logout task, the receiver registration and
     * onDestroy all go through it.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The support fragment manager whose back stack entry names are read to decide every pop and
     * forward.
     */
    private FragmentManager fragmentManager;
    /**
     * The AmazonManager singleton, initialized in onCreate; it holds the session, login and
     * endpoint state and the selected device ids.
     */
    private AmazonManager sdkManager;
    /**
     * Holds the ApplicationSingleton instance and is used here only to read the active zone.
     */
    private ApplicationSingleton garraBexController;
    /**
     * True from onResume until onPause; while false the receiver queues intents instead of acting
     * on them, and popFragmentsUntil does nothing.
     */
    private boolean resumed;
    /**
     * Created and registered at the end of onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver receiver;
    /**
     * The logout spinner, or null when none is shown; startProgressDialog and
     * dismissProgressDialog keep it in step with the screen.
     */
    private ProgressDialog progressDialog;
    /**
     * The last dialog built by showHeaderDialog, kept so its showing state can be saved and so it
     * can be dismissed on destroy.
     */
    private AlertDialog headerDialog;
    /**
     * Title of the last header dialog; saved with artistInfo in onSaveInstanceState so onCreate
     * can rebuild the dialog.
     */
    private String title;
    private String artistInfo;

    /**
     * Logs out of Amazon in the background and broadcasts whether it worked.
     */
    private class LogoutTask
            extends MediumPriorityAsyncTask<Void, Void, AmazonResult>
    {
        @Override
        protected AmazonResult doInBackground(Void... params)
        {
            // Starts as SUCCESS and is replaced only when clearSession throws.
            AmazonResult result = AmazonResult.SUCCESS;
            try
            {
                sdkManager.clearSession();
            }
            catch(Exception e)
            {
                // Any exception from clearing the session, of any type, becomes this one error
                // result; the exception itself is dropped.
                result = AmazonResult.GARRABEX_AMAZON_RESPONSE_ERROR;
            }
            return result;
        }

        @Override
        protected void onPostExecute(AmazonResult result)
        {
            // Both actions are handled by the activity's own receiver: success leads to
            // returnToMainMenu and failure to dismissProgressDialog, so either path closes the
            // spinner opened before the task ran.
            Intent intent = new Intent();
            if(result == AmazonResult.SUCCESS)
            {
                intent.setAction("com.solrovia.garrabex.amazon.logout_successful_login_fragment");
            }
            else
            {
                intent.setAction("com.solrovia.garrabex.amazon.logout_failed");
            }
            localBroadcastManager.sendBroadcast(intent);
        }

        @Override
        protected void onPreExecute2()
        {
            // Shows the non-cancelable logout spinner, which stays up until one of the two result
            // broadcasts dismisses it.
            super.onPreExecute2();
            startProgressDialog();
        }
    }

    /*
    **************************************************
    * Android activity life cycle
    **************************************************
     */

    @Override
    protected boolean isOptionsEnabled(){
        // Enables the options menu handling of the base activity for this screen.
        return true;
    }

    @Override
    protected boolean isSpeakerScreenEnabled()
    {
        // Tells the base activity not to offer its speaker screen from here.
        return false;
    }

    @Override
    protected ApplicationSingleton.MusicServiceType getActiveService(){
        // Marks Amazon as the music service this activity serves.
        return ApplicationSingleton.MusicServiceType.AMAZON;
    }

    @Override
    protected String getServiceRootKey() {
        // The root key is the activity class name that ApplicationSingleton has registered for the
        // Amazon service.
        return ApplicationSingleton.getInstance().getActivityClassName(ApplicationSingleton.MusicServiceType.AMAZON);
    }

    public @Override
    void onCreate(Bundle savedInstanceState)
    {
        // Builds the screen, initializes the SDK and reads the launch session. It may finish early
        // when no device is available. Otherwise it picks the first fragment on a fresh start or
        // reopens saved dialogs on a restore, and finally registers the broadcast receiver. The
        // early return skips the receiver registration.
        super.onCreate(savedInstanceState);

        // The layout must be set before setupToolbar and the colour calls, which work on its
        // toolbar and window.
        setContentView(ResourceIdsSetOne.amazonActivityLayout);

        setupToolbar();
        setActionBarColors(StringIds.toolbarColor, StringIds.statusBarColor, true);

        setStatusBarColor(StringIds.statusBarColor);
        fragmentManager = getSupportFragmentManager();
        sdkManager = AmazonManager.getInstance();
        garraBexController = ApplicationSingleton.getInstance();
        ((BrowseResultHolder)viewModel).browseItems = new ArrayList<>();

        // A failure to initialize the SDK is printed and rethrown as a RuntimeException, so the
        // activity does not start with an uninitialized manager.
        try{
            sdkManager.initialize(getApplicationContext());
            InteractionTimer.start();
        }
        catch (Exception e){
            e.printStackTrace();
            throw new RuntimeException("Failed to initialize Amazon Music SDK");
        }

        ZoneId zone = garraBexController.getActiveZone();
        // Uses the application context so the manager instance is not tied to this activity.
        localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());

        final Intent intent = getIntent();
        // The launching intent may carry the session's primary device and device list; either cast
        // result is null when the extra is absent.
        DeviceGroup primaryDevice = (DeviceGroup)intent.getSerializableExtra("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_session_primary_device");
        ArrayList<DeviceGroup> deviceList = (ArrayList<DeviceGroup>) intent.getSerializableExtra("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_session_device_list");

        // AmazonSingleton receives the values from the intent, before the controller's primary
        // device may replace the local variable below.
        AmazonSingleton.getInstance().setData(primaryDevice, deviceList);

        // When the controller knows a primary device for the active zone, it takes precedence over
        // the intent's device for the checks and the device selection that follow.
        if (GarraBexController.getInstance().getPrimaryDevice(zone) != null)
        {
            primaryDevice = GarraBexController.getInstance().getPrimaryDevice(zone);
        }

        // Set when an external login request launched the activity; it lets the activity start
        // even without a device.
        boolean garraBexLoginLaunchExternally =  intent.getBooleanExtra("com.solrovia.garrabex.extra.login.launched_externally", false);

        // Stops only when all three hold. For example, a launch with no device extras, no
        // controller primary device, no external login flag and no zone device shows the toast and
        // leaves through finishWithResult.
        if (primaryDevice == null && !garraBexLoginLaunchExternally && zoneManager.getDeviceForZone(zone) == null)
        {
            Toast.makeText(getApplicationContext(), getString(StringResourceIds.noDeviceSelected), Toast.LENGTH_LONG).show();
            finishWithResult();
            return;
        }

        // On a fresh start an initial screen is chosen here; on a restore the fragment manager
        // brings back the fragments, and only the two dialogs are rebuilt below.
        if(savedInstanceState == null){

            // Sends the selected device ids to the SDK, using the controller's primary device when
            // one replaced the intent's.
            updateSelectedDevices(primaryDevice, deviceList);

            final Intent launchIntent = getIntent();
            final boolean amazonLaunchExternally = launchIntent.getBooleanExtra("com.solrovia.garrabex.extra.launched_externally", false);
            // When this request flag is set, no initial fragment is opened here.
            final boolean amazonCapricaLoginRequested = launchIntent.getBooleanExtra("amazonCapricaServiceLoginRequest", false);

            if(!amazonCapricaLoginRequested){
                // A linked account opens the root browse screen, with empty path and titles and
                // the NODE browse type.
                if(sdkManager.isLinked()){
                    openBrowseFragment("", "", "", "", null, null, null, AmazonSingleton.BrowseType.NODE, "");
                }else{
                    /* No linked session: auto login, unless the activity was launched externally,
                     * in which case a pending login request goes to the login fragment.
                     */
                    if(amazonLaunchExternally || garraBexLoginLaunchExternally)
                    {
                        // Of the two external flags only the login flag opens a screen here; a
                        // launch flagged only as external adds nothing, and onResumeFragments
                        // handles it when playback is active.
                        if (garraBexLoginLaunchExternally)
                        {
                            forwardToLoginFragment(launchIntent.getExtras());
                            // Clearing the flag stops onResumeFragments, which checks the same
                            // extra, from forwarding the login extras a second time.
                            launchIntent.putExtra("com.solrovia.garrabex.extra.login.launched_externally", false);
                        }
                    }
                    else
                    {
                        openAutoLoginFragment();
                    }
                }
            }
        }else{
            // Both keys are written by onSaveInstanceState only when the dialog object existed, so
            // getBoolean falls back to false otherwise.
            if(savedInstanceState.getBoolean("com.solrovia.garrabex.amazon.logout_progress_dialog")) {
                startProgressDialog();
            }
            if(savedInstanceState.getBoolean("com.solrovia.garrabex.amazon.header_dialog")) {
                // The saved texts are put back into the fields so a later save can store them
                // again.
                title = savedInstanceState.getString("com.solrovia.garrabex.amazon.extra_title");
                artistInfo = savedInstanceState.getString("com.solrovia.garrabex.amazon.extra_artist_info");
                showHeaderDialog(title, artistInfo);

            }
        }

        // Only actions added here reach the receiver; a new action needs both an entry here and a
        // case in the switch below.
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.solrovia.garrabex.amazon.login_fail");
        filter.addAction("com.solrovia.garrabex.amazon.login_progress");
        filter.addAction("com.solrovia.garrabex.amazon.login_success");
        filter.addAction("com.solrovia.garrabex.amazon.auto_login_success");
        filter.addAction("com.solrovia.garrabex.amazon.auto_login_fail");
        filter.addAction("com.solrovia.garrabex.amazon.server_unavailable");
        filter.addAction("com.solrovia.garrabex.amazon.change_login");
        filter.addAction("com.solrovia.garrabex.amazon.log_out");
        filter.addAction("com.solrovia.garrabex.amazon.artist_contents_fragment");
        filter.addAction("com.solrovia.garrabex.amazon.item.browse_node");
        filter.addAction("com.solrovia.garrabex.amazon.track.browse_node");
        filter.addAction("com.solrovia.garrabex.amazon.now_playing_loading_fragment");
        filter.addAction("com.solrovia.garrabex.amazon.now_playing_fragment");
        filter.addAction("com.solrovia.garrabex.amazon.radio_now_playing_fragment");
        filter.addAction("com.solrovia.garrabex.amazon.login_fragment");
        filter.addAction("com.solrovia.garrabex.amazon.logout_successful_login_fragment");
        filter.addAction("com.solrovia.garrabex.amazon.user_entered_endpoint");
        filter.addAction("com.solrovia.garrabex.amazon.settings_fragment");
        filter.addAction("com.solrovia.garrabex.amazon.settings.streaming_quality_fragment");
        filter.addAction("com.solrovia.garrabex.amazon.playlist_header_dialog");
        filter.addAction("com.solrovia.garrabex.amazon.extra.skip_this_fragment");
        filter.addAction("com.solrovia.garrabex.amazon.goto_main_menu_intent_action");
        filter.addAction("com.solrovia.garrabex.amazon.error_dialog_fragment_intent_action");
        filter.addAction("com.solrovia.garrabex.amazon.browse_fragment");
        filter.addAction("com.solrovia.garrabex.amazon.now_playing_failure");
        filter.addAction("com.solrovia.garrabex.amazon.pop_now_playing_fragment");
        filter.addAction("com.solrovia.garrabex.amazon.pop_caprica_login_fragment");
        filter.addAction("com.solrovia.garrabex.amazon.pop_now_playing_radio_fragment");
        filter.addAction("com.solrovia.garrabex.amazon.now_playing_radio_track_rating_failed");
        filter.addAction("com.solrovia.garrabex.amazon.playback_error_reporting_dialog_intent_action");
        filter.addAction("com.solrovia.garrabex.amazon.logout_failed");
        filter.addAction("com.solrovia.garrabex.amazon.baseurl_changed_intent_action");
        filter.addAction("com.solrovia.garrabex.amazon.launch_search_fragment");
        filter.addAction("com.solrovia.garrabex.amazon.launch_search_results_loading_fragment");
        filter.addAction("com.solrovia.garrabex.amazon.launch_search_results_tab_fragment");
        filter.addAction("com.solrovia.garrabex.amazon.search_results_failure");
        filter.addAction("com.solrovia.garrabex.amazon.on_browse_failure");
        filter.addAction("com.solrovia.garrabex.amazon.launch_search_results");
        filter.addAction("com.solrovia.garrabex.sdk.amazon.launch_access_token_expired");
        filter.addAction("com.solrovia.garrabex.amazon.show_saved_preset_dialog");
        filter.addAction("com.solrovia.garrabex.amazon.pop_now_playing_queue_fragment");
        filter.addAction("com.solrovia.garrabex.amazon.fetch_next_tracks");

        receiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(final Context context, final Intent intent)
            {
                // This action is handled before the resumed check, so next-track fetches go to
                // AmazonSingleton even while the activity is paused.
                if (Objects.equals(intent.getAction(), "com.solrovia.garrabex.amazon.fetch_next_tracks"))
                {
                    String currentNode = intent.getStringExtra("https://music-api.amazon.com/");
                    AmazonSingleton.getInstance().onNodeChanged(currentNode);
                    return;
                }

                // Queued intents are sent again in order by onResume, which then clears the list.
                if (!resumed)
                {
                    // Handled again in onResume
                    ((BrowseResultHolder)viewModel).browseItems.add(intent);
                }
                else
                {
                    // Every branch below runs only while resumed, so fragment transactions are
                    // made with the activity in the foreground.
                    switch (intent.getAction())
                    {
                        case "com.solrovia.garrabex.amazon.log_out":
                            // Starts the logout task, which shows the spinner and reports back
                            // through one of the two logout result actions.
                            logoutInBackground();
                            break;

                        case "com.solrovia.garrabex.amazon.login_fragment":
                            openLoginFragment();
                            break;

                        case "com.solrovia.garrabex.amazon.now_playing_loading_fragment":
                            openNowPlayingLoadingFragment();
                            break;

                        case "com.solrovia.garrabex.amazon.radio_now_playing_fragment":
                            openRadioNowPlaying();
                            break;

                        case "com.solrovia.garrabex.amazon.user_entered_endpoint":
                            onUserEnteredEndpoint();
                            break;

                        case "com.solrovia.garrabex.amazon.settings_fragment":
                            openSettingsFragment();
                            break;

                        case "com.solrovia.garrabex.amazon.settings.streaming_quality_fragment":
                            openStreamingQualityFragment();
                            break;

                        case "com.solrovia.garrabex.amazon.logout_successful_login_fragment":
                            // Sent by LogoutTask on success; returnToMainMenu closes the spinner
                            // and opens the launch screen.
                            returnToMainMenu();
                            break;

                        case "com.solrovia.garrabex.amazon.error_dialog_fragment_intent_action":
                            // Builds a one-option error for the dialog. The error code is the
                            // ordinal of the AmazonResult in the intent, and that code is also
                            // part of the dialog tag, so a second broadcast with the same result
                            // shows no second dialog.
                            AmazonResult amazonResult = (AmazonResult)intent.getSerializableExtra("com.solrovia.garrabex.amazon.extra.error_code_enum");
                            // The dialog is asked to log out only when the SDK is on the
                            // user-entered endpoint.
                            boolean shouldLogOut = sdkManager.getEndpoint() == AmazonConstants.EndpointType.USER_ENTERED_ENDPOINT;
                            com.solrovia.garrabex.sdk.amazon.Error playbackError = new com.solrovia.garrabex.sdk.amazon.Error();
                            ErrorOption option = new ErrorOption();
                            option.setLabel(getString(StringResourceIds.errorOptionLabel));
                            playbackError.setOptions(new ErrorOption[] { option });
                            playbackError.setErrorString(getString(StringResourceIds.errorDialogMessage));
                            playbackError.setBrief(getString(StringResourceIds.errorBrief));
                            playbackError.setErrorCode(amazonResult.ordinal());
                            showPlaybackErrorDialog(playbackError, shouldLogOut);
                            break;

                        case "com.solrovia.garrabex.amazon.goto_main_menu_intent_action":
                            finishWithResult();
                            break;

                        case "com.solrovia.garrabex.amazon.playback_error_reporting_dialog_intent_action":
                            // Shows the error carried in the intent, and only when the extra is
                            // present and the activity is not finishing.
                            if (!isFinishing() && intent.getExtras() != null && intent.getExtras().containsKey("com.solrovia.garrabex.amazon.playback_error_reporting_dialog"))
                            {
                                showPlaybackErrorDialog((com.solrovia.garrabex.sdk.amazon.Error)intent.getExtras().get("com.solrovia.garrabex.amazon.playback_error_reporting_dialog"), false);
                            }
                            break;

                        case "com.solrovia.garrabex.amazon.logout_failed":
                            // Sent by LogoutTask on failure; closing the spinner leaves the
                            // current screen in place.
                            dismissProgressDialog();
                            break;

                        case "com.solrovia.garrabex.amazon.login_progress":
                            onLoginProgress();
                            break;

                        case "com.solrovia.garrabex.amazon.login_fail":
                            // Passes the activity's own intent extras, not the broadcast's;
                            // handleLoginFailed branches on whether those extras hold the preset
                            // sign-in username key.
                            handleLoginFailed(getIntent().getExtras());
                            break;

                        case "com.solrovia.garrabex.amazon.login_success":
                            // Clears the SDK's pending login flag before the success handling
                            // reopens screens.
                            sdkManager.setLoginPending(false);
                            handleLoginSuccess(intent.getExtras());
                            break;
                        case "com.solrovia.garrabex.amazon.on_browse_failure":
                            onBrowseFailure(intent.getExtras());
                            break;

                        case "com.solrovia.garrabex.amazon.auto_login_success":
                            sdkManager.setLoginPending(false);
                            onAutoLoginSuccess();
                            break;

                        case "com.solrovia.garrabex.amazon.auto_login_fail":
                            AmazonResult errorCode = (AmazonResult)intent.getSerializableExtra("com.solrovia.garrabex.amazon.extra.error_code_enum");
                            handleAutoLoginFailure(errorCode);
                            break;

                        case "com.solrovia.garrabex.amazon.browse_fragment":
                            // handleLoginFailure shows a toast for mapped errors and pops one
                            // entry when more than one exists. AMAZON_REQ_ERROR_NOT_FIND maps to
                            // -1 there, so the content-unavailable toast below is the only message
                            // for it.
                            handleLoginFailure(intent.getExtras());
                            AmazonResult amazonError = (AmazonResult)intent.getSerializableExtra("com.solrovia.garrabex.amazon.extra.error_code_enum");
                            if(amazonError != null && amazonError.equals(AmazonResult.AMAZON_REQ_ERROR_NOT_FIND))
                            {
                                Toast.makeText(getApplicationContext(), getResources().getString(StringResourceIds.errorContentUnavailable),
                                        Toast.LENGTH_SHORT).show();
                            }
                            break;

                        case "com.solrovia.garrabex.amazon.item.browse_node":
                            // Each extra becomes one argument of the new browse fragment; absent
                            // extras arrive as null.
                            final String browseNodePath = intent.getStringExtra("com.solrovia.garrabex.amazon.extra.browse_node_path");
                            final String containerId = intent.getStringExtra("com.solrovia.garrabex.amazon.extra.container_id");
                            final String descItemTitle = intent.getStringExtra("com.solrovia.garrabex.amazon.extra.desc_item_title");
                            final String stationName = intent.getStringExtra("com.solrovia.garrabex.amazon.extra.station_name");
                            final String stationId = intent.getStringExtra("com.solrovia.garrabex.amazon.extra.station_id");
                            final String albumImageUrl = intent.getStringExtra("com.solrovia.garrabex.amazon.extra.album_image_url");
                            final String actionBarTitle = intent.getStringExtra("com.solrovia.garrabex.amazon.action_bar_title");
                            final String artistName = intent.getStringExtra("com.solrovia.garrabex.amazon.extra.artist_name");
                            final AmazonSingleton.BrowseType browseType = (AmazonSingleton.BrowseType) intent.getSerializableExtra("com.solrovia.garrabex.amazon.extra.browse_type");
                            dispatchBrowse(browseNodePath, descItemTitle, stationName,  stationId, albumImageUrl, actionBarTitle, artistName, browseType, containerId);
                            break;

                        case "com.solrovia.garrabex.sdk.amazon.launch_access_token_expired":
                            // Before the login screen opens, a now playing or radio screen on top
                            // of a stack with more than one entry is popped.
                            int backStackCount = fragmentManager.getBackStackEntryCount();
                            if(backStackCount > 1)
                            {
                                String topFragment = fragmentManager.getBackStackEntryAt(backStackCount - 1).getName();
                                if(topFragment.equals("NowPlayingRadioFragment") || topFragment.equals("NowPlayingFragment"))
                                {
                                    popFragmentsUntil(topFragment);
                                }
                            }
                            // openLoginFragment clears the whole back stack and then adds the
                            // login screen with no arguments.
                            openLoginFragment();
                            break;

                        case "com.solrovia.garrabex.amazon.now_playing_failure":
                            com.solrovia.garrabex.sdk.amazon.Error sdkError;
                            // Defaults to 0 when the sender gave no string resource id.
                            int stringId = intent.getIntExtra("com.solrovia.garrabex.amazon.extra.error_code", 0);
                            final AmazonException amazonException = (AmazonException)intent.getSerializableExtra("com.solrovia.garrabex.amazon.extra.error_code_enum");
                            // The AmazonResult comes from the exception's enum; it is null when
                            // the extra is missing, and onNowPlayingFailure then falls back to the
                            // string id.
                            AmazonResult result = amazonException != null ? amazonException.getErrorEnum() : null;
                            onNowPlayingFailure(stringId, result);
                            // An expired track gets an error built here and stored under the
                            // dialog extra of this same intent, so the check below shows it like
                            // an error sent by the caller.
                            if(result == AmazonResult.GARRABEX_AMAZON_TRACK_EXPIRED)
                            {
                                sdkError = new com.solrovia.garrabex.sdk.amazon.Error();
                                option = new ErrorOption();
                                option.setLabel(getString(StringResourceIds.errorOptionLabel));
                                sdkError.setOptions(new ErrorOption[] { option });
                                sdkError.setErrorString(getString(StringResourceIds.errorTrackExpired));
                                sdkError.setBrief(getString(StringResourceIds.errorBrief));
                                sdkError.setErrorCode(result.ordinal());
                                intent.putExtra("com.solrovia.garrabex.amazon.playback_error_reporting_dialog", sdkError);
                            }
                            if(intent.getExtras() != null && intent.getExtras().containsKey("com.solrovia.garrabex.amazon.playback_error_reporting_dialog"))
                            {
                                showPlaybackErrorDialog((com.solrovia.garrabex.sdk.amazon.Error)intent.getExtras().get("com.solrovia.garrabex.amazon.playback_error_reporting_dialog"), false);
                            }
                            break;

                        case "com.solrovia.garrabex.amazon.pop_now_playing_fragment":
                        case "com.solrovia.garrabex.amazon.pop_now_playing_radio_fragment":
                            // Both pop actions share this code; a positive id is shown as a toast
                            // before the now playing entries are popped, and the default 0 shows
                            // nothing.
                            stringId = intent.getIntExtra("com.solrovia.garrabex.amazon.extra.error_code", 0);
                            if(!isFinishing() && stringId > 0)
                            {
                                Toast.makeText(getApplicationContext(), stringId, Toast.LENGTH_SHORT).show();
                            }
                            popNowPlaying();
                            break;

                        case "com.solrovia.garrabex.amazon.show_saved_preset_dialog":
                            // The five extras are passed unchanged to the save preset dialog,
                            // which receives them under the same keys.
                            MediaSource mediaSource = (MediaSource) intent.getSerializableExtra("audio_content_source_enum");
                            String albumArtUrl = intent.getStringExtra("album_art_url_string");
                            int drawable = intent.getIntExtra("service_icon_drawable_res", 0);
                            String titleText = intent.getStringExtra("title_text_string");
                            String subText = intent.getStringExtra("sub_text_string");
                            showSavePresetDialog(mediaSource, albumArtUrl, drawable, titleText, subText);
                            break;

                        case "com.solrovia.garrabex.amazon.now_playing_fragment":
                            openNowPlayingFragment();
                            break;

                        case "com.solrovia.garrabex.amazon.baseurl_changed_intent_action":
                            // Clears the stack and reopens the root browse screen after the base
                            // URL changes.
                            resetAfterBaseUrlChange();
                            break;

                        case "com.solrovia.garrabex.amazon.playlist_header_dialog":
                            // Both texts are stored in the fields first so onSaveInstanceState can
                            // restore the dialog after a configuration change.
                            title = intent.getExtras().getString("com.solrovia.garrabex.amazon.extra_title");
                            artistInfo = intent.getExtras().getString("com.solrovia.garrabex.amazon.extra_artist_info");
                            showHeaderDialog(title, artistInfo);
                            break;

                        case "com.solrovia.garrabex.amazon.now_playing_radio_track_rating_failed":
                            if(!isFinishing())
                            {
                                // The toast text joins the station name, track name and rating
                                // failure message with single spaces.
                                Toast.makeText(getApplicationContext(), intent.getStringExtra("com.solrovia.garrabex.amazon.extra.station_name") + " " + intent.getStringExtra("com.solrovia.garrabex.amazon.extra.track_name") + " " + getResources().getString(StringResourceIds.ratingFailed),
                                        Toast.LENGTH_SHORT).show();
                            }
                            break;

                        case "com.solrovia.garrabex.amazon.server_unavailable":
                            // Leaves Amazon entirely: the stack is cleared, the source browser is
                            // opened and the activity finishes.
                            logoutAndFinish();
                            break;

                        case "com.solrovia.garrabex.amazon.launch_search_fragment":
                            openSearchFragment();
                            break;

                        case "com.solrovia.garrabex.amazon.search_results_failure":
                            onSearchFailure(intent.getExtras());
                            break;

                        case "com.solrovia.garrabex.amazon.launch_search_results":
                            // false asks the search fragment for predictive results; the tab
                            // action below passes true.
                            forwardToSearchFragment(intent.getExtras(), false);
                            break;

                        case "com.solrovia.garrabex.amazon.launch_search_results_loading_fragment":
                            reloadSearchResults();
                            break;

                        case "com.solrovia.garrabex.amazon.launch_search_results_tab_fragment":
                            forwardToSearchFragment(intent.getExtras(), true);
                            break;

                        case "com.solrovia.garrabex.amazon.pop_caprica_login_fragment":
                            // With more than one entry, only a top entry named
                            // AmazonCapricaLoginFragment is popped; with one entry or none the
                            // activity finishes.
                            if (getSupportFragmentManager().getBackStackEntryCount() > 1)
                            {
                                popFragmentsUntil("AmazonCapricaLoginFragment");
                            }
                            else
                            {
                                finishWithResult();
                            }
                            break;

                        default:
                            break;
                    }
                }
            }
        };

        localBroadcastManager.registerReceiver(receiver, filter);
    }

    @Override
    protected void closeNowPlayingUIIfNeeded()
    {
        // After the base class closes its now playing UI, the Amazon now playing screens are
        // popped through the receiver, or queued when the activity is paused.
        super.closeNowPlayingUIIfNeeded();

        // closeNowPlayingUIIfNeeded can run when onCreate returned early, before
        // localBroadcastManager was set, so the field is checked first.
        if(localBroadcastManager != null)
        {
            Intent intent = new Intent();
            intent.setAction("com.solrovia.garrabex.amazon.pop_now_playing_fragment");
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    @Override
    protected void onResumeFragments()
    {
        // Runs the external-launch checks once fragments are resumed, so fragment transactions
        // made here are allowed.
        super.onResumeFragments();
        final Intent intent = getIntent();
        // The same login flag as in onCreate; it is reset to false after forwarding so later
        // resumes do not reopen the login screen.
        final boolean garraBexLoginLaunchExternally =  intent.getBooleanExtra("com.solrovia.garrabex.extra.login.launched_externally", false);
        if (garraBexLoginLaunchExternally)
        {
            forwardToLoginFragment(intent.getExtras());
            intent.putExtra("com.solrovia.garrabex.extra.login.launched_externally",
                            false);
        }

        // The external error dialog and the jump to now playing happen only while the SDK reports
        // active playback.
        if (sdkManager.isPlaybackActive())
        {
            final boolean amazonLaunchedExternallyGeneralErrorDialog = intent.getBooleanExtra("AmazonLaunchedGeneralErrorDialogExternally", false);
            if(amazonLaunchedExternallyGeneralErrorDialog)
            {
                // This branch expects the intent to carry an SDK error under the error extra
                // whenever its flag is true.
                com.solrovia.garrabex.sdk.amazon.Error playbackError = (com.solrovia.garrabex.sdk.amazon.Error) intent.getSerializableExtra("com.solrovia.garrabex.sdk.amazon.error");
                intent.putExtra("AmazonLaunchedGeneralErrorDialogExternally", false);
                // The shared error state is reset before the dialog is shown, and the flag is
                // cleared so the dialog appears once per launch.
                AmazonErrorState.getInstance().reset();
                showPlaybackErrorDialog(playbackError, playbackError.shouldLogout());
            }

            final boolean amazonLaunchExternally = intent.getBooleanExtra("com.solrovia.garrabex.extra.launched_externally", false);
            if (amazonLaunchExternally)
            {
                // Opens the now playing screen that matches the zone's media source, unless that
                // screen is already on top.
                openNowPlayingForContent();
                intent.putExtra("com.solrovia.garrabex.extra.launched_externally",
                                false);
            }
        }

    }

    @Override
    protected void onPause()
    {
        // Cleared before super.onPause so broadcasts delivered from now on are queued.
        resumed = false;
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Set before the queue is replayed, so replayed intents are handled by the receiver rather
        // than added back to the list being read.
        resumed = true;
        for (Intent pendingIntent : (ArrayList<Intent>) ((BrowseResultHolder)viewModel).browseItems)
        {
            // && binds before ||, so an intent is re-sent when it is not a now playing or radio
            // request, or when the player supports the current zone. A queued now playing request
            // for an unsupported zone instead pops a loading screen from the top and shows the
            // footer.
            if (!pendingIntent.getAction().equals("com.solrovia.garrabex.amazon.now_playing_fragment")
                    && !pendingIntent.getAction().equals("com.solrovia.garrabex.amazon.radio_now_playing_fragment") || PlayerFacade.getInstance().isSupportedZone(zoneManager.getCurrentZone()))
            {
                localBroadcastManager.sendBroadcast(pendingIntent);
            }
            else
            {
                popFragmentsUntil("NowPlayingLoadingFragment");
                showNowPlayingFooter();
            }
        }
        ((BrowseResultHolder)viewModel).browseItems.clear();

        // When the SDK is ready, a login_success is sent on every resume, so the receiver reopens
        // the root browse screen or, with preset data, reports the sign-in and finishes.
        if(sdkManager.isReady())
        {
            Intent intent = new Intent("com.solrovia.garrabex.amazon.login_success");
            Bundle bundle = getIntent().getExtras();
            if (bundle != null)
            {
                // Launch extras are copied only when they hold the preset username key;
                // handleLoginSuccess uses that key to choose the preset branch.
                if(bundle.containsKey("com.solrovia.garrabex.preset.playback.preset_sign_in_result_intent_extra_username")){

                    intent.putExtras(bundle);
                }
            }
            localBroadcastManager.sendBroadcast(intent);
        }


    }

    @Override
    public void onSaveInstanceState(Bundle outstate)
    {
        // Each dialog's state is written only when its object exists; onCreate reads missing keys
        // as false.
        if(progressDialog != null)
            outstate.putBoolean("com.solrovia.garrabex.amazon.logout_progress_dialog", progressDialog.isShowing());

        if(headerDialog != null) {
            outstate.putBoolean("com.solrovia.garrabex.amazon.header_dialog", headerDialog.isShowing());
            // The header texts are saved even when the dialog is hidden, but onCreate rebuilds it
            // only if the saved showing flag is true.
            outstate.putString("com.solrovia.garrabex.amazon.extra_title", title);
            outstate.putString("com.solrovia.garrabex.amazon.extra_artist_info", artistInfo);
        }
        super.onSaveInstanceState(outstate);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // The dialogs are dismissed on destroy because a dialog still showing when the activity
        // window goes away is reported as a leaked window.
        dismissProgressDialog();
        if(headerDialog != null)
        {
            headerDialog.dismiss();
        }

        // Pairs with the registration at the end of onCreate, so the receiver gets no broadcasts
        // after destroy.
        localBroadcastManager.unregisterReceiver(receiver);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        // setIntent makes later getIntent calls, for example in onResume and onResumeFragments, read the new
        // extras.
        setIntent(intent);
        // Updates the SDK with the zone that is active when the new intent arrives.
        sdkManager.setActiveZone(garraBexController.getActiveZone());

        // The device extras may be absent, and then both values are null; updateSelectedDevices
        // does nothing for a null primary device.
        final DeviceGroup primaryDevice = (DeviceGroup)intent.getSerializableExtra("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_session_primary_device");
        final ArrayList<DeviceGroup> deviceList = (ArrayList<DeviceGroup>) intent.getSerializableExtra("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_session_device_list");


        // The pop request is cleared after use so the same intent does not pop the now playing
        // screens again.
        final boolean popNowPlaying = intent.getBooleanExtra("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_pop_now_playing", false);
        if (popNowPlaying)
        {
            popNowPlayingStack();
            intent.putExtra("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_pop_now_playing", false);
        }

        AmazonSingleton.getInstance().setData(primaryDevice, deviceList);

        updateSelectedDevices(primaryDevice, deviceList);

    }

    @Override
    public void onBackPressed()
    {
        // With one entry or none the base class handles back; with more, the top entry's name
        // decides what is popped.
        int backStackEntryCount = fragmentManager.getBackStackEntryCount();
        if(backStackEntryCount > 1)
        {
            String currentFragmentFragmentTabTag = fragmentManager.getBackStackEntryAt(backStackEntryCount - 1).getName();
            Fragment topFragment = fragmentManager.findFragmentByTag(currentFragmentFragmentTabTag);

            // A toggleable screen that is not a search screen and is not toggled consumes the
            // press without popping.
            if (!(topFragment instanceof  SearchableFragment) && topFragment instanceof Toggleable && !((Toggleable) topFragment).isToggled())
            {
                return;
            }

            // A dismissible screen loses its search view focus and the custom action bar view
            // before it is popped.
            if (topFragment instanceof DismissibleToggle && ((DismissibleToggle)topFragment).canDismiss() && getSupportActionBar() != null)
            {
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null)
                {
                    View v = actionBar.getCustomView();
                    if (v instanceof SearchView)
                    {
                        v.clearFocus();
                    }

                    actionBar.setDisplayShowCustomEnabled(false);
                }
            }

            switch(currentFragmentFragmentTabTag)
            {
                // The footer is shown again whenever a loading or now playing screen is left.
                case "NowPlayingLoadingFragment":
                    showNowPlayingFooter();
                    fragmentManager.popBackStackImmediate();
                    break;
                case "NowPlayingQueueFragment":
                    // The queue entry is popped by the loop below
                    break;
                case "NowPlayingRadioFragment":
                case "NowPlayingFragment":
                    showNowPlayingFooter();
                    fragmentManager.popBackStackImmediate();
                    // The count is read again after the first popBackStackImmediate call, so a loading screen found
                    // beneath the now playing screen is checked against the new top.
                    backStackEntryCount = fragmentManager.getBackStackEntryCount();
                    String currentFrag = fragmentManager.getBackStackEntryAt(backStackEntryCount - 1).getName();
                    if(currentFrag.equals("NowPlayingLoadingFragment"))
                    {
                        fragmentManager.popBackStackImmediate();
                    }
                    break;
                // Back on the launch screen leaves for the source browser without popping the
                // stack.
                case "LaunchFragment":
                    openSourceBrowser(ActivityTransitions.TransitionType.SLIDE_LEFT);
                    return;
                default:
                    // Any other screen pops one entry; the loop below then removes any now playing
                    // screens that were beneath it.
                    fragmentManager.popBackStackImmediate();
                    break;
            }

            // Pops loading, queue and radio entries and stops at the first other screen. A
            // NowPlayingFragment is kept only when the press began on the queue. For example, with
            // MainMenu, NowPlayingLoading, NowPlaying and NowPlayingQueue, back on the queue pops
            // only the queue.
            popNowPlayingEntries:
            do
            {
                // popBackStackImmediate changes the stack at once, so each pass reads the new
                // count and top name.
                backStackEntryCount = fragmentManager.getBackStackEntryCount();
                String backStackTopFragmentTabTag = fragmentManager.getBackStackEntryAt(backStackEntryCount - 1).getName();

                switch (backStackTopFragmentTabTag) {
                    case "NowPlayingLoadingFragment":
                    case "NowPlayingQueueFragment":
                    case "NowPlayingRadioFragment":
                        fragmentManager.popBackStackImmediate();
                        break;
                    case "NowPlayingFragment":
                        // Leaving the queue returns to its now playing screen
                        if (currentFragmentFragmentTabTag.equals("NowPlayingQueueFragment")) {
                            break popNowPlayingEntries;
                        }
                        fragmentManager.popBackStackImmediate();
                        break;
                    default:
                        break popNowPlayingEntries;
                }
            }
            while (fragmentManager.getBackStackEntryCount() > 0);

            if (fragmentManager.getBackStackEntryCount() >= 1)
            {
                String tag = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName();
                fragmentManager.findFragmentByTag(tag);
            }
        }
        else
        {
            super.onBackPressed();
        }
    }

    /*
    **************************************************
    * Dispatch/Pop/Replace
    **************************************************
     */

    /**
     * Colours the action bar and the status bar with the given colour resources; showTitle shows the title text.
     */
    private void setActionBarColors(int toolbarColorRes, int statusBarColorRes, boolean showTitle)
    {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            // The colour resource is resolved to a colour value and set as a solid background
            // drawable.
            actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, toolbarColorRes)));
            actionBar.setDisplayShowTitleEnabled(showTitle);
        }
        // The status bar is coloured on every call, even when there is no action bar.
        setStatusBarColor(statusBarColorRes);
    }

    private void setStatusBarColor(int colorRes)
    {
        // Takes a colour resource id, not a colour value, and resolves it through ContextCompat.
        getWindow().setStatusBarColor(ContextCompat.getColor(this, colorRes));
    }

    /**
     * Clears the back stack, calls openSourceBrowser with a slide-left transition and then
     * finishes this activity.
     */
    private void finishWithResult()
    {
        popAllFragments();
        openSourceBrowser(ActivityTransitions.TransitionType.SLIDE_LEFT);
        finish();
    }

    private void openLoginFragment()
    {
        // Every earlier screen is removed, so the login screen is the only entry left.
        popAllFragments();
        openLoginFragmentWith(null);
    }

    private void openLoginFragmentWith(Bundle extras)
    {
        // extras may be null; the login fragment then gets null arguments.
        Fragment fragment = new AmazonLoginFragment();
        fragment.setArguments(extras);
        replaceFragment(fragment, "LoginFragment");
    }

    private void dispatchBrowse(String path, String title, String stationName, String stationId, String albumImageUrl, String actionBarTitle, String artistName, AmazonSingleton.BrowseType browseType, String containerId)
    {
        // Forwards all the browse fields in the same order to openBrowseFragment.
        openBrowseFragment(path, title, stationName, stationId, albumImageUrl, actionBarTitle, artistName, browseType, containerId);
    }

    private void logoutAndFinish()
    {
        // Takes the same three steps as finishWithResult.
        popAllFragments();
        openSourceBrowser(ActivityTransitions.TransitionType.SLIDE_LEFT);
        finish();
    }

    /**
     * Swaps the container's fragment and adds the change to the back stack under the same name as
     * the tag, which every name check in this activity relies on. Before swapping, a dismissible
     * screen on top has its search view unfocused and the custom action bar view hidden.
     */
    private void replaceFragment(Fragment fragment, String tag)
    {
        final int backStackCount = fragmentManager.getBackStackEntryCount();
        if (backStackCount > 0)
        {
            String currentFragmentFragmentTabTag = fragmentManager.getBackStackEntryAt(backStackCount - 1).getName();
            Fragment topFragment = fragmentManager.findFragmentByTag(currentFragmentFragmentTabTag);
            if (topFragment instanceof DismissibleToggle && ((DismissibleToggle) topFragment).canDismiss() && getSupportActionBar() != null)
            {
                View v = getSupportActionBar().getCustomView();
                if (v instanceof SearchView)
                {
                    v.clearFocus();
                }
                getSupportActionBar().setDisplayShowCustomEnabled(false);
            }
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        ActivityTransitions.setFragmentTransition(transaction,
                ActivityTransitions.TransitionType.SLIDE_RIGHT,
                ActivityTransitions.TransitionType.SLIDE_LEFT);
        transaction.replace(ViewIds.fragmentContainer, fragment, tag);
        // The back stack name equals the tag, so findFragmentByTag on an entry's name finds that
        // entry's fragment.
        transaction.addToBackStack(tag);
        transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        // commit is asynchronous, so the new entry is not yet counted by getBackStackEntryCount
        // when this method returns.
        transaction.commit();
    }

    private void popAllFragments()
    {
        if(fragmentManager.getBackStackEntryCount() > 0){
            // A null name with POP_BACK_STACK_INCLUSIVE pops every entry; the call is asynchronous
            // and takes effect after this method returns.
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * This method looks only at the top entry, and only while resumed. It calls popBackStack once when that
     * entry's name equals fragmentTag. If the activity is paused, the back stack is empty, or the
     * name differs, it does nothing.
     */
    private void popFragmentsUntil(String fragmentTag)
    {
        if(resumed && fragmentManager.getBackStackEntryCount() >=1 )
        {
            int backStackCount = fragmentManager.getBackStackEntryCount();
            String currentFragment = fragmentManager.getBackStackEntryAt(backStackCount - 1).getName();

            if(currentFragment.equals(fragmentTag)) {
                // popBackStack is asynchronous, so the entry just requested for removal may still
                // be counted by the check that follows.
                fragmentManager.popBackStack();
                if (fragmentManager.getBackStackEntryCount() >= 1) {
                    String tag = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName();
                    fragmentManager.findFragmentByTag(tag);
                }
            }
        }
    }

    private void popNowPlaying()
    {
        // Forwards to popNowPlayingStack, which onNewIntent also calls directly.
        popNowPlayingStack();
    }

    /**
     * When the queue is on top, popBackStack is called twice for it and the now playing entry beneath it. A
     * now playing or radio entry gets one call. Any loading entry found on top afterwards gets one
     * more call. Each step reads the count again and checks that it is above zero.
     */
    private void popNowPlayingStack()
    {
        // An empty stack leaves the method with nothing popped.
        int backStackEntryCount = fragmentManager.getBackStackEntryCount();
        if(backStackEntryCount > 0)
        {
            String tag = fragmentManager.getBackStackEntryAt(backStackEntryCount - 1).getName();
            if(tag.equals("NowPlayingQueueFragment"))
            {
                fragmentManager.popBackStack();
                fragmentManager.popBackStack();
            }
            if(tag.equals("NowPlayingRadioFragment") || tag.equals("NowPlayingFragment"))
            {
                fragmentManager.popBackStack();
            }
            backStackEntryCount = fragmentManager.getBackStackEntryCount();
            if(backStackEntryCount > 0) {
                tag = fragmentManager.getBackStackEntryAt(backStackEntryCount - 1).getName();
                if (tag.equals("NowPlayingLoadingFragment")) {
                    fragmentManager.popBackStack();
                }
            }
            backStackEntryCount = fragmentManager.getBackStackEntryCount();
            if(backStackEntryCount > 0)
            {
                tag = fragmentManager.getBackStackEntryAt(backStackEntryCount - 1).getName();
                fragmentManager.findFragmentByTag(tag);
            }
        }
    }

    private void forwardToSearchFragment(Bundle bundle, boolean launchResultsFragment)
    {
        // Needs more than one entry with SearchFragment on top; otherwise the search results in
        // the bundle are not shown anywhere.
        int backStackCount = fragmentManager.getBackStackEntryCount();
        String currentFragment;
        if(backStackCount > 1)
        {
            currentFragment = fragmentManager.getBackStackEntryAt(backStackCount - 1).getName();
            if(currentFragment.equals("SearchFragment"))
            {
                SearchFragment searchFragment = (SearchFragment)fragmentManager.findFragmentByTag(currentFragment);
                if(searchFragment != null)
                {
                    searchFragment.showPredictiveSearch(bundle, launchResultsFragment);
                }
            }
        }
    }

    private void reloadSearchResults()
    {
        // Same conditions as forwardToSearchFragment; only a search screen on top of a stack with
        // more than one entry is told to show its loading state.
        int backStackCount = fragmentManager.getBackStackEntryCount();
        String currentFragment;
        if(backStackCount > 1)
        {
            currentFragment = fragmentManager.getBackStackEntryAt(backStackCount - 1).getName();
            if(currentFragment.equals("SearchFragment"))
            {
                SearchFragment searchFragment = (SearchFragment)fragmentManager.findFragmentByTag(currentFragment);
                if(searchFragment != null)
                {
                    searchFragment.showResultsLoading();
                }
            }
        }
    }

    /**
     * Sends the SDK one string of device ids joined by hyphens, with the primary device first. For
     * example, primary A and list A, B, C give "A-B-C". The primary id is skipped
     * case-insensitively in the list, and nothing is sent when the primary device is null.
     */
    private void updateSelectedDevices(DeviceGroup primaryDevice, List<DeviceGroup> deviceList)
    {
        if (primaryDevice != null)
        {
            ZoneId zone = garraBexController.getActiveZone();
            StringBuilder deviceIds = new StringBuilder(primaryDevice.getDeviceId());
            List<DeviceGroup> devices;
            if (deviceList == null)
            {
                // Without a list from the intent, the controller's device list for the active zone
                // is used, and each of its devices must pass the zone membership check.
                devices = GarraBexController.getInstance().getDeviceList(zone);
            }
            else
            {
                devices = deviceList;
            }
            if (devices != null)
            {
                for (DeviceGroup device : devices)
                {
                    if (!device.getDeviceId().equalsIgnoreCase(primaryDevice.getDeviceId()))
                    {
                        // Devices taken from the controller only count when they belong to the zone
                        if (deviceList == null)
                        {
                            if (GarraBexController.getInstance().isDeviceInZone(device, zone))
                            {
                                deviceIds.append("-");
                                deviceIds.append(device.getDeviceId());
                            }
                            // Skips the unconditional append below, so a controller device that
                            // fails the zone check adds nothing.
                            continue;
                        }
                        deviceIds.append("-");
                        deviceIds.append(device.getDeviceId());
                    }
                }
            }
            try
            {
                // A RuntimeException from the SDK is printed and the selection is left as the SDK
                // had it.
                sdkManager.setSelectedDeviceIds(deviceIds.toString());
            }
            catch (RuntimeException e)
            {
                e.printStackTrace();
            }
        }
    }

    /*
    **************************************************
    * Internal forwards
    **************************************************
     */

    private void openNowPlayingForContent()
    {
        // Needs at least one entry; the player's source for the active zone chooses between the
        // track and radio now playing screens.
        int backStackEntryCount = fragmentManager.getBackStackEntryCount();
        if(backStackEntryCount > 0){
            String tag = fragmentManager.getBackStackEntryAt(backStackEntryCount - 1).getName();
            MediaSource source = player.getSource(garraBexController.getActiveZone());
            switch(source)
            {
                case AMAZON_TRACK:
                    // A screen of the matching kind already on top is not added a second time.
                    if(!tag.equals("NowPlayingFragment"))
                    {
                        openNowPlayingFragment();
                    }
                    break;
                case AMAZON_RADIO:
                    if(!tag.equals("NowPlayingRadioFragment"))
                    {
                        openRadioNowPlaying();
                    }
                    break;
                // Sources other than Amazon tracks and radio open no screen.
                default:
                    break;
            }
        }
    }

    /**
     * Packs the browse fields into the new fragment's arguments under the same extra keys the
     * receiver reads. Empty strings with the NODE type open the root of the browse tree.
     */
    private void openBrowseFragment(String browseNodePath, String descItemTitle, String stationName, String stationId, String albumImageUrl, String actionBarTitle, String artistName, AmazonSingleton.BrowseType browseType, String containerId)
    {
        Fragment fragment = new BrowseNodeFragment();
        Bundle bundle = new Bundle();
        // The artist name is added only when given, so the fragment sees the key as absent rather
        // than null.
        if(null != artistName)
        {
            bundle.putString("com.solrovia.garrabex.amazon.extra.artist_name", artistName);
        }
        bundle.putString("com.solrovia.garrabex.amazon.extra.browse_node_path", browseNodePath);
        bundle.putString("com.solrovia.garrabex.amazon.extra.desc_item_title", descItemTitle);
        bundle.putString("com.solrovia.garrabex.amazon.extra.station_name", stationName);
        bundle.putString("com.solrovia.garrabex.amazon.extra.station_id", stationId);
        bundle.putSerializable("com.solrovia.garrabex.amazon.extra.browse_type", browseType);
        bundle.putString("com.solrovia.garrabex.amazon.extra.album_image_url", albumImageUrl);
        bundle.putString("com.solrovia.garrabex.amazon.action_bar_title", actionBarTitle);
        bundle.putString("com.solrovia.garrabex.amazon.extra.container_id", containerId);
        fragment.setArguments(bundle);

        // The queue view is tagged as NowPlayingQueueFragment so back handling and
        // popNowPlayingStack treat it as part of now playing; every other browse screen is tagged
        // MainMenuFragment.
        if (browseType == AmazonSingleton.BrowseType.NOW_PLAYING_QUEUE)
            replaceFragment(fragment, "NowPlayingQueueFragment");
        else
            replaceFragment(fragment, "MainMenuFragment");
    }

    private void openSearchFragment()
    {
        replaceFragment(new SearchFragment(), "SearchFragment");
    }

    private void openNowPlayingFragment()
    {
        // Forwards to openNowPlayingFragmentInternal, which hides the footer and replaces a
        // loading screen on top.
        openNowPlayingFragmentInternal();
    }

    private void openNowPlayingLoadingFragment()
    {
        openNowPlayingLoadingFragmentNow();
    }

    private void openNowPlayingFragmentInternal()
    {
        // The footer is hidden while a full now playing screen is shown; back handling shows it
        // again.
        hideNowPlayingFooter();
        int backStackEntryCount = fragmentManager.getBackStackEntryCount();
        if(backStackEntryCount >= 1)
        {
            String currentFragment = fragmentManager.getBackStackEntryAt(backStackEntryCount - 1).getName();
            // When the loading screen is on top, popBackStack is called on the fragment manager before the
            // now playing screen is added.
            if(currentFragment.equals("NowPlayingLoadingFragment"))
            {
                fragmentManager.popBackStack();
            }
        }
        replaceFragment(new NowPlayingFragment(), "NowPlayingFragment");
    }

    private void openNowPlayingLoadingFragmentNow()
    {
        // Hides the footer and pushes the loading screen that the now playing and radio screens
        // later replace or pop.
        hideNowPlayingFooter();
        replaceFragment(new NowPlayingLoadingFragment(), "NowPlayingLoadingFragment");
    }

    private void openRadioNowPlayingFragment()
    {
        // Radio now playing does not pop a loading screen first; back handling and
        // popNowPlayingStack remove a loading entry left beneath it.
        hideNowPlayingFooter();
        replaceFragment(new NowPlayingRadioFragment(), "NowPlayingRadioFragment");
    }

    private void openSettingsFragment()
    {
        openSettingsFragmentNow();
    }

    private void openSettingsFragmentNow()
    {
        // Tagged SettingsFragment; back handling pops it with the default branch.
        replaceFragment(new AmazonSettingsFragment(), "SettingsFragment");
    }

    private void openStreamingQualityFragment()
    {
        openStreamingQualityFragmentNow();
    }

    private void openStreamingQualityFragmentNow()
    {
        replaceFragment(new StreamingQualityFragment(), "StreamingQualitySettingsFragment");
    }

    private void openLoadingProgressFragment()
    {
        // Shown on a login_progress broadcast while a login is running.
        replaceFragment(new LoadingProgressFragment(), "LoadingProgressFragment");
    }

    private void openAutoLoginFragment()
    {
        replaceFragment(new AutoLoginFragment(), "AutoLoginFragment");
    }

    private void openLaunchFragment()
    {
        // The back handling for this tag leaves for the source browser instead of popping.
        replaceFragment(new LaunchFragment(), "LaunchFragment");
    }

    private void openRadioNowPlaying()
    {
        openRadioNowPlayingFragment();
    }

    /*
    **************************************************
    * Event handling
    **************************************************
     */

    private void returnToMainMenu()
    {
        // Runs after a successful logout: closes the spinner, pops a browse screen if it is on top
        // while resumed, and opens the launch screen.
        dismissProgressDialog();
        popFragmentsUntil("MainMenuFragment");
        openLaunchFragment();
    }

    private void dismissProgressDialog()
    {
        // Safe to call with no dialog; the field is set to null so startProgressDialog and
        // onSaveInstanceState see no spinner.
        if(progressDialog != null){
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void startProgressDialog()
    {
        // A spinner already showing is dismissed first, so at most one logout spinner is tracked.
        if(progressDialog != null){
            progressDialog.dismiss();
            progressDialog = null;
        }
        // No dialog is built while the activity is finishing, and the field then stays null.
        if (!isFinishing()) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(StringResourceIds.logoutProgressMessage));
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Touches outside and the key listener below cannot close it; only
            // dismissProgressDialog or onDestroy do.
            dialog.setCancelable(false);
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener()
            {
                @Override
                public boolean onKey(DialogInterface arg0, int keyCode,
                        KeyEvent event)
                {
                    if ((keyCode == KeyEvent.KEYCODE_SEARCH)
                            || (keyCode == KeyEvent.KEYCODE_BACK))
                    {
                        /* Suppress search and back key clicks when dialog is being displayed
                         */
                        return true;
                    }
                    return false;
                }
            });

            progressDialog = dialog;
            progressDialog.show();
        }

    }

    private void forwardToLoginFragment(Bundle extras)
    {
        // If a login screen is already on top, the new extras go to that fragment through setArguments and
        // no new screen is added.
        int backStackEntryCount = fragmentManager.getBackStackEntryCount();
        if (backStackEntryCount > 0)
        {
            String tag = fragmentManager.getBackStackEntryAt(backStackEntryCount - 1).getName();

            if (tag.equals("LoginFragment") && fragmentManager.findFragmentByTag(tag) != null)
            {
                ((AmazonLoginFragment)fragmentManager.findFragmentByTag(tag)).setArguments(extras);
                return;
            }
        }
        // With no login screen on top, or an empty stack, a new login screen is pushed with the
        // extras as its arguments.
        openLoginFragmentWith(extras);
    }

    private void logoutInBackground()
    {
        // Each call builds a new task.
        new LogoutTask().execute();
    }

    private void onUserEnteredEndpoint()
    {
        // Looking up the tag first prevents a second endpoint dialog while one is shown.
        if (fragmentManager.findFragmentByTag("userEnteredEndpoint") == null)
        {
            AmazonPlaybackErrorDialog dialog = new AmazonPlaybackErrorDialog();
            Bundle bundle = new Bundle();
            bundle.putBoolean("com.solrovia.garrabex.amazon.extra.user_entered_endpoint", true);
            bundle.putString("com.solrovia.garrabex.amazon.extra.user_entered_endpoint_title",
                    getResources().getString(StringResourceIds.userEnteredEndpointTitle));
            bundle.putString("com.solrovia.garrabex.amazon.extra.user_entered_endpoint_msg",
                    getResources().getString(StringResourceIds.userEnteredEndpointMessage));
            dialog.setArguments(bundle);
            // Not cancelable, so only the dialog's own controls close it.
            dialog.setCancelable(false);
            dialog.show(fragmentManager, "userEnteredEndpoint");
        }
    }

    private void onLoginProgress()
    {
        openLoadingProgressFragment();
    }

    private void resetAfterBaseUrlChange()
    {
        // The stack is cleared and the root browse screen is pushed again.
        popAllFragments();
        openBrowseFragment("", "", "", "", null, null, null, AmazonSingleton.BrowseType.NODE, "");
    }

    private void onAutoLoginSuccess()
    {
        // Pops the auto login screen when it is on top while resumed, then opens the root browse
        // screen.
        popFragmentsUntil("AutoLoginFragment");
        openBrowseFragment("", "", "", "", null, null, null, AmazonSingleton.BrowseType.NODE, "");
    }

    private void onNowPlayingFailure(int errorCode, AmazonResult amazonResult)
    {
        // Pops a loading screen on top when more than one entry exists, shows the footer when the
        // player still has work, and shows one toast. A non-null AmazonResult always gives the
        // content-unavailable message; otherwise errorCode is read as a string resource id, and -1
        // means no toast.
        int backStackCount = fragmentManager.getBackStackEntryCount();
        String currentFragment = null;
        String errorString = null;
        if(backStackCount > 1)
        {
            currentFragment = fragmentManager.getBackStackEntryAt(backStackCount - 1).getName();
            if(currentFragment.equals("NowPlayingLoadingFragment"))
            {
                fragmentManager.popBackStack();
            }
        }

        // currentFragment is null when the stack had one entry or none, so the footer is shown
        // only after a loading or browse screen, never over a now playing screen.
        if((player.hasPending(garraBexController.getActiveZone()) || player.isBusy(garraBexController.getActiveZone())) && currentFragment != null && !currentFragment.equals("NowPlayingRadioFragment") && !currentFragment.equals("NowPlayingFragment"))
        {
            showNowPlayingFooter();
        }
        if(amazonResult != null)
        {
            errorString = "" + getResources().getString(StringResourceIds.errorContentUnavailable);
        }
        else
        {
            if(errorCode != -1)
            {
                try
                {
                    // An id that resolves to no string makes getString throw; the exception is
                    // printed and errorString stays null, so no toast appears.
                    errorString = getString(errorCode);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        if(errorString != null && !isFinishing())
        {
            Toast.makeText(getApplicationContext(), errorString, Toast.LENGTH_SHORT).show();
        }

    }

    private void handleLoginSuccess(Bundle bundle)
    {
        // A bundle with the preset username key comes from a preset sign-in; the result goes back
        // through a broadcast and the activity finishes.
        if(bundle != null && bundle.containsKey("com.solrovia.garrabex.preset.playback.preset_sign_in_result_intent_extra_username")){

            AbstractPresetFragment.PlaybackType playbackType = (AbstractPresetFragment.PlaybackType) bundle.getSerializable("com.solrovia.garrabex.preset.playback.preset_sign_in_result_intent_extra_playback_type");
            Intent intent = new Intent();
            // The username extra is filled with the SDK access token, and the playback type is
            // copied from the incoming bundle.
            intent.putExtra("com.solrovia.garrabex.preset.playback.preset_sign_in_result_intent_extra_username", sdkManager.getAccessToken());
            intent.putExtra("com.solrovia.garrabex.preset.playback.preset_sign_in_result_intent_extra_result", true);
            intent.putExtra("com.solrovia.garrabex.preset.playback.preset_sign_in_result_intent_extra_playback_type", playbackType);
            intent.setAction("com.solrovia.garrabex.preset.playback.preset_sign_in_result_intent_action");
            localBroadcastManager.sendBroadcast(intent);

            finishWithResult();
        }
        else
        {
            // A plain login clears the stack and opens the root browse screen.
            popAllFragments();
            openBrowseFragment("", "", "", "", null, null, null, AmazonSingleton.BrowseType.NODE, "");
        }
    }

    private void onBrowseFailure(Bundle bundle)
    {
        // The top screen is popped only when another screen stays beneath it.
        if(fragmentManager.getBackStackEntryCount() > 1)
        {
            fragmentManager.popBackStack();
        }
        // The error dialog is shown only when the extra holds an SDK Error instance; other values
        // are ignored.
        if(bundle != null && bundle.containsKey("com.solrovia.garrabex.amazon.playback_error_reporting_dialog")
                && bundle.get("com.solrovia.garrabex.amazon.playback_error_reporting_dialog") instanceof com.solrovia.garrabex.sdk.amazon.Error)
        {
            showPlaybackErrorDialog((com.solrovia.garrabex.sdk.amazon.Error)bundle.get("com.solrovia.garrabex.amazon.playback_error_reporting_dialog"), false);
        }
    }

    private void handleLoginFailed(Bundle bundle)
    {
        // Mirrors handleLoginSuccess with a false result: preset sign-ins report back and finish,
        // and other logins return to the launch screen.
        if(bundle != null && bundle.containsKey("com.solrovia.garrabex.preset.playback.preset_sign_in_result_intent_extra_username")){

            Intent intent = new Intent();
            AbstractPresetFragment.PlaybackType playbackType = (AbstractPresetFragment.PlaybackType) bundle.getSerializable("com.solrovia.garrabex.preset.playback.preset_sign_in_result_intent_extra_playback_type");
            intent.putExtra("com.solrovia.garrabex.preset.playback.preset_sign_in_result_intent_extra_username", sdkManager.getAccessToken());
            intent.putExtra("com.solrovia.garrabex.preset.playback.preset_sign_in_result_intent_extra_result", false);
            intent.putExtra("com.solrovia.garrabex.preset.playback.preset_sign_in_result_intent_extra_playback_type", playbackType);
            intent.setAction("com.solrovia.garrabex.preset.playback.preset_sign_in_result_intent_action");
            localBroadcastManager.sendBroadcast(intent);

            finishWithResult();
        }
        else
        {
            popAllFragments();
            // Pushed directly with replaceFragment after clearing, the same as openLaunchFragment.
            replaceFragment(new LaunchFragment(), "LaunchFragment");
        }

    }

    private void handleLoginFailure(Bundle bundle)
    {
        if(bundle != null && bundle.containsKey("com.solrovia.garrabex.amazon.extra.error_code_enum")){
            final AmazonResult amazonResult = (AmazonResult) bundle.getSerializable("com.solrovia.garrabex.amazon.extra.error_code_enum");
            // getAmazonErrorStringId also starts a logout for unauthorized and forbidden results,
            // so this handler can trigger a logout.
            final int errorStringId = getAmazonErrorStringId(amazonResult);
            if(errorStringId != -1)
            {
                final String error = getString(errorStringId);
                if(StringUtils.isNotEmpty(error) && !isFinishing())
                {
                    Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                }
            }
        }
        // The top screen is popped only when another screen stays beneath it, whether or not a
        // toast was shown.
        if(fragmentManager.getBackStackEntryCount() > 1)
        {
            fragmentManager.popBackStack();
        }
    }

    private void onSearchFailure(Bundle bundle)
    {
        if(bundle != null && bundle.containsKey("com.solrovia.garrabex.amazon.extra.error_code_enum")){
            AmazonResult amazonResult = (AmazonResult)bundle.getSerializable("com.solrovia.garrabex.amazon.extra.error_code_enum");
            // Same mapping as handleLoginFailure, including the logout for unauthorized and
            // forbidden results.
            int errorStringId = getAmazonErrorStringId(amazonResult);
            if(errorStringId != -1)
            {
                final String error = getString(errorStringId);
                if(StringUtils.isNotEmpty(error) && !isFinishing()){
                    Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                }
            }
        }
        // The search fragment is found by tag anywhere in the manager and told to leave its
        // loading state, even when it is not on top.
        Fragment searchFragment = fragmentManager.findFragmentByTag("SearchFragment");
        if(searchFragment != null)
        {
            ((SearchFragment)searchFragment).popResultsLoading();
        }
    }

    private void handleAutoLoginFailure(AmazonResult amazonResult)
    {
        // Three outcomes: authentication required swaps the auto login screen for the launch
        // screen, server unavailable shows a one-option error dialog, and any other result, null
        // included, leaves for the source browser and finishes.
        if(amazonResult == AmazonResult.GARRABEX_AMAZON_AUTHENTICATION_REQUIRED)
        {
            popFragmentsUntil("AutoLoginFragment");
            openLaunchFragment();
        }
        else if (amazonResult == AmazonResult.GARRABEX_AMAZON_SERVER_UNAVAILABLE)
        {
            com.solrovia.garrabex.sdk.amazon.Error sdkError = new com.solrovia.garrabex.sdk.amazon.Error();
            ErrorOption option = new ErrorOption();
            option.setLabel(getString(StringResourceIds.errorOptionLabel));
            sdkError.setOptions(new ErrorOption[] { option });
            sdkError.setErrorString(getString(StringResourceIds.errorGeneric));
            sdkError.setBrief(getString(StringResourceIds.errorBrief));
            // The error code is the result's ordinal, which also becomes part of the dialog tag.
            sdkError.setErrorCode(amazonResult.ordinal());
            showPlaybackErrorDialog(sdkError, false);
        }
        else
        {
            popAllFragments();
            openSourceBrowser(ActivityTransitions.TransitionType.SLIDE_LEFT);
            finish();
        }
    }

    /*
    **************************************************
    * UI
    **************************************************
     */

    private void showPlaybackErrorDialog(com.solrovia.garrabex.sdk.amazon.Error error, boolean shouldLogOut)
    {
        // The tag includes the error code, so only one dialog per code is shown at a time while
        // different codes can stack.
        if (fragmentManager.findFragmentByTag("playBackReportingErrorDialog" + error.getErrorCode()) == null)
        {
            // A hide_progress_dialog intent is sent through a fresh LocalBroadcastManager.b instance before the
            // error dialog is created.
            Intent dismissProgressDialogIntent = new Intent();
            dismissProgressDialogIntent.setAction("com.solrovia.garrabex.amazon.hide_progress_dialog");
            // Any listener showing a progress dialog is told to hide it before the error dialog
            // appears.
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(dismissProgressDialogIntent);

            AmazonPlaybackErrorDialog dialog = new AmazonPlaybackErrorDialog();
            Bundle bundle = new Bundle();
            bundle.putSerializable("com.solrovia.garrabex.amazon.playback_error_reporting_dialog", error);
            // The dialog receives the error and the log-out choice as arguments.
            bundle.putBoolean("com.solrovia.garrabex.amazon.extra.should_log_out",shouldLogOut);
            dialog.setArguments(bundle);
            // Not cancelable, so the user must pick one of the error's options.
            dialog.setCancelable(false);
            dialog.show(fragmentManager, "playBackReportingErrorDialog" + error.getErrorCode());
        }
    }

    public static int getPlaybackErrorStringId(PlaybackError playbackError)
    {
        // Maps a player error to a string resource id. The two size errors share one message,
        // INVALID_METADATA returns -1 for no message, and any error not listed gets the generic
        // message.
        int errorCodeResId;
        switch(playbackError)
        {
            case FILE_SIZE_TOO_SMALL:
            case AUDIO_DURATION_TOO_SHORT:
                errorCodeResId = StringResourceIds.errorFileTooSmall;
                break;
            case SAMPLE_RATE_NOT_SUPPORTED:
                errorCodeResId = StringResourceIds.errorSampleRateNotSupported;
                break;
            case BIT_DEPTH_NOT_SUPPORTED:
                errorCodeResId = StringResourceIds.errorBitDepthNotSupported;
                break;
            case NUMBER_OF_CHANNELS_NOT_SUPPORTED:
                errorCodeResId = StringResourceIds.errorChannelsNotSupported;
                break;
            case UNKNOWN_FILE_FORMAT:
                errorCodeResId = StringResourceIds.errorUnknownFileFormat;
                break;
            case UNSUPPORTED_FILE_FORMAT:
                errorCodeResId = StringResourceIds.errorUnsupportedFileFormat;
                break;
            case COULD_NOT_CONNECT_TO_STREAMING_SERVER:
                errorCodeResId = StringResourceIds.errorCouldNotConnect;
                break;
            case INVALID_URL:
                errorCodeResId = StringResourceIds.errorInvalidUrl;
                break;
            case INVALID_METADATA:
                errorCodeResId = -1;
                break;
            default:
                errorCodeResId = StringResourceIds.errorGeneric;
                break;
        }
        return errorCodeResId;
    }

    /**
     * Maps an Amazon result to a toast string id, or -1 for results that show nothing, for example
     * AMAZON_REQ_ERROR_NOT_FIND or null. Unauthorized and forbidden results also start a
     * background logout as a side effect of the lookup.
     */
    private int getAmazonErrorStringId(AmazonResult amazonResult){
        int errorStringId;
        if(amazonResult == AmazonResult.AMAZON_REQ_ERROR_BAD_REQ)
        {
            errorStringId = StringResourceIds.errorBadRequest;
        }
        else if(amazonResult == AmazonResult.AMAZON_REQ_METHOD_NOT_ALLOWED)
        {
            errorStringId = StringResourceIds.errorMethodNotAllowed;
        }
        else if(amazonResult == AmazonResult.AMAZON_REQ_ERROR_SERVER_ERR)
        {
            errorStringId = StringResourceIds.errorServerError;
        }
        else if(amazonResult == AmazonResult.GARRABEX_AMAZON_INVALID_REQUEST)
        {
            errorStringId = StringResourceIds.errorInvalidRequest;
        }
        else if(amazonResult == AmazonResult.AMAZON_REQ_ERROR_UN_AUTH || amazonResult == AmazonResult.AMAZON_REQ_ERROR_FORBIDDEN)
        {
            errorStringId = StringResourceIds.errorUnauthorized;
            // Each call with one of these results starts another logout task.
            logoutInBackground();
        }
        else if(amazonResult == AmazonResult.UNKNOWN_ERROR)
        {
            errorStringId = StringResourceIds.errorUnknown;
        }
        else
        {
            // No toast for any other error
            errorStringId = -1;
        }
        return errorStringId;
    }

    private  void showHeaderDialog(String title, String artistInfo)
    {
        // A new dialog replaces the field on every call, so only the latest one is saved or
        // dismissed on destroy.
        headerDialog = new AlertDialog.Builder(this, ResourceIdsSetSeven.headerDialogTheme).create();
        View customHeader = getLayoutInflater().inflate(ResourceIdsSetOne.headerDialogLayout, null);
        TextView trackName = (TextView) customHeader.findViewById(ViewIds.headerTitle);
        TextView stationName = (TextView) customHeader.findViewById(ViewIds.headerSubtitle);
        final LinearLayout headerLayout = (LinearLayout) customHeader.findViewById(ViewIds.headerContent);
        LinearLayout backLayout = (LinearLayout) customHeader.findViewById(ViewIds.headerBack);
        backLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                headerDialog.dismiss();
            }
        });
        // Clicks on the content area do nothing; only the back area dismisses the dialog.
        headerLayout.setOnClickListener(null);

        WindowManager.LayoutParams params = headerDialog.getWindow().getAttributes();
        // Placing the window at the top shows the header as a drop-down from the top of the
        // screen.
        params.gravity = Gravity.TOP;
        headerDialog.getWindow().setAttributes(params);
        headerDialog.setView(customHeader);

        // Nothing is shown when both texts are empty. With an empty title and artist text "X", the
        // title view is hidden and only the scrolling subtitle shows "X".
        if(!title.isEmpty() || !artistInfo.isEmpty())
        {
            if(!title.isEmpty())
            {
                trackName.setText(title);
            }
            else
            {
                trackName.setVisibility(View.GONE);
            }
            if(!artistInfo.isEmpty())
            {
                stationName.setVisibility(View.VISIBLE);
                stationName.setText(artistInfo);
                // Lets long artist text scroll inside the subtitle view.
                stationName.setMovementMethod(new ScrollingMovementMethod());
            }
            headerDialog.show();
        }

    }

    private void showSavePresetDialog(MediaSource mediaSource, String albumArtUrl, int serviceIcon, String titleText, String subText){
        // Builds the save preset dialog with the same five keys the receiver read from the
        // broadcast.
        AlbumArtDialogFragment dialog = new AlbumArtDialogFragment();
        Bundle args = new Bundle();

        args.putSerializable("audio_content_source_enum", mediaSource);
        args.putString("album_art_url_string", albumArtUrl);
        args.putInt("service_icon_drawable_res", serviceIcon);
        args.putString("title_text_string", titleText);
        args.putString("sub_text_string", subText);

        dialog.setArguments(args);
        // Shown on the fragment manager with a fixed tag, outside the back stack.
        dialog.show(fragmentManager, "amazon.SavePresetDialogFragment");
    }

    /*
    **************************************************
    * Util
    **************************************************
     */

    @Override
    protected Class getViewModelClass()
    {
        // Tells the base activity to create a BrowseResultHolder, whose browseItems list queues
        // intents received while paused.
        return BrowseResultHolder.class;
    }
}
