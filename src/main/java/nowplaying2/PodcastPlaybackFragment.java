package nowplaying2;

import telretia.StationItem;

/**
 * Now-playing screen of a bralaVio podcast: the playing podcast's name and art.
 */
public class PodcastPlaybackFragment extends AbstractNowPlayingFragment {

    @Override
    protected ContentType getContentType() {
        return ContentType.PODCAST;
    }

    /**
     * The tap-target id of this screen's permission prompt. The radio screen uses 109.
     */
    @Override
    protected int getSourceId() {
        return 110;
    }

    @Override
    protected String getTitleText() {
        StationItem podcast = nowPlaying.getCurrentPodcast();
        return podcast != null ? podcast.getName() : null;
    }

    @Override
    protected String getAlbumArtUrl() {
        StationItem podcast = nowPlaying.getCurrentPodcast();
        if (podcast == null) {
            return null;
        }
        return podcast.getImageUrl() != null ? podcast.getImageUrl() : podcast.getFallbackImageUrl();
    }
}
