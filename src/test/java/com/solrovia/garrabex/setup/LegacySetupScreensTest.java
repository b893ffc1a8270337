package com.solrovia.garrabex.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.solrovia.garrabex.setup.ui.NewSpeakerWifiSetupTest.scan;
import static com.solrovia.garrabex.setup.ui.NewSpeakerWifiSetupTest.wifiInfo;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.solrovia.garrabex.R;
import com.solrovia.garrabex.StartScreens;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.SpeakerTestSetup;

import garrabex.setup.WifiSetupController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.setup.SpeakerSetupPageServer;
import stubs.speakers.SimulatedSpeakers;

/**
 * Legacy setup chain and its WPS branch: the no-password screen sets its toolbar as the
 * action bar and its connect button moves on to the connecting screen; the WPS intro screen sets
 * the setup font on its texts and its button opens the router screen; the router screen ends on the
 * WPS failure screen when no speaker joins. From the power-on screen, the one speaker found in setup mode joins the
 * home network by WPS (the success screen goes on to name it), or with the home network's password typed on the
 * setup screens and posted to its setup page.
 */
@RunWith(RobolectricTestRunner.class)
public class LegacySetupScreensTest {

    private final List<ActivityController<?>> opened = new ArrayList<>();

    /** Closes the screens a test opened and stops the speaker link and the Wi-Fi scan the setup screens start. */
    @After
    public void tearDown() {
        for (ActivityController<?> screen : opened) {
            (screen == opened.get(0) ? screen.pause().stop() : screen).destroy();
        }
        WifiSetupController.getInstance().resetAll();
        StartScreens.stop();
    }

    @Test
    public void noPasswordScreenHasItsToolbarAndConnectMovesOn() {
        SetupNoPasswordActivity activity = Robolectric.buildActivity(SetupNoPasswordActivity.class).setup().get();

        assertNotNull(activity.getSupportActionBar());
        activity.findViewById(R.id.primary_button).performClick();
        assertEquals(SetupConnectingActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wpsIntroSetsTheSetupFontAndOpensTheRouterScreen() {
        SetupWpsGarraBexActivity activity = Robolectric.buildActivity(SetupWpsGarraBexActivity.class).setup().get();

        Button next = activity.findViewById(R.id.primaryButton);
        assertEquals(Typeface.create(activity.getString(R.string.setup_custom_font), Typeface.NORMAL), next.getTypeface());
        next.performClick();
        assertEquals(SetupWpsRouterActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wpsRouterScreenEndsOnTheFailureScreenWhenNoSpeakerJoins() throws Exception {
        ActivityController<SetupWpsRouterActivity> router = Robolectric.buildActivity(SetupWpsRouterActivity.class).setup();
        SetupWpsRouterActivity activity = router.get();

        // No speaker finished its WPS setup, so after its wait the screen opens the failure outcome.
        activity.findViewById(R.id.primaryButton).performClick();
        Intent[] next = new Intent[1];
        assertTrue(SpeakerTestSetup.waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null));
        assertEquals(SetupWpsConnectionFailActivity.class.getName(), next[0].getComponent().getClassName());
        router.pause().stop().destroy();
    }

    @Test
    public void wpsSetupOfTheSpeakerFoundEndsOnTheSuccessScreenWhichNamesIt() throws Exception {
        SimulatedSpeakers.Speaker bedroom = speakerInSetupMode();
        // The power-on screen's Next searches for speakers in setup mode and finds the one.
        Activity screen = open(SetupPowerOnActivity.class, null);
        screen = tapAndOpen(screen, R.id.nextButton, SetupOneDeviceDetectedActivity.class);
        // The user chooses WPS, then presses the WPS buttons of the router and of the speaker, which joins.
        screen = tapAndOpen(screen, R.id.continueButton, SetupWpsGarraBexActivity.class);
        screen = tapAndOpen(screen, R.id.primaryButton, SetupWpsRouterActivity.class);
        bedroom.online = true;
        assertNotNull(SpeakerTestSetup.awaitDiscovered(GarraBexController.getInstance(), "Bedroom"));
        screen = tapAndOpen(screen, R.id.primaryButton, SetupWpsConnectionSuccessActivity.class);
        screen.findViewById(R.id.primaryButton).performClick();
        Intent naming = shadowOf(screen).getNextStartedActivity();
        assertEquals(SetupChooseNameActivity.class.getName(), naming.getComponent().getClassName());
        assertEquals(bedroom.id, naming.getStringExtra("theIDOfTheDeviceToRename"));
        // The name list's last row opens the custom name screen; the apostrophe typed there is taken out, the rest stays.
        screen = open(SetupChooseNameActivity.class, naming);
        ListView names = screen.findViewById(android.R.id.list);
        names.performItemClick(names.getAdapter().getView(19, null, names), 19, 19);
        EditText name = open(SetupCustomNameActivity.class, shadowOf(screen).getNextStartedActivity()).findViewById(R.id.name_edit_text);
        name.setText("Kid's Room");
        assertEquals("Kids Room", name.getText().toString());
    }

    @Test
    public void theSpeakerFoundJoinsTheHomeNetworkWithThePasswordTypedOnTheSetupScreens() throws Exception {
        SimulatedSpeakers.Speaker bedroom = speakerInSetupMode();
        SpeakerSetupPageServer page = new SpeakerSetupPageServer().addRouter("HomeNet", "WPA2", "s3cret-pass");
        System.setProperty("garrabex.setup.base_url", page.getBaseUrl());
        try {
            Activity screen = open(SetupPowerOnActivity.class, null);
            screen = tapAndOpen(screen, R.id.nextButton, SetupOneDeviceDetectedActivity.class);
            // Next sets the speaker up on the network the phone is on, whose password the user types.
            screen = tapAndOpen(screen, R.id.nextButton, SetupEnterPasswordActivity.class);
            ((EditText) screen.findViewById(R.id.passwordEditText)).setText("s3cret-pass");
            Activity connecting = tapAndOpen(screen, R.id.connectButton, SetupConnectingActivity.class);
            // The app asked Android to join the speaker's setup network; Robolectric does not join it, so the phone's
            // Wi-Fi changes here as Android would report it, and back to the home network once the speaker joined it.
            WifiManager wifi = (WifiManager) connecting.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            assertTrue(StartScreens.waitFor(() -> wifi.getConfiguredNetworks().stream().anyMatch(c -> "\"GarraBexSpeaker0A0004\"".equals(c.SSID))));
            shadowOf(wifi).setConnectionInfo(wifiInfo("GarraBexSpeaker0A0004", "00:a0:96:0a:00:04"));
            assertTrue(StartScreens.waitFor(() -> "HomeNet".equals(page.getJoinedSsid())));
            bedroom.online = true;
            shadowOf(wifi).setConnectionInfo(wifiInfo("HomeNet", "a4:2b:b0:10:20:30"));
            // The connecting screen finds the speaker on the home network and goes on to name it.
            Intent[] naming = new Intent[1];
            assertTrue(StartScreens.waitFor(() -> (naming[0] = shadowOf(connecting).getNextStartedActivity()) != null)
                    || StartScreens.waitFor(() -> (naming[0] = shadowOf(connecting).getNextStartedActivity()) != null));
            assertEquals(SetupChooseNameActivity.class.getName(), naming[0].getComponent().getClassName());
            assertEquals(bedroom.id, naming[0].getStringExtra("theIDOfTheDeviceToRename"));
        } finally {
            System.clearProperty("garrabex.setup.base_url");
            page.stop();
        }
    }

    /**
     * The Bedroom speaker is in setup mode: off the home network, the phone (on the home network, whose speakers
     * it finds) sees its setup network.
     */
    private static SimulatedSpeakers.Speaker speakerInSetupMode() throws Exception {
        StartScreens.prepareStart();
        SimulatedSpeakers.Speaker bedroom = SimulatedSpeakers.byName("Bedroom");
        bedroom.online = false;
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(wifiInfo("HomeNet", "a4:2b:b0:10:20:30"));
        shadowOf(wifi).setScanResults(Arrays.asList(scan("HomeNet", "a4:2b:b0:10:20:30", "[WPA2-PSK-CCMP][ESS]"),
                scan("GarraBexSpeaker0A0004", "00:a0:96:0a:00:04", "[ESS]")));
        SpeakerTestSetup.connect();
        return bedroom;
    }

    private Activity open(Class<? extends Activity> type, Intent intent) {
        // As on Android, the screen left behind is no longer in front.
        if (!opened.isEmpty()) {
            opened.get(0).pause().stop();
        }
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, intent).setup();
        opened.add(0, screen);
        return screen.get();
    }

    /** Taps the button and opens the screen it starts, once it starts one. */
    private Activity tapAndOpen(Activity screen, int button, Class<? extends Activity> next) throws Exception {
        screen.findViewById(button).performClick();
        Intent[] started = new Intent[1];
        assertTrue(next.getSimpleName(), StartScreens.waitFor(() -> (started[0] = shadowOf(screen).getNextStartedActivity()) != null));
        assertEquals(next.getName(), started[0].getComponent().getClassName());
        return open(next, started[0]);
    }
}
