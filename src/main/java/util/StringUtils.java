package util;

/**
 * Emptiness and name checks on strings, shared by the whole app.
 */
public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(CharSequence value) {
        return value == null || value.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence value) {
        return !isEmpty(value);
    }

    public static boolean isNullOrEmpty(CharSequence value) {
        return isEmpty(value);
    }

    public static boolean isEmptyString(CharSequence value) {
        return isEmpty(value);
    }

    public static boolean hasValue(CharSequence value) {
        return !isEmpty(value);
    }

    public static boolean isNotNull(Object value) {
        return value != null;
    }

    public static boolean isBlank(CharSequence value) {
        if (value == null) {
            return true;
        }
        for (int i = 0; i < value.length(); i++) {
            if (!Character.isWhitespace(value.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static boolean isNotBlank(CharSequence value) {
        return !isBlank(value);
    }

    public static boolean hasText(CharSequence value) {
        return !isBlank(value);
    }

    public static boolean hasContent(CharSequence value) {
        return !isBlank(value);
    }

    /** A name is valid when it holds something besides white space. */
    public static boolean isValidName(CharSequence name) {
        return !isBlank(name);
    }

    public static boolean isValid(CharSequence name) {
        return isValidName(name);
    }

    public static boolean isValidFormat(CharSequence name) {
        return isValidName(name);
    }

    public static boolean isCheckableName(CharSequence name) {
        return isValidName(name);
    }

    public static boolean areEqual(String first, String second) {
        return first == null ? second == null : first.equals(second);
    }
}
