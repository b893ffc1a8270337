package com.solrovia.garrabex.sdk.jalsalin;

public enum VoteType {
    THUMBS_UP,THUMBS_DOWN,RESET;
}
