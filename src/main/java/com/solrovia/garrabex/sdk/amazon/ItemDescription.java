package com.solrovia.garrabex.sdk.amazon;

import java.io.Serializable;

public class ItemDescription implements Serializable {

    private static final long serialVersionUID = 1L;

    private String itemLabel;
    private String subTitle;
    private String artistName;
    private String imageUrl;
    private ImageInfo imageInfo;
    private boolean deEmphasize;
    private Playable playable;
    private NavigationNodeSummary navigationNodeSummary;

    public String getItemLabel() {
        return this.itemLabel;
    }

    public void setItemLabel(String itemLabel) {
        this.itemLabel = itemLabel;
    }

    public String getSubTitle() {
        return this.subTitle;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public String getArtistName() {
        return this.artistName;
    }

    public void setArtistName(String artistName) {
        this.artistName = artistName;
    }

    public String getImageUrl() {
        return this.imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public ImageInfo getImageInfo() {
        return this.imageInfo;
    }

    public void setImageInfo(ImageInfo imageInfo) {
        this.imageInfo = imageInfo;
    }

    public boolean isDeEmphasize() {
        return this.deEmphasize;
    }

    public void setDeEmphasize(boolean deEmphasize) {
        this.deEmphasize = deEmphasize;
    }

    public Playable getPlayable() {
        return this.playable;
    }

    public void setPlayable(Playable playable) {
        this.playable = playable;
    }

    public NavigationNodeSummary getNavigationNodeSummary() {
        return this.navigationNodeSummary;
    }

    public void setNavigationNodeSummary(NavigationNodeSummary navigationNodeSummary) {
        this.navigationNodeSummary = navigationNodeSummary;
    }
}
