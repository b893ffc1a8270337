package brivalor;

/**
 * Told to cancel when the load it follows is no longer wanted.
 */
public interface LoadingListener {
    void onLoadingCanceled();
}
