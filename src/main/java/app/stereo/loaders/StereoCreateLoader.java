package app.stereo.loaders;

import android.content.Context;

import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;

import app.ui.DataLoader;

/**
 * Makes a stereo pair of two speakers under the given name; true when the controller made it.
 */
public class StereoCreateLoader extends DataLoader {

    private final String name;
    private final DeviceGroup left;
    private final DeviceGroup right;

    public StereoCreateLoader(Context context, String name, DeviceGroup left, DeviceGroup right) {
        super(context);
        this.name = name;
        this.left = left;
        this.right = right;
    }

    @Override
    public String getLogTag() {
        return "StereoCreateLoader";
    }

    @Override
    public Boolean loadInBackground() {
        return GarraBexController.getInstance().groupDevices(left, right, name);
    }
}
