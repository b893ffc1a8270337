/*
 * Runs the Deezer screens of the app as fragments that replace one another in a single container,
 * each pushed onto the back stack under a string tag that is also the entry's name, so helpers can
 * read the top entry's name and find its fragment by that tag. Navigation is driven mostly by
 * local broadcasts: onCreate registers one receiver for a long list of actions, and while the
 * activity is resumed each action is mapped to a show or open helper, a dialog or a toast. While
 * the activity is not resumed, intents are stored in the view model's item list and sent again
 * from onResume. Flags on the launch intent are handled in onCreate and onResumeFragments and set
 * back to false once used. Logout runs on a background task whose result comes back through the
 * same receiver.
 */
package com.solrovia.garrabex.deezer.ui;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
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
import com.solrovia.garrabex.BrandConstants;
import com.solrovia.garrabex.LayoutIds;
import com.solrovia.garrabex.GarraBexAppCompatActivityWithMasterVolume;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.deezer.DeezerErrorCode;
import com.solrovia.garrabex.sdk.deezer.DeezerErrorManager;
import com.solrovia.garrabex.sdk.deezer.DeezerServiceFacade;
import com.solrovia.garrabex.sdk.deezer.models.DeezerException;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlaybackError;
import com.solrovia.garrabex.sdk.player.PlayerFacade;

import deezer.fragments.DeezerFavoriteAlbumsFragment;
import deezer.fragments2.DeezerArtistAlbumsFragment;
import deezer.fragments2.DeezerArtistContentFragment;
import deezer.fragments2.DeezerSimilarArtistFragment;
import app.deezer.ui.DeezerArtistListFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import deezer.charts.DeezerChartsTabFragment;
import app.deezer.data.DeezerContent;
import app.deezer.editorial.DeezerExploreFragment;
import app.deezer.DeezerLoginFragment;
import app.deezer.DeezerUpgradeFragment;
import amazonlogin.LoadingProgressFragment;
import app.deezer.menu.AddToPlaylistDialogFragment;
import app.deezer.menu.AlbumListener;
import app.deezer.menu.DeezerMainMenuFragment;
import app.deezer2.DeezerPersonalTracksFragment;
import app.deezer.nowplaying.DeezerNowPlayingLoadingFragment;
import app.deezer.nowplaying.DeezerNowPlayingQueueFragment;
import app.deezer.nowplaying.DeezerRadioNowPlayingFragment;
import app.deezer.nowplaying.DeezerTrackNowPlayingFragment;
import app.deezer.playlist.DeezerPlaylistContentsFragment;
import app.deezer.playlist.MyPlaylistsFragment;
import app.preset.ui2.AbstractPresetFragment;
import app.preset.ui2.AlbumArtDialogFragment;
import app.deezer.ui2.DeezerFavoriteChannelsFragment;
import app.deezer.ui2.DeezerRadioChannelsFragment;
import app.deezer.ui2.DeezerRadioContentsFragment;
import deezer.search.SearchFragment;
import app.deezer.settings.DeezerSettingsFragment;
import app.ui.DismissibleToggle;
import app.ui.SearchableFragment;
import app.ui.Toggleable;
import app.ui.MediumPriorityAsyncTask;
import util.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;

public class DeezerActivity extends GarraBexAppCompatActivityWithMasterVolume {
    
    /**
     * Set in onCreate from getSupportFragmentManager before any fragment helper runs; every back
     * stack check and transaction in this class goes through it.
     */
    private FragmentManager mFragmentManager;
    /**
     * Created and registered in onCreate and unregistered in onDestroy; it is the one dispatch
     * point for all Deezer actions added to the intent filter.
     */
    private BroadcastReceiver mReceiver;
    /**
     * Obtained in onCreate just before the receiver is registered, and used both to receive
     * actions and to send them, including the intents sent again in onResume and the logout
     * result. closeNowPlayingUIIfNeeded checks it for null before use.
     */
    private LocalBroadcastManager mLocalBroadcastManager;
    /**
     * Fetched in onCreate; it decides, with the service's remaining count, whether the first
     * screen is the main menu or the upgrade warning, and is reset and deactivated when a logout
     * succeeds.
     */
    private DeezerSingleton mDeezerSingleton;
    /**
     * Set in onCreate before initialize is called, and also used from the logout task's background
     * thread and from onNewIntent.
     */
    private DeezerServiceFacade mDeezerService;
    /**
     * Supplies the active zone, which is passed to the player and the service whenever a media
     * source or callback depends on the current zone.
     */
    private ApplicationSingleton mApplicationSingleton;
    
    /**
     * Logout spinner built by showProgressDialog and cleared by dismissProgressDialog;
     * onSaveInstanceState stores whether it is showing so onCreate can show it again after
     * recreation.
     */
    private ProgressDialog mProgressDialog;

    // Track if the activity is currently in the foreground or not.
    private boolean mResumed;
    
    /**
     * The extras, null included, become the new fragment's arguments; the tag "LoginFragment" must
     * stay the same, since onLoginResult and onBackPressed compare the top entry against this
     * exact string.
     */
    private void showLoginFragment(Bundle extras) {
        /* Generate the Sign-In Fragment */
        DeezerLoginFragment newFragment = new DeezerLoginFragment();
        newFragment.setArguments(extras);
        showFragment(newFragment, "LoginFragment");
    }
    
    /**
     * Chooses between updating the login screen already on top and pushing a new one. Example:
     * stack [MainMenuFragment, LoginFragment] with a username in extras sets and locks that
     * username on the existing fragment and swaps its arguments; an empty stack, or any other top
     * entry, pushes a fresh login fragment holding the extras.
     */
    private void onLoginResult(Bundle extras) {
        int entryCount = mFragmentManager.getBackStackEntryCount();
        if (entryCount > 0) {
            String topFragmentName = mFragmentManager.getBackStackEntryAt(entryCount - 1).getName();
            // The instanceof check also guards the cast below: if the tag lookup finds no fragment
            // or one of another type, the else branch pushes a new login fragment instead.
            if (topFragmentName.equals("LoginFragment") && mFragmentManager.findFragmentByTag(topFragmentName) instanceof DeezerLoginFragment) {
                // Reuse the login fragment that is already on top.
                String username = extras.getString("com.solrovia.garrabex.preset.playback.preset_sign_in_result_intent_extra_username");
                DeezerLoginFragment loginFragment = (DeezerLoginFragment) mFragmentManager.findFragmentByTag(topFragmentName);
                // A null or empty username leaves the username field as it is and editable.
                if (StringUtils.isNotEmpty(username)) {
                    loginFragment.setUsername(username);
                    loginFragment.lockUsernameField();
                }
                loginFragment.setArguments(extras);
            } else {
                showLoginFragment(extras);
            }
        } else {
            showLoginFragment(extras);
        }
    }
    
    /**
     * Null extras mean the sign-in finished inside this activity, so the stack is reset to just
     * the main menu. Non-null extras mean the result belongs to a preset flow: it is sent out as
     * two local broadcasts and the activity closes.
     */
    private void handleSignInResult(Bundle extras) {
        if(extras == null){
            clearBackStack();
            showMainMenu();    
        }
        else{
            // The playback type is passed on as read; if the extra is absent the value is null and
            // the playback broadcast carries null.
            AbstractPresetFragment.PlaybackType playbackType = (AbstractPresetFragment.PlaybackType) extras.getSerializable("com.solrovia.garrabex.preset.playback.preset_sign_in_result_intent_extra_playback_type");
            
            // Send result to preset playback
            Intent playbackIntent = new Intent();
            // The username is read under the playback key here and under the hardware key below,
            // so each broadcast carries only the name stored under its own key in the extras.
            playbackIntent.putExtra("com.solrovia.garrabex.preset.playback.preset_sign_in_result_intent_extra_username", extras.getString("com.solrovia.garrabex.preset.playback.preset_sign_in_result_intent_extra_username"));
            // Both broadcasts report a result of true; failures reach handleLoginFailed through a
            // different action and never pass through here.
            playbackIntent.putExtra("com.solrovia.garrabex.preset.playback.preset_sign_in_result_intent_extra_result", true);
            playbackIntent.putExtra("com.solrovia.garrabex.preset.playback.preset_sign_in_result_intent_extra_playback_type", playbackType);
            playbackIntent.setAction("com.solrovia.garrabex.preset.playback.preset_sign_in_result_intent_action");
            // LocalBroadcastManager delivers only inside this app process, to receivers registered
            // for this action.
            mLocalBroadcastManager.sendBroadcast(playbackIntent);
            
            // Send result to preset hardware
            Intent hardwareIntent = new Intent();
            hardwareIntent.putExtra("com.solrovia.garrabex.preset.hardware.preset_sign_in_result_intent_extra_username", extras.getString("com.solrovia.garrabex.preset.hardware.preset_sign_in_result_intent_extra_username"));
            hardwareIntent.putExtra("com.solrovia.garrabex.preset.hardware.preset_sign_in_result_intent_extra_result", true);
            hardwareIntent.setAction("com.solrovia.garrabex.preset.hardware.preset_sign_in_result_intent_action");
            mLocalBroadcastManager.sendBroadcast(hardwareIntent);
            
            // Clears the stack, opens the source browser and finishes, so nothing from this
            // activity stays on screen after a preset sign-in.
            closeActivity();
        }
        
    }
    
    /**
     * Picks the error from the extras, shows it as a short toast, then resets the stack to a bare
     * login screen. Example: extras without the error key fall back to
     * GARRABEX_DEEZER_UNKNOWN_ERROR and the toast shows that enum name;
     * GARRABEX_DEEZER_REQ_ERROR_FAILED shows the localized server error string instead.
     */
    private void handleLoginFailed(Bundle extras) {
    	
        DeezerErrorCode errorCode = null;
        // Both a null bundle and a bundle without the key leave errorCode null, and the check
        // below turns that into the unknown error.
        if(extras != null && extras.containsKey("com.solrovia.garrabex.deezer.extra.login_fail_error_code")){
        	errorCode = (DeezerErrorCode) extras.getSerializable("com.solrovia.garrabex.deezer.extra.login_fail_error_code");
        }
        if(errorCode == null){
            errorCode = DeezerErrorCode.GARRABEX_DEEZER_UNKNOWN_ERROR;
        }
       
        // For every code outside the three server errors, the user sees the raw enum name rather
        // than a localized message.
        String error_message = errorCode.name();
        if(errorCode == DeezerErrorCode.GARRABEX_DEEZER_JSON_ERROR
                || errorCode == DeezerErrorCode.GARRABEX_DEEZER_REQ_ERROR_EMPTY_REPLY_FROM_SERVER
                || errorCode == DeezerErrorCode.GARRABEX_DEEZER_REQ_ERROR_FAILED
                ){
            error_message = getResources().getString(StringResourceIds.login_failed_server_error);
        }
        
        Toast.makeText(this, error_message, Toast.LENGTH_SHORT).show();
        
        // The stack is cleared before the login screen is pushed, so the login screen becomes the
        // only entry and back from it goes to the source browser.
        clearBackStack();
        showLoginFragment(null);
    }
    /**
     * Called when the activity is launched externally: makes sure the now playing
     * {@link Fragment} matching the active media source is on top of the back stack.
     */
    private void handleLaunchedExternally(){
        // Nothing changes when the back stack is empty; the top entry is only compared, never
        // popped here.
        int fragmentCount = mFragmentManager.getBackStackEntryCount();
        if(fragmentCount > 0){
            String topFragmentName = mFragmentManager.getBackStackEntryAt(fragmentCount - 1).getName();
            Fragment topFragment = mFragmentManager.findFragmentByTag(topFragmentName);
            // The switch needs a non-null source; any value other than the three Deezer cases
            // below leaves the stack untouched.
            MediaSource source = player.getMediaSource(mApplicationSingleton.getActiveZone());
            switch(source){
            case DEEZER_ARTIST:
            case DEEZER_TRACK:
                // Artist sources share the tracks screen. showNowPlayingTracks itself pops a queue
                // screen on top instead of pushing a new one.
                if(!(topFragment instanceof DeezerTrackNowPlayingFragment)){
                    showNowPlayingTracks();    
                }
                break;
            case DEEZER_RADIO:
                if(!(topFragment instanceof DeezerRadioNowPlayingFragment)){
                    showNowPlayingRadio();    
                }
                break;
            default:
                break;
            
            }
        }
    }
    
    /**
     * Maps a playback error to a string resource id for the caller to show. Example:
     * AUDIO_DURATION_TOO_SHORT and FILE_SIZE_TOO_SMALL both give error_file_too_short, while an
     * error without its own case gives error_playback_general. A null argument throws at the enum
     * switch.
     */
    public static int getErrorStringId(PlaybackError playbackError) {
        int errorStringId;
        switch (playbackError) {
        case FILE_SIZE_TOO_SMALL:
        case AUDIO_DURATION_TOO_SHORT:
            errorStringId = StringResourceIds.error_file_too_short;
            break;
        case SAMPLE_RATE_NOT_SUPPORTED:
            errorStringId = StringResourceIds.error_sample_rate_not_supported;
            break;
        case BIT_DEPTH_NOT_SUPPORTED:
            errorStringId = StringResourceIds.error_bit_depth_not_supported;
            break;
        case NUMBER_OF_CHANNELS_NOT_SUPPORTED:
            errorStringId = StringResourceIds.error_channels_not_supported;
            break;
        case UNKNOWN_FILE_FORMAT:
            errorStringId = StringResourceIds.error_unknown_file_format;
            break;
        case UNSUPPORTED_FILE_FORMAT:
            errorStringId = StringResourceIds.error_unsupported_file_format;
            break;
        case COULD_NOT_CONNECT_TO_STREAMING_SERVER:
            errorStringId = StringResourceIds.error_could_not_connect_to_server;
            break;
        default:
            // All other errors use the general error message.
            errorStringId = StringResourceIds.error_playback_general;
            break;
        }
        return errorStringId;
    }

    /**
     * Pushed when a login_progress broadcast arrives; pressing back on this tag opens the source
     * browser without finishing the activity.
     */
    private void showLoadingProgress() {
        LoadingProgressFragment newFragment = new LoadingProgressFragment();
        showFragment(newFragment, "LoadingProgressFragment");
    }

    /**
     * Method used to generate the Fragment that displays the Main Menu.
     */
    private void showMainMenu() {
        // Pressing back with "MainMenuFragment" on top opens the source browser and finishes the
        // activity.
        DeezerMainMenuFragment mainMenuFragment = new DeezerMainMenuFragment();
        showFragment(mainMenuFragment, "MainMenuFragment");
    }
    
    private void showSettings() {
        // Reached from the launch_settings_fragment broadcast through openSettings.
        DeezerSettingsFragment settingsFragment = new DeezerSettingsFragment();
        showFragment(settingsFragment, "SettingsFragment");
    }
    
    /**
     * Method used to generate the Fragment that displays Deezer Charts tabs.
     */
    private void showCharts() {
        // Reached from the launch_charts_fragment broadcast through openCharts.
        DeezerChartsTabFragment chartsFragment = new DeezerChartsTabFragment();
        showFragment(chartsFragment, "ChartsFragment");
    }
    
    /**
     * Shows the Explore fragment if explore content is available, otherwise a toast.
     */
    private void showExploreIfAvailable() {
        // showPlaceHolder starts true, so both an empty or null list and a thrown DeezerException
        // end with the toast instead of the explore screen.
        boolean showPlaceHolder = true;

        try {
            // getExploreItems is called twice, once for the null check and once for the size; only
            // a list with at least one item sets the flag false.
            if (mDeezerService.getExploreItems() != null && mDeezerService.getExploreItems().size() > 0) {
                showPlaceHolder = false;
            }
        } catch (DeezerException e) {
            // The exception is only printed; the flow continues to the toast branch.
            e.printStackTrace();
        }

        if (showPlaceHolder) {
            // The application context is used for the toast, so it does not depend on this
            // activity's window.
            Toast.makeText(getApplicationContext(), getString(StringResourceIds.explore_unavailable), Toast.LENGTH_SHORT).show();
        } else {
            showExplore();
        }
    }
    
    private void showExplore() {
        // Called only after showExploreIfAvailable has confirmed at least one explore item.
        DeezerExploreFragment exploreFragment = new DeezerExploreFragment();
        showFragment(exploreFragment, "ExploreFragment");
    }
    
    /**
     * Method used to generate the Fragment that displays Deezer Favorite Albums.
     */
    private void showFavoriteAlbums() {
        // Reached from the launch_my_albums broadcast through openMyAlbums.
        DeezerFavoriteAlbumsFragment libraryFragment = new DeezerFavoriteAlbumsFragment();
        showFragment(libraryFragment, "FavoriteAlbumsFragment");
    }
    
    /**
     * Shown as a dialog rather than through showFragment, so it gets no named back stack entry and
     * the top-of-stack checks elsewhere do not see it. The receiver passes -1 as the track id when
     * the extra is missing.
     */
    private void showAddToPlaylistDialog(long trackId, String trackName) {
        // Show fragment
        AddToPlaylistDialogFragment dialog = new AddToPlaylistDialogFragment();

        // Create arguments and send to dialog
        Bundle arguments = new Bundle();
        arguments.putLong("com.solrovia.garrabex.deezer.extra.track_id", trackId);
        arguments.putString("com.solrovia.garrabex.deezer.extra.track_name", trackName);
        dialog.setArguments(arguments);

        // The dialog's tag "addToPlaylist" is not checked first, so two quick broadcasts can open
        // two dialogs.
        dialog.show(mFragmentManager, "addToPlaylist");
    }

    /**
     * Copies the incoming broadcast values into arguments under the same key names the broadcast
     * used. A missing icon extra arrives here as 0.
     */
    private void showSavePresetDialog(MediaSource audioContentSource, String albumArtUrl, int serviceIconResId,
            String titleText, String subText) {
        AlbumArtDialogFragment dialog = new AlbumArtDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putSerializable("audio_content_source_enum", audioContentSource);
        arguments.putString("album_art_url_string", albumArtUrl);
        arguments.putInt("service_icon_drawable_res", serviceIconResId);
        arguments.putString("title_text_string", titleText);
        arguments.putString("sub_text_string", subText);
        dialog.setArguments(arguments);
        // Unlike showErrorDialog, no lookup by this tag is made first, so each broadcast shows a
        // new dialog.
        dialog.show(mFragmentManager, "deezer.SavePresetDialogFragment");
    }
    
    /**
     * Method that shows the Similar Artists Fragment
     * 
     * @param extras
     */
    private void showSimilarArtists(Bundle extras) {
        // Null extras leave the fragment without arguments; the same null handling is used by the
        // radio, playlist and artist helpers below.
        DeezerSimilarArtistFragment similarArtistFragment = new DeezerSimilarArtistFragment();
        if (extras != null) {
            similarArtistFragment.setArguments(extras);
        }
        showFragment(similarArtistFragment, "SimilarArtistsFragment");
    }
    
    /**
     * Method that generates fragment for selecting a Deezer Radio Category.
     */
    private void showRadioCategory() {
        // Reached from the launch_radio_category broadcast through openRadioCategory.
        DeezerRadioChannelsFragment deezerRadioBrowserFragment = new DeezerRadioChannelsFragment();
        showFragment(deezerRadioBrowserFragment, "RadioCategoryFragment");
    }
    
    private void showRadioChannels(Bundle extras) {
        // Receives the extras of the launch_radio_channels broadcast unchanged.
        DeezerRadioContentsFragment deezerRadioContentsFragment = new DeezerRadioContentsFragment();
        if (extras != null) {
            deezerRadioContentsFragment.setArguments(extras);
        }
        showFragment(deezerRadioContentsFragment, "RadioChannelsFragment");
    }
    
    /**
     * Method used to generate the Playlist Contents fragment.
     * 
     * @param extras
     */
    private void showPlaylistContents(Bundle extras) {
        // Its tag "PlaylistContentsFragment" is what onPlaylistDeleted pops after a deletion.
        DeezerPlaylistContentsFragment playlistContentsFragment = new DeezerPlaylistContentsFragment();
        if (extras != null) {
            playlistContentsFragment.setArguments(extras);
        }
        showFragment(playlistContentsFragment, "PlaylistContentsFragment");
    }
    
    private void showNowPlayingQueue() {
        // Pushed with the tag "NowPlayingQueueFragment"; popNowPlayingFragments and the back-press
        // loop pop two entries whenever this tag is on top, and showNowPlayingTracks pops it
        // instead of pushing another tracks screen.
        DeezerNowPlayingQueueFragment nowPlayingQueueFragment = new DeezerNowPlayingQueueFragment();
        showFragment(nowPlayingQueueFragment, "NowPlayingQueueFragment");
        hideNowPlayingFooter();
    }
    
    private void showNowPlayingLoading() {
        // Unlike the other now playing screens, hideNowPlayingFooter runs here before the fragment is
        // added.
        hideNowPlayingFooter();
        DeezerNowPlayingLoadingFragment nowPlayingLoadingFragment = new DeezerNowPlayingLoadingFragment();
        // This exact tag string is compared in handleNowPlayingError, openNowPlayingRadio,
        // openNowPlayingTracks, popNowPlayingFragments, onBackPressed and onResume, so all of them
        // must use the same spelling.
        showFragment(nowPlayingLoadingFragment, "NowPlaylingLoadingFragment");
    }
    
    /**
     * Handles a now playing failure and decides what to show based on the error.
     * @param errorCode
     * @param errorEnum
     */
    private void handleNowPlayingError(int errorCode, DeezerErrorCode errorEnum) {
        /** if Now Playing Loading Fragment is visible close it.
         */
        String topFragmentName = null;
        // Only the loading screen is closed here; any other top entry is left in place and its
        // name is still used by the footer check below.
        int entryCount = mFragmentManager.getBackStackEntryCount();
        if(entryCount >= 1){
            topFragmentName = mFragmentManager.getBackStackEntryAt(entryCount - 1).getName();
            if (topFragmentName.equals("NowPlaylingLoadingFragment") ) {
                mFragmentManager.popBackStack();    
            }
        }
        
        // topFragmentName still holds the top as it was before the loading screen was handled.
        // showNowPlayingFooter runs only when a Deezer track or radio source is active and that top
        // was not a now playing screen. With an empty stack the name stays null and nothing is
        // closed.
        if(ApplicationSingleton.MusicServiceType.DEEZER.plays(player.getMediaSource(mApplicationSingleton.getActiveZone()))){
            if (topFragmentName != null
                    && !topFragmentName.equals("NowPlaylingRadioFragment")
                    && !topFragmentName.equals("NowPlaylingTracksFragment")){
                showNowPlayingFooter();
            }
        }
        
        // Three error enums become an alert dialog; the artist-without-radio case fills only the
        // title, the other two only the message. Any other case shows a toast when errorCode is
        // set. Example: errorEnum null with errorCode -1, the receiver's default when the extra is
        // missing, shows nothing.
        if (errorEnum == DeezerErrorCode.GARRABEX_DEEZER_JSON_ERROR
                || errorEnum == DeezerErrorCode.GARRABEX_DEEZER_DATA_NOT_FOUND_ERROR
                || errorEnum == DeezerErrorCode.GARRABEX_DEEZER_ARTIST_NO_RADIO) {
            Bundle extras = new Bundle();

            if(errorEnum == DeezerErrorCode.GARRABEX_DEEZER_ARTIST_NO_RADIO){
                extras.putString("alert_dialog_title", getString(StringResourceIds.artist_no_radio));
            }else{
                extras.putString("alert_dialog_message", getString(StringResourceIds.playback_failed_message));
            }
            extras.putString("alert_dialog_positive_button_text", getString(StringResourceIds.ok));
            // The alert task tells the dialog which flow it belongs to; PLAYBACK_FAILED is used
            // for all three enums here.
            extras.putSerializable("alert_dialog_task_enum",
                    AlertDialogFragment.AlertTask.PLAYBACK_FAILED);
            showAlertDialog(extras);
        } else if (errorCode != -1) {
            // errorCode is used as a string resource id, so the sender must place a valid resource
            // id in the error_code extra.
            Toast.makeText(this, getString(errorCode), Toast.LENGTH_SHORT).show();
        }
    }
    
    private void showNowPlayingTracks() {
        // If Queue Fragment is already being show on top, pop itself off the back stack.
        int entryCount = mFragmentManager.getBackStackEntryCount();
        // With the queue on top, the method returns without creating a tracks screen or calling
        // hideNowPlayingFooter.
        if(entryCount >= 1){
            String topFragmentName = mFragmentManager.getBackStackEntryAt(entryCount - 1).getName();
            if (topFragmentName.equals("NowPlayingQueueFragment") ) {
                mFragmentManager.popBackStack();
                return;
            }    
        }
        // Reached only when the queue is not on top; the tracks screen is pushed and then the
        // footer is hidden, the same order as the radio and queue screens.
        DeezerTrackNowPlayingFragment nowPlayingTrackFragment = new DeezerTrackNowPlayingFragment();
        showFragment(nowPlayingTrackFragment, "NowPlaylingTracksFragment");
        hideNowPlayingFooter();
    }
    
    private void showNowPlayingRadio(){
        // Unlike showNowPlayingTracks there is no queue check, so a radio screen is always pushed.
        DeezerRadioNowPlayingFragment nowPlayingRadioFragment = new DeezerRadioNowPlayingFragment();
        showFragment(nowPlayingRadioFragment, "NowPlaylingRadioFragment");
        hideNowPlayingFooter();
    }

    /**
     * The contents screen is popped only if it is on top and the activity is resumed, but the
     * update broadcast goes out in every case so that playlist lists can reload.
     */
    private void onPlaylistDeleted() {
        // Remove the playlist contents fragment
        popFragmentIfTop("PlaylistContentsFragment");
        
        Intent intent = new Intent();
        // This action is not in this activity's own intent filter, so only other registered
        // receivers handle it.
        intent.setAction("com.solrovia.garrabex.deezer.update_favorite_playlist");
        mLocalBroadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Builds the confirmation text from the names. Example: trackName "Song" and playlistName
     * "Mix" give "Song", the added_to string and "Mix" joined by spaces in a long toast; a null or
     * empty trackName gives the short generic added_to_playlist toast. A null playlistName is
     * printed as "null".
     */
    private void showAddToPlaylistSuccess(String trackName, String playlistName) {
        if(trackName == null || trackName.isEmpty()) {
            Toast.makeText(getApplicationContext(), getString(StringResourceIds.added_to_playlist),
                    Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(
                    getApplicationContext(),
                    trackName + " " + getResources().getString(StringResourceIds.added_to) + " " + playlistName,
                    Toast.LENGTH_LONG).show();
        }

        // Notify listeners that a favorite playlist has been updated
        Intent intent = new Intent();
        // Sent after either toast, so favorite playlist views refresh whenever a track was added.
        intent.setAction("com.solrovia.garrabex.deezer.update_favorite_playlist");
        mLocalBroadcastManager.sendBroadcast(intent);
    }

    /**
     * A track that is already present is reported with an alert dialog, all other failures with a
     * short toast.
     */
    private void showAddToPlaylistFailure(String trackName, String playlistName, boolean alreadyInPlaylist) {
        if (alreadyInPlaylist) {
            Intent intent = new Intent();
            intent.putExtra("alert_dialog_title", trackName);
            // The format string is filled with the track name and then the playlist name in that
            // order.
            String messageTrackPlaylist = String.format(getResources().getString(StringResourceIds.track_already_in_playlist_format), trackName,
                    playlistName);
            intent.putExtra("alert_dialog_message", messageTrackPlaylist);
            intent.putExtra("alert_dialog_positive_button_text", getResources().getString(StringResourceIds.ok));
            // The alert is not shown directly: the intent goes to this activity's own
            // launch_alert_dialog case, which passes its extras to showAlertDialog, so the extra
            // keys here must match the keys that dialog reads.
            intent.putExtra("alert_dialog_task_enum", AlertDialogFragment.AlertTask.TRACK_ALREADY_FAVORITED);
            intent.setAction("com.solrovia.garrabex.deezer.launch_alert_dialog");
            mLocalBroadcastManager.sendBroadcast(intent);
        } else {
            Toast.makeText(getApplicationContext(), getString(StringResourceIds.add_to_playlist_failed),
                    Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * When closeCurrent is true the footer is shown before the album screen is pushed; the callers
     * in this class pass false. The extras are set as arguments unchanged, null included.
     */
    private void showAlbumContents(Bundle extras, boolean closeCurrent) {
        if (closeCurrent) {
            showNowPlayingFooter();
        }
        AlbumContentsFragment albumContentsFragment = new AlbumContentsFragment();
        albumContentsFragment.setArguments(extras);
        showFragment(albumContentsFragment, "AlbumContentsFragment");
    }

    /**
     * Method used to generate the Fragment that displays Deezer Favorite Channels
     */
    private void showFavoriteChannels() {
        // Reached from the launch_favorite_channels broadcast through openFavoriteChannels.
        DeezerFavoriteChannelsFragment deezerFavoriteChannelsFragment = new DeezerFavoriteChannelsFragment();
        showFragment(deezerFavoriteChannelsFragment, "FavoriteChannelsFragment");
    }
    
    /**
     * Method used to generate the Fragment that displays Deezer Favorite Artists.
     */
    private void showFavoriteArtists() {
        // Reached from the launch_artist_fragment broadcast through openFavoriteArtists.
        DeezerArtistListFragment libraryFragment = new DeezerArtistListFragment();
        showFragment(libraryFragment, "FavoriteArtistFragment");
    }
    
    /**
     * Method that shows the Favorite Playlists Fragment
     */
    private void showFavoritePlaylists() {
        // Reached from the launch_my_playlists broadcast through openMyPlaylists.
        MyPlaylistsFragment playlistFragment = new MyPlaylistsFragment();
        showFragment(playlistFragment, "FavoritePlaylistsFragment");
    }
    /**
     * Method used to generate the Fragment that displays Deezer MP3's.
     */
    private void showMyMp3() {
        // Reached from the launch_my_mp3 broadcast through openMyMp3.
        DeezerPersonalTracksFragment myMp3Fragment = new DeezerPersonalTracksFragment();
        showFragment(myMp3Fragment, "MyMp3Fragment");
    }
    
    /**
     * Follows the same closeCurrent rule as showAlbumContents; openArtistContents passes false.
     */
    private void showArtistContents(Bundle extras, boolean closeCurrent) {
        if (closeCurrent) {
            showNowPlayingFooter();
        }
        DeezerArtistContentFragment artistContentFragment = new DeezerArtistContentFragment();
        if (extras != null) {
            artistContentFragment.setArguments(extras);
        }
        showFragment(artistContentFragment, "ArtistContentsFragment");
    }
    
    private void showArtistAlbums(Bundle extras) {
        // Reached from the launch_artist_albums broadcast with that broadcast's extras.
        DeezerArtistAlbumsFragment artistAlbumsFragment = new DeezerArtistAlbumsFragment();
        if (extras != null) {
            artistAlbumsFragment.setArguments(extras);
        }
        showFragment(artistAlbumsFragment, "ArtistAlbumsFragment");
    }
    
    /**
     * Method used to show a fragment on top of another.
     * @param newFragment The {@link Fragment} to be shown on top of the UI.
     * @param fragmentTag The tag to be added to the {@link Fragment} and stored in the back stack.
     */
    private void showFragment(Fragment newFragment, String fragmentTag) {
        // Before a new screen replaces the top one, a top fragment that is a DismissibleToggle and
        // allows dismissal loses its search focus and custom action bar view, the same cleanup
        // onBackPressed does.
        int entryCount = mFragmentManager.getBackStackEntryCount();
        if (entryCount > 0) {
            String topFragmentName = mFragmentManager.getBackStackEntryAt(entryCount - 1).getName();
            Fragment topFragment = mFragmentManager.findFragmentByTag(topFragmentName);
            if (topFragment instanceof DismissibleToggle && ((DismissibleToggle) topFragment).canDismiss()) {
                ActionBar ab = getSupportActionBar();
                if (getSupportActionBar() != null) {
                    View view = ab.getCustomView();
                    if (view instanceof SearchView) {
                        SearchView searchView = (SearchView) view;
                        searchView.clearFocus();
                    }
                    // Hiding the custom view leaves the action bar without the search view until a
                    // screen turns it on again.
                    ab.setDisplayShowCustomEnabled(false);
                }
            }
        }
        FragmentTransaction ft = mFragmentManager.beginTransaction();
        // The slide animations are attached to the transaction before the replace, so they apply
        // to both the entering and the leaving fragment.
        ActivityTransitions.applyTransition(ft, ActivityTransitions.TransitionType.SLIDE_RIGHT, ActivityTransitions.TransitionType.SLIDE_LEFT);
        // replace removes the fragment currently in the container; the back stack entry keeps it
        // so a later pop restores it.
        ft.replace(ViewIds.fragment_container_framelayout, newFragment, fragmentTag);
        // The back stack entry is named with the same string as the fragment tag; every
        // top-of-stack check relies on getName matching findFragmentByTag this way.
        ft.addToBackStack(fragmentTag);
        ft.setTransition(FragmentTransaction.TRANSIT_NONE);
        // commit fails once the activity state is saved; the receiver calls these helpers only
        // while mResumed is true and stores intents otherwise.
        ft.commit();
    }

    private void closeActivity() {
        // The stack is cleared before the source browser opens and the activity finishes.
        clearBackStack();
        openSourceBrowser(ActivityTransitions.TransitionType.SLIDE_LEFT);
        finish();
    }
    
    private void clearBackStack() {
        // popBackStack with a null name and POP_BACK_STACK_INCLUSIVE removes every entry; the
        // count check skips the call on an empty stack.
        int entryCount = mFragmentManager.getBackStackEntryCount();
        if (entryCount > 0) {
            mFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }
    
    private void performLogout() {
        // The task shows the spinner before its background work and broadcasts a success or
        // failure action afterwards.
        new LogoutTask().execute(new Void[0]);
    }
    /**
     * Used to dismiss any dialogs that may be showing.
     * Is used in conjunction with the BroadcastReceiver.
     */
    private void dismissProgressDialog() {
        // A dialog that exists but is not showing is left alone and the field keeps it.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }
    
    /**
     * Any spinner already showing is dismissed first so only one exists; no new one is created
     * while the activity is finishing.
     */
    private void showProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }

        if (!isFinishing()) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setMessage(getString(StringResourceIds.logging_out));
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Not cancelable, so touching outside does not close it; only the logout result
            // broadcasts dismiss it.
            mProgressDialog.setCancelable(false);
            mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                    // Returning true consumes the back and search keys, so they cannot close the
                    // dialog or reach the activity while logout runs.
                    return keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_SEARCH;
                }
            });
            mProgressDialog.show();
        }
    }
    
    /**
     * Runs the logout in three steps: onPreExecute2 shows the spinner, doInBackground calls
     * logoutFromService, and onPostExecute broadcasts the result. The loggedOut field is written
     * on the background thread and read in onPostExecute.
     */
    private class LogoutTask extends MediumPriorityAsyncTask {
        
        /**
         * Stays false unless the service call returns true; it is combined with the error code to
         * pick the result action.
         */
        boolean loggedOut;
        
        protected DeezerErrorCode logoutFromService(Void... params) {
            /* Local Variables */
            DeezerErrorCode errorCode = DeezerErrorCode.GARRABEX_DEEZER_SUCCESS;
            try {
                // The service result is stored in loggedOut; any exception is printed and turned
                // into GARRABEX_DEEZER_REQ_ERROR_FAILED, and loggedOut keeps its previous value.
                loggedOut = mDeezerService.authorize(DeezerActivity.this);
            } catch (Exception e) {
                e.printStackTrace();
                errorCode = DeezerErrorCode.GARRABEX_DEEZER_REQ_ERROR_FAILED;
            }
            
            return errorCode;

        }
        
        /**
         * Success needs both a SUCCESS code and loggedOut true. Example: the service returns false
         * without throwing, so the code stays SUCCESS but the failure action is sent. This
         * activity's receiver handles both actions: failure only dismisses the spinner, success
         * also resets the Deezer singleton and shows the login screen.
         */
        protected void onLogoutResult(DeezerErrorCode errorEnum) {
            // Broadcast the final Log Out result
            Intent logoutIntent
                    = (errorEnum == DeezerErrorCode.GARRABEX_DEEZER_SUCCESS && loggedOut)
                    ? new Intent("com.solrovia.garrabex.deezer.logout_success_intent_action")
                    : new Intent("com.solrovia.garrabex.deezer.logout_failed_intent_action");
            mLocalBroadcastManager.sendBroadcast(logoutIntent);

        }
        
        @Override
        protected void onPostExecute(Object errorEnum) {
            // The background result is the DeezerErrorCode returned by logoutFromService.
            onLogoutResult((DeezerErrorCode) errorEnum);
        }
        
        @Override
        protected void onPreExecute2() {
            super.onPreExecute2();
            showProgressDialog();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The parameters come from performLogout, which passes an empty Void array.
            return logoutFromService((Void[]) params);
        }
        
    };

    /**
     * The open helpers below are what the receiver calls; most pass straight through to a show
     * helper, while a few add stack clearing or now playing checks.
     */
    private void openMyPlaylists() {
        showFavoritePlaylists();
    }
    private void openMyAlbums() {
        showFavoriteAlbums();
    }
    private void openCharts() {
        showCharts();
    }
    private void openExplore()  {
        showExploreIfAvailable();
    }
    private void openSettings() {
        showSettings();
    }
    private void openSearch() {
        showSearch();
    }
    private void showSearch() {
        SearchFragment newFragment = new SearchFragment();
        showFragment(newFragment, "SearchFragment");
    }
    /**
     * The stack is cleared first so the upgrade screen is the only entry, and back from it then
     * leaves the activity.
     */
    private void openTimeLimitWarning() {
        clearBackStack();
        showTimeLimitWarning();
    }
    private void showTimeLimitWarning() {
        DeezerUpgradeFragment newFragment = new DeezerUpgradeFragment();
        showFragment(newFragment, "TimeLimitWarningFragment");
    }
    private void openLoadingProgress() {
        showLoadingProgress();
    }
    private void openRadioCategory() {
        showRadioCategory();
    }
    private void openRadioChannels(Bundle extras) {
        showRadioChannels(extras);
    }
    private void openFavoriteChannels() {
        showFavoriteChannels();
    }
    /**
     * Called for the upgrade_success broadcast; the stack is cleared and a login screen without
     * arguments is pushed.
     */
    private void resetToLogin() {
        clearBackStack();
        showLoginFragment(null);
    }
    private void openPlaylistContents(Bundle extras) {
        showPlaylistContents(extras);
    };
    private void openNowPlayingQueue() {
        showNowPlayingQueue();
    }
    /**
     * Decides whether a radio broadcast should push the radio screen. Example: stack
     * [MainMenuFragment, NowPlaylingLoadingFragment] pushes it even when cancellable; stack
     * [MainMenuFragment] with cancellable true pushes nothing, and with cancellable false pushes
     * it.
     */
    private void openNowPlayingRadio(Bundle extras){
        boolean isCancellable = false;
        if (extras != null) {
            isCancellable = extras.getBoolean("com.solrovia.garrabex.deezer.extra.cancellable", false);
        }
        int entryCount = mFragmentManager.getBackStackEntryCount();
        // Only stacks with more than one entry are checked, so a single now playing entry falls
        // through to the cancellable rule.
        if(entryCount > 1){
            String topFragmentName = mFragmentManager.getBackStackEntryAt(entryCount - 1).getName();
            if( topFragmentName.equals("NowPlaylingLoadingFragment") ||
                    topFragmentName.equals("NowPlaylingRadioFragment") || 
                    topFragmentName.equals("NowPlaylingTracksFragment") 
                    ){
                showNowPlayingRadio();
                return;
            }
        }
        if (isCancellable) {
            return;
        }
        showNowPlayingRadio();
    }
    /**
     * Applies the same rule as openNowPlayingRadio, but the receiver reads the cancellable flag
     * and passes it in; when the queue is on top, showNowPlayingTracks pops it instead of pushing.
     */
    private void openNowPlayingTracks(boolean isCancellable){
        int entryCount = mFragmentManager.getBackStackEntryCount();
        if(entryCount > 1){
            String topFragmentName = mFragmentManager.getBackStackEntryAt(entryCount - 1).getName();
            if( topFragmentName.equals("NowPlaylingLoadingFragment") ||
                    topFragmentName.equals("NowPlaylingRadioFragment") || 
                    topFragmentName.equals("NowPlaylingTracksFragment") 
                    ){
                showNowPlayingTracks();
                return;
            }
        }
        if (isCancellable) {
            return;
        }
        showNowPlayingTracks();
    }
    /**
     * Reached from the now_playing_progress_fragment broadcast.
     */
    private void openNowPlayingLoading() {
        showNowPlayingLoading();
    }
    private void openSimilarArtists(Bundle extras) {
        showSimilarArtists(extras);
    }
    /**
     * Passing false means the footer is left as it is before the artist screen is pushed.
     */
    private void openArtistContents(Bundle extras) {
        showArtistContents(extras, false);
    }

    /**
     * Passing false means the footer is left as it is before the album screen is pushed.
     */
    private void openAlbumContents(Bundle extras) {
        showAlbumContents(extras, false);
    }
    private void openArtistAlbums(Bundle extras) {
        showArtistAlbums(extras);
    }
    private void openMyMp3() {
        showMyMp3();
    }
    private void openFavoriteArtists() {
        showFavoriteArtists();
    }

    /**
     * Acts only when the intent carries a non-null error enum extra; then a short load_failed
     * toast is shown and the top entry is popped, whatever its tag.
     */
    private void handleLoadError(Intent intent) {
        if (intent != null && intent.hasExtra("com.solrovia.garrabex.deezer.extra.error_code_enum")) {
            Serializable errorEnum = intent.getSerializableExtra("com.solrovia.garrabex.deezer.extra.error_code_enum");
            if (errorEnum != null) {
                Toast.makeText(getApplicationContext(), getString(StringResourceIds.load_failed), Toast.LENGTH_SHORT).show();
                mFragmentManager.popBackStack();
            }
        }
    }
    
    /**
     * Pops the top fragment if its name matches the provided tag, while the activity
     * is resumed, and notifies the new top fragment if it is an {@link AlbumListener}.
     *
     * @param fragmentTag The tag of the {@link Fragment} to be popped.
     */
    private void popFragmentIfTop(String fragmentTag) {
        // Nothing is popped while the activity is paused; when called from onResume, mResumed is
        // already true.
        if(mResumed){
            int entryCount = mFragmentManager.getBackStackEntryCount();
            if (entryCount >= 1) {
                String topFragmentName = mFragmentManager.getBackStackEntryAt(entryCount - 1).getName();
                if (topFragmentName.equals(fragmentTag)) {
                    mFragmentManager.popBackStack();
                    // The screen beneath is notified after the pop so an AlbumListener can refresh
                    // its album data.
                    notifyTopFragment();
                }
            } 
        }
    }

    /**
     * Works down from the top through queue, now playing and loading screens, then calls
     * showNowPlayingFooter and notifies whichever screen ends up on top. Nothing happens on an empty
     * stack.
     */
    private void popNowPlayingFragments() {
        // Example: stack [MainMenuFragment, NowPlaylingTracksFragment, NowPlayingQueueFragment]
        // has the queue on top and gets two pops; stack [MainMenuFragment,
        // NowPlaylingLoadingFragment, NowPlaylingRadioFragment] gets one pop, then the re-read top
        // is the loading screen and is popped too.
        int entryCount = mFragmentManager.getBackStackEntryCount();
        if(entryCount > 0) { 
            String topFragmentName = mFragmentManager.getBackStackEntryAt(entryCount - 1).getName();
            if (topFragmentName.equals("NowPlayingQueueFragment")) {
                mFragmentManager.popBackStack();
                mFragmentManager.popBackStack();
            }
            // This compares the name read before any pop, so after the queue branch it does not
            // match and no third pop happens.
            if (topFragmentName.equals("NowPlaylingTracksFragment")||
                    topFragmentName.equals("NowPlaylingRadioFragment")) {
                mFragmentManager.popBackStack();
            }

            entryCount = mFragmentManager.getBackStackEntryCount();
            if (entryCount > 0) { 
                topFragmentName = mFragmentManager.getBackStackEntryAt(entryCount - 1).getName();
                if (topFragmentName.equals("NowPlaylingLoadingFragment")) {
                    mFragmentManager.popBackStack();
                }
            }

            // The footer is shown even when no entry was popped, as long as the stack was not
            // empty.
            showNowPlayingFooter();

            entryCount = mFragmentManager.getBackStackEntryCount();
            if(entryCount > 0) {
                topFragmentName = mFragmentManager.getBackStackEntryAt(entryCount - 1).getName();
                Fragment topFragment = mFragmentManager.findFragmentByTag(topFragmentName);
                if (topFragment instanceof AlbumListener) {
                    AlbumListener albumListener = (AlbumListener) topFragment;
                    albumListener.onAlbumsChanged();
                }
            }
        }
    }


    /**
     * Notifies the top {@link Fragment} in the back stack. This is a convenience
     * method to notify the top {@link AlbumListener} when it is resumed by clicking back
     * which should update any necessary UI elements in the fragment.
     */
    private void notifyTopFragment() {
        // Does nothing on an empty stack or when the top fragment is not an AlbumListener.
        if (mFragmentManager.getBackStackEntryCount() >= 1) {
            String topFragmentName = mFragmentManager.getBackStackEntryAt(mFragmentManager.getBackStackEntryCount() - 1).getName();
            Fragment topFragment = mFragmentManager.findFragmentByTag(topFragmentName);
            if(topFragment instanceof AlbumListener){
                AlbumListener albumListener = (AlbumListener) topFragment;
                albumListener.onAlbumsChanged();
            }
        }
    }
    
    /**
     * Method that launches an {@link AlertDialogFragment}.
     * @param extras {@link Bundle} containing title, message, positive button label
     *      and the alert task to set.
     */
    private void showAlertDialog(Bundle extras) {
        // Uses the same support fragment manager as mFragmentManager under one fixed tag and,
        // unlike showErrorDialog, does not check for an open dialog first.
        AlertDialogFragment alertDialog = new AlertDialogFragment();
        if (extras != null) {
            alertDialog.setArguments(extras);
        }
        alertDialog.show(getSupportFragmentManager(), "AlertDialogFragment");

    }

    private void showErrorDialog(DeezerErrorCode errorCode){
        // The tag includes the error code, so a second request for the same code while its dialog
        // exists is ignored, while a different code opens its own dialog.
        if(mFragmentManager.findFragmentByTag("ErrorDialog" + errorCode) == null){
            Bundle extras = new Bundle();
            AlertDialogFragment alertDialog = new AlertDialogFragment();
            String title = getString(StringResourceIds.error);
            String message = errorCode.name();
            AlertDialogFragment.AlertTask alertTask = AlertDialogFragment.AlertTask.GENERAL_ERROR;
            // Network and SSL failures share one localized message under the generic error title;
            // other codes outside these branches show the enum name as the message.
            if (errorCode == DeezerErrorCode.GARRABEX_LIB_CURL_RECV_ERROR
                    || errorCode == DeezerErrorCode.GARRABEX_LIB_CURL_SEND_ERROR
                    || errorCode == DeezerErrorCode.GARRABEX_DEEZER_REQ_ERROR_FAILED
                    || errorCode == DeezerErrorCode.GARRABEX_SSL_PEER_UNVERIFIED
                    || errorCode == DeezerErrorCode.LIBCURLE_SSL_CONNECT_ERROR
                    || errorCode == DeezerErrorCode.LIBCURLE_COULDNT_RESOLVE_HOST
                    || errorCode == DeezerErrorCode.LIBCURLE_OPERATION_TIMEDOUT
                    ) {
                message = getResources().getString(StringResourceIds.network_error_message);
            } else if (errorCode == DeezerErrorCode.GARRABEX_DEEZER_HOURLY_SKIP_LIMIT_REACHED) {
                // Example: GARRABEX_DEEZER_HOURLY_SKIP_LIMIT_REACHED, as sent for the
                // skip_limit_reached broadcast, gets the skip limit title and message and keeps
                // the GENERAL_ERROR task.
                title = getResources().getString(StringResourceIds.skip_limit_title);
                message = getResources().getString(StringResourceIds.skip_limit_message);
            } else if (errorCode == DeezerErrorCode.GARRABEX_DEEZER_TRACK_UNAVAILABLE) {
                title = getString(StringResourceIds.track_unavailable_title);
                message = getString(StringResourceIds.track_unavailable_message);
                // Only the track-unavailable case changes the alert task, so the dialog can act on
                // that case differently.
                alertTask = AlertDialogFragment.AlertTask.TRACK_UNAVAILABLE;
            } 
            
            extras.putString("alert_dialog_title", title);
            extras.putString("alert_dialog_message", message);
            extras.putString("alert_dialog_positive_button_text", getString(StringResourceIds.ok));
            // The error code is stored by ordinal, so the reader must map it back through the
            // enum's order; reordering DeezerErrorCode changes which code this int means.
            extras.putInt("com.solrovia.garrabex.deezer.extra.error_code_enum", errorCode.ordinal());
            extras.putSerializable("alert_dialog_task_enum", alertTask);
            alertDialog.setArguments(extras);
            // Not cancelable, so the dialog closes only through its button.
            alertDialog.setCancelable(false);
            alertDialog.show(mFragmentManager, "ErrorDialog" + errorCode);

        }
    }
    
    @Override
    protected Class getViewModelClass() {
        return DeezerContent.class;
    }
    
    @Override
    protected ApplicationSingleton.MusicServiceType getActiveService() {
        // Marks this activity as the Deezer service, which handleNowPlayingError also uses to test
        // the active media source.
        return ApplicationSingleton.MusicServiceType.DEEZER;
    }
    
    @Override
    protected String getServiceRootKey() {
        // Gives back the class name that the application singleton stores for the Deezer service.
        return ApplicationSingleton.getInstance().getActivityClassName(ApplicationSingleton.MusicServiceType.DEEZER);
    }
    @Override
    protected boolean isOptionsEnabled() {
        return true;
    }
    @Override
    protected void closeNowPlayingUIIfNeeded() {
        // After the base handling, a pop_now_playing_fragment broadcast is sent to this activity's
        // own receiver, which runs popNowPlayingFragments if resumed or keeps the intent for
        // onResume.
        super.closeNowPlayingUIIfNeeded();
        if(mLocalBroadcastManager != null){
        // Pop the now playing fragments
        Intent pauseIntent = new Intent();
        pauseIntent.setAction("com.solrovia.garrabex.deezer.pop_now_playing_fragment");
        mLocalBroadcastManager.sendBroadcast(pauseIntent);
        }
    }
    @Override
    protected void onResumeFragments() {
        // Runs after fragments are resumed, so the dialogs and transactions below can be
        // committed. The four launch flags are handled in order: external error dialog, sign-in
        // result, external launch, then now playing pop.
        super.onResumeFragments();
        Intent activityIntent = getIntent();
        if (activityIntent.getBooleanExtra("DeezerLaunchedErrorDialogExternally", false)) {
            Serializable task = activityIntent.getSerializableExtra("com.solrovia.garrabex.sdk.deezer.error_enum");
            // The error extra is cast straight to DeezerErrorCode and passed to showErrorDialog,
            // which needs it to be non-null.
            DeezerErrorCode errorCode = (DeezerErrorCode) task;
            // Each launch flag is set back to false once it is handled, so running onResumeFragments again for
            // the same intent does not repeat the error dialog, the login handling or the popping.
            activityIntent.putExtra("DeezerLaunchedErrorDialogExternally", false);
            // The shared error is cleared before the dialog is shown.
            DeezerErrorManager.getInstance().clearError();
            showErrorDialog(errorCode);
        }
        boolean launchedExternally = activityIntent.getBooleanExtra("com.solrovia.garrabex.extra.launched_externally", false);
        boolean launchedFromSignIn = activityIntent.getBooleanExtra("com.solrovia.garrabex.extra.login.launched_externally", false);
        if (launchedFromSignIn) {
            // The whole extras bundle goes to onLoginResult, which reads the username key from it.
            onLoginResult(activityIntent.getExtras());
            activityIntent.putExtra("com.solrovia.garrabex.extra.login.launched_externally", false);
        }
        if (launchedExternally) {
            // Runs after the sign-in handling, so a now playing screen can land above a login
            // screen pushed by the same intent.
            handleLaunchedExternally();
            activityIntent.putExtra("com.solrovia.garrabex.extra.launched_externally", false);
        }
        if (activityIntent.getBooleanExtra("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_pop_now_playing", false)) {
            // Uses the same popping as the pop_now_playing_fragment broadcast, but directly,
            // without the resumed check in the receiver.
            popNowPlayingFragments();
            activityIntent.putExtra("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_pop_now_playing", false);
        }
     }

    @Override
    public void onBackPressed() {
        // With one entry or none, the base class handles the press; the custom handling below
        // needs at least two entries.
        int entryCount = mFragmentManager.getBackStackEntryCount();
        if (entryCount > 1) {
            String topFragmentName = mFragmentManager.getBackStackEntryAt(entryCount - 1).getName();
            Fragment topFragment = mFragmentManager.findFragmentByTag(topFragmentName);
            // A Toggleable fragment can keep the back press by returning false from
            // isToggled. Searchable fragments are excluded and cannot veto it.
            if (topFragment instanceof Toggleable && !(topFragment instanceof SearchableFragment)) {
                Toggleable toggleableTopFragment = (Toggleable) topFragment;
                if (!toggleableTopFragment.isToggled()) {
                    // The Toggleable fragment is taking care of the back press.
                    return;
                }
            }

            if (topFragment instanceof DismissibleToggle && ((DismissibleToggle) topFragment).canDismiss()) {
                ActionBar ab = getSupportActionBar();
                if (ab != null) {
                    View view = ab.getCustomView();
                    if (view instanceof SearchView) {
                        SearchView searchView = (SearchView) view;
                        searchView.clearFocus();
                    }
                    ab.setDisplayShowCustomEnabled(false);
                }

            }

            // Each tag has its own rule: the queue pops and returns at once, now playing screens
            // show the footer and pop, and login, loading, upgrade and main menu screens leave for
            // the source browser without popping.
            switch (topFragmentName) {
                case "NowPlayingQueueFragment":
                    mFragmentManager.popBackStack();
                    notifyTopFragment();
                    return;
                case "NowPlaylingTracksFragment":
                case "NowPlaylingRadioFragment":
                    showNowPlayingFooter();
                    mFragmentManager.popBackStack();
                    // After the pop, the entry that was below the now playing screen is checked,
                    // and a loading screen there is popped as well.
                    int NowPlayingLoadingIndex = mFragmentManager.getBackStackEntryCount() - 1;
                    if(NowPlayingLoadingIndex >= 0) {
                        if( (mFragmentManager.getBackStackEntryAt(NowPlayingLoadingIndex).getName()).equals("NowPlaylingLoadingFragment") ) {
                            mFragmentManager.popBackStack();
                        }
                    }
                    break;
                // No pop happens here; the loop below finds the loading screen still on top and
                // pops it.
                case "NowPlaylingLoadingFragment":
                    showNowPlayingFooter();
                    break;
                // These two open the source browser but keep the activity, so its stack is still
                // there on return.
                case "LoginFragment":
                case "LoadingProgressFragment":
                    openSourceBrowser(ActivityTransitions.TransitionType.SLIDE_LEFT);
                    return;
                // These two leave the activity: the source browser opens and this activity
                // finishes.
                case "TimeLimitWarningFragment":
                case "MainMenuFragment":
                    openSourceBrowser(ActivityTransitions.TransitionType.SLIDE_LEFT);
                    finish();
                    return;
                default:
                    // Any other screen is simply popped before the loop clears now playing screens
                    // beneath it.
                    mFragmentManager.popBackStack();
                    break;
            }

            // Also pop any now playing fragments left beneath.
            do {
                entryCount = mFragmentManager.getBackStackEntryCount();
                String prevFragmentName = mFragmentManager.getBackStackEntryAt(entryCount - 1).getName();
                // The loop stops at the first entry that is not a now playing screen and notifies
                // it; a queue entry takes two pops, like in popNowPlayingFragments.
                switch(prevFragmentName){
                    case "NowPlaylingRadioFragment":
                    case "NowPlaylingTracksFragment":
                    case "NowPlaylingLoadingFragment":
                        mFragmentManager.popBackStack();
                        break;
                    case "NowPlayingQueueFragment":
                        mFragmentManager.popBackStack();
                        mFragmentManager.popBackStack();
                        break;
                    default:
                        notifyTopFragment();
                        return;
                }
            } while(mFragmentManager.getBackStackEntryCount() > 0);
            // Reached only when the loop emptied the stack; notifyTopFragment then does nothing.
            notifyTopFragment();
        } else {
            // there is only one fragment on the stack
            super.onBackPressed();
        }
        
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.deezer_activity);
        setupToolbar();
        mDeezerService = DeezerServiceFacade.getInstance();
        mDeezerSingleton = DeezerSingleton.getInstance();
        mApplicationSingleton =  ApplicationSingleton.getInstance();
        ((DeezerContent) viewModel).items = new ArrayList<>();
        try {
            // A failed SDK initialization is printed and rethrown as a RuntimeException, so
            // onCreate does not finish and the activity fails to start.
            mDeezerService.initialize(this, BrandConstants.brand);
        } catch (DeezerException e) {
            e.printStackTrace();
            throw new RuntimeException("Failed to initialize Deezer SDK");
        }
        
        Intent activityIntent = getIntent();
        // The device group and device list from the launch intent are passed to DeezerSingleton;
        // onNewIntent repeats this for later intents.
        DeviceGroup deviceGroup = (DeviceGroup) activityIntent
                .getSerializableExtra("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_session_primary_device");
        ArrayList deviceList = (ArrayList) activityIntent
                .getSerializableExtra("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_session_device_list");

        new StringBuilder().append("onCreate - Remote Takeover - primaryDevice: ").append(deviceGroup)
                .append(", deviceList: ").append(deviceList);

        DeezerSingleton.getInstance().setDeviceAndTracks(deviceGroup, deviceList);
        mFragmentManager = getSupportFragmentManager();
        // Only a fresh start picks the first screen; after recreation the fragment manager
        // restores the saved stack and only the logout spinner needs restoring.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            boolean loginResponse = intent.getBooleanExtra("com.solrovia.garrabex.extra.login.launched_externally", false);
            // The flag is cleared at once so that onResumeFragments, which checks the same extra, does not pass
            // the same login result to onLoginResult a second time.
            intent.putExtra("com.solrovia.garrabex.extra.login.launched_externally", false);
            if (!loginResponse) {
                if (mDeezerService.isLoggedIn()) {
                    // A logged-in user gets the main menu when the singleton is active or the
                    // service's remaining count equals 2, and the upgrade warning otherwise.
                    if (mDeezerSingleton.isActive() || mDeezerService.getRemainingCount() == 2) {
                        showMainMenu();
                    } else {
                        showTimeLimitWarning();
                    }
                } else {
                    showLoginFragment(null);
                }
            } else {
                // A sign-in result that started this activity is handled at once, so the login
                // screen shows the returned username.
                onLoginResult(intent.getExtras());
            }
        } else {
            if (savedInstanceState.getBoolean("com.solrovia.garrabex.deezer.logout_progress_dialog")) {
                // The saved flag is true only if the spinner was showing when the state was saved,
                // so logout progress stays visible after a recreation.
                showProgressDialog();
            }
        }
        // Each action added here has a case in the receiver's switch; an action sent but not added
        // here is never delivered to this activity.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.solrovia.garrabex.deezer.login_fail");
        intentFilter.addAction("com.solrovia.garrabex.deezer.login_success");
        intentFilter.addAction("com.solrovia.garrabex.deezer.login_progress");
        intentFilter.addAction("com.solrovia.garrabex.deezer.log_out");
        intentFilter.addAction("com.solrovia.garrabex.deezer.time_limit_warning");
        intentFilter.addAction("com.solrovia.garrabex.deezer.search_fragment");
        intentFilter.addAction("com.solrovia.garrabex.deezer.upgrade_success");
        intentFilter.addAction("com.solrovia.garrabex.deezer.launch_main_menu_fragment");
        intentFilter.addAction("com.solrovia.garrabex.deezer.launch_settings_fragment");
        intentFilter.addAction("com.solrovia.garrabex.deezer.launch_artist_fragment");
        intentFilter.addAction("com.solrovia.garrabex.deezer.launch_explore_fragment");
        intentFilter.addAction("com.solrovia.garrabex.deezer.launch_charts_fragment");
        intentFilter.addAction("com.solrovia.garrabex.deezer.launch_radio_category");
        intentFilter.addAction("com.solrovia.garrabex.deezer.launch_my_playlists");
        intentFilter.addAction("com.solrovia.garrabex.deezer.launch_my_albums");
        intentFilter.addAction("com.solrovia.garrabex.deezer.launch_my_mp3");
        intentFilter.addAction("com.solrovia.garrabex.deezer.launch_alert_dialog");
        intentFilter.addAction("com.solrovia.garrabex.deezer.album_contents_fragment");
        intentFilter.addAction("com.solrovia.garrabex.deezer.playlist_contents_fragment");
        intentFilter.addAction("com.solrovia.garrabex.deezer.launch_artist_tracks");
        intentFilter.addAction("com.solrovia.garrabex.deezer.now_playing_tracks_fragment");
        intentFilter.addAction("com.solrovia.garrabex.deezer.now_playing_radio_fragment");
        intentFilter.addAction("com.solrovia.garrabex.deezer.now_playing_progress_fragment");
        intentFilter.addAction("com.solrovia.garrabex.deezer.now_playing_queue_fragment");
        intentFilter.addAction("com.solrovia.garrabex.deezer.now_playing_failure");
        intentFilter.addAction("com.solrovia.garrabex.deezer.launch_radio_channels");
        intentFilter.addAction("com.solrovia.garrabex.deezer.navigate_back_to_main_menu");
        intentFilter.addAction("com.solrovia.garrabex.deezer.launch_favorite_channels");
        intentFilter.addAction("com.solrovia.garrabex.deezer.pop_album_contents");
        intentFilter.addAction("com.solrovia.garrabex.deezer.add_to_playlist_dialog_fragment");
        intentFilter.addAction("com.solrovia.garrabex.deezer.add_to_playlist_success");
        intentFilter.addAction("com.solrovia.garrabex.deezer.add_to_playlist_failure");
        intentFilter.addAction("com.solrovia.garrabex.deezer.launch_similar_artists");
        intentFilter.addAction("com.solrovia.garrabex.deezer.launch_artist_albums");
        intentFilter.addAction("com.solrovia.garrabex.deezer.pop_now_playing_fragment");
        intentFilter.addAction("com.solrovia.garrabex.deezer.skip_limit_reached");
        intentFilter.addAction("com.solrovia.garrabex.deezer.delete_playlist_success");
        intentFilter.addAction("com.solrovia.garrabex.deezer.logout_success_intent_action");
        intentFilter.addAction("com.solrovia.garrabex.deezer.logout_failed_intent_action");
        intentFilter.addAction("com.solrovia.garrabex.deezer.show_saved_preset_dialog");
        intentFilter.addAction("com.solrovia.garrabex.deezer.on_load_failure");
        // Register local broadcast receiver to handle local intents
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // While paused, every matching intent is added to the view model list and onResume
                // sends them again, so no action is handled while fragment transactions cannot be
                // committed.
                if (mResumed) {
                    String action = intent.getAction();
                    switch (action) {
                    case "com.solrovia.garrabex.deezer.show_saved_preset_dialog": {
                        // These extras are read under the same key names showSavePresetDialog
                        // writes into the dialog arguments.
                        MediaSource audioContentSource = (MediaSource) intent.getSerializableExtra("audio_content_source_enum");
                        String albumArtURL = intent.getStringExtra("album_art_url_string");
                        int serviceIconResId = intent.getIntExtra("service_icon_drawable_res", 0);
                        String titleText = intent.getStringExtra("title_text_string");
                        String subText = intent.getStringExtra("sub_text_string");
                        showSavePresetDialog(audioContentSource, albumArtURL, serviceIconResId, titleText, subText);
                        break;
                    }
                    case "com.solrovia.garrabex.deezer.login_fail":
                        handleLoginFailed(intent.getExtras());
                        break;
                    case "com.solrovia.garrabex.deezer.login_progress":
                        openLoadingProgress();
                        break;
                    case "com.solrovia.garrabex.deezer.log_out":
                        performLogout();
                        break;
                    case "com.solrovia.garrabex.deezer.login_success":
                        handleSignInResult(intent.getExtras());
                        break;
                    case "com.solrovia.garrabex.deezer.time_limit_warning":
                        openTimeLimitWarning();
                        break;
                    case "com.solrovia.garrabex.deezer.search_fragment":
                        openSearch();
                        break;
                    case "com.solrovia.garrabex.deezer.upgrade_success":
                        resetToLogin();
                        break;
                    case "com.solrovia.garrabex.deezer.launch_main_menu_fragment":
                        // Clearing first makes the main menu the only entry, so back from it
                        // leaves the activity.
                        clearBackStack();
                        showMainMenu();
                        break;
                    case "com.solrovia.garrabex.deezer.launch_settings_fragment":
                        openSettings();
                        break;
                    case "com.solrovia.garrabex.deezer.launch_artist_fragment":
                        openFavoriteArtists();
                        break;
                    case "com.solrovia.garrabex.deezer.launch_explore_fragment":
                        openExplore();
                        break;
                    case "com.solrovia.garrabex.deezer.launch_charts_fragment":
                        openCharts();
                        break;
                    case "com.solrovia.garrabex.deezer.launch_radio_category":
                        openRadioCategory();
                        break;
                    case "com.solrovia.garrabex.deezer.launch_my_playlists":
                        openMyPlaylists();
                        break;
                    case "com.solrovia.garrabex.deezer.launch_my_albums":
                        openMyAlbums();
                        break;
                    case "com.solrovia.garrabex.deezer.launch_my_mp3":
                        openMyMp3();
                        break;
                    case "com.solrovia.garrabex.deezer.launch_alert_dialog":
                        showAlertDialog(intent.getExtras());
                        break;
                    case "com.solrovia.garrabex.deezer.album_contents_fragment":
                        openAlbumContents(intent.getExtras());
                        break;
                    case "com.solrovia.garrabex.deezer.playlist_contents_fragment":
                        openPlaylistContents(intent.getExtras());
                        break;
                    case "com.solrovia.garrabex.deezer.launch_artist_tracks":
                        openArtistContents(intent.getExtras());
                        break;
                    case "com.solrovia.garrabex.deezer.now_playing_tracks_fragment":
                        // The tracks case reads the cancellable flag here, while the radio case
                        // passes the whole extras and reads the flag inside openNowPlayingRadio.
                        Bundle extras = intent.getExtras();
                        boolean isCancellable = false;
                        if (extras != null) {
                            isCancellable = extras.getBoolean("com.solrovia.garrabex.deezer.extra.cancellable", false);
                        }
                        openNowPlayingTracks(isCancellable);
                        break;
                    case "com.solrovia.garrabex.deezer.now_playing_radio_fragment":
                        openNowPlayingRadio(intent.getExtras());
                        break;
                    case "com.solrovia.garrabex.deezer.now_playing_progress_fragment":
                        openNowPlayingLoading();
                        break;
                    case "com.solrovia.garrabex.deezer.now_playing_queue_fragment":
                        openNowPlayingQueue();
                        break;
                    case "com.solrovia.garrabex.deezer.now_playing_failure":
                        // -1 marks a missing resource id; handleNowPlayingError shows no toast for
                        // it.
                        int errorCode = intent.getIntExtra("com.solrovia.garrabex.deezer.extra.error_code", -1);
                        DeezerErrorCode errorEnum = null;
                        Serializable task = intent.getSerializableExtra("com.solrovia.garrabex.deezer.extra.error_code_enum");
                        if (task != null) {
                            // The enum extra carries a DeezerException, and its error enum is what
                            // handleNowPlayingError checks; without the extra errorEnum stays null
                            // and only the toast path can apply.
                            errorEnum = ((DeezerException) task).getErrorEnum();
                        }
                        handleNowPlayingError(errorCode, errorEnum);
                        break;
                    case "com.solrovia.garrabex.deezer.launch_radio_channels":
                        openRadioChannels(intent.getExtras());
                        break;
                    case "com.solrovia.garrabex.deezer.launch_favorite_channels":
                        openFavoriteChannels();
                        break;
                    case "com.solrovia.garrabex.deezer.navigate_back_to_main_menu":
                        // Unlike the main menu action, this leaves the activity for the source
                        // browser and finishes it.
                        openSourceBrowser(ActivityTransitions.TransitionType.SLIDE_LEFT);
                        finish();
                        break;
                    case "com.solrovia.garrabex.deezer.pop_album_contents":
                        // The album screen is popped only if it is the top entry, and only while
                        // resumed.
                        popFragmentIfTop("AlbumContentsFragment");
                        break;
                    case "com.solrovia.garrabex.deezer.add_to_playlist_dialog_fragment": {
                        // -1 is passed on as the track id when the extra is missing.
                        long trackId = intent.getLongExtra("com.solrovia.garrabex.deezer.extra.track_id", -1L);
                        String dialogTrackName = intent.getStringExtra("com.solrovia.garrabex.deezer.extra.track_name");
                        showAddToPlaylistDialog(trackId, dialogTrackName);
                        break;
                    }
                    case "com.solrovia.garrabex.deezer.add_to_playlist_success":
                        String trackName = intent.getStringExtra("com.solrovia.garrabex.deezer.extra.track_name");
                        String playlistName = intent.getStringExtra("com.solrovia.garrabex.deezer.extra.playlist_name");
                        showAddToPlaylistSuccess(trackName, playlistName);
                        break;
                    case "com.solrovia.garrabex.deezer.add_to_playlist_failure":
                        String trackNameFailure = intent
                                .getStringExtra("com.solrovia.garrabex.deezer.extra.track_name");
                        String playlistNameFailure = intent
                                .getStringExtra("com.solrovia.garrabex.deezer.extra.playlist_name");
                        // False by default, so a failure broadcast without this extra shows the
                        // generic failure toast.
                        boolean trackAlreadyExists = intent.getBooleanExtra("com.solrovia.garrabex.deezer.extra.already_added", false);
                        showAddToPlaylistFailure(trackNameFailure, playlistNameFailure, trackAlreadyExists);
                        break;
                    case "com.solrovia.garrabex.deezer.launch_similar_artists":
                        openSimilarArtists(intent.getExtras());
                        break;
                    case "com.solrovia.garrabex.deezer.launch_artist_albums":
                        openArtistAlbums(intent.getExtras());
                        break;
                    case "com.solrovia.garrabex.deezer.pop_now_playing_fragment":
                        popNowPlayingFragments();
                        break;
                    case "com.solrovia.garrabex.deezer.skip_limit_reached":
                        // Reuses the error dialog, so repeated skip limit broadcasts open at most
                        // one dialog while it is showing.
                        showErrorDialog(DeezerErrorCode.GARRABEX_DEEZER_HOURLY_SKIP_LIMIT_REACHED);
                        break;
                    case "com.solrovia.garrabex.deezer.delete_playlist_success":
                        // remove the playlist contents fragment from the back stack
                        onPlaylistDeleted();
                        break;
                    case "com.solrovia.garrabex.deezer.logout_success_intent_action":
                        dismissProgressDialog();
                        // The singleton is reset and marked inactive before the stack is cleared
                        // and the login screen is pushed, so the next screen choice treats the
                        // user as logged out.
                        DeezerSingleton.getInstance().reset();
                        DeezerSingleton.getInstance().setActive(false);
                        clearBackStack();
                        showLoginFragment(null);
                        break;
                    case "com.solrovia.garrabex.deezer.logout_failed_intent_action":
                        dismissProgressDialog();
                        break;
                    case "com.solrovia.garrabex.deezer.on_load_failure":
                        // The whole intent is passed, since handleLoadError checks the extra
                        // itself.
                        handleLoadError(intent);
                        break;
                    }
                } else {
                    // Events received while the activity is not resumed are buffered
                    // and replayed in onResume().
                    ((DeezerContent) viewModel).items.add(intent);
                }
            }
        };
        // Registered last, after the first screen has been chosen.
        mLocalBroadcastManager.registerReceiver(mReceiver, intentFilter);
        
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The spinner is dismissed so its window is not left open after the activity is destroyed.
        dismissProgressDialog();
        // Unregistering stops this destroyed instance from receiving further local broadcasts.
        mLocalBroadcastManager.unregisterReceiver(mReceiver);
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the launch intent so that later getIntent calls, including the ones in onResumeFragments, read
        // the extras of this new intent.
        setIntent(intent);
        
        // The service callback is set for the currently active zone each time a new intent
        // arrives.
        mDeezerService.setCallback(mApplicationSingleton.getActiveZone());     
        // Device details are read from the new intent and passed to DeezerSingleton, the same as
        // in onCreate.
        DeviceGroup deviceGroup = (DeviceGroup) intent.getSerializableExtra("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_session_primary_device");
        ArrayList deviceList = (ArrayList) intent
                .getSerializableExtra("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_session_device_list");

        new StringBuilder().append("onNewIntent - Remote Takeover - primaryDevice: ").append(deviceGroup)
                .append(", deviceList: ").append(deviceList);
        DeezerSingleton.getInstance().setDeviceAndTracks(deviceGroup, deviceList);
    }
    
    // Tracks if the deezer activity is currently in the foreground.
    @Override
    protected void onPause() {
        // Cleared before the base pause, so broadcasts arriving from here on are stored instead of
        // handled.
        mResumed = false;
        super.onPause();
    }

    // Tracks if the deezer activity is currently in the foreground.
    @Override
    protected void onResume() {
        super.onResume();
        // Set before sending the stored intents again, so the receiver handles them instead of
        // storing them again; LocalBroadcastManager.sendBroadcast posts delivery to the main
        // thread, so clearing the list after the loop does not lose them.
        mResumed = true;
        
        // Replay the intents buffered while the activity was not resumed.
        for (Intent intent: (ArrayList<Intent>) ((DeezerContent) viewModel).items) {
            if (intent.getAction().equals("com.solrovia.garrabex.deezer.now_playing_tracks_fragment") 
                    || intent.getAction().equals("com.solrovia.garrabex.deezer.now_playing_radio_fragment")) {
                // Now playing track and radio requests are sent again only for a supported zone;
                // otherwise a loading screen left on top is popped so it does not stay on screen.
                if (PlayerFacade.getInstance().isSupportedZone(mApplicationSingleton.getActiveZone())) {
                    mLocalBroadcastManager.sendBroadcast(intent);
                } else {
                    popFragmentIfTop("NowPlaylingLoadingFragment");
                }
            } else {
                mLocalBroadcastManager.sendBroadcast(intent);
            }
        }
        ((DeezerContent) viewModel).items.clear();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stored only when a spinner exists; onCreate shows a new spinner when the stored value is
        // true.
        if (mProgressDialog != null) {
            outState.putBoolean("com.solrovia.garrabex.deezer.logout_progress_dialog", mProgressDialog.isShowing());
        }
        super.onSaveInstanceState(outState);
    }

}
