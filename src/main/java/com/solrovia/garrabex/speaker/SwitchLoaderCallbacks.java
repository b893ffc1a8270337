/*
 * Drives the loader that switches this zone to another device or group. onCreateLoader unpacks the
 * target group, its device list and the device from the args bundle into a SwitchAsyncTaskLoader.
 * onLoadFinished reads the same keys, plus a pair flag, from the result bundle. After destroying
 * the loader and clearing the transitioning flag, it either pairs with the returned group or
 * device, or tears this zone down and may finish the whole switch. Both paths end by clearing the
 * switch-loader flag and removing this module's name from the app's service set.
 */
package com.solrovia.garrabex.speaker;

import android.os.Bundle;
import android.util.Log;

import androidx.loader.app.LoaderManager.LoaderCallbacks;

import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.SpeakerGroup;
import com.solrovia.garrabex.sdk.controller.WeakReferenceHelper;
import com.solrovia.garrabex.sdk.controller.ZoneId;

import java.util.ArrayList;

import androidx.loader.content.Loader;

class SwitchLoaderCallbacks implements LoaderCallbacks<Bundle> {

    final ZoneModule zoneModule;

    SwitchLoaderCallbacks(ZoneModule zoneModule) {
        this.zoneModule = zoneModule;
    }

    private void restartSwitchLoader(SpeakerBrowserView view) {
        // Destroys the loader whose id is the zone's index plus 3002, e.g. index 1 gives id 3003.
        view.getLoaderManager().destroyLoader(zoneModule.app.getZoneIndex(ZoneModule.getZoneEnumOf(zoneModule)) + 3002);
    }

    private void notifyDeviceChanged(SpeakerBrowserView view) {
        view.updateZone(ZoneModule.getZoneEnumOf(zoneModule));
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        Log.d(zoneModule.getModuleName(), "SwitchLoader - onCreateLoader called");
        // args must be non-null here. A missing key just yields null for that value.
        SpeakerGroup group = (SpeakerGroup) args.getSerializable("switch_garrabex_group");
        ArrayList<DeviceGroup> groupDeviceList =
                (ArrayList<DeviceGroup>) args.getSerializable("switch_garrabex_group_device_list");
        DeviceGroup device = (DeviceGroup) args.getSerializable("switch_garrabex_device");

        return new ZoneModule.SwitchAsyncTaskLoader(ZoneModule.getHostActivity(zoneModule), zoneModule.getModuleName(),
                zoneModule.getZoneEnum(), device, group, groupDeviceList);
    }

    @Override
    public void onLoadFinished(Loader loader, Bundle data) {
        // These defaults mean a null result bundle takes the teardown branch, not the pairing one.
        boolean tryToPair = false;
        SpeakerGroup group = null;
        ArrayList<DeviceGroup> groupDeviceList = null;
        DeviceGroup device = null;
        if(data != null) {
            tryToPair = data.getBoolean("switch_pair_boolean", false);
            group = (SpeakerGroup)data.getSerializable("switch_garrabex_group");
            groupDeviceList = (ArrayList<DeviceGroup>)data.getSerializable("switch_garrabex_group_device_list");
            device = (DeviceGroup) data.getSerializable("switch_garrabex_device");
        }
        Log.d(zoneModule.getModuleName(), "SwitchLoader - onLoadFinished called - tryToPair: "
                + tryToPair + ", group: " + group + ", device: " + device);

        WeakReferenceHelper.invokeIfAlive(zoneModule.presenterRef,
                view -> restartSwitchLoader((SpeakerBrowserView) view));

        ZoneModule.setTransitioningToSwitch(zoneModule, false);
        if(tryToPair) {
            // A group takes precedence over a single device. With both null, nothing is paired and
            // the zone is not cleared either.
            if(group != null) {
                ZoneModule.runPairWithGroup(zoneModule, group, true, groupDeviceList);
            }
            else if(device != null) {
                ZoneModule.runPairWithDevice(zoneModule, device);
            }
        }
        else {
            /* We are not trying to auto-pair to another device, so we need to clear out this zone */
            boolean zonesOtherThanCurrentPaired = false;
            // Checks zone indexes 0 to 3. For example, if the zone at index 3 is paired while this
            // module's zone is at index 1, the flag becomes true and finishSwitch is skipped.
            for(int zoneIndex = 0; zoneIndex < 4; zoneIndex++) {
                ZoneId curZoneId = zoneModule.app.getZoneAt(zoneIndex);
                if (curZoneId != zoneModule.getZoneEnum() && zoneModule.controller.hasPairedZone(curZoneId)) {
                    zonesOtherThanCurrentPaired = true;
                }
            }
            // The count is read before the zone is removed and its model cleared, so the check
            // below uses the count from before this teardown.
            int pendingCount = zoneModule.controller.getPendingCount();
            zoneModule.app.removeZone(ZoneModule.getZoneEnumOf(zoneModule));
            /* Update our presenter to notify that the current device has changed */
            WeakReferenceHelper.invokeIfAlive(zoneModule.presenterRef,
                    view -> notifyDeviceChanged((SpeakerBrowserView) view));
            /* Clear out this zone's model */
            zoneModule.controller.clearZone(ZoneModule.getZoneEnumOf(zoneModule));
            if (pendingCount == 0 && !zonesOtherThanCurrentPaired) {
                Log.d(zoneModule.getModuleName(), "SwitchAsyncTaskLoader - pendingCount == 0 && !zonesOtherThanCurrentPaired, finishing switch");
                zoneModule.controller.finishSwitch();
            }
            zoneModule.updateMenu();
        }

        // Runs on both branches, after the pairing or teardown branch has run.
        ZoneModule.setSwitchLoaderInitialized(zoneModule, false);
        zoneModule.app.removeServiceFromSet(zoneModule.getModuleName());
    }

    @Override
    public void onLoaderReset(Loader loader) {
        Log.d(zoneModule.getModuleName(), "SwitchLoader - onLoaderReset called");
    }

}
