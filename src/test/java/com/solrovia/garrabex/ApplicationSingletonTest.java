package com.solrovia.garrabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.MediaSource;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import app.zone.control.ZoneMenuEntry;

/** Preferences, the music-service registry and the zone selection of ApplicationSingleton. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationSingletonTest {

    private ApplicationSingleton app;
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        app = ApplicationSingleton.getInstance();
        app.init(context);
        app.reset();
    }

    @Test
    public void preferencesLiveInTheApplicationPreferencesFile() {
        app.putStringPref("k", "v");
        app.putBooleanPref("b", true);
        assertEquals("v", context.getSharedPreferences("com.solrovia.garrabex.applicationpreferences", 0).getString("k", null));
        assertTrue(app.getBooleanPreference("b", false));
        app.removePref("k");
        assertNull(app.getAppPreferenceString("k", null));
    }

    @Test
    public void sourcesMapToTheirServiceAndHiddenServicesLeaveTheMenu() {
        assertEquals(ApplicationSingleton.MusicServiceType.TIDAL, ApplicationSingleton.getServiceForSource(MediaSource.TIDAL_MEDIA));
        assertEquals(ApplicationSingleton.MusicServiceType.DEEZER, ApplicationSingleton.getServiceForSource(MediaSource.DEEZER_RADIO));
        assertNull(ApplicationSingleton.getServiceForSource(MediaSource.OTHER));
        assertEquals("com.solrovia.garrabex.tidal.ui.TidalActivity",
                app.getActivityClassName(ApplicationSingleton.MusicServiceType.TIDAL));

        int shown = app.getServices(true).size();
        app.setServiceInMenu(ApplicationSingleton.MusicServiceType.TIDAL, false);
        List services = app.getServices(true);
        assertEquals(shown - 1, services.size());
        assertFalse(services.contains(new ZoneMenuEntry(ApplicationSingleton.MusicServiceType.TIDAL)));
        app.setServiceInMenu(ApplicationSingleton.MusicServiceType.TIDAL, true);
    }

    @Test
    public void liveRadioCannotSkipAndTheActiveZoneFollowsSetZone() {
        assertFalse(app.getPlaybackOptions(MediaSource.TUNEIN_STATION, true, null).supportsNext());
        assertTrue(app.getPlaybackOptions(MediaSource.TIDAL_MEDIA, true, null).supportsNext());
        app.setZone(ZoneId.ZONE_2);
        assertEquals(ZoneId.ZONE_2, app.getActiveZone());
        assertTrue(app.isValidWifiPassword("WPA2", "12345678"));
        assertFalse(app.isValidWifiPassword("WPA2", "1234567"));
        assertEquals(ApplicationSingleton.WifiBandType.UNKNOWN, app.getBandType(null));
    }
}
