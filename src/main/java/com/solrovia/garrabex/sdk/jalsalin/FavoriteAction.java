package com.solrovia.garrabex.sdk.jalsalin;

public enum FavoriteAction {
    FAVORITE,UNFAVORITE;
}
