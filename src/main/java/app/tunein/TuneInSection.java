package app.tunein;

import np.a_2;
import np.b_2;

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
    private static final a_2 lookup = b_2.a(values());
}
