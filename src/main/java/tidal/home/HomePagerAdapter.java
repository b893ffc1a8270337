package tidal.home;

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
     * Raw list held by reference, not copied. Every element must be a Fragment for the cast below.
     */
    private final ArrayList fragments;

    public HomePagerAdapter(final ArrayList fragments, final FragmentManager fragmentManager, final Lifecycle lifecycle) {
        super(fragmentManager, lifecycle);
        this.fragments = fragments;
    }

    @Override
    public Fragment createFragment(final int position) {
        // Position runs from 0 to size minus 1, as reported by getItemCount.
        return (Fragment) fragments.get(position);
    }

    @Override
    public int getItemCount() {
        return fragments.size();
    }
}
