/*
 * Hosts a three-tab pager of predictive search results for artists, albums and tracks, and passes
 * queries and selected strings on to the tab fragments. The arguments this fragment is created
 * with supply the starting tab index and are handed unchanged to every tab, where the tracks tab
 * reads its initial query. The selected tab index lives in RhapsodySingleton: it is read when the
 * pager is built and written on every page change, which also reports the position to a parent
 * that implements SearchPageListener.
 */
package rhapsody.search;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.list.TabPagerAdapter;
import app.ui.AdapterPagerFragment;
import app.ui.FragmentReference;
import app.ui.StringSelectListener;

import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.rhapsody.ui.RhapsodySingleton;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Fragment to display tabs that contain predictive search
 * results for artists, albums and tracks.
 */
public class PredictiveSearchResultsFragment extends AdapterPagerFragment implements StringSelectListener {

    /**
     * Arguments passed on to the child fragments.
     */
    private Bundle args;

    //region AdapterPagerFragment methods
    @Override
    protected int getTitleResId() {
        return StringResourceIds.search_results_title;
    }

    /**
     * Reads the shared index instead of a field, so the tab set in onCreate or by the last swipe
     * is the one shown.
     */
    @Override
    protected int getCurrentItem() {
        // Set current tab based on previously saved state
        return RhapsodySingleton.getInstance().getRequestIndex();
    }

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.search_pages_theme;
    }

    @Override
    protected String getLogPrefix() {
        return "RhapsodyPredictiveSearchResultFragment";
    }

    @Override
    protected ViewPager.OnPageChangeListener getPageChangeListener() {
        return new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            // The stored position is read back by getCurrentItem, and SearchFragment records it
            // with each submitted query in the search history.
            @Override
            public void onPageSelected(int position) {
                // Save previously selected page for creation of future result or history fragments
                RhapsodySingleton.getInstance().setRequestIndex(position);

                // Notify parent fragment that tab was selected
                Fragment fragment = getParentFragment();
                // Only a parent implementing SearchPageListener is told; with any other parent, or
                // none, the change is only saved.
                if (fragment instanceof SearchPageListener) {
                    ((SearchPageListener) fragment).onPageChanged(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        };
    }

    @Override
    protected boolean shouldSetActionBar() {
        return false;
    }

    @Override
    protected List getPages() {
        List pageList = new ArrayList();
        Fragment fragment;

        // Add Artists tab
        fragment = new RhapsodyPredictiveArtistsSearchFragment();
        // All three tabs get the same args object, which is null when this fragment was restored
        // from saved state, because onCreate assigns it only on a fresh instance.
        fragment.setArguments(args);
        // Positions 0, 1 and 2 are the values stored as the request index, and titles are
        // upper-cased in the device's default locale.
        pageList.add(0, new FragmentReference(fragment, getResources().getString(StringResourceIds.artists_tab_title).toUpperCase(Locale.getDefault())));

        // Add Albums tab
        fragment = new RhapsodyPredictiveAlbumsSearchFragment();
        fragment.setArguments(args);
        pageList.add(1, new FragmentReference(fragment, getResources().getString(StringResourceIds.albums_tab_title).toUpperCase(Locale.getDefault())));

        // Add tracks tab
        fragment = new PredictiveTracksSearchResultFragment();
        fragment.setArguments(args);
        pageList.add(2, new FragmentReference(fragment, getResources().getString(StringResourceIds.tracks_tab_title).toUpperCase(Locale.getDefault())));

        return pageList;
    }
    //endregion


    //region Lifecycle methods
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // On a fresh instance the tab index comes from the search_tab_index argument;
        // Bundle.getInt gives 0, the Artists tab, when SearchFragment found no history fragment to
        // supply it.
        super.onCreate(savedInstanceState);

        // Only initialize when fresh instance
        if (savedInstanceState == null) {
            // Set index from arguments
            RhapsodySingleton.getInstance().setRequestIndex(getArguments().getInt("com.solrovia.garrabex.rhapsody.extra.search_tab_index"));

            args = getArguments();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setHasOptionsMenu(true);
    }
    //endregion


    //region StringSelectListener methods
    @Override
    public void onStringSelected(String string) {
        TabPagerAdapter pagerAdapter = (TabPagerAdapter) getPagerAdapter();

        // Apply string to all tabs
        if ((pagerAdapter != null) && (pagerAdapter.getCount() >= 3)) {
            for (int i = 0; i < pagerAdapter.getCount(); i++) {
                // Tabs are found by the tag makeFragmentName builds, e.g. index 2 gives
                // android:switcher:<viewPager id>:2; a tab not yet added comes back null and fails
                // the instanceof check.
                Fragment fragment = getChildFragmentManager().findFragmentByTag(makeFragmentName(i));
                if (fragment instanceof StringSelectListener) {
                    ((StringSelectListener) fragment).onStringSelected(string);
                }
            }
        }
    }
    //endregion

    private static String makeFragmentName(int index) {
        // This must match the tag the pager adapter gives its page fragments, or every lookup
        // finds nothing.
        return "android:switcher:" + ViewIds.viewPager + ":" + index;
    }

    /**
     * Request predictive search results for all tabs.
     *
     * @param query Query to get predictive search results for
     */
    public void setQuery(String query) {
        // An empty query is ignored, so the tabs keep their last results; SearchFragment pops this
        // page instead when the text becomes empty.
        if (query.length() > 0) {
            TabPagerAdapter pagerAdapter = (TabPagerAdapter) getPagerAdapter();

            if ((pagerAdapter != null) && pagerAdapter.getCount() >= 3) {
                for (int i = 0; i < pagerAdapter.getCount(); i++) {
                    Fragment fragment = getChildFragmentManager().findFragmentByTag(makeFragmentName(i));
                    // Each tab implementing SearchQueryListener reruns its search, and the tracks
                    // tab cancels its pending request first.
                    if (fragment instanceof SearchQueryListener) {
                        ((SearchQueryListener) fragment).submitQuery(query);
                    }
                }
            }
        }
    }
}
