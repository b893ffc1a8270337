package brivalor.ui;

import android.os.Bundle;

import app.brivalor.lists.BrivalorPlaylistFragment;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.brivalor.models.Category;
import com.solrovia.garrabex.sdk.brivalor.models.BrivaLorException;
import com.solrovia.garrabex.sdk.brivalor.models.PlaylistDataSet;
import garrabex.callbacks.RefreshListener;

/**
 * This Fragment class retrieves the Featured playlists of one category and populates a ListView
 * with them so that the user may view them within the application.
 *
 */
public class FeaturedPlaylistsFragment extends BrivalorPlaylistFragment implements RefreshListener {

    @Override
    protected boolean shouldUseActionBar() { return true; }

    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.brivalor.ui.discover.featured_playlist_by_categories_fail";
    }

    @Override
    protected PlaylistType getPlaylistType() { return PlaylistType.TYPE_PLAYLIST; }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.brivalor.ui.discover.featured_playlist_by_categories_success";
    }

    @Override
    protected String getDataKey() { return "FeaturedPlaylistsFragment"; }

    @Override
    protected int getEmptyTextResId() {
        return StringResourceIds.id;
    }

    /**
     * Set only in onCreate and not saved to or restored from a bundle by this class.
     */
    private String categoryName;
    private String categoryId;

    @Override
    protected CharSequence getSubtitle() { return categoryName; }

    @Override
    protected PlaylistDataSet loadPlaylists(int limit, int offset) throws BrivaLorException {

        return brivalorManager.getPlaylistsOf(categoryId, limit, offset);
    }

    /**
     * Name and id come only from the getArguments() bundle's category. If either is missing, categoryName
     * and categoryId stay null, so the subtitle is null and loadPlaylists passes a null id.
     */
    @Override
    public void onCreate(Bundle savedBundle) {
        super.onCreate(savedBundle);

        if (getArguments() != null) {
            Category category = (Category) getArguments().getSerializable("com.solrovia.garrabex.brivalor.extra.category");
            if (category != null) {
                categoryName = category.getTitle();
                categoryId = category.getId();
            }
        }
    }

    /**
     * Refresh events are ignored; the list is not reloaded here.
     */
    @Override
    public void onRefresh() {}
}
