package com.solrovia.garrabex;

/**
 * A value posted through LiveData that is acted on once: consume() hands it out the first time and
 * null after that, so a screen recreated on rotation does not act on the same event again.
 * getValue() always gives the value.
 */
public class OneShotValue<T> {

    private final T value;
    private boolean consumed;

    public OneShotValue(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }

    public synchronized boolean isConsumed() {
        return consumed;
    }

    public synchronized T consume() {
        if (consumed) {
            return null;
        }
        consumed = true;
        return value;
    }
}
