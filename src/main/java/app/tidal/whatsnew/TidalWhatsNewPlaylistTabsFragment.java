package app.tidal.whatsnew;

import androidx.fragment.app.Fragment;

import com.solrovia.garrabex.sdk.tidal.Genre;

/**
 * Tabbed What's New playlists screen: one page of playlists for each featured section that has playlists.
 */
public class TidalWhatsNewPlaylistTabsFragment extends TidalWhatsNewAlbumTabsFragment {

    /**
     * One featured section's playlists.
     */
    public static class PlaylistsPage extends TidalWhatsNewPlaylistsFragment {

        @Override
        protected String getStartAction() {
            return "com.solrovia.garrabex.tidal.whats_new_playlists_fail";
        }

        @Override
        protected String getResultAction() {
            return "com.solrovia.garrabex.tidal.whats_new_playlists_success";
        }

        @Override
        protected String getDataKey() {
            return "TidalWhatsNewPlaylistsFragment";
        }
    }

    @Override
    protected boolean hasPage(Genre genre) {
        return genre.isHasPlaylists();
    }

    @Override
    protected Fragment newPage() {
        return new PlaylistsPage();
    }
}
