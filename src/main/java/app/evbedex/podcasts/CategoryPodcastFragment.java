/*
 * Lists the podcasts of one category. onCreate reads the category id and name from the fragment
 * arguments. loadPodcasts sends that id as the only category filter, together with the device id
 * and the base class's current paging offset. getSubtitle shows the name.
 */
package app.evbedex.podcasts;

import android.os.Bundle;

import app.evbedex.fetch.PodcastLoader;

import com.solrovia.garrabex.evbedex.ui.widgets.AbsPodcastFragment;
import com.solrovia.garrabex.sdk.evbedex.EvbeDexService;
import com.solrovia.garrabex.sdk.evbedex.models.PodcastDataSet;
import com.solrovia.garrabex.sdk.evbedex.models.EvbeDexException;

public class CategoryPodcastFragment extends AbsPodcastFragment implements PodcastLoader {

    private int categoryId;
    private String categoryName;

    @Override
    public PodcastDataSet loadPodcasts(EvbeDexService evbeDexManager, int accountId, int deviceId, Object mMarkets) throws EvbeDexException {
        // The single id is wrapped in an array, so category 12 is sent as {12}. The last argument
        // of getPodcasts is null, so no station filter is applied.
        int[] categoryIds = new int[1];
        categoryIds[0] = categoryId;
        // getOffset comes from the base class, so repeated loads page through the same category.
        return evbeDexManager.getPodcasts(deviceId, getOffset(), categoryIds, null);
    }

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
        return "com.solrovia.garrabex.evbedex.ui.podcasts.CategoryPodcastFragment.podcast_failure";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.evbedex.ui.podcasts.CategoryPodcastFragment.podcast_success";
    }

    @Override
    protected String getDataKey() {
        return "CategoryPodcastFragment";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, categoryId keeps its default 0 and categoryName stays null, so the
        // subtitle is null too.
        if (getArguments() != null) {
            categoryId = getArguments().getInt("com.solrovia.garrabex.evbedex.extra.category_id");
            categoryName = getArguments().getString("com.solrovia.garrabex.evbedex.extra.category_name");
        }
    }

    @Override
    protected CharSequence getSubtitle() {
        return categoryName;
    }
}
