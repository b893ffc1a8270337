package app.pandora;

public abstract class PreferenceKeys {

    /**
     * Lookups by these keys only find entries stored under the same exact text.
     */
    public static String lastStationIdKey = "lastStationId";
    public static String thumbKey = "THUMB";
}
