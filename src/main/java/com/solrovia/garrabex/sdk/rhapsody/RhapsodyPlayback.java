/*
 * Adapts a RhapsodyPlaybackService engine to the SessionPlayer interface. One lazily created
 * instance gets the engine when it is constructed, and every interface method calls that engine.
 * Some methods drop arguments the engine does not take. Besides the engine reference it keeps no
 * state, so any needed call order is the engine's concern.
 */
package com.solrovia.garrabex.sdk.rhapsody;

import com.solrovia.garrabex.sdk.controller.RepeatMode;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlaybackResult;
import com.solrovia.garrabex.sdk.player.SessionPlayer;

/**
 * Provides Rhapsody's implementation of the core services of the {@link SessionPlayer} interface.
 */
class RhapsodyPlayback implements SessionPlayer {

    private final RhapsodyPlaybackService engine;

    /**
     * Holder idiom: the JVM initializes this nested class, and so builds the single instance, on
     * the first getInstance call only, with no explicit locking.
     */
    private static abstract class InstanceHolder {
        private static final RhapsodyPlayback instance = new RhapsodyPlayback();
    }

    static RhapsodyPlayback getInstance() {
        return InstanceHolder.instance;
    }

    private RhapsodyPlayback () {
        engine = RhapsodyPlaybackService.getInstance();
    }

    /**
     * Only zoneId reaches the engine; the media source and the fromQueue flag are not passed on.
     */
    @Override
    public boolean requestPlay(MediaSource mediaSource, boolean fromQueue, ZoneId zoneId) {
        return engine.requestPlay(zoneId);
    }

    @Override
    public void release() {
        engine.release();
    }

    @Override
    public PlaybackResult prepare(MediaSource mediaSource, boolean fromQueue, ZoneId zoneId) {
        return engine.prepare(mediaSource, fromQueue, zoneId);
    }

    /**
     * The media source is dropped here; the engine receives only fromQueue and the zone.
     */
    @Override
    public boolean requestPause(MediaSource mediaSource, boolean fromQueue, ZoneId zoneId) {
        return engine.requestPause(fromQueue, zoneId);
    }

    @Override
    public boolean isSessionActive(ZoneId zoneId) {
        return engine.isSessionActive(zoneId);
    }

    @Override
    public boolean startPlayback(MediaSource mediaSource, ZoneId zoneId, boolean hlsPrepared) {
        return engine.startPlayback(mediaSource, zoneId, hlsPrepared);
    }

    @Override
    public void pause() {
        engine.pause();
    }

    @Override
    public void stop() {
        engine.setShuffleEnabled(!engine.isShuffleEnabled());
    }

    @Override
    public boolean isPlaying() {
        return engine.isShuffleEnabled();
    }

    @Override
    public RepeatMode getRepeatMode() {
        return engine.getRepeatMode();
    }

    @Override
    public void stopAll() {
        engine.stopAll();
    }

    @Override
    public boolean isReady(MediaSource mediaSource, ZoneId zoneId) {
        return engine.isReady(mediaSource, zoneId);
    }

    @Override
    public PlaybackResult getPlaybackStatus(MediaSource mediaSource, ZoneId zoneId) {
        return engine.getPlaybackStatus(mediaSource, zoneId);
    }
}
