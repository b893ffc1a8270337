/*
 * Hosts the local music tabs in a pager and keeps the last selected tab across visits. getPages
 * builds the pages in a fixed order with titles upper-cased in the default locale. The playlists
 * page is added only when the application enables it. onPageSelected saves the selected position
 * in shared preferences, and getCurrentItem reads it back to pick the starting page. The same key
 * and preferences file are used for both write and read. onStop re-applies the tinted home
 * indicator to the action bar.
 */
package app.localmedia2;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import app.ui.AdapterPagerFragment;
import app.ui.FragmentReference;
import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.AppResIds;
import com.solrovia.garrabex.AttrIds2;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.mediabrowser.ui.tabs.PodcastsFragment;
import com.solrovia.garrabex.mediabrowser.ui.tabs.SongsFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LocalMusicTabsFragment extends AdapterPagerFragment {
    /**
     * Preference key holding the selected tab's index. The stored value is a position, not a
     * category.
     */
    private final String browsingCategoryKey = "MediaBrowserLastKnownBrowsingCategory";

    @Override
    protected Drawable getHomeIndicator() {
        // The home indicator icon is tinted with the color the theme's attribute resolves to, so
        // it follows the fragment's theme.
        return ApplicationSingleton.getTintedDrawable(getResources(), ApplicationSingleton.getThemeAttrColor(getThemedContext(), AttrIds2.homeIndicatorColor), AppResIds.homeIndicatorIcon);
    }

    @Override
    protected String getLogPrefix() {
        return "LocalMusicTabsFragment";
    }

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.tabsTheme;
    }

    @Override
    protected ViewPager.OnPageChangeListener getPageChangeListener() {
        // Only onPageSelected does any work; the scroll callbacks are empty.
        return new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(final int position) {
                String tag = LocalMusicTabsFragment.this.logPrefix;
                new StringBuilder().append("onPageSelected - ").append(position);

                // apply() updates the in-memory preferences at once and writes to disk in the
                // background, so the next getCurrentItem sees the new index.
                SharedPreferences.Editor editor = getActivity().getSharedPreferences("com.solrovia.garrabex.applicationpreferences", Context.MODE_PRIVATE).edit();
                editor.putInt(browsingCategoryKey, position);
                editor.apply();
            }

            @Override
            public void onPageScrollStateChanged(final int state) {
            }
        };
    }

    @Override
    protected int getTitleResId() {
        return StringResourceIds.localMusic;
    }

    @Override
    protected int getCurrentItem() {
        // Restore the last known browsing category.
        SharedPreferences preferences = getActivity().
                getSharedPreferences("com.solrovia.garrabex.applicationpreferences", Context.MODE_PRIVATE);
        // Falls back to 0, the songs page, when nothing has been saved. Because an index is
        // stored, toggling playlists changes what it means. Example: index 3 is playlists when
        // they are enabled and genres when they are not.
        int currentCategory = preferences.getInt(browsingCategoryKey, 0);
        new StringBuilder().append("getCurrentPageIndex - ").append(currentCategory);
        return currentCategory;
    }

    @Override
    protected List getPages() {
        // Get the labels for the various sub-fragments in this fragment.
        final Resources resources = getResources();
        final Locale locale = Locale.getDefault();

        String strSongTitle = resources.getString(StringResourceIds.songs).toUpperCase(locale);
        String strArtistTitle = getString(StringResourceIds.artists).toUpperCase(locale);
        String strAlbumTitle = getString(StringResourceIds.albums).toUpperCase(locale);
        String strPlaylistTitle = resources.getString(StringResourceIds.playlists).toUpperCase(locale);
        String strGenreTitle = getString(StringResourceIds.genres).toUpperCase(locale);
        String strPodcastTitle = getString(StringResourceIds.podcasts).toUpperCase(locale);
        String strFolderTitle = getString(StringResourceIds.folders).toUpperCase(locale);

        // Order sets each page's index: songs, artists, albums, optional playlists, genres,
        // podcasts, folders. That gives 7 pages, or 6 without playlists.
        List pages = new ArrayList();
        pages.add(new FragmentReference(createSongsFragment(), strSongTitle));
        pages.add(new FragmentReference(new ArtistsTabFragment(), strArtistTitle));
        pages.add(new FragmentReference(new AlbumsTabFragment(), strAlbumTitle));

        // Every page after this point shifts by one when playlists are disabled, which is what
        // makes a saved index point at a different tab.
        if (ApplicationSingleton.getInstance().isPlaylistsEnabled()) {
            pages.add(new FragmentReference(new PlaylistsFragment(), strPlaylistTitle));
        }
        pages.add(new FragmentReference(new GenresTabFragment(), strGenreTitle));
        pages.add(new FragmentReference(createPodcastsFragment(), strPodcastTitle));
        pages.add(new FragmentReference(new FoldersTabFragment(), strFolderTitle));

        return pages;
    }

    @Override
    public void onStop() {
        // After super.onStop, the tinted indicator is set again, but only when the host is an
        // AppCompatActivity that has a support action bar.
        super.onStop();
        FragmentActivity fragmentActivity = getActivity();
        if (fragmentActivity instanceof AppCompatActivity) {
            AppCompatActivity appCompatActivity = (AppCompatActivity) fragmentActivity;
            ActionBar actionBar = appCompatActivity.getSupportActionBar();
            if (actionBar != null) {
                Drawable drawable = getHomeIndicator();
                actionBar.setHomeAsUpIndicator(drawable);
            }
        }
    }

    @Override
    public void onAttach(final Context context) {
        new StringBuilder().append("onAttach this [").append(this).append("]");
        super.onAttach(context);
    }

    /**
     * Creates the songs fragment.
     */
    private SongsFragment createSongsFragment() {
        return new SongsFragment();
    }

    /**
     * Creates the podcasts fragment.
     */
    private PodcastsFragment createPodcastsFragment() {
        return new PodcastsFragment();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
