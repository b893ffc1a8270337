/*
 * Shows the user's favorite stations in the shared station list, with an empty view whose button
 * broadcasts the radio_fragment action locally. On attach it takes the BrivalorManager singleton,
 * which each station load then queries. The subtitle is read from string resources, unlike the
 * fixed subtitles of the other collection screens.
 */
package app.brivalor.collection;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.brivalor.lists.BrivalorStationFragment;
import com.solrovia.garrabex.R;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.brivalor.BrivaLorConstants;
import com.solrovia.garrabex.sdk.brivalor.BrivalorManager;
import com.solrovia.garrabex.sdk.brivalor.models.StationDataSet;

public class FavoriteStationsFragment extends BrivalorStationFragment {

    /**
     * Null until onAttach runs; loadStations uses it without a null check.
     */
    private BrivalorManager brivalorService;

    @Override
    protected View getEmptyView2(LayoutInflater inflater) {
        //has a call to action
        View root = inflater.inflate(R.layout.brivalor_empty_view_layout, null, false);
        ((TextView) root.findViewById(ViewIds.emptyViewText)).setText(StringResourceIds.favoriteStationsEmptyText);
        Button ctaButton = (Button) root.findViewById(ViewIds.emptyViewButton);
        ctaButton.setText(StringResourceIds.radioButtonText);
        // The click does not navigate by itself. It sends an intent with the radio_fragment action
        // over the fragment's local broadcast manager, and any receiver registered for that action
        // handles it.
        ctaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction("com.solrovia.garrabex.brivalor.radio_fragment");
                getLocalBroadcastManager().sendBroadcast(intent);
            }
        });
        return root;
    }

    @Override
    protected int getSecondaryLayoutId() {
        return StringResourceIds.favoriteStationsSecondaryText;
    }

    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.brivalor.favorites_load_fail";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.brivalor.favorites_load_success";
    }

    @Override
    protected String getDataKey() {
        return "FavoriteStationsFragment";
    }

    /**
     * brivalorService is set only here, after super.onAttach, so loadStations must not run before the
     * fragment is attached.
     */
    @Override
    public void onAttach(Context context) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("onAttach this [");
        stringBuilder.append(this);
        stringBuilder.append("]");
        super.onAttach(context);
        brivalorService = BrivalorManager.getInstance();
    }

    /**
     * Region, offset and limit are ignored; every call asks brivalorService.getStations() the same
     * way.
     */
    @Override
    public StationDataSet loadStations(BrivaLorConstants.Region region, int offset, int limit) {
        return brivalorService.getStations();
    }

    @Override
    protected CharSequence getSubtitle() {
        // getResources needs a fragment attached to a context, so the subtitle can be asked for
        // only after onAttach.
        return getResources().getString(StringResourceIds.favoriteStationsTitle);
    }


    @Override
    protected BrivaLorConstants.StationType getStationType() {
        return BrivaLorConstants.StationType.TYPE_FAVORITE_STATION;
    }
}
