/*
 * Loading screen for Rhapsody now playing, giving its base the Rhapsody theme and its start
 * action.
 */
package rhapsody.nowplaying;

import com.solrovia.garrabex.ResourceIdsSetSeven;

import app.ui.GarraBexFragment;

/**
 * Loading screen for Rhapsody now playing.
 */
public class RhapsodyNowPlayingLoadingFragment extends GarraBexFragment {

    @Override
    protected int getStyleResId() {
        return ResourceIdsSetSeven.rhapsodyTheme;
    }

    @Override
    protected String getStartAction() {
        return "rhapsody.NowPlayingLoadingFragment";
    }
}
