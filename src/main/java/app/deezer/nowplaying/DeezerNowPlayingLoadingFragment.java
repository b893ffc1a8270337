/*
 * Loading placeholder that only supplies the style resource and the start action string to
 * GarraBexFragment.
 */
package app.deezer.nowplaying;

import app.ui.GarraBexFragment;

import com.solrovia.garrabex.ResourceIdsSetSeven;

/**
 * Spinner fragment for the Deezer now playing screen.
 *
 */
public class DeezerNowPlayingLoadingFragment extends GarraBexFragment {

    @Override
    protected int getStyleResId() {
        return ResourceIdsSetSeven.deezer;
    }

    @Override
    protected String getStartAction() {
        return "deezer.NowPlayingLoadingFragment";
    }
}
