/*
 * Runs the music-service screens as one activity whose screens are fragments stacked in a single
 * container; replaceFragment pushes each one under a name that is both its transaction tag and its
 * back-stack name. Local broadcasts drive navigation: onCreate registers one receiver for a fixed
 * list of actions, and each action reads its extras and calls an open/show method that builds a
 * fragment and its arguments. While the activity is not resumed, incoming broadcasts wait in the
 * view model's entries list and are sent again in onResume. onResumeFragments acts once on launch
 * flags in the current intent, onBackPressed walks the back stack by name, and the pop helpers
 * remove named screens and then refresh whatever Refreshable fragment ends on top. Login saves
 * credentials to EncryptedPrefs, and LogoutTask clears them before broadcasting a return to the
 * login screen.
 */
package com.solrovia.garrabex.rhapsody.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.solrovia.garrabex.ActivityTransitions;
import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.BrandConstants;
import com.solrovia.garrabex.GarraBexAppCompatActivityWithMasterVolume;
import com.solrovia.garrabex.R;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.EncryptedPrefs;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlaybackError;
import com.solrovia.garrabex.sdk.player.PlayerFacade;
import com.solrovia.garrabex.sdk.rhapsody.RhapsodyErrorManager;
import com.solrovia.garrabex.sdk.rhapsody.RhapsodyPosts;
import com.solrovia.garrabex.sdk.rhapsody.RhapsodyService;
import com.solrovia.garrabex.sdk.rhapsody.models.AlbumData;
import com.solrovia.garrabex.sdk.rhapsody.models.GenreData;
import com.solrovia.garrabex.sdk.rhapsody.models.RhapsodyErrorEnum;
import com.solrovia.garrabex.sdk.rhapsody.models.RhapsodyException;
import com.solrovia.garrabex.widget.BasePlaybackFragment;

import java.util.ArrayList;

import app.preset.ui2.AlbumArtDialogFragment;
import app.preset.ui2.AbstractPresetFragment;
import app.rhapsody.artist.RhapsodyArtistContentsFragment;
import app.rhapsody.artist.RhapsodyArtistPostsFragment;
import app.rhapsody.artist.RhapsodyArtistAlbumsFragment;
import app.rhapsody.artist.RhapsodyArtistTracksFragment;
import app.rhapsody.artist.RhapsodySimilarArtistsFragment;
import app.rhapsody.browse.RhapsodyBrowseFragment;
import app.rhapsody.browse.RhapsodyBrowseGenreAlbumsFragment;
import app.rhapsody.browse.RhapsodyBrowseGenreNewReleasesFragment;
import app.rhapsody.browse.RhapsodyBrowseGenreArtistsFragment;
import app.rhapsody.browse.RhapsodyBrowseGenrePostsFragment;
import app.rhapsody.browse.RhapsodyBrowseGenreStationsFragment;
import app.rhapsody.browse.RhapsodyBrowseGenreTracksFragment;
import app.rhapsody.browse.RhapsodyGenreBrowseFragment;
import app.rhapsody.favorites.InfoDialogFragment;
import app.rhapsody.favorites.Refreshable;
import app.rhapsody.favorites.RhapsodyErrorDialogFragment;
import app.rhapsody.favorites.RhapsodyMainMenuFragment;
import rhapsody.ui.RhapsodyFeaturedFragment;
import app.rhapsody.login.LoadingFragment;
import app.rhapsody.login.RhapsodyAccountFragment;
import app.rhapsody.login.RhapsodyLoginFragment;
import app.rhapsody.catalog.RhapsodyCatalog;
import app.rhapsody.LibraryArtistsFragment;
import app.rhapsody.LibraryFavoriteTracksFragment;
import app.rhapsody.LibraryStationsFragment;
import app.rhapsody.LibraryTracksFragment;
import app.rhapsody.MyMusicFragment;
import app.rhapsody.UserLibraryAlbumsFragment;
import app.rhapsody.LibraryArtistAlbumsFragment;
import app.rhapsody.newreleases.RhapsodyNewReleasesAlbumsFragment;
import rhapsody.nowplaying.RhapsodyNowPlayingLoadingFragment;
import rhapsody.nowplaying.RhapsodyNowPlayingQueueFragment;
import rhapsody.nowplaying.RhapsodyRadioNowPlayingFragment;
import rhapsody.nowplaying.RhapsodyTrackNowPlayingFragment;
import app.playlists.ui.AddToPlaylistFragment;
import app.playlists.ui.PlaylistEditDialog;
import app.playlists.ui.PlaylistContentsEditFragment;
import app.playlists.ui.PlaylistContentsFragment;
import app.playlists.ui.RhapsodyUserPlaylistsFragment;
import rhapsody.browse.RhapsodyPopularFragment;
import app.rhapsody.post.PostDetailFragment;
import app.rhapsody.post.PostTracksFragment;
import rhapsody.RhapsodyStationsFragment;
import rhapsody.search.SearchFragment;
import app.rhapsody.settings.RhapsodySettingsFragment;
import util.StringUtils;
import app.ui.DismissibleToggle;
import app.ui.SearchableFragment;
import app.ui.Toggleable;
import app.ui.MediumPriorityAsyncTask;

/**
 * viewModel, setupToolbar, openSourceBrowser, showNowPlayingFooter and hideNowPlayingFooter are
 * not declared in this class and are inherited members; the four small overrides just below hand
 * the base class this activity's service root key, view-model class, service type and options
 * flag.
 */
public class RhapsodyActivity extends GarraBexAppCompatActivityWithMasterVolume {

    /**
     * Assigned in onCreate before the receiver is registered; every back-stack lookup, push and
     * pop in this class goes through it, so no navigation method may run before onCreate.
     */
    private FragmentManager fragmentManager;
    /**
     * The same instance registers the receiver and sends the broadcasts this class builds itself
     * (queue pop, logout completion, preset sign-in results), so those reach the receiver
     * in-process. The null check in closeNowPlayingUIIfNeeded covers a call made before onCreate
     * has assigned it.
     */
    private androidx.localbroadcastmanager.content.LocalBroadcastManager broadcastManager;
    /**
     * Kept in a field so onDestroy can unregister the exact object that onCreate registered.
     */
    private BroadcastReceiver actionReceiver;
    /**
     * True between onResume and onPause. It starts false, so broadcasts delivered after
     * registration in onCreate but before the first onResume are queued rather than acted on;
     * popFragmentNamed also does nothing while it is false.
     */
    private boolean resumed;

    /**
     * The service singleton; onCreate initializes it, onNewIntent passes it the active zone, and
     * LogoutTask calls logout on it.
     */
    private RhapsodyService rhapsodyManager;
    /**
     * Source of the active zone, which the now-playing checks in onResume, handleExternalLaunch
     * and showPlaybackError pass to PlayerFacade.
     */
    private ApplicationSingleton appManager;

    @Override
    protected String getServiceRootKey() {
        // The key is the activity class name the application singleton returns for the RHAPSODY
        // service type, the same value getActiveService reports.
        return ApplicationSingleton.getInstance().getActivityClassName(ApplicationSingleton.MusicServiceType.RHAPSODY);
    }

    @Override
    protected Class getViewModelClass() {
        // viewModel is cast to RhapsodyCatalog in onCreate, in the receiver and in onResume to
        // reach its entries list, so this return value and those casts must agree.
        return RhapsodyCatalog.class;
    }

    @Override
    protected ApplicationSingleton.MusicServiceType getActiveService() {
        return ApplicationSingleton.MusicServiceType.RHAPSODY;
    }

    @Override
    protected boolean isOptionsEnabled() {
        return true;
    }

    @Override
    protected void closeNowPlayingUIIfNeeded() {
        // The base handling runs first. The broadcast sent afterwards carries no error_code extra,
        // so the receiver reads 0, shows no toast and only calls popNowPlayingFragment; if the
        // activity is paused at that moment, the intent is queued and replayed in onResume.
        super.closeNowPlayingUIIfNeeded();

        if (broadcastManager != null) {

            Intent intent = new Intent();
            intent.setAction("com.solrovia.garrabex.rhapsody.pop_now_playing_queue_fragment");
            broadcastManager.sendBroadcast(intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout must be set before setupToolbar and before any fragment transaction, since
        // replaceFragment puts fragments into R.id.fragment_container from this layout.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_rhapsody);
        setupToolbar();

        rhapsodyManager = RhapsodyService.getInstance();
        appManager = ApplicationSingleton.getInstance();

        // initialize receives the application context rather than the activity, so the service
        // singleton holds no reference to this activity.
        rhapsodyManager.initialize(this.getApplicationContext(), BrandConstants.brand);

        ((RhapsodyCatalog) viewModel).entries = new ArrayList<>();

        // Check intent for page context
        Intent intent = getIntent();
        // Both extras are read as Serializable; when they are absent, null is passed on to
        // setPageContext for either value.
        DeviceGroup primaryDevice = (DeviceGroup) intent.getSerializableExtra("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_session_primary_device");
        ArrayList deviceList = (ArrayList) intent.getSerializableExtra("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_session_device_list");

        String logMsg = "onCreate - Remote Takeover - primaryDevice: " + primaryDevice + ", deviceList: " + deviceList;
        // The page context is set before any login or main-menu screen is pushed below, so the
        // first fragment can already use it.
        RhapsodySingleton.getInstance().setPageContext(primaryDevice, deviceList);

        fragmentManager = getSupportFragmentManager();
        // A null savedInstanceState means a fresh start; on recreation the fragment manager
        // restores its own back stack, and pushing here would add a second login screen on top.
        if (savedInstanceState == null) {
            Intent activityStartIntent = getIntent();
            // intent and activityStartIntent are the same getIntent() result. The login flag is
            // not cleared here, so onResumeFragments sees it again and calls handleLoginIntent a
            // second time; by then LoginFragment is on top, so that call updates the existing
            // fragment's arguments instead of pushing another.
            if (intent.getBooleanExtra("com.solrovia.garrabex.extra.login.launched_externally", false)){
                handleLoginIntent(activityStartIntent.getExtras());
            } else {
                showLoginFragment(null);
            }
        }

        // Every action the switch below handles must be listed here; an action left out never
        // reaches the receiver. The actions pop_now_playing_queue_fragment and
        // logout_completed_launch_login_fragment are also built inside this class, in
        // closeNowPlayingUIIfNeeded and LogoutTask.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.solrovia.garrabex.rhapsody.login_fail");
        intentFilter.addAction("com.solrovia.garrabex.rhapsody.login_progress");
        intentFilter.addAction("com.solrovia.garrabex.rhapsody.login_success");
        intentFilter.addAction("com.solrovia.garrabex.rhapsody.change_login");
        intentFilter.addAction("com.solrovia.garrabex.rhapsody.settings_fragment");
        intentFilter.addAction("com.solrovia.garrabex.rhapsody.now_playing_loading_fragment");
        intentFilter.addAction("com.solrovia.garrabex.rhapsody.now_playing_failure");
        intentFilter.addAction("com.solrovia.garrabex.rhapsody.pop_now_playing_queue_fragment");
        intentFilter.addAction("com.solrovia.garrabex.rhapsody.now_playing_fragment");
        intentFilter.addAction("com.solrovia.garrabex.rhapsody.radio_now_playing_fragment");
        intentFilter.addAction("com.solrovia.garrabex.rhapsody.my_music_fragment");
        intentFilter.addAction("com.solrovia.garrabex.rhapsody.featured_fragment");
        intentFilter.addAction("com.solrovia.garrabex.rhapsody.new_releases_fragment");
        intentFilter.addAction("com.solrovia.garrabex.rhapsody.popular_fragment");
        intentFilter.addAction("com.solrovia.garrabex.rhapsody.browse_fragment");
        intentFilter.addAction("com.solrovia.garrabex.rhapsody.radio_fragment");
        intentFilter.addAction("com.solrovia.garrabex.rhapsody.my_music_favorites_tracks_fragment");
        intentFilter.addAction("com.solrovia.garrabex.rhapsody.my_music_playlists_fragment");
        intentFilter.addAction("com.solrovia.garrabex.rhapsody.my_music_artists_fragment");
        intentFilter.addAction("com.solrovia.garrabex.rhapsody.my_music_albums_fragment");
        intentFilter.addAction("com.solrovia.garrabex.rhapsody.my_music_tracks_fragment");
        intentFilter.addAction("com.solrovia.garrabex.rhapsody.my_music_stations_fragment");
        intentFilter.addAction("com.solrovia.garrabex.rhapsody.my_music_add_to_playlist_dialogfragment");
        intentFilter.addAction("com.solrovia.garrabex.rhapsody.pop_playlist_edit_fragment");
        intentFilter.addAction("com.solrovia.garrabex.rhapsody.pop_playlist_contents_fragment");
        intentFilter.addAction("com.solrovia.garrabex.rhapsody.artist_contents_fragment");
        intentFilter.addAction("com.solrovia.garrabex.rhapsody.artists_all_albums_fragment");
        intentFilter.addAction("com.solrovia.garrabex.rhapsody.artists_top_tracks_fragment");
        intentFilter.addAction("com.solrovia.garrabex.rhapsody.artists_similar_artist_fragment");
        intentFilter.addAction("com.solrovia.garrabex.rhapsody.artists_featured_post_fragment");
        intentFilter.addAction("com.solrovia.garrabex.rhapsody.playlist_contents_fragment");
        intentFilter.addAction("com.solrovia.garrabex.rhapsody.playlist_contents_edit_fragment");
        intentFilter.addAction("com.solrovia.garrabex.rhapsody.playlist_contents_delete_success");
        intentFilter.addAction("com.solrovia.garrabex.rhapsody.album_contents_fragment");
        intentFilter.addAction("com.solrovia.garrabex.rhapsody.browse_contents_fragment");
        intentFilter.addAction("com.solrovia.garrabex.rhapsody.browse_stations_fragment");
        intentFilter.addAction("com.solrovia.garrabex.rhapsody.browse_artists_fragment");
        intentFilter.addAction("com.solrovia.garrabex.rhapsody.browse_albums_fragment");
        intentFilter.addAction("com.solrovia.garrabex.rhapsody.browse_new_releases_fragment");
        intentFilter.addAction("com.solrovia.garrabex.rhapsody.browse_tracks_fragment");
        intentFilter.addAction("com.solrovia.garrabex.rhapsody.browse_featured_posts_fragment");
        intentFilter.addAction("com.solrovia.garrabex.rhapsody.browse_sub_genres_fragment");
        intentFilter.addAction("com.solrovia.garrabex.rhapsody.posts_contents_fragment");
        intentFilter.addAction("com.solrovia.garrabex.rhapsody.posts_tracks_contents_fragment");
        intentFilter.addAction("com.solrovia.garrabex.rhapsody.nowplaying_queue_fragment");
        intentFilter.addAction("com.solrovia.garrabex.rhapsody.activity_playlists_fragment");
        intentFilter.addAction("com.solrovia.garrabex.rhapsody.curator_playlists_fragment");
        intentFilter.addAction("com.solrovia.garrabex.rhapsody.genre_playlists_fragment");
        intentFilter.addAction("com.solrovia.garrabex.rhapsody.user_library_artist_contents_fragment");
        intentFilter.addAction("com.solrovia.garrabex.rhapsody.search_fragment");
        intentFilter.addAction("com.solrovia.garrabex.rhapsody.search_genres_fragment");
        intentFilter.addAction("com.solrovia.garrabex.rhapsody.search_artists_fragment");
        intentFilter.addAction("com.solrovia.garrabex.rhapsody.search_albums_fragment");
        intentFilter.addAction("com.solrovia.garrabex.rhapsody.search_playlists_fragment");
        intentFilter.addAction("com.solrovia.garrabex.rhapsody.user_library_album_contents_fragment");
        intentFilter.addAction("com.solrovia.garrabex.rhapsody.track_playback_fragment");
        intentFilter.addAction("com.solrovia.garrabex.rhapsody.log_out");
        intentFilter.addAction("com.solrovia.garrabex.rhapsody.add_to_playlist_success");
        intentFilter.addAction("com.solrovia.garrabex.rhapsody.my_music_playlist_task_dialogfragment");
        intentFilter.addAction("com.solrovia.garrabex.rhapsody.my_music_playlist_task_with_multiple_tracks_dialogfragment");
        intentFilter.addAction("com.solrovia.garrabex.rhapsody.delete_playlist_success");
        intentFilter.addAction("com.solrovia.garrabex.rhapsody.rename_playlist_success");
        intentFilter.addAction("com.solrovia.garrabex.rhapsody.delete_playlist_track_success");
        intentFilter.addAction("com.solrovia.garrabex.rhapsody.reorder_playlist_success");
        intentFilter.addAction("com.solrovia.garrabex.rhapsody.skip_limit_dialog_fragment");
        intentFilter.addAction("com.solrovia.garrabex.rhapsody.logout_completed_launch_login_fragment");
        // The only listed action outside the activity's own namespace; the receiver handles it
        // exactly like now_playing_fragment.
        intentFilter.addAction("com.solrovia.garrabex.sdk.rhapsody.launch_now_playing_tracks");
        intentFilter.addAction("com.solrovia.garrabex.rhapsody.show_saved_preset_dialog");
        intentFilter.addAction("com.solrovia.garrabex.rhapsody.network_failure");
        intentFilter.addAction("com.solrovia.garrabex.rhapsody.on_load_failure");

        // The receiver is created after the filter is built and registered at the end of onCreate;
        // LocalBroadcastManager delivers only within this process.
        broadcastManager = androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this);
        actionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // Broadcasts received while paused are queued and replayed in onResume
                if (!resumed) {
                    ((RhapsodyCatalog) viewModel).entries.add(intent);
                    return;
                }

                // The receiver is registered only with the filter above, so every delivered action
                // is one of the listed strings and the string switch gets a non-null value.
                String action = intent.getAction();

                // Locals declared in one case (playlistId, artistId, genreId, trackIds, title and
                // others) are reused by later cases. The whole switch block is one Java scope, so
                // each case must assign such a variable before reading it, or the code will not
                // compile.
                switch (action) {
                    case "com.solrovia.garrabex.rhapsody.change_login":
                        reopenLogin();
                        break;
                    case "com.solrovia.garrabex.rhapsody.login_progress":
                        openLoadingProgress();
                        break;
                    case "com.solrovia.garrabex.rhapsody.login_fail":
                        openLogin();
                        break;
                    case "com.solrovia.garrabex.rhapsody.login_success":
                        // Every flag defaults to false when missing, so a bare login_success with
                        // only username and password takes the normal path into the main menu.
                        String username = intent.getStringExtra("com.solrovia.garrabex.rhapsody.extra.username");
                        String password = intent.getStringExtra("com.solrovia.garrabex.rhapsody.extra.password");
                        boolean isExpired = intent.getBooleanExtra("com.solrovia.garrabex.rhapsody.extra.is_expired", false);
                        boolean isSuspended = intent.getBooleanExtra("com.solrovia.garrabex.rhapsody.extra.is_suspended", false);
                        boolean cannotStream = intent.getBooleanExtra("com.solrovia.garrabex.rhapsody.extra.cannot_stream", false);
                        boolean isPresetLogin = intent.getBooleanExtra("com.solrovia.garrabex.rhapsody.extra.preset_login", false);

                        handleLoginResult(username, password, isExpired, isSuspended, cannotStream, isPresetLogin);
                        break;
                    case "com.solrovia.garrabex.rhapsody.new_releases_fragment":
                        openNewReleases();
                        break;
                    case "com.solrovia.garrabex.rhapsody.popular_fragment":
                        openPopular();
                        break;
                    case "com.solrovia.garrabex.rhapsody.featured_fragment":
                        openFeatured();
                        break;
                    case "com.solrovia.garrabex.rhapsody.browse_fragment":
                        openBrowse();
                        break;
                    case "com.solrovia.garrabex.rhapsody.my_music_fragment":
                        openMyMusic();
                        break;
                    case "com.solrovia.garrabex.rhapsody.radio_fragment":
                        openRadio();
                        break;
                    case "com.solrovia.garrabex.rhapsody.radio_now_playing_fragment":
                        openNowPlayingRadio();
                        break;
                    case "com.solrovia.garrabex.rhapsody.search_fragment":
                        showSearch();
                        break;
                    case "com.solrovia.garrabex.rhapsody.settings_fragment":
                        openSettings();
                        break;
                    case "com.solrovia.garrabex.rhapsody.now_playing_fragment":
                    // Both actions end in showNowPlaying, which pops the queue instead of pushing
                    // when the queue screen is on top.
                    case "com.solrovia.garrabex.sdk.rhapsody.launch_now_playing_tracks":
                        openNowPlayingFromIntent();
                        break;
                    case "com.solrovia.garrabex.rhapsody.now_playing_loading_fragment":
                        openNowPlayingLoading();
                        break;
                    case "com.solrovia.garrabex.rhapsody.now_playing_failure":
                        // A missing error_code gives 0. A missing or null exception gives a null
                        // enum, and showPlaybackError then falls back to the string resource id.
                        int playbackErrorResId = intent.getIntExtra("com.solrovia.garrabex.rhapsody.extra.error_code", 0);
                        RhapsodyException playbackException = (RhapsodyException) intent.getSerializableExtra("com.solrovia.garrabex.rhapsody.extra.error_code_enum");
                        RhapsodyErrorEnum playbackErrorEnum = playbackException != null ? playbackException.getErrorEnum() : null;
                        showPlaybackError(playbackErrorResId, playbackErrorEnum);
                        break;
                    case "com.solrovia.garrabex.rhapsody.nowplaying_queue_fragment":
                        // The counter is copied unchanged into the queue fragment's arguments; a
                        // missing extra gives 0.
                        int nowPlayingCounter = intent.getIntExtra("com.solrovia.garrabex.rhapsody.extra.now_playing_counter", 0);
                        openNowPlayingQueue(nowPlayingCounter);
                        break;
                    case "com.solrovia.garrabex.rhapsody.pop_now_playing_queue_fragment":
                        // The toast is shown only for a positive resource id and only while the
                        // activity is not finishing, so the plain broadcast from
                        // closeNowPlayingUIIfNeeded pops screens without a message.
                        int queueErrorResId = intent.getIntExtra("com.solrovia.garrabex.rhapsody.extra.error_code", 0);
                        if (!RhapsodyActivity.this.isFinishing() && queueErrorResId > 0) {
                            Toast.makeText(RhapsodyActivity.this.getApplicationContext(), queueErrorResId, Toast.LENGTH_SHORT).show();
                        }
                        popNowPlayingFragment();
                        break;
                    case "com.solrovia.garrabex.rhapsody.track_playback_fragment":
                        openNowPlaying();
                        break;
                    case "com.solrovia.garrabex.rhapsody.my_music_favorites_tracks_fragment":
                        openMyMusicFavorites();
                        break;
                    case "com.solrovia.garrabex.rhapsody.my_music_playlists_fragment":
                        openMyMusicPlaylists();
                        break;
                    case "com.solrovia.garrabex.rhapsody.my_music_artists_fragment":
                        openMyMusicArtists();
                        break;
                    case "com.solrovia.garrabex.rhapsody.my_music_albums_fragment":
                        openMyMusicAlbums();
                        break;
                    case "com.solrovia.garrabex.rhapsody.my_music_tracks_fragment":
                        openMyMusicTracks();
                        break;
                    case "com.solrovia.garrabex.rhapsody.my_music_stations_fragment":
                        openMyMusicStations();
                        break;
                    case "com.solrovia.garrabex.rhapsody.playlist_contents_fragment":
                        // searchDisabled defaults to false here, so a playlist screen opened
                        // without the extra keeps search enabled.
                        String playlistId = intent.getStringExtra("com.solrovia.garrabex.rhapsody.extra.playlist_id");
                        String playlistName = intent.getStringExtra("com.solrovia.garrabex.rhapsody.extra.playlist_name");
                        boolean searchDisabled = intent.getBooleanExtra("com.solrovia.garrabex.rhapsody.extra.search_disabled", false);
                        boolean editorialPlaylist = intent.getBooleanExtra("com.solrovia.garrabex.rhapsody.extra.editorial_playlist", false);
                        openPlaylistContents(playlistId, playlistName, searchDisabled, editorialPlaylist);
                        break;
                    case "com.solrovia.garrabex.rhapsody.playlist_contents_edit_fragment":
                        playlistId = intent.getStringExtra("com.solrovia.garrabex.rhapsody.extra.playlist_id");
                        playlistName = intent.getStringExtra("com.solrovia.garrabex.rhapsody.extra.playlist_name");
                        searchDisabled = intent.getBooleanExtra("com.solrovia.garrabex.rhapsody.extra.search_disabled", false);
                        openPlaylistContentsEdit(playlistId, playlistName, searchDisabled);
                        break;
                    case "com.solrovia.garrabex.rhapsody.artist_contents_fragment":
                    case "com.solrovia.garrabex.rhapsody.user_library_artist_contents_fragment":
                        // One case serves both actions; comparing the action string decides
                        // between the library artist screen and the catalog artist screen in
                        // showArtistContents.
                        boolean isUserLibraryArtist = action.equals("com.solrovia.garrabex.rhapsody.user_library_artist_contents_fragment");
                        String artistId = intent.getStringExtra("com.solrovia.garrabex.rhapsody.extra.artist_id");
                        String artistName = intent.getStringExtra("com.solrovia.garrabex.rhapsody.extra.artist_name");
                        searchDisabled = intent.getBooleanExtra("com.solrovia.garrabex.rhapsody.extra.search_disabled", false);
                        boolean forceShowNowPlayingFooter = intent.getBooleanExtra("com.solrovia.garrabex.rhapsody.extra.force_show_now_playing_footer", false);
                        openArtistContents(artistId, artistName, isUserLibraryArtist, searchDisabled, forceShowNowPlayingFooter);
                        break;
                    case "com.solrovia.garrabex.rhapsody.artists_all_albums_fragment":
                        artistId = intent.getStringExtra("com.solrovia.garrabex.rhapsody.extra.artist_id");
                        artistName = intent.getStringExtra("com.solrovia.garrabex.rhapsody.extra.artist_name");
                        openArtistAllAlbums(artistId, artistName);
                        break;
                    case "com.solrovia.garrabex.rhapsody.artists_top_tracks_fragment":
                        artistId = intent.getStringExtra("com.solrovia.garrabex.rhapsody.extra.artist_id");
                        artistName = intent.getStringExtra("com.solrovia.garrabex.rhapsody.extra.artist_name");
                        openArtistTopTracks(artistId, artistName);
                        break;
                    case "com.solrovia.garrabex.rhapsody.artists_similar_artist_fragment":
                        artistId = intent.getStringExtra("com.solrovia.garrabex.rhapsody.extra.artist_id");
                        artistName = intent.getStringExtra("com.solrovia.garrabex.rhapsody.extra.artist_name");
                        openArtistSimilar(artistId, artistName);
                        break;
                    case "com.solrovia.garrabex.rhapsody.artists_featured_post_fragment":
                        artistId = intent.getStringExtra("com.solrovia.garrabex.rhapsody.extra.artist_id");
                        artistName = intent.getStringExtra("com.solrovia.garrabex.rhapsody.extra.artist_name");
                        openArtistFeaturedPosts(artistId, artistName);
                        break;
                    case "com.solrovia.garrabex.rhapsody.posts_contents_fragment":
                        String postId = intent.getStringExtra("com.solrovia.garrabex.rhapsody.extra.posts_id");
                        String postName = intent.getStringExtra("com.solrovia.garrabex.rhapsody.extra.posts_name");
                        openPostDetails(postId, postName);
                        break;
                    case "com.solrovia.garrabex.rhapsody.posts_tracks_contents_fragment":
                        postId = intent.getStringExtra("com.solrovia.garrabex.rhapsody.extra.posts_id");
                        postName = intent.getStringExtra("com.solrovia.garrabex.rhapsody.extra.posts_name");
                        // Unlike the other cases, search_disabled defaults to true here, so post
                        // track lists hide search unless the sender passes false.
                        searchDisabled = intent.getBooleanExtra("com.solrovia.garrabex.rhapsody.extra.search_disabled", true);
                        RhapsodyPosts details = (RhapsodyPosts) intent.getSerializableExtra("com.solrovia.garrabex.rhapsody.extra.post_details");
                        openPostTracks(postId, postName, searchDisabled, details);
                        break;
                    case "com.solrovia.garrabex.rhapsody.browse_contents_fragment":
                        String genreId = intent.getStringExtra("com.solrovia.garrabex.rhapsody.extra.genre_id");
                        String genreName = intent.getStringExtra("com.solrovia.garrabex.rhapsody.extra.genre_name");
                        // The GenreData object travels as a Serializable extra and is put back
                        // into the fragment arguments unchanged by showBrowseGenreContents.
                        GenreData genre = (GenreData) intent.getSerializableExtra("com.solrovia.garrabex.rhapsody.extra.genre");
                        openBrowseGenre(genreId, genreName, genre);
                        break;
                    case "com.solrovia.garrabex.rhapsody.browse_stations_fragment":
                        genreId = intent.getStringExtra("com.solrovia.garrabex.rhapsody.extra.genre_id");
                        genreName = intent.getStringExtra("com.solrovia.garrabex.rhapsody.extra.genre_name");
                        openBrowseStations(genreId, genreName);
                        break;
                    case "com.solrovia.garrabex.rhapsody.browse_albums_fragment":
                        genreId = intent.getStringExtra("com.solrovia.garrabex.rhapsody.extra.genre_id");
                        genreName = intent.getStringExtra("com.solrovia.garrabex.rhapsody.extra.genre_name");
                        openBrowseAlbums(genreId, genreName);
                        break;
                    case "com.solrovia.garrabex.rhapsody.browse_new_releases_fragment":
                        genreId = intent.getStringExtra("com.solrovia.garrabex.rhapsody.extra.genre_id");
                        genreName = intent.getStringExtra("com.solrovia.garrabex.rhapsody.extra.genre_name");
                        openBrowseNewReleases(genreId, genreName);
                        break;
                    case "com.solrovia.garrabex.rhapsody.browse_artists_fragment":
                        genreId = intent.getStringExtra("com.solrovia.garrabex.rhapsody.extra.genre_id");
                        genreName = intent.getStringExtra("com.solrovia.garrabex.rhapsody.extra.genre_name");
                        openBrowseArtists(genreId, genreName);
                        break;
                    case "com.solrovia.garrabex.rhapsody.browse_tracks_fragment":
                        genreId = intent.getStringExtra("com.solrovia.garrabex.rhapsody.extra.genre_id");
                        genreName = intent.getStringExtra("com.solrovia.garrabex.rhapsody.extra.genre_name");
                        openBrowseTracks(genreId, genreName);
                        break;
                    case "com.solrovia.garrabex.rhapsody.browse_featured_posts_fragment":
                        genreId = intent.getStringExtra("com.solrovia.garrabex.rhapsody.extra.genre_id");
                        genreName = intent.getStringExtra("com.solrovia.garrabex.rhapsody.extra.genre_name");
                        openBrowseFeatured(genreId, genreName);
                        break;
                    case "com.solrovia.garrabex.rhapsody.user_library_album_contents_fragment":
                    case "com.solrovia.garrabex.rhapsody.album_contents_fragment":
                        // As with artists, one case serves both album actions; the action string
                        // picks the tag and the is_user_library argument set in showAlbumContents.
                        boolean isUserLibrary = action.equals("com.solrovia.garrabex.rhapsody.user_library_album_contents_fragment");
                        AlbumData album = (AlbumData) intent.getSerializableExtra("com.solrovia.garrabex.rhapsody.extra.rhapsody_album");
                        String albumDuration = intent.getStringExtra("com.solrovia.garrabex.rhapsody.extra.duration_hhmmss");
                        String albumLabelName = intent.getStringExtra("com.solrovia.garrabex.rhapsody.extra.album_label_name");
                        searchDisabled = intent.getBooleanExtra("com.solrovia.garrabex.rhapsody.extra.search_disabled", false);
                        // total_tracks defaults to 0 when the sender leaves it out.
                        int totalTracks = intent.getIntExtra("com.solrovia.garrabex.rhapsody.extra.total_tracks", 0);
                        forceShowNowPlayingFooter = intent.getBooleanExtra("com.solrovia.garrabex.rhapsody.extra.force_show_now_playing_footer", false);
                        openAlbumContents(album, albumDuration, albumLabelName, totalTracks, isUserLibrary, searchDisabled, forceShowNowPlayingFooter);
                        break;
                    case "com.solrovia.garrabex.rhapsody.rename_playlist_success":
                    case "com.solrovia.garrabex.rhapsody.delete_playlist_success":
                        // Rename and delete share one handler, which acts only when a playlist
                        // contents or edit screen is on top.
                        refreshPlaylistsAfterChange();
                        break;
                    case "com.solrovia.garrabex.rhapsody.reorder_playlist_success":
                        // The new order reaches the edit fragment only if one exists under its
                        // tag; otherwise the array is dropped.
                        String[] trackIds = intent.getStringArrayExtra("com.solrovia.garrabex.rhapsody.extra.playlist_track_order");
                        updatePlaylistTrackOrder(trackIds);
                        break;
                    case "com.solrovia.garrabex.rhapsody.delete_playlist_track_success":
                        String trackId = intent.getStringExtra("com.solrovia.garrabex.rhapsody.extra.track_id");
                        // The position defaults to 0 when missing, which would address the first
                        // track.
                        int trackPosition = intent.getIntExtra("com.solrovia.garrabex.rhapsody.extra.playlist_track_position", 0);
                        updateTrackPosition(trackId, trackPosition);
                        break;
                    case "com.solrovia.garrabex.rhapsody.playlist_contents_delete_success":
                        int backStackCount = fragmentManager.getBackStackEntryCount();
                        // This runs only when the top name is PlaylistContentsFragment. After
                        // popBackStackImmediate(), the new top name is looked up and refreshed if
                        // it is Refreshable.
                        if (backStackCount > 0 && fragmentManager.getBackStackEntryAt(backStackCount - 1).getName().equals("PlaylistContentsFragment")) {
                            // popBackStackImmediate runs the pop synchronously, so
                            // getTopFragmentName on the next line already reads the uncovered
                            // entry.
                            fragmentManager.popBackStackImmediate();
                            String topFragment = getTopFragmentName();
                            Fragment fragment = fragmentManager.findFragmentByTag(topFragment);
                            if (fragment instanceof Refreshable) {                              // Make sure the top fragment is instance of Refreshable, and refresh.
                                ((Refreshable)fragment).onRefresh();
                            }
                        }
                        break;
                    case "com.solrovia.garrabex.rhapsody.pop_playlist_contents_fragment":
                        popPlaylistContents();
                        break;
                    case "com.solrovia.garrabex.rhapsody.pop_playlist_edit_fragment":
                        popPlaylistEditors();
                        break;
                    case "com.solrovia.garrabex.rhapsody.add_to_playlist_success":
                        String trackName = intent.getStringExtra("com.solrovia.garrabex.rhapsody.extra.track_name");
                        // Reuses playlistName from the playlist_contents case; only the track and
                        // playlist names are needed to build the toast text.
                        playlistName = intent.getStringExtra("com.solrovia.garrabex.rhapsody.extra.playlist_name");
                        showTrackAddedToast(trackName, playlistName);
                        break;
                    case "com.solrovia.garrabex.rhapsody.my_music_add_to_playlist_dialogfragment":
                        trackId = intent.getStringExtra("com.solrovia.garrabex.rhapsody.extra.track_id");
                        trackName = intent.getStringExtra("com.solrovia.garrabex.rhapsody.extra.track_name");
                        // isAlbum defaults to false, so a sender that leaves it out is treated as
                        // adding a single track.
                        boolean isAlbum = intent.getBooleanExtra("com.solrovia.garrabex.rhapsody.extra.is_album", false);
                        showAddToPlaylist(trackId, trackName, isAlbum);
                        break;
                    case "com.solrovia.garrabex.rhapsody.my_music_playlist_task_dialogfragment":
                        playlistId = intent.getStringExtra("com.solrovia.garrabex.rhapsody.extra.playlist_id");
                        playlistName = intent.getStringExtra("com.solrovia.garrabex.rhapsody.extra.playlist_name");
                        trackName = intent.getStringExtra("com.solrovia.garrabex.rhapsody.extra.track_name");
                        trackId = intent.getStringExtra("com.solrovia.garrabex.rhapsody.extra.track_id");
                        // The single-track task case reads both track_id and track_ids; the
                        // multiple-tracks case below reads only track_ids and passes no track id
                        // on.
                        trackIds = intent.getStringArrayExtra("com.solrovia.garrabex.rhapsody.extra.track_ids");
                        String title = intent.getStringExtra("com.solrovia.garrabex.rhapsody.extra.playlist_task_title");
                        int taskType = intent.getIntExtra("com.solrovia.garrabex.rhapsody.extra.playlist_task_type", 0);
                        trackPosition = intent.getIntExtra("com.solrovia.garrabex.rhapsody.extra.playlist_track_position", 0);
                        boolean isPlaylistSizeOne = intent.getBooleanExtra("com.solrovia.garrabex.rhapsody.extra.is_playlist_size_one", false);
                        showPlaylistTaskDialog(taskType, title, playlistId, playlistName, trackId, trackIds, trackName, trackPosition, isPlaylistSizeOne);
                        break;
                    case "com.solrovia.garrabex.rhapsody.my_music_playlist_task_with_multiple_tracks_dialogfragment":
                        playlistId = intent.getStringExtra("com.solrovia.garrabex.rhapsody.extra.playlist_id");
                        playlistName = intent.getStringExtra("com.solrovia.garrabex.rhapsody.extra.playlist_name");
                        trackName = intent.getStringExtra("com.solrovia.garrabex.rhapsody.extra.track_name");
                        trackIds = intent.getStringArrayExtra("com.solrovia.garrabex.rhapsody.extra.track_ids");
                        title = intent.getStringExtra("com.solrovia.garrabex.rhapsody.extra.playlist_task_title");
                        taskType = intent.getIntExtra("com.solrovia.garrabex.rhapsody.extra.playlist_task_type", 0);
                        trackPosition = intent.getIntExtra("com.solrovia.garrabex.rhapsody.extra.playlist_track_position", 0);
                        isPlaylistSizeOne = intent.getBooleanExtra("com.solrovia.garrabex.rhapsody.extra.is_playlist_size_one", false);
                        showPlaylistTaskForTracks(taskType, title, playlistId, playlistName, trackIds, trackName, trackPosition, isPlaylistSizeOne);
                        break;
                    case "com.solrovia.garrabex.rhapsody.log_out":
                        startLogout();
                        break;
                    case "com.solrovia.garrabex.rhapsody.skip_limit_dialog_fragment":
                        showSkipLimitDialog();
                        break;
                    case "com.solrovia.garrabex.rhapsody.logout_completed_launch_login_fragment":
                        resetToLogin();
                        break;
                    case "com.solrovia.garrabex.rhapsody.show_saved_preset_dialog":
                        // These extras use short keys without the action prefix;
                        // showSavePresetDialog puts them back under the same keys, so sender,
                        // receiver and dialog must agree on these exact strings.
                        MediaSource audioContentSource = (MediaSource) intent.getSerializableExtra("audio_content_source_enum");
                        String albumArtUrl = intent.getStringExtra("album_art_url_string");
                        // A missing icon extra gives resource id 0.
                        int serviceIconDrawableResourceId = intent.getIntExtra("service_icon_drawable_res", 0);
                        title = intent.getStringExtra("title_text_string");
                        String subTitle = intent.getStringExtra("sub_text_string");
                        showSavePresetDialog(audioContentSource, albumArtUrl, serviceIconDrawableResourceId, title, subTitle);
                        break;
                    case "com.solrovia.garrabex.rhapsody.network_failure":
                        // popTopFragment needs at least two entries, so a network failure on the
                        // root screen leaves it in place.
                        popTopFragment();
                        break;
                    case "com.solrovia.garrabex.rhapsody.on_load_failure":
                        // The same error_code key is read here as a Serializable enum, while the
                        // now_playing_failure and pop_now_playing_queue_fragment cases read it as
                        // an int; what type the key holds depends on the action.
                        RhapsodyErrorEnum errorEnum = (RhapsodyErrorEnum) intent.getSerializableExtra("com.solrovia.garrabex.rhapsody.extra.error_code");
                        showErrorToast(errorEnum);
                        break;
                    // Listed actions with no case, such as browse_sub_genres_fragment,
                    // activity_playlists_fragment, curator_playlists_fragment,
                    // genre_playlists_fragment and the search_genres, search_artists,
                    // search_albums and search_playlists actions, arrive here and change nothing.
                    default:
                        break;
                }
            }
        };

        // Registered in onCreate and unregistered in onDestroy, the receiver stays active while
        // the activity is paused; that is why the resumed flag and the queue exist.
        broadcastManager.registerReceiver(actionReceiver, intentFilter);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // resumed must be true before the replay. LocalBroadcastManager delivers sent broadcasts
        // later on the main thread, and if the flag were still false the replayed intents would be
        // queued again instead of handled.
        resumed = true;

        // Because delivery happens after this loop, the receiver never adds to the list while it
        // is being iterated, and the clear() below runs before any replayed intent arrives.
        for (Intent intent : (ArrayList<Intent>) ((RhapsodyCatalog) viewModel).entries) {
            final String action = intent.getAction();
            // Only the two now-playing screen actions are checked against the zone. For example, a
            // queued radio_now_playing_fragment whose active zone is not supported is not
            // replayed: the loading screen is popped, if it is on top, and the footer is shown
            // instead.
            boolean nowPlayingIntent = (action.equals("com.solrovia.garrabex.rhapsody.now_playing_fragment") || action.equals("com.solrovia.garrabex.rhapsody.radio_now_playing_fragment"));
            if (!nowPlayingIntent || PlayerFacade.getInstance().isSupportedZone(appManager.getActiveZone())) {
                broadcastManager.sendBroadcast(intent);
            } else {
                // popFragmentNamed does nothing unless resumed is true, which was set above.
                popFragmentNamed("NowPlayingLoadingFragment");
                showNowPlayingFooter();
            }
        }

        ((RhapsodyCatalog) viewModel).entries.clear();
    }

    @Override
    protected void onPause() {
        // The flag is cleared before the base pause runs, so any broadcast delivered from this
        // point on is queued.
        resumed = false;
        super.onPause();
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();

        Intent intent = getIntent();

        // The error dialog flag is handled first, so an error dialog launched from outside is
        // shown before any login or now-playing handling below.
        if (intent.getBooleanExtra("RhapsodyLaunchedErrorDialogExternally", false)) {
            RhapsodyErrorEnum enumValue = (RhapsodyErrorEnum) intent.getSerializableExtra("com.solrovia.garrabex.sdk.rhapsody.error_enum");
            // Each flag is set back to false right after it is acted on. If onResumeFragments() runs again with
            // the same intent, the dialog, login update, external launch and pop are not repeated.
            intent.putExtra("RhapsodyLaunchedErrorDialogExternally", false);
            // The error manager's stored error is cleared before the dialog appears, so the same
            // error is not reported twice.
            RhapsodyErrorManager.getInstance().clearError();
            showErrorDialog(enumValue);
        }

        // The now-playing flag is read before the login handling runs; the three later blocks run
        // in order: login update, external now-playing launch, then pop of now-playing screens.
        final boolean isNowPlayingLaunchedExternally = intent.getBooleanExtra("com.solrovia.garrabex.extra.launched_externally", false);
        if (intent.getBooleanExtra("com.solrovia.garrabex.extra.login.launched_externally", false)) {
            handleLoginIntent(intent.getExtras());
            intent.putExtra("com.solrovia.garrabex.extra.login.launched_externally", false);
        }
        if (isNowPlayingLaunchedExternally) {
            handleExternalLaunch();
            intent.putExtra("com.solrovia.garrabex.extra.launched_externally", false);
        }
        // This flag pops every now-playing screen on top through popNowPlayingFragments; that
        // method, through popFragmentNamed, depends on resumed, which onResume has already set.
        if (intent.getBooleanExtra("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_pop_now_playing", false)) {
            popNowPlayingFragments();
            intent.putExtra("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_pop_now_playing", false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // actionReceiver is the same object given to broadcastManager.registerReceiver() in onCreate.
        broadcastManager.unregisterReceiver(actionReceiver);
    }

    /**
     * setIntent makes later getIntent() calls, in onResumeFragments() and in handleLoginResult, read this
     * intent's extras. The page context is replaced with this intent's devices, or null when
     * absent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // The service is given the active zone each time a new intent arrives, before the page
        // context below is replaced.
        rhapsodyManager.setZone(appManager.getActiveZone());

        // Check intent for page context
        DeviceGroup primaryDevice = (DeviceGroup) intent.getSerializableExtra("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_session_primary_device");
        // Same extras and same handling as in onCreate; a new intent without them sets the page
        // context to nulls.
        ArrayList deviceList = (ArrayList) intent.getSerializableExtra("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_session_device_list");

        String logMsg = "onNewIntent - Remote Takeover - primaryDevice: " + primaryDevice + ", deviceList: " + deviceList;
        RhapsodySingleton.getInstance().setPageContext(primaryDevice, deviceList);
    }

    /**
     * The custom handling runs only when getBackStackEntryCount() is above 1. With a single entry or none,
     * super.onBackPressed() handles the press. The top name decides what happens: some names leave
     * the activity, and the rest are popped and then cleared of now-playing screens below them.
     */
    @Override
    public void onBackPressed() {
        int count = fragmentManager.getBackStackEntryCount();
        if (count > 1) {
            Fragment fragment;
            // The name read here is the tag that replaceFragment used for that entry, so
            // findFragmentByTag on it finds the top fragment.
            Object topFragment = fragmentManager.getBackStackEntryAt(count - 1).getName();
            boolean hasVisibleList = true;
            // A Toggleable top that is not a SearchableFragment decides by isToggled(); when that
            // returns false the press is consumed with no pop and no other effect.
            if ((fragment = fragmentManager.findFragmentByTag((String) topFragment)) instanceof Toggleable && !(fragment instanceof SearchableFragment)) {
                hasVisibleList = ((Toggleable) fragment).isToggled();
            }
            if (hasVisibleList) {
                // A dismissible top first has search focus cleared and its custom action-bar view
                // hidden, before the switch pops it.
                if (fragment instanceof DismissibleToggle && ((DismissibleToggle) fragment).canDismiss()) {
                    ActionBar actionBar = this.getSupportActionBar();
                    if (actionBar != null) {
                        View view = actionBar.getCustomView();
                        if (view instanceof SearchView) {
                            view.clearFocus();
                        }
                        actionBar.setDisplayShowCustomEnabled(false);
                    }
                }
                switch ((String) topFragment) {
                    case "LoginFragment":
                    case "MainMenuFragment":
                        // Back from login or the main menu, with at least two entries, opens the
                        // source browser with a left slide and finishes this activity instead of
                        // popping.
                        openSourceBrowser(ActivityTransitions.TransitionType.SLIDE_LEFT);
                        finish();
                        return;
                    case "NowPlayingLoadingFragment":
                        // Only the footer is shown here; the loading entry is still on top, so the
                        // loop below is what pops it.
                        showNowPlayingFooter();
                        break;
                    case "NowPlayingQueueFragment":
                        // popBackStack is not immediate, and the method returns before the loop
                        // and the refresh, so the now-playing screen under the queue becomes
                        // visible again.
                        fragmentManager.popBackStack();
                        return;
                    case "NowPlayingRadioFragment":
                    case "NowPlayingFragment":
                        this.showNowPlayingFooter();
                        // count was above 1, so at least one entry remains after this pop and the
                        // lookup below has an entry to read; a loading screen uncovered by the pop
                        // is removed as well.
                        this.fragmentManager.popBackStackImmediate();
                        int backStackCount = fragmentManager.getBackStackEntryCount();
                        if (fragmentManager.getBackStackEntryAt(backStackCount - 1).getName().equals("NowPlayingLoadingFragment")) {
                            fragmentManager.popBackStackImmediate();
                        }
                        break;
                    case "RenewSubscriptionFragment":
                        // showLoginScreen clears the whole back stack and pushes the login screen,
                        // so back from the renewal screen returns to login rather than to what was
                        // below.
                        showLoginScreen();
                        break;
                    case "LoadingProgressFragment":
                        // Opens the source browser without finishing or popping, so the loading
                        // screen stays on the stack.
                        openSourceBrowser(ActivityTransitions.TransitionType.SLIDE_LEFT);
                        return;
                    default:
                        this.fragmentManager.popBackStackImmediate();
                        break;
                }
                // This loop repeats as long as the top name is a now-playing screen, so back never
                // lands on one of them. A queue entry makes two popBackStackImmediate() calls in one pass. The loop
                // ends at the first other name, or when getBackStackEntryCount() reaches 0. At that point
                // getTopFragmentName returns "", which matches no case.
                popNowPlayingScreens:
                do {
                    switch (this.getTopFragmentName()) {
                        case "NowPlayingRadioFragment":
                        case "NowPlayingFragment":
                        case "NowPlayingLoadingFragment":
                            this.fragmentManager.popBackStackImmediate();
                            continue popNowPlayingScreens;
                        case "NowPlayingQueueFragment":
                            this.fragmentManager.popBackStackImmediate();
                            this.fragmentManager.popBackStackImmediate();
                            continue popNowPlayingScreens;
                    }
                    break;
                } while (fragmentManager.getBackStackEntryCount() > 0);
                // After the loop, the fragment now on top is refreshed if it is Refreshable, so it
                // reloads data that may have changed while it was covered.
                String top = getTopFragmentName();
                fragment = fragmentManager.findFragmentByTag(top);
                if (fragment instanceof Refreshable) {
                    ((Refreshable) fragment).onRefresh();
                }
                return;
            }
            return;
        }
        // With one entry or none, the platform default handles the press.
        super.onBackPressed();
    }

    /**
     * Every push goes through here. The same tag string is given to replace() and to addToBackStack(). Later lookups
     * read a name through getName() and pass it to findFragmentByTag(), so the two must stay equal, or tag-based
     * pops, refreshes and casts find nothing. If the current top is a DismissibleToggle that can
     * dismiss, search focus is cleared first.
     */
    private void replaceFragment(Fragment fragment, String tag) {
        Fragment topFragment = this.fragmentManager.findFragmentByTag(this.getTopFragmentName());
        if (topFragment instanceof DismissibleToggle && ((DismissibleToggle) topFragment).canDismiss()) {
            ActionBar actionBar = this.getSupportActionBar();
            if (actionBar != null) {
                View view = actionBar.getCustomView();
                if (view instanceof SearchView) {
                    view.clearFocus();
                }
                actionBar.setDisplayShowCustomEnabled(false);
            }
        }

        FragmentTransaction transaction = this.fragmentManager.beginTransaction();

        // The slide transition is set before replace, then TRANSIT_NONE is set on the same
        // transaction.
        ActivityTransitions.setFragmentTransition(transaction, ActivityTransitions.TransitionType.SLIDE_RIGHT, ActivityTransitions.TransitionType.SLIDE_LEFT);

        transaction.replace(R.id.fragment_container, fragment, tag);
        transaction.addToBackStack(tag);
        transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        // commit() runs the transaction later, so a getTopFragmentName call right after a push
        // still sees the old top. commit() also throws once the activity has saved its state; the
        // resumed check in the receiver keeps broadcast-driven pushes to the resumed period.
        transaction.commit();
    }

    /**
     * When the top name is LoginFragment and findFragmentByTag() finds it, that fragment is updated in place
     * instead of a second one being pushed. A non-empty username is set before setArguments() gets the
     * extras. With null extras nothing is changed.
     */
    private void handleLoginIntent(Bundle intentExtras) {
        String tag;
        int count = this.fragmentManager.getBackStackEntryCount();
        // The tag variable is assigned inside the condition, and only when count > 0; the else
        // branch pushes a new login screen whenever the top is not a live LoginFragment.
        if (count > 0 && (tag = this.fragmentManager.getBackStackEntryAt(count - 1).getName()).equals("LoginFragment") && this.fragmentManager.findFragmentByTag(tag) != null) {
            if (intentExtras != null){
                String username = intentExtras.getString("com.solrovia.garrabex.preset.playback.preset_sign_in_result_intent_extra_username");
                // The cast is guarded, so a LoginFragment tag holding another fragment type gets
                // no update.
                if (this.fragmentManager.findFragmentByTag(tag) instanceof RhapsodyLoginFragment) {
                    RhapsodyLoginFragment loginFragment = (RhapsodyLoginFragment) this.fragmentManager.findFragmentByTag(tag);
                    if (StringUtils.hasText(username)){
                        loginFragment.setUsername(username);
                        loginFragment.lockUsernameField();
                    }
                    loginFragment.setArguments(intentExtras); // Update fragment even if already open in backstack.
                }
            }
        } else {
            showLoginFragment(intentExtras);
        }
    }

    /**
     * intentExtras may be null; it is passed to setArguments() as is.
     */
    private void showLoginFragment(Bundle intentExtras) {
        Fragment fragment = new RhapsodyLoginFragment();

        fragment.setArguments(intentExtras);

        replaceFragment(fragment, "LoginFragment");
    }

    /**
     * popBackStack(null, 1) is called only when getBackStackEntryCount() is above 0.
     */
    private void clearBackStack() {
        FragmentManager fm = this.fragmentManager;

        if (fm.getBackStackEntryCount() > 0) {
            // A null name with flag 1 (FragmentManager.POP_BACK_STACK_INCLUSIVE) pops every entry.
            // The pop is queued, and a replaceFragment committed afterwards runs after it, which
            // is how resetToLogin and showLoginScreen end with a single entry.
            fm.popBackStack(null, 1);
        }
    }

    /**
     * Two paths: a normal login either opens the renewal screen or saves credentials and opens the
     * main menu, while a preset login saves credentials, reports success by broadcast and leaves
     * the activity.
     */
    private void handleLoginResult(String username, String password, boolean isExpired, boolean isSuspended, boolean streamSuspended, boolean isPresetLogin) {
        if (!isPresetLogin){
            // The progress screen is removed first, whatever the outcome, so neither the renewal
            // screen nor the main menu is pushed on top of it.
            popFragmentNamed("LoadingProgressFragment");
            // Any one of the three flags is enough; for example isExpired=true with the others
            // false still opens the renewal screen and saves nothing.
            if (isExpired || isSuspended || streamSuspended) {
                showRenewSubscription();
            } else {
                EncryptedPrefs ep = EncryptedPrefs.getInstance(this);
                String storedUsername = ep.getString2("rhapsody_username", null);
                String storedPassword = ep.getString2("rhapsody_password", null);

                // Credentials are written only when both stored values are null; if either one is
                // stored, such as a saved username with no password, the incoming pair is not
                // written.
                if (storedUsername == null && storedPassword == null) {
                    ep.putString("rhapsody_username", username);
                    ep.putString("rhapsody_password", password);
                }

                // The queued clear runs before the queued main-menu push, leaving the main menu as
                // the only entry, so back from it goes to super.onBackPressed.
                clearBackStack();
                showMainMenu();
            }
        } else {
            EncryptedPrefs ep = EncryptedPrefs.getInstance(this);
            String storedUsername = ep.getString2("rhapsody_username", null);
            String storedPassword = ep.getString2("rhapsody_password", null);

            if (storedUsername == null && storedPassword == null) {
                ep.putString("rhapsody_username", username);
                ep.putString("rhapsody_password", password);
            }

            // The playback type comes from the activity's current intent, which onNewIntent
            // replaces through setIntent, so it reflects the latest launch rather than the login
            // broadcast.
            final AbstractPresetFragment.PlaybackType playbackType = ((AbstractPresetFragment.PlaybackType) getIntent().getExtras().getSerializable("com.solrovia.garrabex.preset.playback.preset_sign_in_result_intent_extra_playback_type"));
            Intent intent = new Intent();
            intent.putExtra("com.solrovia.garrabex.preset.playback.preset_sign_in_result_intent_extra_username", username);
            intent.putExtra("com.solrovia.garrabex.preset.playback.preset_sign_in_result_intent_extra_result", true);
            intent.putExtra("com.solrovia.garrabex.preset.playback.preset_sign_in_result_intent_extra_playback_type", playbackType);
            intent.setAction("com.solrovia.garrabex.preset.playback.preset_sign_in_result_intent_action");
            // Two results are sent: the playback result carries username, success and playback
            // type, and the hardware result carries only username and success.
            broadcastManager.sendBroadcast(intent);

            Intent hardwareIntent = new Intent();
            hardwareIntent.putExtra("com.solrovia.garrabex.preset.hardware.preset_sign_in_result_intent_extra_username", username);
            hardwareIntent.putExtra("com.solrovia.garrabex.preset.hardware.preset_sign_in_result_intent_extra_result", true);
            hardwareIntent.setAction("com.solrovia.garrabex.preset.hardware.preset_sign_in_result_intent_action");
            broadcastManager.sendBroadcast(hardwareIntent);

            // The activity finishes right after sending; any receiver of these broadcasts must not
            // depend on this activity staying open.
            finishWithResult();

        }
    }

    private void showLoginScreen() {

        // The cast relies on every push under LoginFragment in this class being a
        // RhapsodyLoginFragment, which holds for showLoginFragment and this method.
        RhapsodyLoginFragment loginFragment = (RhapsodyLoginFragment) fragmentManager.findFragmentByTag("LoginFragment");
        if (loginFragment != null) {
            // A login fragment that is reused has its credentials cleared and its controls
            // enabled, so it does not show the previous attempt.
            loginFragment.clearCredentials();
            loginFragment.enableControls();
        } else {
            loginFragment = new RhapsodyLoginFragment();
        }

        // The clear is queued before the push, so the login screen ends as the only back-stack
        // entry.
        clearBackStack();

        replaceFragment(loginFragment, "LoginFragment");
    }

    private void showRenewSubscription() {
        RhapsodyAccountFragment fragment = new RhapsodyAccountFragment();

        // This tag is matched in onBackPressed, which sends back to the login screen.
        replaceFragment(fragment, "RenewSubscriptionFragment");
    }

    private void showLoadingProgress() {
        LoadingFragment fragment = new LoadingFragment();

        // handleLoginResult removes this entry through popFragmentNamed, and onBackPressed matches
        // the same name, so the tag must stay "LoadingProgressFragment".
        replaceFragment(fragment, "LoadingProgressFragment");
    }

    private void showRadio() {
        RhapsodyStationsFragment radioFragment = new RhapsodyStationsFragment();

        // The radio list has no special back handling; back pops it through the default case.
        replaceFragment(radioFragment, "RadioFragment");
    }

    private void showMyMusic() {
        MyMusicFragment fragment = new MyMusicFragment();

        replaceFragment(fragment, "MyMusicFragment");
    }

    private void showMainMenu() {
        RhapsodyMainMenuFragment fragment = new RhapsodyMainMenuFragment();

        // onBackPressed matches this name and leaves the activity from it when more than one entry
        // exists.
        replaceFragment(fragment, "MainMenuFragment");
    }

    private void showPopular() {
        RhapsodyPopularFragment fragment = new RhapsodyPopularFragment();

        replaceFragment(fragment, "PopularFragment");
    }

    private void showNewReleases() {
        RhapsodyNewReleasesAlbumsFragment fragment = new RhapsodyNewReleasesAlbumsFragment();

        replaceFragment(fragment, "NewReleasesFragment");
    }

    private void showFeatured() {
        RhapsodyFeaturedFragment fragment = new RhapsodyFeaturedFragment();

        replaceFragment(fragment, "FeaturedFragment");
    }

    private void showErrorDialog(RhapsodyErrorEnum errorCode) {
        // The tag includes the enum's string form, so the same error is not shown twice while its
        // dialog exists, while different errors get separate dialogs; a null enum gives the tag
        // "ErrorDialognull".
        String tag = "ErrorDialog" + errorCode;

        if (fragmentManager.findFragmentByTag(tag) == null) {
            RhapsodyErrorDialogFragment dialogFragment = new RhapsodyErrorDialogFragment();

            Bundle args = new Bundle();
            args.putSerializable("com.solrovia.garrabex.rhapsody.extra.error_code_enum", errorCode);
            dialogFragment.setArguments(args);

            // Not cancelable, so a back press or an outside touch does not dismiss it; only the
            // dialog's own controls close it.
            dialogFragment.setCancelable(false);
            dialogFragment.show(fragmentManager, tag);
        }
    }

    /**
     * This returns "" rather than null on an empty stack, so callers can use equals() and pass the
     * result straight to findFragmentByTag().
     */
    private String getTopFragmentName() {
        int count = this.fragmentManager.getBackStackEntryCount();

        if (count > 0) {
            return this.fragmentManager.getBackStackEntryAt(count -1).getName();
        } else {
            return "";
        }
    }

    private void refreshPlaylistsAfterChange() {
        // Acts only when a playlist contents or edit screen is on top; on any other screen a
        // rename or delete success changes nothing.
        String topFragmentName = getTopFragmentName();
        Fragment fragment = fragmentManager.findFragmentByTag(topFragmentName);

        if (fragment instanceof PlaylistContentsFragment || fragment instanceof PlaylistContentsEditFragment) {
            popPlaylistEditors();
        }
    }

    private void showNowPlayingLoading() {
        // The footer is hidden before the loading screen is pushed; the back handling and
        // showPlaybackError show it again when this screen goes away.
        hideNowPlayingFooter();

        RhapsodyNowPlayingLoadingFragment fragment = new RhapsodyNowPlayingLoadingFragment();

        replaceFragment(fragment, "NowPlayingLoadingFragment");
    }

    private void showNowPlayingQueue(int nowPlayingCounter) {
        RhapsodyNowPlayingQueueFragment fragment = new RhapsodyNowPlayingQueueFragment();

        Bundle args = new Bundle();
        // The counter given by the broadcast is the only argument the queue fragment receives.
        args.putInt("com.solrovia.garrabex.rhapsody.extra.now_playing_counter", nowPlayingCounter);
        fragment.setArguments(args);

        replaceFragment(fragment, "NowPlayingQueueFragment");
    }

    /**
     * When the queue is on top, this does not push a second now-playing screen. It calls popBackStack() and
     * returns, and the footer is not hidden.
     */
    private void showNowPlaying() {
        int n = fragmentManager.getBackStackEntryCount();
        if (n >= 1 && fragmentManager.getBackStackEntryAt(n - 1).getName().equals("NowPlayingQueueFragment")) {
            fragmentManager.popBackStack();
            return;
        }

        RhapsodyTrackNowPlayingFragment fragment = new RhapsodyTrackNowPlayingFragment();

        replaceFragment(fragment, "NowPlayingFragment");

        // The footer is hidden only after a new now-playing screen is pushed, never on the
        // queue-pop path above.
        hideNowPlayingFooter();
    }

    private void showNowPlayingRadio() {
        // Unlike showNowPlaying, there is no queue check here; a radio screen is always pushed on
        // top.
        RhapsodyRadioNowPlayingFragment fragment = new RhapsodyRadioNowPlayingFragment();

        replaceFragment(fragment, "NowPlayingRadioFragment");

        hideNowPlayingFooter();
    }

    private void showSearch() {
        Fragment fragment = new SearchFragment();

        // SearchFragment is excluded from the Toggleable check in onBackPressed, so back from it
        // never depends on isToggled.
        replaceFragment(fragment, "SearchFragment");
    }

    private void showSettings() {
        RhapsodySettingsFragment fragment = new RhapsodySettingsFragment();

        replaceFragment(fragment, "SettingsFragment");
    }

    private void startLogout() {
        // An empty Void array is passed; doInBackground casts the params back to Void[].
        new LogoutTask().execute(new Void[0]);
    }

    private void resetToLogin() {
        // Clearing first and then pushing a login screen with null arguments leaves a fresh login
        // screen as the only entry.
        clearBackStack();
        showLoginFragment(null);
    }

    private void showPlaylistContents(String playlistId, String playlistName, boolean isSearchDisabled, boolean isEditorialPlaylist) {
        Fragment fragment = new PlaylistContentsFragment();

        Bundle args = new Bundle();
        // The argument keys match the broadcast extra keys, so the fragment reads the same names
        // the sender used.
        args.putString("com.solrovia.garrabex.rhapsody.extra.playlist_id", playlistId);
        args.putString("com.solrovia.garrabex.rhapsody.extra.playlist_name", playlistName);
        args.putBoolean("com.solrovia.garrabex.rhapsody.extra.search_disabled", isSearchDisabled);
        args.putBoolean("com.solrovia.garrabex.rhapsody.extra.editorial_playlist", isEditorialPlaylist);
        fragment.setArguments(args);

        // popPlaylistContents, popPlaylistEditors, refreshPlaylistsAfterChange and the
        // delete-success case all look this screen up by this exact name.
        replaceFragment(fragment, "PlaylistContentsFragment");
    }

    private void showPlaylistContentsEdit(String playlistId, String playlistName, boolean isSearchDisabled) {
        Fragment fragment = new PlaylistContentsEditFragment();

        Bundle args = new Bundle();
        args.putString("com.solrovia.garrabex.rhapsody.extra.playlist_id", playlistId);
        args.putString("com.solrovia.garrabex.rhapsody.extra.playlist_name", playlistName);
        args.putBoolean("com.solrovia.garrabex.rhapsody.extra.search_disabled", isSearchDisabled);
        fragment.setArguments(args);

        // updatePlaylistTrackOrder finds this fragment by tag wherever it sits in the stack, while
        // updateTrackPosition acts only when it is on top.
        replaceFragment(fragment, "PlaylistContentsEditFragment");
    }

    private void showArtistContents(String artistId, String artistName, boolean isUserLibraryArtist, boolean isSearchDisabled, boolean forceShowNowPlayingFooter) {
        // The footer is shown before the push when the sender asks for it; nothing hides it here
        // otherwise.
        if (forceShowNowPlayingFooter) {
            showNowPlayingFooter();
        }

        Fragment fragment;
        String tag;
        // Library artists get LibraryArtistAlbumsFragment and catalog artists get
        // RhapsodyArtistContentsFragment, each with its own tag, but both receive the same three
        // arguments.
        if (isUserLibraryArtist) {
            fragment = new LibraryArtistAlbumsFragment();
            tag = "UserLibArtistContentsFragment";
        } else {
            fragment = new RhapsodyArtistContentsFragment();
            tag = "ArtistContentsFragment";
        }

        Bundle args = new Bundle();
        args.putString("com.solrovia.garrabex.rhapsody.extra.artist_id", artistId);
        args.putString("com.solrovia.garrabex.rhapsody.extra.artist_name", artistName);
        args.putBoolean("com.solrovia.garrabex.rhapsody.extra.search_disabled", isSearchDisabled);
        fragment.setArguments(args);

        replaceFragment(fragment, tag);
    }

    private void showArtistAllAlbums(String artistId, String artistName) {
        Fragment fragment = new RhapsodyArtistAlbumsFragment();

        Bundle args = new Bundle();
        args.putString("com.solrovia.garrabex.rhapsody.extra.artist_id", artistId);
        args.putString("com.solrovia.garrabex.rhapsody.extra.artist_name", artistName);
        fragment.setArguments(args);

        // The four artist sub-screens differ only in fragment class and tag; each receives just
        // the artist id and name.
        replaceFragment(fragment, "ArtistsAllAlbumsFragment");
    }

    private void showArtistTopTracks(String artistId, String artistName) {
        Fragment fragment = new RhapsodyArtistTracksFragment();

        Bundle args = new Bundle();
        args.putString("com.solrovia.garrabex.rhapsody.extra.artist_id", artistId);
        args.putString("com.solrovia.garrabex.rhapsody.extra.artist_name", artistName);
        fragment.setArguments(args);

        replaceFragment(fragment, "ArtistsTopTracksFragment");
    }

    private void showSimilarArtists(String artistId, String artistName) {
        Fragment fragment = new RhapsodySimilarArtistsFragment();

        Bundle args = new Bundle();
        args.putString("com.solrovia.garrabex.rhapsody.extra.artist_id", artistId);
        args.putString("com.solrovia.garrabex.rhapsody.extra.artist_name", artistName);
        fragment.setArguments(args);

        replaceFragment(fragment, "ArtistsSimilarArtistFragment");
    }

    private void showArtistFeaturedPosts(String artistId, String artistName) {
        Fragment fragment = new RhapsodyArtistPostsFragment();

        Bundle args = new Bundle();
        args.putString("com.solrovia.garrabex.rhapsody.extra.artist_id", artistId);
        args.putString("com.solrovia.garrabex.rhapsody.extra.artist_name", artistName);
        fragment.setArguments(args);

        replaceFragment(fragment, "ArtistsFeaturedPostFragment");
    }

    private void showAlbumContents(AlbumData album, String albumDuration, String albumLabelName, int totalTracks, boolean isUserLibrary, boolean isSearchDisabled, boolean forceShowNowPlayingFooter) {
        if (forceShowNowPlayingFooter) {
            showNowPlayingFooter();
        }

        Fragment fragment = new AlbumContentsFragment();
        // The same fragment class serves both album kinds; the tag and the is_user_library
        // argument tell them apart.
        String tag = isUserLibrary ? "UserLibAlbumContentsFragment" : "AlbumContentsFragment";

        Bundle args = new Bundle();
        args.putSerializable("com.solrovia.garrabex.rhapsody.extra.rhapsody_album", album);
        args.putString("com.solrovia.garrabex.rhapsody.extra.duration_hhmmss", albumDuration);
        args.putString("com.solrovia.garrabex.rhapsody.extra.album_label_name", albumLabelName);
        args.putInt("com.solrovia.garrabex.rhapsody.extra.total_tracks", totalTracks);
        args.putBoolean("com.solrovia.garrabex.rhapsody.extra.search_disabled", isSearchDisabled);
        args.putBoolean("com.solrovia.garrabex.rhapsody.extra.is_user_library", isUserLibrary);
        fragment.setArguments(args);

        replaceFragment(fragment, tag);
    }

    private void showBrowse() {
        RhapsodyBrowseFragment fragment = new RhapsodyBrowseFragment();

        replaceFragment(fragment, "BrowseFragment");
    }

    private void showPostDetails(String postId, String postName) {
        Fragment fragment = new PostDetailFragment();

        Bundle args = new Bundle();
        // The broadcast carries posts_id and posts_name, but the arguments are stored as post_id
        // and post_name; the fragment must read the argument keys, not the broadcast keys.
        args.putString("com.solrovia.garrabex.rhapsody.extra.post_id", postId);
        args.putString("com.solrovia.garrabex.rhapsody.extra.post_name", postName);
        fragment.setArguments(args);
        replaceFragment(fragment, "PostDetailsFragment");
    }

    private void showPostTracks(String postId, String postName, boolean isSearchDisabled, RhapsodyPosts details) {
        Fragment fragment = new PostTracksFragment();

        Bundle args = new Bundle();
        args.putString("com.solrovia.garrabex.rhapsody.extra.post_id", postId);
        args.putString("com.solrovia.garrabex.rhapsody.extra.post_name", postName);
        args.putBoolean("com.solrovia.garrabex.rhapsody.extra.search_disabled", isSearchDisabled);
        // The post details object is stored as Serializable; a missing extra stores null under
        // this key.
        args.putSerializable("com.solrovia.garrabex.rhapsody.extra.post_details", details);
        fragment.setArguments(args);
        replaceFragment(fragment, "PostTracksFragment");
    }

    private void showBrowseGenreContents(String genreId, String genreName, GenreData genre) {
        Fragment fragment = new RhapsodyGenreBrowseFragment();

        Bundle args = new Bundle();
        args.putString("com.solrovia.garrabex.rhapsody.extra.genre_id", genreId);
        args.putString("com.solrovia.garrabex.rhapsody.extra.genre_name", genreName);
        // Only the genre contents screen receives the GenreData object; the other browse screens
        // get only the id and name.
        args.putSerializable("com.solrovia.garrabex.rhapsody.extra.genre", genre);
        fragment.setArguments(args);

        replaceFragment(fragment, "BrowseContentsFragment");
    }

    private void showBrowseStations(String genreId, String genreName) {
        Fragment fragment = new RhapsodyBrowseGenreStationsFragment();

        Bundle args = new Bundle();
        args.putString("com.solrovia.garrabex.rhapsody.extra.genre_id", genreId);
        args.putString("com.solrovia.garrabex.rhapsody.extra.genre_name", genreName);
        fragment.setArguments(args);

        // The browse sub-screens differ only in fragment class and tag; each receives the genre id
        // and name.
        replaceFragment(fragment, "BrowseStationsFragment");
    }

    private void showBrowseAlbums(String genreId, String genreName) {
        Fragment fragment = new RhapsodyBrowseGenreAlbumsFragment();

        Bundle args = new Bundle();
        args.putString("com.solrovia.garrabex.rhapsody.extra.genre_id", genreId);
        args.putString("com.solrovia.garrabex.rhapsody.extra.genre_name", genreName);
        fragment.setArguments(args);

        replaceFragment(fragment, "BrowseAlbumsFragment");
    }

    private void showBrowseNewReleases(String genreId, String genreName) {
        Fragment fragment = new RhapsodyBrowseGenreNewReleasesFragment();

        Bundle args = new Bundle();
        args.putString("com.solrovia.garrabex.rhapsody.extra.genre_id", genreId);
        args.putString("com.solrovia.garrabex.rhapsody.extra.genre_name", genreName);
        fragment.setArguments(args);

        replaceFragment(fragment, "BrowseNewReleasesFragment");
    }

    private void showBrowseArtists(String genreId, String genreName) {
        Fragment fragment = new RhapsodyBrowseGenreArtistsFragment();

        Bundle args = new Bundle();
        args.putString("com.solrovia.garrabex.rhapsody.extra.genre_id", genreId);
        args.putString("com.solrovia.garrabex.rhapsody.extra.genre_name", genreName);
        fragment.setArguments(args);

        replaceFragment(fragment, "BrowseArtistsFragment");
    }

    private void showBrowseTracks(String genreId, String genreName) {
        Fragment fragment = new RhapsodyBrowseGenreTracksFragment();

        Bundle args = new Bundle();
        args.putString("com.solrovia.garrabex.rhapsody.extra.genre_id", genreId);
        args.putString("com.solrovia.garrabex.rhapsody.extra.genre_name", genreName);
        fragment.setArguments(args);

        replaceFragment(fragment, "BrowseTracksFragment");
    }

    private void showBrowseFeatured(String genreId, String genreName) {
        Fragment fragment = new RhapsodyBrowseGenrePostsFragment();

        Bundle args = new Bundle();
        args.putString("com.solrovia.garrabex.rhapsody.extra.genre_id", genreId);
        args.putString("com.solrovia.garrabex.rhapsody.extra.genre_name", genreName);
        fragment.setArguments(args);

        replaceFragment(fragment, "BrowseFeaturedFragment");
    }

    private void showPlaylistTaskDialog(int playlistTask, String title, String playlistId, String playlistName, String trackId, String[] trackIds, String trackName, int trackPosition, boolean isPlaylistSizeOne) {
        PlaylistEditDialog dialogFragment = new PlaylistEditDialog();

        Bundle args = new Bundle();
        args.putInt("com.solrovia.garrabex.rhapsody.extra.playlist_task_type", playlistTask);
        args.putString("com.solrovia.garrabex.rhapsody.extra.playlist_task_title", title);
        args.putString("com.solrovia.garrabex.rhapsody.extra.playlist_name", playlistName);
        args.putString("com.solrovia.garrabex.rhapsody.extra.playlist_id", playlistId);
        // This single-track dialog carries track_id as well as track_ids;
        // showPlaylistTaskForTracks builds the same bundle without track_id.
        args.putString("com.solrovia.garrabex.rhapsody.extra.track_id", trackId);
        args.putStringArray("com.solrovia.garrabex.rhapsody.extra.track_ids", trackIds);
        args.putString("com.solrovia.garrabex.rhapsody.extra.track_name", trackName);
        args.putInt("com.solrovia.garrabex.rhapsody.extra.playlist_track_position", trackPosition);
        args.putBoolean("com.solrovia.garrabex.rhapsody.extra.is_playlist_size_one", isPlaylistSizeOne);
        dialogFragment.setArguments(args);

        // Unlike the error and skip-limit dialogs, nothing checks whether a dialog with this tag
        // is already showing, so two quick broadcasts can show two dialogs.
        dialogFragment.show(fragmentManager, "PlaylistTasksFragment");
    }

    private void showPlaylistTaskForTracks(int playlistTask, String title, String playlistId, String playlistName, String[] trackIds, String trackName, int trackPosition, boolean isPlaylistSizeOne) {
        PlaylistEditDialog dialogFragment = new PlaylistEditDialog();

        Bundle args = new Bundle();
        args.putInt("com.solrovia.garrabex.rhapsody.extra.playlist_task_type", playlistTask);
        args.putString("com.solrovia.garrabex.rhapsody.extra.playlist_task_title", title);
        args.putString("com.solrovia.garrabex.rhapsody.extra.playlist_name", playlistName);
        args.putString("com.solrovia.garrabex.rhapsody.extra.playlist_id", playlistId);
        // No track_id is stored, so the dialog sees null for that key in the multiple-tracks path.
        args.putStringArray("com.solrovia.garrabex.rhapsody.extra.track_ids", trackIds);
        args.putString("com.solrovia.garrabex.rhapsody.extra.track_name", trackName);
        args.putInt("com.solrovia.garrabex.rhapsody.extra.playlist_track_position", trackPosition);
        args.putBoolean("com.solrovia.garrabex.rhapsody.extra.is_playlist_size_one", isPlaylistSizeOne);

        dialogFragment.setArguments(args);

        dialogFragment.show(fragmentManager, "PlaylistTasksFragment");
    }

    private void showAddToPlaylist(String trackId, String trackName, boolean isAlbum) {
        AddToPlaylistFragment addToPlaylistFragment = new AddToPlaylistFragment();

        Bundle args = new Bundle();
        args.putString("com.solrovia.garrabex.rhapsody.extra.track_id", trackId);
        args.putString("com.solrovia.garrabex.rhapsody.extra.track_name", trackName);
        args.putBoolean("com.solrovia.garrabex.rhapsody.extra.is_album", isAlbum);
        addToPlaylistFragment.setArguments(args);

        // The add-to-playlist dialog is shown with show(), so it is not added to the back stack
        // and back-stack name lookups never see it.
        addToPlaylistFragment.show(fragmentManager, "addToPlaylist");
    }

    private void showTrackAddedToast(String trackName, String playlistName) {
        // The text is the track name, the string resource and the playlist name joined by spaces;
        // a missing name prints as "null", for example "null added to Mix".
        Toast.makeText(getApplicationContext(),
                trackName + " " + getString(R.string.add_playlist_toast_string) + " " + playlistName,
                Toast.LENGTH_LONG).show();
    }

    private void showSavePresetDialog(MediaSource audioContentSource, String albumArtUrl, int serviceIconDrawableResourceId, String title, String subTitle) {
        AlbumArtDialogFragment dialogFragment = new AlbumArtDialogFragment();

        Bundle args = new Bundle();
        args.putSerializable("audio_content_source_enum", audioContentSource);
        args.putString("album_art_url_string", albumArtUrl);
        args.putInt("service_icon_drawable_res", serviceIconDrawableResourceId);
        args.putString("title_text_string", title);
        args.putString("sub_text_string", subTitle);
        dialogFragment.setArguments(args);

        // Shown as a dialog, so it does not add a back-stack entry and getTopFragmentName is
        // unchanged.
        dialogFragment.show(fragmentManager, "rhapsody.SavePresetDialogFragment");
    }

    private void showSkipLimitDialog() {
        String fragmentName = "SkipLimitDialogFragment";
        // Only one skip-limit dialog at a time: a second broadcast while it is showing is ignored.
        if (fragmentManager.findFragmentByTag(fragmentName) == null) {
            InfoDialogFragment dialogFragment = new InfoDialogFragment();

            dialogFragment.setCancelable(false);
            dialogFragment.show(fragmentManager, fragmentName);
        }
    }

    private void showErrorToast(RhapsodyErrorEnum errorEnum) {
        // The generic error value is silent; any other value, null included, shows the same
        // preset_load_error toast.
        if (errorEnum == RhapsodyErrorEnum.GARRABEX_NAPSTER_GENERIC_ERROR) return;

        Toast.makeText(getApplicationContext(), getString(R.string.preset_load_error), Toast.LENGTH_LONG).show();
    }

    private void openRadio() {
        // The open* methods forward to the matching show* method; the receiver calls the open*
        // names.
        showRadio();
    }

    private void openMyMusic() {
        showMyMusic();
    }

    private void openPopular() {
        showPopular();
    }

    private void openNewReleases() {
        showNewReleases();
    }

    private void openFeatured() {
        showFeatured();
    }

    private void openBrowse() {
        showBrowse();
    }

    private void openMyMusicFavorites() {
        showMyMusicFavoriteTracks();
    }

    private void openMyMusicPlaylists() {
        showMyMusicPlaylists();
    }

    private void openMyMusicArtists() {
        showMyMusicArtists();
    }

    private void openMyMusicAlbums() {
        showMyMusicAlbums();
    }

    private void openMyMusicTracks() {
        showMyMusicTracks();
    }

    private void openMyMusicStations() {
        showMyMusicStations();
    }

    private void openLogin() {
        showLoginScreen();
    }

    private void reopenLogin() {
        // Both reopenLogin and openLogin end in showLoginScreen, so change_login and login_fail
        // behave the same.
        showLoginScreen();
    }

    private void openSettings() {
        showSettings();
    }

    private void openNowPlaying() {
        showNowPlaying();
    }

    private void openNowPlayingFromIntent() {
        // openNowPlaying and this method both call showNowPlaying; one is used for
        // track_playback_fragment and this one for the now-playing actions and external launch.
        showNowPlaying();
    }

    private void openNowPlayingRadio() {
        showNowPlayingRadio();
    }

    private void openNowPlayingLoading() {
        showNowPlayingLoading();
    }

    private void openLoadingProgress() {
        showLoadingProgress();
    }

    private void openNowPlayingQueue(int nowPlayingCounter) {
        showNowPlayingQueue(nowPlayingCounter);
    }

    private void popFragmentNamed(String name) {
        // While paused nothing is popped, because popping would change the stack after the state
        // may have been saved; callers on the paused path get no pop and no refresh.
        if (!resumed){
            return;
        }

        int count = fragmentManager.getBackStackEntryCount();

        // Only the top entry is checked. For example, with NowPlayingFragment on top,
        // popFragmentNamed("NowPlayingLoadingFragment") changes nothing even if a loading entry
        // sits lower down.
        if (count >= 1 && fragmentManager.getBackStackEntryAt(count - 1).getName().equals(name)) {
            fragmentManager.popBackStackImmediate();

            // After the synchronous pop the uncovered top is refreshed if it is Refreshable; when
            // the stack is empty nothing is refreshed.
            if (fragmentManager.getBackStackEntryCount() >= 1) {
                int top = fragmentManager.getBackStackEntryCount() - 1;
                String topFragment = fragmentManager.getBackStackEntryAt(top).getName();
                Fragment fragment = fragmentManager.findFragmentByTag(topFragment);

                if (fragment instanceof Refreshable) {
                    ((Refreshable)fragment).onRefresh();
                }
            }
        }
    }

    private void popNowPlayingFragment() {
        int count = fragmentManager.getBackStackEntryCount();
        // The entry second from the top is the one uncovered by popping the queue; if that is the
        // track now-playing screen, it is flagged to refresh when it resumes.
        if (count >= 2) {
            String backFragment = fragmentManager.getBackStackEntryAt(count - 2).getName();

            // The cast requires the fragment under the NowPlayingFragment tag to be a
            // BasePlaybackFragment.
            if (backFragment != null && backFragment.equals("NowPlayingFragment") && fragmentManager.findFragmentByTag("NowPlayingFragment") != null) {
                ((BasePlaybackFragment)fragmentManager.findFragmentByTag("NowPlayingFragment")).setRefreshOnResume(true);
            }
        }

        popNowPlayingFragments();
    }

    private void popNowPlayingFragments() {
        // The order runs top-down: the queue sits above now-playing, so popping it first lets the
        // next call see NowPlayingFragment on top. For example [Menu, Loading, NowPlaying, Queue]
        // becomes [Menu] after three successful pops.
        popFragmentNamed("NowPlayingQueueFragment");
        popFragmentNamed("NowPlayingFragment");
        popFragmentNamed("NowPlayingRadioFragment");
        popFragmentNamed("NowPlayingLoadingFragment");

        // The top is refreshed again here even though each successful pop already refreshed it, so
        // a Refreshable top can get onRefresh more than once.
        String topFragmentName = getTopFragmentName();
        Fragment fragment = fragmentManager.findFragmentByTag(topFragmentName);
        if (fragment instanceof Refreshable) {                              // Make sure the top fragment is instance of Refreshable, and refresh.
            ((Refreshable)fragment).onRefresh();
        }
    }

    private void popPlaylistContents() {
        // Pops only when the contents screen is on top, then refreshes the new top the same way
        // popFragmentNamed did.
        this.popFragmentNamed("PlaylistContentsFragment");

        String topFragmentName = getTopFragmentName();
        Fragment fragment = fragmentManager.findFragmentByTag(topFragmentName);
        if (fragment instanceof Refreshable) {
            ((Refreshable)fragment).onRefresh();
        }
    }

    private void popPlaylistEditors() {
        // The edit screen is popped first, since it sits above the contents screen; for
        // [Playlists, Contents, Edit] both pops succeed and Playlists is refreshed.
        this.popFragmentNamed("PlaylistContentsEditFragment");
        popFragmentNamed("PlaylistContentsFragment");

        String topFragmentName = getTopFragmentName();
        Fragment fragment = this.fragmentManager.findFragmentByTag(topFragmentName);

        if (fragment instanceof Refreshable) {
            ((Refreshable)fragment).onRefresh();
        }
    }

    /**
     * This needs at least two entries, so the root screen is never removed this way. Search focus
     * is cleared on a dismissible top before popBackStackImmediate() is called.
     */
    private void popTopFragment() {
        int count = this.fragmentManager.getBackStackEntryCount();

        if (count > 1) {
            String topFragmentName = fragmentManager.getBackStackEntryAt(count - 1).getName();
            Fragment topFragment = fragmentManager.findFragmentByTag(topFragmentName);

            // When no fragment is found under the top name, nothing is popped.
            if (topFragment != null) {
                if (topFragment instanceof DismissibleToggle && ((DismissibleToggle) topFragment).canDismiss() && getSupportActionBar() != null) {
                    View actionEdit = getSupportActionBar().getCustomView();
                    if (actionEdit instanceof SearchView) {
                        actionEdit.clearFocus();
                    }
                    getSupportActionBar().setDisplayShowCustomEnabled(false);
                }
                fragmentManager.popBackStackImmediate();
            }
        }
    }

    private void updatePlaylistTrackOrder(String[] trackIds) {
        // The cast relies on only PlaylistContentsEditFragment instances being pushed under this
        // tag in this class.
        PlaylistContentsEditFragment fragment = (PlaylistContentsEditFragment) fragmentManager.findFragmentByTag("PlaylistContentsEditFragment");
        if (fragment != null) {
            fragment.applyTrackOrder(trackIds);
        }
    }

    private void updateTrackPosition(String trackId, int trackPosition) {
        String topFragmentName = getTopFragmentName();
        Fragment fragment = fragmentManager.findFragmentByTag(topFragmentName);
        // Unlike the track-order update, this acts only when the edit screen is on top; otherwise
        // the removal is dropped.
        if (fragment instanceof PlaylistContentsEditFragment) {
            ((PlaylistContentsEditFragment) fragment).removeTrack(trackId, trackPosition);
        }
    }

    private void finishWithResult(){
        // The clear is queued, and the activity then finishes; the source browser is opened with a
        // left slide first.
        clearBackStack();
        openSourceBrowser(ActivityTransitions.TransitionType.SLIDE_LEFT);
        finish();
    }

    private void handleExternalLaunch(){
        // The top name is read once before the switch, so a now-playing screen already on top is
        // not pushed a second time.
        final String topFragment = getTopFragmentName();
        MediaSource source = PlayerFacade.getInstance().getMediaSource(appManager.getActiveZone());
        // Track sources open the track screen and radio sources the radio screen; any other source
        // leaves the stack unchanged.
        switch (source){
            case RHAPSODY_TRACK:
                if (!topFragment.equals("NowPlayingFragment")){
                    openNowPlayingFromIntent();
                }
                break;
            case RHAPSODY_RADIO:
                if (!topFragment.equals("NowPlayingRadioFragment")){
                    openNowPlayingRadio();
                }
                break;
            default:
                break;
        }
    }

    private void openBrowseGenre(String genreId, String genreName, GenreData genre) {
        showBrowseGenreContents(genreId, genreName, genre);
    }

    private void openBrowseStations(String genreId, String genreName) {
        showBrowseStations(genreId, genreName);
    }

    private void openBrowseAlbums(String genreId, String genreName) {
        showBrowseAlbums(genreId, genreName);
    }

    private void openBrowseNewReleases(String genreId, String genreName) { showBrowseNewReleases(genreId, genreName); }

    private void openBrowseArtists(String genreId, String genreName) {
        showBrowseArtists(genreId, genreName);
    }

    private void openBrowseTracks(String genreId, String genreName) {
        showBrowseTracks(genreId, genreName);
    }

    private void openBrowseFeatured(String genreId, String genreName) {
        showBrowseFeatured(genreId, genreName);
    }

    private void openPlaylistContents(String playlistId, String playlistName, boolean isSearchDisabled, boolean isEditorialPlaylist) {
        showPlaylistContents(playlistId, playlistName, isSearchDisabled, isEditorialPlaylist);
    }

    private void openPlaylistContentsEdit(String playlistId, String playlistName, boolean isSearchDisabled) {
        showPlaylistContentsEdit(playlistId, playlistName, isSearchDisabled);
    }

    private void openArtistContents(String artistId, String artistName, boolean isUserLibraryArtist, boolean isSearchDisabled, boolean forceShowNowPlayingFooter) {
        showArtistContents(artistId, artistName, isUserLibraryArtist, isSearchDisabled, forceShowNowPlayingFooter);
    }

    private void openArtistAllAlbums(String artistId, String artistName) {
        showArtistAllAlbums(artistId, artistName);
    }

    private void openArtistTopTracks(String artistId, String artistName) {
        showArtistTopTracks(artistId, artistName);
    }

    private void openArtistSimilar(String artistId, String artistName) {
        showSimilarArtists(artistId, artistName);
    }

    private void openArtistFeaturedPosts(String artistId, String artistName) {
        showArtistFeaturedPosts(artistId, artistName);
    }

    private void openAlbumContents(AlbumData album, String albumDuration, String albumLabelName, int totalTracks, boolean isUserLibrary, boolean isSearchDisabled, boolean forceShowNowPlayingFooter) {
        showAlbumContents(album, albumDuration, albumLabelName, totalTracks, isUserLibrary, isSearchDisabled, forceShowNowPlayingFooter);
    }

    private void openPostDetails(String postId, String postName) {
        showPostDetails(postId, postName);
    }

    private void openPostTracks(String postId, String postName, boolean isSearchDisabled, RhapsodyPosts details) {
        showPostTracks(postId, postName, isSearchDisabled, details);
    }

    /**
     * Maps playback errors to string resources. FILE_SIZE_TOO_SMALL and AUDIO_DURATION_TOO_SHORT
     * share one message, and any value without a case gets the generic playback_error string.
     */
    public static int getErrorStringResId(PlaybackError playbackError) {
        int error;

        switch (playbackError) {
            case SAMPLE_RATE_NOT_SUPPORTED:
                error = R.string.sample_rate_not_supported;
                break;
            case BIT_DEPTH_NOT_SUPPORTED:
                error = R.string.bit_depth_not_supported;
                break;
            case NUMBER_OF_CHANNELS_NOT_SUPPORTED:
                error = R.string.num_channels_not_supported;
                break;
            case FILE_SIZE_TOO_SMALL:
            case AUDIO_DURATION_TOO_SHORT:
                error = R.string.audio_duration_too_short;
                break;
            case UNKNOWN_FILE_FORMAT:
                error = R.string.unknown_file_format;
                break;
            case UNSUPPORTED_FILE_FORMAT:
                error = R.string.unsupported_file_format;
                break;
            case COULD_NOT_CONNECT_TO_STREAMING_SERVER:
                error = R.string.could_not_connect_to_streaming_server;
                break;
            case INVALID_METADATA:
                error = R.string.tracks_in_queue_invalid_metadata;
                break;
            default:
                error = R.string.playback_error;
                break;
        }
        return error;
    }

    private void showPlaybackError(int stringResourceId, RhapsodyErrorEnum errorCode) {
        // Pop now playing loading fragment
        popFragmentNamed("NowPlayingLoadingFragment");

        // Display now playing footer
        String currentFragment = getTopFragmentName();

        // The footer is shown when the zone has pending or busy playback and the top is not a
        // now-playing screen. For example, with playback busy and AlbumContentsFragment on top,
        // the footer appears; with NowPlayingFragment on top it does not.
        if ((PlayerFacade.getInstance().hasPending(appManager.getActiveZone()) || PlayerFacade.getInstance().isBusy(appManager.getActiveZone()))
                && currentFragment != null
                && !(currentFragment.equals("NowPlayingFragment") || currentFragment.equals("NowPlayingRadioFragment"))) {
            showNowPlayingFooter();
        }

        // A non-null enum decides the message: the generic error value shows nothing, and any
        // other value shows preset_error. Only a null enum uses the resource id passed in from the
        // broadcast.
        if (errorCode != null) {
            if (errorCode == RhapsodyErrorEnum.GARRABEX_NAPSTER_GENERIC_ERROR) return;
            Toast.makeText(this, getString(R.string.preset_error), Toast.LENGTH_SHORT).show();
        } else {
            // Show playback error message
            Toast.makeText(this, getString(stringResourceId), Toast.LENGTH_SHORT).show();
        }
    }

    private void showMyMusicFavoriteTracks(){
        Fragment fragment = new LibraryFavoriteTracksFragment();
        // The tag is kept exactly as written; no name check in this class refers to it.
        String tag = "MyMusicFavoriteTrackSFragment";
        replaceFragment(fragment, tag);
    }

    private void showMyMusicPlaylists(){
        RhapsodyUserPlaylistsFragment fragment = new RhapsodyUserPlaylistsFragment();

        replaceFragment(fragment, "MyMusicPlaylistsFragment");
    }

    private void showMyMusicArtists(){
        Fragment fragment = new LibraryArtistsFragment();
        String tag = "MyMusicArtistsFragment";
        replaceFragment(fragment, tag);
    }

    private void showMyMusicAlbums(){
        UserLibraryAlbumsFragment fragment = new UserLibraryAlbumsFragment();

        replaceFragment(fragment, "MyMusicAlbumsFragment");
    }

    private void showMyMusicTracks(){
        Fragment fragment = new LibraryTracksFragment();
        String tag = "MyMusicTracksFragment";
        replaceFragment(fragment, tag);
    }

    private void showMyMusicStations(){
        Fragment fragment = new LibraryStationsFragment();
        String tag = "MyMusicStationsFragment";
        replaceFragment(fragment, tag);
    }

    /**
     * Clears the saved login and logs the service out, then, on success only, broadcasts
     * logout_completed_launch_login_fragment so the receiver calls resetToLogin.
     */
    private class LogoutTask extends MediumPriorityAsyncTask {

        protected RhapsodyErrorEnum performLogout(Void... params) {
            // The result starts as success and is changed only by the catch block below.
            RhapsodyErrorEnum error = RhapsodyErrorEnum.GARRABEX_NAPSTER_SUCCESS;
            try {
                EncryptedPrefs ep = EncryptedPrefs.getInstance(RhapsodyActivity.this.getApplicationContext());
                // The stored username, password and refresh token are cleared before the service
                // logout runs, so they are gone even if logout then throws.
                ep.putString("rhapsody_username", null);
                ep.putString("rhapsody_password", null);
                ep.putString("refresh_token", null);

                rhapsodyManager.logout();
            } catch (Exception e) {
                error = RhapsodyErrorEnum.GARRABEX_NAPSTER_GENERIC_ERROR;
            }
            return error;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The cast holds because performLogout always returns a RhapsodyErrorEnum.
            onLogoutResult((RhapsodyErrorEnum) result);
        }

        protected void onLogoutResult(RhapsodyErrorEnum result) {
            if (result == RhapsodyErrorEnum.GARRABEX_NAPSTER_SUCCESS) {

                Intent intent = new Intent();
                intent.setAction("com.solrovia.garrabex.rhapsody.logout_completed_launch_login_fragment");
                // Sent through the local manager, so it reaches this activity's receiver; if the
                // activity is paused by then, the intent is queued and the login reset happens in
                // onResume.
                broadcastManager.sendBroadcast(intent);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // execute receives new Void[0], so the runtime array is a Void[] and the cast
            // succeeds.
            return performLogout((Void[]) params);
        }
    }

}
