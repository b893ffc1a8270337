package app.zone.control;

import com.solrovia.garrabex.OneShotValue;

/**
 * The speaker screens' name for a {@link OneShotValue}: a value posted once (through LiveData) that
 * only its first reader acts on, so a rotated screen does not show the same dialog or error twice.
 */
public class SingleUseValue extends OneShotValue<Object> {

    public SingleUseValue(Object value) {
        super(value);
    }

    /**
     * @return the value the first time, and null once it was taken
     */
    public Object takeValue() {
        return consume();
    }
}
