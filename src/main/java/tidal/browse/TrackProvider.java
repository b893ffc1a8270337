/*
 * Fetches one page of tracks at the given offset and limit for a caller-supplied parameter, using
 * the passed TidalApi session, and may throw TidalException.
 */
package tidal.browse;

import com.solrovia.garrabex.sdk.tidal.TidalApi;
import com.solrovia.garrabex.sdk.tidal.TidalException;
import com.solrovia.garrabex.sdk.tidal.TrackResultSet;

public interface TrackProvider {
	TrackResultSet fetchTracks(TidalApi session, int offset, int limit, Object parameter) throws TidalException;
}
