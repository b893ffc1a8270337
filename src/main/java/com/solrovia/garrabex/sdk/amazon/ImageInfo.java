package com.solrovia.garrabex.sdk.amazon;

import java.io.Serializable;

public class ImageInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String uri;
    private int width;
    private int height;

    public String getUri() {
        return this.uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public int getWidth() {
        return this.width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return this.height;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
