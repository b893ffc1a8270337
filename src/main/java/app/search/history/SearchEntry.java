package app.search.history;

/**
 * One saved search: the term and the index of the result tab it was made on.
 */
public class SearchEntry {

    private String searchTerm;
    private int tabIndex;

    public void setSearchTerm(String searchTerm) {
        this.searchTerm = searchTerm;
    }

    public void setTabIndex(int tabIndex) {
        this.tabIndex = tabIndex;
    }

    /** The searched term. */
    public String getQuery() {
        return searchTerm;
    }

    /** The result tab (search type) the search was made on. */
    public int getSearchType() {
        return tabIndex;
    }
}
