/*
 * Now-playing screen for single tracks, with full transport controls (shuffle, previous,
 * play/pause, next, repeat) and no progress bar. The repeat mode, playing state and skipping are
 * read from or sent to the facade. The media source is fixed once at creation. The action button
 * drops every listener this fragment registered, then broadcasts a log-out and opens a URI.
 */
package app.deezer.nowplaying;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.sdk.controller.RepeatMode;
import com.solrovia.garrabex.sdk.deezer.DeezerServiceFacade;
import com.solrovia.garrabex.sdk.player.MediaSource;

import java.util.ArrayList;

/**
 * Displays Now Playing information for a given track.
 */
public class DeezerTrackNowPlayingFragment extends BaseDeezerNowPlayingFragment {

    private boolean isArtist;

    @Override
    protected RepeatMode getRepeatMode() {
        return deezerManager.getRepeatMode();
    }

    @Override
    protected boolean isButtonHidden(ControlButton controlButton) {
        return false;
    }

    @Override
    protected boolean isHeaderVisible() {
        // The header is hidden only when the facade's remaining count is exactly 2; any other
        // count shows it.
        return DeezerServiceFacade.getInstance().getRemainingCount() != 2;
    }

    @Override
    protected boolean showsProgressBar() {
        return false;
    }


    @Override
    protected boolean allowsPlaybackControls() {
        return true;
    }

    @Override
    protected void onFragmentCreated(Bundle bundle) {
        super.onFragmentCreated(bundle);

        // Read once, so getMediaSource keeps this choice for as long as the fragment lives, even
        // if the facade's flag changes later.
        isArtist = deezerManager.isStreamingEnabled();
    }

    /**
     * The zone, player, event and metadata listeners are removed first, so no callbacks reach this
     * fragment while the log-out broadcast and URI opening take it off screen.
     */
    @Override
    protected void onActionButtonClicked(View v) {
        zoneUtils.unregisterListener(this);

        playbackController.removePlayerEventListener(this,
                getZone());

        playbackController.removeEventListenerForZone(this, getZone());

        playbackController.removeMetadataListenerForZone(this, getZone());

        Intent intent = new Intent();
        intent.setAction("com.solrovia.garrabex.deezer.log_out");
        getLocalBroadcastManager().sendBroadcast(intent);

        ApplicationSingleton.openUri(getActivity(),
                Uri.parse(deezerManager.getSessionToken()));
    }

    @Override
    protected boolean isPlaying() {
        return deezerManager.isPlaying();
    }

    @Override
    protected MediaSource getMediaSource() {
        return isArtist ? MediaSource.DEEZER_ARTIST : MediaSource.DEEZER_TRACK;
    }

    @Override
    protected CharSequence getSubtitle() {
        return super.getSubtitle();
    }

    @Override
    protected ArrayList getControlButtons() {
        ArrayList<ControlButton> ablePlaybackButtons = new ArrayList<>();
        ablePlaybackButtons.add(ControlButton.SHUFFLE);
        ablePlaybackButtons.add(ControlButton.PREVIOUS_TRACK);
        ablePlaybackButtons.add(ControlButton.PLAY_PAUSE);
        ablePlaybackButtons.add(ControlButton.NEXT_TRACK);
        ablePlaybackButtons.add(ControlButton.REPEAT);
        return ablePlaybackButtons;
    }


    @Override
    protected void onShuffleClicked(View v) {
        deezerManager.setShuffle(!deezerManager.isPlaying());
        super.onShuffleClicked(v);
    }


    /**
     * The facade advances first. After that the base class either goes on with its skip handling
     * or broadcasts skip_limit_reached.
     */
    @Override
    protected void onNextTrackClicked(View v) {
        deezerManager.playNextTrack();
        super.onNextTrackClicked(v);
    }
}
