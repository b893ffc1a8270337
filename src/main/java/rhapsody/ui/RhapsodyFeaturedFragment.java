/*
 * Supplies a posts-list screen with its data source and settings: each page of posts comes from
 * the shared service by offset and limit, and the screen gets fixed broadcast action strings, a
 * class-name data key and a subtitle from resources.
 */
package rhapsody.ui;

import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.rhapsody.models.PostDataSet;

import app.rhapsody.posts.PostsListFragment;

public class RhapsodyFeaturedFragment extends PostsListFragment {
    @Override
    protected PostDataSet fetchPosts(int offset, int limit) {
        return rhapsodyService.getPosts(offset, limit);
    }

    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.rhapsody.featured_fail";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.rhapsody.featured_success";
    }

    @Override
    protected String getDataKey() {
        // The simple class name is a constant string, so every instance returns the same key.
        return RhapsodyFeaturedFragment.class.getSimpleName();
    }

    @Override
    protected CharSequence getSubtitle() {
        return getResources().getString(StringResourceIds.featuredSubtitle);
    }
}
