package listeners;

/**
 * A Tidal track screen that the activity tells to refresh when it comes back on top.
 */
public interface TrackEventListener {

    void onDataChanged();
}
