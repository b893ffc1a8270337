package callback;

/**
 * Told once when a background request has finished, whatever its outcome.
 */
public interface CompletionCallback {
    void onComplete();
}
