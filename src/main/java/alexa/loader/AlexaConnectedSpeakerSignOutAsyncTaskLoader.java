/*
 * Signs a speaker group out of Alexa and blocks until the group stops reporting a sign-in. A
 * stereo pair with exactly two names is logged out zone by zone, and any other group gets one
 * group-wide logout. Only a successful logout leads to the polling and the extra pause.
 */
package alexa.loader;

import android.content.Context;

import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;

import app.ui.DataLoader;

/**
 * Loader used to sign out of Alexa for a Connected Speaker.
 */
public class AlexaConnectedSpeakerSignOutAsyncTaskLoader extends DataLoader<Boolean> {

    private final DeviceGroup speaker;

    public AlexaConnectedSpeakerSignOutAsyncTaskLoader(Context context, DeviceGroup connectedSpeaker) {
        super(context);
        speaker = connectedSpeaker;
    }

    @Override
    public String getLogTag() {
        return "AlexaConnectedSpeakerSignOutAsyncTaskLoader";
    }

    @Override
    public Boolean loadInBackground() {
        GarraBexController controller = GarraBexController.getInstance();
        boolean success = false;
        try {
            // A stereo pair of any other size takes the group-wide branch.
            if (speaker.getMode() == DeviceGroup.GroupMode.STEREO_PAIRED_DEVICES
                    && speaker.getAllNames().size() == 2) {
                for (int i = 0; i < speaker.getAllNames().size(); i++) {
                    // A skipped index leaves success as set by an earlier zone. If neither index
                    // is both auto-connect and authorized, success stays false and nothing waits.
                    if (speaker.isAutoConnectAt(i)) {
                        if (controller.isAlexaAuthorizedAt(speaker, i)) {
                            success = controller.logoutAlexaZone(speaker, i);
                            // The first failed zone logout returns false at once, without the wait
                            // below.
                            if (!success) {
                                return false;
                            }
                        }
                    }
                }
            } else {
                success = controller.logoutAlexaService(speaker);
            }
        } catch (DeviceGroup.ControllerException e) {
            success = false;
        }

        if (success) {
            // Wait until the speaker no longer reports being signed in.
            for (int i = 0; i <= 20; i++) {
                // A failed query counts as signed out and ends the loop. With i running from 0 to
                // 20, a speaker that never signs out costs 21 checks and 21 one-second sleeps,
                // about 21 s, plus the 3 s pause below.
                boolean alexaIsSignedIn = false;
                try {
                    alexaIsSignedIn = controller.isAnySignedIn(speaker);
                } catch (DeviceGroup.ControllerException e1) {
                }
                if (!alexaIsSignedIn) {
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
