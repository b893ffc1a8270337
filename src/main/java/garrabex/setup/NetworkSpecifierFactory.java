/*
 * Returns a new WifiNetworkSpecifier.Builder on each call, for callers to configure.
 */
package garrabex.setup;

import android.net.wifi.WifiNetworkSpecifier;

public abstract class NetworkSpecifierFactory {

    public static WifiNetworkSpecifier.Builder createBuilder() {
        return new WifiNetworkSpecifier.Builder();
    }

}
