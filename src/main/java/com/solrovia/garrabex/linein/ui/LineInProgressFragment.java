/*
 * Base for line-in screens that show progress while a session is polled. It builds its views in
 * onCreate after the parent's setup, and ends every polling outcome by calling finishOrPoll(true).
 * A lost session, or only some devices found, also shows the session-lost toast; all devices found
 * ends silently. popToSetupFragment asks LineInActivity to return to the setup screen through the
 * pop_to_specified_tag broadcast.
 */
package com.solrovia.garrabex.linein.ui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.solrovia.garrabex.Source;

public abstract class LineInProgressFragment extends LineInPollingFragment{

    protected abstract void setupViews();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        new StringBuilder().append("onCreate [").append(this).append("]");
        super.onCreate(savedInstanceState);

        setupViews();
    }

    @Override
    protected void onSessionNotFound() {
        Toast.makeText(context, Source.lineInSessionLostMessage, Toast.LENGTH_SHORT).show();

        finishOrPoll(true);
    }

    @Override
    protected void onPartialDevicesFound() {
        Toast.makeText(context, Source.lineInSessionLostMessage, Toast.LENGTH_SHORT).show();

        finishOrPoll(true);
    }

    @Override
    protected void onAllDevicesFound() {
        finishOrPoll(true);
    }

    protected final void popToSetupFragment() {
        Intent intent = new Intent();
        intent.setAction("com.solrovia.garrabex.linein.ui.pop_to_specified_tag");
        intent.putExtra("com.solrovia.garrabex.linein.ui.pop_tag_extra", "LineInSetupFragment");
        // LineInActivity pops back to LineInSetupFragment only when its back stack holds more than
        // one entry, and queues the request while paused.
        broadcaster.sendBroadcast(intent);
    }

}
