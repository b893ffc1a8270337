/*
 * Renames a device and then confirms the change by polling. The rename command is sent in one of
 * two forms, depending on whether the rename is remote. The loader then re-reads the zone's device
 * groups up to eleven times, one second apart, looking for the same paired host showing the new
 * name. It returns true only when such a match is found.
 */
package app.device;

import android.content.Context;

import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.SortOrder;
import com.solrovia.garrabex.sdk.controller.ZoneId;

import java.util.List;
import java.util.Random;

import app.ui.DataLoader;

public class RenameDeviceLoader extends DataLoader<Boolean> {
    private final String deviceName;

    private final DeviceGroup device;

    private final ZoneId zone;

    private final boolean remote;
    /**
     * This is the random value sent with the remote rename command, and it stays 0 when the local
     * branch is taken.
     */
    private int sessionId = 0;

    /**
     * @param deviceName the new name to set on the device.
     */
    public RenameDeviceLoader(Context context, String deviceName, DeviceGroup device, ZoneId zone, boolean remote) {
        super(context);
        this.deviceName = deviceName;
        this.device = device;
        this.zone = zone;
        this.remote = remote;
    }

    @Override
    public String getLogTag() {
        return "GarraBexRenameDeviceAsyncTaskLoader";
    }

    @Override
    public Boolean loadInBackground() {
        GarraBexController controller = GarraBexController.getInstance();
        boolean success = false;
        Boolean commandSuccess;
        // The remote command is chosen when the caller asks for it or when the controller does not
        // treat the zone as local. Otherwise the local command is sent.
        if (remote || !controller.isLocalZone(zone)) {
            sessionId = (new Random(System.currentTimeMillis())).nextInt();
            new StringBuilder("loadInBackground() - remote rename - mSessionID: ").append(Long.parseLong(Integer.toBinaryString(sessionId), 2)).append(", original: ").append(sessionId);
            commandSuccess = (Boolean) controller.dispatchCommand(4000011, "de23hn2207d99r74hkp169a3fyz035h633t65o94", device, deviceName, Integer.valueOf(sessionId));
        } else {
            // The local command's return value is not inspected, so this branch always goes on to
            // polling.
            commandSuccess = Boolean.TRUE;
            controller.dispatchCommand(4000001, "de23hn2207d99r74hkp169a3fyz035h633t65o94", device, deviceName);
        }

        // A null or false reply from the remote command skips polling, and the loader returns
        // false at once.
        if (commandSuccess != null ? commandSuccess.booleanValue() : false) {
            // The rename command went through; poll the device list until it reports the new name.
            for (int i = 0; i <= 10; i++) {
                // The zone that was passed in is searched.
                final List<DeviceGroup> allDevices = controller.getDeviceGroups(zone, SortOrder.ALPHABETICAL);
                // A null list counts as a miss, so the loop still sleeps and asks again.
                if (allDevices != null) {
                    for (final DeviceGroup deviceGroup : allDevices) {
                        // A match needs the same paired host id and a name equal character for
                        // character to the requested one, compared case-sensitively.
                        if (deviceGroup.getPairedHostId().equals(device.getPairedHostId()) &&
                                deviceGroup.getSelectedName().contentEquals(deviceName)) {
                            success = true;
                            break;
                        }
                    }
                    if (success) {
                        break;
                    }
                }

                // The sleep follows every miss, including the eleventh, so an unconfirmed rename
                // returns after about eleven seconds. A match breaks out before sleeping.
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // An interruption is printed and polling continues. The thrown exception has
                    // already cleared the thread's interrupt status, so later sleeps run normally.
                    e.printStackTrace();
                }
            }
        }

        return Boolean.valueOf(success);
    }
}
