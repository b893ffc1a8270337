package rhapsody.search;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.ui.AdapterPagerFragment;
import app.ui.FragmentReference;
import app.ui.StringSelectListener;

import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Fragment to display clickable tabs for artists, albums and tracks.
 */
public class SearchHistoryFragment extends AdapterPagerFragment implements StringSelectListener, SearchPageListener {

    //region AdapterPagerFragment methods
    @Override
    protected int getTitleResId() {
        return StringResourceIds.search_history_title;
    }

    /**
     * pageIndex starts at 0, the artists tab. It is updated by this pager's own selection and by
     * onPageChanged from the parent.
     */
    @Override
    protected int getCurrentItem() {
        // Set current tab based on previously saved state
        return pageIndex;
    }

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.search_pages_theme;
    }

    @Override
    protected String getLogPrefix() {
        return "RhapsodySearchHistoryFragment";
    }

    @Override
    protected ViewPager.OnPageChangeListener getPageChangeListener() {
        return new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Save previously selected page for creation of result or history fragments
                setPageIndex(SearchHistoryFragment.this, position);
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
        // Pages go in at fixed positions 0 artists, 1 albums, 2 tracks, matching each page's
        // getSearchType value. These pages are given no arguments.
        List pageList = new ArrayList();
        Fragment fragment;

        // Add Artists tab
        fragment = new SearchArtistsHistoryFragment();
        pageList.add(0, new FragmentReference(fragment, getResources().getString(StringResourceIds.artists_tab_title).toUpperCase(Locale.getDefault())));

        // Add Albums tab
        fragment = new SearchAlbumsHistoryFragment();
        pageList.add(1, new FragmentReference(fragment, getResources().getString(StringResourceIds.albums_tab_title).toUpperCase(Locale.getDefault())));

        // Add tracks tab
        fragment = new SearchTracksHistoryFragment();
        pageList.add(2, new FragmentReference(fragment, getResources().getString(StringResourceIds.tracks_tab_title).toUpperCase(Locale.getDefault())));

        return pageList;
    }
    //endregion


    //region StringSelectListener methods
    @Override
    public void onStringSelected(String string) {
        // Unlike the predictive pager, only the current tab receives the string. It is found by
        // pageIndex, and only if the adapter has already created it.
        FragmentPagerAdapter pagerAdapter = (FragmentPagerAdapter) getPagerAdapter();

        // Apply string to the current tab
        if (pagerAdapter != null) {
            Fragment fragment = getChildFragmentManager().findFragmentByTag(makeFragmentName(pageIndex));
            if (fragment instanceof StringSelectListener) {
                ((StringSelectListener) fragment).onStringSelected(string);
            }
        }
    }
    //endregion

    /**
     * Remove all cached and displayed results from each of the tabs.
     */
    public void clearAllResults() {
        // Every tab the adapter has created is refreshed. Nothing runs until all three pages
        // exist.
        PagerAdapter pagerAdapter = (FragmentPagerAdapter) getPagerAdapter();

        if ((pagerAdapter != null) && (pagerAdapter.getCount() >= 3)) {
            for (int i = 0; i < pagerAdapter.getCount(); i++) {
                Fragment fragment = getChildFragmentManager().findFragmentByTag(makeFragmentName(i));
                if (fragment instanceof SearchRefreshable) {
                    ((SearchRefreshable) fragment).refresh();
                }
            }
        }
    }

    /**
     * Set the current page index.
     *
     * @param index Current page index.
     */
    static void setPageIndex(SearchHistoryFragment instance, int index) {
        // Static so the anonymous page listener can set the index on a given instance.
        instance.pageIndex = index;
    }

    private static String makeFragmentName(int index) {
        return "android:switcher:" + ViewIds.view_pager + ":" + index;
    }

//region Context specific members
    /**
     * Current page index.
     */
    private int pageIndex;
    //endregion

    //region SearchPageListener methods
    @Override
    public void onPageChanged(int position) {
        // Save tab selection
        pageIndex = position;
    }
    //endregion


}
