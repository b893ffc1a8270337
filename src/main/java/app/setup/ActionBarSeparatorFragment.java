/*
 * Sets up an action bar with stacked and solid backgrounds taken from the themed context's inverse
 * primary color. Once the view exists, it asks listeners to update the separator color, but only
 * when the DTS brand is active.
 */
package app.setup;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.solrovia.garrabex.BrandConstants;
import com.solrovia.garrabex.ColorIds;
import com.solrovia.garrabex.sdk.controller.Brand;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Convenience class for handling action bar separator, which only applies for
 * {@link com.solrovia.garrabex.BrandConstants#brand} {@link Brand#DTS}
 *
 */
public abstract class ActionBarSeparatorFragment extends SurroundBaseFragment {
    /**
     * Notifies interested callers that the action bar separator needs to change colors
     */
    private void updateActionBarSeparator() {
        // Brands other than DTS send nothing. The false extra is the only argument the listeners
        // get.
        if (BrandConstants.brand == Brand.DTS) {
            Intent updateActionBarSeparatorIntent = new Intent("com.solrovia.garrabex.update_action_bar_separator_color");
            updateActionBarSeparatorIntent.putExtra("com.solrovia.garrabex.update_action_bar_separator_arg",
                false);
            // The broadcast is local to this app process and needs an attached fragment, since
            // getContext() supplies the manager.
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(updateActionBarSeparatorIntent);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This runs after super, so the broadcast goes out only once the base class has finished
        // its view setup.
        updateActionBarSeparator();
    }

    @Override
    protected boolean shouldSetActionBar() {
        return true;
    }

    @Override
    protected Drawable getActionBarBackground() {
        return new ColorDrawable(ContextCompat.getColor(getThemedContext(), ColorIds.dts_primarycolorinverse));
    }

    @Override
    protected boolean shouldShowStackedBackground() {
        return true;
    }
}
