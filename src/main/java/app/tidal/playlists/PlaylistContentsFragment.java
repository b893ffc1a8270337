/*
 * Loads and shows one playlist's tracks page by page through the Tidal API, using the playlist id
 * and sort field that getTaskData packs into the task data and fetchTracks unpacks. A local
 * broadcast receiver, built in onCreate and registered per view, clears and reloads the results
 * when a playlist task reports back. It also updates the name and ETag on rename and asks for the
 * edit screen to be popped when this playlist is deleted. Reloads from task events are gated by a
 * session entry keyed by this fragment type and the playlist id; removeIfPresent consumes the
 * entry, so each one allows a single reload. Menu and header actions go through the playlist
 * controller obtained in onAttach.
 */
package app.tidal.playlists;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.player.PlayerContentType;
import com.solrovia.garrabex.sdk.tidal.SortOrder;
import com.solrovia.garrabex.sdk.tidal.TidalApi;
import com.solrovia.garrabex.sdk.tidal.TidalException;
import com.solrovia.garrabex.sdk.tidal.Track;
import com.solrovia.garrabex.sdk.tidal.TrackResultSet;
import com.solrovia.garrabex.sdk.tidal.TidalSortField;
import com.solrovia.garrabex.tidal.ui.widgets.AbsTracksFragment;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.MenuIds;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.StyleIds;

import app.tidal2.PlaylistChangeListener;
import app.tidal2.TidalManager;
import app.tidal.menu.TidalPlaylistMenuController;

import app.ui.ListItemConfig;

import listeners.TrackActionListener;
import listeners.TrackEventListener;

import tidal.browse.TrackParameter;

import search2.TracksSearchFragment;

/**
 * Shows one playlist's tracks ordered by TidalSortField.INDEX, with a favorite toggle and play actions. It
 * also offers an edit, rename and delete menu for user playlists, and reacts to playlist
 * broadcasts.
 */
public class PlaylistContentsFragment extends TracksSearchFragment implements PlaylistChangeListener, TrackActionListener, TrackEventListener {
    /**
     * Package-private so the edit subclass can read it; set from the arguments in onCreate and
     * used as the session key, the container id and the value a delete broadcast is matched
     * against.
     */
    String playlistUuid;
    /**
     * Starts from the arguments, is replaced by the saved value on recreation and by the rename
     * broadcast, and is what getSubtitle returns.
     */
    String playlistName;
    private String playlistImageUrl;
    /**
     * Built in onCreate, registered in onViewCreated and unregistered in onDestroyView, so it only
     * receives broadcasts while the view exists.
     */
    private BroadcastReceiver playlistReceiver;
    private IntentFilter intentFilter;

    // the action button in the header
    private ImageButton actionButton;
    // progress bar that's used for the button
    private ProgressBar progressBar;
    /**
     * Read from the IS_USER_PLAYLIST argument, false when absent; gates the user-playlist menu.
     */
    private boolean isUserPlaylist;
    private TidalPlaylistMenuController playlistManager;

    @Override
    protected TrackActionListener getPlaylistMenuContext() {
        return this;
    }

    @Override
    protected int getHeaderLayoutId() {
        return ResourceIdsSetOne.tidal_playlist_header_layout;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the play item reports the event as handled; edit, create and delete perform their
        // action yet still return false.
        boolean ret = false;
        int id = item.getItemId();
        if (id == ViewIds.menu_edit_playlist) {
            playlistManager.forwardPlaylistSelection(playlistUuid, playlistName, playlistImageUrl, getPlaylistMenuContext());
        } else if (id == ViewIds.menu_create_playlist) {
            playlistManager.showCreatePlaylistDialog(getThemedContext(), playlistUuid, playlistName, getCurrentResultSet().getETag());
        } else if (id == ViewIds.menu_delete_playlist) {
            playlistManager.showDeletePlaylistDialog(getThemedContext(), playlistUuid, playlistName, getCurrentResultSet().getETag());
        } else if (id == ViewIds.menu_play) {
            ret = true;
            // Scans rows in order and plays the first whose payload is a streamable Track; rows
            // [unstreamable, streamable, streamable] start at index 1. If the loop runs off the
            // end, including with zero rows, index equals getItemCount and the toast is shown.
            // Nothing happens when the results or their track array are missing.
            if (getCurrentResultSet() != null && getCurrentResultSet().getTracks() != null) {

                int index = 0;
                for (; index < getItemCount(); index++) {
                    ListItemConfig config = getItemAt(index);
                    //Find the first item that's streamable and start playing there
                    if (config != null && config.getPayload() instanceof Track && ((Track) config.getPayload()).isAllowStreaming()) {
                        playTrackAt(index, config);
                        break;
                    }
                }
                // If we exhausted the list and no items were streamable, let the user know in a toast.
                if (index >= getItemCount()) {
                    Toast.makeText(getThemedContext(), getResources().getString(StringResourceIds.unable_to_play_tidal_playlist), Toast.LENGTH_SHORT).show();
                }
            }
        }
        return ret;
    }

    @Override
    protected String getContainerId() {
        return playlistUuid;
    }

    @Override
    protected String getHeaderImageUrl() {
        return playlistImageUrl;
    }

    @Override
    protected String getContainerImageUrl() {
        return playlistImageUrl;
    }

    @Override
    protected String getHeaderSecondaryImageUrl() {
        return playlistImageUrl;
    }

    @Override
    protected String getContainerName() {
        return playlistName;
    }

    @Override
    protected AbsTracksFragment.ItemType getItemType() {
        return AbsTracksFragment.ItemType.TYPE_PLAYLIST;
    }

    @Override
    protected String getHeaderTitle() {
        //We want to let the subtitle show the playlist name, so the title is empty
        return "";
    }

    @Override
    protected PlayerContentType getContentType() {
        return PlayerContentType.PLAYLIST;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // intentFilter and playlistReceiver come from onCreate, which runs before this;
        // registering per view pairs with the unregister in onDestroyView.
        getLocalBroadcastManager().registerReceiver(playlistReceiver, intentFilter);

        actionButton = (ImageButton) view.findViewById(ViewIds.second_action_button);
        progressBar = (ProgressBar) view.findViewById(ViewIds.header_action_progress);
        // The favorite lookup starts only if the header layout has both the button and its
        // progress bar.
        if (actionButton != null && progressBar != null) {
            playlistManager.startButtonFavoriteLookup(playlistUuid, actionButton, progressBar);
        }
    }

    @Override
    protected boolean shouldRefreshOnLoad() {
        return true;
    }

    @Override
    protected boolean shouldShowHomeUp() {
        return true;
    }

    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

    @Override
    public TrackResultSet fetchTracks(TidalApi api, int offset, int limit, Object params) throws TidalException {
        // Reads back the bundle built in getTaskData; the local playlistUuid shadows the field but
        // holds the same id. Tracks come back ascending by the given field, starting at offset and
        // at most limit of them.
        Bundle args = (Bundle) params;
        String playlistUuid = (String) args.getSerializable("com.solrovia.garrabex.tidal.ui.playlists.extra.playlist_uuid");
        TidalSortField orderBy = (TidalSortField) args.getSerializable("com.solrovia.garrabex.tidal.ui.playlists.extra.track_order");

        return api.getPlaylistTracks(playlistUuid, SortOrder.ASC, orderBy, offset, limit);
    }

    @Override
    protected int getListMenuResourceId() {
        return MenuIds.tidal_playlist_list;
    }

    @Override
    public void onFavoriteRemoved() {
        // Sent as task_failed, so this fragment's own receiver treats it like any other task
        // report and may clear and reload.
        Intent intent = new Intent();
        intent.setAction("com.solrovia.garrabex.tidal.task_failed");
        getLocalBroadcastManager().sendBroadcast(intent);
    }

    @Override
    protected boolean shouldShowHeader() {
        return true;
    }

    @Override
    public void onPlaylistSelected(String uuid, String name, String imageUrl) {
        // The chosen playlist's id, name and image URL go out in a broadcast asking for the edit
        // screen; this fragment does not open that screen itself.
        Intent intent = new Intent();
        intent.putExtra("com.solrovia.garrabex.tidal.extra.playlist_uuid", uuid);
        intent.putExtra("com.solrovia.garrabex.tidal.extra.playlist_name", name);
        intent.putExtra("com.solrovia.garrabex.tidal.extra.playlist_image_url", imageUrl);
        intent.setAction("com.solrovia.garrabex.tidal.playlist_contents_edit_fragment");
        getLocalBroadcastManager().sendBroadcast(intent);
    }

    @Override
    protected int getThemeResId() {
        return StyleIds.tidal_playlist_theme;
    }

    @Override
    protected boolean shouldUseBlurredHeader() {
        return true;
    }

    @Override
    protected boolean shouldShowSecondaryImage() {
        return true;
    }

    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.tidal.playlist_tracks_fail";
    }

    /**
     * Implementation for PlaylistChangeListener
     */
    @Override
    public void onPlaylistChanged() {
        // We can only attempt to handle this event if we're the owner of the current batch of results
        if (TidalManager.getInstance().getSession().removeIfPresent("PlaylistContentsFragment", playlistUuid)) {
            // removeIfPresent consumes the entry, so a second change event is ignored until a new
            // entry is added; clearing the result set leaves reloadListView nothing cached to
            // reuse.
            setCurrentResultSet(null);
            reloadListView();
        }
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.tidal.playlist_tracks_success";
    }

    @Override
    protected void onSecondActionClick(View view) {
        // The button's selected state is passed as the current favorite state; actionButton and
        // progressBar come from onViewCreated and playlistManager from onAttach.
        playlistManager.toggleFavoriteFromButton(playlistUuid, playlistName, actionButton.isSelected(), actionButton, getPlaylistMenuContext(), progressBar);
    }

    @Override
    protected String getDataKey() {
        return "TidalPlaylistContentsFragment";
    }

    /**
     * The edit subclass overrides this to return false, so the receiver's task, add, delete and
     * rename branches are skipped there.
     */
    boolean canHandleTaskEvents() {
        return true;
    }

    @Override
    public void onDataChanged() {
        //Intentionally left blank
    }

    @Override
    protected void onFirstActionClick(View view) {
        // Determine what track should be played for this header button click
        // This will only be the case if there are track results for this widget
        if (getCurrentResultSet() != null && getCurrentResultSet().getTracks() != null) {

            // Same search as the play menu item: the first row holding a streamable Track is
            // played, but here nothing is shown when no row qualifies.
            int position = 0;
            for (; position < getItemCount(); position++) {
                ListItemConfig config = getItemAt(position);
                //Find the first item that's streamable and start playing there
                if (config != null && config.getPayload() instanceof Track && ((Track) config.getPayload()).isAllowStreaming()) {
                    playTrackAt(position, config);
                    break;
                }
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // playlistManager is set only here, so onOptionsItemSelected, onViewCreated and onSecondActionClick need the
        // fragment to be attached.
        playlistManager = TidalManager.getInstance().getPlaylistCache(context);
    }

    @Override
    protected void saveResultSet(Bundle outState, String path) {
        // Saved so that a renamed title survives recreation; onCreate then reads it over the argument
        // value.
        outState.putString("com.solrovia.garrabex.tidal.extra.playlist_name", playlistName);
        super.saveResultSet(outState, path);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            // With no arguments these fields keep their defaults: null strings and false for
            // isUserPlaylist.
            playlistUuid = arguments.getString("com.solrovia.garrabex.tidal.extra.playlist_uuid");
            playlistName = arguments.getString("com.solrovia.garrabex.tidal.extra.playlist_name");
            playlistImageUrl = arguments.getString("com.solrovia.garrabex.tidal.extra.playlist_image_url");
            isUserPlaylist = arguments.getBoolean("com.solrovia.garrabex.tidal.extra.IS_USER_PLAYLIST", false);
        }

        if (savedInstanceState == null) {
            // register ownership for this fragment type when we're first created
            TidalManager.getInstance().getSession().add("PlaylistContentsFragment", playlistUuid);
        } else {
            // On recreation no session entry is added; the saved name overrides the argument read
            // above and is null if none was saved.
            playlistName = savedInstanceState.getString("com.solrovia.garrabex.tidal.extra.playlist_name");
        }

        // The six actions the receiver below tells apart; the filter is used in onViewCreated.
        intentFilter = new IntentFilter();
        intentFilter.addAction("com.solrovia.garrabex.tidal.add_to_playlist_success");
        intentFilter.addAction("com.solrovia.garrabex.tidal.task_failed");
        intentFilter.addAction("com.solrovia.garrabex.tidal.delete_playlist_track_success");
        intentFilter.addAction("com.solrovia.garrabex.tidal.rename_playlist_success");
        intentFilter.addAction("com.solrovia.garrabex.tidal.delete_playlist_track_concurrent_fail");
        intentFilter.addAction("com.solrovia.garrabex.tidal.delete_playlist_success");

        playlistReceiver = new BroadcastReceiver() {
            // Receiver to inform the fragment when a playlist is changed, successfully or not.

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                // We can only handle this event if the current results are for this fragment type
                if (canHandleTaskEvents() &&
                        (action.equals("com.solrovia.garrabex.tidal.task_failed") ||
                                action.equals("com.solrovia.garrabex.tidal.add_to_playlist_success") ||
                                action.equals("com.solrovia.garrabex.tidal.delete_playlist_track_success")) &&
                        TidalManager.getInstance().getSession().removeIfPresent("PlaylistContentsFragment", playlistUuid)) {

                    // Reached only when all checks pass; since removeIfPresent comes last, it
                    // runs, and consumes the entry, only if events are handled here and the action
                    // is one of the three. Otherwise those three actions match none of the later
                    // branches and are ignored.
                    setCurrentResultSet(null);
                    reloadListView();
                } else if (action.equals("com.solrovia.garrabex.tidal.delete_playlist_track_concurrent_fail")) {
                    // Reload the list view
                    setCurrentResultSet(null);
                    // Unlike the branch above, this reload needs neither the session entry nor
                    // canHandleTaskEvents, so the edit subclass reloads here too.
                    reloadListView();
                } else if (canHandleTaskEvents() && action.equals("com.solrovia.garrabex.tidal.rename_playlist_success")) {
                    // Update our contents with the new name and eTag
                    if (intent.hasExtra("com.solrovia.garrabex.tidal.extra.playlist_name")) {
                        // The name is also written back into the arguments, so a fragment rebuilt
                        // from them gets the new name; the ETag comes from the same broadcast and
                        // becomes null if that extra is missing.
                        playlistName = intent.getStringExtra("com.solrovia.garrabex.tidal.extra.playlist_name");
                        if (getArguments() != null) {
                            getArguments().putString("com.solrovia.garrabex.tidal.extra.playlist_name", playlistName);
                        }
                        if (getCurrentResultSet() != null) {
                            getCurrentResultSet().setEtag(intent.getStringExtra("com.solrovia.garrabex.tidal.extra.playlist_e_tag"));
                        }
                        // getSubtitle returns playlistName, so the field is updated before the
                        // header is rebuilt.
                        reinitializeHeader();
                    }
                } else if (action.equals("com.solrovia.garrabex.tidal.delete_playlist_success")) {
                    // Only pop if it's this fragment's playlist
                    String playlistUuid = intent.getStringExtra("com.solrovia.garrabex.tidal.extra.playlist_uuid");
                    // The received intent is reused with only its action changed, so the pop
                    // broadcast carries the same extras.
                    if (PlaylistContentsFragment.this.playlistUuid.equals(playlistUuid)) {
                        intent.setAction("com.solrovia.garrabex.tidal.pop_playlist_edit_fragment");
                        getLocalBroadcastManager().sendBroadcast(intent);
                    }
                }
            }

        };
    }

    @Override
    protected Object getTaskData() {
        // Keeps the superclass's parameter object and only attaches the bundle that fetchTracks
        // reads.
        TrackParameter trackParameter = (TrackParameter) super.getTaskData();
        Bundle bundle = new Bundle();
        bundle.putSerializable("com.solrovia.garrabex.tidal.ui.playlists.extra.playlist_uuid", playlistUuid);
        // The keys and the TidalSortField.INDEX order are read back in fetchTracks.
        bundle.putSerializable("com.solrovia.garrabex.tidal.ui.playlists.extra.track_order", TidalSortField.INDEX);

        trackParameter.setParameter(bundle);
        return trackParameter;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        new StringBuilder().append("onCreateOptionsMenu [").append(this).append("]");
        // The user-playlist menu appears only after results load, which the create and delete
        // branches of onOptionsItemSelected rely on.
        if (isUserPlaylist && getCurrentResultSet() != null) {
            inflater.inflate(MenuIds.tidal_user_playlist, menu);
        }
        // The parent's menu handling still runs after the user-playlist items are added; the edit
        // subclass overrides this method without calling super.
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onDestroyView() {
        // Paired with the register in onViewCreated.
        getLocalBroadcastManager().unregisterReceiver(playlistReceiver);

        super.onDestroyView();
    }

    @Override
    protected CharSequence getSubtitle() {
        // Updated by the receiver's rename branch and restored from saved state on recreation.
        return playlistName;
    }
}
