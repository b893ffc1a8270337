package com.solrovia.garrabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.SpeakerTestSetup;
import com.solrovia.garrabex.sdk.update.UpdateManager;
import com.solrovia.garrabex.sdk.update.UpdateServerService;
import com.solrovia.garrabex.sdk.update.UpdateStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.List;
import java.util.concurrent.Callable;

import app.ui.ListItemConfig;
import app.update.state.UpdateEnum;
import stubs.speakers.SimulatedSpeakers;

/**
 * A speaker firmware update from the program's start: a speaker runs older firmware than the app carries; Settings'
 * "update system" offers the update screen, which sends the speaker the update; the speaker fetches
 * the firmware from the phone's update file server, the screen shows it installing, the update
 * manager sees it complete and the speaker runs the new version.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeakerUpdateStartTest {

    private ServiceController<UpdateServerService> fileServer;

    @Before
    public void setUp() throws Exception {
        StartScreens.prepareStart();
        // This run's own speakers answer: runs side by side on 127.0.0.1 would answer each other.
        SimulatedSpeakers.stopDiscoveryService();
        System.setProperty("garrabex.broadcast.address", SimulatedSpeakers.discoveryAddress());
        SimulatedSpeakers.startDiscoveryService();
    }

    @After
    public void tearDown() {
        UpdateManager.getInstance().cancel();
        if (fileServer != null) {
            fileServer.destroy();
        }
        StartScreens.stop();
    }

    @Test
    public void anOutdatedSpeakerIsOfferedTheUpdateAndInstallsIt() throws Exception {
        // The Bedroom, behind the firmware the app carries, is switched on once the start is over.
        SimulatedSpeakers.Speaker bedroom = SimulatedSpeakers.byName("Bedroom");
        String oldVersion = "1.0.4.500";
        bedroom.version = oldVersion;
        bedroom.online = false;
        MainActivity main = StartScreens.walkToMainScreen();
        // The system runs the update file server that the start asked for.
        Intent server = shadowOf(main.getApplication()).getNextStartedService();
        while (!server.getComponent().getClassName().equals(UpdateServerService.class.getName())) {
            server = shadowOf(main.getApplication()).getNextStartedService();
        }
        fileServer = Robolectric.buildService(UpdateServerService.class, server).create().startCommand(0, 1);
        bedroom.online = true;
        SpeakerTestSetup.awaitDiscovered(GarraBexController.getInstance(), "Bedroom");

        // Settings' "update system" asks MainActivity for the check, which offers the update screen;
        // the screen sends the update and lists the Bedroom installing it.
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("com.solrovia.garrabex.settings.update_system"));
        assertTrue(StartScreens.waitFor(() -> StartScreens.topTag(main).equals("UpdateAvailableFragment")));
        String installing = main.getString(StringResourceIds.installing);
        assertTrue(awaitUpdate(() -> row(main, "Bedroom").endsWith(installing)));

        // The speaker comes back with the new firmware: the update manager sees it complete.
        assertTrue(awaitUpdate(() -> {
            List<UpdateStatus> updating = UpdateManager.getInstance().getUpdateList();
            return updating.size() == 1 && updating.get(0).getUpdateState() == UpdateEnum.COMPLETE;
        }));
        assertEquals("105000", bedroom.version);
    }

    /**
     * Waits up to a minute: the updater works in rounds of two seconds and the speaker takes a few
     * seconds to install.
     */
    private static boolean awaitUpdate(Callable<Boolean> condition) throws Exception {
        return StartScreens.waitFor(condition) || StartScreens.waitFor(condition) || StartScreens.waitFor(condition);
    }

    /** The progress text of the update screen's row of that speaker, or "". */
    private static String row(MainActivity main, String name) {
        Fragment screen = main.getSupportFragmentManager().findFragmentByTag("UpdateAvailableFragment");
        ListView list = screen == null || screen.getView() == null ? null : screen.getView().findViewById(android.R.id.list);
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            // The list's own header rows carry no item.
            Object item = list.getAdapter().getItem(i);
            if (item instanceof ListItemConfig && name.contentEquals(((ListItemConfig) item).getTitle()) && ((ListItemConfig) item).getKey() != null) {
                return ((ListItemConfig) item).getKey();
            }
        }
        return "";
    }
}
