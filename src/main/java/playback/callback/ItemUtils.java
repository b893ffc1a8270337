/*
 * Abstract holder for one static helper that takes a callback, a DeviceGroup item, an action and a
 * position.
 */
package playback.callback;

import com.solrovia.garrabex.sdk.controller.DeviceGroup;

public abstract class ItemUtils {

    public static void applyAction(ItemCallback callback, DeviceGroup item,
                                   int action, int position) {
        // Intentionally does nothing.
    }
}
