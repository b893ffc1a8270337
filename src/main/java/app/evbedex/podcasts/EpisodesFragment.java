/*
 * Shows the episodes of one podcast, whose serialized model arrives in the fragment arguments.
 * onCreate extracts the model. The header methods, the subtitle and loadEpisodes then all read the
 * same podcast field. The header is shown and blurred, and its image, title and description come
 * straight from the model. The fragment must be created with that argument, because every one of
 * these methods dereferences the field.
 */
package app.evbedex.podcasts;

import android.os.Bundle;

import app.evbedex.fetch.EpisodeLoader;

import com.solrovia.garrabex.LayoutResourceIds;
import com.solrovia.garrabex.evbedex.ui.widgets.AbsEpisodesFragment;
import com.solrovia.garrabex.sdk.evbedex.EvbeDexService;
import com.solrovia.garrabex.sdk.evbedex.models.EpisodeDataSet;
import com.solrovia.garrabex.sdk.evbedex.models.Podcast;
import com.solrovia.garrabex.sdk.evbedex.models.EvbeDexException;

public class EpisodesFragment extends AbsEpisodesFragment implements EpisodeLoader {

    private Podcast podcast;

    @Override
    protected int getHeaderLayoutId() {
        return LayoutResourceIds.episodesHeader;
    }

    @Override
    protected String getHeaderImageUrl() {
        // The primary and secondary header images are the same single podcast image.
        return podcast.getImage();
    }

    @Override
    protected String getHeaderSecondaryImageUrl() {
        return podcast.getImage();
    }

    @Override
    protected String getHeaderSubtitle() {
        return podcast.getTitle();
    }

    @Override
    protected String getHeaderDetail() {
        return podcast.getDescription();
    }

    @Override
    protected boolean shouldShowHomeUp() {
        return true;
    }

    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

    @Override
    protected boolean shouldShowHeader() {
        return true;
    }

    @Override
    protected boolean shouldUseBlurredHeader() {
        // The header is blurred, and with shouldShowHeader returning true it is always displayed.
        return true;
    }

    @Override
    public EpisodeDataSet loadEpisodes(EvbeDexService evbeDexService, int accountId, int deviceId, Object mMarkets) throws EvbeDexException {
        int[] podcastIds = new int[1];
        // Exactly one podcast id is sent. The podcast must have been set in onCreate before
        // loading.
        podcastIds[0] = podcast.getID();
        // The argument order is device id, then account id, then the ids. Unlike the podcast
        // loaders in this package, no offset is passed.
        return evbeDexService.getEpisodes(deviceId, accountId, podcastIds);
    }

    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.evbedex.ui.podcasts.EpisodesFragment.episodes_failure";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.evbedex.ui.podcasts.EpisodesFragment.episodes_success";
    }

    @Override
    protected String getDataKey() {
        return "EpisodesFragment";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The cast needs the argument under this key to be a Podcast. A missing key leaves the
            // field null.
            podcast = (Podcast) getArguments().getSerializable("com.solrovia.garrabex.evbedex.extra.podcast_model");
        }
    }

    @Override
    protected CharSequence getSubtitle() {
        // The action bar subtitle repeats the header subtitle, the podcast title.
        return podcast.getTitle();
    }
}
