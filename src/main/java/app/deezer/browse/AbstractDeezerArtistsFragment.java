/*
 * Lists artists from the Deezer service page by page and starts or shows artist radio from that
 * list. A subclass supplies fetchArtists(offset), and ArtistsLoadTask runs it in the background
 * and broadcasts the ArtistDataSet, or an error code, through the local broadcast manager.
 * getResultCount merges each page into the artist field of the shared DeezerContent view model,
 * and toItemList turns the artists into rows that carry each Artist as their payload, with a radio
 * play icon. A click starts that artist's radio when canDeleteArtist() returns true and otherwise
 * broadcasts the artist's details. canSelectItem marks the row whose artist radio is playing on
 * the active zone.
 */
package app.deezer.browse;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import app.deezer.data.DeezerContent;
import app.ui.ListItemConfig;
import app.ui.ListItemType;
import app.ui.MediumPriorityAsyncTask;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.ResourceIdsSetTwo;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.deezer.ui.DeezerSingleton;
import com.solrovia.garrabex.sdk.deezer.DeezerErrorCode;
import com.solrovia.garrabex.sdk.deezer.DeezerRadioType;
import com.solrovia.garrabex.sdk.deezer.DeezerServiceFacade;
import com.solrovia.garrabex.sdk.deezer.models.Artist;
import com.solrovia.garrabex.sdk.deezer.models.ArtistDataSet;
import com.solrovia.garrabex.sdk.deezer.models.DeezerException;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlayerFacade;
import com.solrovia.garrabex.widget.PriorityAsyncTask;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractDeezerArtistsFragment extends DeezerContextMenuFragment {

    protected DeezerServiceFacade deezerManager;

    /**
     * Used to look up the active zone when deciding whether radio is already playing; it is set in
     * onAttach.
     */
    private ApplicationSingleton playerSession;

    @Override
    protected View getEmptyView2(LayoutInflater inflater) {
        View infoLayout = inflater.inflate(ResourceIdsSetOne.list_empty_text, null, false);
        ((TextView) infoLayout).setText(getEmptyTextResId());

        return infoLayout;
    }

    private int getTrailingIconRes() {
        return ResourceIdsSetTwo.ic_artist_radio_play;
    }

    protected int getEmptyTextResId() {
        return StringResourceIds.deezer_no_artists;
    }

    @Override
    protected List toItemList(Object dataSet) {

        if (!(dataSet instanceof ArtistDataSet)) {
            throw new IllegalStateException("getListDataSet invoked with a type other than ArtistDataSet");
        }

        ArrayList listItemsList = new ArrayList<>();
        List<Artist> artists = ((ArtistDataSet) dataSet).getArtists();
        int listSize = artists != null ? artists.size() : 0;
        if (listSize > 0) {
            for (Artist artist : artists) {
                if (artist != null) {
                    String artistTitle = artist.getArtistName();
                    String art = artist.getThumbnailUrl();
                    ListItemConfig item = new ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT_PLAYICON_CONTEXT_MENU);
                    item.setTitle(artistTitle);
                    item.setImageUrl(art);
                    item.setIconResId(getTrailingIconRes());
                    //Set the media item as payload
                    item.setPayload(artist);
                    listItemsList.add(item);
                }
            }
        }

        return listItemsList;
    }

    @Override
    protected int getSecondaryLayoutId() {
        return -1;
    }

    @Override
    protected void onListItemClick(AdapterView parent, View view, int position, long id, ListItemConfig item) {
        if (item != null && item.getPayload() != null) {
            Object o = item.getPayload();
            if (o instanceof Artist) {
                Artist artist = (Artist) o;
                if (canDeleteArtist()) {
                    // An artist without radio gets no playback attempt; instead a
                    // now_playing_failure broadcast carries a DeezerException with ARTIST_NO_RADIO
                    // as its error extra.
                    if(artist.isArtistRadioAvailable()){
                        startArtistRadio(artist);
                    } else {
                        Intent intent = new Intent();
                        intent.setAction("com.solrovia.garrabex.deezer.now_playing_failure");
                        intent.putExtra("com.solrovia.garrabex.deezer.extra.error_code_enum",
                                new DeezerException(DeezerErrorCode.GARRABEX_DEEZER_ARTIST_NO_RADIO));
                        getLocalBroadcastManager().sendBroadcast(intent);
                    }
                } else {
                    //Create Intent and bundle artist detail data in it
                    Intent launchArtistIntent = new Intent();
                    launchArtistIntent.putExtra("com.solrovia.garrabex.deezer.extra.artist_id", artist.getArtistId());
                    launchArtistIntent.putExtra("com.solrovia.garrabex.deezer.extra.artist_name", artist.getArtistName());
                    launchArtistIntent.putExtra("com.solrovia.garrabex.deezer.extra.artist_number_of_albums", artist.getArtistNoOfAlbums());
                    launchArtistIntent.putExtra("com.solrovia.garrabex.deezer.extra.artist_image_url", artist.getThumbnailUrl());
                    launchArtistIntent.setAction("com.solrovia.garrabex.deezer.launch_artist_tracks");

                    getLocalBroadcastManager().sendBroadcast(launchArtistIntent);
                }
            }
        }
    }

    /**
     * Subclass hook that ArtistsLoadTask calls on the background thread; offset is the index of
     * the first artist to fetch.
     */
    protected abstract ArtistDataSet fetchArtists(int offset) throws DeezerException;

    @Override
    protected PriorityAsyncTask createBackgroundTask(int firstItemPosition, int numberOfItemsToLoad) {
        return new ArtistsLoadTask(firstItemPosition);
    }

    @Override
    protected Object getSavedResultSet() {
        return ((DeezerContent) viewModel).artist;
    }

    @Override
    protected int getDefaultLimit() {
        return 20;
    }

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.deezer_theme;
    }

    @Override
    protected String getDataKey() {
        // Returns null, and both saveResultSet and restoreResultSet are empty, so the view model
        // is the only place that keeps loaded artists.
        return null;
    }

    @Override
    protected Class getViewModelClass() {
        return DeezerContent.class;
    }

    @Override
    protected void handleTaskStarted(Intent intent) {
        intent.setAction("com.solrovia.garrabex.deezer.on_load_failure");
        getLocalBroadcastManager().sendBroadcast(intent);
    }

    @Override
    protected int getResultCount(Intent resultData) {
        if (resultData.getSerializableExtra("ResultSet") instanceof ArtistDataSet) {
            ArtistDataSet results = (ArtistDataSet) resultData.getSerializableExtra("ResultSet");

            //1. Add new artists into existing data set.
            if (((DeezerContent) viewModel).artist != null) {
                ArtistDataSet dataSet = new ArtistDataSet();
                dataSet.setChecksum(results.getChecksum());
                dataSet.setLimit(results.getLimit());
                dataSet.setOffset(results.getOffset());
                dataSet.setTotal(results.getTotal());

                ((DeezerContent) viewModel).artist.getArtists().addAll(results.getArtists());
                dataSet.setArtists(((DeezerContent) viewModel).artist.getArtists());

                ((DeezerContent) viewModel).artist = dataSet;
            } else {
                ((DeezerContent) viewModel).artist = results;
            }

            //Get number of new loaded artists
            int loadedCount = results.getArtists() != null ? results.getArtists().size() : 0;

            return loadedCount;
        }

        return 0;
    }

    @Override
    protected void restoreResultSet(Bundle savedInstanceState, String dataKey) {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        deezerManager = DeezerServiceFacade.getInstance();
        // Both fields are set here, and startArtistRadio reads them, so radio must not start
        // before the fragment is attached.
        playerSession = ApplicationSingleton.getInstance();
    }

    @Override
    protected boolean canSelectItem(ListItemConfig item, int position) {
        // Selected only when this artist's radio is the one currently playing on the active zone
        boolean isPlayingDeezer = PlayerFacade.getInstance().isBusy(ApplicationSingleton.getInstance
                ().getActiveZone()) || PlayerFacade.getInstance().hasPending(ApplicationSingleton.getInstance
                ().getActiveZone());
        if (isPlayingDeezer && PlayerFacade.getInstance().getSource(ApplicationSingleton.getInstance
                ().getActiveZone()) == MediaSource.DEEZER_RADIO) {
            if(DeezerServiceFacade.getInstance().getCurrentArtist() != null){
                Artist selectedArtist = (Artist)item.getPayload();
                if(selectedArtist != null && selectedArtist.getArtistId() == DeezerServiceFacade.getInstance().getCurrentArtist().getArtistId()){
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected void saveResultSet(Bundle outState, String saveKey) {
    }

    private class ArtistsLoadTask extends MediumPriorityAsyncTask {
        private int requestOffset;

        /**
         * Filled by the background fetch and read in deliverResult; it stays null when
         * fetchArtists throws.
         */
        private ArtistDataSet loadedArtists;

        public ArtistsLoadTask(int start) {
            this.requestOffset = start;
        }

        @Override
        protected void onPostExecute(Object result) {
            deliverResult((DeezerErrorCode) result);
        }

        protected DeezerErrorCode fetchInBackground(Void... data) {
            DeezerErrorCode ret = DeezerErrorCode.GARRABEX_DEEZER_SUCCESS;
            try {
                loadedArtists = fetchArtists(requestOffset);
            } catch (DeezerException e) {
                e.printStackTrace();
                // A non-success code sends deliverResult down the error branch, so the null
                // loadedArtists is never read.
                ret = e.getErrorEnum();
            }

            return ret;
        }

        protected void deliverResult(DeezerErrorCode deezerErrorCode) {
            if (deezerErrorCode == DeezerErrorCode.GARRABEX_DEEZER_SUCCESS) {
                Intent intent = new Intent();
                //For delivering fetched artist dataset to UI
                intent.setAction(getResultAction());
                intent.putExtra("ResultSet", loadedArtists);

                //For checking loading next page by boolean variable
                List<Artist> newResults = loadedArtists.getArtists();

                int noFetchedItems = newResults != null ? newResults.size() : 0;
                int offset = loadedArtists.getOffset();
                int total = loadedArtists.getTotal();

                // Paging stops on an empty page, on a zero total, or when offset plus page size
                // equals the total: offset 20 with 20 artists and a total of 40 gives 40 == 40, so
                // true. Offset 0 with 20 of 40 gives false, so another page is requested.
                boolean noMoreData = (noFetchedItems == 0 || total == 0 || (noFetchedItems + offset == total));

                intent.putExtra("NoMoreData", noMoreData);
                getLocalBroadcastManager().sendBroadcast(intent);
            } else {
                Intent intent = new Intent();
                intent.setAction(getStartAction());
                // The error code enum is the extra on a broadcast under the start action.
                intent.putExtra("com.solrovia.garrabex.deezer.extra.error_code_enum", deezerErrorCode);
                getLocalBroadcastManager().sendBroadcast(intent);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchInBackground((Void[]) params);
        }
    }

    private void startArtistRadio(final Artist selectedArtist) {
        // Treats the click as selecting radio that is already playing only when the active zone is
        // busy or pending, its source is DEEZER_RADIO, the radio type is ARTIST_RADIO and the
        // current artist id matches. In that case it shows the now-playing screen; if any check
        // fails, such as another artist's radio playing, radio starts for the selected artist.
        PlayerFacade playerFacade = PlayerFacade.getInstance();
        boolean selectingAlreadyPlayingTrack = (playerFacade.hasPending(playerSession.getActiveZone()) || playerFacade.isBusy
                (playerSession.getActiveZone())) && playerFacade.getSource(playerSession.getActiveZone()) ==
                MediaSource.DEEZER_RADIO && deezerManager.getRadioType() ==
                DeezerRadioType.ARTIST_RADIO && deezerManager.getCurrentArtist() != null &&
                deezerManager.getCurrentArtist().getArtistId() == selectedArtist.getArtistId();

        new StringBuilder().append("startRadio - selectingAlreadyPlayingTrack: ").append(selectingAlreadyPlayingTrack);
        if (!selectingAlreadyPlayingTrack) {
            playArtist(selectedArtist);
        } else {
            showNowPlayingRadio();
        }
    }

    private void playArtist(final Artist selectedArtist) {
        // Starting playback is handed to DeezerSingleton together with this fragment's local
        // broadcast manager.
        DeezerSingleton.getInstance().playRadio(selectedArtist, getLocalBroadcastManager());
    }

    private void showNowPlayingRadio() {
        Intent intent = new Intent();
        // Asks for the now_playing_radio_fragment screen instead of restarting the radio that is
        // already playing.
        intent.setAction("com.solrovia.garrabex.deezer.now_playing_radio_fragment");
        getLocalBroadcastManager().sendBroadcast(intent);
    }
}
