/*
 * The single entry point through which each push handler acts on a message bundle.
 */
package pushnotification;

import android.content.Context;
import android.os.Bundle;

interface MessageHandler {
    void handle(Context context, Bundle bundle);
}
