package com.solrovia.garrabex.pandora.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import androidx.fragment.app.FragmentManager;

import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.pandora.PandoraApi;
import com.solrovia.garrabex.sdk.pandora.models.PandoraCredentials;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import stubs.pandora.ShadowGarraBexPandoraSDKJNI;

/**
 * Pandora's job from its host activity, opened by the source browser's intent: signed out it
 * offers the launch (sign-in) screen; signed in with the stand-in account it shows the
 * listener's stations.
 */
@RunWith(RobolectricTestRunner.class)
public class PandoraActivityTest {

    private ActivityController<PandoraActivity> screen;

    @Before
    public void setUp() {
        ShadowGarraBexPandoraSDKJNI.reset();
        PandoraApi.getInstance().start(RuntimeEnvironment.getApplication(), new PandoraCredentials("client", "secret", "garrabex://pandora"), null);
        PandoraApi.getInstance().logoutUser();
    }

    @After
    public void tearDown() {
        // Leaving the screen takes its listeners off the shared player and its receivers off the
        // process-wide local broadcasts; the controller the first screen started stops, as other
        // tests' tear-downs do.
        screen.pause().stop().destroy();
        GarraBexController.getInstance().shutdown();
    }

    private FragmentManager open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PandoraActivity.class)
                .putExtra("com.solrovia.garrabex.speaker.extra.current_zone", ZoneId.ZONE_0);
        screen = Robolectric.buildActivity(PandoraActivity.class, intent).setup();
        ShadowLooper.idleMainLooper();
        return screen.get().getSupportFragmentManager();
    }

    @Test
    public void signedOutTheLaunchScreenIsShown() {
        FragmentManager fragments = open();
        assertNotNull(fragments.findFragmentByTag("PandoraLaunchFragment"));
        assertNull(fragments.findFragmentByTag("PandoraStationListFragment"));
    }

    @Test
    public void signedInTheStationsAreShown() {
        PandoraApi.getInstance().login("listener@example.org", "stand-in-pass-1");
        FragmentManager fragments = open();
        assertNotNull(fragments.findFragmentByTag("PandoraStationListFragment"));
    }
}
