/*
 * Marks Alexa setup as skipped on every listed speaker that is not yet registered and returns how
 * many skip requests the controller refused. Each element of the untyped list is cast to a speaker
 * group. One index applies to all of them, choosing a per-device check and skip on stereo pairs
 * large enough for it and a group-wide one otherwise.
 */
package alexa.loader;

import android.content.Context;

import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;

import java.util.List;

import app.ui.DataLoader;

/**
 * Loader used to skip the Alexa setup on speakers that are not registered, returning the number of failures.
 */
public class AlexaSetupSkipAsyncTaskLoader extends DataLoader<Integer> {

    private final List speakers;
    private final int speakerIndex;

    public AlexaSetupSkipAsyncTaskLoader(Context context, List connectedSpeakers, int index) {
        super(context);
        speakers = connectedSpeakers;
        speakerIndex = index;
    }

    @Override
    public String getLogTag() {
        return "AlexaSetupSkipAsyncTaskLoader";
    }

    @Override
    public Integer loadInBackground() {
        Integer numberFailed = 0;
        GarraBexController controller = GarraBexController.getInstance();
        for (Object object:speakers) {
            DeviceGroup speaker = (DeviceGroup)object;
            try {
                if (speakerIndex != -1 && speaker.getMode()== DeviceGroup.GroupMode.STEREO_PAIRED_DEVICES && speaker.getAllNames().size() > speakerIndex) {
                    // Because && short-circuits, a device without Alexa counts as unregistered
                    // without asking the controller.
                    boolean alexaRegistered = speaker.hasAlexaAt(speakerIndex) && controller.isAlexaRegisteredAt(speaker, speakerIndex);
                    if (!alexaRegistered) {
                        boolean success = controller.setAlexaSetupSkipAt(speaker, speakerIndex);
                        if (!success) {
                            numberFailed++;
                        }
                    }
                } else {
                    boolean alexaRegistered = speaker.hasAnyPairingFlag() && controller.isAlexaRegistered(speaker);
                    if (!alexaRegistered) {
                        boolean success =  controller.setAlexaSetupSkip(speaker);
                        if (!success) {
                            numberFailed++;
                        }
                    }
                }
            } catch (DeviceGroup.ControllerException e) {}
        }
        // A ControllerException skips that speaker without adding to the count. With three
        // speakers where one is registered, one skip returns false and one throws, the result is
        // 1; an empty list gives 0.
        return numberFailed;
    }
}
