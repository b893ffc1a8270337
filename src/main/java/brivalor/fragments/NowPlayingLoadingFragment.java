package brivalor.fragments;

import app.ui.GarraBexFragment;

import com.solrovia.garrabex.ResourceIdsSetSeven;

/**
 * Loading placeholder for BRIVALOR now playing; it only supplies a theme and a start action string.
 */
public class NowPlayingLoadingFragment extends GarraBexFragment {

    @Override
    protected int getStyleResId() {
        return ResourceIdsSetSeven.brivalorLoadingTheme;
    }

    @Override
    protected String getStartAction() {
        return "brivalor.NowPlayingLoadingFragment";
    }
}
