package com.solrovia.garrabex.pandora.ui;

import android.os.Bundle;

import com.solrovia.garrabex.sdk.pandora.PandoraApi;
import com.solrovia.garrabex.sdk.pandora.models.CollectionDataSet;
import com.solrovia.garrabex.sdk.pandora.models.PandoraException;

import app.browse.PandoraCollectionFetchFragment;

/**
 * The listener's own Pandora stations, the first screen of PandoraActivity once signed in.
 */
public class PandoraStationListFragment extends PandoraCollectionFetchFragment {

    /**
     * One page of the listener's collection: the alternative feature ids name the kinds of
     * collection the account may list (premium accounts get artists, albums and tracks too).
     */
    @Override
    protected CollectionDataSet fetchCollections(int[] featureIds, int[] altFeatureIds, int sortField, int sortOrder, int batchSize, int startIndex, PandoraException pandoraException) {
        return PandoraApi.getInstance().getCollectionDataSet(altFeatureIds, startIndex, batchSize, sortField, sortOrder, pandoraException);
    }

    /**
     * The list's menu (sort, create station, genre stations, sign out) is this screen's.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * Back on the list, a station played or created meanwhile shows: the base reloads the
     * collections when a play left a pending tag.
     */
    @Override
    public void onResume() {
        super.onResume();
        onCollectionsUpdated();
    }

    /**
     * The list opens with the listener's quick mix, ahead of the stations.
     */
    @Override
    protected boolean isNowPlayingPopEnabled() {
        return true;
    }

    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.pandora.station_list_fail";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.pandora.station_list_success";
    }

    @Override
    protected String getDataKey() {
        return "PandoraStationListFragment";
    }
}
