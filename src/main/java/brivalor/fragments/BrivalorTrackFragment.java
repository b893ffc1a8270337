/*
 * Shows playback for BRIVALOR tracks, reading repeat mode and shuffle availability from
 * brivalorManager and releasing it on reset before the base reset runs. Unlike the station screen
 * it is not a live stream and allows seeking. The save and restore hooks are empty, so no extra
 * state is kept across recreation.
 */
package brivalor.fragments;

import android.os.Bundle;
import android.view.View;

import app.brivalor.lists.BrivalorTrackPresetFragment;

import com.solrovia.garrabex.sdk.controller.RepeatMode;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.widget.BasePlaybackFragment;

import java.util.ArrayList;

/**
 * Playback screen for BRIVALOR tracks, with shuffle, previous, play/pause, next and repeat.
 */
public class BrivalorTrackFragment extends BrivalorTrackPresetFragment {

    @Override
    protected RepeatMode getRepeatMode() {
        return brivalorManager.getRepeatMode();
    }

    @Override
    protected boolean isLiveStream() {
        return false;
    }

    @Override
    protected boolean isSeekEnabled() {
        return true;
    }

    @Override
    protected boolean isShuffleEnabled() {
        // Shuffle is offered only while the manager reports itself initialized.
        return brivalorManager.isInitialized();
    }

    @Override
    protected MediaSource getMediaSource() {
        return MediaSource.BRIVALOR_TRACK;
    }

    @Override
    protected CharSequence getTitleText() {
        // Adds nothing; the title comes unchanged from the base.
        return super.getTitleText();
    }

    @Override
    protected ArrayList getControlButtons() {
        ArrayList<BasePlaybackFragment.ControlButton> buttons = new ArrayList<>();
        buttons.add(BasePlaybackFragment.ControlButton.SHUFFLE);
        buttons.add(BasePlaybackFragment.ControlButton.PREVIOUS_TRACK);
        buttons.add(BasePlaybackFragment.ControlButton.PLAY_PAUSE);
        buttons.add(BasePlaybackFragment.ControlButton.NEXT_TRACK);
        buttons.add(BasePlaybackFragment.ControlButton.REPEAT);
        return buttons;
    }

    @Override
    protected void onResetClicked(View v) {
        // The manager is released first, so the base reset runs after that release.
        brivalorManager.release();
        super.onResetClicked(v);
    }

    @Override
    protected void onSaveState(Bundle bundle) {
    }

    @Override
    protected void onRestoreState(Bundle bundle) {
    }

    @Override
    protected void onShuffleClicked(View v) {
        brivalorManager.setShuffle(!brivalorManager.isInitialized());
        super.onShuffleClicked(v);
    }
}
