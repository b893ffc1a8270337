package com.solrovia.garrabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;

import androidx.core.app.JobIntentService;

import com.solrovia.garrabex.pushnotification.gcm.GarraBexGcmListenerService;
import com.solrovia.garrabex.service.DownloadService;
import com.solrovia.garrabex.speaker.WifiActivity;
import com.solrovia.garrabex.sdk.update.UpdateServerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import philips.china.DownloadDialogFragment;
import stubs.philips.AppDownloadServer;
import stubs.philips.PhilipsApiServer;
import stubs.push.AwsPushServer;

/**
 * The program's start: MainActivity walks EULA, intro, the startup steps and the Wi-Fi check,
 * then finds the simulated speakers and lists them on its main screen. The start also registers the
 * phone for push, starts the update file server and checks the app version, downloading a
 * newer app for the installer.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

    /** A MainActivity a test opened itself; closed after it, its receivers outlive the test otherwise. */
    private ActivityController<MainActivity> opened;

    @Before
    public void setUp() throws Exception {
        StartScreens.prepareStart();
    }

    @After
    public void tearDown() {
        if (opened != null) {
            opened.pause().stop().destroy();
        }
        StartScreens.stop();
    }

    @Test
    public void startWalksFromTheEulaToTheSpeakerList() throws Exception {
        MainActivity activity = StartScreens.walkToMainScreen();

        // The speakers answer discovery and startup ends on the main screen; its speaker list
        // shows the simulated speakers.
        StartScreens.openSpeakerList(activity);
        assertTrue(StartScreens.waitFor(() -> StartScreens.visibleTexts(activity).contains("Living Room")));
        assertTrue(StartScreens.visibleTexts(activity).contains("Bedroom"));
    }

    /** The start with the phone off Wi-Fi: past the EULA and the intro, the start opens the Wi-Fi screen. */
    @Test
    public void startOffWifiOpensTheWifiScreen() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        opened = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = opened.get();
        assertTrue(StartScreens.waitFor(() -> StartScreens.topTag(activity).equals("startup.EULAFragment")));
        StartScreens.tap(activity, R.id.start_primary_button);
        activity.getSharedPreferences("com.solrovia.garrabex.applicationpreferences", Context.MODE_PRIVATE)
                .edit().putBoolean("userIntroFinished", true).apply();
        opened.pause().newIntent(new Intent(activity, MainActivity.class).putExtra("com.solrovia.garrabex.ActivityResultValue", 679)).resume();
        Intent[] wifi = new Intent[1];
        assertTrue(StartScreens.waitFor(() -> {
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && next.getComponent().getClassName().equals(WifiActivity.class.getName())) {
                wifi[0] = next;
            } else if (StartScreens.topTag(activity).equals("startup.WelcomeFragment")) {
                StartScreens.tap(activity, R.id.start_primary_button);
            }
            return wifi[0] != null;
        }));
        ActivityController<WifiActivity> screen = Robolectric.buildActivity(WifiActivity.class, wifi[0]).setup();
        assertTrue(StartScreens.waitFor(() -> screen.get().getSupportFragmentManager().findFragmentById(R.id.wifiFragmentContainer) != null));
        screen.pause().stop().destroy();
    }

    @Test
    public void startOffersANewerAppForDownload() throws Exception {
        PhilipsApiServer versions = new PhilipsApiServer();
        System.setProperty("garrabex.philips.api_url", versions.getBaseUrl());
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "phone-1");
        opened = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = opened.get();

        // The version service knows a newer app; the user agrees to get it.
        assertTrue(StartScreens.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("PhilipsChinaDialog") != null));
        DownloadDialogFragment dialog = (DownloadDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("PhilipsChinaDialog");
        ((android.app.AlertDialog) dialog.getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(StartScreens.waitFor(() -> StartScreens.topTag(activity).equals("DownloadPhilipsChinaAppFragment")));
        versions.stop();

        // Android binds the download service for the screen and runs the download it starts.
        AppDownloadServer downloads = new AppDownloadServer();
        System.setProperty("garrabex.philips.download_url", downloads.getUrl());
        ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class).create();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(activity, DownloadService.class), service.get().onBind(new Intent()));
        // The package goes to the shared downloads as the first file the app adds there, and the phone's
        // package installer opens such a file.
        Uri file = Uri.withAppendedPath(MediaStore.Files.getContentUri("external"), "1");
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        shadowOf(service.get().getContentResolver()).registerOutputStream(file, saved);
        ResolveInfo installer = new ResolveInfo();
        installer.activityInfo = new ActivityInfo();
        installer.activityInfo.packageName = "com.android.packageinstaller";
        installer.activityInfo.name = "InstallStart";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW).setDataAndType(file, "application/vnd.android.package-archive"), installer);
        try {
            // The download screen asks for the notification permission; the user allows it.
            assertTrue(StartScreens.waitFor(() -> shadowOf(activity).getLastRequestedPermission() != null));
            ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
            Intent[] started = new Intent[1];
            assertTrue(StartScreens.waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null
                    && DownloadService.class.getName().equals(started[0].getComponent().getClassName())
                    && started[0].hasExtra("extra_download_url")));
            service.withIntent(started[0]).startCommand(0, 1);

            // The whole package arrives and the screen hands it to the installer.
            Intent[] install = new Intent[1];
            assertTrue(StartScreens.waitFor(() -> (install[0] = shadowOf(activity).getNextStartedActivity()) != null
                    && Intent.ACTION_VIEW.equals(install[0].getAction())));
            assertEquals(file, install[0].getData());
            assertEquals("placeholder package of app version 8.7.2.1500", saved.toString("UTF-8"));
            assertEquals("philipssound-8.7.2.1500.apk", shadowOf(service.get().getContentResolver()).getInsertStatements().get(0)
                    .getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        } finally {
            System.clearProperty("garrabex.philips.download_url");
            downloads.stop();
            service.destroy();
        }
    }

    @Test
    public void startRegistersThePhoneForPush() throws Exception {
        AwsPushServer aws = new AwsPushServer();
        System.setProperty("aws.endpointUrl", aws.getBaseUrl());
        Application application = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), internet);
        // Play services are installed, so the phone registers through Firebase.
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        playServices.applicationInfo = new ApplicationInfo();
        playServices.applicationInfo.packageName = playServices.packageName;
        playServices.applicationInfo.enabled = true;
        shadowOf(application.getPackageManager()).installPackage(playServices);
        // Firebase has given this install its token.
        Robolectric.buildService(GarraBexGcmListenerService.class).create().get().onNewToken("fcm-token-1");

        opened = Robolectric.buildActivity(MainActivity.class).setup();
        // Android runs the registration job the start enqueued, then the Firebase one it enqueues.
        runJob(16);
        runJob(12);
        assertEquals(1, aws.getEndpoints().size());
        String endpoint = aws.getEndpoints().keySet().iterator().next();
        assertEquals("fcm-token-1", aws.getEndpoints().get(endpoint).get("Token"));
        assertTrue(aws.getTopicsOf(endpoint).contains("arn:aws:sns:us-west-2:AWS_ACCOUNT_ID:global"));
        System.clearProperty("aws.endpointUrl");
        aws.stop();
    }

    /** Runs the work the app enqueued under this job id, as Android's job scheduler would. */
    private static void runJob(int jobId) throws Exception {
        JobScheduler scheduler = RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class);
        assertTrue(StartScreens.waitFor(() -> scheduler.getPendingJob(jobId) != null));
        JobInfo job = scheduler.getPendingJob(jobId);
        Service service = Robolectric.buildService(Class.forName(job.getService().getClassName()).asSubclass(Service.class)).create().get();
        Method work = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        work.setAccessible(true);
        work.invoke(service, new Intent());
    }

    @Test
    public void startRunsTheUpdateFileServer() {
        opened = Robolectric.buildActivity(MainActivity.class).setup();
        boolean started = false;
        for (Intent service; (service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            started |= service.getComponent() != null && service.getComponent().getClassName().equals(UpdateServerService.class.getName());
        }
        assertTrue(started);
    }
}
