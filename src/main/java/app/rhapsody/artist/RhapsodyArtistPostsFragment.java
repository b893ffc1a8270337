/*
 * Lists one artist's posts by plugging an artist-specific fetch into PostsListFragment. onCreate
 * reads the artist id and name from the arguments. fetchPosts passes the id with each page's
 * offset and limit to the shared service, and the name becomes the subtitle. Result and failure
 * broadcasts use this fragment's own action strings.
 */
package app.rhapsody.artist;

import android.os.Bundle;

import app.rhapsody.posts.PostsListFragment;
import com.solrovia.garrabex.sdk.rhapsody.models.PostDataSet;

/**
 * UI Fragment containing the list of posts for a Rhapsody Artist.
 */
public class RhapsodyArtistPostsFragment extends PostsListFragment {

    /**
     * Both fields come from the fragment arguments in onCreate and stay null when no arguments are
     * given.
     */
    private String artistId;
    private String artistName;

    @Override
    protected boolean shouldShowHeader() {
        return true;
    }

    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.rhapsody.artist_posts_fail";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.rhapsody.artist_posts_success";
    }

    @Override
    protected String getDataKey() {
        return "RhapsodyArtistFeaturedPostsFragment";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        if (arguments != null) {
            artistId = arguments.getString("com.solrovia.garrabex.rhapsody.extra.artist_id");
            artistName = arguments.getString("com.solrovia.garrabex.rhapsody.extra.artist_name");
        }
    }

    /**
     * Uses whatever artistId onCreate read; offset and limit are forwarded unchanged.
     */
    @Override
    protected PostDataSet fetchPosts(final int offset, final int limit) {
        return rhapsodyService.getArtistPosts(artistId, offset, limit);
    }

    @Override
    protected CharSequence getSubtitle() {
        return artistName;
    }
}
