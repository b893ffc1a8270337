/*
 * Hosts the music-service screens inside one activity. Each screen is a fragment swapped into a
 * single container and kept on the fragment back stack, and the entry's name is the same string as
 * the fragment's tag. Navigation, login, playlist and playback events arrive as local broadcasts,
 * which the receiver built in onCreate dispatches by action. While the activity is not resumed,
 * the receiver queues them in the ListState view model instead, and onResume replays them.
 * getCurrentFragmentTag names the top screen, and the pop helpers, onBackPressed and the notifiers
 * combine it with findFragmentByTag. LogoutTask signs out in the background and reports back
 * through the same broadcasts.
 */
package com.solrovia.garrabex.tidal.ui;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solrovia.garrabex.ActivityTransitions;
import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.BrandConstants;
import com.solrovia.garrabex.ConnectionListener;
import com.solrovia.garrabex.DialogHelper;
import com.solrovia.garrabex.GarraBexAppCompatActivityWithMasterVolume;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.EncryptedPrefs;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlaybackError;
import com.solrovia.garrabex.sdk.player.PlayerFacade;
import com.solrovia.garrabex.sdk.tidal.AlbumFilter;
import com.solrovia.garrabex.sdk.tidal.Genre;
import com.solrovia.garrabex.sdk.tidal.TidalApi;
import com.solrovia.garrabex.sdk.tidal.TidalException;
import com.solrovia.garrabex.sdk.tidal.TidalSession;
import com.solrovia.garrabex.sdk.tidal.TidalResult;
import com.solrovia.garrabex.widget.BasePlaybackFragment;

import app.tidal.artist.ArtistAlbumsFragment;
import app.tidal.artist.ArtistContentFragment;
import app.tidal.artist.ArtistTracksFragment;
import app.ui.DismissibleToggle;
import app.ui.SearchableFragment;
import app.ui.Toggleable;
import app.ui.MediumPriorityAsyncTask;
import app.tidal2.AlbumTracksFragment;
import app.tidal2.MainMenuFragment;
import app.tidal2.PlaylistChangeListener;
import app.tidal2.TidalManager;
import app.tidal2.TidalTrackInfoDialogFragment;
import discovery.DiscoveryFragment;
import listeners.TrackEventListener;
import app.tidal.genre.GenreAlbumsFragment;
import app.tidal.genre.GenrePlaylistsFragment;
import app.tidal.genre.GenreTracksFragment;
import app.tidal.genre.GenresFragment;
import app.tidal.genre.GenresMainFragment;
import tidal.home.HomeAlbumViewAllFragment;
import tidal.home.HomeMixesContentsFragment;
import tidal.home.HomePlaylistViewAllFragment;
import tidal.home.HomeTabsFragment;
import tidal.home.HomeTracksViewAllFragment;
import app.tidal.ui.AccountFragment;
import app.tidal.ui.AuthorizeFragment;
import app.tidal.ui.LaunchFragment;
import app.tidal.ui.TidalLoginFragment;
import tidal.mymusic.MyMusicFragment;
import app.tidal.nowplaying.NowPlayingFragment;
import app.tidal.nowplaying.NowPlayingLoadingFragment;
import app.tidal.nowplaying.NowPlayingQueueFragment;
import app.tidal.playlists.MainPlaylistsFragment;
import app.tidal.playlists.MoodPlaylistsFragment;
import app.tidal.playlists.PlaylistActionDialogFragment;
import app.tidal.playlists.PlaylistContentsEditFragment;
import app.tidal.playlists.PlaylistContentsFragment;
import app.tidal.playlists.TidalAddToPlaylistFragment;
import app.preset.ui2.AbstractPresetFragment;
import app.preset.ui2.AlbumArtDialogFragment;
import app.tidal.rising.RisingFragment;
import search2.AlbumSearchResultsFragment;
import search2.ArtistSearchResultsFragment;
import search2.PlaylistSearchResultsFragment;
import search2.SearchFragment;
import search2.SearchTrackResultFragment;
import app.tidal3.TidalSettingsFragment;
import app.tidal3.TidalStreamQualityDialogFragment;
import util.StringUtils;
import state.ListState;
import app.tidal.whatsnew.TidalWhatsNewAlbumTabsFragment;
import app.tidal.whatsnew.TidalWhatsNewFragment;
import app.tidal.whatsnew.TidalWhatsNewPlaylistTabsFragment;
import app.tidal.whatsnew.WhatsNewTracksFragment;

import java.util.ArrayList;

/**
 * Activity controller for Tidal
 */
public class TidalActivity extends GarraBexAppCompatActivityWithMasterVolume {

    /*
     * Local Variables
     */
    private TidalApi tidalManager;
    /**
     * Supplies the active zone. resumeNowPlaying, showPlaybackError and onResume pass that zone to
     * PlayerFacade, and onNewIntent hands it to the API.
     */
    private ApplicationSingleton playerManager;
    /**
     * One spinner is shared by the logout task and by the show/hide_progress_dialog actions. The
     * field is null whenever no dialog is held, and dismissProgressDialog and showLogoutProgress
     * null it out so that a second spinner never stacks on the first.
     */
    private ProgressDialog progressDialog;
    /**
     * Reassigned on each showHeaderDialog call, including calls with an empty description that
     * never show the dialog. onSaveInstanceState records its isShowing state so that onCreate can
     * rebuild the dialog after recreation.
     */
    private AlertDialog headerDialog;
    /**
     * The last header description that was requested. It is saved together with the dialog state
     * and passed back to showHeaderDialog when the dialog is restored.
     */
    private String headerTitle;
    /**
     * This is null until onCreate assigns it. closeNowPlayingUIIfNeeded checks for that before sending.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Created and registered at the end of onCreate and unregistered in onDestroy, so the action
     * set is only heard between those two calls.
     */
    private BroadcastReceiver actionReceiver;
    /**
     * Makes a decision on whether to queue a broadcast or persist and then execute in onResume
     */
    private boolean isResumed;

    /*
     * Fragment Manager
     */
    private FragmentManager fragmentManager;

    /*
     * Fragment Handlers
     */
    private void openGenresPlaylists(Genre genre) {
        // The open* methods in this class forward unchanged to the matching show* method. The
        // show* methods build the fragment, attach its argument bundle and push it through
        // showFragment.
        showGenresPlaylists(genre);
    }

    private void showGenresPlaylists(Genre genre) {
        Fragment playlists = new GenrePlaylistsFragment();
        Bundle args = new Bundle();
        // The genre is stored as a Serializable under the shared genre_object key. The
        // genres_playlists action passes the intent extra through without a null check, so a null
        // genre can arrive here and is stored as null.
        args.putSerializable("com.solrovia.garrabex.tidal.extra.genre_object", genre);
        playlists.setArguments(args);
        showFragment(playlists, "GenresPlaylistsFragment");
    }

    private void openGenresTracks(Genre genre) {
        showGenresTracks(genre);
    }

    private void showGenresTracks(Genre genre) {
        Fragment tracks = new GenreTracksFragment();
        Bundle args = new Bundle();
        args.putSerializable("com.solrovia.garrabex.tidal.extra.genre_object", genre);
        tracks.setArguments(args);
        showFragment(tracks, "GenresTracksFragment");
    }

    private void showHeaderDialog(String headerDescription) {
        // A fresh dialog is built on every call and assigned before the emptiness check below. As
        // a result, headerDialog is non-null after this method even when nothing is shown.
        headerDialog = DialogHelper.createDialog(this, ConnectionListener.header_dialog_style).create();
        LayoutInflater inflater = getLayoutInflater();
        // Inflated with a null parent, because setView attaches the layout to the dialog further
        // down.
        View dialogLayout = inflater.inflate(ResourceIdsSetOne.dialog_header, null);
        TextView header_Description = (TextView) dialogLayout.findViewById(ViewIds.header_description);
        LinearLayout layoutBorderOfDialog = (LinearLayout) dialogLayout.findViewById(ViewIds.dialog_border);
        LinearLayout bodyOfDialog = (LinearLayout) dialogLayout.findViewById(ViewIds.dialog_body);

        // A tap on the body closes the dialog. The listener reads the headerDialog field when the
        // tap happens, so it dismisses whichever dialog that field holds at that moment.
        bodyOfDialog.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                headerDialog.dismiss();
            }
        });
        // Only a click on the body dismisses the dialog
        layoutBorderOfDialog.setOnClickListener(null);
        // Gravity TOP pins the dialog to the top edge of the window instead of the default centred
        // placement. The attributes are read, changed and written back before the content view is
        // set.
        WindowManager.LayoutParams wlp = headerDialog.getWindow().getAttributes();
        wlp.gravity = Gravity.TOP;
        headerDialog.getWindow().setAttributes(wlp);
        headerDialog.setView(dialogLayout);

        // An empty description leaves the dialog built but hidden. The text view is filled, and
        // the dialog shown, only when there is text. On a later save, the isShowing flag is
        // therefore stored as false.
        if (!headerDescription.isEmpty()) {
            header_Description.setText(headerDescription);
            headerDialog.show();
        }
    }

    private void showHomeFragment() {
        Fragment home = new HomeTabsFragment();
        showFragment(home, "HomeFragment");
    }

    private void openHomeFragment() {
        showHomeFragment();
    }

    private void showLaunchFragment(Bundle extras) {
        // Any spinner still up, such as the logout progress, is closed before the activity returns
        // to the launch screen.
        if (progressDialog != null) {
            dismissProgressDialog();
        }
        Fragment launchFragment = new LaunchFragment();
        // extras may be null. resetToLaunch and the navigation handlers pass null, while
        // handleLoginIntent passes the login intent's extras so the launch screen can continue an
        // external login.
        launchFragment.setArguments(extras);
        showFragment(launchFragment, "LaunchFragment");
    }

    private void showHomeAlbumSection(String sectionTitle) {
        Fragment homeAlbum = new HomeAlbumViewAllFragment();
        Bundle args = new Bundle();
        // The three home "view all" screens receive their section header under the
        // HOME_SECTION_HEADER key. The header comes from the home.playlist, home.album and
        // home.track broadcasts.
        args.putString("HOME_SECTION_HEADER", sectionTitle);
        homeAlbum.setArguments(args);
        showFragment(homeAlbum, "WhatsNewAlbumsFragment");
    }

    private void showMainMenuFragment() {
        Fragment mainMenuFragment = new MainMenuFragment();
        showFragment(mainMenuFragment, "MainMenuFragment");
    }

    private void showHomePlaylistSection(String sectionTitle) {
        Fragment homePlaylist = new HomePlaylistViewAllFragment();
        Bundle args = new Bundle();
        args.putString("HOME_SECTION_HEADER", sectionTitle);
        homePlaylist.setArguments(args);
        showFragment(homePlaylist, "WhatsNewAlbumsFragment");
    }

    private void showMixesContents(String mixesId, String mixesName, String mixesImageUrl) {
        Fragment playlistContents = new HomeMixesContentsFragment();
        Bundle args = new Bundle();
        // The id, name and image URL of the mix travel as three separate string extras. None of
        // them is checked for null before being stored.
        args.putString("com.solrovia.garrabex.tidal.extra.mixes_id", mixesId);
        args.putString("com.solrovia.garrabex.tidal.extra.mixes_name", mixesName);
        args.putString("com.solrovia.garrabex.tidal.extra.mixes_image_url", mixesImageUrl);
        playlistContents.setArguments(args);
        showFragment(playlistContents, "MixesContentsFragment");
    }

    private void showHomeTrackSection(String sectionTitle) {
        Fragment homeTracks = new HomeTracksViewAllFragment();
        Bundle args = new Bundle();
        args.putString("HOME_SECTION_HEADER", sectionTitle);
        homeTracks.setArguments(args);
        showFragment(homeTracks, "WhatsNewAlbumsFragment");
    }

    private void showMyMusicFragment() {
        Fragment myMusicFragment = new MyMusicFragment();
        showFragment(myMusicFragment, "MyMusicFragment");
    }

    private void openMixesContents(String mixesId, String mixesName, String mixesImageUrl) {
        showMixesContents(mixesId, mixesName, mixesImageUrl);
    }

    private void showNowPlayingFragment() {
        // The footer is hidden after the push, while Now Playing fills the container. When this
        // entry is popped by back, onBackPressed shows the footer again.
        Fragment nowPlayingFragment = new NowPlayingFragment();
        showFragment(nowPlayingFragment, "NowPlayingFragment");
        hideNowPlayingFooter();
    }

    private void openMyMusic() {
        showMyMusicFragment();
    }

    private void showNowPlayingLoading() {
        // Unlike showNowPlayingFragment, this method hides the footer before the push.
        hideNowPlayingFooter();
        Fragment loadingFragment = new NowPlayingLoadingFragment();
        showFragment(loadingFragment, "NowPlayingLoadingFragment");

        // commit() in showFragment only schedules the transaction. Running it now puts the loading
        // entry on the back stack at once, so a now_playing_failure handled right afterwards can
        // find and pop it through popFragmentIfTop.
        fragmentManager.executePendingTransactions();
    }

    private void openNowPlaying() {
        showNowPlayingFragment();
    }

    private void showNowPlayingQueue() {
        // The queue shows the footer again, which reverses the hide done when Now Playing was
        // pushed.
        showNowPlayingFooter();
        Fragment nowPlayingQueueFragment = new NowPlayingQueueFragment();
        showFragment(nowPlayingQueueFragment, "NowPlayingQueueFragment");
    }

    private void openNowPlayingQueue() {
        showNowPlayingQueue();
    }

    private void showPlaylistContents(String playlistUuid, String playlistName, String playlistImageUrl, boolean isDefault) {
        Fragment playlistContents = new PlaylistContentsFragment();
        Bundle args = new Bundle();
        args.putString("com.solrovia.garrabex.tidal.extra.playlist_uuid", playlistUuid);
        args.putString("com.solrovia.garrabex.tidal.extra.playlist_name", playlistName);
        args.putString("com.solrovia.garrabex.tidal.extra.playlist_image_url", playlistImageUrl);
        // isDefault is stored under the IS_USER_PLAYLIST key. The playlist_contents action reads
        // the same key and defaults it to false.
        args.putBoolean("com.solrovia.garrabex.tidal.extra.IS_USER_PLAYLIST",isDefault);
        playlistContents.setArguments(args);
        showFragment(playlistContents, "PlaylistContentsFragment");
    }

    private void openPlaylistContents(String playlistUuid, String playlistName, String playlistImageUrl,
                                      boolean isDefault) {
        showPlaylistContents(playlistUuid, playlistName, playlistImageUrl, isDefault);
    }

    private void showPlaylistContentsEdit(String playlistUuid, String playlistName, String playlistImageUrl) {
        // The edit screen gets the same uuid, name and image keys as the contents screen but no
        // user-playlist flag. reorderPlaylistTracks and notifyTrackRemoved locate it later by its
        // tag.
        Fragment playlistContents = new PlaylistContentsEditFragment();
        Bundle args = new Bundle();
        args.putString("com.solrovia.garrabex.tidal.extra.playlist_uuid", playlistUuid);
        args.putString("com.solrovia.garrabex.tidal.extra.playlist_name", playlistName);
        args.putString("com.solrovia.garrabex.tidal.extra.playlist_image_url", playlistImageUrl);
        playlistContents.setArguments(args);
        showFragment(playlistContents, "PlaylistContentsEditFragment");
    }

    private void openPlaylistContentsEdit(String playlistUuid, String playlistName, String playlistImageUrl) {
        showPlaylistContentsEdit(playlistUuid, playlistName, playlistImageUrl);
    }

    private void showPlaylists(Genre genre) {
        // The mood playlists screen reads the genre under the shared genre_object key. Its
        // broadcast case skips the call entirely when the genre is null.
        Fragment playlists = new MoodPlaylistsFragment();
        Bundle args = new Bundle();
        args.putSerializable("com.solrovia.garrabex.tidal.extra.genre_object", genre);
        playlists.setArguments(args);
        showFragment(playlists, "PlaylistsFragment");
    }

    private void showPlaylistTaskDialog(int taskType, String taskDescription, String playlistUuid, String playlistName,
                                        String trackId, String trackName, int trackPosition, String playlistEtag) {
        // Playlist actions open as a DialogFragment through show(), which adds the fragment
        // without a back-stack entry. getCurrentFragmentTag and onBackPressed therefore keep
        // seeing the screen underneath while the dialog is up.
        PlaylistActionDialogFragment playlistActionDialogFragment = new PlaylistActionDialogFragment();
        Bundle args = new Bundle();
        args.putInt("com.solrovia.garrabex.tidal.extra.playlist_task_type", taskType);
        args.putString("com.solrovia.garrabex.tidal.extra.playlist_task_title", taskDescription);
        args.putString("com.solrovia.garrabex.tidal.extra.playlist_name", playlistName);
        args.putString("com.solrovia.garrabex.tidal.extra.playlist_uuid", playlistUuid);
        args.putString("com.solrovia.garrabex.tidal.extra.playlist_e_tag", playlistEtag);
        args.putString("com.solrovia.garrabex.tidal.extra.track_id", trackId);
        args.putString("com.solrovia.garrabex.tidal.extra.track_name", trackName);
        // taskType and trackPosition come from int extras that default to 0 when the broadcast
        // leaves them out.
        args.putInt("com.solrovia.garrabex.tidal.extra.playlist_track_position", trackPosition);
        playlistActionDialogFragment.setArguments(args);
        playlistActionDialogFragment.show(fragmentManager, "PlaylistTasksFragment");
    }

    private void showPlaylistsMain() {
        Fragment playlistsMain = new MainPlaylistsFragment();
        showFragment(playlistsMain, "PlaylistsMainFragment");
    }

    private void openPlaylists(Genre genre) {
        showPlaylists(genre);
    }

    private void showRenewSubscription() {
        // The account screen is pushed under the RenewSubscriptionFragment tag. onBackPressed
        // matches that tag to clear the stack and go back to the launch screen.
        Fragment renewSubscription = new AccountFragment();
        showFragment(renewSubscription, "RenewSubscriptionFragment");
    }

    private void openPlaylistsMain() {
        showPlaylistsMain();
    }

    private void showRising() {
        Fragment rising = new RisingFragment();
        showFragment(rising, "RisingFragment");
    }

    private void openPlaylistSearch(String query) {
        showPlaylistSearchResults(query);
    }

    private void searchAlbums(String query) {
        showAlbumSearchResults(query);
    }

    private void showAlbumSearchResults(String query) {
        Fragment searchAlbumResultsFragment = new AlbumSearchResultsFragment();
        Bundle extras = new Bundle();
        // The search result screens share the search_query key. A query the sender left out
        // arrives as null and is stored that way.
        extras.putString("com.solrovia.garrabex.tidal.extra.search_query", query);
        searchAlbumResultsFragment.setArguments(extras);
        showFragment(searchAlbumResultsFragment, "SearchAlbumResultFragment");
    }

    private void openRising() {
        showRising();
    }

    private void showArtistSearchResults(String query) {
        Fragment searchArtistResultsFragment = new ArtistSearchResultsFragment();
        Bundle extras = new Bundle();
        extras.putString("com.solrovia.garrabex.tidal.extra.search_query", query);
        searchArtistResultsFragment.setArguments(extras);
        showFragment(searchArtistResultsFragment, "SearchArtistResultFragment");
    }

    private void openSearch() {
        showSearchFragment();
    }

    private void showSearchFragment() {
        Fragment mSearch = new SearchFragment();
        showFragment(mSearch, "SearchFragment");
    }

    private void openSettings() {
        showSettingsFragment();
    }

    private void showPlaylistSearchResults(String query) {
        Fragment searchPlaylistResultsFragment = new PlaylistSearchResultsFragment();
        Bundle extras = new Bundle();
        extras.putString("com.solrovia.garrabex.tidal.extra.search_query", query);
        searchPlaylistResultsFragment.setArguments(extras);
        showFragment(searchPlaylistResultsFragment, "SearchPlaylistResultFragment");
    }

    private void showTrackInfo(String trackId, String trackName) {
        // Track info is a dialog fragment, like the add-to-playlist and playlist-action dialogs,
        // so it stays off the back stack and never becomes the current tag.
        TidalTrackInfoDialogFragment trackInfo = new TidalTrackInfoDialogFragment();
        Bundle args = new Bundle();
        args.putString("com.solrovia.garrabex.tidal.extra.track_id", trackId);
        args.putString("com.solrovia.garrabex.tidal.extra.track_name", trackName);
        trackInfo.setArguments(args);
        trackInfo.show(fragmentManager, "showTrackInfo");
    }

    private void showTrackSearchResults(String query) {
        Fragment searchTrackResultFragment = new SearchTrackResultFragment();
        Bundle extras = new Bundle();
        extras.putString("com.solrovia.garrabex.tidal.extra.search_query", query);
        searchTrackResultFragment.setArguments(extras);
        showFragment(searchTrackResultFragment, "SearchTrackResultFragment");
    }

    private void searchTracks(String query) {
        showTrackSearchResults(query);
    }

    private void showSettingsFragment() {
        Fragment settings = new TidalSettingsFragment();
        showFragment(settings, "SettingsFragment");
    }

    private void openWhatsNewFragment() {
        showWhatsNewFragment();
    }

    private void showWebViewLogin(Bundle extras) {
        // The web-view login screen receives the extras of the launch_webview_login broadcast
        // unchanged as its arguments.
        Fragment webView = new TidalLoginFragment();
        webView.setArguments(extras);
        showFragment(webView, "WebViewLoginFragment");
    }

    private void openWhatsNewAlbumsFragment() {
        showWhatsNewAlbums();
    }

    private void showWhatsNewAlbums() {
        Fragment whatsNewAlbums = new TidalWhatsNewAlbumTabsFragment();
        showFragment(whatsNewAlbums, "WhatsNewAlbumsFragment");
    }

    private void openWhatsNewPlaylistsFragment() {
        showWhatsNewPlaylists();
    }

    private void showWhatsNewFragment() {
        Fragment mWhatsNew = new TidalWhatsNewFragment();
        showFragment(mWhatsNew, "WhatsNewFragment");
    }

    private void openWhatsNewTracksFragment() {
        showWhatsNewTracks();
    }

    private void showWhatsNewPlaylists() {
        Fragment whatsNewPlaylists = new TidalWhatsNewPlaylistTabsFragment();
        showFragment(whatsNewPlaylists, "WhatsNewPlaylistsFragment");
    }

    private void openArtistContents(long artistId, String artistImageUrl, String artistName, boolean forceShowNowPlayingFooter) {
        showArtistContents(artistId, artistImageUrl, artistName, forceShowNowPlayingFooter);
    }

    /**
     * Clears the whole back stack
     */
    private void popBackStack() {
        // The count check skips the pop request when the stack is already empty. The immediate
        // variant runs synchronously, so a push that follows starts from an empty stack rather
        // than racing a pending pop.
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    private void showStreamQualityDialog() {
        TidalStreamQualityDialogFragment alert = new TidalStreamQualityDialogFragment();
        // The stream quality dialog uses the settings screen, found by tag, as its target with
        // request code 1. If settings is not in the manager, the target passed is null.
        Fragment target = fragmentManager.findFragmentByTag("SettingsFragment");
        alert.setTargetFragment(target, 1);
        alert.show(fragmentManager, "SettingsStreamQualityDialogFragment");
    }

    private void showWhatsNewTracks() {
        Fragment WhatsNewTracks = new WhatsNewTracksFragment();
        showFragment(WhatsNewTracks, "WhatsNewTracksFragment");
    }

    private void openArtistTracks(long artistId, String artistImageUrl, String artistName) {
        showArtistTracks(artistId, artistImageUrl, artistName);
    }

    private void clearCookies() {
        // Passing null as the callback discards the removal result. flush then writes the cookie
        // store to persistent storage. handleLoginResult runs this at the start of each successful
        // login.
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();
    }

    private void showLoadError(Bundle extras) {
        if (extras != null) {
            // A TidalResult under error_code_enum decides whether the method stays silent, and the
            // five results listed produce no toast. instanceof is false for a missing extra, so a
            // bundle without one falls through to the next check.
            if (extras.getSerializable("com.solrovia.garrabex.tidal.error_code_enum") instanceof TidalResult) {
                TidalResult errorEnum = (TidalResult) extras.getSerializable("com.solrovia.garrabex.tidal.error_code_enum");

                // No toast for these error codes
                if (errorEnum == TidalResult.GARRABEX_TIDAL_USER_PLAYING_ON_ANOTHER_CLIENT
                        || errorEnum == TidalResult.GARRABEX_TIDAL_LOGGED_OUT_SESSIONID_NOT_VALID
                        || errorEnum == TidalResult.GARRABEX_TIDAL_SUBSCRIPTION_NOT_VALID_FOR_SOUND_QUALITY
                        || errorEnum == TidalResult.GARRABEX_TIDAL_NOT_VALID_SUBSCRIPTION
                        || errorEnum == TidalResult.NETWORK_TIMEOUT) {
                    return;
                }
            }
            // Next, an SDK Error object under error_code supplies its own user message, and the
            // method returns after showing it.
            if (extras.getSerializable("com.solrovia.garrabex.tidal.error_code") instanceof com.solrovia.garrabex.sdk.tidal.Error) {
                com.solrovia.garrabex.sdk.tidal.Error error = (com.solrovia.garrabex.sdk.tidal.Error) extras.getSerializable("com.solrovia.garrabex.tidal.error_code");
                if (error != null) {
                    Toast.makeText(getApplicationContext(), error.getUserMessage(), Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            // A bundle with neither usable extra gets the generic track-load text. For example, a
            // failed logout sends only error_code_enum: UNKNOWN_ERROR reaches this toast, while
            // NETWORK_TIMEOUT returned silently above.
            Toast.makeText(getApplicationContext(), StringResourceIds.garrabex_tidal_track_load_error, Toast.LENGTH_SHORT).show();
            return;
        }
        // A broadcast that carries no extras at all falls back to the log error message.
        Toast.makeText(getApplicationContext(), StringResourceIds.log_error_msg, Toast.LENGTH_SHORT).show();
    }

    private void showLogoutProgress() {
        // If the dialog was already visible get rid of it before showing a new one
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        // Do not show the dialog while the activity is finishing
        if (isFinishing()) {
            return;
        }

        // Create the dialog
        ProgressDialog dialog = new ProgressDialog(this);
        // The same builder serves logout and the generic show_progress_dialog action, so the
        // message is the logging-out text in both cases.
        dialog.setMessage(getString(StringResourceIds.garrabex_logging_out));
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // setCancelable(false) keeps the back key from cancelling the spinner. The key listener
        // below also reports search and back as handled, so neither key passes through while the
        // dialog is up.
        dialog.setCancelable(false);
        // Consume the search and back keys
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_SEARCH:
                        return true;

                    case KeyEvent.KEYCODE_BACK:
                        return true;
                }
                // Any other key returns false and goes on to the default dialog handling.
                return false;
            }
        });

        // Store the dialog and then show it
        progressDialog = dialog;
        progressDialog.show();
    }

    /**
     * Maps a playback error to a string resource id without touching activity state, which is why
     * the method can be static. For example, FILE_SIZE_TOO_SMALL and AUDIO_DURATION_TOO_SHORT both
     * give the too-short text, and any value not listed gives the unknown-file text.
     */
    public static int getAudioErrorString(final PlaybackError audioError) {
        int stringResource;
        switch (audioError) {
            case FILE_SIZE_TOO_SMALL:
            case AUDIO_DURATION_TOO_SHORT:
                stringResource = StringResourceIds.garrabex_format_error_too_short;
                break;
            case SAMPLE_RATE_NOT_SUPPORTED:
                stringResource = StringResourceIds.garrabex_format_error_sample_rate_not_supported;
                break;
            case BIT_DEPTH_NOT_SUPPORTED:
                stringResource = StringResourceIds.garrabex_format_error_bit_depth_not_supported;
                break;
            case NUMBER_OF_CHANNELS_NOT_SUPPORTED:
                stringResource = StringResourceIds.garrabex_format_error_channels_not_supported;
                break;
            case UNKNOWN_FILE_FORMAT:
                stringResource = StringResourceIds.garrabex_format_error_unknown_file_type;
                break;
            case UNSUPPORTED_FILE_FORMAT:
                stringResource = StringResourceIds.garrabex_format_error_file_type_not_supported;
                break;
            case COULD_NOT_CONNECT_TO_STREAMING_SERVER:
                stringResource = StringResourceIds.garrabex_format_error_streaming_server;
                break;
            default:
                stringResource = StringResourceIds.garrabex_unknown_file_error;
                break;
        }
        return stringResource;
    }

    private void resetToLaunch() {
        // The stack is cleared first, so the launch screen becomes the only entry once its commit
        // runs. This path is used after a successful logout.
        popBackStack();
        showLaunchFragment(null);
    }

    private void showSavePresetDialog(MediaSource mediaSource, String albumArtUrl, int serviceIcon, String mainText, String secondaryText) {
        AlbumArtDialogFragment playlistActionDialogFragment = new AlbumArtDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable("audio_content_source_enum", mediaSource);
        args.putString("album_art_url_string", albumArtUrl);
        args.putInt("service_icon_drawable_res", serviceIcon);
        args.putString("title_text_string", mainText);
        args.putString("sub_text_string", secondaryText);
        playlistActionDialogFragment.setArguments(args);
        playlistActionDialogFragment.show(fragmentManager, "tidal.SavePresetDialogFragment");
    }

    /**
     * Returns the name of the top back-stack entry, which showFragment sets to the fragment's tag,
     * or an empty string when the stack is empty. Callers pass the result to findFragmentByTag or
     * compare it with tag literals. The empty string matches none of those literals.
     */
    private String getCurrentFragmentTag() {
        String activeFragmentName = "";
        // If there is at least one entry on the back stack try to get the top one
        int backStackCount = fragmentManager.getBackStackEntryCount();
        if (backStackCount > 0) {
            activeFragmentName = fragmentManager.getBackStackEntryAt(backStackCount - 1).getName();
        }
        return activeFragmentName;
    }

    private void clearTidalCredentials() {
        // Runs on login_fail. The access token, refresh token and username are overwritten with
        // null, a retry toast appears, and the stack resets to the launch screen. Unlike
        // clearSessionAndLogin, this method leaves the My Music tab preferences untouched.
        EncryptedPrefs encryptedPrefs = EncryptedPrefs.getInstance(getApplicationContext());
        encryptedPrefs.putString("tidal_access_token", null);
        encryptedPrefs.putString("tidal_refresh_token", null);
        encryptedPrefs.putString("tidal_username", null);
        Toast.makeText(getApplicationContext(), getString(StringResourceIds.garrabex_something_went_wrong_please_try_again_later), Toast.LENGTH_SHORT).show();
        popBackStack();
        showLaunchFragment(null);
    }

    private void finishSignIn() {
        // Empties the stack, opens the source browser with a left slide and finishes this
        // activity. This is the end of the preset sign-in flow.
        popBackStack();
        openSourceBrowser(ActivityTransitions.TransitionType.SLIDE_LEFT);
        finish();
    }

    private void openGenresMain(Genre genre) {
        showGenresMain(genre);
    }

    private void handleLoginIntent(Bundle extras) {
        // Sends login extras to the launch screen. If a LaunchFragment is the top entry and still
        // resolves by tag, it receives the extras as new arguments instead of a second copy being
        // pushed. Otherwise a new LaunchFragment carrying the extras is pushed.
        String activeFragmentName = "";
        int backStackCount = fragmentManager.getBackStackEntryCount();
        if (backStackCount > 0) {
            activeFragmentName = fragmentManager.getBackStackEntryAt(backStackCount - 1).getName();
            if (activeFragmentName != null && activeFragmentName.equals("LaunchFragment")) {
                if (fragmentManager.findFragmentByTag(activeFragmentName) != null) {
                    Fragment fragment = fragmentManager.findFragmentByTag("LaunchFragment");
                    if (fragment != null) {
                        fragment.setArguments(extras);
                    }
                    // Returning here keeps a launch screen that is already on top from being
                    // pushed twice.
                    return;
                }
            }
        }
        showLaunchFragment(extras);
    }

    /**
     * Called on login_success, and cookies are cleared first in every branch. For example, a
     * normal login with cannotStream set shows the account screen on top of the current stack.
     * With all three flags false, the stack is cleared and the main menu is pushed. A preset login
     * skips both and reports its result by broadcast.
     */
    private void handleLoginResult(boolean isExpired, boolean isSuspended, boolean cannotStream, boolean isPresetLogin) {
        clearCookies();
        if (!isPresetLogin) {
            if (isExpired || isSuspended || cannotStream) {
                showRenewSubscription();
            } else {
                popBackStack();
                showMainMenuFragment();
            }
        } else {
            // Preset logins take the playback type from the intent that started or was last
            // delivered to this activity, not from the login broadcast.
            Bundle bundle = getIntent().getExtras();
            AbstractPresetFragment.PlaybackType playbackType = (AbstractPresetFragment.PlaybackType) bundle.getSerializable("com.solrovia.garrabex.preset.playback.preset_sign_in_result_intent_extra_playback_type");

            Intent intent = new Intent();
            String userName = tidalManager.getUserName();
            intent.putExtra("com.solrovia.garrabex.preset.playback.preset_sign_in_result_intent_extra_username", userName);
            intent.putExtra("com.solrovia.garrabex.preset.playback.preset_sign_in_result_intent_extra_result", true);
            intent.putExtra("com.solrovia.garrabex.preset.playback.preset_sign_in_result_intent_extra_playback_type",playbackType);
            intent.setAction("com.solrovia.garrabex.preset.playback.preset_sign_in_result_intent_action");
            // Two results go out. This first one carries the username, a true result flag and the
            // playback type. The second, for hardware presets, carries only the username and the
            // result flag.
            localBroadcastManager.sendBroadcast(intent);

            Intent intentForAdapter = new Intent();
            intentForAdapter.putExtra("com.solrovia.garrabex.preset.hardware.preset_sign_in_result_intent_extra_username", userName);
            intentForAdapter.putExtra("com.solrovia.garrabex.preset.hardware.preset_sign_in_result_intent_extra_result", true);
            intentForAdapter.setAction("com.solrovia.garrabex.preset.hardware.preset_sign_in_result_intent_action");
            localBroadcastManager.sendBroadcast(intentForAdapter);

            // The activity closes once both result broadcasts are sent.
            finishSignIn();
        }
    }

    private void openGenresAlbums(Genre genre) {
        showGenresAlbums(genre);
    }

    private void resumeNowPlaying() {
        // Now Playing is skipped only when the active zone's source is TIDAL_MEDIA and Now Playing
        // is already the top entry. If either condition fails, a new Now Playing screen is pushed.
        String activeFragmentName = getCurrentFragmentTag();

        // Check to see if the player is playing TIDAL, and if we should be showing Now Playing
        if (PlayerFacade.getInstance().getSource(playerManager.getActiveZone()) != MediaSource.TIDAL_MEDIA || !activeFragmentName.equals("NowPlayingFragment")) {
            openNowPlaying();
        }
    }

    private void runLogOutTask() {
        // A new LogoutTask is created for each logout request. The empty Void array passes through
        // doInBackground to performLogout, which does not read it.
        LogoutTask logoutTask = new LogoutTask();
        logoutTask.execute(new Void[0]);
    }

    private void dismissProgressDialog() {
        // Does nothing when no dialog is held. The field is cleared so that showLogoutProgress and
        // onSaveInstanceState see that no dialog exists.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void showPlaybackError(int errorToShow,  TidalException errorEnum) {
        String activeFragmentName;
        // Handles now_playing_failure. The loading screen is popped if it is on top. The footer
        // comes back when the zone still has pending or busy playback and Now Playing is not on
        // top. This happens before any message is chosen, so the early return below still leaves
        // the footer shown.
        popFragmentIfTop("NowPlayingLoadingFragment");
        activeFragmentName = getCurrentFragmentTag();
        if (PlayerFacade.getInstance().hasPending(playerManager.getActiveZone()) ||
                PlayerFacade.getInstance().isBusy(playerManager.getActiveZone())) {
            if (activeFragmentName != null && !activeFragmentName.equals("NowPlayingFragment")) {
                showNowPlayingFooter();
            }
        }
        String errorMessage;
        // Message choice works as follows. If a TidalException carries a result and
        // TidalManager.handleNetworkError accepts it, the method returns with no toast. Invalid or
        // geo-blocked tracks use the SDK error's user message when one is present. Any other
        // result uses the generic playback text. Without an exception, errorToShow is read as a
        // string resource id.
        if (null != errorEnum && null != errorEnum.getErrorEnum()) {
            if (TidalManager.handleNetworkError(errorEnum.getErrorEnum())) {
                return;
            }
            if (null != errorEnum.getError() && (errorEnum.getErrorEnum() == TidalResult.GARRABEX_TIDAL_TRACK_IS_NOT_VALID ||
                    errorEnum.getErrorEnum() == TidalResult.GARRABEX_TIDAL_TRACK_IS_NOT_AVAILABLE_IN_GEO_LOCATION)) {
                errorMessage = errorEnum.getError().getUserMessage();
            } else {
                errorMessage = getResources().getString(StringResourceIds.garrabex_tidal_playback_error);
            }
        } else {
            errorMessage = getString(errorToShow);
        }
        Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
    }

    /*
     * Fragment Change Notification Handlers
     */
    private void startNowPlayingLoading() {
        showNowPlayingLoading();
    }

    private void showAddedToPlaylistToast(String trackName, String playlistName) {
        // Joins the track name, the added_to text and the playlist name with single spaces. For
        // track A, playlist B and resource text T, the toast reads "A T B". A null name prints as
        // the word null.
        String toastDescription = trackName + " " + getResources().getString(StringResourceIds.added_to) + " " + playlistName;
        Toast.makeText(getApplicationContext(), toastDescription, Toast.LENGTH_LONG).show();
    }

    private void popNowPlaying() {
        popNowPlayingStack();
    }

    private void reloadLaunchFragment() {
        // An existing LaunchFragment is reused so that its current arguments carry over. A new one
        // is built only when none is found by tag.
        LaunchFragment fragment = (LaunchFragment) fragmentManager.findFragmentByTag("LaunchFragment");

        if (fragment == null) {
            fragment = new LaunchFragment();
        }

        // The stack is cleared before the push. Clearing takes a reused fragment out of the
        // container, and replace then adds it back under the same tag.
        popBackStack();
        showFragment(fragment, "LaunchFragment");
    }

    private void reorderPlaylistTracks(String[] orderArray) {
        // The edit screen is found by tag rather than by position, so the new order reaches it
        // whether or not it is the top entry. A null order array is passed on as is.
        PlaylistContentsEditFragment fragment = (PlaylistContentsEditFragment) fragmentManager.findFragmentByTag("PlaylistContentsEditFragment");
        if (fragment != null) {
            fragment.applyTrackOrder(orderArray);
        }
    }

    private void refreshCurrentFragment() {
        // After a concurrent delete failure, the top screen is asked to reload its data if it
        // implements TrackEventListener. Other screens are left alone.
        String fragmentName = getCurrentFragmentTag();
        Fragment fragment = fragmentManager.findFragmentByTag(fragmentName);
        if (fragment instanceof TrackEventListener) {
            ((TrackEventListener) fragment).onDataChanged();
        }
    }

    private void clearSessionAndLogin() {
        // Clears both tokens, the username and the two My Music tab preferences, then resets to
        // the launch screen. Unlike clearTidalCredentials, this path shows no toast.
        EncryptedPrefs encryptedPrefs = EncryptedPrefs.getInstance(getApplicationContext());
        encryptedPrefs.putString("tidal_access_token", null);
        encryptedPrefs.putString("tidal_refresh_token", null);
        encryptedPrefs.putString("MyMusicSelectedTab", null);
        encryptedPrefs.putString("MyMusicIsOwnPlaylists", null);
        encryptedPrefs.putString("tidal_username", null);
        popBackStack();
        showLaunchFragment(null);
    }

    private void popPlaylistEditFragments() {
        // For example, with the stack MyMusic, PlaylistContents, PlaylistContentsEdit, the edit
        // entry is popped, then the contents entry, and MyMusic gets onPlaylistChanged if it
        // listens. With the contents screen on top, only that entry is popped. With neither on
        // top, nothing is popped and no listener is called.
        String activeFragmentName = getCurrentFragmentTag();
        Fragment fragment = fragmentManager.findFragmentByTag(activeFragmentName);
        if (fragment instanceof PlaylistContentsEditFragment) {
            // Popping is synchronous, so the top tag is read again straight away to see which
            // screen came into view.
            fragmentManager.popBackStackImmediate();
            activeFragmentName = getCurrentFragmentTag();
            fragment = fragmentManager.findFragmentByTag(activeFragmentName);
        }
        if (fragment instanceof PlaylistContentsFragment) {
            fragmentManager.popBackStackImmediate();
            activeFragmentName = getCurrentFragmentTag();
            fragment = fragmentManager.findFragmentByTag(activeFragmentName);
            if(fragment instanceof PlaylistChangeListener) {
                ((PlaylistChangeListener) fragment).onPlaylistChanged();
            }
        }
    }

    private void renewSubscription() {
        // Reached from navigate_back_to_subscription_screen. Unlike the expired-subscription path
        // in handleLoginResult, the stack is cleared before the account screen is pushed.
        popBackStack();
        showRenewSubscription();
    }

    private void notifyTrackRemoved(int trackPosition, String playlistETag) {
        // The removal is forwarded only when the edit screen is on top. The position defaults to 0
        // when the broadcast leaves it out.
        String fragmentName = getCurrentFragmentTag();
        Fragment fragment = fragmentManager.findFragmentByTag(fragmentName);

        if(fragment instanceof PlaylistContentsEditFragment) {
            ((PlaylistContentsEditFragment) fragment).removeTrack(trackPosition, playlistETag);
        }
    }

    private void popFragmentIfTop(String fragmentNameToPop) {
        // Pops the top entry only when its name equals the given tag and the activity is resumed.
        // Calls made while paused do nothing. After a pop, the screen now on top gets
        // onPlaylistChanged if it implements PlaylistChangeListener. getName() is compared
        // directly, so top entries need the names that showFragment gives them.
        if (isResumed) {
            // Make sure the selected fragment is still active
            int fragmentCount = fragmentManager.getBackStackEntryCount();
            if (fragmentCount >= 1 && fragmentManager.getBackStackEntryAt(fragmentCount - 1).getName().equals(fragmentNameToPop)) {
                fragmentManager.popBackStackImmediate();
                // Notify the fragment now on top
                if (fragmentManager.getBackStackEntryCount() >= 1) {
                    String fragmentName = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName();
                    Fragment fragment = fragmentManager.findFragmentByTag(fragmentName);
                    if (fragment instanceof PlaylistChangeListener) {
                        ((PlaylistChangeListener) fragment).onPlaylistChanged();
                    }
                }
            }
        }
    }

    private void showAddToPlaylist(String trackId, String trackTitle, int isAlbum) {
        // isAlbum is an int flag forwarded unchanged. The receiver defaults it to 0 when the extra
        // is absent.
        TidalAddToPlaylistFragment mAddToPlaylist = new TidalAddToPlaylistFragment();
        Bundle args = new Bundle();
        args.putString("com.solrovia.garrabex.tidal.extra.track_id", trackId);
        args.putString("com.solrovia.garrabex.tidal.extra.track_name", trackTitle);
        args.putInt("com.solrovia.garrabex.tidal.extra.is_album", isAlbum);
        mAddToPlaylist.setArguments(args);
        mAddToPlaylist.show(fragmentManager, "addToPlaylist");
    }

    private void popNowPlayingStack() {
        // Clears Now Playing screens off the top. For example, with MainMenu, Loading, NowPlaying,
        // Queue and Queue on top, NowPlaying is marked as popping and two pops remove Queue and
        // NowPlaying. The Now Playing branch is then skipped, because the saved name is still the
        // queue tag. The recheck pops Loading, and MainMenu gets onPlaylistChanged if it listens.
        // An empty stack does nothing.
        Fragment fragment;
        String activeFragmentName;
        int backStackCount = fragmentManager.getBackStackEntryCount();
        if (backStackCount > 0) {
            activeFragmentName = fragmentManager.getBackStackEntryAt(backStackCount - 1).getName();
            if (activeFragmentName.equals("NowPlayingQueueFragment")) {
                backStackCount = fragmentManager.getBackStackEntryCount();
                if (backStackCount >= 2) {
                    String previousFragmentName = fragmentManager.getBackStackEntryAt(backStackCount - 2).getName();
                    if (previousFragmentName != null && previousFragmentName.equals("NowPlayingFragment")) {
                        // Now Playing is marked with setPopping(true) before the pops, and only
                        // when it sits directly under the queue.
                        if (fragmentManager.findFragmentByTag("NowPlayingFragment") != null) {
                            BasePlaybackFragment nowPlayingFragment = (BasePlaybackFragment) fragmentManager.findFragmentByTag("NowPlayingFragment");
                            nowPlayingFragment.setPopping(true);
                        }
                    }
                }
                // popBackStackImmediate is called twice when the queue is on top, once for the queue and once for the
                // entry beneath it.
                fragmentManager.popBackStackImmediate();
                fragmentManager.popBackStackImmediate();
            }

            if (activeFragmentName.equals("NowPlayingFragment")) {
                // With Now Playing on top, it is marked and popped once. A loading entry under it
                // is handled by the next check.
                BasePlaybackFragment nowPlayingFragment = (BasePlaybackFragment) fragmentManager.findFragmentByTag("NowPlayingFragment");
                nowPlayingFragment.setPopping(true);
                fragmentManager.popBackStackImmediate();
            }

            // The loading tag is checked once after the earlier pops, so one loading entry is
            // removed here.
            activeFragmentName = getCurrentFragmentTag();
            if (activeFragmentName.equals("NowPlayingLoadingFragment")) {
                fragmentManager.popBackStackImmediate();
            }
            activeFragmentName = getCurrentFragmentTag();
            // Whatever screen is now on top is told its playlists may have changed.
            fragment = fragmentManager.findFragmentByTag(activeFragmentName);
            if (fragment instanceof PlaylistChangeListener) {
                ((PlaylistChangeListener) fragment).onPlaylistChanged();
            }
        }
    }

    private void openAlbumContents(long albumId, String albumImageUrl, String albumName, String albumArtist, boolean forceShowNowPlayingFooter) {
        showAlbumContents(albumId, albumImageUrl, albumName, albumArtist, forceShowNowPlayingFooter);
    }

    private void popNowPlayingQueue() {
        popFragmentIfTop("NowPlayingQueueFragment");
    }

    private void popPlaylistEdit() {
        // Pops the edit screen and then the contents screen, each only if it is on top and the
        // activity is resumed. Every successful pop already notifies the new top. The closing
        // lines notify the top once more, which also happens when neither pop took place.
        popFragmentIfTop("PlaylistContentsEditFragment");
        popFragmentIfTop("PlaylistContentsFragment");

        String activeFragmentName = getCurrentFragmentTag();
        Fragment fragment = fragmentManager.findFragmentByTag(activeFragmentName);
        if (fragment instanceof PlaylistChangeListener) {
            ((PlaylistChangeListener) fragment).onPlaylistChanged();
        }
    }

    private void showAlertDialog(Bundle args) {
        // Arguments from the launch_alert_dialog broadcast pass through untouched. Without them,
        // the dialog gets no arguments. getSupportFragmentManager returns the same manager that
        // fragmentManager holds, and the dialog stays off the back stack.
        AlertDialogFragment alert = new AlertDialogFragment();
        if (args != null) {
            alert.setArguments(args);
        }
        alert.setCancelable(false);
        alert.show(getSupportFragmentManager(), "AlertDialogFragment");
    }

    private void showAlbumContents(long albumId, String albumImageUrl, String albumName, String albumArtist, boolean forceShowNowPlayingFooter) {
        // The footer is shown first only when the sender asks for it. Otherwise its current
        // visibility is kept.
        if (forceShowNowPlayingFooter) {
            showNowPlayingFooter();
        }
        Fragment albumContents = new AlbumTracksFragment();
        Bundle args = new Bundle();
        args.putLong("com.solrovia.garrabex.tidal.extra.album_id", albumId);
        args.putString("com.solrovia.garrabex.tidal.extra.album_image_url", albumImageUrl);
        args.putString("com.solrovia.garrabex.tidal.extra.album_name", albumName);
        args.putString("com.solrovia.garrabex.tidal.extra.artist_name", albumArtist);
        albumContents.setArguments(args);
        showFragment(albumContents, "AlbumContentsFragment");
    }

    private void openArtistAlbums(long artistId, String artistImageUrl, String artistName, AlbumFilter albumFilter) {
        showArtistAlbums(artistId, artistImageUrl, artistName, albumFilter);
    }

    private void showArtistAlbums(long artistId, String artistImageUrl, String artistName, AlbumFilter albumFilter) {
        Fragment artistAlbums = new ArtistAlbumsFragment();
        Bundle args = new Bundle();
        args.putLong("com.solrovia.garrabex.tidal.extra.artist_id", artistId);
        args.putString("com.solrovia.garrabex.tidal.extra.artist_image_url", artistImageUrl);
        args.putString("com.solrovia.garrabex.tidal.extra.artist_name", artistName);
        // The album filter is stored under the artist_filter_url key, the same key the broadcast
        // uses, and a missing filter is stored as null.
        args.putSerializable("com.solrovia.garrabex.tidal.extra.artist_filter_url", albumFilter);
        artistAlbums.setArguments(args);
        showFragment(artistAlbums, "ArtistAlbumsContentsFragment");
    }

    private void showArtistContents(long artistId, String artistUrl, String artistName, boolean forceShowNowPlayingFooter) {
        // artistUrl is the artist image URL and goes under the artist_image_url key. The footer
        // flag works as it does for album contents.
        if (forceShowNowPlayingFooter) {
            showNowPlayingFooter();
        }
        Fragment artistContents = new ArtistContentFragment();
        Bundle args = new Bundle();
        args.putLong("com.solrovia.garrabex.tidal.extra.artist_id", artistId);
        args.putString("com.solrovia.garrabex.tidal.extra.artist_image_url", artistUrl);
        args.putString("com.solrovia.garrabex.tidal.extra.artist_name", artistName);
        artistContents.setArguments(args);
        showFragment(artistContents, "ArtistContentsFragment");
    }

    private void showArtistTracks(long artistId, String artistUrl, String artistName) {
        Fragment artistTracks = new ArtistTracksFragment();
        Bundle args = new Bundle();
        args.putLong("com.solrovia.garrabex.tidal.extra.artist_id", artistId);
        args.putString("com.solrovia.garrabex.tidal.extra.artist_image_url", artistUrl);
        args.putString("com.solrovia.garrabex.tidal.extra.artist_name", artistName);
        artistTracks.setArguments(args);
        showFragment(artistTracks, "ArtistTracksContentsFragment");
    }

    private void openArtistSearchResults(String query) {
        showArtistSearchResults(query);
    }

    private void showAuthorize(Bundle extras) {
        // Used both for auth_code_received, with the broadcast's extras, and for the auto-login
        // start in onCreate, with a bundle holding only the auto_login flag.
        Fragment auth = new AuthorizeFragment();
        auth.setArguments(extras);
        showFragment(auth, "AuthorizeFragment");
    }

    private void openDiscovery() {
        showDiscoveryFragment();
    }

    private void showDiscoveryFragment() {
        Fragment discoveryFragment = new DiscoveryFragment();
        showFragment(discoveryFragment, "DiscoveryFragment");
    }

    private void showErrorDialog(TidalResult errorEnum, String extraErrorMessage) {
        // Shows at most one dialog per result value. The tag is ErrorDialog followed by the
        // result's string form, and an existing dialog under that tag suppresses a new one.
        // errorEnum must be non-null, because name() and the tag both use it.
        Fragment alertDialogFragment = fragmentManager.findFragmentByTag("ErrorDialog" + errorEnum);
        if (alertDialogFragment == null) {
            String headerText;
            String detailText;
            String buttonText;

            headerText = getString(StringResourceIds.error);
            // The constant's name is the fallback detail text for results not matched below.
            detailText = errorEnum.name();

            // The task starts as GENERAL_ERROR. For example, NETWORK_TIMEOUT keeps GENERAL_ERROR
            // and gets the track-load text. GARRABEX_TIDAL_NOT_VALID_SUBSCRIPTION switches to
            // INVALID_SUBSCRIPTION and shows extraErrorMessage, which may be null if the launching
            // intent held no message.
            AlertDialogFragment.AlertTask dialogTaskEnum = AlertDialogFragment.AlertTask.GENERAL_ERROR;
            // Some error codes get their own message and dialog task
            if ((errorEnum == TidalResult.NETWORK_TIMEOUT) || (errorEnum == TidalResult.UNKNOWN_ERROR)) {
                detailText = getResources().getString(StringResourceIds.garrabex_tidal_track_load_error);
            } else if (errorEnum == TidalResult.GARRABEX_TIDAL_USER_PLAYING_ON_ANOTHER_CLIENT) {
                dialogTaskEnum = AlertDialogFragment.AlertTask.INSUFFICIENT_PRIVILEGES;
                detailText = getResources().getString(StringResourceIds.garrabex_tidal_another_client_playing_extra_msg);
            } else if (errorEnum == TidalResult.GARRABEX_TIDAL_SUBSCRIPTION_NOT_VALID_FOR_SOUND_QUALITY ||
                    errorEnum == TidalResult.GARRABEX_TIDAL_NOT_VALID_SUBSCRIPTION) {
                dialogTaskEnum = AlertDialogFragment.AlertTask.INVALID_SUBSCRIPTION;
                detailText = extraErrorMessage;
            } else if (errorEnum == TidalResult.GARRABEX_TIDAL_LOGGED_OUT_SESSIONID_NOT_VALID) {
                dialogTaskEnum = AlertDialogFragment.AlertTask.INVALID_SESSION;
                detailText = extraErrorMessage;
            }
            buttonText = getString(StringResourceIds.ok);

            AlertDialogFragment alert = new AlertDialogFragment();
            Bundle extras = new Bundle();
            extras.putString("alert_dialog_title", headerText);
            extras.putString("alert_dialog_message", detailText);
            extras.putString("alert_dialog_positive_button_text", buttonText);
            // The task enum is stored as a Serializable next to the title, message and button text
            // under the alert_dialog_* keys.
            extras.putSerializable("alert_dialog_taskenum", dialogTaskEnum);
            alert.setArguments(extras);
            // The dialog is made non-cancelable before show, so back does not remove it.
            alert.setCancelable(false);
            alert.show(fragmentManager, "ErrorDialog" + errorEnum);
        }
    }

    private void showFragment(Fragment fragment, String tag) {
        // Central push used by the screen methods. The search box is closed if the current screen
        // allows it, then the new fragment replaces the container with slide transitions and goes
        // on the back stack under its tag. commit() only schedules the change, so
        // getCurrentFragmentTag keeps returning the old top until it runs, unless pending
        // transactions are executed as showNowPlayingLoading does.
        String activeFragmentName = "";

        activeFragmentName = getCurrentFragmentTag();

        // Check to see if the current Fragment allows closing the ActionBar search text box automatically.
        Fragment currentFragment = fragmentManager.findFragmentByTag(activeFragmentName);
        // Only a DismissibleToggle whose canDismiss returns true loses the search focus and the
        // custom action bar view. onBackPressed repeats the same steps.
        if (currentFragment instanceof DismissibleToggle) {
            DismissibleToggle dismissibleToggle = (DismissibleToggle) currentFragment;
            if (dismissibleToggle.canDismiss()) {
                // Close the ActionBar search text box
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    View customView = actionBar.getCustomView();
                    if (customView instanceof SearchView) {
                        customView.clearFocus();
                    }
                    actionBar.setDisplayShowCustomEnabled(false);
                }
            }
        }
        FragmentTransaction fragTrans = fragmentManager.beginTransaction();

        ActivityTransitions.setFragmentTransition(
            fragTrans,
            ActivityTransitions.TransitionType.SLIDE_RIGHT,  //in
            ActivityTransitions.TransitionType.SLIDE_LEFT    //out
        );

        // replace removes the fragment currently in the container and adds this one under the tag.
        // Because the back-stack name equals that tag, getCurrentFragmentTag and findFragmentByTag
        // agree on the top screen.
        fragTrans.replace(ViewIds.fragment_container, fragment, tag);
        // Put the transaction on the back stack under the fragment's tag
        fragTrans.addToBackStack(tag);
        fragTrans.setTransition(FragmentTransaction.TRANSIT_NONE);
        fragTrans.commit();
    }

    private void openGenresMainFragment() {
        // The root genres screen takes no genre argument and is pushed under the same tag that
        // showGenresMain uses.
        showGenresMainRoot();
    }

    private void showGenresAlbums(Genre genre) {
        Fragment albums = new GenreAlbumsFragment();
        Bundle args = new Bundle();
        args.putSerializable("com.solrovia.garrabex.tidal.extra.genre_object", genre);
        albums.setArguments(args);
        showFragment(albums, "GenresAlbumsFragment");
    }

    private void showGenresMain(Genre genre) {
        Fragment genres = new GenresFragment();
        Bundle args = new Bundle();
        args.putSerializable("com.solrovia.garrabex.tidal.extra.genre_object", genre);
        genres.setArguments(args);
        showFragment(genres, "GenresMainFragment");
    }

    private void showGenresMainRoot() {
        Fragment genresMain = new GenresMainFragment();
        showFragment(genresMain, "GenresMainFragment");
    }

    /*
     * Inherited Methods
     */

    @Override
    protected void closeNowPlayingUIIfNeeded() {
        // Now Playing, if the manager holds it at all, is marked as popping before the inherited
        // close runs.
        if (fragmentManager.findFragmentByTag("NowPlayingFragment") != null) {
            ((BasePlaybackFragment) fragmentManager.findFragmentByTag("NowPlayingFragment")).setPopping(true);
        }

        super.closeNowPlayingUIIfNeeded();

        if(localBroadcastManager != null) {
            // This activity's own receiver handles the pop_now_playing_and_queue action sent here,
            // calling popNowPlayingStack when resumed or queueing the intent until onResume.
            Intent intent = new Intent();
            intent.setAction("com.solrovia.garrabex.tidal.pop_now_playing_and_queue_fragment");
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    @Override
    protected Class getViewModelClass() {
        // ListState is the view model whose pendingIntents list holds broadcasts received while
        // the activity is paused.
        return ListState.class;
    }

    @Override
    protected ApplicationSingleton.MusicServiceType getActiveService() {
        return ApplicationSingleton.MusicServiceType.TIDAL;
    }

    @Override
    protected String getServiceRootKey() {
        // The root key is the activity class name that ApplicationSingleton holds for the TIDAL
        // service type.
        return ApplicationSingleton.getInstance().getActivityClassName(ApplicationSingleton.MusicServiceType.TIDAL);
    }

    @Override
    protected boolean isOptionsEnabled() {
        return true;
    }

    @Override
    protected void handleLaunchIntent() {
        // Runs after the inherited launch handling. Every flag read here is written back as false
        // on the activity's intent, so a later pass over the same intent does not repeat its
        // action.
        super.handleLaunchIntent();

        Intent intent = getIntent();
        // The flag defaults to false, so ordinary launches skip the error dialog.
        boolean tidalLaunchedErrorDialog = intent.getBooleanExtra("TidalLaunchedErrorDialogExternally", false);

        // Check to see if we got an error code from a previous launch of TIDAL and show the error dialog if we did
        if (tidalLaunchedErrorDialog) {
            // Error details from an earlier launch are read back, the shared TidalSession is
            // reset, and then the error dialog is shown with the stored result and message.
            TidalResult errorEnum = (TidalResult) intent.getSerializableExtra("com.solrovia.garrabex.sdk.tidal.error_enum");
            String errorMessage = intent.getStringExtra("com.solrovia.garrabex.sdk.tidal.error_message");
            intent.putExtra("TidalLaunchedErrorDialogExternally", false);
            TidalSession.getInstance().reset();
            showErrorDialog(errorEnum, errorMessage);
        }

        // Check to see if this is an external launch or an external log in,
        // and handle accordingly
        boolean hasExtraLaunchedExternally = intent.getBooleanExtra("com.solrovia.garrabex.extra.launched_externally", false);
        boolean hasExtraLaunchedLoginExternally = intent.getBooleanExtra("com.solrovia.garrabex.extra.login.launched_externally", false);

        // An external launch and an external login are handled as exclusive cases. If both flags
        // are set, the external launch wins.
        if (hasExtraLaunchedExternally) {
            // Resume Now Playing if applicable and reset the flag to false.
            resumeNowPlaying();
            intent.putExtra("com.solrovia.garrabex.extra.launched_externally", false);
        } else if (hasExtraLaunchedLoginExternally) {
            // Launch the Log In Fragment again and reset the flag to false.
            handleLoginIntent(intent.getExtras());
            intent.putExtra("com.solrovia.garrabex.extra.login.launched_externally", false);
        }

        // Pop the Now Playing screens if requested
        boolean launchNowPlaying = getIntent().getBooleanExtra("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_pop_now_playing", false);

        // A request to pop the Now Playing screens runs the same cleanup as the
        // pop_now_playing_and_queue action.
        if (launchNowPlaying) {
            popNowPlayingStack();
            intent.putExtra("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_pop_now_playing", false);
        }
    }

    public boolean isMyMusicShowing() {
        // True when the top back-stack entry resolves to a MyMusicFragment. Dialogs do not count,
        // because they hold no back-stack entry.
        String activeFragmentName = getCurrentFragmentTag();
        if(fragmentManager.findFragmentByTag(activeFragmentName) instanceof MyMusicFragment) {
            return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // For example, with MainMenu, Album, NowPlaying, back shows the footer and pops Now
        // Playing, the loop finds Album and stops, and Album gets onPlaylistChanged if it listens.
        // With MainMenu, Album, Loading, the footer is shown, the loop pops Loading and Album is
        // notified. With MainMenu on top, the source browser opens and the activity finishes.
        String activeFragmentName;
        String nowPlayLoadingFragment;
        Fragment fragment;
        // With an empty back stack, the default back handling runs. The custom handling below
        // applies whenever there is at least one screen on the back stack.
        if (this.fragmentManager.getBackStackEntryCount() > 0) {
            activeFragmentName = getCurrentFragmentTag();
            // A tag that no longer resolves to a fragment falls back to the inherited back
            // handling.
            fragment = fragmentManager.findFragmentByTag(activeFragmentName);

            if (fragment != null) {
                // A toggleable fragment that is not toggled keeps the back press
                if (fragment instanceof Toggleable && !(fragment instanceof  SearchableFragment)) {
                    // SearchableFragment is excluded, so searchable screens move on whatever their
                    // toggle state is.
                    Toggleable toggleableFragment = (Toggleable) fragment;
                    if (!toggleableFragment.isToggled()) {
                        return;
                    }
                }
                if (fragment instanceof DismissibleToggle) {
                    DismissibleToggle dismissibleToggle = (DismissibleToggle) fragment;
                    if (dismissibleToggle.canDismiss()) {
                        // Close the ActionBar search text box
                        ActionBar actionBar = getSupportActionBar();
                        if (actionBar != null) {
                            View customView = actionBar.getCustomView();
                            if (customView instanceof SearchView) {
                                customView.clearFocus();
                            }
                            actionBar.setDisplayShowCustomEnabled(false);
                        }
                    }
                }
                // Each top screen gets its own exit rule. Only the default case, Now Playing and
                // the queue call popBackStackImmediate here. The loading screen is left for the loop below.
                switch (activeFragmentName) {
                    case "NowPlayingFragment":
                        showNowPlayingFooter();
                        fragmentManager.popBackStackImmediate();
                        break;
                    // For the queue, the method returns right after popBackStackImmediate. That skips both the loop
                    // that removes Now Playing screens and the listener notification.
                    case "NowPlayingQueueFragment":
                        fragmentManager.popBackStackImmediate();
                        return;
                    case "NowPlayingLoadingFragment":
                        showNowPlayingFooter();
                        break;
                    case "MainMenuFragment":
                        openSourceBrowser(ActivityTransitions.TransitionType.SLIDE_LEFT);
                        finish();
                        return;
                    case "RenewSubscriptionFragment":
                        // The renew screen clears the stack and heads back to launch. The launch
                        // push is committed later, so the loop below reads an empty tag and stops
                        // right away.
                        popBackStack();
                        showLaunchFragment(null);
                    break;
                    case "LoadingProgressFragment":
                    case "LaunchFragment":
                        // The launch and loading-progress screens open the source browser without
                        // finishing this activity, unlike the main menu.
                        openSourceBrowser(ActivityTransitions.TransitionType.SLIDE_LEFT);
                        return;
                    default:
                        fragmentManager.popBackStackImmediate();
                        break;
                }

                // Skip any Now Playing screens left on top
                do {
                    // This runs at least once. The loading and Now Playing screens each get one popBackStackImmediate
                    // call, and the queue gets two. continue jumps to the while test, so the loop
                    // stops when the back stack is empty or the top is some other screen.
                    nowPlayLoadingFragment = getCurrentFragmentTag();
                    switch (nowPlayLoadingFragment) {
                        case "NowPlayingLoadingFragment":
                        case "NowPlayingFragment":
                            fragmentManager.popBackStackImmediate();
                            continue;
                        case "NowPlayingQueueFragment":
                            fragmentManager.popBackStackImmediate();
                            fragmentManager.popBackStackImmediate();
                            continue;
                    }
                    break;
                } while (fragmentManager.getBackStackEntryCount() > 0);
                // Re-read after the loop, the screen now on top gets onPlaylistChanged if it
                // implements the listener.
                activeFragmentName = getCurrentFragmentTag();
                fragment = fragmentManager.findFragmentByTag(activeFragmentName);
                if (fragment instanceof PlaylistChangeListener) {
                    ((PlaylistChangeListener) fragment).onPlaylistChanged();
                }
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here. fragmentManager is assigned before any show* call, because those
        // methods use it. The receiver is registered last, so local broadcasts sent before that
        // point are not received.
        super.onCreate(savedInstanceState);

        setContentView(ResourceIdsSetOne.activity_tidal);
        setupToolbar();

        // Get TIDAL and device managers
        tidalManager = TidalApi.getInstance();
        playerManager = ApplicationSingleton.getInstance();

        // Queue for broadcasts received while paused
        ((ListState) viewModel).pendingIntents = new ArrayList<>();

        // SDK initialization gets the application context and the brand. Any exception thrown here
        // aborts onCreate with a RuntimeException.
        try {
            tidalManager.initialize(this.getApplicationContext(), BrandConstants.brand);
        } catch (Exception e) {
            throw new RuntimeException("Failed to initialize Tidal Music SDK");
        }

        // Pass the session devices to the TidalManager
        Intent callingIntent = getIntent();
        // The primary device and device list come from the launching intent and may be null. Both
        // go to TidalManager.updateUser, as onNewIntent does for later intents.
        DeviceGroup primaryDevice = (DeviceGroup)callingIntent.getSerializableExtra("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_session_primary_device");
        ArrayList<DeviceGroup> deviceList = (ArrayList<DeviceGroup>)callingIntent.getSerializableExtra("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_session_device_list");

        new StringBuilder().append("onCreate - Remote Takeover - primaryDevice: ").append(primaryDevice)
                .append(", deviceList: ").append(deviceList);

        TidalManager.getInstance().updateUser(primaryDevice, deviceList);

        // Get a handle to the Fragment manager
        fragmentManager = getSupportFragmentManager();

        // If this is a fresh start show the initial Fragment
        if (savedInstanceState == null) {
            // Check to see if this was launched externally or to log in
            Intent intent = getIntent();
            // Fresh starts only. On recreation the fragment manager restores the stack itself, and
            // only the dialogs are rebuilt below.
            boolean hasExtraLaunchedExternally = intent.getBooleanExtra("com.solrovia.garrabex.extra.launched_externally", false);
            boolean hasExtraLaunchedPresetLoginExternally = intent.getBooleanExtra("com.solrovia.garrabex.extra.login.launched_externally", false);

            // When the tidalCapricaServiceLoginRequest flag is set, the initial screen choice is
            // skipped entirely.
            if (!intent.getBooleanExtra("tidalCapricaServiceLoginRequest", false)) {
                // Decision order is as follows. If the user is logged in and this is not an
                // external login, the main menu is shown. If a remembered username exists,
                // Authorize is shown with auto_login set. An external login goes to
                // handleLoginIntent. Otherwise the launch screen is shown, unless the activity was
                // launched externally, in which case nothing is pushed here.
                String existingUsername = tidalManager.getLastUsername();

                // Check if service is logged in and we are not logging in externally
                if (!hasExtraLaunchedPresetLoginExternally && tidalManager.isLoggedIn()) {
                    // Service is logged in, launch to main menu.
                    showMainMenuFragment();
                } else if (!hasExtraLaunchedPresetLoginExternally && StringUtils.isNotEmpty(existingUsername)) {
                    // Authenticate with a previous username
                    Bundle loginActivityExtras = new Bundle();
                    loginActivityExtras.putBoolean("com.solrovia.garrabex.tidal.extra.auto_login", true);
                    showAuthorize(loginActivityExtras);
                } else if (hasExtraLaunchedPresetLoginExternally) {
                    // Show the log in (auth) screen
                    handleLoginIntent(intent.getExtras());
                } else {
                    // Service is not logged in, launch service to log-in screen.
                    if(!hasExtraLaunchedExternally) {
                        showLaunchFragment(null);
                    }
                }
            }
        } else if (savedInstanceState != null) {
            // The saved flags are the isShowing values written in onSaveInstanceState. A dialog
            // that was open is rebuilt, and the header dialog gets its saved title back.
            if (savedInstanceState.getBoolean("com.solrovia.garrabex.tidal.extra.logout_progress_dialog")) {
                showLogoutProgress();
            }
            if (savedInstanceState.getBoolean("com.solrovia.garrabex.tidal.extra.header_dialog")) {
                headerTitle = savedInstanceState.getString("com.solrovia.garrabex.tidal.extra.title");
                showHeaderDialog(headerTitle);
            }
        }

        // Register the activity as a receiver to TIDAL broadcast messages
        IntentFilter intentFilter = new IntentFilter();
        // The receiver only sees actions added to this filter, so a new case in its switch also
        // needs an addAction line here.
        intentFilter.addAction("com.solrovia.garrabex.tidal.login_fail");
        intentFilter.addAction("com.solrovia.garrabex.tidal.login_progress");
        intentFilter.addAction("com.solrovia.garrabex.tidal.login_success");
        intentFilter.addAction("com.solrovia.garrabex.tidal.launch_webview_login");
        intentFilter.addAction("com.solrovia.garrabex.tidal.auth_code_received");
        intentFilter.addAction("com.solrovia.garrabex.tidal.change_login");
        intentFilter.addAction("com.solrovia.garrabex.tidal.search_fragment");
        intentFilter.addAction("com.solrovia.garrabex.tidal.search_tracks_fragment");
        intentFilter.addAction("com.solrovia.garrabex.tidal.search_artists_fragment");
        intentFilter.addAction("com.solrovia.garrabex.tidal.search_albums_fragment");
        intentFilter.addAction("com.solrovia.garrabex.tidal.search_playlists_fragment");
        intentFilter.addAction("com.solrovia.garrabex.tidal.my_music_fragment");
        intentFilter.addAction("com.solrovia.garrabex.tidal.rising_fragment");
        intentFilter.addAction("com.solrovia.garrabex.tidal.home_fragment");
        intentFilter.addAction("com.solrovia.garrabex.tidal.discovery_fragment");
        intentFilter.addAction("com.solrovia.garrabex.tidal.whats_new_fragment");
        intentFilter.addAction("com.solrovia.garrabex.tidal.whats_new_playlists_fragment");
        intentFilter.addAction("com.solrovia.garrabex.tidal.whats_new_albums_fragment");
        intentFilter.addAction("com.solrovia.garrabex.tidal.whats_new_tracks_fragment");
        intentFilter.addAction("com.solrovia.garrabex.tidal.playlists_main_fragment");
        intentFilter.addAction("com.solrovia.garrabex.tidal.playlists_fragment");
        intentFilter.addAction("com.solrovia.garrabex.tidal.genres_main_fragment");
        intentFilter.addAction("com.solrovia.garrabex.tidal.genres_fragment");
        intentFilter.addAction("com.solrovia.garrabex.tidal.genres_playlists_fragment");
        intentFilter.addAction("com.solrovia.garrabex.tidal.genres_albums_fragment");
        intentFilter.addAction("com.solrovia.garrabex.tidal.genres_tracks_fragment");
        intentFilter.addAction("com.solrovia.garrabex.tidal.artist_contents_fragment");
        intentFilter.addAction("com.solrovia.garrabex.tidal.artist__tracks_contents_fragment");
        intentFilter.addAction("com.solrovia.garrabex.tidal.artist_albums_contents_fragment");
        intentFilter.addAction("com.solrovia.garrabex.tidal.my_music_add_to_playlist_dialog_fragment");
        intentFilter.addAction("com.solrovia.garrabex.tidal.add_to_playlist_success");
        intentFilter.addAction("com.solrovia.garrabex.tidal.show_track_info_dialog_fragment");
        intentFilter.addAction("com.solrovia.garrabex.tidal.playlist_contents_fragment");
        intentFilter.addAction("com.solrovia.garrabex.tidal.playlist_contents_edit_fragment");
        intentFilter.addAction("com.solrovia.garrabex.tidal.settings_fragment");
        intentFilter.addAction("com.solrovia.garrabex.tidal.log_out");
        intentFilter.addAction("com.solrovia.garrabex.tidal.album_contents_fragment");
        intentFilter.addAction("com.solrovia.garrabex.tidal.my_music_playlist_task_dialog_fragment");
        intentFilter.addAction("com.solrovia.garrabex.tidal.delete_playlist_track_success");
        intentFilter.addAction("com.solrovia.garrabex.tidal.delete_playlist_concurrent_fail");
        intentFilter.addAction("com.solrovia.garrabex.tidal.playlist_not_found");
        intentFilter.addAction("com.solrovia.garrabex.tidal.pop_playlist_edit_fragment");
        intentFilter.addAction("com.solrovia.garrabex.tidal.reorder_playlist_success");
        intentFilter.addAction("com.solrovia.garrabex.tidal.now_playing_progress_fragment");
        intentFilter.addAction("com.solrovia.garrabex.tidal.now_playing_failure");
        intentFilter.addAction("com.solrovia.garrabex.tidal.pop_now_playing_fragment");
        intentFilter.addAction("com.solrovia.garrabex.tidal.pop_now_playing_queue_fragment");
        intentFilter.addAction("com.solrovia.garrabex.tidal.pop_now_playing_and_queue_fragment");
        intentFilter.addAction("com.solrovia.garrabex.tidal.now_playing_fragment");
        intentFilter.addAction("com.solrovia.garrabex.tidal.now_playing_queue_fragment");
        intentFilter.addAction("com.solrovia.garrabex.tidal.show_wifi_streaming_fragment");
        intentFilter.addAction("com.solrovia.garrabex.tidal.log_out_success");
        intentFilter.addAction("com.solrovia.garrabex.tidal.show_progress_dialog");
        intentFilter.addAction("com.solrovia.garrabex.tidal.hide_progress_dialog");
        intentFilter.addAction("com.solrovia.garrabex.tidal.launch_alert_dialog_intent_action");
        intentFilter.addAction("com.solrovia.garrabex.tidal.navigate_back_to_subscription_screen");
        intentFilter.addAction("com.solrovia.garrabex.tidal.navigate_back_to_login_screen");
        intentFilter.addAction("com.solrovia.garrabex.tidal.navigate_back_to_main_menu");
        intentFilter.addAction("com.solrovia.garrabex.tidal.launch_load_failure_intent_action");
        intentFilter.addAction("com.solrovia.garrabex.tidal.show_saved_preset_dialog");
        intentFilter.addAction("com.solrovia.garrabex.tidal.home.playlist");
        intentFilter.addAction("com.solrovia.garrabex.tidal.home.album");
        intentFilter.addAction("com.solrovia.garrabex.tidal.home.track");
        intentFilter.addAction("com.solrovia.garrabex.tidal.mix_contents_fragment");
        intentFilter.addAction("com.solrovia.garrabex.tidal.launch_header_dialog");

        // LocalBroadcastManager keeps these broadcasts inside the app process.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Runs on the main thread. While resumed, it dispatches by action. Otherwise it appends
        // the intent to pendingIntents for onResume to re-send, which keeps fragment commits from
        // running after state is saved, when commit() would throw.
        actionReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Handle the intent only while resumed, otherwise queue it for onResume
                if (isResumed) {
                    // Handle the action appropriate for the received Intent
                    final String action = intent.getAction();
                    switch (action) {
                        case "com.solrovia.garrabex.tidal.login_fail":
                            clearTidalCredentials();
                            break;
                        // Progress updates are received but change nothing.
                        case "com.solrovia.garrabex.tidal.login_progress":
                            break;
                        case "com.solrovia.garrabex.tidal.login_success":
                            // Each flag defaults to false, so a login_success without extras takes
                            // the main-menu path of handleLoginResult.
                            boolean isSubscriptionExpired = intent.getBooleanExtra("com.solrovia.garrabex.tidal.extra.is_expired", false);
                            boolean isSubscriptionSuspended = intent.getBooleanExtra("com.solrovia.garrabex.tidal.extra.is_suspended", false);
                            boolean cannotStream = intent.getBooleanExtra("com.solrovia.garrabex.tidal.extra.cannot_stream", false);
                            boolean isLoginExternal = intent.getBooleanExtra("com.solrovia.garrabex.tidal.extra.preset_login", false);
                            handleLoginResult(isSubscriptionExpired, isSubscriptionSuspended, cannotStream, isLoginExternal);
                            break;
                        case "com.solrovia.garrabex.tidal.launch_webview_login":
                            showWebViewLogin(intent.getExtras());
                            break;
                        case "com.solrovia.garrabex.tidal.auth_code_received":
                            showAuthorize(intent.getExtras());
                            break;
                        case "com.solrovia.garrabex.tidal.change_login":
                            reloadLaunchFragment();
                            break;
                        case "com.solrovia.garrabex.tidal.search_fragment":
                            openSearch();
                            break;
                        case "com.solrovia.garrabex.tidal.search_tracks_fragment":
                            // A missing query arrives as null and is stored that way in the result
                            // screen's arguments.
                            String searchTracksQuery = intent.getStringExtra("com.solrovia.garrabex.tidal.extra.search_query");
                            searchTracks(searchTracksQuery);
                            break;
                        case "com.solrovia.garrabex.tidal.search_artists_fragment":
                            String searchArtistsQuery = intent.getStringExtra("com.solrovia.garrabex.tidal.extra.search_query");
                            openArtistSearchResults(searchArtistsQuery);
                            break;
                        case "com.solrovia.garrabex.tidal.search_albums_fragment":
                            String searchAlbumsQuery = intent.getStringExtra("com.solrovia.garrabex.tidal.extra.search_query");
                            searchAlbums(searchAlbumsQuery);
                            break;
                        case "com.solrovia.garrabex.tidal.search_playlists_fragment":
                            String searchPlaylistsQuery = intent.getStringExtra("com.solrovia.garrabex.tidal.extra.search_query");

                            openPlaylistSearch(searchPlaylistsQuery);
                            break;
                        case "com.solrovia.garrabex.tidal.my_music_fragment":
                            openMyMusic();
                            break;
                        case "com.solrovia.garrabex.tidal.rising_fragment":
                            openRising();
                            break;
                        case "com.solrovia.garrabex.tidal.home_fragment":
                            openHomeFragment();
                            break;
                        case "com.solrovia.garrabex.tidal.discovery_fragment":
                            openDiscovery();
                            break;
                        case "com.solrovia.garrabex.tidal.whats_new_fragment":
                            openWhatsNewFragment();
                            break;
                        case "com.solrovia.garrabex.tidal.whats_new_playlists_fragment":
                            openWhatsNewPlaylistsFragment();
                            break;
                        case "com.solrovia.garrabex.tidal.whats_new_albums_fragment":
                            openWhatsNewAlbumsFragment();
                            break;
                        case "com.solrovia.garrabex.tidal.whats_new_tracks_fragment":
                            openWhatsNewTracksFragment();
                            break;
                        case "com.solrovia.garrabex.tidal.playlists_main_fragment":
                            openPlaylistsMain();
                            break;
                        case "com.solrovia.garrabex.tidal.playlists_fragment":
                            // This is the only genre action that checks for null. The other genre
                            // actions pass a missing genre straight on.
                            Genre genrePlayListObject = (Genre) intent.getSerializableExtra("com.solrovia.garrabex.tidal.extra.genre_object");
                            if (genrePlayListObject != null) {
                                openPlaylists(genrePlayListObject);
                            }
                            break;
                        case "com.solrovia.garrabex.tidal.genres_main_fragment":
                            openGenresMainFragment();
                            break;
                        case "com.solrovia.garrabex.tidal.genres_fragment":
                            Genre genreMainObject = (Genre) intent.getSerializableExtra("com.solrovia.garrabex.tidal.extra.genre_object");
                            openGenresMain(genreMainObject);
                            break;
                        case "com.solrovia.garrabex.tidal.genres_playlists_fragment":
                            Genre genreObject = (Genre) intent.getSerializableExtra("com.solrovia.garrabex.tidal.extra.genre_object");
                            openGenresPlaylists(genreObject);
                            break;
                        case "com.solrovia.garrabex.tidal.genres_albums_fragment":
                            Genre genreAlbumObject = (Genre) intent.getSerializableExtra("com.solrovia.garrabex.tidal.extra.genre_object");
                            openGenresAlbums(genreAlbumObject);
                            break;
                        case "com.solrovia.garrabex.tidal.genres_tracks_fragment":
                            Genre genreTrackObject = (Genre) intent.getSerializableExtra("com.solrovia.garrabex.tidal.extra.genre_object");
                            openGenresTracks(genreTrackObject);
                            break;
                        case "com.solrovia.garrabex.tidal.artist_contents_fragment":
                            // A missing id defaults to 0 for the artist and album actions.
                            long artistID = intent.getLongExtra("com.solrovia.garrabex.tidal.extra.artist_id", 0);
                            String artistImageURL = intent.getStringExtra("com.solrovia.garrabex.tidal.extra.artist_image_url");
                            String artistName = intent.getStringExtra("com.solrovia.garrabex.tidal.extra.artist_name");
                            boolean forceShowNowPlayingFooter = intent.getBooleanExtra("com.solrovia.garrabex.tidal.extra.force_show_now_playing_footer", false);
                            openArtistContents(artistID, artistImageURL, artistName, forceShowNowPlayingFooter);
                            break;
                        case "com.solrovia.garrabex.tidal.artist__tracks_contents_fragment":
                            long trackArtistID = intent.getLongExtra("com.solrovia.garrabex.tidal.extra.artist_id", 0);
                            String trackArtistImageURL = intent.getStringExtra("com.solrovia.garrabex.tidal.extra.artist_image_url");
                            String trackArtistName = intent.getStringExtra("com.solrovia.garrabex.tidal.extra.artist_name");
                            openArtistTracks(trackArtistID, trackArtistImageURL, trackArtistName);
                            break;
                        case "com.solrovia.garrabex.tidal.artist_albums_contents_fragment":
                            long albumArtistID = intent.getLongExtra("com.solrovia.garrabex.tidal.extra.artist_id", 0);
                            String albumArtistImageUrl = intent.getStringExtra("com.solrovia.garrabex.tidal.extra.artist_image_url");
                            String albumArtistName = intent.getStringExtra("com.solrovia.garrabex.tidal.extra.artist_name");
                            AlbumFilter albumFilter = (AlbumFilter) intent.getSerializableExtra("com.solrovia.garrabex.tidal.extra.artist_filter_url");
                            openArtistAlbums(albumArtistID, albumArtistImageUrl, albumArtistName, albumFilter);
                            break;
                        case "com.solrovia.garrabex.tidal.my_music_add_to_playlist_dialog_fragment":
                            String trackId = intent.getStringExtra("com.solrovia.garrabex.tidal.extra.track_id");
                            String trackName = intent.getStringExtra("com.solrovia.garrabex.tidal.extra.track_name");
                            int isAlbum = intent.getIntExtra("com.solrovia.garrabex.tidal.extra.is_album", 0);
                            showAddToPlaylist(trackId, trackName, isAlbum);
                            break;
                        case "com.solrovia.garrabex.tidal.add_to_playlist_success":
                            String addedTrackName = intent.getStringExtra("com.solrovia.garrabex.tidal.extra.track_name");
                            String addedPlaylistName = intent.getStringExtra("com.solrovia.garrabex.tidal.extra.playlist_name");
                            showAddedToPlaylistToast(addedTrackName, addedPlaylistName);
                            break;
                        case "com.solrovia.garrabex.tidal.show_track_info_dialog_fragment":
                            String infoTrackId = intent.getStringExtra("com.solrovia.garrabex.tidal.extra.track_id");
                            String infoTrackName = intent.getStringExtra("com.solrovia.garrabex.tidal.extra.track_name");
                            showTrackInfo(infoTrackId,infoTrackName);
                            break;
                        case "com.solrovia.garrabex.tidal.playlist_contents_fragment":
                            String playlistId = intent.getStringExtra("com.solrovia.garrabex.tidal.extra.playlist_uuid");
                            String playlistName = intent.getStringExtra("com.solrovia.garrabex.tidal.extra.playlist_name");
                            String playlistUrl = intent.getStringExtra("com.solrovia.garrabex.tidal.extra.playlist_image_url");
                            boolean isDefault = intent.getBooleanExtra("com.solrovia.garrabex.tidal.extra.IS_USER_PLAYLIST", false);
                            openPlaylistContents(playlistId, playlistName, playlistUrl, isDefault);
                            break;
                        case "com.solrovia.garrabex.tidal.playlist_contents_edit_fragment":
                            String playlistEditId = intent.getStringExtra("com.solrovia.garrabex.tidal.extra.playlist_uuid");
                            String playlistEditName = intent.getStringExtra("com.solrovia.garrabex.tidal.extra.playlist_name");
                            String playlistEditUrl = intent.getStringExtra("com.solrovia.garrabex.tidal.extra.playlist_image_url");
                            openPlaylistContentsEdit(playlistEditId, playlistEditName, playlistEditUrl);
                            break;
                        case "com.solrovia.garrabex.tidal.settings_fragment":
                            openSettings();
                            break;
                        // Logout runs asynchronously. Its outcome comes back to this receiver as
                        // log_out_success or launch_load_failure_intent_action.
                        case "com.solrovia.garrabex.tidal.log_out":
                            runLogOutTask();
                            break;
                        case "com.solrovia.garrabex.tidal.log_out_success":
                            // Sign out and go back to launch fragment on success
                            resetToLaunch();
                            break;
                        case "com.solrovia.garrabex.tidal.album_contents_fragment":
                            long albumId = intent.getLongExtra("com.solrovia.garrabex.tidal.extra.album_id", 0);
                            String albumImageUrl = intent.getStringExtra("com.solrovia.garrabex.tidal.extra.album_image_url");
                            String albumName = intent.getStringExtra("com.solrovia.garrabex.tidal.extra.album_name");
                            String albumArtist = intent.getStringExtra("com.solrovia.garrabex.tidal.extra.artist_name");
                            boolean isNowPlayingFooter = intent.getBooleanExtra("com.solrovia.garrabex.tidal.extra.force_show_now_playing_footer", false);
                            openAlbumContents(albumId, albumImageUrl, albumName, albumArtist, isNowPlayingFooter);
                            break;
                        case "com.solrovia.garrabex.tidal.my_music_playlist_task_dialog_fragment":
                            String playlistTaskUuid = intent.getStringExtra("com.solrovia.garrabex.tidal.extra.playlist_uuid");
                            String playlistTaskName = intent.getStringExtra("com.solrovia.garrabex.tidal.extra.playlist_name");
                            String playlistEtag = intent.getStringExtra("com.solrovia.garrabex.tidal.extra.playlist_e_tag");
                            String playlistTaskTitle = intent.getStringExtra("com.solrovia.garrabex.tidal.extra.playlist_task_title");
                            // The playlist task dialog takes eight extras, and both int values
                            // default to 0 when absent.
                            int playlistTaskType = intent.getIntExtra("com.solrovia.garrabex.tidal.extra.playlist_task_type", 0);
                            String taskTrackName = intent.getStringExtra("com.solrovia.garrabex.tidal.extra.track_name");
                            String taskTrackId = intent.getStringExtra("com.solrovia.garrabex.tidal.extra.track_id");
                            int playlistTaskTrackPosition = intent.getIntExtra("com.solrovia.garrabex.tidal.extra.playlist_track_position", 0);
                            showPlaylistTaskDialog(playlistTaskType, playlistTaskTitle, playlistTaskUuid, playlistTaskName, taskTrackId, taskTrackName, playlistTaskTrackPosition, playlistEtag);
                            break;
                        case "com.solrovia.garrabex.tidal.delete_playlist_track_success":
                            String playlistETagDeleted = intent.getStringExtra("com.solrovia.garrabex.tidal.extra.playlist_e_tag");
                            // The deleted track's position defaults to 0 when the extra is absent.
                            int playlistTrackPosition = intent.getIntExtra("com.solrovia.garrabex.tidal.extra.track_position", 0);
                            notifyTrackRemoved(playlistTrackPosition, playlistETagDeleted);
                            break;
                        case "com.solrovia.garrabex.tidal.delete_playlist_concurrent_fail":
                            // A concurrent delete failure reloads the top screen, and a missing
                            // playlist pops the edit and contents screens.
                            refreshCurrentFragment();
                            break;
                        case "com.solrovia.garrabex.tidal.playlist_not_found":
                            popPlaylistEditFragments();
                            break;
                        case "com.solrovia.garrabex.tidal.pop_playlist_edit_fragment":
                            popPlaylistEdit();
                            break;
                        case "com.solrovia.garrabex.tidal.reorder_playlist_success":
                            String[] orderArray = intent.getStringArrayExtra("com.solrovia.garrabex.tidal.extra.playlist_track_order");
                            reorderPlaylistTracks(orderArray);
                            break;
                        case "com.solrovia.garrabex.tidal.now_playing_progress_fragment":
                            startNowPlayingLoading();
                            break;

                        case "com.solrovia.garrabex.tidal.now_playing_failure":
                            // The int extra is a string resource id, used only when no
                            // TidalException is attached.
                            int errorCode = intent.getIntExtra("com.solrovia.garrabex.tidal.error_code", 0);
                            TidalException errorCodeEnum = (TidalException) intent.getSerializableExtra("com.solrovia.garrabex.tidal.error_code_enum");
                            showPlaybackError(errorCode, errorCodeEnum);
                            break;

                        case "com.solrovia.garrabex.tidal.pop_now_playing_fragment":
                            int errorStringRes = intent.getIntExtra("com.solrovia.garrabex.tidal.error_code", 0);
                            // A positive resource id becomes a toast before the pop. Zero, the
                            // default, shows nothing, and no toast is made while the activity is
                            // finishing.
                            if (!isFinishing() && errorStringRes > 0) {
                                Toast.makeText(getApplicationContext(), errorStringRes, Toast.LENGTH_SHORT).show();
                            }
                            popNowPlaying();
                            break;
                        case "com.solrovia.garrabex.tidal.pop_now_playing_queue_fragment":
                            int errorResource = intent.getIntExtra("com.solrovia.garrabex.tidal.error_code", 0);
                            if (!isFinishing() && errorResource > 0) {
                                Toast.makeText(getApplicationContext(), errorResource, Toast.LENGTH_SHORT).show();
                            }
                            popNowPlayingQueue();
                            break;
                        case "com.solrovia.garrabex.tidal.pop_now_playing_and_queue_fragment":
                            // closeNowPlayingUIIfNeeded sends this action after marking Now
                            // Playing as popping.
                            popNowPlayingStack();
                            break;
                        case "com.solrovia.garrabex.tidal.now_playing_fragment":
                            openNowPlaying();
                            break;
                        case "com.solrovia.garrabex.tidal.now_playing_queue_fragment":
                            openNowPlayingQueue();
                            break;
                        case "com.solrovia.garrabex.tidal.show_wifi_streaming_fragment":
                            // The wifi streaming action opens the stream quality dialog that
                            // targets the settings screen.
                            showStreamQualityDialog();
                            break;
                        case "com.solrovia.garrabex.tidal.show_progress_dialog":
                            // Both actions share progressDialog with the logout task, so a hide
                            // also closes a logout spinner.
                            showLogoutProgress();
                            break;
                        case "com.solrovia.garrabex.tidal.hide_progress_dialog":
                            dismissProgressDialog();
                            break;
                        case "com.solrovia.garrabex.tidal.launch_alert_dialog_intent_action":
                            showAlertDialog(intent.getExtras());
                            break;
                        case "com.solrovia.garrabex.tidal.navigate_back_to_subscription_screen":
                            // Subscription and login navigation both clear the stack before
                            // pushing their screen.
                            renewSubscription();
                            break;
                        case "com.solrovia.garrabex.tidal.navigate_back_to_login_screen":
                            clearSessionAndLogin();
                            break;
                        case "com.solrovia.garrabex.tidal.navigate_back_to_main_menu":
                            // Leaving for the main menu mirrors back on the MainMenu screen: the
                            // source browser opens and the activity finishes.
                            openSourceBrowser(ActivityTransitions.TransitionType.SLIDE_LEFT);
                            finish();
                            break;
                        case "com.solrovia.garrabex.tidal.launch_load_failure_intent_action":
                            showLoadError(intent.getExtras());
                            break;
                        case "com.solrovia.garrabex.tidal.show_saved_preset_dialog":
                            // Preset dialog extras use plain keys without the package prefix. The
                            // icon resource defaults to 0 when absent.
                            MediaSource mediaSource = (MediaSource) intent.getSerializableExtra("audio_content_source_enum");
                            String albumArtUrl = intent.getStringExtra("album_art_url_string");
                            int serviceIcon = intent.getIntExtra("service_icon_drawable_res", 0);
                            String mainText = intent.getStringExtra("title_text_string");
                            String secondaryText = intent.getStringExtra("sub_text_string");
                            showSavePresetDialog(mediaSource, albumArtUrl, serviceIcon, mainText, secondaryText);
                            break;
                        case "com.solrovia.garrabex.tidal.home.playlist":
                            // getExtras() is dereferenced directly, so these home actions need
                            // extras on the intent.
                            String playlistActionTitle = intent.getExtras().getString("HOME_SECTION_HEADER");
                            showHomePlaylistSection(playlistActionTitle);
                            break;
                        case "com.solrovia.garrabex.tidal.home.album":
                            String albumActionTitle = intent.getExtras().getString("HOME_SECTION_HEADER");
                            showHomeAlbumSection(albumActionTitle);
                            break;
                        case "com.solrovia.garrabex.tidal.home.track":
                            String trackActionTitle = intent.getExtras().getString("HOME_SECTION_HEADER");
                            showHomeTrackSection(trackActionTitle);
                            break;
                        case "com.solrovia.garrabex.tidal.mix_contents_fragment":
                            String mixesId= intent.getStringExtra("com.solrovia.garrabex.tidal.extra.mixes_id");
                            String mixesName = intent.getStringExtra("com.solrovia.garrabex.tidal.extra.mixes_name");
                            String mixesImageUrl = intent.getStringExtra("com.solrovia.garrabex.tidal.extra.mixes_image_url");
                            openMixesContents(mixesId, mixesName, mixesImageUrl);
                            break;
                        case "com.solrovia.garrabex.tidal.launch_header_dialog":
                            // The title is stored in the field before the dialog is shown, so a
                            // later save can write it out.
                            headerTitle = intent.getExtras().getString("com.solrovia.garrabex.tidal.extra.title");
                            showHeaderDialog(headerTitle);
                            break;

                        default:
                            // Actions without a case are ignored.
                            break;
                    }
                }
                else {
                    ((ListState) viewModel).pendingIntents.add(intent);
                }
            }
        };
        localBroadcastManager.registerReceiver(actionReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver is unregistered after super.onDestroy. Intents still in pendingIntents are
        // not replayed.
        localBroadcastManager.unregisterReceiver(actionReceiver);

        // A dialog still showing at this point is dismissed, so its window does not outlive the
        // activity.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes the new extras visible to later getIntent() calls, such as those in
        // handleLaunchIntent and handleLoginResult.
        setIntent(intent);
        // The API's zone moves to the current active zone each time a new intent arrives.
        tidalManager.setZone(playerManager.getActiveZone());

        // Pass the session devices to the TidalManager
        DeviceGroup primaryDevice = (DeviceGroup)intent.getSerializableExtra("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_session_primary_device");
        ArrayList<DeviceGroup> deviceList = (ArrayList<DeviceGroup>)intent.getSerializableExtra("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_session_device_list");

        new StringBuilder().append("onNewIntent - Remote Takeover - primaryDevice: ").append(primaryDevice)
                .append(", deviceList: ").append(deviceList);

        TidalManager.getInstance().updateUser(primaryDevice, deviceList);
    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause, so broadcasts arriving from this point on are queued
        // instead of handled.
        isResumed = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set after super.onResume and before the replay, so re-sent intents are handled rather
        // than queued again. Local broadcasts are delivered later from the main looper, after this
        // loop and the clear below have finished.
        isResumed = true;
        for (Intent intent : (ArrayList<Intent>) ((ListState) viewModel).pendingIntents) {
            // A queued now_playing_fragment request for a zone that PlayerFacade does not support
            // is not replayed. Instead, the loading screen is popped if it is on top and the
            // footer is shown.
            if (intent.getAction().equals("com.solrovia.garrabex.tidal.now_playing_fragment") && !PlayerFacade.getInstance().isSupportedZone(playerManager.getActiveZone())) {
                popFragmentIfTop("NowPlayingLoadingFragment");
                showNowPlayingFooter();
            } else {
                localBroadcastManager.sendBroadcast(intent);
            }
        }
        ((ListState) viewModel).pendingIntents.clear();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Flags are written only for dialogs that exist. A missing flag reads back as false in
        // onCreate.
        if (progressDialog != null) {
            boolean isShowing = progressDialog.isShowing();
            outState.putBoolean("com.solrovia.garrabex.tidal.extra.logout_progress_dialog", isShowing);
        }
        if (headerDialog != null) {
            boolean isShowing = headerDialog.isShowing();
            outState.putBoolean("com.solrovia.garrabex.tidal.extra.header_dialog", isShowing);
            outState.putString("com.solrovia.garrabex.tidal.extra.title", headerTitle);
        }
        super.onSaveInstanceState(outState);
    }

    /*
     * Inner/Nested Classes
     */
    private class LogoutTask extends MediumPriorityAsyncTask {
        /**
         * onPreExecute2 shows the spinner, and doInBackground calls performLogout. onPostExecute
         * then casts its argument to the TidalResult that doInBackground returns and passes it to
         * handleLogoutResult. As an inner class, the task calls the activity's members directly.
         */
        @Override
        protected void onPostExecute(Object result) {
            handleLogoutResult((TidalResult) result);
        }

        @Override
        protected void onPreExecute2() {
            super.onPreExecute2();
            showLogoutProgress();
        }

        /**
         * Returns SUCCESS unless logout throws a TidalException, in which case that exception's
         * result enum is returned. Other exception types are not caught here.
         */
        protected TidalResult performLogout(Void... params) {
            TidalResult presult = TidalResult.SUCCESS;
            try {
                tidalManager.logout();
            } catch (TidalException e) {
                presult = e.getErrorEnum();
            }
            return presult;
        }

        protected void handleLogoutResult(TidalResult status) {
            // The spinner is dismissed first, whichever way the logout went.
            dismissProgressDialog();

            // On success, the My Music tab preferences are cleared and log_out_success is
            // broadcast, which resets the stack to launch. On failure, the status goes out as
            // error_code_enum, and showLoadError picks the toast.
            if (status == TidalResult.SUCCESS) {
                EncryptedPrefs encryptedPrefs = EncryptedPrefs.getInstance(getApplicationContext());
                encryptedPrefs.putString("MyMusicSelectedTab", null);
                encryptedPrefs.putString("MyMusicIsOwnPlaylists", null);
                Intent intent = new Intent();
                intent.setAction("com.solrovia.garrabex.tidal.log_out_success");
                localBroadcastManager.sendBroadcast(intent);
            } else {
                Intent intent = new Intent();
                intent.setAction("com.solrovia.garrabex.tidal.launch_load_failure_intent_action");
                intent.putExtra("com.solrovia.garrabex.tidal.error_code_enum", status);
                localBroadcastManager.sendBroadcast(intent);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The Object array is cast to Void[]. runLogOutTask passes an empty Void array.
            return performLogout((Void[]) params);
        }
    }

}
