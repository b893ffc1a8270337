/*
 * Handles "launch_internal_webview" messages that carry both a url and a description. On API 26
 * and above it shows them as a web view notification; on older versions it hands them to
 * CustomTabService.
 */
package pushnotification;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import app.notification.NotificationHelper;

import com.solrovia.garrabex.pushnotification.handler.CustomTabService;

class InternalWebviewHandler extends ChannelAwareHandler {
    @Override
    protected boolean matches(Bundle bundle) {
        String action = bundle.getString("action");

        // containsKey is also true for a key mapped to null, so url or description can still be
        // null in process.
        return action != null
                && action.equals("launch_internal_webview")
                && bundle.containsKey("url")
                && bundle.containsKey("description");
    }

    @Override
    protected void process(Context context, Bundle bundle) {
        String action = bundle.getString("action");

        // handle calls process only after matches passes, so this re-check matters only when
        // process is called directly.
        if (action != null && action.equals("launch_internal_webview")) {
            String url = bundle.getString("url");
            String desc = bundle.getString("description");
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // show a web view notification on API 26 and above
                NotificationHelper.showWebViewNotification(context, url, desc);
            } else {
                // use a Chrome Custom tab for API 25 and below
                Intent intent = new Intent(context, CustomTabService.class);
                // CustomTabService receives the values under these two extra keys.
                intent.putExtra("com.solrovia.garrabex.pushnotification.messagehandler.Url", url);
                intent.putExtra("com.solrovia.garrabex.pushnotification.messagehandler.Desc", desc);
                context.startService(intent);
            }
        }
    }
}
