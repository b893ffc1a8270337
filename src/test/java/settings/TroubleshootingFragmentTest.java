package settings;

import static org.junit.Assert.assertEquals;

import android.content.IntentFilter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import app.ui.ListScreens;

/** Settings: troubleshooting opens the FAQ and restarts the speakers only when there are some. */
@RunWith(RobolectricTestRunner.class)
public class TroubleshootingFragmentTest {

    private ListView list;
    private List<String> broadcasts;

    @Before
    public void setUp() {
        // No speakers: an earlier test's controller is shut down.
        GarraBexController.getInstance().shutdown();
        ApplicationSingleton.getInstance().init(RuntimeEnvironment.getApplication());
        AppCompatActivity activity = ListScreens.show(new TroubleshootingFragment());
        ShadowLooper.idleMainLooper();
        list = ListScreens.findList(activity.findViewById(android.R.id.content));
        broadcasts = ListScreens.recordBroadcasts(new IntentFilter("com.solrovia.garrabex.settings.faq"));
    }

    @Test
    public void faqRowOpensTheFaq() {
        ListScreens.tap(list, 0);
        assertEquals(1, broadcasts.size());
    }

    @Test
    public void restartWithoutSpeakersReportsFailure() throws InterruptedException {
        ListScreens.tap(list, 1);
        String failed = RuntimeEnvironment.getApplication().getString(R.string.stringRebootFailed);
        for (int i = 0; i < 400 && !failed.equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(failed, ShadowToast.getTextOfLatestToast());
    }
}
