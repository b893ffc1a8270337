/*
 * Models one track as plain fields read through getters, and extends SongInfo so it can stand
 * where that type is expected. Only album, artist, alternative, playback URL and title have
 * setters here; the other fields have none.
 */
package com.solrovia.garrabex.sdk.deezer.models;

import com.solrovia.garrabex.sdk.controller.SongInfo;

import java.io.Serializable;

public class Track extends SongInfo implements Serializable {

    private static final long serialVersionUID = -637365522065924517L;

    private Album album;

    /**
     * Another Track, so tracks can chain. Serializing this one also writes the alternative and
     * everything it references.
     */
    private Track alternative;

    private Artist artist;

    private int disk_number;

    private long duration;

    private long id;

    private String link;

    /**
     * Kept apart from the url field: setPlaybackURL fills this one, while getEncryptedTrackURL
     * only reads url, which has no setter.
     */
    private String playbackURL;

    private int position;

    private String preview;

    private long rank;

    /**
     * Defaults to true, so a track whose data never sets it reads as readable.
     */
    private boolean readable = true;

    private String title;

    private String url; /* Encrypted URL */

    public Album getAlbum() {
        return album;
    }

    public Track getAlternative() {
        return alternative;
    }

    public Artist getArtist() {
        return artist;
    }

    public int getDiskNumber() {
        return disk_number;
    }

    public long getDuration() {
        return duration;
    }

    public String getEncryptedTrackURL() {
        return url;
    }

    public long getId() {
        return id;
    }

    public String getLink() {
        return link;
    }

    public String getPlaybackURL() {
        return playbackURL;
    }

    public String getPreview() {
        return preview;
    }

    public long getRank() {
        return rank;
    }

    public String getTitle() {
        return title;
    }

    public int getTrackPosition() {
        return position;
    }

    public boolean isReadable() {
        return readable;
    }

    public void setAlternative(Track alternative) {
        this.alternative = alternative;
    }

    public void setDeezerAlbum(Album album) {
        this.album = album;
    }

    public void setDeezerArtist(Artist artist) {
        this.artist = artist;
    }

    public void setPlaybackURL(String url) {
        playbackURL = url;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String toString() {
        // Returns null when no title has been set.
        return title;
    }
}
