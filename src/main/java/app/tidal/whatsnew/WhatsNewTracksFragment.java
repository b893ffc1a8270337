package app.tidal.whatsnew;

import com.solrovia.garrabex.sdk.tidal.Genre;
import com.solrovia.garrabex.sdk.tidal.GenreResultSet;
import com.solrovia.garrabex.sdk.tidal.TidalApi;

/**
 * All tracks of the What's New page: the tracks of the section given in the arguments, or of the
 * first featured section that has tracks.
 */
public class WhatsNewTracksFragment extends TidalWhatsNewTracksFragment {

    @Override
    protected String getContainerId() {
        String path = super.getContainerId();
        GenreResultSet genres = TidalApi.getInstance().getGenreResultSet();
        if (path.isEmpty() && genres != null && genres.getGenres() != null) {
            for (Genre genre : genres.getGenres()) {
                if (genre.isHasTracks()) {
                    return genre.getPath();
                }
            }
        }
        return path;
    }

    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.tidal.whats_new_tracks_fail";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.tidal.whats_new_tracks_success";
    }

    @Override
    protected String getDataKey() {
        return "TidalWhatsNewTracksFragment";
    }
}
