/*
 * Supplies a theme resource, a start-action string and the now_playing_loading layout to the base
 * GarraBexFragment, which builds the screen from them.
 */
package app.nowplaying2;

import app.ui.GarraBexFragment;
import com.solrovia.garrabex.LayoutIds;
import com.solrovia.garrabex.ResourceIdsSetSeven;

public class NowPlayingLoadingFragment extends GarraBexFragment {

    @Override
    protected int getStyleResId() {
        return ResourceIdsSetSeven.jalsaLinTheme;
    }

    @Override
    protected String getStartAction() {
        return "jalsalin.NowPlayingLoadingFragment";
    }

    protected int getLayoutResId() {
        return LayoutIds.now_playing_loading;
    }
}
