/*
 * Searches local audio tracks for a query and shows the matches as a playable list with a per-row
 * menu. onCreate gathers the player and repository singletons, builds a permission helper and
 * reads the query from the arguments. Each load runs a SearchTask, which checks permission,
 * searches the repository and broadcasts either a success intent carrying the tracks or a failure
 * intent. getResultCount copies those tracks into the view model's songs, and toItemList turns
 * them into rows. Taps play a track or open now-playing, and the menu queues tracks or opens
 * playlist dialogs whose state survives recreation through saveResultSet and restoreResultSet.
 */
package app.search2;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentActivity;

import app.dialog2.MediaBrowser;
import app.dialog2.PlaylistDialogs;
import app.listing.ListingData;
import app.localmedia.LocalMediaRepository;
import app.localmedia.MediaCategory;
import app.ui.ActionCallbacks;
import app.ui.ListItemConfig;
import app.ui.ListItemType;
import app.ui.MediaListFragment;
import app.ui.RuntimePermissionsHelper;
import app.ui.StringSelectListener;
import app.ui.MediumPriorityAsyncTask;
import util.StringUtils;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.ResourceIdsSetTwo;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.mediabrowser.ui.MediaBrowserActivity;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.SongInfo;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlaybackError;
import com.solrovia.garrabex.sdk.player.PlayerFacade;
import com.solrovia.garrabex.widget.PriorityAsyncTask;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the playlist dialog callback, so every playlist dialog it opens reports back through the
 * methods below, each of which replaces the tracked dialog.
 */
public class SearchResultFragment extends MediaListFragment implements StringSelectListener, PlaylistDialogs.PlaylistCallback {

    /**
     * Trimmed query text, set from the arguments, from saved state or by onQuerySubmit. SearchTask
     * reads it, and it also becomes the preset name and album for queued or played tracks.
     */
    private String searchQuery;
    private LocalMediaRepository searchManager;
    private final String logTag = "SearchResultFragment";
    private GarraBexController controller;
    private RuntimePermissionsHelper permissionHelper;
    private ApplicationSingleton playerManager;
    private PlayerFacade mediaPlayer;
    /**
     * Row index of the last popup menu action. restoreResultSet uses it to find the song a
     * reopened dialog belongs to.
     */
    private int trackPosition;
    /**
     * The playlist dialog most recently shown; each show method overwrites it, and onDestroy
     * dismisses it.
     */
    private AlertDialog dialog;
    /**
     * Which playlist dialog is current; it is saved with the dialog and picks the branch used to
     * reopen it.
     */
    private PlaylistDialogs.DialogType dialogType;
    private String playlistName;
    /**
     * Flag handed to createConfirmDialog, kept so the same confirm dialog can be rebuilt after
     * recreation.
     */
    private boolean invalidName;
    /**
     * Bundle keys for the dialog state; they are only written when a dialog object exists.
     */
    private final String playlistTrackPositionKey = "com.solrovia.garrabex.mediabrowser.playlist_track_position";
    private final String alertDialogShowingKey = "com.solrovia.garrabex.mediabrowser.alert_dialog_showing";
    private final String currentDialogKey = "com.solrovia.garrabex.mediabrowser.current_dialog";
    private final String invalidNameKey = "com.solrovia.garrabex.mediabrowser.invalid_name_boolean";
    private final String currentPlaylistNameKey = "com.solrovia.garrabex.mediabrowser.current_playlist_name";

    @Override
    protected View getEmptyView2(LayoutInflater inflater) {
        // The inflated root is cast straight to TextView, so the empty_text layout must be a bare
        // TextView.
        View vwTemp = inflater.inflate(ResourceIdsSetOne.empty_text, null, false);
        TextView tv = (TextView) vwTemp;
        tv.setText(StringResourceIds.no_search_results);
        return vwTemp;
    }

    /**
     * Fills the MediaBrowser singleton's preset metadata for a track that was queued rather than
     * played. The name and album become the query, and the artist becomes the search category
     * label.
     */
    private void prepareMediaInfo(int position) {
        SongInfo song = ((ListingData) viewModel).songs.get(position);
        MediaBrowser browser = MediaBrowser.getInstance();
        browser.setPresetName(searchQuery);
        String presetArtUrl;
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            presetArtUrl = "file://" + searchManager.getAlbumArtUri(song.getAlbumId());
        } else {
            presetArtUrl = searchManager.getAlbumArtUri(song.getAlbumId());
        }
        browser.setPresetArtUrl(presetArtUrl);
        browser.setPresetArtist(getSearchSource().getLabel());
        browser.setPresetAlbum(searchQuery);
    }

    /**
     * Plays from the given row when MediaBrowser has a controller and reports true. Otherwise it
     * reports false so the menu handlers fall back to queueing the track.
     */
    private boolean tryPlayTrack(int position) {
        if (MediaBrowser.getInstance().getController() != null) {
            playTrack(position);
            return true;
        }
        return false;
    }

    /**
     * Hands the whole result list plus the chosen index to MediaBrowser, so playback continues
     * through the later results in the active zone. An index outside the list starts nothing.
     */
    private void playTrack(int position) {
        final ArrayList<SongInfo> songs = ((ListingData) viewModel).songs;
        if (position >= 0 && position < songs.size()) {
            final SongInfo selectedSong = songs.get(position);

            final int trackNumber = position;
            final String name = searchQuery;
            // Unlike prepareMediaInfo, the art value is passed here without a file scheme on any
            // version.
            final String artUrl = searchManager.getAlbumArtUri(selectedSong.getAlbumId());
            final String label = getSearchSource().getLabel();
            MediaBrowser.getInstance().startLoadWithoutCallback(songs, trackNumber, false, getSearchSource(), false, getLocalBroadcastManager(), playerManager.getActiveZone(), true, name, artUrl, label, searchQuery);
        } else {
            new StringBuilder(" Invalid item position ").append(position);
            return;
        }
    }

    private void showNowPlaying() {
        // The now-playing screen is requested over the local broadcast manager rather than by a
        // direct call.
        Intent showPlayerIntent = new Intent();
        showPlayerIntent.setAction("com.solrovia.garrabex.mediabrowser.now_playing_fragment");
        getLocalBroadcastManager().sendBroadcast(showPlayerIntent);
    }

    @Override
    protected List toItemList(Object data) {
        ArrayList<ListItemConfig> items = new ArrayList<>();
        if (((ListingData) viewModel).songs != null) {
            for (SongInfo song : ((ListingData) viewModel).songs) {
                if (song != null) {
                    ListItemConfig item = new ListItemConfig(ListItemType.LIST_ITEM_TEXT_SUBTEXT_PLAYICON_CONTEXT_MENU);
                    item.setTitle(song.getSongName());
                    // Subtitle is "artist / album", or whichever of the two is present
                    String subtitle = song.getArtistName();
                    String albumName = song.getAlbumName();
                    // For example, artist "A" and album "B" give "A / B", artist "A" with an empty
                    // album gives "A", and an empty artist gives the album as is, even if it is
                    // null.
                    if (subtitle != null && !subtitle.contentEquals("")) {
                        if (albumName != null && !albumName.contentEquals("")) {
                            subtitle = subtitle + " / " + albumName;
                        }
                    } else {
                        subtitle = albumName;
                    }
                    item.setSubtitle(subtitle);
                    // The song URI is stored as the payload, and isSongPlaying later compares it
                    // with the playing track.
                    item.setPayload(song.getSongURI());
                    if (ApplicationSingleton.getInstance().useAlternateIcons()) {
                        item.setContextMenuResId(ResourceIdsSetTwo.ic_context_menu_alternate);
                    } else {
                        item.setContextMenuResId(ResourceIdsSetTwo.ic_context_menu);
                    }
                    items.add(item);
                }
            }
        }
        return items;
    }

    @Override
    protected int getDefaultLimit() {
        return 0;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passing the result on lets the helper decide whether to fire its bind or unbind
        // callback.
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.media_search_theme;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing on resume updates which row shows as playing. It only runs once an adapter
        // exists.
        if (hasAdapter()) {
            refreshList(true);
        }
    }

    @Override
    protected boolean onMenuItemSelected(PopupMenu menu, MenuItem item, ListItemConfig selectedConfig, int itemPosition) {
        new StringBuilder("position clicked: ").append(itemPosition);
        trackPosition = itemPosition;
        SongInfo song;
        Context activity = getActivity();
        int i = item.getItemId();
        if (i == ViewIds.play_next) { // Add to front of queue

            // Out-of-range positions fall through to return false without playing or queueing.
            if (itemPosition >= 0 && itemPosition < ((ListingData) viewModel).songs.size()) {
                if (!tryPlayTrack(itemPosition)) {
                    song = ((ListingData) viewModel).songs.get(itemPosition);
                    // The application context is used so the queue call does not hold the
                    // activity.
                    MediaBrowser.getInstance().addToNextInQueue(activity.getApplicationContext(), song, playerManager.getActiveZone());
                    prepareMediaInfo(itemPosition);
                    return false;
                }
            }
            return false;
        } else if (i == ViewIds.add_to_queue) { // Add to back of queue

            if (itemPosition >= 0 && itemPosition < ((ListingData) viewModel).songs.size()) {
                if (!tryPlayTrack(itemPosition)) {
                    song = ((ListingData) viewModel).songs.get(itemPosition);
                    MediaBrowser.getInstance().addToLastInQueue(activity.getApplicationContext(), song, playerManager.getActiveZone());
                    prepareMediaInfo(itemPosition);
                    return false;
                }
            }
            return false;
        } else if (i == ViewIds.add_to_playlist) { // Add to playlist

            // Unlike the queue branches, this one reads the song without a range check.
            song = ((ListingData) viewModel).songs.get(itemPosition);
            new StringBuilder().append("createAddToPlaylistMenu - playlist_add clicked for ").append(song);
            showAddToPlaylistDialog(requireContext(), song);
            return true;
        }
        return false;
    }

    @Override
    protected int getSecondaryLayoutId() {
        return StringResourceIds.search_results_title;
    }

    @Override
    public void onStringSelected(String selected) {
    }

    @Override
    protected boolean onItemSelectLongPress(ListItemConfig item, int itemPosition) {
        String mSelectedUrl = (((ListingData) viewModel).songs.get(itemPosition).getSongURI());
        PlaybackError err = mediaPlayer.playUrl(mSelectedUrl, ApplicationSingleton.getInstance().getActiveZone());
        if (err == PlaybackError.NO_ERROR) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    protected void onListItemClick(AdapterView parent, View view, int position, long id, ListItemConfig clickedItem) {
        // Permission is checked first; when it is missing, the tap is dropped and the helper's own
        // flow takes over.
        boolean while_permission = getPermissionHelper().checkPermissions(StringResourceIds.storage_permission_rationale);
        if (!while_permission) {
            return;
        }
        if (!controller.isReady()) {
            Toast.makeText(getActivity(), StringResourceIds.playback_unavailable, Toast.LENGTH_SHORT).show();
            return;
        }
        // Tapping the track that is already playing opens now-playing instead of restarting it.
        boolean isPlaying = isSongPlaying((String) (clickedItem.getPayload()));
        if (isPlaying) {
            showNowPlaying();
        } else {
            playTrack(position);
        }
    }

    @Override
    protected boolean canSelectItem(ListItemConfig item, int position) {
        // A row counts as selected only while its track is the one playing from this search.
        return isSongPlaying((String) (item.getPayload()));
    }

    @Override
    protected String getStartAction() {
        // SearchTask broadcasts this action when the search cannot run, and handleTaskStarted
        // answers it with a search-failed toast.
        return "com.solrovia.garrabex.mediabrowser.search_result_failure";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.mediabrowser.search_result_success";
    }

    @Override
    protected PriorityAsyncTask createBackgroundTask(int startFrom, int level) {
        return new SearchTask();
    }

    @Override
    protected Object getSavedResultSet() {
        return ((ListingData) viewModel).songs;
    }

    /**
     * A zero-length query is ignored, and so is a submit while the fragment is detached. The songs
     * are cleared before reloading so the old results are not reused, and the method always
     * returns true.
     */
    protected boolean onQuerySubmit(String query) {
        if (query.length() > 0) {
            if (isAdded()) {
                startPostponedEnterTransition();
                // A query of only spaces passes the length check but trims to "". SearchTask then
                // skips the search, broadcasts a null ResultSet, and getResultCount reports 0.
                searchQuery = query.trim();
                ((ListingData) viewModel).songs = null;
                reloadListView();
            }
        }

        return true;
    }

    @Override
    protected Class getViewModelClass() {
        return ListingData.class;
    }

    @Override
    protected String getDataKey() {
        return "MediaSearchResultFragment";
    }

    @Override
    protected void handleTaskStarted(Intent intent) {
        Toast.makeText(getActivity().getApplicationContext(), StringResourceIds.search_failed, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected int getResultCount(Intent resultIntent) {
        ArrayList<SongInfo> trackResults = new ArrayList<>();
        Serializable foundTracks = resultIntent.getSerializableExtra("ResultSet");
        if (foundTracks instanceof ArrayList) {
            for (int x = 0; x < ((ArrayList) foundTracks).size(); x++) {
                Object item = ((ArrayList) foundTracks).get(x);
                if (item instanceof SongInfo) {
                    SongInfo foundTrack = (SongInfo) item;
                    trackResults.add(foundTrack);
                }
            }
        }
        ((ListingData) viewModel).songs = trackResults;
        new StringBuilder().append("onLoadSuccess Size [").append(((ListingData) viewModel).songs.size()).append("]");
        return trackResults.size();
    }

    @Override
    protected void restoreResultSet(Bundle savedInstanceState, String key) {
        searchQuery = savedInstanceState.getString("SearchQuery");
        trackPosition = savedInstanceState.getInt(playlistTrackPositionKey);
        boolean alertDialogShowing = savedInstanceState.getBoolean(alertDialogShowingKey, false);
        dialogType = (PlaylistDialogs.DialogType) savedInstanceState.getSerializable(currentDialogKey);
        invalidName = savedInstanceState.getBoolean(invalidNameKey, false);
        playlistName = savedInstanceState.getString(currentPlaylistNameKey);
        if (alertDialogShowing && ((ListingData) viewModel).songs.size() > trackPosition) {
            switch (dialogType) {
                case ADD_TO_PLAYLIST_DIALOG:
                    SongInfo songInfo = ((ListingData) viewModel).songs.get(trackPosition);
                    showAddToPlaylistDialog(getActivity(), songInfo);
                    break;
                case CREATE_NEW_PLAYLIST_DIALOG:
                    // The create dialog is given "" rather than null when no name had been typed.
                    if (playlistName == null) {
                        playlistName = "";
                    }
                    songInfo = ((ListingData) viewModel).songs.get(trackPosition);
                    onCreateNewPlaylist(getActivity(), songInfo, playlistName);
                    break;
                case INVALID_NAME_DIALOG:
                    songInfo = ((ListingData) viewModel).songs.get(trackPosition);
                    onPlaylistCreationFailed(getActivity(), invalidName, songInfo);
                    break;
                case ALREADY_ADDED_TRACK_DIALOG:
                    onTrackAlreadyInPlaylist(getActivity());
                    break;
            }
        }
    }

    @Override
    public void onAttach(Context activity) {
        new StringBuilder("onAttach this [").append(this).append("]");
        super.onAttach(activity);
    }

    @Override
    protected void saveResultSet(Bundle outState, String key) {
        outState.putString("SearchQuery", searchQuery);
        if (getPermissionHelper() != null) {
            getPermissionHelper().saveState(outState);
        }
        if (dialog != null) {
            outState.putInt(playlistTrackPositionKey, trackPosition);
            outState.putBoolean(alertDialogShowingKey, dialog.isShowing());
            outState.putSerializable(currentDialogKey, dialogType);
            outState.putBoolean(invalidNameKey, invalidName);
            outState.putString(currentPlaylistNameKey, playlistName);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        playerManager = ApplicationSingleton.getInstance();
        controller = GarraBexController.getInstance();
        mediaPlayer = PlayerFacade.getInstance();
        searchManager = LocalMediaRepository.getInstance();
        if (permissionHelper != null && savedInstanceState != null) {
            permissionHelper.restoreState(savedInstanceState);
        }
        // The bind and unbind callbacks behave alike: they show a permission-denied toast,
        // navigate back inside MediaBrowserActivity and finish the activity. onDataChanged reloads
        // the list only once an adapter exists.
        ActionCallbacks callbacks = new ActionCallbacks() {
            @Override
            public void onBindActions() {
                getDataKey();
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    Toast.makeText(activity.getApplicationContext(), StringResourceIds.permission_denied, Toast.LENGTH_SHORT).show();
                    if (activity instanceof MediaBrowserActivity) {
                        ((MediaBrowserActivity) activity).onBackNavigation();
                    }
                    // The finishing check avoids finishing an activity that back navigation may
                    // already be closing.
                    if (!activity.isFinishing()) {
                        activity.finish();
                    }
                }
            }

            @Override
            public void onUnbindActions() {
                getDataKey();
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    Toast.makeText(activity.getApplicationContext(), StringResourceIds.permission_denied, Toast.LENGTH_SHORT).show();
                    if (activity instanceof MediaBrowserActivity) {
                        ((MediaBrowserActivity) activity).onBackNavigation();
                    }
                    if (!activity.isFinishing()) {
                        activity.finish();
                    }
                }
            }

            @Override
            public void onDataChanged() {
                getDataKey();
                if (hasAdapter()) {
                    getDataKey();
                    reloadListView();
                }
            }
        };
        // Up to Android 12L the helper asks for WRITE_EXTERNAL_STORAGE; newer versions ask for
        // READ_MEDIA_AUDIO.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
            permissionHelper = new RuntimePermissionsHelper(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, callbacks, true, "com.solrovia.garrabex.mediabrowser.SearchResultFragment");
        } else {
            permissionHelper = new RuntimePermissionsHelper(this, Manifest.permission.READ_MEDIA_AUDIO, callbacks, true, "com.solrovia.garrabex.mediabrowser.SearchResultFragment");
        }
        Bundle args = this.getArguments();
        if (args != null) {
            searchQuery = args.getString("com.solrovia.garrabex.mediabrowser_extra_search_query");
        }
    }

    protected RuntimePermissionsHelper getPermissionHelper() {
        return permissionHelper;
    }

    /**
     * The category is passed to the player when loading, and isSongPlaying compares it with the
     * repository's current category.
     */
    protected MediaCategory getSearchSource() {
        return MediaCategory.SEARCH;
    }

    /**
     * True only when all of these hold: the active zone has pending or busy playback from
     * LOCAL_MEDIA, the current track's URI matches ignoring case, and the repository's current
     * category is this search's. A matching URI played under another category gives false.
     */
    private boolean isSongPlaying(String uri) {
        boolean isPlaying = false;
        MediaCategory searchSource = searchManager.getCurrentCategory();
        ZoneId zone = playerManager.getActiveZone();
        boolean isBusy = mediaPlayer.hasPending(zone) || mediaPlayer.isBusy(zone);
        if (isBusy) {
            MediaSource source = mediaPlayer.getSource(zone);
            if (source == MediaSource.LOCAL_MEDIA) {
                SongInfo currentSource = mediaPlayer.getCurrentSource(zone);
                if (currentSource != null) {
                    if (currentSource.getSongURI().equalsIgnoreCase(uri)) {
                        if (getSearchSource() == searchSource) {
                            isPlaying = true;
                        }
                    }
                }
            }
        }
        return isPlaying;
    }

    @Override
    public void onCreateNewPlaylist(Context context, SongInfo song, String playlistName) {
        new StringBuilder().append("onCreateNewPlaylistClicked - currentPlaylistName: ").append(playlistName);
        this.playlistName = playlistName;
        dialogType = PlaylistDialogs.DialogType.CREATE_NEW_PLAYLIST_DIALOG;
        dialog = PlaylistDialogs.createCreateNewPlaylistDialog(context, song, this, playlistName);
        dialog.show();
    }

    @Override
    public void onPlaylistCreationFailed(Context context, boolean newTrack, SongInfo song) {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        dialogType = PlaylistDialogs.DialogType.INVALID_NAME_DIALOG;
        invalidName = newTrack;
        dialog = PlaylistDialogs.createConfirmDialog(context, newTrack, song, this);
        dialog.show();
    }

    @Override
    public void onTrackAlreadyInPlaylist(Context context) {
        // The previous dialog is not dismissed here before the field is overwritten.
        dialogType = PlaylistDialogs.DialogType.ALREADY_ADDED_TRACK_DIALOG;
        dialog = PlaylistDialogs.createAlreadyAddedTrackDialog(context);
        dialog.show();
    }

    /**
     * This is the entry point for the playlist flow, used by the menu and by restore.
     */
    public void showAddToPlaylistDialog(Context context, SongInfo songInfo) {
        dialogType = PlaylistDialogs.DialogType.ADD_TO_PLAYLIST_DIALOG;
        dialog = PlaylistDialogs.createAddToPlaylistDialog(context, songInfo, this);
        dialog.show();
    }

    @Override
    public void onPlaylistNameChanged(String playlistName) {
        new StringBuilder().append("onCreateNewPlaylistTextChanged - ").append(playlistName);
        this.playlistName = playlistName;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Runs the search through MediumPriorityAsyncTask, reading the outer query, helper and
     * repository, and reports back only through local broadcasts.
     */
    private class SearchTask extends MediumPriorityAsyncTask {

        /**
         * Stays null when the query is empty, because the search is then skipped.
         */
        private ArrayList foundTracks;

        protected Boolean searchInBackground(Void... params) {
            String query = searchQuery;
            // If permission is not held yet, checkPermissions may start the request. The task
            // still fails when the check reports no permission.
            boolean readPermission = getPermissionHelper().hasPermissions();
            if (!readPermission) {
                readPermission = getPermissionHelper().checkPermissions(StringResourceIds.storage_permission_rationale);
            }
            if (!readPermission) {
                return false;
            }
            if (StringUtils.isNotEmpty(query)) {
                String tag = logTag;
                new StringBuilder().append("About to searchForTracks: \"").append(query).append("\"");
                foundTracks = (ArrayList) searchManager.searchTracks(query);
            }
            return true;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return searchInBackground((Void[]) objects);
        }

        protected void deliverResult(Boolean result) {
            // The boolean result is autoboxed to Boolean.TRUE or Boolean.FALSE, so the identity
            // comparison matches a true result.
            if (result == Boolean.TRUE) {
                Intent resultIntent = new Intent();
                resultIntent.setAction(getResultAction());
                resultIntent.putExtra("ResultSet", foundTracks);
                // The whole result comes back in one batch, so this single broadcast is also
                // flagged as having no more data.
                resultIntent.putExtra("NoMoreData", true);
                getLocalBroadcastManager().sendBroadcast(resultIntent);
            } else {
                Intent resultIntent = new Intent();
                resultIntent.setAction(getStartAction());
                getLocalBroadcastManager().sendBroadcast(resultIntent);
            }
        }

        @Override
        protected void onPostExecute(Object o) {
            // Forwards the task's Boolean result to deliverResult, which broadcasts it.
            deliverResult((Boolean) o);
        }
    }
}
