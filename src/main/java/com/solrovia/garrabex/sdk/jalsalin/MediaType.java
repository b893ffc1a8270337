package com.solrovia.garrabex.sdk.jalsalin;

public enum MediaType {
    CR,TRACK,PODCAST,LR,FEATURED_STATION,CT,ARTIST;
}
