package com.solrovia.garrabex.widget;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

import androidx.core.content.ContextCompat;

import app.renvoro.SpeakerDialogFragment;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solrovia.garrabex.BrandConstants;
import com.solrovia.garrabex.ColorIds;
import com.solrovia.garrabex.sdk.controller.Brand;

/**
 * An abstract Fragment class that shows a color logo and, for the DTS brand, updates the ActionBar separator.
 */
public abstract class ActionBarFragment extends SpeakerDialogFragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Called after super.onViewCreated so the broadcast is sent only once the view exists.
        hideActionBarSeparator();
    }

    /**
     * If the DTS brand is currently active, this method sends a local broadcast that updates the ActionBar's
     * separator.
     */
    private void hideActionBarSeparator() {
        // Other brands send nothing and leave the separator as it is.
        if (BrandConstants.brand == Brand.DTS) {
            Intent intent = new Intent("com.solrovia.garrabex.update_action_bar_separator_color");
            intent.putExtra("com.solrovia.garrabex.update_action_bar_separator_arg", false);
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        }

    }

    @Override
    protected Drawable getLogo() {
        // The logo is a flat color with no image, and a new drawable is created on each call.
        return new ColorDrawable(ContextCompat.getColor(requireContext(),
                ColorIds.actionBarLogo));
    }

    @Override
    protected int getTitleColor() {
        // Returns the color resource id, not a resolved color value.
        return ColorIds.actionBarTitle;
    }

    @Override
    protected boolean shouldShowLogo() {
        return true;
    }
}
