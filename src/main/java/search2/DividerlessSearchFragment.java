/*
 * Base for action-menu fragments that hide list dividers, use the search menu and fix the
 * search-fragment action name.
 */
package search2;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.solrovia.garrabex.ResourceIdsSetTwo;

import app.ui.ActionMenuFragment;

public abstract class DividerlessSearchFragment extends ActionMenuFragment {

    @Override
    protected View createContentView(Context context, ViewGroup parent, Bundle savedInstanceState) {
        View rootView = super.createContentView(context, parent, savedInstanceState);

        // This runs after super.createContentView so that the list exists; a null divider removes
        // the lines between rows.
        getListView().setDivider(null);

        return rootView;
    }

    @Override
    protected final int getMenuResId() {
        // Declared final, so subclasses cannot swap out the search menu.
        return ResourceIdsSetTwo.search_menu;
    }

    @Override
    protected final String getActionName() {
        return "com.solrovia.garrabex.tidal.search_fragment";
    }


}
