package nowplaying;

import com.solrovia.garrabex.R;
import com.solrovia.garrabex.sdk.tunein.models.NowPlayingDataSet;

import app.tunein.TuneInManager;
import nowplaying.info.PlayerInfoFragment;

/**
 * TuneIn now playing for a station: the station TuneIn reports as playing names the screen; the
 * lines come from what TuneIn reports, art and controls from the zone's player.
 */
public class NowPlayingStationsFragment extends PlayerInfoFragment {

    @Override
    protected int getTipId() {
        return 111;
    }

    @Override
    protected ContentType getContentType() {
        return ContentType.STATION;
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.tunein_now_playing_info;
    }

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
