package app.stereo.loaders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.solrovia.garrabex.R;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.SpeakerTestSetup;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.speaker.stereo.StereoSetupFragment;
import app.ui.ListItemConfig;
import app.ui.ListScreens;
import stubs.speakers.SimulatedSpeakers;

/**
 * Job 10 (stereo pair): the stereo screens' loaders make a pair of two speakers, which the simulated speakers
 * keep and announce as one pair; the pair is then renamed and its left and right swapped on the speakers. The stereo
 * screen's row menu removes the pair.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class StereoLoadersTest {

    @Rule
    public final SpeakerTestSetup speakers = new SpeakerTestSetup();

    @Test
    public void pairTwoSpeakersThenRenameAndSwitchThePair() throws Exception {
        assertEquals(Boolean.TRUE, new StereoCreateLoader(RuntimeEnvironment.getApplication(), "Living pair",
                speakers.awaitDiscovered("Kitchen"), speakers.awaitDiscovered("Den")).loadInBackground());
        DeviceGroup pair = speakers.awaitDiscovered("Living pair");
        assertEquals(DeviceGroup.GroupMode.STEREO_PAIRED_DEVICES, pair.getMode());

        assertEquals(Boolean.TRUE, new StereoRenameLoader(RuntimeEnvironment.getApplication(), "Lounge", pair).loadInBackground());
        assertEquals("Lounge", SimulatedSpeakers.byName("Den").stereoPair);

        assertEquals(Boolean.TRUE, new StereoSwitchLoader(RuntimeEnvironment.getApplication(), pair).loadInBackground());
        assertEquals("r", SimulatedSpeakers.byName("Kitchen").stereoSide);
        assertEquals("l", SimulatedSpeakers.byName("Den").stereoSide);
    }

    @Test
    public void thePairsRowMenuOnTheStereoScreenRemovesThePair() throws Exception {
        assertEquals(Boolean.TRUE, new StereoCreateLoader(RuntimeEnvironment.getApplication(), "Living pair",
                speakers.awaitDiscovered("Kitchen"), speakers.awaitDiscovered("Den")).loadInBackground());
        speakers.awaitDiscovered("Living pair");
        ActivityController<AppCompatActivity> host = Robolectric.buildActivity(AppCompatActivity.class);
        host.get().setTheme(R.style.AppTheme_WithActionBar);
        AppCompatActivity activity = host.setup().get();
        StereoSetupFragment screen = new StereoSetupFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, screen).commitNow();
        ShadowLooper.idleMainLooper();
        assertTrue(SpeakerTestSetup.waitFor(() -> ListScreens.titles(screen).contains("Living pair")));

        ListView list = ListScreens.findList(screen.getView());
        int position = 0;
        while (!(list.getItemAtPosition(position) instanceof ListItemConfig)
                || !"Living pair".equals(String.valueOf(((ListItemConfig) list.getItemAtPosition(position)).getTitle()))) {
            position++;
        }
        list.getAdapter().getView(position, null, list).findViewById(ViewIds.menuIconView).performClick();
        ShadowLooper.idleMainLooper();
        ListView menu = ListScreens.findList(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        int remove = 0;
        while (((MenuItem) menu.getItemAtPosition(remove)).getItemId() != R.id.menu_delete) {
            remove++;
        }
        menu.performItemClick(null, remove, remove);
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(SpeakerTestSetup.waitFor(() -> SimulatedSpeakers.byName("Den").stereoPair == null
                && SimulatedSpeakers.byName("Kitchen").stereoPair == null));
    }
}
