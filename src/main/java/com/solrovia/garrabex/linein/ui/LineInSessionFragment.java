/*
 * Adds a session listener to the polling step that decides when the session is ready. With no
 * session argument, onCreate calls onSessionReady at once. Otherwise it registers with the
 * controller, calls onSessionAttached, and waits for group events to reach
 * unregisterSessionListener, which removes the listener and calls onSessionReady. The registered
 * flag records that readiness has fired, and sessionDestroyed makes a failed poll finish the flow
 * instead of popping back to the setup fragment.
 */
package com.solrovia.garrabex.linein.ui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.controller.GroupListener;
import com.solrovia.garrabex.sdk.controller.PlaybackState;

import java.util.List;

public abstract class LineInSessionFragment extends LineInPollingFragment implements GroupListener {
    /**
     * Set when a matching entry arrives under a udn that fails the test below; later removal or
     * volume events then end the wait, and returnToSetup finishes instead of popping.
     */
    private boolean sessionDestroyed;
    /**
     * True once onSessionReady has run, which also means the listener is no longer attached.
     */
    private boolean registered;

    @Override
    public void onEntriesAdded(List<PlaybackState> entries, String udn) {
        final String localId = session.getName();

        for (final PlaybackState entry : entries) {
            if (entry.getName().equals(localId)) {
                new StringBuilder().append("Session destroyed [").append(session).append("]")
                        .append(" Session Id [").append(session.getName()).append("]")
                        .append(" Source [").append(udn).append("]");

                // The same test appears in each listener: no udn, a udn equal to the session name,
                // or getActiveCount() above zero. Passing it makes the session ready now; failing
                // it only marks sessionDestroyed.
                if (udn == null || localId.equals(udn) || controller.getActiveCount() > 0) {
                    unregisterSessionListener();
                }
                else {
                    sessionDestroyed = true;
                }

                // Only the first matching entry is considered.
                break;
            }
        }
    }

    @Override
    public void onEntriesRemoved(List<PlaybackState> entries, String udn) {
        final String localId = session.getName();

        // With the test passing, removal of the session itself leaves state unchanged; with it
        // failing the loop is skipped, so even a matching entry falls through to the
        // sessionDestroyed check.
        if (udn == null || localId.equals(udn) || controller.getActiveCount() > 0) {
            for (final PlaybackState entry : entries) {
                if (entry.getName().equals(localId)) {
                    new StringBuilder().append("Session found [").append(session).append("]");
                    return;
                }
            }
        }

        if (sessionDestroyed) {
            new StringBuilder().append("Session not found and destroyed [").append(session).append("]");

            unregisterSessionListener();
        }
    }

    @Override
    public void onVolumeChanged(String udn) {
        final String localId = session.getName();

        if ((udn == null || localId.equals(udn) || controller.getActiveCount() > 0) && sessionDestroyed) {
            new StringBuilder().append("Session not found and destroyed [").append(session).append("]");

            unregisterSessionListener();
        }
    }

    /**
     * Entry updates and changes have no effect on readiness.
     */
    @Override
    public void onEntriesUpdated(List<PlaybackState> entries, String udn) {

    }

    @Override
    public void onEntriesChanged(List<PlaybackState> entries, String udn) {

    }


    @Override
    protected final void onSessionNotFound() {
        Toast.makeText(context, StringResourceIds.setupFailedMessage, Toast.LENGTH_SHORT).show();
        returnToSetup();
    }

    @Override
    protected final void onPartialDevicesFound() {
        Toast.makeText(context, StringResourceIds.devicesMissingMessage, Toast.LENGTH_SHORT).show();
        finishOrPoll(true);
    }

    @Override
    protected final void onAllDevicesFound() {
        finishOrPoll(true);
    }

    /**
     * Pops the back stack to the setup fragment by tag, unless the session was marked destroyed,
     * in which case the whole flow is finished.
     */
    protected final void returnToSetup() {
        if (sessionDestroyed) {
            finishOrPoll(true);
        }
        else {
            final Intent intent = new Intent();
            intent.setAction("com.solrovia.garrabex.linein.ui.pop_to_specified_tag");
            intent.putExtra("com.solrovia.garrabex.linein.ui.pop_tag_extra", "LineInSetupFragment");
            broadcaster.sendBroadcast(intent);
        }
    }

    protected abstract void onSessionReady();

    protected abstract void onSessionAttached(PlaybackState session);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        new StringBuilder().append("onCreate [").append(this).append("]");
        super.onCreate(savedInstanceState);

        // session is read by the superclass onCreate, so this branch must come after
        // super.onCreate.
        if (session == null) {
            onRegistered();
        }
        else {
            controller.addSessionListener(this);
            onSessionAttached(session);
        }
    }

    @Override
    public void onDestroy() {
        // The listener is still attached only while readiness has not fired, so only then is it
        // removed here.
        if (!registered) {
            controller.removeSessionListener(this);
        }
        super.onDestroy();
    }

    private void unregisterSessionListener() {
        // The flag guard makes repeated events harmless: after readiness they neither remove the
        // listener again nor call onSessionReady a second time.
        if (!registered) {
            controller.removeSessionListener(this);
            onRegistered();
        }
    }

    private void onRegistered() {
        onSessionReady();
        registered = true;
    }
}
