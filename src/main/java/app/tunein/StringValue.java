package app.tunein;

import java.io.Serializable;

public class StringValue implements Serializable {


    private String value;

    /**
     * Method to get value
     */
    public String getValue() {
        return value;
    }

    /**
     * Method to set value
     */
    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Returns null when no value has been set.
     */
    @Override
    public String toString() {
        return this.value;
    }
}
