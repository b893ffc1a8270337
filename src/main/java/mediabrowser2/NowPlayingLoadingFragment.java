/*
 * Shows a placeholder while now-playing content loads: it supplies a start action and a style
 * resource, and turns on its options menu once the view exists.
 */
package mediabrowser2;

import android.os.Bundle;
import android.view.View;

import com.solrovia.garrabex.ResourceIdsSetSeven;

import app.ui.GarraBexFragment;

public class NowPlayingLoadingFragment extends GarraBexFragment {

    @Override
    protected String getStartAction() {
        return "mediabrowser.NowPlayingLoadingFragment";
    }

    @Override
    protected int getStyleResId() {
        return ResourceIdsSetSeven.nowPlayingLoading;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Lets this placeholder take part in building the options menu.
        setHasOptionsMenu(true);
    }
}
