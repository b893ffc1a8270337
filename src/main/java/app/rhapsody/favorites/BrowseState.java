/*
 * Keeps browse settings as raw strings and turns them back into enum types when read. Each enum
 * setter stores the enum's getValue() string, and each getter rebuilds the enum with fromValue.
 */
package app.rhapsody.favorites;

import app.rhapsody.nowplaying.ContainerTrackLoader;

import com.solrovia.garrabex.sdk.rhapsody.RhapsodyConstants;

public class BrowseState {
    private String providerId;
    private String sortOrder;
    private String sortType;
    private boolean ascending;

    public BrowseState() {
    }

    public ContainerTrackLoader.ContainerType getSortOrder() {
        return ContainerTrackLoader.ContainerType.fromValue(this.sortOrder);
    }

    public ContentType getSortType() {
        return ContentType.fromValue(this.sortType);

    }

    public boolean isAscending() {
        return this.ascending;
    }

    /**
     * A null argument leaves the stored value as it was instead of clearing it; the same holds for
     * setProviderId.
     */
    public void setSortOrder(ContainerTrackLoader.ContainerType containerType) {
        if(containerType != null) {
            this.sortOrder = containerType.getValue();
        }
    }

    public void setProviderId(RhapsodyConstants.MediaType mediaType) {
        if(mediaType != null) {
            this.providerId = mediaType.getValue();
        }
    }

    /**
     * Unlike the other setters, this stores the raw string with no null check; getSortType
     * converts it when read.
     */
    public void setSortType(String sortType) {
        this.sortType = sortType;
    }

    public void setAscending(boolean ascending) {
        this.ascending = ascending;
    }
}
