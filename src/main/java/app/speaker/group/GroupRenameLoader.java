package app.speaker.group;

import android.content.Context;

import com.solrovia.garrabex.sdk.controller.SpeakerGroup;
import com.solrovia.garrabex.sdk.controller.DeviceGroupSettings;
import com.solrovia.garrabex.sdk.controller.GarraBexController;

import app.ui.DataLoader;

/**
 * Renames a speaker group, keeping its devices.
 */
public class GroupRenameLoader extends DataLoader {

    private final SpeakerGroup group;
    private final String newName;

    public GroupRenameLoader(Context context, SpeakerGroup group, String newName) {
        super(context);
        this.group = group;
        this.newName = newName;
    }

    @Override
    public String getLogTag() {
        return "GroupRenameLoader";
    }

    @Override
    public Boolean loadInBackground() {
        GarraBexController.getInstance().editGroup(new DeviceGroupSettings(group.getName(), newName), group.getDevices());
        return true;
    }
}
