/*
 * Implements SkippablePlayer as a thin shim over the AmazonMusicController singleton: each
 * override forwards to one engine method and returns its result unchanged. Several overrides drop
 * arguments on the way, so the engine never sees them, for example zoneId in prepare, createPlayer
 * and getPlaybackStatus. The single instance is created on first use and is the first entry
 * AmazonManager puts in its authCallbacks list.
 */
package com.solrovia.garrabex.sdk.amazon;

import com.solrovia.garrabex.sdk.controller.RepeatMode;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlaybackResult;
import com.solrovia.garrabex.sdk.player.SkippablePlayer;
import com.solrovia.garrabex.sdk.player.StreamFormat;

class AmazonPlayerAdapter implements SkippablePlayer {

    /**
     * Fixed in the private constructor; the adapter holds no other state.
     */
    private final AmazonMusicController playerEngine;

    static AmazonPlayerAdapter getInstance() {
        return PlayerAdapterHolder.instance;
    }

    private abstract static class PlayerAdapterHolder {
        private static final AmazonPlayerAdapter instance = new AmazonPlayerAdapter();
    }

    private AmazonPlayerAdapter() {
        playerEngine = AmazonMusicController.getInstance();
    }

    @Override
    public boolean requestPlay(MediaSource mediaSource, boolean previous, ZoneId zoneId) {
        return playerEngine.goToNextOrPrevious(previous, zoneId);
    }

    @Override
    public void release() {
        playerEngine.release();
    }

    @Override
    public PlaybackResult prepare(MediaSource mediaSource, boolean isForeground, ZoneId zoneId) {
        return playerEngine.getNextControlState(mediaSource,isForeground);
    }

    @Override
    public boolean requestPause(MediaSource mediaSource, boolean isForeground, ZoneId zoneId) {
        // Forwards all three arguments to engine.playNextInstance and returns its boolean.
        return playerEngine.playNextInstance(mediaSource, isForeground, zoneId);
    }


    @Override
    public boolean startPlayback(MediaSource mediaSource, ZoneId zoneId, boolean b) {
        return playerEngine.playSource(mediaSource,zoneId, b);
    }

    @Override
    public void pause() {
        // Forwards to engine.cycleRepeatMode, the same call AmazonManager.skipToNext makes.
        playerEngine.cycleRepeatMode();
    }

    @Override
    public void stop() {
        playerEngine.toggleShuffle();
    }

    /**
     * Reads engine.isShuffleActive(), as AmazonManager.isActive and isShuffleEnabled do.
     */
    @Override
    public boolean isPlaying() {
        return playerEngine.isShuffleActive();
    }

    @Override
    public RepeatMode getRepeatMode() {
        return playerEngine.getRepeatMode();
    }

    @Override
    public StreamFormat createPlayer(String s, ZoneId zoneId) {
        return playerEngine.getPresetType(s);
    }

    @Override
    public void stopAll() {
        playerEngine.shutdown();
    }

    @Override
    public boolean isReady(MediaSource mediaSource, ZoneId zoneId) {
        return playerEngine.goToNextGapless(mediaSource,zoneId);
    }

    @Override
    public PlaybackResult getPlaybackStatus(MediaSource mediaSource, ZoneId zoneId) {
        return  playerEngine.getPreviousControlState(mediaSource);
    }

    @Override
    public boolean canSkip(MediaSource mediaSource, ZoneId zoneId) {
        return playerEngine.seekTo(mediaSource,zoneId);
    }
}
