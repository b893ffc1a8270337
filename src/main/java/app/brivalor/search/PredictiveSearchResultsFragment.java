/*
 * Shows a combined search result list for one text query, with up to three tracks, artists, albums
 * and playlists, each kind under its own header row. SearchTask runs a single ALL-scope search in
 * the background and broadcasts either the result set or an error. The success broadcast hands the
 * set to getResultCount, which stores it in the BrivalorBrowseResults view model, and toItemList
 * turns it into rows. Clicks either start playback, show an unavailable-track dialog, or broadcast
 * an intent that opens a detail or full-results screen. The hosting search screen calls setQuery
 * as the user types, which cancels the running search and loads again with the new text.
 */
package app.brivalor.search;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.brivalor.BrivaLorSingleton;
import com.solrovia.garrabex.sdk.brivalor.ErrorCode;
import com.solrovia.garrabex.sdk.brivalor.BrivaLorConstants;
import com.solrovia.garrabex.sdk.brivalor.BrivalorManager;
import com.solrovia.garrabex.sdk.brivalor.models.Album;
import com.solrovia.garrabex.sdk.brivalor.models.AlbumDataSet;
import com.solrovia.garrabex.sdk.brivalor.models.Artist;
import com.solrovia.garrabex.sdk.brivalor.models.ArtistDataSet;
import com.solrovia.garrabex.sdk.brivalor.models.ImageUtility;
import com.solrovia.garrabex.sdk.brivalor.models.BrivaLorException;
import com.solrovia.garrabex.sdk.brivalor.models.Playlist;
import com.solrovia.garrabex.sdk.brivalor.models.PlaylistDataSet;
import com.solrovia.garrabex.sdk.brivalor.models.SearchDataSet;
import com.solrovia.garrabex.sdk.brivalor.models.Track;
import com.solrovia.garrabex.sdk.brivalor.models.TrackDataSet;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlayerFacade;
import com.solrovia.garrabex.widget.PriorityAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import app.brivalor.data.BrivalorBrowseResults;
import app.brivalor.fragment.AlertDialogFragment;
import brivalor.ImageSize;
import app.ui.ListItemConfig;
import app.ui.ListItemType;
import app.ui.MediaListFragment;
import app.ui.StringSelectListener;
import app.ui.MediumPriorityAsyncTask;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * BrivaLor fragment for displaying predictive search results.
 */
public class PredictiveSearchResultsFragment extends MediaListFragment implements StringSelectListener {

    /**
     * Player state for the active zone, read by canSelectItem and startTrack to tell whether a
     * BrivaLor track is busy or pending. Set in onAttach.
     */
    private PlayerFacade playerManager;
    /**
     * Source of the current BrivaLor track, whose id is compared with a selected track's id. Set
     * in onAttach.
     */
    private BrivalorManager brivalorManager;
    /**
     * Query for the next SearchTask and for the search-query extra on outgoing intents. It is set
     * from the arguments in onCreate, replaced by setQuery, and kept across state saves by
     * saveResultSet and restoreResultSet.
     */
    private String searchQuery;
    /**
     * Used only by showNowPlaying. Every other broadcast goes through getLocalBroadcastManager().
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The casts in searchResults and setSearchResults rely on the view model being of this class.
     */
    @Override
    protected Class getViewModelClass() {
        return BrivalorBrowseResults.class;
    }

    /**
     * The result set is held by the BrivalorBrowseResults view model rather than a field.
     * getSavedResultSet and the header-marker clicks both read it from here.
     */
    private SearchDataSet searchResults() {
        return ((BrivalorBrowseResults) viewModel).searchResults;
    }

    /**
     * setQuery passes null to clear old results before a reload, and getResultCount stores each
     * new set.
     */
    private void setSearchResults(SearchDataSet searchResults) {
        ((BrivalorBrowseResults) viewModel).searchResults = searchResults;
    }

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.x0;
    }

    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

    @Override
    protected boolean shouldShowHomeUp() {
        return true;
    }

    @Override
    protected int getSecondaryLayoutId() {
        return StringResourceIds.xd;
    }

    /**
     * Despite the method name, SearchTask uses this action for the failure broadcast, with the
     * error code and error object as extras.
     */
    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.brivalor.predictive_search_result_fail";
    }

    /**
     * SearchTask broadcasts this action on success, with the result set under "ResultSet".
     */
    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.brivalor.predictive_search_result_success";
    }

    /**
     * Passed through as the limit of each search. toItemList still shows at most three rows of
     * each kind.
     */
    @Override
    protected int getDefaultLimit() {
        return 20;
    }

    @Override
    protected int getResultCount(Intent intent) {
        // The whole result set is kept in the view model, so getSavedResultSet and the header
        // clicks read this same object. The returned count is 0 whatever the set holds.
        setSearchResults((SearchDataSet) intent.getSerializableExtra("ResultSet"));
        return 0;
    }

    @Override
    protected void saveResultSet(Bundle bundle, String dataTag) {
        // Only the query text goes into the bundle. The results themselves stay in the view model.
        bundle.putString("SearchQuery", searchQuery);
    }

    @Override
    protected void restoreResultSet(Bundle bundle, String dataTag) {
        // Restores the query that saveResultSet wrote under "SearchQuery".
        searchQuery = bundle.getString("SearchQuery");
    }

    @Override
    public void onAttach(Context context) {
        new StringBuilder().append("onAttach this [").append(this).append("]");
        super.onAttach(context);
        brivalorManager = BrivalorManager.getInstance();
        playerManager = PlayerFacade.getInstance();
        broadcastManager = LocalBroadcastManager.getInstance(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        new StringBuilder().append("onCreate [").append(this).append("]");
        super.onCreate(savedInstanceState);
        // The query comes under the same argument key that BrivaLorSearchFragment writes when it
        // creates this fragment. getArguments() is used without a null check, so the fragment must
        // be created with arguments.
        searchQuery = getArguments().getString("com.solrovia.garrabex.brivalor.extra.search_query");
    }

    @Override
    public void onStringSelected(String selection) {
    }

    @Override
    protected String getDataKey() {
        return "BrivaLorPredictiveSearchResultFragment";
    }

    /**
     * Each kind gets a header row only when its array is non-empty. The header gets a tag and a
     * marker payload only when the summary total is above 3. For example, a total of 5 tracks
     * gives a tagged header with a TrackResultsMarker followed by 3 track rows. A total of 2 gives
     * an empty tag and no payload, so clicking that header does nothing in onListItemClick. The
     * order is tracks, artists, albums, then playlists.
     */
    @Override
    protected List toItemList(Object data) {
        ArrayList<ListItemConfig> list = new ArrayList<ListItemConfig>();
        if (data != null) {
            SearchDataSet result = (SearchDataSet) data;
            ListItemConfig config;
            if (result.getTrackDataSet() != null
                    && result.getTrackDataSet().getTracks() != null
                    && result.getTrackDataSet().getTracks().length > 0) {

                config = new ListItemConfig(ListItemType.LIST_ITEM_TEXT_INFO);
                config.setTitle(getString(StringResourceIds.qn).toUpperCase
                        (Locale.getDefault()));
                // Here the summary total is compared, not the length of the array, so the tag
                // reflects how many results exist on the server side.
                if (result.getTrackDataSet().getSummary().getTotal() > 3) {
                    config.setTag(getString(StringResourceIds.nc).toUpperCase
                            (Locale.getDefault()));
                    config.setPayload(new TrackResultsMarker());
                } else {
                    config.setTag("");
                }
                list.add(config);
                list.addAll(trackItems(result.getTrackDataSet()));
            }

            if (result.getArtistDataSet() != null
                    && result.getArtistDataSet().getArtists() != null
                    && result.getArtistDataSet().getArtists().length > 0) {
                config = new ListItemConfig(ListItemType.LIST_ITEM_TEXT_INFO);
                config.setTitle(getString(StringResourceIds.X1).toUpperCase
                        (Locale.getDefault()));
                if (result.getArtistDataSet().getSummary().getTotal() > 3) {
                    config.setTag(getString(StringResourceIds.nc).toUpperCase
                            (Locale.getDefault()));
                    config.setPayload(new ArtistResultsMarker());
                } else {
                    config.setTag("");
                }
                list.add(config);
                list.addAll(artistItems(result.getArtistDataSet()));
            }

            if (result.getAlbumDataSet() != null
                    && result.getAlbumDataSet().getAlbums() != null
                    && result.getAlbumDataSet().getAlbums().length > 0) {
                // Albums with a null or empty territory list are dropped. The loop runs from the
                // end so that ArrayUtils.remove, which returns a shorter array, never shifts an
                // index still to be visited. For example, removing index 2 of [a,b,c,d] leaves
                // indices 0 and 1 unchanged for the next steps.
                Album[] tempAlbum = result.getAlbumDataSet().getAlbums();
                for (int i = tempAlbum.length - 1; i >= 0; i--) {
                    if (tempAlbum[i].getAvailableTerritories() == null ||
                            tempAlbum[i].getAvailableTerritories().length == 0)
                        tempAlbum = ArrayUtils.remove(tempAlbum, i);
                }

                // The filtered array is written back into the shared result set, so a later
                // AlbumResultsMarker click sends only the filtered albums. If every album is
                // removed, the header is still added with no rows under it.
                result.getAlbumDataSet().setAlbums(tempAlbum);
                config = new ListItemConfig(ListItemType.LIST_ITEM_TEXT_INFO);
                config.setTitle(getString(StringResourceIds.F).toUpperCase
                        (Locale.getDefault()));
                if (result.getAlbumDataSet().getSummary().getTotal() > 3) {
                    config.setTag(getString(StringResourceIds.nc).toUpperCase
                            (Locale.getDefault()));
                    config.setPayload(new AlbumResultsMarker());
                } else {
                    config.setTag("");
                }
                list.add(config);
                list.addAll(albumItems(result.getAlbumDataSet()));
            }

            if (result.getPlaylistDataSet() != null
                    && result.getPlaylistDataSet().getPlaylists() != null
                    && result.getPlaylistDataSet().getPlaylists().length > 0) {
                config = new ListItemConfig(ListItemType.LIST_ITEM_TEXT_INFO);
                config.setTitle(getString(StringResourceIds.qf).toUpperCase
                        (Locale.getDefault()));
                if (result.getPlaylistDataSet().getSummary().getTotal() > 3) {
                    config.setTag(getString(StringResourceIds.nc).toUpperCase
                            (Locale.getDefault()));
                    config.setPayload(new PlaylistResultsMarker());
                } else {
                    config.setTag("");
                }
                list.add(config);
                list.addAll(playlistItems(result.getPlaylistDataSet()));
            }
        }
        return list;
    }

    @Override
    protected boolean canSelectItem(ListItemConfig config, int position) {

        // This returns true only when the active zone is busy or pending, its source is a BrivaLor
        // track, a current track exists, and this row's payload is a Track with the same id. Every
        // other row, including headers and non-track items, returns false.
        if (playerManager.isBusy(ApplicationSingleton.getInstance().getActiveZone()) ||
                playerManager.hasPending(ApplicationSingleton.getInstance().getActiveZone())) {
            if (playerManager.getSource(ApplicationSingleton.getInstance().getActiveZone()) == MediaSource.BRIVALOR_TRACK &&
                    brivalorManager.getCurrentTrack() != null) {
                Track track = null;
                if (config.getPayload() instanceof Track) {
                    track = (Track) config.getPayload();
                }
                if (track != null &&
                        track.getId().equals(brivalorManager.getCurrentTrack().getId())) {
                    return true;
                }
                return false;
            }
        }

        return false;
    }

    @Override
    protected CharSequence getSubtitle() {
        return "";
    }

    @Override
    protected Object getSavedResultSet() {
        return searchResults();
    }

    @Override
    protected Drawable getBackgroundDrawable() {
        return null;
    }

    @Override
    protected void handleTaskStarted(Intent startIntent) {
        Toast.makeText(getThemedContext(),
                getString(StringResourceIds.wb), Toast.LENGTH_SHORT).show();
    }

    /**
     * An empty query is ignored, which leaves the current results in place. Otherwise the running
     * search is cancelled first, so its broadcast does not arrive for the old text. The results
     * are then cleared before the reload, and createBackgroundTask picks up the new searchQuery.
     */
    public void setQuery(String query) {
        if (query.length() > 0) {
            cancelBackgroundTask();
            searchQuery = query;
            setSearchResults(null);
            reloadListView();
        }
    }

    @Override
    protected View getEmptyView2(LayoutInflater inflater) {
        // The root of the inflated layout is cast straight to TextView, so that layout's root view
        // must be a TextView.
        View emptyView = inflater.inflate(ResourceIdsSetOne.i0, null, false);
        ((TextView) emptyView).setText(StringResourceIds.Kd);
        return emptyView;
    }

    @Override
    protected PriorityAsyncTask createBackgroundTask(int offset, int limit) {
        // The task copies the query when it is created, so a later setQuery does not change a task
        // that is already running.
        return new SearchTask(searchQuery, offset, limit);
    }

    /**
     * Builds at most three track rows. Each row's key holds the artist and album text, its
     * subtitle holds the small album image URL, and its payload is the track itself.
     */
    private ArrayList trackItems(TrackDataSet tracks) {
        ArrayList<ListItemConfig> list = new ArrayList<ListItemConfig>();
        String displayName = "";
        int total = 0;
        for (Track track : tracks.getTracks()) {
            if (total >= 3)
                break;
            ListItemConfig result = new ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_PLAYICON);
            result.setTitle(track.getName());
            displayName = "";

            // track.getAlbum() and getArtist() are dereferenced without checks, so every track
            // must have an album with an artist.
            if(StringUtils.isNotEmpty(track.getAlbum().getArtist().getName())) {
                displayName = track.getAlbum().getArtist().getName();
            }

            // The text joins the parts with " / " only when both are present. Artist "X" with
            // album "Y" gives "X / Y". An empty artist gives just "Y", and an empty album gives
            // just "X".
            if(!StringUtils.isEmpty(track.getAlbumName())) {
                if(!StringUtils.isEmpty(displayName)) {
                    displayName += " / ";
                }
                displayName += track.getAlbumName();
            }

            // A track with a null territory list is marked clickable. onListItemClick reads that
            // flag to show the unavailable-track dialog instead of playing.
            if(track.getAvailableTerritories() == null){
                result.setClickable(true);
            } else {
                result.setClickable(false);
            }

            result.setKey(displayName);
            result.setSubtitle(ImageUtility.getImageUrl(track.getAlbum().getImages(),
                    ImageSize.SMALL));
            // The row index 0 to 2 is stored on the track, and startTrack uses it as the start
            // position in the full track array.
            track.setPosition(total);
            result.setPayload(track);
            list.add(result);
            total++;
        }
        return list;
    }

    /**
     * Takes up to the first three artists, each shown with a small image URL as the subtitle and
     * the Artist itself as the payload.
     */
    private ArrayList artistItems(ArtistDataSet artists) {
        ArrayList<ListItemConfig> list = new ArrayList<ListItemConfig>();
        int total = 0;
        for (Artist a : artists.getArtists()) {
            if (total >= 3)
                break;
            ListItemConfig result = new ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT);
            result.setTitle(a.getName());
            result.setSubtitle(ImageUtility.getImageUrl(a.getImages(), ImageSize.SMALL));
            result.setPayload(a);
            list.add(result);
            total++;
        }
        return list;
    }

    /**
     * Runs on the array already filtered by territory in toItemList, and takes up to three of
     * those albums.
     */
    private ArrayList albumItems(AlbumDataSet albums) {
        ArrayList<ListItemConfig> list = new ArrayList<ListItemConfig>();
        int total = 0;
        for (Album a : albums.getAlbums()) {
            if (total >= 3)
                break;
            ListItemConfig result = new ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT);
            result.setTitle(a.getName());
            result.setSubtitle(ImageUtility.getImageUrl(a.getImages(), ImageSize.SMALL));
            result.setPayload(a);
            list.add(result);
            total++;
        }
        return list;
    }

    /**
     * Uses the playlist title rather than a name, and takes up to three playlists.
     */
    private ArrayList playlistItems(PlaylistDataSet playlists) {
        ArrayList<ListItemConfig> list = new ArrayList<ListItemConfig>();
        int total = 0;
        for (Playlist p : playlists.getPlaylists()) {
            if (total >= 3)
                break;
            ListItemConfig result = new ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT);
            result.setTitle(p.getTitle());
            result.setSubtitle(ImageUtility.getImageUrl(p.getImages(), ImageSize.SMALL));
            result.setPayload(p);
            list.add(result);
            total++;
        }
        return list;
    }

    @Override
    protected void onListItemClick(AdapterView parent,
                                   View view, int position, long id, ListItemConfig config) {
        // Header rows without a marker have a null payload, so clicking them does nothing.
        Object payload = config.getPayload();
        if (payload != null) {
            Intent intent = null;
            if (payload instanceof Track) {
                Track t = (Track) payload;
                // isClickable is true only for tracks whose territory list was null in trackItems.
                // Those show the unavailable dialog, and every other track is played.
                if (config.isClickable()) {
                    showUnavailableTrackDialog(t);
                } else {
                    startTrack(t);
                }
            } else if (payload instanceof Artist) {
                Artist a = (Artist) payload;
                intent = new Intent("com.solrovia.garrabex.brivalor.launch_artist_contents_fragment");
                intent.putExtra("com.solrovia.garrabex.brivalor.extras.artist", a);
            } else if (payload instanceof Album) {
                Album a = (Album) payload;
                intent = new Intent("com.solrovia.garrabex.brivalor.album_contents_fragment");
                intent.putExtra("com.solrovia.garrabex.brivalor.extra.album", a);
            } else if (payload instanceof Playlist) {
                Playlist p = (Playlist) payload;
                intent = new Intent("com.solrovia.garrabex.brivalor.playlist_contents_fragment");
                // The ordinal of SEARCHED_PLAYLISTS tells the receiving screen which kind of
                // playlist it is opening.
                intent.putExtra("com.solrovia.garrabex.brivalor.extras.playlist_tracks_type",
                        BrivaLorConstants.PlaylistType.SEARCHED_PLAYLISTS.ordinal());
                intent.putExtra("com.solrovia.garrabex.brivalor.extra.playlist", p);
            } else if (payload instanceof ArtistResultsMarker) {
                intent = new Intent("com.solrovia.garrabex.brivalor.launch_search_artist_fragment");
                // Header markers send the full data set of that kind from the view model, not just
                // the three rows shown. SearchArtistsFragment and SearchAlbumsFragment read the
                // same "ResultSet" key from their arguments.
                intent.putExtra("ResultSet",
                        searchResults().getArtistDataSet());
            } else if (payload instanceof AlbumResultsMarker) {
                intent = new Intent("com.solrovia.garrabex.brivalor.launch_search_albums_fragment");
                intent.putExtra("ResultSet",
                        searchResults().getAlbumDataSet());
            } else if (payload instanceof PlaylistResultsMarker) {
                intent = new Intent("com.solrovia.garrabex.brivalor.launch_search_playlist_fragment");
                intent.putExtra("ResultSet",
                        searchResults().getPlaylistDataSet());
            } else if (payload instanceof TrackResultsMarker) {
                intent = new Intent("com.solrovia.garrabex.brivalor.launch_search_tracks_fragment");
                intent.putExtra("ResultSet",
                        searchResults().getTrackDataSet());
            }
            // Track clicks never set intent, so only the navigation cases broadcast. Each of those
            // carries the current query.
            if (intent != null) {
                intent.putExtra("com.solrovia.garrabex.brivalor.extra.search_query", searchQuery);
                getLocalBroadcastManager().sendBroadcast(intent);
            }
        }
    }

    /**
     * Choosing the BrivaLor track that is already playing or pending in the active zone opens Now
     * Playing instead of restarting it. Otherwise the track array is queued from the row's
     * position.
     */
    private void startTrack(Track selectedTrack) {
        if (selectedTrack != null) {
            boolean selectingAlreadyPlayingTrack = false;

            // First check if we are already playing something
            if ((playerManager.hasPending(ApplicationSingleton.getInstance().getActiveZone())
                    || playerManager.isBusy(ApplicationSingleton.getInstance().getActiveZone())) &&
                    playerManager.getSource(ApplicationSingleton.getInstance().getActiveZone()) == MediaSource.BRIVALOR_TRACK
                    && brivalorManager.getCurrentTrack() != null &&
                    brivalorManager.getCurrentTrack().getId().equals(selectedTrack.getId())) { // If so, check if this track was already playing
                selectingAlreadyPlayingTrack = true;
            }

            new StringBuilder().append("startTrack - selectingAlreadyPlayingTrack: ").append(selectingAlreadyPlayingTrack);

            if (!selectingAlreadyPlayingTrack) {
                // Playback gets every track in the stored result set, not only the three rows
                // shown, and starts at the selected row's stored position.
                ArrayList<Track> temp = new ArrayList<Track>
                        (Arrays.asList(searchResults().getTrackDataSet().getTracks()));
                playTracks(temp, selectedTrack.getPosition());
            } else {
                showNowPlaying();
            }
        }
    }

    private void playTracks(ArrayList<Track> tracks, int position) {
        // The list offset from getOffset() is passed along with the position inside the list.
        BrivaLorSingleton.getInstance().startPlayback(
                getLocalBroadcastManager(),
                tracks,
                null,
                position,
                getOffset(),
                null,
                null,
                BrivaLorConstants.ContentKind.TRACK,
                false);
    }

    private void showUnavailableTrackDialog(Track track) {
        Intent intent = new Intent();
        // The track id and the UNAVAILABLE_TRACKS action travel with the dialog request, so the
        // receiver can tell which track and which case the dialog is for.
        intent.putExtra("com.solrovia.garrabex.brivalor.alert_dialog_Id", track.getId());
        intent.putExtra("com.solrovia.garrabex.brivalor.alert_dialog_title", getContext().getString(StringResourceIds.ca));
        intent.putExtra("com.solrovia.garrabex.brivalor.alert_dialog_message", getContext().getString(StringResourceIds.pn));
        intent.putExtra("com.solrovia.garrabex.brivalor.alert_dialog_positive_button_text",
                getContext().getString(StringResourceIds.o3).toUpperCase());
        intent.putExtra("com.solrovia.garrabex.brivalor.alert_dialog_taskenum", AlertDialogFragment.AlertAction.UNAVAILABLE_TRACKS);
        intent.setAction("com.solrovia.garrabex.brivalor.launch_alert_dialog");
        getLocalBroadcastManager().sendBroadcast(intent);
    }

    /**
     * Opens Now Playing as non-cancellable. It sends through broadcastManager rather than
     * getLocalBroadcastManager(), so onAttach must have run.
     */
    private void showNowPlaying() {
        // Go to Now Playing
        Intent intent = new Intent();
        intent.setAction("com.solrovia.garrabex.brivalor.now_playing_tracks_fragment");
        intent.putExtra("com.solrovia.garrabex.brivalor.extra.cancellable", false);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Empty types that are used only as header payloads. onListItemClick tells them apart with
     * instanceof to choose which full-results screen to open.
     */
    private class TrackResultsMarker {
    }

    private class ArtistResultsMarker {
    }

    private class AlbumResultsMarker {
    }

    private class PlaylistResultsMarker {
    }

    /**
     * Background task for doing a search of all BrivaLor content based on a text query.
     */
    private class SearchTask extends MediumPriorityAsyncTask {

        /**
         * Filled only when the search throws. It is sent alongside the error code in the failure
         * broadcast.
         */
        private com.solrovia.garrabex.sdk.brivalor.models.Error error;
        private SearchDataSet resultSet;
        private String query;
        private int offset;
        private int limit;

        public SearchTask(String query, int offset, int limit) {
            this.query = query;
            this.offset = offset;
            this.limit = limit;
        }

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground returns the ErrorCode from doSearch, so this cast matches what the
            // task produces.
            onSearchDone((ErrorCode) result);
        }

        /**
         * Returns SUCCESS unless BrivalorManager throws. In that case both the error enum and the
         * error object are kept for the failure broadcast. The ALL scope covers every content kind
         * in one call.
         */
        protected ErrorCode doSearch(Void... foo) {
            ErrorCode errorCode = ErrorCode.SUCCESS;

            try {
                // The scope is passed as an array of enum ordinals, with a single ALL entry.
                int[] existingScopes = {BrivaLorConstants.SearchScope.ALL.ordinal()};

                resultSet = BrivalorManager.getInstance().search(query, existingScopes, limit,
                        offset);
            } catch (BrivaLorException e) {
                errorCode = e.getErrorEnum();
                error = e.getError();
            }
            return errorCode;
        }

        protected void onSearchDone(ErrorCode errorCode) {
            if (errorCode == ErrorCode.SUCCESS) {
                Intent result = new Intent();
                result.setAction(getResultAction());
                result.putExtra("ResultSet", resultSet);
                // Always reports that there is no more data, so this list does not page.
                result.putExtra("NoMoreData", true);

                getLocalBroadcastManager().sendBroadcast(result);
            } else {
                Intent result = new Intent();
                result.setAction(getStartAction());
                result.putExtra("com.solrovia.garrabex.brivalor.extra.error_code", errorCode);
                result.putExtra("com.solrovia.garrabex.brivalor.error", error);
                getLocalBroadcastManager().sendBroadcast(result);
            }
        }

        /**
         * The parameters are cast to Void[] only to match doSearch's signature, and doSearch does
         * not use them.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            return doSearch((Void[]) params);
        }
    }
}
