package com.solrovia.garrabex.sdk.evbedex.models;

import java.io.Serializable;

/**
 * One page of podcasts
 */
public class PodcastDataSet implements Serializable {

    private Podcast[] podcasts;

    public Podcast[] getPodcasts() {
        return podcasts;
    }

    public void setPodcasts(Podcast[] podcasts) {
        this.podcasts = podcasts;
    }
}
