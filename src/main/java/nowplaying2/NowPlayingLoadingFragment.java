package nowplaying2;

import com.solrovia.garrabex.ResourceIdsSetSeven;

import app.ui.GarraBexFragment;

/**
 * Supplies only a theme resource and a start action string to GarraBexFragment.
 */
public class NowPlayingLoadingFragment extends GarraBexFragment {
    @Override
    protected int getStyleResId() {
        return ResourceIdsSetSeven.now_playing_loading;
    }

    @Override
    protected String getStartAction() {
        return "bralavio.NowPlayingLoadingFragment";
    }
}
