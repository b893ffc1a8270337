package com.solrovia.garrabex.sdk.amazon;

import java.io.Serializable;

public class SearchHistoryEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;
    private String searchTerm;
    private long timestamp;

    public long getId() {
        return this.id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getSearchTerm() {
        return this.searchTerm;
    }

    public void setSearchTerm(String searchTerm) {
        this.searchTerm = searchTerm;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
