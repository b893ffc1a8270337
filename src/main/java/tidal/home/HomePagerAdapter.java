/*
 * Feeds a ViewPager2 from a list of template fragments. Each page gets a new instance of its
 * template's class with a copy of the template's arguments, so this adapter never hands out the
 * templates themselves. The page count follows the list's current size.
 */
package tidal.home;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.ArrayList;

/**
 * A {@link FragmentStateAdapter} that displays ArrayList of Fragments
 */
class HomePagerAdapter extends FragmentStateAdapter {
    /**
     * Stored as given, not copied. Elements must be Fragment instances, or createFragment fails
     * with ClassCastException.
     */
    private final ArrayList fragments;

    public HomePagerAdapter(final ArrayList fragments, final FragmentManager fragmentManager, final Lifecycle lifecycle) {
        super(fragmentManager, lifecycle);
        this.fragments = fragments;
    }

    @Override
    public Fragment createFragment(final int position) {
        final Fragment template = (Fragment) fragments.get(position);
        try {
            final Fragment fragment = template.getClass().getDeclaredConstructor().newInstance();
            final Bundle args = template.getArguments();
            // Copying the Bundle stops the page and its template from sharing one arguments
            // object.
            fragment.setArguments(args == null ? null : new Bundle(args));
            return fragment;
        } catch (ReflectiveOperationException e) {
            // Reached when the class has no accessible no-argument constructor or its constructor
            // throws.
            throw new IllegalStateException("Unable to instantiate " + template.getClass().getName(), e);
        }
    }

    @Override
    public int getItemCount() {
        return fragments.size();
    }
}
