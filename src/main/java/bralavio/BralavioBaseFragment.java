package bralavio;

import android.os.Bundle;

import com.solrovia.garrabex.ResourceIdsSetTwo;

import app.ui.ActionMenuFragment;

/**
 * Abstract base class for all bralavio fragments.
 */
public abstract class BralavioBaseFragment extends ActionMenuFragment {
    /**
     * Menu shown by bralavio fragments.
     */
    @Override
    protected int getMenuResId() {
        return ResourceIdsSetTwo.bralavio_menu;
    }

    @Override
    protected final String getActionName() {
        // Declared final, so every bralavio fragment launches the same search fragment action.
        return "com.solrovia.garrabex.bralavio.launch_search_fragment";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

}
