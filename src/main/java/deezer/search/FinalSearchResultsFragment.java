/*
 * Shows search results for one query as three pager tabs (tracks, artists and albums), each a
 * fragment that receives the same query argument. The index of the selected tab is stored in
 * DeezerSingleton on every page change and read back through getCurrentItem. As a result, a new
 * instance of this fragment opens on the tab last chosen.
 */
package deezer.search;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.ui.AdapterPagerFragment;
import app.ui.FragmentReference;

import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.deezer.ui.DeezerSingleton;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FinalSearchResultsFragment extends AdapterPagerFragment implements ViewPager.OnPageChangeListener {

    private String searchQuery;

    @Override
    public void onPageSelected(int i) {
        // Stores the tab index: 0 for tracks, 1 for artists and 2 for albums, matching the order
        // in getPages.
        DeezerSingleton.getInstance().setOffset(i);
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    @Override
    protected int getTitleResId() {
        return StringResourceIds.search_results_title;
    }

    @Override
    protected int getCurrentItem() {
        return DeezerSingleton.getInstance().getOffset();
    }

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.deezer_theme;
    }

    @Override
    protected String getLogPrefix() {
        return "DeezerFullSearchResultsFragment";
    }

    @Override
    protected ViewPager.OnPageChangeListener getPageChangeListener() {
        return this;
    }

    @Override
    protected List getPages() {
        List<FragmentReference> list = new ArrayList<>();

        // One Bundle is shared by all three result fragments, and each reads the query from it in
        // its own onCreate.
        Bundle args = new Bundle();
        args.putString("com.solrovia.garrabex.deezer.extra.search_query", searchQuery);

        Fragment trackResults = new TrackSearchResultsFragment();
        trackResults.setArguments(args);

        Fragment artistResults = new ArtistSearchResultsFragment();
        artistResults.setArguments(args);

        Fragment albumResults = new AlbumSearchResultsFragment();
        albumResults.setArguments(args);

        // Tab titles are the localized names, upper-cased with the default locale.
        list.add(0, new FragmentReference(trackResults, getResources().getString(StringResourceIds.tracks).toUpperCase(Locale.getDefault())));
        list.add(1, new FragmentReference(artistResults, getResources().getString(StringResourceIds.artists).toUpperCase(Locale.getDefault())));
        list.add(2, new FragmentReference(albumResults, getResources().getString(StringResourceIds.albums).toUpperCase(Locale.getDefault())));

        return list;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, searchQuery stays null and the tabs get a null query.
        if (getArguments() != null) {
            searchQuery = getArguments().getString("com.solrovia.garrabex.deezer.extra.search_query");
        }
    }
}
