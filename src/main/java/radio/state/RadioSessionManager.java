package radio.state;

import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.evbedex.EvbeDexSession;

/**
 * Holds the last EvbeDex radio session error and the zone it happened on, until the EvbeDex screen
 * has shown it and clears it.
 */
public class RadioSessionManager {

    private static final RadioSessionManager INSTANCE = new RadioSessionManager();

    private EvbeDexSession session;
    private ZoneId zone;

    public static RadioSessionManager getInstance() {
        return INSTANCE;
    }

    public synchronized void setSession(EvbeDexSession session, ZoneId zone) {
        this.session = session;
        this.zone = zone;
    }

    public synchronized EvbeDexSession getSession() {
        return session;
    }

    public synchronized ZoneId getZone() {
        return zone;
    }

    public synchronized void clearSession() {
        session = null;
        zone = null;
    }
}
