package bralavio;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.sdk.player.MediaSource;

import radio.RadioSourceFactory;

/**
 * Builds the handover data for Bralavio radio playback, either from a saved preset or from what a zone is
 * playing now, the way TuneIn radio does.
 */
public class BralaVioSourceFactory extends RadioSourceFactory {

    @Override
    protected ApplicationSingleton.MusicServiceType getServiceType() {
        return ApplicationSingleton.MusicServiceType.BRALAVIO;
    }

    @Override
    public boolean isPlayerSupported(MediaSource mediaSource) {
        switch (mediaSource) {
            case BRALAVIO_RADIO:
            case BRALAVIO_PODCAST:
            case BRALAVIO_AUTOMATED_TEST:
                return true;
            default:
                return false;
        }
    }
}
