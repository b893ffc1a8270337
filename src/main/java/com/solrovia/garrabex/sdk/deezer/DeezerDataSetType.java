/*
 * Ten tags: six for kinds of Deezer data set and four for single media items.
 */
package com.solrovia.garrabex.sdk.deezer;

public enum DeezerDataSetType {
    TRACKDATASET,
    ARTISTDATASET,
    ALBUMDATASET,
    PLAYLISTDATASET,
    FAVORITE_PLAYLIST_DATA_SET,
    RADIODATASET,
    ALBUM,
    TRACK,
    PLAYLIST,
    ARTIST
}
