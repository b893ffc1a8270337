/*
 * Builds an artist page on top of a multi-section base, with every section and action keyed by one
 * artist. onCreate copies the artist id, name, image URL and genre out of the arguments into
 * fields. getTaskData wraps the id in the request, and createWidget accepts either of the two
 * payload shapes that getTaskData produces. The header getters, favorite lookup, favorite toggle
 * and subsection intents all read those same fields. The favorite views are found in onViewCreated
 * and reused by onSecondActionClick.
 */
package app.tidal.artist;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.ResourceIdsSetTwo;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.player.PlayerContentType;
import com.solrovia.garrabex.sdk.tidal.AlbumFilter;
import com.solrovia.garrabex.sdk.tidal.AlbumResultSet;
import com.solrovia.garrabex.sdk.tidal.BrowseCategory;
import com.solrovia.garrabex.sdk.tidal.Genre;
import com.solrovia.garrabex.sdk.tidal.TidalApi;
import com.solrovia.garrabex.sdk.tidal.TidalException;
import com.solrovia.garrabex.sdk.tidal.Track;
import com.solrovia.garrabex.sdk.tidal.TrackResultSet;
import com.solrovia.garrabex.tidal.ui.widgets.AbsMultiSectionFragment;
import com.solrovia.garrabex.tidal.ui.widgets.TidalSearchResults;

import app.tidal.menu.TidalFavoritesManager;
import app.tidal.whatsnew.TidalWhatsNewFragment;
import tidal.browse.TrackParameter;
import app.ui.ListItemConfig;

/**
 * Artist page with track, album, EP/single and compilation sections plus a favorite button.
 * Everything is keyed by the artist id read from the arguments in onCreate.
 */
public class ArtistContentFragment extends TidalWhatsNewFragment {

    /**
     * Reads as 0 when the argument is missing, because Bundle.getLong defaults to 0. It serves as
     * the container id, the favorite key, the request parameter and an extra in every subsection
     * intent.
     */
    private long artistId;
    private String artistName;
    /**
     * One URL feeds the header image, the secondary header image and the container image.
     */
    private String artistImageUrl;

    /**
     * Both views are looked up in onViewCreated and stay null if the layout lacks them.
     */
    private ProgressBar progressBar;
    private ImageButton favoriteButton;

    @Override
    protected String getHeaderTitle() {
        return "";
    }

    @Override
    protected String getHeaderImageUrl() {
        return artistImageUrl;
    }

    @Override
    protected int getHeaderLayoutId() {
        return ResourceIdsSetOne.artistHeader;
    }

    @Override
    protected String getHeaderSecondaryImageUrl() {
        return artistImageUrl;
    }

    @Override
    public TidalSearchResults createWidget(TidalApi tidalApi, int offset, int limit, Object
        tidalPayload) throws TidalException {
        TidalSearchResults results = new TidalSearchResults();
        // A Bundle with a nonzero id wins. For example, a Bundle holding 42 yields 42. Any other
        // payload, including a Bundle whose id is 0 or absent, is cast to Long.
        long id = 0;
        if (tidalPayload instanceof Bundle && ((Bundle)tidalPayload)
            .getLong("com.solrovia.garrabex.tidal.extra.artist_id", 0L) != 0) {
            id = ((Bundle)tidalPayload).getLong("com.solrovia.garrabex.tidal.extra.artist_id", 0L);
        } else {
            id = (Long) tidalPayload;
        }

        // A load-more pages only the tracks section. A first load makes four calls with the same
        // window, so offset 0 and limit 20 fetch the first 20 tracks, albums, EPs/singles and
        // compilations.
        if (isLoadingMore) {
            results.setTracks(tidalApi.getArtistTracks(id, offset, limit));
        } else {
            TrackResultSet trackResults = tidalApi.getArtistTracks(id, offset, limit);
            // Each AlbumFilter call fills its own section, so one artist costs three album
            // requests.
            AlbumResultSet albumResults = tidalApi.getArtistAlbums(id, AlbumFilter.ALBUMS, offset,
                limit);
            AlbumResultSet singleResults = tidalApi.getArtistAlbums(id, AlbumFilter.EPS_AND_SINGLES,
                offset, limit);
            AlbumResultSet compilationResults = tidalApi.getArtistAlbums(id, AlbumFilter.COMPILATIONS,
                offset, limit);

            results.setTracks(trackResults);
            results.setAlbums(albumResults);
            results.setSingles(singleResults);
            results.setCompilations(compilationResults);
        }
        return results;
    }

    @Override
    protected String getContainerId() {
        // Formats the id as a decimal string, so 42 becomes "42". The favorite calls use the same
        // form.
        return String.valueOf(artistId);
    }

    @Override
    protected String getContainerName() {
        return artistName;
    }

    @Override
    protected String getContainerImageUrl() {
        return artistImageUrl;
    }

    @Override
    public void onViewCreated(View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        favoriteButton = (ImageButton) view.findViewById(ViewIds.favoriteButton);
        progressBar = (ProgressBar) view.findViewById(ViewIds.favoriteProgressBar);

        // The lookup needs both views to show its state, so it is skipped when either is missing.
        if (favoriteButton != null && progressBar != null) {
            commonMenuHelper.lookupFavorite(String.valueOf(artistId), favoriteButton,
                progressBar, TidalFavoritesManager.MediaType.ARTIST);
        }
    }

    @Override
    protected PlayerContentType getContentSource() {
        return PlayerContentType.ARTIST;
    }

    @Override
    protected boolean shouldShowHeader() {
        return true;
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
    protected String getDataKey() {
        return "TidalArtistContentFragment";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getArguments();
        // Without arguments, the id stays 0 and the name and image URL stay null.
        if (extras != null) {
            // The genre field belongs to the base class and is filled here from the arguments.
            genre = (Genre) extras.getSerializable("com.solrovia.garrabex.tidal.extra.genre_object");
            artistId = extras.getLong("com.solrovia.garrabex.tidal.extra.artist_id");
            artistName = extras.getString("com.solrovia.garrabex.tidal.extra.artist_name");
            artistImageUrl = extras.getString("com.solrovia.garrabex.tidal.extra.artist_image_url");
        }
    }

    @Override
    protected Object getTaskData() {
        // The base builds the request and the artist id becomes its parameter. On a load-more this
        // is replaced by a Bundle carrying the incremental flag and the id, which is the Bundle
        // branch that createWidget reads.
        TrackParameter request = (TrackParameter) super.getTaskData();
        request.setParameter(artistId);

        if (isLoadingMore) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("is_incremental_execution", isLoadingMore);
            bundle.putLong("com.solrovia.garrabex.tidal.extra.artist_id", artistId);
            request.setParameter(bundle);
        }
        return request;
    }

    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.tidal.artist_content_fail";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.tidal.artist_content_success";
    }

    @Override
    protected CharSequence getSubtitle() {
        return artistName;
    }

    /**
     * Toggles the favorite state of the artist
     */
    @Override
    protected void onSecondActionClick(View view) {
        // Toggling needs a usable id and a name to store. The button's current selected state
        // tells updateFavorite which way to switch.
        if (artistId != -1 && artistName != null) {
            commonMenuHelper.updateFavorite(String.valueOf(artistId), favoriteButton,
                progressBar, TidalFavoritesManager.MediaType.ARTIST, artistName,
                favoriteButton.isSelected());
        }
    }

    @Override
    protected AbsMultiSectionFragment.ContentType getContentType() {
        return AbsMultiSectionFragment.ContentType.TYPE_ARTIST;
    }

    @Override
    protected BrowseCategory getResultType() {
        return BrowseCategory.GENRE;
    }

    @Override
    protected int getMenuResourceId() {
        return ResourceIdsSetTwo.trackMenu;
    }

    /**
     * Used to build the intent to pass to the tracks subsection screen
     *
     * @return An Intent object
     */
    @Override
    protected Intent buildTrackSectionIntent() {
        // These extras use the same keys ArtistTracksFragment.onCreate reads back.
        Intent trackSectionIntent = new Intent();
        trackSectionIntent.putExtra("com.solrovia.garrabex.tidal.extra.artist_id", artistId);
        trackSectionIntent.putExtra("com.solrovia.garrabex.tidal.extra.artist_name", artistName);
        trackSectionIntent.putExtra("com.solrovia.garrabex.tidal.extra.artist_image_url", artistImageUrl);
        // The tracks subsection gets its own action. The album-type sections below share one
        // action and differ only by filter.
        trackSectionIntent.setAction("com.solrovia.garrabex.tidal.artist__tracks_contents_fragment");
        return trackSectionIntent;
    }

    /**
     * Used to build the intent to pass to the appears on subsection screen
     *
     * @return An Intent object
     */
    @Override
    protected Intent buildAppearsOnIntent() {
        Intent appearsOnIntent = new Intent();
        appearsOnIntent.putExtra("com.solrovia.garrabex.tidal.extra.artist_id", artistId);
        appearsOnIntent.putExtra("com.solrovia.garrabex.tidal.extra.artist_name", artistName);
        appearsOnIntent.putExtra("com.solrovia.garrabex.tidal.extra.artist_image_url", artistImageUrl);
        // The appears-on screen reuses the albums action with the COMPILATIONS filter.
        // ArtistAlbumsFragment.onCreate reads this key back as a Serializable AlbumFilter.
        appearsOnIntent.putExtra("com.solrovia.garrabex.tidal.extra.artist_filter_url", AlbumFilter.COMPILATIONS);
        appearsOnIntent.setAction("com.solrovia.garrabex.tidal.artist_albums_contents_fragment");
        return appearsOnIntent;
    }

    /**
     * Used to build the intent to pass to the albums subsection screen
     *
     * @return An Intent object
     */
    @Override
    protected Intent buildAlbumIntent() {
        Intent albumIntent = new Intent();
        albumIntent.putExtra("com.solrovia.garrabex.tidal.extra.artist_id", artistId);
        albumIntent.putExtra("com.solrovia.garrabex.tidal.extra.artist_name", artistName);
        albumIntent.putExtra("com.solrovia.garrabex.tidal.extra.artist_image_url", artistImageUrl);
        // The ALBUMS filter selects the full-album list on the shared albums screen.
        albumIntent.putExtra("com.solrovia.garrabex.tidal.extra.artist_filter_url", AlbumFilter.ALBUMS);
        albumIntent.setAction("com.solrovia.garrabex.tidal.artist_albums_contents_fragment");
        return albumIntent;
    }

    /**
     * Used to build the intent to pass to the eps and singles subsection screen
     *
     * @return An Intent object
     */
    @Override
    protected Intent buildEpSinglesIntent() {
        Intent singlesIntent = new Intent();
        singlesIntent.putExtra("com.solrovia.garrabex.tidal.extra.artist_id", artistId);
        singlesIntent.putExtra("com.solrovia.garrabex.tidal.extra.artist_name", artistName);
        singlesIntent.putExtra("com.solrovia.garrabex.tidal.extra.artist_image_url", artistImageUrl);
        // The EPS_AND_SINGLES filter selects the third variant of the albums screen.
        singlesIntent.putExtra("com.solrovia.garrabex.tidal.extra.artist_filter_url", AlbumFilter.EPS_AND_SINGLES);
        singlesIntent.setAction("com.solrovia.garrabex.tidal.artist_albums_contents_fragment");
        return singlesIntent;
    }

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.artistTheme;
    }

    /**
     * Starts playback from the first track item in the list
     */
    @Override
    protected void onFirstActionClick(View view) {
        // Nothing plays until a result set with a track list has loaded.
        if (getCurrentResultSet() == null || getCurrentResultSet().getTracks() == null ||
            getCurrentResultSet().getTracks().getTracks() == null) {
            return;
        }
        int payloadPos = 0;

        // The scan skips items whose payload is not a Track. Playback starts from the first item
        // that carries one, passing position 0, and the loop ends there.
        for (int i = 0; i < getItemCount(); i++) {
            ListItemConfig menuConfig = getItemAt(i);
            if (menuConfig != null && menuConfig.getPayload() instanceof Track) {
                startTrackPlayback(payloadPos, menuConfig);
                return;
            }
        }
    }
}
