package com.solrovia.garrabex.sdk.controller;

import static org.junit.Assert.assertTrue;

import com.solrovia.garrabex.sdk.player.PlayerFacade;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import stubs.speakers.SimulatedSpeakers;

/**
 * What the speaker tests share: the controller started against the simulated speakers on
 * 127.0.0.1, waiting on the main looper, and a discovered speaker found by name. As a rule, it
 * starts the controller before each test and stops it after.
 */
public final class SpeakerTestSetup extends ExternalResource {

    private final boolean zone;
    private GarraBexController controller;

    public SpeakerTestSetup() {
        this(false);
    }

    /** With zone, the Living Room is also paired as the first zone of the player (see startZone). */
    public SpeakerTestSetup(boolean zone) {
        this.zone = zone;
    }

    @Override
    protected void before() throws Throwable {
        try {
            controller = zone ? startZone() : start();
        } catch (Throwable e) {
            // A start that fails is undone too, so the next test does not find this one's controller running.
            controller = GarraBexController.getInstance();
            after();
            throw e;
        }
    }

    @Override
    protected void after() {
        if (zone) {
            stopZone(controller);
        } else {
            stop(controller);
        }
    }

    public GarraBexController controller() {
        return controller;
    }

    /** The speaker of that name the rule's controller lists in the first zone now, or null. */
    public DeviceGroup discovered(String name) {
        return discovered(controller, name);
    }

    /** The speaker of that name once the rule's controller lists it (null after 20 seconds). */
    public DeviceGroup awaitDiscovered(String name) throws Exception {
        return awaitDiscovered(controller, name);
    }

    /** Resets the simulated speakers and starts the controller's discovery of them. */
    public static GarraBexController start() {
        reset();
        return connect();
    }

    /** Points discovery at this run's own loopback address and puts the simulated speakers back to their first state. */
    public static void reset() {
        System.setProperty("garrabex.broadcast.address", SimulatedSpeakers.discoveryAddress());
        System.setProperty("garrabex.local.address", "127.0.0.1");
        SimulatedSpeakers.reset();
    }

    /** Starts the speakers' discovery service and the controller. */
    public static GarraBexController connect() {
        return connect(null);
    }

    private static GarraBexController connect(PlayerController player) {
        noteAppThreads();
        SimulatedSpeakers.startDiscoveryService();
        GarraBexController controller = GarraBexController.getInstance();
        controller.refreshIpAddress();
        controller.initialize(RuntimeEnvironment.getApplication(), player, false, -1, -1, -1);
        return controller;
    }

    /** Stops the controller and the speakers' discovery service, and ends the app's threads started since the controller's start. */
    public static void stop(GarraBexController controller) {
        try {
            controller.shutdown();
        } finally {
            SimulatedSpeakers.stopDiscoveryService();
            endAppThreads();
        }
    }

    /** The threads running the app's code when the controller started, which endAppThreads leaves alone. */
    private static List<Thread> earlierThreads = new ArrayList<>();

    /** Notes the threads running the app's code now (the app's own timers of earlier tests), for endAppThreads to leave alone. */
    public static void noteAppThreads() {
        earlierThreads = new ArrayList<>();
        earlierThreads = appThreads();
    }

    /**
     * Waits up to 2 seconds for the other threads running the app's code (zone connections and their
     * keep-alives, discovery, pollers and timers) to end, cutting their sleeps short, so that none of
     * them acts on the next test's speakers and singletons. A timer the app keeps for the process
     * (Pandora's and Amazon's interaction timers) runs on.
     */
    private static void endAppThreads() {
        for (int i = 0; i < 100; i++) {
            List<Thread> running = appThreads();
            if (running.isEmpty()) {
                return;
            }
            running.forEach(Thread::interrupt);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** The threads, other than this one, whose stack runs a class of the app's own sources. */
    private static List<Thread> appThreads() {
        List<Thread> threads = new ArrayList<>();
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                if (thread.getKey() != Thread.currentThread() && !earlierThreads.contains(thread.getKey())
                        && new File("src/main/java", frame.getClassName().replaceAll("\\$.*", "").replace('.', '/') + ".java").exists()) {
                    threads.add(thread.getKey());
                    break;
                }
            }
        }
        return threads;
    }

    /** Resets the simulated speakers and starts the controller with the player's zone bridge. */
    public static GarraBexController startPlayer() {
        reset();
        PlayerFacade facade = PlayerFacade.getInstance();
        GarraBexController controller = connect(facade.getZoneBridge());
        facade.initialize(RuntimeEnvironment.getApplication(), new ArrayList());
        return controller;
    }

    /**
     * Starts the controller with the player's zone bridge and pairs the Living Room speaker as
     * the first zone, which the zone playback tests play on.
     */
    public static GarraBexController startZone() throws Exception {
        GarraBexController controller = startPlayer();
        try {
            assertTrue(waitFor(() -> discovered(controller, "Living Room") != null));
            controller.pairWithGarraBex(discovered(controller, "Living Room"), ZoneId.ZONE_0, true);
            if (!waitFor(() -> controller.isZonePaired(ZoneId.ZONE_0))) {
                // a pairing request that got no answer on a busy machine is sent once more
                controller.pairWithGarraBex(discovered(controller, "Living Room"), ZoneId.ZONE_0, true);
                assertTrue(waitFor(() -> controller.isZonePaired(ZoneId.ZONE_0)));
            }
        } catch (AssertionError failedStart) {
            // a start that failed stops what it started, so the next test starts clean
            stopZone(controller);
            throw failedStart;
        }
        return controller;
    }

    /** Releases the first zone from the player and stops the controller. */
    public static void stopZone(GarraBexController controller) {
        PlayerFacade.getInstance().releaseZone(ZoneId.ZONE_0);
        stop(controller);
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

    /** The speaker of that name the controller lists in the first zone now, or null. */
    public static DeviceGroup discovered(GarraBexController controller, String name) {
        for (Object o : controller.getDevicesForZone(ZoneId.ZONE_0)) {
            if (name.equals(((DeviceGroup) o).getName())) {
                return (DeviceGroup) o;
            }
        }
        return null;
    }

    /** The speaker of that name once the controller lists it (null after 20 seconds). */
    public static DeviceGroup awaitDiscovered(GarraBexController controller, String name) throws Exception {
        waitFor(() -> discovered(controller, name) != null);
        return discovered(controller, name);
    }
}
