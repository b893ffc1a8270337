package com.solrovia.garrabex.preset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solrovia.garrabex.MainActivity;
import com.solrovia.garrabex.StartScreens;
import com.solrovia.garrabex.preset.ui.PresetSettingsActivity;
import com.solrovia.garrabex.sdk.controller.RepeatMode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import app.preset2.Preset;

/**
 * Preset settings (job 15): a preset tapped in the start panel's preset list opens the preset
 * settings screen on that preset.
 */
@RunWith(RobolectricTestRunner.class)
public class PresetSettingsStartTest {

    /** The settings screen this test opened; closed after it, its receivers outlive the test otherwise. */
    private ActivityController<PresetSettingsActivity> settings;

    @Before
    public void setUp() throws Exception {
        StartScreens.prepareStart();
    }

    @After
    public void tearDown() {
        if (settings != null) {
            settings.pause().stop().destroy();
        }
        StartScreens.stop();
    }

    @Test
    public void aTappedPresetOpensItsSettings() throws Exception {
        MainActivity main = StartScreens.walkToMainScreen();
        Preset preset = new Preset(100, "TuneIn", "Jazz", "", "", "/path/Jazz", "", "", "user",
                Arrays.asList("00A0960A0001"), Arrays.asList(40), Arrays.asList(false),
                false, true, false, true, RepeatMode.values()[0], 0, Preset.PRESET_TYPE_PRIMARY, false);

        // What the preset list sends for a tapped preset.
        Intent tap = new Intent("com.solrovia.garrabex.preset.ui.preset_settings_fragment");
        tap.putExtra("com.solrovia.garrabex.preset.ui.preset_settings_fragment.preset_extra", preset);
        LocalBroadcastManager.getInstance(main).sendBroadcast(tap);
        assertTrue(StartScreens.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null));
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(PresetSettingsActivity.class.getName(), started.getComponent().getClassName());

        settings = Robolectric.buildActivity(PresetSettingsActivity.class, started).setup();
        assertTrue(StartScreens.waitFor(() -> StartScreens.topTag(settings.get()).equals("preset.ui.PresetSettingsFragment")));
        assertTrue(StartScreens.visibleTexts(settings.get()).toString(), StartScreens.visibleTexts(settings.get()).contains("Jazz"));
    }
}
