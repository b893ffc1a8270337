package app.teldavia.playback;

import app.preset2.Preset;
import app.sling2.SlingData;
import app.source.factory.SourceFactory;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.teldavia.TeldaViaManager;
import com.solrovia.garrabex.sdk.teldavia.models.Episode;

import java.util.List;

/**
 * Describes TeldaVia playback for moving it to other speakers: the episode's show, title, art and
 * stream. Nothing is described when no episode is known.
 */
public class MediaTrackFactory implements SourceFactory {

    @Override
    public SlingData createSource(Preset preset, MediaSource mediaSource, String name, List items) {
        Episode episode;
        try {
            episode = new Gson().fromJson(preset.getPresetExtraData(), Episode.class);
        } catch (JsonSyntaxException e) {
            return null;
        }
        return episode != null ? describe(episode, mediaSource, name, items, preset.isCriticalListeningEnabled() ? 1 : 0) : null;
    }

    @Override
    public SlingData createSourceForController(ZoneId zoneId, MediaSource mediaSource, String name, List items) {
        Object attachment = TeldaViaManager.getInstance().getAttachment();
        return attachment instanceof Episode ? describe((Episode) attachment, mediaSource, name, items, 0) : null;
    }

    @Override
    public boolean isPlayerSupported(MediaSource mediaSource) {
        return mediaSource == MediaSource.TELDAVIA_EPISODE || mediaSource == MediaSource.TELDAVIA_RADIO;
    }

    private static SlingData describe(Episode episode, MediaSource mediaSource, String name, List items, int criticalListening) {
        return new SlingData(name, items, mediaSource.getDisplayName(), "", "", episode.getId(), episode.getShowTitle(),
                episode.getImageUrl() != null ? episode.getImageUrl() : "", "", episode.getShowTitle(), episode.getLongTitle(),
                "episode", episode.getStreamUrl() != null ? episode.getStreamUrl() : "", criticalListening);
    }
}
