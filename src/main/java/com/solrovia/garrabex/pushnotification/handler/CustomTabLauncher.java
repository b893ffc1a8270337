package com.solrovia.garrabex.pushnotification.handler;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.solrovia.garrabex.StringIds;
import com.solrovia.garrabex.StringResourceIds;

import java.util.List;

import app.notification.NotificationHelper;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;

/**
 * <p>Helper used for launching custom tabs.</p>
 */
abstract class CustomTabLauncher
{
    /**
     * One shared session at a time: it is replaced on each service connect and cleared only when
     * its own connection disconnects.
     */
    private static CustomTabsSessionHolder currentSession = null;

    static CustomTabsSessionHolder getSession()
    {
        return currentSession;
    }

    static void setSession(CustomTabsSessionHolder customTabsSessionHolder)
    {
        currentSession = customTabsSessionHolder;
    }

    /**
     * Binds to a custom tabs service for the given url. The web view notification is shown once the service is connected,
     * or right away if no service could be bound.
     *
     * @param context {@link Context} used to access intent objects.
     * @param url the url passed to the notification.
     * @param fallbackMessage the message passed to the notification.
     * @return A boolean indicating whether the custom tabs service could be bound.
     */
    static boolean launch(Context context, String url, String fallbackMessage)
    {
        boolean opened = false;
        // null when no browser that handles http also offers a custom tabs service.
        String packageName = findCustomTabsPackage(context);
        if (packageName != null)
        {
            TabServiceConnection connection = new TabServiceConnection(context, url, fallbackMessage);
            opened = CustomTabsClient.bindCustomTabsService(context, packageName, connection);
            if(!opened)
            {
                // The connection is released even though binding did not succeed.
                context.unbindService(connection);
            }
        }
        if(!opened)
        {
            // Without a bound service the notification is shown at once; otherwise
            // TabServiceConnection shows it after connecting.
            NotificationHelper.showWebViewNotification(context, url, fallbackMessage);
        }
        return opened;
    }

    /**
     * Stops the {@link CustomTabService}.
     *
     * @param context the {@link Context} used to access the service.
     */
    static void stopKeepAliveService(Context context)
    {
        // Does nothing when no session has been stored.
        if (currentSession != null)
        {
            CustomTabsSessionHolder.stopService(currentSession, context);
        }
    }

    private static String findCustomTabsPackage(Context context)
    {
        // Any http URL works here; it only serves to list packages that can view web pages.
        Intent activityIntent = new Intent("android.intent.action.VIEW", Uri.parse("http://www.vendor.example"));
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> resolvedActivityList = packageManager.queryIntentActivities(activityIntent, 0);
        // Returns the first package, in resolver order, that also resolves the custom tabs service
        // action.
        for (ResolveInfo info : resolvedActivityList)
        {
            Intent serviceIntent = new Intent();
            serviceIntent.setAction("android.support.customtabs.action.CustomTabsService");
            serviceIntent.setPackage(info.activityInfo.packageName);
            if (packageManager.resolveService(serviceIntent, 0) != null)
            {
                return info.activityInfo.packageName;
            }
        }
        return null;
    }

    private static CustomTabsSession newSession()
    {
        // Yields null when no session is stored, so the builder is created without a session.
        return currentSession != null ? CustomTabsSessionHolder.getSessionFrom(currentSession) : null;
    }

    /**
     * Launches a custom tab to show the given url. The custom tab is given an intent for the {@link CustomTabService} to keep the
     * app alive as it is swapped out for the browser.
     *
     * @param activity {@link Activity} that is launching the custom tab.
     * @param url the url to open a custom tab with.
     */
    static void launchUrl(Activity activity, String url)
    {
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder(newSession());
        builder.setToolbarColor(ContextCompat.getColor(activity, StringIds.stringIdLowerL)).setShowTitle(false);
        CustomTabsIntent customTabsIntent = builder.build();

        // Create an intent for KeepAliveService that will be run to keep the application's connection to the custom tabs service live if the application is backgrounded
        Intent intent = new Intent();
        intent.setClassName(activity.getPackageName(), CustomTabService.class.getCanonicalName());
        customTabsIntent.intent.putExtra("android.support.customtabs.extra.KEEP_ALIVE", intent);

        try
        {
            customTabsIntent.launchUrl(activity, Uri.parse(url));
        }
        catch (ActivityNotFoundException | SecurityException e)
        {
            //The url could not be opened; inform the user.
            Toast.makeText(activity, StringResourceIds.stringIdNoBrowser, Toast.LENGTH_LONG).show();
        }
        // Runs right after the launch call returns, whether the tab opened or the toast was shown.
        stopKeepAliveService(activity);
    }

    /**
     * Unbinds a custom tab service if a {@link TabServiceConnection} exists in {@link CustomTabLauncher#currentSession}.
     * @param context the {@link Context} used to access the service.
     */
    static void unbindCustomTabsService(Context context)
    {
        if (currentSession != null)
        {
            // currentSession is not cleared here, so it still returns the same holder after
            // unbinding.
            context.unbindService(CustomTabsSessionHolder.getConnectionFrom(currentSession));
        }
    }

    /**
     * Holds the bound custom tabs client and its service connection.
     */
    private static final class CustomTabsSessionHolder
    {
        private final TabServiceConnection connection;
        private final CustomTabsClient client;

        static void stopService(CustomTabsSessionHolder sessionHolder, Context context)
        {
            sessionHolder.stopKeepAliveService(context);
        }

        static TabServiceConnection getConnectionFrom(CustomTabsSessionHolder sessionHolder)
        {
            return sessionHolder.getConnection();
        }

        static CustomTabsSession getSessionFrom(CustomTabsSessionHolder sessionHolder)
        {
            return sessionHolder.getSession();
        }

        /**
         * Stops the {@link CustomTabService}.
         *
         * @param context the {@link Context} used to access the service.
         */
        private void stopKeepAliveService(Context context)
        {
            context.stopService(new Intent(context, CustomTabService.class));
        }

        private TabServiceConnection getConnection()
        {
            return this.connection;
        }

        private CustomTabsSession getSession()
        {
            return this.client.newSession(null);
        }

        private CustomTabsSessionHolder(CustomTabsClient client, TabServiceConnection connection)
        {
            this.connection = connection;
            this.client = client;
        }
    }

    private static final class TabServiceConnection extends CustomTabsServiceConnection
    {
        private final Context context;
        private final String url;
        private final String fallbackMessage;

        @Override
        public void onCustomTabsServiceConnected(ComponentName componentName, CustomTabsClient client)
        {
            client.warmup(0L);
            // Replaces any earlier session; the earlier connection is unbound here.
            CustomTabsSessionHolder previous = getSession();
            if (previous != null && CustomTabsSessionHolder.getConnectionFrom(previous) != this)
            {
                TabServiceConnection previousConnection = CustomTabsSessionHolder.getConnectionFrom(previous);
                try
                {
                    previousConnection.context.unbindService(previousConnection);
                }
                catch (IllegalArgumentException e)
                {
                    // Already unbound through unbindCustomTabsService.
                }
            }
            setSession(new CustomTabsSessionHolder(client, this));
            // The session is stored before the notification is shown.
            NotificationHelper.showWebViewNotification(context, url, fallbackMessage);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            // Only the connection that owns the current session clears it, so a stale connection's
            // disconnect leaves a newer session in place.
            if (getSession() != null && CustomTabsSessionHolder.getConnectionFrom(getSession()) == this)
            {
                //The disconnect is from the currently bound service. Reset the current session.
                setSession(null);
            }
        }

        private TabServiceConnection(Context context, String url, String fallbackMessage)
        {
            this.url = url;
            this.fallbackMessage = fallbackMessage;
            this.context = context;
        }
    }

}
