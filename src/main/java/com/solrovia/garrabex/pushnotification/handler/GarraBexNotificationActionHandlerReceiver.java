package com.solrovia.garrabex.pushnotification.handler;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.legacy.content.WakefulBroadcastReceiver;

import com.solrovia.garrabex.ApplicationSingleton;

/**
 * A {@link WakefulBroadcastReceiver} used to handle notification actions from {@link android.app.Notification}s.
 */
public class GarraBexNotificationActionHandlerReceiver extends WakefulBroadcastReceiver
{
    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        String action = intent.getStringExtra("com.solrovia.garrabex.pushnotification.messagehandler.Action");
        // A switch on a null String throws NullPointerException, so the action extra must be
        // present; unknown actions do nothing.
        switch (action)
        {
            case "launch_external_browser":
                //Open an external url in a browser.
                Uri uri = Uri.parse(intent.getStringExtra("com.solrovia.garrabex.pushnotification.messagehandler.Url"));
                // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a
                // receiver context rather than an activity.
                ApplicationSingleton.startViewIntent(context, uri, Intent.FLAG_ACTIVITY_NEW_TASK);
                break;
            case "prompt_app_update":
                //Open the app store page for this app.
                ApplicationSingleton.openAppStore(context, context.getPackageName(), Intent.FLAG_ACTIVITY_NEW_TASK, true);
                break;
        }
    }

}
