/*
 * Holds one track's IxsaVex playback details on top of the common song data in SongInfo: format
 * flags, two stream URLs, an access key, an id, a duration, a like flag and a pair of like and
 * block toggles. Title, artist and album go to SongInfo through its setters, while the rest live
 * in this class's own fields. The toggle setters are the only methods with logic, and each can
 * change the other toggle: a block status of 0 clears an existing like status to 0, and a like
 * status of 1 sets an existing block status to -1.
 */
package com.solrovia.garrabex.sdk.ixsavex.models;

import com.solrovia.garrabex.sdk.controller.SongInfo;

import java.io.Serializable;

/**
 * This class contains the information of the current track from IxsaVex.
 */
public class PlaybackMetaData extends SongInfo implements Serializable {

    private static final long serialVersionUID = 7571569425489304887L;
    private boolean mbOga;
    private boolean mbMp3;
    private String mPlayInstanceAccessKey;
    private String mId;
    private int mDuration;
    private boolean mbLike;
    private String mPlaybackUrlMp3;
    private String mPlaybackUrlOgg;
    private ToggleStatus mToggleLikeStatus;
    private ToggleStatus mToggleBlockStatus;
    private boolean mbIsMessage;

    /**
     * This form leaves every field at its default (null, false or 0), so values must come from the
     * setters afterwards.
     */
    public PlaybackMetaData() { }


    public PlaybackMetaData(String name, String artistId, String albumId, String streamId, String artist,
                            String album, String imageUrl, boolean oga, boolean mp3, String playInstanceAccessKey, String id,
                            int duration, boolean like, String playbackUrlMp3, String playbackUrlOgg, boolean isMessage) {
        // SongInfo takes name, artist, album, a null fourth argument, then the artist id, album
        // id, stream id and image URL. That order differs from this constructor's own parameter
        // list, where the ids come before artist and album.
        super(name, artist, album, null, artistId, albumId, streamId, imageUrl);
        this.mbOga = oga;
        this.mbMp3 = mp3;
        this.mPlayInstanceAccessKey = playInstanceAccessKey;
        this.mId = id;
        this.mDuration = duration;
        this.mbLike = like;
        this.mPlaybackUrlMp3 = playbackUrlMp3;
        this.mPlaybackUrlOgg = playbackUrlOgg;
        this.mbIsMessage = isMessage;

    }

    public int getDuration() {
        return mDuration;
    }

    public String getId() {
        return mId;
    }

    public String getPlayInstanceAccessKey() {
        return mPlayInstanceAccessKey;
    }

    public String getPlaybackUrlMp3() {
        return mPlaybackUrlMp3;
    }

    public String getPlaybackUrlOgg() {
        return mPlaybackUrlOgg;
    }

    public ToggleStatus getToggleBlockStatus() {
        return mToggleBlockStatus;
    }

    public ToggleStatus getToggleLikeStatus() {
        return mToggleLikeStatus;
    }

    public boolean isLike() {
        return mbLike;
    }

    public boolean isMessage() {
        return mbIsMessage;
    }

    public boolean isMp3() {
        return mbMp3;
    }

    public boolean isOga() {
        return mbOga;
    }

    /**
     * These three setters write through to SongInfo rather than to fields here, so the values are
     * read back through SongInfo's getters.
     */
    public void setAlbum(String album) {
        super.setAlbumName(album);
    }

    public void setArtist(String artist) {
        super.setArtistName(artist);
    }

    public void setDuration(int duration) {
        this.mDuration = duration;
    }

    public void setId(String id) {
        this.mId = id;
    }

    public void setLike(boolean like) {
        this.mbLike = like;
    }

    public void setMessage(boolean message) {
        mbIsMessage = message;
    }

    public void setMp3(boolean mp3) {
        this.mbMp3 = mp3;
    }

    public void setOga(boolean oga) {
        this.mbOga = oga;
    }

    public void setPlayInstanceAccessKey(String playInstanceAccessKey) {
        this.mPlayInstanceAccessKey = playInstanceAccessKey;
    }

    public void setPlaybackUrlMp3(String playbackUrlMp3) {
        this.mPlaybackUrlMp3 = playbackUrlMp3;
    }

    public void setPlaybackUrlOgg(String playbackUrlOgg) {
        this.mPlaybackUrlOgg = playbackUrlOgg;
    }

    public void setTitle(String title) {
        super.setSongName(title);
    }

    /**
     * The argument must be non-null, because its status is read at once. The existing like object
     * is changed in place, so any other holder of that same ToggleStatus also sees the 0. When no
     * like status is set yet, only the block status is stored.
     */
    public void setToggleBlockStatus(ToggleStatus toggleBlockStatus) {
        this.mToggleBlockStatus = toggleBlockStatus;
        if (toggleBlockStatus.getStatus() == 0 && mToggleLikeStatus != null) {
            mToggleLikeStatus.setStatus(0);
        }
    }

    /**
     * Any like value other than 1, or a null block status, leaves the block toggle untouched. A
     * null argument fails on getStatus.
     */
    public void setToggleLikeStatus(ToggleStatus toggleLikeStatus) {
        this.mToggleLikeStatus = toggleLikeStatus;
        if (toggleLikeStatus.getStatus() == 1 && mToggleBlockStatus != null) {
            mToggleBlockStatus.setStatus(-1);
        }
    }

    /**
     * Prints only this class's fields, so the song, artist and album names held by SongInfo do not
     * appear.
     */
    @Override
    public String toString() {
        return "PlaybackMetaData{" +
                "mbOga=" + mbOga +
                ", mbMp3=" + mbMp3 +
                ", mPlayInstanceAccessKey='" + mPlayInstanceAccessKey + '\'' +
                ", mId='" + mId + '\'' +
                ", mDuration=" + mDuration +
                ", mbLike=" + mbLike +
                ", mPlaybackUrlMp3='" + mPlaybackUrlMp3 + '\'' +
                ", mPlaybackUrlOgg='" + mPlaybackUrlOgg + '\'' +
                ", mToggleLikeStatus=" + mToggleLikeStatus +
                ", mToggleBlockStatus=" + mToggleBlockStatus +
                ", mbIsMessage=" + mbIsMessage +
                '}';
    }
}
