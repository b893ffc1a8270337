/*
 * Configures the search menu for a genre's tracks by reading the genre id and name from the
 * fragment arguments. These values, or values built from them, are returned through the
 * superclass's hooks. The id is returned as both the filter and the track source, and it is also
 * used to build a medium-size genre image URL. The name is used in the formatted subtitle and is
 * what getContextMenuResId returns.
 */
package app.rhapsody.browse;

import android.os.Bundle;

import app.rhapsody.SearchMenuFragment;
import app.rhapsody.favorites.ContentType;

import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.ResourceIdsSetTwo;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.rhapsody.ui.RhapsodyImageUrls;

public class RhapsodyBrowseGenreTracksFragment extends SearchMenuFragment {

    private String mGenreId;
    private String mGenreName;

    @Override
    protected ContentType getSourceType() {
        // Marks the content as a genre, to match the genre id that getFilterAction returns.
        return ContentType.GENRE;
    }

    @Override
    protected boolean hasHeaderView() {
        return true;
    }

    @Override
    protected int getMenuResId() {
        return ResourceIdsSetTwo.genreTracks;
    }

    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.genreBrowseTheme;
    }

    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.rhapsody.browse_genre_track_fail";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.rhapsody.browse_genre_track_success";
    }

    @Override
    protected String getDataKey() {
        return RhapsodyBrowseGenreTracksFragment.class.getSimpleName();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        if (args != null) {
            mGenreId = args.getString("com.solrovia.garrabex.rhapsody.extra.genre_id");
            mGenreName = args.getString("com.solrovia.garrabex.rhapsody.extra.genre_name");
        }
    }

    @Override
    protected String getFilterAction() {
        // Returns null when the fragment had no arguments, since mGenreId is then never assigned.
        return mGenreId;
    }

    @Override
    protected String getContentsAction() {
        // Builds the URL from the genre id with the genre image type at medium size, so this
        // returns an image URL rather than an action string.
        return RhapsodyImageUrls.getImageUrl(mGenreId, RhapsodyImageUrls.ImageType.TYPE_GENRE, RhapsodyImageUrls.ImageSize.SIZE_MEDIUM);
    }

    @Override
    protected CharSequence getSubtitle() {
        String f = getResources().getString(StringResourceIds.genreTracksTitle);
        return String.format(f, mGenreName);
    }

    @Override
    protected String getTrackSource() {
        // The same genre id as getFilterAction, so the filter and the track source always agree.
        return mGenreId;
    }

    @Override
    protected String getContextMenuResId() {
        // Returns the genre name, a display string, or null when no arguments were given.
        return mGenreName;
    }
}
