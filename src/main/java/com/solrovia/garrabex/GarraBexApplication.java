package com.solrovia.garrabex;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.MediaSource;

import java.lang.ref.WeakReference;

import garrabex.setup.WifiSetupController;

/**
 * The app's Application: binds ApplicationSingleton to the application context, keeps the
 * activity in the foreground and starts the service sign-in screens a speaker asks for.
 */
public class GarraBexApplication extends Application implements Application.ActivityLifecycleCallbacks {

    static final String EXTRA_ZONE = "com.solrovia.garrabex.sdk.player.caprica_service_login_request.zone_extra";
    static final String EXTRA_USER_NAME = "com.solrovia.garrabex.sdk.player.caprica_service_login_request.username_extra";
    static final String EXTRA_SOURCE = "com.solrovia.garrabex.sdk.player.caprica_service_login_request.source_extra";
    static final String EXTRA_COMBO_DEVICE_ID = "com.solrovia.garrabex.sdk.player.caprica_service_login_request.combo_device_id_extra";

    private WeakReference<Activity> foregroundActivity = new WeakReference<>(null);

    @Override
    public void onCreate() {
        super.onCreate();
        ApplicationSingleton.getInstance().init(this);
        WifiSetupController.getInstance().initialize(this);
        registerActivityLifecycleCallbacks(this);
    }

    /** Creates the channels the app's notifications post to (Android 8 and later). */
    public static void createNotificationChannels(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        manager.createNotificationChannel(new NotificationChannel("push_notification_channel_id", "Notifications",
                NotificationManager.IMPORTANCE_DEFAULT));
        manager.createNotificationChannel(new NotificationChannel("playback", "Playback", NotificationManager.IMPORTANCE_LOW));
        manager.createNotificationChannel(new NotificationChannel("update", "Updates", NotificationManager.IMPORTANCE_LOW));
    }

    /** The activity the user sees, or null when the app is in the background. */
    public Activity getForegroundActivity() {
        return foregroundActivity.get();
    }

    public void launchAmazonLogin(String sessionKey, ZoneId zone, MediaSource source, String contentUrl) {
        launchLogin("com.solrovia.garrabex.amazon.ui.login.AmazonCapricaLoginActivity", "amazonCapricaServiceLoginRequest", sessionKey, zone, source, contentUrl);
    }

    public void launchPandoraLogin(String sessionKey, ZoneId zone, MediaSource source, String contentUrl) {
        launchLogin("com.solrovia.garrabex.pandora.ui.login.PandoraCapricaLoginActivity", sessionKey, zone, source, contentUrl);
    }

    public void launchTidalLogin(String sessionKey, ZoneId zone, MediaSource source, String contentUrl) {
        launchLogin("com.solrovia.garrabex.tidal.ui.login.TidalCapricaLoginActivity", "tidalCapricaServiceLoginRequest", sessionKey, zone, source, contentUrl);
    }

    public void launchCapricaLoginUri(String sessionKey, ZoneId zone, MediaSource source, String contentUrl) {
        launchLogin("com.solrovia.garrabex.jalsalin.ui.login.JalsaLinCapricaLoginActivity", sessionKey, zone, source, contentUrl);
    }

    public void launchTuneInLogin(String sessionKey, ZoneId zone, MediaSource source, String contentUrl) {
        launchLogin("com.solrovia.garrabex.tunein.ui.TuneInCapricaLoginActivity", sessionKey, zone, source, contentUrl);
    }

    /** Starts the sign-in screen a speaker's session asks for, with the session's zone and source. */
    void launchLogin(String activityClassName, String sessionKey, ZoneId zone, MediaSource source, String contentUrl) {
        launchLogin(activityClassName, null, sessionKey, zone, source, contentUrl);
    }

    /** As above, with the flag the sign-in screen checks before it acts on the request. */
    void launchLogin(String activityClassName, String requestFlag, String sessionKey, ZoneId zone, MediaSource source, String contentUrl) {
        Intent intent = new Intent();
        if (requestFlag != null) {
            intent.putExtra(requestFlag, true);
        }
        intent.setClassName(this, activityClassName);
        intent.putExtra(EXTRA_USER_NAME, sessionKey);
        intent.putExtra(EXTRA_ZONE, zone);
        intent.putExtra(EXTRA_SOURCE, source);
        intent.putExtra(EXTRA_COMBO_DEVICE_ID, contentUrl);
        Activity activity = getForegroundActivity();
        if (activity != null) {
            activity.startActivity(intent);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        foregroundActivity = new WeakReference<>(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (foregroundActivity.get() == activity) {
            foregroundActivity = new WeakReference<>(null);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
