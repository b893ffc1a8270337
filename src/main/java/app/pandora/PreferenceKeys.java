/*
 * Holds preference key strings; the fields are static but not final.
 */
package app.pandora;

public abstract class PreferenceKeys {

    public static String LAST_STATION_ID = "lastStationId";
    public static String FEEDBACK_INTERACTION = "THUMB";
}
