/*
 * A list view model holding one Pandora collection's data set, its items in an untyped list, and
 * discovery data, as public fields.
 */
package app.pandora.models;

import com.solrovia.garrabex.sdk.pandora.models.CollectionDataSet;
import com.solrovia.garrabex.sdk.pandora.models.DiscoveryData;

import java.util.ArrayList;

import app.ui.ListViewModel;

public class PandoraCollectionData extends ListViewModel {
	public CollectionDataSet collectionDataSet;
	public ArrayList collectionItems;
	public DiscoveryData discoveryData;
}
