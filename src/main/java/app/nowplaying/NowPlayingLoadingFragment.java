package app.nowplaying;

import app.ui.GarraBexFragment;

import com.solrovia.garrabex.ResourceIdsSetSeven;

/**
 * Loading screen for IxsaVex. It shares its label resource with the now-playing toggle
 * fragment.
 */
public class NowPlayingLoadingFragment extends GarraBexFragment {
    @Override
    protected int getStyleResId() {
        return ResourceIdsSetSeven.ixsaVexLabel;
    }

    @Override
    protected String getStartAction() {
        return "ixsavex.NowPlayingLoadingFragment";
    }
}
