package com.solrovia.garrabex.setup.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.solrovia.garrabex.R;

import app.ui.ListItemConfig;
import app.ui.ListScreens;
import com.solrovia.garrabex.StartScreens;
import com.solrovia.garrabex.setup.caprica.CapricaSetupActivity;

import garrabex.setup.WifiSetupController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;
import java.util.Arrays;

import stubs.setup.SpeakerSetupPageServer;
import stubs.speakers.SimulatedSpeakers;

/**
 * Set up a new speaker on Wi-Fi, new flow: from the setup instructions the app opens, the user walks the
 * slides, the phone finds the speaker's setup network and joins it, then picks the home network and types its
 * password on the setup screen; the speaker's setup page receives them and the speaker joins the home network.
 */
@RunWith(RobolectricTestRunner.class)
public class NewSpeakerWifiSetupTest {

    private SpeakerSetupPageServer speaker;
    private ActivityController<SetupInstructionsActivity> instructions;
    private ActivityController<CapricaSetupActivity> setup;

    @Before
    public void setUp() throws Exception {
        StartScreens.prepareStart();
        speaker = new SpeakerSetupPageServer().addRouter("HomeNet", "WPA2", "s3cret-pass");
        System.setProperty("garrabex.setup.base_url", speaker.getBaseUrl());
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The phone is on the home network and sees the new speaker's setup network next to it.
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(wifiInfo("HomeNet", "a4:2b:b0:10:20:30"));
        shadowOf(wifi).setScanResults(Arrays.asList(scan("HomeNet", "a4:2b:b0:10:20:30", "[WPA2-PSK-CCMP][ESS]"),
                scan("GarraBexSpeaker4A1B", "00:22:6c:4a:1b:01", "[ESS]")));
    }

    @After
    public void tearDown() {
        if (setup != null) {
            setup.pause().stop().destroy();
        }
        if (instructions != null) {
            instructions.pause().stop().destroy();
        }
        WifiSetupController.getInstance().setSetupStep(null);
        WifiSetupController.getInstance().resetAll();
        System.clearProperty("garrabex.setup.base_url");
        speaker.stop();
        SimulatedSpeakers.stopDiscoveryService();
    }

    @Test
    public void newSpeakerJoinsTheHomeNetworkChosenOnTheSetupScreens() throws Exception {
        // As MainActivity's add-speaker action opens it.
        WifiSetupController.getInstance().setSetupStep(WifiSetupController.SetupStep.FRESH_SETUP_PROCESS_INITIATE);
        instructions = Robolectric.buildActivity(SetupInstructionsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SetupInstructionsActivity.class)).setup();
        SetupInstructionsActivity activity = instructions.get();
        for (String slide : new String[]{"InAppSetupInstructionsSlideOne", "InAppSetupInstructionsSlideTwo", "InAppSetupInstructionsSlideThree",
                "InAppSetupInstructionsSlideFour", "InAppSetupInstructionsSlideSix", "InAppSetupInstructionsSlideSeven"}) {
            assertTrue(slide + " != " + StartScreens.topTag(activity), StartScreens.waitFor(() -> slide.equals(StartScreens.topTag(activity))));
            tapTop(activity, R.id.buttonPrimaryAction);
        }
        assertTrue(StartScreens.waitFor(() -> "InAppSetupInstructionsSlideEight".equals(StartScreens.topTag(activity))));
        tapTop(activity, R.id.layoutNetwork);
        // The scan runs on the slide's clock; the phone then joins the speaker's setup network it picked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        // The app asked Android for the speaker's setup network; Robolectric does not join it, so the phone's Wi-Fi
        // changes here as Android would report it.
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        assertFalse(shadowOf(connectivity).getNetworkCallbacks().isEmpty());
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(wifiInfo("GarraBexSpeaker4A1B", "00:22:6c:4a:1b:01"));
        // The slide's connection poll sees the phone on the speaker's network and hands over to the setup screens.
        Intent[] next = new Intent[1];
        assertTrue(StartScreens.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            next[0] = shadowOf(activity).getNextStartedActivity();
            return next[0] != null;
        }));
        assertEquals(CapricaSetupActivity.class.getName(), next[0].getComponent().getClassName());
        setup = Robolectric.buildActivity(CapricaSetupActivity.class, next[0]).setup();
        CapricaSetupActivity screens = setup.get();
        assertTrue(StartScreens.waitFor(() -> "NetworkCredentialFragment".equals(StartScreens.topTag(screens))));
        // The user opens the list of the networks the speaker sees and picks the home network.
        screens.findViewById(R.id.network_name_input).performClick();
        assertTrue(StartScreens.waitFor(() -> "NetworkSelectFromListFragment".equals(StartScreens.topTag(screens))));
        ListView list = ListScreens.filledList(screens.getSupportFragmentManager().findFragmentByTag("NetworkSelectFromListFragment"));
        int row = -1;
        for (int position = 0; position < list.getCount(); position++) {
            Object item = list.getItemAtPosition(position);
            if (item instanceof ListItemConfig && "HomeNet".contentEquals(((ListItemConfig) item).getTitle())) {
                row = position;
            }
        }
        assertTrue(row >= 0);
        list.performItemClick(null, row, row);
        shadowOf(Looper.getMainLooper()).idle();
        tapTop(screens, R.id.selectButton);
        assertTrue(StartScreens.waitFor(() -> "NetworkCredentialFragment".equals(StartScreens.topTag(screens))));
        // ...types its password and connects; the speaker's setup page gets them and the speaker joins.
        ((EditText) screens.findViewById(R.id.password_input)).setText("s3cret-pass");
        tapTop(screens, R.id.connect_button);
        assertTrue(StartScreens.waitFor(() -> "HomeNet".equals(speaker.getJoinedSsid())));
        assertEquals("ConnectingFragment", StartScreens.topTag(screens));
        assertEquals("WPA2", speaker.getUploads().get(speaker.getUploads().size() - 1).get("security"));
    }

    private static void tapTop(FragmentActivity activity, int id) {
        Fragment top = activity.getSupportFragmentManager().findFragmentByTag(StartScreens.topTag(activity));
        View view = top.requireView().findViewById(id);
        assertEquals(View.VISIBLE, view.getVisibility());
        view.performClick();
    }

    /** The phone's Wi-Fi connection as Android reports it. */
    public static WifiInfo wifiInfo(String ssid, String bssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        return info;
    }

    /** A network a Wi-Fi scan finds, on 2.4 GHz. */
    public static ScanResult scan(String ssid, String bssid, String capabilities) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = bssid;
        result.capabilities = capabilities;
        result.frequency = 2437;
        return result;
    }
}
