package alexa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.solrovia.garrabex.sdk.controller.SpeakerTestSetup.waitFor;

import android.os.Bundle;
import android.widget.ListView;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.SpeakerTestSetup;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import app.ui.ListItemConfig;
import app.ui.ListScreens;
import stubs.speakers.SimulatedSpeakers;

/**
 * Voice-assistant setup (job 24), sounds: tapping "notification sounds" on the sounds screen turns them on
 * on the speaker, and the row then shows them on. The chosen locale and a skipped setup are kept by the speaker.
 */
@RunWith(RobolectricTestRunner.class)
public class AlexaSoundsFragmentTest {

    @Rule
    public final SpeakerTestSetup speakers = new SpeakerTestSetup();

    private static int row(ListView list, String payload) {
        for (int position = 0; position < list.getCount(); position++) {
            Object item = list.getItemAtPosition(position);
            if (item instanceof ListItemConfig && payload.equals(((ListItemConfig) item).getPayload())) {
                return position;
            }
        }
        return -1;
    }

    @Test
    public void notificationSoundsTurnOnOnTheSpeaker() throws Exception {
        ApplicationSingleton.getInstance().init(RuntimeEnvironment.getApplication());
        AlexaSoundsFragment fragment = new AlexaSoundsFragment();
        Bundle args = new Bundle();
        args.putSerializable("com.solrovia.garrabex.alexa.extra.garrabex_device_serializable_arg", speakers.awaitDiscovered("Kitchen"));
        fragment.setArguments(args);
        ListScreens.show(fragment);

        ListView list = ListScreens.filledList(fragment);
        int position = row(list, "list_item_notification_sounds");
        assertTrue(position >= 0);
        list.performItemClick(null, position, position);

        assertTrue(waitFor(() -> "true".equals(SimulatedSpeakers.byName("Kitchen").settings.get("notificationSounds"))));
        assertTrue(waitFor(() -> ((ListItemConfig) list.getItemAtPosition(row(list, "list_item_notification_sounds"))).isSticky()));
        assertEquals(Boolean.TRUE, speakers.controller().isNotificationSoundsEnabled(speakers.discovered("Kitchen")));
    }

    @Test
    public void theChosenLocaleIsKeptByTheSpeaker() throws Exception {
        DeviceGroup kitchen = speakers.awaitDiscovered("Kitchen");
        assertEquals(Boolean.TRUE, new alexa.loader.AlexaSetLocaleAsyncTaskLoader(RuntimeEnvironment.getApplication(), kitchen, -1, "de-DE").loadInBackground());
        assertEquals("de-DE", SimulatedSpeakers.byName("Kitchen").settings.get("locale"));
        assertEquals("de-DE", new alexa.loader.AlexaGetLocaleAsyncTaskLoader(RuntimeEnvironment.getApplication(), kitchen, -1).loadInBackground());
    }

    @Test
    public void skippingSetupReachesTheSpeakersNotSignedIn() throws Exception {
        List<DeviceGroup> speakerList = Arrays.asList(speakers.awaitDiscovered("Kitchen"), speakers.awaitDiscovered("Den"));
        assertEquals(Integer.valueOf(0), new alexa.loader.AlexaSetupSkipAsyncTaskLoader(RuntimeEnvironment.getApplication(), speakerList, -1).loadInBackground());
        assertEquals("true", SimulatedSpeakers.byName("Kitchen").settings.get("alexaSetupSkipped"));
        assertEquals("true", SimulatedSpeakers.byName("Den").settings.get("alexaSetupSkipped"));
    }
}
