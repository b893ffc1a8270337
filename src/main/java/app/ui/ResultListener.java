package app.ui;

/**
 * The listener interface for receiving result events.
 */
public interface ResultListener {

    /**
     * Sets the action broadcast when loading fails.
     *
     * @param action the failure action
     */
    void setFailureAction(String action);

    /**
     * Sets the number of items to load per page.
     *
     * @param pageLimit the page limit
     */
    void setPageLimit(int pageLimit);

    /**
     * Sets the loader.
     *
     * @param loader the new loader
     */
    void setLoader(androidx.localbroadcastmanager.content.LocalBroadcastManager loader);

    /**
     * Sets the progress.
     *
     * @param progress the new progress
     */
    void setProgress(int progress);

    /**
     * Show data.
     *
     * @param data the data
     */
    void showData(Object data);

    /**
     * Show error.
     *
     * @param message the message
     */
    void showError(String message);

    /**
     * On data received.
     *
     * @param data the data
     */
    void onDataReceived(Object data);

}
