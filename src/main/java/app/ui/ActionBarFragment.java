package app.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.solrovia.garrabex.BrandConstants;
import com.solrovia.garrabex.StringIds;
import com.solrovia.garrabex.sdk.controller.Brand;

import java.util.Objects;

/**
 * Base fragment that supplies background and separator settings.
 */
public abstract class ActionBarFragment extends Fragment {
  /**
   * Override this method to specify the background color.
   * @return color resource id of the background
   */
  protected int getBackgroundColorResId(){
    // This is the default for subclasses that do not override it.
    return StringIds.backgroundColor;
  }

    /**
     * Override this method to specify whether a separator should be shown.
     * @return whether to show a separator
     */
    protected boolean shouldShowSeparator() {
        return true;
    }

    /**
     * Override this method to colour the action bar title.
     * @return color resource id of the title, or -1 to keep the theme's colour
     */
    protected int getTitleColorResId() {
        return -1;
    }

  protected Drawable getBackgroundDrawable() {
    Context context = getContext();
    // This throws NullPointerException when the fragment has no context, such as when it is not
    // attached.
    Objects.requireNonNull(context);
    return new ColorDrawable(ContextCompat.getColor(context, StringIds.backgroundDrawableColor));
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
      // This runs on every view creation, so a recreated view sends the broadcast again.
      broadcastSeparatorColorUpdate();
  }

    private void broadcastSeparatorColorUpdate() {
      // Only the DTS brand broadcasts a separator update, always with the flag off.
        if (BrandConstants.brand == Brand.DTS) {
            // The action string and extra key must match exactly what the receiver registers for.
            Intent intent = new Intent("com.solrovia.garrabex.update_action_bar_separator_color");
            intent.putExtra("com.solrovia.garrabex.update_action_bar_separator_arg", false);
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        }
    }
}
