package app.zone.control;

/**
 * A value posted once (through LiveData) that only its first reader acts on, so a rotated screen
 * does not show the same dialog or error twice.
 */
public class SingleUseValue {

    private final Object value;
    private boolean consumed;

    public SingleUseValue(Object value) {
        this.value = value;
    }

    public boolean isConsumed() {
        return consumed;
    }

    /**
     * @return the value the first time, and null once it was taken
     */
    public synchronized Object takeValue() {
        if (consumed) {
            return null;
        }
        consumed = true;
        return value;
    }
}
