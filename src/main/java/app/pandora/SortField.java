package app.pandora;

/**
 * Enum used to define the field items are sorted by.
 */
public enum SortField {
    RELEASE_DATE,
    NAME,
    ADDED_TIME,
    MODIFIED_TIME,
    LAST_PLAYED_TIME,
}
