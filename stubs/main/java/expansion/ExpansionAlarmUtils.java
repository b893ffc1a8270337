package expansion;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * Stand-in for the Google Play APK expansion downloader library's start helpers (no registry serves the library):
 * starts the download service when the app's expansion files are missing.
 */
public class ExpansionAlarmUtils {
    public static final int NO_DOWNLOAD_REQUIRED = 0;
    public static final int DOWNLOAD_REQUIRED = 2;

    /**
     * Starts the download service unless the app's main expansion file of its version is already there.
     */
    public static int startDownloadIfRequired(Context context, PendingIntent notificationClient, Class<?> serviceClass)
            throws PackageManager.NameNotFoundException {
        int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        String mainFile = ExpansionFiles.getFileName(context, true, versionCode);
        if (new java.io.File(ExpansionFiles.getSaveFilePath(context), mainFile).exists()) {
            return NO_DOWNLOAD_REQUIRED;
        }
        Intent intent = new Intent(context, serviceClass);
        intent.putExtra("EPI", notificationClient);
        context.startService(intent);
        return DOWNLOAD_REQUIRED;
    }

    /** The alarm that resumes an interrupted download starts the service again. */
    public static void startDownloadFromAlarm(Context context, Intent alarmIntent, Class<?> serviceClass)
            throws PackageManager.NameNotFoundException {
        context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        Intent intent = new Intent(context, serviceClass);
        intent.putExtras(alarmIntent);
        context.startService(intent);
    }

    public static ExpansionClientStub createClientStub(DownloaderClientCallback client, Class<?> serviceClass) {
        return new ExpansionClientStub(client, serviceClass);
    }
}
