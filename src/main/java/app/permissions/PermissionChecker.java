package app.permissions;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.content.ContextCompat;

import com.solrovia.garrabex.ApplicationSingleton;

/**
 * Checks for the permissions requested at startup.
 */
public class PermissionChecker {
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static PermissionChecker instance = null;
    /**
     * Captured once when the single instance is built. Every check reads its context from it.
     */
    private ApplicationSingleton controller = ApplicationSingleton.getInstance();

    private PermissionChecker() {

    }

    public static PermissionChecker getInstance() {
        if (instance == null) {
            instance = new PermissionChecker();
        }

        return instance;
    }

    /**
     * True while the system still applies battery optimizations to this package. This ignores
     * whether a request was already recorded.
     */
    public boolean needsBatteryOptimizationPermission() {
        boolean isPowerSaveModeIgnored = false;

        PowerManager powerManager = (PowerManager) controller.getContext().getSystemService(Context.POWER_SERVICE);

        isPowerSaveModeIgnored = powerManager.isIgnoringBatteryOptimizations(controller.getContext().getPackageName());

        return !isPowerSaveModeIgnored;
    }

    /**
     * True if any startup step is still pending. Only fine location is checked here, not coarse.
     * Evaluation stops at the first pending step.
     */
    public boolean shouldShowStartupPermissions() {
        return needsNotificationPermission()
                || needsBatteryOptimizationRequest()
                || needsReadPhoneStatePermission()
                || ContextCompat.checkSelfPermission(controller.getContext(),
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED;
    }

    /*
     * True when battery optimizations still apply to the app and the
     * request to ignore them has not been recorded yet.
     */
    public boolean needsBatteryOptimizationRequest() {
        return needsBatteryOptimizationPermission()
                && !controller.getBooleanPref(
                "com.solrovia.garrabex.speaker.source.request.key.battery_optimization_permission", false);
    }

    /**
     * Returns true when POST_NOTIFICATIONS needs to be requested.
     * This requires Android 13+, notifications not already enabled for this app
     * and no recorded earlier request.
     */
    public boolean needsNotificationPermission() {
        return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && !((NotificationManager) controller.getContext().getSystemService(Context.NOTIFICATION_SERVICE))
                .areNotificationsEnabled()
                && !controller.getBooleanPref(
                "com.solrovia.garrabex.speaker.source.request.key.request_notification_permission", false);
    }

    /**
     * Returns true when READ_PHONE_STATE needs to be requested.
     * Checks whether the permission has already been granted via Context.checkSelfPermission.
     */
    public boolean needsReadPhoneStatePermission() {
        // Unlike the battery and notification checks, no recorded-request pref is read here. This
        // stays true for as long as the permission is denied.
        return controller.getContext().checkSelfPermission(
                Manifest.permission.READ_PHONE_STATE
        ) != PackageManager.PERMISSION_GRANTED;
    }
}
