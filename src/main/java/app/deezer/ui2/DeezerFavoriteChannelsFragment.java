/*
 * Builds a two-page pager of Deezer favorites under the Deezer theme. The first page is a
 * DeezerFavoriteArtistsFragment and the second a DeezerFavoriteRadiosFragment, each labelled with
 * a string resource.
 */
package app.deezer.ui2;

import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ResourceIdsSetSeven;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.ui.AdapterPagerFragment;
import app.ui.FragmentReference;

/**
 * Fragment that lets the user browse their favorite artists and radios on Deezer.
 */
public class DeezerFavoriteChannelsFragment extends AdapterPagerFragment {

    @Override
    protected int getTitleResId() {
        return StringResourceIds.favoriteChannels;
    }

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.deezerTheme;
    }

    @Override
    protected String getLogPrefix() {
        return "DeezerFavoriteChannelsFragment";
    }

    @Override
    protected List getPages() {
        // Each call builds new fragment instances, and the index given to add fixes artists at
        // page 0 and radios at page 1.
        List<FragmentReference> fragmentList = new ArrayList<FragmentReference>();
        // Labels are upper-cased with the device locale, so a label of "Artists" shows as
        // "ARTISTS".
        fragmentList.add(0, new FragmentReference(new DeezerFavoriteArtistsFragment(), getResources().getString(StringResourceIds.artists).toUpperCase(Locale.getDefault())));
        fragmentList.add(1, new FragmentReference(new DeezerFavoriteRadiosFragment(), getResources().getString(StringResourceIds.radios).toUpperCase(Locale.getDefault())));
        return fragmentList;
    }
}
