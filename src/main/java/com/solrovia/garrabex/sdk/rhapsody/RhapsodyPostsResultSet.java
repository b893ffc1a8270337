package com.solrovia.garrabex.sdk.rhapsody;

import com.solrovia.garrabex.sdk.rhapsody.models.PostData;

import java.io.Serializable;

/**
 * A page of posts and where it starts.
 */
public class RhapsodyPostsResultSet implements Serializable {

    private static final long serialVersionUID = 1L;
    private PostData[] mPosts;
    private int mOffset;

    public PostData[] getPosts() {
        return mPosts;
    }

    public void setPosts(PostData[] posts) {
        this.mPosts = posts;
    }

    public int getOffset() {
        return mOffset;
    }

    public void setOffset(int offset) {
        this.mOffset = offset;
    }
}
