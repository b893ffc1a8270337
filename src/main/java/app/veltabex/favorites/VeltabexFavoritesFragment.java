/*
 * Hosts three favorites pages (albums, tracks and artists) in a pager and passes refresh requests
 * on to them. getPages creates a new fragment for each page with an upper-cased title. refresh
 * finds the live child fragments through the tags FragmentPagerAdapter assigns, and calls refresh
 * on each one that is Refreshable.
 */
package app.veltabex.favorites;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;

import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;

import app.ui.AdapterPagerFragment;
import app.ui.FragmentReference;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import veltabex.listeners.Refreshable;

/**
 * UI fragment that contains the list of favorited/collected tracks, albums, and artists.
 */
public class VeltabexFavoritesFragment extends AdapterPagerFragment implements Refreshable {

    /**
     * Rebuilds the tag FragmentPagerAdapter gives its fragments: the pager view id and the
     * position, joined after android:switcher:. Position 1 therefore yields the tracks page's tag.
     */
    private static String getSwitcherTag(int position) {
        return "android:switcher:" + ViewIds.favorites_pager + ":" + position;
    }

    @Override
    protected int getTitleResId() {
        return StringResourceIds.STR_Veltabex_FavoriteTrackMenuItem;
    }

    @Override
    public void refresh() {
        androidx.viewpager.widget.PagerAdapter pagerAdapter = (FragmentPagerAdapter) getPagerAdapter();

        // Nothing happens without an adapter or with fewer than three pages. A position whose
        // fragment has not been created yet is skipped, because instanceof is false for null.
        if (pagerAdapter != null && pagerAdapter.getCount() >= 3) {

            // Notify the tracks albums artists fragments to refresh
            for (int position = 0; position < pagerAdapter.getCount(); ++position) {
                final Fragment fragment = getChildFragmentManager()
                        .findFragmentByTag(getSwitcherTag(position));
                if (fragment instanceof Refreshable) {
                    ((Refreshable) fragment).refresh();
                }
            }
        }
    }

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.Veltabex_IptvStyle;
    }

    @Override
    protected String getLogPrefix() {
        return "VeltabexFavoritesFragment";
    }

    @Override
    protected List getPages() {
        // Each index matches getSwitcherTag's numbering: 0 albums, 1 tracks, 2 artists. Titles are
        // upper-cased in the default locale.
        final List<FragmentReference> pages = new ArrayList<>();
        final FragmentReference albumFavorites =
                new FragmentReference(new FavoritesAlbumsFragment(), getResources().getString(StringResourceIds.Albums).toUpperCase(Locale.getDefault()));
        pages.add(0, albumFavorites);
        final FragmentReference trackFavorites =
                new FragmentReference(new FavoritesTracksFragment(), getResources().getString(StringResourceIds.Tracks).toUpperCase(Locale.getDefault()));
        pages.add(1, trackFavorites);
        final FragmentReference artistFavorites =
                new FragmentReference(new FavoritesArtistsFragment(), getResources().getString(StringResourceIds.Artists).toUpperCase(Locale.getDefault()));
        pages.add(2, artistFavorites);
        return pages;
    }
}
