/*
 * Lists the tracks of a Rhapsody post by filling in the hooks of SearchMenuFragment: the menu,
 * theme, action strings, data key, list type and subtitle. onCreate reads the post name, id and
 * RhapsodyPosts details from the arguments. getListenerHandle then hands the post's tracks to the
 * superclass inside the ContainerParameter it builds.
 */
package app.rhapsody.post;

import android.os.Bundle;

import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.ResourceIdsSetTwo;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.rhapsody.ui.RhapsodyImageUrls;
import com.solrovia.garrabex.sdk.rhapsody.RhapsodyPosts;
import com.solrovia.garrabex.sdk.rhapsody.RhapsodyTrack;

import app.rhapsody.SearchMenuFragment;
import app.rhapsody.TrackListFragment;
import app.rhapsody.favorites.ContainerParameter;
import app.rhapsody.favorites.ContentType;

/**
 * Fragment for a Rhapsody Post Tracks List
 */

public class PostTracksFragment extends SearchMenuFragment {
    private String postName;
    private String postId;
    /**
     * Tracks of the post, read from the arguments.
     */
    private RhapsodyTrack[] tracks;

    @Override
    protected ContentType getSourceType() {
        return ContentType.POST;
    }

    @Override
    protected int getMenuResId() {
        return ResourceIdsSetTwo.post_tracks;
    }

    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.rhapsody_theme;
    }

    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.rhapsody.post_track_fail";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.rhapsody.post_track_success";
    }

    @Override
    protected String getDataKey() {
        return "RhapsodyPostTracksFragment";
    }

    /**
     * @return The {@link ContainerParameter} built by the superclass, with the post's tracks added.
     */
    @Override
    protected Object getListenerHandle() {
        ContainerParameter parameter = (ContainerParameter) super.getListenerHandle();
        Bundle bundle = new Bundle();
        // tracks is null when the arguments carried no post details; the bundle then holds null
        // under this key.
        bundle.putSerializable("com.solrovia.garrabex.rhapsody.extra.rhapsody_tracks", tracks);
        parameter.setParameter(bundle);
        return parameter;
    }

    /**
     * Reads the post's name, id and tracks from the arguments.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            postName = bundle.getString("com.solrovia.garrabex.rhapsody.extra.post_name");
            postId = bundle.getString("com.solrovia.garrabex.rhapsody.extra.post_id");
            RhapsodyPosts posts = (RhapsodyPosts) bundle.getSerializable("com.solrovia.garrabex.rhapsody.extra.post_details");
            // Missing post details leave tracks null instead of failing.
            tracks = (posts != null ? posts.getTracks() : null);
        }
    }

    @Override
    protected String getFilterAction() {
        // The post id is returned as the filter action value.
        return postId;
    }

    @Override
    protected String getContentsAction() {
        // Builds a medium-size, playlist-type image URL from the post id.
        return RhapsodyImageUrls.buildImageUrl(postId, RhapsodyImageUrls.ImageType.TYPE_PLAYLIST, RhapsodyImageUrls.ImageSize.SIZE_MEDIUM);
    }

    @Override
    protected String getContextMenuResId() {
        return postName;
    }

    @Override
    protected TrackListFragment.ListType getCachedAlbums() {
        return TrackListFragment.ListType.TYPE_PLAYLIST;
    }

    @Override
    protected CharSequence getSubtitle() {
        // The post name is substituted into the subtitle format string; a pattern such as "Tracks
        // in %s" with the name "Jazz" would give "Tracks in Jazz".
        return String.format(getResources().getString(StringResourceIds.post_tracks_subtitle), postName);
    }
}
