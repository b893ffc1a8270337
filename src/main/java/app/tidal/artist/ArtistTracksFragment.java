package app.tidal.artist;

import android.os.Bundle;

import com.solrovia.garrabex.ResourceIdsSetTwo;
import com.solrovia.garrabex.sdk.player.PlayerContentType;
import com.solrovia.garrabex.sdk.tidal.TidalApi;
import com.solrovia.garrabex.sdk.tidal.TidalException;
import com.solrovia.garrabex.sdk.tidal.TrackResultSet;
import com.solrovia.garrabex.tidal.ui.widgets.AbsTracksFragment;

import tidal.browse.TrackParameter;
import search2.TracksSearchFragment;

/**
 * Full paged track list for one artist, opened by the artist page's track section intent.
 */
public class ArtistTracksFragment extends TracksSearchFragment {

    private long artistId;
    private String artistName;
    private String artistImageUrl;

    @Override
    protected String getContainerId() {
        return String.valueOf(artistId);
    }

    @Override
    protected String getContainerImageUrl() {
        return artistImageUrl;
    }

    @Override
    protected String getContainerName() {
        return artistName;
    }

    @Override
    protected PlayerContentType getContentType() {
        return PlayerContentType.ARTIST;
    }

    @Override
    protected boolean shouldShowHomeUp() {
        return true;
    }

    /**
     * Check if we should use the activity's action bar
     */
    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

    /**
     * Used to fetch the tracks
     *
     * @param tidalApi     TidalApi object
     * @param offset       An int object
     * @param limit        An int object
     * @param tidalPayload An Object object
     * @return A TrackResultSet object
     * @throws TidalException
     */
    @Override
    public TrackResultSet fetchTracks(TidalApi tidalApi, int offset, int limit, Object
        tidalPayload) throws TidalException {
        // The payload is the boxed artist id set in buildRequest. A null or non-Long payload
        // throws on the cast or unboxing.
        return tidalApi.getArtistTracks((Long) tidalPayload, offset, limit);
    }

    /**
     * Used to build the list menu resource id
     *
     * @return An int object
     */
    @Override
    protected int getListMenuResourceId() {
        return ResourceIdsSetTwo.trackMenu;
    }

    /**
     * Used to build the start action name
     *
     * @return A String object
     */
    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.tidal.artist_tracks_fail";
    }

    /**
     * Used to build the result action name
     *
     * @return A String object
     */
    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.tidal.artist_tracks_success";
    }

    /**
     * Used to build the fetch data key name
     *
     * @return A String object
     */
    @Override
    protected String getDataKey() {
        return "TidalArtistsTracksFragment";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the id stays 0 and the name and image URL stay null.
        Bundle extras = getArguments();
        if (extras != null) {
            artistId = extras.getLong("com.solrovia.garrabex.tidal.extra.artist_id");
            artistName = extras.getString("com.solrovia.garrabex.tidal.extra.artist_name");
            artistImageUrl = extras.getString("com.solrovia.garrabex.tidal.extra.artist_image_url");
        }
    }

    /**
     * Used to create a new {@link TrackParameter} object
     *
     * @return A TrackParameter object
     */
    @Override
    protected Object getTaskData() {
        TrackParameter request = (TrackParameter) super.getTaskData();
        // Always a Long here, never a Bundle, so fetchTracks can cast it directly on every page.
        request.setParameter(artistId);
        return request;
    }

    /**
     * Used to get the class associated with the async loader
     *
     * @return The async loader task class
     */
    @Override
    protected Class getTaskClass() {
        // Uses the base tracks loader task, which calls fetchTracks with the request parameter.
        return AbsTracksFragment.AsyncLoaderTask.class;
    }

    @Override
    protected CharSequence getSubtitle() {
        return artistName;
    }
}
