/*
 * Ties the channel check to whether notifications are enabled for "push_notification_channel_id".
 * When they are off, handle skips process.
 */
package pushnotification;

import android.content.Context;
import android.os.Bundle;

import com.solrovia.garrabex.ApplicationSingleton;

abstract class ChannelAwareHandler extends BaseNotificationHandler {

    @Override
    protected final boolean needsNotificationChannel(Context context, Bundle bundle) {
        return !ApplicationSingleton.areNotificationsEnabled(context, "push_notification_channel_id");
    }
}
