/*
 * Supplies a fragment pager's pages from a list of FragmentReference entries that the caller
 * keeps. The page count is the list size, and each page's fragment and title come from the entry
 * at that position. clearItems empties that same list in place.
 */
package app.list;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

import app.ui.FragmentReference;

/**
 * {@link TabPagerAdapter} is a fragment pager adapter which wraps the given {@link List} of
 * {@link FragmentReference} objects.
 */
public class TabPagerAdapter extends FragmentPagerAdapter {

    private final List items;

    public TabPagerAdapter(final FragmentManager fm, final List items) {
        super(fm);
        // Null is rejected up front so getCount can call size without a check. An empty list gives
        // zero pages.
        if (items == null) {
            throw new IllegalArgumentException("List of items can't be null, should atleast be an"
                    + "empty list");
        }
        // The list is held by reference, so changes the caller makes to it show through. Its
        // entries must be FragmentReference objects, or getPageTitle and getItem throw
        // ClassCastException.
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public CharSequence getPageTitle(final int position) {
        return ((FragmentReference) items.get(position)).getTag();
    }

    @Override
    public Fragment getItem(final int position) {
        return ((FragmentReference) items.get(position)).getFragment();
    }

    public void clearItems() {
        // This empties the caller's list, not a copy.
        items.clear();
    }
}
