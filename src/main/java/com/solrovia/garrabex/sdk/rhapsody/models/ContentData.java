package com.solrovia.garrabex.sdk.rhapsody.models;

import java.io.Serializable;

/**
 * One block of a post's body text.
 */
public class ContentData implements Serializable {

    private static final long serialVersionUID = 1L;
    private String mType;
    private String mContent;

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        this.mType = type;
    }

    public String getContent() {
        return mContent;
    }

    public void setContent(String content) {
        this.mContent = content;
    }
}
