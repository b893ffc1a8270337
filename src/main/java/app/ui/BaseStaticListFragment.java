/*
 * Sends the same DTS-only separator broadcast as the list variant, after super.onViewCreated. It
 * also overrides hooks that turn the logo on, supply a solid color drawable as that logo and set
 * the title color.
 */
package app.ui;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solrovia.garrabex.BrandConstants;
import com.solrovia.garrabex.StringIds;
import com.solrovia.garrabex.sdk.controller.Brand;

public abstract class BaseStaticListFragment extends DummyWidgetFragment {

    /**
     * Broadcasts an update of the action bar separator color (DTS brand only).
     */
    private void hideActionBarSeparator(){
        Intent intent;

        // Other brands get no broadcast; the extra sent is false.
        if(BrandConstants.brand == Brand.DTS){
            intent = new Intent("com.solrovia.garrabex.update_action_bar_separator_color");
            intent.putExtra("com.solrovia.garrabex.update_action_bar_separator_arg", false);
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        hideActionBarSeparator();
    }

    @Override
    protected boolean shouldShowLogo() {
        return true;
    }

    @Override
    protected Drawable getLogo() {
        // The logo is a flat ColorDrawable of actionBarBackgroundColor, resolved through
        // getThemedContext(), rather than an image.
        return new ColorDrawable(ContextCompat.getColor(getThemedContext(), StringIds.actionBarBackgroundColor));
    }

    @Override
    protected int getTitleColor() {
        return StringIds.actionBarTitleColor;
    }
}
