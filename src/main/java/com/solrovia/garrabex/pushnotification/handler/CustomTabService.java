package com.solrovia.garrabex.pushnotification.handler;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * {@link Service} that opens a push notification's url through {@link CustomTabLauncher}, and that a custom tab binds to
 * (the keep-alive intent of {@link CustomTabLauncher#launchUrl}) so the app stays alive while the browser is in front.
 */
public class CustomTabService extends Service
{
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null && intent.hasExtra("com.solrovia.garrabex.pushnotification.messagehandler.Url"))
        {
            CustomTabLauncher.launch(this, intent.getStringExtra("com.solrovia.garrabex.pushnotification.messagehandler.Url"),
                    intent.getStringExtra("com.solrovia.garrabex.pushnotification.messagehandler.Desc"));
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new Binder();
    }
}
