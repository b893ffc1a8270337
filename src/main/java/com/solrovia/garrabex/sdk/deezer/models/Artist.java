/*
 * Holds one artist's data. Gson fills the fields from JSON keys that match the field names, and
 * the album list comes from the "data" key. Getters expose the fields, a few setters let code
 * build an artist by hand, and both hashing and printing depend only on id.
 */
package com.solrovia.garrabex.sdk.deezer.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Artist implements Serializable {

    private static final long serialVersionUID = -3477827198643901316L;

    private String link;
    private String name;
    private int nb_album;
    private int nb_fan;
    private String picture;

    private boolean radio;

    /**
     * -1 marks an artist whose id was never set; toString then gives "-1".
     */
    private long id = -1;

    @SerializedName("data")
    private List<Album> listAlbum = new ArrayList<Album>();

    public long getArtistId() {
        return id;
    }

    public String getArtistLink() {
        return link;
    }

    public List<Album> getArtistListOfAlbum() {
        return listAlbum;
    }

    /**
     * Never returns null: a missing name reads as an empty string.
     */
    public String getArtistName() {
        return name == null ? "" : name;
    }

    public int getArtistNoOfAlbums() {
        return nb_album;
    }

    public int getArtistNoOfFans() {
        return nb_fan;
    }

    public String getArtistPicture() {
        return picture;
    }

    /**
     * Reads the same field as getArtistPicture, and setThumbnailUrl writes it.
     */
    public String getThumbnailUrl() {
        return picture;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int by XOR of its two halves; the default -1 gives
        // 0xFFFFFFFF00000000, which casts to 0.
        return (int) (id ^ (id >>> 32));
    }

    public boolean isArtistRadioAvailable() {
        return radio;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setThumbnailUrl(String pictureURL) {
        picture = pictureURL;
    }

    @Override
    public String toString() {
        return "" + id;
    }
}
