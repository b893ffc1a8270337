package com.solrovia.garrabex.pandora.ui;

import static com.solrovia.garrabex.sdk.controller.SpeakerTestSetup.waitFor;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.solrovia.garrabex.sdk.controller.SpeakerTestSetup;
import com.solrovia.garrabex.sdk.pandora.PandoraApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.ui.ListScreens;
import app.ui.ServiceScreens;
import stubs.pandora.PandoraSignInServer;
import stubs.pandora.ShadowGarraBexPandoraSDKJNI;

/**
 * Pandora sign-in: tapped in the zone's source browser, signed out it shows the launch
 * screen, whose button opens the sign-in page; the page refuses a wrong password, and the right
 * one's redirect, caught by the web view, signs in and shows the listener's stations.
 */
@RunWith(RobolectricTestRunner.class)
public class PandoraActivityTest {

    @Rule
    public SpeakerTestSetup speakers = new SpeakerTestSetup(true);

    private PandoraSignInServer signInPage;
    private ActivityController<PandoraActivity> screen;

    @Before
    public void setUp() throws Exception {
        ShadowGarraBexPandoraSDKJNI.reset();
        signInPage = new PandoraSignInServer();
        System.setProperty("garrabex.pandora.authorize_url", signInPage.getBaseUrl());
    }

    @After
    public void tearDown() {
        screen.pause().stop().destroy();
        PandoraApi.getInstance().logoutUser();
        signInPage.stop();
    }

    @Test
    public void signsInFromTheLaunchScreenAndAWrongPasswordIsRefused() throws Exception {
        screen = ServiceScreens.open(PandoraActivity.class);
        WebView page = PandoraScreens.openSignInPage(screen);
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith(signInPage.getBaseUrl() + "/oauth/v1/authorize?"));

        assertNull(PandoraScreens.submit(page, "listener@example.org", "not-the-password"));
        String redirect = PandoraScreens.submit(page, "listener@example.org", "stand-in-pass-1");
        assertTrue(redirect, redirect.startsWith("https://com."));
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, redirect));

        assertNotNull(PandoraScreens.shown(screen, "PandoraStationListFragment"));
        assertTrue(waitFor(() -> ListScreens.titles(ServiceScreens.top(screen.get(), "PandoraStationListFragment")).contains("Jazz Classics Radio")));
    }
}
