package nowplaying;

import app.ui.GarraBexFragment;

import com.solrovia.garrabex.ResourceIdsSetSeven;

/**
 * Supplies only a theme and a start action string to GarraBexFragment.
 */
public class NowPlayingLoadingFragment extends GarraBexFragment {

    @Override
    protected int getStyleResId() {
        return ResourceIdsSetSeven.themeResId;
    }

    @Override
    protected String getStartAction() {
        return "amazon.NowPlayingLoadingFragment";
    }
}
