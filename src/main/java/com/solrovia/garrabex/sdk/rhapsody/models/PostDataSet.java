package com.solrovia.garrabex.sdk.rhapsody.models;

import java.io.Serializable;

/**
 * Data holder filled by the native SDK (or its stand-in) through the setters.
 */
public class PostDataSet implements Serializable {

    private static final long serialVersionUID = 1L;
    private PostData[] mPostData;
    private MetaDataSet mMetaDataSet;

    public PostData[] getPostData() {
        return mPostData;
    }

    public void setPostData(PostData[] postData) {
        this.mPostData = postData;
    }

    public MetaDataSet getMetaDataSet() {
        return mMetaDataSet;
    }

    public void setMetaDataSet(MetaDataSet metaDataSet) {
        this.mMetaDataSet = metaDataSet;
    }
}
