/*
 * Adapts the ControllablePlayer interface onto the manager returned by
 * DeezerPlaybackManager.getInstance(), which is captured once when the singleton is built. Most
 * methods forward to a single manager method and return its result unchanged. stop reads
 * hasMoreTracks and passes the negation to setShuffle. prepare and getPlaybackStatus pass on fewer
 * arguments than they receive and drop the zone id. The class keeps no state of its own.
 */
package com.solrovia.garrabex.sdk.deezer;

import com.solrovia.garrabex.sdk.controller.RepeatMode;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.ControllablePlayer;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlaybackResult;

/**
 * Delegates playback control for Deezer to {@link DeezerPlaybackManager}.
 */
class DeezerPlaybackController implements ControllablePlayer {

    /**
     * The holder class is initialised on the first call, so the JVM builds INSTANCE exactly once
     * without explicit locking.
     */
    static DeezerPlaybackController getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private DeezerPlaybackManager controller;

    private DeezerPlaybackController() {
        controller = DeezerPlaybackManager.getInstance();
    }

    @Override
    public boolean requestPlay(MediaSource forSource, boolean waitForRelease, ZoneId destinationZoneId) {
        return controller.skipToNext(forSource, waitForRelease, destinationZoneId);
    }

    @Override
    public void release() {
        controller.reset();
    }

    @Override
    public boolean requestPause(MediaSource forSource, boolean waitForRelease, ZoneId destinationZoneId) {
        return controller.playNext(forSource, waitForRelease, destinationZoneId);
    }

    @Override
    public void pause() {
        controller.cycleRepeatMode();
    }

    /**
     * Toggles shuffle.
     */
    @Override
    public void stop() {
        // hasMoreTracks is read first, so shuffle ends up true exactly when it reported false.
        controller.setShuffle(!controller.hasMoreTracks());
    }

    @Override
    public boolean isPlaying() {
        return controller.hasMoreTracks();
    }

    @Override
    public RepeatMode getRepeatMode() {
        return controller.getRepeatMode();
    }

    @Override
    public boolean startPlayback(MediaSource forSource, ZoneId destinationZoneId, boolean awaitDeleteResult) {
        return controller.resumePlayback(forSource, destinationZoneId, awaitDeleteResult);
    }

    @Override
    public PlaybackResult prepare(MediaSource forSource, boolean waitForRelease, ZoneId destinationZoneId) {
        return controller.getNextPlayerState(forSource, waitForRelease);
    }

    @Override
    public void stopAll() {
        controller.releaseResources();
    }

    @Override
    public boolean isReady(MediaSource forSource, ZoneId destinationZoneId) {
        return controller.playNextGapless(forSource, destinationZoneId);
    }

    @Override
    public PlaybackResult getPlaybackStatus(MediaSource forSource, ZoneId destinationZoneId) {
        return controller.getPreviousPlayerState(forSource);
    }

    /**
     * Keeps the singleton apart so it is not created until getInstance first touches this class.
     */
    private static abstract class InstanceHolder {
        private static final DeezerPlaybackController INSTANCE = new DeezerPlaybackController();
    }
}
