/*
 * Abstract Android fragment that shows a paged list of local-media tracks, plays or queues them on
 * the active zone, and runs the add-to-playlist dialog flow. Each loaded page of SongInfo is set
 * or appended to the media list by getResultCount, and toItemList turns it into list rows. While
 * more data remains, onComplete starts the next page with the default limit and registers this
 * fragment as the settings' paging listener. accumulateResult drops that listener once the final
 * page arrives. Row clicks, long presses and popup menu items map a row position back to the media
 * list and hand that track to MediaBrowser. The open playlist dialog's type, track position, typed
 * name and invalid-name flag live in fields, so saveResultSet and restoreResultSet can reopen the
 * same dialog after the fragment is recreated.
 */
package app.mediabrowser;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.SongInfo;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlaybackError;
import com.solrovia.garrabex.widget.AsyncTaskExecutorService;

import app.dialog2.MediaBrowser;
import app.dialog2.PlaylistDialogs;
import app.dialog2.PlaylistDialogs.DialogType;
import app.localmedia.MediaCategory;
import app.localmedia.Releasable;
import app.ui.ListItemConfig;
import app.ui.ListItemType;
import app.ui.RuntimePermissionsHelper;
import paging.PagingListener;

import java.util.ArrayList;
import java.util.List;

public abstract class MediaTrackListFragment extends AbsSectionedBrowserFragment
        implements PlaylistDialogs.PlaylistCallback, PagingListener, Releasable, AsyncTaskExecutorService.TaskListener {

    /**
     * Mirrors the last value given to setMenuVisibility. It gates refreshing in setMenuVisibility
     * and onResume, is returned by isVisibleToUser, and is copied into SavedState.
     */
    protected boolean menuVisible;
    /**
     * Row position of the last popup-menu action; a restored playlist dialog uses it to find its
     * track again.
     */
    private int trackPosition;
    /**
     * When true, the next time the fragment becomes visible or resumes it does a full reload
     * instead of a light refresh; it is cleared before that reload.
     */
    private boolean refreshPending;
    /**
     * Dismissed and cleared in onDestroy.
     */
    private PopupMenu popupMenu;

    /**
     * Currently shown playlist dialog and the state needed to restore it
     */
    private AlertDialog dialog;

    /**
     * Last playlist name typed in the create dialog, kept so it survives recreation.
     */
    private String playlistName;
    /**
     * Which playlist dialog is open; restoreResultSet switches on it to rebuild the same dialog.
     */
    private DialogType dialogType;
    /**
     * The isNew flag last given to onPlaylistCreationFailed, so the restored confirm dialog gets
     * the same value.
     */
    private boolean invalidName;

    /**
     * Bundle keys for the playlist dialog state
     */
    private final String playlistTrackPositionKey = "com.solrovia.garrabex.mediabrowser.playlist_track_position";
    private final String alertDialogShowingKey = "com.solrovia.garrabex.mediabrowser.alert_dialog_showing";
    private final String currentDialogKey = "com.solrovia.garrabex.mediabrowser.current_dialog";
    private final String invalidNameKey = "com.solrovia.garrabex.mediabrowser.invalid_name_boolean";
    private final String currentPlaylistNameKey = "com.solrovia.garrabex.mediabrowser.current_playlist_name";

    /**
     * Chosen by subclasses; it selects the row layout with art and decides whether the row
     * subtitle carries an album art URL.
     */
    protected abstract boolean hasAlbumArt();

    /**
     * True only when the active zone is playing or paused from LOCAL_MEDIA, the current song's URI
     * equals songUri ignoring case, and this fragment's adapter category is the settings' current
     * category. For example, a paused local song "a.mp3" matches the payload "A.MP3" only in the
     * category that started it.
     */
    private boolean isCurrentlyPlaying(String songUri) {
        MediaCategory mediaCategory = settings.getCurrentCategory();
        ZoneId zoneId = deviceManager.getActiveZone();
        if ((player.isPlaying(zoneId) || player.isPaused(zoneId)) && player.getMediaSource(zoneId) == MediaSource.LOCAL_MEDIA) {
            SongInfo songInfo = player.getCurrentSong(zoneId);
            return (songInfo != null && songInfo.getSongURI().equalsIgnoreCase(songUri) && getMediaAdapter() == mediaCategory);
        }
        return false;
    }

    @Override
    protected void restoreResultSet(Bundle savedInstanceState, String adapterKey) {
        super.restoreResultSet(savedInstanceState, adapterKey);
        // saveResultSet writes these keys only while a dialog exists, so when they are absent the
        // position reads as 0 and the flags as false.
        trackPosition = savedInstanceState.getInt(playlistTrackPositionKey);
        final boolean isAlertDialogShowing = savedInstanceState.getBoolean(alertDialogShowingKey, false);
        dialogType = (DialogType) savedInstanceState.getSerializable(currentDialogKey);
        invalidName = savedInstanceState.getBoolean(invalidNameKey, false);
        playlistName = savedInstanceState.getString(currentPlaylistNameKey);
        ArrayList<SongInfo> tracksList = getMediaList();
        // The size check means no dialog is rebuilt if the restored list is too short. For
        // example, a saved position of 7 with only 5 restored tracks reopens nothing. Each case
        // reopens its dialog through the same method the dialog flow uses, so dialogType and the
        // other fields are set again.
        if (isAlertDialogShowing && tracksList.size() > trackPosition) {
            switch (dialogType) {
                case ADD_TO_PLAYLIST_DIALOG:
                    SongInfo songInfo = tracksList.get(trackPosition);
                    showAddToPlaylistDialog(getActivity(), songInfo);
                    break;
                case CREATE_NEW_PLAYLIST_DIALOG:
                    // A missing name becomes an empty string, so the create dialog always gets
                    // text to prefill.
                    if (playlistName == null) {
                        playlistName = "";
                    }
                    SongInfo songInfoPlaylist = tracksList.get(trackPosition);
                    onCreateNewPlaylist(getActivity(), songInfoPlaylist, playlistName);
                    break;
                case INVALID_NAME_DIALOG:
                    SongInfo songInfoName = tracksList.get(trackPosition);
                    onPlaylistCreationFailed(getActivity(), invalidName, songInfoName);
                    break;
                case ALREADY_ADDED_TRACK_DIALOG:
                    onTrackAlreadyInPlaylist(getActivity());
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
    }

    @Override
    protected AsyncTaskExecutorService.TaskListener getTaskListener() {
        // This fragment receives the load task's callbacks itself.
        return this;
    }

    @Override
    protected Object getTaskParam() {
        // The settings object is handed to the load task as its parameter.
        return settings;
    }

    private void openNowPlayingFragment() {
        Intent intent = new Intent();
        // Asks for the now playing screen by sending a local broadcast with this action.
        intent.setAction("com.solrovia.garrabex.mediabrowser.now_playing_fragment");
        getLocalBroadcastManager().sendBroadcast(intent);
    }

    @Override
    protected String getTaskKey() {
        return null;
    }

    @Override
    protected int getResultCount(Intent intent) {
        // The first page sets the media list and later pages are appended to it. The return value
        // counts only this page: with 50 tracks already loaded and 50 more arriving, the list
        // grows to 100 and 50 is returned.
        @SuppressWarnings("unchecked")
        ArrayList<SongInfo> objects = (ArrayList<SongInfo>) intent.getSerializableExtra("ResultSet");

        if (hasMediaList()) {
            appendMediaList(objects);
        } else {
            setMediaList(objects);
        }

        ArrayList<SongInfo> tracksList = getMediaList();
        new StringBuilder().append("onLoadSuccess Size [").append(tracksList.size()).append("]");
        return objects.size();
    }

    @Override
    public void onTaskCanceled(String key) {
        // Dropping the paging listener stops settings from calling back into this fragment after
        // the load is cancelled.
        getDataKey();
        settings.setPagingListener(null);
    }

    @Override
    public boolean shouldRetry(String taskName, Intent errorIntent) {
        // A failed load is never retried; the paging listener is dropped, as on cancel.
        getDataKey();
        settings.setPagingListener(null);
        return false;
    }

    @Override
    public int accumulateResult(String adapterKey, Object data, Intent errorIntent, boolean isComplete) {
        getDataKey();
        new StringBuilder().append("onIncrementalLoadSuccess - ").append("noMoreData: ").append(isComplete);
        if (isComplete) {
            // this is the end of the list and now there is no need to keep the reference
            settings.setPagingListener(null);
        }

        if (data instanceof ArrayList) {
            ArrayList<SongInfo> objects = (ArrayList<SongInfo>) data;
            for (SongInfo songInfo : objects) {
                settings.addSong(songInfo, deviceManager.getActiveZone(), false);
            }

            if (isComplete && settings.hasCategory()) {
                settings.setPlaybackFlags(true, false);
            }
            return objects.size();
        }

        return 0;
    }

    @Override
    protected Object getTaskData() {
        // Snapshot of the permission helper, the stale flag, menu visibility and category id.
        return new SavedState(getPermissionHelper(), isDataStale(), menuVisible, getCategoryId());
    }

    protected boolean isVisibleToUser() {
        return menuVisible;
    }

    @Override
    protected List toItemList(Object dataObject) {
        List itemList = new ArrayList();
        if (dataObject != null) {

            ArrayList<SongInfo> songs = (ArrayList<SongInfo>) dataObject;

            for (SongInfo songInfo : songs) {

                if (songInfo != null) {
                    ListItemConfig listItemConfig;
                    if (hasAlbumArt()) {
                        listItemConfig = new ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_PLAYICON_CONTEXT_MENU);
                    } else {
                        listItemConfig = new ListItemConfig(ListItemType.LIST_ITEM_TEXT_SUBTEXT_PLAYICON_CONTEXT_MENU);
                    }

                    listItemConfig.setTitle(songInfo.getSongName());
                    listItemConfig.setKey(songInfo.getArtistName());
                    listItemConfig.setPayload(songInfo.getSongURI());


                    if (hasAlbumArt()) {
                        String url = songInfo.getAlbumArtURI();
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                            url = "file://" + url;
                        }
                        listItemConfig.setSubtitle(url);
                        new StringBuilder().append("Image Url : ").append(songInfo.getAlbumArtURI());
                    }

                    // Every row gets its context menu resource from MediaBrowser's current storage
                    // mode.
                    listItemConfig.setContextMenuResId(MediaBrowser.getInstance().getStorageMode());

                    itemList.add(listItemConfig);
                }
            }
        }

        return itemList;
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        new StringBuilder().append("setMenuVisibility this [").append(this).append("], ").append("visible: ").append(menuVisible);
        super.setMenuVisibility(menuVisible);

        this.menuVisible = menuVisible;

        // Work happens only once player and deviceManager are set, the fragment is visible and an
        // adapter exists. Stale data or a pending refresh triggers a full reload; otherwise only
        // refreshList(true) runs.
        if (player != null && deviceManager != null && menuVisible && hasAdapter()) {
            if (isDataStale() || refreshPending) {
                refreshPending = false;
                reloadListView();
            } else {
                refreshList(true);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Same refresh choice as setMenuVisibility, applied when the fragment resumes while
        // visible.
        if (menuVisible && hasAdapter()) {
            if (isDataStale() || refreshPending) {
                refreshPending = false;
                reloadListView();
            } else {
                refreshList(true);
            }
        }
    }

    @Override
    protected boolean onMenuItemSelected(PopupMenu menu, MenuItem menuItem, ListItemConfig listItemConfig, int position) {
        new StringBuilder().append("position clicked: ").append(position);

        //Save a reference to the clicked item position
        trackPosition = position;

        final Context context = getActivity();
        final ArrayList<SongInfo> songs = getMediaList();
        final int menuId = menuItem.getItemId();

        // When MediaBrowser has a controller, tryPlayQueued plays the track at once instead of
        // queueing it. Otherwise the track is inserted next in the queue and the now-playing
        // presets are filled. Positions outside the list do nothing. Both queue actions return
        // false.
        if (menuId == ViewIds.playNext) {
            if (position >= 0 && position < songs.size()) {
                if(!tryPlayQueued(position)) {
                    final SongInfo songInfo = songs.get(position);
                    MediaBrowser.getInstance().addToNextInQueue(context.getApplicationContext(), songInfo, deviceManager.getActiveZone());
                    updateTrackInfo(position);
                }
            }

        } else if (menuId == ViewIds.addToQueue) {
            if (position >= 0 && position < songs.size()) {
                if(!tryPlayQueued(position)) {
                    final SongInfo songInfo = songs.get(position);
                    MediaBrowser.getInstance().addToLastInQueue(context.getApplicationContext(), songInfo, deviceManager.getActiveZone());
                    updateTrackInfo(position);
                }
            }

        } else if (menuId == ViewIds.addToPlaylist) {
            // Opens the playlist chooser with the themed context and reports the item as handled.
            SongInfo songInfo = songs.get(position);
            new StringBuilder().append("createAddToPlaylistMenu - playlist_add clicked for ").append(songInfo);
            Context menuContext = getThemedContext();
            showAddToPlaylistDialog(menuContext, songInfo);
            return true;
        } else {
            return false;
        }

        return false;
    }

    /**
     * Fills MediaBrowser's now-playing presets for a queued track: the name slot gets the podcasts
     * or music label, the art URL slot gets the album art URI (with the file scheme prefix on API
     * 28 and below), the artist slot gets the category label, and the album slot gets "0".
     */
    private void updateTrackInfo(int position) {

        String offset="0", nowPlayingContextSource="",
                nowPlayingTitle="", nowPlayingSubtitle="";

        SongInfo songInfo = (SongInfo) getMediaList().get(position);

        MediaBrowser mediaBrowser = MediaBrowser.getInstance();

        nowPlayingTitle =  (getMediaAdapter() == MediaCategory.PODCASTS) ?
                getString(StringResourceIds.podcasts) : getString(StringResourceIds.music);
        nowPlayingSubtitle = (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) ? "file://" + songInfo.getAlbumArtURI() : songInfo.getAlbumArtURI();
        nowPlayingContextSource = getMediaAdapter().getLabel();

        mediaBrowser.setPresetName(nowPlayingTitle);
        mediaBrowser.setPresetArtUrl(nowPlayingSubtitle);
        mediaBrowser.setPresetArtist(nowPlayingContextSource);
        mediaBrowser.setPresetAlbum(offset);
    }

    /**
     * Returns true only when a controller exists and playback was passed to playTrackAt; callers
     * then skip queueing.
     */
    private boolean tryPlayQueued(int position) {
        if(MediaBrowser.getInstance().getController()!=null) {
            playTrackAt(position);
            return true;
        }

        return false;
    }

    @Override
    protected boolean onItemSelectLongPress(ListItemConfig listItemConfig, int position) {
        // Returns true when validatePlayback reports any error other than NO_ERROR for the zone
        // selected in ApplicationSingleton.
        String songUri = ((SongInfo) (getMediaList().get(position))).getSongURI();
        PlaybackError playbackError = player.validatePlayback(songUri, ApplicationSingleton.getInstance().getSelectedZone());
        return !(playbackError == PlaybackError.NO_ERROR);
    }

    @Override
    protected boolean canSelectItem(ListItemConfig listItemConfig, int position) {
        // A row is selectable only while its payload URI is the track currently playing in this
        // category.
        return isCurrentlyPlaying((String) listItemConfig.getPayload());
    }

    @Override
    protected void onListItemClick(AdapterView l, View v, int position, long id, ListItemConfig listItemConfig) {
        // Nothing happens until permissions are granted; after that, a controller that is not
        // ready only shows a short toast.
        if (!getPermissionHelper().checkPermissions(StringResourceIds.permission_rationale)) {
            return;
        }

        if (!controller.isReady()) {
            Toast.makeText(getActivity(), StringResourceIds.device_not_ready, Toast.LENGTH_SHORT).show();
            return;
        }

        // With a header row, row 0 plays all tracks and every other position shifts down by one.
        // For example, row 3 maps to media list index 2.
        if (hasHeaderRow()){
            // Play all if clicked on the first list item
            if (position == 0) {
                playAllTracks();
                return;
            }
            position--;
        }

        // Clicking the track that is already playing opens the now playing screen instead of
        // restarting it.
        if (isCurrentlyPlaying((String) listItemConfig.getPayload())) {
            // If track is currently playing, simply open the now playing fragment
            openNowPlayingFragment();
        } else {
            playTrackAt(position);
        }
    }

    @Override
    protected boolean isFastScrollEnabled() {
        return true;
    }

    @Override
    public void onPlaylistCreationFailed(Context context, boolean isNew, SongInfo songInfo) {
        // Any open dialog is dismissed before the confirm dialog replaces it.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        dialogType = DialogType.INVALID_NAME_DIALOG;
        invalidName = isNew;
        dialog = PlaylistDialogs.createConfirmDialog(context, isNew, songInfo, this);
        dialog.show();
    }

    @Override
    public void onCreateNewPlaylist(Context context, SongInfo songInfo, String currentPlaylistName) {
        new StringBuilder().append("onCreateNewPlaylistClicked - currentPlaylistName: ").append(currentPlaylistName);
        // The name is stored before the dialog is built, so saving state right away keeps it.
        playlistName = currentPlaylistName;
        dialogType = DialogType.CREATE_NEW_PLAYLIST_DIALOG;
        dialog = PlaylistDialogs.createCreateNewPlaylistDialog(context, songInfo, this, currentPlaylistName);
        dialog.show();
    }

    public void showAddToPlaylistDialog(Context context, SongInfo songInfo) {
        dialogType = DialogType.ADD_TO_PLAYLIST_DIALOG;
        dialog = PlaylistDialogs.createAddToPlaylistDialog(context, songInfo, this);
        dialog.show();
    }

    @Override
    public void onTrackAlreadyInPlaylist(Context context) {
        dialogType = DialogType.ALREADY_ADDED_TRACK_DIALOG;
        dialog = PlaylistDialogs.createAlreadyAddedTrackDialog(context);
        dialog.show();
    }

    @Override
    public void onPlaylistNameChanged(String currentPlaylistName){
        new StringBuilder().append("onCreateNewPlaylistTextChanged - ").append(currentPlaylistName);
        // Tracks the text as it is typed, so a recreated create dialog is prefilled with it.
        playlistName = currentPlaylistName;
    }

    @Override
    protected void saveResultSet(Bundle bundle, String dataKey) {
        super.saveResultSet(bundle, dataKey);
        // Dialog state is saved only while a dialog object exists; the saved isShowing value
        // decides whether restoreResultSet reopens it.
        if (dialog != null) {
            bundle.putInt(playlistTrackPositionKey, trackPosition);
            bundle.putBoolean(alertDialogShowingKey, dialog.isShowing());
            bundle.putSerializable(currentDialogKey, dialogType);
            bundle.putBoolean(invalidNameKey, invalidName);
            bundle.putString(currentPlaylistNameKey, playlistName);
        }
    }

    /**
     * An out-of-range position returns without playing. The whole list is passed with the start
     * index, and the album art URI is passed unprefixed.
     */
    private void playTrackAt(int position) {
        ArrayList<SongInfo> items = getMediaList();

        if (position < 0 || position >= items.size()) {
            new StringBuilder().append(" Invalid item position ").append(position);
            return;
        }

        SongInfo songInfo = items.get(position);

        String nowPlayingTitle = "", nowPlayingSubtitle = "",
                nowPlayingContextSource = "";

        nowPlayingTitle =  (getMediaAdapter() == MediaCategory.PODCASTS) ?
                getString(StringResourceIds.podcasts) : getString(StringResourceIds.music);
        nowPlayingSubtitle = songInfo.getAlbumArtURI();
        nowPlayingContextSource = getMediaAdapter().getLabel();

        MediaBrowser.getInstance().startLoad(items, position, false, this.getMediaAdapter(), false,
                this.getLocalBroadcastManager(), deviceManager.getActiveZone(), this, true,
                nowPlayingTitle, nowPlayingSubtitle, nowPlayingContextSource, "0");
    }

    /**
     * A null or empty list does nothing. Playback starts at index 0, and the third argument is
     * true, unlike in playTrackAt.
     */
    private void playAllTracks() {
        ArrayList<SongInfo> items = getMediaList();
        if (items != null && !items.isEmpty()) {
            SongInfo songInfo = items.get(0);

            String nowPlayingTitle = "", nowPlayingSubtitle = "",
                    nowPlayingContextSource = "";

            nowPlayingTitle =  (getMediaAdapter() == MediaCategory.PODCASTS) ?
                    getString(StringResourceIds.podcasts) : getString(StringResourceIds.music);
            nowPlayingSubtitle = songInfo.getAlbumArtURI();
            nowPlayingContextSource = getMediaAdapter().getLabel();

            MediaBrowser.getInstance().startLoad(items, 0, true, this.getMediaAdapter(), false,
                    this.getLocalBroadcastManager(), deviceManager.getActiveZone(), this,
                    true, nowPlayingTitle, nowPlayingSubtitle, nowPlayingContextSource, "0");
        }
    }

    /**
     * Subclasses return true to add the play-all header; this also shifts click positions in
     * onListItemClick.
     */
    protected boolean hasHeaderRow(){
        return false;
    }

    @Override
    protected int getDefaultLimit() {
        // Page size for each load task.
        return 50;
    }

    @Override
    public void onComplete() {
        if (!noMoreData) {
            int offset = getOffset();
            int limit = getDefaultLimit();
            startTask(offset, limit);
            settings.setPagingListener(this);
        }
    }

    @Override
    public void release() {
        // Releasing stops any running load task.
        cancelTask();
    }

    @Override
    public void onDestroy() {
        // The popup menu and dialog are dismissed and their references cleared, so neither is
        // shown after the fragment is destroyed.
        super.onDestroy();
        if (popupMenu != null) {
            popupMenu.dismiss();
            popupMenu = null;
        }

        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    protected View createContentView(Context context, ViewGroup viewGroup, Bundle savedInstanceState) {
        View view = super.createContentView(context, viewGroup, savedInstanceState);

        // Header row whose click plays all tracks
        if (hasHeaderRow()){
            // The header is inflated, padded and added to the list view before the view is
            // returned.
            View header = View.inflate(context, ResourceIdsSetOne.play_all_header, null);
            ApplicationSingleton.padAll(header);
            getListView().addHeaderView(header);
        }

        return view;
    }

    /**
     * State object created for this fragment's list.
     */
    public class SavedState {

        /**
         * browseMode holds the permission helper, loading holds the stale flag, visible holds
         * menuVisible, and filterText holds the category id.
         */
        public final RuntimePermissionsHelper browseMode;
        public final boolean loading;
        public final boolean visible;
        public final String filterText;

        /**
         * Initializes all of the final values in this object.
         *
         * @param browseMode   runtime permission helper object
         * @param loading      true if the data is stale.
         * @param visible      true if the fragment's menu was visible.
         * @param categoryId category of the current scrolling list
         */
        SavedState(RuntimePermissionsHelper browseMode, boolean loading, boolean visible, String categoryId) {
            this.browseMode = browseMode;
            this.loading = loading;
            this.visible = visible;
            this.filterText = categoryId;
        }
    }
}
