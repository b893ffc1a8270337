package app.pririlor;

import android.text.TextUtils;

import java.util.ArrayList;

/**
 * Model class for managing search history.
 * <p/>
 * <p>There is only one instance on this class and is accessed through the
 * {@link #getInstance()} method.
 */
public class SearchHistory {

    /**
     * Created on the first add, so clear and remove must handle null.
     */
    private ArrayList<String> items;

    public static SearchHistory getInstance() {
        return Holder.get();
    }

    private SearchHistory() {}

    /**
     * Clears the search history.
     */
    public void clear() {
        if (items != null) items.clear();
    }

    /**
     * Removes a search term from the list of search terms.
     *
     * @param term the search term to remove from search history.
     * @return true if the search term was present in the list; false otherwise.
     */
    public boolean remove(String term) {
        // Null and empty terms are never removed; since add rejects duplicates, one removal clears
        // the term.
        boolean removed = items != null && !TextUtils.isEmpty(term) && items.contains(term);
        if (removed) items.remove(term);
        return removed;
    }

    /**
     * Adds a search term to the list of search terms.
     *
     * @param term the search term to add to the search history. If the
     *             search term is already present in the list, then it is
     *             ignored.
     */
    public void add(String term) {
        if (items == null) items = new ArrayList<String>();
        // Null, empty and repeated terms are ignored; insertion order is kept.
        if (!TextUtils.isEmpty(term) && !items.contains(term)) items.add(term);
    }

    /**
     * The instance is created when getInstance is first called, and JVM class initialization makes
     * that creation happen once.
     */
    /**
     * The current entry is the most recently added term, e.g. after add("A") and add("B") only "B"
     * is current.
     */
    public boolean isCurrent(String term) {
        return items != null && !items.isEmpty() && items.get(items.size() - 1).equals(term);
    }

    private static abstract class Holder {
        private static final SearchHistory instance = new SearchHistory();
        static SearchHistory get() { return instance; }
    }

}
