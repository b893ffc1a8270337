/*
 * Shows the tracks of one album, picked by the id in the fragment arguments, under a header built
 * from the first track's album name, artist and art. Tracks load through settings.getAlbumTracks
 * once storage permission is granted. Each becomes a row whose payload is its song URI, later
 * compared with the zone's current track. Taps and menus pass playback and queueing to
 * MediaBrowser and playlist work to PlaylistDialogs. Its callbacks record dialog type, track
 * position and playlist name in fields, so saveResultSet and restoreResultSet can reopen the
 * dialog after recreation.
 */
package mediabrowser;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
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
import app.mediabrowser.AbsMediaLoaderFragment;
import app.ui.ListItemConfig;
import app.ui.ListItemType;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.AttrIds2;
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

//CLASS
//Display all the songs for an album
public class SongsOfAnAlbumFragment extends AbsMediaLoaderFragment implements PlaylistDialogs.AlbumPlaylistCallback, PlaylistDialogs.PlaylistCallback {

    //CONSTANTS
    private final String playlistTrackPositionKey = "com.solrovia.garrabex.mediabrowser.playlist_track_position";
    /**
     * Bundle keys that saveResultSet writes and restoreResultSet reads back; renaming one means
     * state saved under the old key is no longer found.
     */
    private final String alertDialogShowingKey = "com.solrovia.garrabex.mediabrowser.alert_dialog_showing";
    private final String currentDialogKey = "com.solrovia.garrabex.mediabrowser.current_dialog";
    private final String invalidNameKey = "com.solrovia.garrabex.mediabrowser.invalid_name_boolean";
    private final String currentPlaylistNameKey = "com.solrovia.garrabex.mediabrowser.current_playlist_name";

    //Enum for obtaining dialog type on recreation
    private PlaylistDialogs.DialogType dialogType;
    /**
     * Resource id resolved from the theme's default-icon attribute in onAttach and returned by
     * getDefaultIconResId; it stays 0 until onAttach has run.
     */
    private int accentAttrId;
    /**
     * albumName, albumId and category come from the fragment arguments in onAttach; albumId
     * selects the tracks to load, and the other two are passed on as playback context.
     */
    private String albumName;
    private String albumId;
    private MediaCategory category;

    //Member variables to maintain playlist dialog state when device rotates
    private int trackPosition;      //-5 is reserved for add album dialogs
    /**
     * The single playlist dialog this fragment holds; each show replaces the reference, and
     * onDestroy dismisses whatever is left.
     */
    private AlertDialog dialog;
    /**
     * Kept only so that an invalid-name dialog can be rebuilt with the same flag after recreation.
     */
    private boolean invalidName;
    /**
     * Last name typed into the new-playlist dialog, updated by onPlaylistNameChanged so the dialog
     * can be refilled after rotation.
     */
    private String playlistName;

    /*CONSTRUCTOR*/
    public SongsOfAnAlbumFragment(){
        super();
    }

    protected MediaCategory getCategory() {
        return category;
    }

    @Override
    protected int getDefaultIconResId() {
        return accentAttrId;
    }

    @Override
    protected View getEmptyView2(final LayoutInflater layoutInflater) {
        // The inflated empty layout is cast straight to TextView, so the layout's root must be a
        // TextView for the empty message to be set.
        View customEmptyView = layoutInflater.inflate(ResourceIdsSetOne.emptyListLayout, null, false);
        TextView textView = (TextView) customEmptyView;
        textView.setText(StringResourceIds.emptySongsText);
        return customEmptyView;
    }

    /** {@inheritDoc} */
    @Override
    protected View createContentView(final Context context, final ViewGroup container, final Bundle savedInstanceState) {
        // The base class builds the list first, because getListView must exist before the album
        // header row can be added to it.
        View contentView = super.createContentView(context, container, savedInstanceState);

        //This is the header view for all the albums that is shown on the top of the relativeItem list
        View listHeaderView = View.inflate(context, ResourceIdsSetOne.albumHeaderLayout, null);
        // The header is added as a list header view, so it occupies adapter position 0 and every
        // song row is shifted down by one in onListItemClick.
        ApplicationSingleton.padAll(listHeaderView);
        getListView().addHeaderView(listHeaderView);
        return contentView;
    }

    @Override
    protected boolean shouldShowHeader() {
        return true;
    }

    @Override
    protected String getHeaderTitle() {
        // The title comes from the first loaded song, so it is null until tracks are loaded or
        // when the album is empty.
        String headerTitle = null;
        ArrayList list = getMediaList();
        if (list != null && list.size() > 0) {
            SongInfo songInfo= (SongInfo)list.get(0);
            headerTitle = songInfo.getAlbumName();
        }
        return headerTitle;
    }

    @Override
    protected CharSequence getSubtitle() {
        return albumName;
    }

    @Override
    protected String getHeaderSubtitle() {
        // Same rule as getHeaderTitle: the first song's artist name, or null while the list is
        // empty or missing.
        String headerSubtitle = null;
        ArrayList list = getMediaList();
        if (list != null && list.size() > 0) {
            SongInfo songInfo= (SongInfo)list.get(0);
            headerSubtitle = songInfo.getArtistName();
        }
        return headerSubtitle;
    }

    @Override
    protected String getHeaderImageUrl() {
        return getFirstAlbumArtUri();
    }

    @Override
    protected String getHeaderSecondaryImageUrl() {
        return getFirstAlbumArtUri();
    }

    private String getFirstAlbumArtUri() {
        String firstAlbumArtUri = null;
        ArrayList list = getMediaList();
        if (list != null && list.size() > 0) {
            SongInfo songInfo= (SongInfo)list.get(0);
            firstAlbumArtUri = songInfo.getAlbumArtURI();
            if (firstAlbumArtUri != null && !firstAlbumArtUri.contentEquals("")) {
                //If building a URI with a local path, we have to make sure it starts with file://
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                    firstAlbumArtUri = "file://" + firstAlbumArtUri;
                }
            } else {
                //If the track doesn't contain any album art uri, leave this null
                firstAlbumArtUri = null;
            }
        }
        return firstAlbumArtUri;
    }

    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.mediabrowser.songs_of_an_album_load_fail";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.mediabrowser.songs_of_an_album_load_success";
    }

    @Override
    protected String getCategoryId() {
        return "com.solrovia.garrabex.mediabrowser.SongsOfAnAlbumFragment";
    }

    @Override
    protected String getDataKey() {
        return "MediaSongsOfAnAlbumFragment";
    }

    @Override
    protected boolean shouldUseActionBar(){
        return true;
    }

    @Override
    protected ArrayList loadMediaItems() {
        // Stays null when storage permission is not granted, so nothing is read from storage
        // without it.
        ArrayList mediaList = null;

        if(getPermissionHelper().checkPermissions(StringResourceIds.storagePermission)){
            // A stale cache first has a fresh timestamp recorded under this fragment's category
            // id, and the tracks are then read again for albumId.
            if (isDataStale()) {
                MediaBrowser.getInstance().recordTimestamp(getCategoryId());
            }
            mediaList = settings.getAlbumTracks(albumId);
        }

        return mediaList;
    }

    @Override
    protected List toItemList(Object result) {
        // Rows are built from getMediaList rather than the result argument, and null entries are
        // skipped.
        List itemList = new ArrayList<>();
        ArrayList songList = getMediaList();
        if (songList != null) {
            for (SongInfo songInfo : (ArrayList<SongInfo>) songList) {
                if (songInfo != null) {
                    // The row type includes a play icon and a context menu; onMenuItemSelected
                    // handles the menu items.
                    ListItemConfig listItemEntry = new ListItemConfig(ListItemType.LIST_ITEM_COUNT_TEXT_PLAYICON_CONTEXT_MENU);
                    listItemEntry.setTitle(songInfo.getSongName());
                    //The song URI is matched against the playing track later on
                    listItemEntry.setPayload(songInfo.getSongURI());
                    // Every row gets the same context menu, chosen by the storage mode; the per-song
                    // match is done later through the URI payload.
                    listItemEntry.setContextMenuResId(MediaBrowser.getInstance().getStorageMode());
                    itemList.add(listItemEntry);
                }
            }
        }
        return itemList;
    }

    @Override
    protected int getResultCount(final Intent intent) {
        // Keeps the base count and rebuilds the header as a side effect, because the header text
        // and art come from the newly loaded first song.
        int count = super.getResultCount(intent);
        reinitializeHeader();
        return count;
    }

    @Override
    protected boolean onMenuItemSelected(final PopupMenu adapter, final MenuItem item, final ListItemConfig listItemEntry, final int position) {
        // Saved before any branch so that a playlist dialog opened from here can be rebuilt for
        // the same track after rotation.
        trackPosition = position;
        Context context = getThemedContext();

        ArrayList list = getMediaList();

        if (item.getItemId() == ViewIds.playNext) {
            if (position >= 0 && position < list.size()) {
                // When MediaBrowser already has a controller, the song is played at once through
                // playSongAt; only without one is it queued and the album context stored.
                if (!playIfPlayerActive(position)) {
                    SongInfo songInfo = (SongInfo) list.get(position);
                    // Queued right after the current track in the active zone; addToQueue below
                    // appends it to the end instead.
                    MediaBrowser.getInstance().addToNextInQueue(context.getApplicationContext(), songInfo, deviceManager.getActiveZone());
                    updatePlaybackInfo(position);
                }
            }
        } else if (item.getItemId() == ViewIds.addToQueue) {
            if (position >= 0 && position < list.size()) {
                if (!playIfPlayerActive(position)) {
                    SongInfo songInfo = (SongInfo) list.get(position);
                    MediaBrowser.getInstance().addToLastInQueue(context.getApplicationContext(), songInfo, deviceManager.getActiveZone());
                    updatePlaybackInfo(position);
                }
            }
        } else if (item.getItemId() == ViewIds.addToPlaylist) {
            // Only this branch returns true, telling the caller the menu item was consumed; the
            // queue branches fall through to false.
            SongInfo mediaSongInfo = (SongInfo) list.get(position);
            showAddToPlaylistDialog(getThemedContext(), mediaSongInfo);
            return true;
        }
        return false;
    }


    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The add-album-to-playlist item sits in the options menu, which onCreateOptionsMenu
        // inflates only under its feature check; other items go to the base class.
        if (item.getItemId() == ViewIds.addAlbumToPlaylist) {
            showAddAlbumToPlaylistDialog();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    public void showAddToPlaylistDialog(Context context, SongInfo songInfo) {
        // Recorded so restoreResultSet knows which dialog to rebuild; the track is found again
        // through trackPosition set by onMenuItemSelected.
        dialogType = PlaylistDialogs.DialogType.ADD_TO_PLAYLIST_DIALOG;

        dialog = PlaylistDialogs.createAddToPlaylistDialog(context, songInfo, this);
        dialog.show();
    }

    @Override
    protected void onListItemClick(AdapterView l, View v, int position, long id, ListItemConfig listItemEntry) {
        // Without storage permission a tap does nothing, with no message shown.
        if(!getPermissionHelper().checkPermissions(StringResourceIds.storagePermission)){
            //Storage permission not granted
            return;
        }

        // With no network only a short toast is shown and playback is not started.
        if(!controller.isNetworkAvailable()) {
            Toast.makeText(getThemedContext(), StringResourceIds.noNetworkMessage, Toast.LENGTH_SHORT).show();
        } else {
            /* The SongsOfAnAlbum screen shows strictly album songs. Clicking a list entry can
               1. load all the songs regardless the list entry clicked [position == 0]
               2. individual song that is clicked [position > 0] */
            if (position == 0) {
                //Clicking the 'ALL'
                playAllAlbumSongs();
            } else {
                //Adjust position to 0 start position since 1 is now real index 0
                position = position - 1;
                //If the song is already playing, then just broadcast to show the now playing screen
                String songUri = (String)listItemEntry.getPayload();
                // For a row whose URI matches the track already playing or paused, the now-playing
                // screen is opened instead of restarting playback.
                if (isCurrentlyPlaying(songUri)) {
                    broadcastShowNowPlaying();
                } else {
                    playSongAt(position);
                }
            }
        }
    }

    @Override
    protected boolean canSelectItem(final ListItemConfig listItemEntry, final int position) {
        //We can enable item selection only when the track is playing
        String songUri = (String)listItemEntry.getPayload();
        // Only the row of the track that is currently playing or paused from this category can be
        // selected; every other row returns false.
        return isCurrentlyPlaying(songUri);
    }

    /**
     * Returns true only when the active zone is playing or paused, its source is local media, and
     * the current track's URI matches songUri ignoring case. The category shown must also equal
     * the current playback category, and the track's genre name must differ from the all-songs
     * label.
     */
    private boolean isCurrentlyPlaying(String songUri) {
        MediaCategory currentCategory = settings.getCurrentCategory();
        ZoneId currentZoneId = deviceManager.getActiveZone();
        if (player.isZonePlaying(currentZoneId) || player.isZonePaused(currentZoneId)) {
            if (player.getMediaSource(currentZoneId) == MediaSource.LOCAL_MEDIA) {
                SongInfo currentTrack = player.getZoneSongInfo(currentZoneId);
                if (currentTrack != null && currentTrack.getSongURI().equalsIgnoreCase(songUri)
                        && getCategory() == currentCategory
                        && !currentTrack.getGenreName().contentEquals(settings.getAllSongsLabel())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Stores this album's name, art and id as the context of the current playback.
     */
    private void updatePlaybackInfo(int position) {
        // Skipped for an out-of-range position. Otherwise album name, art path, the albums label
        // and album id go to MediaBrowser as preset playback context.
        ArrayList list = getMediaList();
        if (position >= 0 && position < list.size()) {
            SongInfo songInfo = (SongInfo) list.get(position);
            MediaBrowser mb = MediaBrowser.getInstance();
            mb.setPresetName(albumName);
            //If building a URI with a local path, we have to make sure it starts with file://
            String path = (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) ? "file://" + songInfo.getAlbumArtURI() : songInfo.getAlbumArtURI();
            mb.setPresetArtUrl(path);
            mb.setPresetArtist(MediaCategory.ALBUMS.getLabel());
            mb.setPresetAlbum(albumId);
        }
    }

    /**
     * Returns whether a controller exists; when it does, the song has already been started, so
     * callers skip queueing.
     */
    private boolean playIfPlayerActive(int position) {
        if (MediaBrowser.getInstance().getController() != null) {
            playSongAt(position);
            return true;
        }
        return false;
    }


    private void playAllAlbumSongs() {
        ArrayList list = getMediaList();
        // An empty album starts nothing. Otherwise the whole list loads from index 0 with the
        // album as context, differing from playSongAt only in the third argument, true here.
        if (list.size() > 0) {
            SongInfo firstSong = (SongInfo) list.get(0);
            String contextName = albumName;
            String contextArtUrl = firstSong.getAlbumArtURI();
            String contextArtist = MediaCategory.ALBUMS.getLabel();
            String contextAlbumId = albumId;
            MediaBrowser.getInstance().startLoadWithoutCallback(list, 0, true, getCategory(), false, getLocalBroadcastManager(), deviceManager.getActiveZone(), true, contextName, contextArtUrl, contextArtist, contextAlbumId);
        }
    }

    private void playSongAt(int position) {
        ArrayList list = getMediaList();
        // Position is a zero-based index into the song list. onListItemClick has already
        // subtracted the header row, and out-of-range values are ignored.
        if (position >= 0 && position < list.size()) {
            SongInfo firstSong = (SongInfo) list.get(position);
            String contextName = albumName;
            String contextArtUrl = firstSong.getAlbumArtURI();
            String contextArtist = MediaCategory.ALBUMS.getLabel();
            String contextAlbumId = albumId;
            MediaBrowser.getInstance().startLoadWithoutCallback(list, position, false, getCategory(), false, getLocalBroadcastManager(), deviceManager.getActiveZone(), true, contextName, contextArtUrl, contextArtist, contextAlbumId);
        }
    }

    private void broadcastShowNowPlaying() {
        Intent intent = new Intent();
        // Sent through the local broadcast manager, so only receivers registered with it in this
        // process see the request.
        intent.setAction("com.solrovia.garrabex.mediabrowser.now_playing_fragment");
        getLocalBroadcastManager().sendBroadcast(intent);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater menuInflater) {
        // The album options menu, which holds the add-album-to-playlist item, is inflated only
        // when isDisabledFeature returns true.
        if (ApplicationSingleton.getInstance().isDisabledFeature()) {
            menuInflater.inflate(ResourceIdsSetTwo.albumOptionsMenu, menu);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on return to the screen only when the cache is stale and an adapter already
        // exists; the first load is left to the base class.
        if (isDataStale() && hasAdapter()) {
            reloadListView();
        }
    }


    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // Missing arguments leave albumName, albumId and category null, and loadMediaItems then
        // asks for tracks of a null album id.
        final Bundle args = getArguments();
        if (args != null) {
            albumName = args.getString("com.solrovia.garrabex.mediabrowser.extra.name");
            albumId = args.getString("com.solrovia.garrabex.mediabrowser.extra.id");
            category = (MediaCategory)args.getSerializable("com.solrovia.garrabex.mediabrowser.extra.category");
        }

        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        // The attribute is resolved with resolveRefs true, so typedValue.resourceId holds the
        // final drawable id rather than a reference.
        theme.resolveAttribute(AttrIds2.defaultIcon, typedValue, true);
        accentAttrId = typedValue.resourceId;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A dialog still showing when the fragment is destroyed would leak its window, so it is
        // dismissed and the reference cleared.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // When the stored ManageStoragePermission flag is true, the permission helper stops
        // showing its rationale.
        if(ApplicationSingleton.getInstance().getBooleanPref("ManageStoragePermission", false)) {
            getPermissionHelper().setRationaleDisabled(true);
        }
    }

    /*************************PlaylistDialogs.AlbumPlaylistCallback**************************/
    private void showAddAlbumToPlaylistDialog() {
        //Keep track of the fact that we are adding an album here instead of a list position
        trackPosition = -5;
        // Uses the same dialog type as the single-song dialog; only the trackPosition value of -5
        // tells restoreResultSet to rebuild the album version.
        dialogType = PlaylistDialogs.DialogType.ADD_TO_PLAYLIST_DIALOG;
        ArrayList mediaList = getMediaList();
        dialog = PlaylistDialogs.createAddAlbumToPlaylistDialog(getThemedContext(), mediaList, this);
        dialog.show();
    }

    @Override
    public void onTracksNotAdded(Context context) {
        //Keep track of the fact that we are adding an album here instead of a list position
        trackPosition = -5;
        dialogType = PlaylistDialogs.DialogType.ALREADY_ADDED_TRACK_DIALOG;
        // Sets trackPosition to -5, so restoreResultSet later routes this dialog through the album
        // path.
        dialog = PlaylistDialogs.createAlreadyAddedTrackDialog(context);
        dialog.show();
    }

    @Override
    public void onCreateNewPlaylist(Context context, ArrayList mediaSongInfoList, String newPlaylistName) {
        // Stored before the dialog is built so that a rotation while it is open restores the typed
        // name.
        playlistName = newPlaylistName;
        //Keep track of the fact that we are adding an album here instead of a list position
        trackPosition = -5;
        dialogType = PlaylistDialogs.DialogType.CREATE_NEW_PLAYLIST_DIALOG;
        // The whole song list is passed on, so the new playlist is filled with every album track
        // and not only one.
        dialog = PlaylistDialogs.createCreateNewPlaylistDialogForList(context, mediaSongInfoList, this, newPlaylistName);
        dialog.show();
    }

    @Override
    public void onPlaylistCreationFailed(Context context, boolean invalidName, ArrayList mediaSongInfoList) {
        //Keep track of the fact that we are adding an album here instead of a list position
        trackPosition = -5;

        //If showing a dialog already, dismiss it before creating a new one loaded with the correct info.
        if (dialog != null) {
            // The earlier dialog is dismissed first so that only one dialog is ever on screen and
            // the dialog field always points at the visible one.
            dialog.dismiss();
            dialog = null;
        }
        dialogType = PlaylistDialogs.DialogType.INVALID_NAME_DIALOG;
        this.invalidName = invalidName;
        dialog = PlaylistDialogs.createConfirmDialogForList(context, invalidName, mediaSongInfoList, this);
        dialog.show();
    }

    /*************************PlaylistDialogs.PlaylistCallback**************************/
    @Override
    public void onCreateNewPlaylist(Context context, final SongInfo songInfo, String newPlaylistName) {
        // Single-song version: trackPosition keeps the row index set in onMenuItemSelected, which
        // restoreResultSet uses to find the song again.
        playlistName = newPlaylistName;
        dialogType = PlaylistDialogs.DialogType.CREATE_NEW_PLAYLIST_DIALOG;
        dialog = PlaylistDialogs.createCreateNewPlaylistDialog(context, songInfo, this, newPlaylistName);
        dialog.show();
    }

    @Override
    public void onPlaylistNameChanged(String newPlaylistName) {
        // Called as the user edits the name, so playlistName always holds the latest text for
        // saveResultSet.
        playlistName = newPlaylistName;
    }


    public void onPlaylistNameChanged2(String newPlaylistName) {
        playlistName = newPlaylistName;
    }

    @Override
    public void onPlaylistCreationFailed(Context context, boolean invalidName, SongInfo songInfo) {
        //If showing a dialog already, dismiss it before creating a new one loaded with the correct info.
        if (dialog != null) {
            // Same rule as the album version: the old dialog is closed before the confirm dialog
            // replaces it.
            dialog.dismiss();
            dialog = null;
        }
        dialogType = PlaylistDialogs.DialogType.INVALID_NAME_DIALOG;
        this.invalidName = invalidName;
        dialog = PlaylistDialogs.createConfirmDialog(context, invalidName, songInfo, this);
        dialog.show();
    }

    @Override
    public void onTrackAlreadyInPlaylist(Context context) {
        // Unlike onTracksNotAdded, trackPosition is left as it was here.
        dialogType = PlaylistDialogs.DialogType.ALREADY_ADDED_TRACK_DIALOG;
        dialog = PlaylistDialogs.createAlreadyAddedTrackDialog(context);
        dialog.show();
    }

    @Override
    protected boolean onItemSelectLongPress(ListItemConfig listItemEntry, int position) {
        // Looks up the song by raw position, then asks the player whether it could be played in
        // the active zone.
        String songUri = ((SongInfo) getMediaList().get(position)).getSongURI();
        PlaybackError errorIfPlaying = player.validatePlayback(songUri, ApplicationSingleton.getInstance().getActiveZone());
        // Returns true for any playback error other than NO_ERROR.
        return !(errorIfPlaying == PlaybackError.NO_ERROR);
    }

    /**
     *  Restore member variable states on device rotation, really only necessary for dialog states
     */
    @Override
    protected void restoreResultSet(final Bundle bundle, final String key) {
        // The base class restores the media list first; the dialog rebuilding below reads songs
        // from that list.
        super.restoreResultSet(bundle, key);
        // Missing keys give 0 for the position and false for dialogShowing, so a bundle saved with
        // no dialog reopens nothing.
        trackPosition = bundle.getInt(playlistTrackPositionKey);
        boolean dialogShowing = bundle.getBoolean(alertDialogShowingKey, false);
        dialogType = (PlaylistDialogs.DialogType) bundle.getSerializable(currentDialogKey);
        invalidName = bundle.getBoolean(invalidNameKey, false);
        playlistName = bundle.getString(currentPlaylistNameKey);
        ArrayList songList = getMediaList();
        // With the album sentinel -5 the size check passes for any list size, since every size is
        // at least 0; a row index must be smaller than the restored list's size.
        if (dialogShowing && songList.size() > trackPosition) {
            if (dialogType == PlaylistDialogs.DialogType.ADD_TO_PLAYLIST_DIALOG) {
                if (trackPosition == -5) {
                    showAddAlbumToPlaylistDialog();
                } else {
                    showAddToPlaylistDialog(getThemedContext(), (SongInfo) songList.get(trackPosition));
                }
            } else if (dialogType == PlaylistDialogs.DialogType.CREATE_NEW_PLAYLIST_DIALOG) {
                if (playlistName == null) {
                    // A null name is turned into an empty string before the new-playlist dialog is
                    // rebuilt.
                    playlistName = "";
                }
                if (trackPosition == -5) {
                    onCreateNewPlaylist(getThemedContext(), songList, playlistName);
                } else {
                    onCreateNewPlaylist(getThemedContext(), (SongInfo) songList.get(trackPosition), playlistName);
                }
            } else if (dialogType == PlaylistDialogs.DialogType.INVALID_NAME_DIALOG) {
                if (trackPosition == -5) {
                    onPlaylistCreationFailed(getThemedContext(), invalidName, songList);
                } else {
                    onPlaylistCreationFailed(getThemedContext(), invalidName, (SongInfo) songList.get(trackPosition));
                }
            } else if (dialogType == PlaylistDialogs.DialogType.ALREADY_ADDED_TRACK_DIALOG) {
                // Reopened through the album callback whatever the saved position was; that
                // callback sets trackPosition to -5.
                onTracksNotAdded(getThemedContext());
            }
        }
    }

    /**
     * Save member variable states on device rotation
     */
    @Override
    protected void saveResultSet(Bundle bundle, String key) {
        super.saveResultSet(bundle, key);
        // State is written only when a dialog was created; the showing flag records whether it is
        // still visible, so a dismissed dialog is not reopened.
        if (dialog != null) {
            bundle.putInt(playlistTrackPositionKey, trackPosition);
            bundle.putBoolean(alertDialogShowingKey, dialog.isShowing());
            bundle.putSerializable(currentDialogKey, dialogType);
            bundle.putBoolean(invalidNameKey, invalidName);
            bundle.putString(currentPlaylistNameKey, playlistName);
        }
    }
}
