package app.ui;

/**
 * The listener interface for receiving result events.
 */
public interface ResultListener {

    /**
     * Sets the title.
     *
     * @param title the new title
     */
    void setTitle(String title);

    /**
     * Sets the visibility.
     *
     * @param visibility the new visibility
     */
    void setVisibility(int visibility);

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
