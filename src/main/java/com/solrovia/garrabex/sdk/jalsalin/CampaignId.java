package com.solrovia.garrabex.sdk.jalsalin;

public enum CampaignId {
    PLAYLIST_COLLECTIONS,FORYOU_COLLECTIONS;
}
