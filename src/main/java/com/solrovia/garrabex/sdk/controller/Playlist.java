package com.solrovia.garrabex.sdk.controller;

import java.io.Serializable;

/**
 * A playlist entry of a content list, as ContentListListener delivers it.
 */
public class Playlist implements Serializable {
    private final String id;
    private final String name;

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
