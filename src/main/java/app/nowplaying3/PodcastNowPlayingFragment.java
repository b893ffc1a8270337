/*
 * Podcast version of the Now Playing screen. It shows a progress bar with seeking, turns previous
 * and next into skips of 10 back and 30 forward in the controller's position units, and uses the
 * episode's podcast title as the subtitle. Around a skip the seek bar is hidden and disabled.
 * onProgressUpdate shows it again once the controller command reports that seeking is allowed and
 * playback is playing or paused.
 */
package app.nowplaying3;

import android.view.View;
import android.widget.SeekBar;

import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.MediaSource;

import util.StringUtils;

import java.util.ArrayList;

/**
 * Fragment to represent the Podcast View of the Now Playing Screen.
 */

public class PodcastNowPlayingFragment extends AbstractNowPlayingFragment {

    @Override
    protected int getAlbumArtSize() {
        return 110;
    }

    @Override
    protected boolean showsProgressBar() {
        return true;
    }

    @Override
    protected boolean isSeekEnabled() {
        return true;
    }

    @Override
    protected MediaSource getMediaSource() {
        return MediaSource.EVBEDEX_PODCAST;
    }



    @Override
    protected void onProgressUpdate(SeekBar seekBar, ZoneId playerController, MediaSource source, long durationMillis, long position) {
        // The command result is unboxed from Boolean, so a null result throws
        // NullPointerException. The seek bar changes only on a state change: it is hidden when
        // seeking is not allowed and it is enabled, and shown when seeking is allowed and it is
        // disabled.
        final boolean canShowSeek = (Boolean) playbackController.dispatchCommand(391806, "fe23ht2207d99r74oif169a5fwz035h634g65q64");
        if (!canShowSeek) {
            if (seekBar.isEnabled()) {
                seekBar.setVisibility(View.INVISIBLE);
                seekBar.setEnabled(false);
                onSeekBarStateChanged();
            }
        } else if (!seekBar.isEnabled()) {
            if (playbackController.isPlaying(playerController) || playbackController.isPaused(playerController)) {
                seekBar.setVisibility(View.VISIBLE);
                seekBar.setEnabled(true);
                onSeekBarStateChanged();
                // Refreshes the progress display right after the bar reappears.
                updateProgress(null);
            }
        }
    }

    @Override
    protected CharSequence getSubtitle() {

        if (evbeDex.getCurrentEpisode() != null &&
                StringUtils.isNotEmpty(evbeDex.getCurrentEpisode().getPodcastTitle())) {
            return evbeDex.getCurrentEpisode().getPodcastTitle();
        }
        return super.getSubtitle();
    }

    @Override
    protected void onNextTrackClicked(View view) {
        // The duration is cast to int and compared with the position plus 30. Example: position
        // 100 and duration 120 give 130, which is not below 120, so the click does nothing.
        int maxTime = (int) playbackController.getDuration(getZone());
        int currentTime = playbackController.getPosition(getZone());
        final int controllerSeekIncrement = 30;

        int nextSeek = currentTime + controllerSeekIncrement;

        if (nextSeek < maxTime) {
            // Hides the seek bar during the seek; onProgressUpdate shows it again.
            final SeekBar seekBar = (SeekBar) getControlView(ControlButton.SEEK_BAR);
            if (seekBar != null && seekBar.isEnabled()) {
                seekBar.setVisibility(View.INVISIBLE);
                seekBar.setEnabled(false);
                onSeekBarStateChanged();
            }
            onSeekStarted();
            playbackController.seekTo(nextSeek, getZone());
        }
    }

    @Override
    protected void onPreviousTrackClicked(View view) {

        int currentTime = playbackController.getPosition(getZone());
        final int controllerSeekIncrement = 10;

        int nextSeek = currentTime - controllerSeekIncrement;

        // A step that would land at 0 or below goes straight to 0 without hiding the seek bar.
        // Example: position 5 gives -5, so seekTo(0) is called.
        if (nextSeek > 0) {
            final SeekBar seekBar = (SeekBar) getControlView(ControlButton.SEEK_BAR);
            if (seekBar != null && seekBar.isEnabled()) {
                seekBar.setVisibility(View.INVISIBLE);
                seekBar.setEnabled(false);
                onSeekBarStateChanged();
            }
            onSeekStarted();
            playbackController.seekTo(nextSeek, getZone());
        } else {
            playbackController.seekTo(0, getZone());
        }
    }

    @Override
    protected ArrayList getControlButtons() {
        ArrayList<ControlButton> buttons = new ArrayList<>();

        buttons.add(ControlButton.METADATA_INFO);
        buttons.add(ControlButton.PREVIOUS_TRACK);
        buttons.add(ControlButton.PLAY_PAUSE);
        buttons.add(ControlButton.NEXT_TRACK);

        return buttons;
    }

    @Override
    protected boolean onStopSeek(SeekBar seekBar) {
        super.onStopSeek(seekBar);

        int maxTime = (int) playbackController.getDuration(getZone());
        // Progress is treated as a percentage of the duration. Example: with duration 200,
        // progress 96 gives 192, which is past 190, so true is returned. Progress 50 gives 100, so
        // false is returned and previous and next are disabled while the bar is enabled.
        double current = seekBar.getProgress() * 0.01 * maxTime;

        if ((int) current > maxTime - 10) {
            return true;
        } else {
            if (seekBar.isEnabled()) {
                setControlEnabled(getControlView(ControlButton.NEXT_TRACK), false, true);
                setControlEnabled(getControlView(ControlButton.PREVIOUS_TRACK), false, true);
            }
            return false;
        }
    }
}
