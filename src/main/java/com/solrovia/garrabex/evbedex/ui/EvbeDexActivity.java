/*
 * Runs a browser of stations and podcasts inside one fragment container, where every screen change
 * arrives as a local broadcast. The activity sends some of these broadcasts itself and receives
 * them all. onCreate registers a receiver that maps each action to a show or pop helper; while the
 * activity is not resumed, the receiver queues the intents in the view model instead, and onResume
 * rebroadcasts them. The back-stack entry name always equals the fragment tag, so
 * currentFragmentTag and findFragmentByTag can be used together when handling back presses and
 * playback failures. On first creation a background task checks whether the current location maps
 * to a market, showing a loading screen first and then either the main menu or an
 * unsupported-location dialog.
 */
package com.solrovia.garrabex.evbedex.ui;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.ui.ActionCallbacks;
import app.ui.DismissibleToggle;
import app.ui.RuntimePermissionsHelper;
import app.ui.SearchableFragment;
import app.ui.Toggleable;
import app.ui.MediumPriorityAsyncTask;
import app.ui.fragments.LocationsFragment;
import app.ui.fragments.VolumeFragment;
import genres.GenresFragment;
import navigation.BackStackListener;
import app.nowplaying3.NowPlayingLoadingFragment;
import app.nowplaying3.PodcastNowPlayingFragment;
import app.nowplaying3.StationNowPlayingFragment;
import app.evbedex.podcasts.CategoriesFragment;
import app.evbedex.podcasts.CategoryPodcastFragment;
import app.evbedex.podcasts.EpisodesFragment;
import app.evbedex.podcasts.LocalPodcastFragment;
import app.preset.ui2.AlbumArtDialogFragment;
import evbedex.EvbeDexDialogFragment;
import evbedex.EvbeDexManager;
import radiomenu.RadioMainMenuFragment;
import radio.state.RadioSessionManager;
import app.evbedex.fetch2.AllStationsFragment;
import app.evbedex.fetch2.GenreStationsFragment;
import app.evbedex.fetch2.LocalStationsFragment;
import app.evbedex.fetch2.LocationStationsFragment;
import util.StringUtils;
import app.evbedex.EvbeDexDataSets;

import com.solrovia.garrabex.ActivityTransitions;
import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.GarraBexAppCompatActivityWithMasterVolume;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlayerFacade;
import com.solrovia.garrabex.sdk.player.PlaybackError;
import com.solrovia.garrabex.sdk.evbedex.EvbeDexService;
import com.solrovia.garrabex.sdk.evbedex.EvbeDexSession;
import com.solrovia.garrabex.sdk.evbedex.models.MarketDataSet;
import com.solrovia.garrabex.sdk.evbedex.models.EvbeDexException;

import java.util.ArrayList;

/**
 * Handles navigation for this service inside one activity: each screen is a fragment pushed by
 * replaceFragment, and the activity also serves as the ActionCallbacks for its
 * RuntimePermissionsHelper.
 */
public class EvbeDexActivity extends GarraBexAppCompatActivityWithMasterVolume implements ActionCallbacks {

    /**
     * The receiver registered in onCreate and unregistered in onDestroy; it either dispatches or
     * queues each intent.
     */
    private BroadcastReceiver broadcastReceiver;
    /**
     * Assigned in onCreate; closeNowPlayingUIIfNeeded checks it for null before using it.
     */
    private LocalBroadcastManager localBroadcastManager;
    private FragmentManager fragmentManager;
    private ApplicationSingleton appController;
    /**
     * True between onResume and onPause. The receiver dispatches intents only while this is set
     * and otherwise adds them to the view model's entries list, and popFragmentIfTag does nothing
     * while it is false.
     */
    private boolean resumed;
    /**
     * Saves and restores its state through onSaveInstanceState and onCreate, and receives the
     * activity's permission results.
     */
    private RuntimePermissionsHelper permissionHelper;

    /**
     * Maps a playback error to a string resource id, or returns -1 when no message should be
     * shown. UNSUPPORTED and INVALID_URL fall through to -1, so onNowPlayingFailure skips the
     * toast for them. AUDIO_DURATION_TOO_SHORT and FILE_SIZE_TOO_SMALL share fileTooSmallError.
     * Any constant not listed gets genericPlaybackError.
     */
    public static int errorToStringResource(PlaybackError playbackError) {
        int error = -1;
        switch (playbackError) {
            case COULD_NOT_CONNECT_TO_STREAMING_SERVER:
                error = StringResourceIds.streamingServerConnectionError;
                break;
            case BIT_DEPTH_NOT_SUPPORTED:
                error = StringResourceIds.bitDepthNotSupportedError;
                break;
            case NUMBER_OF_CHANNELS_NOT_SUPPORTED:
                error = StringResourceIds.channelCountNotSupportedError;
                break;
            case SAMPLE_RATE_NOT_SUPPORTED:
                error = StringResourceIds.sampleRateNotSupportedError;
                break;
            case AUDIO_DURATION_TOO_SHORT:
            case FILE_SIZE_TOO_SMALL:
                error = StringResourceIds.fileTooSmallError;
                break;
            case CHECKTYPE_FORBIDDEN_URL:
                error = StringResourceIds.forbiddenUrlError;
                break;
            case UNKNOWN_FILE_FORMAT:
                error = StringResourceIds.unknownFileFormatError;
                break;
            case UNSUPPORTED_FILE_FORMAT:
                error = StringResourceIds.unsupportedFileFormatError;
                break;
            case UNSUPPORTED:
            case INVALID_URL:
                break;
            default:
                error = StringResourceIds.genericPlaybackError;
                break;
        }

        return error;
    }

    @Override
    public void onBindActions() {
        // Either callback ends the same way: a short permission-denied toast, then exitToMainMenu,
        // which clears the back stack and finishes the activity.
        Toast.makeText(this, StringResourceIds.permissionDeniedMessage, Toast.LENGTH_SHORT).show();
        exitToMainMenu();
    }

    @Override
    public void onUnbindActions() {
        // Has the same effect as onBindActions, so the outcome does not depend on which callback
        // fires.
        Toast.makeText(this, StringResourceIds.permissionDeniedMessage, Toast.LENGTH_SHORT).show();
        exitToMainMenu();
    }

    @Override
    protected void closeNowPlayingUIIfNeeded() {
        super.closeNowPlayingUIIfNeeded();
        // Sends the pop request through the receiver instead of calling popNowPlayingFragments
        // directly. If the activity is paused, the request is queued and replayed on resume.
        if (localBroadcastManager != null) {
            Intent intent = new Intent();
            intent.setAction("com.solrovia.garrabex.evbedex.pop_now_playing");
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Checks in the background whether the current location maps to any market. onPreExecute asks
     * the activity to push the loading progress screen. The verdict goes out as a
     * LocationVerification broadcast carrying a EvbeDexSession under the error_code_enum
     * extra.
     */
    public static class LocationVerificationTask extends MediumPriorityAsyncTask<Void, Void, EvbeDexSession> {
        /**
         * Sends both the loading-progress broadcast before the work and the result broadcast after
         * it, so the activity must have its receiver registered on this manager.
         */
        private LocalBroadcastManager broadcastManager;

        /**
         * Package-private; the activity creates one in startVerificationTask and passes its own
         * manager.
         */
        LocationVerificationTask(LocalBroadcastManager broadcastManager) {
            this.broadcastManager = broadcastManager;
        }

        @Override
        protected void onPostExecute(EvbeDexSession result) {
            sendVerificationResult(result);
        }

        @Override
        protected void onPreExecute2() {
            // The receiver maps this action to showLoadingProgress, which pushes the
            // LoadingProgressFragmentTag entry that handleSavedResult later pops.
            Intent launchLoadingProgressIntent = new Intent("com.solrovia.garrabex.evbedex.ui.launch_loading_progress_intent_action");
            broadcastManager.sendBroadcast(launchLoadingProgressIntent);
            super.onPreExecute2();
        }

        @Override
        protected EvbeDexSession doInBackground(Void... params) {
            // Runs off the main thread; the network lookup lives in checkLocationSupport so it can
            // be called on its own.
            return checkLocationSupport(params);
        }

        protected EvbeDexSession checkLocationSupport(Void... params) {
            // Starts from success and downgrades only on failure. A non-null data set whose market
            // IDs list is empty still counts as supported, because only null data or null IDs are
            // checked.
            EvbeDexSession evbeDexSession = EvbeDexSession.GARRABEX_RADIO_DOT_COM_SUCCESS;
            try {
                MarketDataSet marketDataSet = EvbeDexService.getInstance().getMarketsByGeoLocation();
                if (marketDataSet == null || marketDataSet.getMarketIDs() == null) {
                    evbeDexSession = EvbeDexSession.GARRABEX_RADIO_DOT_COM_LOCATION_UNSUPPORTED;
                }
            } catch (EvbeDexException e) {
                // A service exception carries its own session enum, and that enum becomes the
                // result. handleSavedResult treats any value other than success as an unsupported
                // location.
                evbeDexSession = e.getErrorEnum();
                e.printStackTrace();
            }
            return evbeDexSession;
        }

        /**
         * super.onPostExecute is called before the broadcast is built. The result may be null;
         * handleSavedResult then ignores it except for its pop.
         */
        protected void sendVerificationResult(EvbeDexSession result) {
            super.onPostExecute(result);
            Intent locationVerificationIntent = new Intent("com.solrovia.garrabex.radio.LocationVerification");
            locationVerificationIntent.putExtra("com.solrovia.garrabex.evbedex.error_code_enum", result);
            broadcastManager.sendBroadcast(locationVerificationIntent);
        }
    }

    @Override
    protected Class getViewModelClass() {
        return EvbeDexDataSets.class;
    }

    @Override
    protected ApplicationSingleton.MusicServiceType getActiveService() {
        return ApplicationSingleton.MusicServiceType.EVBEDEX;
    }

    @Override
    protected String getServiceRootKey() {
        // Looks up the activity class name registered for the EVBEDEX service type and uses it as
        // the root key.
        ApplicationSingleton controller = ApplicationSingleton.getInstance();
        return controller.getActivityClassName(ApplicationSingleton.MusicServiceType.EVBEDEX);
    }

    @Override
    protected boolean isSpeakerScreenEnabled() {
        return true;
    }

    @Override
    protected void handleLaunchIntent() {
        // Each flag is cleared in the stored intent after it is handled, so a later call that
        // reads the same intent again does not repeat the pop, session clear or restore.
        super.handleLaunchIntent();
        Intent launchIntent = this.getIntent();
        boolean launchedExternally = launchIntent.getBooleanExtra("com.solrovia.garrabex.extra.launched_externally", false);

        boolean launchEvbeDexErrorDialog = launchIntent.getBooleanExtra("EvbeDexLaunchedErrorDialogExternally", false);
        // An external error launch clears the radio session. Only PLAYBACK_ERROR also removes the
        // now-playing screens; other error values keep the back stack as it is.
        if (launchEvbeDexErrorDialog) {
            EvbeDexSession error = (EvbeDexSession) launchIntent.getSerializableExtra("com.solrovia.garrabex.sdk.evbedex.error_enum");
            launchIntent.putExtra("EvbeDexLaunchedErrorDialogExternally", false);
            RadioSessionManager sessionManager = RadioSessionManager.getInstance();
            sessionManager.clearSession();
            if (error == EvbeDexSession.PLAYBACK_ERROR) {
                popNowPlayingFragments();
            }
        }

        // Puts the matching now-playing screen on top for whatever media source the active zone is
        // playing.
        if (launchedExternally) {
            restoreNowPlaying();
            launchIntent.putExtra("com.solrovia.garrabex.extra.launched_externally", false);
        }

        boolean launchMusicServiceActivityPopNowPlayingFragments = launchIntent.getBooleanExtra("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_pop_now_playing", false);
        if (launchMusicServiceActivityPopNowPlayingFragments) {
            popNowPlayingFragments();
            launchIntent.putExtra("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_pop_now_playing", false);
        }
    }

    @Override
    public void onBackPressed() {
        // With one entry or none on the back stack, the press goes to the superclass. The
        // fragment-aware handling below runs only when at least two entries exist.
        if (fragmentManager.getBackStackEntryCount() > 1) {
            String currentTag = currentFragmentTag();
            Fragment currentFragment = fragmentManager.findFragmentByTag(currentTag);
            if (currentFragment != null) {

                boolean allowBack = true;
                // The back press is consumed while a Toggleable fragment is not toggled
                if (currentFragment instanceof Toggleable && !(currentFragment instanceof SearchableFragment)) {
                    Toggleable toggleable = (Toggleable) currentFragment;
                    if (!toggleable.isToggled()) {
                        allowBack = false;
                    }
                }

                if (allowBack) {

                    // Leaving a toggled dismissible fragment hides the custom action bar view and
                    // removes focus from a SearchView first, so it does not stay on screen over
                    // the previous fragment.
                    if (currentFragment instanceof DismissibleToggle && (((DismissibleToggle) currentFragment).isToggled())) {
                        ActionBar actionBar = getSupportActionBar();
                        if (actionBar != null) {
                            View actionBarCustomView = actionBar.getCustomView();
                            // Clear SearchView focus
                            if (actionBarCustomView instanceof SearchView) {
                                actionBarCustomView.clearFocus();
                            }

                            actionBar.setDisplayShowCustomEnabled(false);
                        }
                    }

                    // The loading screen is not popped here; the loop below removes it. The main
                    // menu does not pop at all: it opens the source browser with a left slide and
                    // finishes the activity.
                    switch (currentTag) {
                        case "NowPlayingLoadingFragmentTag":
                            showNowPlayingFooter();
                            break;
                        case "NowPlayingPodcastFragmentTag":
                        case "NowPlayingStationsFragmentTag":
                            showNowPlayingFooter();
                            fragmentManager.popBackStack();
                            break;
                        case "MainMenuFragment":
                            openSourceBrowser(ActivityTransitions.TransitionType.SLIDE_LEFT);
                            finish();
                            return;
                        default:
                            fragmentManager.popBackStack();
                            break;
                    }

                    // Keep popping the fragment in the back stack until we get back to the
                    // previous music fragment (i.e. Not a "now playing" or "now playing loading" fragment).
                    fragmentManager.executePendingTransactions();
                    while (true) {
                        currentTag = currentFragmentTag();
                        switch (currentTag) {
                            case "NowPlayingPodcastFragmentTag":
                            case "NowPlayingStationsFragmentTag":
                            case "NowPlayingLoadingFragmentTag":
                                fragmentManager.popBackStackImmediate();
                                // Stops once the stack is empty; otherwise it checks the new top.
                                // The break in the switch leaves only the switch, and the break
                                // after it ends the loop.
                                if (fragmentManager.getBackStackEntryCount() > 0) {
                                    continue;
                                } else {
                                    break;
                                }
                        }
                        break;
                    }
                    currentTag = currentFragmentTag();
                    fragmentManager.findFragmentByTag(currentTag);
                }
            } else {
                // A top entry whose fragment cannot be found by tag falls back to default back
                // handling.
                super.onBackPressed();
            }
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before setupToolbar and before any fragment transaction, because
        // replaceFragment puts fragments into ViewIds.fragmentContainer.
        setContentView(ResourceIdsSetOne.evbeDexActivityLayout);

        setupToolbar();

        appController = ApplicationSingleton.getInstance();

        Intent intent = getIntent();
        // These extras can be absent; the values are passed to the manager's initialize unchanged,
        // whether or not they are null.
        DeviceGroup primaryDeviceGroup = (DeviceGroup) intent.getSerializableExtra("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_session_primary_device");
        ArrayList<DeviceGroup> deviceGroups = (ArrayList<DeviceGroup>) intent.getSerializableExtra("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_session_device_list");

        new StringBuilder().append("onCreate - Remote Takeover - primaryDevice: ").append(primaryDeviceGroup)
                .append(", deviceList: ").append(deviceGroups);

        EvbeDexManager.getInstance().initialize(primaryDeviceGroup, deviceGroups);

        EvbeDexService.getInstance().reportAudacyEntry();

        fragmentManager = getSupportFragmentManager();

        ((EvbeDexDataSets) viewModel).entries = new ArrayList<>();

        // Register local intent receivers
        IntentFilter intentFilter = new IntentFilter();
        // Each action here needs a matching case in the receiver's switch; an action that is
        // registered but has no case is received and then ignored.
        intentFilter.addAction("com.solrovia.garrabex.radio.LaunchPodcastCategoriesFragment");
        intentFilter.addAction("com.solrovia.garrabex.radio.Launch_Local_Stations_Fragment");
        intentFilter.addAction("com.solrovia.garrabex.radio.Launch_all_Stations_Fragment");
        intentFilter.addAction("com.solrovia.garrabex.radio.Launch_genres_Fragment");
        intentFilter.addAction("com.solrovia.garrabex.radio.locations_Fragment");
        intentFilter.addAction("com.solrovia.garrabex.radio.local_podcast_Fragment");
        intentFilter.addAction("com.solrovia.garrabex.radio.genre_station_Fragment");
        intentFilter.addAction("com.solrovia.garrabex.radio.market_station_Fragment");
        intentFilter.addAction("com.solrovia.garrabex.radio.category_podcast_Fragment");
        intentFilter.addAction("com.solrovia.garrabex.radio.episodes_Fragment");
        intentFilter.addAction("com.solrovia.garrabex.evbedex.ui.launch_now_playing_loading_intent_action");
        intentFilter.addAction("com.solrovia.garrabex.evbedex.ui.launch_loading_progress_intent_action");
        intentFilter.addAction("com.solrovia.garrabex.radio.LocationVerification");
        intentFilter.addAction("com.solrovia.garrabex.evbedex.ui.launch_station_now_playing_intent_action");
        intentFilter.addAction("com.solrovia.garrabex.evbedex.ui.launch_episode_now_playing_intent_action");
        intentFilter.addAction("com.solrovia.garrabex.evbedex.now_playing_failure");
        intentFilter.addAction("com.solrovia.garrabex.evbedex.episode_details_intent_action");
        intentFilter.addAction("com.solrovia.garrabex.evbedex.podcast_description_intent_action");
        intentFilter.addAction("com.solrovia.garrabex.evbedex.show_saved_preset_dialog");
        intentFilter.addAction("com.solrovia.garrabex.evbedex.pop_now_playing");
        intentFilter.addAction("com.solrovia.garrabex.evbedex_load_failure");
        intentFilter.addAction("com.solrovia.garrabex.evbedex.navigate_back_to_main_menu");

        // Create new local broadcast
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Fragment transactions and dialogs cannot be shown safely after the state is
                // saved, so intents that arrive while paused are kept and broadcast again from
                // onResume.
                if (resumed) {
                    String action = intent.getAction();
                    if (action != null) {
                        switch (action) {
                            case "com.solrovia.garrabex.radio.LaunchPodcastCategoriesFragment":
                                showPodcastCategories();
                                break;
                            case "com.solrovia.garrabex.radio.Launch_Local_Stations_Fragment":
                                showLocalStations();
                                break;
                            case "com.solrovia.garrabex.radio.Launch_all_Stations_Fragment":
                                showAllStations();
                                break;
                            case "com.solrovia.garrabex.radio.Launch_genres_Fragment":
                                showGenres();
                                break;
                            case "com.solrovia.garrabex.radio.locations_Fragment":
                                showGenresPage();
                                break;
                            case "com.solrovia.garrabex.radio.local_podcast_Fragment":
                                showLocalPodcasts();
                                break;
                            case "com.solrovia.garrabex.radio.genre_station_Fragment":
                                showGenreStations(intent.getExtras());
                                break;
                            case "com.solrovia.garrabex.radio.market_station_Fragment":
                                showLocationStations(intent.getExtras());
                                break;
                            case "com.solrovia.garrabex.radio.category_podcast_Fragment":
                                showCategoryPodcasts(intent.getExtras());
                                break;
                            case "com.solrovia.garrabex.radio.episodes_Fragment":
                                showEpisodes(intent.getExtras());
                                break;
                            case "com.solrovia.garrabex.evbedex.ui.launch_now_playing_loading_intent_action":
                                showNowPlayingLoading();
                                break;
                            case "com.solrovia.garrabex.evbedex.ui.launch_loading_progress_intent_action":
                                showLoadingProgress();
                                break;
                            case "com.solrovia.garrabex.radio.LocationVerification":
                                handleSavedResult(intent.getExtras());
                                break;
                            case "com.solrovia.garrabex.evbedex.ui.launch_station_now_playing_intent_action":
                                showNowPlayingStations();
                                break;
                            case "com.solrovia.garrabex.evbedex.ui.launch_episode_now_playing_intent_action":
                                showNowPlayingPodcast();
                                break;
                            case "com.solrovia.garrabex.evbedex.now_playing_failure":
                                // The int code defaults to 0 when missing. The enum extra is read
                                // here as an exception, and only its enum is passed on, or null if
                                // the extra is absent.
                                int error = intent.getIntExtra("com.solrovia.garrabex.evbedex.error_code", 0);
                                EvbeDexException exception = (EvbeDexException) intent.getSerializableExtra("com.solrovia.garrabex.evbedex.error_code_enum");
                                EvbeDexSession errorEnum = exception != null ? exception.getErrorEnum() : null;
                                onNowPlayingFailure(error, errorEnum);
                                break;
                            case "com.solrovia.garrabex.evbedex.episode_details_intent_action":
                                showEpisodeDetailsDialog(intent.getExtras());
                                break;
                            case "com.solrovia.garrabex.evbedex.podcast_description_intent_action":
                                showPodcastDescriptionDialog(intent.getExtras());
                                break;
                            case "com.solrovia.garrabex.evbedex.show_saved_preset_dialog":
                                showSavedPresetsDialog(intent.getExtras());
                                break;
                            case "com.solrovia.garrabex.evbedex.pop_now_playing":
                                popNowPlayingFragments();
                                break;
                            case "com.solrovia.garrabex.evbedex_load_failure":
                                showErrorToast(intent);
                                break;
                            case "com.solrovia.garrabex.evbedex.navigate_back_to_main_menu":
                                exitToMainMenu();
                                break;
                        }
                    }
                } else {
                    ((EvbeDexDataSets) viewModel).entries.add(intent);
                }
            }
        };
        localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter);

        String[] permissions = new String[]{
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION};

        permissionHelper = new RuntimePermissionsHelper(this, permissions, this, true, "com.solrovia.garrabex.evbedex.EvbeDexActivity");

        // A recreated activity restores the helper and checks permissions again, without starting
        // a new verification. Only a fresh launch goes through requestLocationVerification.
        if (savedInstanceState != null) {
            permissionHelper.restoreState(savedInstanceState);
            permissionHelper.checkPermissions(StringResourceIds.locationPermissionRationale);
        } else {
            requestLocationVerification();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Paired with the registration in onCreate so the local manager does not keep a reference
        // to a destroyed activity.
        localBroadcastManager.unregisterReceiver(broadcastReceiver);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so later getIntent calls, such as in handleLaunchIntent, read its
        // extras and not the launch intent's.
        setIntent(intent);

        // Registers the active zone with the service again, then initializes the manager with the
        // device groups carried by this intent, as onCreate does.
        EvbeDexService.getInstance().registerSource(appController.getActiveZone());

        DeviceGroup primaryDeviceGroup = (DeviceGroup) intent.getSerializableExtra("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_session_primary_device");
        ArrayList<DeviceGroup> deviceGroups = (ArrayList<DeviceGroup>) intent.getSerializableExtra("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_session_device_list");

        new StringBuilder().append("onNewIntent - Remote Takeover - primaryDevice: ").append(primaryDeviceGroup)
                .append(", deviceList: ").append(deviceGroups);

        EvbeDexManager.getInstance().initialize(primaryDeviceGroup, deviceGroups);

    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause so that broadcasts arriving during the pause are queued,
        // not turned into fragment transactions.
        resumed = false;

        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Passes the results to the helper after the superclass has handled them.
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Set only after super.onResume, and before the queued intents are replayed. Because the
        // flag is already true, the receiver dispatches them instead of queuing them again.
        resumed = true;

        ArrayList<Intent> toReceive = ((EvbeDexDataSets) viewModel).entries;
        for (Intent entry : toReceive) {
            // LocalBroadcastManager delivers these on the main thread later. The list can
            // therefore be cleared right after sending, because the queued intents already sit in
            // the manager's pending list.
            localBroadcastManager.sendBroadcast(entry);
        }
        ((EvbeDexDataSets) viewModel).entries.clear();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Saved before the superclass call so the helper state is in the bundle that onCreate
        // later passes to restoreState.
        permissionHelper.saveState(outState);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDataChanged() {
        // Starts a new verification task on each call. Each task shows the loading screen and then
        // sends its own result broadcast.
        startVerificationTask();
    }

    private void showMainMenu() {
        // Shown under MainMenuFragment, the tag at which onBackPressed leaves to the source
        // browser instead of popping.
        replaceFragment(new RadioMainMenuFragment(), "MainMenuFragment");
    }

    private void showLocationStations(Bundle extras) {
        Fragment fragment = new LocationStationsFragment();
        fragment.setArguments(extras);
        replaceFragment(fragment, "LocationStationsFragmentTag");
    }

    private void showNowPlayingPodcast() {
        // Closes any alert dialog and hides the footer, so the now-playing screen is the only
        // playback UI shown.
        dismissAlertDialog();
        replaceFragment(new PodcastNowPlayingFragment(), "NowPlayingPodcastFragmentTag");
        hideNowPlayingFooter();
    }

    private void showNowPlayingLoading() {
        dismissAlertDialog();
        hideNowPlayingFooter();
        // The footer is hidden before the loading screen is pushed. The loading entry is later
        // removed by popFragmentIfTag, popNowPlayingFragments or the back loop.
        replaceFragment(new NowPlayingLoadingFragment(), "NowPlayingLoadingFragmentTag");
    }

    private void showNowPlayingStations() {
        dismissAlertDialog();
        replaceFragment(new StationNowPlayingFragment(), "NowPlayingStationsFragmentTag");
        hideNowPlayingFooter();
    }

    private void showPodcastCategories() {
        replaceFragment(new CategoriesFragment(), "PodcastCategoriesFragmentTag");
    }

    private void showEpisodeDetailsDialog(Bundle extras) {
        // At most one alert dialog uses AlertDialogFragmentTag; a request that arrives while one
        // is showing is dropped. Requests with null extras are dropped too.
        EvbeDexDialogFragment currentFragment = (EvbeDexDialogFragment) fragmentManager.findFragmentByTag("AlertDialogFragmentTag");
        if (currentFragment == null) {
            if (extras != null) {
                EvbeDexDialogFragment dialogFragment = new EvbeDexDialogFragment();
                // Writes the dialog type into the caller's own extras bundle as an enum ordinal,
                // which the dialog reads back from its arguments.
                extras.putInt("com.solrovia.garrabex.evbedex.extra.alert_dialog_type", EvbeDexDialogFragment.DialogType.EPISODE_DETAILS.ordinal());
                dialogFragment.setArguments(extras);
                dialogFragment.show(fragmentManager, "AlertDialogFragmentTag");
            }
        }
    }

    private void showLocationUnsupportedDialog() {
        EvbeDexDialogFragment currentFragment = (EvbeDexDialogFragment) fragmentManager.findFragmentByTag("AlertDialogFragmentTag");
        // Does not depend on caller extras; it builds a new bundle holding only the
        // LOCATION_UNSUPPORTED type.
        if (currentFragment == null) {
            EvbeDexDialogFragment dialogFragment = new EvbeDexDialogFragment();
            Bundle extras = new Bundle();
            extras.putInt("com.solrovia.garrabex.evbedex.extra.alert_dialog_type", EvbeDexDialogFragment.DialogType.LOCATION_UNSUPPORTED.ordinal());
            dialogFragment.setArguments(extras);
            dialogFragment.show(fragmentManager, "AlertDialogFragmentTag");
        }
    }

    private void showPodcastDescriptionDialog(Bundle extras) {
        EvbeDexDialogFragment currentFragment = (EvbeDexDialogFragment) fragmentManager.findFragmentByTag("AlertDialogFragmentTag");
        if (currentFragment == null) {
            if (extras != null) {
                EvbeDexDialogFragment dialogFragment = new EvbeDexDialogFragment();
                extras.putInt("com.solrovia.garrabex.evbedex.extra.alert_dialog_type", EvbeDexDialogFragment.DialogType.PODCAST_DESCRIPTION.ordinal());
                dialogFragment.setArguments(extras);
                dialogFragment.show(fragmentManager, "AlertDialogFragmentTag");
            }
        }
    }

    private void showSavedPresetsDialog(Bundle extras) {
        // Unlike the alert dialogs, this one has no check for an existing instance and uses its
        // own tag, so two requests show two dialogs.
        AlbumArtDialogFragment showSavedPresetDialogFragment = new AlbumArtDialogFragment();
        showSavedPresetDialogFragment.setArguments(extras);
        showSavedPresetDialogFragment.show(fragmentManager, "EvbeDex.SavedPresetsAlertDialogFragmentTag");
    }

    private void exitToMainMenu() {
        // Clears the back stack before navigating away, so no screens are left on it when the
        // activity finishes.
        clearBackStack();
        goToMainMenu();
        finish();
    }

    private void requestLocationVerification() {
        // Stops here when the permissions are not yet granted. Verification then starts only from
        // a later call, such as onDataChanged.
        if (!permissionHelper.checkPermissions(StringResourceIds.locationPermissionRationale)) {
            return;
        }

        startVerificationTask();
    }

    private void clearBackStack() {
        if (fragmentManager.getBackStackEntryCount() > 0) {
            // A null name with POP_BACK_STACK_INCLUSIVE pops every entry, including the bottom
            // one.
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    private void dismissAlertDialog() {
        EvbeDexDialogFragment currentFragment = (EvbeDexDialogFragment) fragmentManager.findFragmentByTag("AlertDialogFragmentTag");
        if (currentFragment != null) {
            currentFragment.dismiss();
        }
    }

    /**
     * Returns the name of the top back-stack entry, which replaceFragment sets to the fragment
     * tag. When the stack is empty it returns an empty string.
     */
    private String currentFragmentTag() {
        int count = fragmentManager.getBackStackEntryCount();
        if (count > 0) {
            FragmentManager.BackStackEntry backStackEntry = fragmentManager.getBackStackEntryAt(count - 1);
            return backStackEntry.getName();
        } else {
            return "";
        }
    }

    private void restoreNowPlaying() {
        int count = fragmentManager.getBackStackEntryCount();
        if (count > 0) {
            FragmentManager.BackStackEntry backStackEntry = fragmentManager.getBackStackEntryAt(count - 1);
            String currentTag = backStackEntry.getName();
            Fragment currentFragment = fragmentManager.findFragmentByTag(currentTag);

            // Only station and podcast sources push a screen, and only when the matching
            // now-playing fragment is not already on top. With an empty back stack nothing is
            // restored.
            MediaSource mediaSource = PlayerFacade.getInstance().getSource(appController.getActiveZone());

            switch (mediaSource) {
                case EVBEDEX_STATION:
                    if (!(currentFragment instanceof StationNowPlayingFragment)) {
                        showNowPlayingStations();
                    }
                    break;
                case EVBEDEX_PODCAST:
                    if (!(currentFragment instanceof PodcastNowPlayingFragment)) {
                        showNowPlayingPodcast();
                    }
                    break;
            }
        }
    }

    private void showErrorToast(Intent intent) {
        String error = getString(StringResourceIds.loadFailureMessage);

        if (intent != null) {
            // The message comes from the first match, in this order: a non-empty Error title; then
            // the session enum's name; then the default load-failure text. Example:
            // LIBCURLE_OPERATION_TIMEDOUT is one of the four excluded values, so the default text
            // is shown instead of the enum name.
            if (intent.hasExtra("com.solrovia.garrabex.evbedex.error_code") && intent.getSerializableExtra("com.solrovia.garrabex.evbedex.error_code") != null) {
                com.solrovia.garrabex.sdk.evbedex.models.Error errorObject = (com.solrovia.garrabex.sdk.evbedex.models.Error) intent.getSerializableExtra("com.solrovia.garrabex.evbedex.error_code");
                if (StringUtils.isNotEmpty(errorObject.getTitle())) {
                    error = errorObject.getTitle();
                }
            } else if (intent.hasExtra("com.solrovia.garrabex.evbedex.error_code_enum") && intent.getSerializableExtra("com.solrovia.garrabex.evbedex.error_code_enum") != null) {
                EvbeDexSession session = (EvbeDexSession) intent.getSerializableExtra("com.solrovia.garrabex.evbedex.error_code_enum");
                if (session != EvbeDexSession.LIBCURLE_OPERATION_TIMEDOUT && session != EvbeDexSession.LIBCURLE_COULDNT_RESOLVE_HOST &&
                        session != EvbeDexSession.GARRABEX_RADIO_DOT_COM_UNKNOWN_ERROR && session != EvbeDexSession.GARRABEX_RADIO_DOT_COM_INVALID_PARAMS) {
                    error = session.name();
                }
            }
        }

        Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
    }

    private void startVerificationTask() {
        // A new task is created each time, because an AsyncTask can execute only once.
        LocationVerificationTask locationVerificationTask = new LocationVerificationTask(localBroadcastManager);
        locationVerificationTask.execute();
    }

    private void handleSavedResult(Bundle resultData) {
        // Pops the loading-progress entry pushed by the task's onPreExecute2 before acting on the
        // result. Success replaces it with the main menu; any other session value shows the
        // unsupported-location dialog over the remaining stack.
        fragmentManager.popBackStack();

        if (resultData != null && resultData.getSerializable("com.solrovia.garrabex.evbedex.error_code_enum") instanceof EvbeDexSession) {
            EvbeDexSession evbeDexSession = (EvbeDexSession) resultData.getSerializable("com.solrovia.garrabex.evbedex.error_code_enum");
            if (evbeDexSession == EvbeDexSession.GARRABEX_RADIO_DOT_COM_SUCCESS) {
                showMainMenu();
            } else {
                // Uh oh! Unsupported Location.
                showLocationUnsupportedDialog();

            }
        }
    }

    private void popFragmentIfTag(String tag) {
        // Has no effect while paused, and pops only when the top entry's name equals the given
        // tag. Afterwards a top fragment that implements BackStackListener is told that the stack
        // changed.
        if (resumed) {
            int count = fragmentManager.getBackStackEntryCount();
            if (count >= 1) {
                FragmentManager.BackStackEntry topBackStackEntry = fragmentManager.getBackStackEntryAt(count - 1);
                String topTag = topBackStackEntry.getName();
                if (topTag.equals(tag)) {
                    fragmentManager.popBackStack();
                    if (fragmentManager.getBackStackEntryCount() >= 1) {
                        String currentTag = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName();
                        Fragment currentFragment = fragmentManager.findFragmentByTag(currentTag);
                        if (currentFragment instanceof BackStackListener) {
                            ((BackStackListener) currentFragment).onBackStackChanged();
                        }
                    }
                }
            }
        }
    }

    private void popNowPlayingFragments() {
        // Pops a station or podcast now-playing entry when it is on top, and a loading entry when
        // it is found on top. Other entries stay in place, so browsing screens below are not
        // touched.
        int count = fragmentManager.getBackStackEntryCount();
        if (count > 0) {
            FragmentManager.BackStackEntry topBackStackEntry = fragmentManager.getBackStackEntryAt(count - 1);
            String topTag = topBackStackEntry.getName();
            if (topTag.equals("NowPlayingStationsFragmentTag") || topTag.equals("NowPlayingPodcastFragmentTag")) {
                fragmentManager.popBackStack();
            }
            int countAfterPop = fragmentManager.getBackStackEntryCount();
            if (countAfterPop > 0) {
                topBackStackEntry = fragmentManager.getBackStackEntryAt(countAfterPop - 1);
                topTag = topBackStackEntry.getName();
                if (topTag.equals("NowPlayingLoadingFragmentTag")) {
                    fragmentManager.popBackStack();
                }
            }
            countAfterPop = fragmentManager.getBackStackEntryCount();
            if (countAfterPop > 0) {
                topBackStackEntry = fragmentManager.getBackStackEntryAt(countAfterPop - 1);
                topTag = topBackStackEntry.getName();
                fragmentManager.findFragmentByTag(topTag);
            }
        }
    }

    private void showAllStations() {
        // Like every other show helper, this goes through replaceFragment, so the screen is added
        // to the back stack and a back press removes it.
        replaceFragment(new AllStationsFragment(), "AllStationsFragmentTag");
    }

    private void showCategoryPodcasts(Bundle extras) {
        Fragment fragment = new CategoryPodcastFragment();
        fragment.setArguments(extras);
        // Category podcasts are stored under LocationStationsFragmentTag, so back handling treats
        // them like any other browsing screen.
        replaceFragment(fragment, "LocationStationsFragmentTag");
    }

    private void showEpisodes(Bundle extras) {
        Fragment fragment = new EpisodesFragment();
        fragment.setArguments(extras);
        replaceFragment(fragment, "LocationStationsFragmentTag");
    }

    private void replaceFragment(Fragment newFragment, String newTag) {
        // Reads the current top before the new transaction is committed, so the action bar cleanup
        // applies to the fragment being replaced.
        String currentTag = currentFragmentTag();

        Fragment currentFragment = fragmentManager.findFragmentByTag(currentTag);

        if (currentFragment instanceof DismissibleToggle && (((DismissibleToggle) currentFragment).isToggled())) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                View actionBarCustomView = actionBar.getCustomView();
                // Clear SearchView focus
                if (actionBarCustomView instanceof SearchView) {
                    actionBarCustomView.clearFocus();
                }

                actionBar.setDisplayShowCustomEnabled(false);
            }
        }

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        ActivityTransitions.setFragmentTransition(fragmentTransaction, ActivityTransitions.TransitionType.SLIDE_RIGHT, ActivityTransitions.TransitionType.SLIDE_LEFT);

        // Uses the same string as the fragment tag and the back-stack name; currentFragmentTag and
        // the back handling rely on these two being equal.
        fragmentTransaction.replace(ViewIds.fragmentContainer, newFragment, newTag);
        fragmentTransaction.addToBackStack(newTag);
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        // commit is asynchronous, so the new entry becomes visible in the back stack only after
        // the main thread runs the transaction.
        fragmentTransaction.commit();
    }

    private void showGenreStations(Bundle extras) {
        Fragment fragment = new GenreStationsFragment();
        fragment.setArguments(extras);
        replaceFragment(fragment, "GenreStationsFragmentTag");
    }

    private void showGenres() {
        replaceFragment(new GenresFragment(), "GenresFragmentTag");
    }

    private void showLoadingProgress() {
        // Pushed under LoadingProgressFragmentTag when location verification starts;
        // handleSavedResult pops it when the result arrives.
        replaceFragment(new VolumeFragment(), "LoadingProgressFragmentTag");
    }

    private void showLocalPodcasts() {
        replaceFragment(new LocalPodcastFragment(), "LocalPodcstFragmentTag");
    }

    private void showLocalStations() {
        replaceFragment(new LocalStationsFragment(), "LocalStationsFragmentTag");
    }

    private void showGenresPage() {
        // Uses GenresFragmentTag, the same tag as showGenres, so back handling treats both screens
        // the same way.
        replaceFragment(new LocationsFragment(), "GenresFragmentTag");
    }

    public void onNowPlayingFailure(int error, EvbeDexSession errorEnum) {
        // Pop the loading fragment if it is on top of the back stack
        popFragmentIfTag("NowPlayingLoadingFragmentTag");

        String currentTag = currentFragmentTag();
        String friendlyMessage = null;

        // An enum error always gets the general failure text. Without one, the int code is used as
        // a string resource unless it is -1, the value errorToStringResource returns when no
        // message applies.
        if (errorEnum != null) {
            friendlyMessage = getResources().getString(StringResourceIds.nowPlayingFailureMessage);
        } else if (error != -1) {
            friendlyMessage = getString(error);
        }

        if (friendlyMessage != null) {
            Toast.makeText(EvbeDexActivity.this, friendlyMessage, Toast.LENGTH_SHORT).show();
        }

        // The footer is restored only when the active zone still plays a station or podcast from
        // this service and no now-playing or loading screen is on top.
        if (PlayerFacade.getInstance().getSource(appController.getActiveZone()) == MediaSource.EVBEDEX_STATION || PlayerFacade.getInstance().getSource(appController.getActiveZone()) == MediaSource.EVBEDEX_PODCAST) {
            if (currentTag != null) {
                if (!currentTag.equals("NowPlayingLoadingFragmentTag")) {
                    if (!currentTag.equals("NowPlayingPodcastFragmentTag") && !currentTag.equals("NowPlayingStationsFragmentTag")) {
                        showNowPlayingFooter();
                    }
                }
            }
        }
    }

}
