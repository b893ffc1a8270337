package com.solrovia.garrabex.mediabrowser.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.solrovia.garrabex.ActivityTransitions;
import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.DialogHelper;
import com.solrovia.garrabex.LayoutIds;
import com.solrovia.garrabex.MenuIds;
import com.solrovia.garrabex.GarraBexAppCompatActivityWithMasterVolume;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.MediaError;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlaybackError;
import com.solrovia.garrabex.sdk.player.PlayerErrorListener;
import com.solrovia.garrabex.sdk.player.PlayerFacade;

import java.util.ArrayList;

import app.listing.ListingData;
import app.localmedia.LocalMediaRepository;
import app.localmedia.MediaCategory;
import app.localmedia.Playlist;
import app.localmedia2.LocalMusicTabsFragment;
import mediabrowser.AlbumsOfArtistFragment;
import mediabrowser.ArtistSongsFragment;
import mediabrowser.PlaylistEditFragment;
import mediabrowser.SongsOfFolderFragment;
import mediabrowser.SongsOfGenreFragment;
import mediabrowser.SongsOfAPlaylistFragment;
import mediabrowser.SongsOfAnAlbumFragment;
import mediabrowser2.NowPlayingFragment;
import mediabrowser2.NowPlayingLoadingFragment;
import mediabrowser2.NowPlayingQueueFragment;
import app.dialog2.ChangeObserver;
import app.dialog2.MediaBrowser;
import app.dialog2.SelfChangeListener;
import app.preset.ui2.AlbumArtDialogFragment;
import app.search2.MediaSearchFragment;
import app.ui.DismissibleToggle;
import app.ui.Toggleable;

/**
 * Allows the user to view and play the music content on their device based on a selected category.
 */
public class MediaBrowserActivity extends GarraBexAppCompatActivityWithMasterVolume
        implements PlayerErrorListener, SelfChangeListener {

    /**
     * Intent action used to launch an {@link AlbumsOfArtistFragment}.
     */
    public static final String ALBUMS_OF_AN_ARTIST_FRAGMENT_INTENT_ACTION = "com.solrovia.garrabex.mediabrowser.albums_of_an_artist_fragment";

    /**
     * Intent action used to launch a {@link SongsOfAnAlbumFragment}.
     */
    public static final String SONGS_OF_AN_ALBUM_FRAGMENT_INTENT_ACTION = "com.solrovia.garrabex.mediabrowser.songs_of_an_album_fragment";

    /**
     * Intent action used to launch an {@link ArtistSongsFragment}.
     */
    public static final String SONGS_OF_AN_ARTIST_FRAGMENT_INTENT_ACTION = "com.solrovia.garrabex.mediabrowser.songs_of_an_artist_fragment";

    /**
     * Intent action used to launch a {@link SongsOfFolderFragment}.
     */
    public static final String SONGS_OF_A_FOLDER_FRAGMENT_INTENT_ACTION = "com.solrovia.garrabex.mediabrowser.songs_of_a_folder_fragment";

    /**
     * Intent action used to launch a {@link SongsOfGenreFragment}.
     */
    public static final String SONGS_OF_A_GENRE_FRAGMENT_INTENT_ACTION = "com.solrovia.garrabex.mediabrowser.songs_of_a_genre_fragment";

    /**
     * Intent action used to launch a {@link SongsOfAPlaylistFragment}.
     */
    public static final String SONGS_OF_A_PLAYLIST_FRAGMENT_INTENT_ACTION = "com.solrovia.garrabex.mediabrowser.songs_of_a_playlist_fragment";

    /**
     * Intent action used to launch an {@link PlaylistEditFragment}
     */
    public static final String PLAYLIST_EDIT_FRAGMENT_INTENT_ACTION = "com.solrovia.garrabex.mediabrowser.playlist_edit_fragment";

    /**
     * Intent action used to launch a {@link NowPlayingFragment}
     */
    public static final String NOW_PLAYING_FRAGMENT_INTENT_ACTION = "com.solrovia.garrabex.mediabrowser.now_playing_fragment";

    /**
     * Intent action used to launch a {@link NowPlayingLoadingFragment}
     */
    public static final String NOW_PLAYING_LOADING_FRAGMENT_INTENT_ACTION = "com.solrovia.garrabex.mediabrowser.nowplaying_loading_fragment";

    /**
     * Intent action used to indicate playback has failed, see {@link #onPlaybackFailure(PlaybackError)}.
     */
    public static final String NOW_PLAYING_FAILURE_INTENT_ACTION = "com.solrovia.garrabex.mediabrowser.nowplaying_failure";

    /**
     * Intent action used to launch an {@link NowPlayingQueueFragment}
     */
    public static final String NOW_PLAYING_QUEUE_FRAGMENT_INTENT_ACTION = "com.solrovia.garrabex.mediabrowser.now_playing_queue_fragment";

    /**
     * Intent action used to register this {@link MediaBrowserActivity} as a {@link PlayerErrorListener}.
     */
    public static final String REGISTER_PLAY_ERROR_CALLBACK_INTENT_ACTION = "com.solrovia.garrabex.mediabrowser.register_play_error_callback";

    /**
     * Intent action used to pop the now playing fragments, see {@link #popToNowPlayingLoading()}.
     */
    public static final String POP_NOW_PLAYING_INTENT_ACTION = "com.solrovia.garrabex.mediabrowser.pop_now_playing";

    /**
     * Intent action used to return to a specified tag.
     */
    public static final String POP_TO_SPECIFIED_TAG_INTENT_ACTION = "com.solrovia.garrabex.mediabrowser.pop_to_specified_tag";

    /**
     * Specifies the tag to pop back to.
     */
    public static final String POP_TO_SPECIFIED_TAG_ARG_EXTRA_NAME = "com.solrovia.garrabex.mediabrowser.pop_tag_arg";

    /**
     * Intent action used to pop the current fragment.
     */
    public static final String POP_CURRENT_FRAGMENT_ACTION = "com.solrovia.garrabex.mediabrowser.pop_current_fragment";

    /**
     * Intent action used to launch a Save Preset dialog.
     */
    public static final String SHOW_SAVED_PRESET_DIALOG_ACTION = "com.solrovia.garrabex.mediabrowser.show_saved_preset_dialog";

    /**
     * Intent action broadcast when the media store content has changed.
     */
    public static final String MEDIA_BROWSER_CONTENT_CHANGED_INTENT_ACTION = "com.solrovia.garrabex.mediabrowser.action.media_browser_content_changed";

    /**
     * Constant used to store the name in the intent extras bundle.
     */
    public static final String NAME_EXTRA_NAME = "com.solrovia.garrabex.mediabrowser.extra.name";

    /**
     * Constant used to store the id in the intent extras bundle.
     */
    public static final String ID_EXTRA_NAME = "com.solrovia.garrabex.mediabrowser.extra.id";

    /**
     * Constant used to store the {@link MediaCategory} in the intent extras bundle.
     */
    public static final String MEDIA_CATEGORY_EXTRA_NAME = "com.solrovia.garrabex.mediabrowser.extra.category";

    /**
     * Constant used to store the {@link Playlist} in the intent extras bundle.
     */
    public static final String PLAYLIST_EXTRA_NAME = "com.solrovia.garrabex.mediabrowser.extra.playlist";

    /**
     * Fragment manager used for all navigation in this activity.
     */
    private FragmentManager fragmentManager;

    /**
     * Handles broadcasts from various fragments launched from the {@link MediaBrowserActivity}.
     */
    private BroadcastReceiver broadcastReceiver;

    /**
     * Used to register the receiver and to send local broadcasts.
     */
    private androidx.localbroadcastmanager.content.LocalBroadcastManager localBroadcastManager;

    private final PlayerFacade playerManager = PlayerFacade.getInstance();
    private final ApplicationSingleton application = ApplicationSingleton.getInstance();

    /**
     * Indicate whether the activity is in the foreground.
     */
    private boolean resumed;

    /**
     * Zone the error listener was last registered for, or null if none.
     */
    private ZoneId errorListenerZone;

    /**
     * Handles content changes in Android's MediaStore.
     */
    private ChangeObserver mediaContentObserver;

    /**
     * Shows Now Playing after an external launch, unless it is already on top.
     * If the Now Playing queue is on top, it is popped instead.
     */
    private void handleExternalLaunchBack() {
        int backStackEntryCount = fragmentManager.getBackStackEntryCount();

        // With an empty back stack there is no top tag to test, so Now Playing is shown directly.
        if (backStackEntryCount > 0) {
            String currentFragmentBackStackTag = fragmentManager.getBackStackEntryAt(backStackEntryCount - 1).getName();
            if (currentFragmentBackStackTag.equals("NowPlayingFragment")) {
                return;
            } else if (currentFragmentBackStackTag.equals("NowPlayingQueueFragment")) {
                //pop the now playing queue
                this.onBackPressed();
                return;
            }
        }

        //default to going to now playing
        showNowPlaying();
    }

    /**
     * Checks whether the top of the back stack is a now playing, now playing queue, now playing loading or search
     * fragment. The options menu is not inflated in that case.
     *
     * @return true if one of these fragments is on top of the back stack
     */
    private boolean hasNowPlayingOverlayTop() {
        int backStackEntryCount = fragmentManager.getBackStackEntryCount();
        String currentFragmentBackStackTag;

        boolean hasNowPlayingOverlayTop = false;

        // Needs more than one entry, so a lone bottom entry never counts as an overlay, whatever
        // its tag.
        if (backStackEntryCount > 1) {
            currentFragmentBackStackTag = fragmentManager.getBackStackEntryAt(backStackEntryCount - 1).getName();
            switch (currentFragmentBackStackTag) {
                case "NowPlayingQueueFragment":
                case "NowPlayingFragment":
                case "NowPlayingLoadingFragment":
                case "SearchFragment":
                    hasNowPlayingOverlayTop = true;
                    break;
            }
        }

        return hasNowPlayingOverlayTop;
    }

    /**
     * Notify the user that playback has failed.
     * <p>
     * Pops the last back stack fragment if it is a {@link NowPlayingLoadingFragment}.
     *
     * @param playbackError error enum
     */
    private void onPlaybackFailure(PlaybackError playbackError) {

        // Stays null with one entry or none; the footer is then never shown below, even when the
        // zone is playing or paused.
        String currentFragmentTag = null;
        int backStackEntryCount = fragmentManager.getBackStackEntryCount();
        if (backStackEntryCount > 1) {
            currentFragmentTag = fragmentManager.getBackStackEntryAt(backStackEntryCount - 1).getName();

            //Pop the NowPlayingLoading fragment
            if (currentFragmentTag != null && currentFragmentTag.equals("NowPlayingLoadingFragment")) {
                fragmentManager.popBackStack();
            }
        }

        //If the zone is playing or paused, show the Now Playing Footer
        if (playerManager.isPlaying(ApplicationSingleton.getInstance().getActiveZone())
                || playerManager.isPaused(ApplicationSingleton.getInstance().getActiveZone())) {
            // The tag compared is the one read before the pop; after a NowPlayingLoadingFragment
            // is removed, the footer is shown because that tag is not "NowPlayingFragment".
            if (currentFragmentTag != null && !currentFragmentTag.equals("NowPlayingFragment")) // the user isn't already on the NowPlaying screen, show the NowPlaying footer
            {
                showNowPlayingFooter();
            }
        }

        // The error is shown whatever the back stack held.
        PlayerErrorToaster.showError(this, playbackError);
    }

    /**
     * Helper method used to pop the now playing fragments and the {@link NowPlayingLoadingFragment} they were
     * launched from.
     */
    private void popToNowPlayingLoading() {
        int backStackEntryCount = fragmentManager.getBackStackEntryCount();

        // With an empty back stack nothing is popped at all.
        if (backStackEntryCount > 0) {
            String previousFragmentBackStackTag = fragmentManager.getBackStackEntryAt(backStackEntryCount - 1).getName();
            if (previousFragmentBackStackTag.equals("NowPlayingQueueFragment")) {
                //Pop our NowPlayingQueueFragment
                fragmentManager.popBackStackImmediate();

                //Pop the NowPlayingFragment under it as well
                fragmentManager.popBackStackImmediate();
            }
            // Both checks test the tag read before any pop; a queue on top takes two pops above,
            // and this check then does not match.
            if (previousFragmentBackStackTag.equals("NowPlayingFragment")) {
                //Pop our NowPlayingFragment
                fragmentManager.popBackStackImmediate();
            }

            // Re-read after the pops above, since the top entry may now be a
            // NowPlayingLoadingFragment.
            backStackEntryCount = fragmentManager.getBackStackEntryCount();
            if (backStackEntryCount > 0) {
                previousFragmentBackStackTag = fragmentManager.getBackStackEntryAt(backStackEntryCount - 1).getName();
                if (previousFragmentBackStackTag.equals("NowPlayingLoadingFragment")) {
                    //Pop our NowPlayingLoadingFragment
                    fragmentManager.popBackStackImmediate();
                }
            }

            if (fragmentManager.getBackStackEntryCount() > 0) // there are still backstack fragments available
            {
                // POP_BACK_STACK_INCLUSIVE is passed so the named entry goes as well, not only the
                // entries above it.
                fragmentManager.popBackStack("NowPlayingLoadingFragment",
                        FragmentManager.POP_BACK_STACK_INCLUSIVE); //this should remove the now playing loading fragment
            }
        }
    }

    /**
     * Helper method used to safely pop backstack fragments to the specified tag.
     *
     * @param popToTag Tag of the fragment to return to.
     */
    private void popToTag(String popToTag) {
        // With one entry or none nothing is popped, so the bottom entry is never removed here.
        if (fragmentManager.getBackStackEntryCount() > 1) {
            // Flags 0, unlike the inclusive pop in popToNowPlayingLoading, keep the entry named
            // popToTag itself.
            fragmentManager.popBackStackImmediate(popToTag, 0);
        }
    }

    /**
     * Show a {@link AlbumsOfArtistFragment} for the given artist.
     *
     * @param artistName       artist name.
     * @param artistContentId  artist id.
     * @param mediaBrowserType media category.
     */
    private void showAlbumsOfArtist(String artistName, String artistContentId,
                                    MediaCategory mediaBrowserType) {
        final String FRAGMENT_TAG = "AlbumsOfAnArtistFragment";
        Fragment fragment = new AlbumsOfArtistFragment();
        Bundle args = new Bundle();

        args.putString(NAME_EXTRA_NAME, artistName);
        args.putString(ID_EXTRA_NAME, artistContentId);
        args.putSerializable(MEDIA_CATEGORY_EXTRA_NAME, mediaBrowserType);
        fragment.setArguments(args);

        replaceFragment(fragment, FRAGMENT_TAG);
    }

    /**
     * Replaces the current Fragment with new one.
     *
     * @param fragment the Fragment that will replace the current one
     * @param tag      the {@link FragmentManager} tag
     */
    private void replaceFragment(Fragment fragment, String tag) {
        if (fragmentManager == null) {
            return;
        }

        int backStackSize = fragmentManager.getBackStackEntryCount();
        new StringBuilder().append("setFragment: Current BackStackEntryCount = ").append(backStackSize);
        if (backStackSize > 0) {
            String backStackTag = fragmentManager.getBackStackEntryAt(backStackSize - 1).getName();
            // This lookup assumes each back-stack entry name equals its fragment's tag; below, the
            // same tag string goes to both transaction calls.
            Fragment backStackFragment = fragmentManager.findFragmentByTag(backStackTag);
            //If the back stack fragment is dismissible, then we should collapse the search bar immediately when replacing with another fragment.
            if ((backStackFragment instanceof DismissibleToggle)
                    && ((DismissibleToggle) backStackFragment).canDismiss()) {
                ActionBar actionBar = getSupportActionBar();

                if (actionBar != null) {
                    View av = getSupportActionBar().getCustomView();
                    if (av instanceof SearchView) {
                        av.clearFocus(); //removes highlighting of search bar
                    }
                    actionBar.setDisplayShowCustomEnabled(false);
                }
            }
        }

        // Tags name a screen type, not an item, so two albums share "SongsOfAnAlbumFragment";
        // while one passes this check, a request for another screen with the same tag is skipped.
        Fragment prevFragment = fragmentManager.findFragmentByTag(tag);
        if (prevFragment != null && prevFragment.isVisible()) {
            //There is already a fragment with this tag that is visible.
            //Do not replace the fragment again.
            new StringBuilder().append("setFragment: Fragment with tag ").append(tag)
                    .append(" is already visible. Skipping transaction.");
            return;
        }

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Transitions are set on the transaction before the replace, so the new screen slides in
        // and the old one slides out.
        ActivityTransitions.setFragmentTransition(transaction, ActivityTransitions.TransitionType.SLIDE_RIGHT,
                ActivityTransitions.TransitionType.SLIDE_LEFT);

        transaction.replace(ViewIds.fragmentContainer, fragment, tag);
        transaction.addToBackStack(tag);
        transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        transaction.commit();
        new StringBuilder().append("setFragment: Transaction committed for fragment tag = ").append(tag);
    }

    /**
     * Show a {@link LocalMusicTabsFragment} so user can choose which category they want to explore.
     */
    private void showMusicTabs() {
        final String FRAGMENT_TAG = "MusicTabsFragment";
        replaceFragment(new LocalMusicTabsFragment(), FRAGMENT_TAG);
    }

    /**
     * Show a {@link NowPlayingFragment} so the user can monitor the track information of the
     * currently playing track.
     */
    private void showNowPlaying() {
        int backStackEntryCount = fragmentManager.getBackStackEntryCount();
        String previousFragmentBackStackTag;

        if (backStackEntryCount >= 1) {
            previousFragmentBackStackTag = fragmentManager.getBackStackEntryAt(backStackEntryCount - 1).getName();

            // Removes the queue and the NowPlayingFragment under it first, so only one
            // NowPlayingFragment ends up on the stack.
            if (previousFragmentBackStackTag.equals("NowPlayingQueueFragment")) {
                //pop Now Playing Queue
                fragmentManager.popBackStackImmediate();

                //pop Now Playing
                fragmentManager.popBackStackImmediate();
            } else if (backStackEntryCount > 4) {
                String previousPreviousFragmentBackStackTag = fragmentManager.getBackStackEntryAt(backStackEntryCount - 4)
                        .getName();
                if (previousFragmentBackStackTag.equals("NowPlayingLoadingFragment")
                        && previousPreviousFragmentBackStackTag.equals("NowPlayingLoadingFragment")) {
                    //Now Playing was launched from a Nowplaying Loading Fragment, pop all to prevent triple now playing
                    fragmentManager.popBackStackImmediate(); //pop two fragments
                    fragmentManager.popBackStackImmediate();
                    fragmentManager.popBackStackImmediate(); //pop to the previous NowPlayingLoadingFragment

                }
            }

        }

        //Remove the footer, as it is redundant since the user will see the same info on the NowPlayingFragment
        hideNowPlayingFooter();

        Fragment fragment = new NowPlayingFragment();
        final String FRAGMENT_TAG = "NowPlayingFragment";
        replaceFragment(fragment, FRAGMENT_TAG);
    }

    /**
     * Show a {@link NowPlayingLoadingFragment} to allow the user to monitor the progress of the loading of the track to
     * the players in the currently active zone.
     */
    private void showNowPlayingLoading() {
        //We are moving onto a NowPlayingLoading fragment, hide the NowPlaying Footer
        hideNowPlayingFooter();

        Fragment fragment = new NowPlayingLoadingFragment();
        final String FRAGMENT_TAG = "NowPlayingLoadingFragment";

        replaceFragment(fragment, FRAGMENT_TAG);
    }

    /**
     * Show a {@link NowPlayingQueueFragment} so the user can view and interact with the current playing queue.
     */
    private void showNowPlayingQueue() {
        // The footer is shown with the queue; backing out of the queue hides it again.
        showNowPlayingFooter();
        final String fragmentTag = "NowPlayingQueueFragment";
        replaceFragment(new NowPlayingQueueFragment(), fragmentTag);
    }

    /**
     * Show a {@link PlaylistEditFragment} for the given playlist.
     *
     * @param playlist         {@link Playlist} to edit.
     * @param mediaBrowserType media category.
     */
    private void showPlaylistEdit(Playlist playlist, MediaCategory mediaBrowserType) {
        final String FRAGMENT_TAG = "PlaylistEditFragment";
        Fragment fragment = new PlaylistEditFragment();
        Bundle args = new Bundle();

        args.putSerializable(PLAYLIST_EXTRA_NAME, playlist);
        args.putSerializable(MEDIA_CATEGORY_EXTRA_NAME, mediaBrowserType);
        fragment.setArguments(args);

        replaceFragment(fragment, FRAGMENT_TAG);
    }

    /**
     * Passes the remote takeover devices stored in the intent, if any, to the {@link MediaBrowser}.
     *
     * @param intent intent passed in to take over from, if applicable
     */
    private void handleRemoteTakeover(Intent intent) {
        // Only the primary-device extra is checked; when the device list extra is missing,
        // setQueue receives null for it.
        if (intent != null
                && intent.hasExtra("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_session_primary_device")) {
            String callMethod = Thread.currentThread().getStackTrace()[3].getMethodName();

            DeviceGroup takeoverDevice = (DeviceGroup) intent
                    .getSerializableExtra("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_session_primary_device");
            ArrayList takeoverList = (ArrayList) intent
                    .getSerializableExtra("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_session_device_list");

            new StringBuilder().append("setRemoteTakeoverDevicesIfAny() call from : ").append(callMethod);
            new StringBuilder().append("setRemoteTakeoverDevicesIfAny - Remote Takeover - primaryDevice: ")
                    .append(takeoverDevice).append(", deviceList: ").append(takeoverList);

            MediaBrowser.getInstance().setQueue(takeoverDevice, takeoverList);
        }
    }

    /**
     * Show a {@link MediaSearchFragment} to the user.
     */
    private void showSearch() {
        replaceFragment(new MediaSearchFragment(), "SearchFragment");
        // The menu is rebuilt so onCreateOptionsMenu can check hasNowPlayingOverlayTop again with
        // the search screen opened.
        supportInvalidateOptionsMenu();
    }

    /**
     * Show a {@link SongsOfFolderFragment} for the given folder.
     *
     * @param name             folder name.
     * @param contentId        folder id.
     * @param mediaBrowserType media category.
     */
    private void showSongsOfFolder(String name, String contentId, MediaCategory mediaBrowserType) {
        final String FRAGMENT_TAG = "SongsOfAFolderFragment";

        Fragment fragment = new SongsOfFolderFragment();
        Bundle args = new Bundle();
        args.putString(NAME_EXTRA_NAME, name);
        args.putString(ID_EXTRA_NAME, contentId);
        args.putSerializable(MEDIA_CATEGORY_EXTRA_NAME, mediaBrowserType);
        fragment.setArguments(args);

        replaceFragment(fragment, FRAGMENT_TAG);
    }

    /**
     * Show a {@link SongsOfGenreFragment} for the given genre.
     *
     * @param genreName        genre name.
     * @param contentId        genre id.
     * @param mediaBrowserType media category.
     */
    private void showSongsOfGenre(String genreName, String contentId, MediaCategory mediaBrowserType) {
        final String FRAGMENT_TAG = "SongsOfAGenreFragment";

        Fragment fragment = new SongsOfGenreFragment();
        Bundle args = new Bundle();
        args.putString(NAME_EXTRA_NAME, genreName);
        args.putString(ID_EXTRA_NAME, contentId);
        args.putSerializable(MEDIA_CATEGORY_EXTRA_NAME, mediaBrowserType);
        fragment.setArguments(args);

        replaceFragment(fragment, FRAGMENT_TAG);
    }

    /**
     * Show a {@link SongsOfAPlaylistFragment} for the given playlist.
     *
     * @param playlist         {@link Playlist} to view.
     * @param mediaBrowserType media category.
     */
    private void showSongsOfPlaylist(Playlist playlist, MediaCategory mediaBrowserType) {
        final String FRAGMENT_TAG = "SongsOfAPlaylistFragment";

        Fragment fragment = new SongsOfAPlaylistFragment();
        Bundle args = new Bundle();
        args.putSerializable(PLAYLIST_EXTRA_NAME, playlist);
        args.putSerializable(MEDIA_CATEGORY_EXTRA_NAME, mediaBrowserType);
        fragment.setArguments(args);

        replaceFragment(fragment, FRAGMENT_TAG);
    }

    /**
     * Show an {@link SongsOfAnAlbumFragment} for the given album.
     *
     * @param albumName        album name.
     * @param albumContentId   album id.
     * @param mediaBrowserType media category.
     */
    private void showSongsOfAlbum(String albumName, String albumContentId,
                                  MediaCategory mediaBrowserType) {
        final String FRAGMENT_TAG = "SongsOfAnAlbumFragment";
        final Fragment fragment = new SongsOfAnAlbumFragment();
        final Bundle args = new Bundle();

        args.putString(NAME_EXTRA_NAME, albumName);
        args.putString(ID_EXTRA_NAME, albumContentId);
        args.putSerializable(MEDIA_CATEGORY_EXTRA_NAME, mediaBrowserType);
        fragment.setArguments(args);

        replaceFragment(fragment, FRAGMENT_TAG);
    }

    /**
     * Show a {@link ArtistSongsFragment} for the given artist.
     *
     * @param albumName          artist name.
     * @param artistContentId    artist id.
     * @param mediaBrowserType   media category.
     */
    private void showSongsOfArtist(String albumName, String artistContentId,
                                   MediaCategory mediaBrowserType) {
        final String FRAGMENT_TAG = "SongsOfAnArtistFragment";
        Fragment fragment = new ArtistSongsFragment();
        Bundle args = new Bundle();

        args.putString(NAME_EXTRA_NAME, albumName);
        args.putString(ID_EXTRA_NAME, artistContentId);
        args.putSerializable(MEDIA_CATEGORY_EXTRA_NAME, mediaBrowserType);
        fragment.setArguments(args);

        replaceFragment(fragment, FRAGMENT_TAG);
    }

    /**
     * Prompt the user to select an encoding complexity rate for Opus.
     */
    private void showOpusComplexityDialog() {
        int complexity = (Integer) playerManager.getProperty(
                391812, "fe23ht2207d99r74oif169a5fwz035h634g65q64");
        // Items are shown as 1 to 10, while which counts from 0, so which + 1 is the chosen value;
        // tapping "7" gives which 6 and stores 7.
        final CharSequence[] options = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "10"};
        AlertDialog.Builder builder = DialogHelper.createDialogBuilder(this);
        builder.setTitle("Current complexity: " + complexity);
        builder.setItems(options, new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new StringBuilder().append("showOpusEncodingComplexityDialog() - ").append(which + 1);
                playerManager.setProperty(391811,
                        "fe23ht2207d99r74oif169a5fwz035h634g65q64", which + 1);
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(android.content.DialogInterface dialog, int which) {
                // Nothing to do, the dialog is dismissed on its own.
            }
        });

        builder.show();
    }

    /**
     * Shows an AlbumArtDialogFragment for saving a preset; the bundle keys match the extras read
     * for SHOW_SAVED_PRESET_DIALOG_ACTION in onCreate.
     */
    private void showSavePresetDialog(final MediaSource audioContentSourceEnum,
                                      final String albumArtUrlString,
                                      final int serviceIconDrawableRes,
                                      final String titleTextString, final String subTextString) {
        AlbumArtDialogFragment actd = new AlbumArtDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable("audio_content_source_enum", audioContentSourceEnum);
        args.putString("album_art_url_string", albumArtUrlString);
        args.putInt("service_icon_drawable_res", serviceIconDrawableRes);
        args.putString("title_text_string", titleTextString);
        args.putString("sub_text_string", subTextString);
        actd.setArguments(args);
        actd.show(fragmentManager, "mediabrowser.SavePresetDialogFragment");
    }

    @Override
    protected void closeNowPlayingUIIfNeeded() {
        super.closeNowPlayingUIIfNeeded();
        //Pop to the last NowPlayingLoading() fragment if there is one on the fragment stack
        if (localBroadcastManager != null) {
            Intent intent = new Intent();
            intent.setAction(MediaBrowserActivity.POP_NOW_PLAYING_INTENT_ACTION);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    @Override
    protected Class getViewModelClass() {
        return ListingData.class;
    }

    /**
     * Public here: the browse screens call it before they finish this activity when storage access
     * is refused.
     */
    @Override
    public void onBackNavigation() {
        super.onBackNavigation();
    }

    @Override
    protected ApplicationSingleton.MusicServiceType getActiveService() {
        return ApplicationSingleton.MusicServiceType.MUSIC;
    }

    @Override
    protected String getServiceRootKey() {
        return ApplicationSingleton.getInstance().getActivityClassName(ApplicationSingleton.MusicServiceType.MUSIC);
    }

    @Override
    protected boolean isOptionsEnabled() {
        return true;
    }

    @Override
    protected void handleLaunchIntent() {
        super.handleLaunchIntent();
        Intent intent = getIntent();

        //Launched externally: go to now playing unless it is already shown.
        if (intent.getBooleanExtra("com.solrovia.garrabex.extra.launched_externally", false)) {
            handleExternalLaunchBack();
            // The extra is reset so a later call with the same intent does not navigate again.
            intent.putExtra("com.solrovia.garrabex.extra.launched_externally", false);
        }

        if (intent
                .getBooleanExtra("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_pop_now_playing", false)) {
            popToNowPlayingLoading();
            // Reset for the same reason as the external launch flag above.
            intent.putExtra("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_pop_now_playing", false);
        }
    }

    @Override
    public void onPlayerError(ZoneId zone, MediaSource mediaSource, MediaError playerError) {
        new StringBuilder().append("errorOccurred - zoneEnum: ").append(zone).append(", audioSourceEnum: ")
                .append(mediaSource).append(", errorEnum: ").append(playerError);

        // Only local media errors in the active zone are shown to the user.
        if (mediaSource == MediaSource.LOCAL_MEDIA
                && zone == ApplicationSingleton.getInstance().getActiveZone()) {
            Toast.makeText(getApplicationContext(), StringResourceIds.playbackErrorMessage, Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void onBackPressed() {
        if (!resumed) {
            // Back presses are ignored while the activity is not resumed.
            return;
        }

        int backStackEntryCount = fragmentManager.getBackStackEntryCount();

        // With one entry or none, back goes to the superclass, so the bottom screen is left
        // through the regular activity back.
        if (backStackEntryCount > 1) {
            String currentFragmentBackStackTag = fragmentManager.getBackStackEntryAt(backStackEntryCount - 1).getName();
            Fragment currentFragment = fragmentManager.findFragmentByTag(currentFragmentBackStackTag);

            boolean shouldHandleBack = true;

            // A Toggleable fragment can refuse the pop; the search bar below is still collapsed
            // even then.
            if (currentFragment instanceof Toggleable) {
                shouldHandleBack = ((Toggleable) currentFragment).isToggled();
            }

            boolean isDismissible = currentFragment instanceof DismissibleToggle;

            //If the fragment is dismissible, then we should collapse the search bar immediately,
            // before the transition completes.
            if (isDismissible && ((DismissibleToggle) currentFragment).canDismiss()
                    && getSupportActionBar() != null) {
                ActionBar actionBar = getSupportActionBar();

                if (actionBar != null) {
                    View av = actionBar.getCustomView();
                    if (av instanceof SearchView) {
                        av.clearFocus(); //removes highlighting of search bar
                    }
                    actionBar.setDisplayShowCustomEnabled(false);
                }
            }

            if (shouldHandleBack) {

                // Dismissible fragments lose only their own layer and skip the now playing cleanup
                // loop.
                if (isDismissible) {
                    if (((DismissibleToggle) currentFragment).canDismiss()) {
                        ActionBar actionBar = getSupportActionBar();
                        if (actionBar != null) {
                            actionBar.setDisplayShowCustomEnabled(false);
                        }

                    }
                    //Pop the top layer, but don't go back to "other"
                    fragmentManager.popBackStackImmediate();
                    supportInvalidateOptionsMenu();
                } else {

                    switch (currentFragmentBackStackTag) {
                        case "NowPlayingLoadingFragment":
                            showNowPlayingFooter();
                            //Pop the Now Playing Loading
                            fragmentManager.popBackStackImmediate();
                            break;
                        // Returns before the loop so the NowPlayingFragment under the queue stays
                        // on screen; the footer is hidden because Now Playing shows the same info.
                        case "NowPlayingQueueFragment":
                            hideNowPlayingFooter();
                            fragmentManager.popBackStackImmediate();
                            return;
                        case "NowPlayingFragment":
                            showNowPlayingFooter();
                            //Pop the Now Playing
                            fragmentManager.popBackStackImmediate();

                            // Indexing count-1 holds here because the count was above 1 before the
                            // single pop.
                            backStackEntryCount = fragmentManager.getBackStackEntryCount();
                            String previousFragmentBackStackTag = fragmentManager.getBackStackEntryAt(backStackEntryCount - 1)
                                    .getName();
                            if (previousFragmentBackStackTag.equals("NowPlayingLoadingFragment")) {
                                //Now Playing was initiated by the NowPlayingLoading, pop it
                                //to avoid multiple NowPlaying fragments showing when the user goes back
                                fragmentManager.popBackStackImmediate();
                            }
                            break;

                        default:
                            fragmentManager.popBackStackImmediate();
                            break;
                    }

                    String previousFragmentBackStackTag;
                    // Keeps removing now playing screens from the top until another screen shows;
                    // e.g. [MusicTabs, Loading, NowPlaying, SongsOfAnAlbum] goes to [MusicTabs] on
                    // one back press. A NowPlayingQueueFragment found here takes the NowPlaying
                    // under it too.
                    do {
                        backStackEntryCount = fragmentManager.getBackStackEntryCount();
                        previousFragmentBackStackTag = fragmentManager.getBackStackEntryAt(backStackEntryCount - 1).getName();

                        switch (previousFragmentBackStackTag) {
                            case "NowPlayingLoadingFragment":
                            case "NowPlayingFragment":
                                //pop the now playing or the nowplaying loading
                                fragmentManager.popBackStackImmediate();
                                break;
                            case "NowPlayingQueueFragment":
                                //pop the now playing queue
                                fragmentManager.popBackStackImmediate();

                                //pop the now playing under it
                                fragmentManager.popBackStackImmediate();
                                break;
                            default:
                                //no now playing fragment on top anymore
                                return;
                        }
                    } while (fragmentManager.getBackStackEntryCount()
                            > 0); // while there is a now playing fragment on top, keep popping.
                }
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.mediaBrowserActivity);
        setupToolbar();

        //Start refreshing library.
        LocalMediaRepository.getInstance().initialize(application.getContext());

        //Process any incoming takeover devices.
        handleRemoteTakeover(MediaBrowserActivity.this.getIntent());

        //Get the FragmentManager.
        fragmentManager = getSupportFragmentManager();
        ((ListingData) viewModel).primaryItems = new ArrayList<>();

        // On a restore the saved back stack comes back, so the tabs are added only on a first
        // launch.
        if (savedInstanceState == null) {
            showMusicTabs();
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ALBUMS_OF_AN_ARTIST_FRAGMENT_INTENT_ACTION);
        intentFilter.addAction(SONGS_OF_AN_ALBUM_FRAGMENT_INTENT_ACTION);
        intentFilter.addAction(SONGS_OF_AN_ARTIST_FRAGMENT_INTENT_ACTION);
        intentFilter.addAction(SONGS_OF_A_FOLDER_FRAGMENT_INTENT_ACTION);
        intentFilter.addAction(SONGS_OF_A_GENRE_FRAGMENT_INTENT_ACTION);
        intentFilter.addAction(SONGS_OF_A_PLAYLIST_FRAGMENT_INTENT_ACTION);
        intentFilter.addAction(PLAYLIST_EDIT_FRAGMENT_INTENT_ACTION);
        intentFilter.addAction(NOW_PLAYING_FRAGMENT_INTENT_ACTION);
        intentFilter.addAction(NOW_PLAYING_LOADING_FRAGMENT_INTENT_ACTION);
        intentFilter.addAction(NOW_PLAYING_FAILURE_INTENT_ACTION);
        intentFilter.addAction(NOW_PLAYING_QUEUE_FRAGMENT_INTENT_ACTION);
        intentFilter.addAction(REGISTER_PLAY_ERROR_CALLBACK_INTENT_ACTION);
        intentFilter.addAction(POP_NOW_PLAYING_INTENT_ACTION);
        intentFilter.addAction(POP_TO_SPECIFIED_TAG_INTENT_ACTION);
        intentFilter.addAction(POP_CURRENT_FRAGMENT_ACTION);
        intentFilter.addAction(SHOW_SAVED_PRESET_DIALOG_ACTION);

        localBroadcastManager = androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this);
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts arriving while not resumed are kept in the view model's list in
                // arrival order; onResume sends them again, and no fragment transaction runs while
                // paused.
                if (!resumed) {
                    //Keep the broadcast until the activity is resumed.
                    ((ListingData) viewModel).primaryItems.add(intent);
                    return;
                }

                String action = intent.getAction();
                // Every action added to intentFilter has a case here; adding an action needs both
                // an addAction call and a case.
                switch (action) {
                    case NOW_PLAYING_LOADING_FRAGMENT_INTENT_ACTION:
                        showNowPlayingLoading();
                        break;
                    case NOW_PLAYING_QUEUE_FRAGMENT_INTENT_ACTION:
                        showNowPlayingQueue();
                        break;
                    case POP_CURRENT_FRAGMENT_ACTION:
                        fragmentManager.popBackStack();
                        break;
                    case PLAYLIST_EDIT_FRAGMENT_INTENT_ACTION:
                        Playlist playlist = (Playlist) intent
                                .getSerializableExtra(PLAYLIST_EXTRA_NAME);
                        MediaCategory playlistMediaBrowserType = (MediaCategory) intent
                                .getSerializableExtra(MEDIA_CATEGORY_EXTRA_NAME);
                        showPlaylistEdit(playlist, playlistMediaBrowserType);
                        break;
                    case POP_NOW_PLAYING_INTENT_ACTION:
                        popToNowPlayingLoading();
                        break;
                    // The error extra may be missing; onPlaybackFailure then gets null and still
                    // shows the error and pops the loading screen.
                    case NOW_PLAYING_FAILURE_INTENT_ACTION:
                        PlaybackError playbackError = (PlaybackError) intent
                                .getSerializableExtra("com.solrovia.garrabex.mediabrowser.file_format_error");
                        new StringBuilder().append("NOW_PLAYING_FAILURE_INTENT_ACTION = ").append(playbackError);
                        onPlaybackFailure(playbackError);
                        break;
                    case NOW_PLAYING_FRAGMENT_INTENT_ACTION:
                        ZoneId playbackZone = (ZoneId) intent.getSerializableExtra(
                                "com.solrovia.garrabex.mediabrowser.now_playing_fragment.extra_zone_enum");
                        ZoneId currentZone = ApplicationSingleton.getInstance().getActiveZone();
                        new StringBuilder().append("LAUNCH_NOW_PLAYING_INTENT_ACTION - playbackZone: ")
                                .append(playbackZone).append(", currentZone: ").append(currentZone);
                        //Only show Now Playing when no zone is given or the given zone is the active one.
                        if (playbackZone == null || playbackZone == currentZone) {
                            showNowPlaying();
                        }
                        break;
                    case POP_TO_SPECIFIED_TAG_INTENT_ACTION:
                        String popToTag = intent.getStringExtra(POP_TO_SPECIFIED_TAG_ARG_EXTRA_NAME);
                        new StringBuilder().append("POP_TO_SPECIFIED_TAG_INTENT_ACTION - popToTag: ")
                                .append(popToTag);
                        popToTag(popToTag);
                        break;
                    // Registers for the zone active when the broadcast is handled, which may be a
                    // later point than when it was sent.
                    case REGISTER_PLAY_ERROR_CALLBACK_INTENT_ACTION:
                        ZoneId errorZone = ApplicationSingleton.getInstance().getActiveZone();
                        if (errorListenerZone != null && errorListenerZone != errorZone) {
                            playerManager.unregisterErrorListener(MediaBrowserActivity.this, errorListenerZone);
                        }
                        errorListenerZone = errorZone;
                        playerManager
                                .registerErrorListener(MediaBrowserActivity.this,
                                        errorZone);
                        break;
                    case SHOW_SAVED_PRESET_DIALOG_ACTION:
                        MediaSource audioContentSourceEnum = (MediaSource) intent
                                .getSerializableExtra("audio_content_source_enum");
                        String albumArtUrlString = intent.getStringExtra("album_art_url_string");
                        // Falls back to 0 when the icon extra is missing.
                        int serviceIconDrawableRes = intent.getIntExtra("service_icon_drawable_res", 0);
                        String titleTextString = intent.getStringExtra("title_text_string");
                        String subTextString = intent.getStringExtra("sub_text_string");
                        showSavePresetDialog(audioContentSourceEnum, albumArtUrlString, serviceIconDrawableRes, titleTextString,
                                subTextString);
                        break;
                    case SONGS_OF_A_PLAYLIST_FRAGMENT_INTENT_ACTION:
                        Playlist songsListItem = (Playlist) intent
                                .getSerializableExtra(PLAYLIST_EXTRA_NAME);
                        MediaCategory songsMediaBrowserType = (MediaCategory) intent
                                .getSerializableExtra(MEDIA_CATEGORY_EXTRA_NAME);
                        showSongsOfPlaylist(songsListItem, songsMediaBrowserType);
                        break;
                    case SONGS_OF_A_GENRE_FRAGMENT_INTENT_ACTION:
                        String genreName = intent.getStringExtra(NAME_EXTRA_NAME);
                        String genreId = intent.getStringExtra(ID_EXTRA_NAME);
                        MediaCategory genreMediaBrowserType = (MediaCategory) intent
                                .getSerializableExtra(MEDIA_CATEGORY_EXTRA_NAME);
                        showSongsOfGenre(genreName, genreId, genreMediaBrowserType);
                        break;
                    case SONGS_OF_A_FOLDER_FRAGMENT_INTENT_ACTION:
                        String folderName = intent.getStringExtra(NAME_EXTRA_NAME);
                        String folderId = intent.getStringExtra(ID_EXTRA_NAME);
                        MediaCategory folderMediaBrowserType = (MediaCategory) intent
                                .getSerializableExtra(MEDIA_CATEGORY_EXTRA_NAME);
                        showSongsOfFolder(folderName, folderId, folderMediaBrowserType);
                        break;
                    case ALBUMS_OF_AN_ARTIST_FRAGMENT_INTENT_ACTION:
                        String artistName = intent.getStringExtra(NAME_EXTRA_NAME);
                        String artistId = intent.getStringExtra(ID_EXTRA_NAME);
                        MediaCategory artistMediaBrowserType = (MediaCategory) intent
                                .getSerializableExtra(MEDIA_CATEGORY_EXTRA_NAME);
                        showAlbumsOfArtist(artistName, artistId, artistMediaBrowserType);
                        break;
                    case SONGS_OF_AN_ARTIST_FRAGMENT_INTENT_ACTION:
                        String songsName = intent.getStringExtra(NAME_EXTRA_NAME);
                        String songsArtistId = intent.getStringExtra(ID_EXTRA_NAME);
                        MediaCategory songsArtistMediaBrowserType = (MediaCategory) intent
                                .getSerializableExtra(MEDIA_CATEGORY_EXTRA_NAME);
                        showSongsOfArtist(songsName, songsArtistId, songsArtistMediaBrowserType);
                        break;
                    case SONGS_OF_AN_ALBUM_FRAGMENT_INTENT_ACTION:
                        String albumName = intent.getStringExtra(NAME_EXTRA_NAME);
                        String albumId = intent.getStringExtra(ID_EXTRA_NAME);
                        MediaCategory albumMediaBrowserType = (MediaCategory) intent
                                .getSerializableExtra(MEDIA_CATEGORY_EXTRA_NAME);
                        showSongsOfAlbum(albumName, albumId, albumMediaBrowserType);
                        break;
                }
            }
        };

        localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter);

        //Register with media store to update library when it changes.
        mediaContentObserver = new ChangeObserver(null, this);
        // notifyForDescendants is true, so changes to any URI under the audio media table also
        // reach the observer.
        getContentResolver().registerContentObserver(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, true, mediaContentObserver);

        ZoneId zoneEnum = ApplicationSingleton.getInstance().getActiveZone();

        // The error listener is registered at once only when local media is already playing or
        // paused in the active zone; otherwise it waits for
        // REGISTER_PLAY_ERROR_CALLBACK_INTENT_ACTION.
        if (playerManager
                .getAudioSource(zoneEnum) == MediaSource.LOCAL_MEDIA) {
            if (playerManager
                    .isPlaying(zoneEnum)
                    || playerManager
                    .isPaused(zoneEnum)) {
                errorListenerZone = zoneEnum;
                playerManager
                        .registerErrorListener(this, zoneEnum);
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Search and now playing screens get no media browser menu; showSearch and the dismissible
        // back path rebuild the menu so this is checked again.
        if (!hasNowPlayingOverlayTop()) {
            inflater.inflate(MenuIds.mediaBrowserMenu, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistered on every destroy, matching the registration in onCreate.
        localBroadcastManager.unregisterReceiver(broadcastReceiver);

        getContentResolver().unregisterContentObserver(mediaContentObserver);

        playerManager.unregisterErrorListener(this, errorListenerZone != null
                ? errorListenerZone : ApplicationSingleton.getInstance().getActiveZone());
    }

    @Override
    public void onGoToOtherMenuButtonClicked(View view) {
        int backStackEntryCount = fragmentManager.getBackStackEntryCount();
        String currentFragmentBackStackTag;
        // With one entry or none, the superclass handles the button.
        if (backStackEntryCount > 1) {
            currentFragmentBackStackTag = fragmentManager.getBackStackEntryAt(backStackEntryCount - 1).getName();
            switch (currentFragmentBackStackTag) {
                case "SearchFragment":

                    //If the NowPlayingFragment is a fragment on the backStack within SearchFragment, will pop back to it.
                    //Else, will go to now playing.
                    if (fragmentManager.findFragmentByTag("NowPlayingFragment") != null) {
                        // Runs the regular back handling for the search screen before popping back
                        // to the NowPlayingFragment entry found below it.
                        onBackPressed();
                        popToTag("NowPlayingFragment");
                    } else {
                        handleExternalLaunchBack();
                    }

                    return;
                case "NowPlayingQueueFragment":
                    // Leaves the queue the same way as a back press, returning to the
                    // NowPlayingFragment under it.
                    this.onBackPressed();
                    return;
            }
        }
        super.onGoToOtherMenuButtonClicked(view);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        //Set the activity's intent to the new one.
        setIntent(intent);

        //Refresh library.
        LocalMediaRepository.getInstance().initialize(application.getContext());

        //Set takeover devices if applicable.
        handleRemoteTakeover(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == ViewIds.searchItem) {
            showSearch();
            return true;
        } else if (itemId == ViewIds.complexityItem) {
            showOpusComplexityDialog();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause so any broadcast arriving during the pause is queued, not
        // handled.
        resumed = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // resumed is set before the replay so the receiver handles the queued intents instead of
        // queueing them again; the list is cleared only after the loop.
        resumed = true;

        //Process any pending broadcasts (Intents).
        for (Object item : ((ListingData) viewModel).primaryItems) {
            if (item instanceof Intent) {
                localBroadcastManager.sendBroadcast((Intent) item);
            }
        }
        ((ListingData) viewModel).primaryItems.clear();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void refreshLayout() {
        super.refreshLayout();

        // The device-missing flag is recomputed on every layout refresh.
        if (playerManager.findDevice(application.getContext()) == null) {
            playerManager.setDeviceMissing(true);
        } else {
            playerManager.setDeviceMissing(false);
        }
    }

    @Override
    public void onSelfChange(boolean selfChange) {

        // MEDIA_BROWSER_CONTENT_CHANGED_INTENT_ACTION is not in this activity's intent filter;
        // only other receivers registered for it react.
        Intent intent = new Intent();
        intent.setAction(MEDIA_BROWSER_CONTENT_CHANGED_INTENT_ACTION);
        localBroadcastManager.sendBroadcast(intent);
    }

}
