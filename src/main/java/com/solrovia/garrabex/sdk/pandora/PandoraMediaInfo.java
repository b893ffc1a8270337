package com.solrovia.garrabex.sdk.pandora;

import com.solrovia.garrabex.sdk.controller.SongInfo;

import java.util.Arrays;

import app.pandora.ThumbRating;

/**
 * Track details. Setters are package-private, so only this package fills instances in.
 */
public class PandoraMediaInfo extends SongInfo {

    private String[] seedIds;
    /**
     * Text fields start empty, not null; seedIds and partnerInfo start null.
     */
    private String title = "", artistName = "";
    private String albumArt = "";
    private String token = "";
    private boolean explicit, loaded;
    private ThumbRating partnerInfo;

    public String[] getSeedIds() {
        return seedIds;
    }

    public String getAlbumArt() {
        return albumArt;
    }

    public String getArtistName2() {
        return artistName;
    }

    public ThumbRating getPartnerInfo() {
        return partnerInfo;
    }

    @Override
    public boolean equals(Object o) {
        // When both tracks are loaded they match on seed ids, and Arrays.equals treats two null
        // arrays as equal. Otherwise they match on token.
        if (o instanceof PandoraMediaInfo) {
            PandoraMediaInfo cursor = (PandoraMediaInfo) o;
            if (isLoaded() && cursor.isLoaded()) {
                return Arrays.equals(getSeedIds(), cursor.getSeedIds());
            } else if (getToken() != null) {
                return getToken().equals(cursor.getToken());
            }
            else return false;
        }
        else return false;
    }

    public String getTitle() {
        return title;
    }

    public String getToken() {
        return token;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean isExplicit() {
        return explicit;
    }

    void markLoaded() {
        this.loaded = true;
    }

    void setAlbumArt(String albumArt) {
        // Sets the superclass album art URI and the local field together so the two stay in step.
        super.setAlbumArtURI(albumArt);
        this.albumArt = albumArt;
    }

    void setExplicit(boolean explicit) {
        this.explicit = explicit;
    }

    void setArtistName2(String artistName) {
        this.artistName = artistName;
    }

    void setPartnerInfo(ThumbRating partnerInfo) {
        this.partnerInfo = partnerInfo;
    }

    void setTitle(String title) {
        this.title = title;
    }

    void setToken(String token) {
        this.token = token;
    }

    PandoraMediaInfo() {
        // package level constructor
    }
}
