/*
 * Template for push handlers. handle is final and runs process only when matches accepts the
 * bundle and needsNotificationChannel returns false. Otherwise the message is dropped without any
 * notice.
 */
package pushnotification;

import android.content.Context;
import android.os.Bundle;

abstract class BaseNotificationHandler implements MessageHandler {

    @Override
    public final void handle(Context context, Bundle bundle) {

        if (matches(bundle)) {
            if (!needsNotificationChannel(context, bundle)) {
                process(context, bundle);
            }
        }
    }

    protected abstract boolean needsNotificationChannel(Context context, Bundle bundle);

    protected abstract boolean matches(Bundle bundle);

    protected abstract void process(Context context, Bundle bundle);
}
