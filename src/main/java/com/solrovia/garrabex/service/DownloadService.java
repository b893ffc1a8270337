package com.solrovia.garrabex.service;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.solrovia.garrabex.PermissionManager;

import download.DownloadDrawables;
import download.DownloadStrings;

import java.lang.ref.WeakReference;
import java.util.UUID;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Call;
import okhttp3.Response;

public class DownloadService extends Service {
    private static final String TAG = "DownloadService";

    public static final String START_SERVICE = "START_SERVICE";
    public static final String STOP_SERVICE = "STOP_SERVICE";
    public static final String SERVICE_ACTION = "SERVICE_ACTION";
    public static final String SERVICE_KILLED = "SERVICE_KILLED";
    private static WeakReference<DownloadService> mService;

    private Binder mBinder;
    LocalBroadcastManager mLocalBroadcastManager;
    String mFilename;
    NotificationManager mNotificationManager;
    private PermissionManager mPermissionManager;
    private final int mNotificationId = 1314;
    private final String mChannelId = "DownloadService";
    boolean bDownloadInProgress = false;

    public static class Binder extends android.os.Binder {
        public DownloadService getService() {
            return mService.get();
        }
    }

    final long getFileLength (Response response) {
        long contentLength;
        try {
            contentLength = response.body().contentLength();
        } catch (Exception e) {
            contentLength = -1;
        }
        return contentLength;
    }

    @Override
    public int onStartCommand(Intent intent, int flag, int startId) {
        if (!mPermissionManager.storageReady) {
            mLocalBroadcastManager.sendBroadcast(new Intent("WRITE_PERM_DENIED"));
            stopSelf();
        } else if (intent != null) {
            String action = intent.getStringExtra(SERVICE_ACTION);

            if (action.equals(START_SERVICE)) {
                String downloadLink = intent.getStringExtra("extra_download_url");
                if (downloadLink != null) {
                    if (isNotificationEnabled()) {
                        Notification notification = createNotification(getString(DownloadStrings.download_progress),
                                getString(DownloadStrings.notification_text), DownloadDrawables.logo, 0);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            startForeground(mNotificationId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
                        } else {
                            startForeground(mNotificationId, notification);
                        }
                    }

                    startDownload(downloadLink);
                }
            } else if (action.equals(STOP_SERVICE)) {
                bDownloadInProgress = false;

                mNotificationManager.cancelAll();

                stopForegroundService();

                stopSelf();

                mLocalBroadcastManager.sendBroadcast(new Intent(SERVICE_KILLED));
            }
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mBinder = new Binder();

        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);

        if (com.solrovia.garrabex.PermissionManager.instance == null) {
            com.solrovia.garrabex.PermissionManager.instance = new PermissionManager(this);
        }
        mPermissionManager = com.solrovia.garrabex.PermissionManager.instance;

        mService = new WeakReference<>(this);

        createNotificationChannel();
    }

    @Override
    public void onDestroy() {
        mBinder = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private Notification createNotification(String title, String text, int logo, int progress) {
        NotificationCompat.Builder mBuilder =
            new NotificationCompat.Builder(this, mChannelId)
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(logo)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setProgress(100, progress, false)
                .setOngoing(true)
                .setOnlyAlertOnce(true);

        return mBuilder.build();
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isNotificationEnabled()) {
            NotificationChannel channel = new NotificationChannel(
                mChannelId, "Downloads",
                NotificationManager.IMPORTANCE_DEFAULT);

            mNotificationManager.createNotificationChannel(channel);
        }
    }

    private void startDownload(String downloadUrl) {
        bDownloadInProgress = true;

        Request request = new Request.Builder()
                .url(downloadUrl)
                .build();

        OkHttpClient client = new OkHttpClient();

        Call responseCall = client.newCall(request);

        responseCall.enqueue(new DownloadCallback(this));
    }

    final void updateFilename (String contentDisposition) {
        try {
            // take the value after '=' in the second ';'-separated part of the header
            mFilename = contentDisposition.split(";")[1].split("=")[1];
            mFilename = mFilename.replace("\"", "");
            // keep only the last path segment of the name
            mFilename = mFilename.substring(
                    Math.max(mFilename.lastIndexOf('/'), mFilename.lastIndexOf('\\')) + 1).trim();
            if (mFilename.isEmpty() || mFilename.equals(".") || mFilename.equals("..")) {
                mFilename = UUID.randomUUID() + "-download.apk";
            }
        } catch (Exception e) {
            mFilename = UUID.randomUUID() + "-download.apk";
        }
    }

    final void updateNotification (int iUpdateProgessPercentage) {
        Intent progressIntent = new Intent("notify_download_progress_action");
        progressIntent.putExtra("notify_download_progress", iUpdateProgessPercentage);

        mLocalBroadcastManager.sendBroadcast(progressIntent);

        if (isNotificationEnabled()) {
            Notification notification = createNotification(getString(DownloadStrings.download_progress) + " " +
                            mFilename, iUpdateProgessPercentage + "%", DownloadDrawables.logo,
                    iUpdateProgessPercentage);

            mNotificationManager.notify(mNotificationId, notification);
        }
    }

    final void stopForegroundService () {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            stopForeground(Service.STOP_FOREGROUND_REMOVE);
        } else {
            stopForeground(true);
        }
    }

    private boolean isNotificationEnabled() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return mNotificationManager.areNotificationsEnabled();
        } else {
            return true;
        }
    }

    final void showDownloadCompletedNotification(Uri fileUri) {
        if (!isNotificationEnabled()) {
            return;
        }

        try {
            Notification notification = null;
            stopForegroundService();

            Intent downloadCompletedIntent = new Intent(Intent.ACTION_VIEW);
            downloadCompletedIntent.setDataAndType(fileUri, "application/vnd.android" +
                    ".package-archive");
            downloadCompletedIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                    downloadCompletedIntent,
                    PendingIntent.FLAG_IMMUTABLE);

            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(this, mChannelId)
                    .setContentTitle(getString(DownloadStrings.processing_download))
                    .setContentText(getString(DownloadStrings.install_app))
                    .setProgress(0, 0, false)
                    .setSmallIcon(DownloadDrawables.notification_small)
                    .setContentIntent(pendingIntent)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setOnlyAlertOnce(true)
                    .setShowWhen(false)
                    .setAutoCancel(true);

            notification = builder.build();

            mNotificationManager.notify(mNotificationId, notification);

        } catch (Exception e) {
            e.printStackTrace();

            Intent intent = new Intent("notify_download_failed");
            intent.putExtra("EXTRA_ERROR", e);

            mLocalBroadcastManager.sendBroadcast(intent);
        }
    }

    public boolean getDownloadInProgress() {
        return bDownloadInProgress;
    }
}
