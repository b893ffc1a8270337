/*
 * Shows a paged list of tracks in an Android list fragment and starts playback when a row is
 * tapped. Each page arrives as a TrackDataSet in a broadcast intent. getResultCount merges that
 * page into the accumulated set held in the BrivalorBrowseResults view model, and toItemList turns
 * the tracks into row configs whose payload is the Track itself. Loading runs in a loader class
 * taken from BrivaLorSingleton, created by reflection and given the TrackLoadParameter built in
 * onCreate. A click either broadcasts an unavailable-track dialog request or hands the whole
 * accumulated list and a start index to the singleton's playback. Player events for the zone
 * registered between onResume and onPause refresh the header controls.
 */
package app.brivalor.lists;

import com.solrovia.garrabex.ResourceIdsSetOne;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import app.brivalor.data.BrivalorBrowseResults;
import app.brivalor.fragment.AlertDialogFragment;
import app.ui.ListItemConfig;
import app.ui.ListItemType;
import app.ui.MediaListFragment;
import app.ui.ResultListener;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.brivalor.BrivaLorSingleton;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.brivalor.BrivaLorConstants;
import com.solrovia.garrabex.sdk.brivalor.BrivalorManager;
import com.solrovia.garrabex.sdk.brivalor.models.Track;
import com.solrovia.garrabex.sdk.brivalor.models.TrackDataSet;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlayerEvent;
import com.solrovia.garrabex.sdk.player.PlayerEventListener;
import com.solrovia.garrabex.sdk.player.PlayerFacade;
import com.solrovia.garrabex.widget.PriorityAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import util.ArrayUtils;

/**
 * This abstract class creates a list that displays a number of Tracks loaded page by page.
 * Subclasses will need to provide the tracks provider to use and the header text.
 *
 * Tracks selected from the list will automatically be started, or an alert dialog will be displayed
 * for a track that is unavailable.
 */
public abstract class BrivaLorTrackListFragment extends MediaListFragment implements PlayerEventListener {
    /**
     * Supplies the loader class for background tasks and starts playback; it is set in onAttach,
     * so it is null before the fragment is attached.
     */
    private BrivaLorSingleton brivalorSingleton;

    /**
     * Created in onCreate with the subclass's provider type, then passed to each loader and to
     * startPlayback.
     */
    private TrackLoadParameter loadParameter;
    /**
     * Holds the zone registered in onResume, so onPause unregisters from that same zone even if
     * the active zone changed in between.
     */
    private ZoneId registeredZone;
    protected PlayerFacade playerController;
    protected BrivalorManager brivalorManager;
    protected ApplicationSingleton appController;

    /**
     * Returned by getListType; toItemList picks each row's layout and key from it, and every
     * constant has a case in its switch.
     */
    public enum ListType {
        TYPE_COLLECTED_SONG,
        TYPE_ALBUM,
        TYPE_PLAYLIST,
        TYPE_MY_PLAYLIST,
        TYPE_PLAYLIST_ARTISTS
    }

    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

    /**
     * Subclasses should implement to provide a String resource containing the header text.
     *
     * @return A String resource containing header text.
     */
    public abstract int getHeaderText();

    @Override
    protected int getSecondaryLayoutId() {
        return -1;
    }

    /**
     * The loader class needs a public no-argument constructor and must be both a ResultListener
     * and a PriorityAsyncTask, or one of the two casts throws ClassCastException. Reflection
     * failures are rethrown as RuntimeException naming the class.
     */
    @Override
    protected final PriorityAsyncTask createBackgroundTask(int startAction, int resultAction) {
        Class loaderClass = brivalorSingleton.getLoaderClass();
        ResultListener resultListener = null;

        try {
            // A fresh loader is built on every call and is configured entirely through these
            // setters before it is returned, including the fragment's manager, broadcast manager
            // and load parameter.
            resultListener = (ResultListener) loaderClass.newInstance();

            resultListener.setPageLimit(resultAction);
            resultListener.setProgress(startAction);
            resultListener.onDataReceived(getBrivalorManager());
            resultListener.setLoader(getLocalBroadcastManager());
            resultListener.showError(getResultAction());
            resultListener.setFailureAction(getStartAction());
            resultListener.showData(getLoadParameter());

        } catch (java.lang.InstantiationException e) {
            throw new RuntimeException("InstantiationException while creating instance of [" + loaderClass + "]", e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException("IllegalAccessException while creating instance of [" + loaderClass + "]", e);
        }

        return (PriorityAsyncTask) resultListener;
    }

    @Override
    protected View getEmptyView2(LayoutInflater inflater) {
        // The layout's root view must be a TextView, because it is cast directly to take the
        // subclass's header string.
        View view = inflater.inflate(ResourceIdsSetOne.list_header_text, null, false);
        ((TextView) view).setText(getHeaderText());

        return view;
    }

    /**
     * A null data set or a null track array yields an empty list, and null entries are skipped, so
     * the list can be shorter than the array. Each row carries its Track as payload, which
     * onListItemClick, canSelectItem and indexOfTrack read back.
     */
    @Override
    protected List toItemList(Object dataResult) {
        List itemList = new ArrayList();
        ListItemConfig itemConfig;
        TrackDataSet trackDataSet = (TrackDataSet) dataResult;
        Track[] tracksList = (trackDataSet != null) ? trackDataSet.getTracks() : null;
        String name = null;
        String subtext = null;
        String albumName = null;
        int size = 0;

        if (tracksList != null) {
            size = tracksList.length;
        }

        for (int i = 0; i < size; i++) {
            if (tracksList[i] != null) {
                itemConfig = null;
                name = tracksList[i].getName();
                // A missing album or artist gives an empty string here rather than an exception.
                subtext = (tracksList[i].getAlbum() != null && tracksList[i].getAlbum().getArtist() != null) ? tracksList[i].getAlbum().getArtist().getName() : "";
                albumName = (tracksList[i].getAlbum() != null) ? tracksList[i].getAlbum().getName() :  "";
                // Only the first album image is used; no album, no image array or an empty array
                // gives "".
                String url = (tracksList[i].getAlbum() != null && tracksList[i].getAlbum().getImages() != null && tracksList[i].getAlbum().getImages().length > 0) ? tracksList[i].getAlbum().getImages()[0].getUrl() : "";

                switch (getListType()) {
                    case TYPE_ALBUM:
                    case TYPE_PLAYLIST:
                    case TYPE_MY_PLAYLIST:
                        itemConfig = new ListItemConfig(ListItemType.LIST_ITEM_TEXT_PLAYICON);
                        break;
                    case TYPE_PLAYLIST_ARTISTS:
                        itemConfig = new ListItemConfig(ListItemType.LIST_ITEM_TEXT_SUBTEXT_PLAYICON);
                        break;
                    case TYPE_COLLECTED_SONG:
                        itemConfig = new ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_PLAYICON);
                        // For collected songs the artwork URL goes into the subtitle slot of the
                        // art layout.
                        itemConfig.setSubtitle(url);
                        break;
                }

                // Only artist playlists and collected songs get a key. For a collected song with
                // artist "Artist" and album "Album" the key is "Artist / Album"; the other list
                // types leave the key unset.
                if (getListType() == ListType.TYPE_PLAYLIST_ARTISTS) {
                    itemConfig.setKey(subtext);
                } else if (getListType() == ListType.TYPE_COLLECTED_SONG) {
                    itemConfig.setKey(joinNonEmpty(subtext, albumName));
                }

                // The flag is true only when the track has no territory list; onListItemClick
                // sends clickable rows to the unavailable-track dialog and the others to playback.
                if (tracksList[i].getAvailableTerritories() == null) {
                    itemConfig.setClickable(true);
                } else {
                    itemConfig.setClickable(false);

                }

                itemConfig.setTitle(name);
                itemConfig.setPayload(tracksList[i]);
                itemList.add(itemConfig);
            }
        }

        return itemList;
    }

    @Override
    protected Object getSavedResultSet() {
        // Returns the accumulated set from the view model, so the result is null before the first
        // page is merged.
        return getTrackDataSet();
    }

    /**
     * A row is selected only while the active zone is busy or pending on a BrivaLor track and both
     * the track id and the position match the manager's current track. A duplicate of the playing
     * track elsewhere in the list stays unselected.
     */
    @Override
    protected boolean canSelectItem(ListItemConfig item, int index) {

        //If we're playing or starting a BrivaLor track
        if (((playerController.isBusy(appController.getActiveZone())) || playerController.hasPending(appController.getActiveZone())) && playerController.getSource(appController.getActiveZone()) == MediaSource.BRIVALOR_TRACK && brivalorManager.getCurrentTrack() != null) {
            Track track = (Track) item.getPayload();
            if (track != null && track.getId().equals(brivalorManager.getCurrentTrack().getId()) && (brivalorManager.getTrackIndex() == index)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Override to specify the current list type.
     */
    protected ListType getListType() {
        // Collected songs is the default, which selects the art layout and the artist / album key;
        // an override changes both in toItemList.
        return ListType.TYPE_COLLECTED_SONG;
    }

    @Override
    protected void onListItemClick(AdapterView l, View view, int position, long id, ListItemConfig item) {
        // A null item is ignored.
        if (item != null) {
            if (item.isClickable()) {
                showUnavailableTrackDialog((Track) item.getPayload());
            } else {
                // The start index comes from the payload object, not from the click position.
                startTrack(indexOfTrack((Track) item.getPayload()), item);
            }
        }
    }

    /**
     * Matches by reference, not by id, so a track id that appears twice resolves to the exact
     * instance the row holds. Returns -1 when that instance is not in the current data set.
     */
    private int indexOfTrack(Track track) {
        Track[] tracks = getTrackDataSet().getTracks();
        for (int i = 0; i < tracks.length; i++) {
            if (tracks[i] == track) {
                return i;
            }
        }
        return -1;
    }

    @Override
    protected void restoreResultSet(Bundle data, String resultSetKey) {

    }

    @Override
    protected void saveResultSet(Bundle data, String resultSetKey) {

    }

    @Override
    protected int getResultCount(Intent intent) {
        // The page arrives as a serialized TrackDataSet under the "ResultSet" extra; a missing
        // extra counts as zero results and leaves the stored set untouched.
        TrackDataSet trackDataSet = (TrackDataSet) intent.getSerializableExtra("ResultSet");

        if (trackDataSet == null)
            return 0;

        // Merging comes before counting, and the count covers only this page. With 20 tracks
        // stored and a 20-track page, the view model ends with 40 tracks and the method returns
        // 20.
        mergeTrackDataSet(trackDataSet);
        Track[] tracksList = trackDataSet.getTracks();
        return (tracksList != null) ? tracksList.length : 0;
    }

    /**
     * Show the Now Playing tracks screen.
     */
    private void showNowPlayingTracks() {
        // Nothing is shown here; a local broadcast with the cancellable extra set to false
        // requests the now-playing screen.
        Intent showNowPlayingTracksIntent = new Intent("com.solrovia.garrabex.brivalor.now_playing_tracks_fragment");
        showNowPlayingTracksIntent.putExtra("com.solrovia.garrabex.brivalor.extra.cancellable", false);
        getLocalBroadcastManager().sendBroadcast(showNowPlayingTracksIntent);
    }

    /**
     * Play the selected track, or show the Now Playing screen if it is already playing.
     */
    private void startTrack(int trackIndex, ListItemConfig itemConfig) {
        if (itemConfig.getPayload() != null) {
            Track track = (Track) itemConfig.getPayload();

            if (track != null) {
                // Unlike canSelectItem, this compares ids only and ignores the index, so tapping
                // any row holding the playing track's id opens Now Playing instead of restarting
                // playback.
                boolean isSelectingAlreadyPlayingTrack = (playerController.hasPending(appController.getActiveZone()) || playerController.isBusy(appController.getActiveZone())) && playerController.getSource(appController.getActiveZone()) == MediaSource.BRIVALOR_TRACK && brivalorManager.getCurrentTrack() != null && brivalorManager.getCurrentTrack().getId().equals(track.getId());

                new StringBuilder().append("startTrack - selectingAlreadyPlayingTrack: ").append(isSelectingAlreadyPlayingTrack);

                if (!isSelectingAlreadyPlayingTrack) {
                    // The whole accumulated set is copied into a new list, so playback receives
                    // every loaded track with trackIndex as its start, not only the tapped one.
                    ArrayList tracks = new ArrayList(Arrays.asList(getTrackDataSet().getTracks()));
                    playTracks(tracks, trackIndex, false);
                } else {
                    showNowPlayingTracks();
                }
            }
        }
    }

    /**
     * Show the dialog for unavailable BrivaLor Track.
     */
    private void showUnavailableTrackDialog(Track track) {
        Intent intent = new Intent();
        intent.putExtra("com.solrovia.garrabex.brivalor.alert_dialog_Id", track.getId());
        intent.putExtra("com.solrovia.garrabex.brivalor.alert_dialog_title", getResources().getString(StringResourceIds.track_unavailable_title));
        intent.putExtra("com.solrovia.garrabex.brivalor.alert_dialog_message", getResources().getString(StringResourceIds.track_unavailable_message));
        intent.putExtra("com.solrovia.garrabex.brivalor.alert_dialog_positive_button_text", getResources().getString(StringResourceIds.dialog_positive_button).toUpperCase());
        intent.putExtra("com.solrovia.garrabex.brivalor.alert_dialog_taskenum", AlertDialogFragment.AlertAction.UNAVAILABLE_TRACKS);
        // The dialog is requested by a local broadcast with this action; the receiver builds it
        // from the extras set above, and the button text is upper-cased in the default locale.
        intent.setAction("com.solrovia.garrabex.brivalor.launch_alert_dialog");
        getLocalBroadcastManager().sendBroadcast(intent);
    }

    /**
     * Retrieve the track list from the built category dataset.
     */
    protected TrackDataSet getTrackDataSet() {
        // resultModel is expected to be a BrivalorBrowseResults, matching getViewModelClass. The
        // result may be null before the first page is merged, which mergeTrackDataSet allows for.
        BrivalorBrowseResults modal = (BrivalorBrowseResults) viewModel;
        return modal.trackResults;
    }

    /**
     * Store a track list in the category dataset.
     *
     * @param newTrackDataSet TracksList
     */
    protected void setTrackDataSet(TrackDataSet newTrackDataSet) {
        // Replaces the stored set outright; mergeTrackDataSet calls it with either the first page
        // or a newly built merged set.
        BrivalorBrowseResults modal = (BrivalorBrowseResults) viewModel;
        modal.trackResults = newTrackDataSet;
    }

    protected Object getBrivalorManager() {
        return brivalorManager;
    }

    protected Object getLoadParameter() {
        return loadParameter;
    }

    /**
     * Play selected tracks at INDEX position with Shuffle option
     *
     * @param tracks TracksList
     * @param index  Track Index
     * @param shuffle shuffle playback
     */
    protected void playTracks(ArrayList tracks, int index, boolean shuffle) {
        // Forwards the list, start index, getOffset value, loader class and load parameter to the
        // singleton, with a null fourth argument and ContentKind.TRACK; startTrack always passes
        // false for shuffle.
        brivalorSingleton.startPlayback(getLocalBroadcastManager(), tracks, null, index, getOffset(), brivalorSingleton.getLoaderClass(), (TrackLoadParameter) getLoadParameter(), BrivaLorConstants.ContentKind.TRACK, shuffle);
    }

    /**
     * The first page is stored as it is. Each later page produces a new TrackDataSet with that
     * page's summary and paging objects, and with the old tracks followed by the new ones, so list
     * order matches load order. For example, 20 stored tracks plus a 20-track page at offset 20
     * give 40 tracks with paging offset 20.
     */
    private void mergeTrackDataSet(TrackDataSet newResultTrackDataSet) {
        if (getTrackDataSet() == null) {
            setTrackDataSet(newResultTrackDataSet);
        } else {
            TrackDataSet merged = new TrackDataSet();
            merged.setSummary(newResultTrackDataSet.getSummary());
            merged.setPaging(newResultTrackDataSet.getPaging());
            Track[] newTracks = newResultTrackDataSet.getTracks();
            Track[] currentTracks = getTrackDataSet().getTracks();
            merged.setTracks(ArrayUtils.concat(currentTracks, newTracks));
            merged.getSummary().setTotal(newResultTrackDataSet.getSummary().getTotal());
            merged.getPaging().setOffset(newResultTrackDataSet.getPaging().getOffset());
            merged.getPaging().setLimit(newResultTrackDataSet.getPaging().getLimit());

            setTrackDataSet(merged);
        }
    }

    @Override
    protected int getDefaultLimit() {
        return 20;
    }

    /**
     * Null and empty values are treated alike. ("A", "B") gives "A / B", ("A", "") gives "A",
     * (null, "B") gives "B", and two empty values give "".
     */
    private String joinNonEmpty(String a, String b) {
        String result = "";
        if (a != null && !a.contentEquals("")) {
            result = a;
            if (b != null && !b.contentEquals("")) {
                result += " / " + b;
            }
        } else if (b != null && !b.contentEquals("")) {
            result = b;
        }

        return result;
    }

    /**
     * Called from onCreate to set the provider type on the load parameter, so it must not depend
     * on the fragment's view.
     */
    protected abstract TracksProviderType getTracksProvider();

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        // onAttach runs before onCreate in the fragment lifecycle, so these fields are set before
        // loadParameter is built or any task, event or click uses them.
        playerController = PlayerFacade.getInstance();
        brivalorManager = BrivalorManager.getInstance();
        appController = ApplicationSingleton.getInstance();
        brivalorSingleton = BrivaLorSingleton.getInstance();
    }

    @Override
    protected Class getViewModelClass() {
        return BrivalorBrowseResults.class;
    }

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.list_theme;
    }

    @Override
    protected void handleTaskStarted(Intent taskIntent) {
        // Re-sends the given intent by local broadcast after replacing its action; the caller's
        // extras travel unchanged.
        taskIntent.setAction("com.solrovia.garrabex.brivalor.load_failed");
        getLocalBroadcastManager().sendBroadcast(taskIntent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        this.loadParameter = new TrackLoadParameter();
        loadParameter.setTracksProvider(getTracksProvider());
    }

    @Override
    public void onPause() {
        new StringBuilder().append("onPause this [").append(this).append("]");
        super.onPause();

        // Unregisters with the saved zone so it matches the registration made in onResume.
        playerController.unregisterListener(this, registeredZone);
    }

    @Override
    public void onResume()
    {
        new StringBuilder().append("onResume this [").append(this).append("]");
        super.onResume();

        // Registration happens on every resume, against whichever zone is active at that moment.
        registeredZone = appController.getActiveZone();
        playerController.registerListener(this, registeredZone);
    }

    @Override
    public void onPlayerEvent(ZoneId zoneEnum, MediaSource audioSourceEnum, PlayerEvent status) {
        new StringBuilder().append("onSystemStateChanged - status: ").append(status).append(", zoneEnum: ").append(zoneEnum)
                .append(", audioSourceEnum: ").append(audioSourceEnum);

        // Only play-state changes for BrivaLor on the active zone refresh the header controls; other
        // events and zones are ignored.
        if (zoneEnum == appController.getActiveZone() && audioSourceEnum == MediaSource.BRIVALOR_TRACK) {
            switch (status) {
                case END_OF_TRACK:
                case PAUSED:
                case EXTERNAL_PAUSE:
                case PLAY_STARTED:
                case RESUMED:
                    reinitializeHeaderActionControls();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Checks if a BrivaLor track is currently playing and belongs to the tracklist
     * displayed.
     *
     * @return true if BrivaLor specific track is currently playing; false otherwise.
     */
    protected boolean isPlayingTrackInList() {
        // Matches by id anywhere in the accumulated set with no index check, so duplicates count
        // too. A null data set or track array gives false instead of throwing.
        if (((playerController.isBusy(appController.getActiveZone())) || playerController.hasPending(appController.getActiveZone())) && (playerController.getSource(appController.getActiveZone()) == MediaSource.BRIVALOR_TRACK) && (getTrackDataSet() != null) && (getTrackDataSet().getTracks() != null) && (brivalorManager.getCurrentTrack() != null)) {
            for (Track track : getTrackDataSet().getTracks()) {
                if (track != null && track.getId().equals(brivalorManager.getCurrentTrack().getId())) {
                    return true;
                }
            }
        }

        return false;
    }

}
