package search3;

/**
 * One stored search: its text and when it was made.
 */
public class SearchTerm {

    private final String term;
    private final long timestamp;

    public SearchTerm(String term, long timestamp) {
        this.term = term;
        this.timestamp = timestamp;
    }

    public String getTerm() {
        return term;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
