package app.devices;

import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.player.MediaSource;

import app.dlna.adapter.DlnaMediaSource;
import app.jalsalin.service.JalsaLinServiceHandler;
import app.veltabex.service.VeltabexSignInHandler;
import rhapsody.metadata.RhapsodyMetadataProvider;
import signin.SignInProvider;
import app.ixsavex.ui.IxsaVexAccountProvider;
import app.tidal.TidalServiceAdapter;
import app.tunein.TuneInSignInHandler;
import app.bralavio.ZoneThread;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import garrabex.pandora.PandoraMusicService;

/**
 * Static helpers for device checks and list copying.
 */
public abstract class DeviceUtils {

    // Always false, so the registered-model check is used.
    public static boolean isDisabled() {
        return false;
    }

    /**
     * @param ps source to get provider for.
     * @return SignInProvider instance, or null if the source has none.
     */
    public static SignInProvider createProvider(MediaSource ps) {
        // Several sources share one provider class. Any source not listed returns null.
        switch (ps) {
            case DLNA_MEDIA:
                return new DlnaMediaSource();
            case PANDORA_MEDIA:
                return new PandoraMusicService();
            case BRALAVIO_RADIO:
                return new ZoneThread();
            case DEEZER_ARTIST:
            case DEEZER_RADIO:
            case DEEZER_TRACK:
                return new music.deezer.DeezerAccountHandler();
            case TIDAL_MEDIA:
                return new TidalServiceAdapter();
            case JALSALIN_PLAYLIST:
            case JALSALIN_CUSTOM_RADIO:
            case JALSALIN_LIVE_RADIO:
            case JALSALIN_CUSTOM_TALK:
                return new JalsaLinServiceHandler();
            case RHAPSODY_RADIO:
            case RHAPSODY_TRACK:
                return new RhapsodyMetadataProvider();
            case VELTABEX_TRACK:
                return new VeltabexSignInHandler();
            case TUNEIN_PODCAST:
            case TUNEIN_STATION:
                return new TuneInSignInHandler();
            case IXSAVEX_MEDIA:
                return new IxsaVexAccountProvider();
            case EVBEDEX_PODCAST:
            case EVBEDEX_STATION:
                return new evbedex.NullPresetSource();
        }
        return null;
    }

    /**
     * Returns a new list and leaves the original unchanged. An index out of range copies
     * everything. Example: [a, b, c] with index 1 gives [a, c].
     */
    public static List<String> removeStringAt(List<String> original, int index) {
        List<String> newList = new ArrayList<>();
        for (int i = 0; i < original.size(); i++) {
            // add only those not at index
            if (i != index) {
                newList.add(original.get(i));
            }
        }
        return newList;
    }

    /**
     * Same copying rule as removeStringAt, for integers.
     */
    public static List<Integer> removeIntegerAt(List<Integer> original, int index) {
        List<Integer> newList = new ArrayList<>();
        for (int i = 0; i < original.size(); i++) {
            // add only those not at index
            if (i != index) {
                newList.add(original.get(i));
            }
        }
        return newList;
    }

    /**
     * Positive values become true; zero and negatives become false. Example: [2, 0, -1] with index
     * 0 gives [false, false].
     */
    public static List<Boolean> toBooleanListExcluding(List<Integer> original, int index) {
        List<Boolean> newList = new ArrayList<>();
        for (int i = 0; i < original.size(); i++) {
            // add only those not at index
            if (i != index) {
                if (original.get(i) > 0) {
                    newList.add(true);
                } else {
                    newList.add(false);
                }
            }
        }
        return newList;
    }

    /**
     * Checks whether a device reports version 3 or above. The index selects a member only for stereo
     * paired devices with two members.
     *
     * @param device {@link Device} object representing the associated device/zone
     * @param index  member index for stereo pairs, or -1 to use the device itself.
     * @return True if version is 3 or above, False otherwise
     */
    public static boolean isVersionThreeOrAbove(DeviceGroup device, int index) {
        // Stereo paired logic.
        if (device.getMode() == DeviceGroup.GroupMode.STEREO_PAIRED_DEVICES && device.getAllNames().size() == 2 && index != -1) {
            // The index must be 0 or 1 here. The version string must parse as a plain integer;
            // text like "3.1" throws NumberFormatException.
            return Integer.parseInt(device.getVersionByName(device.getAllNames().get(index))) >= 3;
        }
        // Unpaired devices, pairs without exactly two names, and index -1 all use the first
        // version.
        return (Integer.parseInt(device.getFirstVersion()) >= 3);
    }

    public static boolean hasSupportedDevice(List<DeviceGroup> devices) {
        boolean found = false;
        for (DeviceGroup device : devices) {
            // A stereo pair counts when any member passes. For pairs without exactly two names,
            // every iteration checks the first version.
            if (device.getMode() == DeviceGroup.GroupMode.STEREO_PAIRED_DEVICES) {
                boolean valid = false;
                for (int i = 0; i < device.getAllNames().size(); i++) {
                    // isDisabled is always false, so the registered-model check is what runs.
                    boolean check = isDisabled() ? isVersionThreeOrAbove(device, i) : isRegisteredVersionThree(device, i);
                    if (check) {
                        valid = true;
                        break;
                    }
                }
                if (valid) {
                    found = true;
                }
            } else if (isDisabled()) {
                if (isVersionThreeOrAbove(device, 0)) {
                    return true;
                }
            } else if (isRegisteredVersionThree(device, 0)) {
                found = true;
            }
        }
        return found;
    }

    /**
     * Checks whether a device reports version 3 or above and has a known model. The index selects a member
     * only for stereo paired devices with two members.
     *
     * @param device {@link Device} object representing the associated device/zone
     * @param index  member index for stereo pairs, or -1 to use the device itself.
     * @return True if version is 3 or above and registered, False otherwise
     */
    public static boolean isRegisteredVersionThree(DeviceGroup device, int index) {
        // Stereo paired logic.
        if (device.getMode() == DeviceGroup.GroupMode.STEREO_PAIRED_DEVICES && device.getAllNames().size() == 2 && index != -1) {
            // A member passes only with version 3 or above and its uppercased port listed in
            // DeviceRegistry.modelGroups.
            return Integer.parseInt(device.getVersionByName(device.getAllNames().get(index))) >= 3
                    && DeviceRegistry.modelGroups.containsKey(device.getPortByName(device.getAllNames().get(index)).toUpperCase(Locale.ROOT));
        }
        // Unpaired case: first version and first port, under the same two conditions.
        return (Integer.parseInt(device.getFirstVersion()) >= 3)
                && DeviceRegistry.modelGroups.containsKey(device.getFirstPort().toUpperCase(Locale.ROOT));
    }
}
