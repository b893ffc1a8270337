package com.solrovia.garrabex.sdk.amazon;

import java.io.Serializable;

/**
 * What one browse of the music service returned: a node, a chunk of tracks, a redirection or an error.
 */
public class BrowseSuperSet implements Serializable {

    private static final long serialVersionUID = 1L;

    private NavigationNodeDescription nodeDescription;
    private TrackContainerChunkDescription trackChunkDesc;
    private RedirectionDetails redirectionDetails;
    private Error serverError;
    private boolean isBaseUrlChanged;

    public NavigationNodeDescription getNodeDescription() {
        return this.nodeDescription;
    }

    public void setNodeDescripiotn(NavigationNodeDescription nodeDescription) {
        this.nodeDescription = nodeDescription;
    }

    public TrackContainerChunkDescription getTrackChunkDesc() {
        return this.trackChunkDesc;
    }

    public void setTrackChunkDesc(TrackContainerChunkDescription trackChunkDesc) {
        this.trackChunkDesc = trackChunkDesc;
    }

    public RedirectionDetails getRedirectionDetails() {
        return this.redirectionDetails;
    }

    public void setRedirectionDetails(RedirectionDetails redirectionDetails) {
        this.redirectionDetails = redirectionDetails;
    }

    public Error getServerError() {
        return this.serverError;
    }

    public void setServerError(Error serverError) {
        this.serverError = serverError;
    }

    public void setIsBaseUrlChanged(boolean isBaseUrlChanged) {
        this.isBaseUrlChanged = isBaseUrlChanged;
    }
}
