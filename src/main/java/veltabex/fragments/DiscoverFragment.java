/*
 * Gives the multi-section base the discover title, action strings and data key. Each page request
 * is answered with a new MultiSectionDataSet holding that page of discover results.
 */
package veltabex.fragments;

import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.veltabex.ui.widgets.AbsMultiSectionFragment;
import com.solrovia.garrabex.sdk.veltabex.VeltabexManager;
import com.solrovia.garrabex.sdk.veltabex.models.MultiSectionDataSet;
import com.solrovia.garrabex.sdk.veltabex.models.VeltabexException;

public class DiscoverFragment extends AbsMultiSectionFragment {
    @Override
    protected CharSequence getSubtitle() {
        return getString(StringResourceIds.discoverTitle);
    }

    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.veltabex.discover_fail";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.veltabex.discover_success";
    }

    @Override
    protected String getDataKey() {
        return "DiscoverFragment";
    }

    @Override
    public MultiSectionDataSet fetchSearchResults(VeltabexManager veltabexManager, int offset, int limit, Object param) throws VeltabexException {
        // Only the discover part of the set is filled, and each call builds a new set instead of
        // adding to an earlier page.
        final MultiSectionDataSet dataSet = new MultiSectionDataSet();
        dataSet.setDiscoverDataSet(veltabexManager.getDiscover(offset, limit));
        return dataSet;
    }
}
