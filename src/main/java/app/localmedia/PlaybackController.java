/*
 * Implements QueuePlayer for local media by forwarding each call to the shared
 * MediaBrowserSingleton in delegate. The calls map onto store operations by what each one invokes,
 * not by the interface method's name: requestPlay goes to the previous track, requestPause goes to
 * the next track, pause cycles the repeat mode, stop flips shuffle, and isPlaying reports shuffle.
 * The single instance comes from a lazily initialized holder.
 */
package app.localmedia;

import com.solrovia.garrabex.sdk.controller.RepeatMode;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlaybackResult;
import com.solrovia.garrabex.sdk.player.QueuePlayer;

public class PlaybackController implements QueuePlayer{

    private MediaBrowserSingleton delegate = MediaBrowserSingleton.getInstance();

    static PlaybackController getInstance(){
        return SingletonHolder.instance;
    }

    @Override
    public boolean requestPlay(MediaSource mediaSource, boolean arePlaylistsSeparated, ZoneId zoneId) {
        // Calls goToPreviousTrack with only the zone; mediaSource and arePlaylistsSeparated are
        // not passed on.
        return delegate.goToPreviousTrack(zoneId);
    }

    @Override
    public void release() {
        delegate.release();
    }

    @Override
    public PlaybackResult prepare(MediaSource mediaSource, boolean arePlaylistsSeparated, ZoneId zoneId) {
        return delegate.getNextTrackStatus(mediaSource, arePlaylistsSeparated, zoneId);
    }

    @Override
    public boolean requestPause(MediaSource mediaSource, boolean arePlaylistsSeparated, ZoneId zoneId) {
        // Calls goToNextTrack with the separation flag and the zone; mediaSource is dropped.
        return delegate.goToNextTrack(arePlaylistsSeparated, zoneId);
    }

    @Override
    public boolean startPlayback(MediaSource mediaSource, ZoneId zoneId, boolean isNextGapless) {
        return delegate.seekLocalTrack(mediaSource, zoneId, isNextGapless);
    }

    @Override
    public void pause() {
        // Forwards to cycleRepeatMode.
        delegate.cycleRepeatMode();
    }

    @Override
    public void stop() {
        // Reads shuffle and writes its negation; for example, false becomes setShuffle(true,
        // true).
        delegate.setShuffle(!delegate.isShuffle(), true);
    }

    @Override
    public boolean isPlaying() {
        // Returns the shuffle flag from the delegate.
        return delegate.isShuffle();
    }

    @Override
    public RepeatMode getRepeatMode() {
        return delegate.getRepeatMode();
    }

    @Override
    public void stopAll() {
        // Forwards to cancelPendingTask, the counterpart of the setPendingTask call reached
        // through LocalMediaRepository.setPagingListener.
        delegate.cancelPendingTask();
    }

    @Override
    public boolean isReady(MediaSource mediaSource, ZoneId zoneId) {
        return delegate.goToNextGaplessTrack(mediaSource, zoneId);
    }

    @Override
    public PlaybackResult getPlaybackStatus( MediaSource mediaSource, ZoneId zoneId) {
        return delegate.getPlaySongStatus(mediaSource, zoneId);
    }

    private static abstract class SingletonHolder {
        private static final PlaybackController instance = new PlaybackController();
    }
}
