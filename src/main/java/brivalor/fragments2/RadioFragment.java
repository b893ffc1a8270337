/*
 * Supplies the radio section to the multi-section base fragment. It gives the base class the
 * section type, the start and result action strings and a data key. Each requested page is loaded
 * from the manager's track paging.
 */
package brivalor.fragments2;

import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.brivalor.ui.widgets.AbsMultiSectionFragment;
import com.solrovia.garrabex.sdk.brivalor.BrivalorManager;
import com.solrovia.garrabex.sdk.brivalor.models.BrivaLorException;

import brivalor.StationCollection;

public class RadioFragment extends AbsMultiSectionFragment {
    @Override
    protected SectionType getSectionType() {
        return SectionType.TYPE_RADIO;
    }

    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.brivalor.radio_failed";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.brivalor.radio_success";
    }

    @Override
    protected String getDataKey() {
        return "RadioFragment";
    }

    @Override
    public StationCollection loadSection(BrivalorManager brivalorManager, int offset, int limit, Object obj) throws BrivaLorException {
        // Offset and limit are passed straight through to the manager. The extra obj argument is
        // not used, and a BrivaLorException from the manager propagates to the caller.
        return brivalorManager.getTrackPage(offset, limit);
    }

    @Override
    protected CharSequence getSubtitle() {
        // The title is looked up from resources on every call, so the fragment must be attached
        // when the subtitle is requested.
        return getResources().getString(StringResourceIds.radioTitle);
    }
}
