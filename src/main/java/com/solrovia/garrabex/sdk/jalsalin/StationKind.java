package com.solrovia.garrabex.sdk.jalsalin;

public enum StationKind {
    MOOD,ARTIST,TRACK,TALKSHOW,LIVE,COLLECTION;
}
