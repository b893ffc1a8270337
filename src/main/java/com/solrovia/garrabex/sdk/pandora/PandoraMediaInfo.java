/*
 * Track model for the Pandora source. It extends SongInfo with one track's seed ids, title,
 * artist, art URL, token, ad and feedback flags, rating, audio URL and station id. The setters are
 * package-private and the constructor is package-level, so only classes in this package can build
 * and fill it. Equality follows the track token, or the seed ids when both tracks are ads.
 */
package com.solrovia.garrabex.sdk.pandora;

import com.solrovia.garrabex.sdk.controller.SongInfo;

import java.util.Arrays;

import app.pandora.ThumbRating;

public class PandoraMediaInfo extends SongInfo {

    private String[] seedIds;
    /**
     * These text fields start empty rather than null, so their getters are safe to dereference
     * before any setter runs. seedIds, audioUrl and stationId start null.
     */
    private String title = "", artistName = "";
    private String albumArt = "";
    private String token = "";
    /**
     * loaded backs isAd and markAsAd, and explicit backs isFeedbackAllowed. Both start false.
     */
    private boolean explicit, loaded;
    private ThumbRating partnerInfo;
    private String audioUrl;
    private String stationId;

    public String[] getSeedIds() {
        return seedIds;
    }

    public String getArtUrl() {
        return albumArt;
    }

    public String getArtistName2() {
        return artistName;
    }

    public ThumbRating getRating() {
        return partnerInfo;
    }

    @Override
    public boolean equals(Object o) {
        // When both tracks are ads they match on seed ids, and Arrays.equals treats two null
        // arrays as equal. Otherwise they match on token.
        if (o instanceof PandoraMediaInfo) {
            PandoraMediaInfo cursor = (PandoraMediaInfo) o;
            if (isAd() && cursor.isAd()) {
                return Arrays.equals(getSeedIds(), cursor.getSeedIds());
            } else if (getTrackToken() != null) {
                return getTrackToken().equals(cursor.getTrackToken());
            }
            else return false;
        }
        else return false;
    }

    public String getTitle() {
        return title;
    }

    public String getTrackToken() {
        return token;
    }

    public boolean isAd() {
        return loaded;
    }

    public boolean isFeedbackAllowed() {
        return explicit;
    }

    void markAsAd() {
        this.loaded = true;
    }

    void setArtUrl(String albumArt) {
        // Writing to both the SongInfo base and the local field keeps getArtUrl and the base album
        // art in step.
        super.setAlbumArtURI(albumArt);
        this.albumArt = albumArt;
    }

    void setFeedbackAllowed(boolean explicit) {
        this.explicit = explicit;
    }

    void setArtistName2(String artistName) {
        this.artistName = artistName;
    }

    void setRating(ThumbRating partnerInfo) {
        this.partnerInfo = partnerInfo;
    }

    void setTitle(String title) {
        this.title = title;
    }

    void setTrackToken(String token) {
        this.token = token;
    }

    public String getAudioUrl() {
        return audioUrl;
    }

    public String getStationId() {
        return stationId;
    }

    void setAudioUrl(String audioUrl) {
        this.audioUrl = audioUrl;
    }

    void setStationId(String stationId) {
        this.stationId = stationId;
    }

    PandoraMediaInfo() {
        // package level constructor
    }
}
