package app.zone.control;

import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.ZoneId;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Pairs a speaker with a free zone before a service plays to it, waits for the pairing to
 * complete, and undoes it when the play fails.
 */
public final class ZonePairing {

    /** A task that may be cancelled while it waits for pairing. */
    public interface CancelSignal {
        boolean isCancelled();
    }

    /** A screen holding a remote session whose devices are paired together. */
    public interface DeviceListProvider {
        List getDevices();
    }

    private static final ZoneId[] USER_ZONES = {ZoneId.ZONE_0, ZoneId.ZONE_1, ZoneId.ZONE_2, ZoneId.ZONE_3};

    static long pairingTimeoutMs = 30000;
    static long pollIntervalMs = 200;

    private static WeakReference<DeviceListProvider> provider = new WeakReference<>(null);

    private ZonePairing() {
    }

    public static void register(DeviceListProvider deviceListProvider) {
        provider = new WeakReference<>(deviceListProvider);
    }

    /**
     * @return true when every zone the app may use already holds a speaker
     */
    public static boolean isLimitReached() {
        return freeZone() == null;
    }

    private static ZoneId freeZone() {
        GarraBexController controller = GarraBexController.getInstance();
        for (ZoneId zone : USER_ZONES) {
            if (!controller.isZonePaired(zone) && !controller.isAttemptingToPair(zone)) {
                return zone;
            }
        }
        return null;
    }

    private static boolean zoneHolds(ZoneId zone, DeviceGroup device) {
        List devices = GarraBexController.getInstance().getDevicesForZone(zone);
        return devices != null && devices.contains(device);
    }

    /**
     * Starts pairing the device with a free zone; the devices of a registered remote session that
     * holds it are linked to the same zone.
     *
     * @return the zone, or null when the device is null or no zone is free
     */
    public static ZoneId pairDevice(DeviceGroup device) {
        if (device == null) {
            return null;
        }
        ZoneId zone = freeZone();
        if (zone == null) {
            return null;
        }
        GarraBexController controller = GarraBexController.getInstance();
        controller.pairWithGarraBex(device, zone, true);
        DeviceListProvider listProvider = provider.get();
        List sessionDevices = listProvider != null ? listProvider.getDevices() : null;
        if (sessionDevices != null && sessionDevices.contains(device)) {
            for (Object other : sessionDevices) {
                if (other != device && other instanceof DeviceGroup) {
                    controller.linkDevice((DeviceGroup) other, zone);
                }
            }
        }
        return zone;
    }

    /**
     * @return the zone that already holds the device, or a zone it is now being paired with
     */
    public static ZoneId findZone(DeviceGroup device) {
        if (device == null) {
            return null;
        }
        for (ZoneId zone : USER_ZONES) {
            if (zoneHolds(zone, device)) {
                return zone;
            }
        }
        return pairDevice(device);
    }

    /**
     * Blocks until the zone is paired (with the device, when one is given), the pairing fails,
     * the task is cancelled or the time runs out. A null zone is read as the controller reads it.
     * Call it off the UI thread.
     */
    public static boolean waitForPairing(ZoneId zone, DeviceGroup device, CancelSignal cancelSignal) {
        GarraBexController controller = GarraBexController.getInstance();
        long deadline = System.currentTimeMillis() + pairingTimeoutMs;
        while (System.currentTimeMillis() < deadline) {
            if (cancelSignal != null && cancelSignal.isCancelled()) {
                return false;
            }
            if (controller.isZonePaired(zone) && (device == null || zoneHolds(zone, device))) {
                return true;
            }
            if (!controller.isAttemptingToPair(zone) && !controller.isZonePaired(zone)) {
                return false;
            }
            try {
                Thread.sleep(pollIntervalMs);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    public static void unpairZone(ZoneId zone) {
        if (zone != null) {
            GarraBexController.getInstance().unpairZone(zone);
        }
    }

    public static boolean isSameGroup(DeviceGroup group, DeviceGroup other) {
        if (group == null || other == null) {
            return false;
        }
        if (group.equals(other)) {
            return true;
        }
        String id = group.getPairedHostId();
        return id != null && id.equals(other.getPairedHostId());
    }
}
