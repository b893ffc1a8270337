/*
 * Lists posts for one genre by giving the superclass a genre-specific fetchPosts, subtitle,
 * broadcast actions and data key. The genre id and name come from the fragment arguments in
 * onCreate. No task is defined here: fetchPosts returns the service's data directly and catches
 * nothing.
 */
package app.rhapsody.browse;

import android.os.Bundle;

import app.rhapsody.posts.PostsListFragment;

import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.rhapsody.models.PostDataSet;

public class RhapsodyBrowseGenrePostsFragment extends PostsListFragment {

    private String mGenreId;

    private String mGenreName;

    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        if (args != null) {
            mGenreId = args.getString("com.solrovia.garrabex.rhapsody.extra.genre_id");
            mGenreName = args.getString("com.solrovia.garrabex.rhapsody.extra.genre_name");
        }
    }

    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.rhapsody.browse_genre_posts_fail";
    }

    @Override
    protected CharSequence getSubtitle() {
        String f = getResources().getString(StringResourceIds.genrePostsTitle);
        return String.format(f, mGenreName);
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.rhapsody.browse_genre_posts_success";
    }

    @Override
    protected String getDataKey() {
        return RhapsodyBrowseGenrePostsFragment.class.getSimpleName();
    }

    @Override
    protected PostDataSet fetchPosts(int offset, int limit) {
        // Limit is passed before offset, and if no arguments were given the genre id is passed as
        // null.
        return rhapsodyService.getGenrePosts(mGenreId, limit, offset);
    }
}
