package com.solrovia.garrabex.sdk.amazon;

import java.io.Serializable;

/**
 * A track's place: the chunk path and its index within that chunk.
 */
public class TrackPointer implements Serializable {

    private static final long serialVersionUID = 1L;

    private String chunk;
    private int indexWithinChunk;

    public String getChunk() {
        return this.chunk;
    }

    public void setChunk(String chunk) {
        this.chunk = chunk;
    }

    public int getIndexWithinChunk() {
        return this.indexWithinChunk;
    }

    public void setIndexWithinChunk(int indexWithinChunk) {
        this.indexWithinChunk = indexWithinChunk;
    }
}
