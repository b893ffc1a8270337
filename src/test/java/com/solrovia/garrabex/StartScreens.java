package com.solrovia.garrabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.PowerManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ListView;
import android.widget.PopupMenu;

import androidx.core.app.JobIntentService;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.ui.ListItemConfig;

import app.ui.ListScreens;

import com.solrovia.garrabex.intro.IntroActivity;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.SpeakerTestSetup;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.GarraBexPlayer;
import com.solrovia.garrabex.sdk.player.PlayerFacade;
import com.solrovia.garrabex.speaker.AbstractSpeakerModule;
import com.solrovia.garrabex.speaker.SourceBrowserActivity;
import com.solrovia.garrabex.speaker.ZoneModuleStore;
import com.solrovia.garrabex.widget.job.JobHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.time.Duration;
import java.util.List;
import java.util.function.Predicate;
import java.util.Map;
import java.util.concurrent.Callable;

import stubs.speakers.SimulatedSpeakers;

/**
 * The start walk to MainActivity's main screen, and what it reads off the screen: the tag of the
 * screen on top, the texts a user sees, a tap on a view, and a picture of the screen.
 */
public final class StartScreens {

    private StartScreens() {
    }

    /**
     * Readies a start as a new process would: the simulated speakers answer discovery on this
     * run's own loopback address, the phone is on Wi-Fi, and ApplicationSingleton, JobHelper and
     * JobIntentService's enqueuers (which outlive a test here, holding its application) start afresh.
     * The threads already running the app's code are noted, for stop to leave alone.
     */
    public static void prepareStart() throws Exception {
        SpeakerTestSetup.noteAppThreads();
        System.setProperty("garrabex.broadcast.address", SimulatedSpeakers.discoveryAddress());
        System.setProperty("garrabex.local.address", "127.0.0.1");
        System.setProperty("garrabex.setup.base_url", "http://127.0.0.1:1");
        System.setProperty("garrabex.philips.api_url", "http://127.0.0.1:1/");
        SimulatedSpeakers.reset();
        SimulatedSpeakers.startDiscoveryService();
        // The player's zones (their source and the service that registered) outlive a test too.
        PlayerFacade.getInstance().resetAll();
        connectWifi();
        Field initialFlag = ApplicationSingleton.class.getDeclaredField("initialFlag");
        initialFlag.setAccessible(true);
        initialFlag.setBoolean(ApplicationSingleton.getInstance(), true);
        Field controllerStarted = ApplicationSingleton.class.getDeclaredField("controllerStarted");
        controllerStarted.setAccessible(true);
        controllerStarted.setBoolean(ApplicationSingleton.getInstance(), false);
        ReflectionHelpers.setStaticField(JobHelper.class, "sInstance", null);
        ((Map<?, ?>) ReflectionHelpers.getStaticField(JobIntentService.class, "sClassWorkEnqueuer")).clear();
    }

    /** The MainActivity that walkToMainScreen opened, or null. */
    private static ActivityController<MainActivity> started;

    /** The controller of the MainActivity walkToMainScreen opened, to pause and resume it as Android does. */
    public static ActivityController<MainActivity> mainScreen() {
        return started;
    }

    /** Ends what prepareStart started, the app's threads started since included, and closes the MainActivity the walk opened. */
    public static void stop() {
        if (started != null) {
            started.pause().stop().destroy();
            started = null;
        }
        SpeakerTestSetup.stop(GarraBexController.getInstance());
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

    /** prepareStart, then the walk to the main screen. */
    public static MainActivity startToMainScreen() throws Exception {
        prepareStart();
        return walkToMainScreen();
    }

    /**
     * Opens MainActivity and walks the start as a user does: EULA, the intro (its own activity,
     * which comes back with result 679), Welcome, then the main screen once the speakers answered and the search screen closed.
     */
    public static MainActivity walkToMainScreen() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        started = controller;
        MainActivity activity = controller.get();
        assertTrue(waitFor(() -> topTag(activity).equals("startup.EULAFragment")));
        tap(activity, R.id.start_primary_button);

        Intent intro = shadowOf(activity).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), intro.getComponent().getClassName());
        activity.getSharedPreferences("com.solrovia.garrabex.applicationpreferences", Context.MODE_PRIVATE)
                .edit().putBoolean("userIntroFinished", true).apply();
        controller.pause().newIntent(new Intent(activity, MainActivity.class).putExtra("com.solrovia.garrabex.ActivityResultValue", 679)).resume();

        assertTrue(waitFor(() -> topTag(activity).equals("startup.WelcomeFragment")));
        tap(activity, R.id.start_primary_button);
        // The search screen gives way on the speakers' answers or after its own timed step, so the
        // screen's clock runs here as a user waits.
        for (int i = 0; i < 200 && !topTag(activity).equals("ModuleFragment"); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        assertEquals("ModuleFragment", topTag(activity));
        assertFalse("the main screen finishes", activity.isFinishing());
        return activity;
    }

    /** Runs the main looper until the condition holds, for up to 20 seconds. */
    public static boolean waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    public static String topTag(FragmentActivity activity) {
        FragmentManager manager = activity.getSupportFragmentManager();
        int count = manager.getBackStackEntryCount();
        return count == 0 ? "" : manager.getBackStackEntryAt(count - 1).getName();
    }

    /** The texts of the shown text views and buttons, in layout order. */
    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** Opens the speaker list of the first zone: taps the status panel of its card on the main screen. */
    public static void openSpeakerList(Activity activity) {
        addZoneCard((MainActivity) activity).findViewById(R.id.status_panel).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Opens the first zone's speaker list and ticks the Living Room, which the empty zone pairs with. */
    public static SimulatedSpeakers.Speaker pairLivingRoom(Activity activity) throws Exception {
        openSpeakerList(activity);
        assertTrue(waitFor(() -> visibleTexts(activity).contains("Living Room")));
        tapSpeakerRow(activity, "Living Room");
        assertTrue(waitFor(() -> GarraBexController.getInstance().isZonePaired(ZoneId.ZONE_0)));
        return SimulatedSpeakers.byName("Living Room");
    }

    /** Taps the speaker list's row of that speaker. */
    public static void tapSpeakerRow(Activity activity, String name) {
        View row = find(activity.findViewById(R.id.speaker_device_list), name);
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
        ShadowLooper.idleMainLooper();
    }

    public static void tap(Activity activity, int viewId) {
        View view = activity.findViewById(viewId);
        if (view == null) {
            throw new AssertionError("no view " + activity.getResources().getResourceEntryName(viewId) + " on " + activity);
        }
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The first zone's card, added from the main screen's overflow menu unless shown; it comes first among the cards. */
    public static View addZoneCard(MainActivity main) {
        ViewGroup cards = main.findViewById(R.id.moduleHolderId);
        AbstractSpeakerModule first = ((Map<String, AbstractSpeakerModule>) ReflectionHelpers.getField(
                main.getSupportFragmentManager().findFragmentByTag("ModuleFragment"), "moduleMap")).get(ZoneModuleStore.getModuleId(ZoneId.ZONE_0));
        if (first != null && cards.getChildAt(0) == first.getView()) {
            return cards.getChildAt(0);
        }
        shadowOf(main).clickMenuItem(R.id.overflowMenuId);
        PopupMenu overflow = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(overflow).getOnMenuItemClickListener().onMenuItemClick(overflow.getMenu().findItem(R.id.menuAddZoneId));
        shadowOf(Looper.getMainLooper()).idle();
        return ((ViewGroup) main.findViewById(R.id.moduleHolderId)).getChildAt(0);
    }

    /**
     * From the main screen with the Living Room paired, opens the first zone's source browser as a
     * user does: adds the zone's card and taps its source button; builds the activity the app started.
     */
    public static ActivityController<SourceBrowserActivity> openSourceBrowser(MainActivity main) throws Exception {
        View card = addZoneCard(main);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        card.findViewById(R.id.source_button).performClick();
        Intent[] started = new Intent[1];
        assertTrue(waitFor(() -> (started[0] = shadowOf(main).getNextStartedActivity()) != null));
        assertEquals(SourceBrowserActivity.class.getName(), started[0].getComponent().getClassName());
        return Robolectric.buildActivity(SourceBrowserActivity.class, started[0]).setup();
    }

    /** Draws the activity's window into a PNG file. */
    public static void savePicture(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        int width = root.getWidth() > 0 ? root.getWidth() : 1080;
        int height = root.getHeight() > 0 ? root.getHeight() : 1920;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The first text view under the view that shows exactly this text, or null. */
    public static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps the row whose payload matches in the list of the screen shown under that tag. */
    public static void tapListRow(FragmentActivity activity, String tag, Predicate<Object> payload) throws Exception {
        assertTrue(waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null));
        ListView list = ListScreens.filledList(activity.getSupportFragmentManager().findFragmentByTag(tag));
        for (int position = 0; position < list.getCount(); position++) {
            Object item = list.getItemAtPosition(position);
            if (item instanceof ListItemConfig && payload.test(((ListItemConfig) item).getPayload())) {
                list.performItemClick(null, position, position);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no such row on " + tag);
    }

    /** The list of the menu shown in a popup window of its own, or null. */
    public static ListView shownMenu(Activity activity) {
        ListView items = null;
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            ListView list = ListScreens.findList(window);
            if (list != null && list.getAdapter() != null && list.getAdapter().getCount() > 0 && list.getAdapter().getItem(0) instanceof MenuItem) {
                items = list;
            }
        }
        return items;
    }

    /** The menu button of the row titled with the given text, or null. */
    public static View rowButton(View view, String title) {
        if (view instanceof ViewGroup) {
            View button = view.findViewById(R.id.modularButtonId);
            TextView text = view.findViewById(R.id.titleTextId);
            if (button != null && text != null && title.contentEquals(text.getText()) && button.getParent() == view) {
                return button;
            }
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = rowButton(((ViewGroup) view).getChildAt(i), title);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** What hears the player events of the active zone. */
    public static List<?> zoneListeners() {
        Object state = ReflectionHelpers.callInstanceMethod(GarraBexPlayer.getInstance(), "state",
                ReflectionHelpers.ClassParameter.from(ZoneId.class, ApplicationSingleton.getInstance().getActiveZone()));
        return ReflectionHelpers.getField(state, "eventListeners");
    }
}
