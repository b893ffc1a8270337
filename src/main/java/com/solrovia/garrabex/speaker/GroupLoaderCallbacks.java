/*
 * Drives the group-membership loader for one zone. onCreateLoader builds a GroupMembershipLoader
 * from the zone module's group name, its group to edit, the host activity and the controller's
 * groups for this zone. When the load ends, onLoadFinished destroys the loader through the
 * presenter view, clears the module's group-loader flag and shows a toast chosen by the integer
 * result. On a result of 0 it also finds the group with the matching name in the controller's list
 * and sets it as this module's current group.
 */
package com.solrovia.garrabex.speaker;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.loader.app.LoaderManager.LoaderCallbacks;

import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.controller.SpeakerGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.SortOrder;
import com.solrovia.garrabex.sdk.controller.WeakReferenceHelper;

import java.util.ArrayList;
import java.util.List;

import app.speaker.group.GroupMembershipLoader;
import androidx.loader.content.Loader;

class GroupLoaderCallbacks implements LoaderCallbacks<Integer> {

    final ZoneModule zoneModule;

    GroupLoaderCallbacks(ZoneModule zoneModule) {
        this.zoneModule = zoneModule;
    }

    private void restartGroupLoader(SpeakerBrowserView view) {
        // Destroys the loader whose id is the zone's index plus 3001, e.g. index 2 gives id 3003.
        view.getLoaderManager().destroyLoader(zoneModule.app.getZoneIndex(ZoneModule.getZoneEnumOf(zoneModule)) + 3001);
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        Log.d(zoneModule.getModuleName(), "GroupLoader - onCreateLoader called");
        String groupName = ZoneModule.getGroupName(zoneModule);
        // The cast requires the controller to return an ArrayList or null. The id and args
        // parameters are not used.
        ArrayList zoneDataList = (ArrayList) GarraBexController.getInstance().getGroupsForZone(ZoneModule.getZoneEnumOf(zoneModule), SortOrder.CONNECTED_TO_ZONE);
        // we need to pass on an empty ArrayList if zoneDataList is null
        if(zoneDataList == null) {
            zoneDataList = new ArrayList<>();
        }
        SpeakerGroup groupToEdit = ZoneModule.getGroupToEdit(zoneModule);
        return new GroupMembershipLoader(ZoneModule.getHostActivity(zoneModule), groupName, zoneDataList, groupToEdit);
    }

    @Override
    public void onLoadFinished(Loader loader, Integer result) {
        Log.d(zoneModule.getModuleName(), "GroupLoader - onLoadFinished called.");

        // A null result falls back to 1, which lands in the error branch below.
        int name_result = 1;
        if (result != null) {
            name_result = result;
        }

        WeakReferenceHelper.invokeIfAlive(zoneModule.presenterRef,
                view -> restartGroupLoader((SpeakerBrowserView) view));

        // The flag is cleared before the result is examined, so it is reset for every outcome,
        // including the error ones.
        ZoneModule.setGroupLoaderInitialized(zoneModule, false);

        switch(name_result) {
            case 0:
                // Turns a null or empty name into an empty string before it is formatted into the
                // toast and compared below.
                if(TextUtils.isEmpty(ZoneModule.getGroupName(zoneModule))) {
                    ZoneModule.setGroupName(zoneModule, "");
                }
                String toastMessageFormat = ZoneModule.getHostActivity(zoneModule).getString(StringResourceIds.ZoneGroupView_CreatingGroup);
                String toastMessage = String.format(toastMessageFormat, ZoneModule.getGroupName(zoneModule));
                Toast.makeText(ZoneModule.getHostActivity(zoneModule).getApplicationContext(),
                        toastMessage, Toast.LENGTH_LONG).show();

                List<SpeakerGroup> groupList = zoneModule.controller.getGroupList();
                // With no group list the toast has still been shown, but no group is set and the
                // menu is left unchanged.
                if(groupList == null) {
                    break;
                }
                for(SpeakerGroup curDeviceGroup: groupList) {
                    if(curDeviceGroup == null) {
                        continue;
                    }
                    // The first non-null group whose name equals the module's group name wins. The
                    // inner break ends the loop, and the break after the loop ends the switch.
                    if(ZoneModule.getGroupName(zoneModule).contentEquals(curDeviceGroup.getName())) {
                        zoneModule.playerState.setGroup(curDeviceGroup, zoneModule.getModuleName());
                        zoneModule.updateMenu();
                        break;
                    }
                }
                break;
            case 2:
                Toast.makeText(ZoneModule.getHostActivity(zoneModule).getApplicationContext(), StringResourceIds.ZoneGroupView_SpeakerAlreadyInGroup, Toast.LENGTH_LONG).show();
                break;
            case 1:
            default:
                Toast.makeText(ZoneModule.getHostActivity(zoneModule).getApplicationContext(), StringResourceIds.ZoneGroup_ErrorCreatingGroup, Toast.LENGTH_LONG).show();
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        Log.d(zoneModule.getModuleName(), "onLoaderReset called.");
    }
}
