package app.localmedia;

/**
 * This interface is used for cancelling either tasks or pending callbacks.
 */
public interface Releasable {

    /**
     * Cancels an operation, task, or pending callback interface belonging to the local media
     * session.
     */
    void release();
}
