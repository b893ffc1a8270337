package com.solrovia.garrabex.sdk.deezer.models;

import java.io.Serializable;

/**
 * What is playing as a whole (album, playlist, radio, Flow): its id, name, image and the content
 * type value the speaker is told.
 */
public class ContainerInfo implements Serializable {

    private final String containerId;
    private final String containerName;
    private final String containerImageUrl;
    private final String serviceContentDescription;

    public ContainerInfo(String containerId, String containerName, String containerImageUrl, String serviceContentDescription) {
        this.containerId = containerId;
        this.containerName = containerName;
        this.containerImageUrl = containerImageUrl;
        this.serviceContentDescription = serviceContentDescription;
    }

    public String getContainerId() {
        return containerId;
    }

    public String getContainerName() {
        return containerName;
    }

    public String getContainerImageUrl() {
        return containerImageUrl;
    }

    public String getServiceContentDescription() {
        return serviceContentDescription;
    }
}
