package widgetstate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.appwidget.GarraBexAppWidgetStartPresetPlaybackService;
import com.solrovia.garrabex.appwidget.first.FirstGarraBexAppWidgetProvider;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.SpeakerTestSetup;
import com.solrovia.garrabex.sdk.player.MediaSource;

import com.solrovia.garrabex.appwidget.first.ui.FirstGarraBexAppWidgetConfigActivity;
import com.solrovia.garrabex.preset.data.PresetRoomDatabase;
import com.solrovia.garrabex.sdk.controller.RepeatMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Executors;

import app.preset2.Preset;
import loaders.PresetListLoader;
import stubs.speakers.SimulatedSpeakers;

/**
 * Home-screen widget: the widget configuration lists the saved presets (PresetListLoader over the app's
 * preset database), and the chosen preset and name are stored for the widget in the app's widget table. The
 * widget's play button then plays its preset on the speaker through the provider and its playback service.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class WidgetPresetTest {

    private static Preset preset(long created, String name, int position) {
        return new Preset(created, "TuneIn", name, "", "", "/path/" + name, "", "", "user",
                Arrays.asList("dev1"), Arrays.asList(40), Arrays.asList(false),
                false, true, false, true, RepeatMode.values()[0], position, Preset.PRESET_TYPE_PRIMARY, false);
    }

    @Test
    public void configurationListsTheSavedPresetsAndStoresTheWidgetsChoice() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PresetRoomDatabase db = PresetRoomDatabase.getDatabase(context);
        // Room keeps database work off the main thread, as the loader's background thread does.
        ArrayList<Preset> presets = Executors.newSingleThreadExecutor().submit(() -> {
            db.getPresetDao().insertPreset(preset(100, "Jazz", 1));
            db.getPresetDao().insertPreset(preset(200, "Morning news", 0));
            return new PresetListLoader(context).loadInBackground();
        }).get();
        assertEquals(Arrays.asList("Morning news", "Jazz"),
                Arrays.asList(presets.get(0).getPresetName(), presets.get(1).getPresetName()));

        EventBus bus = EventBus.getInstance();
        bus.load(context);
        bus.saveWidget(7, presets.get(1).getTimeCreated(), "Kitchen jazz");
        bus.setStatus(7, "PLAY_STATUS");
        bus.reload(context);

        assertEquals(100L, bus.getPresetId(7));
        assertEquals("Kitchen jazz", bus.getDeviceName(7));
        assertEquals("PLAY_STATUS", bus.getStatus(7));
        assertEquals(-1L, bus.getPresetId(8));

        // Placing the widget opens the configuration its provider info names, with the configure action.
        ActivityInfo configuration = context.getPackageManager().resolveActivity(
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setPackage(context.getPackageName()), 0).activityInfo;
        assertEquals(FirstGarraBexAppWidgetConfigActivity.class.getName(), configuration.name);
        assertTrue(configuration.exported);
    }

    @Test
    public void widgetPlayButtonPlaysThePresetOnTheSpeaker() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        GarraBexController controller = SpeakerTestSetup.startZone();
        PresetRoomDatabase db = PresetRoomDatabase.getDatabase(context);
        Preset[] saved = new Preset[1];
        try {
            ApplicationSingleton.getInstance().init(context);
            DeviceGroup livingRoom = SpeakerTestSetup.discovered(controller, "Living Room");
            Preset news = saved[0] = new Preset(300, MediaSource.TELDAVIA_RADIO.getDisplayName(), "Daily show", "", "", "/path/show",
                    "{\"mId\":\"ep1\",\"mShowTitle\":\"Daily show\",\"mLongTitle\":\"Today\",\"mStreamUrl\":\"http://127.0.0.1/ep1\"}", "", "user",
                    Arrays.asList(livingRoom.getDeviceId()), Arrays.asList(40), Arrays.asList(false),
                    false, true, false, true, RepeatMode.values()[0], 5, Preset.PRESET_TYPE_PRIMARY, false);
            Executors.newSingleThreadExecutor().submit(() -> db.getPresetDao().insertPreset(news)).get();

            // The home screen places the widget; Android sends the provider its first update.
            int widgetId = shadowOf(AppWidgetManager.getInstance(context)).createWidget(FirstGarraBexAppWidgetProvider.class, ResourceIdsSetOne.widgetLayout);
            EventBus.getInstance().load(context);
            EventBus.getInstance().saveWidget(widgetId, 300, "Living Room");
            new FirstGarraBexAppWidgetProvider().onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widgetId}));

            // The user taps the widget's play button; its broadcast reaches the provider, which starts the playback service.
            shadowOf(AppWidgetManager.getInstance(context)).getViewFor(widgetId).findViewById(ViewIds.playButton).performClick();
            Intent[] started = new Intent[1];
            assertTrue(SpeakerTestSetup.waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null));
            assertEquals(GarraBexAppWidgetStartPresetPlaybackService.class.getName(), started[0].getComponent().getClassName());
            Robolectric.buildService(GarraBexAppWidgetStartPresetPlaybackService.class, started[0]).create().startCommand(0, 1);

            SimulatedSpeakers.Speaker speaker = SimulatedSpeakers.byName("Living Room");
            assertTrue(SpeakerTestSetup.waitFor(() -> "PLAY_STATUS".equals(EventBus.getInstance().getStatus(widgetId))));
            assertTrue(speaker.playing);
            assertEquals(MediaSource.TELDAVIA_RADIO.getDisplayName(), speaker.source);
        } finally {
            // The preset database outlives the test; later tests list the presets they save themselves.
            if (saved[0] != null) {
                Executors.newSingleThreadExecutor().submit(() -> db.getPresetDao().deletePreset(saved[0])).get();
            }
            SpeakerTestSetup.stopZone(controller);
        }
    }
}
