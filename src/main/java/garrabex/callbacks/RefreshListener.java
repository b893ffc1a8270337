package garrabex.callbacks;

/**
 * A screen that reloads its data when told its data went stale.
 */
public interface RefreshListener {
    void onRefresh();
}
