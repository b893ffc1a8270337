package app.dialog2;

/**
 * Interface to be used to respond to changes detected by ChangeObserver.
 */
public interface SelfChangeListener {

    /**
     * Will be called by ChangeObserver.onChange for every detected change.
     *
     * @param selfChange    the selfChange flag passed to onChange()
     *
     */
    void onSelfChange(boolean selfChange);

}
