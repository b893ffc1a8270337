package mr;

/**
 * Emptiness checks on character sequences (the minified StringUtils-style helper the code calls).
 */
public final class f_2 {

    private f_2() {
    }

    /** True when the text is null, empty or only whitespace. */
    public static boolean b(CharSequence cs) {
        if (cs == null) {
            return true;
        }
        for (int i = 0; i < cs.length(); i++) {
            if (!Character.isWhitespace(cs.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /** True when the text is null or empty. */
    public static boolean c(CharSequence cs) {
        return cs == null || cs.length() == 0;
    }

    /** True when the text holds something other than whitespace. */
    public static boolean d(CharSequence cs) {
        return !b(cs);
    }

    /** True when the text is neither null nor empty. */
    public static boolean e(CharSequence cs) {
        return !c(cs);
    }
}
