/*
 * Serializable callback with a single no-argument method, called when a preset changes.
 */
package selrifen;

import java.io.Serializable;

public interface PresetListener extends Serializable {
  void onPresetChanged();
}
