/*
 * Shows the tracks of one curated playlist in a list under a header, lets the user play, shuffle,
 * pause or resume it, and keeps the list in step with playlist changes sent over the local
 * broadcast manager. The options menu, the per-row popup menu and the header buttons all depend on
 * isMyPlaylist, read from the fragment arguments in onCreate, and on whether the active zone is
 * playing this playlist. Playback goes through playFromIndex, which starts a StreamingUrlTask and
 * ignores further requests until clearListener resets loadTask. A receiver registered in
 * createContentView and removed in onDestroyView rewrites curatedTracks, trackIds and the
 * streaming info when tracks are deleted or added, while onPlaylistUpdated syncs the playlist name
 * and reloads the list when the cache entry for this fragment is present.
 */
package app.jalsalin.playlist;

import app.briraria.JalsaLinHelper;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;

import app.jalsalin.JalsaLinCatalog;
import app.jalsalin.playlists.Refreshable;
import app.jalsalin.playlists.StreamingUrlTask;
import app.jalsalin.search2.PlaylistContentsActivity;
import com.solrovia.garrabex.sdk.jalsalin.JalsaLinManager;
import app.briraria.PlaylistListener;
import app.ui.ListItemConfig;
import util.ArrayUtils;
import util.StringUtils;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.R;
import com.solrovia.garrabex.sdk.jalsalin.CuratedPlaylists;
import com.solrovia.garrabex.sdk.jalsalin.CuratedTracks;
import com.solrovia.garrabex.sdk.jalsalin.StreamItems;
import com.solrovia.garrabex.sdk.jalsalin.StreamingUrlInfo;
import com.solrovia.garrabex.sdk.player.MediaSource;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as both a Refreshable and a PlaylistListener; clearListener and onPlaylistUpdated are the
 * callbacks through which load state and playlist changes come back to this screen.
 */
public class MyPlaylistDetailsFragment extends PlaylistContentsActivity implements Refreshable, PlaylistListener {

    /**
     * Non-null while a playback load is in flight; playFromIndex will not start another one until
     * clearListener sets it back to null.
     */
    private StreamingUrlTask loadTask;
    /**
     * Stays false unless the arguments carry the is_my_playlist flag; it drives menu visibility
     * and isRemoveAllowed.
     */
    private boolean isMyPlaylist;
    /**
     * A new receiver is created with each content view, registered in createContentView and
     * unregistered in onDestroyView.
     */
    private BroadcastReceiver playlistReceiver;

    @Override
    protected int getMenuResId() {
        // -1 stands for no menu while the streaming info is not yet loaded; once
        // getStreamingUrlInfo returns non-null, the details menu is used.
        int menuId = -1;

        if (getStreamingUrlInfo() != null) {
            menuId = R.menu.play_list_details;
        }

        return menuId;
    }

    @Override
    protected int getListLayoutId2() {
        return R.menu.playlist_track_item;
    }

    @Override
    protected boolean isPlayable() {
        return true;
    }

    @Override
    protected boolean isRemoveAllowed() {
        // The flag is negated, so removal is offered only for playlists that are not the user's
        // own.
        return !isMyPlaylist;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled item delegates to playlistHelper with the local broadcast manager and
        // returns true to consume the event; add_to passes the whole trackIds array, and unknown
        // items fall through to the superclass.
        switch (item.getItemId()) {
            case R.id.play:
                playlistHelper.openCuratedPlaylistEdit(getCuratedPlaylist(), getLocalBroadcastManager());
                return true;
            case R.id.rename:
                playlistHelper.launchPlaylistView(playlistId, playlistName, getLocalBroadcastManager());
                return true;
            case R.id.delete:
                playlistHelper.launchPlaylistEdit(playlistId, playlistName, getLocalBroadcastManager());
                return true;
            case R.id.add_to:
                playlistHelper.addTracksToPlaylist(trackIds, getLocalBroadcastManager());
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected List getHeaderActionArtResIdList2() {
        // The order matters because shuffle is added first and play/pause second; the drawable ids
        // double as the action ids that onHeaderActionClick compares against.
        List<Integer> icons = new ArrayList<>();
        int playPauseIconResId;
        // The pause icon appears only when this playlist is current and the zone is actually
        // playing. For example, if the playlist is current but the zone is paused,
        // isPlaylistPlaying is true, isPlaying is false, and the play icon is shown.
        if (isPlaylistPlaying() && playerManager.isPlaying(mainController.getActiveZone())) {
            playPauseIconResId = R.drawable.ic_selector_pause;
        } else {
            playPauseIconResId = R.drawable.ic_selector_play;
        }
        icons.add(R.drawable.ic_selector_shuffle);
        icons.add(playPauseIconResId);
        return icons;
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.jalsalin.my_playlist_details_success";
    }

    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.jalsalin.pmy_playlist_details_failure";
    }

    @Override
    protected boolean shouldShowHeaderActions() {
        return true;
    }

    @Override
    protected boolean shouldShowSecondaryImage() {
        return true;
    }

    @Override
    protected boolean shouldShowHeader() {
        return true;
    }

    @Override
    protected String getDataKey() {
        return "JalsaLinMyPlaylistDetails";
    }

    /**
     * A paused zone also counts here. The result is true only when the source is an jalsaLin
     * playlist, the SDK's playlist id equals playlistId, and the current item's content id appears
     * in this list.
     */
    private boolean isPlaylistPlaying() {
        StreamingUrlInfo currentSong;
        // The zone checks come first, so the SDK's current item is only looked at when the active
        // zone is playing or paused on a playlist source.
        if ((playerManager.isPlaying(mainController.getActiveZone()) || playerManager.isPaused(mainController.getActiveZone()))
                && playerManager.getMediaSource(mainController.getActiveZone()) == MediaSource.JALSALIN_PLAYLIST) {
            currentSong = jalsaLinManager.getStreamingUrlInfo();
            // Null checks on both ids keep equals from running on a missing playlist id on either
            // side.
            if (currentSong != null && currentSong.getPlaylistId() != null && playlistId != null && playlistId.equals(currentSong.getPlaylistId())) {
                StreamItems currentStreamItem = jalsaLinManager.getStreamItems();
                if (currentStreamItem != null) {
                    if (getStreamingUrlInfo() != null && getStreamingUrlInfo().getStreamItems() != null) {
                        // Linear scan of the loaded items; if the list is empty or not loaded, the
                        // result is false even when the playlist ids match.
                        for (StreamItems track : getStreamingUrlInfo().getStreamItems()) {
                            if (track.getUniqueContentId() != null && track.getUniqueContentId().equals(currentStreamItem.getUniqueContentId())) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Uses the same zone and playlist checks as isPlaylistPlaying but tests one row's item against
     * the SDK's current item, so a paused track still counts; a null row, a null content id or no
     * current item gives false.
     */
    private boolean isNowPlaying(StreamItems streamItems) {

        if ((playerManager.isPlaying(mainController.getActiveZone()) || playerManager.isPaused(mainController.getActiveZone()))
                && playerManager.getMediaSource(mainController.getActiveZone()) == MediaSource.JALSALIN_PLAYLIST) {

            StreamingUrlInfo currentSong = jalsaLinManager.getStreamingUrlInfo();

            if (currentSong != null && playlistId.equals(currentSong.getPlaylistId())) {

                StreamItems currentStreamItem = jalsaLinManager.getStreamItems();

                if (streamItems != null && streamItems.getUniqueContentId() != null && currentStreamItem != null) {

                    if (streamItems.getUniqueContentId().equals(currentStreamItem.getUniqueContentId())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Only fires the now-playing action on the local broadcast manager; whichever receiver listens
     * for it decides what is shown.
     */
    private void showNowPlayingTracks() {
        Intent intent = new Intent();
        intent.setAction("com.solrovia.garrabex.jalsalin.now_playing_tracks_fragment");
        getLocalBroadcastManager().sendBroadcast(intent);
    }

    @Override
    protected boolean onMenuItemSelected(PopupMenu menuBuilder, MenuItem item, ListItemConfig origItem, int origPosition) {
        // Without stored credentials, every popup item is consumed by returning true but nothing
        // happens, so the superclass never handles it either.
        if (!JalsaLinHelper.hasCredentials(getActivity().getApplicationContext())) {
            return true;
        }

        switch (item.getItemId()) {
            case R.id.delete:
                if (origItem.getPayload() instanceof StreamItems) {
                    StreamItems streamItems = (StreamItems) origItem.getPayload();
                    // This only sends the delete request; the visible list changes later, when the
                    // delete_playlist_track_success broadcast reaches playlistReceiver.
                    playlistHelper.deleteTrackFromPlaylist(playlistId, streamItems.getUniqueContentId());
                }
                return true;
            case R.id.add_to_playlist:
                if (origItem.getPayload() instanceof StreamItems) {
                    StreamItems streamItems = (StreamItems) origItem.getPayload();
                    // addTracksToPlaylist takes an int array, so the single content id is wrapped in
                    // one.
                    int[] songsToAdd = {streamItems.getItemContentId()};
                    playlistHelper.addTracksToPlaylist(songsToAdd, getLocalBroadcastManager());
                }
                return true;
            default:
                return super.onMenuItemSelected(menuBuilder, item, origItem, origPosition);
        }
    }

    @Override
    protected void onMenuShowing(PopupMenu menuBuilder, ListItemConfig origItem, int position) {
        // Calling super first lets the base menu be prepared before this method hides the delete
        // item.
        super.onMenuShowing(menuBuilder, origItem, position);
        // The delete item is hidden only when the feature is disabled and the playlist is not the
        // user's own; otherwise it stays as the superclass left it.
        if (ApplicationSingleton.getInstance().isDisabledFeature()) {
            //hide the remove track item when the feature is disabled and this is not the user's own playlist
            MenuItem removeTrackItem = menuBuilder.getMenu().findItem(R.id.delete);
            if (!isMyPlaylist && removeTrackItem != null) {
                removeTrackItem.setVisible(false);
            }
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Each lookup may return null if the inflated menu lacks that item, so every item is
        // null-checked before use.
        MenuItem playListItem = menu.findItem(R.id.play);
        MenuItem renameItem = menu.findItem(R.id.rename);
        MenuItem deleteItem = menu.findItem(R.id.delete);
        MenuItem addToItem = menu.findItem(R.id.add_to);

        // For someone else's playlist, play, rename and delete are hidden, while add_to is left
        // untouched.
        if (!isMyPlaylist) {
            if (playListItem != null) {
                playListItem.setVisible(false);
            }
            if (renameItem != null) {
                renameItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        } else {
            // Example: with curatedTracks null or of length 0, play and add_to are disabled; with
            // 3 tracks both are enabled.
            if (playListItem != null) {
                if (curatedTracks != null && curatedTracks.length > 0) {
                    playListItem.setEnabled(true);
                } else {
                    playListItem.setEnabled(false);
                }
            }
            if (addToItem != null) {
                if (curatedTracks != null && curatedTracks.length > 0) {
                    addToItem.setEnabled(true);
                } else {
                    addToItem.setEnabled(false);
                }
            }
            // A playlist whose type is "default" also hides play, delete and rename, leaving only
            // add_to, whose enabled state was set above.
            if (StringUtils.isNotEmpty(getCuratedPlaylist().getType()) && getCuratedPlaylist().getType().equals("default")) {
                if (playListItem != null) {
                    playListItem.setVisible(false);
                }
                if (deleteItem != null) {
                    deleteItem.setVisible(false);
                }
                if (renameItem != null) {
                    renameItem.setVisible(false);
                }
            }
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected String getHeaderTitle() {
        // The title stays empty until the items are loaded; with 3 items, 3 is passed both as the
        // plural quantity and as the format argument.
        String songCountText = "";
        if (getStreamingUrlInfo() != null && getStreamingUrlInfo().getStreamItems() != null) {
            songCountText = getResources().getQuantityString(R.plurals.playlist_song_count, getStreamingUrlInfo().getStreamItems().length, getStreamingUrlInfo().getStreamItems().length);
        }
        return songCountText;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after super has built the view: it hides both header images and recolours the
        // header. Every lookup is null-checked except header_title, which the header layout must
        // contain.
        if (getView() != null) {
            RelativeLayout headerLayout = (RelativeLayout) getView().findViewById(R.id.header_layout);
            if (headerLayout != null) {
                ImageView secondaryImage = headerLayout.findViewById(R.id.secondary_header_image);
                if (secondaryImage != null) {
                    secondaryImage.setVisibility(View.GONE);
                }
                ImageView primaryImage = headerLayout.findViewById(R.id.primary_header_image);
                if (primaryImage != null) {
                    primaryImage.setVisibility(View.GONE);
                }
                headerLayout.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.iheart_header_background_color));

                TextView headerTitle = headerLayout.findViewById(R.id.header_title);
                headerTitle.setTextColor(Color.BLACK);
                headerTitle.setSingleLine(true);
            }
        }
    }

    @Override
    protected void onHeaderActionClick(View view, int actionId) {
        // actionId is one of the drawable ids listed by getHeaderActionArtResIdList2.
        if (view != null) {
            if ((actionId == R.drawable.ic_selector_pause
                    || actionId == R.drawable.ic_selector_play)) {
                ImageView headerActionButton = (ImageView) view;
                // When this playlist is current, the button toggles between pause and resume and
                // swaps its own icon straight away; otherwise playback starts fresh from the first
                // track.
                if (isPlaylistPlaying()) {
                    //when track is playing, then pause playback of current song;
                    //when track is paused, then resume playback
                    if (playerManager.isPlaying(mainController.getActiveZone())) {
                        headerActionButton.setImageResource(R.drawable.ic_selector_play);
                        playerManager.pause(mainController.getActiveZone());
                    } else if (playerManager.isPaused(mainController.getActiveZone())) {
                        headerActionButton.setImageResource(R.drawable.ic_selector_pause);
                        playerManager.resume(mainController.getActiveZone());
                    }
                } else {
                    playFromIndex(0, false);
                }
            } else if (actionId == R.drawable.ic_selector_shuffle) {
                // Shuffle always requests a new shuffled load from index 0, even if this playlist
                // is already playing.
                playFromIndex(0, true);
            }
        }
    }

    @Override
    protected View createContentView(final Context inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = super.createContentView(inflater, container, savedInstanceState);

        // The receiver listens for three actions: playlist deleted, track deleted and tracks
        // added.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.solrovia.garrabex.jalsalin.delete_playlist_success");
        intentFilter.addAction("com.solrovia.garrabex.jalsalin.delete_playlist_track_success");
        intentFilter.addAction("com.solrovia.garrabex.jalsalin.add_to_playlist_success");
        // onDestroyView passes this same field back to the manager, so the field must hold the instance given
        // to c below.
        playlistReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                switch (action) {
                    case "com.solrovia.garrabex.jalsalin.delete_playlist_track_success":
                        // A track deletion is applied only when removeIfPresent returns true for
                        // this fragment's cache key and items are loaded.
                        if (JalsaLinHelper.getInstance().getPodcastCache().removeIfPresent("MyPlaylistDetailsFragment", null) &&
                                getStreamingUrlInfo() != null && getStreamingUrlInfo().getStreamItems() != null) {
                            String trackId = intent.getStringExtra("com.solrovia.garrabex.jalsalin.extra.track_id");
                            String deletePlaylistId = intent.getStringExtra("com.solrovia.garrabex.jalsalin.extra.playlist_id");
                            if (deletePlaylistId.equals(getStreamingUrlInfo().getPlaylistId())) {
                                CuratedTracks curatedTracks;
                                StreamItems streamItem;
                                ArrayList<StreamItems> newStreamItemsList = new ArrayList<>();
                                ArrayList<CuratedTracks> newCuratedTracksList = new ArrayList<>();
                                ArrayList<Integer> newTrackIdsList = new ArrayList<>();
                                StreamItems[] streamItemsArray = getStreamingUrlInfo().getStreamItems();

                                if (streamItemsArray != null) {
                                    // curatedTracks and trackIds are indexed by the same position
                                    // as streamItemsArray, so the three arrays must be parallel
                                    // and of equal length.
                                    for (int i = 0; i < streamItemsArray.length; i++) {
                                        curatedTracks = MyPlaylistDetailsFragment.this.curatedTracks[i];
                                        streamItem = streamItemsArray[i];

                                        // An entry is dropped only when both its curated track id
                                        // and its unique content id equal trackId; if either
                                        // differs it is kept. Example: ids a, b and c with trackId
                                        // b keep a and c.
                                        if (!curatedTracks.getId().equals(trackId) ||
                                                !streamItem.getUniqueContentId().equals(trackId)) {
                                            newStreamItemsList.add(streamItem);
                                            newCuratedTracksList.add(MyPlaylistDetailsFragment.this.curatedTracks[i]);
                                            newTrackIdsList.add(trackIds[i]);
                                        }
                                    }
                                }

                                //update curated tracks and track ids
                                MyPlaylistDetailsFragment.this.curatedTracks = newCuratedTracksList.toArray(new CuratedTracks[newCuratedTracksList.size()]);
                                // The filtered array is assigned to the field first, so the
                                // curated playlist below is given the same filtered array and its
                                // new count.
                                trackIds = ArrayUtils.toIntArray(newTrackIdsList.toArray(new Integer[newTrackIdsList.size()]));

                                //update curated playlist track items list
                                getCuratedPlaylist().setCuratedTracks(MyPlaylistDetailsFragment.this.curatedTracks);
                                getCuratedPlaylist().setCuratedTracksCount(MyPlaylistDetailsFragment.this.curatedTracks.length);

                                //update streaming url items list
                                getStreamingUrlInfo().setStreamItems(newStreamItemsList.toArray(new StreamItems[newStreamItemsList.size()]));
                                getStreamingUrlInfo().setItemsCount(newStreamItemsList.size());

                                //update the displayed list items
                                List<ListItemConfig> items = toItemList(getStreamingUrlInfo());
                                List<ListItemConfig> newItems = new ArrayList<>(items);
                                setItems2(newItems);
                                reinitializeHeader();
                            }
                        }
                        break;
                    case "com.solrovia.garrabex.jalsalin.delete_playlist_success": {
                        String deletePlaylistId = intent.getStringExtra("com.solrovia.garrabex.jalsalin.extra.playlist_id");
                        if (deletePlaylistId != null && deletePlaylistId.equals(playlistId)) {
                            //If this is the playlist that was deleted, then remove MyPlaylistDetailsFragment from the top of the backstack
                            intent.setAction("com.solrovia.garrabex.jalsalin.pop_playlist_details_fragment");
                            getLocalBroadcastManager().sendBroadcast(intent);
                        }
                        break;
                    }
                    case "com.solrovia.garrabex.jalsalin.add_to_playlist_success":
                        //update list of songs for this playlist
                        if (intent.getSerializableExtra("com.solrovia.garrabex.jalsalin.extra.curated_playlist_object") instanceof CuratedPlaylists) {
                            CuratedPlaylists currentPlaylist = ((CuratedPlaylists) intent.getSerializableExtra("com.solrovia.garrabex.jalsalin.extra.curated_playlist_object"));
                            if (currentPlaylist != null && currentPlaylist.getId().equals(playlistId)) {
                                trackIds = currentPlaylist.getTrackIds();
                                curatedTracks = currentPlaylist.getCuratedTracks();
                                ((JalsaLinCatalog) viewModel).streamingUrlInfo = null;
                                reloadListView();
                                reinitializeHeader();
                            }
                        }
                        break;
                }
            }
        };
        // The receiver is registered on the same local broadcast manager this fragment uses for
        // sending.
        getLocalBroadcastManager().registerReceiver(playlistReceiver, intentFilter);
        return fragmentView;
    }

    @Override
    protected void onListItemClick(AdapterView l, View v, int position, long id, ListItemConfig origItem) {
        //ignore the currently selected item; show the now playing tracks for the playing track,
        //otherwise start playback from the clicked track
        if (origItem != null && !origItem.isSelected() && origItem.getPayload() instanceof StreamItems) {
            StreamItems streamItem = (StreamItems) origItem.getPayload();
            if (isNowPlaying(streamItem)) {
                showNowPlayingTracks();
            } else {
                // The clicked position is used as the start index, so list positions must match
                // the order of the streaming items.
                playFromIndex(position, false);
            }
        }
    }

    @Override
    protected boolean canSelectItem(ListItemConfig origItem, int position) {
        if (origItem != null && origItem.getPayload() != null) {
            // The payload is cast without a type check, so any non-null payload reaching this line
            // must be a StreamItems.
            StreamItems streamItem = (StreamItems) origItem.getPayload();
            // Only the row that isNowPlaying reports as current can be selected.
            return isNowPlaying(streamItem);
        }
        return false;
    }

    private void playFromIndex(int index, boolean shuffle) {
        // A request is ignored while loadTask is non-null. clearListener clears it, so repeated
        // taps start at most one task at a time.
        if (getStreamingUrlInfo() != null && getStreamingUrlInfo().getStreamItems() != null && loadTask == null) {
            // The task gets this fragment as its listener along with the shuffle flag, and execute
            // receives the start index.
            loadTask = new StreamingUrlTask(getStreamingUrlInfo(), getLocalBroadcastManager(), this, shuffle);
            loadTask.execute(index);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // With no arguments, or without this key, isMyPlaylist stays false.
            isMyPlaylist = getArguments().getBoolean("com.solrovia.garrabex.jalsalin.extra.is_my_playlist", false);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Once the view is gone, its broadcasts are no longer handled.
        getLocalBroadcastManager().unregisterReceiver(playlistReceiver);
    }

    @Override
    public void clearListener() {
        // Only the reference is dropped; the task is not cancelled here, but the next
        // playFromIndex is free to start a new one.
        if (loadTask != null) {
            loadTask = null;
        }
    }

    @Override
    public void onPlaylistUpdated() {
        // Three independent steps: adopt the SDK's name when the SDK is on this playlist under a
        // different name, adopt the curated playlist's name when it differs, then reload if the
        // cache entry is present. Example: the SDK says "Road" while the header shows "Trip", so
        // playlistName becomes "Road" and is copied into the curated playlist, and step two then
        // finds equal names and does nothing.
        StreamingUrlInfo streamingUrlInfo = com.solrovia.garrabex.sdk.jalsalin.JalsaLinManager.getInstance().getStreamingUrlInfo();
        if (streamingUrlInfo != null && streamingUrlInfo.getPlaylistId().equals(playlistId) && !playlistName.equals(streamingUrlInfo.getPlaylistName())) {
            // update the header
            playlistName = streamingUrlInfo.getPlaylistName();
            getCuratedPlaylist().setName(playlistName);
            updateActionBar();
        }

        if (getCuratedPlaylist() != null && getCuratedPlaylist().getId().equals(playlistId) && !getCuratedPlaylist().getName().equals(playlistName)) {
            playlistName = getCuratedPlaylist().getName();
            getStreamingUrlInfo().setPlaylistName(playlistName);
            updateActionBar();
        }

        // The reload runs only when removeIfPresent returns true for this fragment's key;
        // streaming info, curatedTracks and trackIds are cleared first so reloadListView rebuilds
        // them.
        if (JalsaLinHelper.getInstance().getPodcastCache().removeIfPresent("MyPlaylistDetailsFragment", null)) {
            ((JalsaLinCatalog) viewModel).streamingUrlInfo = null;
            curatedTracks = null;
            trackIds = null;
            reloadListView();
        }
    }

}
