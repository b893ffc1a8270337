package com.solrovia.garrabex.sdk.veltabex.models;

import java.io.Serializable;

/**
 * A Veltabex playlist, with one page of its tracks when asked for its details
 */
public class Playlist implements Serializable {

    private String id;
    private String name;
    private String description;
    private boolean isPublic;
    private boolean isCollaborative;
    private int tracksCount;
    private int duration;
    private Owner owner;
    private String[] images;
    private TrackDataSet tracks;

    public String getID() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public boolean isPublic() {
        return isPublic;
    }

    public boolean isCollaborative() {
        return isCollaborative;
    }

    public int getTracksCount() {
        return tracksCount;
    }

    public int getDuration() {
        return duration;
    }

    public Owner getOwner() {
        return owner;
    }

    public String[] getImages() {
        return images;
    }

    public String getAlbumArtURI(Image.ImageSizeEnum size) {
        return images == null || images.length == 0 ? null : images[0];
    }

    public TrackDataSet getTrackDataSet() {
        return tracks;
    }

    public void setTrackDataSet(TrackDataSet tracks) {
        this.tracks = tracks;
    }
}
