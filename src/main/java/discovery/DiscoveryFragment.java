package discovery;

import android.content.Intent;

import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.player.PlayerContentType;
import com.solrovia.garrabex.sdk.tidal.BrowseCategory;
import com.solrovia.garrabex.sdk.tidal.Genre;
import com.solrovia.garrabex.sdk.tidal.GenreResultSet;
import com.solrovia.garrabex.sdk.tidal.TidalApi;

import app.tidal.whatsnew.TidalWhatsNewFragment;

/**
 * Discovery page: the sections of the first discovery genre, laid out as the What's New page.
 */
public class DiscoveryFragment extends TidalWhatsNewFragment {

    @Override
    protected BrowseCategory getResultType() {
        return BrowseCategory.DISCOVERY;
    }

    @Override
    protected Genre getDefaultGenre() {
        GenreResultSet genres = TidalApi.getInstance().getGenres();
        return genres != null && genres.getGenres() != null && genres.getGenres().length > 0 ? genres.getGenres()[0] : null;
    }

    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.tidal.discovery_fail";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.tidal.discovery_success";
    }

    @Override
    protected String getDataKey() {
        return "TidalDiscoveryFragment";
    }

    @Override
    protected CharSequence getSubtitle() {
        return getResources().getString(StringResourceIds.discoverTitle);
    }

    @Override
    protected PlayerContentType getContentSource() {
        return PlayerContentType.DISCOVERY;
    }

    @Override
    protected Intent buildAlbumIntent() {
        return null;
    }

    @Override
    protected Intent buildTrackSectionIntent() {
        return null;
    }

    @Override
    protected Intent buildPlaylistSectionIntent() {
        return null;
    }
}
