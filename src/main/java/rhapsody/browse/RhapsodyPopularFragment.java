/*
 * Tabbed popular-content screen that reuses the search grid base class with three pages: top
 * artists, top albums and top tracks. The selected tab index lives in RhapsodySingleton.
 * onPageSelected writes it and getCurrentItem reads it back, so a rebuilt screen reopens on the
 * same tab.
 */
package rhapsody.browse;

import androidx.viewpager.widget.ViewPager;

import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.rhapsody.ui.RhapsodySingleton;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.ui.FragmentReference;
import rhapsody.search.RhapsodySearchGridFragment;

public class RhapsodyPopularFragment extends RhapsodySearchGridFragment {
    @Override
    protected int getTitleResId() {
        return StringResourceIds.popularTitle;
    }

    @Override
    protected int getCurrentItem() {
        return RhapsodySingleton.getInstance().getCurrentIndex();
    }

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.rhapsodyTheme;
    }

    @Override
    protected ViewPager.OnPageChangeListener getPageChangeListener() {
        return new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Only page selection is recorded, and the scroll callbacks are left empty.
                RhapsodySingleton.getInstance().setCurrentIndex(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        };
    }

    @Override
    protected java.util.List getPages() {
        ArrayList pagesList = new ArrayList();
        // The explicit indices 0 to 2 fix the tab order, which is also the index stored in the
        // singleton, and the labels are upper-cased using the default locale.
        pagesList.add(0, new FragmentReference(new RhapsodyTopArtistsFragment(), this.getResources().getString(StringResourceIds.topArtistsTab).toUpperCase(Locale.getDefault())));
        pagesList.add(1, new FragmentReference(new RhapsodyTopAlbumsFragment(), this.getResources().getString(StringResourceIds.topAlbumsTab).toUpperCase(Locale.getDefault())));
        pagesList.add(2, new FragmentReference(new RhapsodyTopTracksFragment(), this.getResources().getString(StringResourceIds.topTracksTab).toUpperCase(Locale.getDefault())));
        return pagesList;
    }

    @Override
    protected String getLogPrefix() {
        return "RhapsodyPopularFragment";
    }
}
