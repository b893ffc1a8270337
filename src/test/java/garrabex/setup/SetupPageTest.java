package garrabex.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solrovia.garrabex.sdk.controller.WifiConfig;
import com.solrovia.garrabex.sdk.controller.WifiSecurity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import stubs.setup.SpeakerSetupPageServer;

/**
 * Wi-Fi setup of a new speaker: the setup controller reads the networks the speaker sees from its setup page
 * and posts the chosen network's credentials to it; the speaker stand-in joins only with the right password.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SetupPageTest {

    private SpeakerSetupPageServer speaker;
    private WifiSetupController setup;

    @Before
    public void setUp() throws Exception {
        speaker = new SpeakerSetupPageServer()
                .addRouter("HomeNet", "WPA2", "s3cret-pass")
                .addRouter("Cafe", "NONE", "");
        System.setProperty("garrabex.setup.base_url", speaker.getBaseUrl());
        setup = WifiSetupController.getInstance();
        setup.initialize(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        System.clearProperty("garrabex.setup.base_url");
        speaker.stop();
    }

    @Test
    public void listsTheNetworksTheSpeakerSees() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        AtomicBoolean result = new AtomicBoolean();
        setup.startSearch();
        setup.updateDevice(found -> { result.set(found); done.countDown(); }, false);

        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertTrue(result.get());
        List<WifiConfig> networks = setup.getScannedNetworks();
        assertEquals(2, networks.size());
        assertEquals("HomeNet", networks.get(0).getSsid());
        assertEquals(WifiSecurity.WPA2, networks.get(0).getSecurity());
    }

    @Test
    public void postsTheCredentialsAndTheSpeakerJoinsOnlyWithTheRightPassword() throws Exception {
        WifiConfig wrong = new WifiConfig("HomeNet", WifiSecurity.WPA2);
        wrong.setPassphrase("guess");
        setup.setSetupDevice(wrong);
        setup.updateSetupInstruction();
        Map<String, String> post = awaitUpload(1);
        assertEquals("HomeNet", post.get("ssid"));
        assertEquals("WPA2", post.get("security"));
        assertNull(speaker.getJoinedSsid());

        WifiConfig right = new WifiConfig("HomeNet", WifiSecurity.WPA2);
        right.setPassphrase("s3cret-pass");
        setup.setSetupDevice(right);
        setup.updateSetupInstruction();
        awaitUpload(2);
        assertEquals("HomeNet", speaker.getJoinedSsid());
    }

    private Map<String, String> awaitUpload(int count) throws InterruptedException {
        for (int i = 0; i < 100 && speaker.getUploads().size() < count; i++) {
            Thread.sleep(50);
        }
        assertEquals(count, speaker.getUploads().size());
        return speaker.getUploads().get(count - 1);
    }
}
