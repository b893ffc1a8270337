package com.solrovia.garrabex.tidal.ui.widgets;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.AttrIds2;
import com.solrovia.garrabex.DrawableIds;
import com.solrovia.garrabex.LayoutIds;
import com.solrovia.garrabex.ResourceIdsSetTwo;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.StyleIds;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.PlayerContentType;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlayerEvent;
import com.solrovia.garrabex.sdk.player.PlayerEventListener;
import com.solrovia.garrabex.sdk.player.PlayerFacade;
import com.solrovia.garrabex.sdk.tidal.TidalApi;
import com.solrovia.garrabex.sdk.tidal.TidalException;
import com.solrovia.garrabex.sdk.tidal.TidalImages;
import com.solrovia.garrabex.sdk.tidal.TidalResult;
import com.solrovia.garrabex.sdk.tidal.TidalSoundQuality;
import com.solrovia.garrabex.sdk.tidal.Track;
import com.solrovia.garrabex.sdk.tidal.TrackLoadCallbacks;
import com.solrovia.garrabex.sdk.tidal.TrackResultSet;
import com.solrovia.garrabex.widget.AsyncTaskExecutorService;
import com.solrovia.garrabex.widget.TaskType;

import app.tidal.TidalQualityMapper;
import app.ui.ListItemConfig;
import app.ui.ListItemType;
import app.ui.ResultListener;
import app.ui.MediumPriorityAsyncTask;

import playback.PlayTrackTask;

import state.ListState;

import menu.MenuListener;
import menu.TrackMenuCallbacks;

import util.ArrayUtils;

import tidal.browse.TrackParameter;
import tidal.browse.TrackProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Base fragment for showing a generic list of Tracks.
 *
 */
public abstract class AbsTracksFragment extends AbsTidalMenuFragment implements PlayerEventListener, TrackMenuCallbacks, AsyncTaskExecutorService.TaskListener, TrackProvider, TrackLoadCallbacks {

    /**
     *  Type of item to show in the list
     */
    public enum ItemType {

        /**
         * Constant to show a list item with cover art, title and artist name
         */
        TYPE_NORMAL,
        /**
         * Constant to show a list item with a count and the title
         */
        TYPE_ALBUM,
        /**
         * Constant to show a list item with a count, the title and the artist name
         */
        TYPE_PLAYLIST,
        /**
         * Constant to show a list item with a count, the title and the artist name
         */
        TYPE_MIX
    }

    protected TidalApi tidalQueue;
    protected ApplicationSingleton playerManager;
    private PlayerFacade playStateManager;
    private PlayTrackTask mPlayTrackTask;
    private ZoneId mListenerZone;

    /**
     * Always hides the progress indicator and asks for a retry, whatever the key or intent.
     */
    @Override
    public boolean shouldRetry(String dataKey, Intent dataIntent) {
        resetBackgroundTaskState();
        return true;
    }

    /**
     * Tags every track in a TrackResultSet payload with this fragment's container id, name, image
     * URL and content type, then appends them to the TIDAL queue. Progress is hidden first in
     * every case. Returns 0 when data is null, is not a TrackResultSet, or has no tracks array.
     */
    @Override
    public int accumulateResult(String dataKey, Object data, Intent dataIntent, boolean needToRestoreState) {

        resetBackgroundTaskState();

        int searchLimit = 0;

        if ((null != data) && (data instanceof TrackResultSet)) {
            TrackResultSet ResultSet = (TrackResultSet) data;
            if (ResultSet.getTracks() != null) {
                for (Track track : ResultSet.getTracks()) {
                    track.setContainerId(this.getContainerId());
                    track.setContainerName(this.getContainerName());
                    track.setContainerImageUrl(this.getContainerImageUrl());
                    track.setContentTypeString(this.getContentType().getValue());
                }
                //Add the tracks to the current queue tracks
                TidalApi.getInstance().addTracksToQueue(Arrays.asList(ResultSet.getTracks()));
                // The count is the length of this page only. For example, a page of 50 tracks
                // returns 50, not the result set's total.
                searchLimit = ResultSet.getTracks().length;
            }
        }

        return searchLimit;
    }

    @Override
    public void onAttach(Context context) {
        new StringBuilder().append("onAttach this [").append(this).append("]");

        super.onAttach(context);

        // The singletons are cached only after super.onAttach. onResume, onPause, toItemList and
        // the player callbacks dereference them without null checks, so none of those may run
        // before attach.
        playStateManager = PlayerFacade.getInstance();
        playerManager = ApplicationSingleton.getInstance();
        tidalQueue = TidalApi.getInstance();
    }

    @Override
    public MenuListener getAlbumMenuContext() {
        return null;
    }

    /**
     * Despite the Object type, the argument must be a TidalSoundQuality; toItemList passes
     * track.getTrackSoundQuality(). Anything else throws ClassCastException.
     */
    protected int getSoundQualityBadgeId(Object track) {
        TidalSoundQuality quality = (TidalSoundQuality) track;
        return TidalQualityMapper.toQualityCode(quality);
    }

    /**
     * Determines whether or not to show the Hi-Res sound quality button in the Toolbar for the list based on the tracks included
     * in it. If all the tracks in the list are Hi-Res then the button is shown.
     *
     * @param theTracks The list of tracks.
     * @return The resourceId of the button if every track in the list is Hi-Res, or -1 otherwise.
     */
    protected int getHiResBadgeId(Object theTracks) {

        // The argument must be a Track[] or null. For null or an empty array the loop never runs,
        // currentQuality stays null, and the result is -1.
        Track[] tracks = (Track[])theTracks;
        TidalSoundQuality previousQuality = null;
        TidalSoundQuality currentQuality = null;
        boolean allTracksHiRes = false;
        int trackCount = (null != tracks ? tracks.length : 0);

        for (int i = 0; i < trackCount; i++) {

            Track currentTrack = tracks[i];

            // Null entries are skipped. If the entry at index 0 is null, previousQuality is never
            // set, so every later check fails and the result is -1.
            if (null == currentTrack) continue;

            if (i == 0) {
                previousQuality = currentQuality = currentTrack.getTrackSoundQuality();
            } else {
                currentQuality = currentTrack.getTrackSoundQuality();
            }

            // Each pass overwrites the flag with the current track's check alone. The early break
            // is what keeps one non-Hi-Res track from being hidden by later Hi-Res ones. For
            // example, with Hi-Res, then another quality, then Hi-Res, the loop stops at index 1
            // with the flag false.
            if (currentQuality != null && previousQuality != null) {
                allTracksHiRes = (TidalSoundQuality.HI_RES.getValue().equals(currentQuality.getValue()));
            } else {
                allTracksHiRes = false;
            }

            if (!allTracksHiRes) {
                // We encountered a quality that isn't Hi-Res so we shouldn't show the button
                break;
            }
        }

        // Even when every track is Hi-Res, the badge is returned only if the header is shown.
        // Otherwise -1, the same value onPause uses to clear the toolbar icon.
        if (shouldShowHeader() && allTracksHiRes && currentQuality != null) {

            switch (currentQuality) {

                case HI_RES:
                    return DrawableIds.hiResBadge;
            }
        }
        return -1;
    }

    /**
     * Return the id of the container associated with this Fragment
     */
    protected String getContainerId() {
        // The default is empty. The value is stamped onto tracks and passed to PlayTrackTask, so
        // fragments backing a real container override it.
        return "";
    }

    /**
     * Return the image url associated with the container of this Fragment
     */
    protected String getContainerImageUrl() {
        return "";
    }

    /**
     * Return the name of the container name of this Fragment
     */
    protected String getContainerName() {
        return "";
    }

    /**
     * Returns the {@link PlayerContentType} of the tracks shown in this Fragment
     */
    protected PlayerContentType getContentType() {
        // Defaults to NO_CONTENT. Its getValue() is written onto each track through
        // setContentTypeString.
        return PlayerContentType.NO_CONTENT;
    }

    @Override
    public void onResume() {
        // Restores the toolbar badge last computed by toItemList and kept in selectedIndex, then
        // registers for player events on the zone active at this point.
        new StringBuilder().append("onResume this [").append(this).append("]");

        // Set the appropriate sound quality button
        setToolbarImageResource(this.selectedIndex);

        super.onResume();

        mListenerZone = playerManager.getActiveZone();
        playStateManager.addMetadataListenerForZone(this, mListenerZone);
    }

    @Override
    public void onPause() {

        new StringBuilder().append("onPause this [").append(this).append("]");

        //Remove toolbar icon for this Fragment
        setToolbarImageResource(-1);

        // The toolbar badge has already been cleared with -1 before the superclass pause runs.
        super.onPause();

        playStateManager.removeMetadataListenerForZone(this, mListenerZone);
    }

    // // Start of methods that get/set the SavedResultSet ////

    /**
     * Returns the current {@link TrackResultSet} containing the tracks for this
     * Fragment
     *
     * @return The current {@link TrackResultSet}.
     */
    protected TrackResultSet getCurrentResultSet() {

        // Relies on viewModel being a ListState, the class returned by getViewModelClass; anything
        // else throws ClassCastException.
        final ListState listState = (ListState) this.viewModel;

        return listState.savedResultSet;

    }

    /**
     * Updates the current {@link TrackResultSet} object holding the tracks for this
     * Fragment to point to the new one passed in.
     *
     * @param resultSet The new {@link TrackResultSet}.
     */
    protected void setCurrentResultSet(TrackResultSet resultSet) {

        // Passing null discards the loaded tracks, so getResultCount treats the next page as a
        // fresh set instead of appending to it.
        final ListState listState = (ListState) this.viewModel;

        listState.savedResultSet = resultSet;
    }

    /**
     * Check whether is showing the Now Playing Fragment
     *
     * @return True if the Now Playing Fragment is shown, false otherwise
     */
    protected boolean isNowPlayingContext() {

        return false;
    }

    // // End of methods that get/set the SavedResultSet ////

    @Override
    protected View getEmptyView2(LayoutInflater inflater) {

        //Show the placeholder text for this element
        View placeHolderView = inflater.inflate(LayoutIds.emptyText, null, false);
        // The root of the emptyText layout must be a TextView, or this cast fails.
        TextView placeHolderTextView = (TextView) placeHolderView;
        placeHolderTextView.setText(this.getPlaceholderTextResId());

        return placeHolderView;
    }

    @Override
    protected void handleTaskStarted(Intent taskStartedIntent) {

        // Rewrites the action of the incoming intent in place, then rebroadcasts it locally.
        taskStartedIntent.setAction("com.solrovia.garrabex.tidal.launch_load_failure_intent_action");
        this.getLocalBroadcastManager().sendBroadcast(taskStartedIntent);
    }

    /**
     * Nothing is written to the Bundle; the tracks live in the ListState view model instead.
     */
    @Override
    protected void restoreResultSet(Bundle state, String bundleKey) {
        // Do nothing
    }

    @Override
    protected void saveResultSet(Bundle state, String bundleKey) {
        // Do nothing
    }

    // // Start of startPlayTrackTask, showNowPlayingFragment and startTrack methods //////

    /**
     * Queues the given tracks and starts playing them.
     *
     * @param tracks     {@link List<Track>} the list of tracks to be queued and played
     * @param startIndex the index of the track from the {@link List} to start playback from
     */
    private void startPlayTrackTask(List tracks, int startIndex) {

        // Only one play task runs at a time. Taps made while a task is pending are ignored until
        // onPlayTaskFinished clears the field.
        if (mPlayTrackTask == null) {
            mPlayTrackTask = new PlayTrackTask(tracks, getContainerName(), getContainerId(), getContainerImageUrl(), getContentType(), isNowPlayingContext(), this.getLocalBroadcastManager(), this);
            mPlayTrackTask.execute(new Integer[]{startIndex});
        }
    }

    /**
     * Helper method for showing the NowPlayingFragment
     */
    private void showNowPlayingFragment() {

        Intent intent = new Intent();
        intent.setAction("com.solrovia.garrabex.tidal.now_playing_fragment");
        this.getLocalBroadcastManager().sendBroadcast(intent);
    }

    @Override
    public void onPlayTaskFinished() {

        // The field is cleared first, so the next tap can start a new task even when no page load
        // follows.
        mPlayTrackTask = null;

        // Outside the now playing screen, when more pages remain, 50 tracks are requested from the
        // current offset rather than the default 20, and this fragment starts listening for queue
        // events.
        if (!this.isNowPlayingContext() && !noMoreData) {

            //load the next 50 tracks
            this.startBackgroundTask(TaskType.TASK_TYPE_SCROLL);

            // Start listening for any queue related events
            tidalQueue.addListener(this);
        }
    }

    @Override
    public void onTaskCanceled(String dataKey) {
        resetBackgroundTaskState();
    }

    @Override
    protected void onListItemClick(AdapterView l, View v, int position, long id, ListItemConfig itemConfig) {

        if (itemConfig != null) {
            Object payload = itemConfig.getPayload();
            // Non-Track payloads, and tracks that may not be streamed, are ignored.
            if (payload instanceof Track) {
                Track track = (Track) payload;
                //Only allow streaming if the track is allowed to be streamed
                if (track.isAllowStreaming()) {
                    playTrackAt(position, itemConfig);
                }
            }
        }
    }

    /**
     * Helper to play a track at a certain position. It starts a queue task
     *
     * @param position the position of the track in this list fragment
     */
    protected void playTrackAt(int position, ListItemConfig itemConfig) {

        // While the active zone is busy or pending on TIDAL, tapping the track already playing
        // opens Now Playing instead of restarting playback. On the now playing screen the queue
        // index must also equal the position, so a repeated id at another position still starts
        // playback. Elsewhere a matching id is enough.
        PlayerFacade manager = PlayerFacade.getInstance();
        boolean selectingAlreadyPlayingTrack = false;
        //Track we're trying to play
        Track selectedTrack = (Track) itemConfig.getPayload();

        //Check if the player manager is busy or pending and if the zone we want to play is currently involved in that operation
        boolean playerBusyOrPending = (manager.hasPending(playerManager.getActiveZone()) || manager.isBusy(playerManager.getActiveZone()));

        //If the player is busy we need to disallow selecting playing tracks that are in the queue
        if (playerBusyOrPending && manager.getSource(playerManager.getActiveZone()) == MediaSource.TIDAL_MEDIA) {
            //Check the selected track.
            Track currentTrack = tidalQueue.getCurrentTrack();
            selectingAlreadyPlayingTrack = currentTrack != null && (isNowPlayingContext() ? (selectedTrack.getId() == currentTrack.getId() && tidalQueue.getCurrentIndex() == position)
                    : selectedTrack.getId() == TidalApi.getInstance().getCurrentTrack().getId());
        }

        new StringBuilder().append("startTrack - selectingAlreadyPlayingTrack: ").append(selectingAlreadyPlayingTrack).append(", mPlayTrackTask: ").append(mPlayTrackTask);
        // Copies every track loaded so far into a new list, so position indexes the accumulated
        // tracks. Requires a non-null current result set.
        if (!selectingAlreadyPlayingTrack) {

            //Get the list of tracks and compute the start index
            startPlayTrackTask(new ArrayList<>(Arrays.asList(getCurrentResultSet().getTracks())), position);
        } else {
            showNowPlayingFragment();
        }
    }

    /**
     * Returns true only for the row whose track id and position both match the current TIDAL track
     * and queue index, while the active zone is busy or pending on TIDAL. Returns false otherwise,
     * including when no track is current.
     */
    @Override
    protected boolean canSelectItem(ListItemConfig itemConfig, int position) {

        final PlayerFacade manager = PlayerFacade.getInstance();

        boolean selectingAlreadyPlayingTrack = false;
        //Check if the player manager is busy or pending and if the zone we want to play is currently involved in that operation
        boolean playerBusyOrPending = (manager.isBusy(ApplicationSingleton.getInstance().getActiveZone()) || manager.hasPending(ApplicationSingleton.getInstance().getActiveZone()));

        //Check whether the item is the track currently playing from TIDAL
        if (playerBusyOrPending && manager.getSource(ApplicationSingleton.getInstance().getActiveZone()) == MediaSource.TIDAL_MEDIA
                && TidalApi.getInstance().getCurrentTrack() != null) {
            //Check the selected track.
            selectingAlreadyPlayingTrack = ((Track)itemConfig.getPayload()).getId() == TidalApi.getInstance().getCurrentTrack().getId() && TidalApi.getInstance().getCurrentIndex() == position;
        }

        return selectingAlreadyPlayingTrack;
    }

    // // End of startPlayTrackTask, showNowPlayingFragment and startTrack methods //////

    @Override
    public void onPlayerEvent(ZoneId zone, MediaSource playerSource, PlayerEvent event) {
        // Only PLAY_STARTED from TIDAL on the active zone refreshes the list. The now playing
        // screen drops its result set and reloads so the queue is fetched again; other screens
        // just refresh. Zones are compared by reference.
        if (zone == this.playerManager.getActiveZone() && playerSource == MediaSource.TIDAL_MEDIA && event == PlayerEvent.PLAY_STARTED) {

            if (isNowPlayingContext()) {
                //Clear our current result set
                this.setCurrentResultSet(null);
                // Reload our listview
                this.reloadListView();
            } else {
                this.refreshList(false);
            }
        } else if (isNowPlayingContext() && this.getCurrentResultSet() != null && this.getCurrentResultSet().getTracks() != null && tidalQueue.getCurrentIndex() ==
                this.getCurrentResultSet().getTracks().length - 1 && zone == this.playerManager.getActiveZone() && playerSource == MediaSource.TIDAL_MEDIA && event == PlayerEvent.END_OF_TRACK &&
                !playStateManager.isBusy(zone) && !playStateManager.hasPending(zone) && this.isNowPlayingContext()) {

            // Reached on the now playing screen when the last queued track ends and the zone is
            // idle. For example, with 12 tracks, END_OF_TRACK at queue index 11 shows the toast
            // and pops the queue screen.
            Toast.makeText(this.getActivity().getApplicationContext(), StringResourceIds.queueEnded, Toast.LENGTH_SHORT).show();
            Intent intent = new Intent();
            intent.setAction("com.solrovia.garrabex.tidal.pop_now_playing_queue_fragment");
            this.getLocalBroadcastManager().sendBroadcast(intent);
        }
    }

    // // Start of onCreateView, onViewCreated and onDestroyView /////

    @Override
    protected View createContentView(Context themedContext, ViewGroup container, Bundle savedInstanceState) {

        View view = super.createContentView(themedContext, container, savedInstanceState);

        this.getListView().setDivider(null);


        return view;
    }

    // // End of onCreateView, onViewCreated and onDestroyView /////

    @Override
    public void onRefreshRequested() {

        // Load the first page of data
        this.reloadListView();
    }

    @Override
    protected Class getViewModelClass() {
        return ListState.class;
    }

    @Override
    protected void onHeaderTextClick(final String title, final String copyrightText, final String providerText) {

        // If we're supposed to show the header layout and we have title text
        if (this.shouldShowHeader() && !TextUtils.isEmpty(title)) {

            Intent intent = new Intent();
            intent.setAction("com.solrovia.garrabex.tidal.launch_header_dialog");
            intent.putExtra("com.solrovia.garrabex.tidal.extra.title", title);
            getLocalBroadcastManager().sendBroadcast(intent);
        }
    }

    protected boolean shouldRefreshOnLoad() {

        return false;
    }

    /**
     * Returns the Id of the Placeholder text shown when the list is empty.
     *
     * @return The Id of the placeholder text.
     */
    protected int getPlaceholderTextResId() {
        return StringResourceIds.noTracks;
    }

    /**
     * Returns the Id of the theme for this Fragment.
     */
    @Override
    protected int getThemeResId() {

        return StyleIds.listTheme;
    }

    /**
     * Return the view id of the second layout to inflate for this Fragment,
     * return -1 if there is no second layout
     */
    @Override
    protected int getSecondaryLayoutId() {
        return -1;
    }

    /**
     * Returns the Id of the row menu to use.
     *
     * @return The Id of the menu to use.
     */
    protected int getItemLayoutId() {
        return ResourceIdsSetTwo.trackItem;
    }

    @Override
    protected Class getTaskClass() {

        return AsyncLoaderTask.class;
    }

    @Override
    protected Object getTaskData() {
        TrackParameter trackParameter = new TrackParameter();
        trackParameter.setTrackProvider(this);
        return trackParameter;
    }

    @Override
    protected AsyncTaskExecutorService.TaskListener getTaskListener() {
        return this;
    }

    @Override
    protected Object getTaskParam() {

        return TidalApi.getInstance();
    }

    @Override
    protected int getDefaultLimit() {
        // The default page size is 20. onPlayTaskFinished asks for 50 explicitly.
        return 20;
    }

    @Override
    protected String getTaskKey() {
        return null;
    }

    // // Start of Methods dealing with the list contents /////

    @Override
    protected int getResultCount(Intent dataIntent) {

        // Expects the "ResultSet" extra that AsyncLoaderTask.deliverResult puts on success.
        TrackResultSet result = (TrackResultSet) dataIntent.getSerializableExtra("ResultSet");

        //Check if we're appending
        if (this.getCurrentResultSet() != null) {

            //Append the new tracks to the current ones
            TrackResultSet tempResultSet = new TrackResultSet();
            // When appending, the total and offset come from the newest page but the ETag is kept
            // from the existing set. For example, 20 held tracks plus a page of 20 at offset 20
            // gives 40 tracks with offset 20.
            tempResultSet.setTotalNumberOfItems(result.getTotalNumberOfItems());
            tempResultSet.setOffset(result.getOffset());
            tempResultSet.setTracks(ArrayUtils.concat(getCurrentResultSet().getTracks(), result.getTracks()));
            tempResultSet.setEtag(getCurrentResultSet().getETag());
            this.setCurrentResultSet(tempResultSet);
        } else {
            this.setCurrentResultSet(result);
        }

        Track[] tracks = result.getTracks();
        // On the now playing screen, a page without a tracks array means the queue is empty, so
        // both now playing fragments are popped.
        if (this.isNowPlayingContext() && tracks == null) {
            //There are no queue tracks to show, so pop the now playing fragments
            Intent intent = new Intent();
            intent.setAction("com.solrovia.garrabex.tidal.pop_now_playing_and_queue_fragment");
            this.getLocalBroadcastManager().sendBroadcast(intent);
        }

        //Should we reload the play/pause state for all the list items
        if (this.shouldRefreshOnLoad() && this.getActivity() != null) {
            refreshList(false);
        }

        // Returns the size of the new page only, not the accumulated total.
        return (tracks != null ? tracks.length : 0);
    }

    @Override
    protected Object getSavedResultSet() {

        final ListState listState = (ListState) this.viewModel;

        return listState.savedResultSet;

    }

    /**
     * Return the ItemType for this Fragment. This is used to determine which type of list item to show (normal, album, or playlist)
     */
    protected ItemType getItemType() {
        return ItemType.TYPE_NORMAL;
    }

    @Override
    protected List toItemList(Object resultSet) {

        // Initialize an empty List
        List results = new ArrayList();
        if (resultSet != null) {

            TrackResultSet trackResultSet = (TrackResultSet) resultSet;

            Track[] ResultSet = trackResultSet.getTracks();

            int totalTracks = (ResultSet != null ? ResultSet.length : 0);
            // The queue index and play state are read once before the loop, so every row is built
            // from the same snapshot.
            int currentlyPlayingIndex = tidalQueue.getCurrentIndex();
            ZoneId activeZone = playerManager.getActiveZone();
            // Are we actively playing?
            final boolean activelyPlaying = (playStateManager.isBusy(activeZone) || playStateManager.hasPending(activeZone));

            for (int i = 0; i < totalTracks; i++) {

                Track track = ResultSet[i];

                // If the track isn't null
                if (track != null) {

                    String title = track.getTitle();
                    boolean allowStreaming = track.isAllowStreaming();
                    String secondaryText = track.getArtistsName();
                    String cover = TidalImages.buildImageUrl(track.getCover(), TidalImages.ImageType.TYPE_ALBUM, TidalImages.ImageSize.SIZE_SMALL);

                    ListItemConfig item = null;
                    // The item type picks the row layout. TYPE_NORMAL puts the cover URL in the
                    // subtitle and the artist in the key. Album rows carry only the title.
                    // Playlist and mix rows add the artist.
                    switch (getItemType()) {
                        case TYPE_NORMAL:
                            item = new ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_PLAYICON_CONTEXT_MENU);
                            item.setSubtitle(cover);
                            item.setKey(secondaryText);
                            break;
                        case TYPE_ALBUM:
                            item = new ListItemConfig(ListItemType.LIST_ITEM_COUNT_TEXT_PLAYICON_CONTEXT_MENU);
                            break;
                        case TYPE_PLAYLIST:
                        case TYPE_MIX:
                            item = new ListItemConfig(ListItemType.LIST_ITEM_COUNT_TEXT_SUBTEXT_PLAYICON_CONTEXT_MENU);
                            item.setKey(secondaryText);
                            break;
                    }

                    //Only add the item if the item config is not null
                    if (null != item) {
                        item.setTitle(title);

                        // On the now playing screen, a streamable row is selected and clickable
                        // when nothing is playing or when it comes before the current index. For
                        // example, with index 3 while playing, rows 0 to 2 are enabled and 3
                        // onward are not. Elsewhere both flags are set to !allowStreaming.
                        if (isNowPlayingContext() && allowStreaming) {
                            // Tracks before the current one, or any track when nothing is playing
                            boolean btnEnabled = (!activelyPlaying || i < currentlyPlayingIndex);
                            item.setSelected(btnEnabled);
                            item.setClickable(btnEnabled);
                        } else {
                            item.setSelected(!allowStreaming);
                            item.setClickable(!allowStreaming);
                        }
                        item.setContextMenuRes(this.getItemLayoutId());

                        //Tag the track with the container info of this Fragment
                        if (!isNowPlayingContext()) {
                            track.setContainerName(this.getContainerName());
                            track.setContainerId(this.getContainerId());
                            track.setContainerImageUrl(this.getContainerImageUrl());
                            track.setContentTypeString(this.getContentType().getValue());
                        }

                        item.setPayload(track);

                        // The sound quality badge id is stored through the item's setPosition.
                        final int resourceId = getSoundQualityBadgeId(track.getTrackSoundQuality());
                        item.setPosition(resourceId);
                        results.add(item);
                    }
                }
            }

            // Set the appropriate sound quality button
            this.setToolbarImageResource(this.selectedIndex = getHiResBadgeId(ResultSet));
        }

        return results;
    }

    @Override
    protected Drawable getNavigationIcon() {
        // Create a TypedValue for resolving the resourceId
        TypedValue tv = new TypedValue();
        // Resolve the attribute id to a resource id
        this.getThemedContext().getTheme().resolveAttribute(AttrIds2.navigationBackground, tv, true);

        // The navigation icon is combined with the theme's navigation background resource.
        final int iconResourceId = ApplicationSingleton.resolveThemeResourceId(getThemedContext(), AttrIds2.navigationIcon);

        // Combine the drawables
        return ApplicationSingleton.combineResources(this.getResources(), iconResourceId, tv.resourceId);
    }

    // // End of Methods dealing with the list contents /////

    /**
     * Task for loading tracks from TIDAL asynchronously.
     */
    public static class AsyncLoaderTask extends MediumPriorityAsyncTask implements ResultListener {

        /**
         * The inherited setter names do not match what they store. setFailureAction stores the error
         * action, setPageLimit the page size, setLoader this listener, setProgress the offset,
         * showData the TrackParameter, showError the success action, and onDataReceived the
         * TidalApi. loadTracks and deliverResult read all of them.
         */
        private LocalBroadcastManager resultListener;

        private int offset;
        private int pageSize;
        private String errorAction;
        private com.solrovia.garrabex.sdk.tidal.Error tidalError;
        private String successAction;
        private TidalApi tidalManager;

        private TrackResultSet resultSet;
        private TrackParameter parameter;

        /**
         * Helper method for loading tracks
         */
        protected TidalResult loadTracks(Void... args) {
            TidalResult errorCodeEnum = TidalResult.SUCCESS;
            try {
                // Only TidalException is caught. Its enum and error are kept for deliverResult,
                // and resultSet keeps its previous value.
                resultSet = parameter.getTrackProvider().fetchTracks(tidalManager, offset, pageSize, parameter.getParameter());
            } catch (TidalException je) {
                errorCodeEnum = je.getErrorEnum();
                tidalError = je.getError();
            }
            return errorCodeEnum;
        }

        /**
         * Delivers the result back to the caller.
         *
         * @param errorCodeEnum
         */
        protected void deliverResult(TidalResult errorCodeEnum) {

            final boolean success = (errorCodeEnum == TidalResult.SUCCESS);

            if (success) {
                Intent intent = new Intent();
                intent.setAction(successAction);
                intent.putExtra("ResultSet", resultSet);
                Track[] tracks = resultSet.getTracks();
                int trackCount = (tracks != null ? tracks.length : 0);
                // NoMoreData is true when offset plus page length equals the total, or when the
                // page is empty. For example, offset 40 with 20 tracks and a total of 60 gives
                // true; offset 0 with 20 tracks gives false.
                intent.putExtra("NoMoreData", (resultSet.getOffset() + trackCount == resultSet.getTotalNumberOfItems() || trackCount == 0));
                resultListener.sendBroadcast(intent);

            } else {
                Intent intent = new Intent();
                intent.setAction(errorAction);
                // On failure both the result enum and the captured error are sent; the error is
                // null if none was captured.
                intent.putExtra("com.solrovia.garrabex.tidal.error_code_enum", errorCodeEnum);
                intent.putExtra("com.solrovia.garrabex.tidal.error_code", tidalError);
                resultListener.sendBroadcast(intent);
            }
        }

        @Override
        public void setFailureAction(String errorAction) {
            /**
             * The action to use to notify listeners of an error.
             */
            this.errorAction = errorAction;
        }

        @Override
        public void setPageLimit(int pageSize) {
            /**
             * The page size to load
             */
            this.pageSize = pageSize;
        }

        @Override
        public void setLoader(LocalBroadcastManager resultListener) {
            /**
             * The listener to notify of the result.
             */
            this.resultListener = resultListener;
        }

        @Override
        public void setProgress(int offset) {
            /**
             * The offset to load
             */
            this.offset = offset;
        }

        @Override
        public void showData(Object parameter) {
            this.parameter = (TrackParameter) parameter;
        }

        @Override
        public void showError(String successAction) {
            /**
             * The action to use to notify listeners of data
             */
            this.successAction = successAction;
        }

        /**
         * Loads the tracks in the background.
         *
         * @param args unused.
         * @return The {@link TidalResult} of the load.
         */
        @Override
        protected Object doInBackground(Object[] args) {
            // The arguments are cast to Void[]; loadTracks does not read them.
            return loadTracks((Void[]) args);
        }

        /**
         * Delivers the result back to the caller.
         *
         * @param result
         */
        @Override
        protected void onPostExecute(Object result) {
            deliverResult((TidalResult) result);
        }

        @Override
        public void onDataReceived(Object tidalManager) {
            this.tidalManager = (TidalApi) tidalManager;
        }
    }

    // // end of AsyncLoaderTask ////

}
