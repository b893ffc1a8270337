/*
 * Fixes every subclass of this sender menu fragment to the Rhapsody search menu and search
 * fragment action. Both overrides are final.
 */
package rhapsody.search;

import com.solrovia.garrabex.ResourceIdsSetTwo;

import app.ui.SenderMenuFragment;

public abstract class RhapsodySearchGridFragment extends SenderMenuFragment {

  @Override
  protected final int getMenuResId() {
    return ResourceIdsSetTwo.rhapsody_search_menu;
  }

  @Override
  protected final String getActionName() {
    return "com.solrovia.garrabex.rhapsody.search_fragment";
  }

}
