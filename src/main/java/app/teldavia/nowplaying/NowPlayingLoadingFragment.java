/*
 * Loading placeholder for now-playing. After the base view is created it fills the root view with
 * the loading background color, and it supplies its style resource and start-action string to the
 * base fragment.
 */
package app.teldavia.nowplaying;

import android.os.Bundle;
import android.view.View;

import app.ui.GarraBexFragment;

import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringIds;

public class NowPlayingLoadingFragment extends GarraBexFragment
{

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState)
    {
        super.onViewCreated(v, savedInstanceState);
        v.setBackgroundColor(getResources().getColor(StringIds.loadingBackground));
    }

    @Override
    protected int getStyleResId()
    {
        return ResourceIdsSetSeven.nowPlayingLoading;
    }

    @Override
    protected String getStartAction()
    {
        return "teldavia.NowPlayingLoadingFragment";
    }
}
