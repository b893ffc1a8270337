package app.stereo.loaders;

import android.content.Context;

import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;

import app.ui.DataLoader;

/**
 * Swaps the left and right speakers of a stereo pair; true when the controller swapped them.
 */
public class StereoSwitchLoader extends DataLoader {

    private final DeviceGroup stereoPair;

    public StereoSwitchLoader(Context context, DeviceGroup stereoPair) {
        super(context);
        this.stereoPair = stereoPair;
    }

    @Override
    public String getLogTag() {
        return "StereoSwitchLoader";
    }

    @Override
    public Boolean loadInBackground() {
        return GarraBexController.getInstance().switchStereoPair(stereoPair);
    }
}
