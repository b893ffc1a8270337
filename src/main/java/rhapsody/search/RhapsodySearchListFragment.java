/*
 * Fixes every subclass of this action menu fragment to the Rhapsody search menu and search
 * fragment action. Both overrides are final.
 */
package rhapsody.search;

import com.solrovia.garrabex.ResourceIdsSetTwo;

import app.ui.ActionMenuFragment;

public abstract class RhapsodySearchListFragment extends ActionMenuFragment {

  @Override
  protected final int getMenuResId() {
    return ResourceIdsSetTwo.rhapsody_search_menu;
  }

  @Override
  protected final String getActionName() {
    return "com.solrovia.garrabex.rhapsody.search_fragment";
  }

}
