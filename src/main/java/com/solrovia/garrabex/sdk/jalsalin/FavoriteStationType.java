package com.solrovia.garrabex.sdk.jalsalin;

public enum FavoriteStationType {
    X;
}
