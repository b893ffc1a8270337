/*
 * Posts the app's single push notification in one of three forms: a tap that brings the launcher
 * activity forward, a tap that opens the web view activity with a URL, or a tap that sends a
 * broadcast to the action handler receiver for an app update prompt or an external browser link.
 * Each public entry point builds an Intent, and the private show methods wrap it in an activity or
 * broadcast PendingIntent. postNotification then attaches a dismiss broadcast that carries the
 * original action, and posts under one fixed id, so each call replaces the notification currently
 * shown.
 */
package app.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.solrovia.garrabex.MainActivity;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.pushnotification.handler.GarraBexNotificationActionHandlerReceiver;
import com.solrovia.garrabex.pushnotification.handler.PushNotificationWebViewActivity;

public abstract class NotificationHelper {


    /**
     * Uses request code 0 with FLAG_CANCEL_CURRENT. Any existing pending intent that matches by
     * Intent.filterEquals is cancelled and rebuilt, and extras are ignored in that match, so a tap
     * delivers the extras of the latest call.
     */
    private static void showActivityNotification(Context context, String message,Intent notifyIntent,String action){
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notifyIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        postNotification(context, message, pendingIntent, action);
    }

    /**
     * Works like showActivityNotification, except that the tap sends a broadcast instead of
     * starting an activity.
     */
    private static void showBroadcastNotification(Context context, String message,Intent notifyIntent,String action){

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, notifyIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        postNotification(context, message, pendingIntent, action);
    }

    public static void showLauncherNotification(Context context, String message) {
        Intent bringToFrontIntent = new Intent(context, MainActivity.class);
        bringToFrontIntent.setAction(Intent.ACTION_MAIN);
        bringToFrontIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // The empty action makes the original-action extra of the dismiss broadcast an empty
        // string.
        showActivityNotification(context, message, bringToFrontIntent,"");
    }


    private static void postNotification(Context context, String message, PendingIntent pendingIntent, String action) {

        // Dismissing the notification sends this broadcast with the fixed action
        // notification_dismissed plus the action of the content intent, so the receiver can tell
        // which kind of notification was dropped.
        Intent deleteIntent = new Intent(context, GarraBexNotificationActionHandlerReceiver.class);
        deleteIntent.putExtra("com.solrovia.garrabex.pushnotification.messagehandler.Action", "notification_dismissed");
        deleteIntent.putExtra("com.solrovia.garrabex.pushnotification.messagehandler.Original_Action", action);

        // Request code 1 matters here. The broadcast content intents target the same receiver with
        // no Intent action, so with code 0 they would compare equal, and FLAG_CANCEL_CURRENT here
        // would cancel the content intent just created.
        PendingIntent deletePendingIntent = PendingIntent.getBroadcast(context, 1, deleteIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // On Android 8 and later the notification appears only if a channel with this id exists.
        // Auto-cancel removes it on tap, and BigTextStyle lets a long message expand past one
        // line.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "push_notification_channel_id")
                .setSmallIcon(ResourceIds.pushNotificationIcon)
                .setContentTitle(context.getString(StringResourceIds.appName))
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setAutoCancel(true)
                .setLocalOnly(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(pendingIntent)
                .setShowWhen(false)
                .setDeleteIntent(deletePendingIntent);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The id is fixed, so a later call updates this same notification instead of adding
        // another. With setOnlyAlertOnce, that update does not alert again while the notification
        // is still shown.
        notificationManager.notify(208901, notificationBuilder.build());
    }

    /**
     * Any action other than the two cases posts nothing. A null action throws NullPointerException
     * at the switch. launch_external_browser reads params[0], so an empty params throws
     * ArrayIndexOutOfBoundsException.
     */
    public static void dispatchNotificationAction(String action, String message, Context context, String... params) {
        Intent notificationActionIntent;
        switch (action) {
            case "prompt_app_update":
                notificationActionIntent = new Intent(context, GarraBexNotificationActionHandlerReceiver.class);
                notificationActionIntent.putExtra("com.solrovia.garrabex.pushnotification.messagehandler.Action", action);
                showBroadcastNotification(context, message, notificationActionIntent,"prompt_app_update");
                break;

            case "launch_external_browser":
                String url = params[0];
                notificationActionIntent = new Intent(context, GarraBexNotificationActionHandlerReceiver.class);
                notificationActionIntent.putExtra("com.solrovia.garrabex.pushnotification.messagehandler.Url", url);
                notificationActionIntent.putExtra("com.solrovia.garrabex.pushnotification.messagehandler.Action", action);
                showBroadcastNotification(context, message, notificationActionIntent,"launch_external_browser");
                break;
        }
    }


    /**
     * The string argument is the notification text. SINGLE_TOP with CLEAR_TOP makes a tap reuse a
     * running instance of the web view activity, clearing activities above it, instead of stacking
     * another.
     */
    public static void showWebViewNotification(Context context, String url, String string) {

        Intent bringActivityToFrontIntent = new Intent(context, PushNotificationWebViewActivity.class);
        bringActivityToFrontIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        bringActivityToFrontIntent.putExtra("com.solrovia.garrabex.pushnotification.messagehandler.Action", "launch_internal_webview");
        bringActivityToFrontIntent.putExtra("com.solrovia.garrabex.pushnotification.messagehandler.Url", url);

        showActivityNotification(context,string,bringActivityToFrontIntent, "launch_internal_webview");
    }
}
