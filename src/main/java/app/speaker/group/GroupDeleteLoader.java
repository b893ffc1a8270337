package app.speaker.group;

import android.content.Context;

import com.solrovia.garrabex.sdk.controller.SpeakerGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;

import app.ui.DataLoader;

/**
 * Deletes a speaker group.
 */
public class GroupDeleteLoader extends DataLoader {

    private final SpeakerGroup group;

    public GroupDeleteLoader(Context context, SpeakerGroup group) {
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
