package com.solrovia.garrabex.sdk.jalsalin;

public enum PlayedFromType {
    PLAYED_FROM_TYPE_LIVE_RADIO,PLAYED_FROM_TYPE_CUSTOM_TALK,PLAYED_FROM_TYPE_PLAYLIST_COLLECTION;
}
