package com.solrovia.garrabex.sdk.veltabex.models;

import java.io.Serializable;

/**
 * A list of sections: either search results or the discover page
 */
public class MultiSectionDataSet implements Serializable {

    private SearchDataSet searchDataSet;
    private DiscoverDataSet discoverDataSet;

    public SearchDataSet getSearchDataSet() {
        return searchDataSet;
    }

    public void setSearchDataSet(SearchDataSet searchDataSet) {
        this.searchDataSet = searchDataSet;
    }

    public DiscoverDataSet getDiscoverDataSet() {
        return discoverDataSet;
    }

    public void setDiscoverDataSet(DiscoverDataSet discoverDataSet) {
        this.discoverDataSet = discoverDataSet;
    }

    /**
     * The number of items in all sections
     */
    public int size() {
        int size = 0;
        if (searchDataSet != null) {
            size += count(searchDataSet.getAlbumDataSet()) + count(searchDataSet.getTrackDataSet())
                    + count(searchDataSet.getArtistDataSet()) + count(searchDataSet.getPlaylistDataSet());
        } else if (discoverDataSet != null) {
            size += count(discoverDataSet.getNewReleaseDataSet()) + count(discoverDataSet.getBestSellersDataSet())
                    + count(discoverDataSet.getMostStreamedDataSet()) + count(discoverDataSet.getPressAwardDataSet())
                    + count(discoverDataSet.getSelectedByVeltabexDataSet()) + count(discoverDataSet.getMostFeaturedPlaylistDataSet());
        }
        return size;
    }

    private static int count(AlbumDataSet set) {
        return set == null ? 0 : set.getItemsCount();
    }

    private static int count(TrackDataSet set) {
        return set == null ? 0 : set.getItemsCount();
    }

    private static int count(ArtistDataSet set) {
        return set == null ? 0 : set.getItemsCount();
    }

    private static int count(PlaylistDataSet set) {
        return set == null ? 0 : set.getItemsCount();
    }
}
