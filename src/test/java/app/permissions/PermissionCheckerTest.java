package app.permissions;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.os.PowerManager;

import com.solrovia.garrabex.ApplicationSingleton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Start: the startup permission steps show until each permission is granted or its request recorded. */
@RunWith(RobolectricTestRunner.class)
public class PermissionCheckerTest {

    private Application app;
    private final PermissionChecker checker = PermissionChecker.getInstance();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ApplicationSingleton.getInstance().init(app);
        ApplicationSingleton.getInstance().reset();
    }

    @Test
    public void stepsShowUntilEverythingIsGranted() {
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        assertTrue(checker.shouldShowStartupPermissions());
        assertTrue(checker.needsNotificationPermission());

        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(true);
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertTrue(checker.shouldShowStartupPermissions());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertFalse(checker.shouldShowStartupPermissions());
    }

    @Test
    public void aRecordedRequestIsNotAskedAgain() {
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        assertTrue(checker.needsBatteryOptimizationRequest());
        ApplicationSingleton.getInstance().putBooleanPref("com.solrovia.garrabex.speaker.source.request.key.request_notification_permission", true);
        ApplicationSingleton.getInstance().putBooleanPref("com.solrovia.garrabex.speaker.source.request.key.battery_optimization_permission", true);
        assertFalse(checker.needsNotificationPermission());
        assertFalse(checker.needsBatteryOptimizationRequest());
        // The phone-state permission has no recorded request: it is asked for while denied.
        assertTrue(checker.needsReadPhoneStatePermission());
    }
}
