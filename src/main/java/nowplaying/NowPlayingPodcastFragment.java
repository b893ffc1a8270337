package nowplaying;

import com.solrovia.garrabex.sdk.tunein.models.NowPlayingDataSet;

import app.tunein.TuneInManager;

/**
 * TuneIn now playing for a podcast episode (Topic or AudioClip): the show's title names the screen.
 */
public class NowPlayingPodcastFragment extends NowPlayingStationsFragment {

    @Override
    protected int getTipId() {
        return 112;
    }

    @Override
    protected ContentType getContentType() {
        return ContentType.PODCAST;
    }

    @Override
    protected NowPlayingDataSet getNowPlayingData() {
        return TuneInManager.getInstance().getNowPlaying();
    }

    @Override
    protected CharSequence getTitleText() {
        NowPlayingDataSet data = getNowPlayingData();
        return data != null ? data.getHeaderTitle() : null;
    }
}
