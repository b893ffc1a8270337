/*
 * Serializable holder for a container's id, name, image URL and label; getId turns a null id into
 * an empty string.
 */
package com.solrovia.garrabex.sdk.amazon;

import java.io.Serializable;

public class ContainerInfo implements Serializable {

    private String id;
    private String name;
    private String imageUrl;
    private String label;

    /**
     * The argument order is name, id, image; label starts null, and imageUrl can only be set here.
     */
    public ContainerInfo(String mName, String mContainerId, String mImageUri) {
        this.name = mName;
        this.id = mContainerId;
        this.imageUrl = mImageUri;
    }

    /**
     * Example: new ContainerInfo("Mix", null, url).getId() returns "", while toString still prints
     * mId='null'.
     */
    public String getId() {
        return (this.id == null) ? "" : this.id;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getLabel() {
        return label;
    }

    public String getName() {
        return name;
    }


    public void setId(String id) {
        this.id = id;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "ContainerInfo{" +
                "mName='" + name + '\'' +
                ", mId='" + id + '\'' +
                ", mImageUrl='" + imageUrl + '\'' +
                ", mLabel='" + label + '\'' +
                '}';
    }

}
