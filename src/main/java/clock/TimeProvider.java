package clock;

/**
 * The app's wall clock, read through one shared instance.
 */
public final class TimeProvider {

    private static final TimeProvider clock = new TimeProvider();

    private TimeProvider() {
    }

    public static TimeProvider getClock() {
        return clock;
    }

    /**
     * @return the current time in milliseconds since the epoch.
     */
    public long getMillis() {
        return System.currentTimeMillis();
    }
}
