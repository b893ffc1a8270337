package app.speaker.group;

import android.content.Context;

import com.solrovia.garrabex.sdk.controller.DeviceGroup2;
import com.solrovia.garrabex.sdk.controller.GarraBexController;

import app.ui.DataLoader;

/**
 * Deletes a speaker group.
 */
public class GroupDeleteLoader extends DataLoader {

    private final DeviceGroup2 group;

    public GroupDeleteLoader(Context context, DeviceGroup2 group) {
        super(context);
        this.group = group;
    }

    @Override
    public String getLogTag() {
        return "GroupDeleteLoader";
    }

    @Override
    public Boolean loadInBackground() {
        GarraBexController.getInstance().resetGroup(group.getName());
        return true;
    }
}
