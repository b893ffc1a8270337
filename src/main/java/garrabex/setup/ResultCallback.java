package garrabex.setup;

/**
 * The result callback to attach upon completing a device's setup procedure.
 */
public interface ResultCallback {

    /**
     * The method containing the code to execute upon completing a device's setup procedure.  This method passes the
     * pass/fail status of the device's setup.
     *
     * @param result True if the device's setup was successful, false else.
     */
    void onResult (boolean result);
}
