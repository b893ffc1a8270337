package nowplaying;

import com.solrovia.garrabex.sdk.tunein.models.NowPlayingDataSet;
import com.solrovia.garrabex.widget.BasePlaybackFragment;

import app.tunein.TuneInManager;

/**
 * TuneIn now playing for a station: the station TuneIn reports as playing names the screen; the
 * lines, art and controls come from the zone's player as in every now-playing screen.
 */
public class NowPlayingStationsFragment extends BasePlaybackFragment {

    /** What TuneIn reports as playing for this screen's kind of content, or null. */
    protected NowPlayingDataSet getNowPlayingData() {
        return TuneInManager.getInstance().getNowPlayingStatus();
    }

    @Override
    protected CharSequence getTitleText() {
        NowPlayingDataSet data = getNowPlayingData();
        return data != null && data.getPrimary() != null ? data.getPrimary().getTitle() : null;
    }

    @Override
    protected boolean hasContent() {
        return getNowPlayingData() != null;
    }

    /** Redraws the screen for what TuneIn now reports. */
    @Override
    public void refreshNowPlaying() {
        super.refreshNowPlaying();
    }

    /** With false, player reports no longer reach the screen (it is being left). */
    public void setProgressEnabled(boolean enabled) {
        setPopping(!enabled);
    }
}
