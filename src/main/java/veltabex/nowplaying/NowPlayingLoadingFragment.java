/*
 * Loading placeholder screen for Veltabex that supplies GarraBexFragment with only its style
 * resource and its start action name.
 */
package veltabex.nowplaying;

import app.ui.GarraBexFragment;

import com.solrovia.garrabex.ResourceIdsSetSeven;

public class NowPlayingLoadingFragment extends GarraBexFragment {

    @Override
    protected int getStyleResId() {
        return ResourceIdsSetSeven.veltabex_loading;
    }

    @Override
    protected String getStartAction() {
        return "veltabex.NowPlayingLoadingFragment";
    }
}
