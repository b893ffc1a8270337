package com.solrovia.garrabex.sdk.rhapsody;

import com.solrovia.garrabex.sdk.rhapsody.models.AlbumData;

import java.io.Serializable;

/**
 * A page of albums and where it starts.
 */
public class RhapsodyAlbumResultSet implements Serializable {

    private static final long serialVersionUID = 1L;
    private AlbumData[] mAlbums;
    private int mOffset;

    public AlbumData[] getAlbums() {
        return mAlbums;
    }

    public void setAlbums(AlbumData[] albums) {
        this.mAlbums = albums;
    }

    public int getOffset() {
        return mOffset;
    }

    public void setOffset(int offset) {
        this.mOffset = offset;
    }
}
