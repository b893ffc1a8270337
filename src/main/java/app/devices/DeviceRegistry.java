/*
 * Holds two static lookup tables, filled once when the class loads: upper-case model names mapped
 * to a group number, and a set of legacy models. DeviceUtils.isRegisteredVersionThree upper-cases
 * a device port with Locale.ROOT and then checks it against the keys of modelGroups.
 */
package app.devices;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Static tables of known device models.
 */
public abstract class DeviceRegistry {

    /**
     * Model names mapped to their group number.
     */
    public static final Map<String, Integer> modelGroups = new HashMap<>();

    public static final Set<String> legacyModels = new HashSet<>();

    static {
        modelGroups.put("RS200", 4);
        modelGroups.put("HELO_OAWL_AVS", 4);
        modelGroups.put("HELO1_OAWL_AVS", 4);
        modelGroups.put("ONKYO1_AVS", 4);
        modelGroups.put("PIONEERELITE1_AVS", 4);
        modelGroups.put("ROTEL1_BR", 10);
        modelGroups.put("WSPKR", 6);
        modelGroups.put("WAMP", 6);
        modelGroups.put("IAGNPLAY", 6);
        modelGroups.put("PLAYSOLO", 4);
        modelGroups.put("CAP5XL_GC_AVS", 4);
        modelGroups.put("WSPKR_GC", 6);
        modelGroups.put("WAMP_GC", 6);
        modelGroups.put("MR1_GC", 5);
        modelGroups.put("MR3_GC", 5);
        modelGroups.put("MR5_GC", 5);
        modelGroups.put("CAP5XL_GC", 4);

        // ROTEL1_BR is in this set and also in modelGroups, under group 10.
        legacyModels.add("ROTEL1_BR");
    }
}
