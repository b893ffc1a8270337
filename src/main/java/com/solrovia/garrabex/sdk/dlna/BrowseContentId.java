package com.solrovia.garrabex.sdk.dlna;

import java.io.Serializable;

/**
 * One container (folder, album ...) in a browse result.
 */
public class BrowseContentId implements Serializable {
    private static final long serialVersionUID = -4120981176513946081L;

    private String mContentId;
    private String mTitleName;
    private String mThumbnailUrl;
    private ClassType mClassType;

    public String getContentId() { return mContentId; }

    public String getTitleName() { return mTitleName; }

    public String getThumbnailUrl() { return mThumbnailUrl; }

    public ClassType getClassType() { return mClassType; }

    public void setContentId(String contentId) { this.mContentId = contentId; }

    public void setTitleName(String titleName) { this.mTitleName = titleName; }

    public void setThumbnailUrl(String thumbnailUrl) { this.mThumbnailUrl = thumbnailUrl; }

    public void setClassType(ClassType classType) { this.mClassType = classType; }
}
