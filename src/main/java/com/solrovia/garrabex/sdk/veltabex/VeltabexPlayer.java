/*
 * Adapts the shared VeltabexEngine to the BasicPlayer interface as a lazily built singleton. Each
 * override forwards to one engine method and often drops arguments: requestPlay keeps only the
 * zone, requestPause only startPlaying and the zone, and getPlaybackStatus always sends false as
 * its second argument. The player holds no state beyond the engine reference, so every answer it
 * gives comes from the engine.
 */
package com.solrovia.garrabex.sdk.veltabex;

import com.solrovia.garrabex.sdk.controller.RepeatMode;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.BasicPlayer;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlaybackResult;
import com.solrovia.garrabex.sdk.veltabex.models.VeltabexException;

/**
 * Player that delegates to the shared {@link VeltabexEngine}.
 */
public class VeltabexPlayer implements BasicPlayer {

    /**
     * Bound when the singleton is built, so the first getInstance() call also triggers
     * VeltabexEngine.getInstance().
     */
    private final VeltabexEngine engine = VeltabexEngine.getInstance();

    static VeltabexPlayer getInstance() {
        return VeltabexPlayer.SingletonHolder.instance;
    }

    /**
     * With a private constructor, the holder below is the only place an instance is created.
     */
    private VeltabexPlayer() {}

    @Override
    public boolean requestPlay(MediaSource mediaSource, boolean startPlaying, ZoneId zoneId) {
        // mediaSource and startPlaying are not passed on; the result depends only on the zone.
        return engine.goToPreviousTrack(zoneId);
    }

    @Override
    public void release() {
        engine.onTrackFinished();
    }

    @Override
    public PlaybackResult prepare(MediaSource mediaSource, boolean success, ZoneId zoneId) {
        return engine.getNextResult(mediaSource, success, zoneId);
    }

    @Override
    public boolean requestPause(MediaSource mediaSource, boolean startPlaying, ZoneId zoneId) {
        return engine.goToNextTrack(startPlaying, zoneId);
    }

    @Override
    public boolean startPlayback(MediaSource mediaSource, ZoneId zoneId, boolean startPlaying) {
        return engine.restartQueue(mediaSource, zoneId, startPlaying);
    }

    @Override
    public void pause() {
        engine.stopPlayback();
    }

    @Override
    public boolean isPlaying() {
        // This reads the same flag that stop() flips.
        return engine.hasNext();
    }

    /**
     * Toggles the shuffle state of the engine.
     */
    @Override
    public void stop() {
        // This reads hasNext() and writes its negation, so two calls in a row restore the starting
        // value.
        engine.setRepeatAllOrOne(!engine.hasNext());
    }

    @Override
    public void stopAll() {
        engine.onSourceDone();
    }

    @Override
    public boolean isReady(MediaSource mediaSource, ZoneId zoneId) {
        // A VeltabexException is printed and turned into false. Callers cannot tell a failed check
        // from a source that is not ready.
        try {
            return engine.isReady(mediaSource, zoneId);
        } catch (VeltabexException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public RepeatMode getRepeatMode() {
        return engine.getRepeatMode();
    }

    @Override
    public PlaybackResult getPlaybackStatus(MediaSource mediaSource, ZoneId zoneId) { return engine.getPreviousResult(mediaSource, false, zoneId); }

    private abstract static class SingletonHolder {
        private static final VeltabexPlayer instance = new VeltabexPlayer();
    }
}
