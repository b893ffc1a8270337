/*
 * Writes an Alexa locale either to one device of a stereo pair or to the whole group. It returns
 * whether the controller reported success, without waiting for the change to show.
 */
package alexa.loader;

import android.content.Context;

import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;

import app.ui.DataLoader;

/**
 * Loader used to set the Alexa locale of a speaker.
 */
public class AlexaSetLocaleAsyncTaskLoader extends DataLoader<Boolean> {

    private final DeviceGroup speaker;
    private final int speakerIndex;
    private final String locale;

    public AlexaSetLocaleAsyncTaskLoader(Context context, DeviceGroup connectedSpeaker, int index, String targetLocale) {
        super(context);
        speaker = connectedSpeaker;
        speakerIndex = index;
        locale = targetLocale;
    }

    @Override
    public String getLogTag() {
        return "AlexaSetLocaleAsyncTaskLoader";
    }

    @Override
    public Boolean loadInBackground() {
        GarraBexController controller = GarraBexController.getInstance();
        boolean success = false;
        try {
            // This uses the same routing as the locale read. An index of -1, another mode, or an
            // out-of-range index (such as index 3 with two names) uses the group setter.
            if (speakerIndex != -1 && speaker.getMode()== DeviceGroup.GroupMode.STEREO_PAIRED_DEVICES && speaker.getAllNames().size() > speakerIndex) {
                success = controller.setStereoPairAlexaLocale(speaker, speakerIndex, locale);
            } else {
                success = controller.setGroupAlexaLocale(speaker, locale);
            }
        } catch (DeviceGroup.ControllerException e) {}
        // The result is false when the setter fails or throws.
        return success;
    }
}
