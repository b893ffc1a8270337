/*
 * Declares an item controller: enabled state, clearing, item count, selected index, and binding a
 * DeviceGroup at a position.
 */
package playback.callback;

import com.solrovia.garrabex.sdk.controller.DeviceGroup;

public interface ItemController {
    boolean isEnabled();
    void clear();
    int getSelectedIndex();
    int getCount();
    void setSelectedIndex(int index);
    void bindItem(DeviceGroup device, int pos);
}
