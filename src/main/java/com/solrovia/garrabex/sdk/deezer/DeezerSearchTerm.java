package com.solrovia.garrabex.sdk.deezer;

import java.io.Serializable;

/**
 * Serializable holder for one search string. The term may be null, and toString then shows
 * mSearchTerm='null'.
 */
public class DeezerSearchTerm implements Serializable {
    private String mSearchTerm;

    /**
     * Returns the search term for the current search result
     * 
     * @return the search term.
     */
    public String getSearchTerm() {
        return mSearchTerm;
    }

    /**
     * Set method for {@link DeezerSearchTerm#getSearchTerm()}
     * 
     * @param searchTerm the search term
     */
    public void setSearchTerm(String searchTerm) {
        mSearchTerm = searchTerm;
    }

    @Override
    public String toString() {
        return "DeezerSearchTerm{" + "mSearchTerm='" + mSearchTerm + '\'' + '}';
    }

}
