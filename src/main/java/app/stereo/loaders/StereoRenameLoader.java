package app.stereo.loaders;

import android.content.Context;

import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;

import app.ui.DataLoader;

/**
 * Renames a stereo pair; true when the controller renamed it.
 */
public class StereoRenameLoader extends DataLoader {

    private final String name;
    private final DeviceGroup stereoPair;

    public StereoRenameLoader(Context context, String name, DeviceGroup stereoPair) {
        super(context);
        this.name = name;
        this.stereoPair = stereoPair;
    }

    @Override
    public String getLogTag() {
        return "StereoRenameLoader";
    }

    @Override
    public Boolean loadInBackground() {
        return Boolean.TRUE.equals(GarraBexController.getInstance().dispatchCommand(4000005,
                "de23hn2207d99r74hkp169a3fyz035h633t65o94", stereoPair, name, stereoPair.getSelectedName()));
    }
}
