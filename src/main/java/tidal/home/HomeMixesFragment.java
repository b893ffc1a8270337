/*
 * Home-tab list of mixes built on the mix list base class. fetchMixes passes an empty string to
 * the session, so the mixesFilter argument does not change the request. The other overrides supply
 * the theme, the action strings, the subtitle and a navigation icon combined from two theme
 * drawables.
 */
package tidal.home;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.AttrIds2;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.tidal.MixResultSet;
import com.solrovia.garrabex.sdk.tidal.TidalException;

import tidal.browse.MixListFragment;

/**
 * Fragment listing the home mixes
 */

public class HomeMixesFragment extends MixListFragment {

    public HomeMixesFragment() {

    }

    @Override
    protected String getDataKey() {
        return "HomeAlbumViewAllFragment";
    }


    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.themeHome;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected Drawable getNavigationIcon() {
        // The arrow id comes from the theme attribute with references resolved, and the dot id
        // from the application helper. Both are merged into one drawable.
        TypedValue outValue = new TypedValue();
        requireActivity().getTheme().resolveAttribute(AttrIds2.arrowDrawable,outValue,true);

        int arrowId = outValue.resourceId;

        int dotId = ApplicationSingleton.resolveThemeResourceId(requireActivity(),AttrIds2.dotDrawable);

        return ApplicationSingleton.combineResources(getResources(), dotId, arrowId);
    }

    @Override
    protected MixResultSet fetchMixes(String mixesFilter) throws TidalException {

        // Uses the session held by the base class; the request is the same on every call.
        return session.getMixes("");
    }

    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.tidal.Home_mixes_fail";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.tidal.Home_mixes_success";
    }

    @Override
    protected CharSequence getSubtitle() {
        return getResources().getString(StringResourceIds.stringHome);
    }

    @Override
    protected boolean shouldShowHomeUp() {
        return true;
    }

    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }
}
