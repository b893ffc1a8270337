/*
 * Turns the Alexa start-of-request sound on or off, per device on a stereo pair when the index
 * fits and group-wide otherwise, and waits for the speaker to confirm. The write decides the
 * returned value, and a write that fails or throws returns false at once with no waiting. After a
 * successful write the state is polled once a second until it matches, and then a fixed
 * three-second pause follows.
 */
package alexa.loader;

import android.content.Context;

import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;

import app.ui.DataLoader;

/**
 * Loader used to enable or disable the Alexa start-of-request sound of a speaker.
 */
public class AlexaSetRequestSoundStartAsyncTaskLoader extends DataLoader<Boolean> {

    private final DeviceGroup speaker;
    private final int speakerIndex;
    private final boolean enabled;

    public AlexaSetRequestSoundStartAsyncTaskLoader(Context context, DeviceGroup connectedSpeaker, int index, boolean isEnabled) {
        super(context);
        speaker = connectedSpeaker;
        speakerIndex = index;
        enabled = isEnabled;
    }

    @Override
    public String getLogTag() {
        return "AlexaSetRequestSoundStartAsyncTaskLoader";
    }

    @Override
    public Boolean loadInBackground() {
        GarraBexController controller = GarraBexController.getInstance();
        boolean success = false;
        try {
            if (speakerIndex != -1 && speaker.getMode()== DeviceGroup.GroupMode.STEREO_PAIRED_DEVICES && speaker.getAllNames().size() > speakerIndex) {
                success = controller.setAlexaRequestSoundStartEnabledAt(speaker, speakerIndex, enabled);
            } else {
                success = controller.setAlexaRequestSoundStartEnabled(speaker, enabled);
            }
        } catch (DeviceGroup.ControllerException e) {}

        if (success) {
            // Wait until the speaker reports the requested setting.
            for (int i = 0; i <= 20; i++) {
                // Any ControllerException leaves false here, so a disable request is treated as
                // confirmed immediately.
                boolean isEnabled = false;
                try {
                    if (speakerIndex != -1 && speaker.getMode()== DeviceGroup.GroupMode.STEREO_PAIRED_DEVICES && speaker.getAllNames().size() > speakerIndex) {
                        isEnabled = controller.isRequestSoundStartAt(speaker, speakerIndex);
                    } else {
                        isEnabled = controller.isRequestSoundStart(speaker);
                    }
                } catch (DeviceGroup.ControllerException e1) {
                }
                // There are up to 21 checks for i = 0..20. When the state never matches, 21
                // one-second sleeps plus the final 3 s hold the result back by about 24 s.
                if (isEnabled == enabled) {
                    break;
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return success;
    }
}
