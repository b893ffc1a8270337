package com.solrovia.garrabex;

import static org.junit.Assume.assumeTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.solrovia.garrabex.sdk.controller.GarraBexController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import stubs.speakers.SimulatedSpeakers;

/**
 * The start command: opens MainActivity under Robolectric with the stand-ins, taps through the
 * startup screens as a user would, prints the texts of each screen and saves a picture of it
 * under target/start/. Runs only when asked for:
 * mvn -q test -Dtest=AppStart -Dgarrabex.start=true
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    private static final File PICTURES = new File("target/start");

    private int screen;

    @Before
    public void setUp() {
        assumeTrue(Boolean.getBoolean("garrabex.start"));
        System.setProperty("garrabex.broadcast.address", "127.0.0.1");
        System.setProperty("garrabex.local.address", "127.0.0.1");
        System.setProperty("garrabex.setup.base_url", "http://127.0.0.1:1");
        System.setProperty("garrabex.philips.api_url", "http://127.0.0.1:1/");
        SimulatedSpeakers.reset();
        SimulatedSpeakers.startDiscoveryService();
        StartScreens.connectWifi();
    }

    @After
    public void tearDown() {
        GarraBexController.getInstance().shutdown();
        SimulatedSpeakers.stopDiscoveryService();
    }

    private void show(MainActivity activity) throws Exception {
        screen++;
        String tag = StartScreens.topTag(activity);
        System.out.println("== screen " + screen + ": " + tag);
        for (String text : StartScreens.visibleTexts(activity)) {
            System.out.println("   " + text);
        }
        File picture = new File(PICTURES, String.format("%02d-%s.png", screen, tag.replaceAll("[^A-Za-z0-9.]", "_")));
        StartScreens.savePicture(activity, picture);
        System.out.println("   picture: " + picture.getPath());
    }

    @Test
    public void start() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        StartScreens.waitFor(() -> StartScreens.topTag(activity).equals("startup.EULAFragment"));
        show(activity);
        StartScreens.tap(activity, R.id.start_primary_button);

        Intent intro = shadowOf(activity).getNextStartedActivity();
        System.out.println("== intro: " + (intro == null ? "-" : intro.getComponent().getClassName()));
        activity.getSharedPreferences("com.solrovia.garrabex.applicationpreferences", Context.MODE_PRIVATE)
                .edit().putBoolean("userIntroFinished", true).apply();
        controller.pause().newIntent(new Intent(activity, MainActivity.class).putExtra("com.solrovia.garrabex.ActivityResultValue", 679)).resume();

        StartScreens.waitFor(() -> StartScreens.topTag(activity).equals("startup.WelcomeFragment"));
        show(activity);
        StartScreens.tap(activity, R.id.start_primary_button);

        StartScreens.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("ModuleFragment") != null);
        show(activity);
        StartScreens.openSpeakerList(activity);
        StartScreens.waitFor(() -> StartScreens.visibleTexts(activity).contains("Living Room"));
        show(activity);
    }
}
