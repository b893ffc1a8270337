package com.solrovia.garrabex.sdk.veltabex.models;

import java.io.Serializable;

/**
 * The sections of the Veltabex discover page
 */
public class DiscoverDataSet implements Serializable {

    private AlbumDataSet newReleaseDataSet;
    private AlbumDataSet bestSellersDataSet;
    private AlbumDataSet mostStreamedDataSet;
    private AlbumDataSet pressAwardDataSet;
    private AlbumDataSet selectedByVeltabexDataSet;
    private PlaylistDataSet mostFeaturedPlaylistDataSet;

    public AlbumDataSet getNewReleaseDataSet() {
        return newReleaseDataSet;
    }

    public void setNewReleaseDataSet(AlbumDataSet newReleaseDataSet) {
        this.newReleaseDataSet = newReleaseDataSet;
    }

    public AlbumDataSet getBestSellersDataSet() {
        return bestSellersDataSet;
    }

    public void setBestSellersDataSet(AlbumDataSet bestSellersDataSet) {
        this.bestSellersDataSet = bestSellersDataSet;
    }

    public AlbumDataSet getMostStreamedDataSet() {
        return mostStreamedDataSet;
    }

    public void setMostStreamedDataSet(AlbumDataSet mostStreamedDataSet) {
        this.mostStreamedDataSet = mostStreamedDataSet;
    }

    public AlbumDataSet getPressAwardDataSet() {
        return pressAwardDataSet;
    }

    public void setPressAwardDataSet(AlbumDataSet pressAwardDataSet) {
        this.pressAwardDataSet = pressAwardDataSet;
    }

    public AlbumDataSet getSelectedByVeltabexDataSet() {
        return selectedByVeltabexDataSet;
    }

    public void setSelectedByVeltabexDataSet(AlbumDataSet selectedByVeltabexDataSet) {
        this.selectedByVeltabexDataSet = selectedByVeltabexDataSet;
    }

    public PlaylistDataSet getMostFeaturedPlaylistDataSet() {
        return mostFeaturedPlaylistDataSet;
    }

    public void setMostFeaturedPlaylistDataSet(PlaylistDataSet mostFeaturedPlaylistDataSet) {
        this.mostFeaturedPlaylistDataSet = mostFeaturedPlaylistDataSet;
    }
}
