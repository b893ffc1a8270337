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
import app.mediabrowser.AbsMediaLoaderFragment;
import app.ui.ListItemConfig;
import app.ui.ListItemType;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.LayoutIds;
import com.solrovia.garrabex.MenuIds;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.SongInfo;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlaybackError;

import java.util.ArrayList;
import java.util.List;

/**
 * This fragment displays a list of all the songs for an artist
 */
public class ArtistSongsFragment extends AbsMediaLoaderFragment implements PlaylistDialogs.AlbumPlaylistCallback, PlaylistDialogs.PlaylistCallback {

  /**
   * This id is also the key passed to recordTimestamp when stale data is reloaded.
   */
  private static final String CATEGORY_ID = "com.solrovia.garrabex.mediabrowser.SongsOfAnArtistFragment";

  private MediaCategory mCategory;

  private String mArtistName;

  private String mArtistId;

  // Position of the track a playlist dialog is for; -5 when the dialog is for the whole list
  private int mPlaylistTrackPosition;

  private AlertDialog mCurrentDialog;

  private PlaylistDialogs.DialogType mCurrentDialogType;

  private final String mPlaylistTrackPositionKey = "com.solrovia.garrabex.mediabrowser.playlist_track_position";

  private final String mAlertDialogShowingKey = "com.solrovia.garrabex.mediabrowser.alert_dialog_showing";

  private final String mCurrentDialogKey = "com.solrovia.garrabex.mediabrowser.current_dialog";

  private final String mInvalidNameBooleanKey = "com.solrovia.garrabex.mediabrowser.invalid_name_boolean";

  private final String mCurrentPlaylistNameKey = "com.solrovia.garrabex.mediabrowser.current_playlist_name";

  private boolean mInvalidNameFlag;

  private String mCurrentPlaylistName;


  /**
   * public constructor
   */
  public ArtistSongsFragment() {

  }

  /**
   * Bring up alert dialog for adding selected songs to a playlist
   */
  private void showAddToPlaylistDialogForSelection() {
    // -5 marks a whole-list operation. restoreResultSet uses it to pick the bulk dialog instead of
    // a single track.
    mPlaylistTrackPosition = -5;
    mCurrentDialogType = PlaylistDialogs.DialogType.ADD_TO_PLAYLIST_DIALOG;
    ArrayList<SongInfo> songInfoList = getMediaList();

    mCurrentDialog = PlaylistDialogs.createAddAlbumToPlaylistDialog(getActivity(), songInfoList, this);
    mCurrentDialog.show();
  }

  /**
   * Checks if the passed in song is currently playing on the current active zone
   *
   * @param songUri the uri of the song to be checked
   * @return true if the song is currently playing on the active zone, false otherwise
   */
  private boolean isNowPlayingSong(String songUri) {
    MediaCategory currentCategory = settings.getCurrentCategory();
    ZoneId activeZone = deviceManager.getActiveZone();
    // A song counts as now playing only if the active zone is playing or paused from local media,
    // the browsed category matches the provider's current one, and the genre matches too. The URI
    // comparison ignores case.
    if ((player.isPlaying(activeZone) || player.isPaused(activeZone)) && player.getMediaSource(activeZone) == MediaSource.LOCAL_MEDIA) {
      SongInfo song = player.getCurrentSong(activeZone);
      if (song != null && song.getSongURI().equalsIgnoreCase(songUri) && getCategory() == currentCategory && song.getGenreName().contentEquals(settings.getAllSongsLabel())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Updates NowPlaying info for this fragment.
   *
   * @param position - Position of item that was clicked
   */
  private void updateNowPlayingInfo(int position) {
    ArrayList<SongInfo> songInfoList = getMediaList();

    if (position < 0 || position >= songInfoList.size()) {
      return;
    }

    SongInfo songInfo = songInfoList.get(position);

    MediaBrowser helpers = MediaBrowser.getInstance();
    helpers.setPresetName(mArtistName);
    String albumArtUri;
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) { // P - 28
      albumArtUri = "file://" + songInfo.getAlbumArtURI();
    } else {
      albumArtUri = songInfo.getAlbumArtURI();
    }
    helpers.setPresetArtUrl(albumArtUri);
    // The preset records the artist category label as its artist and the artist id as its album,
    // matching the queue type and name used when playback starts.
    helpers.setPresetArtist(MediaCategory.ARTISTS.getLabel());
    helpers.setPresetAlbum(mArtistId);
  }

  /**
   * Plays the passed in item if a controller is available.
   *
   * @param position the position of the item
   * @return true if the item was played, false otherwise
   */
  private boolean tryPlayAtPosition(int position) {
    MediaBrowser browser = MediaBrowser.getInstance();
    if (browser.getController() != null) {
      playSongAtPosition(position);
      return true;
    }
    return false;
  }

  /**
   * Play all songs of the artist
   */
  private void playAllSongs() {
    ArrayList<SongInfo> songInfoList = getMediaList();
    // An empty list plays nothing. The album artist comes from the first song's album only.
    if (songInfoList.size() > 0) {
      SongInfo song = songInfoList.get(0);

      String playlistName = mArtistName;
      String albumArtisName = settings.getAlbumArtUri(song.getAlbumId());
      String queueType = MediaCategory.ARTISTS.getLabel();
      String queueName = mArtistId;
      // This differs from playSongAtPosition only in the start index 0 and the third argument
      // being true.
      MediaBrowser.getInstance().startLoadWithoutCallback(songInfoList, 0, true, getCategory(), false, getLocalBroadcastManager(), deviceManager.getActiveZone(), true, playlistName, albumArtisName, queueType, queueName);
    }
  }

  /**
   * Plays the item at the passed in position
   *
   * @param position the position of the item to be played
   */
  private void playSongAtPosition(int position) {
    ArrayList<SongInfo> songInfoList = getMediaList();

    // Out-of-range positions, including negative ones, are ignored without playing anything.
    if (position < 0 || position >= songInfoList.size()) {
      new StringBuilder().append(" Invalid item position ").append(position);
      return;
    }

    SongInfo song = songInfoList.get(position);

    String playlistName = mArtistName;
    String albumArtisName = settings.getAlbumArtUri(song.getAlbumId());
    String queueType = MediaCategory.ARTISTS.getLabel();
    String queueName = mArtistId;
    MediaBrowser.getInstance().startLoadWithoutCallback(songInfoList, position, false, getCategory(), false, getLocalBroadcastManager(), deviceManager.getActiveZone(), true, playlistName, albumArtisName, queueType, queueName);
  }

  /**
   * Opens the now playing screen
   */
  private void openNowPlaying() {
    Intent npIntent = new Intent();
    npIntent.setAction("com.solrovia.garrabex.mediabrowser.now_playing_fragment");
    getLocalBroadcastManager().sendBroadcast(npIntent);
  }

  /**
   * Invoked when a "create a new playlist" is selected. We bring up the new playlist dialog and make the appropriate add
   * Create New
   */

  @Override
  public void onCreateNewPlaylist(Context context, SongInfo song, String playlistTitle) {
    new StringBuilder().append("onCreateNewPlaylistClicked - currentPlaylistName: ").append(playlistTitle);
    mCurrentPlaylistName = playlistTitle;
    mCurrentDialogType = PlaylistDialogs.DialogType.CREATE_NEW_PLAYLIST_DIALOG;
    mCurrentDialog = PlaylistDialogs.createCreateNewPlaylistDialog(context, song, this, playlistTitle);
    mCurrentDialog.show();
  }

  @Override
  protected View getEmptyView2(LayoutInflater inflater) {
    View emptyView = inflater.inflate(LayoutIds.list_item_empty_media, null, false);
    TextView emptyText = (TextView) emptyView;
    emptyText.setText(StringResourceIds.empty_list_text);
    return emptyView;
  }

  @Override
  protected String getCategoryId() {
    return CATEGORY_ID;
  }

  @Override
  protected ArrayList<SongInfo> loadMediaItems() {
    // Without the manage permission nothing is loaded and null is returned. If the data is stale,
    // the load time is recorded under this category id before the songs are fetched.
    if (!getPermissionHelper().checkPermissions(StringResourceIds.manage_permission)) {
      return null;
    } else if (isDataStale()) {
      MediaBrowser.getInstance().recordTimestamp(getCategoryId());
    }

    return settings.getArtistTracks(mArtistId);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem) {
    if (menuItem.getItemId() == ViewIds.add_all_to_playlist) {
      showAddToPlaylistDialogForSelection();
      return true;
    }

    return super.onOptionsItemSelected(menuItem);
  }

  @Override
  protected List toItemList(Object group) {
    List itemList = new ArrayList();
    ArrayList<SongInfo> songInfoList = getMediaList();
    for (SongInfo song : songInfoList) {
      // Null songs get no row, so the list can hold fewer rows than getMediaList().
      if (song != null) {
        ListItemConfig item = new ListItemConfig(ListItemType.LIST_ITEM_TEXT_SUBTEXT_PLAYICON_CONTEXT_MENU);
        item.setTitle(song.getSongName());
        item.setKey(song.getAlbumName());
        // The song URI in the payload is what isNowPlayingSong compares against, from both
        // onListItemClick and canSelectItem.
        item.setPayload(song.getSongURI()); // use song uri as value
        item.setContextMenuResId(MediaBrowser.getInstance().getStorageMode());

        itemList.add(item);
      }
    }
    return itemList;
  }

  /**
   * Updates name of new playlist after a configuration change
   */

  public void onAlbumPlaylistNameChanged(String playlistTitle) {
    new StringBuilder().append("onCreateNewAlbumPlaylistTextChanged - ").append(playlistTitle);
    mCurrentPlaylistName = playlistTitle;
  }

  protected MediaCategory getCategory() {
    return mCategory;
  }

  /**
   * Reloads the list if its data is stale
   */
  @Override
  public void onResume() {
    new StringBuilder().append("onResume this [").append(this).append("]");
    super.onResume();

    if (isDataStale() && hasAdapter()) {
      reloadListView();
    }
  }

  /**
   * Brings up the dialog for adding a single song to a playlist.
   *
   * @param context of the caller
   * @param song    to be added
   */

  public void showAddToPlaylistDialogForTrack(Context context, SongInfo song) {
    // mPlaylistTrackPosition is not set here. Callers such as onMenuItemSelected store it before
    // this dialog is shown.
    mCurrentDialogType = PlaylistDialogs.DialogType.ADD_TO_PLAYLIST_DIALOG;
    mCurrentDialog = PlaylistDialogs.createAddToPlaylistDialog(context, song, this);
    mCurrentDialog.show();
  }

  /**
   * Handles an entry of the context menu for the item at the specified position
   */
  @Override
  protected boolean onMenuItemSelected(PopupMenu menu, MenuItem item, ListItemConfig selectedItem, int position) {
    new StringBuilder().append("position clicked: ").append(position);
    // The position is stored before any branch runs, so a playlist dialog re-created after a
    // configuration change targets this same track.
    mPlaylistTrackPosition = position;
    Context context = getActivity();
    ArrayList<SongInfo> songInfoList = getMediaList();

    int id = item.getItemId();
    if (id == ViewIds.playNext) {
      // play song next
      if (position >= 0 && position < songInfoList.size()) {
        // tryPlayAtPosition returns true whenever MediaBrowser has a controller, and then the song
        // plays at once. The queue add and preset update run only when there is no controller.
        if (!tryPlayAtPosition(position)) {
          SongInfo song = songInfoList.get(position);
          MediaBrowser mediaBrowser = MediaBrowser.getInstance();
          mediaBrowser.addToNextInQueue(context.getApplicationContext(), song, deviceManager.getActiveZone());
          updateNowPlayingInfo(position);
        }
      }
      return false;
    } else if (id == ViewIds.addToQueue) {
      // play song last
      if (position >= 0 && position < songInfoList.size()) {
        if (!tryPlayAtPosition(position)) {
          SongInfo song = songInfoList.get(position);
          MediaBrowser mediaBrowser = MediaBrowser.getInstance();
          mediaBrowser.addToLastInQueue(context.getApplicationContext(), song, deviceManager.getActiveZone());
          updateNowPlayingInfo(position);
        }
      }
      return false;
    } else if (id == ViewIds.addToPlaylist) {
      // add to playlist
      SongInfo song = songInfoList.get(position);
      new StringBuilder().append("createAddToPlaylistMenu - playlist_add clicked for ").append(song);
      showAddToPlaylistDialogForTrack(requireContext(), song);
      return true;
    }

    return false;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    ApplicationSingleton app = ApplicationSingleton.getInstance();
    // setHasOptionsMenu(true) is called only when the "ManageStoragePermission" preference is true. The default
    // is false.
    boolean needToCallRequestPermission = app.getBooleanPref("ManageStoragePermission", false);
    if (needToCallRequestPermission) {
      setHasOptionsMenu(true);
    }
  }

  /**
   * Checks whether the song at the given position reports a playback error for the active zone
   *
   * @param selectedItem the list item
   * @param position     the position of the song
   * @return true if checking the song gives an error
   */

  @Override
  protected boolean onItemSelectLongPress(ListItemConfig selectedItem, int position) {
    ArrayList<SongInfo> songInfoList = getMediaList();
    SongInfo trackToAdd = (songInfoList.get(position));
    String playbackUri = trackToAdd.getSongURI();
    PlaybackError error = player.validatePlayback(playbackUri, ApplicationSingleton.getInstance().getActiveZone());
    // Any result other than NO_ERROR counts as an error, and this method then returns true.
    return !(error == PlaybackError.NO_ERROR);
  }

  @Override
  protected boolean shouldUseActionBar() {
    return true;
  }

  @Override
  protected void onListItemClick(AdapterView parent, View v, int position, long id, ListItemConfig selectedItem) {

    // With the permission missing the click is ignored silently. A blocked playback guard shows a
    // toast instead.
    if (!getPermissionHelper().checkPermissions(StringResourceIds.manage_permission)) {
      return;
    }

    if (!controller.isReady()) {
      Toast.makeText(getActivity(), StringResourceIds.playback_unavailable, Toast.LENGTH_SHORT).show();
      return;
    }

    // Position 0 is the header view added in createContentView, so it stands for "play all" and
    // every song row is offset by one in the media list.
    if (position == 0) {
      // play all song
      playAllSongs();
    } else {
      // position 1 to n is song position 0 to (n - 1)
      int positon = position - 1;

      if (isNowPlayingSong((String) selectedItem.getPayload())) {
        // song is already playing
        openNowPlaying();
      } else {
        // song is not playing, start playing
        playSongAtPosition(positon);
      }
    }
  }

  /**
   * Shows the invalid name dialog for a single track, replacing any dialog that is showing.
   *
   * @param context     of the caller
   * @param duplicateId flag passed on to the invalid name dialog
   */

  @Override
  public void onPlaylistCreationFailed(Context context, boolean duplicateId, SongInfo song) {
    // The tracked dialog is dismissed first, so only one dialog is ever held in mCurrentDialog and
    // the old one is not left on screen.
    if (mCurrentDialog != null) {
      mCurrentDialog.dismiss();
      mCurrentDialog = null;
    }
    mCurrentDialogType = PlaylistDialogs.DialogType.INVALID_NAME_DIALOG;
    mInvalidNameFlag = duplicateId;
    mCurrentDialog = PlaylistDialogs.createConfirmDialog(context, duplicateId, song, this);
    mCurrentDialog.show();
  }

  @Override
  protected String getStartAction() {
    return "com.solrovia.garrabex.mediabrowser.songs_of_an_artist_load_fail";
  }

  /**
   * Invoked when a "create a new Album-long playlist" is selected. We bring up the new album playlist dialog create
   * Create New.
   *
   * @param context      of the caller
   * @param songInfoList that we intend to add to the new playlist
   * @param playlistName is the user specified playlist name, if this is because of a configuration change
   */

  @Override
  public void onCreateNewPlaylist(Context context, ArrayList<SongInfo> songInfoList, String playlistName) {
    new StringBuilder().append("onCreateNewPlaylistClicked (artist) - currentPlaylistName: ").append(playlistName);
    mCurrentPlaylistName = playlistName;
    // Creating a playlist from the whole list uses the -5 sentinel, so a restore calls
    // onAlbumPlaylistDismissed again rather than the single-track path.
    mPlaylistTrackPosition = -5;
    mCurrentDialogType = PlaylistDialogs.DialogType.CREATE_NEW_PLAYLIST_DIALOG;
    mCurrentDialog = PlaylistDialogs.createCreateNewPlaylistDialogForList(context, songInfoList, this, playlistName);
    mCurrentDialog.show();
  }

  /**
   * Invoked when this particular song is added to a playlist in the current active zone. We bring up a custom dialog to
   * indicate that.
   *
   * @param context of the caller
   */

  @Override
  public void onTracksNotAdded(Context context) {
    // The position is reset to the whole-list sentinel so the restore size check always passes.
    // The ALREADY_ADDED_TRACK_DIALOG case ignores the position anyway.
    mPlaylistTrackPosition = -5;
    mCurrentDialogType = PlaylistDialogs.DialogType.ALREADY_ADDED_TRACK_DIALOG;
    mCurrentDialog = PlaylistDialogs.createAlreadyAddedTrackDialog(context);
    mCurrentDialog.show();
  }

  @Override
  protected String getResultAction() {
    return "com.solrovia.garrabex.mediabrowser.songs_of_an_artist_load_success";
  }

  @Override
  protected String getDataKey() {
    return "MediaSongsOfAnArtistFragment";
  }

  @Override
  protected View createContentView(Context context, ViewGroup container, Bundle savedInstanceState) {
    View content = super.createContentView(context, container, savedInstanceState);
    View header = View.inflate(context, LayoutIds.list_category_item, null);

    ApplicationSingleton.padAll(header);
    // The header occupies list position 0, so the song rows start at 1.
    getListView().addHeaderView(header);
    return content;
  }

  @Override
  protected CharSequence getSubtitle() {
    return mArtistName;
  }

  @Override
  protected void restoreResultSet(Bundle savedInstanceState, String contentKey) {
    super.restoreResultSet(savedInstanceState, contentKey);

    // If a playlist dialog was showing when the state was saved, we want to re-invoke the dialog
    mPlaylistTrackPosition = savedInstanceState.getInt(mPlaylistTrackPositionKey);
    boolean wasAlertDialogShowing = savedInstanceState.getBoolean(mAlertDialogShowingKey, false);
    mCurrentDialogType = (PlaylistDialogs.DialogType) savedInstanceState.getSerializable(mCurrentDialogKey);
    mInvalidNameFlag = savedInstanceState.getBoolean(mInvalidNameBooleanKey, false);
    mCurrentPlaylistName = savedInstanceState.getString(mCurrentPlaylistNameKey);

    ArrayList<SongInfo> songInfoList = getMediaList();

    // For a single track this size check keeps the saved position a valid index if the list got
    // shorter. For the whole-list sentinel -5 the check always passes, so bulk dialogs are always
    // re-shown.
    if (wasAlertDialogShowing && songInfoList.size() > mPlaylistTrackPosition) {
      switch (mCurrentDialogType) {
        case ADD_TO_PLAYLIST_DIALOG:
          if (mPlaylistTrackPosition == -5) {
            // We were bulk adding to playlist at the time, so repeat that
            showAddToPlaylistDialogForSelection();
          } else {
            // We were adding single track to playlist at the time
            SongInfo song = songInfoList.get(mPlaylistTrackPosition);
            showAddToPlaylistDialogForTrack(getActivity(), song);
          }
          break;
        case CREATE_NEW_PLAYLIST_DIALOG:
          // A restored name may be missing from the bundle. The dialogs are given an empty name
          // instead of null.
          if (mCurrentPlaylistName == null) {
            mCurrentPlaylistName = "";
          }
          if (mPlaylistTrackPosition == -5) {
            // We were bulk adding to a newly created playlist, so repeat that
            onCreateNewPlaylist(getActivity(), songInfoList, mCurrentPlaylistName);
          } else {
            // We were creating a new playlist to add a single track, so repeat that
            SongInfo song = songInfoList.get(mPlaylistTrackPosition);
            onCreateNewPlaylist(getActivity(), song, mCurrentPlaylistName);
          }
          break;
        case INVALID_NAME_DIALOG:
          if (mPlaylistTrackPosition == -5) {
            // We were bulk adding to playlist at the time
            onPlaylistCreationFailed(getActivity(), mInvalidNameFlag, songInfoList);
          } else {
            // We were trying to create playlist for a single track at the time
            SongInfo song = songInfoList.get(mPlaylistTrackPosition);
            onPlaylistCreationFailed(getActivity(), mInvalidNameFlag, song);
          }
          break;
        case ALREADY_ADDED_TRACK_DIALOG:
          onTracksNotAdded(getActivity());
          break;
        default:
          break;
      }
    }
  }

  @Override
  public void onAttach(Context context) {
    new StringBuilder().append("onAttach this [").append(this).append("]");
    super.onAttach(context);

    // Without arguments the name, id and category stay null. Loading and subtitles then use those
    // nulls.
    Bundle args = getArguments();
    if (args != null) {
      mArtistName = args.getString("com.solrovia.garrabex.mediabrowser.extra.name");
      mArtistId = args.getString("com.solrovia.garrabex.mediabrowser.extra.id");
      mCategory = (MediaCategory) args.getSerializable("com.solrovia.garrabex.mediabrowser.extra.category");
    }

    new StringBuilder().append("mArtistName: ").append(mArtistName).append(", mArtistId: ").append(mArtistId)
        .append(", mCategory: ").append(mCategory);
  }

  @Override
  protected void saveResultSet(Bundle bundle, String contentKey) {
    super.saveResultSet(bundle, contentKey);

    // Dialog state is saved only while a dialog is tracked. Otherwise the restore reads the
    // "showing" flag as false and re-creates nothing.
    if (mCurrentDialog != null) {
      bundle.putInt(mPlaylistTrackPositionKey, mPlaylistTrackPosition);
      // Only a dialog that is still on screen is re-created on restore. One that was dismissed but
      // is still tracked is saved as not showing.
      bundle.putBoolean(mAlertDialogShowingKey, mCurrentDialog.isShowing());
      bundle.putSerializable(mCurrentDialogKey, mCurrentDialogType);
      bundle.putBoolean(mInvalidNameBooleanKey, mInvalidNameFlag);
      bundle.putString(mCurrentPlaylistNameKey, mCurrentPlaylistName);
    }
  }

  /**
   * Only the row of the song now playing can be selected.
   */
  @Override
  protected boolean canSelectItem(ListItemConfig selectedItem, int position) {
    return isNowPlayingSong((String) selectedItem.getPayload());
  }

  /**
   * Shows the invalid name dialog for the whole song list, replacing any dialog that is showing.
   *
   * @param context      of the caller
   * @param duplicateId  flag passed on to the invalid name dialog
   * @param songInfoList the songs to be added to the new playlist
   */
  @Override
  public void onPlaylistCreationFailed(Context context, boolean duplicateId, ArrayList<SongInfo> songInfoList) {
    mPlaylistTrackPosition = -5;
    // As in showInvalidNameDialogForTrack, any tracked dialog is dismissed before the invalid-name
    // dialog replaces it.
    if (mCurrentDialog != null) {
      mCurrentDialog.dismiss();
      mCurrentDialog = null;
    }
    mCurrentDialogType = PlaylistDialogs.DialogType.INVALID_NAME_DIALOG;
    mInvalidNameFlag = duplicateId;
    mCurrentDialog = PlaylistDialogs.createConfirmDialogForList(context, duplicateId, songInfoList, this);
    mCurrentDialog.show();
  }

  /**
   * Updates name of new playlist after a configuration change
   */

  @Override
  public void onPlaylistNameChanged(String playlistTitle) {
    new StringBuilder().append("onCreateNewPlaylistTextChanged - ").append(playlistTitle);
    mCurrentPlaylistName = playlistTitle;
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    new StringBuilder().append("onCreateOptionsMenu [").append(this).append("]");

    ApplicationSingleton app = ApplicationSingleton.getInstance();

    // The add-to-playlist menu is inflated only when isDisabledFeature() returns true.
    if (app.isDisabledFeature()) {
      inflater.inflate(MenuIds.add_to_playlist, menu);
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // The tracked dialog is dismissed and dropped after the superclass call, so it is not left
    // showing once this runs.
    if (mCurrentDialog != null) {
      mCurrentDialog.dismiss();
      mCurrentDialog = null;
    }
  }

  @Override
  public void onTrackAlreadyInPlaylist(Context context) {
    // Unlike onAddCompleted, this leaves mPlaylistTrackPosition unchanged, so a restore uses
    // whatever position was last stored.
    mCurrentDialogType = PlaylistDialogs.DialogType.ALREADY_ADDED_TRACK_DIALOG;
    mCurrentDialog = PlaylistDialogs.createAlreadyAddedTrackDialog(context);
    mCurrentDialog.show();
  }
}
