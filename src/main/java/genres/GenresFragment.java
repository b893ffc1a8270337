package genres;

import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.evbedex.ui.widgets.AbsGenreFragment;

/**
 * Fragment which displays radio.com genres.
 */

public class GenresFragment extends AbsGenreFragment {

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
        return "com.solrovia.garrabex.evbedex.ui.genres.GenresFragment.genres_failure";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.evbedex.ui.genres.GenresFragment.genres_success";
    }

    @Override
    protected String getDataKey() {
        return "GenresFragment";
    }

    @Override
    protected CharSequence getSubtitle() {
        return getString(StringResourceIds.subtitleRes);
    }
}
