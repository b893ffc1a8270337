/*
 * Specializes the base rename screen for the multi-device setup flow. Before the base class
 * attaches, onAttach reads the setup and controller singletons and sets the base class's
 * editing-existing-name flag to false. Every other override passes straight through to the base
 * class, except the theme resource.
 */
package app.rename;

import android.content.Context;

import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import garrabex.setup.WifiSetupController;

public class RenameMultiSetupFragment extends RenameFragment {

  /**
   * Cleared to null on every attach, so no device is chosen when the screen starts.
   */
  private DeviceGroup selectedDevice;
  private GarraBexController deviceController;
  private WifiSetupController appSession;

  @Override
  public void onAttach(Context context) {
    // These fields are set before super.onAttach, so they are already in place while the base class
    // attaches.
    selectedDevice = null;
    appSession =
        WifiSetupController.getInstance();
    deviceController = GarraBexController.getInstance();

    // The flag is set before super.onAttach, the same as the fields above.
    super.setEditingExistingName(false);

    super.onAttach(context);
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  protected void finishSetup() {
    super.finishSetup();
  }

  @Override
  protected String getDataKey() {
    return super.getDataKey();
  }

  @Override
  protected int getThemeResId() {
    return ResourceIdsSetSeven.renameMultiSetup;
  }

  @Override
  public boolean isToggled() {
    return super.isToggled();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }
}
