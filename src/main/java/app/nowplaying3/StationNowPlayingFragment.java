/*
 * Station version of the Now Playing screen. It keeps a queue, disallows skipping, hides the
 * progress bar and seeking, and offers a single play/stop button. It uses the current station's
 * name as the subtitle, falling back to the base subtitle when there is no station or no name.
 */
package app.nowplaying3;

import com.solrovia.garrabex.sdk.player.MediaSource;

import java.util.ArrayList;

/**
 * Fragment to represent the Station View of the Now Playing Screen.
 */

public class StationNowPlayingFragment extends AbstractNowPlayingFragment {

    @Override
    protected boolean hasQueue() {
        return true;
    }

    @Override
    protected int getAlbumArtSize() {
        return 109;
    }

    @Override
    protected boolean allowsPlaybackControls() {
        return true;
    }

    @Override
    protected boolean allowsSkipping() {
        return false;
    }

    @Override
    protected boolean showsProgressBar() {
        return false;
    }

    @Override
    protected boolean isSeekEnabled() {
        return false;
    }

    @Override
    protected MediaSource getMediaSource() {
        return MediaSource.EVBEDEX_STATION;
    }

    @Override
    protected CharSequence getSubtitle() {

        if (evbeDex.getCurrentStation() != null && evbeDex.getCurrentStation().getName() != null) {
            return evbeDex.getCurrentStation().getName();
        }
        return super.getSubtitle();
    }

    @Override
    protected ArrayList getControlButtons() {
        ArrayList<ControlButton> buttons = new ArrayList<>();

        // Play/stop is the only control button, which fits allowsSkipping returning false.
        buttons.add(ControlButton.PLAY_STOP);

        return buttons;
    }
}
