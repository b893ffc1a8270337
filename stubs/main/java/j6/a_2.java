package j6;

import com.amazon.identity.auth.device.api.authorization.Region;

/**
 * Stand-in for Login with Amazon's internal default-region holder, which the app calls under its
 * minified name j6.a_2 (a: the region AUTO resolves to, d: set it). No registry serves the SDK.
 */
public final class a_2 {

    private static Region defaultRegion = Region.AUTO;

    private a_2() {
    }

    public static synchronized Region a() {
        return defaultRegion;
    }

    public static synchronized void d(Region region) {
        defaultRegion = region;
    }
}
