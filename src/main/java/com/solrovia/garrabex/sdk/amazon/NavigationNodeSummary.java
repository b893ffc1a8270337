package com.solrovia.garrabex.sdk.amazon;

import java.io.Serializable;

public class NavigationNodeSummary implements Serializable {

    private static final long serialVersionUID = 1L;

    private String title;
    private String description;
    private String browsePath;
    private NavigationNodeDescription navigationNodeDescription;
    private Playable playable;

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getBrowsePath() {
        return this.browsePath;
    }

    public void setBrowsePath(String browsePath) {
        this.browsePath = browsePath;
    }

    public NavigationNodeDescription getNavigationNodeDescription() {
        return this.navigationNodeDescription;
    }

    public void setNavigationNodeDescription(NavigationNodeDescription navigationNodeDescription) {
        this.navigationNodeDescription = navigationNodeDescription;
    }

    public Playable getPlayable() {
        return this.playable;
    }

    public void setPlayable(Playable playable) {
        this.playable = playable;
    }
}
