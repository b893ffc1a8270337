package com.solrovia.garrabex.sdk.amazon;

import java.io.Serializable;

public class SearchHistoryEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;
    private String query;
    private long timestamp;

    public long getId() {
        return this.id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getQuery() {
        return this.query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
