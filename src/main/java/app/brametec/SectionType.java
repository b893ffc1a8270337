package app.brametec;

/**
 * The browse sections of the sound machine. The label names a section in MethodCallCache.
 */
public enum SectionType {
    GENRES("genres"), STATIONS("stations"), GENRE_PLAYLIST("genre_playlist"), MIXES("mixes"), SCHEDULES("schedules");

    private final String label;

    SectionType(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Null for a null or unknown label.
     */
    public static SectionType fromLabel(String label) {
        for (SectionType type : values()) {
            if (type.label.equals(label)) {
                return type;
            }
        }
        return null;
    }
}
