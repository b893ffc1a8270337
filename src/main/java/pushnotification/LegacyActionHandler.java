/*
 * Handles the two protocol 1.1 actions and forwards each to
 * NotificationHelper.dispatchNotificationAction. "prompt_app_update" requires description and
 * app_version. "launch_external_browser" requires url and description. Any other action is
 * rejected by matches.
 */
package pushnotification;

import android.content.Context;
import android.os.Bundle;

import app.notification.NotificationHelper;

class LegacyActionHandler extends ChannelAwareHandler {

    @Override
    protected boolean matches(Bundle bundle) {
        String action;

        action = bundle.getString("action");

        if (action != null) {
            switch (action) {
                case "prompt_app_update":
                    return bundle.containsKey("description") && bundle.containsKey("app_version");

                case "launch_external_browser":
                    return bundle.containsKey("url") && bundle.containsKey("description");

                default:
                    break;
            }
        }

        return false;
    }

    @Override
    protected void process(Context context, Bundle bundle) {

        final String action;

        action = bundle.getString("action");

        if (action != null) {
            switch (action) {
                case "prompt_app_update":
                    final String description;
                    final String upgradeVersion;

                    description = bundle.getString("description");
                    upgradeVersion = bundle.getString("app_version");
                    bundle.getString("app_feature");

                    // Dispatches only when app_version parses to more than 8711491, so "8711492"
                    // dispatches and "8711491" does not. A non-numeric or null value throws
                    // NumberFormatException, which PushMessageRouter logs.
                    if (8711491 < Integer.parseInt(upgradeVersion)) {
                        NotificationHelper.dispatchNotificationAction(action, description, context);
                    }

                    break;
                case "launch_external_browser":
                    final String url;

                    url = bundle.getString("url");

                    NotificationHelper.dispatchNotificationAction(action, bundle.getString("description"), context, url);
                    break;
                default:

            }
        }
    }
}
