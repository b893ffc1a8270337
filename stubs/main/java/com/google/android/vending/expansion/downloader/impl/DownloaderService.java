package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import expansion.ExpansionDownloader;

/**
 * Stand-in for the Google Play APK expansion downloader library's download service (no registry serves the library).
 * The real service asks the Play licensing server for the expansion file URLs, signed with the app's public key; the
 * licensing server has no stand-in that grants a licence, so this service refuses: every client it is given hears
 * {@link #STATE_FAILED_UNLICENSED}. Pause, resume and flag requests are taken and change nothing.
 */
public abstract class DownloaderService extends Service {
    public static final int STATE_FAILED_UNLICENSED = 15;
    static final int MSG_STATE_CHANGED = 10;

    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == ExpansionDownloader.MSG_REGISTER_CLIENT && msg.replyTo != null) {
                Message state = Message.obtain(null, MSG_STATE_CHANGED, STATE_FAILED_UNLICENSED, 0);
                try {
                    msg.replyTo.send(state);
                } catch (RemoteException e) {
                    // the client is gone
                }
            }
        }
    });

    public abstract String getPublicKey();

    public abstract byte[] getSALT();

    public abstract String getAlarmReceiverClassName();

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }
}
