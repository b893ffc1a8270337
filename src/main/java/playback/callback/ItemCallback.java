/*
 * Declares callbacks for a DeviceGroup item: reporting changes and moves, and querying its
 * position and type.
 */
package playback.callback;

import com.solrovia.garrabex.sdk.controller.DeviceGroup;

public interface ItemCallback {
    void onItemChanged(DeviceGroup device, int position);

    int getItemPosition(DeviceGroup device);

    void onItemMoved(DeviceGroup device, int action, int dragState);

    int getItemType(DeviceGroup device);
}
