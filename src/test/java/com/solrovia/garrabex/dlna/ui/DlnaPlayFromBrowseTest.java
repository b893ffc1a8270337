package com.solrovia.garrabex.dlna.ui;

import static com.solrovia.garrabex.sdk.controller.SpeakerTestSetup.waitFor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.dlna.DlnaManager;
import com.solrovia.garrabex.sdk.dlna.ItemId;
import com.solrovia.garrabex.sdk.dlna.MediaServer;
import com.solrovia.garrabex.sdk.player.PlayerFacade;
import com.solrovia.garrabex.widget.AsyncTaskExecutorService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import stubs.speakers.SimulatedSpeakers;

/**
 * Job 27 below the screens: a track tapped in a browsed folder goes through DLNASingleton and the
 * app's ItemPlaybackTask to the zone's speaker, and the now-playing screen it asks for opens on the
 * DLNA screen while the speaker keeps playing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DlnaPlayFromBrowseTest {

    private GarraBexController controller;
    private ActivityController<DlnaMainActivity> screen;


    private DeviceGroup livingRoom() {
        for (Object o : controller.getDevicesForZone(ZoneId.ZONE_0)) {
            if ("Living Room".equals(((DeviceGroup) o).getName())) {
                return (DeviceGroup) o;
            }
        }
        return null;
    }

    @After
    public void tearDown() {
        if (screen != null) {
            screen.pause().destroy();
        }
        PlayerFacade.getInstance().releaseZone(ZoneId.ZONE_0);
        controller.shutdown();
        SimulatedSpeakers.stopDiscoveryService();
    }

    @Test
    public void tappedTrackPlaysOnTheZoneAndOpensNowPlaying() throws Exception {
        System.setProperty("garrabex.broadcast.address", "127.0.0.1");
        System.setProperty("garrabex.local.address", "127.0.0.1");
        SimulatedSpeakers.reset();
        SimulatedSpeakers.startDiscoveryService();
        controller = GarraBexController.getInstance();
        controller.refreshIpAddress();
        controller.initialize(RuntimeEnvironment.getApplication(), PlayerFacade.getInstance().getZoneBridge(), false, -1, -1, -1);
        PlayerFacade.getInstance().initialize(RuntimeEnvironment.getApplication(), new ArrayList());
        assertTrue(waitFor(() -> livingRoom() != null));
        controller.pairWithGarraBex(livingRoom(), ZoneId.ZONE_0, true);
        assertTrue(waitFor(() -> controller.isZonePaired(ZoneId.ZONE_0)));

        // As the app's start does: the app singleton knows the application context.
        ApplicationSingleton.getInstance().init(RuntimeEnvironment.getApplication());
        DlnaManager dlna = DlnaManager.getInstance();
        dlna.initialize(RuntimeEnvironment.getApplication());
        assertTrue(dlna.initializeSdk());
        for (Object server : dlna.getMediaServerList(true)) {
            if ("Study NAS".equals(((MediaServer) server).getDeviceName())) {
                dlna.connectServer((MediaServer) server);
            }
        }
        ItemId[] album = dlna.browse("1$1", 0, 10).getBrowseResponse().getItemIds();

        final List<String> asked = new ArrayList<>();
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        IntentFilter filter = new IntentFilter("com.solrovia.garrabex.dlna.now_playing_fragment");
        filter.addAction("com.solrovia.garrabex.dlna.now_playing_failure");
        broadcasts.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                asked.add(intent.getAction());
            }
        }, filter);

        // The app binds its task service for the pages that follow; Robolectric hands out its binder.
        AsyncTaskExecutorService service = Robolectric.buildService(AsyncTaskExecutorService.class).create().get();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), AsyncTaskExecutorService.class), service.onBind(new Intent()));
        // The DLNA screen is open on the zone, so the request below opens its now-playing screen.
        screen = Robolectric.buildActivity(DlnaMainActivity.class, new Intent(RuntimeEnvironment.getApplication(), DlnaMainActivity.class)
                .putExtra("com.solrovia.garrabex.speaker.extra.current_zone", ZoneId.ZONE_0)).setup();
        DLNASingleton singleton = DLNASingleton.getInstance();
        assertTrue(singleton.startPlayback(broadcasts, album, 1, 0, null, false, false, false));
        // A second tap while the first start runs is refused.
        assertFalse(singleton.startPlayback(broadcasts, album, 0, 0, null, false, false, false));

        SimulatedSpeakers.Speaker speaker = SimulatedSpeakers.byName("Living Room");
        assertTrue(waitFor(() -> speaker.playing && "Moment's Notice".equals(speaker.nowPlayingTitle)));
        assertTrue(waitFor(() -> asked.contains("com.solrovia.garrabex.dlna.now_playing_fragment")));
        assertEquals(album.length, dlna.getPlayQueueItems().size());
        assertTrue(waitFor(() -> {
            Fragment nowPlaying = screen.get().getSupportFragmentManager().findFragmentByTag("NowPlayingFragment");
            return nowPlaying != null && nowPlaying.getView() != null;
        }));
        // Opening now playing leaves the track playing on the zone and its speaker.
        assertTrue(PlayerFacade.getInstance().isPlaying(ZoneId.ZONE_0));
        assertTrue(speaker.playing);
    }
}
