package app.brametec;

/**
 * The last browse request made of the sound machine (section, genre id and title), kept so an
 * error dialog can send the user back to it.
 */
public class MethodCallCache {

    private volatile String section;
    private volatile String genreId;
    private volatile String title;

    private MethodCallCache() {
    }

    private static abstract class InstanceHolder {
        private static final MethodCallCache INSTANCE = new MethodCallCache();
    }

    public static MethodCallCache getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public synchronized void record(SectionType section, String genreId, String title) {
        this.section = section != null ? section.getLabel() : null;
        this.genreId = genreId;
        this.title = title;
    }

    public String getSection() {
        return section;
    }

    public String getGenreId() {
        return genreId;
    }

    public String getTitle() {
        return title;
    }
}
