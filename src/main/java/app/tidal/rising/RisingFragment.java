/*
 * Shows the Rising browse screen as a tabbed list fragment whose tabs come from the first genre in
 * TidalApi's cached genre result set. onCreate reads that set once. getPages then adds an albums
 * tab, a tracks tab, both or neither, according to the genre's flags. Each tab is a new fragment
 * that receives the genre as a serialized argument and has an upper-cased title.
 */
package app.tidal.rising;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;

import androidx.fragment.app.Fragment;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.AttrIds2;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.tidal.Genre;
import com.solrovia.garrabex.sdk.tidal.GenreResultSet;
import com.solrovia.garrabex.sdk.tidal.TidalApi;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import search2.SearchBaseListFragment;
import app.ui.FragmentReference;

public class RisingFragment extends SearchBaseListFragment {

    /**
     * This is null until onCreate runs, and it stays null if TidalApi holds no result set. In
     * either case getPages returns an empty list.
     */
    private GenreResultSet genreResults;

    @Override
    protected int getTitleResId() {
        return StringResourceIds.titleRising;
    }

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.risingTheme;
    }

    @Override
    protected Drawable getHomeIndicator() {
        final TypedValue casArrowCompat = new TypedValue();
        // The tint attribute is resolved with reference resolution on, so resourceId holds the
        // resource the attribute points to.
        getThemedContext().getTheme().resolveAttribute(AttrIds2.homeIndicatorTint, casArrowCompat, true);
        final int attrIdHome = ApplicationSingleton.resolveThemeResourceId(getThemedContext(), AttrIds2.homeIndicator);
        // The theme's home-indicator drawable id and the resolved tint resource id are merged into
        // one drawable.
        return ApplicationSingleton.combineResources(getResources(), attrIdHome, casArrowCompat.resourceId);
    }

    @Override
    protected String getLogPrefix() {
        return "TidalRisingFragment";
    }

    @Override
    protected boolean shouldShowHomeButton() {
        return true;
    }

    // region Paged Results
    @Override
    protected List getPages() {
        List<FragmentReference> fragReferences = new ArrayList<>();
        int index = 0;
        // Only the first genre is used. A null result set, a null array or an empty array yields
        // no tabs.
        if (genreResults != null && genreResults.getGenres() != null && genreResults.getGenres().length > 0) {
            final Genre whatsNewGennre = genreResults.getGenres()[0];
            if (whatsNewGennre.isHasAlbums()) {
                final Fragment newAlbumsFrag = new RisingAlbumsFragment();
                Bundle albumBundle = new Bundle();
                // Both tabs put the same genre object under the same argument key.
                albumBundle.putSerializable("com.solrovia.garrabex.tidal.extra.genre_object", whatsNewGennre);
                newAlbumsFrag.setArguments(albumBundle);
                // Titles are upper-cased with the device's default locale.
                fragReferences.add(index, new FragmentReference(newAlbumsFrag, getResources().getString(StringResourceIds.albums).toUpperCase(Locale.getDefault())));
                // The index advances only after the albums tab is added, so tracks follows albums
                // when both exist. With both flags set the tabs are ALBUMS then TRACKS, and with
                // only the tracks flag set TRACKS is placed at index 0.
                index++;
            }
            if (whatsNewGennre.isHasTracks()) {
                final Fragment newTracksFrag = new RisingTracksFragment();
                Bundle trackBundle = new Bundle();
                trackBundle.putSerializable("com.solrovia.garrabex.tidal.extra.genre_object", whatsNewGennre);
                newTracksFrag.setArguments(trackBundle);
                fragReferences.add(index, new FragmentReference(newTracksFrag, getResources().getString(StringResourceIds.tracks).toUpperCase(Locale.getDefault())));
            }
        }
        return fragReferences;
    }
    // endregion

    // region Overriden methods
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The result set is read after super.onCreate and is not refreshed later, so the tabs
        // reflect what TidalApi held at creation.
        genreResults = TidalApi.getInstance().getGenreResultSet();
    }
    // endregion
}
