package com.solrovia.garrabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import com.solrovia.garrabex.intro.IntroActivity;
import com.solrovia.garrabex.sdk.controller.GarraBexController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.speakers.SimulatedSpeakers;

/**
 * The program's start: MainActivity walks EULA, intro, the startup steps and the Wi-Fi check,
 * then finds the simulated speakers and lists them on its main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

    @Before
    public void setUp() throws Exception {
        System.setProperty("garrabex.broadcast.address", "127.0.0.1");
        System.setProperty("garrabex.local.address", "127.0.0.1");
        System.setProperty("garrabex.setup.base_url", "http://127.0.0.1:1");
        SimulatedSpeakers.reset();
        SimulatedSpeakers.startDiscoveryService();
        connectWifi();
        startNewProcess();
    }

    /** Each test starts the app as a new process would: ApplicationSingleton outlives a test here. */
    private static void startNewProcess() throws Exception {
        Field initialFlag = ApplicationSingleton.class.getDeclaredField("initialFlag");
        initialFlag.setAccessible(true);
        initialFlag.setBoolean(ApplicationSingleton.getInstance(), true);
    }

    @After
    public void tearDown() {
        GarraBexController.getInstance().shutdown();
        SimulatedSpeakers.stopDiscoveryService();
    }

    /** The phone is on Wi-Fi, has granted the startup permissions and exempts the app from battery optimizations. */
    static void connectWifi() {
        Application application = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.POST_NOTIFICATIONS);
        shadowOf((PowerManager) application.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(application.getPackageName(), true);
    }

    @Test
    public void startWalksFromTheEulaToTheSpeakerList() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        assertTrue(StartScreens.waitFor(() -> StartScreens.topTag(activity).equals("startup.EULAFragment")));
        StartScreens.tap(activity, R.id.start_primary_button);

        // The intro is its own activity; it comes back to MainActivity with result 679.
        Intent intro = shadowOf(activity).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), intro.getComponent().getClassName());
        activity.getSharedPreferences("com.solrovia.garrabex.applicationpreferences", Context.MODE_PRIVATE)
                .edit().putBoolean("userIntroFinished", true).apply();
        controller.pause().newIntent(new Intent(activity, MainActivity.class).putExtra("com.solrovia.garrabex.ActivityResultValue", 679)).resume();

        assertTrue(StartScreens.waitFor(() -> StartScreens.topTag(activity).equals("startup.WelcomeFragment")));
        StartScreens.tap(activity, R.id.start_primary_button);

        // The speakers answer discovery and startup ends on the main screen; its speaker list
        // shows the simulated speakers.
        assertTrue(StartScreens.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("ModuleFragment") != null));
        StartScreens.openSpeakerList(activity);
        assertTrue(StartScreens.waitFor(() -> StartScreens.visibleTexts(activity).contains("Living Room")));
        assertTrue(StartScreens.visibleTexts(activity).contains("Bedroom"));
    }
}
