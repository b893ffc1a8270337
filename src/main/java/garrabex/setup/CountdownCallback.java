package garrabex.setup;

/**
 * Receives countdown events: onTick gets the remaining milliseconds, and onFinish is called at the
 * end.
 */
public interface CountdownCallback {
    void onFinish();
    void onTick(long millisUntilFinished);
}
