/*
 * Shows the tracks of one folder as a list under a header row, plays them on the selected zone and
 * adds them to playlists. onAttach reads the name, id and category from the arguments.
 * loadMediaItems fetches the tracks, and toItemList turns the shared media list into rows. Taps
 * start playback or open the now-playing screen, and popup menu entries queue tracks or open
 * playlist dialogs. The dialog callbacks keep one dialog, its type, its track position and the
 * typed name in fields, so saveResultSet and restoreResultSet can reopen it after the fragment is
 * recreated.
 */
package mediabrowser;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;

import app.dialog2.MediaBrowser;
import app.dialog2.PlaylistDialogs;
import app.localmedia.MediaCategory;
import app.mediabrowser.AbsSectionedLoaderFragment;
import app.ui.ListItemConfig;
import app.ui.ListItemType;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetTwo;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.SongInfo;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlaybackError;

import java.util.ArrayList;
import java.util.List;

public class SongsOfFolderFragment extends AbsSectionedLoaderFragment implements PlaylistDialogs.AlbumPlaylistCallback, PlaylistDialogs.PlaylistCallback
{
    /**
     * Folder name from the arguments. It is the key passed to getFolderTracks, the subtitle and
     * the preset name for playback.
     */
    protected String name;
    /**
     * Id from the arguments; SongsOfGenreFragment uses it to load and as its name.
     */
    protected String id;
    private MediaCategory category;
    /**
     * Media list index of the track that a playlist dialog was opened for, or -5 when the dialog
     * covers the whole list. It is saved with the dialog so a restore reopens it for the same
     * track.
     */
    private int trackPosition;
    /**
     * Bundle keys for the dialog state that saveResultSet writes and restoreResultSet reads back.
     */
    private final String playlistTrackPositionKey = "com.solrovia.garrabex.mediabrowser.playlist_track_position";
    private final String alertDialogShowingKey = "com.solrovia.garrabex.mediabrowser.alert_dialog_showing";
    private final String currentDialogKey = "com.solrovia.garrabex.mediabrowser.current_dialog";
    private final String invalidNameKey = "com.solrovia.garrabex.mediabrowser.invalid_name_boolean";
    private final String currentPlaylistNameKey = "com.solrovia.garrabex.mediabrowser.current_playlist_name";
    /**
     * The playlist dialog this fragment currently owns; each dialog-opening method assigns its new
     * dialog here.
     */
    private AlertDialog dialog;
    /**
     * Kind of dialog held in dialog, which picks the rebuild path in restoreResultSet.
     */
    private PlaylistDialogs.DialogType dialogType;
    /**
     * Flag passed to the confirm dialog after a failed creation, kept so the same dialog can be
     * rebuilt.
     */
    private boolean invalidName;
    /**
     * Playlist name being typed, kept current by the name-change callbacks so a restored create
     * dialog shows the same text.
     */
    private String playlistName;

    @Override
    protected CharSequence getSubtitle()
    {
        return name;
    }

    @Override
    protected String getCategoryId()
    {
        return "com.solrovia.garrabex.mediabrowser.SongsOfAFolderFragment";
    }

    @Override
    protected ArrayList loadMediaItems()
    {
        // Without permissions the load yields null and no tracks are read.
        if (!getPermissionHelper().checkPermissions(StringResourceIds.permission_rationale))
        {
            return null;
        }

        // Stale data records a new timestamp for this category id before the tracks are read
        // again.
        if (isDataStale())
        {
            MediaBrowser.getInstance().recordTimestamp(getCategoryId());
        }
        return settings.getFolderTracks(name);
    }

    @Override
    protected String getStartAction()
    {
        return "com.solrovia.garrabex.mediabrowser.songs_of_a_folder_load_fail";
    }

    @Override
    protected String getResultAction()
    {
        return "com.solrovia.garrabex.mediabrowser.songs_of_a_folder_load_success";
    }

    @Override
    protected View getEmptyView2(LayoutInflater inflater)
    {
        // The inflated layout is used directly as a TextView, so the empty_list_text layout must
        // have a TextView as its root.
        View v = inflater.inflate(ResourceIdsSetOne.empty_list_text, null, false);
        ((TextView) v).setText(StringResourceIds.no_songs_found);
        return v;
    }

    @Override
    protected String getDataKey()
    {
        return "MediaSongsOfAFolderFragment";
    }

    @Override
    protected View createContentView(Context ctx, ViewGroup parent, Bundle savedInstanceState)
    {
        View v = super.createContentView(ctx, parent, savedInstanceState);

        View extraBar = View.inflate(ctx, ResourceIdsSetOne.list_header, null);
        ApplicationSingleton.padAll(extraBar);
        // The header becomes list position 0. onListItemClick therefore treats position 0 as
        // play-all and subtracts one from every other position.
        getListView().addHeaderView(extraBar);

        return v;
    }

    /**
     * True only when the zone is playing or paused, the source is local media, the current song
     * URI matches ignoring case, and this fragment's category is the same object as the settings'
     * current category.
     */
    private boolean isSongPlaying(String songURI)
    {
        MediaCategory currCategory = settings.getCurrentCategory();
        ZoneId zone = deviceManager.getSelectedZone();
        if (player.isPlaying(zone) || player.isPaused(zone))
        {
            MediaSource currSource = player.getMediaSource(zone);
            if (currSource == MediaSource.LOCAL_MEDIA)
            {
                SongInfo songInfo = player.getCurrentSong(zone);
                if (songInfo != null)
                {
                    return songInfo.getSongURI().equalsIgnoreCase(songURI) && getCategory() == currCategory;
                }
            }
        }
        return false;
    }

    /**
     * Stores the folder name, album art, category label and getName as MediaBrowser presets for a
     * track queued at position; out-of-range positions leave the presets unchanged.
     */
    private void updatePlaybackInfo(int position)
    {
        ArrayList<SongInfo> mediaList = getMediaList();
        if (position < 0 || position >= mediaList.size())
        {
            return;
        }
        SongInfo currItem = mediaList.get(position);

        String presetName = name;
        String presetArtUrl = android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.P ? "file://" + settings.getAlbumArtUri(currItem.getAlbumId()) : settings.getAlbumArtUri(currItem.getAlbumId());
        String presetArtist = getCategory().getLabel();
        String presetAlbum = getName();
        MediaBrowser mediaBrowser = MediaBrowser.getInstance();
        mediaBrowser.setPresetName(presetName);
        mediaBrowser.setPresetArtUrl(presetArtUrl);
        mediaBrowser.setPresetArtist(presetArtist);
        mediaBrowser.setPresetAlbum(presetAlbum);
    }

    /**
     * With a controller present the track plays at once from position and the result is true. With
     * no controller nothing happens, and the caller queues the track instead.
     */
    private boolean tryPlayTrack(int position)
    {
        if (MediaBrowser.getInstance().getController() != null)
        {
            playTrack(position);
            return true;
        }
        return false;
    }

    /**
     * Rows are marked selected when their payload URI is the song now playing or paused in the
     * selected zone.
     */
    @Override
    protected boolean canSelectItem(ListItemConfig item, int position)
    {
        String songURI = (String) item.getPayload();
        return isSongPlaying(songURI);
    }

    /**
     * Starts the whole list from index 0 and uses the first song's album art for the presets, so
     * the list must not be empty.
     */
    private void playAllSongs()
    {
        ArrayList<SongInfo> songList = getMediaList();
        SongInfo firstInfo = songList.get(0);

        String presetName = name;
        String presetArtUrl = settings.getAlbumArtUri(firstInfo.getAlbumId());
        String presetArtist = getCategory().getLabel();
        String presetAlbum = getName();
        MediaBrowser.getInstance().startLoadWithoutCallback(songList, 0, true, getCategory(), false, getLocalBroadcastManager(), deviceManager.getSelectedZone(), true, presetName, presetArtUrl, presetArtist, presetAlbum);
    }

    /**
     * Loads the whole media list but starts at position, so the tracks after it follow in list
     * order; the third argument is false here, unlike in playAllSongs.
     */
    private void playTrack(int position)
    {
        ArrayList<SongInfo> mediaList = getMediaList();
        if (position < 0 || position >= mediaList.size())
        {
            return;
        }

        SongInfo currItem = mediaList.get(position);

        String presetName = name;
        String presetArtUrl = settings.getAlbumArtUri(currItem.getAlbumId());
        String presetArtist = getCategory().getLabel();
        String presetAlbum = getName();
        MediaBrowser.getInstance().startLoadWithoutCallback(mediaList, position, false, getCategory(), false, getLocalBroadcastManager(), deviceManager.getSelectedZone(), true, presetName, presetArtUrl, presetArtist, presetAlbum);
    }

    /**
     * Asks, through a local broadcast, for the now-playing screen to be shown; whatever listens
     * for that action does the switch.
     */
    private void showNowPlaying()
    {
        Intent intent = new Intent();
        intent.setAction("com.solrovia.garrabex.mediabrowser.now_playing_fragment");
        getLocalBroadcastManager().sendBroadcast(intent);
    }

    @Override
    protected void onListItemClick(AdapterView l, View v, int position, long id, ListItemConfig item)
    {
        if (!getPermissionHelper().checkPermissions(StringResourceIds.permission_rationale))
        {
            return;
        }

        // A controller that is not ready gets a short toast instead of playback.
        if (!controller.isReady())
        {
            Toast.makeText(getActivity(), StringResourceIds.playback_unavailable, Toast.LENGTH_SHORT).show();
            return;
        }

        if (position == 0)
        {
            playAllSongs();
            return;
        }

        // The header shifts rows by one: a tap at position 3 plays media list index 2.
        int relativePos = position - 1;
        String songURI = (String) item.getPayload();
        // Tapping the song already playing opens now playing rather than restarting it.
        if (!isSongPlaying(songURI))
        {
            playTrack(relativePos);
        } else
        {
            showNowPlaying();
        }
    }

    /**
     * Opens the add-to-playlist dialog for the whole media list and records the type for a
     * possible restore.
     */
    private void showAddListToPlaylistDialog()
    {
        // -5 marks the whole list instead of a single track
        trackPosition = -5;
        dialogType = PlaylistDialogs.DialogType.ADD_TO_PLAYLIST_DIALOG;
        ArrayList list = getMediaList();
        dialog = PlaylistDialogs.createAddAlbumToPlaylistDialog(getActivity(), list, this);
        dialog.show();
    }

    /**
     * Opens the add-to-playlist dialog for one track; trackPosition was already set by the menu
     * handler that calls this.
     */
    private void showAddTrackToPlaylistDialog(Context context, SongInfo songInfo)
    {
        dialogType = PlaylistDialogs.DialogType.ADD_TO_PLAYLIST_DIALOG;
        dialog = PlaylistDialogs.createAddToPlaylistDialog(context, songInfo, this);
        dialog.show();
    }

    @Override
    protected boolean onMenuItemSelected(PopupMenu popup, MenuItem item, ListItemConfig menuItem, int position)
    {
        // Stored before the branches so any playlist dialog opened from this menu can be restored
        // for the same track.
        trackPosition = position;

        Context context = getActivity();

        ArrayList<SongInfo> mediaList = getMediaList();

        if (item.getItemId() == ViewIds.playNext)
        {
            if (position >= 0 && position < mediaList.size())
            {
                // When a controller exists the track plays from this position instead, and the
                // queue insertion and preset update are skipped.
                if (!tryPlayTrack(position))
                {
                    SongInfo track = mediaList.get(position);
                    MediaBrowser.getInstance().addToNextInQueue(context.getApplicationContext(), track, deviceManager.getSelectedZone());
                    updatePlaybackInfo(position);
                }

            }
        } else if (item.getItemId() == ViewIds.addToQueue)
        {
            if (position >= 0 && position < mediaList.size())
            {
                if (!tryPlayTrack(position))
                {
                    SongInfo track = mediaList.get(position);

                    MediaBrowser.getInstance().addToLastInQueue(context.getApplicationContext(), track, deviceManager.getSelectedZone());
                    updatePlaybackInfo(position);
                }
            }
        } else if (item.getItemId() == ViewIds.addToPlaylist)
        {
            // The position is expected to index the media list, because no range check happens in
            // this branch.
            SongInfo track = mediaList.get(position);
            new StringBuilder().append("createAddToPlaylistMenu - playlist_add clicked for ").append(track);
            showAddTrackToPlaylistDialog(requireContext(), track);
            return true;
        }

        // The queue actions reach this line and return false even when handled; only the playlist
        // action returns true.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        if (menuItem.getItemId() == ViewIds.menu_add_all_to_playlist)
        {
            showAddListToPlaylistDialog();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // The options menu is requested only when the ManageStoragePermission setting is on.
        if (ApplicationSingleton.getInstance().getBooleanSetting("ManageStoragePermission", false))
        {
            setHasOptionsMenu(true);
        }
    }

    @Override
    protected boolean shouldUseActionBar()
    {
        return true;
    }

    /**
     * Returns true when the track cannot play in the active zone, meaning validatePlayback reports
     * anything other than NO_ERROR.
     */
    @Override
    public boolean onItemSelectLongPress(ListItemConfig item, int position)
    {
        // position indexes the media list directly, with no header offset.
        ArrayList<SongInfo> mediaList = getMediaList();
        SongInfo track = mediaList.get(position);
        return player.validatePlayback(track.getSongURI(), ApplicationSingleton.getInstance().getActiveZone()) != PlaybackError.NO_ERROR;
    }

    @Override
    protected List toItemList(Object loadResult)
    {
        // The rows come from the shared media list, not from loadResult, and null songs are
        // skipped.
        List items = new ArrayList();

        ArrayList<SongInfo> mediaList = getMediaList();
        if (mediaList != null)
        {
            for (SongInfo song : mediaList)
            {
                if (song == null)
                {
                    continue;
                }
                ListItemConfig item = new ListItemConfig(ListItemType.LIST_ITEM_TEXT_SUBTEXT_PLAYICON_CONTEXT_MENU);
                item.setTitle(song.getSongName());
                item.setKey(song.getArtistName());
                // The song URI is the payload, which isSongPlaying compares against the current
                // song.
                item.setPayload(song.getSongURI());
                // The context menu resource follows MediaBrowser's storage mode.
                item.setContextMenuResId(MediaBrowser.getInstance().getStorageMode());

                items.add(item);
            }
        }

        return items;
    }

    @Override
    public void onCreateNewPlaylist(Context context, SongInfo songInfo, String newName)
    {
        new StringBuilder().append("onCreateNewPlaylistClicked - currentPlaylistName: ").append(newName);
        // The name is kept so the create dialog can be rebuilt with it after recreation.
        playlistName = newName;
        dialogType = PlaylistDialogs.DialogType.CREATE_NEW_PLAYLIST_DIALOG;
        dialog = PlaylistDialogs.createCreateNewPlaylistDialog(context, songInfo, this, newName);
        dialog.show();
    }

    @Override
    public void onTracksNotAdded(Context context)
    {
        // Sets -5 so a restore treats this dialog as belonging to the whole list.
        trackPosition = -5;
        dialogType = PlaylistDialogs.DialogType.ALREADY_ADDED_TRACK_DIALOG;
        dialog = PlaylistDialogs.createAlreadyAddedTrackDialog(context);
        dialog.show();
    }

    @Override
    public void onTrackAlreadyInPlaylist(Context context)
    {
        // Leaves trackPosition as it is, unlike onTracksNotAdded.
        dialogType = PlaylistDialogs.DialogType.ALREADY_ADDED_TRACK_DIALOG;
        dialog = PlaylistDialogs.createAlreadyAddedTrackDialog(context);
        dialog.show();
    }

    @Override
    public void onCreateNewPlaylist(Context context, ArrayList songList, String newName)
    {
        new StringBuilder().append("onCreateNewPlaylistClicked (album) - currentPlaylistName: ").append(newName);
        playlistName = newName;
        // -5 marks the new playlist as being for the whole list.
        trackPosition = -5;
        dialogType = PlaylistDialogs.DialogType.CREATE_NEW_PLAYLIST_DIALOG;
        dialog = PlaylistDialogs.createCreateNewPlaylistDialogForList(context, songList, this, newName);
        dialog.show();
    }

    @Override
    public void onPlaylistCreationFailed(Context context, boolean isInvalidName, final SongInfo songInfo)
    {
        // The open dialog is dismissed before the confirm dialog replaces it, so only one stays on
        // screen.
        if (dialog != null)
        {
            dialog.dismiss();
            dialog = null;
        }

        dialogType = PlaylistDialogs.DialogType.INVALID_NAME_DIALOG;
        invalidName = isInvalidName;
        dialog = PlaylistDialogs.createConfirmDialog(context, isInvalidName, songInfo, this);
        dialog.show();
    }

    @Override
    public void onPlaylistCreationFailed(Context context, boolean isInvalidName, final ArrayList list)
    {
        // -5 makes a restore rebuild this confirm dialog for the whole list.
        trackPosition = -5;
        if (dialog != null)
        {
            dialog.dismiss();
            dialog = null;
        }

        dialogType = PlaylistDialogs.DialogType.INVALID_NAME_DIALOG;
        invalidName = isInvalidName;
        dialog = PlaylistDialogs.createConfirmDialogForList(context, isInvalidName, list, this);
        dialog.show();
    }

    /**
     * Keeps playlistName current as the user types, the same as onPlaylistNameChanged.
     */
    public void onPlaylistNameChanged2(String text)
    {
        new StringBuilder().append("onCreateNewAlbumPlaylistTextChanged - ").append(text);
        playlistName = text;
    }

    @Override
    public void onPlaylistNameChanged(String text)
    {
        new StringBuilder().append("onCreateNewPlaylistTextChanged - ").append(text);
        playlistName = text;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater)
    {
        new StringBuilder().append("onCreateOptionsMenu [").append(this).append("]");
        // The add-to-playlist menu is inflated only when isDisabledFeature returns true; otherwise
        // the menu stays empty.
        if (ApplicationSingleton.getInstance().isDisabledFeature())
        {
            menuInflater.inflate(ResourceIdsSetTwo.add_to_playlist_menu, menu);
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Dismisses any dialog still showing, so it does not outlive the fragment.
        if (dialog != null)
        {
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    protected void restoreResultSet(Bundle savedInstanceState, String resultAction)
    {
        super.restoreResultSet(savedInstanceState, resultAction);

        // If saveResultSet wrote no dialog state, getInt gives 0 and alertDialogShowing stays
        // false, so nothing is reopened.
        trackPosition = savedInstanceState.getInt(playlistTrackPositionKey);
        boolean alertDialogShowing = savedInstanceState.getBoolean(alertDialogShowingKey, false);
        dialogType = (PlaylistDialogs.DialogType) savedInstanceState.getSerializable(currentDialogKey);
        invalidName = savedInstanceState.getBoolean(invalidNameKey, false);
        playlistName = savedInstanceState.getString(currentPlaylistNameKey);

        ArrayList<SongInfo> songList = getMediaList();
        // -5 always passes the size check. A track index passes only while it is still inside the
        // list: index 4 reopens with five tracks but not with four.
        if (alertDialogShowing && songList.size() > trackPosition)
        {
            // Each case calls the same method that first opened the dialog, which also sets dialog
            // and dialogType again.
            switch (dialogType)
			{
                case INVALID_NAME_DIALOG:
                    if (trackPosition == -5)
                    {
                        onPlaylistCreationFailed(getActivity(), invalidName, songList);
                    } else
                    {
                        onPlaylistCreationFailed(getActivity(), invalidName, songList.get(trackPosition));
                    }
                    break;
                case CREATE_NEW_PLAYLIST_DIALOG:
                    // A null saved name becomes empty so the create dialog gets a string.
                    if (playlistName == null)
                    {
                        playlistName = "";
                    }
                    if (trackPosition == -5)
                    {
                        onCreateNewPlaylist(getActivity(), songList, playlistName);
                    } else
                    {
                        onCreateNewPlaylist(getActivity(), songList.get(trackPosition), playlistName);
                    }
                    break;
                case ALREADY_ADDED_TRACK_DIALOG:
                    // Both already-added cases are rebuilt through onTracksNotAdded, which sets
                    // trackPosition to -5.
                    onTracksNotAdded(getActivity());
                    break;
                case ADD_TO_PLAYLIST_DIALOG:
                    if (trackPosition == -5)
                    {
                        showAddListToPlaylistDialog();
                    } else
                    {
                        showAddTrackToPlaylistDialog(getActivity(), songList.get(trackPosition));
                    }
                default:
                    break;
			}
        }
    }

    @Override
    public void onAttach(Context ctx)
    {
        new StringBuilder().append("onAttach this [").append(this).append("]");
        super.onAttach(ctx);

        // With no arguments, name, id and category stay null.
        Bundle b = getArguments();
        if (b != null)
        {
            name = b.getString("com.solrovia.garrabex.mediabrowser.extra.name");
            id = b.getString("com.solrovia.garrabex.mediabrowser.extra.id");
            category = (MediaCategory) b.getSerializable("com.solrovia.garrabex.mediabrowser.extra.category");
        }
        new StringBuilder().append("mName: ").append(name).append(", mId: ").append(id).append(", mCategory: ").append(category);
    }

    @Override
    protected void saveResultSet(Bundle outState, String resultAction)
    {
        super.saveResultSet(outState, resultAction);
        // Dialog state is written only when a dialog object exists. The saved isShowing flag is
        // the first thing restoreResultSet checks.
        if (dialog != null)
        {
            outState.putInt(playlistTrackPositionKey, trackPosition);
            outState.putBoolean(alertDialogShowingKey, dialog.isShowing());
            outState.putSerializable(currentDialogKey, dialogType);
            outState.putBoolean(invalidNameKey, invalidName);
            outState.putString(currentPlaylistNameKey, playlistName);
        }
    }

    @Override
    protected boolean isFastScrollEnabled()
    {
        return true;
    }

    /**
     * Used as the preset album for playback; SongsOfGenreFragment returns the id instead.
     */
    protected String getName()
    {
        return name;
    }

    protected MediaCategory getCategory()
    {
        return category;
    }

    @Override
    public void onResume()
    {
        new StringBuilder().append("onResume this [").append(this).append("]");

        super.onResume();

        // Reloads only when the data is stale and an adapter already exists.
        if (isDataStale())
        {
            if (hasAdapter())
            {
                reloadListView();
            }
        }
    }
}
