/*
 * Track version of the now-playing screen, with shuffle, previous, play/pause, next and repeat
 * controls, every one enabled. Repeat and shuffle state are read from the service. Previous stops
 * the service's playback before the base handles the tap, and shuffle flips the service's flag
 * before the base handles it.
 */
package rhapsody.nowplaying;

import android.view.View;

import com.solrovia.garrabex.ResourceIdsSetTwo;
import com.solrovia.garrabex.sdk.controller.RepeatMode;
import com.solrovia.garrabex.sdk.player.MediaSource;

import java.util.ArrayList;

/**
 * Implementation of {@link AbsRhapsodyNowPlayingFragment} shows the track now playing view.
 */
public class RhapsodyTrackNowPlayingFragment extends AbsRhapsodyNowPlayingFragment {

    @Override
    protected MediaSource getMediaSource() {
        return MediaSource.RHAPSODY_TRACK;
    }

    @Override
    protected CharSequence getTitleText() {
        // Defers fully to the base title.
        return super.getTitleText();
    }

    @Override
    protected RepeatMode getRepeatMode() {
        return rhapsodyManager.getRepeatMode();
    }

    @Override
    protected ArrayList getControlButtons() {
        ArrayList<ControlButton> buttons = new ArrayList<>();
        buttons.add(ControlButton.SHUFFLE);
        buttons.add(ControlButton.PREVIOUS_TRACK);
        buttons.add(ControlButton.PLAY_PAUSE);
        buttons.add(ControlButton.NEXT_TRACK);
        buttons.add(ControlButton.REPEAT);
        return buttons;
    }

    @Override
    protected boolean showsProgressBar() {
        return true;
    }

    @Override
    protected boolean isSeekEnabled() {
        // The progress bar is shown but cannot be dragged to seek.
        return false;
    }

    @Override
    protected boolean isShuffleEnabled() {
        return rhapsodyManager.isShuffle();
    }

    @Override
    protected boolean isButtonEnabled(ControlButton button) {
        // In the track view every control is enabled.
        return true;
    }

    @Override
    protected void onPreviousTrackClicked(View view) {
        // The service's playback is stopped first, then the base handles the tap.
        rhapsodyManager.stopPlayback();
        super.onPreviousTrackClicked(view);
    }

    @Override
    protected void onShuffleClicked(View view) {
        // Flips the service's flag from its current value, so on becomes off and off becomes on;
        // the base then runs, and isShuffleEnabled already reads the new value.
        rhapsodyManager.setShuffleEnabled(!rhapsodyManager.isShuffle());
        super.onShuffleClicked(view);
    }

    @Override
    protected int getMenuResId() {
        return ResourceIdsSetTwo.trackNowPlayingMenu;
    }
}
