/*
 * Hosts four pages in a pager, builds them in a fixed order in getPages and remembers which one
 * the user last selected. onPageSelected writes the position to encrypted preferences under
 * "MyMusicSelectedTab", and getCurrentItem reads it back. Both therefore depend on prefs being set
 * in onCreate. onPlaylistChanged fans the notice out to every live child page. It finds each page
 * by the tag that pageTag builds from its position.
 */
package tidal.mymusic;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.tidal2.PlaylistChangeListener;
import app.ui.FragmentReference;
import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.AttrIds2;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.EncryptedPrefs;
import search2.SearchBaseListFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The MyMusicFragment class shows a user's playlists, artists, albums and
 * tracks in separate tabs.
 */
public class MyMusicFragment extends SearchBaseListFragment implements PlaylistChangeListener,
        ViewPager.OnPageChangeListener {

    private EncryptedPrefs prefs;

    @Override
    protected String getLogPrefix() {
        return "TidalMyMusicFragment";
    }

    @Override
    protected int getTitleResId() {
        return StringResourceIds.myMusic;
    }

    @Override
    protected ViewPager.OnPageChangeListener getPageChangeListener() {
        return this;
    }

    @Override
    protected int getCurrentItem() {
        // Reads back the index stored by onPageSelected; with nothing stored the default "0"
        // selects the playlists page.
        return Integer.valueOf(prefs.getString2("MyMusicSelectedTab", String.valueOf(0)));
    }

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.myMusicTheme;
    }

    @Override
    protected Drawable getHomeIndicator() {
        TypedValue typedValue = new TypedValue();
        // Resolves the theme's actionDrawable attribute to a resource id, then combines that
        // drawable with the color resolved from the actionTint attribute.
        requireActivity().getTheme().resolveAttribute(AttrIds2.actionDrawable, typedValue, true);
        int actionDrawableId = typedValue.resourceId;
        return ApplicationSingleton.combineResources(getResources(),
                ApplicationSingleton.resolveThemeResourceId(requireActivity(), AttrIds2.actionTint),
                actionDrawableId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before getCurrentItem or onPageSelected, which both read prefs.
        prefs = EncryptedPrefs.getInstance(getActivity());
    }

    @Override
    protected List<FragmentReference> getPages() {

        List<FragmentReference> fragments = new ArrayList<>();
        // Positions 0 to 3 are the indices saved as the selected tab and looked up through
        // pageTag. Reordering these changes which tab is restored and which fragment each tag
        // finds.
        fragments.add(0, new FragmentReference(new MyMusicPlaylistsFragment(),
                getResources().getString(StringResourceIds.playlists).toUpperCase(Locale.getDefault())));
        fragments.add(1, new FragmentReference(new MyMusicArtistsFragment(),
                getResources().getString(StringResourceIds.artists).toUpperCase(Locale.getDefault())));
        fragments.add(2, new FragmentReference(new MyMusicAlbumsFragment(),
                getResources().getString(StringResourceIds.albums).toUpperCase(Locale.getDefault())));
        fragments.add(3, new FragmentReference(new MyMusicTracksFragment(),
                getResources().getString(StringResourceIds.tracks).toUpperCase(Locale.getDefault())));
        return fragments;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        prefs.putString("MyMusicSelectedTab", String.valueOf(position));
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPlaylistChanged() {
        androidx.viewpager.widget.PagerAdapter adapter = (FragmentPagerAdapter) getPagerAdapter();

        if (adapter != null) {
            // Forwards only once all four pages from getPages are in the adapter.
            if (adapter.getCount() >= 4) {
                for (int i = 0; i < adapter.getCount(); i++) {
                    // A page the adapter has not created yet has no fragment under its tag; the
                    // null fails instanceof and is skipped.
                    Fragment fragment = getChildFragmentManager().findFragmentByTag(
                            MyMusicFragment.pageTag(i));

                    if (fragment instanceof PlaylistChangeListener) {
                        ((PlaylistChangeListener) fragment).onPlaylistChanged();
                    }
                }
            }
        }
    }

    /**
     * Builds the tag under which the fragment at the given pager position is
     * registered, so the parent fragment can look it up.
     */
    static private String pageTag(int pos) {
        // Matches the tag format FragmentPagerAdapter gives its fragments when item ids equal
        // positions. For example, position 2 gives "android:switcher:" plus the pager view id plus
        // ":2".
        return "android:switcher:" + ViewIds.viewPager + ":" + pos;
    }

    @Override
    protected boolean shouldShowHomeButton() {
        return true;
    }
}
