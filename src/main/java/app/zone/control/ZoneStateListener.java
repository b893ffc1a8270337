package app.zone.control;

import java.util.List;

/**
 * A screen that shows the state of the current zone: the speakers and sessions it holds, their
 * volume, and whether the speaker link is up.
 */
public interface ZoneStateListener {

    /** Sessions (entries) changed; tag names the subject. */
    void onEntriesUpdated(List entries, String tag);

    void onEntriesAdded(List entries, String subjectIdToSync);

    void onEntriesRemoved(List entries, String subjectIdToSync);

    /** The volume of the speaker at this address changed. */
    void onVolumeChanged(String ipAddress);

    /** The current set of remote sessions, with the reason it changed. */
    void onSessionsUpdated(List currentSessions, String reason);

    void onConnected();

    void onDisconnected();
}
