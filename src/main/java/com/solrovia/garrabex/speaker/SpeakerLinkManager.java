package com.solrovia.garrabex.speaker;

import android.os.Handler;

import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.ZoneId;

import java.util.HashMap;

/**
 * The Link manager class
 * Handles linking and unlinking speakers. This class makes link/unlink
 * requests and it takes care of blocking re-attempts for the same device.
 */
public class SpeakerLinkManager {

    // Devices that are in the middle of a link/unlink command
    private final HashMap linkBlocks = new HashMap<String, Long>();
    /**
     * Both block maps are keyed by getPairedHostId() and hold the time the block was set. Each one
     * is guarded by synchronizing on the map itself.
     */
    private final HashMap unlinkBlocks = new HashMap<String, Long>();

    // Time we last attempted to link or unlink a device
    private final HashMap linkAttempts = new HashMap<String, Long>();
    /**
     * The attempt maps hold the time of the last attempt for each paired host id. isLinkAllowed
     * and isUnlinkAllowed compare that time against a 25 second window.
     */
    private final HashMap unlinkAttempts = new HashMap<String, Long>();

    private final GarraBexController controller;

    private final Handler mainHandler;

    /**
     * Callback for the start and the end of a link, unlink or connect operation. A caller
     * implements the ones it answers.
     */
    public interface LinkListener {
        default void onStarted(DeviceGroup device) { }
        default void onFinished(DeviceGroup device) { }
    }

    /**
     * Creates a new instance of the SpeakerLinkManager.
     */
    public SpeakerLinkManager() {
        controller = GarraBexController.getInstance();
        // new Handler() binds to the looper of the thread that builds this object, so every
        // listener callback runs on that thread. Building it on a thread without a looper throws.
        mainHandler = new Handler();
    }

    /**
     * Checks whether the client is in the middle of a link or unlink operation.
     *
     * @param deviceName  The device name to check.
     * @return {@code true} if operation is in progress; else {@code false}.
     */
    public boolean hasPendingRequest(final String deviceName) {
        // An entry in either block map counts as pending, and so does an attempt time that is
        // still within the 25 second window. Each map is read under its own lock.
        synchronized (linkBlocks) {
            if (linkBlocks.containsKey(deviceName)) {
                return true;
            }
        }
        synchronized (unlinkBlocks) {
            if (unlinkBlocks.containsKey(deviceName)) {
                return true;
            }
        }
        synchronized (linkAttempts) {
            if (isRecentAttempt((Long) linkAttempts.get(deviceName))) {
                return true;
            }
        }
        synchronized (unlinkAttempts) {
            return isRecentAttempt((Long) unlinkAttempts.get(deviceName));
        }
    }

    private static boolean isRecentAttempt(final Long lastAttempt) {
        return lastAttempt != null && (System.currentTimeMillis() - lastAttempt) < 25000L;
    }


    /**
     * Lets the caller know if we are allowed to add this speaker yet or are we blocking the add
     *
     * @param deviceGroup The device we are thinking about linking
     * @return {@code true} if the link request may be executed; else {@code false}.
     */
    public boolean isLinkAllowed(final DeviceGroup deviceGroup) {
        // Locking the map keeps this check consistent with markLinkAttempt and clearLinkAttempt,
        // which lock the same map.
        synchronized (linkAttempts) {
            if (

                // Wait for 25 seconds before allowing users to try linking same id again.
                linkAttempts.containsKey(deviceGroup.getPairedHostId())) {
                final Long lastAttempt = (Long)linkAttempts.get(deviceGroup.getPairedHostId());

                // For example, an attempt at 10,000 ms blocks linking until 35,000 ms. At 35,000
                // the difference equals 25000, so the link is allowed again.
                if (lastAttempt != null && (System.currentTimeMillis() - lastAttempt) <
                        25000L) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Lets the caller know if we are allowed to remove this speaker yet or are we
     * blocking the remove
     *
     * @param deviceGroup The device we are thinking about unlinking
     * @return {@code true} if the unlink request may be executed; else {@code false}.
     */
    public boolean isUnlinkAllowed(final DeviceGroup deviceGroup) {
        // This uses the same 25 second rule as isLinkAllowed, but on the unlink attempt map and
        // its own lock.
        synchronized (unlinkAttempts) {
            if (
                // Wait for 25 seconds before allowing users to try unlinking same id again.
                unlinkAttempts.containsKey(deviceGroup.getPairedHostId())) {
                final Long lastAttempt = (Long)unlinkAttempts.get(deviceGroup.getPairedHostId());
                if (lastAttempt != null && (System.currentTimeMillis() - lastAttempt) <
                        25000L) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Connect the device to another zone on a background thread.
     *
     * @param deviceGroup The device to connect
     * @param newDeviceZone The zone to connect to
     * @param listener The Callback
     */
    public void connectDevice(DeviceGroup deviceGroup, ZoneId newDeviceZone, LinkListener listener) {
        // This returns at once. The listener gets onStarted and onFinished through the handler
        // made in the constructor, not on the calling thread.
        new Thread(() -> doConnectToSpeaker(listener, deviceGroup, newDeviceZone)).start();
    }

    /**
     * Unlink Zones from Source
     *
     * @param deviceGroup Source device
     * @param device Zone to be Unlinked
     * @param listener Callbacks
     */
    public void remoteUnlinkDevice3(final DeviceGroup deviceGroup, final DeviceGroup device, LinkListener listener) {
        new StringBuilder().append("remoteUnlinkDevice() called with: ").append("device = [")
            .append(device.getSelectedName()).append("]");
        // Remote unlinks post only onFinished, never onStarted.
        new Thread(() -> doRemoteUnlinkDevice(deviceGroup, device, listener)).start();
    }

    /**
     * Link Zone to Source
     *
     * @param deviceGroup Device to link
     * @param device Source to link with
     * @param listener Callbacks
     */
    public void remoteLinkDevice3(final DeviceGroup deviceGroup, final DeviceGroup device, LinkListener listener) {
        new StringBuilder().append("remoteLinkDevice() called with: ").append("device = [")
        .append(device.getSelectedName()).append("]");
        // Remote links post only onFinished, never onStarted.
        new Thread(() -> doRemoteLinkDevice(deviceGroup, device, listener)).start();
    }


    /**
     * Link the device to the host on a background thread. Nothing is done if the
     * device already is the host's device or is already linked to it.
     *
     * @param device      the device to link
     * @param host        the host zone that we are linking through.
     * @param listener Listener for the start and the end of the link.
     */
    public void linkDevice(final DeviceGroup device, final ZoneId host, final LinkListener listener) {
        new Thread(() -> doLinkToSpeaker(device, host, listener)).start();
    }

    /**
     * Allow linking with device.
     * @param deviceGroup physical device to allow linking for
     */
    public void clearLinkBlock(final DeviceGroup deviceGroup) {
        synchronized (linkBlocks) {
            linkBlocks.remove(deviceGroup.getPairedHostId());
        }
    }

    /**
     * Allow un-linking with this device
     * @param deviceGroup physical device to allow unlinking for
     */
    public void clearUnlinkBlock(final DeviceGroup deviceGroup) {
        synchronized (unlinkBlocks) {
            unlinkBlocks.remove(deviceGroup.getPairedHostId());
        }
    }

    /**
     * Forget the last link attempt for this device.
     * @param deviceGroup device to allow
     */
    public void clearLinkAttempt(final DeviceGroup deviceGroup) {
        synchronized (linkAttempts) {
            linkAttempts.remove(deviceGroup.getPairedHostId());
        }
    }

    /**
     * Forget the last unlink attempt for this device.
     * @param deviceGroup device to allow
     */
    public void clearUnlinkAttempt(final DeviceGroup deviceGroup) {
        synchronized (unlinkAttempts) {
            unlinkAttempts.remove(deviceGroup.getPairedHostId());
        }
    }

    /**
     * Block linking of this device
     * @param deviceGroup device to block linking for
     */
    public void markLinkBlock(final DeviceGroup deviceGroup) {
        synchronized (linkBlocks) {
            linkBlocks.put(deviceGroup.getPairedHostId(), System.currentTimeMillis());
        }
    }

    /**
     * Block un-linking of this device
     * @param deviceGroup device to block unlinking for
     */
    public void markUnlinkBlock(final DeviceGroup deviceGroup) {
        synchronized (unlinkBlocks) {
            unlinkBlocks.put(deviceGroup.getPairedHostId(), System.currentTimeMillis());
        }
    }

    /**
     * Records a link attempt for this device so that it can't be done again too soon.
     * @param deviceGroup device to block linking for
     */
    public void markLinkAttempt(final DeviceGroup deviceGroup) {
        synchronized (linkAttempts) {
            linkAttempts.put(deviceGroup.getPairedHostId(), System.currentTimeMillis());
        }
    }

    /**
     * Records an unlink attempt for this device so that it can't be done again too soon.
     * @param deviceGroup device to block unlinking for
     */
    public void markUnlinkAttempt(final DeviceGroup deviceGroup) {
        synchronized (unlinkAttempts) {
            unlinkAttempts.put(deviceGroup.getPairedHostId(), System.currentTimeMillis());
        }
    }

    /**
     * Runs on a background thread.
     */
    private void doLinkToSpeaker(final DeviceGroup device, final ZoneId host, final LinkListener listener) {
        // If the device already belongs to the zone or is already linked, the worker returns
        // before posting anything, so the listener gets neither callback.
        if (device.equals(controller.getDeviceForZone(host)) || controller.isDeviceLinked(device, host)) {
            return;
        }
        try {

            // Both posts go to the same handler, so onStarted always runs before onFinished.
            mainHandler.post(() -> {
                notifyLinkStarted(listener, device);
            });

            // The link block lasts only as long as controller.linkDevice runs. The finally block
            // clears it whether the call succeeds or throws.
            markLinkBlock(device);
            controller.linkDevice(device, host);
        } catch (DeviceGroup.ControllerException e) {
            // The listener is still notified below
        } finally {
            // The block is cleared before onFinished is posted, so it is already gone when the
            // listener runs.
            clearLinkBlock(device);

            mainHandler.post(() -> {
                notifyLinkFinished(listener, device);
            });
        }
    }

    private void notifyLinkStarted(final LinkListener listener, final DeviceGroup device) {
        listener.onStarted(device);
    }

    private void notifyLinkFinished(final LinkListener listener, final DeviceGroup device) {
        listener.onFinished(device);
    }

    private void doRemoteLinkDevice(final DeviceGroup deviceGroup, final DeviceGroup device, LinkListener listener) {
        try {
            // The attempt time is cleared only on success. On false or ControllerException it
            // stays, and isLinkAllowed keeps refusing for the rest of the 25 seconds.
            final boolean success = controller.remoteLinkDevice(deviceGroup, device);
            new StringBuilder().append(" - remoteLinkDevice success: ").append(success);
            if (success) {
                // Allow the next link attempt for this device right away
                clearLinkAttempt(device);
            }
        } catch (DeviceGroup.ControllerException e) {
            // The listener is still notified below
        } finally {
            mainHandler.post(() -> {
                notifyRemoteLinkFinished(listener, device);
            });
        }
    }

    private void notifyRemoteLinkFinished(final LinkListener listener, final DeviceGroup deviceGroup) {
        listener.onFinished(deviceGroup);
    }

    private void doRemoteUnlinkDevice(final DeviceGroup deviceGroup, final DeviceGroup device, LinkListener listener) {
        try {
            // The attempt time is cleared only on success. On false or ControllerException it
            // stays, and isUnlinkAllowed keeps refusing for the rest of the 25 seconds.
            final boolean success = controller.remoteUnlinkDevice(deviceGroup, device);
            new StringBuilder().append(" - remoteLinkDevice success: ").append(success);
            if (success) {
                // Allow the next unlink attempt for this device right away
                clearUnlinkAttempt(device);
            }
        } catch (DeviceGroup.ControllerException e) {
            // The listener is still notified below
        } finally {
            mainHandler.post(() -> {
                notifyRemoteUnlinkFinished(listener, device);
            });
        }
    }

    private void notifyRemoteUnlinkFinished(final LinkListener listener, final DeviceGroup deviceGroup) {
        listener.onFinished(deviceGroup);
    }

    /**
     * Connecting uses the unlink block and the unlink notifications.
     */
    private void doConnectToSpeaker(LinkListener listener, final DeviceGroup deviceGroup, final ZoneId newDevice) {
        try {
            mainHandler.post(() -> {
                notifyUnlinkStarted(listener, deviceGroup);
            });
            markUnlinkBlock(deviceGroup);
            controller.connectDevice(deviceGroup, newDevice);
        } catch (DeviceGroup.ControllerException e) {
            // The listener is still notified below
        } finally {
            // Here onFinished is posted before the unlink block is cleared, so the listener may
            // run while the block is still present.
            mainHandler.post(() -> {
                notifyUnlinkFinished(listener, deviceGroup);
            });
            clearUnlinkBlock(deviceGroup);
        }
    }

    private void notifyUnlinkStarted(final LinkListener listener, final DeviceGroup deviceGroup) {
        listener.onStarted(deviceGroup);
    }

    private void notifyUnlinkFinished(final LinkListener listener, final DeviceGroup deviceGroup) {
        listener.onFinished(deviceGroup);
    }
}
