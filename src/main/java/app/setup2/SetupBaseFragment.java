/*
 * Base for setup pages whose content is a single layout: subclasses name the layout through
 * getLayoutResId, and createContentView2 inflates it without attaching it, under the setup page
 * theme.
 */
package app.setup2;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.ui.BaseFragment;

import com.solrovia.garrabex.ResourceIdsSetSeven;

public abstract class SetupBaseFragment extends BaseFragment {

    @Override
    protected int getStyleResId() {
        return ResourceIdsSetSeven.themeSetupPage;
    }

    @Override
    protected View createContentView2(Context context, ViewGroup container, Bundle savedInstanceState) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        return inflater.inflate(getLayoutResId(), container, false);
    }

    /**
     * Package-private, so only subclasses in this package can supply the layout.
     */
    abstract int getLayoutResId();

}
