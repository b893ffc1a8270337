/*
 * Maps the MetadataPlayer interface onto the shared JalsaLinSingleton session. Each override
 * passes its arguments to exactly one session call and returns that call's result, and the player
 * keeps no state of its own. The pairings are set by this file, not by matching names: requestPlay
 * goes to gotoPrevious, requestPause to gotoNext, pause to cycleRepeatMode, and stop and isPlaying
 * both use the shuffle flag. Anyone changing a pairing must follow the session method's own
 * behavior. One instance is created lazily through the nested holder.
 */
package com.solrovia.garrabex.sdk.jalsalin;

import com.solrovia.garrabex.sdk.controller.RepeatMode;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.MetadataPlayer;
import com.solrovia.garrabex.sdk.player.PlaybackResult;
import com.solrovia.garrabex.sdk.player.StreamFormat;

/**
 * Player that forwards playback requests to the IHeart radio session.
 *
 */

public class IHeartPlayer implements MetadataPlayer {

    // private constructor will prevent instantiation or derived class
    private IHeartPlayer() {

    }

    // singleton accessor
    static IHeartPlayer getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Fetched once, when the single IHeartPlayer is constructed, and every method below uses this
     * same reference. JalsaLinManager holds the same session, so state it changes is visible here.
     */
    private JalsaLinSingleton session = JalsaLinSingleton.getInstance();

    @Override
    public boolean requestPlay(MediaSource mediaSource, boolean isFM, ZoneId zone) {
        return session.gotoPrevious(mediaSource, isFM, zone);
    }

    @Override
    public void release() {
        session.release();
    }

    @Override
    public PlaybackResult prepare(MediaSource mediaSource, boolean isFM, ZoneId zone) {
        return session.getControls(mediaSource, isFM, zone);
    }

    @Override
    public void updateNowPlaying(ZoneId zone, String albumTitle, String artistTitle, String trackTitle, String stationTitle, String albumArtUri) {
        session.onLiveMetadata(zone, albumTitle, artistTitle, trackTitle, stationTitle, albumArtUri);
    }

    @Override
    public boolean requestPause(MediaSource mediaSource, boolean audioFocusChange, ZoneId zone) {
        return session.gotoNext(mediaSource, audioFocusChange, zone);
    }

    @Override
    public boolean startPlayback(MediaSource mediaSource, ZoneId zone, boolean isReplay) {
        return session.restartPlayback(mediaSource, zone, isReplay);
    }

    @Override
    public void pause() {
        session.cycleRepeatMode();
    }

    @Override
    public void stop() {
        // Reads the current shuffle flag and writes its negation, so each call reverses the effect
        // of the previous one.
        session.setShuffleMode(!session.isShuffleEnabled());
    }

    @Override
    public boolean isPlaying() {
        // Reports the shuffle flag that stop toggles, so each stop call flips what isPlaying
        // returns.
        return session.isShuffleEnabled();
    }

    @Override
    public RepeatMode getRepeatMode() {
        return session.getRepeatMode();
    }

    @Override
    public StreamFormat createPlayer(String urlString, ZoneId zone) {
        return session.getStreamFormat(urlString, zone);
    }

    @Override
    public void stopAll() {
        // This uses the same stop reason as JalsaLinManager.stopPlayback.
        session.onStreamStopped(StreamReport.StopReason.STREAM_STOPPED);
    }

    @Override
    public boolean isReady(MediaSource mediaSource, ZoneId zone) {
        return session.playPreviousInQueue(mediaSource, zone);
    }

    @Override
    public PlaybackResult getPlaybackStatus(MediaSource mediaSource, ZoneId zone) {
        return session.getDefaultControls(mediaSource);
    }

    private abstract static class SingletonHolder {
        private static final IHeartPlayer INSTANCE = new IHeartPlayer();
    }
}
