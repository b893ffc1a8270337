/*
 * Keeps search history entries ordered most recent first, capped at the size given to the
 * constructor. It is Serializable, so it can travel in bundles and broadcast intents.
 */
package search;

import com.solrovia.garrabex.sdk.amazon.SearchHistoryEntry;

import java.io.Serializable;
import java.util.ArrayList;

class SearchHistory implements Serializable {

    private final int maxSize;
    private ArrayList<SearchHistoryEntry> queries = new ArrayList<>();
    SearchHistory(int size) {
        maxSize = size;
    }

    public ArrayList<SearchHistoryEntry> getQueries() {
        return queries;
    }

    public void setQueries(ArrayList<SearchHistoryEntry> queries) {
        this.queries = queries;
    }

    /**
     * An existing entry with the same text is reused and moved to the front rather than
     * duplicated. When the list then exceeds maxSize, the last entry is dropped: with a cap of 10
     * and ten entries, a new query leaves the oldest one out.
     */
    public void addQuery(String queryText) {
        SearchHistoryEntry currentEntry = new SearchHistoryEntry();
        currentEntry.setQuery(queryText);
        for (SearchHistoryEntry entry : queries) {
            if (entry.getQuery().equals(queryText)) {
                currentEntry = entry;
                break;
            }
        }
        queries.remove(currentEntry);
        queries.add(0, currentEntry);
        if(queries.size() > maxSize) {
            queries.remove(queries.size()-1);
        }

    }
}
