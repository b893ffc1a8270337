/*
 * Callback that fetches one page of multi-section search results through the given manager, using
 * a page size, offset and caller-supplied data.
 */
package veltabex.listeners;

import com.solrovia.garrabex.sdk.veltabex.VeltabexManager;
import com.solrovia.garrabex.sdk.veltabex.models.MultiSectionDataSet;
import com.solrovia.garrabex.sdk.veltabex.models.VeltabexException;

public interface VeltabexSearchCallback {

    MultiSectionDataSet fetchSearchResults(VeltabexManager veltabexManager, int pageSize, int requestOffset, Object additionalData) throws VeltabexException;
}
