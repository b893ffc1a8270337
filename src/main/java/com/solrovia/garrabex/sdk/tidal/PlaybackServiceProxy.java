/*
 * Adapts the RepeatablePlayer interface onto the object from TidalSingleton.getInstance(), shared
 * as one proxy through getInstance. Apart from stop(), each method makes one delegate call and
 * returns its result unchanged. Delegate names often differ from the interface names, for example
 * pause() calls cycleRepeatMode() and stopAll() calls onResume(), so check the pairing before
 * changing either side.
 */
package com.solrovia.garrabex.sdk.tidal;

import com.solrovia.garrabex.sdk.controller.RepeatMode;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlaybackResult;
import com.solrovia.garrabex.sdk.player.RepeatablePlayer;

class PlaybackServiceProxy implements RepeatablePlayer {

    /**
     * The JVM initializes SingletonHolder, and so builds the one instance, on the first
     * getInstance() call, and class initialization runs only once even with concurrent callers.
     */
    private static class SingletonHolder {
        private static final PlaybackServiceProxy instance = new PlaybackServiceProxy();
    }

    static PlaybackServiceProxy getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Fetched once at construction, so the proxy keeps whatever TidalSingleton.getInstance()
     * returned at that moment.
     */
    private final TidalSingleton delegate = TidalSingleton.getInstance();

    private PlaybackServiceProxy() {
    }

    @Override
    public PlaybackResult prepare(MediaSource mediaSource, boolean flag, ZoneId zoneId) {
        return delegate.checkNextPlayback(mediaSource, flag, zoneId);
    }

    @Override
    public void release() {
        delegate.reset();
    }

    @Override
    public boolean startPlayback(MediaSource mediaSource, ZoneId zoneId, boolean flag) {
        return this.delegate.restartQueue(mediaSource, zoneId, flag);
    }

    @Override
    public boolean isReady(MediaSource mediaSource, ZoneId zoneId) {
        return delegate.isSourceReady(mediaSource, zoneId);
    }

    @Override
    public boolean isPlaying() {
        return this.delegate.hasNextTrack();
    }

    /**
     * mediaSource is not passed on; only flag and zoneId reach the delegate. requestPause behaves the
     * same way.
     */
    @Override
    public boolean requestPlay(MediaSource mediaSource, boolean flag, ZoneId zoneId) {
        return this.delegate.skipToNext(flag, zoneId);
    }

    @Override
    public boolean requestPause(MediaSource mediaSource, boolean flag, ZoneId zoneId) {
        return this.delegate.goToPreviousTrack(flag, zoneId);
    }

    @Override
    public PlaybackResult getPlaybackStatus(MediaSource mediaSource, ZoneId zoneId) {
        return this.delegate.checkPreviousPlayback(mediaSource, zoneId);
    }

    @Override
    public RepeatMode getRepeatMode() {
        return this.delegate.getRepeatMode();
    }

    @Override
    public void pause() {
        this.delegate.cycleRepeatMode();
    }

    @Override
    public void stop() {
        // Passes the negation of isPlaying(), which is delegate.hasNextTrack(): true there sends
        // false to setShuffle, false sends true.
        this.delegate.setShuffle(!this.isPlaying());
    }

    @Override
    public void stopAll() {
        delegate.onResume();
    }
}
