package app.veltabex.session;

import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.veltabex.VeltabexErrorCode;
import com.solrovia.garrabex.sdk.veltabex.models.Restrictions;

/**
 * Holds the last Veltabex session error with its zone, and the playback restrictions the service
 * reported, until the Veltabex screen reads and clears them.
 */
public class VeltabexSessionHolder {

    private static final VeltabexSessionHolder INSTANCE = new VeltabexSessionHolder();

    private VeltabexErrorCode errorCode;
    private ZoneId zone;
    private Restrictions restrictions;

    public static VeltabexSessionHolder getInstance() {
        return INSTANCE;
    }

    public synchronized void setSession(VeltabexErrorCode errorCode, ZoneId zone) {
        this.errorCode = errorCode;
        this.zone = zone;
    }

    public synchronized VeltabexErrorCode getErrorCode() {
        return errorCode;
    }

    public synchronized ZoneId getZone() {
        return zone;
    }

    public synchronized void setRestrictions(Restrictions restrictions) {
        this.restrictions = restrictions;
    }

    public synchronized Restrictions getRestrictions() {
        return restrictions;
    }

    public synchronized void clearRestrictions() {
        restrictions = null;
    }
}
