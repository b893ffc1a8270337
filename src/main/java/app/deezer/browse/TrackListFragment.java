/*
 * Shows a paged list of Deezer tracks, plays the list from the tapped row, and keeps the list in
 * step with player events. Loads run in a loader task whose class comes from DeezerSingleton and
 * is created by reflection. Results reach getResultCount, which appends each page to the tracks
 * cached in the DeezerContent view model, and toItemList turns those tracks into rows that carry a
 * TrackItem payload. A tap opens the now-playing screen, shows an unavailable dialog, or hands the
 * whole cached list and the row's index to DeezerSingleton.playTrack. Between onResume and onPause
 * the fragment listens to the active zone's player, and subclasses supply the container, source,
 * provider and menu.
 */
package app.deezer.browse;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import app.deezer.data.DeezerContent;
import app.deezer.menu.LibraryItemType;
import app.ui.ListItemConfig;
import app.ui.ListItemType;
import app.ui.ResultListener;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetTwo;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.StyleResourceIds;
import com.solrovia.garrabex.deezer.ui.AlertDialogFragment;
import com.solrovia.garrabex.deezer.ui.DeezerSingleton;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.deezer.DeezerServiceFacade;
import com.solrovia.garrabex.sdk.deezer.models.ContainerInfo;
import com.solrovia.garrabex.sdk.deezer.models.Track;
import com.solrovia.garrabex.sdk.deezer.models.TrackDataSet;
import com.solrovia.garrabex.sdk.player.PlayerContentType;
import com.solrovia.garrabex.sdk.player.PlayerEvent;
import com.solrovia.garrabex.sdk.player.PlayerEventListener;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlayerFacade;
import com.solrovia.garrabex.widget.PriorityAsyncTask;

import java.util.ArrayList;
import java.util.List;

public abstract class TrackListFragment extends DeezerContextMenuFragment implements PlayerEventListener {

    /**
     * Set in onAttach and null before it; the click, selection and player-event paths read all
     * three fields.
     */
    protected DeezerServiceFacade deezerManager;
    private ApplicationSingleton garrabexApp;
    private PlayerFacade playerManager;

    /**
     * Asks by broadcast for an alert with localized title, message and button text and the
     * TRACK_UNAVAILABLE task. It is shown when a row flagged as unplayable is tapped.
     */
    private void showTrackUnavailableDialog() {
        Intent intent = new Intent();
        intent.putExtra("alert_dialog_title", getResources().getString(StringResourceIds.trackUnavailableTitle));
        intent.putExtra("alert_dialog_message", getResources().getString(StringResourceIds.trackUnavailableMessage));
        intent.putExtra("alert_dialog_positive_button_text", getResources().getString(StringResourceIds.alertPositiveButton));
        intent.putExtra("alert_dialog_task_enum", AlertDialogFragment.AlertTask.TRACK_UNAVAILABLE);
        intent.setAction("com.solrovia.garrabex.deezer.launch_alert_dialog");
        getLocalBroadcastManager().sendBroadcast(intent);
    }

    private void startTrack(int position, ListItemConfig listItemConfig) {
        boolean shuffle = false;
        boolean selectingAlreadyPlayingTrack = false;
        // When shown, the header takes position 0 and starts shuffled playback.
        if (shouldShowHeader()) {
            // With a header shown, a tap on the header arrives as position 0 with no row config
            // and turns on shuffle in the service. Every other position is shifted down by one so
            // it indexes the track list: list position 3 plays track index 2.
            if (listItemConfig == null && position == 0) {
                deezerManager.setShuffle(true);
                shuffle = true;
            } else {
                position--;
            }
        }
        if (listItemConfig != null && listItemConfig.getPayload() instanceof TrackItem) {
            TrackItem trackItem = (TrackItem) listItemConfig.getPayload();

            // A row counts as already playing only when the active zone is busy or pending on a
            // DEEZER_TRACK or DEEZER_ARTIST source and the service's current track id matches.
            // Unreadable tracks are compared by their alternative id. A header tap skips this
            // check and plays from index 0 with shuffle.
            if ((playerManager.hasPending(garrabexApp.getActiveZone()) || playerManager.isBusy(garrabexApp.getActiveZone()))
                    && (playerManager.getSource(garrabexApp.getActiveZone()) == MediaSource.DEEZER_TRACK
                    || playerManager.getSource(garrabexApp.getActiveZone()) == MediaSource.DEEZER_ARTIST) && deezerManager.getCurrentTrack() != null) {
                long id = trackItem.isReadable() ? trackItem.getId() : trackItem.getAlternativeId();
                if (deezerManager.getCurrentTrack().getId() == id) {
                    selectingAlreadyPlayingTrack = true;
                }
            }
        }
        new StringBuilder().append("startTrack - selectingAlreadyPlayingTrack: ").append(selectingAlreadyPlayingTrack);

        if (selectingAlreadyPlayingTrack) {
            showNowPlayingTracks();
        } else {
            // Playback gets the full cached list rather than the single row, so position must
            // index that list; while no tracks are cached a tap starts nothing.
            if (((DeezerContent) viewModel).track != null && ((DeezerContent) viewModel).track.getTracks() != null) {
                playTracks(((DeezerContent) viewModel).track.getTracks(), position, shuffle);
            }
        }
    }

    /**
     * Describes the container by the subclass's id, title, subtitle and source value. The
     * TrackParameter comes from createParameter, so subclasses can supply their own, but the cast
     * requires a TrackParameter.
     */
    private void playTracks(List<Track> tracks, int position, boolean shuffle) {
        ContainerInfo mAlbumInformation = new ContainerInfo(getContainerId(), getContainerTitle(), getContainerSubtitle(),
                getSource().getValue());
        TrackParameter Parameter = (TrackParameter) createParameter();
        Parameter.setLimit(getOffset());
        Parameter.setPosition(position);
        Parameter.setShuffle(shuffle);
        Parameter.setQueueMode(isQueueMode());
        Parameter.setWithMenu(false);
        // The header flag handed to the player follows isAutoPlay, not shouldShowHeader.
        Parameter.setShowHeader(isAutoPlay());

        DeezerSingleton deezerSingleton = DeezerSingleton.getInstance();
        deezerSingleton.playTrack(tracks, mAlbumInformation, getLocalBroadcastManager(),
                DeezerSingleton.getAsyncLoaderTaskClass(), Parameter);
    }

    private void showNowPlayingTracks() {
        Intent intent = new Intent();
        intent.setAction("com.solrovia.garrabex.deezer.now_playing_tracks_fragment");
        getLocalBroadcastManager().sendBroadcast(intent);
    }

    @Override
    protected int getThemeResId() {
        return StyleResourceIds.listTheme;
    }

    /**
     * Default row style; subclasses override it to change which layout toItemList uses.
     */
    protected TrackListType getTracksType() {
        return TrackListType.TYPE_NORMAL;
    }

    @Override
    protected int getDefaultLimit() {
        return 20;
    }

    @Override
    protected View getEmptyView2(LayoutInflater inflater) {
        // Subclasses change the empty-list text through getEmptyMessageRes.
        View view = inflater.inflate(ResourceIdsSetOne.emptyListText, null, false);
        ((TextView) view).setText(getEmptyMessageRes());
        return view;
    }

    @Override
    protected View createContentView(Context context, ViewGroup container, Bundle savedInstanceState) {
        View view = super.createContentView(context, container, savedInstanceState);
        // The shuffle header is added only when shouldShowHeader is true, and that same check
        // makes startTrack shift positions by one.
        if (shouldShowHeader()) {
            View header = View.inflate(context, ResourceIdsSetOne.shuffleHeader, null);
            ApplicationSingleton.styleView(header);
            getListView().addHeaderView(header);
        }
        return view;
    }

    @Override
    protected void handleTaskStarted(Intent output) {
        // Whatever intent the base class hands over is sent under the load-failure action.
        output.setAction("com.solrovia.garrabex.deezer.on_load_failure");
        getLocalBroadcastManager().sendBroadcast(output);
    }

    /**
     * Uses the same merge as the radio list. When tracks are cached, the cached list is extended
     * in place and wrapped in a new TrackDataSet carrying the new page's checksum, limit, offset
     * and total; otherwise the page becomes the cache. The return value counts only the new page,
     * so 20 cached plus 20 new leave 40 cached and return 20. A non-TrackDataSet extra returns 0.
     */
    @Override
    protected int getResultCount(Intent resultCdl) {
        int resultSize = 0;
        if (resultCdl.getSerializableExtra("ResultSet") instanceof TrackDataSet) {
            TrackDataSet trackDataSet = (TrackDataSet) resultCdl.getSerializableExtra("ResultSet");
            if (((DeezerContent) viewModel).track != null) {
                TrackDataSet mergedDataSet = new TrackDataSet();
                mergedDataSet.setChecksum(trackDataSet.getChecksum());
                mergedDataSet.setLimit(trackDataSet.getLimit());
                mergedDataSet.setOffset(trackDataSet.getOffset());
                mergedDataSet.setTotal(trackDataSet.getTotal());

                if (trackDataSet.getTracks() != null) {
                    ((DeezerContent) viewModel).track.getTracks().addAll(trackDataSet.getTracks());
                }
                mergedDataSet.setTracks(((DeezerContent) viewModel).track.getTracks());
                ((DeezerContent) viewModel).track = mergedDataSet;
            } else {
                ((DeezerContent) viewModel).track = trackDataSet;
            }
            if (trackDataSet.getTracks() != null) {
                resultSize = trackDataSet.getTracks().size();
            }
        }

        return resultSize;
    }

    /**
     * Builds one row per non-null track; input that is not a TrackDataSet yields an empty list.
     */
    @Override
    protected List toItemList(Object resultSet) {
        List<ListItemConfig> tracksItemList = new ArrayList<>();

        if (resultSet instanceof TrackDataSet) {
            TrackDataSet TrackDataSet = (TrackDataSet) resultSet;

            List<Track> listOfTracks = TrackDataSet.getTracks();
            int tracksSize = listOfTracks != null ? listOfTracks.size() : 0;

            if (tracksSize > 0) {
                for (Track track : listOfTracks) {
                    if (track != null) {
                        String trackTitle = track.getTitle();
                        boolean readable = track.isReadable();
                        // A missing artist or album gives empty names and images and an album
                        // count of 0, and the TrackItem below gets -1 for the missing ids.
                        String artistName = track.getArtist() != null ? track.getArtist().getArtistName() : "";
                        String albumName = track.getAlbum() != null ? track.getAlbum().getAlbumTitle() : "";
                        int noOfAlbums = track.getArtist() != null ? track.getArtist().getArtistNoOfAlbums() : 0;
                        String artistThumb = track.getArtist() != null ? track.getArtist().getThumbnailUrl() : "";
                        String albumCover = track.getAlbum() != null ? track.getAlbum().getAlbumCover() : "";
                        String coverBig = track.getAlbum() != null ? track.getAlbum().getCoverBig() : "";
                        // The subtitle joins artist and album with a dash and drops whichever part
                        // is empty. Artist A with album B gives "A - B"; artist A with no album
                        // gives "A".
                        String subtitle = "";
                        if (util.StringUtils.isNotEmpty(artistName)) {
                            subtitle = artistName;
                        }
                        if (util.StringUtils.isNotEmpty(albumName)) {
                            if (util.StringUtils.isNotEmpty(subtitle)) {
                                subtitle = subtitle + " - ";
                            }
                            subtitle = subtitle + albumName;
                        }
                        ListItemConfig trackListItem = null;
                        // The list type picks the row layout. Only the layouts that include a
                        // subtext get the subtitle, through setKey.
                        switch (getTracksType()) {
                            case TYPE_NORMAL:
                            case TYPE_PLAYLIST:
                            case TYPE_CHARTS:
                                trackListItem = new ListItemConfig(ListItemType.LIST_ITEM_COUNT_TEXT_SUBTEXT_PLAYICON_CONTEXT_MENU);
                                trackListItem.setKey(subtitle);
                                break;
                            case TYPE_ALBUM:
                            case TYPE_RECOMMENDED:
                                trackListItem = new ListItemConfig(ListItemType.LIST_ITEM_COUNT_TEXT_PLAYICON_CONTEXT_MENU);
                                break;
                            case TYPE_SEARCH_TRACK:
                                trackListItem = new ListItemConfig(ListItemType.LIST_ITEM_TEXT_SUBTEXT_PLAYICON_CONTEXT_MENU);
                                trackListItem.setKey(subtitle);
                                break;
                        }

                        // The switch covers all six TrackListType values, so trackListItem is set
                        // here.
                        trackListItem.setTitle(trackTitle);
                        trackListItem.setContextMenuRes(getTrackItemLayout());

                        // The context id and source tag come from overridable hooks, which default
                        // to -1 and an empty string.
                        TrackItem trackItem = new TrackItem(track.getTitle(), track.getId(), (track.getAlternative() == null) ? -1
                                : track.getAlternative().getId(), artistName, albumName, track.isReadable(),
                                (track.getAlbum() != null) ? track.getAlbum().getAlbumId() : -1,
                                (track.getArtist() != null) ? track.getArtist().getArtistId() : -1,
                                getDefaultContextId(), noOfAlbums, albumCover, artistThumb, getSourceTag(), coverBig);
                        // A track that is neither readable nor has an alternative is flagged as
                        // selected and clickable. onListItemClick reads the selected flag and
                        // shows the unavailable dialog instead of playing the track.
                        if (!readable && track.getAlternative() == null) {
                            trackListItem.setSelected(true);
                            trackListItem.setClickable(true);
                        } else {
                            trackListItem.setSelected(false);
                            trackListItem.setClickable(false);
                        }
                        trackListItem.setPayload(trackItem);
                        tracksItemList.add(trackListItem);
                    }
                }
            }
        }

        return tracksItemList;
    }

    protected int getTrackItemLayout() {
        return ResourceIdsSetTwo.trackListItem;
    }

    protected int getEmptyMessageRes() {
        return StringResourceIds.noTracks;

    }

    @Override
    protected int getSecondaryLayoutId() {
        return -1;
    }

    /* Listener */
    @Override
    protected void onListItemClick(AdapterView parent, View view, int position, long id, ListItemConfig listItemConfig) {
        // Flagged rows open the unavailable dialog. Every other tap goes to startTrack, including
        // a header tap with its null config.
        if (listItemConfig != null && listItemConfig.isSelected()) {
            showTrackUnavailableDialog();
        } else {
            startTrack(position, listItemConfig);
        }
    }

    @Override
    public void onResume() {
        new StringBuilder().append("onResume this [").append(this).append("]");
        super.onResume();
        // Registration lasts only while the fragment is resumed; onPause removes this listener
        // from the active zone again.
        playerManager.registerListener(this, garrabexApp.getActiveZone());
    }

    @Override
    public void onPause() {
        new StringBuilder().append("onPause this [").append(this).append("]");
        super.onPause();
        playerManager.removeMetadataListenerForZone(this, garrabexApp.getActiveZone());
    }

    @SuppressWarnings("unchecked")
    @Override
    protected PriorityAsyncTask createBackgroundTask(int mPage, int mVisibility) {
        // Creates the loader by reflection from the class that DeezerSingleton names. That class
        // needs an accessible no-argument constructor and must be both a ResultListener and a
        // PriorityAsyncTask, or the casts fail. mVisibility goes to setPageLimit, mPage to
        // setProgress, the result action to showError, the start action to setFailureAction, and a
        // fresh parameter to showData.
        ResultListener listener = null;
        Class clazz = DeezerSingleton.getAsyncLoaderTaskClass();
        try {
            listener = (ResultListener) clazz.newInstance();
            listener.setPageLimit(mVisibility);
            listener.setProgress(mPage);
            listener.onDataReceived(getDeezerManagerObject());
            listener.setLoader(getLocalBroadcastManager());
            listener.showError(getResultAction());
            listener.setFailureAction(getStartAction());
            listener.showData(createParameter());
        } catch (java.lang.InstantiationException e) {
            throw new RuntimeException("InstantiationException while creating instance of [" + clazz + "]", e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException("IllegalAccessException while creating instance of [" + clazz + "]", e);
        }

        return (PriorityAsyncTask) listener;
    }

    @Override
    protected Class getViewModelClass() {
        return DeezerContent.class;
    }

    @Override
    protected Object getSavedResultSet() {
        return ((DeezerContent) viewModel).track;
    }

    @Override
    protected void restoreResultSet(Bundle savedInstanceState, String contentName) {

    }

    @Override
    protected void saveResultSet(Bundle outState, String contentName) {

    }

    @Override
    public void onAttach(Context context) {
        new StringBuilder().append("onAttach this [").append(this).append("]");
        super.onAttach(context);
        // Android calls onAttach before onResume and before any tap, so these fields are set
        // before registerListener and startTrack use them.
        playerManager = PlayerFacade.getInstance();
        garrabexApp = ApplicationSingleton.getInstance();
        deezerManager = DeezerServiceFacade.getInstance();
    }

    // True when the item is the track that is currently playing.
    @Override
    protected boolean canSelectItem(ListItemConfig listItemConfig, int position) {
        boolean selectingAlreadyPlayingTrack = false;
        // Uses the same match as startTrack but without the header shift. The payload is cast to
        // TrackItem, so rows must carry one, and a null payload yields false.
        if (playerManager.isBusy(garrabexApp.getActiveZone()) || playerManager.hasPending(garrabexApp.getActiveZone())) {
            if ((playerManager.getSource(garrabexApp.getActiveZone()) == MediaSource.DEEZER_TRACK
                    || playerManager.getSource(garrabexApp.getActiveZone()) == MediaSource.DEEZER_ARTIST)
                    && deezerManager.getCurrentTrack() != null) {
                Object payload = listItemConfig.getPayload();
                if (payload != null) {
                    TrackItem trackItem = (TrackItem) payload;
                    selectingAlreadyPlayingTrack = (trackItem.isReadable() ? trackItem.getId() : trackItem.getAlternativeId()) == deezerManager.getCurrentTrack()
                            .getId();
                }
            }
        }

        return selectingAlreadyPlayingTrack;
    }

    /**
     * Default context id and source tag copied into every TrackItem; subclasses override these to
     * tag their rows.
     */
    protected long getDefaultContextId() {
        return -1L;
    }

    protected String getSourceTag() {
        return "";
    }

    @Override
    public void onPlayerEvent(ZoneId zoneId, MediaSource source, PlayerEvent event) {
        // Reacts only to events from the active zone on a Deezer track or artist source. When
        // playback starts, queue mode drops the cached tracks and reloads the list, while other
        // lists call refreshList(false).
        if (zoneId == garrabexApp.getActiveZone()
                && (source == MediaSource.DEEZER_TRACK || source == MediaSource.DEEZER_ARTIST)
                && event == PlayerEvent.PLAY_STARTED) {
            if (isQueueMode()) {
                (((DeezerContent) viewModel)).track = null;
                reloadListView();
            } else {
                refreshList(false);
            }
        } else if (isQueueMode() && ((DeezerContent) viewModel).track != null
                && ((DeezerContent) viewModel).track.getTracks() != null
                && ((DeezerContent) viewModel).track.getTracks().size() > 0
                && deezerManager.getQueueSize() == (((DeezerContent) viewModel).track.getTracks().size() - 1)
                && zoneId == garrabexApp.getActiveZone()
                && (source == MediaSource.DEEZER_TRACK || source == MediaSource.DEEZER_ARTIST)
                && event == PlayerEvent.END_OF_TRACK && !playerManager.isBusy(zoneId)
                && !playerManager.hasPending(zoneId)) {
            // This branch runs in queue mode at the end of a track, once the player is neither
            // busy nor pending and the service's queue size is one less than the cached track
            // count, for example 9 queued against 10 cached. It shows a toast and asks by
            // broadcast to close the now-playing queue screen.
            if (isQueueMode()) {
                Toast.makeText(getActivity().getApplicationContext(), StringResourceIds.queueEnded, Toast.LENGTH_SHORT).show();
                Intent intent = new Intent();
                intent.setAction("com.solrovia.garrabex.deezer.pop_now_playing_queue_fragment");
                getLocalBroadcastManager().sendBroadcast(intent);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        int menuResId = getMenuResId();
        // A negative id from getMenuResId leaves the list without an options menu.
        if (menuResId >= 0) {
            inflater.inflate(menuResId, menu);
        }
    }

    /* Sub classes */

    public enum TrackListType {
        /**
         * Selects the row layout in toItemList; subclasses choose one by overriding getTracksType.
         */
        TYPE_NORMAL, TYPE_ALBUM, TYPE_RECOMMENDED, TYPE_PLAYLIST, TYPE_CHARTS, TYPE_SEARCH_TRACK,
    }

    protected abstract int getMenuResId();

    protected abstract PlayerContentType getSource();

    /**
     * Queue mode changes what playTracks tells the player and how onPlayerEvent reacts to the
     * start and end of playback.
     */
    protected boolean isQueueMode() {
        return false;
    }

    protected boolean isAutoPlay() {
        return false;
    }

    protected abstract LibraryItemType getProvider();

    protected abstract String getContainerId();

    protected abstract String getContainerTitle();

    protected abstract String getContainerSubtitle();

    /**
     * Handed to the loader task through onDataReceived; subclasses may pass a different object.
     */
    protected Object getDeezerManagerObject() {
        return DeezerServiceFacade.getInstance();
    }

    /**
     * Returns a fresh TrackParameter that holds only the provider. Overrides must still return a
     * TrackParameter, because playTracks casts the result.
     */
    protected Object createParameter() {
        TrackParameter Parameter = new TrackParameter();
        Parameter.setTracksProvider(getProvider());
        return Parameter;
    }

}
