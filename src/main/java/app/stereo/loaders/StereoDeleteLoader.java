package app.stereo.loaders;

import android.content.Context;

import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;

import app.ui.DataLoader;

/**
 * Splits a stereo pair back into its two speakers; true when the controller removed the pair.
 */
public class StereoDeleteLoader extends DataLoader {

    private final DeviceGroup stereoPair;

    public StereoDeleteLoader(Context context, DeviceGroup stereoPair) {
        super(context);
        this.stereoPair = stereoPair;
    }

    @Override
    public String getLogTag() {
        return "StereoDeleteLoader";
    }

    @Override
    public Boolean loadInBackground() {
        return Boolean.TRUE.equals(GarraBexController.getInstance().dispatchCommand(4000004,
                "de23hn2207d99r74hkp169a3fyz035h633t65o94", stereoPair));
    }
}
