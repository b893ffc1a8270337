/*
 * Now-playing screen for radio playback. It builds on the base screen with a fixed control set of
 * play/stop and next, no options menu and a progress bar. Its subtitle is a radio title chosen
 * once at creation from the facade's radio type.
 */
package app.deezer.nowplaying;

import android.os.Bundle;

import com.solrovia.garrabex.sdk.deezer.DeezerRadioType;
import com.solrovia.garrabex.sdk.player.MediaSource;

import java.util.ArrayList;

/**
 * Displays now playing information for radio.
 */
public class DeezerRadioNowPlayingFragment extends BaseDeezerNowPlayingFragment {

    private DeezerRadioType radioType;
    private String radioTitle;

    @Override
    protected void onFragmentCreated(Bundle bundle) {
        super.onFragmentCreated(bundle);

        // The subtitle is fixed at creation from the radio type. A null type skips the switch and
        // leaves radioTitle null.
        radioType = deezerManager.getRadioType();

        if(radioType != null) {
            switch(radioType) {

                case DEFAULT_RADIO:
                    // For default radio the title is null when no current radio is set. USER_RADIO
                    // sets it to null explicitly.
                    radioTitle = deezerManager.getCurrentRadio() != null ?
                            deezerManager.getCurrentRadio().getRadioTitle() : null;
                    break;

                case ARTIST_RADIO:
                    radioTitle = deezerManager.getCurrentArtist().getArtistName();
                    break;
                case USER_RADIO:
                    radioTitle = null;
                    break;
            }
        }
    }

    @Override
    protected boolean showsProgressBar() {
        return true;
    }

    @Override
    protected boolean allowsPlaybackControls() {
        return false;
    }

    @Override
    protected int getMenuResId() {
        // -1 fails the base class's non-negative check, so no menu resource is inflated for radio.
        return -1;
    }

    @Override
    protected MediaSource getMediaSource() {
        return MediaSource.DEEZER_RADIO;
    }

    @Override
    protected CharSequence getSubtitle() {
        return radioTitle;
    }

    @Override
    protected ArrayList getControlButtons() {
        ArrayList<ControlButton> ablePlaybackButtons = new ArrayList<>();
        ablePlaybackButtons.add(ControlButton.PLAY_STOP);
        ablePlaybackButtons.add(ControlButton.NEXT_TRACK);
        return ablePlaybackButtons;
    }

}
