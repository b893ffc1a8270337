package com.solrovia.garrabex.sdk.veltabex.models;

import java.io.Serializable;

/**
 * A Veltabex album
 */
public class Album implements Serializable {

    private String id;
    private String veltabexId;
    private String title;
    private String label;
    private Image image;
    private Artist artist;
    private int tracksCount;
    private int duration;
    private boolean hires;

    public String getID() {
        return id;
    }

    public void setID(String id) {
        this.id = id;
    }

    public String getVeltabexID() {
        return veltabexId;
    }

    public void setVeltabexID(String veltabexId) {
        this.veltabexId = veltabexId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAlbumName() {
        return title;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public Image getImage() {
        return image;
    }

    public void setImage(Image image) {
        this.image = image;
    }

    public String getAlbumArtURI(Image.ImageSizeEnum size) {
        return image == null ? null : image.getUrl(size);
    }

    public Artist getArtist() {
        return artist;
    }

    public void setArtist(Artist artist) {
        this.artist = artist;
    }

    public String getArtistId() {
        return artist == null ? null : artist.getID();
    }

    public String getArtistName() {
        return artist == null ? null : artist.getName();
    }

    public int getTracksCount() {
        return tracksCount;
    }

    public int getDuration() {
        return duration;
    }

    public boolean isHires() {
        return hires;
    }
}
