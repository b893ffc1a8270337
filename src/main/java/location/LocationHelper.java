package location;

import android.content.Context;
import android.location.LocationManager;

/**
 * Answers whether the phone's location service is switched on.
 */
public class LocationHelper {

    public static boolean isLocationServiceEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager != null && locationManager.isLocationEnabled();
    }
}
