package app.util;

/**
 * Matching of list titles against the letters of a section index.
 */
public final class SectionLetters {

    private SectionLetters() {
    }

    /** True when the title's first letter is the section's letter, ignoring case. */
    public static boolean matches(String letter, String sectionLetter) {
        return letter != null && sectionLetter != null && letter.equalsIgnoreCase(sectionLetter);
    }
}
