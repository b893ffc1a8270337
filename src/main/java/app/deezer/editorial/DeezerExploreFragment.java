/*
 * Builds an explore screen as a tabbed pager with one RecommendedAlbumsFragment per editorial
 * returned by the Deezer service facade, labelling each tab with the editorial's upper-cased
 * title. The base AdapterPagerFragment pulls the pages, listener, starting tab, theme and title
 * through the overridden getters. getCurrentItem and onPageSelected share the selected tab through
 * DeezerSingleton's limit value, so the last selected tab is chosen again when the pager is
 * rebuilt. Album-change notifications that reach this fragment are passed on to each child page
 * that is itself an AlbumListener, found by the pager's fragment tag.
 */
package app.deezer.editorial;

import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.deezer.menu.AlbumListener;
import app.ui.AdapterPagerFragment;
import app.ui.FragmentReference;

import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.deezer.ui.DeezerSingleton;
import com.solrovia.garrabex.sdk.deezer.DeezerServiceFacade;
import com.solrovia.garrabex.sdk.deezer.models.DeezerException;
import com.solrovia.garrabex.sdk.deezer.models.Editorial;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DeezerExploreFragment extends AdapterPagerFragment
        implements app.deezer.menu.AlbumListener, ViewPager.OnPageChangeListener
{
    /**
     * Rebuilds the tag FragmentPagerAdapter gives the fragments it adds, android:switcher:<pager
     * view id>:<item id>, where the default item id is the position; for example position 2 yields
     * "android:switcher:" + pager id + ":2". The lookup in onAlbumsChanged finds pages only if
     * ViewIds.viewPagerId is the id of the pager that holds them.
     */
    private static String getSwitcherName(int index)
    {
        return "android:switcher:" + ViewIds.viewPagerId + ":" + index;
    }

    /**
     * Being static final, this is read once when the class is initialised, so later changes to the
     * facade's queue index are not seen; onAlbumsChanged forwards only when the adapter has at
     * least this many pages.
     */
    private static final int m_endIndex = DeezerServiceFacade.getInstance().getQueueIndex();

    /*********************************************************************************************
     * Private Overridden Methods
     ********************************************************************************************/
    /**
     * See: AdapterPagerFragment.getPages
     */
    @Override
    protected List getPages() {
        // Stays null when loading throws, which leaves the pager with no pages instead of passing
        // the exception on.
        List<Editorial> editorials = null;

        try {
            editorials = DeezerServiceFacade.getInstance().getExploreItems();
        } catch (DeezerException e) {
            // The failure is logged under the tag from getLogPrefix and then swallowed.
            Log.e(getLogPrefix(), "Failed to load explore items", e);
        }

        ArrayList<FragmentReference> pages = new ArrayList<FragmentReference>();

        if (editorials != null) {
            // Each editorial becomes the page at the same position, so tab order follows the order
            // the service returned.
            for (int i = 0; i < editorials.size(); i++) {

                // The child reads these two keys in its onCreate, so the key strings must match
                // RecommendedAlbumsFragment exactly.
                Bundle extras = new Bundle();
                extras.putString("com.solrovia.garrabex.editorial_name", editorials.get(i).getEditorialTitle());
                extras.putLong("com.solrovia.garrabex.editorial_id", editorials.get(i).getEditorialId());

                Fragment fragment = new RecommendedAlbumsFragment();
                fragment.setArguments(extras);
                // The tab label is the title upper-cased with the device's default locale.
                pages.add(i, new FragmentReference(fragment, editorials.get(i).getEditorialTitle().toUpperCase(Locale.getDefault())));

            }
        }

        return pages;
    }

    /**
     * See: AdapterPagerFragment.getPageChangeListener
     */
    @Override
    protected ViewPager.OnPageChangeListener getPageChangeListener() {
        // The fragment itself handles page changes, so onPageSelected below receives every tab
        // switch.
        return this;
    }

    /**
     * See: AdapterPagerFragment.getCurrentItem
     */
    @Override
    protected int getCurrentItem() {
        // Returns the tab stored by onPageSelected through the shared DeezerSingleton value.
        return DeezerSingleton.getInstance().getLimit();
    }

    /**
     * See: AdapterPagerFragment.getThemeResId
     */
    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.themeResId;
    }

    /**
     * See: AdapterPagerFragment.getTitleResId
     */
    @Override
    protected int getTitleResId() {
        return StringResourceIds.titleExplore;
    }

    /**
     * See: AdapterPagerFragment.getLogPrefix
     */
    @Override
    protected String getLogPrefix() {
        return "DeezerExploreFragment";
    }


    /*********************************************************************************************
     * ViewPager.OnPageChangeListener Methods
     ********************************************************************************************/
    @Override
    public void onPageScrolled(int i, float v, int i2) {

    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    /**
     *
     * @param position    - tab position
     */
    @Override
    public void onPageSelected(final int position) {
        // Records the selected tab so getCurrentItem can select it again when the pages are
        // rebuilt.
        DeezerSingleton.getInstance().setLimit(position);
    }



    /*********************************************************************************************
     * AlbumListener Methods
     ********************************************************************************************/
    /**
     * See: AlbumListener.onAlbumsChanged
     */
    @Override
    public void onAlbumsChanged()
    {
        // The cast expects the base class to have built a FragmentPagerAdapter, which is the
        // adapter whose tag format getSwitcherName reproduces.
        FragmentPagerAdapter pagerAdapter = (FragmentPagerAdapter)getPagerAdapter();

        if (pagerAdapter != null) {

            // With m_endIndex at 3, for example, a pager with 2 pages forwards nothing, and one
            // with 3 or more pages forwards to every page.
            if (pagerAdapter.getCount() >= m_endIndex) {

                for (int index = 0; index < pagerAdapter.getCount(); index++) {

                    // A page that was never instantiated has no fragment under its tag, so
                    // findFragmentByTag yields null and the instanceof check skips it.
                    Fragment fragment = getChildFragmentManager().findFragmentByTag(getSwitcherName(index));
                    if (fragment instanceof AlbumListener) {
                        AlbumListener listener = (AlbumListener)fragment;
                        listener.onAlbumsChanged();
                    }

                }
            }
        }
    }

}
