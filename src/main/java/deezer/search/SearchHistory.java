/*
 * Keeps search terms newest first, at most maxSize of them, and moves a repeated term to the front
 * rather than adding it twice.
 */
package deezer.search;

import com.solrovia.garrabex.sdk.deezer.DeezerSearchTerm;

import java.io.Serializable;
import java.util.ArrayList;

public class SearchHistory implements Serializable {

    private final int maxSize;

    private ArrayList entries;

    public SearchHistory(int maxSize) {
        this.maxSize = maxSize;
        this.entries = new ArrayList();
    }

    public ArrayList getEntries() {
        return entries;
    }

    public void setEntries(ArrayList entries) {
        this.entries = entries;
    }

    public void addEntry(String entry) {
        // Look in history
        DeezerSearchTerm searchTerm = new DeezerSearchTerm();
        searchTerm.setSearchTerm(entry);

        // A term equal to an existing one reuses that object. For example, adding "b" to [a, b, c]
        // gives [b, a, c].
        for (DeezerSearchTerm existing : (ArrayList<DeezerSearchTerm>) this.entries) {
            if (existing.getSearchTerm().equals(entry)) {
                searchTerm = existing;
                break;
            }
        }

        // Removing the term and re-inserting it at index 0 moves it to the front. At most one
        // entry is then trimmed from the end, so the cap holds only if the list started at or
        // under maxSize.
        this.entries.remove(searchTerm);
        this.entries.add(0, searchTerm);

        // trim the history when there are more than maxSize items
        if (this.entries.size() > this.maxSize) {
            (this.entries).remove(this.entries.size() - 1);
        }
    }
}
