package app.linein;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static com.solrovia.garrabex.sdk.controller.SpeakerTestSetup.awaitDiscovered;

import android.content.Context;

import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.linein.LineInModeEnum;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.SpeakerTestSetup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.speakers.SimulatedSpeakers;

/**
 * Line-in and TV-audio sharing: the icon the line-in screens show for the source follows the sharing
 * mode (TV audio) or the line-in label in the source speaker's name, else the generic line-in icon.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LineInSourceIconTest {

    private GarraBexController controller;
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        SpeakerTestSetup.reset();
        SimulatedSpeakers.byName("Kitchen").name = context.getString(StringResourceIds.lineInSourceLabel3);
        controller = SpeakerTestSetup.connect();
    }

    @After
    public void tearDown() {
        SpeakerTestSetup.stop(controller);
    }

    @Test
    public void tvAudioShowsTheTvIconAndLineInTheIconOfTheSourceLabel() throws Exception {
        assertEquals(ResourceIds.tvAudioIcon,
                LineInSourceResolver.getSourceIconId(context, null, false, LineInModeEnum.LINE_IN_MODE_TV_AUDIO));
        assertEquals(ResourceIds.tvAudioIconGrayscale,
                LineInSourceResolver.getSourceIconId(context, null, true, LineInModeEnum.LINE_IN_MODE_TV_AUDIO));

        DeviceGroup source = awaitDiscovered(controller, context.getString(StringResourceIds.lineInSourceLabel3));
        assertNotNull(source);
        assertEquals(ResourceIds.lineInIcon3,
                LineInSourceResolver.getSourceIconId(context, source, false, LineInModeEnum.LINE_IN_MODE_MUSIC));
        assertEquals(ResourceIds.lineInIcon3Grayscale,
                LineInSourceResolver.getSourceIconId(context, source, true, LineInModeEnum.LINE_IN_MODE_MUSIC));
        assertEquals(ResourceIds.lineInIconDefault, LineInSourceResolver.getSourceIconId(context, awaitDiscovered(controller, "Den"), false,
                LineInModeEnum.LINE_IN_MODE_MUSIC));
    }
}
