/*
 * Contract for retrying a load and reporting whether loading is in progress.
 */
package playback.callback;

public interface RefreshCallback {
    void onRetry();

    boolean isLoading();
}
