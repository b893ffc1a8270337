package widgetstate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import com.solrovia.garrabex.appwidget.first.ui.FirstGarraBexAppWidgetConfigActivity;
import com.solrovia.garrabex.preset.data.PresetRoomDatabase;
import com.solrovia.garrabex.sdk.controller.RepeatMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Executors;

import app.preset2.Preset;
import loaders.PresetListLoader;

/**
 * Job 16 (home-screen widget): the widget configuration lists the saved presets (PresetListLoader over the app's
 * preset database), and the chosen preset and name are stored for the widget in the app's widget table.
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
}
