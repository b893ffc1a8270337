package com.solrovia.garrabex.sdk.rhapsody.models;

/**
 * Kind of catalog item a search or a favourites list is about.
 */
public enum TypeEnum {
    TRACK("track"),
    ALBUM("album"),
    ARTIST("artist"),
    PLAYLIST("playlist"),
    STATION("station"),
    GENRE("genre");

    private final String value;

    TypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
