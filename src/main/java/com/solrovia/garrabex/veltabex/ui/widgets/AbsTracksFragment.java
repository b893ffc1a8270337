/*
 * Pages Veltabex tracks into a list, turns them into list rows and starts playback when a row or a
 * menu item is chosen. Loading runs through AsyncLoaderTask: getTaskData hands it the shared
 * RequestParameters, whose track provider is this fragment, and the task broadcasts either the
 * fetched TrackDataSet or an error through LocalBroadcastManager. Each page is merged into the
 * tracks held in the VeltabexSessionState view model, which getDataSet and setDataSet read and
 * write. Playback goes through playTrack, which either starts a NowPlayingLoadTask at once or
 * first loads the remaining pages and lets accumulateResult start playback when they arrive.
 * Subclasses shape the behaviour by overriding hooks such as getItemType, getTrackListMode,
 * getMenuId and the container getters.
 */
package com.solrovia.garrabex.veltabex.ui.widgets;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solrovia.garrabex.AppResIds;
import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.player.PlayerContentType;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlayerFacade;
import com.solrovia.garrabex.sdk.veltabex.VeltabexErrorCode;
import com.solrovia.garrabex.sdk.veltabex.VeltabexManager;
import com.solrovia.garrabex.sdk.veltabex.models.Image;
import com.solrovia.garrabex.sdk.veltabex.models.VeltabexException;
import com.solrovia.garrabex.sdk.veltabex.models.StreamingQualityEnum;
import com.solrovia.garrabex.sdk.veltabex.models.Track;
import com.solrovia.garrabex.sdk.veltabex.models.TrackDataSet;
import com.solrovia.garrabex.widget.AsyncTaskExecutorService;

import app.pririlor.AlbumSummary;
import app.ui.ListItemConfig;
import app.ui.ListItemType;
import app.ui.ResultListener;
import app.ui.MediumPriorityAsyncTask;
import veltabex.nowplaying2.NowPlayingLoadTask;
import veltabex.listeners.Refreshable;
import app.veltabex.session2.VeltabexSessionState;
import app.veltabex.ui.VeltabexContextMenuFragment;
import app.veltabex.ui.RequestParameters;
import app.veltabex.ui.TrackSetProvider;
import util.ArrayUtils;
import util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * Creates and handles listeners on a list view of Veltabex {@link Track}s.
 */
public abstract class AbsTracksFragment extends VeltabexContextMenuFragment implements AsyncTaskExecutorService.TaskListener, veltabex.listeners.ResultListener, Refreshable, TrackSetProvider {
    /**
     * Session singleton, set in onAttach; it supplies the current track and index, the shuffle
     * flag and the streaming quality used throughout.
     */
    protected VeltabexManager veltabexSession;
    /**
     * PlayerFacade controller object
     */
    protected PlayerFacade playerManager;
    /**
     * Application level object
     */
    protected ApplicationSingleton appController;
    /**
     * Shared with AsyncLoaderTask through getTaskData. It is created in onCreate with this
     * fragment as track provider, and it carries the container info plus the track position and
     * shuffle flag for a deferred playback.
     */
    private RequestParameters containerLoader;
    /**
     * Non-null while a NowPlayingLoadTask is pending, which makes startPlayTrackTask do nothing;
     * onResult clears it so the next play request can start.
     */
    private NowPlayingLoadTask playTrackTask;
    /** Whether the last listed track is hi-res, and the toolbar's playing icon for it. */
    private boolean lastTrackHires;
    /**
     * Computed at the end of each toItemList pass and reapplied to the toolbar in onResume.
     */
    private int playingIconId;

    /**
     * SEARCH plays only the chosen track, QUEUE sets the last flag of NowPlayingLoadTask, and
     * OTHERS may load all remaining pages before playing.
     */
    public enum TrackListMode {
        SEARCH,
        QUEUE,
        OTHERS
    }

    /**
     * Chooses the row layout and key format in toItemList and the content type in getContentType.
     */
    public enum ItemType {
        TYPE_NORMAL,
        TYPE_ALBUM,
        TYPE_FAVORITE,
        TYPE_NOW_PLAYING_QUEUE,
        TYPE_PLAYLIST,
        TYPE_PLAYLIST_CONTENTS
    }

    @Override
    public void onAttach(Context activity) {

        new StringBuilder().append("onAttach this [").append(this).append("]");

        // The player, application and Veltabex singletons are fetched here. Methods that use them
        // need the fragment attached.
        super.onAttach(activity);

        /// Retrieve player instance
        playerManager = PlayerFacade.getInstance();

        /// Retrieve App level object
        appController = ApplicationSingleton.getInstance();

        veltabexSession = VeltabexManager.getInstance();
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        setHasOptionsMenu(true);
        // getTaskData calls setContainerInfo on this object, so loading must not start before
        // onCreate has run.
        containerLoader = new RequestParameters();
        containerLoader.setTrackProvider(this);
    }


    @Override
    protected int getDefaultLimit() {

        // Page size asked for on each load: 50 tracks.
        return 50;
    }

    @Override
    protected int getSecondaryLayoutId() {

        return -1;
    }

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.themeResId;
    }


    @Override
    protected Object getTaskParam() {

        // AsyncLoaderTask casts the data it receives in onDataReceived to VeltabexManager, so the
        // session singleton is what it uses for fetching.
        return VeltabexManager.getInstance();
    }


    @Override
    protected Object getTaskData() {


        // Container info is rebuilt on every call, so each load reflects the current container
        // getters and content type.
        containerLoader.setContainerInfo(buildContainerInfo());
        return containerLoader;
    }

    @Override
    protected AsyncTaskExecutorService.TaskListener getTaskListener() {

        return this;
    }

    @Override
    protected boolean canSelectItem(ListItemConfig item, int position) {
        // Only the row of the current Veltabex track is selectable, and only while the active zone is
        // busy or pending on the VELTABEX_TRACK source.
        if ((playerManager.isBusy(appController.getActiveZone()) || playerManager.hasPending(appController.getActiveZone()))
                && playerManager.getSource(appController.getActiveZone()) == MediaSource.VELTABEX_TRACK
                && veltabexSession.getCurrentTrack() != null) {
            // Rows built by toItemList always carry a Track payload, so this cast holds for them.
            Track track = (Track) item.getPayload();
            // In a reorderable list the same track can appear in several rows, so the row position
            // must also equal the session's current index; only that one row is selected.
            if (isReorderable()) {
                return veltabexSession.getCurrentTrackIndex() == position && track.getID().equals(veltabexSession.getCurrentTrack().getID());
            }

            return track.getID().equals(veltabexSession.getCurrentTrack().getID());
        }
        return false;
    }


    @Override
    protected void onListItemClick(AdapterView parent, View view, int position, long id, ListItemConfig item) {
        if (item != null && item.getPayload() != null) {
            // Uses the session's current shuffle flag and does not force a restart, so tapping the
            // track that is already playing opens the now-playing screen instead.
            playListItem(position, item, veltabexSession.isShuffle(), false);
        }

    }

    protected int getMenuId() {
        return -1;
    }

    protected int getContextMenuId() {
        return -1;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        int menuId = getMenuId();

        // A negative ID, the default -1, means that no menu is inflated.
        if (menuId >= 0) {
            inflater.inflate(menuId, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true even when nothing was handled, so every selection is consumed here.
        if (getDataSet() != null) {
            handleMenuItem(item);
        }
        return true;
    }

    protected void handleMenuItem(MenuItem item) {
        if (item.getItemId() == ViewIds.playAll) {
            if (getDataSet() != null && getDataSet().getItems() != null) {
                // Play all starts the first row whose payload is a Track and forces a restart, so
                // it plays even if that track is already playing.
                for (int i = 0; i < getItemCount(); i++) {
                    ListItemConfig itemAt = getItemAt(i);

                    if (itemAt != null && itemAt.getPayload() instanceof Track) {
                        playListItem(i, itemAt, veltabexSession.isShuffle(), true);
                        break;
                    }
                }
            }

        } else if (item.getItemId() == ViewIds.shuffle && getDataSet() != null && getDataSet().getItems() != null) {
            // Picks an index in [0, length), for example 0 to 19 for 20 tracks. Random.nextInt
            // throws for a zero bound; onPrepareOptionsMenu hides this item when the set is empty.
            int itemIndex = new Random(System.nanoTime()).nextInt(getDataSet().getItems().length);

            ListItemConfig itemAt = getItemAt(itemIndex);

            if (itemAt != null && itemAt.getPayload() instanceof Track) {
                // Shuffle is forced on here, whatever the session's setting.
                playListItem(itemIndex, itemAt, true, false);
            }
        }


    }


    protected int getEmptyTextId() {
        return StringResourceIds.emptyText;
    }

    @Override
    protected View getEmptyView2(LayoutInflater inflater) {

        // Inflated without a parent; subclasses change the message through getEmptyTextId.
        TextView view = (TextView) inflater.inflate(ResourceIdsSetOne.headerTextLayout, null, false);
        view.setText(getEmptyTextId());

        return view;
    }


    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem playAllItem = menu.findItem(ViewIds.playAll);
        MenuItem shuffleItem = menu.findItem(ViewIds.shuffle);
        MenuItem extra1 = menu.findItem(ViewIds.extra1);
        MenuItem extra2 = menu.findItem(ViewIds.extra2);

        // All four items are shown only when at least one track has been loaded, and they are
        // hidden otherwise.
        boolean enabled = (getDataSet() != null && getDataSet().getItems() != null && getDataSet().getItems().length != 0);

        if (playAllItem != null) {
            playAllItem.setVisible(enabled);
        }
        if (shuffleItem != null) {
            shuffleItem.setVisible(enabled);
        }
        if (extra1 != null) {
            extra1.setVisible(enabled);
        }
        if (extra2 != null) {
            extra2.setVisible(enabled);
        }
        super.onPrepareOptionsMenu(menu);
    }


    @Override
    public void onResult(boolean result) {
        // Called back by NowPlayingLoadTask, which received this fragment as its listener.
        playTrackTask = null;
    }


    protected boolean isReorderable() {
        return false;
    }

    protected int getHiResIconId(Object data) {
        // data is the boxed result of Track.isHires(). The icon is used only when the track is
        // hi-res and the session streams at a hi-res quality; -1 means no icon.
        if ((boolean) data) {
            if (isHighResQuality()) {
                return AppResIds.hiresTrackIcon;
            }
            return -1;
        }
        return -1;
    }

    protected int getPlayingIconId(Object data) {
        // The toolbar icon needs both a visible header and a hi-res last track.
        if ((shouldShowHeader() && (boolean) data)) {
            return AppResIds.hiresToolbarIcon;
        }

        return -1;

    }

    /**
     * Appends a new page to the loaded items and takes the total and offset from the new page. For
     * example, 50 loaded items plus a page of 50 at offset 50 with total 120 gives 100 items,
     * offset 50 and total 120. A null page is ignored, and the first page is stored as it is.
     */
    private void mergeDataSet(TrackDataSet dataSet) {
        if (dataSet != null) {
            if (getDataSet() != null) {
                TrackDataSet ds = new TrackDataSet();
                ds.setTotal(dataSet.getTotal());
                ds.setOffset(dataSet.getOffset());

                Track[] arr = ArrayUtils.concat(getDataSet().getItems(), dataSet.getItems());

                ds.setItems(arr);
                setDataSet(ds);

            } else {
                setDataSet(dataSet);

            }
        }
    }

    @Override
    public void refresh() {
        reloadListView();
    }


    @Override
    protected List toItemList(Object data) {


        ListItemConfig item = null;


        List<ListItemConfig> resultSet = new ArrayList<>();

        // Data that is not a TrackDataSet gives an empty list, but the toolbar icon below is still
        // updated.
        if (data instanceof TrackDataSet) {

            Track[] tracks = ((TrackDataSet) data).getItems();

            if (tracks != null) {
                for (Track track : tracks) {
                    if (track != null) {
                        String trackTitle = track.getTitle();
                        String artistName = track.getArtistName();
                        String albumName = track.getAlbumName();
                        String albumImageUrl = track.getAlbumArtURI(Image.ImageSizeEnum.SMALL);
                        boolean isAvailable = track.isDisplayable();

                        // Normal and favorite rows show album art, and their small image URL is
                        // placed in the subtitle slot.
                        switch (getItemType()) {
                            case TYPE_NORMAL:
                            case TYPE_FAVORITE:


                                item = new ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_PLAYICON_CONTEXT_MENU);

                                item.setSubtitle(albumImageUrl);

                                break;
                            case TYPE_ALBUM:
                            case TYPE_PLAYLIST:
                            case TYPE_NOW_PLAYING_QUEUE:
                                item = new ListItemConfig(ListItemType.LIST_ITEM_TEXT_SUBTEXT_PLAYICON_CONTEXT_MENU);

                                break;
                            case TYPE_PLAYLIST_CONTENTS:
                                item = new ListItemConfig(ListItemType.LIST_ITEM_DRAG_TEXT_SUBTEXT_PLAYICON);

                                break;
                            default:
                                item = null;
                                break;
                        }

                        if (item != null) {
                            // Album and playlist rows are keyed by artist only; every other type
                            // uses the combined artist and album text.
                            if (getItemType() != ItemType.TYPE_ALBUM && getItemType() != ItemType.TYPE_PLAYLIST) {
                                item.setKey(formatArtistAlbum(artistName, albumName));
                            } else {
                                item.setKey(artistName);
                            }
                            item.setTitle(trackTitle);
                            item.setSelected(!isAvailable);
                            item.setClickable(!isAvailable);
                            // Overwritten for every row, so after the loop it holds the value of
                            // the last non-null track, or the previous value when no row was
                            // built.
                            lastTrackHires = track.isHires();
                            // The context menu resource goes into the row's title resource slot,
                            // and the hi-res icon ID goes into its position slot.
                            item.setTitleRes(getContextMenuId());
                            item.setPayload(track);
                            item.setPosition(getHiResIconId(track.isHires()));

                            resultSet.add(item);
                        }
                    }
                }
            }
        }
        // The toolbar icon follows the last track and is shown only while the streaming quality is
        // hi-res.
        playingIconId = getPlayingIconId(lastTrackHires);
        setToolbarImageResource(isHighResQuality() ? playingIconId : -1);
        return resultSet;
    }

    /**
     * Joins the non-empty parts: ("A", "B") gives "A / B", (null, "B") gives "B", ("A", "") gives
     * "A", and two empty or null values give "".
     */
    private String formatArtistAlbum(String artistName, String albumName) {
        String message;
        if (artistName == null || artistName.contentEquals("")) {
            if (albumName != null && !albumName.contentEquals("")) {
                message = albumName;
            } else {
                message = "";
            }
        } else if (albumName != null && !albumName.contentEquals("")) {
            message = artistName + " / " + albumName;
        } else {
            message = artistName;
        }
        return message;
    }

    @Override
    protected String getTaskKey() {
        return null;
    }

    protected ItemType getItemType() {
        return ItemType.TYPE_NORMAL;

    }

    /**
     * Play a list item.
     *
     * @param position         The position in the list of the item to play.
     * @param item             The item stored in the list at the time of calling this method.
     * @param isShuffled       If the items should be shuffled before being played.
     * @param forceRestartPlay Whether to start playback even if the track is already playing.
     */
    protected void playListItem(int position, ListItemConfig item, boolean isShuffled, boolean forceRestartPlay) {
        // The payload must be a Track, or the cast throws.
        playTrack(position, (Track) item.getPayload(), isShuffled, forceRestartPlay);
    }

    /**
     * Get the {@link PlayerContentType} associated with the underlying media content.
     *
     * @return The {@link PlayerContentType} of the underlying media content.
     */
    protected PlayerContentType getContentType() {
        // TYPE_NORMAL, TYPE_NOW_PLAYING_QUEUE and TYPE_PLAYLIST_CONTENTS fall through to
        // NO_CONTENT.
        PlayerContentType contentType = PlayerContentType.NO_CONTENT;
        switch (getItemType()) {
            case TYPE_ALBUM:
                contentType = PlayerContentType.ALBUM;
                break;
            case TYPE_FAVORITE:
                contentType = PlayerContentType.FAVORITE;
                break;
            case TYPE_PLAYLIST:
                contentType = PlayerContentType.PLAYLIST;
                break;
            default:
                break;
        }

        return contentType;
    }

    @Override
    protected void handleTaskStarted(Intent intent) {
        // Replaces the action of the given intent before it is broadcast locally, so listeners
        // receive it under this action.
        intent.setAction("com.solrovia.garrabex.veltabex.load_failure_intent_action");
        getLocalBroadcastManager().sendBroadcast(intent);
    }


    /**
     * Nothing is read from the Bundle, because the tracks persist in the VeltabexSessionState view
     * model; saveResultSet below writes nothing for the same reason.
     */
    @Override
    protected void restoreResultSet(Bundle state, String resultSetKey) {

    }

    @Override
    protected void saveResultSet(Bundle state, String resultSetKey) {

    }

    @Override
    protected int getResultCount(Intent intent) {
        int count = 0;
        // The page is merged into the data set, but the count returned is for this page alone. A
        // missing extra, or one of another type, gives 0.
        if (intent.getSerializableExtra("ResultSet") instanceof TrackDataSet) {
            TrackDataSet set = (TrackDataSet) intent.getSerializableExtra("ResultSet");

            mergeDataSet(set);
            if (set.getItems() != null) {
                count = set.getItems().length;
            }
        }
        return count;
    }


    @Override
    protected Object getSavedResultSet() {
        // getViewModelClass returns VeltabexSessionState, so this cast matches the view model the
        // base class creates.
        return ((VeltabexSessionState) viewModel).tracks;
    }

    protected void setDataSet(TrackDataSet tracks) {
        ((VeltabexSessionState) viewModel).tracks = tracks;
    }

    /**
     * @return The {@link com.solrovia.garrabex.sdk.veltabex.models.TrackDataSet} from the {@link AbsTracksFragment}.
     */
    protected TrackDataSet getDataSet() {
        return ((VeltabexSessionState) viewModel).tracks;
    }

    /**
     * Gets the TrackListMode for the current TracksFragment
     *
     * @return The track list mode.
     */
    protected TrackListMode getTrackListMode() {
        return TrackListMode.OTHERS;
    }

    /**
     * Gets the container id for the TracksFragment
     *
     * @return The String container id.
     */
    protected String getContainerId() {
        return "";
    }

    /**
     * Gets the container name for the TracksFragment
     *
     * @return The String container name.
     */
    protected String getContainerName() {
        return "";
    }

    /**
     * Gets the container type for the TracksFragment
     *
     * @return The String container type.
     */
    protected String getContainerType() {
        return "";
    }

    public AlbumSummary buildContainerInfo() {
        new StringBuilder().append(" setContainerInfo getContainerName = ").append(getContainerName())
                .append(" getContainerId = ").append(getContainerId()).append("getServiceContentType = ").append(getContentType().getValue());

        // Built from the container getters plus the numeric value of the content type; subclasses
        // that leave the getters alone send empty strings.
        return new AlbumSummary(getContainerId(), getContainerName(), getContainerType(), getContentType().getValue());
    }

    @Override
    public int accumulateResult(String callName, Object result, Intent intent, boolean haveIncompleteData) {
        // Handles the full load that playTrack requested. It merges the page, then starts playback
        // with the position and shuffle flag that came back as broadcast extras. For example,
        // offset 50 and a page of 70 move the offset to 120 and return 70. A page with null items
        // returns 0 and plays nothing.
        resetBackgroundTaskState();
        if (result instanceof TrackDataSet) {
            TrackDataSet set = ((TrackDataSet) result);

            if (set.getItems() != null) {
                mergeDataSet(set);

                startPlayTrackTask(intent.getIntExtra("com.solrovia.garrabex.veltabex.extra.track_position", 0), intent.getBooleanExtra("com.solrovia.garrabex.veltabex.extra.is_shuffled", false));

                setOffset(getOffset() + set.getItemsCount());
                // Marks the list as fully loaded after this result.
                noMoreData = true;
                return set.getItemsCount();
            }
        }
        return 0;
    }

    @Override
    protected Class getViewModelClass() {
        return VeltabexSessionState.class;
    }

    @Override
    protected Class getTaskClass() {
        return AsyncLoaderTask.class;
    }

    @Override
    public boolean shouldRetry(String callName, Intent intent) {
        // Always asks for a retry, after clearing the background task state.
        resetBackgroundTaskState();
        return true;
    }

    @Override
    public void onTaskCanceled(String callName) {
        resetBackgroundTaskState();
    }

    /**
     * In SEARCH mode only the chosen track is queued, at position 0; for example, currentPosition
     * 3 queues just items[3]. Other modes queue every loaded track from currentPosition.
     * currentPosition must index into the loaded items.
     */
    private void startPlayTrackTask(int currentPosition, boolean isShuffled) {
        if (playTrackTask == null) {
            Track[] tracks;

            int position;

            if (getTrackListMode() == TrackListMode.SEARCH) {
                tracks = new Track[1];
                tracks[0] = getDataSet().getItems()[currentPosition];
                position = 0;
            } else {
                tracks = getDataSet().getItems();
                position = currentPosition;
            }


            // The tracks are handed over as a new ArrayList. The last flag is true only in QUEUE
            // mode, and this fragment is the listener whose onResult clears playTrackTask.
            playTrackTask = new NowPlayingLoadTask(new ArrayList<>(Arrays.asList(tracks)), getLocalBroadcastManager(), this, isShuffled, (getTrackListMode() == TrackListMode.QUEUE) ? true : false);
            playTrackTask.execute(new Integer[]{position});
        }
    }

    protected void playTrack(int trackPosition, Track selectedTrack, boolean isShuffled, boolean forceRestartPlay) {
        // Three cases follow: re-selecting the playing track only updates shuffle and shows now
        // playing; a fully loaded set or a non-OTHERS mode plays at once; otherwise the remaining
        // tracks are loaded first.
        boolean selectingAlreadyPlayingTrack = isAlreadyPlaying(selectedTrack);
        new StringBuilder().append("startTrack - selectingAlreadyPlayingTrack: ").append(selectingAlreadyPlayingTrack)
                .append(", mPlayTrackTask: ").append(playTrackTask);
        if (!forceRestartPlay && selectingAlreadyPlayingTrack) {
            veltabexSession.setShuffle(isShuffled);
            showNowPlayingFragment();
        } else if ((getDataSet().getItemsCount() >= getDataSet().getTotal()) || getTrackListMode() != TrackListMode.OTHERS) {
            // Reached when the loaded count is at least the total, or the mode is SEARCH or QUEUE.
            // For example, 50 of 50 loaded plays now, while 50 of 120 in OTHERS goes to the load
            // branch.
            startPlayTrackTask(trackPosition, isShuffled);
        } else if (!isBackgroundTaskRunning()) {
            // Not all tracks are loaded yet: fetch the rest before starting playback
            containerLoader.setPageIndex(trackPosition);
            // The page index holds the track position and the enabled flag holds the shuffle
            // choice; AsyncLoaderTask echoes both back as extras, and accumulateResult reads them.
            containerLoader.setEnabled(isShuffled);

            Intent dataReceiverIntent = new Intent();
            dataReceiverIntent.setAction("com.solrovia.garrabex.veltabex.now_playing_loading_fragment");
            getLocalBroadcastManager().sendBroadcast(dataReceiverIntent);

            // Loading resumes from the current offset. Because of the isBackgroundTaskRunning
            // guard, a tap made while a load is running is ignored.
            startTask(getOffset(), getDataSet().getTotal());
        }
    }

    protected boolean isAlreadyPlaying(Track track) {
        // True only when the active zone is busy or pending on the VELTABEX_TRACK source and the
        // session's current track has the same track ID.
        return track != null &&
                (playerManager.hasPending(appController.getActiveZone()) || playerManager.isBusy(appController.getActiveZone())) &&
                playerManager.getSource(appController.getActiveZone()) == MediaSource.VELTABEX_TRACK &&
                veltabexSession.getCurrentTrack() != null &&
                veltabexSession.getCurrentTrack().getTrackId() == track.getTrackId();
    }

    private void showNowPlayingFragment() {
        Intent dataReceiverIntent = new Intent();
        dataReceiverIntent.setAction("com.solrovia.garrabex.veltabex.now_playing_fragment");
        // The now-playing screen is requested as not cancellable.
        dataReceiverIntent.putExtra("com.solrovia.garrabex.veltabex.extra.cancellable", false);
        getLocalBroadcastManager().sendBroadcast(dataReceiverIntent);
    }

    private boolean isHighResQuality() {
        // Only the 96 and 192 hi-res qualities count as hi-res.
        return (veltabexSession.getStreamingQuality() == StreamingQualityEnum.HIGH_RES_96) || (veltabexSession.getStreamingQuality() == StreamingQualityEnum.HIGH_RES_192);
    }

    @Override
    public void onResume() {

        new StringBuilder().append("onResume this [").append(this).append("]");

        // Restores the icon computed by the last toItemList pass; onPause clears it so it does not
        // stay on the toolbar while this fragment is paused.
        setToolbarImageResource(isHighResQuality() ? playingIconId : -1);
        super.onResume();
    }

    @Override
    public void onPause() {

        new StringBuilder().append("onPause this [").append(this).append("]");

        setToolbarImageResource(-1);
        super.onPause();
    }

    /**
     * Loads a page of tracks and broadcasts the result.
     */
    public static class AsyncLoaderTask extends MediumPriorityAsyncTask implements ResultListener {

        /**
         * These are filled through the inherited setters below. showError sets successAction,
         * setFailureAction sets errorAction, setPageLimit sets limit, setProgress sets offset and
         * setLoader sets the broadcast manager.
         */
        private String successAction;
        private String errorAction;
        private LocalBroadcastManager resultCallback;

        /**
         * Set in onDataReceived; fetchTracks needs it before it runs.
         */
        private VeltabexManager veltabexSession;
        /**
         * Written by fetchTracks in the background and read by handleResult in onPostExecute.
         */
        private TrackDataSet resultSet;

        /**
         * Error details from a caught VeltabexException, sent with the failure broadcast; null
         * after a successful fetch.
         */
        private com.solrovia.garrabex.sdk.veltabex.models.Error error;
        private int limit, offset;
        private RequestParameters requestParameters;

        @Override
        public void setPageLimit(int pageLimit) {
            this.limit = pageLimit;
        }

        @Override
        public void setFailureAction(String action) {
            this.errorAction = action;
        }

        @Override
        public void showError(String errorMsg) {
            this.successAction = errorMsg;
        }

        @Override
        public void setLoader(LocalBroadcastManager mBroadcastManager) {
            this.resultCallback = mBroadcastManager;
        }

        @Override
        public void setProgress(int progress) {
            this.offset = progress;
        }

        @Override
        public void showData(Object data) {
            // Receives the RequestParameters object that the fragment returns from getTaskData.
            this.requestParameters = (RequestParameters) data;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The parameters are cast to Void[] and are not read by fetchTracks.
            return fetchTracks((Void[]) params);
        }

        @Override
        public void onDataReceived(Object data) {
            veltabexSession = (VeltabexManager) data;
        }

        @Override
        protected void onPostExecute(Object result) {
            // fetchTracks always returns a VeltabexErrorCode, so this cast matches.
            VeltabexErrorCode errorCode = (VeltabexErrorCode) result;
            handleResult(errorCode);
        }

        protected VeltabexErrorCode fetchTracks(Void... arg0) {

            VeltabexErrorCode error = VeltabexErrorCode.GARRABEX_VELTABEX_SUCCESS;

            try {

                // The provider is the fragment that registered itself in onCreate. Only
                // VeltabexException is caught here.
                resultSet = requestParameters.getTrackProvider().provideTracks(veltabexSession, offset, limit, requestParameters.getParameter());

                // Container details are added only to non-empty pages.
                if (resultSet != null && resultSet.getItems() != null && resultSet.getItems().length > 0) {

                    AlbumSummary containerInfo = requestParameters.getContainerInfo();
                    if (containerInfo != null) {
                        // When the container has no subtitle, the medium album art of the first
                        // track is used in its place.
                        String subTittle = StringUtils.isEmpty(containerInfo.getSubtitle()) ? resultSet.getItems()[0].getAlbumArtURI(Image.ImageSizeEnum.MEDIUM) : containerInfo.getSubtitle();
                        for (Track track : resultSet.getItems()) {

                            // Only tracks without a container ID receive these container fields,
                            // so tracks that already have one keep theirs.
                            if (StringUtils.isNullOrEmpty(track.getContainerId())) {
                                track.setContainerName(containerInfo.getArtUrl());
                                track.setContainerId(containerInfo.getTitle());
                                track.setContainerImageUrl(subTittle);
                                track.setContentTypeString(containerInfo.getKey());
                            }

                        }
                    }
                }
            } catch (VeltabexException e) {
                // The error code and details come from the exception. Exceptions of other types
                // are not caught here.
                error = e.getErrorEnum();
                this.error = e.getError();
            }


            return error;
        }

        protected void handleResult(VeltabexErrorCode errorCode) {

            if (errorCode == VeltabexErrorCode.GARRABEX_VELTABEX_SUCCESS) {

                //
                // Broadcast results
                //
                Intent dataReceiverIntent = new Intent();
                dataReceiverIntent.setAction(successAction);
                dataReceiverIntent.putExtra("ResultSet", resultSet);
                // The position and shuffle flag go back to the fragment, where accumulateResult
                // reads them to start playback.
                dataReceiverIntent.putExtra("com.solrovia.garrabex.veltabex.extra.track_position", requestParameters.getPageIndex());
                dataReceiverIntent.putExtra("com.solrovia.garrabex.veltabex.extra.is_shuffled", requestParameters.isEnabled());
                boolean noMoreData = false;
                if (resultSet != null) {

                    int itemsCount = (resultSet.getItems() != null) ? resultSet.getItems().length : 0;
                    // For example, offset 100 with 20 items and total 120 gives true, and offset
                    // 50 with 50 items and total 120 gives false. An empty page also gives true,
                    // and a null result set leaves it false.
                    if (((resultSet.getOffset() + itemsCount) == resultSet.getTotal()) || itemsCount == 0) {
                        noMoreData = true;
                    }
                }

                dataReceiverIntent.putExtra("NoMoreData", noMoreData);
                resultCallback.sendBroadcast(dataReceiverIntent);

            } else {

                // Broadcast the error
                Intent dataReceiverIntent = new Intent();
                dataReceiverIntent.setAction(errorAction);
                // Both the error object and its code travel with the failure broadcast; the object
                // is null if the exception carried none.
                dataReceiverIntent.putExtra("com.solrovia.garrabex.veltabex.extra.error_code", error);
                dataReceiverIntent.putExtra("com.solrovia.garrabex.veltabex.extra.error_code_enum", errorCode);
                resultCallback.sendBroadcast(dataReceiverIntent);
            }

        }
    }


}
