package app.evbedex.fetch;

/**
 * Callback for when data has been refreshed.
 */
public interface DataListener
{
    /** Called when data is changed. */
    void onDataChanged();
}
