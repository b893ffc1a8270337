package app.tunein;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * An enum representing which section of the app a browse request is associated with
 */
public enum TuneInSection {
    BROWSE,
    MORE,
    PROFILE;

    /**
     * Built once at class load from all three constants.
     */
    private static final EnumEntries lookup = EnumEntriesKt.enumEntries(values());
}
