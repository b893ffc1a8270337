/*
 * Fallback handler that shows any bundle with a "message" key as a launcher notification. A null
 * message value is skipped, even though matches accepted the key.
 */
package pushnotification;

import android.content.Context;
import android.os.Bundle;

import app.notification.NotificationHelper;

class PlainMessageHandler extends ChannelAwareHandler {

    @Override
    protected boolean matches(Bundle bundle) {
        return bundle.containsKey("message");
    }

    @Override
    protected void process(Context context, Bundle bundle) {

        final String message = bundle.getString("message", null);

        if (message != null) {
            NotificationHelper.showLauncherNotification(context, message);
        }
    }
}
