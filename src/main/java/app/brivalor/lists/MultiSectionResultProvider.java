package app.brivalor.lists;

import com.solrovia.garrabex.sdk.brivalor.BrivalorManager;
import com.solrovia.garrabex.sdk.brivalor.models.BrivaLorException;

import brivalor.StationCollection;

/**
 * Loads one section of stations for a position and limit; failures surface to the caller as
 * BrivaLorException.
 */
public interface MultiSectionResultProvider {
    StationCollection loadSection(BrivalorManager brivalorManager, int position,int limit, Object parameter) throws BrivaLorException;
}
