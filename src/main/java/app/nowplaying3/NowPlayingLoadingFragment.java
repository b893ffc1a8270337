/*
 * Loading screen fragment that only supplies a style resource and a start action string to
 * GarraBexFragment.
 */
package app.nowplaying3;

import com.solrovia.garrabex.ResourceIdsSetSeven;

import app.ui.GarraBexFragment;

/**
 * Fragment to represent a Loading screen for EvbeDex.
 */

public class NowPlayingLoadingFragment extends GarraBexFragment {
    @Override
    protected int getStyleResId() {
        return ResourceIdsSetSeven.loadingTitleRes;
    }

    @Override
    protected String getStartAction() {
        return "evbedex.NowPlayingLoadingFragment";
    }

}
