package settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.IntentFilter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.R;
import com.solrovia.garrabex.sdk.controller.GarraBexController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import app.ui.ListScreens;

/** Settings: the advanced settings list toggles what its rows say and guards the speaker screens. */
@RunWith(RobolectricTestRunner.class)
public class AdvancedSettingsFragmentTest {

    private ListView list;
    private List<String> broadcasts;

    @Before
    public void setUp() {
        ApplicationSingleton.getInstance().init(RuntimeEnvironment.getApplication());
        ApplicationSingleton.getInstance().reset();
        // Settings rows live under an action bar, as in the main screen's toolbar.
        AppCompatActivity activity = ListScreens.show(new AdvancedSettingsFragment());
        ShadowLooper.idleMainLooper();
        list = ListScreens.findList(activity.findViewById(android.R.id.content));
        broadcasts = ListScreens.recordBroadcasts(new IntentFilter("com.solrovia.garrabex.settings.power_sleep_mode_fragment"));
    }

    @Test
    public void rowsToggleTheSettingTheyShow() {
        boolean help = GarraBexController.getInstance().isHelpSequenceEnabled();
        assertEquals(!help, ListScreens.tap(list, 6).isChecked());
        assertEquals(!help, GarraBexController.getInstance().isHelpSequenceEnabled());

        assertFalse(ApplicationSingleton.getInstance().isConnectSpeakerScreenRemoved());
        assertTrue(ListScreens.tap(list, 12).isChecked());
        assertTrue(ApplicationSingleton.getInstance().isConnectSpeakerScreenRemoved());
    }

    @Test
    public void powerSleepModeNeedsAConnectedSpeaker() {
        // the phone is on the network, and the controller searches but no speaker answers
        GarraBexController controller = GarraBexController.getInstance();
        controller.initialize(RuntimeEnvironment.getApplication(), null, false, -1, -1, -1);
        try {
            ListScreens.tap(list, 14);
        } finally {
            controller.shutdown();
        }
        assertTrue(broadcasts.isEmpty());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.noSpeakersMessage), ShadowToast.getTextOfLatestToast());
    }
}
