/*
 * Builds a TidalSearchResults widget for one page at the given offset and limit from a
 * caller-supplied parameter and session, and may throw TidalException.
 */
package tidal.browse;

import com.solrovia.garrabex.sdk.tidal.TidalApi;
import com.solrovia.garrabex.sdk.tidal.TidalException;
import com.solrovia.garrabex.tidal.ui.widgets.TidalSearchResults;

public interface WidgetFactory {

	TidalSearchResults createWidget(TidalApi session, int offset, int limit, Object parameter) throws TidalException;

}
