package com.solrovia.garrabex.sdk.jalsalin;

public enum StartReason {
    PLAYLISTDETAILS,SONG2START;
}
