/*
 * Static helpers for device setup. They detect Google Cast devices by a "_GC" marker in port
 * names, compare a device's lowest-ranked name against a minimum version, and collect unconfigured
 * devices with a pairing flag for Alexa setup. startAlexaSetup takes the list from
 * getAlexaSetupDevices and sends it in a local broadcast. filterSupportedDevices can narrow such a
 * list with isVersionSupported. openChromecastApp launches the Google Cast app, or falls back to
 * its store page through openChromecastStore.
 */
package alexa2;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.SortOrder;
import com.solrovia.garrabex.sdk.controller.ZoneId;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;


@SuppressWarnings("WeakerAccess")
public abstract class AlexaSetupUtils {

    /**
     * Keeps only the digits of the string, in order, and parses them as one number, so
     * "508.67.030" gives 50867030. Null gives -1. A string with no digits also gives -1, because
     * parseLong of "" throws, and so does one with more digits than a long can hold.
     */
    private static long parseVersionNumber(String version) {
        long val;

        if (version == null)
            return -1;

        final StringBuilder sb = new StringBuilder();

        for (int i = 0; i < version.length(); i++) {
            final char c = version.charAt(i);
            if (Character.isDigit(c)) {
                sb.append(c);
            }
        }

        try {
            val = Long.parseLong(sb.toString());
        } catch (Exception e) {
            // If it fails, default to -1
            val = -1;
        }

        return val;
    }

    public static boolean hasCastDevices() {
        final List devices = GarraBexController.getInstance().getDevices(ZoneId.ZONE_0, SortOrder.ALPHABETICAL);

        return anyCastDevice(devices);
    }

    public static boolean hasCastDevices(List devices) {
        return anyCastDevice(devices);
    }

    /**
     * A null list gives false. Elements are cast to DeviceGroup, and the scan stops at the first
     * cast device.
     */
    private static boolean anyCastDevice(List devices) {

        if (devices != null) {
            for (DeviceGroup d : (List<DeviceGroup>) devices) {
                if (isCastDevice(d))
                    return true;
            }
        }

        return false;
    }

    public static boolean isCastDevice(DeviceGroup garraBexDevice) {
        boolean found = false;

        // Look for Google Cast ports.
        if (garraBexDevice.getMode() == DeviceGroup.GroupMode.STEREO_PAIRED_DEVICES) {
            // For a stereo-paired group, the port of every member name is checked and the results
            // are OR-ed, so one matching member is enough.
            List<String> names = garraBexDevice.getAllNames();
            for (String name : names) {
                String port = garraBexDevice.getPortByName(name);
                port = port.toUpperCase(Locale.getDefault());
                found |= port.contains("_GC");
            }
        } else {
            // Other modes look only at the first port. The match is a substring test for "_GC"
            // after upper-casing, so a port containing "_gc" also matches.
            String port = garraBexDevice.getFirstPort();
            port = port.toUpperCase(Locale.getDefault());
            found = port.contains("_GC");
        }

        return found;
    }

    public static boolean isVersionSupported(DeviceGroup device) {
        // All three conditions must hold. Because the digits are concatenated, "508.68.0" gives
        // 508680 and fails, while "508.67.030" gives 50867030 and passes.
        return device.isTypeSevenToTen()
                && !device.getLowestRankedName().startsWith("508.7.1")
                && parseVersionNumber(device.getLowestRankedName()) >= 50867030;
    }

    public static ArrayList getAlexaSetupDevices() {
        final List rawDevices = ApplicationSingleton.getInstance().getDeviceList();
        final ArrayList devices = new ArrayList<>();

        // Outside an unrestricted build the list stays empty, which makes startAlexaSetup send
        // nothing.
        if (ApplicationSingleton.isUnrestrictedBuild()) {
            for (DeviceGroup d : (List<DeviceGroup>) rawDevices) {
                if (d.hasAnyPairingFlag()) {
                    boolean configured = false;
                    try {
                        // A ControllerException leaves configured false, so a device whose state
                        // cannot be read is still offered for setup.
                        configured = GarraBexController.getInstance().isDeviceConfigured(d);
                    } catch (DeviceGroup.ControllerException e) {
                    }

                    if (!configured)
                        devices.add(d);
                }
            }
        }

        return devices;
    }

    public static ArrayList filterSupportedDevices(ArrayList list) {
        final ArrayList validDevices = new ArrayList<>();

        // Keeps the input order and drops any device that fails isVersionSupported. The input list
        // is left unchanged.
        for (DeviceGroup d : (ArrayList<DeviceGroup>) list) {
            if (isVersionSupported(d))
                validDevices.add(d);
        }

        return validDevices;
    }

    /**
     * Launches the Google Cast app, or its store listing when it is not installed.
     * @param activity Context we are started from
     */
    public static void openChromecastApp(Context activity) {
        final String googleCastPackage = "com.google.android.apps.chromecast.app"; //NON-NLS
        try {
            // getApplicationInfo throws NameNotFoundException when the package is not installed,
            // which routes to the store. Any other failure, such as startActivity rejecting the
            // launch intent, is only printed.
            activity.getPackageManager().getApplicationInfo(googleCastPackage, 0);
            activity.startActivity(activity.getPackageManager().getLaunchIntentForPackage(googleCastPackage));
        } catch (PackageManager.NameNotFoundException e) {
            openChromecastStore(activity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Allows the user to download Google Cast from the Appstore
     * @param activity Context we are started from
     */
    private static void openChromecastStore(Context activity) {
        final String googleCastPackage = "com.google.android.apps.chromecast.app"; //NON-NLS
        final String googleCastMarket = "market://details?id=";  //NON-NLS
        final String googleCastBrowser = "https://play.google.com/store/apps/details?id=";  //NON-NLS
        try {
            // The market: URI is tried first. If opening it throws ActivityNotFoundException, the
            // same listing is opened through the web URL.
            ApplicationSingleton.openUri(activity, Uri.parse(googleCastMarket + googleCastPackage));
        } catch (ActivityNotFoundException e) {
            ApplicationSingleton.openUri(activity, Uri.parse(googleCastBrowser + googleCastPackage));
        }
    }

    public static void startAlexaSetup(Context activity) {
        final ArrayList devices = getAlexaSetupDevices();

        // Nothing is sent when no device qualifies. The broadcast goes through
        // LocalBroadcastManager, so only receivers registered in this process get the device list.
        if (devices.size() > 0) {
            final Intent intent = new Intent();
            intent.setAction("com.solrovia.garrabex.settings.amazon_alexa");
            intent.putExtra("com.solrovia.garrabex.alexa.ui.entered_from_garrabex_setup", true);
            intent.putExtra("com.solrovia.garrabex.alexa.ui.garrabex_setup_device_list", devices);
            LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
        }
    }
}
