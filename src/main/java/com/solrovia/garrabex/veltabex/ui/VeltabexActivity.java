package com.solrovia.garrabex.veltabex.ui;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.solrovia.garrabex.ActivityTransitions;
import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.DebugLogger;
import com.solrovia.garrabex.GarraBexAppCompatActivityWithMasterVolume;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.StringIds;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.EncryptedPrefs;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlaybackError;
import com.solrovia.garrabex.sdk.player.PlayerFacade;
import com.solrovia.garrabex.sdk.veltabex.VeltabexErrorCode;
import com.solrovia.garrabex.sdk.veltabex.VeltabexManager;
import com.solrovia.garrabex.sdk.veltabex.models.VeltabexException;
import com.solrovia.garrabex.sdk.veltabex.models.Restrictions;
import com.solrovia.garrabex.sdk.veltabex.models.RestrictionsCode;

import java.util.ArrayList;

import veltabex.fragments.AlbumContentsFragment;
import veltabex.fragments.DiscoverFragment;
import veltabex.fragments.RecommendedAlbumsFragment;
import app.pririlor.ArtistAlbumsFragment;
import app.pririlor.VeltabexMenuFragment;
import app.pririlor.VeltabexSessionManager;
import app.veltabex.favorites.VeltabexFavoritesFragment;
import veltabex.listeners.Refreshable;
import veltabex.ui.ActionBarFragment;
import veltabex.ui.VeltabexLoginFragment;
import veltabex.nowplaying.NowPlayingLoadingFragment;
import veltabex.nowplaying.NowPlayingQueueFragment;
import veltabex.nowplaying.VeltabexNowPlayingFragment;
import app.veltabex.playlist.AddToPlaylistDialogFragment;
import app.veltabex.playlist.FeaturedPlaylistFragment;
import app.veltabex.playlist.PlaylistContentsEditFragment;
import app.veltabex.playlist.PlaylistContentsFragment;
import app.veltabex.playlist.PlaylistDialogFragment;
import app.veltabex.playlist.UserPlaylistsFragment;
import app.preset.ui2.AbstractPresetFragment;
import app.preset.ui2.AlbumArtDialogFragment;
import app.veltabex.purchases.VeltabexPurchasesFragment;
import app.veltabex.session.VeltabexSessionHolder;
import app.veltabex.search.VeltabexSearchAlbumsFragment;
import app.veltabex.search.VeltabexSearchArtistsFragment;
import app.veltabex.search.VeltabexSearchFragment;
import app.veltabex.search.SearchPlaylistsFragment;
import app.veltabex.search.SearchTracksFragment;
import app.veltabex.VeltabexSettingsFragment;
import app.veltabex.VeltabexStreamingQualityFragment;
import app.veltabex.session2.VeltabexSessionState;
import app.ui.ActionCallbacks;
import app.ui.DismissibleToggle;
import app.ui.RuntimePermissionsHelper;
import app.ui.SearchableFragment;
import app.ui.Toggleable;
import app.ui.MediumPriorityAsyncTask;
import util.StringUtils;

/**
 *  Hosts the Music Service UX for Veltabex
 *
 */

public class VeltabexActivity extends GarraBexAppCompatActivityWithMasterVolume {

    // Permissions management
    private RuntimePermissionsHelper permissionRequester;

    private class LogoutTask extends MediumPriorityAsyncTask<Void, Void, VeltabexErrorCode> {
        @Override
        protected void onPreExecute2() {
            super.onPreExecute2();
            // Show the logout progress dialog
            showLogoutProgressDialog();
        }

        @Override
        protected VeltabexErrorCode doInBackground(Void[] params) {
            return performLogout(params);
        }

        @Override
        protected void onPostExecute(VeltabexErrorCode result) {
            broadcastLogoutResult(result);
        }

        /**
         * Always reports success. The result passed on is not read by broadcastLogoutResult.
         */
        protected VeltabexErrorCode performLogout(Void... params) {
            veltabexManager.logout();
            return VeltabexErrorCode.GARRABEX_VELTABEX_SUCCESS;
        }

        /**
         * Posts the logout success action to the local broadcast listeners.
         *
         */
        protected void broadcastLogoutResult(VeltabexErrorCode errorCode){
            // The action is always logout_success, whatever errorCode holds, and the renew extra
            // is never set. onLogoutFinished therefore always receives false from this path.
            Intent intent = new Intent();
            intent.setAction("com.solrovia.garrabex.veltabex.logout_success");
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * The local broadcast manager for listening to login status actions and navigation from within views
     *
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * The application controller.
     *
     */
    private ApplicationSingleton appController;

    /**
     * A simple way to track whether this activity is in the resumed state
     *
     */
    private boolean resumed;

    /**
     * The fragment manager that holds the Veltabex pages.
     *
     */
    private FragmentManager fragmentManager;

    /**
     * The current instance of the music service manager itself.
     *
     */
    private VeltabexManager veltabexManager;

    /**
     * ProgressDialog instance used to show a progress dialog with a message telling user that logout is in progress
     *
     */
    private ProgressDialog progressDialog;

    private BroadcastReceiver actionReceiver;

    /**
     * Loads the activity_layout for the VeltabexActivity, sets up the local broadcast management
     * and performs initialization before the first call to onResume.
     *
     * */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the view to the activity_layout containing the dynamic fragments
        setContentView(ResourceIdsSetOne.activityLayout);

        // Initialize the toolbar and colour the action bar
        setupToolbar();
        fragmentManager = getSupportFragmentManager();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            int strokeColor = androidx.core.content.ContextCompat.getColor(getApplicationContext(), StringIds.actionBarColor);
            actionBar.setBackgroundDrawable(new ColorDrawable(strokeColor));
        }

        // Get an instance of the Veltabex Manager
        veltabexManager = VeltabexManager.getInstance();

        // Initialize the application controller
        appController = ApplicationSingleton.getInstance();

        // Get the reference to the local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());

        // Initialize the deferred broadcast intents list
        ((VeltabexSessionState) viewModel).items = new ArrayList<>();

        // A failed init is only printed, and the activity carries on with the uninitialised
        // manager.
        try {
            // Initialize the VeltabexManager with the application context
            veltabexManager.init(getApplicationContext());
        } catch (VeltabexException e) {
            e.printStackTrace();
        }

        // Create an intent filter that listens for all Veltabex relevant actions
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.solrovia.garrabex.veltabex.login_fragment");
        intentFilter.addAction("com.solrovia.garrabex.veltabex.login_progress");
        intentFilter.addAction("com.solrovia.garrabex.veltabex.login_fail");
        intentFilter.addAction("com.solrovia.garrabex.veltabex.login_success");
        intentFilter.addAction("com.solrovia.garrabex.veltabex.log_out");
        intentFilter.addAction("com.solrovia.garrabex.veltabex.logout_success");
        intentFilter.addAction("com.solrovia.garrabex.veltabex.logout_failed");
        intentFilter.addAction("com.solrovia.garrabex.veltabex.discover_fragment");
        intentFilter.addAction("com.solrovia.garrabex.veltabex.playlists_fragment");
        intentFilter.addAction("com.solrovia.garrabex.veltabex.favorites_fragment");
        intentFilter.addAction("com.solrovia.garrabex.veltabex.purchases_fragment");
        intentFilter.addAction("com.solrovia.garrabex.veltabex.settings_fragment");
        intentFilter.addAction("com.solrovia.garrabex.veltabex.streaming_quality_fragment");
        intentFilter.addAction("com.solrovia.garrabex.veltabex.artist_contents_fragment");
        intentFilter.addAction("com.solrovia.garrabex.veltabex.playlist_contents_fragment");
        intentFilter.addAction("com.solrovia.garrabex.veltabex.album_contents_fragment");
        intentFilter.addAction("com.solrovia.garrabex.veltabex.recommended_albums_fragment");
        intentFilter.addAction("com.solrovia.garrabex.veltabex.search_fragment");
        intentFilter.addAction("com.solrovia.garrabex.veltabex.search_albums_fragment");
        intentFilter.addAction("com.solrovia.garrabex.veltabex.search_track_fragment");
        intentFilter.addAction("com.solrovia.garrabex.veltabex.search_artist_fragment");
        intentFilter.addAction("com.solrovia.garrabex.veltabex.search_playlist_fragment");
        intentFilter.addAction("com.solrovia.garrabex.veltabex.launch_alert_dialog");
        intentFilter.addAction("com.solrovia.garrabex.veltabex.pop_artist_contents");
        intentFilter.addAction("com.solrovia.garrabex.veltabex.pop_album_contents");
        intentFilter.addAction("com.solrovia.garrabex.veltabex.renew_subscription");
        intentFilter.addAction("com.solrovia.garrabex.veltabex.renew_subscription_cancel");
        intentFilter.addAction("com.solrovia.garrabex.veltabex.now_playing_loading_fragment");
        intentFilter.addAction("com.solrovia.garrabex.veltabex.now_playing_fragment");
        intentFilter.addAction("com.solrovia.garrabex.veltabex.now_playing_queue_fragment");
        intentFilter.addAction("com.solrovia.garrabex.veltabex.now_playing_failure");
        intentFilter.addAction("com.solrovia.garrabex.veltabex.pop_now_playing_and_queue");
        intentFilter.addAction("com.solrovia.garrabex.veltabex.add_to_playlist_dialogfragment");
        intentFilter.addAction("com.solrovia.garrabex.veltabex.add_to_playlist_success");
        intentFilter.addAction("com.solrovia.garrabex.veltabex.playlist_contents_edit_fragment");
        intentFilter.addAction("com.solrovia.garrabex.veltabex.playlist_contents_edit_success");
        intentFilter.addAction("com.solrovia.garrabex.veltabex.playlist_contents_edit_failed");
        intentFilter.addAction("com.solrovia.garrabex.veltabex.navigate_back_to_main_menu");
        intentFilter.addAction("com.solrovia.garrabex.veltabex.launch_playlist_task");
        intentFilter.addAction("com.solrovia.garrabex.veltabex.pop_playlist_contents");
        intentFilter.addAction("com.solrovia.garrabex.veltabex.pop_playlist_contents_edit");
        intentFilter.addAction("com.solrovia.garrabex.veltabex.featured_playlist_fragment");
        intentFilter.addAction("com.solrovia.garrabex.veltabex.load_failure_intent_action");
        intentFilter.addAction("com.solrovia.garrabex.veltabex.show_saved_preset_dialog");

        // Register and listen for all Veltabex relevant actions.
        // Broadcasts that arrive while the activity is not resumed are queued and replayed in onResume.
        actionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, final Intent intent) {

                // Nothing is handled while the activity is not resumed, because fragment changes
                // are not allowed then. The intent is kept as is and re-sent from onResume, so
                // handlers can expect to run only in the resumed state.
                if (!resumed) {
                    // Activity not in the resumed state, queue the broadcast intent and exit
                    ((VeltabexSessionState) viewModel).items.add(intent);
                    return;
                }

                // The activity is resumed, process the action
                String action = intent.getAction();
                switch(action) {
                    case "com.solrovia.garrabex.veltabex.login_progress":
                        showLoadingProgressFromTask();
                        break;
                    case "com.solrovia.garrabex.veltabex.login_fail":
                        Bundle failureExtras = intent.getExtras();
                        handleLoginFailure(failureExtras);
                        break;
                    case "com.solrovia.garrabex.veltabex.login_success":
                        boolean renewRequired = intent.getBooleanExtra("com.solrovia.garrabex.veltabex.extra.renew_subscription_required", false);
                        handleLoginSuccess(renewRequired, intent.getExtras());
                        break;
                    case "com.solrovia.garrabex.veltabex.log_out":
                        startLogout();
                        break;
                    case "com.solrovia.garrabex.veltabex.logout_success":
                        boolean renew = intent.getBooleanExtra("com.solrovia.garrabex.veltabex.extra.renew_subscription_required", false);
                        onLogoutFinished(renew);
                        break;
                    case "com.solrovia.garrabex.veltabex.logout_failed":
                        // Close the progress dialog if one is showing
                        dismissProgressDialog();
                        Toast.makeText(VeltabexActivity.this,getResources().getString(StringResourceIds.logoutFailedMessage),Toast.LENGTH_SHORT).show();
                        break;
                    case "com.solrovia.garrabex.veltabex.discover_fragment":
                        showDiscoverFragmentFromTask();
                        break;
                    case "com.solrovia.garrabex.veltabex.playlists_fragment":
                        showPlaylistsFromTask();
                        break;
                    case "com.solrovia.garrabex.veltabex.favorites_fragment":
                        showFavoritesFromTask();
                        break;
                    case "com.solrovia.garrabex.veltabex.purchases_fragment":
                        showPurchasesFromTask();
                        break;
                    case "com.solrovia.garrabex.veltabex.settings_fragment":
                        showSettingsFromTask();
                        break;
                    case "com.solrovia.garrabex.veltabex.streaming_quality_fragment":
                        showStreamingQualityFromTask();
                        break;
                    case "com.solrovia.garrabex.veltabex.artist_contents_fragment":
                        showArtistContentsFragment(intent.getExtras());
                        break;
                    case "com.solrovia.garrabex.veltabex.playlist_contents_fragment":
                        showPlaylistContentsFromTask(intent.getExtras());
                        break;
                    case "com.solrovia.garrabex.veltabex.album_contents_fragment":
                        showAlbumContentsFragment(intent.getExtras());
                        break;
                    case "com.solrovia.garrabex.veltabex.recommended_albums_fragment":
                        showRecommendedAlbumsFragment(intent.getExtras());
                        break;
                    case "com.solrovia.garrabex.veltabex.search_fragment":
                        showSearchFragmentFromTask();
                        break;
                    case "com.solrovia.garrabex.veltabex.search_albums_fragment":
                        showSearchAlbumsFragment(intent.getExtras());
                        break;
                    case "com.solrovia.garrabex.veltabex.search_track_fragment":
                        showSearchTracksFragment(intent.getExtras());
                        break;
                    case "com.solrovia.garrabex.veltabex.search_artist_fragment":
                        showSearchArtistsFragment(intent.getExtras());
                        break;
                    case "com.solrovia.garrabex.veltabex.search_playlist_fragment":
                        showSearchPlaylistsFragment(intent.getExtras());
                        break;
                    case "com.solrovia.garrabex.veltabex.launch_alert_dialog":
                        showAlertDialog(intent.getExtras());
                        break;
                    case "com.solrovia.garrabex.veltabex.pop_artist_contents":
                        popFragmentIfTop("ArtistContentsFragment");
                        break;
                    case "com.solrovia.garrabex.veltabex.pop_album_contents":
                        popFragmentIfTop("AlbumContentsFragment");
                        break;
                    case "com.solrovia.garrabex.veltabex.renew_subscription":
                        openSubscriptionPlans();
                        break;
                    case "com.solrovia.garrabex.veltabex.renew_subscription_cancel":
                        resetToLogin();
                        break;
                    case "com.solrovia.garrabex.veltabex.now_playing_loading_fragment":
                        showNowPlayingLoadingFragment();
                        break;
                    case "com.solrovia.garrabex.veltabex.now_playing_fragment":
                        Bundle bundle = intent.getExtras();
                        boolean cancellable = false;
                        // Without extras, the request counts as non-cancellable and always opens
                        // now playing.
                        if (bundle != null)
                            cancellable = bundle.getBoolean("com.solrovia.garrabex.veltabex.extra.cancellable", false);
                        showNowPlayingIfReady(cancellable);
                        break;
                    case "com.solrovia.garrabex.veltabex.now_playing_queue_fragment":
                        showNowPlayingQueueFragment();
                        break;
                    case "com.solrovia.garrabex.veltabex.now_playing_failure":
                        // This defaults to 0 when the extra is absent. showPlaybackError only
                        // treats -1 as "no resource".
                        int errorCodeValue = intent.getIntExtra("com.solrovia.garrabex.veltabex.extra.error_code", 0);
                        // Under this action the error_code_enum extra must hold a VeltabexException.
                        // load_failure_intent_action uses the same key for a bare VeltabexErrorCode,
                        // and the casts throw ClassCastException if the types are mixed.
                        VeltabexException exception = (VeltabexException) intent.getSerializableExtra("com.solrovia.garrabex.veltabex.extra.error_code_enum");
                        VeltabexErrorCode errorCode = null;
                        if (exception != null) {
                            errorCode = exception.getErrorEnum();
                        }
                        showPlaybackError(errorCodeValue, errorCode);
                        break;
                    case "com.solrovia.garrabex.veltabex.pop_now_playing_and_queue":
                        popNowPlayingFragmentsFromTask();
                        break;
                    case "com.solrovia.garrabex.veltabex.add_to_playlist_dialogfragment":
                        Bundle addToPlaylistExtras = intent.getExtras();
                        showAddToPlaylistDialog(addToPlaylistExtras);
                        break;
                    case "com.solrovia.garrabex.veltabex.add_to_playlist_success":
                        Bundle addToPlaylistExtrasSuccess = intent.getExtras();
                        showPlaylistAddedToast(addToPlaylistExtrasSuccess);
                        break;
                    case "com.solrovia.garrabex.veltabex.playlist_contents_edit_fragment":
                        showPlaylistContentsEditFragment(intent.getExtras());
                        break;
                    case "com.solrovia.garrabex.veltabex.playlist_contents_edit_success":
                        handlePlaylistEditSuccess(intent.getExtras());
                        break;
                    case "com.solrovia.garrabex.veltabex.playlist_contents_edit_failed":
                        showPlaylistEditFailureToast();
                        break;
                    case "com.solrovia.garrabex.veltabex.navigate_back_to_main_menu":
                        // The main menu is opened before this activity finishes.
                        goToMainMenu();
                        finish();
                        break;
                    case "com.solrovia.garrabex.veltabex.launch_playlist_task":
                        showPlaylistTasksDialog(intent.getExtras());
                        break;
                    case "com.solrovia.garrabex.veltabex.pop_playlist_contents":
                        popFragmentIfTop("PlaylistContentsFragment");
                        break;
                    case "com.solrovia.garrabex.veltabex.pop_playlist_contents_edit":
                        popFragmentIfTop("PlaylistContentsEditFragment");
                        break;
                    case "com.solrovia.garrabex.veltabex.featured_playlist_fragment":
                        showFeaturedPlaylistFragment();
                        break;
                    case "com.solrovia.garrabex.veltabex.load_failure_intent_action":
                        showErrorFromIntent(intent);
                        break;
                    case "com.solrovia.garrabex.veltabex.show_saved_preset_dialog":
                        MediaSource mediaSource = (MediaSource) intent.getSerializableExtra("audio_content_source_enum");
                        String albumArtUrl = intent.getStringExtra("album_art_url_string");
                        int icon_res = intent.getIntExtra("service_icon_drawable_res",0);
                        String titleText = intent.getStringExtra("title_text_string");
                        String subText = intent.getStringExtra("sub_text_string");
                        showSavePresetDialog(mediaSource,albumArtUrl,icon_res,titleText,subText);
                        break;
                    default:
                        break;
                }
            }
        };

        // Registered once per instance. The filter must list every action the switch above
        // handles, or that action is never received.
        localBroadcastManager.registerReceiver(actionReceiver, intentFilter);

        // Callbacks for the READ_PHONE_STATE permission request
        ActionCallbacks onGranted = new ActionCallbacks() {
            @Override
            public void onUnbindActions() {
                Toast.makeText(getApplicationContext(), StringResourceIds.sessionExpiredMessage,Toast.LENGTH_SHORT).show();
                openSourceBrowser(ActivityTransitions.TransitionType.SLIDE_LEFT);
                finish();
            }

            @Override
            public void onDataChanged() {
                Toast.makeText(getApplicationContext(), StringResourceIds.sessionExpiredMessage,Toast.LENGTH_SHORT).show();
                openSourceBrowser(ActivityTransitions.TransitionType.SLIDE_LEFT);
                finish();
            }

            @Override
            public void onBindActions() {
                // Show the main menu when logged in, otherwise the login page
                try {
                    if (veltabexManager.isLoggedIn()){
                        showMainMenuFragment();
                    } else{
                        showLoginFragment(null);
                    }
                }catch (Exception e){
                    e.getMessage();
                    DebugLogger.logException(e);
                }
            }
        };

        // The tag identifies this activity to the helper. Its saved state is restored and written
        // through the same helper below.
        permissionRequester = new RuntimePermissionsHelper(this, "android.permission.READ_PHONE_STATE", onGranted, true, "com.solrovia.garrabex.veltabex.VeltabexActivity");

        // Check for save instance state to recovery after activity is recreated
        if (savedInstanceState != null){
            // The helper state is restored before checkPermissions runs, so a request that was
            // pending before re-creation is known to the check.
            permissionRequester.restoreState(savedInstanceState);
        }

        // Activity is not yet ready to be launched, wait for the permission requester to take action
        if (!permissionRequester.checkPermissions(StringResourceIds.phoneStatePermissionRationale)) {
            return;
        }

        Intent intent = getIntent();
        // Grab the session info to restore active session on activity launched
        DeviceGroup primaryDevice = (DeviceGroup) intent.getSerializableExtra("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_session_primary_device");
        ArrayList<DeviceGroup> deviceList = (ArrayList<DeviceGroup>) intent.getSerializableExtra("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_session_device_list");
        new StringBuilder().append("onCreate - Remote Takeover - primaryDevice: ").append(primaryDevice)
                .append(", deviceList: ").append(deviceList);
        // Set session info to VeltabexSessionManager
        VeltabexSessionManager.getInstance().setSession(primaryDevice, deviceList);

        // Only a fresh start chooses the first page here. On re-creation, the only thing restored
        // in this method is the logout progress dialog.
        if (savedInstanceState == null) {
            // Handle the launch intent before onResume(); a launch intent will not always generate a call to onResume
            Intent launchIntent = getIntent();
            boolean launchedExternally = launchIntent.getBooleanExtra("com.solrovia.garrabex.extra.login.launched_externally", false);
            try {
                // An external login launch passes its extras to the login page rather than
                // choosing the page from the login state.
                if (!launchedExternally) {
                    if (veltabexManager.isLoggedIn()) {
                        showMainMenuFragment();
                    } else {
                        showLoginFragment(null);
                    }
                } else {
                    handleLoginResult(launchIntent.getExtras());
                }
            } catch (Exception e) {
                e.getMessage();
                DebugLogger.logException(e);
            }
        } else if (savedInstanceState.getBoolean("com.solrovia.garrabex.veltabex.extra.logout_progress_dialog")){
            // The progress dialog was showing before the activity was re-created, so show it again
            showLogoutProgressDialog();
        }

    }

    /**
     * Dismisses and clears the progress dialog if one is currently being shown.
     *
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        // Unregister the receiver registered in onCreate
        localBroadcastManager.unregisterReceiver(actionReceiver);

    }

    /**
     * Gets the intent passed from an external application to Veltabex
     *
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // getIntent() in handleLaunchIntent reads this newer intent from here on, not the
        // original launch intent.
        setIntent(intent);
        // The playback listener is attached to whichever zone is active when the new intent
        // arrives.
        veltabexManager.addPlaybackListener(appController.getActiveZone());
        // Grab the session info to restore active session on activity launched
        DeviceGroup primaryDevice = (DeviceGroup) intent.getSerializableExtra("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_session_primary_device");
        ArrayList<DeviceGroup> deviceList = (ArrayList<DeviceGroup>) intent.getSerializableExtra("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_session_device_list");
        new StringBuilder().append("onNewIntent - Remote Takeover - primaryDevice: ").append(primaryDevice)
                .append(", deviceList: ").append(deviceList);
        // Set session info to VeltabexSessionManager
        VeltabexSessionManager.getInstance().setSession(primaryDevice, deviceList);
    }

    /**
     * Checks the launch intent for error dialogs, external login results and now playing requests.
     *
     */
    @Override
    protected void handleLaunchIntent(){
        super.handleLaunchIntent();
        Intent intent = getIntent();
        // Restrictions are read and cleared in one step so they are shown only once. When
        // restrictions exist a toast replaces the error dialog. When none of their codes is known,
        // the message is empty and nothing is shown.
        if (intent.getBooleanExtra("VeltabexLaunchedErrorDialogExternally", false)) {
            VeltabexErrorCode errorCode = (VeltabexErrorCode) intent.getSerializableExtra("com.solrovia.garrabex.sdk.veltabex.error_enum");
            // Each launch flag is reset after handling. A later check of the same intent then does
            // not repeat the dialog, the login handling or the now playing page.
            intent.putExtra("VeltabexLaunchedErrorDialogExternally", false);
            Restrictions restrictions = VeltabexSessionHolder.getInstance().getRestrictions();
            VeltabexSessionHolder.getInstance().clearRestrictions();
            if (restrictions == null) {
                showErrorDialog(errorCode);
            } else {
                String message = getRestrictionsMessage(restrictions.getRestrictionsCodes());
                if (StringUtils.isNotEmpty(message)) {
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                }
            }
        }
        // Read before the login handling, which also rewrites extras. The login result is
        // processed before now playing is shown.
        boolean launchedExternally = intent.getBooleanExtra("com.solrovia.garrabex.extra.launched_externally", false);
        if (intent.getBooleanExtra("com.solrovia.garrabex.extra.login.launched_externally", false)) {
            handleLoginResult(intent.getExtras());
            intent.putExtra("com.solrovia.garrabex.extra.login.launched_externally", false);
        }
        if (launchedExternally) {
            showNowPlayingIfNeeded();
            intent.putExtra("com.solrovia.garrabex.extra.launched_externally", false);
        }
        if (intent.getBooleanExtra("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_pop_now_playing", false)) {
            popNowPlayingFragments();
            intent.putExtra("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_pop_now_playing", false);
        }
    }

    /**
     * Handles the back button press on the VeltabexActivity.
     *
     */
    @Override
    public void onBackPressed() {

        int count = fragmentManager.getBackStackEntryCount();
        // With one entry or none, the default back handling runs instead of the custom logic
        // below.
        if (count > 1) {

            // Get the current fragment on the stack
            String baseName = fragmentManager.getBackStackEntryAt(count - 1).getName();
            Fragment baseFragment = fragmentManager.findFragmentByTag(baseName);
            // A Toggleable page that is not a SearchableFragment swallows the back press while it
            // is not toggled. Nothing is popped and no refresh happens.
            if (baseFragment instanceof Toggleable && !(baseFragment instanceof SearchableFragment)) {
                Toggleable searchableFragment = (Toggleable) baseFragment;
                boolean toggled = searchableFragment.isToggled();
                if (!toggled) {
                    return;
                }
            }

            // If the fragment can be dismissed, clear the search focus and reset the action bar
            if (baseFragment instanceof DismissibleToggle) {
                DismissibleToggle dismissibleToggle = (DismissibleToggle) baseFragment;
                if (dismissibleToggle.canDismiss() && getSupportActionBar() != null) {
                    ActionBar actionBar = getSupportActionBar();
                    if (actionBar != null) {
                        View customView = actionBar.getCustomView();
                        // Clear focus from the search text if one exists.
                        if (customView instanceof SearchView) {
                            SearchView search = (SearchView) customView;
                            search.clearFocus();
                        }
                        actionBar.setDisplayShowCustomEnabled(false);
                    }
                }
            }

            switch (baseName) {
                // The login page is the root when logged out. Back leaves its entry in place and
                // only dismisses navigation.
                case "LoginFragment":
                    // This is the root of the activity when not logged in
                    openSourceBrowser(ActivityTransitions.TransitionType.SLIDE_LEFT);
                    return;
                case "NowPlayingLoadingFragment":
                    // Show the now playing footer and remove the fragment
                    showNowPlayingFooter();
                    fragmentManager.popBackStackImmediate();
                    break;
                // The refresh and return are done here so that the removal loop below is skipped
                // for the queue case.
                case "NowPlayingQueueFragment":
                    // Remove the Veltabex Now Playing Queue fragment
                    fragmentManager.popBackStack();
                    // Now, notify the fragment underneath
                    if (fragmentManager.getBackStackEntryCount() >= 1) {
                        String presetLoadedName = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName();
                        Fragment presetLoadedFragment = fragmentManager.findFragmentByTag(presetLoadedName);
                        if (presetLoadedFragment instanceof Refreshable) {
                            Refreshable listener = (Refreshable) presetLoadedFragment;
                            listener.refresh();
                        }
                    }
                    return;
                case "NowPlayingFragment":
                    // Show the now playing footer
                    showNowPlayingFooter();
                    // Remove the Veltabex Now Playing fragment, allowing the next fragment in the stack to be shown
                    fragmentManager.popBackStackImmediate();
                    // Check also for the NowPlayingLoadingFragment in the stack
                    count = fragmentManager.getBackStackEntryCount();
                    // The loading page sits under the now playing page. Without this check the
                    // next back press would land on the loading page.
                    String loadingPageName = fragmentManager.getBackStackEntryAt(count - 1).getName();
                    if (loadingPageName.equals("NowPlayingLoadingFragment")) {
                        // Remove the Veltabex Loading fragment from the stack
                        fragmentManager.popBackStackImmediate();
                    }
                    break;
                case "LoadingProgressFragment":
                    openSourceBrowser(ActivityTransitions.TransitionType.SLIDE_LEFT);
                    return;
                // The main menu is the root when logged in, so back leaves the service entirely.
                case "MainMenuFragment":
                    // This is the root of the activity; exit the service completely
                    openSourceBrowser(ActivityTransitions.TransitionType.SLIDE_LEFT);
                    finish();
                    return;
                default:
                    // Do a simple pop back for this fragment
                    fragmentManager.popBackStack();
                    break;
            }

            // After the back press has been handled, remove any now playing pages left on top
            topLoop:
            do {
                count = fragmentManager.getBackStackEntryCount();
                String topFragmentName = fragmentManager.getBackStackEntryAt(count - 1).getName();
                switch (topFragmentName) {
                    case "NowPlayingLoadingFragment":
                    case "NowPlayingFragment":
                        fragmentManager.popBackStackImmediate();
                        break;
                    case "NowPlayingQueueFragment":
                        // The queue is always stacked above the now playing page, so both entries
                        // are removed together.
                        fragmentManager.popBackStackImmediate();
                        fragmentManager.popBackStackImmediate();
                        break;
                    default:
                        break topLoop;
                }
            } while (fragmentManager.getBackStackEntryCount() > 0);

            // Now, notify the fragment on top
            if (fragmentManager.getBackStackEntryCount() >= 1) {
                String presetLoadedName = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName();
                Fragment presetLoadedFragment = fragmentManager.findFragmentByTag(presetLoadedName);
                if (presetLoadedFragment instanceof Refreshable) {
                    Refreshable listener = (Refreshable) presetLoadedFragment;
                    listener.refresh();
                    return;
                }
            }
            return;
        }

        super.onBackPressed();
    }

    /**
     * Sets resumed to false to keep track of resume status and calls through to super.onPause()
     *
     */
    @Override
    protected void onPause() {
        // Cleared before super.onPause() so that a broadcast arriving during the pause is queued
        // rather than handled.
        resumed = false;
        super.onPause();
    }

    /**
     * Handle the permission request result callback
     *
     * @param requestCode - the request code of the permission request
     * @param permissions - array of requested permission names
     * @param grantResults - array of permission state values to specify grant or denied
     *
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarded after super so the helper can act on the grant result.
        permissionRequester.onRequestPermissionsResult(requestCode,permissions,grantResults);
    }

    /**
     * Calls through to super.onResume() sets resumed to true, and replays any intents that came
     * in while the activity was in a paused state
     *
     */
    @Override
    protected void onResume() {
        super.onResume();

        //activity in the foreground, so we should do all deferred tasks
        resumed = true;

        // Handle all the pending broadcast intents
        for (Intent intent : (ArrayList<Intent>) ((VeltabexSessionState) viewModel).items) {
            // A now-playing request is dropped during replay when the selected zone is not
            // supported by PlayerFacade. The loading page it would have replaced is removed only
            // if it is on top, and the footer is shown instead. Every other queued intent is sent
            // again unchanged.
            if (intent.getAction().equals("com.solrovia.garrabex.veltabex.now_playing_fragment") && !PlayerFacade.getInstance().isSupportedZone(zoneManager.getSelectedZone())) {
                // The zone is not supported; drop the loading page and show the footer instead
                popFragmentIfTop("NowPlayingLoadingFragment");
                showNowPlayingFooter();
                continue;
            }
            localBroadcastManager.sendBroadcast(intent);
        }
        ((VeltabexSessionState) viewModel).items.clear();
    }

    /**
     * Saves instance state when activity goes into background.
     *
     * @param saveInstanceState stores the activity instance data
     *
     */
    @Override
    public void onSaveInstanceState(Bundle saveInstanceState) {
        // The key is written only while a dialog object exists. onCreate reads it with a false
        // default, so a missing key means no dialog is re-shown.
        if (progressDialog != null) {
            saveInstanceState.putBoolean("com.solrovia.garrabex.veltabex.extra.logout_progress_dialog", progressDialog.isShowing());
        }
        permissionRequester.saveState(saveInstanceState);
        super.onSaveInstanceState(saveInstanceState);
    }

    // ** Private Helpers **

    /**
     * Clears the currently stored credentials from the store.
     *
     */
    private void clearStoredCredentials() {
        // Remove the loading progress fragment from the stack if it is showing
        int count = fragmentManager.getBackStackEntryCount();
        // The loading page is removed only when it is on top of a stack holding more than one
        // entry.
        if (count > 1) {
            String dialogName = fragmentManager.getBackStackEntryAt(count - 1).getName();
            if (dialogName.equals("LoadingProgressFragment")) {
                fragmentManager.popBackStack();
            }
        }
        EncryptedPrefs sharedPrefs = EncryptedPrefs.getInstance(getApplicationContext());
        sharedPrefs.putString("veltabex_username", null);
        sharedPrefs.putString("veltabex_password", null);
    }

    /**
     * Displays the Now Playing loading fragment
     *
     */
    private void showNowPlayingLoadingFragment() {
        int count = fragmentManager.getBackStackEntryCount();
        // The loading page is added only when the stack holds more than the root entry, and never
        // twice in a row. With count 1 or less, nothing happens.
        if (count > 1) {
            String lastFragment = fragmentManager.getBackStackEntryAt(count - 1).getName();
            // If it is not already showing, display it
            if (!lastFragment.equals("NowPlayingLoadingFragment")) {
                hideNowPlayingFooter();
                Fragment frag = new NowPlayingLoadingFragment();
                replaceFragment(frag, "NowPlayingLoadingFragment");
            }
        }
    }

    /**
     * Displays the Now Playing Queue fragment
     *
     */
    private void showNowPlayingQueueFragment() {
        Fragment fragment = new NowPlayingQueueFragment();
        replaceFragment(fragment, "NowPlayingQueueFragment");
    }

    /**
     * Displays NowPlaying if the loading page is on top or the request is cancellable.
     *
     * @param cancellable if we should always show now playing.
     */
    private void showNowPlayingIfReady(boolean cancellable) {
        int count = fragmentManager.getBackStackEntryCount();
        // A non-cancellable request always opens now playing. A cancellable one opens it only
        // while the loading page is on top (count > 1), so it is ignored once the user has left
        // that page.
        if ((count > 1 && fragmentManager.getBackStackEntryAt(count - 1).getName().equals("NowPlayingLoadingFragment")) || !cancellable) {
            showNowPlayingFragment();
        }
    }

    /**
     * Clears the back stack and returns the user back to the login fragment
     *
     */
    private void resetToLogin() {
        popBackStack();
        // Show the Login page
        showLoginFragment(null);
    }

    /**
     * Dismisses and clears the progress dialog if one is being shown
     *
     */
    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Clear the back stack of all entries.
     *
     */
    private void popBackStack() {
        if (fragmentManager.getBackStackEntryCount() > 0) {
            // Remove everything until the first fragment
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Clears Veltabex Now Playing related fragments off the stack and returns the user back to
     * the fragment path they were at before the behavior.
     *
     */
    private void popNowPlayingFragments() {
        int count = fragmentManager.getBackStackEntryCount();
        if (count > 0) {

            // nowPlaying makes sure the loading page is removed only as part of popping a
            // now-playing page. A loading page that is already on top is left alone.
            boolean nowPlaying = false;
            String lastFragment = fragmentManager.getBackStackEntryAt(count - 1).getName();
            if (lastFragment.equals("NowPlayingQueueFragment")) {
                // Remove the Veltabex Now Playing Queue fragment
                fragmentManager.popBackStack();
                // Remove the Veltabex Now Playing fragment
                fragmentManager.popBackStack();
                nowPlaying = true;
            }
            // This runs even after the queue branch. At that point lastFragment still holds the
            // old name, so nothing more is removed.
            if (lastFragment.equals("NowPlayingFragment")) {
                // Remove the Veltabex Now Playing fragment
                fragmentManager.popBackStack();
                nowPlaying = true;
            }
            // Check also for the NowPlayingLoadingFragment in the stack
            count = fragmentManager.getBackStackEntryCount();
            if (count > 0) {

                String loadingPageName = fragmentManager.getBackStackEntryAt(count - 1).getName();
                if (nowPlaying && loadingPageName.equals("NowPlayingLoadingFragment")) {
                    // Remove the Veltabex loading fragment from the stack
                    fragmentManager.popBackStack();
                }
            }
            // Now, notify the fragment on top
            count = fragmentManager.getBackStackEntryCount();
            if (count > 0) {
                String presetLoadedName = fragmentManager.getBackStackEntryAt(count - 1).getName();
                Fragment presetLoadedFragment = fragmentManager.findFragmentByTag(presetLoadedName);
                if (presetLoadedFragment instanceof Refreshable) {
                    Refreshable listener = (Refreshable) presetLoadedFragment;
                    listener.refresh();
                }
            }
        }
    }

    /**
     * Show the main menu fragment to act as the root of the Veltabex Activity.
     *
     */
    private void showMainMenuFragment() {
        Fragment fragment = new VeltabexMenuFragment();
        replaceFragment(fragment, "MainMenuFragment");
    }

    /**
     * Display the login result if this activity was launched from an external source.
     *
     * @param extras The extras information that was bundled with this method.
     */
    private void handleLoginResult(Bundle extras) {
        int count = fragmentManager.getBackStackEntryCount();
        if (count > 0) {
            // If a login fragment is already showing, use that one
            String dialogName = fragmentManager.getBackStackEntryAt(count - 1).getName();
            // Reuses an existing login page only when it is both the top entry and still findable
            // by its tag. extras must then be non-null, because it is read without a check.
            if (dialogName.equals("LoginFragment") && fragmentManager.findFragmentByTag(dialogName) != null) {
                String userName = extras.getString("com.solrovia.garrabex.preset.playback.preset_sign_in_result_intent_extra_username");
                Fragment dialogFragment = fragmentManager.findFragmentByTag(dialogName);
                if (dialogFragment instanceof VeltabexLoginFragment) {
                    VeltabexLoginFragment loginFragment = (VeltabexLoginFragment) dialogFragment;
                    // The username is filled in only when one was supplied. The extras are passed
                    // on in either case.
                    if (StringUtils.isNotEmpty(userName)) {
                        loginFragment.setUsername(userName);
                        loginFragment.enableControls();
                    }
                    loginFragment.setArguments(extras);
                }
                return;
            }
        }
        // Load a new login fragment
        showLoginFragment(extras);
    }

    /**
     * Shows the now playing page unless a Veltabex track is already showing on it.
     *
     */
    private void showNowPlayingIfNeeded() {
        int count = fragmentManager.getBackStackEntryCount();
        if (count > 0) {
            String lastFragment = fragmentManager.getBackStackEntryAt(count - 1).getName();
            // Now playing is reopened unless it is already on top and showing a Veltabex track. With
            // an empty stack nothing is shown.
            if (PlayerFacade.getInstance().getSource(appController.getActiveZone()) != MediaSource.VELTABEX_TRACK || !lastFragment.equals("NowPlayingFragment")) {
                showNowPlayingFragment();
            }
        }
    }

    /**
     * Gets the string resource for a playback error
     *
     * @param streamError - The Playback Error Enum value
     *
     * @return error message resource id
     */
    public static int getPlaybackErrorStringResId(PlaybackError streamError) {
        // streamError must be non-null, because switching on null throws NullPointerException.
        // Both size errors share one message, and unlisted values fall back to the generic text.
        switch (streamError) {
            case FILE_SIZE_TOO_SMALL:
            case AUDIO_DURATION_TOO_SHORT:
                return StringResourceIds.errorFileTooSmall;
            case UNSUPPORTED_FILE_FORMAT:
                return StringResourceIds.errorUnsupportedFileFormat;
            case UNKNOWN_FILE_FORMAT:
                return StringResourceIds.errorUnknownFileFormat;
            case SAMPLE_RATE_NOT_SUPPORTED:
                return StringResourceIds.errorSampleRateNotSupported;
            case BIT_DEPTH_NOT_SUPPORTED:
                return StringResourceIds.errorBitDepthNotSupported;
            case NUMBER_OF_CHANNELS_NOT_SUPPORTED:
                return StringResourceIds.errorChannelCountNotSupported;
            case COULD_NOT_CONNECT_TO_STREAMING_SERVER:
                return StringResourceIds.errorStreamingServerConnect;
            case INVALID_URL:
                return StringResourceIds.errorInvalidUrl;
            default:
                break;
        }
        return StringResourceIds.errorPlaybackGeneric;
    }

    /**
     * Builds a message from the restriction codes
     *
     * @param restrictionsCodes - Restriction codes that lead to error
     *
     * @return error String, returns empty String if no code is known
     */
    private String getRestrictionsMessage(RestrictionsCode[] restrictionsCodes) {
        // Create the error list
        StringBuilder errors = new StringBuilder();

        // The right holders message is only added once
        boolean pushedHandler = false;
        // Codes with unknown names add nothing. Each known code adds its text followed by ". ".
        // For a genre code and two right-holder codes the result is "<genre text>. <right holders
        // text>. ", and trimming then gives "<genre text>. <right holders text>.".
        for (RestrictionsCode code : restrictionsCodes) {
            int resId = -1;
            switch (code.getCode()) {
                case "GenreRestrictedByStreamingCredentials":
                    resId = StringResourceIds.restrictedGenreCredentials;
                    break;
                case "ApplicationRestrictedByStreamingCredentials":
                    resId = StringResourceIds.restrictedApplicationCredentials;
                    break;
                case "TrackRestrictedByStreamingCredentials":
                    resId = StringResourceIds.restrictedTrackCredentials;
                    break;
                case "FormatRestrictedByPurchaseCredentials":
                    resId = StringResourceIds.restrictedFormatCredentials;
                    break;
                case "TrackRestrictedByPurchaseCredentials":
                    resId = StringResourceIds.restrictedTrackPurchase;
                    break;
                case "UserUncredentialed":
                    resId = StringResourceIds.userNotCredentialed;
                    break;
                case "IntentRestrictedByStreamingCredentials":
                    resId = StringResourceIds.restrictedIntentCredentials;
                    break;
                case "TrackRestrictedByRightHolders":
                case "SampleRestrictedByRightHolders":
                    // Track and sample right-holder codes share one message, which is added only
                    // once per call.
                    if (!pushedHandler) {
                        resId = StringResourceIds.restrictedTrackRightHolders;
                        pushedHandler = true;
                    }
                    break;
                default:
                    break;
            }
            if (resId != -1) {
                errors.append(getString(resId));
                errors.append(". ");
            }
        }

        // Remove the trailing space
        if (errors.length() > 1) {
            errors.delete(errors.length() - 1, errors.length());
        }
        return errors.toString();
    }

    /**
     * Replaces and shows the fragment given.
     *
     * @param fragment The fragment to be replaced.
     * @param tag This is the tag of the backstack to be shown.
     */
    private void replaceFragment(Fragment fragment, String tag) {

        // Find the current fragment to check if it can be dismissed
        int count = fragmentManager.getBackStackEntryCount();
        // The top page's action bar is reset before it is replaced: search focus is cleared and
        // the bar colour is restored. This happens only when that page is a DismissibleToggle that
        // reports canDismiss().
        if (count > 0) {
            String dialogName = fragmentManager.getBackStackEntryAt(count - 1).getName();
            Fragment dialogFragment = fragmentManager.findFragmentByTag(dialogName);
            if (dialogFragment instanceof DismissibleToggle) {
                DismissibleToggle dismissibleToggle = (DismissibleToggle) dialogFragment;
                if (dismissibleToggle.canDismiss() && getSupportActionBar() != null) {
                    View customView = getSupportActionBar().getCustomView();
                    // Clear focus from the search text if one exists.
                    if (customView instanceof SearchView) {
                        SearchView search = (SearchView) customView;
                        search.clearFocus();
                    }

                    int strokeColor = androidx.core.content.ContextCompat.getColor(getBaseContext(), StringIds.actionBarColor);
                    getSupportActionBar().setBackgroundDrawable(new ColorDrawable(strokeColor));
                    getSupportActionBar().setDisplayShowCustomEnabled(false);
                }
            }
        }
        // Begin a transaction
        FragmentTransaction ft = fragmentManager.beginTransaction();

        // Set the transition animation
        ActivityTransitions.setFragmentTransition(ft,
                ActivityTransitions.TransitionType.SLIDE_RIGHT,
                ActivityTransitions.TransitionType.SLIDE_LEFT);

        // Replace the contents and show
        ft.replace(ViewIds.fragmentContainer, fragment, tag);
        // The same tag is passed to both calls. onBackPressed, popFragmentIfTop and the other
        // top-of-stack checks compare entry names against these literal tags, so a tag renamed
        // here must be renamed there too.
        ft.addToBackStack(tag);
        ft.setTransition(FragmentTransaction.TRANSIT_NONE);
        ft.commit();
    }

    /**
     * Shows the Veltabex favorites fragment.
     *
     */
    private void showFavoritesFragment() {
        replaceFragment(new VeltabexFavoritesFragment(), "FavoritesFragment");
    }

    /**
     * Shows the Veltabex discover menu fragment.
     *
     */
    private void showDiscoverFragment() {
        replaceFragment(new DiscoverFragment(), "DiscoverFragment");
    }

    /**
     * Shows the Veltabex playlists menu fragment.
     *
     */
    private void showPlaylistsFragment() {
        replaceFragment(new UserPlaylistsFragment(), "PlaylistsFragment");
    }

    /**
     * Shows the Veltabex purchases menu fragment.
     *
     */
    private void showPurchasesFragment() {
        replaceFragment(new VeltabexPurchasesFragment(), "PurchasesFragment");
    }

    /**
     * Shows the Veltabex settings menu fragment.
     *
     */
    private void showSettingsFragment() {
        replaceFragment(new VeltabexSettingsFragment(), "SettingsFragment");
    }

    /**
     * Shows the Log out progress dialog.
     *
     */
    private void showLogoutProgressDialog() {
        // If a progress dialog is already showing, dismiss it
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        // Show the progress dialog while the logout process occurs in the background
        if (!isFinishing()) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(StringResourceIds.loggingOutMessage));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            // Search and back keys are consumed so the dialog cannot be closed while logout is
            // running. Together with setCancelable(false), this leaves dismissal to the logout
            // result handlers.
            progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                    if(keyCode == KeyEvent.KEYCODE_SEARCH){
                        //search button key
                        return true;
                    }

                    if(keyCode == KeyEvent.KEYCODE_BACK){
                        //back button key
                        return true;
                    }

                    return false;
                }
            });
            progressDialog.show();
        }
    }

    /**
     * Shows the Veltabex streaming quality settings menu fragment.
     *
     */
    private void showStreamingQualitySettingsFragment() {
        replaceFragment(new VeltabexStreamingQualityFragment(), "StreamingQualitySettingsFragment");
    }

    /**
     * Shows the Veltabex artist contents fragment.
     *
     */
    private void showArtistContentsFragment(Bundle extras) {
        Fragment frag = new ArtistAlbumsFragment();
        frag.setArguments(extras);
        replaceFragment(frag, "ArtistContentsFragment");
    }

    /**
     * Shows the Veltabex playlist contents fragment.
     *
     */
    private void showPlaylistContentsFragment(Bundle extras) {
        Fragment frag = new PlaylistContentsFragment();
        frag.setArguments(extras);
        replaceFragment(frag, "PlaylistContentsFragment");
    }

    /**
     * Shows the Veltabex recommended albums fragment.
     *
     */
    private void showRecommendedAlbumsFragment(Bundle extras) {
        Fragment frag = new RecommendedAlbumsFragment();
        frag.setArguments(extras);
        replaceFragment(frag, "RecommendedAlbumsFragment");
    }

    /**
     * Shows the Veltabex album contents fragment with the given extras.
     *
     */
    private void showAlbumContentsFragment(Bundle extras) {
        Fragment frag = new AlbumContentsFragment();
        frag.setArguments(extras);
        replaceFragment(frag, "AlbumContentsFragment");
    }

    /**
     * Displays the VeltabexNowPlayingFragment
     *
     */
    private void showNowPlayingFragment() {

        int count = fragmentManager.getBackStackEntryCount();
        if (count >= 1) {
            String lastFragment = fragmentManager.getBackStackEntryAt(count - 1).getName();
            // When the queue is on top, it is closed to reveal the existing now playing page. No
            // second now playing page is stacked.
            if (lastFragment.equals("NowPlayingQueueFragment")) {
                // Go back from the queue to the Veltabex Now Playing page
                fragmentManager.popBackStack();
                return;
            }
        }
        // Create a now playing fragment and open the now playing view
        Fragment frag = new VeltabexNowPlayingFragment();
        replaceFragment(frag, "NowPlayingFragment");
        // The footer is hidden after the page is added, so it does not duplicate the full page.
        hideNowPlayingFooter();
    }

    /**
     * Performs the log in processing after a successful log in.
     *
     */
    private void handleLoginSuccess(boolean subscriptionRenewRequired, Bundle extras) {
        // Send the preset sign in result, if the log in was launched from preset sign in
        if (extras != null && extras.containsKey("com.solrovia.garrabex.preset.playback.preset_sign_in_result_intent_extra_username")) {
            // Preset playback type
            AbstractPresetFragment.PlaybackType playbackType = (AbstractPresetFragment.PlaybackType) extras.getSerializable("com.solrovia.garrabex.preset.playback.preset_sign_in_result_intent_extra_playback_type");
            // Build the broadcast
            Intent presetSignInIntent = new Intent();
            presetSignInIntent.putExtra("com.solrovia.garrabex.preset.playback.preset_sign_in_result_intent_extra_username", extras.getString("com.solrovia.garrabex.preset.playback.preset_sign_in_result_intent_extra_username"));
            presetSignInIntent.putExtra("com.solrovia.garrabex.preset.playback.preset_sign_in_result_intent_extra_result", true);
            presetSignInIntent.putExtra("com.solrovia.garrabex.preset.playback.preset_sign_in_result_intent_extra_playback_type", playbackType);
            presetSignInIntent.setAction("com.solrovia.garrabex.preset.playback.preset_sign_in_result_intent_action");
            // Post the broadcast
            localBroadcastManager.sendBroadcast(presetSignInIntent);

            // Build the broadcast to update the hardware preset
            Intent selriFenSignInIntent = new Intent();
            // The hardware username is read from its own key. It is null when the extras carry
            // only the playback key checked above.
            selriFenSignInIntent.putExtra("com.solrovia.garrabex.preset.hardware.preset_sign_in_result_intent_extra_username", extras.getString("com.solrovia.garrabex.preset.hardware.preset_sign_in_result_intent_extra_username"));
            selriFenSignInIntent.putExtra("com.solrovia.garrabex.preset.hardware.preset_sign_in_result_intent_extra_result", true);
            selriFenSignInIntent.setAction("com.solrovia.garrabex.preset.hardware.preset_sign_in_result_intent_action");
            // Post the broadcast
            localBroadcastManager.sendBroadcast(selriFenSignInIntent);
            finishWithSignOut();
        } else if (subscriptionRenewRequired) {
            showRenewSubscriptionDialog();
        } else {
            showMainMenuFragment();
        }
    }

    /**
     * Shared behavior on logout finished.
     *
     */
    private void onLogoutFinished(boolean subscriptionRenewRequired){
        dismissProgressDialog();
        // The stack is cleared before the login page is added, so login becomes the only page. The
        // renewal dialog is then shown on top of it.
        popBackStack();
        // Show the log in fragment
        showLoginFragment(null);
        if (subscriptionRenewRequired) {
            showRenewSubscriptionDialog();
        }
    }

    /**
     * Performs logout after a Music Service initiated log out.
     *
     */
    private void startLogout(){
        // Creates and executes a new task to perform the logout operation
        new LogoutTask().execute(new Void[0]);
    }

    /**
     * Opens the dialog for saving a preset.
     *
     */
    private void showSavePresetDialog(MediaSource mediaSource, String albumArtUrl, int serviceIconDrawableRes, String titleTextString, String subTextString) {
        AlbumArtDialogFragment frag = new AlbumArtDialogFragment();

        Bundle extras = new Bundle();
        extras.putSerializable("audio_content_source_enum", mediaSource);
        extras.putString("album_art_url_string", albumArtUrl);
        extras.putInt("service_icon_drawable_res", serviceIconDrawableRes);
        extras.putString("title_text_string", titleTextString);
        extras.putString("sub_text_string", subTextString);
        frag.setArguments(extras);
        // The extras mirror the keys of the show_saved_preset_dialog broadcast, so the same key
        // names are read on both sides.
        frag.show(fragmentManager, "veltabex.SavePresetDialogFragment");
    }

    /**
     * Opens the dialog for showing the message of user needs to renew the subscription.
     *
     */
    private void showRenewSubscriptionDialog() {
        Bundle extras = new Bundle();
        extras.putString("alert_dialog_title", getResources().getString(StringResourceIds.renewSubscriptionTitle));
        // The subscription name fills the format argument of the renew message. The positive
        // button uses the title in upper case.
        String renewSubscriptionMessage = String.format(getString(StringResourceIds.renewSubscriptionMessage), veltabexManager.getSubscriptionName());
        extras.putString("alert_dialog_message",renewSubscriptionMessage);
        extras.putString("alert_dialog_positive_button_text", getResources().getString(StringResourceIds.renewSubscriptionTitle).toUpperCase());
        extras.putString("alert_dialog_negative_button_text", getResources().getString(StringResourceIds.cancelButton));
        extras.putSerializable("alert_dialog_taskenum", VeltabexAlertDialogFragment.AlertTaskType.RENEW_SUBSCRIPTION);
        showAlertDialog(extras);
    }

    /**
     * Open Plans for user to renew subscription.
     *
     */
    private void openSubscriptionPlans() {

        // If the loading progress page is on top, go back to the login page first
        int count = fragmentManager.getBackStackEntryCount();
        if (count > 0) {
            FragmentManager.BackStackEntry entry = fragmentManager.getBackStackEntryAt(count - 1);
            String dialogName = entry.getName();
            Fragment dialogFragment = fragmentManager.findFragmentByTag(dialogName);
            // Only an ActionBarFragment on top, which is the loading progress page, is replaced
            // with a fresh login page. Other pages stay, and the browser opens in every case.
            if (dialogFragment != null && !(dialogFragment instanceof VeltabexLoginFragment)) {
                if (dialogFragment instanceof ActionBarFragment) {
                    // Pop back to the root and display the Veltabex log in fragment
                    popBackStack();
                    // Show the Login page
                    showLoginFragment(null);
                }
            }
        }
        // Open the subscription plans page in a browser
        ApplicationSingleton.openUrl(this, Uri.parse("http://www.veltabex.com/store-router/plans/music-streaming-subscription"));
    }

    /**
     * Shows the Veltabex search fragment.
     *
     */
    private void showSearchFragment() {
        replaceFragment(new VeltabexSearchFragment(), "SearchFragment");
    }

    /**
     * Shows the veltabex search tracks fragment with the search text extra.
     *
     */
    private void showSearchTracksFragment(Bundle extras) {
        Fragment frag = new SearchTracksFragment();
        frag.setArguments(extras);
        replaceFragment(frag,"SearchTracksFragment");
    }

    /**
     * Shows the veltabex search playlists fragment with the search text extra.
     *
     */
    private void showSearchPlaylistsFragment(Bundle extras) {
        Fragment frag = new SearchPlaylistsFragment();
        frag.setArguments(extras);
        replaceFragment(frag, "SearchPlaylistsFragment");
    }

    /**
     * Shows the veltabex search albums fragment with the search text extra.
     *
     */
    private void showSearchAlbumsFragment(Bundle extras) {
        Fragment frag = new VeltabexSearchAlbumsFragment();
        frag.setArguments(extras);
        replaceFragment(frag, "SearchAlbumsFragment");
    }

    /**
     * Shows the veltabex search artists fragment with the search text extra.
     *
     */
    private void showSearchArtistsFragment(Bundle extras) {
        Fragment frag = new VeltabexSearchArtistsFragment();
        frag.setArguments(extras);
        replaceFragment(frag, "SearchArtistsFragment");
    }

    /**
     * Shows the Veltabex alert dialog.
     *
     */
    private void showAlertDialog(Bundle extras) {
        VeltabexAlertDialogFragment frag = new VeltabexAlertDialogFragment();
        // With null extras the dialog gets no arguments at all.
        if (extras != null) {
            frag.setArguments(extras);
        }
        frag.setCancelable(false);
        frag.show(getSupportFragmentManager(), "AlertDialogFragment");
    }

    /**
     * Pops the given fragment if it is on top of the stack.
     *
     */
    private void popFragmentIfTop(String fragmentTag) {
        // Calls made while the activity is not resumed are dropped, not queued. Broadcast-driven
        // pops are queued earlier, in the receiver.
        if (!resumed) {
            // Cannot perform fragment operations in the current activity lifecycle; exit early
            return;
        }
        int count = fragmentManager.getBackStackEntryCount();
        if (count >= 1) {
            String lastFragment = fragmentManager.getBackStackEntryAt(count - 1).getName();
            if (lastFragment.equals(fragmentTag)) {
                // The fragment is on the top of the stack; remove it
                fragmentManager.popBackStack();
                // To update the current page correctly, refresh the top fragment of stack after the pop
                if (fragmentManager.getBackStackEntryCount() >= 1) {
                    String topFragment = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName();
                    Fragment presetLoadedFragment = fragmentManager.findFragmentByTag(topFragment);
                    if (presetLoadedFragment instanceof Refreshable) {
                        Refreshable listener = (Refreshable) presetLoadedFragment;
                        listener.refresh();
                    }
                }
            }
        }
    }

    /**
     * Clears the back stack and finishes the VeltabexActivity.
     *
     */
    private void finishWithSignOut() {
        popBackStack();
        openSourceBrowser(ActivityTransitions.TransitionType.SLIDE_LEFT);
        finish();
    }

    /**
     * Shows the veltabex featured playlist fragment.
     *
     */
    private void showFeaturedPlaylistFragment() {
        replaceFragment(new FeaturedPlaylistFragment(), "FeaturedPlaylistFragment");
    }

    /**
     * Shows the Add to Playlist dialog fragment.
     *
     */
    private void showAddToPlaylistDialog(Bundle extras) {
        AddToPlaylistDialogFragment frag = new AddToPlaylistDialogFragment();
        frag.setArguments(extras);
        frag.show(fragmentManager, "AddToPlaylistDialogFragment");
    }

    /**
     * Displays a toast with the playlist added.
     *
     */
    private void showPlaylistAddedToast(Bundle extras) {
        String itemName = extras.getString("com.solrovia.garrabex.veltabex.extra.name");
        String playlistName = extras.getString("com.solrovia.garrabex.veltabex.extra.playlist_name");
        // extras must be non-null. A missing name is concatenated as the text "null".
        String addedMessage = itemName + " " +getResources().getString(StringResourceIds.wordAddedTo) + " " + playlistName;
        Toast.makeText(getApplicationContext(),addedMessage, Toast.LENGTH_LONG).show();
    }

    /**
     * Shows the editable version of the playlist contents fragment.
     *
     */
    private void showPlaylistContentsEditFragment(Bundle extras) {
        Fragment frag = new PlaylistContentsEditFragment();
        frag.setArguments(extras);
        replaceFragment(frag, "PlaylistContentsEditFragment");
    }

    /**
     * Displays a toast with the playlist contents edit successful operation.
     *
     */
    private void handlePlaylistEditSuccess(Bundle extras) {
        // Pop back to the previous fragment from the back stack
        int count = fragmentManager.getBackStackEntryCount();
        // The edit page is removed only when it is on top and other entries exist. The page then
        // on top is refreshed, and the toast is shown even when the stack has one entry or none.
        if (count > 1) {
            String topFragment = fragmentManager.getBackStackEntryAt(count - 1).getName();
            if (topFragment.equals("PlaylistContentsEditFragment")) {
                fragmentManager.popBackStack();
            }

            // Refresh the top fragment underneath
            count = fragmentManager.getBackStackEntryCount();
            topFragment = fragmentManager.getBackStackEntryAt(count - 1).getName();
            Fragment underneath = fragmentManager.findFragmentByTag(topFragment);
            if (underneath instanceof Refreshable) {
                Refreshable refreshable = (Refreshable) underneath;
                refreshable.refresh();
            }
        }

        Toast.makeText(getApplicationContext(),getResources().getString(StringResourceIds.playlistEditSucceeded), Toast.LENGTH_SHORT).show();
    }

    /**
     * Displays a toast with the playlist could not be edited.
     *
     */
    private void showPlaylistEditFailureToast() {
        Toast.makeText(getApplicationContext(),getResources().getString(StringResourceIds.playlistEditFailed), Toast.LENGTH_LONG).show();
    }

    /**
     * Shows the Veltabex login Fragment with the login extras provided.
     * @param extras Login related extras specified to the login fragment.
     */
    private void showLoginFragment(Bundle extras) {
        Fragment frag = new VeltabexLoginFragment();
        frag.setArguments(extras);
        replaceFragment(frag, "LoginFragment");
    }

    /**
     * Shows the Veltabex loading progress Fragment.
     *
     */
    private void showLoadingProgressFragment() {
        String tag = "LoadingProgressFragment";
        Fragment frag = new ActionBarFragment();
        replaceFragment(frag, tag);
    }

    /**
     *  Shows the error message from the intent and goes back one page
     *
     * @param intent - the intent that contains the error message information
     */
    private void showErrorFromIntent(Intent intent) {
        // Default generic error message
        String message = getString(StringResourceIds.defaultErrorMessage);
        if (intent != null) {
            // Check if the error code has been set
            if (intent.hasExtra("com.solrovia.garrabex.veltabex.extra.error_code") && intent.getSerializableExtra("com.solrovia.garrabex.veltabex.extra.error_code") != null) {
                com.solrovia.garrabex.sdk.veltabex.models.Error error = (com.solrovia.garrabex.sdk.veltabex.models.Error) intent.getSerializableExtra("com.solrovia.garrabex.veltabex.extra.error_code");
                if (StringUtils.isNotEmpty(error.getMessage())) {
                    message = error.getMessage();
                }
            } else if (intent.hasExtra("com.solrovia.garrabex.veltabex.extra.error_code_enum") && intent.getSerializableExtra("com.solrovia.garrabex.veltabex.extra.error_code_enum") != null) {
                VeltabexErrorCode errorCode = (VeltabexErrorCode) intent.getSerializableExtra("com.solrovia.garrabex.veltabex.extra.error_code_enum");
                if (errorCode != VeltabexErrorCode.GARRABEX_VELTABEX_OPERATION_FAILED) {
                    message = errorCode.name();
                }
            }
        }
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
        // Runs even when the intent is null, so every load failure also goes back one page.
        fragmentManager.popBackStack();
    }

    /**
     * Shows the error dialog for a Veltabex error
     *
     */
    private void showErrorDialog(VeltabexErrorCode errorCodeEnum) {
        // The tag includes the error code, so at most one dialog per code is open at a time.
        // Playback restriction errors never open a dialog here.
        if (fragmentManager.findFragmentByTag("ErrorDialog" + errorCodeEnum) == null && errorCodeEnum != VeltabexErrorCode.GARRABEX_VELTABEX_PLAYBACK_RESTRICTION) {
            VeltabexAlertDialogFragment frag = new VeltabexAlertDialogFragment();
            Bundle extras = new Bundle();
            extras.putString("alert_dialog_title", getString(StringResourceIds.errorTitle));
            String dialogError = errorCodeEnum.name();
            // Only the timeout code shows a localized text. Every other code shows its enum name.
            if (errorCodeEnum == VeltabexErrorCode.LIBCURLE_OPERATION_TIMEDOUT)
                dialogError = getResources().getString(StringResourceIds.timeoutMessage);
            extras.putString("alert_dialog_message", dialogError);
            extras.putString("alert_dialog_positive_button_text", getString(StringResourceIds.okButton));
            extras.putSerializable("alert_dialog_taskenum", VeltabexAlertDialogFragment.AlertTaskType.GENERAL_ERROR);
            frag.setArguments(extras);
            frag.setCancelable(false);
            frag.show(fragmentManager, "ErrorDialog" + errorCodeEnum);
        }
    }

    /**
     * Handles the login failures and returns the user back to the original login screen.
     *
     * @param saveState The extras of the login failure broadcast
     */
    private void handleLoginFailure(Bundle saveState) {
        // With null extras, or no error code, no toast is shown, but the back stack is still reset
        // to the login page.
        if (saveState != null) {
            if (saveState.containsKey("com.solrovia.garrabex.veltabex.extra.login_fail_error_code") && saveState.getSerializable("com.solrovia.garrabex.veltabex.extra.login_fail_error_code") != null) {
                VeltabexErrorCode code = (VeltabexErrorCode) saveState.getSerializable("com.solrovia.garrabex.veltabex.extra.login_fail_error_code");
                if (code != null) {
                    switch (code) {
                        case GARRABEX_VELTABEX_REQ_ERROR_EMPTY_REPLY_FROM_SERVER:
                        case GARRABEX_VELTABEX_REQ_ERROR_SERV_ERR:
                        case GARRABEX_VELTABEX_INVALID_REQUEST:
                        case GARRABEX_VELTABEX_OPERATION_FAILED:
                            // Displays a message that login is failed
                            Toast.makeText(this, getString(StringResourceIds.loginFailedMessage), Toast.LENGTH_SHORT).show();
                            break;
                        case GARRABEX_VELTABEX_REQ_ERROR_UNAUTH:
                            // Delete the credentials as they may be invalid
                            clearStoredCredentials();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        // Pop back stack including the progress fragment
        popBackStack();

        EncryptedPrefs sharedPrefs = EncryptedPrefs.getInstance(getApplicationContext());
        sharedPrefs.putString("veltabex_username", null);
        // Stored credentials are blanked on every login failure, whatever the error code. The
        // UNAUTH case above also removes a LoadingProgressFragment left on top.
        sharedPrefs.putString("veltabex_password", null);

        // Show the log in fragment
        showLoginFragment(null);
    }

    /**
     * Shows the loading progress fragment.
     *
     */
    private void showLoadingProgressFromTask() {
        showLoadingProgressFragment();
    }

    /**
     * Removes the now playing loading page and shows a toast for a playback failure.
     *
     * @param errorResId string resource of the error, or -1
     * @param errorCode the Veltabex error, if any
     */
    private void showPlaybackError(int errorResId, VeltabexErrorCode errorCode) {
        int count = fragmentManager.getBackStackEntryCount();
        String message = null;
        String topFragment;
        if (count > 1) {
            topFragment = fragmentManager.getBackStackEntryAt(count - 1).getName();
            if (topFragment.equals("NowPlayingLoadingFragment")) {
                fragmentManager.executePendingTransactions();
            }
        } else {
            topFragment = null;
        }
        // The footer is restored only while the active zone is playing or buffering, and only when
        // the stack had more than one entry and its top was not the now playing page. topFragment
        // is the name read before the pop above.
        if ((PlayerFacade.getInstance().isPlaying(appController.getActiveZone()) || PlayerFacade.getInstance().isBuffering(appController.getActiveZone()))
                && topFragment != null && !topFragment.equals("NowPlayingFragment")) {
            showNowPlayingFooter();
        }
        // A Veltabex error code takes precedence over the resource id and always shows the generic
        // playback-failed text. If getString cannot resolve the id, message stays null and no
        // toast is shown.
        if (errorCode != null) {
            message = "" + getResources().getString(StringResourceIds.playbackFailedMessage);
        } else if (errorResId != -1) {
            try {
                message = getString(errorResId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (message != null && !isFinishing()) {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows the Discover fragment.
     *
     */
    private void showDiscoverFragmentFromTask() {
        showDiscoverFragment();
    }

    /**
     * Shows the Favorites fragment.
     *
     */
    private void showFavoritesFromTask() {
        showFavoritesFragment();
    }

    /**
     * Shows the Purchases fragment.
     *
     */
    private void showPurchasesFromTask() {
        showPurchasesFragment();
    }

    /**
     * Shows the Settings fragment.
     *
     */
    private void showSettingsFromTask() {
        // Replace the current frame and show the Settings fragment
        showSettingsFragment();
    }

    /**
     * Shows/Opens the Streaming Quality Settings fragment.
     *
     */
    private void showStreamingQualityFromTask() {
        // Replace the current frame and show the Streaming Quality Settings fragment
        showStreamingQualitySettingsFragment();
    }

    /**
     * Shows the playlist contents fragment.
     *
     */
    private void showPlaylistContentsFromTask(Bundle extras) {
        showPlaylistContentsFragment(extras);
    }

    /**
     * Shows playlists fragment.
     *
     */
    private void showPlaylistsFromTask() {
        showPlaylistsFragment();
    }

    /**
     * Pops the now playing and now playing queue fragments.
     *
     */
    private void popNowPlayingFragmentsFromTask() {
        popNowPlayingFragments();
    }

    /**
     * Launches the playlist task dialog.
     *
     */
    private void showPlaylistTasksDialog(Bundle extras) {
        PlaylistDialogFragment frag = new PlaylistDialogFragment();
        frag.setArguments(extras);
        frag.show(fragmentManager, "PlaylistTasksDialogFragment");
    }

    /**
     * Shows the search fragment.
     *
     */
    private void showSearchFragmentFromTask() {
        showSearchFragment();
    }

    /**
     * Get the Permission Requester.
     *
     * @return RuntimePermissionsHelper Reference to the permission requester.
     */
    public RuntimePermissionsHelper getPermissionRequester() {
        return permissionRequester;
    }

    @Override
    protected void closeNowPlayingUIIfNeeded() {
        // Posts a broadcast instead of popping directly. The pop then goes through the receiver
        // and is deferred to onResume when the activity is not resumed.
        super.closeNowPlayingUIIfNeeded();
        if (localBroadcastManager != null) {
            Intent intent = new Intent();
            intent.setAction("com.solrovia.garrabex.veltabex.pop_now_playing_and_queue");
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    @Override
    protected Class getViewModelClass() {
        return VeltabexSessionState.class;
    }

    @Override
    protected ApplicationSingleton.MusicServiceType getActiveService() {
        return ApplicationSingleton.MusicServiceType.VELTABEX;
    }

    @Override
    protected String getServiceRootKey() {
        return ApplicationSingleton.getInstance().getServiceName(ApplicationSingleton.MusicServiceType.VELTABEX);
    }

    @Override
    protected boolean isSpeakerScreenEnabled() {
        return true;
    }
}
