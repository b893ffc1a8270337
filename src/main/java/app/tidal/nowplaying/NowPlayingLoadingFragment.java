/*
 * Loading placeholder for the Tidal now-playing screen, giving its base only a start action and
 * the Tidal theme.
 */
package app.tidal.nowplaying;

import com.solrovia.garrabex.ResourceIdsSetSeven;

import app.ui.GarraBexFragment;

public class NowPlayingLoadingFragment extends GarraBexFragment {

    @Override
    protected String getStartAction() {
        return "tidal.NowPlayingLoadingFragment";
    }

    @Override
    protected int getStyleResId() {
        return ResourceIdsSetSeven.tidal_theme;
    }

}
