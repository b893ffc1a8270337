/*
 * Feeds the subclass's page list into a TabPagerAdapter for a tabbed pager, and clears that
 * adapter's items before the inherited view teardown.
 */
package app.ui;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

import app.list.TabPagerAdapter;

public abstract class AdapterPagerFragment extends TabbedPagerFragment {

    protected abstract List getPages();

    @Override
    protected final int getOffscreenPageLimit() {
        // Keeps every page besides the visible one loaded, so four pages give a limit of 3.
        // getPages() is called afresh here and in createAdapter.
        return getPages().size() - 1;
    }

    @Override
    protected final FragmentPagerAdapter createAdapter(final FragmentManager fragmentManager) {
        return new TabPagerAdapter(fragmentManager, getPages());
    }

    @Override
    public void onDestroyView() {
        final PagerAdapter pagerAdapter = getPagerAdapter();
        if (pagerAdapter instanceof TabPagerAdapter) {
            final TabPagerAdapter tabPagerAdapter = (TabPagerAdapter) pagerAdapter;
            tabPagerAdapter.clearItems();
        }
        super.onDestroyView();
    }

}
