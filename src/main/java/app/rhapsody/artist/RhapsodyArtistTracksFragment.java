/*
 * Configures a search-menu screen for one artist's tracks by answering the base class's hook
 * methods with fixed resources, broadcast action strings and per-artist values. The artist id and
 * name are read from the fragment arguments in onCreate and kept in fields that several hooks
 * return later, so those hooks give null if the arguments were absent or lacked the keys.
 */
package app.rhapsody.artist;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.StyleRes;

import app.rhapsody.SearchMenuFragment;
import app.rhapsody.favorites.ContentType;

import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.ResourceIdsSetTwo;
import com.solrovia.garrabex.rhapsody.ui.RhapsodyImageUrls;

/**
 * Shows the top tracks of a given artist.
 */
public class RhapsodyArtistTracksFragment extends SearchMenuFragment {

    /**
     * Read once from the arguments; returned by getFilterAction and used to build the image URL in
     * getContentsAction.
     */
    private String artistId;
    /**
     * Returned both as the subtitle and from getContextMenuResId.
     */
    private String artistName;

    @NonNull
    @Override
    protected ContentType getSourceType() {
        return ContentType.ARTIST;
    }

    @Override
    protected boolean shouldShowHeader() {
        return true;
    }

    @Override
    protected int getMenuResId() {
        return ResourceIdsSetTwo.artistTracksMenu;
    }

    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

    @StyleRes
    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.artistTracksTheme;
    }

    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.rhapsody.artist_top_track_fail";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.rhapsody.artist_top_track_success";
    }

    @Override
    protected String getDataKey() {
        return "RhapsodyArtistTracksFragment";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are optional; without them both fields stay null.
        Bundle args = getArguments();
        if (args != null) {
            artistId = args.getString("com.solrovia.garrabex.rhapsody.extra.artist_id");
            artistName = args.getString("com.solrovia.garrabex.rhapsody.extra.artist_name");
        }
    }

    @Override
    protected String getFilterAction() {
        return artistId;
    }

    @Override
    protected String getContentsAction() {
        // Builds a medium-size artist image URL from the stored id, so it gives a meaningful value
        // only after onCreate has run.
        return RhapsodyImageUrls.buildUrl(artistId, RhapsodyImageUrls.ImageType.TYPE_ARTIST,
                RhapsodyImageUrls.ImageSize.SIZE_MEDIUM);
    }

    @Override
    protected String getContextMenuResId() {
        return artistName;
    }

    @Override
    protected int isHeaderEnabled() {
        // Returns the same menu resource as getMenuResId.
        return ResourceIdsSetTwo.artistTracksMenu;
    }

    @Override
    protected CharSequence getSubtitle() {
        return artistName;
    }

    @Override
    protected String getTrackSource() {
        // No track source is given for this screen.
        return null;
    }
}
