package com.solrovia.garrabex.sdk.veltabex.models;

import com.solrovia.garrabex.sdk.controller.SongInfo;

/**
 * A Veltabex track; as a SongInfo it goes into the play queue
 */
public class Track extends SongInfo {

    private String id;
    private String title;
    private int duration;
    private int position;
    private String playlistTrackId;
    private long purchasedAt;
    private boolean hires;
    private boolean displayable = true;
    private Album album;
    private Artist performer;
    private String containerImageUrl;
    private StreamingQualityEnum streamingSoundQuality;
    private int maximumBitDepth;
    private int maximumSamplingRate;

    public String getID() {
        return id;
    }

    @Override
    public long getTrackId() {
        try {
            return Long.parseLong(id);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public String getTitle() {
        return title;
    }

    @Override
    public String getSongName() {
        return super.getSongName() != null ? super.getSongName() : title;
    }

    @Override
    public String getArtistName() {
        return super.getArtistName() != null ? super.getArtistName() : (performer == null ? null : performer.getName());
    }

    @Override
    public String getAlbumName() {
        return super.getAlbumName() != null ? super.getAlbumName() : (album == null ? null : album.getAlbumName());
    }

    public String getAlbumArtURI(Image.ImageSizeEnum size) {
        return album == null ? getAlbumArtURI() : album.getAlbumArtURI(size);
    }

    public int getDuration() {
        return duration;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getPlaylistTrackID() {
        return playlistTrackId;
    }

    public long getPurchasedAt() {
        return purchasedAt;
    }

    public boolean isHires() {
        return hires;
    }

    public boolean isDisplayable() {
        return displayable;
    }

    public Album getAlbum() {
        return album;
    }

    public void setAlbum(Album album) {
        this.album = album;
    }

    public String getAlbumId() {
        return super.getAlbumId() != null ? super.getAlbumId() : (album == null ? null : album.getID());
    }

    public Artist getArtist() {
        return performer;
    }

    public String getArtistID() {
        return performer == null ? null : performer.getID();
    }

    public String getContainerImageUrl() {
        return containerImageUrl;
    }

    public void setContainerImageUrl(String containerImageUrl) {
        this.containerImageUrl = containerImageUrl;
    }

    public StreamingQualityEnum getStreamingSoundQuality() {
        return streamingSoundQuality;
    }

    public void setStreamingSoundQuality(StreamingQualityEnum streamingSoundQuality) {
        this.streamingSoundQuality = streamingSoundQuality;
    }

    public int getMaximumBitDepth() {
        return maximumBitDepth;
    }

    public void setMaximumBitDepth(int maximumBitDepth) {
        this.maximumBitDepth = maximumBitDepth;
    }

    public int getMaximumSamplingRate() {
        return maximumSamplingRate;
    }

    public void setMaximumSamplingRate(int maximumSamplingRate) {
        this.maximumSamplingRate = maximumSamplingRate;
    }
}
