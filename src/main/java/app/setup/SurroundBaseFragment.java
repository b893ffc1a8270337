/*
 * Supplies the title, theme and tinted home indicator shared by the surround sound screens. It
 * also holds the local broadcast manager those screens use to move between steps.
 */
package app.setup;

import android.content.Context;
import android.graphics.drawable.Drawable;

import app.ui.DataBindingFragment;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.AttrIds2;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringIds;
import com.solrovia.garrabex.StringResourceIds;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Base class for Surround Sound Fragments. Implements some methods to ensure consistency across
 * display fragments.
 */
abstract class SurroundBaseFragment extends DataBindingFragment {
    /*
     * Content
     */
    private LocalBroadcastManager broadcastManager;

    @Override
    protected int getTitleResId() {
        return StringResourceIds.selectorReceiverSurroundSetupResults;
    }

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.networkSelectionFragLeft;
    }

    @Override
    protected Drawable getHomeIndicator() {
        // Combines the drawable resolved from the theme attribute fop with a second fixed resource
        // into one indicator.
        Drawable fopDrawable = ApplicationSingleton.combineResources(getResources(),
                ApplicationSingleton.resolveThemeResourceId(getThemedContext(), AttrIds2.fop),
                ResourceIds.ownerSelectionFragmentRight);

        // mutate() gives the drawable its own state, so tinting it does not change other drawables
        // loaded from the same resource.
        Drawable result = androidx.core.graphics.drawable.DrawableCompat.wrap(fopDrawable.mutate());
        androidx.core.graphics.drawable.DrawableCompat.setTint(result,
                androidx.core.content.ContextCompat.getColor(getThemedContext(), StringIds.rsp));

        return result;
    }

    /**
     * Set in onAttach, so it returns null until the fragment is attached.
     */
    protected final LocalBroadcastManager getBroadcastManager() {
        return broadcastManager;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        broadcastManager = LocalBroadcastManager.getInstance(context);
    }
}
