/*
 * Shows the songs of one playlist as a list topped by a play-all header, and responds to taps and
 * menus by starting playback, opening the now-playing screen or editing the playlist. The playlist
 * and category come from the fragment arguments in onAttach. loadMediaItems has settings fill the
 * playlist's songs, and toItemList turns the media list into rows whose payload is each song URI.
 * Taps compare that URI with what the player reports for the active zone, then either show now
 * playing or start a load at the tapped index. The rename, delete-playlist, remove-track and
 * invalid-name dialogs share one dialog field and a type marker, which saveResultSet and
 * restoreResultSet use to reopen the same dialog after recreation.
 */
package mediabrowser;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.DialogHelper;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetTwo;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.SongInfo;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlaybackError;
import com.solrovia.garrabex.sdk.player.PlayerFacade;

import java.util.ArrayList;
import java.util.List;

import app.ui.ListItemConfig;
import app.ui.ListItemType;
import app.localmedia.MediaCategory;
import app.localmedia.Playlist;
import app.mediabrowser.AbsMediaLoaderFragment;
import app.dialog2.MediaBrowser;
import util.StringUtils;

/**
 * Uses settings, player, controller and deviceManager from the base loader fragment for storage,
 * playback and connection state.
 */
public class SongsOfAPlaylistFragment extends AbsMediaLoaderFragment {
    /**
     * Bundle keys under which saveResultSet records the open dialog and restoreResultSet reads it
     * back; the four are written together, and only once a dialog has been created.
     */
    private static final String KEY_TRACK_POSITION = "com.solrovia.garrabex.mediabrowser.playlist_track_position";
    private static final String KEY_DIALOG_SHOWING = "com.solrovia.garrabex.mediabrowser.alert_dialog_showing";
    private static final String KEY_CURRENT_DIALOG = "com.solrovia.garrabex.mediabrowser.current_dialog";
    private static final String KEY_INVALID_NAME = "com.solrovia.garrabex.mediabrowser.invalid_name_boolean";
    /**
     * Playlist shown here, taken from the arguments in onAttach; loading, the subtitle and every
     * dialog read it, so it must be set before the view loads.
     */
    private Playlist mPlaylist;
    /**
     * Category from the arguments; isCurrentlyPlayingSong compares it with the category in
     * settings, and playback loads are tagged with it.
     */
    private MediaCategory mCategory;
    /**
     * Position of the row whose popup menu opened the remove-track dialog, kept so that dialog can
     * be rebuilt for the same track after a state restore.
     */
    private int mPlaylistTrackPosition;
    /**
     * The dialog most recently shown; each show method replaces it, and it is dismissed and
     * cleared when the view or the fragment is destroyed.
     */
    private AlertDialog mAlertDialog;
    /**
     * Which dialog mAlertDialog holds; each show method sets it first, and it is saved so the
     * matching dialog can be rebuilt.
     */
    private DialogType mDialogType;
    /**
     * For the invalid-name dialog: true when the name clashed with an existing playlist, false
     * when it was rejected as unusable; it selects the message text.
     */
    private boolean mInvalidType;

    /**
     * One value per dialog this fragment can show; the value is serialized into the saved state
     * bundle, so renaming a constant would stop an older saved state from restoring.
     */
    private enum DialogType {
        RENAME_DIALOG,
        REMOVE_PLAYLIST_DIALOG,
        REMOVE_TRACK_DIALOG,
        INVALID_DIALOG
    }

    /**
     * Adds the playlist menu to the action bar only when the application flag read here is set;
     * item selections are handled in onOptionsItemSelected.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        ApplicationSingleton mApplication = ApplicationSingleton.getInstance();
        boolean localEnabled = mApplication.isDisabledFeature();

        if (localEnabled) {
            // add options to the action bar
            inflater.inflate(ResourceIdsSetTwo.playlist_menu, menu);
        }

    }

    /**
     * Returns true only when all of these hold: the active zone has playback pending or running,
     * its source is local media, the current song URI matches songUri ignoring case, the session's
     * genre id equals this playlist's id as text, and this fragment's category equals the one in
     * settings. For example, playlist id 42 matches a genre id of "42"; a null current song or a
     * null genre id gives false.
     */
    private boolean isCurrentlyPlayingSong(final String songUri) {
        boolean result = false;

        final MediaCategory settingsCategory = settings.getCurrentCategory();

        final ZoneId mActiveZone = deviceManager.getActiveZone();
        if ((player.hasPending(mActiveZone) || player.isBusy(mActiveZone)) && player.getSource(mActiveZone) == MediaSource.LOCAL_MEDIA) {
            final SongInfo currentSongInfo = player.getCurrentSource(mActiveZone);
            if (currentSongInfo != null) {
                // The playlist id is a long while the player reports the id as a string, so the id
                // is turned into decimal text for the comparison.
                final String localPlaylistId = "" + mPlaylist.getId();
                final String remotePlaylistId = currentSongInfo.getGenreId();
                if (currentSongInfo.getSongURI().equalsIgnoreCase(songUri) && remotePlaylistId != null && localPlaylistId.contentEquals(remotePlaylistId) && getCategory() == settingsCategory) {
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Plays the long-pressed song on the active zone by URI. The press is reported as consumed
     * when playUrl returns an error or when the position lies past the end of the media list; a
     * successful start returns false.
     */
    @Override
    protected boolean onItemSelectLongPress(final ListItemConfig data, final int position) {
        boolean consume = false;

        final ArrayList mediaList = getMediaList();
        // A position at or beyond the list size has no song behind it, so the press is swallowed
        // without playback.
        if (position >= mediaList.size()) {
            consume = true;
        } else {
            // Get song to play and selected songUri
            final SongInfo selectedSongInfo = ((SongInfo) mediaList.get(position));
            final String selectedSongUri = selectedSongInfo.getSongURI();

            // Play selected song.
            PlaybackError error = player.playUrl(selectedSongUri, ApplicationSingleton.getInstance().getActiveZone());

            // Was there an error starting playback
            consume = !(error == PlaybackError.NO_ERROR);
        }

        return consume;
    }

    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

    /**
     * Positions in the list are offset by 1 in order to add the header item for playing the entire playlist. As such,
     * pay extra attention that and position used for checks must be subtracted by one for accurate index positioning in
     * the Adapter
     */
    @Override
    protected void onListItemClick(final AdapterView l, final View v, final int position, final long id, final ListItemConfig data) {
        // Stops before any playback when the permission check fails, passing the
        // action-not-available message to the check.
        if (!getPermissionHelper().checkPermissions(StringResourceIds.action_not_available)) {
            return;
        }

        // check that we are connected
        if (!controller.isConnected()) {
            // Without a controller connection nothing can be played, so a short notice is shown
            // and the tap ends here.
            final Toast message = Toast.makeText(getActivity(), StringResourceIds.not_connected, Toast.LENGTH_SHORT);
            message.show();
            return;
        }

        // if header item is selected, then we enqueue the entire playlist and play
        if (position == 0) {
            // Row 0 is the play-all header added in createContentView, so tapping it queues the
            // whole list from the first track.
            playAll();
            return;
        }

        // Shift the position past the header item
        final int testShiftedPosition = position - 1;
        // The row payload is the song URI set in toItemList; it is compared with the URI of the
        // song now playing.
        final String selectedSongURI = (String) data.getPayload();

        // Tapping the song already playing from this playlist opens the now-playing screen instead
        // of restarting it. Any other song starts a load at the shifted index; for example, row 3
        // plays media list index 2.
        if (isCurrentlyPlayingSong(selectedSongURI)) {
            // Selected song is already playing on the active zone.
            // Show NowPlayingFragment.
            showNowPlaying();
        } else {
            // Selected song is not already playing on the active zone.
            playFromPosition(testShiftedPosition);
        }
    }

    /**
     * Category given in the arguments; it stays null when no arguments were supplied.
     */
    protected MediaCategory getCategory() {
        return mCategory;
    }

    /**
     * When the cached data is stale, refreshes the load timestamp stored under this fragment's
     * category id. It then has settings fill the playlist's songs and returns that song list as
     * the loaded items.
     */
    @Override
    protected ArrayList loadMediaItems() {
        if (isDataStale()) {
            MediaBrowser.getInstance().recordTimestamp(getCategoryId());
        }
        settings.loadPlaylistSongs(mPlaylist);
        return mPlaylist.getSongs();
    }

    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.mediabrowser.songs_of_a_playlist_load_fail";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.mediabrowser.songs_of_a_playlist_load_success";
    }

    /**
     * After binding, an empty playlist sends a local broadcast asking for this fragment to be
     * popped, so the screen closes rather than showing only the header.
     */
    @Override
    protected void onDataBound(Object previous) {
        if (getMediaList().size() <= 0) {
            // The playlist has no songs... close the fragment
            final Intent i = new Intent();
            i.setAction("com.solrovia.garrabex.mediabrowser.pop_current_fragment");
            getLocalBroadcastManager().sendBroadcast(i);
        }
    }

    @Override
    protected String getDataKey() {
        return "MediaSongsOfAPlaylistFragment";
    }

    /**
     * The action bar subtitle is the playlist name, so mPlaylist must already be set by the time
     * this is called.
     */
    @Override
    protected CharSequence getSubtitle() {
        return mPlaylist.getName();
    }

    /**
     * Reloads the list on return only when an adapter already exists, so later resumes pick up
     * changes to the playlist while the first one relies on the normal load.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (hasAdapter()) {
            reloadListView();
        }
    }

    @Override
    protected View getEmptyView2(LayoutInflater inflater) {
        // A plain text row showing the no-songs string; it is inflated without a parent.
        TextView empty = (TextView) inflater.inflate(ResourceIdsSetOne.empty_list_text, null, false);
        empty.setText(StringResourceIds.no_songs);
        return empty;
    }

    /**
     * Adds the play-all header to the list view after the base class builds the content, which is
     * why each list position is one higher than the media list index.
     */
    @Override
    protected View createContentView(final Context context, final ViewGroup container, final Bundle savedInstanceState) {
        final View contentView = super.createContentView(context, container, savedInstanceState);

        // get the list header view and initialize it
        final View headerView = View.inflate(context, ResourceIdsSetOne.play_all_header, null);
        ApplicationSingleton.padAll(headerView);
        getListView().addHeaderView(headerView);

        return contentView;
    }

    @Override
    protected String getCategoryId() {
        return "com.solrovia.garrabex.mediabrowser.SongsOfAPlaylistFragment";
    }

    @Override
    protected boolean shouldShowLoadingIndicator() {
        return false;
    }

    /**
     * A row is selectable only when its song is the one now playing from this playlist; the check
     * uses the URI payload set in toItemList.
     */
    @Override
    protected boolean canSelectItem(final ListItemConfig data, final int position) {

        return isCurrentlyPlayingSong((String) data.getPayload());
    }

    /**
     * Handles the per-row popup menu. It records the row position, and the remove item opens the
     * remove-track confirmation; other items are reported as not consumed.
     */
    @Override
    protected boolean onMenuItemSelected(final PopupMenu menu, final MenuItem item, final ListItemConfig data, final int position) {
        // This option is for popup context menus
        boolean consumed = false;

        // Stored before the dialog opens, so saveResultSet can persist which track the pending
        // removal targets.
        mPlaylistTrackPosition = position;

        final int itemId = item.getItemId();
        if (itemId == ViewIds.playlist_remove) {
            showRemoveTrackDialog(mPlaylistTrackPosition);
            consumed = true;
        }

        return consumed;

    }

    @Override
    protected boolean shouldAddFooter() {
        return false;
    }

    /**
     * Dispatches the action bar items. Edit sends a local broadcast carrying the playlist and the
     * playlists category, rename and remove open their dialogs, and anything else goes to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // process all menu touch events
        int itemId = item.getItemId();
        if (itemId == ViewIds.playlist_edit) {
            final Intent i = new Intent();

            i.setAction("com.solrovia.garrabex.mediabrowser.playlist_edit_fragment");
            i.putExtra("com.solrovia.garrabex.mediabrowser.extra.playlist", mPlaylist);
            // The category sent here is always PLAYLISTS, whatever mCategory holds.
            i.putExtra("com.solrovia.garrabex.mediabrowser.extra.category", MediaCategory.PLAYLISTS);

            getLocalBroadcastManager().sendBroadcast(i);
            return true;
        } else if (itemId == ViewIds.playlist_rename) {
            showRenameDialog();
            return true;
        } else if (itemId == ViewIds.playlist_remove) {
            showRemovePlaylistDialog();
            return true;
        } else {
            return super.onOptionsItemSelected(item);

        }
    }

    /**
     * Asks for confirmation before removing the track at the given media list index; OK calls
     * removeFromPlaylist3 with that index, and cancel just closes the dialog. The listener
     * captures the index, so a reload while the dialog is open does not change the index it uses.
     */
    private void showRemoveTrackDialog(final int position) {
        mDialogType = DialogType.REMOVE_TRACK_DIALOG;

        // Create builder
        final AlertDialog.Builder builder = DialogHelper.createDialogBuilder(getActivity());

        builder.setCancelable(true)
                .setOnKeyListener(new DialogInterface.OnKeyListener() { // Create key-press handler

                    // Consumes the first press of the search key so it does not reach the dialog's
                    // default handling; other keys, back included, behave normally.
                    @Override
                    public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
                        // Ignore the search button press
                        return (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0);
                    }

                })
                .setTitle(getResources().getText(StringResourceIds.remove_from_playlist) + "?")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        removeFromPlaylist3(position);
                    }

                })
                .setNegativeButton(android.R.string.cancel, null);

        // Create the alert dialog, and display it
        mAlertDialog = builder.create();
        mAlertDialog.show();
    }

    /**
     * Confirms deleting the whole playlist, with its name in the title. On OK it checks permission
     * again, deletes the playlist through settings and presses back on the captured activity to
     * leave this now-empty screen.
     */
    private void showRemovePlaylistDialog() {
        mDialogType = DialogType.REMOVE_PLAYLIST_DIALOG;
        final Activity activity = getActivity();

        // Create builder
        final AlertDialog.Builder builder = DialogHelper.createDialogBuilder(activity);

        builder.setCancelable(true)
                .setOnKeyListener(new DialogInterface.OnKeyListener() { // Create key-press handler

                    @Override
                    public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
                        // Ignore the search button press
                        return (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0);
                    }

                })
                .setTitle(getResources().getString(StringResourceIds.delete_playlist) + " " + mPlaylist.getName() + "?")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        if (!getPermissionHelper().checkPermissions(StringResourceIds.action_not_available)) {
                            return;
                        }

                        settings.deletePlaylist(mPlaylist);

                        // pop back to previous fragment
                        activity.onBackPressed();
                    }

                })
                .setNegativeButton(android.R.string.cancel, null);

        // Create the alert dialog, and display it
        mAlertDialog = builder.create();
        mAlertDialog.show();
    }

    /**
     * Builds the rename dialog around a single-line field that shows the current name as a hint
     * and uses the app's name filters. On OK, an empty name or a -1 result from findIndexByName
     * opens the invalid-name dialog, and -2 opens it with the already-exists message. Any other
     * value is taken as the new group id: the title is refreshed, the now-playing session is
     * renamed if it plays this playlist, and the list reloads.
     */
    private void showRenameDialog() {
        mDialogType = DialogType.RENAME_DIALOG;
        final Activity activity = getActivity();

        // Create builder
        AlertDialog.Builder builder = DialogHelper.createDialogBuilder(activity);

        builder.setCancelable(true)
                .setOnKeyListener(new DialogInterface.OnKeyListener() {

                    @Override
                    public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
                        // Ignore the search button press
                        return (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0);
                    }

                })
                .setTitle(StringResourceIds.rename_playlist);

        // Allow user to input a name for playlist
        final EditText editText = new EditText(activity);
        // setPadding takes raw pixels, so this padding is not scaled by screen density.
        editText.setPadding(20, 20, 20, 20);
        editText.setSingleLine();

        // set the hint to the playlist's existing name
        editText.setHint(mPlaylist.getName());

        // set filters to this editText
        editText.setFilters(ApplicationSingleton.getInstance().getNameFilters());

        // Bring up keyboard upon opening dialog
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Posting runs showSoftInput on a later pass of the UI thread, after the focus
                // change has finished.
                editText.post(new Runnable() {

                    @Override
                    public void run() {
                        // Show keyboard
                        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                    }

                });
            }

        });

        // Request focus to bring up keyboard
        editText.requestFocus();

        builder.setView(editText) // Add the edit text view
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() { // Add a "save" button

                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        if (!getPermissionHelper().checkPermissions(StringResourceIds.action_not_available)) {
                            return;
                        }

                        // The text is read when OK is clicked. The hint is not part of it, so an
                        // untouched field counts as empty.
                        final String playlistName = editText.getText().toString();

                        if (StringUtils.isEmpty(playlistName)) {
                            // The entered playlist name is not usable
                            showInvalidDialog(false);
                        } else {
                            // The old id is read before anything else changes, so the now-playing
                            // session can still be matched against it.
                            final long playlistId = mPlaylist.getId();
                            // findIndexByName signals failure with -1 or -2, which are checked
                            // below; any other value is used as the new group id.
                            final int playlistGroupId = settings.findIndexByName(mPlaylist, playlistName);
                            if (playlistGroupId == -1) {
                                showInvalidDialog(false);
                            } else if (playlistGroupId == -2) {
                                // If the playlist already exists
                                showInvalidDialog(true);
                            } else {
                                if (mPlaylist != null) {
                                    if (activity instanceof AppCompatActivity) {
                                        AppCompatActivity appCompatActivity = (AppCompatActivity) activity;
                                        if (appCompatActivity.getSupportActionBar() != null) {
                                            appCompatActivity.getSupportActionBar().setTitle(mPlaylist.getName());
                                        }
                                    }
                                }
                                renameNowPlayingPlaylist(playlistId, playlistGroupId);

                                reloadListView();
                            }
                        }
                    }

                })
                .setNegativeButton(android.R.string.cancel, null); // Add a cancel button

        // Create the alert dialog, and display it
        mAlertDialog = builder.create();
        mAlertDialog.show();
    }

    /**
     * Replaces the rename dialog with a message explaining why the name was refused. Its OK
     * button, or releasing back, reopens the rename dialog so the user can try again, and the flag
     * is stored in mInvalidType so a restore shows the right message.
     */
    private void showInvalidDialog(final boolean playlistAlreadyExists) {
        // Dismisses the rename dialog that is still open first, so only one dialog is tracked and
        // saved at a time.
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
            mAlertDialog = null;
        }
        mDialogType = DialogType.INVALID_DIALOG;
        mInvalidType = playlistAlreadyExists;

        // Create builder
        AlertDialog.Builder builder = DialogHelper.createDialogBuilder(getActivity());

        builder.setCancelable(true)
                .setOnKeyListener(new DialogInterface.OnKeyListener() {

                    @Override
                    public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
                        boolean state = false;

                        // Search is swallowed as in the other dialogs. Back is acted on for any
                        // action other than ACTION_DOWN, such as the key release, and then reopens
                        // the rename dialog and closes this one.
                        if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                            // Ignore the search press
                            state = true;
                        } else if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() != KeyEvent.ACTION_DOWN) {
                            // Return to previous dialog box
                            showRenameDialog();
                            // The rename dialog was shown first and is now held in mAlertDialog,
                            // so dismissing this one leaves the rename dialog as the tracked
                            // dialog.
                            dialog.dismiss();
                            state = true;
                        }

                        return state;
                    }

                })
                .setTitle(StringResourceIds.rename_playlist);

        // Display message on why the user is seeing this dialog
        if (playlistAlreadyExists) {
            builder.setMessage(StringResourceIds.playlist_name_exists);
        } else {
            builder.setMessage(StringResourceIds.playlist_name_invalid);
        }

        // OK sits in the neutral slot and returns to a fresh rename dialog; the text typed before
        // is not carried over.
        builder.setNeutralButton(android.R.string.ok,
                new DialogInterface.OnClickListener() { // Add the "Ok" button that returns the user to the rename playlist dialog
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showRenameDialog();
                    }

                });

        // Create the alert dialog, and display it
        mAlertDialog = builder.create();
        mAlertDialog.show();
    }

    /**
     * Requests the now-playing screen through a local broadcast rather than a direct fragment
     * transaction.
     */
    private void showNowPlaying() {
        final Intent intent = new Intent();
        intent.setAction("com.solrovia.garrabex.mediabrowser.now_playing_fragment");
        getLocalBroadcastManager().sendBroadcast(intent);
    }

    /**
     * Loads the entire media list from index 0. It differs from playFromPosition only in the start
     * index and in passing true as the third argument. The load is tagged with the playlist name,
     * the first song's album art URI, the category label and the playlist id in the decimal form
     * isCurrentlyPlayingSong builds.
     */
    private void playAll() {
        final ArrayList mediaList = getMediaList();
        if (mediaList != null) {
            final SongInfo firstSongInfo = (SongInfo) mediaList.get(0);
            final String playlistName = mPlaylist.getName();
            final String albumId = settings.getAlbumArtUri(firstSongInfo.getAlbumId());
            final String category = getCategory().getLabel();
            final String playlistId = Long.toString(mPlaylist.getId());
            MediaBrowser.getInstance().startLoadWithoutCallback(mediaList, 0, true, getCategory(), false, getLocalBroadcastManager(), deviceManager.getActiveZone(), true, playlistName, albumId,
                    category, playlistId);
        }
    }

    /**
     * Starts a load of the whole media list at trackPosition, an index already shifted past the
     * header; an index outside the list does nothing. Album art always comes from the first song,
     * so playing index 4 still uses the album id at index 0.
     */
    private void playFromPosition(final int trackPosition) {
        final ArrayList mediaList = getMediaList();
        if (trackPosition >= 0 && trackPosition < mediaList.size()) {
            final SongInfo firstSongInfo = (SongInfo) mediaList.get(0);
            final String playlistName = mPlaylist.getName();
            final String albumId = settings.getAlbumArtUri(firstSongInfo.getAlbumId());
            final String category = getCategory().getLabel();
            final String playlistId = Long.toString(mPlaylist.getId());
            MediaBrowser.getInstance().startLoadWithoutCallback(mediaList, trackPosition, false, getCategory(), false, getLocalBroadcastManager(), deviceManager.getActiveZone(), true, playlistName, albumId,
                    category, playlistId);
        }
    }

    /**
     * Acts only when the active zone is busy or pending with local media and the current song's
     * genre id equals the old id as text. It then sets the player's session name and the settings
     * record to the new id; otherwise nothing changes. For example, old 7 and new 12 update only a
     * session whose genre id is "7".
     */
    private void renameNowPlayingPlaylist(final long oldPlaylistGroupId, final long newPlaylistGroupId) {

        final ApplicationSingleton app = ApplicationSingleton.getInstance();
        final ZoneId mZoneId = app.getActiveZone();

        PlayerFacade playerFacade = PlayerFacade.getInstance();
        if ((playerFacade.isBusy(mZoneId) || playerFacade.hasPending(mZoneId)) && playerFacade.getSource(mZoneId) == MediaSource.LOCAL_MEDIA) {
            final SongInfo currentSongInfo = playerFacade.getCurrentSource(mZoneId);
            boolean renamePlaylistName = false;
            if (currentSongInfo != null) {
                final String sessionId = currentSongInfo.getGenreId();
                final String playlistId = "" + oldPlaylistGroupId;
                if (sessionId != null) {
                    renamePlaylistName = sessionId.contentEquals(playlistId);
                }
            }
            if (renamePlaylistName) {
                playerFacade.setSessionName("" + newPlaylistGroupId, mZoneId);
                settings.renamePlaylist("" + oldPlaylistGroupId, "" + newPlaylistGroupId);
            }
        }
    }

    /**
     * Removes the song at the given index of the media list from the playlist.
     *
     * @param position the index position in which to remove
     */
    private void removeFromPlaylist3(final int position) {
        if (!getPermissionHelper().checkPermissions(StringResourceIds.action_not_available)) {
            return;
        }

        // position is a media list index, the value the popup menu gave onMenuItemSelected; after
        // settings removes the song, the reload redraws the rows from the changed playlist.
        final SongInfo songInfo = (SongInfo) getMediaList().get(position);
        settings.removeFromPlaylist(mPlaylist, songInfo);

        reloadListView();
    }

    /**
     * Builds one row per non-null song in the media list and ignores the data argument; skipped
     * nulls can make the row count smaller than the list size. Each row shows the song name, uses
     * the album name as its key and carries the song URI as payload, which the click and selection
     * handlers read back.
     */
    @Override
    protected List toItemList(final Object data) {
        List itemList = new ArrayList();
        ArrayList mediaList = getMediaList();
        if (mediaList != null) {
            ListItemConfig itemSongs;
            for (SongInfo songInfo : (ArrayList<SongInfo>) mediaList) {
                if (songInfo != null) {
                    ApplicationSingleton mApplication = ApplicationSingleton.getInstance();
                    // The application flag, read again for each song, decides whether rows use the
                    // context-menu row type.
                    boolean localEnabled = mApplication.isDisabledFeature();

                    if (localEnabled) {
                        itemSongs = new ListItemConfig(ListItemType.LIST_ITEM_TEXT_SUBTEXT_PLAYICON_CONTEXT_MENU);
                        itemSongs.setTitleRes(ResourceIdsSetTwo.song_context_menu);
                    } else {
                        itemSongs = new ListItemConfig(ListItemType.LIST_ITEM_TEXT_SUBTEXT_PLAYICON);
                    }

                    itemSongs.setTitle(songInfo.getSongName());
                    itemSongs.setKey(songInfo.getAlbumName());
                    itemSongs.setPayload(songInfo.getSongURI());
                    // The menu resource is set on every row, including rows that do not use the
                    // context-menu type.
                    itemSongs.setTitleRes(ResourceIdsSetTwo.song_context_menu);

                    itemList.add(itemSongs);
                }
            }
        }
        return itemList;
    }

    /**
     * Reads back the dialog state written by saveResultSet. When a dialog was showing and the
     * saved track position is below the media list size, it rebuilds that dialog type; an absent
     * track position reads as 0.
     */
    @Override
    protected void restoreResultSet(final Bundle savedState, final String dataKey) {
        super.restoreResultSet(savedState, dataKey);

        // Restore the position of the track the dialog was opened for
        mPlaylistTrackPosition = savedState.getInt(KEY_TRACK_POSITION);

        final boolean alertDialogShowing = savedState.getBoolean(KEY_DIALOG_SHOWING, false);

        // Get the dialog type
        mDialogType = (DialogType) savedState.getSerializable(KEY_CURRENT_DIALOG);

        // Get dialog items
        mInvalidType = savedState.getBoolean(KEY_INVALID_NAME, false);

        // Check to see if the mPlaylistTrackPosition is in range
        final ArrayList mediaList = getMediaList();

        // If we had a dialog open then show it again
        if (alertDialogShowing && mediaList.size() > mPlaylistTrackPosition) {
            // Rebuilt dialogs start fresh, so the rename field is empty again and the remove-track
            // dialog targets the saved index.
            switch (mDialogType) {
                case RENAME_DIALOG:
                    showRenameDialog();
                    break;
                case REMOVE_PLAYLIST_DIALOG:
                    showRemovePlaylistDialog();
                    break;
                case REMOVE_TRACK_DIALOG:
                    showRemoveTrackDialog(mPlaylistTrackPosition);
                    break;
                case INVALID_DIALOG:
                    showInvalidDialog(mInvalidType);
                    break;
            }
        }

    }

    /**
     * Writes the dialog keys only once a dialog has been created. The showing flag records whether
     * it is still visible, so a dismissed dialog is saved but not reopened.
     */
    @Override
    protected void saveResultSet(final Bundle outState, final String dataKey) {
        super.saveResultSet(outState, dataKey);

        // Save the state of the open dialog
        if (mAlertDialog != null) {
            outState.putInt(KEY_TRACK_POSITION, mPlaylistTrackPosition);
            outState.putBoolean(KEY_DIALOG_SHOWING, mAlertDialog.isShowing());
            outState.putSerializable(KEY_CURRENT_DIALOG, mDialogType);
            outState.putBoolean(KEY_INVALID_NAME, mInvalidType);
        }
    }

    /**
     * Dismisses any tracked dialog so it does not outlive the fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
            mAlertDialog = null;
        }
    }

    /**
     * Reads the playlist and category from the arguments as soon as the fragment is attached,
     * before loading or view code uses them; without arguments both stay null.
     */
    @Override
    public void onAttach(final Context activity) {
        super.onAttach(activity);

        final Bundle arguments = getArguments();
        if (arguments != null) {
            mPlaylist = (Playlist) arguments.getSerializable("com.solrovia.garrabex.mediabrowser.extra.playlist");
            mCategory = (MediaCategory) arguments.getSerializable("com.solrovia.garrabex.mediabrowser.extra.category");
        }
    }

    /**
     * Dismissing here as well as in onDestroy covers the view being torn down while the fragment
     * instance is kept.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
            mAlertDialog = null;
        }
    }

    /**
     * Turns on the options menu, so onCreateOptionsMenu and onOptionsItemSelected are called for
     * this fragment.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setHasOptionsMenu(true);
    }
}
