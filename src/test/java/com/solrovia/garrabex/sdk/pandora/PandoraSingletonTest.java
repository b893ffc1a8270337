package com.solrovia.garrabex.sdk.pandora;

import static com.solrovia.garrabex.sdk.controller.SpeakerTestSetup.waitFor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.pandora.models.CollectionDataSet;
import com.solrovia.garrabex.sdk.pandora.models.PandoraCollection;
import com.solrovia.garrabex.sdk.pandora.models.PandoraCredentials;
import com.solrovia.garrabex.sdk.pandora.models.PandoraException;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlayerComponents;

import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.player.PlaybackError;
import com.solrovia.garrabex.sdk.player.PlayerFacade;

import org.junit.After;
import org.robolectric.annotation.Config;


import stubs.speakers.SimulatedSpeakers;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.pandora.PandoraStatus;
import stubs.pandora.ShadowGarraBexPandoraSDKJNI;

/**
 * Pandora through the app's facade and singleton against the stand-in of its native SDK and cloud.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PandoraSingletonTest {

    private PandoraApi pandora;

    private GarraBexController controller;

    /** The simulated "Living Room" speaker paired into zone 0, as the speaker link does it. */
    private void pairLivingRoom() throws Exception {
        System.setProperty("garrabex.broadcast.address", "127.0.0.1");
        System.setProperty("garrabex.local.address", "127.0.0.1");
        SimulatedSpeakers.reset();
        SimulatedSpeakers.startDiscoveryService();
        controller = GarraBexController.getInstance();
        controller.refreshIpAddress();
        controller.initialize(RuntimeEnvironment.getApplication(), PlayerFacade.getInstance().getZoneBridge(), false, -1, -1, -1);
        PlayerFacade.getInstance().initialize(RuntimeEnvironment.getApplication(), new java.util.ArrayList());
        assertTrue(waitFor(() -> livingRoom() != null));
        controller.pairWithGarraBex(livingRoom(), ZoneId.ZONE_0, true);
        assertTrue(waitFor(() -> controller.isZonePaired(ZoneId.ZONE_0)));
    }

    @After
    public void tearDown() {
        PlayerFacade.getInstance().releaseZone(ZoneId.ZONE_0);
        if (controller != null) {
            controller.shutdown();
        }
        SimulatedSpeakers.stopDiscoveryService();
    }


    private DeviceGroup livingRoom() {
        for (Object o : controller.getDevicesForZone(ZoneId.ZONE_0)) {
            if ("Living Room".equals(((DeviceGroup) o).getName())) {
                return (DeviceGroup) o;
            }
        }
        return null;
    }

    @Before
    public void setUp() {
        ShadowGarraBexPandoraSDKJNI.reset();
        pandora = PandoraApi.getInstance();
        pandora.start(RuntimeEnvironment.getApplication(), new PandoraCredentials("client", "secret", "garrabex://pandora"), null);
        // Each test starts signed out, whatever an earlier one signed in as.
        pandora.logoutUser();
    }

    @Test
    public void wrongPasswordIsRefused() {
        try {
            pandora.login("listener@example.org", "wrong");
            fail();
        } catch (PandoraException e) {
            assertEquals(PandoraStatus.GARRABEX_PANDORA_AUTHENTICATION_FAILED, e.getPandoraErrorEnum());
        }
        assertFalse(pandora.isConnected());
    }

    @Test
    public void premiumOnlyWhenTheAccountHasIt() {
        pandora.login("listener@example.org", "stand-in-pass-1");
        assertTrue(pandora.isConnected());
        assertFalse(pandora.isPremium());
        ShadowGarraBexPandoraSDKJNI.setPremium(true);
        pandora.login("listener@example.org", "stand-in-pass-1");
        assertTrue(pandora.isPremium());
    }

    @Test
    public void playStationThenSkipUntilTheLimit() throws Exception {
        pairLivingRoom();
        pandora.login("listener@example.org", "stand-in-pass-1");
        CollectionDataSet stations = pandora.getCollectionDataSet(new int[]{0}, 0, 10, 0, 0, new PandoraException());
        PandoraCollection jazz = stations.getCollections()[0];
        assertEquals("Jazz Classics Radio", jazz.getName());

        assertEquals(PlaybackError.NO_ERROR, pandora.fetchCollectionStream(jazz, ZoneId.ZONE_0));
        SimulatedSpeakers.Speaker speaker = SimulatedSpeakers.byName("Living Room");
        assertTrue(waitFor(() -> speaker.playing && "Blue Train".equals(speaker.nowPlayingTitle)));
        assertEquals("ST-1001", pandora.getCurrentCollection().getId());
        assertTrue(PandoraSingleton.getInstance().getCurrentTrack().getAudioUrl().contains("TR-1"));

        PandoraSingleton singleton = PandoraSingleton.getInstance();
        PandoraPlayer player = PandoraPlayer.getInstance();
        int skipped = 0;
        while (skipped < 20 && player.requestPause(MediaSource.PANDORA_MEDIA, true, ZoneId.ZONE_0)) {
            skipped++;
        }
        assertEquals(6, skipped);
        assertTrue(singleton.isSkipLimitReached());
        assertEquals(PlayerComponents.events, player.prepare(MediaSource.PANDORA_MEDIA, true, ZoneId.ZONE_0));
        assertNotEquals(PlayerComponents.events, singleton.selectAudioFormat(false));
    }

    /** Moving playback to other speakers hands over the station the zone plays, not just its track. */
    @Test
    public void thePlayingStationIsWhatIsHandedOver() throws Exception {
        pairLivingRoom();
        pandora.login("listener@example.org", "stand-in-pass-1");
        PandoraCollection jazz = pandora.getCollectionDataSet(new int[]{0}, 0, 10, 0, 0, new PandoraException()).getCollections()[0];
        assertEquals(PlaybackError.NO_ERROR, pandora.fetchCollectionStream(jazz, ZoneId.ZONE_0));
        SimulatedSpeakers.Speaker speaker = SimulatedSpeakers.byName("Living Room");
        assertTrue(waitFor(() -> speaker.playing));
        garrabex.pandora.PandoraMediaItemProvider provider = new garrabex.pandora.PandoraMediaItemProvider();
        app.sling2.SlingData sling = provider.createSourceForController(ZoneId.ZONE_0, com.solrovia.garrabex.sdk.player.MediaSource.PANDORA_MEDIA, "master", new java.util.ArrayList());
        assertEquals("ST-1001", sling.getStationId());
        assertEquals("Jazz Classics Radio", sling.getStationName());
        assertTrue(provider.createSourceForController(ZoneId.ZONE_0, com.solrovia.garrabex.sdk.player.MediaSource.DLNA_MEDIA, "master", new java.util.ArrayList()) == null);
    }
}
