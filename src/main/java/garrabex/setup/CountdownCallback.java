package garrabex.setup;

/**
 * Receives countdown events: onTick gets the remaining milliseconds, and onFinish is called at the
 * end. Ticks are optional: a caller that only waits for the end leaves onTick out.
 */
public interface CountdownCallback {
    void onFinish();
    default void onTick(long millisUntilFinished) {
    }
}
