package nowplaying2;

import telretia.TrackItem;

/**
 * Now-playing screen of a bralaVio radio station: the playing station's name and art.
 */
public class RadioPlaybackFragment extends AbstractNowPlayingFragment {

    @Override
    protected ContentType getContentType() {
        return ContentType.RADIO;
    }

    /**
     * The tap-target id of this screen's permission prompt. The podcast screen uses 110.
     */
    @Override
    protected int getSourceId() {
        return 109;
    }

    @Override
    protected String getTitleText() {
        TrackItem station = nowPlaying.getCurrentStation();
        return station != null ? station.getName() : null;
    }

    @Override
    protected String getAlbumArtUrl() {
        TrackItem station = nowPlaying.getCurrentStation();
        if (station == null) {
            return null;
        }
        return station.getImageUrl() != null ? station.getImageUrl() : station.getFallbackImageUrl();
    }
}
