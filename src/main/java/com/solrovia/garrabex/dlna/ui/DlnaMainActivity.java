/*
 * Hosts the DLNA media-server browsing and playback screens in one activity, swapping fragments in
 * a single container in response to local broadcasts. On creation it initializes the DLNA manager,
 * hands the remote-takeover devices to DLNASingleton, restores or searches for the last media
 * server on a fresh launch, and registers one receiver for all of its actions. The receiver maps
 * each action, and for the "success" actions an integer status that is a ServerEvent ordinal, to a
 * show or pop method. Intents that arrive while the activity is paused are queued in the view
 * model and re-broadcast on resume. Every pushed fragment uses one string as both its tag and its
 * back-stack name, so the top back-stack name both identifies the visible screen and finds it by
 * tag.
 */
package com.solrovia.garrabex.dlna.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.dlna.nowplaying.DlnaNowPlayingFragment;
import app.dlna.nowplaying.DlnaNowPlayingLoadingFragment;
import app.dlna.nowplaying.DlnaNowPlayingQueueFragment;
import app.preset.ui2.AlbumArtDialogFragment;
import app.ui.DismissibleToggle;
import app.ui.Toggleable;

import browse.BrowseContent;

import com.solrovia.garrabex.ActivityTransitions;
import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.AttrIds2;
import com.solrovia.garrabex.GarraBexAppCompatActivityWithMasterVolume;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.dlna.BrowseResultCode;
import com.solrovia.garrabex.sdk.dlna.DlnaErrorType;
import com.solrovia.garrabex.sdk.dlna.DlnaEvent;
import com.solrovia.garrabex.sdk.dlna.DlnaException;
import com.solrovia.garrabex.sdk.dlna.DlnaManager;
import com.solrovia.garrabex.sdk.dlna.MediaServer;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlaybackError;

import java.util.ArrayList;

import tasks.InfoTask;

/**
 * Specific class(DLNA) which extends {@link GarraBexAppCompatActivityWithMasterVolume} and
 * Interface class for DLNA operations.
 *
 */

public class DlnaMainActivity extends GarraBexAppCompatActivityWithMasterVolume {

    /**
     * Shared DLNA manager from getInstance(); it holds the selected server, the streaming server
     * and the media-server state that the receiver and the show methods consult.
     */
    private DlnaManager mediaManager;

    private FragmentManager fragmentManager;

    /**
     * Application-wide session; its active zone is the zone every player and manager call here
     * targets.
     */
    private ApplicationSingleton playerSession;

    /**
     * UDN of the server stored under "lastKnownMediaServer", read once in onCreate and compared
     * case-insensitively in restoreMediaServer.
     */
    private String lastKnownServerUdn;

    /**
     * False from onPause until onResume sets it again; while false the receiver queues intents
     * instead of changing fragments.
     */
    private boolean resumed;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Registered at the end of onCreate and unregistered in onDestroy, so it keeps receiving while
     * paused, which is why it checks resumed.
     */
    private BroadcastReceiver actionReceiver;

    /**
     * Prefix for the actions this activity filters and sends; one action in the filter,
     * "pop_now_playing_queue_now_playing_fragment", is registered without it, so its senders must
     * use that bare string.
     */
    private final String packageName = "com.solrovia.garrabex";

    private final String logTag = "DlnaMainActivity - ";

    /**
     * Status codes travel as ordinals in the int extra "put_extra_data", so the order of these
     * constants is part of the contract with the senders. Reordering them changes what each
     * integer means. The default of 0 used when the extra is missing equals NOSERVERSFOUND's
     * ordinal.
     */
    public enum ServerEvent {
        NOSERVERSFOUND,
        FOUNDSERVERS,
        FOUNDSINGLESERVER,
        FOUNDSAVEDSERVER,
        CONNECTEDTOSERVER,
        CONNECTIONLOST,
        CONNECTIONCANCELLED,
        ONSEARCH,
        ONSELECTANOTHERSERVER,
        ONSEARCHFORMEDIASERVER,
        ONWIFISETTINGS,
        SERVERSELECTED
    }

    /**
     * Besides the superclass work, sends the pop-now-playing action to this activity's own
     * receiver. With no error_code extra the receiver reads 0, shows no toast and just pops the
     * now-playing screens. If the activity is paused, the pop waits in the queue until onResume.
     */
    @Override
    protected void closeNowPlayingUIIfNeeded() {
        super.closeNowPlayingUIIfNeeded();
        if (localBroadcastManager != null) {
            Intent intent = new Intent();
            intent.setAction(packageName + ".dlna.pop_now_playing_fragment");
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    @Override
    protected Class getViewModelClass() {
        return BrowseContent.class;
    }

    @Override
    protected ApplicationSingleton.MusicServiceType getActiveService() {
        return ApplicationSingleton.MusicServiceType.DLNA;
    }

    @Override
    protected String getServiceRootKey() {
        return ApplicationSingleton.getInstance().getActivityClassName(ApplicationSingleton.MusicServiceType.DLNA);
    }

    /**
     * Reports playback as blocked whenever the manager still has a streaming server, whatever its
     * state.
     */
    @Override
    protected boolean isPlaybackBlocked() {
        return mediaManager.getStreamingServer() != null;
    }

    @Override
    protected boolean isOptionsEnabled() {
        return true;
    }

    @Override
    protected void onVolumeOnlyPlay() {
        new InfoTask(getApplicationContext(), playerSession.getActiveZone()).execute();
    }

    /**
     * The order matters: the view model is cast and its queue reset before the receiver can add to
     * it, the manager is initialized before restoreMediaServer queries it, and fragmentManager is
     * set before any show method uses it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(com.solrovia.garrabex.ResourceIdsSetOne.dlna_main_activity);

        setupToolbar();

        mediaManager = DlnaManager.getInstance();

        playerSession = ApplicationSingleton.getInstance();

        BrowseContent browseContent = (BrowseContent) viewModel;
        // Each creation starts with an empty pending-intent queue, so intents queued before a
        // recreation are dropped.
        browseContent.results = new ArrayList<>();

        //Setup DLNA Music SDK
        try {
            // Cleanup is requested before initialize; an exception from either call ends creation
            // with a RuntimeException carrying only the message.
            DLNASingleton.getInstance().requestCleanup();
            mediaManager.initialize(getApplicationContext());
        } catch (Exception e) {
            throw new RuntimeException("Failed to setUp DLNA Music SDK");
        }

        //Get the last server that the user was connected to.
        lastKnownServerUdn = PreferenceManager.getDefaultSharedPreferences(
                getApplicationContext()).getString("lastKnownMediaServer", "");

        //Resolve the action bar icon attribute of this service's theme.
        TypedValue tv = new TypedValue();
        // With resolveRefs true, a theme attribute that points to a drawable yields that
        // drawable's id in tv.resourceId, which becomes the action-bar icon.
        getTheme().resolveAttribute(AttrIds2.actionBarIconAttr, tv, true);
        int resourceId = tv.resourceId;

        //Configure the action bar.
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setIcon(resourceId);

        //Setup fragmentManager.
        fragmentManager = getSupportFragmentManager();

        //Check if this is a Remote Takeover via Device Multi-Selection.
        Intent intent = getIntent();
        // getSerializableExtra returns null for a missing extra, so on a normal launch both the
        // primary device and the list can be null and are passed on that way.
        DeviceGroup primaryTarget = (DeviceGroup) intent.getSerializableExtra(
                "com.solrovia.garrabex.speaker.extra.launch_music_service_activity_session_primary_device");
        ArrayList<DeviceGroup> deviceList = (ArrayList<DeviceGroup>) intent.getSerializableExtra(
                "com.solrovia.garrabex.speaker.extra.launch_music_service_activity_session_device_list");
        new StringBuilder().append("onCreate - Remote Takeover - primaryDevice: ").append(primaryTarget)
                .append(", deviceList: ").append(deviceList);
        // setController runs on every creation, whereas the server restore below runs only when
        // savedInstanceState is null. On recreation the FragmentManager restores the saved back
        // stack itself, so restoring again would push duplicate screens.
        DLNASingleton.getInstance().setController(primaryTarget, deviceList);

        //Restore last known media server connection only first launch.
        if (savedInstanceState == null) {
            //Check for last media server.
            restoreMediaServer();
        }

        //Add filters for intent action.
        IntentFilter actionReceiverFilter = new IntentFilter();
        // Every action the receiver compares against must be listed here, or LocalBroadcastManager
        // never delivers it.
        actionReceiverFilter.addAction(packageName+".dlna.now_playing_loading_fragment");
        actionReceiverFilter.addAction(packageName+".dlna.now_playing_fragment");
        actionReceiverFilter.addAction(packageName+".dlna.track.content_fragment");
        actionReceiverFilter.addAction(packageName+".dlna.no_connection_to_media_server_fragment");
        actionReceiverFilter.addAction(packageName+".dlna.server_selection_fragment");
        actionReceiverFilter.addAction(packageName+".dlna.content_fragment");
        actionReceiverFilter.addAction(packageName+".dlna.now_playing_failure");
        actionReceiverFilter.addAction(packageName+".dlna.pop_now_playing_fragment");
        actionReceiverFilter.addAction("pop_now_playing_queue_now_playing_fragment");
        actionReceiverFilter.addAction(packageName+".dlna.pop_now_playing_queue_fragment");
        actionReceiverFilter.addAction(packageName+".dlna.pop_now_playing_queue_transit_to_now_playing_fragment");
        actionReceiverFilter.addAction(packageName+".dlna.search_for_server_success");
        actionReceiverFilter.addAction(packageName+".dlna.connection_to_server_success");
        actionReceiverFilter.addAction(packageName+".dlna.no_connection_to_media_server_success");
        actionReceiverFilter.addAction(packageName+".dlna.no_media_server_found_success");
        actionReceiverFilter.addAction(packageName+".dlna.server_selection_success");
        actionReceiverFilter.addAction(packageName+".dlna.now_playing_queue_fragment");
        actionReceiverFilter.addAction(packageName+".dlna.server_unavailable");
        actionReceiverFilter.addAction(packageName+".dlna.track_url_expired");
        actionReceiverFilter.addAction(packageName+".dlna.show_saved_preset_dialog");
        actionReceiverFilter.addAction(packageName+".dlna.force_show_now_playing");

        localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        //Setup broadcastReceiver.
        actionReceiver = new BroadcastReceiver () {

            // Two if-chains run in sequence on the same action. No action string appears in both,
            // so at most one handler runs per intent. A return inside the first chain only ends
            // this call early.
            @Override
            public void onReceive(Context context, Intent intent) {
                // If this activity is paused then we add the incoming intent to an array
                // and we handle this intent when the activity is resumed.
                if(!resumed){
                    ((BrowseContent) viewModel).results.add(intent);
                    // The queued intent is re-sent by onResume through localBroadcastManager, so
                    // it comes back here once resumed is true and is handled then in arrival
                    // order.
                    return;
                }

                // Actions are matched with equals, except content_fragment, which uses
                // equalsIgnoreCase.
                String action = intent.getAction();

                // Opens a folder or album from the browse list; the four extras are copied
                // unchanged into the new ContentFragment's arguments.
                if (action.equals(packageName+".dlna.track.content_fragment")) {
                    String contentId = intent.getStringExtra("com.solrovia.garrabex.dlna.extras.content_id");
                    String contentName = intent.getStringExtra("com.solrovia.garrabex.dlna.extras.content_name");
                    String contentThumbnail = intent.getStringExtra("com.solrovia.garrabex.dlna.extras.content_thumbnail");
                    boolean isAlbum = intent.getBooleanExtra("com.solrovia.garrabex.dlna.extras.is_album", false);

                    //Pushes content fragment details on to backstack.
                    showContentFragment(contentId, contentName, contentThumbnail, isAlbum);
                } else if (action.equals(packageName+".dlna.no_connection_to_media_server_fragment")) {
                    //Clear the backstack.
                    clearBackStack();

                    //Pushes no connection to media server fragment on to backstack.
                    showNoConnectionToMediaServer();
                } else if (action.equals(packageName+".dlna.search_for_server_success")) {
                    //Clear the backstack.
                    clearBackStack();

                    // Result of a server search. Example: a sender that puts FOUNDSAVEDSERVER
                    // sends 3, which opens the root "0" of the selected server. A missing extra
                    // reads as 0, matches none of the three codes and falls through to
                    // NoMediaServerFound.
                    int statusCode = intent.getIntExtra("com.solrovia.garrabex.dlna.extras.put_extra_data", 0);
                    // getSelectedServer is checked for null before its name is read, so a cleared
                    // selection yields a content screen titled with null instead of an exception.
                    if (statusCode == ServerEvent.FOUNDSAVEDSERVER.ordinal()) {
                        showContentFragment("0",
                                mediaManager.getSelectedServer() != null ?
                                        mediaManager.getSelectedServer().getDeviceName() :
                                        null, null, false);
                    } else if(statusCode == ServerEvent.FOUNDSERVERS.ordinal()) {
                        // false is handed to the selection screen as its switch-server extra.
                        showServerSelection(false);
                    } else if(statusCode == ServerEvent.FOUNDSINGLESERVER.ordinal()) {
                        // A single server found leads to the connecting screen rather than
                        // straight to content.
                        showConnectionToServer();
                    } else {
                        showNoMediaServerFound();
                    }
                } else if(action.equals(packageName+".dlna.connection_to_server_success")) {
                    //Clear the backstack.
                    clearBackStack();

                    // The back stack was already cleared above, so a status that matches none of
                    // the three codes below leaves no screen pushed.
                    int statusCode = intent.getIntExtra("com.solrovia.garrabex.dlna.extras.put_extra_data", 0);

                    new StringBuilder()
                            .append("DLNA received LAUNCH_CONNECTING_TO_SERVER_SUCCESS_INTENT_ACTION action with status :  ")
                            .append(statusCode);

                    // CONNECTEDTOSERVER (ordinal 4) opens the server root, CONNECTIONLOST (5) the
                    // no-connection screen, and CONNECTIONCANCELLED (6) picks a screen by how many
                    // servers are known.
                    if (statusCode == ServerEvent.CONNECTEDTOSERVER.ordinal()) {
                        showContentFragment("0",
                                mediaManager.getSelectedServer() != null ?
                                        mediaManager.getSelectedServer().getDeviceName() :
                                        null, null, false);
                    } else if (statusCode == ServerEvent.CONNECTIONLOST.ordinal()) {
                        showNoConnectionToMediaServer();
                    } else if (statusCode == ServerEvent.CONNECTIONCANCELLED.ordinal()) {
                        //Based on how many servers are available, we show the right view.
                        ArrayList<MediaServer> mediaServers =
                                DlnaManager.getInstance().getMediaServerList(false);
                        // Example: two servers lead to server selection, one server to
                        // goToMainMenu, and a null or empty list also reaches goToMainMenu below.
                        if (mediaServers!=null) {
                            if (mediaServers.size() == 1) {
                                goToMainMenu();
                                return;
                            } else if (mediaServers.size() > 1) {
                                showServerSelection(false);
                                return;
                            }
                        }
                        goToMainMenu();
                    }
                } else if(action.equals(packageName+".dlna.no_connection_to_media_server_success")) {
                    //Clear the backstack.
                    clearBackStack();

                    // Handles the choice made on the no-connection screen; the stack is already
                    // cleared, so any other code leaves it empty.
                    int statusCode = intent.getIntExtra("com.solrovia.garrabex.dlna.extras.put_extra_data", 0);

                    // The manager is re-initialized before either choice runs, so the search or
                    // selection that follows starts from a fresh setup.
                    mediaManager.initialize(getApplicationContext());

                    if (statusCode == ServerEvent.ONSEARCH.ordinal()) {
                        showSearchForServer();
                    } else if(statusCode == ServerEvent.ONSELECTANOTHERSERVER.ordinal()) {
                        showServerSelection(false);
                    }
                } else if(action.equals(packageName+".dlna.no_media_server_found_success")) {

                    int statusCode = intent.getIntExtra("com.solrovia.garrabex.dlna.extras.put_extra_data", 0);

                    // Only the search choice clears the back stack; opening Wi-Fi settings leaves
                    // the current screens in place for when the user returns.
                    if (statusCode == ServerEvent.ONSEARCHFORMEDIASERVER.ordinal()) {
                        //Clear the backstack.
                        clearBackStack();

                        showSearchForServer();
                    } else if (statusCode == ServerEvent.ONWIFISETTINGS.ordinal()) {
                        // Opens the system Wi-Fi settings with request code 0.
                        Intent wifiSettingsIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                        startActivityForResult(wifiSettingsIntent, 0);
                    }
                } else if(action.equals(packageName+".dlna.server_selection_success")) {
                    //Clear the backstack.
                    clearBackStack();

                    // Result from the server selection screen; the stack is cleared first, so
                    // codes other than these two leave nothing pushed.
                    int statusCode = intent.getIntExtra("com.solrovia.garrabex.dlna.extras.put_extra_data", 0);

                    if (statusCode == ServerEvent.NOSERVERSFOUND.ordinal()) {
                        showNoMediaServerFound();
                    } else if(statusCode == ServerEvent.SERVERSELECTED.ordinal()) {
                        showContentFragment("0",
                                mediaManager.getSelectedServer() != null ?
                                        mediaManager.getSelectedServer().getDeviceName() :
                                        null, null, false);
                    }
                }

                // Pushes the selection screen, passing along the switch_server flag carried by the
                // intent (false if absent).
                if (action.equals(packageName+".dlna.server_selection_fragment")) {
                    boolean switchServer = intent.getBooleanExtra("com.solrovia.garrabex.dlna.extras.switch_server", false);
                    showServerSelection(switchServer);
                }else if (action.equals(packageName+".dlna.server_unavailable")) {
                    //No action needed.
                } else if(action.equals(packageName+".dlna.track_url_expired")) {
                    //No action needed.
                } else if(action.equals(packageName+".dlna.now_playing_loading_fragment")) {
                    showNowPlayingLoading();
                } else if(action.equals(packageName+".dlna.now_playing_fragment")) {
                    showNowPlaying();
                } else if(action.equals(packageName+".dlna.now_playing_queue_fragment")) {
                    showNowPlayingQueue();
                } else if (action.equalsIgnoreCase(packageName + ".dlna.content_fragment")) {
                    // Only a ContentFragment on top is popped; if another screen is on top,
                    // nothing is popped and no toast appears.
                    if (popFragmentNamed("ContentFragment")) {
                        int resId = -1;
                        // Only NO_AUDIO_FOUND has a message; any other result code, or none, pops
                        // silently because resId stays -1.
                        BrowseResultCode browseError = (BrowseResultCode) intent.getSerializableExtra("com.solrovia.garrabex.dlna.extras.error_code");
                        if (browseError == BrowseResultCode.NO_AUDIO_FOUND) {
                            resId = StringResourceIds.no_audio_found;
                        }

                        if (resId != -1 && !isFinishing()) {
                            Toast.makeText(getApplicationContext(), resId, Toast.LENGTH_SHORT).show();
                        }
                    }
                } else if(action.equals(packageName+".dlna.now_playing_failure")) {
                    // errorCode defaults to 0 when missing; the exception extra, if present,
                    // supplies the SDK error type that showPlaybackError checks first.
                    int errorCode = intent.getIntExtra("com.solrovia.garrabex.dlna.extras.error_code", 0);
                    DlnaException playbackError = (DlnaException)intent.getSerializableExtra("com.solrovia.garrabex.dlna.extras.error_code_enum");
                    boolean clearQueueOnFailure = intent.getBooleanExtra("com.solrovia.garrabex.dlna.extras.clear_queue_on_failure_boolean", false);
                    // A missing exception extra gives a null type, so showPlaybackError falls back
                    // to errorCode.
                    DlnaErrorType errorCodeEnum = playbackError != null ? playbackError.getErrorEnum() : null;
                    showPlaybackError(errorCode, errorCodeEnum, clearQueueOnFailure);
                } else if (action.equals(packageName+".dlna.pop_now_playing_fragment")) {
                    int errorCode = intent.getIntExtra("com.solrovia.garrabex.dlna.extras.error_code", 0);
                    // errorCode is used as a string resource id and is shown only when positive,
                    // so the default 0 gives no toast.
                    if (!isFinishing() && errorCode > 0) {
                        Toast.makeText(getApplicationContext(), errorCode, Toast.LENGTH_SHORT).show();
                    }
                    popNowPlayingFragments();
                } else if (action.equals("pop_now_playing_queue_now_playing_fragment")) {
                    // Pops the play queue and then the now-playing screen.
                    popNowPlayingQueue();
                }else if (action.equals(packageName+".dlna.pop_now_playing_queue_fragment")) {
                    int errorCode = intent.getIntExtra("com.solrovia.garrabex.dlna.extras.error_code", 0);
                    if (!isFinishing() && errorCode > 0) {
                        Toast.makeText(getApplicationContext(), errorCode, Toast.LENGTH_SHORT).show();
                    }
                    popNowPlayingQueueFragment();
                } else if (action.equals(packageName+".dlna.pop_now_playing_queue_transit_to_now_playing_fragment")) {
                    // Returns to an existing now-playing screen when one is in the back stack;
                    // otherwise a new one is pushed.
                    boolean nowPlayingPopped = popToNowPlaying();
                    if (!nowPlayingPopped) {
                        showNowPlaying();
                    }
                } else if(action.equals(packageName+".dlna.show_saved_preset_dialog")) {
                    // The five extras are passed unchanged to the save-preset dialog under the
                    // same keys.
                    MediaSource audioContentSource = (MediaSource)intent.getSerializableExtra("audio_content_source_enum");
                    String albumArtUrl = intent.getStringExtra("album_art_url_string");
                    int serviceIconRes = intent.getIntExtra("service_icon_drawable_res", 0);
                    String titleText = intent.getStringExtra("title_text_string");
                    String subText = intent.getStringExtra("sub_text_string");
                    showSavePresetDialog(audioContentSource, albumArtUrl, serviceIconRes, titleText, subText);
                } else if(action.equals(packageName+".dlna.force_show_now_playing")) {
                    // Shows the now-playing footer without pushing any fragment.
                    showNowPlayingFooter();
                }
            }

        };

        //Register broadcastReceiver.
        localBroadcastManager.registerReceiver(actionReceiver, actionReceiverFilter);
    }

    /**
     * Clears all backstack entries.
     */
    private void clearBackStack() {
        //Clear backstack
        int backStackEntryCount = fragmentManager.getBackStackEntryCount();
        // The count is read once and one pop is queued per entry. popBackStack is asynchronous, so
        // the queued pops run after this method returns, before or together with the transaction
        // the caller commits next.
        for (int i = 0; i < backStackEntryCount; i++) {
            fragmentManager.popBackStack();
        }
    }

    /**
     * Returns the current fragment that is being displayed.
     *
     * @return current visible fragment, else blank
     */
    private String getCurrentFragmentName() {
        // Back-stack names match fragment tags because showFragment uses the same string for both,
        // so this name also finds the visible fragment with findFragmentByTag. An empty stack
        // gives the empty name.
        int backStackEntryCount = fragmentManager.getBackStackEntryCount();
        if (backStackEntryCount > 0) {
            return (fragmentManager.getBackStackEntryAt(backStackEntryCount - 1)).getName();
        } else {
            return "";
        }
    }

    /**
     * Shows Now Playing unless DLNA media is the source and Now Playing is already on top.
     */
    private void showNowPlayingIfLaunchedExternally() {
        String fragmentName = getCurrentFragmentName();

        MediaSource mediaSource = player.getMediaSource(playerSession.getActiveZone());
            // Example: a non-DLNA source always pushes Now Playing, and a DLNA source pushes it
            // only when another screen is on top.
            if (mediaSource != MediaSource.DLNA_MEDIA ||
                !fragmentName.equals("NowPlayingFragment")) {
            showNowPlaying();
        }
    }

    /**
     * Restores the last known media server or shows the screen that matches the last status.
     */
    private void restoreMediaServer() {
        //In case, if the last status is of `MEDIA_SERVER_LOST`, then we go
        // directly to 'No Connection to Media Server' fragment.
        if (mediaManager.getMediaServerState() == DlnaEvent.MEDIA_SERVER_LOST) {
            showNoConnectionToMediaServer();
            return;
        }

        //In case, if the last status is of `WIFI_NETWORK_CHANGED`, then we go
        // directly to 'server selection' fragment.
        if (mediaManager.getMediaServerState() == DlnaEvent.WIFI_NETWORK_CHANGED) {
            showServerSelection(false);
            return;
        }

        //Connect to the last Media Server if no DLNA track is playing
        ArrayList <MediaServer> mediaServers =
                mediaManager.getMediaServerList(true);
        // The server list is only scanned when the active zone is not playing, or is playing from
        // a source other than DLNA, so a running DLNA track is not interrupted by a reconnect.
        if (mediaServers != null && mediaServers.size() > 0) {
            if (!player.isPlaying(playerSession.getActiveZone()) ||
                    player.getMediaSource(playerSession.getActiveZone()) != MediaSource.DLNA_MEDIA) {
                // Each server that doesn't match before the saved one resets the state to
                // MEDIA_SERVER_IDLE; the first UDN match connects and opens the root "0".
                for (int i = 0; i < mediaServers.size(); i++) {
                    MediaServer mediaServer = mediaServers.get(i);
                    if (mediaServer.getDeviceUdn().equalsIgnoreCase(lastKnownServerUdn)) {
                        mediaManager.connectServer(mediaServer);
                        //Show the server's root content
                        showContentFragment("0", mediaServer.getDeviceName(), null, false);
                        return;
                    }
                    mediaManager.setMediaServerState(DlnaEvent.MEDIA_SERVER_IDLE);
                }
            }
        }

        // Reached when no server list is available, a DLNA track is playing, or no listed server
        // matches the saved UDN.
        showSearchForServer();
    }

    /**
     * Pops the Now Playing fragments on top of the stack.
     */
    private void popNowPlayingFragments() {
        popNowPlayingFragment();
    }

    /**
     * Method used to pop the Play Queue and then the Now Playing fragments
     */
    private void popNowPlayingQueue() {
        // The queue is popped first because it sits above Now Playing; popNowPlayingFragment only
        // removes Now Playing when it is on top.
        popNowPlayingQueueFragment();
        popNowPlayingFragment();
    }

    /**
     * Method pushes {@link SearchForServerFragment} on to backstack.
     */
    private void showSearchForServer() {

        // Every show method that checks isFinishing returns early, so no fragment transaction is
        // committed while the activity is finishing.
        if (isFinishing()) {
            return;
        }

        Fragment fragment = new SearchForServerFragment();
        showFragment(fragment, "SearchForServerFragment");
    }

    /**
     * Pops current fragment off of back stack if and only if it is {@code fragment}
     *
     * @param fragment fragment to pop
     * @return true if fragment was popped, false is if a different fragment is on the top of the
     * backstack
     */
    private boolean popFragmentNamed(String fragment) {
        // Uses the asynchronous popBackStack, so the fragment is still on the stack when this
        // returns true.
        if (getCurrentFragmentName().equals(fragment)) {
            fragmentManager.popBackStack();
            return true;
        }
        return false;
    }

    /**
     * Method pops {@link DlnaNowPlayingFragment} and then {@link DlnaNowPlayingLoadingFragment}
     * when they are on top of the stack.
     */
    private void popNowPlayingFragment() {
        //If NowPlayingFragment is top-most fragment then it is popped.
        if (getCurrentFragmentName().equals("NowPlayingFragment")) {
            // Immediate pops are used so that the next getCurrentFragmentName call already sees
            // the new top. Example: with Content, Loading and NowPlaying on the stack, both
            // now-playing screens go and Content is left.
            fragmentManager.popBackStackImmediate();
        }

        //If NowPlayingLoadingFragment is then top-most fragment, it is popped too.
        if (getCurrentFragmentName().equals("NowPlayingLoadingFragment")) {
            fragmentManager.popBackStackImmediate();
        }

        String topFragment = getCurrentFragmentName();
        fragmentManager.findFragmentByTag(topFragment);
    }

    /**
     * Method pops {@link DlnaNowPlayingQueueFragment} on top of the stack.
     */
    private void popNowPlayingQueueFragment() {
        // Only a queue on top is removed; a queue lower in the stack stays.
        if (getCurrentFragmentName().equals("NowPlayingPlayQueueFragment")) {
            fragmentManager.popBackStackImmediate();
        }
    }

    /**
     * This method checks if Now Playing is in backstack and if it is in backstack, pops fragments
     * on top of Now Playing.
     * @return true If Now Playing is in backstack
     */
    private boolean popToNowPlaying() {
        int fragmentCount = fragmentManager.getBackStackEntryCount();
        if (fragmentCount > 0) {
            // Walks from the top down. Because only top entries are popped, the entry at i is the
            // current top when it is popped. Example: with Content, NowPlaying and Queue, the
            // Queue is popped and the walk stops at NowPlaying with true. Entries with other names
            // are neither popped nor stop the walk.
            for (int i = fragmentCount - 1; i >= 0; i--) {
                FragmentManager.BackStackEntry backStackEntry = fragmentManager.getBackStackEntryAt(i);
                if (backStackEntry.getName().equals("NowPlayingLoadingFragment") ||
                        backStackEntry.getName().equals("NowPlayingPlayQueueFragment")) {
                    fragmentManager.popBackStackImmediate();
                } else if (backStackEntry.getName().equals("NowPlayingFragment")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Pushes a new fragment on to the backstack.
     *
     * @param fragment      fragment to be pushed on to the backstack.
     * @param fragmentName  name of the fragment to be pushed.
     */
    private void showFragment(Fragment fragment, String fragmentName) {
        // A dismissible top fragment whose canDismiss is true gets its search view unfocused and
        // the custom action-bar view hidden before it is replaced.
        String topFragmentName = getCurrentFragmentName();
        Fragment topFragment = fragmentManager.findFragmentByTag(topFragmentName);
        if (topFragment instanceof DismissibleToggle && ((DismissibleToggle) topFragment).canDismiss()) {
            View actionView = getSupportActionBar().getCustomView();
            if (actionView instanceof SearchView) {
                ((SearchView) actionView).clearFocus();
            }
            getSupportActionBar().setDisplayShowCustomEnabled(false);
        }

        // The slide animations come from ActivityTransitions; setTransition(TRANSIT_NONE) adds no
        // standard transition on top of them.
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        ActivityTransitions.setFragmentTransition(fragmentTransaction, ActivityTransitions.TransitionType.SLIDE_RIGHT, ActivityTransitions.TransitionType.SLIDE_LEFT);
        // The same name is used as the tag and the back-stack name, which the name-based lookups
        // and pops in this class depend on.
        fragmentTransaction.replace(ViewIds.fragment_container, fragment, fragmentName);
        fragmentTransaction.addToBackStack(fragmentName);
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        fragmentTransaction.commit();
    }

    /**
     * Method pushes {@link DlnaNowPlayingFragment} on to backstack.
     */
    public void showNowPlaying() {

        // The footer is hidden because the full now-playing screen is about to cover the same
        // content.
        hideNowPlayingFooter();

        Fragment nowPlaying = new DlnaNowPlayingFragment();
        showFragment(nowPlaying, "NowPlayingFragment");
    }

    /**
     * Method pushes {@link DlnaNowPlayingQueueFragment} on to backstack.
     */
    public void showNowPlayingQueue() {
        Fragment nowPlayingPlayQueueFragment = new DlnaNowPlayingQueueFragment();
        showFragment(nowPlayingPlayQueueFragment, "NowPlayingPlayQueueFragment");
    }

    /**
     * Method shows {@link AlbumArtDialogFragment} for the user to save a new preset.
     * @param audioContentSource    audio content source enum
     * @param albumArtUrl           the URL for the album art.
     * @param serviceIconRes        resource for the service icon
     * @param titleText             text for "Track/Album" Name, null if not applicable
     * @param subText               text for "Artist" Name
     */
    private void showSavePresetDialog(MediaSource audioContentSource,
                                      String albumArtUrl, int serviceIconRes, String titleText, String subText) {
        // The dialog is shown with show() rather than showFragment, so it adds no back-stack entry
        // and doesn't affect the name-based lookups.
        AlbumArtDialogFragment savePresetDialogFragment = new AlbumArtDialogFragment();
        Bundle extras = new Bundle();
        extras.putSerializable("audio_content_source_enum", audioContentSource);
        extras.putString("album_art_url_string", albumArtUrl);
        extras.putInt("service_icon_drawable_res", serviceIconRes);
        extras.putString("title_text_string", titleText);
        extras.putString("sub_text_string", subText);
        savePresetDialogFragment.setArguments(extras);
        savePresetDialogFragment.show(fragmentManager, "SavePresetDialogFragment");
    }

    /**
     * Method pushes {@link ConnectingToServerFragment} on to backstack.
     */
    public void showConnectionToServer() {

        if (isFinishing()) {
            return;
        }

        Fragment connectingToServerFragment = new ConnectingToServerFragment();
        showFragment(connectingToServerFragment, "ConnectionToServerFragment");
    }

    /**
     * Method pushes {@link NoConnectionToMediaServerFragment} on to backstack.
     */
    public void showNoConnectionToMediaServer() {

        if (isFinishing()) {
            return;
        }

        // Playback is stopped only when the active zone is playing or paused from DLNA and the
        // streaming server has the same UDN, compared case-insensitively, as the selected server.
        // A DLNA track from another server keeps playing.
        if ((player.isPlaying(playerSession.getActiveZone()) || player.isPaused(playerSession.getActiveZone())) &&
                player.getMediaSource(playerSession.getActiveZone()) == MediaSource.DLNA_MEDIA) {
            //Checks whether the playing Media Server is the selected one & stops active playback.
            if (mediaManager.getStreamingServer() != null &&
                    mediaManager.getSelectedServer() != null && mediaManager.getStreamingServer().getDeviceUdn().equalsIgnoreCase(
                    mediaManager.getSelectedServer().getDeviceUdn())) {
                // The state is set to idle before release, so a later restoreMediaServer does not
                // see MEDIA_SERVER_LOST and reopen this screen.
                mediaManager.setMediaServerState(DlnaEvent.MEDIA_SERVER_IDLE);
                mediaManager.release(playerSession.getActiveZone());
            }
        }

        Fragment noConnectionToMediaServerFragment = new NoConnectionToMediaServerFragment();
        showFragment(noConnectionToMediaServerFragment, "NoConnectionToMediaServerFragment");
    }

    /**
     * Method pushes {@link ServerSelectionFragment} on to backstack.
     */
    public void showServerSelection(boolean shouldAddBackStack) {

        if (isFinishing()) {
            return;
        }

        Fragment serverSelectionFragment = new ServerSelectionFragment();
        //Add arguments.
        Bundle extras = new Bundle();
        // The boolean parameter only becomes the switch-server argument of the fragment; it
        // doesn't change how the fragment is pushed, since showFragment always adds a back-stack
        // entry.
        extras.putBoolean("com.solrovia.garrabex.dlna.extras.switch_server",
                shouldAddBackStack);
        serverSelectionFragment.setArguments(extras);
        showFragment(serverSelectionFragment, "ServerSelectioFragment");
    }

    /**
     * Method pushes {@link ContentFragment} on to backstack.
     *
     * @param fileType          server file type.
     * @param serverName        name of the server to which this device has connected.
     * @param contentThumbnail  corresponding content thumbnail.
     * @param isAlbum           provides information if the content is an album or not.
     */
    public void showContentFragment(String fileType, String serverName, String contentThumbnail, boolean isAlbum) {

        if (isFinishing()) {
            return;
        }

        Fragment contentFragment = new ContentFragment();

        Bundle extras = new Bundle();
        // fileType is stored as the content id; callers pass "0" for a server's root content.
        extras.putString("com.solrovia.garrabex.dlna.extras.content_id",
                fileType);
        extras.putString("com.solrovia.garrabex.dlna.extras.content_name",
                serverName);
        extras.putString("com.solrovia.garrabex.dlna.extras.content_thumbnail",
                contentThumbnail);
        extras.putBoolean("com.solrovia.garrabex.dlna.extras.is_album",
                isAlbum);

        contentFragment.setArguments(extras);

        showFragment(contentFragment, "ContentFragment");
    }

    /**
     * Method pushes {@link NoMediaServerFoundFragment} on to backstack.
     */
    public void showNoMediaServerFound() {

        if (isFinishing()) {
            return;
        }

        Fragment noMediaServerFoundFragment = new NoMediaServerFoundFragment();
        showFragment(noMediaServerFoundFragment, "NoMediaServerFoundFragment");
    }

    /**
     * Method pushes {@link DlnaNowPlayingLoadingFragment} on to backstack.
     */
    public void showNowPlayingLoading() {

        // Like showNowPlaying, hides the footer before pushing its screen.
        hideNowPlayingFooter();

        Fragment nowPlayingLoading = new DlnaNowPlayingLoadingFragment();
        showFragment(nowPlayingLoading, "NowPlayingLoadingFragment");
    }

    /**
     * Method shows last fragment with error state.
     *
     * @param errorCode         error code to be shown in the toast.
     * @param clearPlayQueue    boolean for consumer to decide whether or not to clear the current
     *                          play queue.
     */
    public void showPlaybackError(int errorCode, DlnaErrorType errorCodeEnum, boolean clearPlayQueue) {
        // Pops the loading screen if it is on top and reads the name again; the new top then
        // decides whether the footer is shown below.
        String fragmentName = getCurrentFragmentName();

        // When the loading screen is on top, popBackStackImmediate is called and the name is read again. The re-read
        // name then decides whether the bar is shown below.
        if (fragmentName.equals("NowPlayingLoadingFragment")) {
            fragmentManager.popBackStackImmediate();
            fragmentName = getCurrentFragmentName();
        }

        // The player is cleared before the manager's play queue, both for the active zone.
        if (clearPlayQueue) {
            ZoneId zoneId = ApplicationSingleton.getInstance().getActiveZone();
            player.clearPlayback(zoneId);
            mediaManager.clearPlayQueue(zoneId);
        }

        // The footer is shown only while the zone is playing or paused and the full now-playing
        // screen is not on top.
        if ((player.isPlaying(playerSession.getActiveZone()) || player.isPaused(playerSession.getActiveZone())) &&
                fragmentName != null &&
                !fragmentName.equals("NowPlayingFragment")) {
            showNowPlayingFooter();
        }

        // Error Types
        String errorMessage = null;
        // An SDK error type takes precedence and always gives the generic media-player message;
        // errorCode is used only when there is no type.
        if (errorCodeEnum != null) { // check for sdk error first
            errorMessage = getResources().getString(StringResourceIds.media_player_error);
        } else if (errorCode != -1) { // if sdk error not present, show message according to errorCode
            // errorCode is treated as a string resource id; a value that isn't one, such as the
            // default 0, makes getString throw, which is caught and logged, so no toast appears.
            try {
                errorMessage = getString(errorCode);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (errorMessage != null && !isFinishing()) {
            Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBackPressed() {
        // With one entry or fewer, the superclass handles back; otherwise the top screen is popped
        // here.
        if (fragmentManager.getBackStackEntryCount() > 1) {
            String fragmentName = getCurrentFragmentName();
            Fragment fragment = fragmentManager.findFragmentByTag(fragmentName);
            // A toggleable fragment that is not toggled consumes the press and nothing is popped.
            if (fragment instanceof Toggleable && !((Toggleable) fragment).isToggled()) {
                return;
            }

            // Closing Now Playing also removes a loading screen directly under it, so back doesn't
            // land on a stale spinner.
            if (fragmentName.equals("NowPlayingFragment")) {
                fragmentManager.popBackStackImmediate();
                if (getCurrentFragmentName().equals("NowPlayingLoadingFragment")) {
                    fragmentManager.popBackStackImmediate();
                }
            } else {
                fragmentManager.popBackStackImmediate();
            }

            //Keep popping the now playing screens left on top.
            do {
                // Pops now-playing screens left on top until another screen appears or the stack
                // is empty. Example: with Content, Loading, NowPlaying and Queue, back pops the
                // Queue in the else branch, then this loop pops NowPlaying and Loading and stops
                // at Content.
                switch (getCurrentFragmentName()) {
                    case "NowPlayingLoadingFragment":
                    case "NowPlayingFragment":
                        fragmentManager.popBackStackImmediate();
                        break;
                    // A queue on top is popped together with the entry below it.
                    case "NowPlayingPlayQueueFragment":
                        fragmentManager.popBackStackImmediate();
                        fragmentManager.popBackStackImmediate();
                        break;
                    default:
                        return;
                }
            } while (fragmentManager.getBackStackEntryCount() > 0);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The receiver was registered in onCreate, so unregistering here ties its lifetime to this
        // activity.
        localBroadcastManager.unregisterReceiver(actionReceiver);
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // setIntent makes later getIntent calls, such as in handleLaunchIntent, read the new
        // intent instead of the launch intent.
        setIntent(intent);
        // A zone command is sent for the active zone before the takeover devices are updated.
        mediaManager.sendZoneCommand(playerSession.getActiveZone());

        //Check if this is a Remote Takeover via Device Multi-Selection.
        DeviceGroup primaryTarget = (DeviceGroup) intent.getSerializableExtra(
                "com.solrovia.garrabex.speaker.extra.launch_music_service_activity_session_primary_device");
        ArrayList<DeviceGroup> deviceList = (ArrayList<DeviceGroup>) intent.getSerializableExtra(
                "com.solrovia.garrabex.speaker.extra.launch_music_service_activity_session_device_list");
        new StringBuilder().append("onNewIntent - Remote Takeover - primaryDevice: ").append(primaryTarget)
                .append(", deviceList: ").append(deviceList);
        DLNASingleton.getInstance().setController(primaryTarget, deviceList);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    @Override
    protected void onPause() {
        // resumed is cleared before super.onPause, so broadcasts delivered from this point on are
        // queued.
        resumed = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // resumed is set after super.onResume, and LocalBroadcastManager delivers the re-sent
        // intents on the main thread later, so they reach the receiver after this flag is true.
        resumed = true;
        BrowseContent browseContent = (BrowseContent) viewModel;
        ArrayList<Intent> intents = (ArrayList<Intent>) browseContent.results;
        // Each queued intent is broadcast again in arrival order, then the queue is cleared; the
        // receiver handles each one when its delivery runs.
        for(Intent intent : intents) {
            localBroadcastManager.sendBroadcast(intent);
        }
        browseContent.results.clear();
    }

    @Override
    protected void handleLaunchIntent() {
        super.handleLaunchIntent();

        Intent intent = getIntent();

        // Resetting each flag to false on the stored intent after handling it means a later call
        // that reads the same intent doesn't repeat the action.
        boolean launchedExternally = intent.getBooleanExtra("com.solrovia.garrabex.extra.launched_externally", false);

        if (launchedExternally) {
            showNowPlayingIfLaunchedExternally();
            intent.putExtra("com.solrovia.garrabex.extra.launched_externally", false);
        }

        // Removes Now Playing, and a loading screen under it, when the launch asks for it; other
        // screens on top are left in place.
        if (intent.getBooleanExtra("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_pop_now_playing", false)) {
            popNowPlayingFragment();
            intent.putExtra("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_pop_now_playing", false);
        }
    }

    /**
     * Util method gets the respective message for the playback
     * error so that we can show device agnostic error message in UI.
     *
     * @param playbackError playback error to map.
     * @return string resource of the message for the error.
     */
    public static int getErrorMessageRes(PlaybackError playbackError) {
        int errorMessageRes;

        // Several errors share one message. Example: FILE_SIZE_TOO_SMALL and
        // AUDIO_DURATION_TOO_SHORT both give error_file_too_small, and INVALID_METADATA gives the
        // same message as UNSUPPORTED_FILE_FORMAT.
        switch (playbackError) {
            case FILE_SIZE_TOO_SMALL:
            case AUDIO_DURATION_TOO_SHORT:
                errorMessageRes = StringResourceIds.error_file_too_small;
                break;
            case SAMPLE_RATE_NOT_SUPPORTED:
                errorMessageRes = StringResourceIds.error_sample_rate_not_supported;
                break;
            case BIT_DEPTH_NOT_SUPPORTED:
                errorMessageRes = StringResourceIds.error_bit_depth_not_supported;
                break;
            case NUMBER_OF_CHANNELS_NOT_SUPPORTED:
                errorMessageRes = StringResourceIds.error_channels_not_supported;
                break;
            case UNKNOWN_FILE_FORMAT:
                errorMessageRes = StringResourceIds.error_unknown_file_format;
                break;
            case INVALID_METADATA:
            case UNSUPPORTED_FILE_FORMAT:
                errorMessageRes = StringResourceIds.error_unsupported_file_format;
                break;
            case COULD_NOT_CONNECT_TO_STREAMING_SERVER:
                errorMessageRes = StringResourceIds.error_could_not_connect_to_streaming_server;
                break;
            // Any PlaybackError not listed above, including constants added later, maps to the
            // generic playback message.
            default:
                errorMessageRes = StringResourceIds.playback_error_generic;
                break;
        }

        return errorMessageRes;
    }

}
