/*
 * Home screen with four swipeable tabs: mixes, playlists, albums and tracks. onCreateView applies
 * the home theme, inflates the tab layout, titles the action bar and creates one child fragment
 * per tab. TabLayoutMediator then labels the tabs through configureTab, whose positions follow the
 * order of the fragment list. The options menu inflates a menu whose search item sends a local
 * broadcast.
 */
package tidal.home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.ResourceIdsSetTwo;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class HomeTabsFragment extends Fragment  {

    /**
     * Positions 0 to 3 match the order in which fragments are added in onCreateView, and any other
     * position leaves the tab text unchanged. Labels are upper-cased with the default locale.
     */
    private void configureTab(TabLayout.Tab tab, int position) {
        switch (position) {
            case 0:
                tab.setText(getResources().getString(StringResourceIds.stringMixes).toUpperCase(Locale.getDefault()));
                break;

            case 1:
                tab.setText(getResources().getString(StringResourceIds.stringPlaylists).toUpperCase(Locale.getDefault()));
                break;

            case 2:
                tab.setText(getResources().getString(StringResourceIds.stringAlbums).toUpperCase(Locale.getDefault()));
                break;

            case 3:
                tab.setText(getResources().getString(StringResourceIds.stringTracks).toUpperCase(Locale.getDefault()));
                break;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        Context context = inflater.getContext();

        // Applied with force true to the inflater's context theme before inflating, so the layout
        // picks up the home theme attributes.
        context.getTheme().applyStyle(ResourceIdsSetSeven.themeHome,true);

        View view = inflater.inflate(ResourceIdsSetOne.layoutHomeTabs,container,false);

        // The inflater's context must be an AppCompatActivity, or this cast throws
        // ClassCastException.
        AppCompatActivity activity = (AppCompatActivity)inflater.getContext();

        ActionBar actionBar = activity.getSupportActionBar();

        if (actionBar != null) {
            actionBar.setTitle(getResources().getString(StringResourceIds.stringHome));
        }


        TabLayout tabLayout = view.findViewById(ViewIds.tabLayout);

        ViewPager2 pager = view.findViewById(ViewIds.viewPager);

        // This order fixes the tab order; configureTab's positions must change with it.
        ArrayList<Fragment> fragmentList = new ArrayList<>();

        fragmentList.add(new HomeMixesFragment());
        fragmentList.add(new HomePlaylistFragment());
        fragmentList.add(new HomeAlbumFragment());
        fragmentList.add(new HomeTrackFragment());

        // The adapter gets the child fragment manager and this fragment's lifecycle, so the pages
        // are children of this fragment.
        HomePagerAdapter pagerAdapter = new HomePagerAdapter(fragmentList,getChildFragmentManager(),getLifecycle());
        pager.setAdapter(pagerAdapter);

        // attach() links tabs to pages and calls configureTab for each tab.
        new TabLayoutMediator(tabLayout,pager,(tab,position) -> this.configureTab(tab, position)).attach();

        // Without this, onCreateOptionsMenu is not called for this fragment.
        setHasOptionsMenu(true);

        return view;
    }

    protected int getMenuResId(){
        return ResourceIdsSetTwo.menuResource;
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {

        int menuResId = getMenuResId();

        // A negative id lets an override of getMenuResId skip inflating any menu.
        if (menuResId >= 0) {
            inflater.inflate(menuResId,menu);
        }
    }


    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The search item only sends this action through LocalBroadcastManager and reports the
        // item as handled; other items go to the base class.
        if(item.getItemId() == ViewIds.menuSearch) {
            Intent intent = new Intent();

            intent.setAction("com.solrovia.garrabex.tidal.search_fragment");

            LocalBroadcastManager.getInstance(requireActivity()).sendBroadcast(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
