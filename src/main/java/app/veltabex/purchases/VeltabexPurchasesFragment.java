/*
 * Builds the purchases screen as a pager with an albums tab followed by a tracks tab. Each tab
 * title comes from a string resource upper-cased in the device's default locale. The options menu
 * is enabled when the fragment is created.
 */
package app.veltabex.purchases;

import android.os.Bundle;

import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringResourceIds;

import app.ui.AdapterPagerFragment;
import app.ui.FragmentReference;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class VeltabexPurchasesFragment extends AdapterPagerFragment {

    @Override
    protected int getTitleResId() {
        return StringResourceIds.purchases_title;
    }
    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.purchases_theme;
    }

    @Override
    protected String getLogPrefix() {
        return "VeltabexPurchasesFragment";
    }

    @Override
    protected List getPages() {

        List<FragmentReference> fragments = new ArrayList<FragmentReference>();

        // Inserting at explicit indexes 0 and 1 keeps albums as the first tab. Each call builds a
        // fresh list holding new fragment instances.
        fragments.add(0, new FragmentReference(new VeltabexPurchasesAlbumsFragment(),
                getString(StringResourceIds.albums).toUpperCase(Locale.getDefault())));
        fragments.add(1, new FragmentReference(new VeltabexPurchasesTracksFragment(),
                getString(StringResourceIds.tracks).toUpperCase(Locale.getDefault())));

        return fragments;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }
}
