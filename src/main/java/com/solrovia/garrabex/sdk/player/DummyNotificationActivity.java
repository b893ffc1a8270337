/*
 * Invisible trampoline activity for notification taps. Unless the intent's session-type extra is
 * true, it stops the player, and it finishes at once in onCreate.
 */
package com.solrovia.garrabex.sdk.player;

import android.app.Activity;
import android.os.Bundle;

public class DummyNotificationActivity extends Activity {

    /** Creates the Activity */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing extra reads as false, so a plain intent stops playback.
        if (!getIntent().getBooleanExtra("solrovia.intent.action.GARRABEX_NOTIFICATION_SESSION_TYPE_EXTRA", false)) {
            GarraBexPlayer.getInstance().stopFromNotification();
        }
        finish();
    }
}
