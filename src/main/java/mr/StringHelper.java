package mr;

/**
 * Emptiness check on character sequences, as SSLSocketJNI calls it.
 */
public final class StringHelper {

    private StringHelper() {
    }

    /** True when the text is null or empty. */
    public static boolean isEmpty(CharSequence cs) {
        return cs == null || cs.length() == 0;
    }
}
