package app.tidal.whatsnew;

import android.os.Bundle;

import com.solrovia.garrabex.ResourceIdsSetTwo;
import com.solrovia.garrabex.sdk.player.PlayerContentType;
import com.solrovia.garrabex.sdk.tidal.BrowseCategory;
import com.solrovia.garrabex.sdk.tidal.Genre;
import com.solrovia.garrabex.sdk.tidal.TidalApi;
import com.solrovia.garrabex.sdk.tidal.TidalException;
import com.solrovia.garrabex.sdk.tidal.TrackResultSet;

import search2.TracksSearchFragment;

/**
 * Tracks of one Tidal browse section (What's New, Rising, a genre): the section's genre object
 * comes in the arguments, and its path with the category picks the tracks.
 */
public abstract class TidalWhatsNewTracksFragment extends TracksSearchFragment {

    /**
     * The browse category the tracks are listed under.
     */
    protected BrowseCategory getResultType() {
        return BrowseCategory.FEATURED;
    }

    @Override
    protected String getContainerId() {
        Bundle arguments = getArguments();
        Genre section = arguments != null ? (Genre) arguments.getSerializable("com.solrovia.garrabex.tidal.extra.genre_object") : null;
        return section != null && section.getPath() != null ? section.getPath() : "";
    }

    @Override
    protected PlayerContentType getContentType() {
        return PlayerContentType.fromValue(getResultType().getValue());
    }

    @Override
    public TrackResultSet fetchTracks(TidalApi tidalApi, int offset, int limit, Object parameter) throws TidalException {
        return tidalApi.getTracks(getContainerId(), getResultType(), offset, limit);
    }

    @Override
    protected int getListMenuResourceId() {
        return ResourceIdsSetTwo.trackMenu;
    }
}
