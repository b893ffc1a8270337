/*
 * Signs one device of a stereo pair, or a whole speaker group, out of Alexa and blocks until the
 * speaker no longer reports an Alexa registration. Success comes only from the logout call. The
 * poll that follows, once a second and then a three-second pause, delays the result but never
 * changes it.
 */
package alexa.loader;

import android.content.Context;

import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;

import app.ui.DataLoader;

/**
 * Loader used to sign a speaker out of Alexa.
 */
public class AlexaSignOutAsyncTaskLoader extends DataLoader<Boolean> {

    private final DeviceGroup speaker;
    private final int speakerIndex;

    public AlexaSignOutAsyncTaskLoader(Context context, DeviceGroup connectedSpeaker, int index) {
        super(context);
        speaker = connectedSpeaker;
        speakerIndex = index;
    }

    @Override
    public String getLogTag() {
        return "AlexaSignOutAsyncTaskLoader";
    }

    @Override
    public Boolean loadInBackground() {
        GarraBexController controller = GarraBexController.getInstance();
        boolean success = false;
        try {
            // An index of -1, a mode other than stereo pair, or an index at or past the name count
            // (such as index 2 with two names) logs out the whole service.
            if (speakerIndex != -1 && speaker.getMode()== DeviceGroup.GroupMode.STEREO_PAIRED_DEVICES && speaker.getAllNames().size() > speakerIndex) {
                success = controller.logoutAlexaZone(speaker, speakerIndex);
            } else {
                success = controller.logoutAlexaService(speaker);
            }
        } catch (DeviceGroup.ControllerException e) {}

        if (success) {
            // Wait until the speaker no longer reports being registered.
            for (int i = 0; i <= 20; i++) {
                // A failed query counts as not registered and ends the wait early.
                boolean alexaRegistered = false;
                try {
                    // The poll picks the per-device query under the same mode and size checks
                    // used for the sign-out above.
                    if (speakerIndex != -1 && speaker.getMode()== DeviceGroup.GroupMode.STEREO_PAIRED_DEVICES && speaker.getAllNames().size() > speakerIndex) {
                        alexaRegistered = controller.isAlexaRegisteredAt(speaker, speakerIndex);
                    } else {
                        alexaRegistered = controller.isAlexaRegistered(speaker);
                    }
                } catch (DeviceGroup.ControllerException e1) {
                }
                // With i running from 0 to 20, a speaker that stays registered gets 21 checks and
                // 21 one-second sleeps, so the call returns about 24 s after a successful logout.
                if (!alexaRegistered) {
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
