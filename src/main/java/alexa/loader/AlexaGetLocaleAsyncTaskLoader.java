/*
 * Reads the Alexa locale of one device in a stereo pair, or of the whole group otherwise, and
 * returns it as a string.
 */
package alexa.loader;

import android.content.Context;

import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;

import app.ui.DataLoader;

/**
 * Loader used to read the Alexa locale of a speaker.
 */
public class AlexaGetLocaleAsyncTaskLoader extends DataLoader<String> {

    private final DeviceGroup speaker;
    private final int speakerIndex;

    public AlexaGetLocaleAsyncTaskLoader(Context context, DeviceGroup connectedSpeaker, int index) {
        super(context);
        speaker = connectedSpeaker;
        speakerIndex = index;
    }

    @Override
    public String getLogTag() {
        return "AlexaGetLocaleAsyncTaskLoader";
    }

    @Override
    public String loadInBackground() {
        GarraBexController controller = GarraBexController.getInstance();
        String success = "";
        try {
            // An index of -1, a non-stereo mode, or an index not below the name count (for example
            // index 2 with two names) falls back to the group-wide query.
            if (speakerIndex != -1 && speaker.getMode()== DeviceGroup.GroupMode.STEREO_PAIRED_DEVICES && speaker.getAllNames().size() > speakerIndex) {
                success = controller.getAlexaLocaleAt(speaker, speakerIndex);
            } else {
                success = controller.getAlexaLocale(speaker);
            }
        } catch (DeviceGroup.ControllerException e) {}
        // The result stays the empty string when the controller throws.
        return success;
    }
}
