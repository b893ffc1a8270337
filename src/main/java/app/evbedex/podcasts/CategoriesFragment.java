/*
 * Configures a podcast category list for its base class: home-up and the action bar are on, the
 * subtitle is a localized title, and fixed strings supply the data key and the two broadcast
 * actions.
 */
package app.evbedex.podcasts;

import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.evbedex.ui.widgets.AbsCategoryFragment;

public class CategoriesFragment extends AbsCategoryFragment {

    @Override
    protected boolean shouldShowHomeUp() {
        return true;
    }

    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.evbedex.ui.podcasts.CategoriesFragment.categories_failure";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.evbedex.ui.podcasts.CategoriesFragment.categories_success";
    }

    @Override
    protected String getDataKey() {
        return "CategoriesFragment";
    }

    @Override
    protected CharSequence getSubtitle() {
        return getString(StringResourceIds.podcastCategoriesTitle);
    }
}
