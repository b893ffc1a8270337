/*
 * Configures the category list base class for hits categories, using the new-release category type
 * and the manager's paged getCategoryPage call. Row clicks are intercepted so that the first row
 * opens the new-hits screen by a local broadcast. Every other row uses the base class's click
 * handling.
 */
package brivalor.ui;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import app.brivalor.lists.CategoryListFragment;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.brivalor.BrivaLorConstants;
import com.solrovia.garrabex.sdk.brivalor.models.CategoryDataSet;
import com.solrovia.garrabex.sdk.brivalor.models.BrivaLorException;
import app.ui.ListItemConfig;

/**
 * This Fragment class retrieves a list of Hits playlist category types and populates a ListView
 * with them so that the user may view their playlists within the application.
 *
 */
public class HitsFragment extends CategoryListFragment {

    @Override
    protected boolean shouldUseActionBar() { return true; }

    @Override
    protected String getStartAction() { return "com.solrovia.garrabex.brivalor.ui.discover.hits_fail"; }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.brivalor.ui.discover.hits_pass";
    }

    @Override
    protected String getDataKey() {
        return "HitsFragment";
    }

    @Override
    protected int getHeaderTextResId() {
        return StringResourceIds.brivalor_categories;
    }

    @Override
    protected CategoryDataSet fetchCategories(int limit, int offset) throws BrivaLorException {
        // Limit and offset pass through unchanged, as the base class supplies them.
        return brivalorManager.getCategoryPage(limit, offset);
    }

    @Override
    protected BrivaLorConstants.CategoryType2 getCategoryType() {
        // This category type is handed to the base class for the hits list rows.
        return BrivaLorConstants.CategoryType2.TYPE_NEW_RELEASE_CATEGORY;
    }

    @Override
    protected CharSequence getSubtitle() { return getString(StringResourceIds.brivalor_hits); }

    @Override
    protected void onListItemClick(AdapterView listView, View itemView, int position, long l, ListItemConfig listItemConfig) {
        // Position 0 never reaches the base handler. It only sends the launch broadcast through
        // the local broadcast manager, so only receivers registered for that action in this
        // process react.
        if (position == 0) {
            getLocalBroadcastManager().sendBroadcast(new Intent("com.solrovia.garrabex.brivalor.launch_new_hits_fragment"));
        }else {
            // Rows from position 1 on keep the default behaviour.
            super.onListItemClick(listView, itemView, position, l, listItemConfig);
        }
    }
}
