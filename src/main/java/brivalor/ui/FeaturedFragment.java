/*
 * Configures the category list base class for featured categories. It supplies the broadcast
 * action names, a data key, header and subtitle strings, and the featured category type.
 * fetchCategories pages through the manager's getCategories.
 */
package brivalor.ui;

import app.brivalor.lists.CategoryListFragment;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.brivalor.BrivaLorConstants;
import com.solrovia.garrabex.sdk.brivalor.models.CategoryDataSet;
import com.solrovia.garrabex.sdk.brivalor.models.BrivaLorException;

/**
 * This Fragment class retrieves a list of Featured playlist category types and populates a ListView
 * with them so that the user may view their playlists within the application.
 *
 */
public class FeaturedFragment extends CategoryListFragment {

    @Override
    protected boolean shouldUseActionBar() { return true; }

    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.brivalor.ui.discover.featured_playlist_categories_fail";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.brivalor.ui.discover.featured_playlist_categories_pass";
    }

    @Override
    protected String getDataKey() {
        return "FeaturedFragment";
    }

    @Override
    protected int getHeaderTextResId() {
        // Header text resource for the list, separate from the subtitle set in getSubtitle.
        return StringResourceIds.brivalor_categories;
    }

    @Override
    protected CategoryDataSet fetchCategories(int limit, int offset) throws BrivaLorException {
        // The base class's limit and offset pass straight through, in the same order, to the
        // manager call.
        return brivalorManager.getCategories(limit, offset);
    }

    @Override
    protected BrivaLorConstants.CategoryType2 getCategoryType() {
        // Tells the base class which kind of category these rows are.
        return BrivaLorConstants.CategoryType2.TYPE_FEATURED_CATEGORY;
    }

    @Override
    protected CharSequence getSubtitle() { return getString(StringResourceIds.brivalor_featured); }
}
