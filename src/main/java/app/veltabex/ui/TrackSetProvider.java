/*
 * Contract for fetching one window of tracks by limit and offset, with a caller-supplied parameter
 * object, that can throw VeltabexException.
 */
package app.veltabex.ui;

import com.solrovia.garrabex.sdk.veltabex.VeltabexManager;
import com.solrovia.garrabex.sdk.veltabex.models.VeltabexException;
import com.solrovia.garrabex.sdk.veltabex.models.TrackDataSet;

public interface TrackSetProvider
{
    TrackDataSet provideTracks(VeltabexManager veltabexManager, int limit, int offset, Object parameter)
            throws VeltabexException;
}
