/*
 * Shows the albums of one category in the album list base class. onCreate takes the category from
 * the fragment arguments and derives the subtitle name and the query id from it. saveResultSet and
 * restoreResultSet carry the name and category across recreation, while fetchAlbums pages through
 * the category by id. onRefresh reloads the list when the shared refresh tracker flags this
 * fragment's data key.
 */
package brivalor.ui;

import android.os.Bundle;

import app.brivalor.lists.AlbumListFragment;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.brivalor.BrivaLorSingleton;
import com.solrovia.garrabex.sdk.brivalor.models.AlbumDataSet;
import com.solrovia.garrabex.sdk.brivalor.models.Category;
import com.solrovia.garrabex.sdk.brivalor.models.BrivaLorException;
import garrabex.callbacks.RefreshListener;

public class AlbumCategoryFragment extends AlbumListFragment implements RefreshListener {

    private String categoryName;
    private String categoryId;
    private Category category;

    @Override
    protected boolean shouldUseActionBar() { return true; }

    /**
     * This key is also the one checked against the refresh tracker in onRefresh.
     */
    @Override
    protected String getDataKey() { return "AlbumCategoryFragment"; }

    @Override
    protected String getStartAction() { return "com.solrovia.garrabex.brivalor.ui.album_categories_fail"; }

    @Override
    protected String getResultAction() { return "com.solrovia.garrabex.brivalor.ui.album_categories_success"; }

    @Override
    protected AlbumType getAlbumType() {
        return AlbumType.TYPE_ALBUMS;
    }

    @Override
    protected int getHeaderText() { return StringResourceIds.id; }

    @Override
    protected CharSequence getSubtitle() { return categoryName; }

    /**
     * Name and category come back from the saved bundle. categoryId is set only in onCreate.
     */
    @Override
    protected void restoreResultSet(Bundle bundle, String tag) {
        super.restoreResultSet(bundle, tag);
        categoryName = bundle.getString("com.solrovia.garrabex.brivalor.extra.category.name");
        category = (Category) bundle.getSerializable("com.solrovia.garrabex.brivalor.extra.category");
    }

    @Override
    protected void saveResultSet(Bundle outState, String tag) {
        super.saveResultSet(outState, tag);
        // Uses the same two keys read back in restoreResultSet, so any change must be made in both
        // places.
        outState.putString("com.solrovia.garrabex.brivalor.extra.category.name", categoryName);
        outState.putSerializable("com.solrovia.garrabex.brivalor.extra.category", category);
    }

    /**
     * Category, name and id come from the getArguments() bundle. Without that bundle or its category, all
     * three stay as they were, null on first creation.
     */
    @Override
    public void onCreate(Bundle savedBundle) {
        super.onCreate(savedBundle);

        //Fetch category name and id
        if (getArguments() != null) {
            category = (Category) getArguments().getSerializable("com.solrovia.garrabex.brivalor.extra.category");
            if (category != null) {
                categoryName = category.getTitle();
                // String.valueOf turns whatever getId returns into text, so an id of 42 becomes
                // "42".
                categoryId = String.valueOf(category.getId());
            }
        }
    }

    @Override
    protected AlbumDataSet fetchAlbums(int offset, int limit) throws BrivaLorException {
        // Offset and limit come from the base class's paging and are passed on in the order the
        // manager call takes them.
        return brivalorManager.getAlbumsByQuery(categoryId, offset, limit);
    }

    @Override
    public void onRefresh() {
        // Nothing happens unless the tracker reports this key as stale. In that case, the saved
        // albums are dropped before reloadListView runs.
        if (BrivaLorSingleton.getInstance().getRefreshTracker().needsRefresh(getDataKey())) {
            setSavedAlbums(null);

            reloadListView();
        }
    }
}
