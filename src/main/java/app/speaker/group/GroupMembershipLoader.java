package app.speaker.group;

import android.content.Context;

import com.solrovia.garrabex.sdk.controller.SpeakerGroup;
import com.solrovia.garrabex.sdk.controller.DeviceGroupSettings;
import com.solrovia.garrabex.sdk.controller.GarraBexController;

import java.util.List;

import app.ui.DataLoader;

/**
 * Creates a speaker group of the chosen devices, or, with a group to edit, gives that group the chosen name and
 * devices. The result is 0 on success and 1 when the controller refused.
 */
public class GroupMembershipLoader extends DataLoader {

    private final String groupName;
    private final List devices;
    private final SpeakerGroup groupToEdit;

    public GroupMembershipLoader(Context context, String groupName, List devices, SpeakerGroup groupToEdit) {
        super(context);
        this.groupName = groupName;
        this.devices = devices;
        this.groupToEdit = groupToEdit;
    }

    @Override
    public String getLogTag() {
        return "GroupMembershipLoader";
    }

    @Override
    public Integer loadInBackground() {
        GarraBexController controller = GarraBexController.getInstance();
        if (groupToEdit == null) {
            return controller.createGroup(groupName, devices) ? 0 : 1;
        }
        controller.editGroup(new DeviceGroupSettings(groupToEdit.getName(), groupName), devices);
        return 0;
    }
}
