package app.deezer.ui2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import app.deezer.browse.RadioListFragment;
import app.deezer.data.DeezerContent;

import com.solrovia.garrabex.sdk.deezer.models.DeezerException;
import com.solrovia.garrabex.sdk.deezer.models.RadioDataSet;

/**
 * Fragment class that loads and displays the list of the user's favorite radio channels
 * from Deezer.
 */
public class DeezerFavoriteRadiosFragment extends RadioListFragment {

    /**
     * Held in a field so onDestroyView passes e the same receiver that createContentView gave to c.
     */
    private BroadcastReceiver updateReceiver;

    @Override
    protected RadioDataSet fetchRadios(int offset) throws DeezerException {
        // The offset from the caller goes straight to loadRadioDataSet.
        return deezerManager.loadRadioDataSet(offset);
    }

    @Override
    protected boolean canDeleteRadio() {
        return true;
    }

    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.deezer.favorite_radio_load_failed";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.deezer.favorite_radio_load_success";
    }

    @Override
    protected String getDataKey() {
        return "DeezerFavoriteRadioChannelsFragment";
    }

    /**
     * Creates view for the fragment and registers a local broadcast receiver.
     * Broadcast receiver allows fragment to reload data when the favorite radios
     * are updated.
     */
    @Override
    protected View createContentView(final Context themedContext, final ViewGroup container, final Bundle savedInstanceState) {
        View view = super.createContentView(themedContext, container, savedInstanceState);

        // Setup Broadcast filter that will reload the list when the favorite radios change.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.solrovia.garrabex.deezer.update_favorite_radios");

        updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Repeats the filter's action check, so any other action that reaches this
                // receiver is ignored.
                if (intent.getAction().equals("com.solrovia.garrabex.deezer.update_favorite_radios")) {
                    ((DeezerContent) viewModel).radio = null;
                    // The cast assumes viewModel is a DeezerContent. favoriteRadios is cleared
                    // before reloadListView, so the reload does not start from the old list.
                    reloadListView();
                }
            }
        };

        getLocalBroadcastManager().registerReceiver(updateReceiver, intentFilter);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getLocalBroadcastManager().unregisterReceiver(updateReceiver);
    }
}
