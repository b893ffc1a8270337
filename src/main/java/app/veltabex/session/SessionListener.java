package app.veltabex.session;

/**
 * Listener the Veltabex engine notifies when its pending work is cancelled
 */
public interface SessionListener {
    void clearAll();
}
