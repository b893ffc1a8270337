/*
 * Gives its base fragment a fixed start action string and the DLNA now-playing loading layout
 * resource.
 */
package app.dlna.nowplaying;

import com.solrovia.garrabex.ResourceIdsSetSeven;

import app.ui.GarraBexFragment;

public class DlnaNowPlayingLoadingFragment extends GarraBexFragment {

    @Override
    protected String getStartAction() {
        return "dlna.NowPlayingLoadingFragment";
    }

    @Override
    protected int getStyleResId() {
        return ResourceIdsSetSeven.dlna_now_playing_loading;
    }
}
