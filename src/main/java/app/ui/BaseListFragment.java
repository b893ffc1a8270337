/*
 * Extends a list fragment so that, once its view is created, it sends a local broadcast on DTS
 * builds. It also supplies an action-bar background color and a title color through overridden
 * hooks.
 */
package app.ui;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.solrovia.garrabex.BrandConstants;
import com.solrovia.garrabex.StringIds;
import com.solrovia.garrabex.sdk.controller.Brand;

public abstract class BaseListFragment extends RecyclerListFragment {

    /**
     * Broadcasts an update of the action bar separator color (DTS brand only).
     */
    private void hideActionBarSeparator(){
        Intent intent;

        // Other brands send nothing. When the broadcast is sent, its extra is false, and it goes
        // out after super.onViewCreated has run.
        if(BrandConstants.brand == Brand.DTS){
            intent = new Intent("com.solrovia.garrabex.update_action_bar_separator_color");
            intent.putExtra("com.solrovia.garrabex.update_action_bar_separator_arg", false);
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        hideActionBarSeparator();
    }

    @Override
    protected Drawable getBackgroundDrawable2() {
        // The color is resolved through getDefaultLimit().
        return new ColorDrawable(ContextCompat.getColor(getDefaultLimit(), StringIds.actionBarBackgroundColor));
    }

    @Override
    protected int getSavedResultSet() {
        return StringIds.actionBarTitleColor;
    }

    /**
     * Paired with a non-null background above and a title color id in place of -1.
     */
    @Override
    protected boolean getResultAction() {
        return true;
    }
}
